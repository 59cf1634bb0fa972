/*
 * Provides the side-panel editor for turning a zoom-style pan-and-zoom animation on or off for a
 * selected visual canvas, excluding transition canvases. The compact SimplePanel offers an on/off
 * check box and an Edit button that opens the registered DetailedPanel. DetailedPanel offers
 * on/off and in/out radio buttons and a scaled live preview. Radio-button changes and rectangle
 * edits from the canvas panel's pan-and-zoom listener feed updatePreview, which first writes the
 * chosen effect to the canvas through an undoable action and then rebuilds the preview. The
 * rectangle being edited is held on the canvas as a transient value under CURRENT_TARGET; each
 * panel's adjusting counter stops its listeners from reacting while it loads state into its
 * widgets.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.animation.Animation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.TrivialAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.AnimationPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.text.effects.BasicCanvasEffects;
import com.t4l.text.effects.CanvasAnimationEffectAnimation;
import com.t4l.text.effects.CanvasAnimationManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.effects.ManagedCanvasAnimation;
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
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/* We will only call this editor when a VisualCanvas is selected. */

public class CanvasAnimationEditor extends Editor {

	private static final String DETAILED_PANEL_KEY = "CanvasAnimationEditor.DetailedPanel";

	/**
	 * Window the editor works on; both nested panels reach the current canvas, visual canvas
	 * panel, action manager and document editor through it.
	 */
	FRWindow w;
	EditingPanel editingPanel;
	/**
	 * Built during field initialisation with a reference to this editor; its constructor only
	 * stores that reference, so the still-unassigned w and editingPanel are not read yet.
	 */
	SimplePanel simplePanel = new SimplePanel(this);
	DetailedPanel detailedPanel = null;
	public CanvasAnimationEditor(FRWindow w, EditingPanel edPanel) {
		super(w.getSelectionModel());
		this.w = w;
		this.editingPanel = edPanel;
		// DetailedPanel's constructor attaches changeListener to its radio buttons; that field is
		// already set because instance field initializers run before the constructor body.
		detailedPanel = new DetailedPanel(this);
		edPanel.registerPanel(detailedPanel, DETAILED_PANEL_KEY, Strings.Get("CanvasAnimationEditor.Animate"));
		// Any document-manager action event reloads both panels so they reflect the current
		// canvas.
		w.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {updatePanel();}
		});
	}

	public boolean acceptsObject(DocumentNode o) {
		if (o instanceof VisualCanvas && !(o instanceof TransitionCanvas))
			return true;
		else
			return false;
	}
	
	public JPanel getPanel() {
		return simplePanel;
	}
	
	/**
	 * Hidden while capturing, when there is no visual canvas panel, or while that panel is in
	 * freehand, polygon or shape drawing mode; otherwise the selection decides.
	 */
	public boolean shouldShow() {
		if (w.isCaptureMode())
			return false;
		if (w.getVisualCanvasPanel() == null)
			return false;
		if ((w.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE) ||
			(w.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE) ||
			(w.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE))
			return false;
		return acceptsAllObjects(w.getSelectionModel().getSelection(), true);
	}

	public void updatePanel() {
		simplePanel.load();
		detailedPanel.load();
	}

	/**
	 * Applies one on/off state to every VisualCanvas in the selection and skips other nodes; a
	 * canvas with no animation first receives a default zoom-in on a copy of the default zoom
	 * rectangle.
	 */
	public void setAnimationActive(boolean b) {
		DocumentNode[] targets = this.getSelection();
		try {
			// The action is built over the targets before any canvas is changed and handed to the
			// action manager only after all changes are made.
			Action a = (new ChangeObjectsAction(w.getDocumentEditor(), targets));	
			for (int i = 0; i < targets.length; ++i) {
				if (!(targets[i] instanceof VisualCanvas))
					continue;
				VisualCanvas canvas = (VisualCanvas) targets[i];
				// The default rectangle is cloned so that editing one canvas's target cannot
				// change the shared constant.
				if (!canvas.hasCanvasAnimation()) {
					Rectangle2D defaultTarget = 
						(Rectangle2D) BasicCanvasEffects.DEFAULT_ZOOM_RECTANGLE.clone();
					canvas.setCanvasAnimation(new ManagedCanvasAnimation(canvas,
						BasicCanvasEffects.ZOOM, BasicCanvasEffects.IN,
						defaultTarget));
				}
				((VisualCanvas) targets[i]).setCanvasAnimationActive(b);
			}
			w.getActionManager().perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Shared by all four radio buttons of DetailedPanel, so any on/off or in/out change refreshes
	 * enablement and then the preview, which also applies the effect.
	 */
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			MiscAWT.setEnabled(detailedPanel, detailedPanel.onButton.isSelected(), new Component[] {
				detailedPanel.animateLabel, detailedPanel.onButton, detailedPanel.offButton
			});
			detailedPanel.updatePreview();
		}
	};


	/**
	 * SimplePanel show animate on/off and pan and zoom buttons.
	 */
	protected static class SimplePanel extends JPanel {
		/**
		 * Counter rather than flag so nested load calls still suppress the check box listener
		 * until the outermost one finishes.
		 */
		int adjusting;
		LocalizedCheckBox animateCheckBox;
		private LocalizedButton editButton;
		final CanvasAnimationEditor editor;
		
		public SimplePanel(CanvasAnimationEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			adjusting = 0;
			animateCheckBox = new LocalizedCheckBox("CanvasAnimationEditor.Animate");
			animateCheckBox.setToolTipText(Strings.Get("Frames.panZoomCheckboxTip"));
			editButton = new LocalizedButton("CanvasAnimationEditor.Edit");
			editButton.setToolTipText(Strings.Get("Frames.panZoomEditTip"));
			if (OSTricks.usingMac) {
				editButton.setUI(new PadButtonUI());
				editButton.setBorder(null);
			}
			GridBagConstraints cons = new GridBagConstraints();
			cons.fill = GridBagConstraints.NONE;
			cons.gridx = 0; cons.gridy = 0;
			cons.weightx = 1.0; cons.weighty = 1.0;
			cons.anchor = GridBagConstraints.WEST;
			cons.insets = CanvasAnimationEditor.normalInsets;
			add(animateCheckBox, cons); cons.gridx++;
			cons.anchor = GridBagConstraints.EAST; cons.fill = GridBagConstraints.NONE;
			add(editButton, cons);
			animateCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Ignores the programmatic setSelected made by load, so loading a canvas does
					// not itself record an action.
					if (adjusting > 0)
						return;
					editor.setAnimationActive(animateCheckBox.isSelected());
				}
			});
			editButton.addActionListener(new ActionListener() {
				// Switches the canvas panel into pan-and-zoom mode and listens for rectangle
				// edits; DetailedPanel.hidePanel undoes both steps.
				public void actionPerformed(ActionEvent e) {
					editor.w.getVisualCanvasPanel().setMode(VisualCanvasPanel.PAN_AND_ZOOM_MODE);
					editor.w.getVisualCanvasPanel().panAndZoomListener.addPropertyChangeListener(
						editor.rectangleChangeListener);
					editor.w.repaint();
					editor.editingPanel.showPanel(editor.detailedPanel, DETAILED_PANEL_KEY);
				}
			});
			Editor.setFont(this, Editor.preferedFont, null);
		}
		
		/**
		 * Only the first selected node is mirrored; if it is not a VisualCanvas the check box
		 * keeps its previous state.
		 */
		protected void load() {
			DocumentNode[] selected = editor.getSelection();
			adjusting++;
			if (selected.length > 0 && selected[0] instanceof VisualCanvas) {
				VisualCanvas canvas = (VisualCanvas) selected[0];
				animateCheckBox.setSelected(canvas.isCanvasAnimationActive());
			}
			adjusting--;
		}
	}

	/**
	 * Handles rectangle edits from the pan-and-zoom listener: stores the new rectangle on the
	 * current canvas, switches animation on if it was off, and refreshes the preview only when the
	 * detailed panel is on screen.
	 */
	PropertyChangeListener rectangleChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			// Events raised while DetailedPanel.load pushes a rectangle into the listener are not
			// treated as user edits.
			if (detailedPanel.adjusting > 0)
				return;
			Rectangle2D newTarget = (Rectangle2D) e.getNewValue();
			VisualCanvas canvas = w.getCanvas();
			if (canvas != null) {
				canvas.setTransientValue(CanvasAnimationEditor.CURRENT_TARGET, newTarget);
				// Selecting onButton fires changeListener, which runs updatePreview and so
				// applyEffect, writing the new rectangle into the canvas animation.
				if (!canvas.isCanvasAnimationActive())
					detailedPanel.onButton.setSelected(true);
			}
			if (detailedPanel.isShowing())
				detailedPanel.updatePreview();
			w.getVisualCanvasPanel().repaint();
		}
	};

	/**
	 * Action type used by DetailedPanel for effect changes; it behaves as ChangeObjectsAction
	 * except that isVisual reports false.
	 */
	public static class ChangeCanvasAnimationAction extends ChangeObjectsAction {

		public ChangeCanvasAnimationAction(DocumentEditor d, DocumentNode[] t) throws LockedException {
			super(d, t);
		}
		
		public ChangeCanvasAnimationAction(DocumentEditor d) throws LockedException {
			super(d);
		}
		
		public boolean isVisual() {
			return false;
		}

	}

	protected static class DetailedPanel extends SaveablePanel implements EditingPanel.RegisteredPanel {
		int adjusting;
		AnimationPanel preview;
		LocalizedLabel animateLabel;
		LocalizedRadioButton onButton;
		LocalizedRadioButton offButton;
		LocalizedLabel zoomLabel;
		LocalizedRadioButton inButton;
		LocalizedRadioButton outButton;
		LocalizedLabel previewLabel;
		Insets normalInsets;
		JPanel previewPanel;
		Insets indentInsets;
		boolean dirtySelection;
		/**
		 * The lastBase fields cache the preview's unscaled animation and what it was built from,
		 * so getAnimation can skip rebuilding when nothing has changed.
		 */
		private String lastKey;
		private float lastBaseCanvasDuration;
		private VisualCanvas lastBaseCanvas;
		private Animation lastBaseAnimation;
		private Rectangle2D lastBaseRectangle;
		final CanvasAnimationEditor editor;

		/**
		 * Copies the current canvas's animation state into the radio buttons, resets
		 * CURRENT_TARGET and the pan-and-zoom rectangle to the stored target (null when there is
		 * no animation or its data is not a rectangle), then refreshes the preview.
		 */
		public void load() {
			if (editor.w.getCanvas() == null)
				return;
			adjusting++;
			boolean onState = editor.w.getCanvas().isCanvasAnimationActive();
			boolean outState = false;
			Rectangle2D target = null;
			ManagedCanvasAnimation ca =
				editor.w.getCanvas().getCanvasAnimation();
			if (ca != null) {
				// A missing or non-OUT option loads as zoom in.
				outState = StringUtils.equals(ca.getOption(), BasicCanvasEffects.OUT);
				if (ca.getData() instanceof Rectangle2D)
					target = (Rectangle2D) ca.getData();
			}
			if (onState) {
				onButton.setSelected(true);
			} else {
				offButton.setSelected(true);
			}
			if (outState) {
				outButton.setSelected(true);
			} else {
				inButton.setSelected(true);
			}
			editor.w.getCanvas().setTransientValue(CURRENT_TARGET, target);
			editor.w.getVisualCanvasPanel().panAndZoomListener.setTargetRectangle(target);
			updatePreview();
			adjusting--;
		}
	
		public boolean isDirty() {
			return true;
		}
	
		public boolean save() {
			return true;
		}
	
		public void showPanel() {
			load();
		}
	
		/**
		 * Leaves pan-and-zoom mode and detaches the rectangle listener added by the Edit button,
		 * then repaints so the rectangle overlay disappears.
		 */
		public void hidePanel() {
			save();
			editor.w.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
			editor.w.getVisualCanvasPanel().panAndZoomListener.removePropertyChangeListener(
				editor.rectangleChangeListener);
			editor.w.getVisualCanvasPanel().repaint();
		}

		public DetailedPanel(CanvasAnimationEditor editor) {
			this.editor = editor;
			adjusting = 0;
			preview = new AnimationPanel(null, true, false);
			animateLabel = new LocalizedLabel("CanvasAnimateLabel");
			onButton = new LocalizedRadioButton("CanvasAnimateOn");
			offButton = new LocalizedRadioButton("CanvasAnimateOff");
			zoomLabel = new LocalizedLabel("CanvasAnimateZoomLabel");
			inButton = new LocalizedRadioButton("CanvasAnimateZoomIn");
			outButton = new LocalizedRadioButton("CanvasAnimateZoomOut");
			previewLabel = new LocalizedLabel("TextEffectPreviewLabel");
			normalInsets = new Insets(3, 3, 3, 3);
			previewPanel = new JPanel();
			indentInsets = new Insets(3, 10, 3, 3);
			dirtySelection = false;
			lastKey = "";
			lastBaseCanvasDuration = -1.0f;
			lastBaseCanvas = null;
			lastBaseAnimation = null;
			lastBaseRectangle = null;
	
			setLayout(new GridBagLayout());
			// Called before any preview is built, so canvas animation effects are set up by the
			// time getAnimation constructs one.
			CanvasAnimationManager.initialize();
	
			GridBagConstraints cons = new GridBagConstraints();
			// Label insets get four extra pixels on top, so each label sits lower in its row than
			// the radio buttons.
			Insets oddInsets = new Insets(normalInsets.top + 4, normalInsets.left, normalInsets.bottom, normalInsets.right);
			cons.gridx = 0; cons.gridy = 0; cons.weightx = 0.0;
			cons.anchor = GridBagConstraints.WEST;
			cons.gridwidth = 1; cons.weighty = 0.0;
			cons.insets = normalInsets;
			cons.insets = oddInsets;
			add(animateLabel, cons); cons.gridx++;
			cons.insets = new Insets(normalInsets.top, 0, normalInsets.bottom, 0);
			add(onButton, cons); cons.gridx++;
			cons.fill = GridBagConstraints.HORIZONTAL;
			add(offButton, cons);
			cons.fill = GridBagConstraints.NONE;
			cons.gridwidth = 1; cons.gridx = 0; cons.gridy++;
			cons.insets = oddInsets;
			add(zoomLabel, cons); cons.gridx++;
			cons.insets = new Insets(normalInsets.top, 0, normalInsets.bottom, 0);
			add(inButton, cons); cons.gridx++;
			cons.fill = GridBagConstraints.HORIZONTAL;
			add(outButton, cons);
			
			ButtonGroup onOffGroup = new ButtonGroup();
			onOffGroup.add(onButton);
			onOffGroup.add(offButton);
			ButtonGroup inOutGroup = new ButtonGroup();
			inOutGroup.add(inButton);
			inOutGroup.add(outButton);
			
			onButton.addChangeListener(editor.changeListener);
			offButton.addChangeListener(editor.changeListener);
			inButton.addChangeListener(editor.changeListener);
			outButton.addChangeListener(editor.changeListener);
	
			cons.gridwidth = 1; cons.gridy++; cons.gridx = 0;
			cons.anchor = GridBagConstraints.NORTHWEST; cons.fill = GridBagConstraints.NONE;
			cons.insets = oddInsets;
			add(previewLabel, cons); cons.gridx++;
			cons.anchor = GridBagConstraints.NORTHWEST;
			cons.insets = normalInsets;
			cons.anchor = GridBagConstraints.CENTER; cons.fill = GridBagConstraints.BOTH;
			cons.gridwidth = 2;
			add(previewPanel, cons);
			cons.gridx++;
			// Transparent filler with a horizontal weight of 1.0 that takes up spare width so the
			// preview box stays at its preferred size.
			JComponent fluff = new JComponent() {};
			fluff.setOpaque(false);
			cons.weightx = 1.0;
			add(fluff, cons);
	
			previewPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
			previewPanel.setLayout(new GridBagLayout());
			cons.insets = new Insets(0,0,0,0);
			cons.fill = GridBagConstraints.NONE;
			cons.weightx = 1.0;
			cons.weighty = 1.0;
			cons.anchor = GridBagConstraints.CENTER;
			previewPanel.add(preview, cons);
			
			editor.getSelectionModel().addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					dirtySelection = true;
				}
			});
			
			Editor.setFont(this, Editor.preferedFont, null);
		}
		
		/**
		 * Writes the state of the radio buttons to the current canvas as an undoable action; does
		 * nothing without a canvas.
		 */
		public void applyEffect() {
			VisualCanvas canvas = getTargetCanvas();
			if (canvas == null)
				return;
			String effect = null;
			String option = null;
			if (onButton.isSelected()) {
				effect = BasicCanvasEffects.ZOOM;
				option = BasicCanvasEffects.IN;
				if (outButton.isSelected())
					option = BasicCanvasEffects.OUT;
	
				editor.w.getVisualCanvasPanel().panAndZoomListener.setActive(true);
				// A new action is recorded only when the canvas has no animation or its name,
				// option or data differs from the buttons and the stored target rectangle, so
				// repeated previews with the same settings add no undo steps.
				if ((effect == null &&
					canvas.getCanvasAnimation() != null) ||
					(effect != null &&
					canvas.getCanvasAnimation() == null) ||
					(effect != null &&
					!StringUtils.equals(effect, canvas.getCanvasAnimation().
						getName())) ||
					(effect != null && 
					!StringUtils.equals(option, canvas.getCanvasAnimation().
						getOption())) ||
					(effect != null && 
					!ObjectUtils.equals(getTargetRectangle(), canvas.getCanvasAnimation().
						getData()))) {
	
					try {
						Action a =
							(new ChangeCanvasAnimationAction(editor.w.getDocumentEditor(), 
								new VisualCanvas[] { canvas }));
						// The action is created before the canvas changes and performed after
						// them; the current selection is passed for restoring after the action.
						a.setSelectionAfterAction(editor.getSelection());
						canvas.setCanvasAnimationActive(effect != null);
						canvas.setCanvasAnimation(new ManagedCanvasAnimation(canvas, effect, option,
							getTargetRectangle()));
						editor.w.getActionManager().perform(a);
					} catch (LockedException e) {
						ErrorManager.println(e);
					}
				}
			} else {
				// Turning off records a change only if the pan-and-zoom listener was still active,
				// so a second off event with nothing new adds no action.
				if (editor.w.getVisualCanvasPanel().panAndZoomListener.isActive()) {
					editor.w.getVisualCanvasPanel().panAndZoomListener.setActive(false);
					try {
						Action a =
							(new ChangeCanvasAnimationAction(editor.w.getDocumentEditor(), 
								new VisualCanvas[] { canvas }));
						a.setSelectionAfterAction(editor.getSelection());
						canvas.setCanvasAnimationActive(false);
						canvas.setCanvasAnimation(null);
						editor.w.getActionManager().perform(a);
					} catch (LockedException e) {
						ErrorManager.println(e);
					}
				}
			}
		}
		


		/**
		 * Runs only while the detailed panel is showing, and applies the effect before building
		 * the preview so the preview matches the canvas.
		 */
		private void updatePreview() {
			if (editor.editingPanel == null)
				return;
			if (!editor.editingPanel.isShowing(DETAILED_PANEL_KEY))
				return;
			applyEffect();
			
			VisualCanvas canvas = getTargetCanvas();
			if (canvas == null)
				return;
			// Fits the window's aspect ratio into a 100x75 box with rounding: a 640x480 root gives
			// ratio 0.75, 75 is not below 75, so height 75 and width 100; an 800x400 root gives
			// ratio 0.5, so width 100 and height 50.
			int maxWidth = 100;
			int maxHeight = 75;
			float ratio = (float) editor.w.visualRoot.getHeight() /
				editor.w.visualRoot.getWidth();
			Dimension size = new Dimension();
			if (ratio * maxWidth < maxHeight) {
				size.width = maxWidth;
				size.height = (int) ((maxWidth * ratio) + 0.5);
			} else {
				size.height = maxHeight;
				size.width = (int) ((maxHeight / ratio) + 0.5);
			}
			// A null result also means the cached animation still fits, in which case the preview
			// keeps playing what it has.
			Animation animation = getAnimation(size);
			if (animation == null)
				return;
			preview.setAnimation(animation);
			preview.start();
			dirtySelection = false;
		}
		
		public VisualCanvas getTargetCanvas() {
			return editor.w.getCanvas();
		}
		
		/**
		 * Gets an animation to be previewed.
		 */
		protected ScaledAnimation getAnimation(Dimension size) {
			VisualCanvas canvas = getTargetCanvas();
			if (canvas == null)
				return null;
			Dimension realSize = new Dimension(editor.w.visualRoot.getWidth(),
				editor.w.visualRoot.getHeight());
			float scaleX = (float) size.width / (float) realSize.width;
			float scaleY = (float) size.height / (float) realSize.height;
			AffineTransform scale = new AffineTransform(new double[] {
				scaleX, 0.0,
				0.0, scaleY,
				0.0, 0.0
			});

			Animation opAnim = null;
			// Animation on rebuilds a CanvasAnimationEffectAnimation when any cached input
			// differs; animation off needs only a TrivialAnimation for the canvas, rebuilt when
			// the canvas changes or the cache held another type.
			if (onButton.isSelected()) {
				if (lastBaseAnimation == null ||
						!(lastBaseAnimation instanceof CanvasAnimationEffectAnimation) ||
						lastBaseCanvas != canvas || 
						lastBaseCanvasDuration != canvas.getDuration() ||
						!StringUtils.equals(((CanvasAnimationEffectAnimation) lastBaseAnimation).getAnimation().getName(),
							getEffect()) ||
						!StringUtils.equals(((CanvasAnimationEffectAnimation) lastBaseAnimation).getAnimation().getOption(),
							getOption()) ||
						!ObjectUtils.equals(((CanvasAnimationEffectAnimation) lastBaseAnimation).getAnimation().getData(),
							getTargetRectangle())) {
					opAnim =
						new CanvasAnimationEffectAnimation(canvas, new ManagedCanvasAnimation(
							canvas, getEffect(), getOption(), getTargetRectangle()));
				}
			} else {
				if (lastBaseAnimation == null ||
						!(lastBaseAnimation instanceof TrivialAnimation) ||
						lastBaseCanvas != canvas)
					opAnim = new TrivialAnimation(canvas);
			}
			if (opAnim == null)
				return null;
			// The cache is updated only when a new base animation was built, so a later call with
			// unchanged inputs returns null.
			lastBaseCanvas = canvas;
			lastBaseAnimation = opAnim;
			lastBaseCanvasDuration = lastBaseCanvas.getDuration();
			ScaledAnimation sa =
				new ScaledAnimation(opAnim, false, size.width, size.height, true);
			return sa;
		}
		
		/**
		 * Reads the rectangle stored under CURRENT_TARGET on the current canvas; null when there
		 * is no canvas or nothing is stored.
		 */
		protected Rectangle2D getTargetRectangle() {
			if (editor.w.getCanvas() != null)
				return (Rectangle2D) editor.w.getCanvas().getTransientValue(
					CURRENT_TARGET);
			else
				return null;
		}
		
		protected String getEffect() {
			if (onButton.isSelected())
				return BasicCanvasEffects.ZOOM;
			else
				return null;
		}
		
		/**
		 * Null when animation is off; otherwise IN if the in button is selected and OUT in every
		 * other case.
		 */
		protected String getOption() {
			if (onButton.isSelected()) {
				if (inButton.isSelected())
					return BasicCanvasEffects.IN;
				else
					return BasicCanvasEffects.OUT;
			} else
				return null;
		}
	}
	
	/**
	 * Transient-value key shared by load, rectangleChangeListener and getTargetRectangle for the
	 * rectangle being edited.
	 */
	static final String CURRENT_TARGET = "CanvasAnimationEditor.CurrentTarget";

}
