/*
 * An undoable editing action that changes one stroke property across a set of document nodes at
 * once. The property can be paint, opacity, visibility, width, dash, join, cap, stroke kind,
 * calligraphy angle or wave shape. Each constructor picks the targets (explicit nodes, or the
 * HasStroke leaves of the editor's selection) and stores a change code plus the one value field
 * that code reads. On its first run doWork saves each target's old paint, flag, stroke or cloned
 * node into originals, applies the change through the public static helpers, then hands
 * serializable old values to writeObject; undoWork restores them by index. The helpers build new
 * stroke objects, and for a HasInnerStroke wrapper they edit the inner stroke and place the result
 * in a clone of the wrapper.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.CalligraphyStroke;
import com.t4l.awt.HasInnerStroke;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.File;
import java.io.Serializable;
import java.util.Vector;

/**
 *  An action to set one property of a stroke across several objects.  The
 * purpose of this class is to allow a single undo to undo several changes to
 * strokes.
 */
public class SetStrokeAction extends Action {

  /**
   * The TYPE_CHANGE_* codes select the field doWork reads and the helper it calls. Width,
   * calligraphy angle, wave amplitude and wave length read floatValue; join, cap, stroke kind and
   * opacity read intValue; dash reads dash, paint reads paint and active reads active.
   */
  public static final int TYPE_CHANGE_WIDTH = 0;
  public static final int TYPE_CHANGE_DASH = 1;
  public static final int TYPE_CHANGE_PAINT = 2;
  public static final int TYPE_CHANGE_JOIN = 3;
  public static final int TYPE_CHANGE_STROKE = 4;
  public static final int TYPE_CHANGE_CAP = 5;
  public static final int TYPE_CHANGE_CALLIGRAPHY_ANGLE = 6;
  public static final int TYPE_CHANGE_OPACITY = 7;
  public static final int TYPE_CHANGE_ACTIVE = 8;
  public static final int TYPE_CHANGE_WAVE_AMPLITUDE = 9;
  public static final int TYPE_CHANGE_WAVE_LENGTH = 10;

  /**
   * Stroke kinds accepted by setStrokeType and setNewStroke; setNewStroke throws
   * IllegalArgumentException for any other value.
   */
  public static final int STROKE_TYPE_DASHED = 0;
  public static final int STROKE_TYPE_CALLIGRAPHY = 1;
  public static final int STROKE_TYPE_WAVE = 2;
  public static final int STROKE_TYPE_PLAIN = 3;

  /**
   * Holds a TYPE_CHANGE_* code; it decides which old value doWork saves, which helper it runs, and
   * whether concatenateAfter can merge two actions.
   */
  int type;
  float floatValue;
  int intValue;
  boolean active;
  float[] dash;
  Paint paint;

  /**
   * We must store old values so that we can undo them later.
   */
  Vector originals;

  /**
   * Key of the event that created this action.  Two SetStrokeActions are only
   * concatenated when both have a non-null key; set it to null if you are
   * certain that no concatenation should be performed.
   */
  Object eventKey;

  /**
   * Base constructor that every other constructor chains to before filling the single value field
   * its change type reads.
   */
  protected SetStrokeAction(DocumentEditor docEditor, DocumentNode[] nodes, Object eventKey, int type)
    throws LockedException {
    super(docEditor, nodes);
    this.eventKey = eventKey;
    this.type = type;
  }

  /**
   * Targets only the selection's leaf objects that implement HasStroke, as filtered by
   * isolateHasStrokes.
   */
  protected SetStrokeAction(DocumentEditor docEditor, Object eventKey, int type) throws LockedException {
    this(docEditor, isolateHasStrokes(docEditor.getSelectionModel().getLeafObjects()), eventKey, type);
  }

  /**
   * When both the old and new paints are Colors, the node keeps its old alpha; see setStrokePaint.
   */
  public SetStrokeAction(DocumentEditor docEditor, Paint paint, Object eventKey) throws LockedException {
    this(docEditor, eventKey, TYPE_CHANGE_PAINT);
    this.paint = paint;
  }

  public SetStrokeAction(DocumentEditor docEditor, float[] dash, int changeType, Object eventKey)
    throws LockedException {
    // changeType is stored as the action type, so it must be one of the TYPE_CHANGE_* constants.
    this(docEditor, eventKey, changeType);

    // The dash array is copied, so later edits to the caller's array cannot alter what doWork
    // applies on a redo.
    this.dash = new float[dash.length];
    System.arraycopy(dash, 0, this.dash, 0, dash.length);
  }

