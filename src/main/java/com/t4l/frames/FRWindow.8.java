package com.t4l.frames;
import com.t4l.action.ActionManager;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Fillable;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Paint;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

public class FRWindow extends ApplicationFrame implements PreferenceHandler {

    ToolbarButton groupButton;
    ToolbarButton ungroupButton;

    ToolbarButton addShapeButton;
    ToolbarButton arrowToolButton;
    
    ToolbarButton pencilToolButton;
    ToolbarButton penToolButton;
    
    LocalizedLabel durationLabel = new LocalizedLabel();
    LocalizedLabel sizeLabel = new LocalizedLabel();

    FRActions actions = new FRActions(true, actionListener);
    SimpleDocumentManager docManager;
    FRSelectionModel selectionModel;
    ActionManager actionManager;

    FRDocumentEditor docEditor;
    FRPreview vcp;
    CardLayout cardLayout = new CardLayout();
    JPanel cardPanel = new JPanel(cardLayout);
    public VisualCanvasGroup visualRoot;
    FRFrameTree frameTree;
    HorizontalToolbar toolbar = new HorizontalToolbar(this);
    public FRController controller;
    OnionSkinPanel onionSkin = new OnionSkinPanel(this);
    LocalizedTabbedPane leftTabs = new LocalizedTabbedPane();

    LocalizedMenuItem chromaItem;

    LocalizedMenuItem collapseItem;
    LocalizedMenuItem expandItem;

    public LocalizedCheckBoxMenuItem showRulersItem;
    public LocalizedCheckBoxMenuItem showGuidesItem;
    LocalizedCheckBoxMenuItem snapGuidesItem;
    LocalizedCheckBoxMenuItem lockGuidesItem;
    LocalizedMenuItem clearGuidesItem;
    LocalizedMenuItem cropToGuidesItem;

    /** Menu-resident items. */
    public LocalizedMenuItem selectSimilarItem;
    public LocalizedCheckBoxMenuItem fillHandlesItem;
    public  LocalizedCheckBoxMenuItem nodeHandlesItem;

    LocalizedMenu editMenu ;
    LocalizedMenu frameMenu ;
    LocalizedMenu zoomMenu = new LocalizedMenu("ApplicationFrame.ZoomMenu"); // $NON-NLS-1$
    LocalizedMenu fileMenu =  new LocalizedMenu("FileMenuName"); // $NON-NLS-1$
    
    SelectionComparator selectionComparator ;

