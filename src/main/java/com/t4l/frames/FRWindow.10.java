package com.t4l.frames;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultTreeModel;

public class FRWindow extends ApplicationFrame implements PreferenceHandler  {

	FRActions actions = new FRActions(true, actionListener);

	FRSelectionModel selectionModel;
	ActionManager actionManager;
	
	static class FRDocumentEditor extends FileDocumentEditor {
		
		public FRDocumentEditor(FRWindow nWindow, DocumentManager nDocumentManager, SelectionModel nSelectionModel, ActionManager nActionManager, PreferenceManager nPreferences, Repaintable nRepainter, File nFile, VisualCanvasPanel nVisualCanvasPanel) {
			super(nDocumentManager, nSelectionModel, nActionManager, nPreferences, nRepainter, nFile, nVisualCanvasPanel);
			window = nWindow;
			lastSavedFile = null;
		}
		
		public FRDocumentEditor(FRWindow nWindow, DocumentManager nDocumentManager, SelectionModel nSelectionModel, ActionManager nActionManager, Repaintable nRepainter, File nFile, VisualCanvasPanel nVisualCanvasPanel) {
			super(nDocumentManager, nSelectionModel, nActionManager, nRepainter, nFile, nVisualCanvasPanel);
			window = nWindow;
			lastSavedFile = null;
		}
		
		/**
		 * The order matters. The saved file is unlocked before it is forgotten, and each child of
		 * the animation is emptied through the tree's model so the frame tree sees the change.
		 * Selection and timeline are cleared only afterwards.
		 */
		public void reset() {
			window.actionManager.revertPerformed();
			if (getSavedFile() != null) {
				setFileLocking(getSavedFile(), false);
			}
			setSavedFile(null);
			setName(Strings.Get("WINDOW_DEFAULT_DOCUMENT_NAME"));
			window.animation.setValue("blank_frame_counter", null);
			window.updateFrameTitle();
			window.vcp.setCanvas(null);
			for (int i = 0; i < window.animation.getChildCount(); i++) {
				window.animation.getChildAt(i).replaceAll(new
DocumentNode[0], 0, (DefaultTreeModel) window.frameTree.getModel());
			}
			window.docEditor.getSelectionModel().setSelection(new DocumentNode[0]);
			window.timeline.reset();
			window.storyboard.repaint();
			window.updateMenus();
		}
		
		public boolean save() {
			// Background jobs finish first, so the file is not written while they may still change
			// the project.
			window.waitForBackgroundJobs();
			return super.save();
		}
		
		public void revertFile() throws IOException {
			File savedFile = getSavedFile();
			if (savedFile == null) {
				MessageDialog.showErrorDialog(window, Strings.getDefaultStrings().get("RevertError"));
				return;
			}
			boolean confirmed = MessageDialog.showWarningDialog(window, Strings.getDefaultStrings().get("RevertWarning"), true);
			if (!confirmed) {
				return;
			}
			// The lock is dropped before load() reopens the same file. reset() forgets the saved
			// file, so the load has to bring it back.
			setFileLocking(savedFile, false);
			window.docEditor.reset();
			window.load(savedFile, true);
			window.actionManager.revertPerformed(); // clear changes (since last saved) marker
			window.updateMenus();
		}
		
		File lastSavedFile;
		final FRWindow window;

		public File getLastSavedFile() {
			return lastSavedFile;
		}
		
		public void setLastSavedFile(File nLastSavedFile) {
			lastSavedFile = nLastSavedFile;
		}
		