  /**
   * Used for join, cap, stroke kind and opacity changes, all of which read intValue.
   */
  public SetStrokeAction(DocumentEditor docEditor, int value, int changeType, Object eventKey) throws LockedException {
    this(docEditor, eventKey, changeType);
    this.intValue = value;
  }

  /**
   * Used for width, calligraphy angle, wave amplitude and wave length changes, all of which read
   * floatValue.
   */
  public SetStrokeAction(DocumentEditor docEditor, float value, int changeType, Object eventKey)
    throws LockedException {
    this(docEditor, eventKey, changeType);
    this.floatValue = value;
  }

  /**
   * Same as the float constructor above, but acts on the given nodes instead of the current
   * selection.
   */
  public SetStrokeAction(DocumentEditor docEditor, DocumentNode[] nodes, float value, int changeType, Object eventKey)
    throws LockedException {
    this(docEditor, nodes, eventKey, changeType);
    this.floatValue = value;
  }

  public SetStrokeAction(DocumentEditor docEditor, boolean active) throws LockedException {
    // A null eventKey means concatenateAfter never merges this action with another.
    this(docEditor, null, TYPE_CHANGE_ACTIVE);
    this.active = active;
  }

  /**
   *  Returns the leaf objects in the set of objects represented by the params
   * that have the HasStroke interface.
   */
  public static DocumentNode[] isolateHasStrokes(DocumentNode[] objects) {
    return DocumentNodeUtils.isolateInstancesOf(objects, HasStroke.class);
  }

  /**
   *  We can concatenate two actions if you are trying to change the same
   * property.  For example, if you select two circles and make them blue and
   * then make them purple, you want to not keep a record of the first change.
   */
  public boolean concatenateAfter(Action nextAction) {
    // The cast requires the next action to be a SetStrokeAction; any other Action subclass raises
    // ClassCastException here.
    SetStrokeAction nextSetStroke = (SetStrokeAction) nextAction;
    if (nextSetStroke.eventKey == null || eventKey == null) {
      return false;
    }
    if (nextSetStroke.type != type) {
      return false;
    }
    // If the types are the same, we must be working on the same
    // objects.
    originals = nextSetStroke.originals;
    // After a merge this action holds the other action's saved originals, and undo restores
    // whatever that list recorded.
    return true;
  }