    /**
     * Does nothing until the edit menu exists, since the rest uses menu items without checks.
     */
    public void updateMenus() {
        if(editMenu == null)
            return;

        // In capture mode the shown card is left unchanged. Otherwise the "empty" card shows when
        // there are no canvases.
        if(visualRoot.getCanvasCount() == 0 && !isCaptureMode())
            cardLayout.show(cardPanel, "empty"); // $NON-NLS-1$
        else if(!isCaptureMode())
            cardLayout.show(cardPanel, "vcp"); // $NON-NLS-1$

        DocumentNode[] selection = getSelectionModel().getSelection();
        DocumentNode lead = getSelectionModel().getLeadingSelection();
        boolean isAnythingLocked = false;
        boolean containsAnyShapes = false;
        boolean containComplicatedFills = false;
        int groupCount = 0;
        boolean multipleCanvases = false;
        boolean canvasPresent = false;
        int unGroupedCanvasCount = 0;
        // Counts canvases in the selection. A second canvas sets multipleCanvases. A group holding
        // more than one canvas sets it at once, and a group holding exactly one counts as a single
        // canvas.
        for(int index = 0; index < selection.length; index++) {

            if(selection[index] instanceof VisualComponent) {
                VisualComponent vc = (VisualComponent) selection[index];
                if(vc.isLocked())
                    isAnythingLocked = true;
            }

            if(selection[index] instanceof VisualCanvas) {
                unGroupedCanvasCount ++;
                if(!canvasPresent){
                    canvasPresent = true;
                }else
                    multipleCanvases = true;
            } else if(selection[index] instanceof VisualCanvasGroup) {
                int canvasCount = ((VisualCanvasGroup)selection[index]).getCanvasCount();
                if(canvasCount > 1)
                    multipleCanvases = true;
                else if(canvasCount == 1){
                if(!canvasPresent){
                  canvasPresent = true;
                }else
                    multipleCanvases = true;
                }
                }
                if(selection[index] instanceof VisualShape)
                    containsAnyShapes = true;

                if(selection[index] instanceof Fillable) {
                    Paint fill = ((Fillable)selection[index]).getFill();
                    // Any fill that is not a plain Color enables the fill handles item, and by
                    // instanceof a null fill counts too.
                    if(!(fill instanceof Color))
                        containComplicatedFills = true;
                }

                if(selection[index] instanceof VisualCanvasGroup)
                    groupCount ++;
               }
        fillHandlesItem.setEnabled(containComplicatedFills);
        nodeHandlesItem.setEnabled(containsAnyShapes);
        boolean saveable = actionManager.isDirty();
        // Exposes the dirty state on the root pane as the "windowModified" client property.
        getRootPane().putClientProperty("windowModified", new Boolean(saveable)); // $NON-NLS-1$
        boolean isDocumentEmpty = visualRoot.getChildCount() == 0;
        boolean isDocumentWithoutCanvases = visualRoot.getCanvasCount() == 0;


        MiscAWT.setEnabled(fileMenu, actions.saveAnimation, saveable && !isDocumentEmpty);
        MiscAWT.setEnabled(fileMenu, actions.saveAnimationAs, !isDocumentEmpty);
       MiscAWT.setEnabled(fileMenu, actions.printMenu, !isDocumentWithoutCanvases);
       MiscAWT.setEnabled(fileMenu, actions.printStoryboardMenu, !isDocumentWithoutCanvases);
        MiscAWT.setEnabled(fileMenu, actions.saveAnimationAs, !isDocumentEmpty);
        toolbar.setEnabled(actions.saveAnimation, saveable && !isDocumentEmpty);
        MiscAWT.setEnabled(fileMenu, actions.makeAnimation, visualRoot.getCanvasCount() > 0);
        toolbar.setEnabled(actions.makeAnimation, visualRoot.getCanvasCount() > 0);
        
            MiscAWT.setEnabled(editMenu, actions.undo, actionManager.canUndo());
            MiscAWT.setEnabled(editMenu, actions.redo, actionManager.canRedo());
            toolbar.setEnabled(actions.undo, actionManager.canUndo());

        frameTree.updateCollapsibleCounts();
        // Expand and collapse apply only while the first tab, the frame tree, is selected.
        expandItem.setEnabled(leftTabs.getSelectedIndex() == 0 && frameTree.getExpandableNodeCount() > 0);
        collapseItem.setEnabled(leftTabs.getSelectedIndex() == 0 && frameTree.getCollapsibleNodeCount() > 0);

        boolean canvasVisible = vcp.getCanvas() != null;       
        // A transition canvas can be shown but not drawn on. The drawing tools need an editable
        // canvas, while audio recording, resize, new group and rulers only need a visible one.
        boolean canvasEditable = vcp.getCanvas() != null && !(vcp.getCanvas() instanceof TransitionCanvas);
        updateModeButtons();
        toolbar.setEnabled(actions.addShape, canvasEditable);
        toolbar.setEnabled(actions.arrowTool, canvasEditable);
        toolbar.setEnabled(actions.pencilTool, canvasEditable);
        toolbar.setEnabled(actions.penTool, canvasEditable);
        toolbar.setEnabled(actions.addText, canvasEditable);
        toolbar.setEnabled(actions.addAudioRecord, canvasVisible);



        boolean pasteEnabled;
        // While a canvas is showing, paste is always offered. Otherwise it is offered only if the
        // clipboard holds a PaintableVector.
        if(canvasVisible)
            pasteEnabled=true;
        else {
            Object clipboardObj = ClipboardManager.getClipboardContents(null);
            if(clipboardObj instanceof PaintableVector)
                 pasteEnabled=true;
            else
                pasteEnabled=false;
        }
        toolbar.setEnabled(actions.paste, pasteEnabled);
        MiscAWT.setEnabled(editMenu, actions.paste, pasteEnabled);

        MiscAWT.setEnabled(frameMenu, actions.addText, canvasEditable);
        MiscAWT.setEnabled(frameMenu, actions.addImage, canvasEditable);

        double duration = visualRoot.getDuration();
        // Rounds the duration to two decimals, half up, before printing it: 3.14159 gives 314.659,
        // truncated to 314, shown as " 3.14".
        String s = new StringBuffer(" ").append((float)((int)(100.0 * duration + 0.5))/100).toString(); // $NON-NLS-1$
        durationLabel.setText(new LocalizedString.Complex()
                .append(new LocalizedString.Basic("durationLabel1")) // $NON-NLS-1$
                .append(s)
                .append(new LocalizedString.Basic("durationLabel2"))); // $NON-NLS-1$
        durationLabel.setEnabled(duration > 0.);
        int width = visualRoot.getWidth();
        int height = visualRoot.getHeight();
        sizeLabel.setEnabled(duration > 0.);
        sizeLabel.setText(new LocalizedString.Basic("sizeLabelCombined", // $NON-NLS-1$
                 new String[] { new StringBuffer(String.valueOf(width)).toString(), new StringBuffer(String.valueOf(height)).toString()}));

        // Revert needs unsaved changes and a file to revert to.
        MiscAWT.setEnabled(fileMenu, actions.revertAnimation, actionManager.isDirty() && docEditor.getSavedFile() != null);
        toolbar.setEnabled(actions.resize,  canvasVisible);
        MiscAWT.setEnabled(frameMenu, actions.newGroup,  canvasVisible);
        showRulersItem.setEnabled(canvasVisible);

        // Select All is disabled only when there is nothing to undo and the document has no
        // children.
        if(!actionManager.canUndo() && visualRoot.getChildCount() == 0)
            MiscAWT.setEnabled(editMenu, actions.selectAll,  false);
        else
            MiscAWT.setEnabled(editMenu, actions.selectAll,  true);
        MiscAWT.setEnabled(editMenu, actions.unselect, selection.length > 0);

        // Onion skinning needs two canvases normally, but one in capture mode.
        int minCanvasCountForOS = 2;
        if(isCaptureMode())
            minCanvasCountForOS = 1;
        onionSkin.setEnabled(visualRoot.getCanvasCount() >= minCanvasCountForOS);

        if(selection.length > 0) {
            MiscAWT.setEnabled(editMenu, actions.copy,  true);
            toolbar.setEnabled(actions.copy,  true);

            MiscAWT.setEnabled(editMenu, actions.duplicate,  true);
            toolbar.setEnabled(actions.duplicate,  true);

            MiscAWT.setEnabled(editMenu, actions.cut,  !isAnythingLocked && isDeleteAllowed());
            toolbar.setEnabled(actions.cut,  !isAnythingLocked && isDeleteAllowed());

            MiscAWT.setEnabled(editMenu, actions.delete,  !isAnythingLocked && isDeleteAllowed());

        } else {
            MiscAWT.setEnabled(editMenu, actions.copy,  false);
            toolbar.setEnabled(actions.copy,  false);

            MiscAWT.setEnabled(editMenu, actions.cut,  false);
            toolbar.setEnabled(actions.cut,  false);

            MiscAWT.setEnabled(editMenu, actions.duplicate,  false);
            toolbar.setEnabled(actions.duplicate,  false);
            
            MiscAWT.setEnabled(editMenu, actions.delete,  false);
            }



              // Group and ungroup share one toolbar slot, and only one of the two buttons is
              // visible. canGroup is tested first, so it wins when both apply. When neither
              // applies, the group button shows disabled.
              if(frameTree.groupEditor.canGroup(selection)) {
                groupButton.setVisible(true);
                ungroupButton.setVisible(false);
                toolbar.setEnabled(actions.group, true);
              } else if(frameTree.groupEditor.canUngroup(selection)) {
                groupButton.setVisible(false);
                ungroupButton.setVisible(true);
                toolbar.setEnabled(actions.ungroup, true);
              } else {
                groupButton.setVisible(true);
                ungroupButton.setVisible(false);
                toolbar.setEnabled(actions.group, false);
              }

        Guides guides = null;
        if(vcp != null && vcp.getCanvas() != null)
            guides = vcp.getCanvas().getGuides();
        if(guides == null) {
            showGuidesItem.setEnabled(false);
            clearGuidesItem.setEnabled(false);
            snapGuidesItem.setEnabled(false);
            lockGuidesItem.setEnabled(false);
            cropToGuidesItem.setEnabled(false);
        } else {
            if(guides.areVisible()) {
                // Guides may be switched on, but with no guides and hidden rulers there is nothing
                // to act on, so every guide item is disabled.
                if(guides.getGuidesCount() == 0 && !vcp.areRulersVisible()) {
                    showGuidesItem.setEnabled(false);
                    clearGuidesItem.setEnabled(false);
                    snapGuidesItem.setEnabled(false);
                    lockGuidesItem.setEnabled(false);
                    cropToGuidesItem.setEnabled(false);
                } else {
                    showGuidesItem.setSelected(true);
                    snapGuidesItem.setSelected(guides.isGuideSnapOn());
                    showGuidesItem.setEnabled(true);
                    clearGuidesItem.setEnabled(guides.getGuidesCount() > 0);
                    lockGuidesItem.setEnabled(guides.getGuidesCount() > 0);
                    snapGuidesItem.setEnabled(guides.getGuidesCount() > 0);
                    // Cropping needs two guides in at least one direction to bound a region.
                    cropToGuidesItem.setEnabled(guides.getHorizontalGuideCount() >= 2 ||
                            guides.getVerticalGuideCount() >= 2);
                }
            } else {
                showGuidesItem.setSelected(false);
                snapGuidesItem.setSelected(false);
                lockGuidesItem.setEnabled(false);
                showGuidesItem.setEnabled(true);
                clearGuidesItem.setEnabled(false);
                snapGuidesItem.setEnabled(false);
                cropToGuidesItem.setEnabled(false);
            }

            // Zoom is updated only when the current canvas has guides.
            zoomMenu.setEnabled(vcp != null && vcp.getCanvas() != null);
        }

        VisualCanvas vc = vcp.getCanvas();

        controller.updateEnabledState();

       // Stepping is enabled only toward an existing neighbouring canvas.
       if(vc == null) {
            MiscAWT.setEnabled(frameMenu, actions.stepNext, false);
            MiscAWT.setEnabled(frameMenu, actions.stepPrev, false);
        } else {
            MiscAWT.setEnabled(frameMenu,actions.stepNext, vc.getNextCanvas() != null);
            MiscAWT.setEnabled(frameMenu,actions.stepPrev, vc.getPreviousCanvas() != null);
        }


        boolean textBoxFound = false;
        boolean multipleFramesSelected = false;

        Object []selected = getSelectionModel().getSelection();
        VisualCanvas fCanvas = null;

        // Finds the one canvas the selection belongs to, mapping components to their canvas. It
        // stops at the first second distinct canvas.
        for(int i = 0 ; i < selected.length; i++) {
            Object o =  selected[i] ;
              if(o instanceof VisualComponent)
                    o = ((VisualComponent)o).getCanvas();
 
              if(o instanceof VisualCanvas) {
                    if((fCanvas == null) || (fCanvas == o)) {
                        fCanvas = (VisualCanvas) o;
                    } else {
                        multipleFramesSelected = true;
                        break;
                    }
                }
        }


        if(fCanvas != null && !multipleFramesSelected ) {
            for(int childIndex = 0; childIndex < fCanvas.getChildCount(); childIndex++) {
                VisualMember m = (VisualMember) fCanvas.getChildAt(childIndex);
                // A scroll pane is looked through to its first child.
                if(m instanceof VisualScrollPane)
                    m = (VisualMember) ((VisualScrollPane)m).getChildAt(0);

                if(m instanceof VisualTextBox) {
                    textBoxFound = true;
                }
            }
         }

        // Chroma key is offered only when getFirstChromaKeyableMember(false) finds a member.
        chromaItem.setEnabled(getFirstChromaKeyableMember(false) != null);

        boolean show = false;
        // Select Similar appears only for a single selection. The label follows the type of the
        // lead node.
        if(selection.length == 1) {


            if (TextBubbleEditor.isTextOrTextBubble(lead) || lead instanceof VisualTextBox){
                show = true;
                selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " + Strings.Get("SELECT_ALL_TEXT"));
            } else if(lead instanceof VisualImage || lead instanceof VisualGroup) {
                show = true;
                selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " + Strings.Get("SELECT_ALL_GRAPHICS"));
            } else if(lead instanceof VisualShape) {
                show = true;
                selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " + Strings.Get("SELECT_ALL_SHAPES"));
            } else if(lead instanceof TransitionCanvas) {
                show = true;
                selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " + Strings.Get("SELECT_ALL_TRANSITIONS"));
            } else if(lead instanceof VisualCanvas) {
            	show = true;
            	selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " + Strings.Get("SELECT_ALL_FRAMES"));
            }
         } 
        selectSimilarItem.setVisible(show);
    }