		public boolean saveFile() throws IOException {
			File save = null;
			boolean ret = false;
			FeedbackMonitor feedbackMonitor = null;
			try {
				save = getSavedFile();
				// A new destination is asked for when nothing has been saved yet, the saved file
				// cannot be written, or it is a VB2 document; otherwise the existing file is
				// overwritten.
				if ((save == null) || (!save.canWrite()) || (isVB2Doc(save))) {
					
					// The lock held on the current file is released and its channel closed before
					// choosing a destination. A failure here is only logged, so the save still
					// goes ahead.
					FileLock fileLock = getFileLock();
					if (fileLock != null && fileLock.isValid()) {
						try {
							fileLock.release();
							fileLock.channel().close();
						} catch (IOException e) {
							ErrorManager.println(e);
						}
					}
					
					// A one-element array lets the anonymous Runnable hand its result back. The
					// current saved file wins over the last saved one, so the dialog opens in that
					// file's folder.
					final File[] f = new File[] { getLastSavedFile() };
					final String lastSaveName = getName();
					if (save != null) {
						f[0] = save;
					}
					// ask the user for the destination on the event thread; f[0] stays null if cancelled
					MiscAWT.runInEventDispatchThread(true, new Runnable() {
						public void run() {
							FileDialog fileDialog = new FileDialog(window, Strings.getDefaultStrings().get("SAVE"),
								FileDialog.SAVE);
							if (f[0] != null) {
								fileDialog.setDirectory(f[0].getParent());
							}
							fileDialog.setFile(lastSaveName);
							fileDialog.setVisible(true);
							String fn = fileDialog.getFile();
							if (fn != null) {
								f[0] = new File(fileDialog.getDirectory(), fn);
							} else {
								f[0] = null;
							}
						}
					});
					if (f[0] == null) {
						// Cancelling lands in the catch below, which restores the previous saved
						// file and returns false without an error dialog.
						throw new UserCancelledException();
					}
					save = f[0];
				}
				
				feedbackMonitor = window.showFeedbackMonitor(Strings.Get("WritingFile"), Strings.Get("SavingProgressDialogTitle"));
				feedbackMonitor.setIndeterminate(true); // initially
				feedbackMonitor.setNote(Strings.Get("CleaningProject"));
				// The project is trimmed before writing, so what is written is the cleaned tree.
				window.trimProject(feedbackMonitor);
				// Ruler visibility is stored in the animation as the string "true" or "false" so
				// that it is written with the document.
				window.animation.setValue("rulers visible", new Boolean(window.vcp.areRulersVisible()).toString());
				XMLZipWriter writer = new XMLZipWriter(save, new XMLDocumentWrapper(window.animation, save.getName(), save.getPath()), true, getFileLock());
				writer.setFeedbackMonitor(feedbackMonitor);
				writer.run();
				// A template save stops here and returns true. It never records the file as saved,
				// clears the change marker or adds it to the recent list. The template flag is
				// cleared, so only the first save takes this path.
				if (isTemplate()) {
					feedbackMonitor.finish();
					setTemplate(false);
					return true;
				}
				setSavedFile(writer.file);
				window.actionManager.savePerformed();
				RecentDocumentMenu.documentOpened(getSavedFile(), System.currentTimeMillis());
				window.updateFrameTitle();
				feedbackMonitor.finish();
				// A file written as walk.frames names the animation walk.
				String fileNameWithoutSuffix = MiscIO.getFileNameWithoutSuffix(writer.file.getName());
				window.animation.setName(fileNameWithoutSuffix);
				ret = true;
			} catch (UserCancelledException e) {
				if (feedbackMonitor != null) {
					feedbackMonitor.finish();
				}
				setSavedFile(save);
			} catch (Exception e) {
				if (feedbackMonitor != null) {
					feedbackMonitor.finish();
				}
				setSavedFile(save);
				ErrorManager.showErrorDialog(Strings.Get("SavingError",
					e.getLocalizedMessage()));
				ErrorManager.println(e);
			}
			// finish() may already have run in the try or a catch. ret stays false for every
			// failure or cancel.
			if (feedbackMonitor != null) {
				feedbackMonitor.finish();
			}
			return ret;
		}
		
	} // class FRWindow.FRDocumentEditor
	
	FRDocumentEditor docEditor;
	FRPreview vcp;
	VisualTreeAnimation animation;
	public VisualCanvasGroup visualRoot;
	FRFrameTree frameTree;
	FRStoryboard storyboard;
	public FRTimeline timeline;
	public LocalizedCheckBoxMenuItem fillHandlesItem;
	