  public void doWork() {
    // The order of these nodes must match the order of originals, because undoWork pairs them by
    // index.
    DocumentNode[] nodes = getChangedObjects();

    // Old values are captured only on the first run. On a redo the list already holds the state
    // from before the first change, so it is not overwritten with changed values.
    if (originals == null) {
      originals = new Vector();
      switch (type) {
      // Opacity and paint changes both touch only the stroke paint, so saving the paint is enough
      // to undo either one.
      case TYPE_CHANGE_OPACITY:
      case TYPE_CHANGE_PAINT:
        for (int i = 0; i < nodes.length; i++) {
          DocumentNode node = nodes[i];
          // A text bubble is replaced by its shape here and again when applying and undoing. This
          // keeps the saved value and the changed value on the same object.
          if (TextBubbleEditor.isTextBubble(node)) {
            node = (DocumentNode) TextBubbleEditor.getShape((VisualMember)node);
          }
          originals.add(((HasStroke) node).getStrokePaint());
        }
        break;
      case TYPE_CHANGE_ACTIVE:
        for (int i = 0; i < nodes.length; i++) {
            DocumentNode node = nodes[i];
          if (TextBubbleEditor.isTextBubble(node)) {
            node = (DocumentNode) TextBubbleEditor.getShape((VisualMember)node);
          }
          // Wrapping the flag in a Boolean lets undoWork tell this entry apart from saved paints
          // and strokes.
          originals.add(new Boolean(((HasStroke) node).isStrokeActive()));
        }
        break;
      case TYPE_CHANGE_WIDTH:
      case TYPE_CHANGE_JOIN:
      case TYPE_CHANGE_STROKE:
      case TYPE_CHANGE_DASH:
      case TYPE_CHANGE_CAP:
      case TYPE_CHANGE_CALLIGRAPHY_ANGLE:
      case TYPE_CHANGE_WAVE_AMPLITUDE:
      case TYPE_CHANGE_WAVE_LENGTH:
        for (int i = 0; i < nodes.length; i++) {
            DocumentNode node = nodes[i];
          if (TextBubbleEditor.isTextBubble(node)) {
            node = (DocumentNode) TextBubbleEditor.getShape((VisualMember)node);
          }
          // A node with several strokes cannot be restored from one Stroke, so the whole node is
          // cloned and later copied back with Assignable.assign. A HasMultipleStrokes node that is
          // not Assignable is rejected with a RuntimeException before the apply loop below changes
          // anything.
          if (node instanceof HasMultipleStrokes) {
            if (node instanceof Assignable == false) {
              throw new RuntimeException("The class \"" + nodes[i].getClass().getName()
                  + "\" implements HasMultipleStrokes, but not Assignable.  This " +
                  "makes it impossible clone a copy to undo this SetStrokeAction.");
            }
            originals.add(node.cloneNode());
          } else {
            originals.add(((HasStroke) node).getStroke());
          }
        }
        break;
      }
    }

    // Applies the change to each target by forwarding the constructor's value field to the
    // matching static helper.
    for (int i = 0; i < nodes.length; i++) {
        DocumentNode node = nodes[i];
        if (TextBubbleEditor.isTextBubble(node)) {
          node = (DocumentNode) TextBubbleEditor.getShape((VisualMember)node);
        }
      switch (type) {
      case TYPE_CHANGE_DASH:
        setStrokeDash(this.dash, (HasStroke) node);
        break;
      case TYPE_CHANGE_PAINT:
        setStrokePaint(this.paint, (HasStroke) node);
        break;
      case TYPE_CHANGE_WIDTH:
        setStrokeWidth(this.floatValue, (HasStroke) node);
        break;
      case TYPE_CHANGE_JOIN:
        setStrokeJoin(this.intValue, (HasStroke) node);
        break;
      case TYPE_CHANGE_STROKE:
        setStrokeType(this.intValue, (HasStroke) node);
        break;
      case TYPE_CHANGE_CAP:
        setStrokeCap(this.intValue, (HasStroke) node);
        break;
      case TYPE_CHANGE_CALLIGRAPHY_ANGLE:
        setStrokeAngle(this.floatValue, (HasStroke) node);
        break;
      case TYPE_CHANGE_WAVE_AMPLITUDE:
        setStrokeWaveAmplitude(this.floatValue, (HasStroke) node);
        break;
      case TYPE_CHANGE_WAVE_LENGTH:
        setStrokeWaveLength(this.floatValue, (HasStroke) node);
        break;
      case TYPE_CHANGE_OPACITY:
        setStrokeOpacity(this.intValue, (HasStroke) node);
        break;
      case TYPE_CHANGE_ACTIVE:
        ((HasStroke) node).setStrokeActive(active);
        break;
      }
    }

    // Write serializable old values out so they can be read back on undo.
    for (int i = 0; i < originals.size(); i++) {
      Object orig = originals.get(i);
      // Colors and Booleans stay in the list as they are. Any other Serializable old value is
      // replaced by the result of writeObject, and undoWork reads back every entry that is a File.
      if (orig instanceof Serializable && orig instanceof Color == false && orig instanceof Boolean == false) {
        orig = writeObject(orig);
        originals.setElementAt(orig, i);
        // Clear any reference to the old stroking.
      }
    }
  }

  /**
   * Will set a new dash style to any stroke object.
   * @param dash The dash lengths to set.
   */
  public static void setStrokeDash(float[] dash, HasStroke obj) {
    // The stroke is first forced to the dashed kind so that the cast below finds a BasicStroke,
    // whether outer or inner. The requested dash then replaces the default pattern with phase 0.
    // For example, a width 4 wave stroke becomes a BasicStroke of width 4 with the given dash.
    setStrokeType(STROKE_TYPE_DASHED, obj);
    Stroke originalStroke = obj.getStroke();
    BasicStroke stroke = null;

    boolean hasInnerStroke = false;
    if (originalStroke instanceof HasInnerStroke) {
      hasInnerStroke = true;
      stroke = (BasicStroke)((HasInnerStroke)originalStroke).getInnerStroke();
    } else {
      stroke = (BasicStroke) originalStroke;
    }

    Stroke newStroke = new BasicStroke(stroke.getLineWidth(), stroke.getEndCap(), stroke.getLineJoin(), stroke
        .getMiterLimit(), dash, 0);

    if (hasInnerStroke == true) {
      // The new inner stroke goes into a clone of the current wrapper, not into the wrapper the
      // node holds now.
      HasInnerStroke newStroke2 = ((HasInnerStroke)obj.getStroke()).cloneStroke();
      newStroke2.setInnerStroke(newStroke);
      newStroke = newStroke2;
    }
    obj.setStroke(newStroke);
  }

