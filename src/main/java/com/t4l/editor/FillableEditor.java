/*
 * Base for a panel that edits the fill paint of the selected document nodes, turning each change
 * into a SetFillAction run through the selected document editor's action manager. Every instance
 * adds itself to a Vector kept in the DocumentManager, so the static update can refresh all
 * editors of one manager. Mouse and key listeners stamp eventKey with the time of the latest
 * press, and that key travels with the actions the editor posts. When a SetFillAction runs or the
 * selection changes, the fills of the affected objects are stored in the document editor under
 * keys built from their class names, and per-mode fills can be stored and later moved onto a new
 * shape by assignRecordedFill.
 */
package com.t4l.editor;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasFont;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsLine;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Concrete subclasses provide the panel; the methods here read the selection, build SetFillAction
 * objects and keep recorded fills in the selected DocumentEditor.
 */
public abstract class FillableEditor extends Editor {

    private static final String FILE_KEY = " fi";
    public static final int MAX_COLORS_IN_GRADIENT = 10;

    /**
     * Key under which the DocumentManager holds the Vector of every FillableEditor built on it;
     * the constructor creates the Vector on first use and update walks it.
     */
    public static final String FILLABLE_EDITOR_KEY = "fillable editor pointer";
    private static final String gradientKey = "gradient";
    private static final String otherKey = "other";
    Color lastUsedColor1 = Color.gray;
    Color lastUsedColor2 = Color.gray;
    /**
     * Key handed to a SetFillAction when the caller gives none; it holds the timestamp of the
     * latest press seen by the two listeners below, so it stays null until one of them fires.
     */
    Object eventKey;

