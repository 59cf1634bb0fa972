/*
 * Edits the fill of the selected document object through two Swing views: a compact panel with a
 * type combo box and up to two color wells, and a detailed panel with a color-and-opacity table,
 * gradient options and a texture preview. Both read the fill through getPaint and write user
 * changes back through the editor's setFill, setColor, setOpacity and setFillType calls. The
 * shared counter adjustingControls is raised whenever code refreshes controls, and the listeners
 * skip their writes while it is above zero. Fill values are also stored in the document editor
 * under "fill." plus the lead object's class name.
 */
package com.t4l.editor.gui;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedColorWell;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.PreviewPaintPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.table.TableCellColorWell;
import com.t4l.table.TableCellNumberSlider;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public class BasicGradientFillableEditor extends FillableEditor
{
	/**
	 * Client-property key under which a pattern button carries its File; patternActionListener
	 * reads the File back from the pressed button to build the texture paint.
	 */
	private static final String FILE_KEY = "file path";
	
	/**
	 * Upper bound on gradient stops: it sizes the colors and opacity arrays of the detailed panel
	 * and matches the largest entry ("10") of its number-of-colors combo box.
	 */
	public static final int MAX_COLORS_IN_GRADIENT = 10;

	private final static String gradientKey = "gradient";
	private final static String otherKey = "other";
	/**
	 * First color shown by the simple panel, recorded at the end of SimplePanel.updatePanel; the
	 * detailed panel's type listener falls back to it as the previous paint when the selection has
	 * no fill.
	 */
	Color lastUsedColor1 = Color.gray;

	Color lastUsedColor2 = Color.gray;

	/**
	 * Host that receives the detailed panel at construction and shows it when showDetailedPanel is
	 * called.
	 */
	DisplaysPanels displayer;
	
	/**
	 * Boxed timestamp, in milliseconds from the input event, of the latest mouse or key press on
	 * an editing control; it is passed unchanged as the event key to setColor, setOpacity,
	 * setNumberOfColors and setFillType, and stays null until the first press.
	 */
	Object eventKey;
	
	/**
	 * Registered on color wells, sliders, the number-of-colors combo box and the table, so each
	 * press on an editing control replaces eventKey with a new value.
	 */
	MouseListener eventKeyMouseListener = new MouseAdapter()
	{
		public void mousePressed(MouseEvent e)
		{
			eventKey = new Long(e.getWhen());
		}
	};
	
	KeyListener eventKeyKeyListener = new KeyAdapter()
	{
		public void keyPressed(KeyEvent e)
		{
			eventKey = new Long(e.getWhen());
		}
	};
	
	
	/**
	 * Wired to the Edit buttons of the simple panel, so either one opens the detailed view.
	 */
	ActionListener showDetailedPanelListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			showDetailedPanel();
		}
	};
	


	SimplePanel simplePanel;

	DetailedPanel detailedPanel;

	DocumentManager docManager;

	SelectionModel selectionModel;

	private static int dctr = 0;

	/**
	 * Built from a static counter, so each instance registers its detailed panel under its own
	 * name, e.g. "fill details 0" for the first editor and "fill details 1" for the second.
	 */
	String DISPLAYER_NAME = new StringBuffer().append("fill details ")
			.append(dctr++).toString();

	/**
	 * The detailed panel is built before the simple panel; both constructors read editor fields
	 * such as eventKeyMouseListener, showDetailedPanelListener and adjustingControls, which field
	 * initialisers have already set by then.
	 */
	public BasicGradientFillableEditor(SelectionModel selectionModel, DocumentManager docManager, DisplaysPanels displayer)
	{
		super(selectionModel, docManager);

		this.displayer = displayer;

		this.selectionModel = selectionModel;
		this.docManager = docManager;
		detailedPanel = new DetailedPanel(this);

		simplePanel = new SimplePanel(this);

		displayer.registerPanel(detailedPanel, DISPLAYER_NAME, "FILL_TITLE");

		// Only fill actions (sources that are SetFillAction) trigger a refresh, and only while a
		// document editor is selected; every other document action is ignored here.
		docManager.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object src = e.getSource();

				boolean repaint = false;
				if (src instanceof SetFillAction)
				{
					repaint = true;
				}

				DocumentEditor _docEditor = docManager
						.getSelectedDocumentEditor();
				if (_docEditor == null)
					return;


				if (repaint)
					actionUpdate();
			}

		});

	}

	/**
	 * Rebuilds the fill submenu and pushes the current paint into both preview panels; the null
	 * checks let it run even when a panel or its preview has not been built yet.
	 */
	protected void actionUpdate()
	{
		updateFillMenu();
		
		if (simplePanel != null && simplePanel.previewPanel != null)
			simplePanel.previewPanel.setFill(getPaint());

		if (detailedPanel != null && detailedPanel.previewPanel != null)
			detailedPanel.previewPanel.setFill(getPaint());
	}

	/**
	 * swaps out the current panel and resets it to the detailed view
	 */
	public void showDetailedPanel()
	{
		// The controls are refreshed from the current selection before the panel is displayed, so
		// it opens on the current fill rather than on whatever it showed last.
		updatePanel();
		displayer.showPanel(detailedPanel, DISPLAYER_NAME);
	}

	/**
	 * Full fill editor: an on/off choice, a fill-type combo box, and below them one of three areas
	 * (gradient table with cyclic or circular option, single color with opacity, or texture
	 * preview). updatePanel copies the current paint into these controls; the listeners send user
	 * changes back through the owning editor.
	 */
	static class DetailedPanel extends SaveablePanel
	{
		private static final String TYPE_COLOR = "FILL_COLOR_BUTTON";

		private static final String TYPE_LINEAR = "FILL_LINEAR_GRADIENT_BUTTON";

		private static final String TYPE_RADIAL = "FILL_RADIAL_GRADIENT_BUTTON";

		private static final String TYPE_ANGULAR = "FILL_ANGULAR_GRADIENT_BUTTON";

		private static final String TYPE_FILE = "FILL_FILE_BUTTON";

		/**
		 * Positions of the five type strings in the type combo box; they hold only while the items
		 * are added in the constructor in this same order.
		 */
		private static final int TYPE_COLOR_INDEX = 0;

		private static final int TYPE_LINEAR_INDEX = TYPE_COLOR_INDEX + 1;

		private static final int TYPE_RADIAL_INDEX = TYPE_LINEAR_INDEX + 1;

		private static final int TYPE_ANGULAR_INDEX = TYPE_RADIAL_INDEX + 1;

		private static final int TYPE_FILE_INDEX = TYPE_ANGULAR_INDEX + 1;

		ColorPanel singleColorPanel;

		JPanel texturePanel;

		LocalizedString header;

		DefaultTableModel tableModel;

		JTable gradientColors;

		/**
		 * Colors of the current paint with alpha removed, refilled by updatePanel; the alpha part
		 * of each goes into opacity.
		 */
		Color[] colors;

		/**
		 * Opacity of each stop in the range 0..1, derived from each color's alpha in updatePanel;
		 * its length stays MAX_COLORS_IN_GRADIENT.
		 */
		float[] opacity;

		ActionListener numberOfColorsListener;

		ChangeListener changeListener;

		ActionListener colorWellListener;

		JScrollPane scrollPane;

		LocalizedCheckBox cyclic;

		LocalizedCheckBox circular;

		LocalizedRadioButton on, off;

		LocalizedComboBox type;

		LocalizedLabel typeLabel;

		LocalizedComboBox numberOfColors;

		ItemListener typeListener;

		ItemListener itemListener;

		JPanel gradientPanel;

		ActionListener patternActionListener;

		/**
		 * Ordered by lower-cased file name, so two files whose names differ only in case count as
		 * one entry.
		 */
		TreeSet set;

		JButton changeFileButton;

		PreviewPaintPanel previewPanel;

		Dimension paintButtonSize;

		TableCellColorWell tableCellColorWell;

		TableCellNumberSlider tableCellNumberSlider;

		final BasicGradientFillableEditor editor;

		public boolean save()
		{
			// the full fill editor is always in a state where the values are
			// either applied directly to the current document in memory or
			// not at all (i.e. there really is no 'save' concept)
			//
			return true;
		}

		public void load()
		{
			// do nothing
		}

		public boolean isDirty()
		{
			// the full fill editor is always in a state where the values are
			// either applied directly to the current document in memory or
			// not at all (i.e. there really is no 'save' concept)
			//
			return false;
		}

		/**
		 * Single color well plus an opacity slider running from 0 to 100 percent, used for
		 * solid-color fills.
		 */
		static class ColorPanel extends JPanel
		{
			LocalizedLabel colorLabel;

			LocalizedLabel sliderLabel;

			LocalizedColorWell colorWell;

			LocalizedSlider slider;

			final DetailedPanel panel;

			/**
			 * Splits the color: the well gets the opaque RGB and the slider gets alpha as a
			 * percentage by integer division, e.g. alpha 128 gives 128*100/255 = 50 and alpha 255
			 * gives 100.
			 */
			public void setColor(Color c)
			{
				colorWell.setColor(new Color(c.getRed(), c.getGreen(), c
						.getBlue()));

				slider.setValue(c.getAlpha() * 100 / 255);
			}

			/**
			 * Passes the enabled state on to the well, the slider and both labels so they grey out
			 * together.
			 */
			public void setEnabled(boolean b)
			{
				colorWell.setEnabled(b);
				slider.setEnabled(b);

				colorLabel.setEnabled(b);
				sliderLabel.setEnabled(b);
			}

			/**
			 * When showSeparatorAbove is true, a full-width separator takes row 0 and the color
			 * row moves down by one; the opacity row always comes right after the color row.
			 */
			public ColorPanel(DetailedPanel panel, String colorLabelTextKey,
					boolean showSeparatorAbove)
			{
				super(new GridBagLayout());

				this.panel = panel;

				colorWell = new LocalizedColorWell(Color.black);
				slider = new LocalizedSlider(0, 100);
				slider.addMouseListener(panel.editor.eventKeyMouseListener);
				slider.addKeyListener(panel.editor.eventKeyKeyListener);
				
				GridBagConstraints c = new GridBagConstraints();

				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0.0;
				c.anchor = GridBagConstraints.EAST;
				c.insets = normalInsets;
				c.gridheight = 1;
				if (showSeparatorAbove)
				{
					c.gridwidth = GridBagConstraints.REMAINDER;
					c.fill = GridBagConstraints.BOTH;
					c.weighty = 0.0;
					add(new JSeparator(), c);

					c.gridwidth = 1;
					c.gridy++;
					c.fill = GridBagConstraints.NONE;
					c.weighty = 1.0;
				}

				colorLabel = new LocalizedLabel(colorLabelTextKey);

				add(colorLabel, c);

				c.gridx++;
				c.anchor = GridBagConstraints.WEST;
				c.weightx = 1.0;
				add(colorWell, c);

				c.gridy++;
				c.gridx = 0;
				c.anchor = GridBagConstraints.EAST;
				c.weightx = 0.0;

				sliderLabel = new LocalizedLabel("FILL_OPACITY_LABEL");

				add(sliderLabel, c);

				c.gridx++;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.anchor = GridBagConstraints.WEST;
				c.weightx = 1.0;
				add(slider, c);

				colorWell.addMouseListener(panel.editor.eventKeyMouseListener);
				colorWell.addKeyListener(panel.editor.eventKeyKeyListener);
				colorWell.setToolTipKey("Frames.chooseFillColor");

				Dimension d = slider.getPreferredSize();

				d.width = 40;

				slider.setPreferredSize(d);
			}
		}

		public DetailedPanel(final BasicGradientFillableEditor editor)
		{
			this.editor = editor;

			singleColorPanel = new ColorPanel(this, "FILL_COLOR_LABEL",
					false
			);

			header = new LocalizedString.Basic("FILL_OPACITY_TABLE_HEADER");

			tableModel = new DefaultTableModel(new Object[] { " ", header }, 0);

			gradientColors = new JTable(tableModel);

			colors = new Color[MAX_COLORS_IN_GRADIENT];

			opacity = new float[MAX_COLORS_IN_GRADIENT];

			numberOfColorsListener = new ActionListener()
			{
				Runnable scrollingRunnable = new Runnable()
				{
					public void run()
					{
						int k = getSelectedNumberOfColors();
						int sum = 0;

						for (int a = 0; a < k; a++)
						{
							sum += gradientColors.getRowHeight(a);
							sum += gradientColors.getRowMargin();
						}
					}
				};

				public void actionPerformed(ActionEvent e)
				{
					if (e.getSource() == numberOfColors)
					{
						int k = getSelectedNumberOfColors();

						// Makes the table's row count equal the chosen number of colors, removing
						// rows from the end or appending white rows at full opacity (1.0); e.g.
						// going from 5 to 3 removes rows 4 and then 3.
						if (tableModel.getRowCount() != k)
						{
							while (tableModel.getRowCount() > k)
								tableModel
										.removeRow(tableModel.getRowCount() - 1);

							while (tableModel.getRowCount() < k)
							{
								tableModel.addRow(new Object[] { Color.white,
										new Float(1) });
							}
						}

						// Rows are resized even while adjustingControls is raised, so the table
						// matches the combo box after programmatic changes; only the write through
						// setNumberOfColors is skipped.
						if (editor.adjustingControls > 0)
							return;

						editor
								.setNumberOfColors(getSelectedNumberOfColors(), editor.eventKey);

						SwingUtilities.invokeLater(scrollingRunnable);
					}
				}
			};

			changeListener = new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					// Only slider moves act here: the value 0..100 becomes an opacity by dividing
					// by 100f, e.g. 75 gives 0.75, and it is applied only when the lead selection
					// is Fillable.
					int oldColorSliderValue = -1;

					if (e.getSource() == singleColorPanel.slider)
					{
						if (editor.adjustingControls > 0)
							return;

						Object leadingSelection = editor.selectionModel
								.getLeadingSelection();

						if (leadingSelection instanceof Fillable)
						{
							// The single-color controls pass index -3 here rather than a table row
							// index.
							editor.setOpacity(-3, singleColorPanel.slider
									.getValue()
									/ 100f, editor.eventKey);
						}
					}

					if (editor.adjustingControls > 0)
						return;
				}
			};

			colorWellListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Applies the well's opaque color to a Fillable lead selection with the same
					// -3 index as the opacity slider; refreshes made by code are ignored.
					if (editor.adjustingControls > 0)
						return;

					else if (e.getSource() == singleColorPanel.colorWell)
					{
						Object leadingSelection = editor.selectionModel
								.getLeadingSelection();

						if (leadingSelection instanceof Fillable)
						{
							editor.setColor(-3, singleColorPanel.colorWell
									.getColor(), editor.eventKey);
						}
					}
				}
			};

			cyclic = new LocalizedCheckBox("FILL_REPEATING_GRADIENT_BUTTON");
			circular = new LocalizedCheckBox("FILL_CIRCULAR_GRADIENT_BUTTON");
			on = new LocalizedRadioButton("FILL_ON_BUTTON");
			off = new LocalizedRadioButton("FILL_OFF_BUTTON");

			type = new LocalizedComboBox();

			typeLabel = new LocalizedLabel("FILL_TYPE_LABEL");

			numberOfColors = new LocalizedComboBox();

			// A JComboBox sends a DESELECTED event for the old item and a SELECTED event for the
			// new one, so the deselect is skipped and each change is handled once.
			typeListener = new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					if (editor.adjustingControls > 0)
						return;

					if (e.getStateChange() == ItemEvent.DESELECTED)
						return;

					Paint oldPaint = null;

					Object leadingSelection = editor.selectionModel
							.getLeadingSelection();

					if (leadingSelection instanceof Fillable)
						oldPaint = ((Fillable) leadingSelection).getFill();

					// Without a filled selection the previous paint counts as lastUsedColor1,
					// which is never a texture, so choosing File then always opens the file
					// chooser.
					if (oldPaint == null)
						oldPaint = editor.lastUsedColor1;

					Paint newPaint = null;

					// Maps the combo index to a fill type code: color 0, linear 1, radial 2 when
					// circular is checked and 3 otherwise, angular 4.
					if (type.getSelectedIndex() == TYPE_COLOR_INDEX)
					{
						editor.setFillType(0, null);
					}
					else if (type.getSelectedIndex() == TYPE_LINEAR_INDEX)
					{
						editor.setFillType(1, null);
					}
					else if (type.getSelectedIndex() == TYPE_RADIAL_INDEX)
					{
						if (circular.isSelected())
							editor.setFillType(2, null);
						else
							editor.setFillType(3, null);
					}
					else if (type.getSelectedIndex() == TYPE_ANGULAR_INDEX)
					{
						editor.setFillType(4, null);
					}
					else if (type.getSelectedIndex() == TYPE_FILE_INDEX)
					{
						// File shows only the texture area and asks for a file only when the
						// current fill is not already a texture, so reselecting File for a texture
						// fill keeps it.
						gradientPanel.setVisible(false);
						singleColorPanel.setVisible(false);
						texturePanel.setVisible(true);
						cyclic.setVisible(false);
						circular.setVisible(false);

						if (!(oldPaint instanceof IsTexturePaint))
						{
							editor.chooseFile();
						}
					}

					if (newPaint != null
							&& !newPaint.getClass().equals(oldPaint.getClass()))
					{

					}
				}
			};

			itemListener = new ItemListener()
			{
				// Starts as the state of on when the listener is built, before the constructor
				// selects on, and follows it afterwards; because one click on a radio button fires
				// events for both buttons of the group, comparing with it makes each on/off change
				// act once.
				boolean wasSelected = on.isSelected();

				public void itemStateChanged(ItemEvent e)
				{

					Paint newPaint = null;
					if (e.getSource() == on || e.getSource() == off)
					{
						boolean b = on.isSelected();

						if (b != wasSelected)
						{
							// The type controls follow the on/off state even while adjusting; only
							// the call to setFillActive waits for a user change.
							type.setEnabled(b);
							typeLabel.setEnabled(b);

							if (editor.adjustingControls == 0)
								editor.setFillActive(b);
							
							wasSelected = b;
						}
					}
					else if (e.getSource() == cyclic)
					{
						if (editor.adjustingControls > 0)
							return;

						editor.setFillCyclic(cyclic.isSelected());
					}
					else if (e.getSource() == circular)
					{
						if (editor.adjustingControls > 0)
							return;

						editor.setFillCircular(circular.isSelected());
					}
				}
			};

			// setEnabled reaches every direct child and also the table and its header, which sit
			// inside the scroll pane and are not direct children.
			gradientPanel = new JPanel(new GridBagLayout())
			{
				public void setEnabled(boolean b)
				{
					for (int a = 0; a < getComponentCount(); a++)
					{
						Component c = getComponent(a);

						c.setEnabled(b);
					}

					gradientColors.setEnabled(b);

					gradientColors.getTableHeader().setEnabled(b);
				}
			};

			// Builds a texture from the File stored under FILE_KEY on the pressed button, passing
			// the old fill, the selection bounds when it has any, and the canvas size as limits;
			// the limits stay -1 when the selection is neither a canvas member nor a canvas. A
			// null result leaves the fill unchanged.
			patternActionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (e.getSource() instanceof JButton)
					{
						JButton b = (JButton) e.getSource();

						Object leadingSelection = editor.selectionModel
								.getLeadingSelection();

						Paint oldPaint = null;

						if (leadingSelection instanceof Fillable)
							oldPaint = ((Fillable) leadingSelection).getFill();

						int maxWidth = -1;
						int maxHeight = -1;

						Rectangle2D rectangle = null;
						
						if (leadingSelection instanceof HasBounds)
						{
							rectangle = ((HasBounds)leadingSelection).getBounds();
						}
						
						if (leadingSelection instanceof VisualMember)
						{
							VisualCanvas vc = ((VisualMember)leadingSelection)
									.getCanvas();
							maxWidth = vc.getWidth();
							maxHeight = vc.getHeight();
						}
						else if (leadingSelection instanceof VisualCanvas)
						{
							maxWidth = ((VisualCanvas)leadingSelection).getWidth();
							maxHeight = ((VisualCanvas)leadingSelection).getHeight();							
						}

						Paint newPaint =
							SetFillAction.getTexturePaint(
								(File)b.getClientProperty(FILE_KEY),
								oldPaint, rectangle, editor.simplePanel, false,
								maxWidth, maxHeight
						);

						if (newPaint != null)
							editor.setFill(newPaint);
					}
				}
			};

			set = new TreeSet(new Comparator()
			{
				public int compare(Object obj1, Object obj2)
				{
					return ((File) obj1).getName().toLowerCase().compareTo(
							((File) obj2).getName().toLowerCase()
					);
				}

				public boolean equals(Object obj1, Object obj2)
				{
					return ((File) obj1).getName().toLowerCase().equals(
							((File) obj2).getName().toLowerCase()
					);
				}
			});

			paintButtonSize = new Dimension(50, 50);

			// Raised for the whole construction so the default selections made below (on, type
			// index 0, first color count) change controls without writing to the document; lowered
			// again at the end.
			editor.adjustingControls++;

			setLayout(new GridBagLayout());

			numberOfColors.addMouseListener(editor.eventKeyMouseListener);
			numberOfColors.addKeyListener(editor.eventKeyKeyListener);

			gradientColors.addMouseListener(editor.eventKeyMouseListener);
			gradientColors.addKeyListener(editor.eventKeyKeyListener);

			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 0.0;

			c.insets = indentInsets;

			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;

			add(new LocalizedLabel("FILL_FILL_LABEL"), c);

			c.gridx++;
			c.weightx = 1.0;

			c.insets = normalInsets;

			c.gridwidth = GridBagConstraints.REMAINDER;

			JPanel onOffPanel = new JPanel();

			add(onOffPanel, c);

			onOffPanel.add(on);
			onOffPanel.add(off);

			// The group makes on and off mutually exclusive.
			ButtonGroup group = new ButtonGroup();

			group.add(on);
			group.add(off);

			texturePanel = new JPanel(new GridBagLayout());

			c.gridy++;
			c.gridx = 0;
			c.weightx = 0.0;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			// The 14-pixel top inset separates the type row from the on/off row above.
			c.insets = new Insets(14, indentInsets.left, indentInsets.bottom,
					indentInsets.right
			);
			add(typeLabel, c);

			c.gridx++;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(14, normalInsets.left, normalInsets.bottom,
					normalInsets.right
			);
			c.anchor = GridBagConstraints.NORTHWEST;

			add(type, c);

			type.addItem(TYPE_COLOR);
			type.addItem(TYPE_LINEAR);
			type.addItem(TYPE_RADIAL);
			type.addItem(TYPE_ANGULAR);
			type.addItem(TYPE_FILE);

			c.anchor = GridBagConstraints.WEST;

			// From here down the rows are gradient area, cyclic, circular, single color and
			// texture; updatePanel hides all but the ones matching the paint.
			c.gridy++;
			c.gridx = 0;
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1.0;
			c.insets = new Insets(3, 10, 3, 3);

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridheight = 1;
			add(gradientPanel, c);

			c.gridy++;
			c.weighty = 0.0;
			add(cyclic, c);

			c.gridy++;
			add(circular, c);

			c.gridy++;
			c.weighty = 1.0;
			add(singleColorPanel, c);

			c.gridy++;
			c.weightx = 1.0;

			c.insets = new Insets(0, 0, 0, 0);
			add(texturePanel, c);

			c.gridx = 0;
			c.gridy = 0;

			c.fill = GridBagConstraints.NONE;
			c.gridheight = 1;
			c.weightx = 0;
			c.weighty = 0;
			c.gridwidth = 1;
			c.insets = normalInsets;
			gradientPanel.add(new LocalizedLabel("FILL_COLOR_NUMBER_LABEL"), c);

			c.gridx++;
			c.weightx = 1.0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			gradientPanel.add(numberOfColors, c);

			// The listener is added before the items, so the first addItem, which selects "2",
			// already fires it; with adjustingControls raised only the table rows change.
			numberOfColors.addActionListener(numberOfColorsListener);

			numberOfColors.addItem("2");
			numberOfColors.addItem("3");
			numberOfColors.addItem("4");
			numberOfColors.addItem("5");
			numberOfColors.addItem("6");
			numberOfColors.addItem("7");
			numberOfColors.addItem("8");
			numberOfColors.addItem("9");
			numberOfColors.addItem("10");

			c.gridx = 0;
			c.gridy++;
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1.0;

			scrollPane = new JScrollPane(gradientColors);

			c.insets = new Insets(normalInsets.top, 0, normalInsets.bottom, 0);
			gradientPanel.add(scrollPane, c);

			changeFileButton = new JButton(Strings.Get("CHANGE_FILE_BUTTON"));

			if (OSTricks.usingMac)
			{
				changeFileButton.setUI(new PadButtonUI());
				changeFileButton.setBorder(null);
			}

			changeFileButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					editor.chooseFile();
				}
			});

			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			c.insets = indentInsets;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridheight = 1;
			c.gridwidth = 1;
			texturePanel.add(new JLabel(Strings.Get("FILL_PREVIEW_LABEL")), c);

			c.gridx++;
			c.insets = normalInsets;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.NONE;

			previewPanel = new PreviewPaintPanel();

			previewPanel.setPreferredSize(new Dimension(120, 90));

			texturePanel.add(previewPanel, c);

			c.gridy++;
			c.gridx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridheight = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.CENTER;
			texturePanel.add(changeFileButton, c);

			// One TableCellColorWell serves as both editor and renderer for column 0 and one
			// slider in the range 0..1 for column 1; updatePanel uses these same instances when a
			// cell is being edited.
			tableCellColorWell = new TableCellColorWell(gradientColors);

			gradientColors.getColumnModel().getColumn(0).setCellEditor(
					tableCellColorWell
			);

			gradientColors.getColumnModel().getColumn(0).setCellRenderer(
					tableCellColorWell
			);

			tableCellNumberSlider = new TableCellNumberSlider(gradientColors,
					new Float(0), new Float(1)
			);

			gradientColors.getColumnModel().getColumn(1).setCellEditor(
					tableCellNumberSlider
			);

			gradientColors.getColumnModel().getColumn(1).setCellRenderer(
					tableCellNumberSlider
			);

			// Writes user edits back row by row: column 0 goes to setColor and column 1 to
			// setOpacity, for every row from first to last. Row -1 (header change) and column -1
			// (rows inserted or removed, as when the color count changes) fall through, so
			// resizing the table writes no colors.
			tableModel.addTableModelListener(new TableModelListener()
			{
				public void tableChanged(TableModelEvent e)
				{
					if (editor.adjustingControls > 0)
						return;

					int column = e.getColumn();
					int row = e.getFirstRow();
					int last = e.getLastRow();

					if (column == 0 && row != -1)
					{
						for (int a = row; a <= last; a++)
							editor.setColor(a, (Color) gradientColors
									.getValueAt(a, column), editor.eventKey);

						return;
					}

					if (column == 1 && row != -1)
					{
						for (int a = row; a <= last; a++)
							editor.setOpacity(a, ((Float) gradientColors
									.getValueAt(a, column)).floatValue(), editor.eventKey);

						return;
					}
				}
			});

			Dimension d = scrollPane.getPreferredSize();

			// Sized for about three rows plus a header: e.g. row height 16 and a header shorter
			// than 30 give 3*16 + 30 + 5 = 83 pixels; the preferred width is fixed at 100.
			d.height = 3
					* Math.max(gradientColors.getRowHeight(), 15)
					+ Math.max(30, gradientColors.getTableHeader().getHeight())
					+ 5;

			d.width = 100;
			scrollPane.setPreferredSize(d);

			scrollPane.getViewport().setBackground(
					UIManager.getColor("Panel.background")
			);

			// Circular is checked by default, so choosing Radial before any paint has been read
			// sets type code 2.
			circular.setSelected(true);

			gradientColors.getTableHeader().setReorderingAllowed(false);
			gradientColors.getTableHeader().setResizingAllowed(false);

			singleColorPanel.colorWell.addActionListener(colorWellListener);

			singleColorPanel.slider.addChangeListener(changeListener);

			on.addItemListener(itemListener);
			off.addItemListener(itemListener);
			cyclic.addItemListener(itemListener);
			circular.addItemListener(itemListener);

			type.addItemListener(itemListener);
			type.addItemListener(typeListener);

			// default for an object whose fill hasn't been set yet...
			//
			on.setSelected(true);
			type.setSelectedIndex(0);

			// Runs the row-count logic once directly so the table starts with as many rows as the
			// selected count, 2.
			numberOfColorsListener.actionPerformed(new ActionEvent(
					numberOfColors, -1, null
			));

			// Column 0 is pinned to the color well's preferred width plus 2 pixels, leaving the
			// rest of the width to the opacity column.
			gradientColors.getColumnModel().getColumn(0).setMaxWidth(
					2 + tableCellColorWell.getPreferredWidth()
			);
			gradientColors.getColumnModel().getColumn(0).setMinWidth(
					2 + tableCellColorWell.getPreferredWidth()
			);

			gradientColors.setAutoscrolls(false);

			Editor.setFont(DetailedPanel.this, preferedFont, null);

			editor.adjustingControls--;
		}

		/**
		 * Copies the lead fillable's on/off state and the current paint into the controls;
		 * editor.updatePanel raises adjustingControls around this call, so the selections made
		 * here do not write back. A null paint leaves the type area as it was, and an unknown
		 * paint class throws.
		 */
		public void updatePanel()
		{
			Object obj = editor.getLeadFillable();

			boolean fillActive = true;

			if (obj instanceof HasOptionalFill)
			{
				HasOptionalFill h = (HasOptionalFill)obj;

				fillActive = h.isFillActive();

				if (fillActive)
					on.setSelected(true);
				else
					off.setSelected(true);

				on.setEnabled(true);
				off.setEnabled(true);
			}
			else
			{
				// Objects without an optional fill always show as on, with both radio buttons
				// disabled.
				on.setSelected(true);
				on.setEnabled(false);
				off.setEnabled(false);
			}

			Paint p = editor.getPaint();

			if (p == null)
			{
				return;
			}

			if (p instanceof Color)
			{
				type.setSelectedIndex(TYPE_COLOR_INDEX);

				singleColorPanel.setColor((Color) p);
				singleColorPanel.setVisible(true);
				singleColorPanel.setEnabled(fillActive);
				
				// When allowOpacityControl returns false the slider and its label are hidden, and
				// the slider stays disabled.
				singleColorPanel.slider.setVisible(editor.allowOpacityControl());
				singleColorPanel.slider.setEnabled(fillActive && editor.allowOpacityControl());
				
				singleColorPanel.sliderLabel.setVisible(editor.allowOpacityControl());
					
				gradientPanel.setVisible(false);
				texturePanel.setVisible(false);
				cyclic.setVisible(false);
				circular.setVisible(false);

				// A solid color becomes a one-element array, so the loop below rewrites only row
				// 0.
				colors = new Color[] { (Color) p };
			}
			else if (p instanceof GradientPaintExt)
			{
				type.setSelectedIndex(TYPE_LINEAR_INDEX);

				colors = ((GradientPaintExt) p).getColors();

				singleColorPanel.setVisible(false);
				gradientPanel.setVisible(true);
				gradientPanel.setEnabled(fillActive);

				texturePanel.setVisible(false);

				cyclic.setVisible(true);
				cyclic.setEnabled(fillActive);

				circular.setVisible(false);

				cyclic.setSelected(((GradientPaintExt) p).isCyclic());

				// Selecting the stop count runs numberOfColorsListener, which resizes the table
				// before the loop below writes its rows.
				numberOfColors
						.setSelectedItem(Integer
						.toString(((GradientPaintExt) p).getColors().length));
			}
			else if (p instanceof CircularGradientPaintExt)
			{
				// Circular and plain radial paints share the Radial entry; the circular checkbox
				// tells them apart (checked here, cleared for RadialGradientPaintExt).
				type.setSelectedIndex(TYPE_RADIAL_INDEX);

				colors = ((CircularGradientPaintExt) p).getColors();

				singleColorPanel.setVisible(false);
				gradientPanel.setVisible(true);
				gradientPanel.setEnabled(fillActive);

				texturePanel.setVisible(false);

				cyclic.setVisible(false);

				circular.setVisible(true);
				circular.setEnabled(fillActive);

				circular.setSelected(true);

				numberOfColors
						.setSelectedItem(Integer
						.toString(((CircularGradientPaintExt) p).getColors().length));
			}
			else if (p instanceof RadialGradientPaintExt)
			{
				colors = ((RadialGradientPaintExt) p).getColors();

				type.setSelectedIndex(TYPE_RADIAL_INDEX);

				gradientPanel.setVisible(true);
				gradientPanel.setEnabled(fillActive);

				singleColorPanel.setVisible(false);

				texturePanel.setVisible(false);

				cyclic.setVisible(false);

				circular.setVisible(true);
				circular.setEnabled(fillActive);

				circular.setSelected(false);

				numberOfColors
						.setSelectedItem(Integer
						.toString(((RadialGradientPaintExt) p).getColors().length));
			}
			else if (p instanceof AngularGradientPaint)
			{
				colors = ((AngularGradientPaint) p).getColors();

				type.setSelectedIndex(TYPE_ANGULAR_INDEX);

				gradientPanel.setVisible(true);
				gradientPanel.setEnabled(fillActive);

				singleColorPanel.setVisible(false);

				texturePanel.setVisible(false);

				cyclic.setVisible(false);

				circular.setVisible(false);

				numberOfColors
						.setSelectedItem(Integer
						.toString(((AngularGradientPaint) p).getColors().length));
			}
			else if (p instanceof IsTexturePaint)
			{
				// An empty array makes the loop below write no rows for a texture.
				colors = new Color[0];

				type.setSelectedIndex(TYPE_FILE_INDEX);

				texturePanel.setEnabled(fillActive);

				gradientPanel.setVisible(false);
				singleColorPanel.setVisible(false);
				texturePanel.setVisible(true);
				cyclic.setVisible(false);
				circular.setVisible(false);

				previewPanel.setFill(p);
			}
			else
				throw new RuntimeException(new StringBuffer().append(
						"Unexpected paint: ").append(p.getClass().getName())
						.toString()
				);

			if (colors != null)
			{
				// For each stop up to 10, alpha moves into opacity (e.g. alpha 51 gives 0.2) and
				// the table gets the opaque color and that opacity.
				for (int a = 0; a < Math.min(opacity.length, colors.length); a++)
				{
					opacity[a] = colors[a].getAlpha() / 255f;

					colors[a] = new Color(colors[a].getRed(), colors[a]
							.getGreen(), colors[a].getBlue()
					);

					gradientColors.setValueAt(colors[a], a, 0);

					// If this row's cell is open for editing, the open cell editor receives the
					// new value as well.
					if (a == gradientColors.getEditingRow())
					{
						if (gradientColors.getEditingColumn() == 0)
							tableCellColorWell.setEditingColor(colors[a]);
						else
							tableCellNumberSlider
									.setEditingValue(new Float(opacity[a]));
					}

					gradientColors.setValueAt(new Float(opacity[a]), a, 1);
				}
				
				// The opacity column is disabled when the editor forbids opacity control.
				tableCellNumberSlider.setEnabled(
					editor.allowOpacityControl()
				);
				
				gradientColors.repaint();
			}
		}

		/**
		 * Parses the selected entry, "2" to "10"; returns 2 when nothing is selected.
		 */
		final int getSelectedNumberOfColors()
		{
			String s = (String) numberOfColors.getSelectedItem();

			if (s == null)
				return 2;

			return (Integer.valueOf(s)).intValue();
		}
	}

	/**
	 * Compact fill controls returned by getPanel: a fill checkbox or plain label, a type combo
	 * box, and either two color wells (first and last stop) or a pattern preview, each with an
	 * Edit button that opens the detailed panel.
	 */
	static class SimplePanel extends JPanel
	{
		LocalizedColorWell colorWell1;

		LocalizedColorWell colorWell2;

		ActionListener colorWellActionListener;

		JPanel gradientPanel;

		JPanel otherPanel;

		LocalizedButton edit1;

		LocalizedButton edit2;

		LocalizedLabel fillLabel;
		LocalizedCheckBox fillCheckbox;

		LocalizedComboBox comboBox;

		LocalizedLabel singleColorWellLabel;

		LocalizedLabel multiColorWellLabel;

		LocalizedLabel colorLabel;

		LocalizedLabel linearLabel;

		LocalizedLabel radialLabel;

		LocalizedLabel angularLabel;

		LocalizedLabel patternLabel;

		JPanel colorsPanel;

		JPanel patternsPanel;

		PreviewPaintPanel previewPanel;

		final BasicGradientFillableEditor editor;

		public void updatePanel()
		{
			// Held raised for the whole refresh so the combo selection and well colors set here do
			// not write back.
			editor.adjustingControls++;

			Paint p = editor.getPaint();
			
			// A required fill shows a plain label instead of the checkbox, since it cannot be
			// switched off.
			if (editor.isFillRequired())
			{
				fillLabel.setVisible(true);
				fillCheckbox.setVisible(false);
				
				MiscAWT.setEnabled(
					this,
					true,
					new Component[]{fillLabel, comboBox}
				);
			}
			else
			{
				fillLabel.setVisible(false);
				fillCheckbox.setVisible(true);
				
				fillCheckbox.setSelected(
					editor.isFillActive()
				);
				
				MiscAWT.setEnabled(
					this,
					editor.isFillActive(),
					new Component[]{fillCheckbox, edit1, edit2, comboBox}
				);
				
				comboBox.setEnabled(editor.isFillActive());
			}			

			// For gradients the wells show the first and last stop; a solid color goes into both
			// wells; any other paint is treated as a pattern and shown in the preview.
			if (p instanceof Color)
			{
				comboBox.setSelectedItem(colorLabel);

				colorWell1.setColor((Color) p, false);
				colorWell2.setColor((Color) p, false);
			}
			else if (p instanceof GradientPaintExt)
			{
				comboBox.setSelectedItem(linearLabel);

				GradientPaintExt g = (GradientPaintExt) p;

				Color[] colors = g.getColors();

				colorWell1.setColor(colors[0], false);
				colorWell2.setColor(colors[colors.length - 1], false);
			}
			else if (p instanceof RadialGradientPaintExt)
			{
				comboBox.setSelectedItem(radialLabel);

				RadialGradientPaintExt g = (RadialGradientPaintExt) p;

				Color[] colors = g.getColors();

				colorWell1.setColor(colors[0], false);
				colorWell2.setColor(colors[colors.length - 1], false);
			}
			else if (p instanceof CircularGradientPaintExt)
			{
				comboBox.setSelectedItem(radialLabel);

				CircularGradientPaintExt g = (CircularGradientPaintExt) p;

				Color[] colors = g.getColors();

				colorWell1.setColor(colors[0], false);
				colorWell2.setColor(colors[colors.length - 1], false);
			}
			else if (p instanceof AngularGradientPaint)
			{
				comboBox.setSelectedItem(angularLabel);

				AngularGradientPaint g = (AngularGradientPaint) p;

				Color[] colors = g.getColors();

				colorWell1.setColor(colors[0], false);
				colorWell2.setColor(colors[colors.length - 1], false);
			}
			else
			{
				comboBox.setSelectedItem(patternLabel);
				previewPanel.setFill(p);
			}

			editor.lastUsedColor1 = colorWell1.getColor();
			editor.lastUsedColor2 = colorWell2.getColor();

			editor.adjustingControls--;
		}

		/**
		 * Shows either the color area or the pattern area. The fill type changes only for colors
		 * and gradients and only when not adjusting, so the pattern code -1 never reaches
		 * setFillType. The second well and the plural label appear only for multi-color types.
		 */
		final void choosePanelComponents(boolean isPatternOrFile,
				boolean isMultiColor, int paintType
		)
		{
			boolean isColorOrGradient = !isPatternOrFile;

			colorsPanel.setVisible(isColorOrGradient);
			patternsPanel.setVisible(isPatternOrFile);

			if (isColorOrGradient)
			{
				colorWell1.setEnabled(isColorOrGradient);

				singleColorWellLabel.setEnabled(isColorOrGradient);
				singleColorWellLabel.setVisible(isColorOrGradient
						&& !isMultiColor);

				multiColorWellLabel.setEnabled(isColorOrGradient);
				multiColorWellLabel
						.setVisible(isColorOrGradient && isMultiColor);

				colorWell2.setVisible(isColorOrGradient && isMultiColor);
				colorWell2.setEnabled(isColorOrGradient && isMultiColor);

				edit1.setEnabled(isColorOrGradient);

				if (editor.adjustingControls == 0)
				{
					editor.setFillType(paintType, editor.eventKey);
				}
			}
		}

		public SimplePanel(final BasicGradientFillableEditor editor)
		{
			super(new GridBagLayout());

			this.editor = editor;

			// Well 1 writes with index -3 and well 2 with index -4; refreshes made by code are
			// ignored.
			colorWellActionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (editor.adjustingControls > 0)
						return;

					if (e.getSource() == colorWell1)
						editor.setColor(-3, colorWell1.getColor(), editor.eventKey);
					else if (e.getSource() == colorWell2)
						editor.setColor(-4, colorWell2.getColor(), editor.eventKey);
				}
			};

			edit1 = new LocalizedButton("FILL_EDIT_BUTTON");
			edit2 = new LocalizedButton("FILL_EDIT_BUTTON");

			this.fillLabel = new LocalizedLabel("FILL_FILL_LABEL");
			this.fillCheckbox = new LocalizedCheckBox("FILL_FILL_LABEL");

			previewPanel = new PreviewPaintPanel(2);
			
			colorWell1 = new LocalizedColorWell(Color.black);
			colorWell2 = new LocalizedColorWell(Color.black);

			colorWell1.setToolTipKey("Frames.chooseFillColor");
			colorWell2.setToolTipKey("Frames.chooseFillColor");

			colorWell1.addActionListener(colorWellActionListener);
			colorWell2.addActionListener(colorWellActionListener);

			colorWell1.addMouseListener(editor.eventKeyMouseListener);
			colorWell2.addMouseListener(editor.eventKeyMouseListener);

			colorWell1.addKeyListener(editor.eventKeyKeyListener);
			colorWell2.addKeyListener(editor.eventKeyKeyListener);
			
			colorLabel = new LocalizedLabel(
				"FILL_COLOR_POPUP",
				Tech4Learning.getIcon("editor/gui/resources/solidColor.png"),
				SwingUtilities.LEADING
			);

			linearLabel = new LocalizedLabel(
				"FILL_LINEAR_POPUP",
				Tech4Learning.getIcon("editor/gui/resources/linearGradient.png"),
				SwingUtilities.LEADING
			);

			radialLabel = new LocalizedLabel(
				"FILL_RADIAL_POPUP",
				Tech4Learning.getIcon("editor/gui/resources/radialGradient.png"),
				SwingUtilities.LEADING
			);

			angularLabel = new LocalizedLabel(
				"FILL_ANGULAR_POPUP",
				Tech4Learning.getIcon("editor/gui/resources/angularGradient.png"),
				SwingUtilities.LEADING
			);

			patternLabel = new LocalizedLabel(
				"FILL_FILE_POPUP",
				Tech4Learning.getIcon("editor/gui/resources/otherFill.png"),
				SwingUtilities.LEADING
			);

			comboBox = new LocalizedComboBox();

			comboBox.addItem(colorLabel);
			comboBox.addItem(linearLabel);
			comboBox.addItem(radialLabel);
			comboBox.addItem(angularLabel);
			comboBox.addItem(patternLabel);

			// Ignored while the fill is off. Type codes sent: color 0, linear 1, angular 4, radial
			// 3, the code the detailed panel uses for non-circular radial.
			comboBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (e.getSource() == comboBox)
					{
						Object obj = comboBox.getSelectedItem();

						Paint newPaint = null;
						
						if (!editor.isFillActive())
							return;
						
						if (obj == colorLabel)
						{
							choosePanelComponents(false, false,
									0
							);
						}
						else if (obj == linearLabel)
						{
							choosePanelComponents(false, true,
									1
							);
						}
						else if (obj == angularLabel)
						{
							choosePanelComponents(false, true,
									4
							);
						}
						else if (obj == radialLabel)
						{
							choosePanelComponents(false, true,
									3
							);
						}
						else if (obj == patternLabel)
						{
							// Pattern opens a file chooser only when the user made the change and
							// the current fill is not already a texture.
							choosePanelComponents(true, 
								false, 
								-1
							);
							
							if (editor.adjustingControls != 0)
								return;

							Paint newFill = editor.getPaint();								
								
							if (newFill instanceof IsTexturePaint)
								return;
							
							editor.chooseFile();
						}						
					}
				}
			});

			// No adjustingControls check is needed: an action event comes from a click, not from
			// the setSelected call in updatePanel.
			fillCheckbox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					editor.setFillActive(
						fillCheckbox.isSelected()
					);
				}
			});
			
			GridBagConstraints c = new GridBagConstraints();

			// Label, checkbox and combo box sit in one left-aligned flow row; the grid-bag indexes
			// changed around them do not affect where they appear.
			JPanel mini = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 2));
			c.weightx = 0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			
			c.gridx = 0;
			c.gridy = 0;
			c.insets = normalInsets;
			
			mini.add(fillLabel);
			
			c.gridx++;
			
			mini.add(fillCheckbox);

			c.gridx++;
			
			mini.add(comboBox);
			
			c.gridx++;
			c.weightx = 0;
			c.fill = GridBagConstraints.HORIZONTAL;

			c.gridx = 0;
			c.gridy = 0;

			c.weightx = 1.0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 0, 0, 0);

			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(mini, c);

			c.gridy++;
			c.gridwidth = 1;

			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;

			// The colors area sits above the patterns area; choosePanelComponents keeps only one
			// of them visible.
			colorsPanel = new JPanel(new GridLayout(1, 1));

			patternsPanel = new JPanel(new GridLayout(1, 1));

			c.weightx = 1.0;

			add(colorsPanel, c);
			c.gridy++;
			add(patternsPanel, c);

			gradientPanel = new JPanel(new GridBagLayout());

			c.gridx = 0;
			c.gridy = 0;

			c.weightx = 0.0;
			c.weighty = 0.0;

			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;

			c.insets = new Insets(normalInsets.top, normalInsets.left,
					normalInsets.bottom, 0
			);

			singleColorWellLabel = new LocalizedLabel("FILL_COLOR");

			multiColorWellLabel = new LocalizedLabel("FILL_COLORS");

			gradientPanel.add(multiColorWellLabel, c);

			c.gridx++;
			c.insets = new Insets(normalInsets.top, 0, normalInsets.bottom,
					normalInsets.right
			);
			gradientPanel.add(singleColorWellLabel, c);

			c.gridx++;
			c.weightx = 0.0;
			c.insets = new Insets(normalInsets.top, 0, normalInsets.bottom, 0);
			gradientPanel.add(colorWell1, c);

			c.gridx++;
			c.weightx = 0.0;
			gradientPanel.add(colorWell2, c);

			c.gridx++;
			c.weightx = 1.0;
			gradientPanel.add(new JPanel(), c);

			c.gridx++;
			c.insets = new Insets(normalInsets.top, 0, normalInsets.bottom,
					normalInsets.left
			);
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 0.0;
			gradientPanel.add(edit1, c);

			c.gridx = 1;
			c.gridy = 0;

			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.WEST;

			colorsPanel.add(gradientPanel);

			otherPanel = new JPanel(new GridBagLayout());

			c.gridx = 0;
			c.gridy = 0;

			c.weightx = 0.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.insets = indentInsets;
			otherPanel.add(new LocalizedLabel("FILL_PREVIEW_LABEL"), c);

			c.gridx++;
			c.gridy = 0;
			// A gridheight of 0 equals GridBagConstraints.REMAINDER, so the preview spans the
			// remaining rows.
			c.gridheight = 0;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(0, 5, 0, 0);
			c.weightx = 1.0;

			otherPanel.add(previewPanel, c);
			c.gridx++;
			c.gridheight = 1;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;

			c.insets = normalInsets;
			c.weightx = 0.0;
			otherPanel.add(edit2, c);

			patternsPanel.add(otherPanel);

			edit1.setToolTipText(new LocalizedString.Basic(
					"Frames.editFillOptions"
			));

			edit1.setFont(preferedFont);
			edit2.setFont(preferedFont);

			comboBox.setFont(preferedFont);
			colorLabel.setFont(preferedFont);
			linearLabel.setFont(preferedFont);
			radialLabel.setFont(preferedFont);
			angularLabel.setFont(preferedFont);
			patternLabel.setFont(preferedFont);

			if (OSTricks.usingMac)
			{
				edit1.setUI(new PadButtonUI());
				edit1.setBorder(null);

				edit2.setUI(new PadButtonUI());
				edit2.setBorder(null);
			}

			edit1.addActionListener(editor.showDetailedPanelListener);
			edit2.addActionListener(editor.showDetailedPanelListener);

			comboBox.setRenderer(getLabelCellRenderer());

			// The first selection is made while adjusting so building the panel sets no fill type.
			editor.adjustingControls++;
			
			comboBox.setSelectedItem(colorLabel);
			
			editor.adjustingControls--;

			Editor.setFont(SimplePanel.this, preferedFont, null);
		}
	}

	/**
	 * the master/simple panel pair are constructed as a pair
	 */
	public JPanel getPanel()
	{
		return simplePanel;
	}

	/**
	 * Returns black when no document editor is selected. While a text box is being edited, the
	 * fill comes from the document editor's "fill." plus VisualTextBox class name entry, black by
	 * default, instead of from the selection.
	 */
	public Paint getPaint()
	{
		DocumentEditor _docEditor = docManager.getSelectedDocumentEditor();

		if (_docEditor == null)
			return Color.black;

		if (isEditingTextBox())
		{
			String key = new StringBuffer().append("fill").append('.').append(
				VisualTextBox.class.getName()
			).toString();

			Paint p = (Paint)_docEditor.get(key, Color.black);

			return p;
		}

		return super.getPaint();
	}

	/**
	 * Stores the paint in the document editor under "fill." plus the lead fillable's class name;
	 * while a text box is being edited it then only schedules the focus shift and skips the
	 * superclass. Nothing happens without a document editor or a lead fillable.
	 */
	public void setFill(Paint p)
	{
		DocumentEditor _docEditor = docManager.getSelectedDocumentEditor();

		if (_docEditor == null)
			return;

		Object obj = getLeadFillable();

		if (obj == null)
			return;

		_docEditor.set(
			new StringBuffer().append("fill").append('.').append(
				obj.getClass().getName()
			).toString(), p
		);

		if (handleTextBox())
			return;

		super.setFill(p);
	}

	/**
	 * Stores the color under the same "fill." key as setFill, which is the entry getPaint reads
	 * when the lead is a VisualTextBox. Returns false whenever the color is not passed on to the
	 * superclass.
	 */
	public boolean setColor(int i, Color c, Object eventKey)
	{
		DocumentEditor _docEditor = docManager.getSelectedDocumentEditor();

		if (_docEditor == null)
			return false;

		Object obj = getLeadFillable();

		if (obj == null)
			return false;
			
		String key = new StringBuffer().append("fill").append('.').append(
			obj.getClass().getName()
		).toString();			
			
		_docEditor.set(
			key,
			c
		);

		if (handleTextBox())
			return false;

		return super.setColor(i, c, eventKey);
	}

	/**
	 * Time of the latest text-box fill edit; shiftFocusRunnable waits until 400 ms have passed
	 * since it.
	 */
	private long shiftFocusTime;

	/**
	 * Returns true, after scheduling the focus shift, only while a text box is being edited.
	 */
	protected boolean handleTextBox()
	{
		if (isEditingTextBox())
		{
			shiftFocusTime = System.currentTimeMillis();

			SwingUtilities.invokeLater(shiftFocusRunnable);

			return true;
		}

		return false;
	}

	/**
	 * Subclasses can return false to hide the opacity slider and disable the table's opacity
	 * column.
	 */
	protected boolean allowOpacityControl()
	{
		return true;
	}
	
	/**
	 * Re-posts itself on the event queue until 400 ms have passed since shiftFocusTime, then
	 * focuses the canvas content panel of a visual document editor. Each later edit moves
	 * shiftFocusTime forward, so a burst of edits delays the shift until 400 ms after the last
	 * one.
	 */
	private Runnable shiftFocusRunnable = new Runnable()
	{
		public void run()
		{
			if (System.currentTimeMillis() - shiftFocusTime < 400)
				SwingUtilities.invokeLater(this);
			else
			{
				DocumentEditor de = docManager.getSelectedDocumentEditor();

				if (de instanceof VisualDocumentEditor)
					((VisualDocumentEditor) de).getVisualCanvasPanel()
							.getContentPanel().requestFocus();
			}
		}
	};

	/**
	 * A nesting counter, not a flag: editor.updatePanel raises it and SimplePanel.updatePanel
	 * raises it again, and listeners resume only after every increment is matched by a decrement.
	 */
	int adjustingControls = 0;

	/**
	 * Refreshes both panels with adjustingControls raised so nothing they select is written back.
	 */
	public void updatePanel()
	{
		adjustingControls++;

		if (simplePanel != null)
			simplePanel.updatePanel();

		if (detailedPanel != null)
			detailedPanel.updatePanel();

		adjustingControls--;
	}

	LocalizedMenuItem colorItem;

	LocalizedMenuItem offItem;

	LocalizedMenuItem onItem;

	LocalizedMenuItem fileItem;

	LocalizedMenu fillMenu;
		
	/**
	 * Runs chooseTexturePaintFile through MiscAWT.runOffEventDispatchThread; both type combo boxes
	 * and the Change File button come through here, while the menu item calls
	 * chooseTexturePaintFile directly.
	 */
	final void chooseFile()
	{
		MiscAWT.runOffEventDispatchThread(	
			false,
				
			new Runnable()
			{
				public void run()
				{
					chooseTexturePaintFile();
				}
			}
		);
	}
	
	/**
	 * Adds the fill submenu when shouldShow allows, after a separator if the object menu already
	 * has items; the submenu and its four items are built once and reused, and updateFillMenu
	 * refills them on each call.
	 */
	public void updateObjectMenu(JMenu objectMenu)
	{
		if (!shouldShow())
			return;

		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();

		if (fillMenu == null)
		{
			colorItem = new LocalizedMenuItem("FILL_SELECT_COLOR");

			offItem = new LocalizedMenuItem("FILL_TURN_OFF");

			onItem = new LocalizedMenuItem("FILL_TURN_ON");

			fileItem = new LocalizedMenuItem("FILL_SELECT_FILE");

			fillMenu = new LocalizedMenu("FILL_SUBMENU_NAME");

			ActionListener actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Object src = e.getSource();

					if (src == colorItem)
					{
						chooseColor(Strings.Get("COLOR_DIALOG_TITLE"));
					}
					else if (src == fileItem)
					{
						chooseTexturePaintFile();
					}
					else if (src == offItem)
					{
						setFillActive(false);
					}
					else if (src == onItem)
					{
						setFillActive(true);
					}
				}
			};

			colorItem.addActionListener(actionListener);
			fileItem.addActionListener(actionListener);
			offItem.addActionListener(actionListener);
			onItem.addActionListener(actionListener);
		}

		objectMenu.add(fillMenu);
		updateFillMenu();
	}

	public void updateEditorLocale(Locale l)
	{
		super.updateEditorLocale(l);

		// The four items are always built together, so checking onItem covers the rest.
		if (onItem != null)
		{
			onItem.setLocale(l);
			offItem.setLocale(l);
			colorItem.setLocale(l);
			fileItem.setLocale(l);
		}
	}

	/**
	 * Rebuilds the items from the fill state: a required fill offers color and file; an optional
	 * fill that is on adds Turn Off and a separator before them; a fill that is off offers only
	 * Turn On.
	 */
	private void updateFillMenu()
	{
		if (fillMenu == null)
			return;

		fillMenu.removeAll();
		
		if (!isFillRequired())
		{
			if (isFillActive())
			{
				fillMenu.add(offItem);

				fillMenu.addSeparator();

				fillMenu.add(colorItem);
				fillMenu.add(fileItem);
			}
			else
			{
				fillMenu.add(onItem);
			}
		}
		else
		{
			fillMenu.add(colorItem);
			fillMenu.add(fileItem);			
		}
	}
}