    // Sets mode of operation:
    private void setMode(AbstractAction src) {
        // The scale, rotate and skew tools all run in NO_MODE and differ only in the transform
        // controls mode.
        vcp.setAction(src);
        if (src == actions.arrowTool){
            vcp.setMode(VisualCanvasPanel.NO_MODE);
        }else if (src == actions.scaleArrowTool) {
            vcp.setMode(VisualCanvasPanel.NO_MODE);
                setTransformControlsMode(VisualTransformControls.MODE_SCALING);
        } else if (src == actions.rotateArrowTool) {
            vcp.setMode(VisualCanvasPanel.NO_MODE);
                setTransformControlsMode(VisualTransformControls.MODE_ROTATING);
        } else if (src == actions.skewArrowTool) {
            vcp.setMode(VisualCanvasPanel.NO_MODE);
            setTransformControlsMode(VisualTransformControls.MODE_SHEARING);
        }
        else if (src == actions.pencilTool ){
            // The drawing tools make the current canvas the whole selection.
            vcp.setMode(VisualCanvasPanel.FREEHAND_MODE);
            selectionModel.setSelection(new DocumentNode[]{vcp.getCanvas()});
        } else if (src == actions.penTool) {
            vcp.setMode(VisualCanvasPanel.POLYGON_MODE);
            selectionModel.setSelection(new DocumentNode[]{vcp.getCanvas()});
        }else if(src == actions.addShape){
            vcp.setMode(VisualCanvasPanel.SHAPE_MODE);
            selectionModel.setSelection(new DocumentNode[]{vcp.getCanvas()});
            // With no shape chosen yet, shape mode starts with the first global shape.
            if(vcp.getShape() == null) {
                vcp.setShapeMode(CoolShapes.global.getVisualMembers()[0]);
            }

        }
        // Keeps the toolbar toggles in step with the new mode.
        updateModeButtons() ;
    }

