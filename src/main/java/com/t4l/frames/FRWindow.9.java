package com.t4l.frames;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.editor.FRChromakeyDialog;
import com.t4l.frames.preferences.FramePreference;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.DrawingShapePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.SoundAndVideoPreference;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;

public class FRWindow extends ApplicationFrame implements PreferenceHandler {
    FRSelectionModel selectionModel;
    FRDocumentEditor docEditor;
    FRPreview vcp;
    public VisualCanvasGroup visualRoot;
    DefaultTreeModel treeModel;
    FRFrameTree frameTree;
    FRStoryboard storyboard;
    public FRController controller;
    FRLibraryPanel library;
    public FRTimeline timeline;
    Object lastMainComponentWithFocus;
    public LocalizedCheckBoxMenuItem showRulersItem;
    public LocalizedCheckBoxMenuItem showGuidesItem;
    LocalizedCheckBoxMenuItem snapGuidesItem;
    LocalizedCheckBoxMenuItem lockGuidesItem;
    LocalizedMenuItem clearGuidesItem;

    /**
     * Frames, frame groups and audio entries in the selection are cloned and added; a selection
     * containing none of them falls back to the inherited duplication. Mixed selections add both
     * kinds.
     */
    protected boolean duplicateSelection(boolean offset) {
        Object[] obj = getSortedSelection();
        Vector clones = null;
        Vector audio = null;

        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualCanvas) {
                if (clones == null) clones = new Vector();
                clones.add(((VisualCanvas) obj[i]).cloneNode());
            } else if (obj[i] instanceof VisualCanvasGroup) {
                if (clones == null) clones = new Vector();
                clones.add(((VisualCanvasGroup) obj[i]).cloneNode());
            } else if (obj[i] instanceof AudioEntry) {
                if (audio == null) audio = new Vector();
                audio.add(((AudioEntry) obj[i]).cloneNode());
            }
        }

        if (clones == null && audio == null) {
            return super.duplicateSelection(offset);
        }

        if (clones != null) {
            addFramesOrGroups((DocumentNode[]) clones.toArray(new DocumentNode[clones.size()]), 2);
        }

        if (audio != null) {
            addAudioEntries((AudioEntry[]) audio.toArray(new AudioEntry[audio.size()]));
        }

        return true;
    }

    public void selectAll() {
        // Focus held now is tried first, then the main component that last had focus, so the
        // command still reaches the right view after a menu has taken focus.
        if (storyboard.hasFocus() || lastMainComponentWithFocus == storyboard.list) {
            storyboard.selectAll();
        } else if (frameTree.hasFocus() || lastMainComponentWithFocus == frameTree) {
            frameTree.selectAll();
        } else if (timeline.hasFocus() || lastMainComponentWithFocus == timeline) {
            timeline.selectAll();
        } else super.selectAll();
    }

    public DefaultTreeModel getTreeModel() {
        return treeModel;
    }

    public JMenuItem[][] getRulerContextualMenuItems() {
        return new JMenuItem[][]{
            {showRulersItem,},
            {showGuidesItem, snapGuidesItem, lockGuidesItem, clearGuidesItem}
        };
    }

    public void setProjectChromakey() {
        Chromakey chromakeyFilter = new Chromakey();
        chromakeyFilter.setChromaKeying(false);
        chromakeyFilter.setGlobalKey(PreferenceManager.roaming.getBoolean("filter.chromakey.global", true));
        chromakeyFilter.setChromaKeyColor(PreferenceManager.roaming.getColor("filter.chromakey.color", Color.green));
        chromakeyFilter.setChromaRange(PreferenceManager.roaming.getFloat("filter.chromakey.tolerance", -0.5f));

        DocumentNode realRoot = visualRoot.getDocument().getRoot();
        Object globalFilter = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
        // A chroma key already stored on the document replaces the one built from preferences, so
        // the dialog always edits the document's current settings when there are any.
        if (globalFilter != null && globalFilter instanceof Chromakey) chromakeyFilter = (Chromakey) globalFilter;

        VisualMember chromaMember = getFirstChromaKeyableMember(true);
        if (chromaMember == null) {
            throw new NullPointerException("Sorry, Chroma Key filter requires at least one valid image to complete.");
        }

        BufferedImage image = null;
        boolean cached = false;
        if (chromaMember instanceof VisualImage) {
            cached = chromaMember.isCached();
            image = ((VisualImage) chromaMember).getBufferedImage();
        } else if (chromaMember instanceof VisualGroup) {
            VisualGroup vg = (VisualGroup) chromaMember;
            cached = chromaMember.isCached();
            ImageFilter[] filters = vg.getImageFilter();
            // The group is rendered with its image filters removed and marked dirty, so the dialog
            // previews the unfiltered picture; the filters are put back right after painting.
            vg.setImageFilter(null);
            vg.setDirty(true);
            image = MiscAWT.paint(new Object[]{vg}, null, false, false, true);
            vg.setImageFilter(filters);
        }

        if (image == null) {
            throw new NullPointerException("Sorry, Chroma Key filter requires at least one valid image to complete.");
        }

        // The untouched copy lets the result be compared after the dialog, so preferences and the
        // undoable action are only written when something changed.
        Chromakey originalFilter = null;
        try {
            originalFilter = (Chromakey) chromakeyFilter.clone();
        } catch (CloneNotSupportedException e) {
        }

        int dialogResult = FRChromakeyDialog.showDialog(this, image, chromakeyFilter);
        // The caching state read before painting is restored once the dialog has closed.
        if (cached) chromaMember.cache();

        if ((dialogResult == 1) && (!chromakeyFilter.equals(originalFilter))) {
            PreferenceManager.roaming.setBoolean("filter.chromakey.global", chromakeyFilter.isGlobalKey());
            PreferenceManager.roaming.setColor("filter.chromakey.color", chromakeyFilter.getChromaKeyColor());
            PreferenceManager.roaming.setFloat("filter.chromakey.tolerance", chromakeyFilter.getChromaRange());

            try {
                SetImageFilterAction action;

                // A global key is applied to the document root; otherwise it is applied only to
                // the member that was previewed.
                if (chromakeyFilter.isGlobalKey()) {
                    action = new SetImageFilterAction(docEditor, new DocumentNode[]{realRoot}, chromakeyFilter, true, false);
                } else {
                    action = new SetImageFilterAction(docEditor, new DocumentNode[]{chromaMember}, chromakeyFilter, false, false);
                }

                docEditor.getActionManager().perform(action);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Search order: the leading selection, then the rest of the selection, then the canvas shown
     * in the preview, then every canvas in order. Only direct children of a canvas are checked,
     * and the first image or group found wins. With checkSelection false, only the canvas scan
     * runs.
     */
    private VisualMember getFirstChromaKeyableMember(boolean checkSelection) {
        if (checkSelection) {
            Object sel = selectionModel.getLeadingSelection();
            if (sel != null) {
                if (sel instanceof VisualImage) return (VisualImage) sel;
                else if (sel instanceof VisualGroup) return (VisualGroup) sel;
            }

            Object[] selected = selectionModel.getSelection();
            for (int i = 0; i < selected.length; i++) {
                sel = selected[i];
                if (sel != null) {
                    if (sel instanceof VisualImage) return (VisualImage) sel;
                    else if (sel instanceof VisualGroup) return (VisualGroup) sel;
                }

            }

            VisualCanvas vc = vcp.getCanvas();
            int count = vc.getChildCount();
            DocumentNode node;
            for (int i = 0; i < count; i++) {
                node = vc.getChildAt(i);
                if (node instanceof VisualImage) return (VisualImage) node;
                else if (node instanceof VisualGroup) return (VisualGroup) node;
            }
        }

        Iterator iter = visualRoot.getCanvasIterator();
        while (iter.hasNext()) {
            VisualCanvas vc = (VisualCanvas) iter.next();
            int count = vc.getChildCount();
            DocumentNode node;
            for (int i = 0; i < count; i++) {
                node = vc.getChildAt(i);
                if (node instanceof VisualImage) return (VisualImage) node;
                else if (node instanceof VisualGroup) return (VisualGroup) node;
            }
        }

        return null;
    }

    /**
     * My Documents, Photos and, on Mac, My Pictures start hidden; every other source starts shown.
     */
    public boolean getMediaLibraryDefaultState(String key) {
        if (key.equals(LibraryPanel.KEY_MYDOCUMENTS)) return false;
        else if (OSTricks.usingMac && key.equals(LibraryPanel.KEY_MYPICTURES)) return false;
        else if (key.equals(LibraryPanel.KEY_PHOTOS)) return false;
        else return true;
    }

    /**
     * The list order is the order sources are offered. The iTunes source is left out on Linux and
     * iPhoto is offered only on Mac.
     */
    public String[] getMediaLibraryKeys() {
        ArrayList keys = new ArrayList();
        keys.add(LibraryPanel.KEY_MYDOCUMENTS);
        keys.add(LibraryPanel.KEY_MYPICTURES);
        keys.add(LibraryPanel.KEY_MYMUSIC);
        keys.add(LibraryPanel.KEY_CAMERA);
        keys.add(LibraryPanel.KEY_CLIPART);
        keys.add(LibraryPanel.KEY_PHOTOS);
        keys.add(LibraryPanel.KEY_SOUNDS);
        if (!OSTricks.usingLinux) keys.add(LibraryPanel.KEY_ITUNES);
        keys.add(LibraryPanel.KEY_TUTORIALS);
        keys.add(LibraryPanel.KEY_PICS4LEARNING);
        keys.add(LibraryPanel.KEY_DVCAMERA);
        keys.add(LibraryPanel.KEY_MEDIASERVER);
        if (OSTricks.usingMac) keys.add(LibraryPanel.KEY_IPHOTO);
        return (String[]) keys.toArray(new String[keys.size()]);
    }

    /**
     * Frames match all other non-transition frames and transitions match all transitions; members
     * match across every frame, transitions included. Text matches any text or text bubble, images
     * and groups match each other except text bubbles, and anything else matches its exact class.
     */
    protected void selectSimilar() {
        DocumentNode cur = getSelectionModel().getLeadingSelection();
        boolean isText = TextBubbleEditor.isTextOrTextBubble(cur);
        boolean isImageOrGroup = !isText && (cur instanceof VisualImage || cur instanceof VisualGroup);
        boolean isTransition = cur instanceof TransitionCanvas;
        boolean isCanvas = !isTransition && cur instanceof VisualCanvas;
        VisualCanvasPanel vcp = getVisualCanvasPanel();

        Vector list = new Vector();
        VisualCanvas[] canvii = visualRoot.getCanvases();
        VisualCanvas canvas;
        for (int i = 0; i < canvii.length; i++) {
            canvas = canvii[i];

            if (isTransition && canvas instanceof TransitionCanvas) {
                list.add(canvas);
            } else if (isCanvas && !(canvas instanceof TransitionCanvas)) {
                list.add(canvas);
            } else {
                for (int a = 0; a < canvas.getChildCount(); a++) {
                    DocumentNode c = canvas.getChildAt(a);
                    if (isText && TextBubbleEditor.isTextOrTextBubble(c)) {
                        list.add(c);
                    } else if (c.getClass().equals(cur.getClass())) {
                        list.add(c);
                    } else if (isImageOrGroup && (c instanceof VisualImage || c instanceof VisualGroup) && !TextBubbleEditor.isTextBubble(c)) {
                        list.add(c);
                    }
                }
            }
        }

        getSelectionModel().setSelection(DocumentNodeUtils.toDocumentNodeArray(list));
        // Focus goes to the canvas so that keyboard commands act on the new selection.
        vcp.getContentPanel().requestFocus();
    }

    protected Collection getDefinedPreferences() {
        Vector prefs = ApplicationFrame.makeGeneralPrefs(this);

        // The print handling preference is removed from the general set before the movie, frame,
        // drawing and sound preferences are added.
        CollectionUtils.filter(prefs, new NotPredicate(new InstanceofPredicate(PrintHandlingPreference.class)));

        prefs.add(new MoviePreference());
        prefs.add(new FramePreference());
        prefs.add(new DrawingShapePreference());
        prefs.add(new SoundAndVideoPreference());

        return prefs;
    }

    protected void handlePreferencesUpdate() {
        if (library != null) {
            Runnable updater = new Runnable() {
                public void run() {
                    library.update();
                }
            };
            // The library is refreshed on the event dispatch thread because it is a Swing
            // component.
            MiscAWT.runInEventDispatchThread(false, updater);
        }
    }

    public void addTransition(Transition transition, TransitionOption option) {
        VisualCanvas oldCanvas = getCanvas();
        if (oldCanvas == null) {
            return;
        }

        // The transition takes the size of the current frame.
        VisualCanvas newCanvas = new TransitionCanvas(transition, option, oldCanvas.getWidth(), oldCanvas.getHeight());
        VisualCanvas toRemove = null;

        // If the current frame is a transition, or the frame after it is one, that transition is
        // removed in the same action, so the new transition replaces it instead of sitting beside
        // it and undo restores both at once.
        if (oldCanvas instanceof TransitionCanvas) {
            toRemove = oldCanvas;
        } else if (oldCanvas.getNextCanvas() instanceof TransitionCanvas) {
            toRemove = oldCanvas.getNextCanvas();
        }

        try {
            Action add = new AddAction(getDocumentEditor(), TreePosition.forSibling(oldCanvas), new DocumentNode[]{newCanvas}, false, 0);
            if (toRemove != null) {
                RemoveAction remove = new RemoveAction(getDocumentEditor(), new DocumentNode[]{toRemove});
                add = new CombinedAction(add, remove);
                add.setSelectionAfterAction(new DocumentNode[]{newCanvas});
            }

            getActionManager().perform(add);
            showEditingPanel();
        } catch (Exception e) {
            ErrorManager.println(e);
        }
    }

    /**
     * Applies stroke, fill, etc. to a newly added object, if necessary. Object
     * types that remember strokes and fills need to do so, while, say, photos
     * don't.
     */
    public Object assignRecordedAttributes(Object obj) {
        if (obj == null) {
            return null;
        } else if ((obj instanceof VisualMember) && (((VisualMember) obj).getValue("library member") != null)) {
            return obj;
        } else if ((obj instanceof VisualCanvas) || (obj instanceof VisualCanvasGroup)) {
            return obj;
        } else {
            DocumentEditor docEditor = getDocumentEditor();
            // Text pasted from styled text, and nodes flagged not to be reassigned, keep their own
            // stroke and fill.
            boolean shouldIgnore = (obj instanceof VisualTextBox && ((VisualTextBox) obj).getTransientValue("pasted from attributed string") != null);
            shouldIgnore = shouldIgnore || (obj instanceof DocumentNode && ((DocumentNode) obj).getTransientValue("should not reassign") != null);
            boolean isFreeHandSketch = (obj instanceof VisualShape && ((VisualShape) obj).getVectorizer() instanceof SimpleVectorizer);
            boolean isPolygon = (obj instanceof VisualShape && ((VisualShape) obj).getVectorizer() instanceof PolygonVectorizer);

            if (isFreeHandSketch) {
                return obj;
            }

            Object src = null;
            if (obj instanceof DocumentNode) src = ((DocumentNode) obj).getTransientValue("source");
            if (src instanceof File) {
                File file = (File) src;
                if (Tech4Learning.getGraphicFileFilter().accept(file.getParentFile(), file.getName())) {
                    return obj;
                }
            }

            // This cast requires obj to be a DocumentNode; anything else reaching this point
            // throws. The flag is set only once and is set even when stroke and fill are skipped
            // below.
            if (((DocumentNode) obj).getTransientValue("adjusted yet") == null) {
                ((DocumentNode) obj).setTransientValue("adjusted yet", Boolean.TRUE);
            }

            if ((obj instanceof HasStroke) && !shouldIgnore) {
                StrokeEditor.assignRecordedStroke((HasStroke) obj, docEditor, vcp.getMode());
            }

            if ((obj instanceof HasOptionalFill) && !shouldIgnore) {
                FillableEditor.assignRecordedFill((HasOptionalFill) obj, docEditor, vcp.getMode());
            }

            return obj;
        }
    }

    /**
     * Not all types of visual members are supported. This method checks
     * whether the given member is supported or not.
     */
    public boolean isMemberSupported(VisualMember m) {
        // Netcasts and tables are not supported.
        if (m instanceof VisualNetcast || m instanceof VisualTable) {
            return false;
        }

        // Groups that cannot be ungrouped are rejected when their complexity score exceeds 40.
        if (m instanceof VisualGroup && !((VisualGroup) m).isUngroupable()) {
            int c = evaluateComplexity(m);
            if (c > 40) {
                if (Debugger.isDebugging()) System.out.println("Evaluated a complex group: " + m + " score: " + c);
                return false;
            }
        }

        return true;
    }

    /**
     * Scores how complex a node is: one point per descendant, plus extra
     * points for active shadows and text boxes.
     */
    private int evaluateComplexity(DocumentNode n) {
        int total = n.getChildCount();

        DocumentNode child;
        for (int i = 0; i < n.getChildCount(); i++) {
            child = n.getChildAt(i);
            total += evaluateComplexity(child);

            if (child instanceof VisualMember) {
                if (((VisualMember) child).isShadowActive()) {
                    total += 2;
                }
                if (child instanceof VisualTextBox) {
                    total += 1;
                }
            }
        }

        return total;
    }

    final void recordAudio() {
        // Checked before recording starts. A null result means nothing was recorded and nothing is
        // added.
        checkSpaceForNewAudio(true);
        AudioEntry recorded = AudioUtilities.record(this);
        if (recorded != null) {
            String quality = PreferenceManager.roaming.getString("sound.recording", AudioUtilities.VALUE_QUALITY_LOW);
            try {
                // Resampling works on the recorded entry; a new entry is then built from its start
                // time, file, name and duration. If resampling fails the error is logged and no
                // audio is added.
                AudioUtilities.resampleAudioEntry(recorded, quality);
                AudioEntry resampled = new AudioEntry(recorded.getStartTime(), recorded.getFile(), recorded.getName(), recorded.getDuration());
                addAudioEntry(resampled, null);
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
    }

    /**
     * Returns true only when playback was running and has been stopped.
     */
    final boolean stopPlayback() {
        if (controller.isPlaying()) {
            controller.stop();
            return true;
        }

        return false;
    }

    public void syncPlaybackToTimeline(double time) {
        VisualCanvas vc = visualRoot.getCanvasAtTime(time);
        if (vc == null) {
            // A time past the end shows the last frame; any other time with no frame, including
            // negative ones, shows the first frame from its start. With no frames at all, null is
            // passed with 0 percent.
            if (time > 0) {
                vc = visualRoot.getLastCanvas();
            } else {
                vc = visualRoot.getFirstCanvas();
                time = 0.0;
            }
        }

        float percent = 0.0f;
        if (vc != null) {
            // The percent is taken from the time inside the frame: a frame starting at 4.0 with
            // time 5.5 gives a canvas time of 1.5.
            double canvasTime = time - visualRoot.getStartTimeOfCanvas(vc);
            percent = vc.getPercentForTime(canvasTime);
        }

        vcp.setPlaybackCanvas(vc, percent);
    }

    class AddActionListener implements ActionListener {
        ApplicationFrame frame;

        public AddActionListener(ApplicationFrame frame) {
            this.frame = frame;
        }

        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();

            if (src instanceof AddAction) {
                AddAction action = (AddAction) src;

                if (action.getType() == 0) {
                    Object[] obj = action.getChangedObjects();
                    for (int a = 0; a < obj.length; a++) {
                        assignRecordedAttributes(obj[a]);
                    }

                    // Recorded attributes are applied to every added object; the editing panel is
                    // not refreshed while drawing freehand.
                    if (getVisualCanvasPanel().getMode() != VisualCanvasPanel.FREEHAND_MODE) {
                        getEditingPanel().updateEverything();
                    }
                }

                if (action.getState() == 3) {
                    VisualCanvasPanel vcp = getVisualCanvasPanel();
                    if (vcp != null) vcp.getContentPanel().repaint();
                }
            }
        }
    }


}
