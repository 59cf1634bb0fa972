/*
 * Builds the Swing controls that turn a text bubble on or off for the selected document nodes and
 * choose its shape. A compact SimplePanel holds a checkbox, three shape toolbar buttons and an
 * Edit button. Edit lazily creates a DetailedPanel, registers it with the editing panel and shows
 * it; that panel offers on/off radios, a list of bubble shapes loaded from resources, a
 * stroke-width slider and flip buttons. Every button goes through the single actionListener, which
 * dispatches on the event source to setTextBubble, setTextBubbleState or the flip methods. The
 * shared adjustingValues counter is raised while code refreshes the panels from the selection or
 * while a handler runs, so listeners triggered meanwhile return early instead of writing back to
 * the document.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.awt.HasStroke;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.Tech4LearningFileLabel;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BasicTextBubbleEditor extends TextBubbleEditor
{
	/**
	 * Class objects looked up by name on first use and cached here. The flip editor class resolves
	 * the flip icons, and the Tech4Learning class resolves the bubble shape resources.
	 */
	static Class flipEditorClass;
	static Class tech4LearningClass;

	/**
	 * Key used both to register the detailed panel and to show it; both calls must use the same
	 * key.
	 */
	private static final String DETAILED_PANEL_KEY = "text.bubbles";

	/**
	 * Its constructor stores every control it creates in the editor's fields, so actionListener
	 * can match event sources by identity, and updateEditorLocale can read the shape buttons.
	 */
	static class SimplePanel extends JPanel implements Localizable
	{
		final BasicTextBubbleEditor editor;

		public SimplePanel( BasicTextBubbleEditor editor )
		{
			super( new GridBagLayout() );
			this.editor = editor;
			// The toolbar buttons get a 4-pixel inset on Mac and 1 pixel elsewhere.
			int inset = 1;
			if( OSTricks.usingMac)
				inset = 4;
			editor.checkbox = new LocalizedCheckBox( Strings.getDefaultStrings(), "PxTextBubbleEditor.Title" );
			editor.checkbox.setFont( preferedFont );
			editor.squareButton = new ToolbarButton("resources/panelTextRect.png",null,Strings.Get("PxTextBubbleEditor.square.button.Tooltip"), inset, false, true);
			editor.cloudButton = new ToolbarButton("resources/panelTextCloud.png",null,Strings.Get("PxTextBubbleEditor.cloud.button.Tooltip"), inset, false, true);
			editor.circleButton = new ToolbarButton("resources/panelTextCircle.png",null,Strings.Get("PxTextBubbleEditor.circle.button.Tooltip"), inset, false, true);
			editor.squareButton.setRequestFocusEnabled( false );
			editor.cloudButton.setRequestFocusEnabled( false );
			editor.circleButton.setRequestFocusEnabled( false );
			JToolBar toolbar = new JToolBar();
			toolbar.setFloatable( false );
			toolbar.add( editor.squareButton );
			toolbar.add( editor.cloudButton );
			toolbar.add( editor.circleButton );

			editor.editButton = new LocalizedButton( new LocalizedString.Basic( Strings.getDefaultStrings(), "PxTextBubbleEditor.Edit" ) );
			editor.editButton.setToolTipText( new LocalizedString.Basic( Strings.getDefaultStrings(), "PxTextBubbleEditor.EditTooltip" ) );
			editor.editButton.setFont( preferedFont );
			if( OSTricks.usingMac )
			{
				editor.editButton.setUI( new PadButtonUI() );
				editor.editButton.setBorder( null );
			}


			// Builds one row of three cells: the checkbox at its natural size, then the toolbar,
			// which takes all spare width (weightx 1) and sits at the left, then the Edit button
			// pushed to the right edge.
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;c.weightx=0;c.weighty=0;
			c.insets = normalInsets;
			add( editor.checkbox, c);
			c.gridx++;
			c.weightx = 1;
			c.anchor = GridBagConstraints.WEST;
			add( toolbar, c );
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			add( editor.editButton, c );


			//default listeners
			editor.checkbox.addActionListener( editor.actionListener );
			// All five controls share one listener, which tells them apart by comparing the event
			// source with the editor's fields.
			editor.squareButton.addActionListener( editor.actionListener );
			editor.cloudButton.addActionListener( editor.actionListener );
			editor.circleButton.addActionListener( editor.actionListener );
			editor.editButton.addActionListener( editor.actionListener );
		}
		
		public void updateLocale( Locale l )
		{
		}
		
		/**
		 * Copies the current selection into the controls while adjustingValues is raised, so the
		 * shared listeners stay idle. With no selection, the shape buttons are cleared and the
		 * checkbox is left as it was. A shape button lights only if every selected node holds that
		 * exact URL. For example, three nodes with square, square and cloud give allSquare 2,
		 * which is not 3, so no button lights; the checkbox is still ticked because at least one
		 * node has a bubble.
		 */
		public void updatePanel()
		{
			editor.adjustingValues++;

			DocumentNode[] selectedChildren = editor.getSelectedNodes();
			if( selectedChildren == null || selectedChildren.length == 0)
			{
				editor.squareButton.setSelected( false );
				editor.circleButton.setSelected( false );
				editor.cloudButton.setSelected( false );
			}
			else
			{
				int allSquare = 0;
				int allCircle = 0;
				int allCloud = 0;
				boolean hasshape = false;
				for( int i = 0; i < selectedChildren.length; i++ )
				{
					Object val = selectedChildren[ i ].getValue( TEXT_BUBBLE_KEY );
					if( val != null )
					{
						hasshape = true;
						if( val.equals( editor.squareURL ))
							allSquare++;
						if( val.equals( editor.circleURL ))
							allCircle++;
						if( val.equals( editor.cloudURL ))
							allCloud++;
					}
				}
				editor.checkbox.setSelected( hasshape );
				editor.squareButton.setSelected( allSquare == selectedChildren.length );
				editor.circleButton.setSelected( allCircle == selectedChildren.length );
				editor.cloudButton.setSelected( allCloud == selectedChildren.length );
			}
			editor.adjustingValues--;
		}
	}

	/**
	 * Fuller editor that is shown through the editing panel; its controls are also stored in the
	 * editor's fields and use the editor's listener.
	 */
	static class DetailedPanel extends SaveablePanel implements Localizable
	{
		final BasicTextBubbleEditor editor;
		LocalizedLabel strokeLabel;
		LocalizedLabel typeLabel;
		LocalizedLabel flipLabel;
		LocalizedLabel onLabel;
		LocalizedFloatSlider strokeWidth;
		JList list;
		JScrollPane scrollingList;
		ResourceLabelListCellRenderer resourceLabelListCellRenderer;
		DefaultListModel model;

		public DetailedPanel( BasicTextBubbleEditor editor )
		{
			this.editor = editor;
			setLayout( new GridBagLayout() );

			editor.onButton = new LocalizedRadioButton( Strings.getDefaultStrings(), "PxTextBubbleEditor.On" );
			editor.onButton.setFont( preferedFont );
			editor.offButton = new LocalizedRadioButton( Strings.getDefaultStrings(), "PxTextBubbleEditor.Off" );
			editor.offButton.setFont( preferedFont );
			onLabel = new LocalizedLabel( Strings.getDefaultStrings(), "PxTextBubbleEditor.LabelColon" );
			onLabel.setFont( preferedFont );
			ButtonGroup group = new ButtonGroup();
			group.add( editor.onButton );
			group.add( editor.offButton );

			typeLabel = new LocalizedLabel( Strings.getDefaultStrings(), "PxTextBubbleEditor.Label" );
			typeLabel.setFont( preferedFont );
			strokeLabel = new LocalizedLabel( Strings.getDefaultStrings(), "PxTextBubbleEditor.StrokeWidth" );
			strokeLabel.setFont( preferedFont );
			flipLabel = new LocalizedLabel( Strings.getDefaultStrings(), "PxFlipRotateEditor.Flip" );
			flipLabel.setFont( preferedFont );
			// The first lookup resolves BasicFlipEditor and caches it. The vertical icon repeats
			// the same check, but by then the field is already set, so the cached class is used.
			Class flipClass = flipEditorClass;
			if( flipClass == null )
			{
				try
				{
					flipClass = Class.forName("com.t4l.editor.gui.BasicFlipEditor");
				}
				catch(ClassNotFoundException cnfe)
				{
					// A missing class is rethrown as an unchecked NoClassDefFoundError, so
					// building the panel fails outright.
					throw new NoClassDefFoundError(cnfe.getMessage());
				}
				flipEditorClass = flipClass;
			}
			ImageIcon flipHIcon = ImageUtilities.getIcon(flipClass.getResource("resources/flip_horizontal.png"));
			flipClass = flipEditorClass;
			if( flipClass == null )
			{
				try
				{
					flipClass = Class.forName("com.t4l.editor.gui.BasicFlipEditor");
				}
				catch(ClassNotFoundException cnfe)
				{
					throw new NoClassDefFoundError(cnfe.getMessage());
				}
				flipEditorClass = flipClass;
			}
			ImageIcon flipVIcon = ImageUtilities.getIcon(flipClass.getResource("resources/flip_vertical.png"));
			editor.horizontalButton = new LocalizedButton( flipHIcon );
			editor.horizontalButton.setFont( preferedFont );
			editor.horizontalButton.setToolTipText(Strings.getDefaultStrings(), "FlippableEditor.HorizontalTip");
			editor.verticalButton = new LocalizedButton( flipVIcon );
			editor.verticalButton.setFont( preferedFont );
			editor.verticalButton.setToolTipText(Strings.getDefaultStrings(), "FlippableEditor.VerticalTip");
			editor.horizontalButton.setOpaque( false );
			editor.verticalButton.setOpaque( false );

			final JToolBar weeToolbar = new JToolBar();
            weeToolbar.setFloatable( false );
            weeToolbar.add( editor.horizontalButton );
            weeToolbar.add( editor.verticalButton );
			// The shape list allows single selection and wraps horizontally. A visibleRowCount of
			// -1 lets the wrapping fill the available width, and the renderer draws three columns.
			model = new DefaultListModel();
			list = new FixedJList(model);
			list.setBackground( Color.white );
            list.setOpaque( true );
			resourceLabelListCellRenderer = new ResourceLabelListCellRenderer.Columns( 3 );
			resourceLabelListCellRenderer.setPaintDecorations( false );
			resourceLabelListCellRenderer.setPaintUnselectedFrame( false );
	        list.setCellRenderer(  resourceLabelListCellRenderer );
            list.setVisibleRowCount( -1 );
            list.setValueIsAdjusting( true );
            list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
            list.setLayoutOrientation( JList.HORIZONTAL_WRAP );
            list.addListSelectionListener(
            	new ListSelectionListener()
            	{
            		// Ignored while adjustingValues is above zero, which is the case when load
            		// sets the selection from code, so restoring the current shape does not apply
            		// it again. Otherwise, once the selection has settled, the chosen FileLabel's
            		// URL is applied with allowStackNull true. Entries that are not FileLabels, or
            		// that have no URL, do nothing.
            		public void valueChanged(ListSelectionEvent e)
            		{
            			if( editor.adjustingValues > 0 )
            				return;
            			editor.adjustingValues++;
            			if (!e.getValueIsAdjusting())
            			{
			                JList list = (JList)e.getSource();
	        		        int i = list.getSelectedIndex();
	        		        if( i >= 0 )
	        		        {
	        		        	Object obj = list.getSelectedValue();
	        		        	if( obj instanceof FileLabel )
	        		        	{
	        		        		FileLabel fl = (FileLabel)obj;
	        		        		fl.setSelected( true );
	        		        		if( fl.getURL() != null )
	        		        		{
	        		        			URL src = fl.getURL();
	        		        			editor.setTextBubble(src, true);
	        		        		}
	        		        	}
	        		        }
	        		    }

	        		    editor.adjustingValues--;
		            }
            	}
			);
            scrollingList = new JScrollPane( list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
			scrollListSelectionToVisible( scrollingList );
            //fix the list's height
			scrollingList.validate();
			// Sets the preferred, minimum and maximum heights to 160 pixels, keeping each computed
			// width, so the list has a fixed height whatever its contents.
			Dimension d = scrollingList.getPreferredSize();
			scrollingList.setPreferredSize( new Dimension( d.width, 160));
			d = scrollingList.getMinimumSize();
			scrollingList.setMinimumSize( new Dimension( d.width, 160));
			d = scrollingList.getMaximumSize();
			scrollingList.setMaximumSize( new Dimension( d.width, 160));
			scrollingList.validate();

			// The slider runs from 1 to 25. Each change, unless code is adjusting the controls,
			// sends the float value to setStrokeWidth along with the current eventKey.
			strokeWidth = new LocalizedFloatSlider(1, 25, "PxTextBubbleEditor.StrokeWidthTip" );
			strokeWidth.addChangeListener( new javax.swing.event.ChangeListener(){
				public void stateChanged(javax.swing.event.ChangeEvent e)
				{
					if( editor.adjustingValues > 0 )
						return;
    	    		editor.adjustingValues++;
			 		editor.setStrokeWidth(strokeWidth.getFloatValue(), editor.eventKey);
					editor.adjustingValues--;
				}
			});
			// Only the preferred width is forced, to 100; the height stays as computed.
			Dimension sd = strokeWidth.getPreferredSize();
			sd.width = 100;
			strokeWidth.setPreferredSize(sd);
			setOpaque(false);

			// Row 1 holds the label and both radios, plus an empty panel with weightx 1 that takes
			// the spare width and keeps them packed to the left. In the main grid, row1, typeLabel
			// and the list span both columns, and the list takes all extra space. Below it come
			// label/control pairs for stroke width and flip, with each label right-aligned in
			// column 0.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx=0;c.gridy=0;
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.NONE;

			JPanel row1 = new JPanel( new GridBagLayout() );
			c.weightx = 0;
			row1.add( onLabel, c );
			c.gridx++;
			c.insets = normalInsets;
			row1.add( editor.onButton, c );
			c.gridx++;
			row1.add( editor.offButton, c );
			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			row1.add( new JPanel(), c );
			c.fill = GridBagConstraints.NONE;

			c.insets = normalInsets;
			c.gridx = 0;c.gridy=0;c.weightx=0;c.weighty=0;
			c.gridwidth = 2;
			c.anchor = GridBagConstraints.WEST;
			add( row1, c );
			c.gridy++;
			add( typeLabel, c );
            c.fill = GridBagConstraints.BOTH;
            c.insets = normalInsets;
			c.gridy++;
			c.weighty=1;c.weightx=1;
			c.anchor = GridBagConstraints.CENTER;
            add( scrollingList, c );
            //now do strokeWidth
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.EAST;
			c.gridx = 0;c.weightx=0;c.weighty=0;
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			add( strokeLabel, c );
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add( strokeWidth, c );

			//now do the flip buttons
			c.anchor = GridBagConstraints.EAST;
			c.gridx = 0;c.weightx=0;c.weighty=0;
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			add( flipLabel, c );
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			add( weeToolbar, c );

			editor.onButton.addActionListener( editor.actionListener );
			editor.offButton.addActionListener( editor.actionListener );
			editor.horizontalButton.addActionListener( editor.actionListener );
			editor.verticalButton.addActionListener( editor.actionListener );
			editor.horizontalButton.setBorderPainted(false);
			editor.verticalButton.setBorderPainted(false);

			// Runs last, once model and list exist, so the entries can be added.
			populateList();
		}

		/**
		 * Listeners apply changes as they happen, so this panel and save always report that
		 * nothing is pending.
		 */
		public boolean isDirty()
		{
			return false;
		}


		public boolean save()throws Exception
		{
			return false;
		}

		/**
		 * Refreshes the panel from the selection. The counter is released in finally, so an
		 * exception cannot leave the listeners blocked. The stroke width comes from the first node
		 * whose getShape returns non-null. Bubble values are compared as strings, and nodes
		 * without a bubble are skipped. For values A, null, A, curShape becomes A and the list
		 * entry whose URL string equals A is selected and scrolled into view. For A then B, the
		 * loop breaks with allMatch false and the list stays cleared, but On is still selected
		 * because curShape is A.
		 */
		public void load()throws Exception
		{
			editor.adjustingValues++;
			try
			{
				list.clearSelection();
				DocumentNode[] selectedChildren = editor.getSelectedNodes();
				if( selectedChildren == null || selectedChildren.length == 0)
				{
					// With no selection, only the radios are reset; the list was already cleared
					// above.
					editor.offButton.setSelected( true );
					editor.onButton.setSelected( false );
				}
				else
				{
					float strokeValue = -1;
					String curShape = null;
					boolean allMatch = true;
					for( int i = 0; i < selectedChildren.length; i++ )
					{
						Object val = selectedChildren[ i ].getValue( TEXT_BUBBLE_KEY );
						if( strokeValue < 0 )
						{
							HasStroke s = getShape( ((VisualMember)selectedChildren[ i ]) );
							if( s != null )
							{
								strokeValue = SetStrokeAction.getStrokeWidth( s.getStroke() );
							}
						}
						if( val != null)
						{
							if( curShape != null && !curShape.equals( val.toString() ) )
							{
								allMatch = false;
								break;
							}
							else
							{
								curShape = val.toString();
							}
						}
					}
					if( allMatch )
					{
						int size = model.getSize();
						for( int i = 0; i < size; i++ )
						{
							FileLabel fl = (FileLabel)model.get( i );
							if( fl.getURL() != null )
							{
								String s = fl.getURL().toString();
								if( s.equals( curShape ) )
								{
									list.setSelectedIndex( i );

									Rectangle cellBounds = list.getCellBounds( i, i );
									scrollingList.scrollRectToVisible( cellBounds );
									break;
								}
							}
						}
					}
					// The value is raised to the slider minimum of 1. This also replaces the -1
					// left when no node had a stroke.
					if( strokeValue < 1 )
						strokeValue = 1;
					strokeWidth.setFloatValue( strokeValue );
					// The slider, the flip buttons and the On radio depend on at least one
					// selected node having a bubble.
					strokeWidth.setEnabled( curShape != null );
					editor.horizontalButton.setEnabled( curShape != null );
					editor.verticalButton.setEnabled( curShape != null );
					editor.offButton.setSelected(  curShape == null  );
					editor.onButton.setSelected(  curShape != null  );
				}
			}
			finally
			{
				editor.adjustingValues--;
			}
		}

		/**
		 * Adds entries for six named resources under resources/bubbles/, resolved against the
		 * Tech4Learning class. Names with no resource are skipped, and p counts only the added
		 * entries, so list indices stay contiguous. Each label previews at half scale and takes
		 * its tooltip from the key PxTextBubbleEditor.<name>.Tooltip.
		 */
		private void populateList()
		{
			model.removeAllElements();
			String base = "resources/bubbles/";
			String[] premade = new String[]{ "cloud.button", "circle.button", "arrow.button", "burst.button", "square.button", "circle_talk.button" };
			int p = 0;
			for( int i = 0; i < premade.length; i++ )
			{
				String cur = premade[ i ];
					Class c = tech4LearningClass;
					if( c == null )
					{
						try
						{
							c = Class.forName("com.t4l.Tech4Learning");
						}
						catch(ClassNotFoundException cnfe)
						{
							throw new NoClassDefFoundError(cnfe.getMessage());
						}
						tech4LearningClass = c;
					}
					URL url = c.getResource( base + cur );
					if( url != null )
					{
						Tech4LearningFileLabel label = new Tech4LearningFileLabel( url , null, false );
						label.setUpdated( false );
						label.setScalePreviewAmount( .5 );
						label.updateIcon();
						label.setToolTipText( Strings.Get( "PxTextBubbleEditor." + cur + ".Tooltip" ) );
						model.add( p++, label );
					}
				}
		}

		public void updateLocale(java.util.Locale l)
		{
		}

	}

	/**
	 * Does nothing while adjustingValues is above zero, and raises it while it runs. Edit stamps
	 * eventKey with the click time before showing the detailed panel. The simple panel's shape
	 * buttons and checkbox pass false as the second argument, so setTextBubble does not bring up
	 * the detailed panel; the detailed panel's radios pass true.
	 */
	ActionListener actionListener = new ActionListener()
	{
        public void actionPerformed(ActionEvent e)
        {
        	if( adjustingValues > 0 )
        		return;
        	adjustingValues++;
			Object src = e.getSource();
			if( src == editButton)
			{
				eventKey = new Long( e.getWhen() );
				showDetailedPanel();
			}
			else if( src == squareButton )
			{
				setTextBubble(squareURL, false);
			}
			else if( src == circleButton )
			{
				setTextBubble(circleURL, false);
			}
			else if( src == cloudButton )
			{
				setTextBubble(cloudURL, false);
			}
			else if( src == checkbox )
			{
				setTextBubbleState( checkbox.isSelected(), false );
			}
			else if( src == onButton)
			{
				setTextBubbleState(true, true);
			}
			else if( src == offButton)
			{
				setTextBubbleState(false, true);
			}
			else if( src == horizontalButton )
			{
				flipHorizontal();
			}
			else if( src == verticalButton)
			{
				flipVertical();
			}
			adjustingValues--;
		}
	};
	LocalizedCheckBox checkbox;
	ToolbarButton squareButton;
	ToolbarButton cloudButton;
	ToolbarButton circleButton;
	LocalizedButton editButton;
	LocalizedRadioButton onButton;
	LocalizedRadioButton offButton;
	LocalizedButton horizontalButton;
	LocalizedButton verticalButton;
	SimplePanel simplePanel;
	DetailedPanel detailedPanel;

	/**
	 * Key passed with stroke-width changes. It is set from the Edit click time, or from the
	 * current time when setTextBubble is called with allowStackNull true.
	 */
	Object eventKey;
	/**
	 * Counter shared by both panels and all listeners; any value above zero means the controls are
	 * being set by code and the listeners should ignore changes.
	 */
	int adjustingValues = 0;

	public BasicTextBubbleEditor(ApplicationFrame frame, EditingPanel wi )
	{
		super(frame, wi);
	}

	/**
	 * Creates the simple panel on the first call and returns the same instance afterwards.
	 */
	public JPanel getPanel()
	{
		if( simplePanel == null)
		{
			simplePanel = new SimplePanel( this );
		}
		return simplePanel;
	}

	/**
	 * Returns the superclass result unchanged. Only when that result is non-null and
	 * allowStackNull is true does it stamp a fresh eventKey and show the detailed panel again.
	 */
	protected com.t4l.action.Action setTextBubble(URL newValue, boolean allowStackNull)
	{
		com.t4l.action.Action ret = super.setTextBubble(newValue, allowStackNull);
		if( ret != null && allowStackNull)
		{
			eventKey = new Long( System.currentTimeMillis() );
				frame.getEditingPanel().showPanel( detailedPanel, DETAILED_PANEL_KEY );
		}
		return ret;
	}



	/**
	 * On the first call, creates the panel, registers it under DETAILED_PANEL_KEY and loads it,
	 * ignoring load failures; every call then shows it. After that, only updatePanel reloads the
	 * existing panel.
	 */
	private void showDetailedPanel()
	{
		if( detailedPanel == null )
		{
			detailedPanel = new DetailedPanel( this );
			ep.registerPanel( detailedPanel, DETAILED_PANEL_KEY, "PxTextBubbleEditor.Title" );
			try
			{
				detailedPanel.load();
			}
			catch(Exception e){}
		}
		frame.getEditingPanel().showPanel(detailedPanel, DETAILED_PANEL_KEY);
	}

	/**
	 * Resets only the three shape-button tooltips. The buttons are used without null checks, so
	 * getPanel must have run first.
	 */
	public void updateEditorLocale( Locale l )
	{
		super.updateEditorLocale( l );
		squareButton.setToolTipText( Strings.Get("PxTextBubbleEditor.square.button.Tooltip") );
		cloudButton.setToolTipText( Strings.Get("PxTextBubbleEditor.cloud.button.Tooltip") );
		circleButton.setToolTipText( Strings.Get("PxTextBubbleEditor.circle.button.Tooltip") );
	}

	/**
	 * Refreshes whichever panels have been created; load failures in the detailed panel are
	 * ignored.
	 */
	public void updatePanel()
	{
		if( simplePanel != null )
		{
			simplePanel.updatePanel();
		}
		if( detailedPanel != null )
		{
			try
			{
				detailedPanel.load();
			}
			catch(Exception e){
			}
		}
	}

}
