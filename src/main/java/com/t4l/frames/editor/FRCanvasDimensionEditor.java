/*
 * Implements a dialog for resizing a canvas. It has width and height fields, a
 * constrain-proportions box, a resize-canvas-only box and a three-by-three grid of anchor buttons.
 * The outer editor owns the fields and check boxes, and the nested DetailedPanel lays them out,
 * listens to them and moves values between them and the canvas. load() copies the canvas size into
 * the fields, and save() passes the entered size, unit and anchor to setDimensions. A shared
 * adjustingControls counter silences the listeners while code writes to the fields, so one field
 * updating the other does not bounce back.
 */
package com.t4l.frames.editor;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRCanvasDimensionEditor extends CanvasDimensionsEditor {
	public static int MAX_SIZE = 2500;

	public static int MIN_SIZE = 32;

	FloatPanel widthField = new FloatPanel(8, 16.0f, 1280.0f);

	FloatPanel heightField = new FloatPanel(8, 16.0f, 1280.0f);

	LocalizedCheckBox proportional = new LocalizedCheckBox(
			"DIMENSIONS_CONSTRAIN_PROPORTIONS");

	LocalizedCheckBox scale = new LocalizedCheckBox(
			"DIMENSIONS_RESIZE_CANVAS_ONLY");

	/**
	 * Field initializers run in declaration order, so the fields and check boxes above already
	 * exist when DetailedPanel's constructor reads them. This initializer runs before the
	 * constructor body assigns appFrame, so that constructor must not read appFrame.
	 */
	DetailedPanel detailedPanel = new DetailedPanel(this);

	FRWindow appFrame;

	public FRCanvasDimensionEditor(FRWindow appFrame) {
		super(appFrame);
		this.appFrame = appFrame;
	}

	/**
	 * Owns the layout and all listener logic, and keeps proportion, the width-to-height ratio used
	 * when constraining, in sync with the canvas.
	 */
	static class DetailedPanel extends SaveablePanel {
		LocalizedLabel widthLabel;

		LocalizedLabel heightLabel;

		LocalizedLabel anchorLabel;

		LocalizedButton crop;

		JPanel cardPanel;

		final FRCanvasDimensionEditor editor;

		public DetailedPanel(FRCanvasDimensionEditor e) {
			editor = e;
			widthLabel = new LocalizedLabel("DIMENSIONS_WIDTH_LABEL");
			heightLabel = new LocalizedLabel("DIMENSIONS_HEIGHT_LABEL");
			anchorLabel = new LocalizedLabel("DIMENSIONS_ANCHOR_LABEL");

			crop = new LocalizedButton("DIMENSIONS_CROP_TO_SELECTION_BUTTON");
			VisualCanvas vc = e.getCanvas();
			// With no canvas the ratio falls back to 1. An 800 by 600 canvas gives 800 / 600 ≈
			// 1.333.
			if (vc == null)
				proportion = 1;
			else
				proportion = (float) vc.getWidth() / (float) vc.getHeight();

			e.widthField.addChangeListener(constrainListener);
			e.heightField.addChangeListener(constrainListener);

			setLayout(new GridBagLayout());

			e.proportional.setSelected(true);
			e.proportional.addItemListener(proportionalListener);
			e.scale.addChangeListener(changeListener);
			// The "blank" card keeps the anchor cell's place in the layout while the anchor grid
			// is hidden.
			cardPanel = new JPanel(new CardLayout(0, 0));
			cardPanel.add("blank", new JPanel());
			cardPanel.add("controls", anchorControls());

			// Column 0 holds the right-aligned labels and column 1 the fields. The check boxes and
			// separator span three columns, and the anchor label sits above the card panel's
			// top-right corner.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.insets = normalInsets;
			c.anchor = GridBagConstraints.EAST;

			add(widthLabel, c);
			c.gridy++;
			add(heightLabel, c);
			c.gridy++;
			c.gridx++;
			c.gridy = 0;
			add(e.widthField, c);
			c.gridy++;
			add(e.heightField, c);
			c.gridy++;
			c.gridwidth = 1;
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 3;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.EAST;
			add(e.proportional, c);
			c.gridy++;
			add(e.scale, c);
			c.gridy++;
			c.weightx = 2.0;
			add(new JSeparator(JSeparator.HORIZONTAL), c);
			c.weightx = 0;
			c.gridy++;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.NORTHEAST;
			add(anchorLabel, c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 2;
			add(cardPanel, c);

			// Applied only when the field's component really is a FloatTextField; other component
			// types are left untouched.
			JComponent jc = e.widthField.getComponent();
			if (jc instanceof FloatTextField) {
				((FloatTextField) jc).setConstrainingSteps(true);
				((FloatTextField) jc).setMaximumFractionDigits(3);
			}
			jc = e.heightField.getComponent();
			if (jc instanceof FloatTextField) {
				((FloatTextField) jc).setConstrainingSteps(true);
				((FloatTextField) jc).setMaximumFractionDigits(3);
			}

			// Runs last so every control it touches already exists.
			load();
		}

		/**
		 * Shows the anchor grid only while the resize-canvas-only box is checked.
		 */
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (DetailedPanel.this.adjustingControls > 0)
					return;
				setAnchorControlsVisible(editor.scale.isSelected());
			}
		};

		/**
		 * When constraining, an edit to one field rewrites the other using proportion. For
		 * example, with proportion 1.333, typing 400 into width sets height to 400 / 1.333 = 300,
		 * and typing 300 into height sets width to 300 × 1.333 = 400.
		 */
		ChangeListener constrainListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (DetailedPanel.this.adjustingControls > 0)
					return;
				boolean constrain = editor.proportional.isSelected();
				if (!constrain)
					return;
				if (e.getSource() == editor.widthField) {
					float h = editor.widthField.getFloat();
					h = h / proportion;
					// Without this guard, setting height would fire this listener again for the
					// height field and recompute width from it.
					adjustingControls++;
					editor.heightField.setFloat(h);
					adjustingControls--;
				} else {
					float w = editor.heightField.getFloat();
					w = w * proportion;
					adjustingControls++;
					editor.widthField.setFloat(w);
					adjustingControls--;
				}
				// Only when the edited object is a canvas is the size applied live. A failed save
				// is printed, not rethrown, and the root is still told its data changed.
				DocumentNode on = editor.getObject();
				if (on instanceof VisualCanvas) {
					try {
						save();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					editor.appFrame.visualRoot.dataChanged();
				}
			}
		};

		/**
		 * Re-checking the box locks in the current field ratio. If the fields read 400 and 400 at
		 * that moment, proportion becomes 1, so later edits keep them square.
		 */
		ItemListener proportionalListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (adjustingControls > 0)
					return;
				Object o = e.getItem();
				if (o == editor.proportional) {
					if (editor.proportional.isSelected()) {
						float w = editor.widthField.getFloat();
						float h = editor.heightField.getFloat();
						float p = w / h;
						proportion = p;
					}
				}
			}
		};

		/**
		 * Width divided by height, in whatever units the fields show.
		 */
		float proportion;

		/**
		 * A counter rather than a flag, so nested increments stay muted until each one is undone.
		 * Every increment must be paired with a decrement, or all three listeners stop responding.
		 */
		int adjustingControls;

		public boolean isDirty() {
			return false;
		}

		public boolean save() throws Exception {
			// Anchors are numbered 1 to 9, row by row, across the grid. The button group lets at
			// most one be selected, and 5 (centre) is used if none is.
			int selectedAnchor = 5;
			if (ANCHOR_BUTTON1.isSelected())
				selectedAnchor = 1;
			if (ANCHOR_BUTTON2.isSelected())
				selectedAnchor = 2;
			if (ANCHOR_BUTTON3.isSelected())
				selectedAnchor = 3;
			if (ANCHOR_BUTTON4.isSelected())
				selectedAnchor = 4;
			if (ANCHOR_BUTTON5.isSelected())
				selectedAnchor = 5;
			if (ANCHOR_BUTTON6.isSelected())
				selectedAnchor = 6;
			if (ANCHOR_BUTTON7.isSelected())
				selectedAnchor = 7;
			if (ANCHOR_BUTTON8.isSelected())
				selectedAnchor = 8;
			if (ANCHOR_BUTTON9.isSelected())
				selectedAnchor = 9;
			editor.getCanvas();
			MeasuredDimension2D d = new MeasuredDimension2D(editor.widthField
					.getFloat(), editor.heightField.getFloat(), editor.getUnits());
			// The second argument is true when the resize-canvas-only box is unchecked.
			editor.setDimensions(d, !editor.scale.isSelected(), selectedAnchor,
					72, null);
			return true;
		}

		/**
		 * Reads the canvas size in the editor's current units into the fields and recomputes
		 * proportion. The counter is held throughout so these writes trigger no listener.
		 */
		public void load() {
			adjustingControls++;
			setAnchorControlsVisible(editor.scale.isSelected());

			int units = editor.getUnits();
			VisualCanvas vc = editor.getCanvas();
			// The early exit must still decrement, or the listeners would stay muted.
			if (vc == null) {
				adjustingControls--;
				return;
			}
			// Unit 1 steps by 0.125 and units 0, 2 and 3 step by 1. Any other unit keeps the
			// previous step size.
			if (units == 1) {
				editor.widthField.setStepSize(0.125f);
				editor.heightField.setStepSize(0.125f);
			} else if (units == 2) {
				editor.widthField.setStepSize(1.0f);
				editor.heightField.setStepSize(1.0f);
			} else if (units == 0) {
				editor.widthField.setStepSize(1f);
				editor.heightField.setStepSize(1f);
			} else if (units == 3) {
				editor.widthField.setStepSize(1f);
				editor.heightField.setStepSize(1f);
			}
			MeasuredDimension2D d = vc.getDimension2D();
			d.setUnits(editor.getUnits(), vc.getResolution());
			int roundingPrecision = 3;
			if (editor.getUnits() == 3
					|| editor.getUnits() == 0)
				roundingPrecision = 0;
			editor.widthField.setFloat((float) d.getWidth());
			editor.heightField.setFloat((float) d.getHeight());
			// Read back from the fields rather than from d, so the ratio matches what the fields
			// actually hold.
			proportion = editor.widthField.getFloat()
					/ editor.heightField.getFloat();
			float resolution = (float) vc.getResolution();
			int roundedResolution = (int) (resolution + 0.5);
			if (Math.abs(roundedResolution - resolution) < 0.001) {
				resolution = roundedResolution;
			}
			adjustingControls--;
		}

		/**
		 * Hides the label as well, so no caption is left beside the blank card.
		 */
		public void setAnchorControlsVisible(boolean v) {
			anchorLabel.setVisible(v);
			if (v)
				((CardLayout) cardPanel.getLayout()).show(cardPanel, "controls");
			else
				((CardLayout) cardPanel.getLayout()).show(cardPanel, "blank");
		}

		/**
		 * Uses a separate numbering from save(): 0 is centre, then 1 to 8 go clockwise from top.
		 * Top-right is 2, right 3 and so on up to top-left 8. Returns -1 if no button is selected.
		 */
		public int getAnchorConstant() {
			if (ANCHOR_BUTTON1.isSelected()) return 8;
			if (ANCHOR_BUTTON2.isSelected()) return 1;
			if (ANCHOR_BUTTON3.isSelected()) return 2;
			if (ANCHOR_BUTTON4.isSelected()) return 7;
			if (ANCHOR_BUTTON5.isSelected()) return 0;
			if (ANCHOR_BUTTON6.isSelected()) return 3;
			if (ANCHOR_BUTTON7.isSelected()) return 6;
			if (ANCHOR_BUTTON8.isSelected()) return 5;
			if (ANCHOR_BUTTON9.isSelected()) return 4;
			return -1;
		}
		
		/**
		 * Builds the nine anchor toggles, stores them in the ANCHOR_BUTTON fields and returns them
		 * in a toolbar grid. It must run before save() or getAnchorConstant() reads those fields.
		 */
		private JComponent anchorControls() {

			ANCHOR_BUTTON1 = new LocalizedToggleButton(ImageUtilities
					.getIcon(Frames.class.getResource(
							"resources/canvas/anchor1.png")));
			ANCHOR_BUTTON2 = new LocalizedToggleButton(ImageUtilities
					.getIcon(Frames.class.getResource(
							"resources/canvas/anchor2.png")));
			ANCHOR_BUTTON3 = new LocalizedToggleButton(ImageUtilities
					.getIcon(Frames.class.getResource(
							"resources/canvas/anchor3.png")));
			ANCHOR_BUTTON4 = new LocalizedToggleButton(ImageUtilities
					.getIcon(Frames.class.getResource(
							"resources/canvas/anchor4.png")));
			ANCHOR_BUTTON5 = new LocalizedToggleButton(ImageUtilities
					.getIcon(Frames.class.getResource(
							"resources/canvas/anchor5.png")));
			ANCHOR_BUTTON6 = new LocalizedToggleButton(ImageUtilities
					.getIcon(Frames.class.getResource(
							"resources/canvas/anchor6.png")));
			ANCHOR_BUTTON7 = new LocalizedToggleButton(ImageUtilities
					.getIcon(Frames.class.getResource(
							"resources/canvas/anchor7.png")));
			ANCHOR_BUTTON8 = new LocalizedToggleButton(ImageUtilities
					.getIcon(Frames.class.getResource(
							"resources/canvas/anchor8.png")));
			ANCHOR_BUTTON9 = new LocalizedToggleButton(ImageUtilities
					.getIcon(Frames.class.getResource(
							"resources/canvas/anchor9.png")));
			ANCHOR_BUTTON1.setToolTipText(ANCHOR_BUTTON1_TIP);
			ANCHOR_BUTTON2.setToolTipText(ANCHOR_BUTTON2_TIP);
			ANCHOR_BUTTON3.setToolTipText(ANCHOR_BUTTON3_TIP);
			ANCHOR_BUTTON4.setToolTipText(ANCHOR_BUTTON4_TIP);
			ANCHOR_BUTTON5.setToolTipText(ANCHOR_BUTTON5_TIP);
			ANCHOR_BUTTON6.setToolTipText(ANCHOR_BUTTON6_TIP);
			ANCHOR_BUTTON7.setToolTipText(ANCHOR_BUTTON7_TIP);
			ANCHOR_BUTTON8.setToolTipText(ANCHOR_BUTTON8_TIP);
			ANCHOR_BUTTON9.setToolTipText(ANCHOR_BUTTON9_TIP);

			ANCHOR_BUTTON1.setOpaque(false);
			ANCHOR_BUTTON2.setOpaque(false);
			ANCHOR_BUTTON3.setOpaque(false);
			ANCHOR_BUTTON4.setOpaque(false);
			ANCHOR_BUTTON5.setOpaque(false);
			ANCHOR_BUTTON6.setOpaque(false);
			ANCHOR_BUTTON7.setOpaque(false);
			ANCHOR_BUTTON8.setOpaque(false);
			ANCHOR_BUTTON9.setOpaque(false);

			// Centre starts selected, matching save()'s fallback of 5.
			ANCHOR_BUTTON5.setSelected(true);

			ButtonGroup group = new ButtonGroup();
			group.add(ANCHOR_BUTTON1);
			group.add(ANCHOR_BUTTON2);
			group.add(ANCHOR_BUTTON3);
			group.add(ANCHOR_BUTTON4);
			group.add(ANCHOR_BUTTON5);
			group.add(ANCHOR_BUTTON6);
			group.add(ANCHOR_BUTTON7);
			group.add(ANCHOR_BUTTON8);
			group.add(ANCHOR_BUTTON9);

			// A non-floating toolbar with a GridBagLayout places buttons 1 to 3, 4 to 6 and 7 to 9
			// in rows 0, 1 and 2.
			JToolBar toolBar = new JToolBar();
			toolBar.setFloatable(false);
			toolBar.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = normalInsets;
			
			gbc.gridwidth = 1;
			gbc.gridy = 0;
			gbc.gridx = 0;
			toolBar.add(ANCHOR_BUTTON1,gbc);
			gbc.gridx = 1;
			toolBar.add(ANCHOR_BUTTON2,gbc);
			gbc.gridx = 2;
			toolBar.add(ANCHOR_BUTTON3,gbc);
			gbc.gridy++;
			gbc.gridx = 0;
			toolBar.add(ANCHOR_BUTTON4,gbc);
			gbc.gridx = 1;
			toolBar.add(ANCHOR_BUTTON5,gbc);
			gbc.gridx = 2;
			toolBar.add(ANCHOR_BUTTON6,gbc);
			gbc.gridy++;
			gbc.gridx = 0;
			toolBar.add(ANCHOR_BUTTON7,gbc);
			gbc.gridx = 1;
			toolBar.add(ANCHOR_BUTTON8,gbc);
			gbc.gridx = 2;
			toolBar.add(ANCHOR_BUTTON9,gbc);
			return toolBar;

		}
		LocalizedToggleButton ANCHOR_BUTTON1;

		LocalizedToggleButton ANCHOR_BUTTON2;

		LocalizedToggleButton ANCHOR_BUTTON3;

		LocalizedToggleButton ANCHOR_BUTTON4;

		LocalizedToggleButton ANCHOR_BUTTON5;

		LocalizedToggleButton ANCHOR_BUTTON6;

		LocalizedToggleButton ANCHOR_BUTTON7;

		LocalizedToggleButton ANCHOR_BUTTON8;

		LocalizedToggleButton ANCHOR_BUTTON9;

		private LocalizedString ANCHOR_BUTTON1_TIP = new LocalizedString.Basic(
				"DIMENSIONS_ANCHOR_TOPLEFT");

		private LocalizedString ANCHOR_BUTTON2_TIP = new LocalizedString.Basic(
				"DIMENSIONS_ANCHOR_TOP");

		private LocalizedString ANCHOR_BUTTON3_TIP = new LocalizedString.Basic(
				"DIMENSIONS_ANCHOR_TOPRIGHT");

		private LocalizedString ANCHOR_BUTTON4_TIP = new LocalizedString.Basic(
				"DIMENSIONS_ANCHOR_CENTERLEFT");

		private LocalizedString ANCHOR_BUTTON5_TIP = new LocalizedString.Basic(
				"DIMENSIONS_ANCHOR_CENTER");

		private LocalizedString ANCHOR_BUTTON6_TIP = new LocalizedString.Basic(
				"DIMENSIONS_ANCHOR_CENTERRIGHT");

		private LocalizedString ANCHOR_BUTTON7_TIP = new LocalizedString.Basic(
				"DIMENSIONS_ANCHOR_BOTLEFT");

		private LocalizedString ANCHOR_BUTTON8_TIP = new LocalizedString.Basic(
				"DIMENSIONS_ANCHOR_BOT");

		private LocalizedString ANCHOR_BUTTON9_TIP = new LocalizedString.Basic(
				"DIMENSIONS_ANCHOR_BOTRIGHT");



	}

	public boolean shouldShow() {
		return true;
	}

	/**
	 * Delegates to the window's visual root, which also receives the dataChanged notification
	 * after live edits.
	 */
	public VisualCanvas[] getCanvases() {
		VisualCanvas c[] = appFrame.visualRoot.getCanvases();
		return c;
	}

	/**
	 * This editor claims no object and supplies no embedded panel; it is reached through
	 * showDialog instead.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		return false;
	}

	public JPanel getPanel() {
		return null;
	}

	public void updatePanel() {
		detailedPanel.load();
	}

	public boolean isPreservingSelection() {
		return true;
	}

	/**
	 * Reloads first so the fields show the canvas's current size and units, not values left from
	 * the last time the dialog was open.
	 */
	public void showDialog() {
		detailedPanel.load();
		detailedPanel.showDialog(appFrame, Strings.Get("DIMENSIONS_SIZE_LABEL"),
				true, false);
	}
}
