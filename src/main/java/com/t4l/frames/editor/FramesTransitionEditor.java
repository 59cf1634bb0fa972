/*
 * Lets the user choose a transition, a transition option and a background fill for the selected
 * TransitionCanvas nodes, then writes those choices back through an undoable action. When the
 * editor is refreshed, loadTransitions fills the list from the transition library, and
 * loadSettings copies the first selected canvas into the widgets. User changes to any widget reach
 * the listeners built in SimplePanel, which call updateOptions and applyTransition. The shared
 * adjusting counter silences those listeners while the code moves widgets itself. A nested
 * TransitionAnimation maps frames onto the two halves of a canvas sequence's total duration.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.awt.MiscAWT;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.frames.FramesTransitionLibraryObject;
import com.t4l.frames.preferences.FramePreference;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ColorWell;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.TooltippedJList;
import com.t4l.swing.library.ResourceObject;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionAnimation;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang.ObjectUtils;

/**
 * Edits the transition of the selected transition canvases
 */
public class FramesTransitionEditor extends Editor
{
    /**
     * Supplies the selection model, the capture-mode flag, the document editor and the action
     * manager used below.
     */
    FRWindow w;

    /**
     * Field initializers run after super() and before the rest of this body, so the widgets
     * already exist when SimplePanel lays them out and calls loadTransitions.
     */
    public FramesTransitionEditor(FRWindow w)
    {
        super(w.getSelectionModel());

        this.w = w;
        TransitionManager.initialize();

        simplePanel = new SimplePanel(this);
    }

    public boolean acceptsObject(DocumentNode obj)
    {
        return obj instanceof TransitionCanvas;
    }

    /**
     * Always hidden in capture mode; otherwise the decision is delegated to acceptsAllInSelection.
     */
    public boolean shouldShow()
    {
        if (w.isCaptureMode())
            return false;
        return acceptsAllInSelection(true);
    }

    public JPanel getPanel()
    {
        return simplePanel;
    }

    /**
     * Each refresh re-reads the widgets from the first selected canvas; the list contents are
     * kept.
     */
    public void updatePanel()
    {
        loadSettings();
    }

    public boolean getEditingPanelVerticalFill()
    {
        return true;
    }

    public double getEditingPanelVerticalWeight()
    {
        return 3.0d;
    }

    /**
     * loadTransitions resets the selection to index 0, so loadSettings must run after it to put
     * the canvas's own transition back in view.
     */
    public void updateEditorLocale(Locale l)
    {
        loadTransitions();
        loadSettings();
    }

    /**
     * Holds ResourceLabel entries whose objects are FramesTransitionLibraryObject.TransitionObject
     * instances; loadSettings and getTransitionLibraryObject cast to that type.
     */
    JList transitions = new TooltippedJList();
    DefaultListModel model;
    ResourceLabelListCellRenderer resourceLabelListCellRenderer;
    /**
     * Holds the current transition's TransitionOption values, or the single
     * DefaultTransitions.NoOption placeholder while disabled.
     */
    LocalizedComboBox options = new LocalizedComboBox();
    LocalizedLabel transitionsLabel = new LocalizedLabel("TransitionsLabel");
    LocalizedLabel optionsLabel = new LocalizedLabel("TransitionsOptionsLabel");
    LocalizedLabel previewLabel = new LocalizedLabel("TransitionsPreviewLabel");
    /**
     * Toggles whether the background fill is active on the canvases; the color well beside it
     * supplies the color.
     */
    LocalizedCheckBox backgroundButton =
        new LocalizedCheckBox("TransitionsBackgroundButton");
    ColorWell background = new ColorWell(Color.black);
    Insets normalInsets = new Insets(3, 3, 3, 3),
        indentInsets = new Insets(3, 10, 3, 3);

    SimplePanel simplePanel;

