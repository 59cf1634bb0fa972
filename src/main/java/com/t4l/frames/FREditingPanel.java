/*
 * Builds the side panel of editors for the animation window and drops some panel refreshes while
 * the window is capturing. initEditors builds the editor list once from the window's selection
 * model and document manager. Text editing and appearance editors are each grouped into compound
 * editors. The camera mode editor is added only on Windows or Linux, or when QuickTime for Java
 * works. The canvas duration editor is kept in a field so package code can reach it later.
 */
package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.OrderEditor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.editor.VisualTextBoxEditor;
import com.t4l.editor.gui.BasicFlipRotateGrowEditor;
import com.t4l.frames.editor.CanvasAnimationEditor;
import com.t4l.frames.editor.FRAudioEntryEditor;
import com.t4l.frames.editor.FRAudioMultipleEditor;
import com.t4l.frames.editor.FRCameraModeEditor;
import com.t4l.frames.editor.FRCanvasApplyToAllEditor;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.frames.editor.FRCanvasGroupPreview;
import com.t4l.frames.editor.FRContextualEditMenuEditor;
import com.t4l.frames.editor.FRContextualSelectMenuEditor;
import com.t4l.frames.editor.FRCropImageEditor;
import com.t4l.frames.editor.FRExportVisualMemberEditor;
import com.t4l.frames.editor.FRFlipEditor;
import com.t4l.frames.editor.FRFontEditor;
import com.t4l.frames.editor.FRLockEditor;
import com.t4l.frames.editor.FRMultiFilterEditor;
import com.t4l.frames.editor.FRRotatableEditor;
import com.t4l.frames.editor.FRShadowEditor;
import com.t4l.frames.editor.FRShapeHandleEditor;
import com.t4l.frames.editor.FRShapesGradientFillEditor;
import com.t4l.frames.editor.FRStrokeEditor;
import com.t4l.frames.editor.FRTextStyleEditor;
import com.t4l.frames.editor.FramesGradientFillEditor;
import com.t4l.frames.editor.FramesGroupingEditor;
import com.t4l.frames.editor.FramesTextBubbleEditor;
import com.t4l.frames.editor.FramesTextFillEditor;
import com.t4l.frames.editor.FramesTransitionEditor;
import com.t4l.frames.editor.ObjectAnimationEditor;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.DisplaysPanels;

import java.awt.Insets;
import java.util.Vector;

public class FREditingPanel extends EditingPanel implements DisplaysPanels {
    FRWindow frame;
    /**
     * Set by initEditors; null until the editors have been built.
     */
    CompoundObjectEditor textBoxEditor;
    FRCanvasDurationEditor canvasDurationEditor;

    public FREditingPanel(FRWindow frame) {
        super(frame);
        this.frame = frame;
    }


    /**
     * Zero insets leave no gap around the separators between editors.
     */
    public Insets getSeparatorInsets() {
        return new Insets(0, 0, 0, 0);
    }

    public Editor[] initEditors(ApplicationFrame applicationFrame) {
        // The cast assumes the panel always belongs to an FRWindow, since the window-specific
        // editors need one.
        FRWindow frWindow = (FRWindow) applicationFrame;
        SelectionModel selectionModel = applicationFrame.getSelectionModel();
        DocumentManager documentManager = applicationFrame.getDocumentManager();
        Editor lockEditor = new FRLockEditor(frWindow, this);
        textBoxEditor = new CompoundObjectEditor(new FRFontEditor(frWindow),
                new FramesTextFillEditor(frWindow),
                new FRTextStyleEditor(frWindow),
                new VisualTextBoxEditor(frWindow));
        // The third argument, null, leaves that part of the flip/rotate/grow editor empty; only
        // flip and rotate are supplied.
        CompoundObjectEditor transformEditor = new BasicFlipRotateGrowEditor(
                new FRFlipEditor(frWindow),
                new FRRotatableEditor(frWindow),
                null);
        CompoundObjectEditor appearanceEditor = new CompoundObjectEditor(
                new Editor[]{
                        new FramesGradientFillEditor(frWindow, this),
                        new FRMultiFilterEditor(frWindow, this),
                        new FramesTextBubbleEditor(frWindow, this),
                        new FRShadowEditor(frWindow, this),
                        new FRCanvasApplyToAllEditor(frWindow),
                        new FRCropImageEditor(frWindow)
                });

        Vector objectEditors = new Vector();
        objectEditors.add(new FRContextualEditMenuEditor(frWindow));
        objectEditors.add(textBoxEditor);
        objectEditors.add(new SpellCheckEditor(selectionModel, documentManager, false, false));
        objectEditors.add(lockEditor);
        objectEditors.add(new OrderEditor(frWindow));
        objectEditors.add(new FRContextualSelectMenuEditor(frWindow));
        objectEditors.add(new FRStrokeEditor(frWindow, this));
        objectEditors.add(new FRShapesGradientFillEditor(frWindow, this));
        objectEditors.add(appearanceEditor);
        objectEditors.add(transformEditor);
        objectEditors.add(new FRAudioEntryEditor(frWindow));
        objectEditors.add(new FRAudioMultipleEditor(frWindow));
        // The camera mode editor needs a capture route: Windows, Linux, or a working QuickTime for
        // Java.
        if (OSTricks.usingWindows || QTMiddleMan.isQTJavaWorking() || OSTricks.usingLinux) {
            objectEditors.add(new FRCameraModeEditor(frWindow));
        }

        objectEditors.add(new FRShapeHandleEditor(frWindow));
        objectEditors.add(new FRCanvasGroupPreview(frWindow));
        objectEditors.add(new AlignmentEditor(selectionModel, documentManager));
        objectEditors.add(new ObjectAnimationEditor(frWindow, this));
        objectEditors.add(new CanvasAnimationEditor(frWindow, this));
        objectEditors.add(new FramesGroupingEditor(frWindow));
        objectEditors.add(new FramesTransitionEditor(frWindow));
        // Kept in a field as well as added to the list, so getCanvasDurationEditor can return this
        // same instance.
        canvasDurationEditor = new FRCanvasDurationEditor(frWindow);
        objectEditors.add(canvasDurationEditor);
        objectEditors.add(new FRExportVisualMemberEditor(selectionModel, documentManager,
                "menuExportMemberSnippet")); //$NON-NLS-1$

        // The returned array keeps the order in which the editors were added above.
        Editor[] editors = (Editor[]) objectEditors
                .toArray(new Editor[objectEditors.size()]);
        return editors;
    }

    public int getMaximumWidth() {
        return 230;
    }


    /**
     * In capture mode, a cleared selection does not refresh the editors; otherwise the superclass
     * decides.
     */
    protected boolean shouldUpdateForNoSelection() {
        if(((FRWindow) appFrame).isCaptureMode())
            return false;
        else
            return super.shouldUpdateForNoSelection();
    }
    
    /**
     * In capture mode, the editors are not refreshed during playback either; otherwise the
     * superclass decides.
     */
    protected boolean shouldUpdateForPlayback() {
        if(((FRWindow)appFrame).isCaptureMode())
            return false;
        else
            return super.shouldUpdateForPlayback();
    }

    protected FRCanvasDurationEditor getCanvasDurationEditor() {
        return canvasDurationEditor;
    }
}