    /**
     *  Puts the selected editor's transform controls into the given mode.
     */
     private void setTransformControlsMode(int mode) {
        DocumentEditor docEditor =  docManager.getSelectedDocumentEditor();
        if(docEditor != null) {
            VisualTransformControls vtc =(VisualTransformControls) 
                docEditor.get("visualTransformControls", null);
                if(vtc != null)  {
                    // Repaints only when vtc.setMode returns true.
                    if(vtc.setMode(mode)) {
                    vcp.repaint();
                    }
                }
        }
    }

    final int getTransformControlsMode() {
        DocumentEditor docEditor =  docManager.getSelectedDocumentEditor();
        if(docEditor != null) {
            VisualTransformControls vtc =(VisualTransformControls)
                docEditor.get("visualTransformControls", null);
                if(vtc != null)  
                    return  vtc.getMode();
         }
        // -1 means there is no selected editor or it has no transform controls.
        return -1;
    }

    public void updateModeButtons() {

        // At most one of these toggles is selected, matching the panel mode.
        arrowToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.NO_MODE);
        addShapeButton.setSelected(vcp.getMode() == VisualCanvasPanel.SHAPE_MODE);
        pencilToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE);
        penToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.POLYGON_MODE);

    }

    /**
     * The comparator is created on first use. A null selection yields null.
     */
    private DocumentNode[] getSortedSelection() {

            if(selectionComparator == null)
                selectionComparator = new SelectionComparator();
            DocumentNode[] nodes = selectionModel.getSelection();
            if(nodes == null)
                return null;
            List selectionList = Arrays.asList(nodes);
            // Arrays.asList is a view over nodes, so this sort reorders the array returned by
            // getSelection.
            Collections.sort(selectionList, selectionComparator);
            nodes = DocumentNodeUtils.toDocumentNodeArray(selectionList);


         return nodes;
    }

    /**
     * Key deletes through this overload never remove the lone current canvas.
     */
    protected void deleteSelection(boolean fromKey) {
        deleteSelection(fromKey, false);
    }

    /**
     * Refuses deletion when the only selected node is the document's sole child and it is a
     * canvas, so the last frame cannot be removed.
     */
    protected boolean isDeleteAllowed() {
        final DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        DocumentNode[] selected = docEditor.getSelectionModel().getSelection();
        if(selected.length == 1 && visualRoot.getChildCount() == 1 &&
          selected[0] == visualRoot.getChildAt(0) && selected[0] instanceof VisualCanvas)
                return false;

        return true;

    }

    protected void deleteSelection(boolean fromKey, boolean canDeleteFrame) {
        final DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        DocumentNode[] selected = docEditor.getSelectionModel().getSelection();

        if(!isDeleteAllowed())
            return ;

        if(selected.length == 0)
            return ;

        // A delete key press with the current canvas alone selected is ignored unless
        // canDeleteFrame is set.
        if(selected.length == 1 && selected[0] == getCanvas() && fromKey && !canDeleteFrame)
            return ;

        // The row above the lead row is taken before deleting, because deletion changes the tree
        // rows. It stays -1 unless a canvas is selected.
        int row = -1;
        for ( int i = 0; i < selected.length; i++ ) {
            if(selected[i] instanceof VisualCanvas) {
                row = frameTree.getLeadSelectionRow() - 1;
            }
        }
        super.deleteSelection(false);
        // The row is at or past the last row after deletion and more than one row remains. Walk
        // upward and select the first row whose node is not already selected.
        if(row >= ( frameTree.getRowCount() - 1) && frameTree.getRowCount() > 1) {
            TreePath path = null;
            while(row >= 0) {
                path = frameTree.getPathForRow(row);
                if(path != null) {
                    DocumentNode node =
                        ((DocumentNode.TreeNodeView)path.getLastPathComponent()).getDocumentNode();
                    DocumentNode[] array = new DocumentNode[1];
                    array[0] = node;
                    if(!selectionModel.contains(node)) {
                        selectionModel.setSelection(array);
                        break;
                    }
                }
                row--;
            }
        }
    }

}