	static class FRSelectionModel extends SimpleSelectionModel {

		/**
		 * The pre-change listener records the leading selection just before every change.
		 * getPreviousSelection() therefore returns the selection as it was before the latest
		 * change.
		 */
		public FRSelectionModel(FRWindow nWindow) {
			window = nWindow;
			addPreChangeListener(new PreChangeListener() {
				public void preChange() {
					previousSelection = getLeadingSelection();
				}
			});
		}
		
		public DocumentNode getPreviousSelection() {
			return previousSelection;
		}
		
		/**
		 * Null, empty, or null-first input is ignored. The current selection is extended only when
		 * it and the new objects are all VisualComponents or all AudioTracks; any other mix
		 * replaces it.
		 */
		public void addObjects(DocumentNode[] objectsArray) {
			if (objectsArray == null || objectsArray.length == 0 || objectsArray[0] == null) {
				return;
			}
			DocumentNode[] selection = getSelection();
			if (selection != null && selection.length > 0 && selection[0] != null) {
				if (assignableArray(selection, objectsArray, VisualComponent.class)) {
					super.addObjects(objectsArray);
					return;
				} else if (assignableArray(selection, objectsArray, AudioTrack.class)) {
					super.addObjects(objectsArray);
					return;
				}
			}
			setSelection(objectsArray);
		}
		
		/**
		 * Every element of both arrays must be non-null. Two empty arrays count as assignable.
		 */
		private boolean assignableArray(Object[] selection, Object[] newObjects, Class c) {
			for (int i = 0; i < selection.length; i++) {
				if (!c.isAssignableFrom(selection[i].getClass())) {
					return false;
				}
			}
			for (int i = 0; i < newObjects.length; i++) {
				if (!c.isAssignableFrom(newObjects[i].getClass())) {
					return false;
				}
			}
			return true;
		}

