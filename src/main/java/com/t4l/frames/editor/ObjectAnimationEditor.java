/*
 * Swing editor that switches per-object animation on and off and picks its effect and option for
 * the selected visual members of a document. It shows two panels: a compact one with an "Animate"
 * check box and an Edit button, and a detailed one registered with the EditingPanel that has
 * on/off radio buttons, an effect list, an option combo and a preview. Any action event from the
 * document manager reloads both panels from the leading selected member. User changes go back
 * through setAnimationActive and setEffect, which change the members inside a ChangeObjectsAction
 * performed by the window's action manager.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.animation.Animation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.TrivialAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.AnimationPanel;
import com.t4l.text.effects.ObjectAnimationEffectAnimation;
import com.t4l.text.effects.ObjectAnimationManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.effects.ManagedObjectAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ObjectAnimationEditor extends Editor {
	/**
	 * Key under which the detailed panel is registered with the EditingPanel, later used to show
	 * it and to test whether it is showing.
	 */
	private static final String DETAILED_PANEL_KEY = "ObjectAnimationEditor.DetailedPanel";
	FRWindow w;
	EditingPanel editingPanel;
	SimplePanel simplePanel;
	DetailedPanel detailedPanel;
	/**
	 * Cached Class object for VisualMember, filled on the first call to getTargetMembers.
	 */
	static Class visualMemberClass;
	public ObjectAnimationEditor(FRWindow w,EditingPanel panel){
		super(w.getSelectionModel());
		simplePanel = new SimplePanel(this);
		detailedPanel = null;
		this.w = w;
		editingPanel = panel;
		detailedPanel = new DetailedPanel(this);
		editingPanel.registerPanel(detailedPanel,DETAILED_PANEL_KEY,
									Strings.Get("ObjectAnimationEditor.Animate"));
		// Every action event from the document manager reloads both panels.
		w.getDocumentManager().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				updatePanel();
			}
		});
	}
	
	public boolean acceptsObject(DocumentNode obj){
		return obj instanceof VisualMember;
	}
	
	/**returns the panel to add to various panels, or use as top-level panel*/
	public JPanel getPanel(){
		return simplePanel;
	}
	public boolean shouldShow(){
		// Hidden in capture mode, and also when there is no canvas panel or it is in any mode
		// other than NO_MODE.
		if (w.isCaptureMode()) return false;
		if (w.getVisualCanvasPanel()!=null && 
			w.getVisualCanvasPanel().getMode() == VisualCanvasPanel.NO_MODE){
		    return acceptsAllInSelection(true);

		}
		return false;
	}
	public void updatePanel(){
		simplePanel.load();
		detailedPanel.load();
	}
	public VisualMember getLeadingTargetMember() {
		// Returns null when the leading selection, after text is mapped to its bubble, is not a
		// VisualMember.
		DocumentNode obj = getSelectionModel().getLeadingSelection();
		// text inside a bubble is animated through its bubble
		if(TextBubbleEditor.isTextOrTextBubble(obj)) {
			obj = TextBubbleEditor.getParentBubbleOrSelf(obj);
		}
		if (obj instanceof VisualMember) return (VisualMember)obj;
		else return null;
	}
	public VisualMember[] getTargetMembers(){
		DocumentNode[] selection = getSelection();
		// An empty array rather than null, so callers only need to test the length.
		if (selection==null) return new VisualMember[0];
		Class memberClass = visualMemberClass;
		if (memberClass==null){
			// The class is looked up by name once; a lookup failure is rethrown as
			// NoClassDefFoundError.
			try{memberClass = Class.forName("com.t4l.visual.VisualMember");} 
			catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());}
			visualMemberClass = memberClass;
		}
		// The cast requires isolateInstancesOf to return an array whose component type is
		// VisualMember; any other array type throws ClassCastException here.
		VisualMember[] members = (VisualMember[])
		                         DocumentNodeUtils.isolateInstancesOf(selection, memberClass);  
		// If we get a bubble or a text sub, grab the parent bubble
		for(int i = 0; i < members.length; i++) {
		    if(TextBubbleEditor.isTextOrTextBubble(selection)) {
		        members[i] = 
		            (VisualMember)TextBubbleEditor.getParentBubbleOrSelf(members[i]);
		    }
		}
		return members;
	}
	public void setAnimationActive(boolean active){
		// Builds one ChangeObjectsAction over all targets before changing any of them, then
		// performs it once after the loop.
		VisualMember[] selection = getTargetMembers();
		if (selection.length==0) return;
		try{
			ChangeObjectsAction action = new ChangeObjectsAction(w.getDocumentEditor(),selection);
			for (int i=0; i < selection.length; i++){
				VisualMember m = selection[i];
				// A member with no animation gets a default first (fly in from the west, or fade
				// in for text and bubbles), so switching on always leaves an animation to play.
				if (!m.hasObjectAnimation()){ 
					ManagedObjectAnimation defaultAnimation = 
					    new ManagedObjectAnimation(m,
											   	   "effects.flyIn",
											   	   "effects.fromWest");
					if (TextBubbleEditor.isTextOrTextBubble(m)) {
					    defaultAnimation = 
					       new ManagedObjectAnimation(m,
											   	   "effects.fade",
											   	   "effects.in");
					}
					m.setObjectAnimation(defaultAnimation);
				}
				m.setObjectAnimationActive(active);
			}
			w.getActionManager().perform(action);
		} catch(LockedException e){ErrorManager.println(e);}
	}
	public void setEffect(String effect, String option){
		// Each target's animation is replaced by a new one; option is null whenever getOption
		// finds no usable option.
		VisualMember[] selection = getTargetMembers();
		if (selection.length==0) return;
		System.out.println("setting effect : "+effect+" "+option);
		try{
			ChangeObjectsAction action = new ChangeObjectsAction(w.getDocumentEditor(),selection);
			for (int i=0; i < selection.length; i++){
				VisualMember m = selection[i];
				m.setObjectAnimation(new ManagedObjectAnimation(m,effect,option));
			}
			w.getActionManager().perform(action);
		} catch(LockedException e){ErrorManager.println(e);}
	}
	
	
	protected static class SimplePanel extends JPanel{
		/**
		 * Counter greater than zero while load is setting the check box, so the item listener does
		 * not write that value back to the document.
		 */
		int adjusting;
		LocalizedCheckBox animateCheckBox;
		private LocalizedButton editButton;
		final ObjectAnimationEditor owner;
		public SimplePanel(ObjectAnimationEditor editor){
			super(new GridBagLayout());
			owner = editor;
			adjusting = 0;
			animateCheckBox = new LocalizedCheckBox("ObjectAnimationEditor.Animate");
			editButton = new LocalizedButton("ObjectAnimationEditor.Edit");
			// On Mac the Edit button uses PadButtonUI with no border.
			if (OSTricks.usingMac){
				editButton.setUI(new PadButtonUI());
				editButton.setBorder(null);
			}
			// Three columns: the check box at the west, an empty panel with weightx 1 that takes
			// all extra width, and the Edit button pinned to the east.
			GridBagConstraints c = new GridBagConstraints();
			c.fill = c.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.anchor = c.WEST;
			c.insets = normalInsets;
			add(animateCheckBox,c);
			c.gridx++;
			c.weightx = 1;
			c.fill = c.HORIZONTAL;
			add(new JPanel(),c);
			c.gridx++;
			c.weightx = 0;
			c.anchor = c.EAST;
			c.fill = c.NONE;
			add(editButton,c);
			
			animateCheckBox.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent e){
					if (adjusting>0) return;
					owner.setAnimationActive(animateCheckBox.isSelected());
				}
			});
			editButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// Switches the shared editing panel to the detailed panel under
					// DETAILED_PANEL_KEY.
					owner.editingPanel.showPanel(owner.detailedPanel, DETAILED_PANEL_KEY);
				}
			});
			Editor.setFont(this,preferedFont,null);
		}
		protected void load(){
			// With no leading member the check box keeps its previous state and text.
			VisualMember leading = owner.getLeadingTargetMember();
			adjusting++;
			if (leading!=null){
				animateCheckBox.setSelected(leading.isObjectAnimationActive());
				// When the member has an animation, the label becomes "Animate: " plus the
				// animation's name, wrapped in LocalizedString.Abbreviated with 23 as its second
				// argument.
				LocalizedString text = new LocalizedString.Basic(Strings.DEFAULT,"ObjectAnimationEditor.Animate");
				if (leading.hasObjectAnimation()){
					text =new LocalizedString.Complex().append(text).append(": ")
												 .append(Strings.DEFAULT,leading.getObjectAnimation().getName());
					text = new LocalizedString.Abbreviated(text,23);
				}
				animateCheckBox.setText(text);
			}
			adjusting--;
		}
	}
	protected static class DetailedPanel extends JPanel 
									     implements EditingPanel.RegisteredPanel{
		LocalizedLabel onOffLabel;
		LocalizedRadioButton onButton, offButton;
		JList effects;
		LocalizedComboBox options;
		LocalizedLabel effectsLabel, optionsLabel, previewLabel;
		JPanel previewPanel;
		AnimationPanel preview;
		ActionListener onOffListener;
		ListSelectionListener effectsListener;
		ActionListener optionsListener;
		/**
		 * Keys behind the visible rows: the list shows Strings.Get of each currentEffects entry,
		 * and the combo shows currentOptions in the same order, so getEffect and getOption map a
		 * selected index back through these arrays.
		 */
		String[] currentEffects, currentOptions;
		private String lastKey;
		/**
		 * Nesting counter: loadEffects raises it and updateOptionsData raises it again, so it can
		 * reach 2; listeners only check for greater than zero.
		 */
		int adjusting;
		final ObjectAnimationEditor owner;
		
		/**
		 * Order matters: loadActive sets the off button that getEffect reads, and loadEffects sets
		 * the list selection that loadPreview reads through getEffect.
		 */
		public void load(){		
			VisualMember leading = owner.getLeadingTargetMember();
			if (leading==null) return;
			loadActive();
			loadEffects();
			loadPreview();
		}
		
		public void showPanel(){
			load();
		}
		
		public void hidePanel(){ }
		public DetailedPanel(ObjectAnimationEditor editor){
			owner = editor;
			onOffLabel = new LocalizedLabel("ObjectAnimationEditor.AnimateLabel");
			onButton = new LocalizedRadioButton("ObjectAnimationEditor.On");
			offButton = new LocalizedRadioButton("ObjectAnimationEditor.Off");
			effects = new JList();
			options = new LocalizedComboBox();
			effectsLabel = new LocalizedLabel("TextEffectLabel");
			optionsLabel = new LocalizedLabel("TextEffectOptionsLabel");
			previewLabel = new LocalizedLabel("TextEffectPreviewLabel");
			previewPanel = new JPanel();
			preview = new AnimationPanel(null,true,false);
			// Acts only when the clicked button differs from the member's current state, so
			// clicking an already selected button performs no action.
			onOffListener = new ActionListener(){
				public void actionPerformed(ActionEvent e){
					VisualMember leading = owner.getLeadingTargetMember();
					if (leading==null) return;
					if (e.getSource()==onButton){
						if (!leading.isObjectAnimationActive()){
							owner.setAnimationActive(true);
						}
					} else if (e.getSource()==offButton){
						if (leading.isObjectAnimationActive()){
							owner.setAnimationActive(false);
						}
					}
					
				}
			};
			// lastSelectedIndex starts at 0; a cleared selection is put back to the last index
			// instead of being sent to setEffect.
			effectsListener = new ListSelectionListener(){
			    int lastSelectedIndex = 0;
				public void valueChanged(ListSelectionEvent e){
					if (adjusting>0) return;
					int i = effects.getSelectedIndex();
					// never leave the list without a selection
					if (i<0){ 
					    effects.setSelectedIndex(lastSelectedIndex);
					    return;
					}
					lastSelectedIndex = i;
					owner.setEffect(getEffect(),getOption());
				}
			};
			optionsListener = new ActionListener(){
				public void actionPerformed(ActionEvent e){
					if (adjusting>0) return;
					owner.setEffect(getEffect(),getOption());
				}
			};
			lastKey = "";
			adjusting = 0;
			setLayout(new GridBagLayout());
			// Initializes the animation manager before load can ask it for effect names and
			// options.
			ObjectAnimationManager.initialize();
			GridBagConstraints c = new GridBagConstraints();
			// Labels get 4 pixels more top inset than the normal insets.
			Insets leftInsets = new Insets(
					    normalInsets.top+4,
					    normalInsets.left,
					    normalInsets.bottom,
					    normalInsets.right
			);
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.gridwidth = 1;
			c.weighty = 0;
			c.insets = normalInsets;
			c.weightx = 0;
			add(onOffLabel,c);
			c.gridx++;
			JPanel onOffPanel = new JPanel();
			onOffPanel.add(onButton);
			onOffPanel.add(offButton);
			c.anchor = c.WEST;
			add(onOffPanel,c);
			// The ButtonGroup keeps exactly one of on and off selected once either is set.
			ButtonGroup bg = new ButtonGroup();
			bg.add(onButton);
			bg.add(offButton);
			onButton.setToolTipText("ObjectAnimationEditor.OnTip");
			offButton.setToolTipText("ObjectAnimationEditor.OffTip");
			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 1;
			c.anchor = c.NORTHWEST;
			JScrollPane scrollPane = new JScrollPane(effects);
			effects.setVisibleRowCount(5);
			effects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			c.insets = leftInsets;
			add(effectsLabel,c);
			c.gridx++;
			c.anchor = c.NORTHWEST;
			c.insets = normalInsets;
			c.fill = c.BOTH;
			c.weightx = 1;
			add(scrollPane,c);
			c.gridy++;
			c.gridx = 0;
			c.anchor = c.NORTHWEST;
			c.insets = leftInsets;
			c.fill = c.NONE;
			c.weightx = 0;
			add(optionsLabel,c);
			c.gridx++;
			c.anchor = c.NORTHWEST;
			c.fill = c.HORIZONTAL;
			c.weightx = 0;
			c.insets = new Insets(normalInsets.top,0,normalInsets.bottom,normalInsets.right);
			add(options,c);
			c.gridy++;
			c.gridx = 0;
			c.anchor = c.NORTHWEST;
			c.insets = leftInsets;
			add(previewLabel,c);
			c.gridx++;
			c.anchor = c.NORTHWEST;
			c.insets = normalInsets;
			c.anchor = c.CENTER;
			c.fill = c.NONE;
			add(previewPanel,c);
			c.gridx++;
			// Transparent empty component filling the cell to the right of the preview.
			final JComponent fluff = new JComponent(){};
			fluff.setOpaque(false);
			c.weightx = 0;
			add(fluff,c);
			previewPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
			previewPanel.setLayout(new GridBagLayout());
			c.insets = new Insets(0,0,0,0);
			c.fill = c.BOTH;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = c.CENTER;
			previewPanel.add(preview,c);
	
			onButton.addActionListener(onOffListener);
			offButton.addActionListener(onOffListener);
			effects.addListSelectionListener(effectsListener);
			options.addActionListener(optionsListener);
			// The scroll pane's preferred and maximum width are forced to 20 while keeping the
			// height of five visible rows; fill BOTH with weightx 1 lets the grid widen it.
			Dimension d = scrollPane.getPreferredSize();
			d.width = 20;
			scrollPane.setMaximumSize(d);
			scrollPane.setPreferredSize(d);
			Editor.setFont(this,Editor.preferedFont,null);
		}
		private void loadActive(){
			// Radio selection is set under the adjusting counter; setSelected on a radio button
			// fires no ActionEvent, so onOffListener is not triggered.
			VisualMember target = owner.getLeadingTargetMember();
			if (target==null) return;
			adjusting++;
			boolean active = target.isObjectAnimationActive();
			MiscAWT.setEnabled(this,active,
					new Component[]{onButton, offButton,onOffLabel});
			if (active){ onButton.setSelected(true);}
			else{offButton.setSelected(true);}
			adjusting--;
		}
		private void loadEffects(){
			// Effects are loaded before options because updateOptionsData reads getEffect from the
			// list selection just set.
			VisualMember[] targets = owner.getTargetMembers();
			if (targets.length==0) return;
			adjusting++;
			updateEffectsData(targets);
			updateOptionsData(targets);
			
			adjusting--;
		}
		private void updateEffectsData(VisualMember[] targets){
			Vector vector = new Vector();
			currentEffects = ObjectAnimationManager.getNames(targets);
			for (int i=0; i<currentEffects.length; i++){
				vector.add(Strings.Get(currentEffects[i]));
			}
			effects.setListData(vector);
			// The list row is chosen by matching the localized name and scrolled into view; a
			// member without an animation gets the first row.
			ManagedObjectAnimation a = targets[0].getObjectAnimation();
			if (a!=null) effects.setSelectedValue(Strings.Get(a.getName()),true);
				else effects.setSelectedIndex(0);
		}
		private void loadPreview(){
		    // The preview is built only while the detailed panel is actually showing.
		    if (owner.editingPanel==null){ return; }
		    if (!owner.editingPanel.isShowing(DETAILED_PANEL_KEY)) 	    	{ return; }
			VisualMember leading = owner.getLeadingTargetMember();
			if (leading==null) return;
			
			VisualCanvas sourceCanvas = leading.getCanvas();
			String key = getEffect()+" "+getOption()+" "+sourceCanvas.getDuration()+" "+
			             isShowing();
			key += sourceCanvas.getID();
			// Fits the preview in at most 100x75, or in the preview's own size if smaller; if
			// either side is 5 pixels or less (for example before layout), 100x75 is used.
			int maxWidth = Math.min(preview.getWidth(),100);
			int maxHeight = Math.min(preview.getHeight(),75);
			if (maxWidth <= 5 || maxHeight <= 5){ maxWidth = 100; maxHeight = 75; }
			// Despite its name this is height divided by width of the visual root.
			float widthRatio = (float)owner.w.visualRoot.getHeight()/
								      (float)owner.w.visualRoot.getWidth();
			Dimension d = new Dimension();
			// Example: a 1000x500 root gives ratio 0.5, and 0.5*100=50 < 75, so 100x50; an 800x600
			// root gives 0.75, 75 is not < 75, so the height is 75 and the width is 75/0.75+0.5
			// rounded down, which is 100.
			if (widthRatio * (float)maxWidth < (float)maxHeight){
				d.width = maxWidth;
				d.height = (int)((float)maxWidth * widthRatio + 0.5);
			}
			else{
				d.height = maxHeight;
				d.width = (int)((float)maxHeight / widthRatio+0.5);
			}
			Animation animation = getAnimation(d);
			// No targets means no animation, and the previous preview keeps running.
			if (animation == null) { return; }
			preview.setAnimation(animation);
			preview.start();
		}

		protected Animation getAnimation(Dimension size) {
			VisualMember[] animatedMembers = owner.getTargetMembers();
			if (animatedMembers.length == 0) { return null; }
			VisualMember animatedMember = animatedMembers[0];
			final VisualCanvas sourceCanvas = animatedMember.getCanvas();
			// No effect (off selected or no row selected) previews the canvas as a still, scaled
			// TrivialAnimation.
			if (getEffect() == null) {
				// Do not directly return the VisualCanvas from here.
				// Put it in a trivial animation and scale the animation.
				return new ScaledAnimation(new TrivialAnimation(sourceCanvas),
					                       false,
					                       size.width,
					                       size.height,
					                       true);
			}
			
			Dimension canvasSize = 
			    new Dimension(owner.w.visualRoot.getWidth(),
			                  owner.w.visualRoot.getHeight());
			// scale the full-size canvas down to the preview size
			float xScale = (float) size.width / (float) canvasSize.width;
			float yScale = (float) size.height / (float) canvasSize.height;
			AffineTransform scale = 
			    new AffineTransform(new double[]{xScale, 0, 
			                                     0, yScale, 
			                                     0, 0});
			// The effect animation runs over the source canvas's full duration, drawn through the
			// scale transform.
			ObjectAnimationEffectAnimation effectAnimation = 
				new ObjectAnimationEffectAnimation(sourceCanvas,
				                                   sourceCanvas.getDuration());
			effectAnimation.setTransform(scale);
			return effectAnimation;
		}
		/**
		 * Returns null when off is selected, the combo has no selection, or the index lies beyond
		 * currentOptions, as with the single "TextEffectNoOptions" placeholder row when
		 * currentOptions is null or empty.
		 */
		final String getOption(){
			if (options==null || options.getSelectedIndex()==-1 
				|| offButton.isSelected()) return null;
			int index = options.getSelectedIndex();
			if (currentOptions!=null && currentOptions.length>index) 
				return currentOptions[index];
			return null;
		}
		final String getEffect(){
			// Off always yields null, so both setEffect and the preview treat an inactive
			// animation as having no effect.
			if (effects==null || offButton.isSelected()) return null;
			int index = effects.getSelectedIndex();
			if (index != -1
				&& currentEffects != null && currentEffects.length > index)
				return currentEffects[index];
			return null;
		}
		private void updateOptionsData(VisualMember[] targets){
			adjusting++;
			options.removeAllItems();
			// The option list depends on the effect row currently selected, so this must run after
			// updateEffectsData.
			String transition = getEffect();
			if (transition==null){ currentOptions = null; }
			else currentOptions = ObjectAnimationManager.getOptions(transition);
			// With no options the combo shows one disabled placeholder row.
			if (currentOptions==null || currentOptions.length==0){
				options.setEnabled(false);
				options.addItem("TextEffectNoOptions");
			}
			else{
				ManagedObjectAnimation a = targets[0].getObjectAnimation();
				String option = null;
				if (a!=null) option = a.getOption();
				// Options are editable only while the first target's animation is active; the row
				// equal to its stored option is selected, otherwise the combo keeps whichever row
				// it selected by default.
				options.setEnabled(targets[0].isObjectAnimationActive());
				for (int i=0; i < currentOptions.length; i++){
					options.addItem(currentOptions[i]);
					if (currentOptions[i].equals(option))
						options.setSelectedIndex(i);
				}
			}
			// Same width trick as the effect list: preferred and maximum width 20, with HORIZONTAL
			// fill letting the grid widen it.
			Dimension d = options.getPreferredSize();
			d.width = 20;
			options.setMaximumSize(d);
			options.setPreferredSize(d);
			adjusting--;
		}
	}
}