  public static void setStrokeWidth(float newWidth, HasStroke obj) {
    Stroke stroke = obj.getStroke();
    obj.setStroke(setStrokeWidth(newWidth, stroke));
  }

  /**
   * Returns a copy of the stroke with only the width changed. A BasicStroke keeps its cap, join,
   * miter limit, dash and phase; a WaveStroke keeps its wave length, amplitude, cap and join; a
   * CalligraphyStroke keeps its angle. A wrapper is cloned and its inner stroke is converted by
   * recursion, so nested wrappers are handled at any depth.
   */
  public static Stroke setStrokeWidth(float newWidth, Stroke originalStroke) {
    if (originalStroke instanceof BasicStroke) {
      BasicStroke strokeTmp = (BasicStroke) originalStroke;
      strokeTmp = new BasicStroke(newWidth, strokeTmp.getEndCap(), strokeTmp.getLineJoin(),
            strokeTmp.getMiterLimit(), strokeTmp.getDashArray(), strokeTmp.getDashPhase());
      return strokeTmp;
    } else if (originalStroke instanceof WaveStroke) {
      WaveStroke strokeTmp = (WaveStroke) originalStroke;
      strokeTmp = new WaveStroke(newWidth, strokeTmp.getWaveLength(), strokeTmp.getWaveAmplitude(), strokeTmp.getEndCap(),
          strokeTmp.getLineJoin());
      return strokeTmp;
    } else if (originalStroke instanceof CalligraphyStroke) {
      CalligraphyStroke strokeTmp = (CalligraphyStroke) originalStroke;
      strokeTmp = new CalligraphyStroke(newWidth, strokeTmp.angle);
      return strokeTmp;
    } else if (originalStroke instanceof HasInnerStroke) {
      HasInnerStroke newStroke = ((HasInnerStroke) originalStroke).cloneStroke();
      Stroke subStroke = newStroke.getInnerStroke();
      subStroke = setStrokeWidth(newWidth, subStroke);
      newStroke.setInnerStroke(subStroke);
      return newStroke;
    } else {
      // Any other stroke class cannot be resized, and the caller receives the exception.
      throw new IllegalArgumentException("The stroke \"" + originalStroke.getClass().getName()
          + "\" does not support changing widths within this program at this time.");
    }
  }

  /**
   *  Multiplies the width of the stroke by the specified amount.
   */
  public static void multipyStrokeWidth(float multiplier, HasStroke obj) {
    // Unwraps only one HasInnerStroke level, and the stroke inside must be a Basic, Wave or
    // Calligraphy stroke. For example, a multiplier of 1.5 on a BasicStroke of width 4 gives width
    // 6 with the same cap, join, miter limit and dash.
    Stroke originalStroke = obj.getStroke();
    boolean hasInnerStroke = originalStroke instanceof HasInnerStroke;
    if (hasInnerStroke) {
      originalStroke = (Stroke)((HasInnerStroke)originalStroke).getInnerStroke();
    }

    Stroke newStroke = null;
    if (originalStroke instanceof BasicStroke) {
      BasicStroke stroke = (BasicStroke) originalStroke;
      newStroke = new BasicStroke(multiplier * stroke.getLineWidth(), stroke.getEndCap(), stroke
          .getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());
    } else if (originalStroke instanceof WaveStroke) {
      WaveStroke stroke = (WaveStroke) originalStroke;
      newStroke = new WaveStroke(multiplier * stroke.getLineWidth(), stroke.getWaveLength(), stroke.getWaveAmplitude(), stroke.getEndCap(), stroke.getLineJoin());
    } else if (originalStroke instanceof CalligraphyStroke) {
      CalligraphyStroke stroke = (CalligraphyStroke) originalStroke;
      newStroke = new CalligraphyStroke(multiplier * stroke.getLineWidth(), stroke.angle);
    } else {
      throw new IllegalArgumentException("The stroke \"" + originalStroke.getClass().getName()
          + "\" does not support changing widths within this program at this time.");
    }

    if (hasInnerStroke == true) {
      HasInnerStroke newStroke2 = ((HasInnerStroke)obj.getStroke()).cloneStroke();
      newStroke2.setInnerStroke(newStroke);
      newStroke = newStroke2;
    }
    obj.setStroke(newStroke);
  }

