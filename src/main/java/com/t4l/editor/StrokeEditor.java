/*
 * Reads stroke settings from the current selection and changes them by building SetStrokeAction
 * objects and performing them through the selected document editor's action manager. It also
 * records strokes in the document editor's key-value store, by class name under "stroke.<class>"
 * keys and by numbered mode under "stroke.mode.<mode>" keys, so that assignRecordedStroke can
 * later give an object the last recorded stroke. The listeners added in the constructor re-record
 * the selection after every stroke action and every selection change. Width changes and stroke
 * activation are first checked against the canvas bounds when the canvas constrains its children.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasInnerStroke;
import com.t4l.awt.HasStroke;
import com.t4l.awt.IsLine;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.DisplaysPanels;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ConstraintsException;
import com.t4l.visual.action.ExtractStrokeAction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An Editor used to select the stroke of objects that
 * implement {@link HasStroke HasStroke}.
 */
public abstract class StrokeEditor extends Editor {
  /**
   * Public stroke kind codes; no shown method checks against them, and setStrokeType forwards its
   * int argument as given.
   */
  public static final int STROKE_TYPE_DASHED = 0;
  public static final int STROKE_TYPE_CALLIGRAPHY = 1;
  public static final int STROKE_TYPE_WAVE = 2;
  public static final int STROKE_TYPE_PLAIN = 3;

  DisplaysPanels displayer;
  /**
   * Supplies the selected document editor for every action, and its action events drive
   * re-recording.
   */
  DocumentManager docManager;
  /**
   * Created lazily by recordStroke(Object) and only ever grows; recordStroke(null) uses it to
   * clear every per-class entry.
   */
  Vector registeredTypes; // classnames of objects
  // this editor manages the strokes
  Paint paint;