    /**
     * Builds the editor's grid layout: a full-width list, an options row and a background row, and
     * wires every widget to the owning editor.
     */
    public static class SimplePanel extends JPanel
    {
        final FramesTransitionEditor owner;

        public SimplePanel(final FramesTransitionEditor editor)
        {
            super(new GridBagLayout());

            owner = editor;

            GridBagConstraints c = new GridBagConstraints();
            // The normal insets with 4 extra pixels on top, giving top 7, left 3, bottom 3, right
            // 3.
            Insets leftInsets = new Insets(editor.normalInsets.top + 4,
                editor.normalInsets.left, editor.normalInsets.bottom, editor.normalInsets.right);
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.gridwidth = 1; // One column wide
            c.weighty = 0;
            c.insets = editor.normalInsets;

            // Init transitions/animation list
            JScrollPane scrollPane = new JScrollPane(editor.transitions);
            editor.transitions.setVisibleRowCount(5);
            editor.transitions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            editor.transitions.setBackground(Color.white);
            editor.transitions.setOpaque(true);
            editor.resourceLabelListCellRenderer = new ResourceLabelListCellRenderer.Columns(
                2);
            editor.resourceLabelListCellRenderer.setPaintDecorations(false);
            editor.transitions.setCellRenderer(editor.resourceLabelListCellRenderer);
            // This -1 is the row count that takes effect; combined with HORIZONTAL_WRAP, it lets
            // the list wrap entries across as many rows as the width allows.
            editor.transitions.setVisibleRowCount(-1);
            editor.transitions.setValueIsAdjusting(true);
            editor.transitions.setLayoutOrientation(JList.HORIZONTAL_WRAP);

            // No bottom inset, so the label sits directly above the list.
            c.insets = new Insets(leftInsets.top, leftInsets.left, 0,
                leftInsets.right);
            c.gridwidth = GridBagConstraints.REMAINDER; // End row
            add(editor.transitionsLabel, c);
            c.gridy++;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = leftInsets;
            // Only the list stretches both ways and takes spare vertical space (weighty 1); the
            // rows below keep weighty 0.
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            c.weighty = 1;
            add(scrollPane, c);

            // Options row: the label in column 0, the combo in column 1.
            c.gridwidth = 1; // One column wide
            c.weighty = 0;
            c.gridy++;
            c.gridx = 0;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = leftInsets;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            add(editor.optionsLabel, c);
            c.gridx++;

            // Options

            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = editor.normalInsets;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 0;
            add(editor.options, c);
            // Background row: the checkbox in column 0, the color well in column 1.
            c.gridy++;
            c.gridx = 0;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = leftInsets;
            add(editor.backgroundButton, c);
            c.gridx++;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = editor.normalInsets;
            add(editor.background, c);
            c.gridx = 0;
            c.gridy++;
            c.gridwidth = GridBagConstraints.REMAINDER;

            c.anchor = GridBagConstraints.CENTER;
            c.insets = new Insets(0, 0, 0, 0);
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            c.weighty = 1;

            // Setup components with some default values
            c.anchor = GridBagConstraints.CENTER;
            // Start-up defaults come from the roaming preference, falling back to
            // FramePreference's default; loadSettings overwrites both once a canvas is selected.
            editor.background.setColor(PreferenceManager.roaming.getColor(
                    "Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT));
            editor.backgroundButton.setSelected(true);

            // Add Handlers, so that when someone does something, we will respond
            editor.transitions.addListSelectionListener(new ListSelectionListener()
                {
                    // Remembers the last valid index so that the list never stays with an empty
                    // selection.
                    int lastSelectedIndex = 0;

                    public void valueChanged(ListSelectionEvent e)
                    {
                        // A positive counter means the change came from this editor's own code, so
                        // nothing is written back to the canvases.
                        if (editor.adjusting > 0) return;

                        final int i = editor.transitions.getSelectedIndex();

                        // On deselection the previous entry is reselected; that reselection raises
                        // a new event, which takes the normal path below.
                        if (i < 0)
                        {
                            editor.transitions.setSelectedIndex(lastSelectedIndex);
                            editor.transitions.ensureIndexIsVisible(lastSelectedIndex);
                            return;
                        }

                        lastSelectedIndex = i;

                        // The combo must hold the new transition's options before applyTransition
                        // reads them through getTransitionOption.
                        editor.updateOptions();

                        editor.applyTransition();
                    }
                });

            // Shared by the combo, the color well and the checkbox; any of them applies the full
            // current state.
            ActionListener actionListener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (editor.adjusting > 0) return;
                        editor.applyTransition();
                    }
                };

            editor.options.addActionListener(actionListener);
            editor.background.addActionListener(actionListener);
            editor.backgroundButton.addActionListener(actionListener);

            // Validating first lets the sizes reflect the content; preferred, minimum and maximum
            // heights are then pinned to 200 pixels, and each width is kept.
            scrollPane.validate();
            Dimension d = scrollPane.getPreferredSize();
            scrollPane.setPreferredSize(new Dimension(d.width, 200));
            d = scrollPane.getMinimumSize();
            scrollPane.setMinimumSize(new Dimension(d.width, 200));
            d = scrollPane.getMaximumSize();
            scrollPane.setMaximumSize(new Dimension(d.width, 200));
            scrollPane.validate();

            // Fills the list and selects its first entry while adjusting is raised, so no canvas
            // changes at construction.
            editor.loadTransitions();

            Editor.setFont(this, Editor.preferedFont, null);
        }
    }