  /**
   * Changes the kind of stroke while carrying over its width and, where they can be read, its cap
   * and join.
   */
  public static void setStrokeType(int newStrokeType, HasStroke obj) {
    Stroke originalStroke = obj.getStroke();
    boolean hasInnerStroke = originalStroke instanceof HasInnerStroke;
    if (hasInnerStroke) {
      originalStroke = (Stroke)((HasInnerStroke)originalStroke).getInnerStroke();
    }

    Stroke newStroke = setNewStroke(newStrokeType, originalStroke);

    // setNewStroke returns the very same object when the stroke is already of the requested kind,
    // and in that case the node is left untouched.
    if (originalStroke == newStroke) {
      return;
    }
    if (hasInnerStroke == true) {
      HasInnerStroke newStroke2 = ((HasInnerStroke)obj.getStroke()).cloneStroke();
      newStroke2.setInnerStroke(newStroke);
      newStroke = newStroke2;
    }

    obj.setStroke(newStroke);
  }

  /**
   * @param originalStroke
   *            The stroke whose width, end cap and line join carry over to the new stroke.
   */
  public static Stroke setNewStroke(int newStrokeType, Stroke originalStroke) {
    // A wrapper is cloned and its inner stroke is converted by recursion, so the kind checks below
    // only ever see an unwrapped stroke.
    if (originalStroke instanceof HasInnerStroke) {
        HasInnerStroke newStroke3 = ((HasInnerStroke) originalStroke).cloneStroke();
        Stroke stroke2 = newStroke3.getInnerStroke();
        stroke2 = setNewStroke(newStrokeType, stroke2);
        newStroke3.setInnerStroke(stroke2);
        return newStroke3;
    }

    // getStrokeWidth returns -1 for unknown strokes. That value, or a width of zero, falls back to
    // width 2.
    float lineWidth = getStrokeWidth(originalStroke);
    if (lineWidth <= 0) {
      lineWidth = (float) 2.0;
    }
    // Every new Basic stroke built below uses a miter limit of 10 rather than the old stroke's
    // value.
    float miterLimit = 10;
    switch (newStrokeType) {
    case STROKE_TYPE_CALLIGRAPHY:
      if (originalStroke instanceof CalligraphyStroke) {
        return originalStroke;
      }
      return new CalligraphyStroke(lineWidth, 0);
    case STROKE_TYPE_DASHED: {
      // A BasicStroke that already has a dash array counts as dashed, so it is returned unchanged
      // along with its own pattern.
      if (originalStroke instanceof BasicStroke && ((BasicStroke) originalStroke).getDashArray() != null) {
        return originalStroke;
      }

      // Cap and join stay 0 when the old stroke does not expose them; getEndCap and getLineJoin
      // throw for calligraphy strokes.
      int endCap = 0, lineJoin = 0;
      try {
        endCap = getEndCap(originalStroke);
        lineJoin = getLineJoin(originalStroke);
      } catch (Exception ex) {
        // Default to zeros (CAP_BUTT, JOIN_MITER) if the style is unknown
        // or it is an unexpected type of stroke.
      }

      // The default dash makes on and off segments each 1.5 times the width, with phase 0; for
      // example, width 2 gives {3, 3}.
      return new BasicStroke(lineWidth, endCap, lineJoin, miterLimit, new float[]{1.5f * lineWidth, 1.5f * lineWidth}, 0);
    }
    case STROKE_TYPE_WAVE: {
      if (originalStroke instanceof WaveStroke) {
        return originalStroke;
      }
      int endCap = 0, lineJoin = 0;
      try {
        // Only this wave case reports the failed cap or join lookup through
        // ErrorManager.printOnce; the dashed and plain cases stay silent.
        endCap = getEndCap(originalStroke);
        lineJoin = getLineJoin(originalStroke);
      } catch (Exception ex) {
        // Default to zeros (CAP_BUTT, JOIN_MITER) if the style is unknown
        // or it is an unexpected type of stroke.
        ErrorManager.printOnce(ex);
      }

      // Only width, cap and join are passed, so the wave length and amplitude are whatever this
      // three-argument WaveStroke constructor sets.
      return new WaveStroke(lineWidth, endCap, lineJoin);
    }
    case STROKE_TYPE_PLAIN: {
      // A BasicStroke with no dash array already counts as plain and is returned unchanged.
      if (originalStroke instanceof BasicStroke && ((BasicStroke) originalStroke).getDashArray() == null) {
        return originalStroke;
      }
      int endCap = 0, lineJoin = 0;
      try {
        endCap = getEndCap(originalStroke);
        lineJoin = getLineJoin(originalStroke);
      } catch (Exception ex) {
        // Default to zeros (CAP_BUTT, JOIN_MITER) if the style is unknown
        // or it is an unexpected type of stroke.
      }
      // The plain stroke drops any dash pattern but keeps the width, cap and join it could read.
      return new BasicStroke(lineWidth, endCap, lineJoin, miterLimit);
    }
    }
    // Reached for any value other than the four STROKE_TYPE_* codes.
    throw new IllegalArgumentException(
        "Unrecognized stroke type.  The parameter to setStrokeType() should be STROKE_TYPE_PLAIN, STROKE_TYPE_DASHED, STROKE_TYPE_WAVE, or STROKE_TYPE_CALLIGRAPHY.");
  }

