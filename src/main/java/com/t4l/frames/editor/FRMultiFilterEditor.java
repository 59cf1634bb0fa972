/*
 * Edits the image filter, opacity and chroma key of the selected visual members and publishes
 * every change as an undoable action through the window's document editor. A compact panel holds a
 * label and an Edit button that opens a detailed panel of sliders. A live copy of the detailed
 * panel is registered with the panel displayer, and a non-live copy is shown as a dialog from the
 * Object menu. The live copy publishes each control change at once, while the dialog copy collects
 * values until save. A shared event key and a document-manager listener keep the controls, the
 * undo steps and the document in step.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ColorObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.action.SetTransparencyAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An editor for controlling a MultiFilter on a VisualMember. It allows adjustment of chroma keying, opacity and color correction of the
 * selected members.
 */
public class FRMultiFilterEditor extends Editor {
	/**
	 * Marker put into the shared color observable before the eyedropper observer is attached; the
	 * observer returns early on it, so only a color other than this marker changes the chroma key.
	 */
	static final Color RESET_COLOR = new Color(3, 2, 1, 0);

	// Records the input event that triggered a change so it can be passed as the event key of the published actions.
	// A change of the live panel takes its control as the key, so a drag (even its jump on the press) is one undo
	// step; a release closes that step.
	Object eventKey;
	MouseListener eventKeyMouseListener = new MouseListener() {
		public void mouseExited(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
		}

		// A release stores the event and tells the document manager to forget recent changes, so
		// the next change starts a fresh undo step rather than merging into the drag that just
		// ended.
		public void mouseReleased(MouseEvent e) {
			eventKey = e;
			frw.getDocumentManager().forgetChanges();
		}

		public void mousePressed(MouseEvent e) {
			eventKey = e;
		}
	};
	/**
	 * Same pattern as the mouse listener: a press records the key event, and a release records it
	 * and closes the current undo step.
	 */
	KeyListener eventKeyKeyListener = new KeyListener() {
		public void keyReleased(KeyEvent e) {
			eventKey = e;
			frw.getDocumentManager().forgetChanges();
		}

		public void keyPressed(KeyEvent e) {
			eventKey = e;
		}

		public void keyTyped(KeyEvent e) {
		}
	};

	/**
	 * Hosts the live detailed panel; it is registered and shown under the key "multifilter".
	 */
	DisplaysPanels displayer;
	SelectionModel selectionModel;
	FRWindow frw;
	/**
	 * Built on the first menu update and reused afterwards, so the Object menu never gets a second
	 * listener for it.
	 */
	JMenuItem menuItem;