  /**
   * Returns false only when the action manager throws LockedException; any other exception reaches
   * the caller.
   */
  public boolean extractStroke() {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      ExtractStrokeAction action = new ExtractStrokeAction(docEditor);
      docEditor.getActionManager().perform(action);
    } catch (LockedException le) {
      return false;
    }
    return true;
  }

  /**
   * Installs two listeners, so the recorded per-class strokes follow both stroke edits and
   * selection changes.
   */
  public StrokeEditor(SelectionModel selectionModel, DocumentManager docManager, DisplaysPanels displayer) {
    super(selectionModel);
    this.displayer = displayer;
    this.docManager = docManager;
    // Reacts only to stroke actions: it refreshes the panel, then records the stroke of every
    // selected object under its class name.
    docManager.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src instanceof SetStrokeAction || src instanceof ExtractStrokeAction) {
          updatePanel();
          // still do the recording
          DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
          Object[] obj = docEditor.getSelectionModel().getSelection();
          for (int i = 0; i < obj.length; i++) {
            recordStroke(obj[i]);
          }
        }
      }
    });

    // Records each selected object, then the leading selection; when the leading selection is
    // null, that last call clears every per-class entry, including any just written by the loop.
    selectionModel.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor == null)
          return;
        Object[] obj = docEditor.getSelectionModel().getSelection();
        for (int i = 0; i < obj.length; i++) {
          recordStroke(obj[i]);
        }
        recordStroke(docEditor.getSelectionModel().getLeadingSelection());
      }
    });
  }

  /**
   * Delegates to the static version using whichever document editor is selected now.
   */
  protected void recordStroke(HasStroke s, int mode) {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    recordStroke(docEditor, s, mode);
  }

  protected HasStroke getRecordedStroke(int mode) {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    return getRecordedStroke(docEditor, mode);
  }

  /**
   * Fetches the stored container for the mode, or a new default one, copies the stroke (one
   * wrapper level removed), active flag and paint into it, then writes it back. For mode 2 the key
   * is "stroke.mode.2". A null editor records nothing.
   */
  public static void recordStroke(DocumentEditor docEditor, HasStroke s, int mode) {
    if (docEditor == null)
      return;
    HasStroke recorded = getRecordedStroke(docEditor, mode);
    Stroke newStroke = s.getStroke();
    if (newStroke instanceof HasInnerStroke) {
      newStroke = ((HasInnerStroke) newStroke).getInnerStroke();
    }
    recorded.setStroke(newStroke);
    recorded.setStrokeActive(s.isStrokeActive());
    recorded.setStrokePaint(s.getStrokePaint());
    docEditor.set("stroke.mode." + mode, recorded);
  }

  /**
   * Without a document editor a fresh default container is returned on each call, so nothing
   * persists; otherwise the new container is the fallback when the key holds no value.
   */
  public static HasStroke getRecordedStroke(DocumentEditor docEditor, int mode) {
    if (docEditor == null) {
      return new StrokeContainer(mode);
    }
    return (HasStroke) docEditor.get("stroke.mode." + mode, new StrokeContainer(mode));
  }

  /**
   * Copies the recorded stroke for the mode onto hasStroke.
   */
  public static void assignRecordedStroke(HasStroke hasStroke, DocumentEditor docEditor, int mode) {
    HasStroke recStroke = getRecordedStroke(docEditor, mode);
    // Objects reporting isLine always get their stroke switched on, whatever flag was recorded.
    if (hasStroke instanceof IsLine && ((IsLine) hasStroke).isLine()) {
      hasStroke.setStrokeActive(true);
    } else {
      hasStroke.setStrokeActive(recStroke.isStrokeActive());
    }
    // A wrapping stroke is kept and only its inner stroke is replaced, so the wrapper's own
    // settings survive.
    if (hasStroke.getStroke() instanceof HasInnerStroke) {
      ((HasInnerStroke) hasStroke.getStroke()).setInnerStroke(recStroke.getStroke());
    } else
      hasStroke.setStroke(recStroke.getStroke());
    hasStroke.setStrokePaint(recStroke.getStrokePaint());
  }

  /**
   * Unfinished VisualShapes are skipped. Other non-null objects have their class name registered,
   * but only HasStroke objects get values written. For a class com.x.Box the keys are
   * "stroke.com.x.Box", "stroke.com.x.Box.paint" and "stroke.com.x.Box.active".
   */
  public void recordStroke(Object obj) {
    if (obj instanceof VisualShape && !((VisualShape) obj).isFinished())
      return;
    if (registeredTypes == null) {
      registeredTypes = new Vector();
    }
    String key = null;

    if (obj != null) {
      key = obj.getClass().getName();
      if (!registeredTypes.contains(key)) {
        registeredTypes.add(key);
      }
    }
    if (obj instanceof HasStroke) {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      docEditor.set("stroke." + key, ((HasStroke) obj).getStroke());
      docEditor.set("stroke." + key + ".paint", ((HasStroke) obj).getStrokePaint());
      docEditor.set("stroke." + key + ".active", new Boolean(((HasStroke) obj).isStrokeActive()));
    } else if (obj == null) {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      for (int i = 0; i < registeredTypes.size(); i++) {
        key = (String) registeredTypes.get(i);
        docEditor.set("stroke." + key, null);
        docEditor.set("stroke." + key + ".paint", null);
        docEditor.set("stroke." + key + ".active", null);
      }
    }
  }

  public boolean shouldShow() {
    return acceptsLeafNodesInSelection(false);
  }

  public boolean acceptsObject(DocumentNode obj) {
    if (obj == null)
      return false;
    return (obj instanceof HasStroke);
  }

  public float getStrokeWidth() {
    return SetStrokeAction.getStrokeWidth(getStroke());
  }

  public void setStrokeWidth(float newWidth, Object eventKey) {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      newWidth = proofWidth(docEditor.getSelectionModel().getSelection(), newWidth);
      SetStrokeAction action = new SetStrokeAction(docEditor, newWidth, SetStrokeAction.TYPE_CHANGE_WIDTH, eventKey);
      docEditor.getActionManager().perform(action);
    } catch (Exception e) {
    }
  }

  /**
   * Returns the largest width, up to w, at which every stroke-active VisualShape on a constraining
   * canvas keeps its stroked outline inside the canvas rectangle (0, 0, width, height). Shapes are
   * checked in order, and each later shape is tested with the width already reduced by earlier
   * ones.
   */
  protected float proofWidth(Object[] obj, float w) {
    GeneralPath path = null;
    Rectangle2D r = null;
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualShape && ((VisualShape) obj[i]).isStrokeActive()) {
        VisualShape vs = (VisualShape) obj[i];
        VisualCanvas vc = vs.getCanvas();
        Stroke s = vs.getStroke();
        Rectangle cb = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
        if (vc.isConstrainingChildren()) {
          // The path and rectangle are created once and reused as scratch storage for every shape.
          if (path == null) {
            path = new GeneralPath();
            r = new Rectangle2D.Float();
          }
          vs.getOutline(false, path);
          s = SetStrokeAction.setStrokeWidth(w, s);
          boolean problem = !cb.contains(MiscAWT.getBounds(s.createStrokedShape(path), null, r));
          if (problem) {
            // calculate the maximum possible stroke width
            float min = 0.0f;
            float max = w;
            // Throughout the loop, min is a width that fits (or 0) and max is one that does not.
            while (max - min > 0.00001) {
              w = (max + min) / 2.0f;
              s = SetStrokeAction.setStrokeWidth(w, s);
              problem = !cb.contains(MiscAWT.getBounds(s.createStrokedShape(path), null, r));
              if (problem) {
                max = w;
              } else
                min = w;
            }
            // Taking min, not the last midpoint, ensures the returned width is one that fitted.
            w = min;
          }
        }
      }
    }
    return w;
  }

  /**
   * Checks only VisualShapes whose stroke is currently off, using their present stroke unchanged,
   * and returns false at the first whose stroked outline would leave a constraining canvas.
   */
  protected boolean proofStroke(Object[] obj) {
    GeneralPath path = null;
    Rectangle2D r = null;
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualShape && !((VisualShape) obj[i]).isStrokeActive()) {
        VisualShape vs = (VisualShape) obj[i];
        VisualCanvas vc = vs.getCanvas();
        Stroke s = vs.getStroke();
        Rectangle cb = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
        if (vc.isConstrainingChildren()) {
          if (path == null) {
            path = new GeneralPath();
            r = new Rectangle2D.Float();
          }
          vs.getOutline(false, path);
          boolean problem = !cb.contains(MiscAWT.getBounds(s.createStrokedShape(path), null, r));
          if (problem)
            return false;
        }
      }
    }
    return true;
  }

  /**
   * Dash and gap get equal lengths; a size of 4 gives the pattern {4, 4}.
   */
  public void setDashSize(float dashSize, Object eventKey) {
    float[] array = new float[] { dashSize, dashSize };
    try {
      // Any failure, including no selected editor, is swallowed silently.
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      SetStrokeAction action = new SetStrokeAction(docEditor, array, SetStrokeAction.TYPE_CHANGE_DASH, eventKey);
      docEditor.getActionManager().perform(action);
    } catch (Exception e) {
    }
  }

  public void setStrokePaint(Paint p, Object eventKey) {
    paint = p;
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      SetStrokeAction action = new SetStrokeAction(docEditor, p, eventKey);
      docEditor.getActionManager().perform(action);
    } catch (Exception e) {
    }
  }

  /**
   * Prefers the leading selection, then the first HasStroke in the selection; false when none has
   * a stroke.
   */
  public boolean isStrokeActive() {
    Object obj = selectionModel.getLeadingSelection();
    if (obj instanceof HasStroke) {
      return ((HasStroke) obj).isStrokeActive();
    }
    Object[] selection = selectionModel.getSelection();
    for (int i = 0; i < selection.length; i++) {
      if (selection[i] instanceof HasStroke)
        return ((HasStroke) selection[i]).isStrokeActive();
    }
    return false;
  }

  /**
   * The leading selection's stroke is returned as is, while the fallback unwraps one
   * HasInnerStroke level; null when no selected object has a stroke.
   */
  public Stroke getStroke() {
    Object obj = selectionModel.getLeadingSelection();
    if (obj instanceof HasStroke) {
      return ((HasStroke) obj).getStroke();
    }
    Object[] selection = selectionModel.getSelection();
    for (int i = 0; i < selection.length; i++) {
      if (selection[i] instanceof HasStroke) {
        Stroke s = ((HasStroke) selection[i]).getStroke();
        if (s instanceof HasInnerStroke) {
          s = ((HasInnerStroke) s).getInnerStroke();
        }
        return s;
      }
    }
    return null;
  }

  public void setStrokeType(int type) {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      // The event key is null, unlike the width, dash and paint setters.
      SetStrokeAction action = new SetStrokeAction(docEditor, type, SetStrokeAction.TYPE_CHANGE_STROKE, null);
      docEditor.getActionManager().perform(action);
    } catch (Exception e) {
    }
  }

  public void setJoinType(int type) {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      SetStrokeAction action = new SetStrokeAction(docEditor, type, SetStrokeAction.TYPE_CHANGE_JOIN, null);
      docEditor.getActionManager().perform(action);
    } catch (Exception e) {
    }
  }

  public void setCapType(int type) {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      SetStrokeAction action = new SetStrokeAction(docEditor, type, SetStrokeAction.TYPE_CHANGE_CAP, null);
      docEditor.getActionManager().perform(action);
    } catch (Exception e) {
    }
  }

  /**
   * Does nothing when no document editor is selected.
   */
  public void setStrokeActive(boolean b) {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      if (docEditor == null)
        return;
      // The bounds check runs before the action, so no object is changed when any would go off the
      // page.
      if (!proofStroke(docEditor.getSelectionModel().getSelection())) {
        throw new ConstraintsException();
      }
      SetStrokeAction action = new SetStrokeAction(docEditor, b);
      docEditor.getActionManager().perform(action);
    } catch (Exception e) {
      if (e instanceof ConstraintsException) {
        System.err.println("Turning on the stroke to at least one object in the selection would make an object lie off the page edges.");
        // Refreshes the panel so its controls show the unchanged state after the refusal.
        this.updatePanel();
      } else
        e.printStackTrace();
    }
  }

  public void setCalligraphyAngle(float angle, Object eventKey) {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      SetStrokeAction action = new SetStrokeAction(docEditor, angle, SetStrokeAction.TYPE_CHANGE_CALLIGRAPHY_ANGLE, eventKey);
      docEditor.getActionManager().perform(action);
    } catch (Exception e) {
    }
  }

  public void setWaveLength(float length, Object eventKey) {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      SetStrokeAction action = new SetStrokeAction(docEditor, length, SetStrokeAction.TYPE_CHANGE_WAVE_LENGTH, eventKey);
      docEditor.getActionManager().perform(action);
    } catch (Exception e) {}
  }

  public void setWaveAmplitude(float amplitude, Object eventKey) {
    // An amplitude of 0.05, or any negative value, is sent as 0.1.
    if (amplitude < 0.1)
      amplitude = 0.1f; // keep the amplitude above a small minimum
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      SetStrokeAction action = new SetStrokeAction(docEditor, amplitude, SetStrokeAction.TYPE_CHANGE_WAVE_AMPLITUDE, eventKey);
      docEditor.getActionManager().perform(action);
    } catch (Exception e) {}
  }

  /**
   * The int opacity value is passed to the action unchanged.
   */
  public void setStrokeOpacity(int i, Object eventKey) {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      SetStrokeAction action = new SetStrokeAction(docEditor, i, SetStrokeAction.TYPE_CHANGE_OPACITY, eventKey);
      docEditor.getActionManager().perform(action);
    } catch (Exception e) {
    }
  }

  /**
   * Same lookup order as isStrokeActive; null when nothing selected has a stroke.
   */
  public Paint getStrokePaint() {
    Object obj = selectionModel.getLeadingSelection();
    if (obj instanceof HasStroke) {
      return ((HasStroke) obj).getStrokePaint();
    }
    Object[] selection = selectionModel.getSelection();
    for (int i = 0; i < selection.length; i++) {
      if (selection[i] instanceof HasStroke)
        return ((HasStroke) selection[i]).getStrokePaint();
    }
    return null;
  }

  /**
   * Plain HasStroke holder used as the recorded stroke for a mode; defaults are a 6.66-wide
   * BasicStroke, black paint and stroke on.
   */
  public static class StrokeContainer implements HasStroke {
    Stroke stroke = new BasicStroke(6.66f);
    Paint paint = Color.black;
    boolean active = true;

    /**
     * Goes through the setters, so a null stroke gets the default and a wrapper is unwrapped.
     */
    public StrokeContainer(Stroke stroke, Paint paint, boolean active) {
      this.setStroke(stroke);
      this.setStrokePaint(paint);
      this.setStrokeActive(active);
    }

    public StrokeContainer(HasStroke hs) {
      setStroke(hs.getStroke());
      setStrokePaint(hs.getStrokePaint());
      setStrokeActive(hs.isStrokeActive());
    }

    /**
     * The mode argument is ignored; the field defaults apply.
     */
    public StrokeContainer(int vcpMode) {
    }

    public Stroke getStroke() {
      return stroke;
    }

    public Paint getStrokePaint() {
      return paint;
    }

    /**
     * Holds no geometry, so there is no stroked shape to give.
     */
    public Shape getStrokedShape() {
      return null;
    }

    public boolean isStrokeActive() {
      return active;
    }

    /**
     * Null becomes the default stroke, and one HasInnerStroke level is removed, so recorded
     * strokes hold the inner stroke.
     */
    public void setStroke(Stroke stroke) {
      if (stroke == null)
        stroke = new BasicStroke(6.66f);
      if (stroke instanceof HasInnerStroke) {
        stroke = ((HasInnerStroke) stroke).getInnerStroke();
      }
      this.stroke = stroke;
    }

    public void setStrokeActive(boolean b) {
      active = b;
    }

    /**
     * Unlike setStroke, null is stored as given with no default.
     */
    public void setStrokePaint(Paint paint) {
      this.paint = paint;
    }
  }
}