  /**
   * Only Basic and Wave strokes, bare or inside one wrapper, can take a new join. For any other
   * stroke a message is printed once and the node keeps its stroke.
   */
  public static void setStrokeJoin(int newLineJoin, HasStroke obj) {
    Stroke originalStroke = obj.getStroke();
    boolean hasInnerStroke = originalStroke instanceof HasInnerStroke;
    if (hasInnerStroke) {
      originalStroke = (Stroke)((HasInnerStroke)originalStroke).getInnerStroke();
    }

    Stroke newStroke = null;

    if (originalStroke instanceof BasicStroke) {
      BasicStroke stroke = (BasicStroke) originalStroke;

      newStroke = new BasicStroke(stroke.getLineWidth(), stroke.getEndCap(), newLineJoin, stroke
          .getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());

    } else if (originalStroke instanceof WaveStroke) {
      WaveStroke stroke = (WaveStroke) originalStroke;
      newStroke = new WaveStroke(stroke.getLineWidth(), stroke.getWaveLength(), stroke.getWaveAmplitude(), stroke
          .getEndCap(), newLineJoin);
    } else {
      ErrorManager.printOnce("The stroke \"" + originalStroke.getClass().getName()
          + "\" does not support changing joins within this program.");
    }

    // A null newStroke marks an unsupported stroke, so nothing is assigned.
    if (newStroke != null) {
      if (hasInnerStroke == true) {
        HasInnerStroke newStroke2 = ((HasInnerStroke)obj.getStroke()).cloneStroke();
        newStroke2.setInnerStroke(newStroke);
        newStroke = newStroke2;
      }

      obj.setStroke(newStroke);
    }
  }

  /**
   * Follows the same pattern as setStrokeJoin but replaces the end cap. Unsupported strokes are
   * reported once and left unchanged.
   */
  public static void setStrokeCap(int newSetCap, HasStroke obj) {
    Stroke originalStroke = obj.getStroke();
    boolean hasInnerStroke = originalStroke instanceof HasInnerStroke;
    if (hasInnerStroke) {
      originalStroke = (Stroke)((HasInnerStroke)originalStroke).getInnerStroke();
    }
    Stroke newStroke = null;

    if (originalStroke instanceof BasicStroke) {
      BasicStroke stroke = (BasicStroke) originalStroke;

      newStroke = new BasicStroke(stroke.getLineWidth(), newSetCap, stroke.getLineJoin(), stroke
          .getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());

    } else if (originalStroke instanceof WaveStroke) {
      WaveStroke stroke = (WaveStroke) originalStroke;
      newStroke = new WaveStroke(stroke.getLineWidth(), stroke.getWaveLength(), stroke.getWaveAmplitude(), newSetCap, stroke
          .getLineJoin());
    } else {
      ErrorManager.printOnce("The stroke \"" + originalStroke.getClass().getName()
          + "\" does not support changing end caps within this program.");
    }

    if (newStroke != null) {
      if (hasInnerStroke == true) {
        HasInnerStroke newStroke2 = ((HasInnerStroke)obj.getStroke()).cloneStroke();
        newStroke2.setInnerStroke(newStroke);
        newStroke = newStroke2;
      }
      obj.setStroke(newStroke);
    }

  }

  /**
   * A stroke that is not a CalligraphyStroke is first converted with setStrokeType, which changes
   * obj's stroke, and the new angle is then applied to the converted stroke.
   */
  public static void setStrokeAngle(float newAngle, HasStroke obj) {
    Stroke originalStroke = obj.getStroke();
    boolean hasInnerStroke = originalStroke instanceof HasInnerStroke;
    if (hasInnerStroke) {
      originalStroke = (Stroke)((HasInnerStroke)originalStroke).getInnerStroke();
    }

    CalligraphyStroke stroke;
    if (originalStroke instanceof CalligraphyStroke == false) {
      // Convert the stroke to a calligraphy stroke so it can hold the angle.
      setStrokeType(STROKE_TYPE_CALLIGRAPHY, obj);
      // This re-reads the stroke from obj because setStrokeType replaced it; originalStroke still
      // refers to the old, unconverted stroke.
      stroke = (CalligraphyStroke) (hasInnerStroke ? (Stroke)((HasInnerStroke)obj.getStroke()).getInnerStroke() : obj.getStroke());
    } else {
      stroke = (CalligraphyStroke) originalStroke;
    }
    // Only the width carries over. For example, CalligraphyStroke(3, 0) with a newAngle of 0.5
    // becomes CalligraphyStroke(3, 0.5).
    Stroke newStroke = new CalligraphyStroke(stroke.getLineWidth(), newAngle);

    if (hasInnerStroke == true) {
      HasInnerStroke newStroke2 = ((HasInnerStroke)obj.getStroke()).cloneStroke();
      newStroke2.setInnerStroke(newStroke);
      newStroke = newStroke2;
    }

    obj.setStroke(newStroke);
  }