    /**
     * Not attached here; once added to a component, each press replaces eventKey with a Long of
     * the event time, so every action posted before the next press carries the same key.
     */
    public MouseListener eventKeyMouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            eventKey = new Long(e.getWhen());
        }
    };
    public KeyListener eventKeyKeyListener = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            eventKey = new Long(e.getWhen());
        }
    };
    DocumentManager docManager;
    SelectionModel selectionModel;

    /**
     * Wraps updatePanel so processActionPerformed can queue it on the event thread with
     * invokeLater instead of refreshing inside the action.
     */
    Runnable updateRunnable = new Runnable() {
        public void run() {
            updatePanel();
        }
    };

    /**
     * Class names passed through recordFill(Object), kept without duplicates so that a null call
     * can clear the fill keys of every type seen so far; created lazily.
     */
    private Vector registeredTypes;
    /**
     * Last paint given to setFill; getPaint returns it when the lead selection is not Fillable.
     */
    Paint paint;
    private SimpleColorChooserPanel scc;

    /**
     * Cached Class for Fillable, looked up by getFillables.
     */
    static Class fillableClass;

    /**
     * Takes the selection model and document manager from the frame.
     */
    public FillableEditor(ApplicationFrame frame) {
        this(frame.getSelectionModel(), frame.getDocumentManager());
    }

    public FillableEditor(SelectionModel selectionModel, DocumentManager docManager) {
        super(selectionModel);

        this.selectionModel = selectionModel;
        this.docManager = docManager;

        // Every action run through the manager reaches processActionPerformed, which reacts only
        // to SetFillAction.
        docManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                processActionPerformed(e);
            }
        });

        // On a selection change the lead Fillable's fill is recorded; with no Fillable lead,
        // getLeadFillable gives null and recordFill then clears the keys of every registered type.
        selectionModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Object leading = getLeadFillable();
                recordFill(leading);
            }
        });

        // The Vector is shared by all editors on this manager: the first editor creates and stores
        // it, later ones only append, so update refreshes each of them.
        Vector v = (Vector) docManager.get(FILLABLE_EDITOR_KEY, null);
        if (v == null) {
            v = new Vector();
            docManager.set(FILLABLE_EDITOR_KEY, v);
        }
        v.add(this);
    }

    /**
     * Refreshes every fill editor built on the given document manager.
     */
    public static void update(DocumentManager docManager) {
        // With no editor built on this manager yet there is nothing to refresh.
        Vector v = (Vector) docManager.get(FILLABLE_EDITOR_KEY, null);
        if (v == null) {
            return;
        }
        for (int i = 0; i < v.size(); i++) {
            Editor editor = (Editor) v.get(i);
            editor.updatePanel();
        }
    }

    public boolean shouldShow() {
        // Visibility is delegated to acceptsAllObjects, applied to the selection's leaf objects;
        // acceptsObject below is the per-object test this class defines.
        DocumentNode[] obj = getSelectionModel().getLeafObjects();
        return acceptsAllObjects(obj, true);
    }

    public boolean acceptsObject(DocumentNode obj) {
        // A node that reports itself as a line is refused even if it is Fillable; any other node
        // is accepted when it is Fillable or has an optional fill.
        if (obj instanceof IsLine) {
            return !((IsLine) obj).isLine();
        }

        return obj instanceof Fillable || obj instanceof HasOptionalFill;
    }

    /**
     * id est, puts the current fill into the recorded fills field. Should be called whenever a fill change
     * is processed.
     */
    public void recordFill(Object obj) {
        if (registeredTypes == null) {
            registeredTypes = new Vector();
        }
        String key = null;
        if (obj != null) {
            // Keys use the fully qualified class name, so all objects of one class share a single
            // recorded fill and the last one recorded wins.
            key = obj.getClass().getName();
            if (!registeredTypes.contains(key)) {
                registeredTypes.add(key);
            }
        }

        // The type is registered before this check, so it is kept even when no document is open.
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor == null) {
            return;
        }

        // Three keys per class: fill.<class> holds the paint, .center the object's center at
        // record time, and .active the on/off flag as a Boolean.
        if (obj instanceof Fillable) {
            docEditor.set("fill." + key, ((Fillable) obj).getFill());
            if (obj instanceof HasBounds) {
                docEditor.set("fill." + key + ".center", ((HasBounds) obj).getCenter());
            }
        }
        if (obj instanceof HasOptionalFill) {
            docEditor.set("fill." + key + ".active", new Boolean(((HasOptionalFill) obj).isFillActive()));
        }
        // A null object stands for an empty lead: every type registered so far has its three keys
        // set to null.
        if (obj == null) {
            for (int i = 0; i < registeredTypes.size(); i++) {
                key = (String) registeredTypes.get(i);
                docEditor.set("fill." + key, null);
                docEditor.set("fill." + key + ".center", null);
                docEditor.set("fill." + key + ".active", null);
            }
        }
        // A node's children are recorded in turn, depth first, so a group also stores the fills of
        // its members; keys for the node itself are written first, so a child of the same class
        // overwrites them.
        if (obj instanceof DocumentNode) {
            DocumentNode node = (DocumentNode) obj;
            int count = node.getChildCount();
            for (int i = 0; i < count; i++) {
                recordFill(node.getChildAt(i));
            }
            return;
        }
    }

    /**
     * Records hof for the given tool mode in the currently selected document editor.
     */
    protected void recordFill(HasOptionalFill hof, int mode) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        recordFill(docEditor, hof, mode);
    }

    /**
     * Reads the recorded fill for mode from the currently selected document editor, or a default
     * container.
     */
    protected HasOptionalFill getRecordedFill( int mode) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        return getRecordedFill(docEditor, mode);
    }

    /**
     * Does nothing without a document editor or for a VisualShape that is a line, so a line never
     * becomes the stored fill of a mode.
     */
    public static void recordFill(DocumentEditor docEditor, HasOptionalFill hof, int mode) {
        if (docEditor == null) {
            return;
        }
        if (hof instanceof VisualShape && ((VisualShape) hof).isLine()) {
            return;
        }

        // The container read here, which may be a fresh default when none is stored, is given
        // hof's paint and flag.
        HasOptionalFill recorded = getRecordedFill(docEditor, mode);
        recorded.setFill(hof.getFill());
        recorded.setFillActive(hof.isFillActive());

        // Anything but an OptionalFillContainer is copied into a new one, so the stored value is a
        // container and not the live node; an existing container is stored as it is.
        if (!(hof instanceof OptionalFillContainer)) {
            hof = new OptionalFillContainer(hof);
        }
        // Stored under fill.mode.<mode>, the same key getRecordedFill reads.
        docEditor.set("fill.mode." + mode, hof);

    }

    /**
     * With no editor a new default for mode is returned; otherwise get is asked for
     * fill.mode.<mode> with a new default for that mode.
     */
    public static HasOptionalFill getRecordedFill(DocumentEditor docEditor, int mode) {
        if (docEditor == null) {
            return new OptionalFillContainer(mode);
        }
        return (HasOptionalFill) docEditor.get("fill.mode." + mode, new OptionalFillContainer(mode));
    }

    /**
     * Gives newFill mode's recorded paint and flag, moving the paint so its reference point lands
     * on newFill's center.
     */
    public static void assignRecordedFill(HasOptionalFill newFill, DocumentEditor docEditor, int mode) {
        HasOptionalFill recorded = getRecordedFill(docEditor, mode);


        // The translation below is applied to what clonePaint returns, not to the recorded paint
        // object itself.
        Paint paint = MiscAWT.clonePaint(recorded.getFill());

        if (newFill instanceof HasBounds) {
            // The reference point depends on the paint type: radial uses its bounds' center,
            // linear the larger x and larger y of start and end taken separately, circular its
            // first point, angular its center and texture its anchor's center; any other paint,
            // such as a plain Color, keeps (0,0).
            double px = 0.0;
            double py = 0.0;

            if (paint instanceof RadialGradientPaintExt) {
                Rectangle2D bounds = ((RadialGradientPaintExt) paint).getBounds();
                px = bounds.getCenterX();
                py = bounds.getCenterY();
            } else if (paint instanceof GradientPaintExt) {
                Point2D p1 = ((GradientPaintExt) paint).getStart();
                Point2D p2 = ((GradientPaintExt) paint).getEnd();
                // Example: start (0,10) and end (20,0) give (20,10); with newFill centered at
                // (50,30) the paint is moved by (30,20).
                px = Math.max(p1.getX(), p2.getX());
                py = Math.max(p1.getY(), p2.getY());
            } else if (paint instanceof CircularGradientPaintExt) {
                Point2D p1 = ((CircularGradientPaintExt) paint).getPoint1();
                px = p1.getX();
                py = p1.getY();
            } else if (paint instanceof AngularGradientPaint) {
                Point2D center = ((AngularGradientPaint) paint).getCenter();
                px = center.getX();
                py = center.getY();
            } else if (paint instanceof IsTexturePaint) {
                Rectangle2D bounds = ((IsTexturePaint) paint).getAnchorRect();
                px = bounds.getCenterX();
                py = bounds.getCenterY();
            }
            // Example: a radial gradient whose bounds center on (10,10), given to a shape centered
            // at (50,30), is translated by (40,20).
            Point2D myCenter = ((HasBounds) newFill).getCenter();
            paint = MiscAWT.translate(paint, myCenter.getX() - px, myCenter.getY() - py);
        }

        // The active flag follows the recording, except that a VisualShape which is a line always
        // ends with its fill off.
        newFill.setFill(paint);
        newFill.setFillActive(recorded.isFillActive());

        if (newFill instanceof VisualShape) {
            if (((VisualShape) newFill).isLine()) {
                newFill.setFillActive(false);
            }
        }
    }


    /**
     *  id est, puts the current fill into the recorded fills field. Should be called whenever a fill change
     *  is processed.
     */
    protected void recordFills(Paint p) {      
        // Unlike recordFill(Object), this stores the given paint rather than each object's current
        // fill, and only for the top-level selection, not its children; nothing is stored without
        // an open document.
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor == null) {
            return;
        }

        Object[] sel = selectionModel.getSelection();
        for (int o = 0; o < sel.length; o++) {
            Object obj = sel[o];
            String key = obj.getClass().getName();
            if (obj instanceof Fillable) {
                docEditor.set("fill." + key, p);
                if (obj instanceof HasBounds) {
                    docEditor.set("fill." + key + ".center", ((HasBounds) obj).getCenter());
                }
            }
        }
    }

    /**
     * Uses the key from the latest press on the panel.
     */
    public void setFill(Paint p) {
        setFill(p, eventKey);
    }

    /**
     * A null key falls back to the latest press; paint is kept in the field even if no action is
     * posted below.
     */
    public void setFill(Paint p, Object eventKey) {
        if (eventKey == null) {
            eventKey = this.eventKey;
        }
        this.paint = p;

        // Any exception thrown while recording or performing is dropped, so a failed fill change
        // is silent to the caller.
        try {
            // Recording comes before the action is built, so the class keys hold p even when
            // postEvent blocks the action or it fails.
            recordFills(p);

            DocumentNode[] fillables = getFillables();
            // postEvent may replace a scroll pane in the fillables array with the text inside it,
            // so the action is built from the array after that change.
            if (postEvent(fillables)) {
                DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
                SetFillAction action = new SetFillAction(docEditor, fillables, p, eventKey);
                docEditor.getActionManager().perform(action);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decides whether a fill action should be posted for the selection: a scroll pane holding text is
     * replaced by its text, and a text box being edited without a selection end blocks the action.
     */
    protected boolean postEvent(Object[] sel) {
        VisualScrollPane sp;
        VisualTextBox tb;

        // Checks run in array order and the first VisualGroup ends the scan with true, so a text
        // box after it is never checked.
        for (int i = 0; i < sel.length; i++) {
            if (sel[i] instanceof VisualScrollPane) {
                sp = (VisualScrollPane) sel[i];
                // Only the first child is checked; when it has a font it replaces the pane in the
                // caller's array, and the text box test below then applies to it.
                if (sp.getChildAt(0) instanceof HasFont) {
                    sel[i] = (HasFont) sp.getChildAt(0);
                }
            }

            if (sel[i] instanceof VisualGroup) {
                return true;
            } else if (sel[i] instanceof VisualTextBox) {
                tb = (VisualTextBox) sel[i];
                if (tb.isEditing()) {
                    // The action is held back only while editing with getSelection()[1] equal to
                    // -1; any other value lets it through.
                    if (tb.getSelection()[1] == -1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A lead with an optional fill may be left unfilled; any other lead, or none, requires a fill.
     */
    public boolean isFillRequired() {
        Object obj = getLeadFillable();
        if (obj instanceof HasOptionalFill) {
            return false;
        }
        return true;
    }

    /**
     * Optional fills report their own flag, a plain Fillable always counts as filled, and no
     * Fillable lead reads as inactive.
     */
    public boolean isFillActive() {
        Object obj = getLeadFillable();
        if (obj instanceof HasOptionalFill) {
            HasOptionalFill hof = (HasOptionalFill) obj;
            return hof.isFillActive();
        }
        if (obj instanceof Fillable) {
            return true;
        }
        return false;
    }

    public boolean showFileFills() {
        return false;
    }

    /**
     * With no document open the answer is black; otherwise the lead Fillable's fill, or the last
     * paint set through setFill when the lead is not Fillable.
     */
    public Paint getPaint() {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor != null) {

            Object obj = getLeadFillable();
            if (obj instanceof Fillable) {
                return ((Fillable) obj).getFill();
            }
            return paint;
        }
        return Color.black;
    }


    /**
     * The setters from here on share one pattern: no document gives false; otherwise a
     * SetFillAction is built from the Fillable selection with a numeric code and performed, a
     * LockedException or any RuntimeException giving false and success true.
     */
    public boolean setNumberOfColors(int colorCount, Object eventKey) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }
            DocumentNode[] selection = getFillables();
            try {
                SetFillAction action;
                action = new SetFillAction(docEditor, selection, 5, colorCount, eventKey);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException e) {
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean chooseTexturePaintFile() {
        return chooseTexturePaintFile(false);
    }

    /**
     * Gathers the lead's bounds and a size limit for SetFillAction.getTexturePaint; they stay null
     * and -1 when the lead has no bounds.
     */
    public boolean chooseTexturePaintFile(boolean stretchToSelection) {
        JFrame frame = docManager.getRootFrame();

        Object leadingSelection = selectionModel.getLeadingSelection();
        Paint oldPaint = null;
        Rectangle2D rectangle = null;
        int maxWidth = -1;
        int maxHeight = -1;
        if (leadingSelection instanceof HasBounds) {
            if (leadingSelection instanceof VisualMember) {
                // A visual member uses getBounds(false, false) and its canvas size as the limit; a
                // canvas itself then overrides the limit with its own size below.
                rectangle = ((VisualMember) leadingSelection).getBounds(false, false);
                VisualCanvas vc = ((VisualMember)leadingSelection).getCanvas();
                maxWidth = vc.getWidth();
                maxHeight = vc.getHeight();
            } else {
                rectangle = ((HasBounds) leadingSelection).getBounds();
            }

            if (leadingSelection instanceof VisualCanvas) {
                maxWidth = ((VisualCanvas) leadingSelection).getWidth();
                maxHeight = ((VisualCanvas) leadingSelection).getHeight();
            }
        }

        if (leadingSelection instanceof Fillable) {
            oldPaint = ((Fillable) leadingSelection).getFill();
        }

        // A null result leaves the fill alone and returns false; otherwise the paint goes through
        // setFill with the latest press key.
        Paint newPaint = SetFillAction.getTexturePaint(null, oldPaint, rectangle, frame, stretchToSelection, maxWidth, maxHeight);
        if (newPaint != null) {
            setFill(newPaint);
            return true;
        }
        return false;
    }

    /**
     * scc is created on first use and kept, and load is called before each showing.
     */
    public boolean chooseColor(String dialogName) {

        if (scc == null) {
            scc = new SimpleColorChooserPanel();
        }

        Paint current = getPaint();

        // Gradients and textures start the chooser at gray, since only a plain Color is handed to
        // it.
        Color oldColor = Color.gray;

        if (current instanceof Color) {
            oldColor = (Color) current;
        }

        scc.setColor(oldColor);
        scc.load();
        // Any return value other than 1 counts as cancelled and changes nothing.
        if (scc.showDialog(docManager.getRootFrame(), dialogName)
                != 1) {
            return false;
        }
        Color newColor = scc.getColor();
        // Picking the same color posts no action and returns false.
        if (oldColor.equals(newColor)) {
            return false;
        }

        // a key of its own: the chosen color is not part of the last press on the panel
        setFill(newColor, new Object());
        return true;
    }

    /**
     * Applies texturePaint, cast to Paint, to the Fillable selection through a SetFillAction,
     * without the recording that setFill does.
     */
    public boolean setFillToTexturePaint(IsTexturePaint texturePaint, Object eventKey) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }
            DocumentNode[] selection = getFillables();
            try {
                SetFillAction action;
                action = new SetFillAction(docEditor, selection, (Paint) texturePaint, eventKey);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException e) {
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Also stores color under the plain fill key of the document editor before the action, so it
     * stays there even when the action then fails.
     */
    public boolean setColor(int mode, Color color, Object eventKey) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }

            docEditor.set("fill", color);
            DocumentNode[] selection = getFillables();
            try {
                SetFillAction action;
                action = new SetFillAction(docEditor, selection, mode, color, eventKey);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException e) {
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Same pattern as setColor, but nothing is stored in the editor first.
     */
    public boolean setOpacity(int mode, float opacity, Object eventKey) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }
            DocumentNode[] selection = getFillables();
            try {
                SetFillAction action;
                action = new SetFillAction(docEditor, selection, mode, opacity, eventKey);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException e) {
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Like setFillCyclic and setFillCircular, this passes no event key, unlike the setters above.
     */
    public boolean setFillActive(boolean active) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }

            DocumentNode[] selection = getFillables();
            try {
                SetFillAction action = new SetFillAction(docEditor, selection, 4, active);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException e) {
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * type is passed with code 2 and the event key.
     */
    public boolean setFillType(int type, Object eventKey) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }

            DocumentNode[] selection = getFillables();
            try {
                SetFillAction action;
                action = new SetFillAction(docEditor, selection, 2, type, eventKey);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException e) {
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean setFillCyclic(boolean cyclic) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }

            DocumentNode[] selection = getFillables();
            try {
                SetFillAction action;
                action = new SetFillAction(docEditor, selection, 1, cyclic);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException e) {
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean setFillCircular(boolean circular) {
        try {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor == null) {
                return false;
            }

            DocumentNode[] selection = getFillables();
            try {
                SetFillAction action;
                action = new SetFillAction(docEditor, selection, 0, circular);
                docEditor.getActionManager().perform(action);
                return true;
            } catch (LockedException e) {
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The Class is cached in a static field, so after a first successful lookup later calls reuse
     * it; a failed lookup becomes a NoClassDefFoundError, and isolateInstancesOf then filters the
     * selection by that class.
     */
    public DocumentNode[] getFillables() {
        DocumentNode[] obj = selectionModel.getSelection();
        Class c = fillableClass;
        if (c == null) {
            try {
                c = Class.forName("com.t4l.awt.Fillable");
            } catch (java.lang.ClassNotFoundException x) {
                throw new NoClassDefFoundError(x.getMessage());
            }
            fillableClass = c;
        }
        return DocumentNodeUtils.isolateInstancesOf(obj, c);
    }

    /**
     * Returns the leading selection only when it is Fillable, so callers read null as no fill to
     * show.
     */
    public Fillable getLeadFillable() {
        if (selectionModel.getLeadingSelection() instanceof Fillable) {
            return (Fillable) selectionModel.getLeadingSelection();
        }
        return null;
    }

    /**
     * Only SetFillAction is handled: the panel refresh is queued for later on the event thread,
     * then each changed object's fill is recorded at once.
     */
    protected void processActionPerformed(ActionEvent e) {
        Action action = (Action) e.getSource();
        if (action instanceof SetFillAction) {
            SetFillAction actionF = (SetFillAction) action;
            SwingUtilities.invokeLater(updateRunnable);


            Object[] changed = actionF.getChangedObjects();
            for (int i = 0; i < changed.length; i++) {
                recordFill(changed[i]);
            }
            return;
        }
    }

    /**
     * Holder of a paint and an on/off flag, used as the stored fill of a tool mode; the defaults
     * are light gray and active.
     */
    public static class OptionalFillContainer implements HasOptionalFill {
        boolean active = true;
        Paint paint = new Color(235, 235, 235);

        public OptionalFillContainer(Paint p, boolean active) {
            setFill(p);
            setFillActive(active);
        }

        /**
         * Takes hof's flag and what clonePaint returns for its fill.
         */
        public OptionalFillContainer(HasOptionalFill hof) {
            setFill(MiscAWT.clonePaint(hof.getFill()));
            setFillActive(hof.isFillActive());
        }


        /**
         * Default for a tool mode: no-mode, polygon and shape modes keep the fill on, freehand
         * turns it off, and any other mode keeps the default on; the paint stays light gray.
         */
        public OptionalFillContainer(int type) {
            int mode = type;
            if (mode==VisualCanvasPanel.NO_MODE || 
                mode==VisualCanvasPanel.POLYGON_MODE || 
                mode==VisualCanvasPanel.SHAPE_MODE) {
                active = true;
            } else if (mode==VisualCanvasPanel.FREEHAND_MODE) {
                active = false;
            }             
        }

        public boolean isFillActive() {
            return active;
        }

        public void setFillActive(boolean b) {
            this.active = b;
        }

        public Paint getFill() {
            return this.paint;
        }

        public void setFill(Paint paint) {
            this.paint = paint;
        }
    }

}