    /**
     * Gathers only the selected canvases whose state differs from the widgets. Background color is
     * compared only when the checkbox is on. Those canvases are updated inside one
     * ChangeObjectsAction. With two selected canvases, one already matching, only the other one
     * enters the action.
     */
    public void applyTransition()
    {
        TransitionCanvas[] tcs = getSelectedCanvases();

        if (tcs == null || tcs.length == 0)
            return;

        // Points the selected library entry at the first selected canvas, as loadSettings does for
        // the matching entry.
        getTransitionLibraryObject().setTransitionCanvas(tcs[0]);

        ArrayList toChange = new ArrayList();
        for (int i = 0; i < tcs.length; i++)
        {
            if (!ObjectUtils.equals(tcs[i].getTransition(), getTransition()) ||
                !ObjectUtils.equals(tcs[i].getTransitionOption(),
                    getTransitionOption()) ||
                tcs[i].isBackgroundFillActive() != backgroundButton.isSelected() ||
                (backgroundButton.isSelected() &&
                !ObjectUtils.equals(tcs[i].getBackgroundFill(),
                    background.getColor())))
            {
                toChange.add(tcs[i]);
            }
        }

        try
        {
            // The class is looked up once and cached in the static field; if it cannot be found,
            // NoClassDefFoundError is thrown instead of a checked exception.
            Class c = transitionCanvasClass;
            if (c == null)
            {
                try
                {
                    transitionCanvasClass =
                    c = Class.forName("com.t4l.visual.TransitionCanvas");
                }
                catch (ClassNotFoundException e)
                {
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }

            TransitionCanvas[] changedTCs = (TransitionCanvas[])DocumentNodeUtils
                .toDocumentNodeArray(toChange, c);

            // The action is created while the canvases still hold their old values; the setters
            // below run after it.
            Action setTransitionAction = new ChangeObjectsAction(w.getDocumentEditor(),
                    changedTCs);

            for (int i = 0; i < changedTCs.length; i++)
            {
                changedTCs[i].setTransition(getTransition());
                changedTCs[i].setTransitionOption(getTransitionOption());
                changedTCs[i].setBackgroundFillActive(backgroundButton.isSelected());
                // The color is stored even when the fill is inactive, so re-enabling the fill
                // later restores it.
                changedTCs[i].setBackgroundFill(background.getColor());
            }

            // The current selection is handed to the action, to be the selection once it has run.
            setTransitionAction.setSelectionAfterAction(getSelection());

            w.getActionManager().perform(setTransitionAction);
        }
        catch (Exception e)
        {
            // Any failure is logged and not rethrown.
            ErrorManager.println(e);
        }
    }

    /**
     * Returns null, not an empty array, when the selection holds no TransitionCanvas; callers test
     * for both null and length 0.
     */
    private TransitionCanvas[] getSelectedCanvases()
    {
        DocumentNode[] selection = w.getSelectionModel().getSelection();

        Class c = transitionCanvasClass;
        if (c == null)
        {
            try
            {
                transitionCanvasClass =
                c = Class.forName("com.t4l.visual.TransitionCanvas");
            }
            catch (ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        // Keeps only the selection members that are instances of the TransitionCanvas class.
        final TransitionCanvas[] tc = (TransitionCanvas[])DocumentNodeUtils.isolateInstancesOf(selection, c);
        if (tc.length == 0) return null;
        return tc;
    }

    /**
     * Hands the rebuild to MiscAWT so that it runs on the event dispatch thread.
     */
    private void loadTransitions()
    {
        // Load the transition libraries
        MiscAWT.runInEventDispatchThread(true, loadTransitionsRunnable);
    }

    private Runnable loadTransitionsRunnable = new Runnable()
        {
            public void run()
            {
                // Raised for the whole rebuild, so the setListData and setSelectedIndex events
                // below do not apply transitions.
                adjusting++;

                FramesTransitionLibraryObject.Folder folder =
                    new FramesTransitionLibraryObject.Folder();
                // One ResourceLabel per library child, in listing order; each label's object is
                // what the rest of the editor casts to TransitionObject.
                ResourceObject[] objects = folder.listChildren(null, null);
                ResourceLabel[] labels = new ResourceLabel[objects.length];

                for (int i = 0; i < objects.length; i++)
                {
                    labels[i] = objects[i].getResourceLabel();
                }

                transitions.setListData(labels);

                transitions.setSelectedIndex(0);
                transitions.ensureIndexIsVisible(0);

                adjusting--;
            }
        };

    /**
     * Only the first selected canvas is read. When no list entry equals its transition, the list
     * selection is left as it was.
     */
    private void loadSettings()
    {
        TransitionCanvas[] tcs = getSelectedCanvases();

        if (tcs == null || tcs.length == 0)
            return;

        TransitionCanvas tc = tcs[0];

        adjusting++;

        // Load transition and transition option
        for (int i = 0; i < transitions.getModel().getSize(); i++)
        {
            FramesTransitionLibraryObject.TransitionObject o =
                (FramesTransitionLibraryObject.TransitionObject)((ResourceLabel)transitions.getModel()
                 .getElementAt(i)).getObject();

            if (o.getObject().equals(tc.getTransition()))
            {
                transitions.setSelectedIndex(i);
                transitions.ensureIndexIsVisible(i);
                o.setTransitionCanvas(tc);
                break;
            }
        }

        transitions.setSelectedValue(transitions.getSelectedValue(), true);

        // Rebuilds the option combo for the transition just selected, before the canvas's own
        // option is chosen from it.
        updateOptions();

        // A null option leaves whatever updateOptions selected.
        if (tc.getTransitionOption() != null)
            options.setSelectedItem(tc.getTransitionOption());
        background.setColor(tc.getBackgroundFill());

        backgroundButton.setSelected(tc.isBackgroundFillActive());

        adjusting--;
    }

    /**
     * A disabled combo only shows the NoOption placeholder, so null is returned and stored on the
     * canvases.
     */
    protected TransitionOption getTransitionOption()
    {
        if (options.isEnabled())
            return (TransitionOption)options.getSelectedItem();
        else
            return null;
    }

    protected com.t4l.transition.Transition getTransition()
    {
        return (Transition)getTransitionLibraryObject().getObject();
    }

    /**
     * Reads the ResourceLabel selected in the list and returns its wrapped library object.
     */
    protected FramesTransitionLibraryObject.TransitionObject getTransitionLibraryObject()
    {
        ResourceLabel label = (ResourceLabel)transitions.getSelectedValue();
        return (FramesTransitionLibraryObject.TransitionObject)label.getObject();
    }

    protected String getTransitionKey()
    {
        if (getTransition() == null)
            return null;

        return getTransition().getKey();
    }

    /**
     * A counter, not a flag, so nested suppression works: loadSettings raises it to 1,
     * updateOptions to 2, and the listeners stay silent until both have decremented it back to 0.
     */
    int adjusting = 0;
    /**
     * Static, so one class lookup serves every editor instance.
     */
    static Class transitionCanvasClass = null;

    /**
     * Refills the option combo for the selected transition and keeps the previous option when the
     * new list contains an equal one. For example, a previous option X and new options [A, X]
     * select index 1. With no match, the combo keeps whatever it selected while filling.
     */
    final void updateOptions()
    {
        adjusting++;

        final TransitionOption option = (TransitionOption)options.getSelectedItem();

        options.removeAllItems();

        Transition transition = getTransition();

        TransitionOption[] s = null;

        if (transition != null)
        {
            s = transition.getOptions();
        }

        if (s == null || s.length == 0)
        {
            options.setEnabled(false);
            options.addItem(DefaultTransitions.NoOption);
        }
        else
        {
            options.setEnabled(true);

            for (int i = 0; i < s.length; i++)
            {
                options.addItem(s[i]);

                if (s[i].equals(option) && options.getItemCount() > i)
                    options.setSelectedIndex(i);
            }
        }

        // Pins the preferred and maximum width to 20 pixels, so a long option name does not set
        // the width of the options row.
        Dimension d = options.getPreferredSize();
        d.width = 20;
        options.setMaximumSize(d);
        options.setPreferredSize(d);

        // An opaque transition/option pair disables both background controls.
        boolean b = TransitionManager.isOpaque(getTransition(), getTransitionOption());

        // If not opaque, we'll enabled user to select background color
        background.setEnabled(!b);
        backgroundButton.setEnabled(!b);

        adjusting--;
    }

    /**
     * Transition animation that plays through a sequence of canvases,
     * the first half of the total duration as the first image and the
     * second half as the second image.
     */
    static class LiveMotionTransitionAnimation extends TransitionAnimation
    {
        /**
         * A new array holding the same canvas objects in play order.
         */
        VisualCanvas[] vc;
        /**
         * Sum of all canvas durations; with durations 2, 3 and 5 it is 10, so image 1 covers times
         * 0 to 5 and image 2 covers times 5 to 10.
         */
        float totalD;
        boolean transitionOpaque;
        final FramesTransitionEditor owner;

        public LiveMotionTransitionAnimation(final FramesTransitionEditor editor,
            com.t4l.visual.VisualCanvas[] c, Dimension d,
            Transition transitionName, TransitionOption transitionOption,
            float duration, float endDelays)
        {
            super(d, transitionName, transitionOption, duration, endDelays);
            owner = editor;

            vc = new com.t4l.visual.VisualCanvas[c.length];
            System.arraycopy(c, 0, vc, 0, c.length);

            totalD = 0;
            for (int a = 0; a < vc.length; a++)
                totalD += vc[a].getDuration();

            transitionOpaque =
                TransitionManager.isOpaque(transitionName, transitionOption);
        }

        public File[] getAudioFiles()
        {
            return new File[0];
        }

        /**
         * Frame 0 maps to time 0 and the last frame to totalD/2; with 11 frames and totalD 10,
         * frame 5 gives progress 0.5 and time 2.5.
         */
        public BufferedImage getImage1(float frame)
        {
            final float progress = frame / (getFrameCount() - 1.0F);
            final float time = progress * totalD / 2;
            return getImage(time);
        }

        /**
         * The same progress, offset by half the total; in the example above, frame 5 gives time
         * 7.5.
         */
        public BufferedImage getImage2(float frame)
        {
            final float progress = frame / (getFrameCount() - 1.0F);
            final float time = progress * totalD / 2 + totalD / 2;
            return getImage(time);
        }

        /**
         * Alpha is turned off only when the transition is opaque and both canvases behind the
         * frame are opaque.
         */
        public boolean isFrameAlphaEnabled(int frame)
        {
            final boolean areFramesOpaque =
                isOpaque(getCanvas1ForFrame(frame)) &&
                isOpaque(getCanvas2ForFrame(frame));
            final boolean opaque = transitionOpaque && areFramesOpaque;

            return !opaque;
        }

        public com.t4l.visual.VisualCanvas getCanvas2ForFrame(int i)
        {
            final float progress = i / (getFrameCount() - 1.0F);
            final float time = progress * totalD / 2 + totalD / 2;
            return getCanvasForTime(time);
        }

        public com.t4l.visual.VisualCanvas getCanvas1ForFrame(int i)
        {
            final float progress = i / (getFrameCount() - 1.0F);
            final float time = progress * totalD / 2;
            return getCanvasForTime(time);
        }

        /**
         * Only an active fill that is a Color with alpha above 250 counts as opaque; any other
         * Paint returns false.
         */
        public boolean isOpaque(com.t4l.visual.VisualCanvas vc)
        {
            if (!vc.isFillActive())
                return false;

            final Paint p = vc.getFill();

            if (p instanceof Color)
                if (((Color)p).getAlpha() > 250)
                    return true;
                else
                    return false;
            else
                return false;
        }

        /**
         * Walks the canvases, subtracting each duration until the remaining time fits. With
         * durations 2, 3 and 5, time 7.5 becomes 5.5, then 2.5, and returns the third canvas.
         * Because the test is strict, time 2 returns the first canvas.
         */
        public com.t4l.visual.VisualCanvas getCanvasForTime(float time)
        {
            int i = 0;
            com.t4l.visual.VisualCanvas t = vc[i];
            while (t.getDuration() < time)
            {
                time -= t.getDuration();
                i++;

                if (i < vc.length)
                {
                    t = vc[i];
                }
            }

            return t;
        }

        /**
         * Takes a thumbnail and scales it only when the playback image size is larger than this
         * animation in both width and height; otherwise it paints the canvas directly into an ARGB
         * image.
         */
        protected BufferedImage getImage(float time)
        {
            final com.t4l.visual.VisualCanvas t = getCanvasForTime(time);

            if ((VisualTreeAnimation.playbackImageSize.width > getWidth()) &&
                (VisualTreeAnimation.playbackImageSize.height > getHeight()))
            {
                BufferedImage bi =
                    t.getThumbnail(2.1474836E09F,
                        null, null, false);
                BufferedImage returnValue = ImageUtilities.createScaledImage(bi,
                        getWidth(), getHeight(), false, false);
                // The full thumbnail is handed back to ImageUtilities once the scaled copy exists;
                // only the copy is returned.
                ImageUtilities.checkinImage(bi);
                return returnValue;
            }

            BufferedImage bi = new BufferedImage(getWidth(), getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            boolean wasCached = t.isCached();

            // Maps the canvas onto the output size per axis; an 800x600 canvas painted into
            // 400x300 uses 0.5 on both axes.
            float xScale = getWidth() / (float)t.getWidth(),
                yScale = getHeight() / (float)t.getHeight();

            g.scale(xScale, yScale);
            t.paint(g, true);
            g.dispose();

            // cache() is called again only for canvases that reported being cached before the
            // paint.
            if (wasCached)
                t.cache();

            return bi;
        }
    }
}