	public FRMultiFilterEditor(FRWindow window, EditingPanel dp) {
		super(window.getSelectionModel());
		frw = window;
		displayer = dp;
		selectionModel = frw.getSelectionModel();
		// Reloads both panels after any transparency, filter-active or image-filter action, so the
		// sliders follow changes made elsewhere as well as those made here.
		window.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Object source = ae.getSource();
				if (source instanceof SetTransparencyAction || source instanceof SetFilterActiveAction || source instanceof SetImageFilterAction) {
					updatePanel();
				}
			}
		});
		// The panels are built after the listener is attached, but the listener only runs on later
		// actions, by which time both fields are set.
		simplePanel = new SimplePanel(this);
		// The detailed panel built here is the live one, whose slider moves publish immediately.
		detailedPanel = new DetailedPanel(this, true);
		displayer.registerPanel(detailedPanel, "multifilter", "FILTER_DISPLAY_NAME");
	}

	/**
	 * Compact row with a label in column 0, anchored west, and an Edit button in column 1,
	 * anchored east.
	 */
	static class SimplePanel extends JPanel {
		LocalizedLabel filterLabel;
		LocalizedButton editButton;
		boolean adjustingControls;
		ItemListener itemListener;
		ActionListener actionListener;

		public void load() {
			adjustingControls = true;
			adjustingControls = false;
		}

		final FRMultiFilterEditor editor;

		public SimplePanel(FRMultiFilterEditor e) {
			super(new GridBagLayout());
			editor = e;
			adjustingControls = false;
			itemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent ie) {
					if (adjustingControls) {
						return;
					}
				}
			};
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					Object source = ae.getSource();
					if (source == editButton) {
						// The panel is loaded before it is shown, so its controls reflect the
						// current selection rather than the last one it displayed.
						editor.detailedPanel.load();
						// Uses the same key as the registration in the constructor; a different
						// key would not find the registered panel.
						editor.displayer.showPanel(editor.detailedPanel, "multifilter");
					}
				}
			};
			editButton = new LocalizedButton("FILTER_EDIT_BUTTON");
			editButton.setToolTipText(Strings.DEFAULT, "FILTER_EDIT_BUTTON_TIP");

			editButton.setFont(preferedFont);
			if (OSTricks.usingMac) {
				editButton.setUI(new PadButtonUI());
				editButton.setBorder(null);
			}

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.WEST;
			c.insets = normalInsets;

			filterLabel = new LocalizedLabel("FILTER_DISPLAY_NAME");
			add(filterLabel, c);
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			add(editButton, c);

			editButton.addActionListener(actionListener);
			// The button also feeds the shared event key, so its press and release bound undo
			// steps like those of the sliders.
			editButton.addMouseListener(editor.eventKeyMouseListener);
			editButton.addKeyListener(editor.eventKeyKeyListener);

			Editor.setFont(this, preferedFont, null);
		}
	}

	SimplePanel simplePanel;
	DetailedPanel detailedPanel;

	/**
	 * Reloads both panels if the editor should currently be shown.
	 */
	public void updatePanel() {
		// Skips the reload when the selection is unsupported, because the detailed panel reads the
		// leading selection as a VisualMember.
		if (!shouldShow()) {
			return;
		}
		detailedPanel.load();
		simplePanel.load();
	}

	/**
	 * Adds the filter dialog item to the Object menu when the editor applies, separated from any
	 * items already present.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if (!shouldShow()) {
			return;
		}

		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}

		if (menuItem == null) {
			menuItem = new JMenuItem(Strings.Get("FILTER_MENU_ITEM"));
			// The dialog panel is built lazily on the first click with live update off and then
			// reused; each click reloads it from the current selection, and its values are applied
			// through save rather than per slider move.
			menuItem.addActionListener(new ActionListener() {
				DetailedPanel p;

				public void actionPerformed(ActionEvent ae) {
					if (p == null) {
						p = new DetailedPanel(FRMultiFilterEditor.this, false);
					}
					p.load();
					p.showDialog(frw, Strings.Get("FILTER_DIALOG_NAME"));
				}
			});
		}
		objectMenu.add(menuItem);
	}

	/**
	 * Returns whether the panel should be shown: not in capture mode, no canvas mode active, and every selected object accepted.
	 * 
	 * @see #acceptsObject(DocumentNode)
	 */
	public boolean shouldShow() {
		// Capture mode or any active canvas mode, such as the eyedropper, hides the editor.
		if (frw.isCaptureMode()) {
			return false;
		}
		if (frw.getVisualCanvasPanel().getMode() != VisualCanvasPanel.NO_MODE) {
			return false;
		}
		return acceptsAllInSelection(false);
	}

	/**
	 * Returns the compact panel of this editor.
	 */
	public JPanel getPanel() {
		return simplePanel;
	}

	/**
	 * Prefers the leading selection; otherwise returns the first VisualMember in selection order,
	 * or null when none is selected.
	 */
	public VisualMember getMember() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualMember) {
			return (VisualMember) obj;
		}
		Object[] t = selectionModel.getSelection();
		for (int i = 0; i < t.length; i++) {
			if (t[i] instanceof VisualMember) {
				return (VisualMember) t[i];
			}
		}
		return null;
	}

	/**
	 * With no member selected this reports true, so a caller comparing it with a filter's used
	 * state sees the filter as active.
	 */
	public boolean isFilterActive() {
		VisualMember m = getMember();
		if (m == null) {
			return true;
		} else {
			return m.isFilterActive();
		}
	}

	public void setFilterActive(boolean active) {
		try {
			// The action carries the current event key, so it joins the undo step of the control
			// that triggered it.
			SetFilterActiveAction action = new SetFilterActiveAction(frw.getDocumentEditor(), active, eventKey);

			frw.getDocumentEditor().getActionManager().perform(action);
		} catch (Exception ex) {
			// Failures are printed and swallowed, so a caller such as save carries on with the
			// next action.
			ex.printStackTrace();
		}

	}

	/**
	 * Sliders for chroma tolerance, opacity and color adjustments. adjustingControls is a counter:
	 * while above zero, programmatic control changes are not published. In live mode each change
	 * is published at once; otherwise values wait for save.
	 */
	static class DetailedPanel extends SaveablePanel {
		int adjustingControls;
		boolean liveUpdate;

		LocalizedFloatSlider chromaAmountSlider, opacitySlider, lightnessSlider, brightnessSlider, contrastSlider, saturateSlider, hueSlider,
				sharpenSlider;
		LocalizedButton resetButton;
		LocalizedToolbarButton eyedropperButton;
		LocalizedCheckBox chromaCheckBox;
		LocalizedLabel chromaColorLabel, chromaAmontLabel, opacityLabel, lightnessLabel, brightnessLabel, contrastLabel, saturateLabel, hueLabel,
				sharpenLabel;
		JSeparator chromaSep;

		Observer colorWellObserver;
		ChangeListener changeListener;
		ActionListener actionListener;
		/**
		 * Holds the filter last found or built by getFilter; it may be the member's own instance,
		 * so every caller clones it before changing it.
		 */
		MultiFilter filter;
		final FRMultiFilterEditor editor;

		protected float getTransparency() {
			// Alpha of the leading selection, or 1 when nothing is selected.
			VisualMember m = (VisualMember) editor.selectionModel.getLeadingSelection();
			if (m == null)
				return 1f;
			else
				return m.getAlpha();
		}

		/**
		 * Returns the first MultiFilter in the leading member's filter list, or a new one flagged
		 * to take chroma defaults when the list is empty or has none. Returns null when the
		 * leading selection is not a VisualMember. A filter flagged this way gets its chroma
		 * values from the member's root filters before it is returned.
		 */
		public MultiFilter getFilter() {
			DocumentNode n = editor.selectionModel.getLeadingSelection();
			if (n == null || !(n instanceof VisualMember)) {
				return null;
			}
			VisualMember m = (VisualMember) n;
			ImageFilter[] imgfil = m.getRealImageFilter();

			if (imgfil == null || imgfil.length == 0) {
				filter = new MultiFilter();
				filter.setChromaDefaults(true); // indicates we must copy chroma key settings from the root filters.
			} else {
				boolean found = false;
				for (int i = 0; i < imgfil.length; i++) {
					if (imgfil[i] instanceof MultiFilter) {
						filter = (MultiFilter) imgfil[i];
						found = true;
						break;
					}
				}
				if (!found) {
					filter = new MultiFilter();
					filter.setChromaDefaults(true);
				}
			}
			if (filter.isChromaDefaults()) {
				Chromakey.replaceChromaValues(m.getRootImageFilter(), new ImageFilter[] { filter });
			}
			return filter;
		}

		/**
		 * Requires the leading selection to be a VisualMember. The chroma-defaults flag is
		 * recomputed: it ends true only if the filter's chroma settings equal those of some
		 * Chromakey or MultiFilter among the root filters, and the first match stops the search.
		 */
		public void updateFilter(MultiFilter filter, boolean madeOneActionAlready) {
			VisualMember m = (VisualMember) editor.selectionModel.getLeadingSelection();

			filter.setChromaDefaults(false);
			// mark the filter as using the chroma defaults when its chroma values match a root filter.
			ImageFilter[] rootif = m.getRootImageFilter();
			if (rootif != null) {
				for (int i = 0; i < rootif.length; i++) {
					if (rootif[i] instanceof Chromakey) {
						Chromakey c = (Chromakey) rootif[i];
						if (c.chromaEquals(filter)) {
							filter.setChromaDefaults(true);
							break;
						}
					} else if (rootif[i] instanceof MultiFilter) {
						MultiFilter c = (MultiFilter) rootif[i];
						if (c.chromaEquals(filter)) {
							filter.setChromaDefaults(true);
							break;
						}
					}
				}
			}

			// Works on a copy of the member's list. The first MultiFilter is replaced, or the
			// filter is appended: [A, M, B] becomes [A, f, B], [A, B] becomes [A, B, f], and an
			// empty or null list becomes [f].
			ImageFilter[] imgfil = m.copyImageFilter();
			// Multiple filters: have to replace the old MultiFilter (if there is one)
			if (imgfil == null || imgfil.length == 0) {
				imgfil = new ImageFilter[] { filter };
			} else {
				boolean found = false;
				for (int i = 0; i < imgfil.length; i++) {
					if (imgfil[i] instanceof MultiFilter) {
						imgfil[i] = filter;
						found = true;
						break;
					}
				}
				if (!found) {
					// not found, make a new array and add it.
					ImageFilter[] nf = new ImageFilter[imgfil.length + 1];
					for (int i = 0; i < imgfil.length; i++) {
						nf[i] = imgfil[i];
					}
					nf[nf.length - 1] = filter;
					imgfil = nf;
				}

			}

			DocumentEditor docEditor = editor.frw.getDocumentEditor();

			try {
				// The list built from the leading member is applied to the whole selection in one
				// action.
				SetImageFilterAction action = new SetImageFilterAction(docEditor, editor.selectionModel.getSelection(), imgfil, editor.eventKey, true);

				if (madeOneActionAlready) {
					// A transparent action joins the undo step of the action published just before
					// it, so one Undo takes back both.
					action.setTransparent(true);
				}
				docEditor.getActionManager().perform(action);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		public DetailedPanel(FRMultiFilterEditor e, boolean lu) {
			editor = e;
			adjustingControls = 0;
			// Every adjustment slider runs from -1 to 1 with 0 as neutral; opacity runs from 0 to
			// 1.
			chromaAmountSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_CHROMA_TOLERANCE_TIP");
			opacitySlider = new LocalizedFloatSlider(0f, 1f, "OpacityEditor.SliderTooltip");
			lightnessSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_LIGHTNESS_TIP");
			brightnessSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_BRIGHTNESS_TIP");
			contrastSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_CONTRAST_TIP");
			saturateSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_SATURATE_TIP");
			hueSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_HUE_TIP");
			sharpenSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_SHARPEN_TIP");
			resetButton = new LocalizedButton("FILTER_RESET_LABEL");
			eyedropperButton = new LocalizedToolbarButton(Tech4Learning.getIcon("resources/eyedropper.gif"), null, null, Strings.DEFAULT, null);
			chromaCheckBox = new LocalizedCheckBox("FILTER_CHROMA_LABEL");
			chromaColorLabel = new LocalizedLabel("FILTER_CHROMA_COLOR_LABEL");
			chromaAmontLabel = new LocalizedLabel("FILTER_CHROMA_TOLERANCE_LABEL");
			opacityLabel = new LocalizedLabel("TRANSPARENCY_LABEL");
			lightnessLabel = new LocalizedLabel("FILTER_LIGHTNESS_LABEL");
			brightnessLabel = new LocalizedLabel("FILTER_BRIGHTNESS_LABEL");
			contrastLabel = new LocalizedLabel("FILTER_CONTRAST_LABEL");
			saturateLabel = new LocalizedLabel("FILTER_SATURATE_LABEL");
			hueLabel = new LocalizedLabel("FILTER_HUE_LABEL");
			sharpenLabel = new LocalizedLabel("FILTER_SHARPEN_LABEL");

			chromaSep = editor.getJSeparator(0);

			// Acts only in eyedropper mode and ignores the reset marker. A picked color is set on
			// a clone of the filter with chroma keying turned on. Eyedropper mode is left and the
			// observer removed before the filter is published, so the same pick is applied once.
			colorWellObserver = new Observer() {
				public void update(Observable obs, Object arg) {

					VisualCanvasPanel vcp = editor.frw.getVisualCanvasPanel();
					int mode = vcp.getMode();
					if (mode == VisualCanvasPanel.EYEDROPPER_MODE) {
						Paint p = ColorObservable.immediate.getColor();
						if (p instanceof Color) {
							if (RESET_COLOR.equals((Color) p)) {
								return;
							}
							MultiFilter f = getFilter();
							if (f != null) {
								try {
									f = (MultiFilter) f.clone();
									f.setChromaKeying(true);
									f.setChromaKeyColor((Color) p);

									vcp.setMode(VisualCanvasPanel.NO_MODE, false);
									ColorObservable.immediate.deleteObserver(colorWellObserver);

									updateFilter(f, false);
								} catch (CloneNotSupportedException ce) {
									ce.printStackTrace();
								}
							}

						} else {
							// The chroma key accepts only a solid Color, so any other Paint is
							// rejected.
							throw new IllegalArgumentException("Cannot set the Chroma Key color to a Paint.");
						}
					}
				}
			};
			// In non-live mode a change only enables the tolerance slider to match the checkbox;
			// save reads the values later. In live mode the changed control becomes the event key,
			// so all events from one drag share an undo step.
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent ce) {
					if (adjustingControls > 0) {
						return;
					}
					if (!liveUpdate) {
						chromaAmountSlider.setEnabled(chromaCheckBox.isSelected());
						return;
					}

					editor.eventKey = ce.getSource();
					// Opacity is a member property rather than part of the filter, so it is
					// published as its own, non-transparent action; an event that changes nothing
					// (the release) adds none.
					if (ce.getSource() == opacitySlider) {
						if (opacitySlider.getFloatValue() != getTransparency())
							editor.setTransparency(opacitySlider.getFloatValue(), false);
						return;
					}

					// Each control is compared with a clone of the filter, and an action is
					// published only when one differs. Example: moving hue from 0 to 0.25 leaves
					// the other values equal, sets changed on hue alone, and publishes one filter
					// action.
					try {
						MultiFilter f = getFilter();
						if (f == null) {
							return;
						}
						f = (MultiFilter) f.clone();
						boolean changed = false;
						if (f.isChromaKeying() != chromaCheckBox.isSelected()) {
							f.setChromaKeying(chromaCheckBox.isSelected());
							changed = true;
						}
						if (f.getChromaRange() != chromaAmountSlider.getFloatValue()) {
							f.setChromaRange(chromaAmountSlider.getFloatValue());
							changed = true;
						}
						if (f.getLightness() != lightnessSlider.getFloatValue()) {
							f.setLightness(lightnessSlider.getFloatValue());
							changed = true;
						}
						if (f.getBrightness() != brightnessSlider.getFloatValue()) {
							f.setBrightness(brightnessSlider.getFloatValue());
							changed = true;
						}
						if (f.getContrast() != contrastSlider.getFloatValue()) {
							f.setContrast(contrastSlider.getFloatValue());
							changed = true;
						}
						if (f.getSaturate() != saturateSlider.getFloatValue()) {
							f.setSaturate(saturateSlider.getFloatValue());
							changed = true;
						}
						if (f.getHue() != hueSlider.getFloatValue()) {
							f.setHue(hueSlider.getFloatValue());
							changed = true;
						}
						if (f.getSharpen() != sharpenSlider.getFloatValue()) {
							f.setSharpen(sharpenSlider.getFloatValue());
							changed = true;
						}

						if (changed) {
							updateFilter(f, false);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};

			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (adjustingControls > 0) {
						return;
					}
					Object source = ae.getSource();
					// Clicking the eyedropper toggles eyedropper mode, puts the marker in the
					// color observable and attaches the observer, so only a color picked after the
					// click sets the chroma key.
					if (source == eyedropperButton) {
						VisualCanvasPanel vcp = editor.frw.getVisualCanvasPanel();

						int mode = vcp.getMode();
						if (mode != VisualCanvasPanel.EYEDROPPER_MODE) {
							vcp.setMode(VisualCanvasPanel.EYEDROPPER_MODE, false);
						} else {
							vcp.setMode(VisualCanvasPanel.NO_MODE, false);
						}
						ColorObservable.immediate.setColor(RESET_COLOR);
						ColorObservable.immediate.addObserver(colorWellObserver);
					} else if (source == resetButton) {
						try {
							// Reset zeroes the six adjustment values and sets opacity to 1. In
							// non-live mode only the sliders move, and save applies them later.
							MultiFilter f = (MultiFilter) getFilter().clone();
							f.setLightness(0f);
							f.setBrightness(0f);
							f.setContrast(0f);
							f.setSaturate(0f);
							f.setHue(0f);
							f.setSharpen(0f);
							// Suppresses changeListener while the sliders move. One filter action
							// and one transparent opacity action follow (so one Undo takes back
							// both), instead of one action per slider. Chroma settings are left as
							// they are.
							adjustingControls++;
							opacitySlider.setFloatValue(1f);
							lightnessSlider.setFloatValue(f.getLightness());
							brightnessSlider.setFloatValue(f.getBrightness());
							contrastSlider.setFloatValue(f.getContrast());
							saturateSlider.setFloatValue(f.getSaturate());
							hueSlider.setFloatValue(f.getHue());
							sharpenSlider.setFloatValue(f.getSharpen());
							if (liveUpdate) {
								updateFilter(f, false);
								editor.setTransparency(1f, true);
							}
							adjustingControls--;
						} catch (Exception ex) {
							ErrorManager.println(ex);
						}
					}
				}
			};

			// Set before any listener is attached to a control, so the change listener never sees
			// a stale mode.
			liveUpdate = lu;
			// Leave eyedropper mode when the displayed panel changes.
			editor.displayer.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent ce) {
					VisualCanvasPanel vcp = editor.frw.getVisualCanvasPanel();
					if (vcp.getMode() == VisualCanvasPanel.EYEDROPPER_MODE) {
						vcp.setMode(VisualCanvasPanel.NO_MODE, true);
					}
					return;
				}
			});

			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
			weeToolbar.add(chromaCheckBox);
			// The eyedropper is offered only in the live panel.
			if (lu) {
				weeToolbar.add(eyedropperButton);
			}
			chromaCheckBox.setOpaque(false);

			/*
			 * BUILD THE GUI!
			 */
			setLayout(new GridBagLayout());

			// Column 0 holds labels and column 1 sliders on matching rows: toolbar on row 0 across
			// both columns, tolerance on row 1, a separator on row 2, then opacity, lightness,
			// contrast, saturate, hue and sharpen on rows 3 to 8, and reset centered on row 9.
			GridBagConstraints c = new GridBagConstraints();
			c.weightx = 0;
			c.weighty = 1.0;

			c.insets = new Insets(1, 3, 1, 3);
			c.anchor = GridBagConstraints.WEST;

			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.NONE;
			add(weeToolbar, c);

			c.gridy++;
			c.gridwidth = 1;
			add(chromaAmontLabel, c);

			c.gridy++;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 3, 5, 3);
			add(chromaSep, c);

			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.insets = new Insets(1, 3, 1, 3);
			add(opacityLabel, c);
			c.gridy++;
			add(lightnessLabel, c);
			c.gridy++;
			add(contrastLabel, c);
			c.gridy++;
			add(saturateLabel, c);
			c.gridy++;
			add(hueLabel, c);
			c.gridy++;
			add(sharpenLabel, c);

			c.gridx++;
			c.weightx = 1.0;

			c.gridy = 0;

			// All sliders get the lightness slider's preferred height with a width of 100, so the
			// column lines up.
			Dimension d = lightnessSlider.getPreferredSize();
			d.width = 100;
			c.weightx = 1.0;
			opacitySlider.setPreferredSize(d);
			chromaAmountSlider.setPreferredSize(d);
			lightnessSlider.setPreferredSize(d);
			brightnessSlider.setPreferredSize(d);
			contrastSlider.setPreferredSize(d);
			saturateSlider.setPreferredSize(d);
			hueSlider.setPreferredSize(d);
			sharpenSlider.setPreferredSize(d);
			c.gridy++;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(chromaAmountSlider, c);

			c.gridy++;
			c.gridy++;
			add(opacitySlider, c);
			c.gridy++;
			add(lightnessSlider, c);
			c.gridy++;
			add(contrastSlider, c);
			c.gridy++;
			add(saturateSlider, c);
			c.gridy++;
			add(hueSlider, c);
			c.gridy++;
			add(sharpenSlider, c);

			c.gridy++;
			c.gridx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			c.gridwidth = 2;
			add(resetButton, c);
			if (OSTricks.usingMac) {
				resetButton.setUI(new PadButtonUI());
				resetButton.setBorder(null);
			}
			// Each control gets both event-key listeners besides the change listener, so its press
			// and release bound the undo step its changes join.
			opacitySlider.addMouseListener(editor.eventKeyMouseListener);
			opacitySlider.addKeyListener(editor.eventKeyKeyListener);
			opacitySlider.addChangeListener(changeListener);

			lightnessSlider.addMouseListener(editor.eventKeyMouseListener);
			lightnessSlider.addKeyListener(editor.eventKeyKeyListener);
			lightnessSlider.addChangeListener(changeListener);

			brightnessSlider.addMouseListener(editor.eventKeyMouseListener);
			brightnessSlider.addKeyListener(editor.eventKeyKeyListener);
			brightnessSlider.addChangeListener(changeListener);

			contrastSlider.addMouseListener(editor.eventKeyMouseListener);
			contrastSlider.addKeyListener(editor.eventKeyKeyListener);
			contrastSlider.addChangeListener(changeListener);

			saturateSlider.addMouseListener(editor.eventKeyMouseListener);
			saturateSlider.addKeyListener(editor.eventKeyKeyListener);
			saturateSlider.addChangeListener(changeListener);

			hueSlider.addMouseListener(editor.eventKeyMouseListener);
			hueSlider.addKeyListener(editor.eventKeyKeyListener);
			hueSlider.addChangeListener(changeListener);
			sharpenSlider.addMouseListener(editor.eventKeyMouseListener);
			sharpenSlider.addKeyListener(editor.eventKeyKeyListener);
			sharpenSlider.addChangeListener(changeListener);

			ButtonGroup stupid = new ButtonGroup();

			resetButton.addActionListener(actionListener);
			resetButton.addMouseListener(editor.eventKeyMouseListener);
			resetButton.addKeyListener(editor.eventKeyKeyListener);

			chromaCheckBox.addMouseListener(editor.eventKeyMouseListener);
			chromaCheckBox.addKeyListener(editor.eventKeyKeyListener);
			chromaCheckBox.addChangeListener(changeListener);

			chromaAmountSlider.addMouseListener(editor.eventKeyMouseListener);
			chromaAmountSlider.addKeyListener(editor.eventKeyKeyListener);
			chromaAmountSlider.addChangeListener(changeListener);

			eyedropperButton.addActionListener(actionListener);
			eyedropperButton.addMouseListener(editor.eventKeyMouseListener);
			eyedropperButton.addKeyListener(editor.eventKeyKeyListener);

			Editor.setFont(this, preferedFont, null);

			chromaCheckBox.setToolTipText("FILTER_CHROMA_LABEL_TIP");
			eyedropperButton.setToolTipText("FILTER_CHROMA_COLOR_TIP");
			resetButton.setToolTipText("FILTER_RESET_BUTTON_TIP");
		}

		public void load() {
			// Raising the counter keeps the slider writes below from publishing actions; the
			// observer is reattached with the marker so a later pick is applied.
			adjustingControls++;
			ColorObservable.immediate.setColor(RESET_COLOR);
			ColorObservable.immediate.addObserver(colorWellObserver);

			opacitySlider.setFloatValue(getTransparency());
			MultiFilter f = getFilter();
			// Without a filter the controls show neutral values, with chroma keying off and the
			// tolerance slider disabled.
			if (f == null) {
				chromaCheckBox.setSelected(false);
				chromaAmountSlider.setFloatValue(0);
				chromaAmountSlider.setEnabled(false);
				lightnessSlider.setFloatValue(0);
				brightnessSlider.setFloatValue(0);
				contrastSlider.setFloatValue(0);
				saturateSlider.setFloatValue(0);
				hueSlider.setFloatValue(0);
				sharpenSlider.setFloatValue(0);
			} else {
				chromaCheckBox.setSelected(f.isChromaKeying());
				chromaAmountSlider.setFloatValue(f.getChromaRange());
				chromaAmountSlider.setEnabled(f.isChromaKeying());
				lightnessSlider.setFloatValue(f.getLightness());
				brightnessSlider.setFloatValue(f.getBrightness());
				contrastSlider.setFloatValue(f.getContrast());
				saturateSlider.setFloatValue(f.getSaturate());
				hueSlider.setFloatValue(f.getHue());
				sharpenSlider.setFloatValue(f.getSharpen());
			}
			adjustingControls--;
		}

		public boolean save() {
			// In live mode everything has already been published, so there is nothing left to
			// apply.
			if (liveUpdate) {
				return true;
			}
			try {
				// When getFilter returns null the clone call throws, and the catch makes save
				// return false.
				MultiFilter f = (MultiFilter) getFilter().clone();
				// Do 2 undo frames (a chroma frame and a filter active frame) if necessary
				// Chroma frame:
				f.setChromaKeying(chromaCheckBox.isSelected());
				chromaAmountSlider.setEnabled(f.isChromaKeying());
				f.setChromaRange(chromaAmountSlider.getFloatValue());
				f.setLightness(lightnessSlider.getFloatValue());
				f.setBrightness(brightnessSlider.getFloatValue());
				f.setContrast(contrastSlider.getFloatValue());
				f.setSaturate(saturateSlider.getFloatValue());
				f.setHue(hueSlider.getFloatValue());
				f.setSharpen(sharpenSlider.getFloatValue());
				boolean madeOneActionAlready = false;
				// filter active frame:
				if (editor.isFilterActive() != f.isUsed()) {
					editor.setFilterActive(f.isUsed());
					madeOneActionAlready = true;
				}
				updateFilter(f, madeOneActionAlready);
				// Opacity is published as a transparent action so it joins the same undo step as
				// the filter change.
				editor.setTransparency(opacitySlider.getFloatValue(), true);
			} catch (Exception ex) {
				return false;
			}
			return true;
		}

		public boolean isDirty() {
			// Always false; in non-live mode the values are applied whenever save runs.
			return false;

		}
	}

	/**
	 * Returns whether the given visual object can be handled by the <tt>FRMultiFilterEditor</tt>.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		// Images are always accepted and groups are accepted unless they are text bubbles or
		// ungroupable; every other node is rejected.
		if (obj instanceof VisualImage) {
			return true;
		}
		if (obj instanceof VisualGroup) {
			if (TextBubbleEditor.isTextBubble(obj) || ((VisualGroup) obj).isUngroupable()) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	final void setTransparency(float newValue, boolean transparent) {
		try {
			// Applies the value to the whole selection with the current event key, so a slider
			// drag merges into one undo step.
			SetTransparencyAction action = new SetTransparencyAction(frw.getDocumentEditor(), selectionModel.getSelection(), newValue, eventKey);

			if (transparent) {
				// A transparent action joins the preceding action's undo step, as reset and save
				// need.
				action.setTransparent(true);
			}
			frw.getActionManager().perform(action);
		} catch (Exception ex) {
			// Errors go to the error manager rather than to the caller, so opacity failures do not
			// stop the rest of a reset or save.
			ErrorManager.println(ex);
		}
	}
}