		public boolean setSelection(DocumentNode[] newSelection) {
			// Selecting the visual root alone is refused and returns false without changing
			// anything.
			if (newSelection != null && newSelection.length == 1 && newSelection[0] == window.visualRoot) {
				return false;
			} else if (newSelection != null && newSelection.length > 1 && newSelection[0] != null) {
				if (newSelection[0] instanceof VisualComponent || newSelection[0] instanceof VisualCanvasGroup) {
	                ArrayList filteredSelection = new ArrayList();
	                filteredSelection.addAll(
	                    Arrays.asList(
	                        DocumentNodeUtils.isolateInstancesOf(
	                            newSelection, VisualComponent.class)));
	                filteredSelection.addAll(
	                    Arrays.asList(
	                        DocumentNodeUtils.isolateInstancesOf(newSelection, VisualCanvasGroup.class)));

	                newSelection = DocumentNodeUtils.toDocumentNodeArray(filteredSelection);
				} else if (newSelection[0] instanceof AudioTrack) {
					newSelection = DocumentNodeUtils.isolateInstancesOf(newSelection, AudioTrack.class);
				}
			}
			// The first node must descend from the animation. If walking up never reaches it, the
			// first slot is nulled, which triggers the canvas fallback below. This may write into
			// the caller's array.
			if (newSelection != null && newSelection.length >= 1) {
				DocumentNode node = newSelection[0];
				while (node != null) {
					if (node.getParent() == window.animation) break;
					node = node.getParent();
				}
				if (node == null) {
					newSelection[0] = null;
				}
			}
			// An empty selection falls back to a canvas. The current canvas is kept when it
			// belongs to the animation; otherwise the previous canvas of the canvas at the
			// timeline's time is used, or else canvas 0.
			if (newSelection == null || newSelection.length == 0 || newSelection[0] == null) {
				VisualCanvas vc = window.getCanvas();
				if (vc != null && vc.getDocument().getRoot() != window.animation) {
					double time = window.timeline.getSelectedTime();
					vc = window.visualRoot.getCanvasAtTime(time);
					if (vc == null) {
						vc = window.visualRoot.getCanvas(0);
					} else {
						VisualCanvas vc2 = vc.getPreviousCanvas();
						if (vc2 != null) vc = vc2;
					}
				}
				if (vc != null) {
					newSelection = new DocumentNode[] { vc };
				}
			}
			boolean returnValue = super.setSelection(newSelection);
			// Selecting a group while no canvas is shown displays the group's first canvas.
			if (newSelection != null && newSelection.length == 1 && newSelection[0] instanceof VisualCanvasGroup) {
				VisualCanvas vc = window.getCanvas();
				if (vc == null) window.vcp.setCanvas(
					((VisualCanvasGroup) newSelection[0]).getCanvas(0));
			}
			
			// choose the editing panel if a text item or an editable shape is selected:
			if (newSelection != null && newSelection.length == 1 && newSelection[0] instanceof VisualMember) {
				VisualMember m = (VisualMember) newSelection[0];
				boolean switchToEditingPanel = false;
				if (TextBubbleEditor.isTextOrTextBubble(m)) switchToEditingPanel = true;
				if (m instanceof VisualShape) {
					VisualShape s = (VisualShape) m;
					if (s.getVectorizer() != null) switchToEditingPanel = true;
					if (s.getTransientValue("CoolShapes.IsCoolShape") == Boolean.TRUE) switchToEditingPanel = true;
				}
				if (switchToEditingPanel) window.showEditingPanel();
			}
			
			// reselect SelectionMode if we're currently in ShapeMode and a shape isn't being
			// selected:
			if (window.getVisualCanvasPanel() != null &&
				(window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
					window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
					window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE)) {
				// Drawing modes revert to no mode unless one of two cases holds: a single
				// non-transition canvas is selected with no shape in progress, or the refused
				// selection is the displayed canvas while a shape is in progress.
				boolean switchToArrow = true;
				VisualMember currentShape = window.getVisualCanvasPanel().getModeShape();
				if (newSelection != null && newSelection.length == 1) {
					if (currentShape == null) {
						if (newSelection[0] instanceof VisualCanvas &&
							!(newSelection[0] instanceof TransitionCanvas)) {
							switchToArrow = false;
						}
					} else {
						if (!returnValue && newSelection[0] == window.vcp.getCanvas()) {
							switchToArrow = false;
						}
					}
				}
				if (switchToArrow) window.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
			}
			
			// Leaving a selected member resets the transform controls to scaling, but only when
			// the change was accepted.
			if (returnValue && previousSelection instanceof VisualMember) {
				window.setTransformControlsMode(VisualTransformControls.MODE_SCALING);
			}
			
			// With fill handles on, paint handles are hidden for an active texture fill on the
			// selected canvas. Handles are always shown when something other than a canvas leads
			// the selection.
			if (window.fillHandlesItem != null && window.fillHandlesItem.isSelected()) {
				if (getLeadingSelection() instanceof VisualCanvas) {
					VisualCanvas vc = (VisualCanvas) getLeadingSelection();
					if (vc.isFillActive()) {
						window.vcp.setShowPaintHandles(!(vc.getFill() instanceof IsTexturePaint));
					}
				} else {
					window.vcp.setShowPaintHandles(true);
				}
			}
			return returnValue;
		}
		
		DocumentNode previousSelection;
		final FRWindow window;

	} // class FRWindow.FRSelectionModel
	
	static class EmptyAnimationPanel extends LocalizedPanel {
		