  /**
   * A stroke that is not a WaveStroke is first converted to one, carrying over its width, cap and
   * join. It is then rebuilt with the new amplitude, keeping its width, wave length, cap and join.
   */
  public static void setStrokeWaveAmplitude(float newAmplitude, HasStroke obj) {
    Stroke originalStroke = obj.getStroke();
    boolean hasInnerStroke = originalStroke instanceof HasInnerStroke;
    if (hasInnerStroke) {
      originalStroke = (Stroke)((HasInnerStroke)originalStroke).getInnerStroke();
    }

    WaveStroke stroke;
    if (originalStroke instanceof WaveStroke == false) {
      // Convert the stroke to a wave stroke so it can hold the amplitude.
      setStrokeType(STROKE_TYPE_WAVE, obj);
      // This re-reads from obj because setStrokeType replaced its stroke, while originalStroke
      // still refers to the old one.
      stroke = (WaveStroke) (hasInnerStroke ? (Stroke)((HasInnerStroke)obj.getStroke()).getInnerStroke() : obj.getStroke());
    } else {
      stroke = (WaveStroke) originalStroke;
    }
    Stroke newStroke = new WaveStroke(stroke.getLineWidth(), stroke.getWaveLength(), newAmplitude, stroke.getEndCap(), stroke.getLineJoin());

    if (hasInnerStroke == true) {
      HasInnerStroke newStroke2 = ((HasInnerStroke)obj.getStroke()).cloneStroke();
      newStroke2.setInnerStroke(newStroke);
      newStroke = newStroke2;
    }

    obj.setStroke(newStroke);
  }

  /**
   * Mirrors setStrokeWaveAmplitude, but replaces the wave length and keeps the amplitude.
   */
  public static void setStrokeWaveLength(float newLength, HasStroke obj) {
    Stroke originalStroke = obj.getStroke();
    boolean hasInnerStroke = originalStroke instanceof HasInnerStroke;
    if (hasInnerStroke) {
      originalStroke = (Stroke)((HasInnerStroke)originalStroke).getInnerStroke();
    }

    WaveStroke stroke;
    if (originalStroke instanceof WaveStroke == false) {
      // Convert the stroke to a wave stroke so it can hold the wave length.
      setStrokeType(STROKE_TYPE_WAVE, obj);
      stroke = (WaveStroke) (hasInnerStroke ? (Stroke)((HasInnerStroke)obj.getStroke()).getInnerStroke() : obj.getStroke());
    } else {
      stroke = (WaveStroke) originalStroke;
    }
    Stroke newStroke = new WaveStroke(stroke.getLineWidth(), newLength, stroke.getWaveAmplitude(), stroke.getEndCap(), stroke.getLineJoin());

    if (hasInnerStroke == true) {
      HasInnerStroke newStroke2 = ((HasInnerStroke)obj.getStroke()).cloneStroke();
      newStroke2.setInnerStroke(newStroke);
      newStroke = newStroke2;
    }

    obj.setStroke(newStroke);
  }

  /**
   * Only Color paints are changed, and their alpha is replaced by opacity, which java.awt.Color
   * requires to be in 0 to 255. For example, (255, 0, 0, 255) with opacity 128 becomes (255, 0, 0,
   * 128), while a non-Color paint is left as it is.
   */
  public static void setStrokeOpacity(int opacity, HasStroke obj) {
    Paint paint = obj.getStrokePaint();
    if (paint instanceof Color) {
      Color color = (Color) paint;
      color = new Color(color.getRed(), color.getGreen(), color.getBlue(), opacity);
      paint = (Paint) color;
      obj.setStrokePaint(paint);
    }
  }

