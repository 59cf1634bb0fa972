package com.t4l.frames;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.action.AddToMultipleAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.CropCanvasAction;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.HashSet;
import java.util.Vector;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class FRWindow extends ApplicationFrame implements PreferenceHandler {

    FRSelectionModel selectionModel;
    ActionManager actionManager;
    FRDocumentEditor docEditor;
	public VisualCanvasGroup visualRoot;
    DefaultTreeModel treeModel;
	FRFrameTree frameTree;

    protected void pasteMultiple() {
        Object clip = ClipboardManager.javaObjects;
        if(clip == null) {
            clip = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
        }
        Object[] objs;
        if(clip instanceof Vector) {
            objs = ((Vector)clip).toArray();
        } else {
            objs = new Object[] {clip};
        }
        // Any frame or group in the clipboard aborts the whole paste before anything is cloned or
        // converted.
        for(int i=0; i<objs.length; i++) {
            if(objs[i] instanceof VisualCanvas || objs[i] instanceof VisualCanvasGroup) {
                throw new RuntimeException("Cannot paste a frame or a group into multiple frames.");
            }
        }
        // The frames receive copies, not the clipboard's own nodes, so the same clipboard contents
        // can be pasted again.
        for(int i=0; i<objs.length; i++) {
            if(objs[i] instanceof DocumentNode) {
                objs[i] = ((DocumentNode)objs[i]).cloneNode();
            }
        }
		Vector members = new Vector();
		for(int i=0; i<objs.length; i++) {
		    if(objs[i] instanceof VisualMember) {
		        ((VisualMember)objs[i]).setLocked(false);
				members.add(objs[i]);
		    } else {
			    // Objects that are not yet members are converted here. A conversion failure is
			    // only logged, so one bad object drops out without cancelling the rest.
			    try {
			        VisualMember[] m = VisualMember.createVisualMember(objs[i], null);
			        layoutPastedObjects(m);
					for(int k=0; k<m.length; k++) {
						members.add(m[k]);
					}
			    } catch(Exception e) {
			        ErrorManager.println(e);
			    }
		    }
		}
		// This fails only when no object yielded any member at all.
		if(members.size() == 0) {
		    throw new RuntimeException(Strings.Get("MultiplePasteError1"));
		}
		
        HashSet list = new HashSet();
        Object[] seltemp = selectionModel.getSelection();
        // Members are added to the canvas of each selected component and to every canvas of each
        // selected group. The set keeps one entry per canvas.
        for(int i=0; i<seltemp.length; i++) {
            if(seltemp[i] instanceof VisualComponent) {
                VisualCanvas vc = ((VisualComponent)seltemp[i]).getCanvas();
                if(list.contains(vc) == false) {
                    list.add(vc);
                }
            } else if(seltemp[i] instanceof VisualCanvasGroup) {
                VisualCanvas[] vc = ((VisualCanvasGroup)seltemp[i]).getCanvases();
                for(int j=0; j<vc.length; j++) {
                    if(list.contains(vc) == false) {
                        list.add(vc[j]);
                    }
                }
            }
        }
        if(list.size() == 0) {
            throw new RuntimeException(Strings.Get("PasteError1"));
        }
        
        FeedbackMonitor monitor = showFeedbackMonitor(
                Strings.Get("PASTING"),
                Strings.Get("PASTING"));
        monitor.setIndeterminate(true);
        try {
            Thread.sleep(50);
        } catch(Exception e) {Thread.yield();}

        try {

            // The filter below may remove every target. In that case nothing is performed, but the
            // monitor is still finished.
            DocumentNode[] p = (DocumentNode[])list.toArray(new DocumentNode[list.size()]);
            DocumentNode[] c = (DocumentNode[])members.toArray(new DocumentNode[members.size()]);

            p = AddToMultipleAction.filterParents(p, c);

            if(p.length > 0) {
                AddToMultipleAction action = new AddToMultipleAction(
                        docEditor, p, c, -1, false, 1);

                // keep the tree's expanded rows expanded across the reload
                action.addActionHook(new Runnable() {
                    public void run() {
                        int c = frameTree.getRowCount();

                        // Two passes are used: count the expanded rows, then fill an array of
                        // exactly that size.
                        int ctr = 0;
                        for(int i=0; i<c; i++) {
                            if(frameTree.isExpanded(i))
                                ctr++;
                        }
                        // Paths are stored, not row numbers, because row indices shift once the
                        // reload changes the tree.
                        TreePath[] expanded = new TreePath[ctr];

                        ctr=0;
                        for(int i=0; i<c; i++) {
                            if(frameTree.isExpanded(i))
                                expanded[ctr++] = frameTree.getPathForRow(i);
                        }

                        MiscAWT.runInEventDispatchThread(true, new Runnable() {
                            public void run() {
                                // A reload of the whole model collapses the tree. That is why the
                                // paths are captured before it and expanded again after it.
                                treeModel.reload();
                            }
                        });

                        for(int i=0; i<expanded.length; i++) {
                            int r = frameTree.getRowForPath(expanded[i]);
                            // A path whose node no longer exists or is not visible maps to -1 and
                            // is skipped.
                            if(r != -1) {
                                frameTree.expandRow(r);
                            }
                        }
                    }
                });

                actionManager.perform(action);
            }

        } catch(UserCancelledException e) {
        } catch(LockedException e) {
            e.printStackTrace();
        } finally {
            // This runs on every exit, including runtime exceptions thrown while performing the
            // action.
            monitor.finish();
        }
    }

    
    /**
     * Pastes groups or frames as new groups or frames; anything else
     *  is handed to the superclass.
     *  @param obj The objects to be pasted.
     */
    public void pasteObjects(Object[] obj) {
        int groupCtr = 0;
        int canvasCtr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualCanvasGroup) {
                groupCtr++;
            }
            else if (obj[i] instanceof VisualCanvas) {
                canvasCtr++;
            }
        }
        // Groups take priority. If any group is present, canvases and all other objects in the
        // same array are ignored. Likewise, canvases cause the other objects to be ignored.
        if (groupCtr > 0) {
            VisualCanvasGroup[] group = new VisualCanvasGroup[groupCtr];
            groupCtr = 0;
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof VisualCanvasGroup) {
                    group[groupCtr++] = (VisualCanvasGroup) obj[i];
                }
            }
            addFramesOrGroups(group, 1);
            return;
        }
        if (canvasCtr > 0) {
            VisualCanvas[] canvases = new VisualCanvas[canvasCtr];
            canvasCtr = 0;
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof VisualCanvas) {
                    canvases[canvasCtr++] = (VisualCanvas) obj[i];
                }
            }
            addFramesOrGroups(canvases, 1);
            return;
        }

        super.pasteObjects(obj);
    }
    
    
    /**
     * All canvases in visual root are cropped to the outside 
     *  guides.
     */
    public void cropToGuides() {
        // The area is worked out from the current canvas and then applied to every canvas in the
        // visual root.
        VisualCanvas vc = getCanvas();
        Guides guides = vc.getGuides();
        if (guides == null) {
            throw new NullPointerException("There are no guides.");
        }
        Rectangle2D area = vc.getBounds();

        // find out crop area
        if (guides.getHorizontalGuideCount() >= 2) {
            double y1 = guides.getMinHorizontalGuide();
            double y2 = guides.getMaxHorizontalGuide();
            area.setFrame(area.getX(), y1, area.getWidth(), y2 - y1);
        }
        if (guides.getVerticalGuideCount() >= 2) {
            double x1 = guides.getMinVerticalGuide();
            double x2 = guides.getMaxVerticalGuide();
            area.setFrame(x1, area.getY(), x2 - x1, area.getHeight());
        }
        try {
            // crop all canvases
            CropCanvasAction action = new CropCanvasAction(docEditor,
                    visualRoot.getCanvases(), area);
            // The current selection is restored after the crop.
            action.setSelectionAfterAction(selectionModel.getSelection());
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
            e.printStackTrace();
        }
    }

	public boolean isFileAddedToRecentDocuments(Object doc, File file) {
		// only files accepted by the document file filter
		if(file != null) {
			if(Tech4Learning.getFRVBDFileFilter().accept(file, file.getName())) {
				return true;
			}
		}
		return false;
	}

	public void preferencesRequested() {
		showPreferences();
	}
	
	public boolean usesMagnificationSlider() {
		return false;
	}

}