		public EmptyAnimationPanel(FRWindow window) {
			super(new GridBagLayout());
			frameWindow = window;
			text1 = new SimpleTextBoxComponent(Strings.getDefaultStrings().get("emptyAnimationText1"), 18.0f);
			text2 = new SimpleTextBoxComponent(Strings.getDefaultStrings().get("emptyAnimationText2"), 14.0f);
			
			myToolbar = new Toolbar();
			
			// Every drag is accepted as a copy, and the border highlights while it hovers.
			dropTargetListener = new DropTargetListener() {
				
				public void dragEnter(DropTargetDragEvent event) {
					event.acceptDrag(DnDConstants.ACTION_COPY);
					setDraggingOver(true);
				}
				
				public void dragOver(DropTargetDragEvent event) {
					event.acceptDrag(DnDConstants.ACTION_COPY);
				}
				
				public void dragExit(DropTargetEvent event) {
					setDraggingOver(false);
				}
				
				public void dropActionChanged(DropTargetDragEvent event) {
				}
				
				public void drop(DropTargetDropEvent event) {
					setDraggingOver(false);
					// hand the drop on to the canvas panel
					DropTarget canvasTarget = frameWindow.vcp == null ? null : frameWindow.vcp.getDropTarget();
					if (canvasTarget != null) {
						canvasTarget.drop(event);
					} else {
						event.rejectDrop();
					}
				}
			};
			
			normalBorder = new LineBorder(Color.gray, 1);
			draggingBorder = new LineBorder(Color.darkGray, 2);
				
			// Empty panels with weighty 1 above and below keep the texts and toolbar vertically
			// centred.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.weighty = 1.0;
			add(new JPanel(), c);
			c.gridy++;
			c.weighty = 0.0;
			c.insets = new Insets(5, 5, 5, 5);
			add(text1, c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			
            ToolbarButton
                 addBlankFrameButton = new LocalizedToolbarButton(
                         window.actions.addFrameBlank,
                         3,
                         false, false, Strings.DEFAULT,
                         "Frames.addFrameBlank"),
                 addFrameFromFileButton = new LocalizedToolbarButton(
                         window.actions.addFrameFile,
                         3,
                         false, false, Strings.DEFAULT,
                         "Frames.addFrameFile"),
                 addFrameFromFolderButton = new LocalizedToolbarButton(
                         window.actions.addFrameFolder,
                         3,
                         false, false, Strings.DEFAULT,
                         "Frames.addFrameFolder");

            addBlankFrameButton.setIcon(
                    new ImageIcon(
                        FRWindow.class.getResource(
                        		"resources/toolbarMenuFrameBlank.png")));
            addFrameFromFileButton.setIcon(
                    new ImageIcon(
                        FRWindow.class.getResource(
                        		"resources/toolbarMenuFrameFile.png")));
            addFrameFromFolderButton.setIcon(
                    new ImageIcon(
                        FRWindow.class.getResource(
                        		"resources/toolbarMenuFrameFolder.png")));

            myToolbar.add(addBlankFrameButton);
            myToolbar.add(addFrameFromFileButton);
            myToolbar.add(addFrameFromFolderButton);
            myToolbar.setTextVisible(false);

			add(myToolbar, c);
			c.gridy++;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(text2, c);
			c.gridy++;
			c.weighty = 1.0;
			add(new JPanel(), c);
			setBorder(normalBorder);
			
			// The DropTarget registers itself on this panel, so its reference need not be kept.
			new DropTarget(this, dropTargetListener);
		}
		
		/**
		 * Only the two texts are re-read here when the locale changes.
		 */
		public void updateLocale(Locale locale) {
			text1.setText(Strings.Get("emptyAnimationText1"));
			text2.setText(Strings.Get("emptyAnimationText2"));
		}
		
		/**
		 * Set the border of the panel.
		 * @param draggingOver true to set the border to dragging over, false to set it to normal.
		 */
		public void setDraggingOver(boolean draggingOver) {
			if (draggingOver) {
				setBorder(draggingBorder);
			} else {
				setBorder(normalBorder);
			}
		}
		
		SimpleTextBoxComponent text1;
		SimpleTextBoxComponent text2;
		Toolbar myToolbar;
		
		DropTargetListener dropTargetListener;
		Border normalBorder, draggingBorder;
		final FRWindow frameWindow;

	} // class FRWindow.EmptyAnimationPanel
	
} // class FRWindow