  /**
   * When both paints are Colors, the new red, green and blue are combined with the old alpha, so
   * picking a colour does not change opacity. For example, old (0, 0, 255, 100) and new (128, 0,
   * 128, 255) give (128, 0, 128, 100); in all other cases the new paint is set unchanged.
   */
  public static void setStrokePaint(Paint newPaint, HasStroke obj) {
    Paint oldPaint = obj.getStrokePaint();
    if (oldPaint instanceof Color && newPaint instanceof Color) {
      int alpha = (int) ((Color) oldPaint).getAlpha();
      int red, green, blue;

      Color baseColor = (Color) newPaint;
      red = (int) baseColor.getRed();
      green = (int) baseColor.getGreen();
      blue = (int) baseColor.getBlue();

      newPaint = new Color(red, green, blue, alpha);
    }
    obj.setStrokePaint(newPaint);
  }

  /**
   *  Restores the values saved in doWork(), reading back any that were
   * written to files.
   */
  public void undoWork() {
    // Entry i of originals belongs to node i; the text bubble redirect below matches the one
    // doWork used.
    Object[] nodes = getChangedObjects();

    for (int i = 0; i < originals.size(); i++) {
      Object orig = originals.get(i);
      Object origFile = null;
      // An entry stored as a File is read back into the old value for this restore.
      if (orig instanceof File) {
        origFile = orig;
        orig = readObject((File) orig);
      }

      Object node = nodes[i];
      if (node instanceof DocumentNode && TextBubbleEditor.isTextBubble(node)) {
          node = TextBubbleEditor.getShape((VisualMember)node);
        }

      // The runtime type of the saved value picks how it is restored: a cloned node through
      // assign, a paint, the active flag, or a whole stroke.
      if (orig instanceof HasMultipleStrokes) {
        ((Assignable)node).assign(orig);
      } else if (orig instanceof Paint) {
        ((HasStroke) node).setStrokePaint((Paint) orig);
      } else if (orig instanceof Boolean) {
        ((HasStroke) node).setStrokeActive(((Boolean) orig).booleanValue());
      } else if (orig instanceof Stroke) {
        ((HasStroke) node).setStroke((Stroke) orig);
      }

      // The File entry is put back, so the list keeps holding the File rather than the object read
      // from it.
      if (origFile != null) {
        originals.setElementAt(origFile, i);
      }
    }
  }

  /**
   * A wrapper reports its own getLineWidth here, and any unknown stroke reports -1, which
   * setNewStroke treats as having no usable width.
   */
  public static float getStrokeWidth(Stroke stroke) {
    if (stroke instanceof BasicStroke) {
      return ((BasicStroke) stroke).getLineWidth();
    }
    if (stroke instanceof CalligraphyStroke) {
      return ((CalligraphyStroke) stroke).getLineWidth();
    }
    if (stroke instanceof WaveStroke) {
      return ((WaveStroke) stroke).getLineWidth();
    }
    if (stroke instanceof HasInnerStroke) {
      return ((HasInnerStroke) stroke).getLineWidth();
    }
    return -1;
  }

  /**
   * Looks through one wrapper level, and only Basic and Wave strokes have an end cap. Any other
   * stroke throws, which setNewStroke catches and replaces with cap 0.
   */
  public static int getEndCap(Stroke stroke) throws IllegalArgumentException {
    if (stroke instanceof HasInnerStroke) {
      stroke = (Stroke)((HasInnerStroke)stroke).getInnerStroke();
    }
    if (stroke instanceof BasicStroke) {
      return ((BasicStroke) stroke).getEndCap();
    }
    if (stroke instanceof WaveStroke) {
      return ((WaveStroke) stroke).getEndCap();
    }

    throw new IllegalArgumentException(
        "The stroke type \"" + stroke.getClass().getName() + "\" is not recognized as supporting an end cap style.");
  }

  /**
   * Uses the same unwrapping and the same two supported stroke kinds as getEndCap. For other
   * strokes setNewStroke falls back to join 0.
   */
  public static int getLineJoin(Stroke stroke) throws IllegalArgumentException {
    if (stroke instanceof HasInnerStroke) {
      stroke = (Stroke)((HasInnerStroke)stroke).getInnerStroke();
    }
    if (stroke instanceof BasicStroke) {
      return ((BasicStroke) stroke).getLineJoin();
    }
    if (stroke instanceof WaveStroke) {
      return ((WaveStroke) stroke).getLineJoin();
    }

    throw new IllegalArgumentException(
        "The stroke type \"" + stroke.getClass().getName() + "\" is not recognized as supporting a line join style.");
  }

}
