/*
 * Turns mouse input on the timeline into resizing, moving and selecting entries, moving the
 * playhead and editing the time selection. mouseDragged forwards to mousePressed, which branches
 * on the event ID. A press picks the mode: an entry edge within 4 pixels, an entry in a track row,
 * empty track area, or the thumb strip. Later drags continue that mode. Drag state is written
 * straight into the UI's package fields, which BasicTimelineUI.paint reads to draw ghosts and the
 * rubber band, and mouseReleased commits a move through translateEntries before resetting those
 * fields.
 */
package com.t4l.swing.timeline;

import com.t4l.OSTricks;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.event.MouseInputAdapter;

class TimelineMouseHandler extends MouseInputAdapter {
  public void mouseDragged(MouseEvent e) {
    mousePressed(e);
  }

  /**
   * Resets lastEdge so the next move inside the component sets the cursor again.
   */
  public void mouseExited(MouseEvent e) {
    lastEdge = NO_EDGE;
    ui.timeline.setCursor(NORMAL_CURSOR);
  }

  /**
   * Return int[3] whose first element is the appropriate NO_EDGE, LEFT_EDGE or
   * RIGHT_EDGE. The other two will be the track index and the entry index in the
   * track, or -1 if the first element is NO_EDGE.
   */
  private int[] getDraggableEdge(MouseEvent e) {
    // Only mutable tracks offer resize edges. The pointer's x plus and minus 4 pixels is turned
    // into times, with both bounds strict, and children are checked in order, left edge before
    // right. Where one entry ends exactly as the next begins, the earlier entry's right edge is
    // found first.
    int i = ui.getTrackForY(e.getPoint().y);
    if (i == -1 || ui.timeline.isTrackMutable(i) == false) {
      return new int[] {NO_EDGE, -1, -1};
    }

    TimelineTrack track = ui.timeline.getTimelineTrack(i);

    int x = e.getPoint().x;
    double minT = ui.getTimeForX(x - 4);
    double maxT = ui.getTimeForX(x + 4);
    for (int a = 0; a < track.getChildCount(); a++) {
      double t = track.getStartTimeOfChild(a);
      if (minT < t && t < maxT) {
        return new int[] {LEFT_EDGE, i, a};
      }
      t += track.getDurationOfChild(a);
      if (minT < t && t < maxT) {
        return new int[] {RIGHT_EDGE, i, a};
      }
    }

    return new int[] {NO_EDGE, -1, -1};
  }

  public void mouseMoved(MouseEvent e) {
    int edge = getDraggableEdge(e)[0];
    // The cursor is set only when the edge kind differs from the one found on the previous move.
    if (edge != lastEdge) {
      if (edge == LEFT_EDGE) {
        ui.timeline.setCursor(LEFT_CURSOR);
      } else if (edge == RIGHT_EDGE) {
        ui.timeline.setCursor(RIGHT_CURSOR);
      } else {
        ui.timeline.setCursor(NORMAL_CURSOR);
      }
      lastEdge = edge;
    }

    // Nameable entries get a two-line HTML tooltip with the name and the duration truncated to
    // hundredths, so 3.456 s shows as 3.45.
    DocumentNode obj = ui.getEntryAtPoint(e.getX(), e.getY());
    if (obj instanceof Nameable) {
      TimelineTrack p = (TimelineTrack)((DocumentNode)obj).getParent();
      double d = p.getDurationOfChild(p.getIndex(obj));
      d = (int)(d * 100) / 100.0d;
      String duration = Strings.Get("DURATION", d);
      String text = new StringBuffer("<html>").append(obj.getName()).append("<BR>")
          .append(duration).append("</html>").toString();
      ui.timeline.setToolTipText(text);
    } else {
      ui.timeline.setToolTipText(null);
    }
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  /**
   * A move is committed when entries were shifted in time, or, if vertical dragging is allowed,
   * when they were dropped over a different track from the one clicked. The track offset is
   * dragOverTrack minus clickedTrack. Afterwards all drag state is cleared, and a popup trigger
   * opens the contextual menu only when nothing was moved.
   */
  public void mouseReleased(MouseEvent e) {
    ui.thumbIsSelected = false;
    draggingInsideSelection = false;

    boolean didWork = false;
    selectedBounds = null;

    if ((ui.draggedTimeDisplacement != 0.0
        || (restrictDraggingVertically == false && ui.dragOverTrack != -1
            && ui.dragOverTrack != ui.clickedTrack))
        && ui.draggedObjects.size() > 0) {
      Vector list = new Vector();
      list.addAll(ui.draggedObjects);

      int trackDisplacement = 0;

      if (restrictDraggingVertically == false) {
        trackDisplacement = ui.dragOverTrack - ui.clickedTrack;
      }

      // Row images are marked dirty before translateEntries changes the entries.
      ui.makeTracksDirty();
      ui.timeline.translateEntries(list, ui.draggedTimeDisplacement,
          trackDisplacement, null);

      ui.timeline.repaint();
      didWork = true;
    }

    if (ui.draggedRectangle != null) {
      ui.draggedRectangle = null;
      ui.timeline.repaint();
    }

    draggingThumb = false;
    draggingOther = false;
    ui.clickedEntry = -1;
    ui.clickedTrack = -1;
    ui.dragOverTrack = -1;
    ui.draggedObjects.clear();
    ui.draggedTimeDisplacement = 0.0d;
    ui.draggedObjects.clear();

    ui.repaintThumb(ui.selectedTime);

    if (didWork == false && VisualCanvasPanel.isPopupTrigger(e)) {
      ui.draggedTimeDisplacement = 0.0d;
      ui.timeline.showContextualMenu(e);
    }
  }

  /**
   * draggingThumb and draggingOther keep the mode chosen at the press for the rest of the drag.
   * restrictDraggingVertically is set when the selection spans tracks, so such a drag moves
   * entries only in time.
   */
  boolean draggingThumb = false, draggingOther = false,
      restrictDraggingVertically = false;

  /**
   * Time under the pointer when an entry drag started; the time displacement is measured from it.
   */
  double clickedTime = -1;
  /**
   * -1 matches no edge kind, so the first mouseMoved always sets a cursor.
   */
  int lastEdge = -1;
  int NO_EDGE = 0;
  int LEFT_EDGE = 1, RIGHT_EDGE = 2;
  Cursor RIGHT_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
  Cursor LEFT_CURSOR = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
  Cursor NORMAL_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  /**
   * Result of getDraggableEdge at the last press: the edge kind, the track index and the child
   * index.
   */
  int[] draggingEdge;

  /**
   * Pointer position at the press; it is the origin of the rubber band and of the pixel offsets
   * during a drag.
   */
  Point clickLoc;
  private boolean draggingInsideSelection;

  /**
   * The entry's start and end at a press on an edge; the edge that was not grabbed stays fixed at
   * these values.
   */
  float originalStartTime, originalEndTime;

  TimelineMouseHandler(BasicTimelineUI ui) {
    this.ui = ui;
    draggingThumb = false;
    draggingOther = false;
    restrictDraggingVertically = false;
    clickedTime = -1;
    lastEdge = -1;
    NO_EDGE = 0;
    LEFT_EDGE = 1;
    RIGHT_EDGE = 2;
    RIGHT_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    LEFT_CURSOR = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
    NORMAL_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    draggingEdge = new int[] {NO_EDGE, -1, -1};
    draggingInsideSelection = false;

  }

  public void mousePressed(MouseEvent e) {
    if (VisualCanvasPanel.isPopupTrigger(e)) {
      ui.timeline.showContextualMenu(e);
      return;
    }
    ui.timeline.requestFocus();

    // A drag with no recorded press uses its own point as the origin. draggedYOffset is the
    // vertical travel since the press, or 0 when vertical moves are restricted.
    if (e.getID() == MouseEvent.MOUSE_PRESSED) {
      clickLoc = e.getPoint();
    } else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
      if (clickLoc == null) {
        clickLoc = e.getPoint();
      }

      // set the offset factor
      if (restrictDraggingVertically) {
        ui.draggedYOffset = 0;
      } else {
        ui.draggedYOffset = e.getPoint().y - clickLoc.y;
      }
    }

    // A press near an entry edge remembers the entry's span and starts a resize. Later drags set
    // the span from the fixed edge to the pointer's time, clamped at zero, so pulling past the
    // fixed edge swaps which end moves.
    if (e.getID() == MouseEvent.MOUSE_PRESSED) { // press over an edge
      draggingEdge = getDraggableEdge(e);
      if (draggingEdge[0] != NO_EDGE) {
        TimelineTrack t = ui.timeline.getTimelineTrack(draggingEdge[1]);
        originalStartTime = (float)t.getStartTimeOfChild(draggingEdge[2]);
        originalEndTime = (float)(originalStartTime + t
            .getDurationOfChild(draggingEdge[2]));
        return;
      }
    } else if (draggingEdge[0] != NO_EDGE && e.getID() == MouseEvent.MOUSE_DRAGGED) {
      // resize the entry whose edge was grabbed

      MutableTimelineTrack t = (MutableTimelineTrack)ui.timeline
          .getTimelineTrack(draggingEdge[1]);
      ui.makeTrackDirty(t);

      double time = ui.getTimeForX(e.getPoint().x);
      if (time < 0.0) time = 0.0d;

      float t1, t2;

      if (draggingEdge[0] == LEFT_EDGE) {
        t1 = (float)Math.min(time, originalEndTime);
        t2 = (float)Math.max(time, originalEndTime);
      } else {
        t1 = (float)Math.min(time, originalStartTime);
        t2 = (float)Math.max(time, originalStartTime);
      }

      // recalculate time if offscreen
      float c1 = ui.getXForTime(t1);
      float c2 = ui.getXForTime(t2);
      // An entry pushed wholly off the left keeps its end 30 pixels into the component, and one
      // pushed off the right keeps its start 30 pixels before the right border. Example: with the
      // start at x -50 and the end at x 10, the end becomes the time at x 30.
      if (c2 < BasicTimelineUI.ON_SCREEN_MIN_PIXELS && c1 < 0.0f) {
        c2 = BasicTimelineUI.ON_SCREEN_MIN_PIXELS;
        t2 = (float)ui.getTimeForX((int)(c2 + 0.5f));

      } else if (c1 > ui.timeline.getWidth() - BasicTimelineUI.ON_SCREEN_MIN_PIXELS
          && c2 > ui.timeline.getWidth()) {
        c1 = ui.timeline.getWidth() - BasicTimelineUI.ON_SCREEN_MIN_PIXELS;
        t1 = (float)ui.getTimeForX((int)(c1 + 0.5f));
      }

      ui.timeline.resizeEntry(t, draggingEdge[2], t1, t2);

      ui.timeline.repaint();
      return;

    }

    int x = e.getPoint().x;
    int y = e.getPoint().y;

    // y becomes relative to the top inset, so a value below thumbHeight means the thumb strip.
    y -= ui.i.top;

    int thumbHeight = ui.getThumbHeight();

    double time = ui.getTimeForX(x);
    if (time < 0.0d) {
      time = 0.0d;
    }

    // On a press with time selection on, a press strictly inside a selection wider than 0.00001 s
    // keeps that selection and sets draggingInsideSelection. Any other press collapses the
    // selection to the pressed time, and later thumb drags extend it.
    if (e.getID() == MouseEvent.MOUSE_PRESSED
        && ui.timeline.isTimeSelectionEnabled()) {
      // we aren't dragging the timeSelection if it is really small.
      double min = Math.min(ui.timeline.getSelectionStartTime(), ui.timeline
          .getSelectionEndTime());
      double max = Math.max(ui.timeline.getSelectionStartTime(), ui.timeline
          .getSelectionEndTime());

      if ((max - min) > 0.00001d) {
        if (min < time && time < max) {
          // time is inside
          draggingInsideSelection = true;
        } else {
          // start a new selection
          ui.timeline.setSelectionStartTime(time);
          ui.timeline.setSelectionEndTime(time);
          draggingInsideSelection = false;
        }
      } else {
        // start a new selection
        ui.timeline.setSelectionStartTime(time);
        ui.timeline.setSelectionEndTime(time);
      }
    }

    // The track area is used when the press is below the thumb strip, no thumb drag is active and
    // a selection model exists. draggingOther keeps it in use for the whole drag; otherwise the
    // thumb is grabbed.
    if ((y >= thumbHeight && draggingThumb == false
        && ui.timeline.getSelectionModel() != null) || draggingOther) {
      draggingOther = true;
      y -= thumbHeight;

      if (ui.clickedTrack != -1 && ui.clickedEntry != -1) {

        // The displacement is the pointer's time minus the time at the press. It is limited so the
        // clicked entry, read from the clicked track as an AudioTrack, does not start before zero:
        // a start of 2 s with a displacement of -3 s gives -2 s.
        ui.draggedTimeDisplacement = ui.getTimeForX(x) - clickedTime;

        // don't let the clicked entry move before time zero
        AudioEntry entry = (AudioEntry)((AudioTrack)ui.timeline
            .getTimelineTrack(ui.clickedTrack)).getAudioEntry(ui.clickedEntry);
        if (ui.draggedTimeDisplacement + entry.getStartTime() < 0.0d) {
          ui.draggedTimeDisplacement = -entry.getStartTime();
        }

        // The bounds of the selected entries are taken once per drag and cleared on release. Each
        // is shifted by the pointer's pixel travel, and the displacement is limited so at least 30
        // pixels of every entry stay inside the component.
        if (selectedBounds == null) {
          Vector v = new Vector();
          DocumentNode[] obj = ui.selectionModel.getSelection();
          for (int a = 0; a < obj.length; a++) {
            Rectangle r1 = ui.getBounds(obj[a]);
            if (r1 != null) {
              v.add(r1);
            }
          }
          selectedBounds = (Rectangle[])v.toArray(new Rectangle[v.size()]);
        }

        for (int a = 0; a < selectedBounds.length; a++) {
          Rectangle r1 = new Rectangle(selectedBounds[a]);
          r1.x += (e.getX() - clickLoc.x);
          // ok, if either side is out of bounds, adjust it so its ok.
          if (r1.x + r1.width < BasicTimelineUI.ON_SCREEN_MIN_PIXELS) {
            r1.x = BasicTimelineUI.ON_SCREEN_MIN_PIXELS - r1.width;
            if (r1.x < 0) {
              int dx = r1.x - selectedBounds[a].x;
              ui.draggedTimeDisplacement = Math.max(ui.draggedTimeDisplacement, ui
                  .getTimeForX(dx + clickLoc.x)
                  - ui.getTimeForX(clickLoc.x));
            }
          } else if (r1.x > ui.timeline.getWidth() - BasicTimelineUI.ON_SCREEN_MIN_PIXELS) {
            r1.x = ui.timeline.getWidth() - BasicTimelineUI.ON_SCREEN_MIN_PIXELS;
            if (r1.x + r1.width > ui.timeline.getWidth()) {
              int dx = r1.x - selectedBounds[a].x;
              ui.draggedTimeDisplacement = Math.min(ui.draggedTimeDisplacement, ui
                  .getTimeForX(dx + clickLoc.x)
                  - ui.getTimeForX(clickLoc.x));
            }
          }
        }

        // The row under the pointer becomes dragOverTrack; setting a past the loop's end stops the
        // search.
        if (ui.timeline.isInverted()) {
          for (int a = ui.timeline.getTrackCount() - 1; a >= 0; a--) {
            TimelineTrack track = ui.timeline.getTimelineTrack(a);
            int trackHeight = ui.getTrackHeight(track);
            if (y < trackHeight) {
              ui.dragOverTrack = a;
              a = -1;
            }
            y -= trackHeight;
          }
        } else {
          for (int a = 0; a < ui.timeline.getTrackCount(); a++) {
            TimelineTrack track = ui.timeline.getTimelineTrack(a);
            int trackHeight = ui.getTrackHeight(track);
            if (y < trackHeight) {
              ui.dragOverTrack = a;
              a = ui.timeline.getTrackCount();
            }
            y -= trackHeight;
          }
        }

        ui.timeline.repaint();
        return;
      } else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
        // Dragging from a point with no clicked entry draws a rubber band from the press point. On
        // each drag event, the selection is replaced with every entry whose bounds the band
        // touches.
        if (ui.draggedRectangle == null) {
          ui.draggedRectangle = new Rectangle();
        }

        ui.draggedRectangle.setFrame(clickLoc.x, clickLoc.y, 0, 0);
        ui.draggedRectangle.add(e.getPoint());

        Vector list = new Vector();
        for (int a = 0; a < ui.timeline.getTrackCount(); a++) {
          TimelineTrack t = ui.timeline.getTimelineTrack(a);
          for (int b = 0; b < t.getChildCount(); b++) {
            Rectangle bounds = ui.getBounds(t.getChildAt(b));
            if (ui.draggedRectangle.intersects(bounds)) {
              list.add(t.getChildAt(b));
            }
          }
        }

        ui.selectionModel.setSelection(DocumentNodeUtils.toDocumentNodeArray(list));
        ui.timeline.repaint();
        return;
      }

      // A press on a track row walks the rows in display order. Every child whose span contains
      // the time goes through selectTrackEntry, and if it supports dragging and is selected
      // afterwards it becomes the clicked entry. Every selected, draggable entry in any track then
      // joins draggedObjects, and the time under the pointer becomes the drag origin.
      int a = 0;
      if (ui.timeline.isInverted()) {
        a = ui.timeline.getTrackCount() - 1;
      }

      while (a >= 0 && a < ui.timeline.getTrackCount()) {
        TimelineTrack track = ui.timeline.getTimelineTrack(a);
        int trackHeight = ui.getTrackHeight(track);
        if (y < trackHeight) {
          // find the entry that contains "time".
          for (int b = 0; b < track.getChildCount(); b++) {
            double start = track.getStartTimeOfChild(b);
            double length = track.getDurationOfChild(b);
            if (time >= start && time <= start + length) {
              ui.selectTrackEntry(track, b, e.isShiftDown(),
                  OSTricks.usingMac ? e.isMetaDown() : e.isControlDown());
              if (e.getID() == MouseEvent.MOUSE_PRESSED
                  && ui.timeline.isDraggingSupported(a, b)) {

                DocumentNode obj = ui.timeline.getTimelineTrack(a)
                    .getChildAt(b);
                if (ui.selectionModel.contains(obj)) {
                  ui.clickedTrack = a;
                  ui.clickedEntry = b;
                }

              }
            }
          }
          if (ui.clickedEntry != -1 && ui.clickedTrack != -1) {
            ui.draggedObjects.clear();

            ui.draggedTimeDisplacement = 0;

            clickedTime = ui.getTimeForX(x);
            for (int a2 = 0; a2 < ui.timeline.getTrackCount(); a2++) {
              TimelineTrack track2 = ui.timeline.getTimelineTrack(a2);
              for (int b = 0; b < track2.getChildCount(); b++) {
                DocumentNode obj = track2.getChildAt(b);
                if (ui.selectionModel.contains(obj)) {
                  if (ui.timeline.isDraggingSupported(a2, b)) {
                    ui.draggedObjects.add((DocumentNode)obj);
                  }
                }
              }
            }
          }
          restrictDraggingVertically = ui.doesSelectionSpanAcrossTracks();

          return;
        }
        y -= trackHeight;
        if (ui.timeline.isInverted()) {
          a--;
        } else {
          a++;
        }
      }
      return;
    } else {
      // Thumb mode: the time is clamped to the duration below.
      ui.thumbIsSelected = true;
    }

    double duration = ui.timeline.getDuration();
    if (time > duration) {
      time = duration;
    }

    if (ui.timeline.isTimeSelectionEnabled()) {
      double min = Math.min(ui.timeline.getSelectionStartTime(), ui.timeline
          .getSelectionEndTime());
      double max = Math.max(ui.timeline.getSelectionStartTime(), ui.timeline
          .getSelectionEndTime());

      // Inside an existing selection the playhead stays between its ends; otherwise the
      // selection's end follows the pointer.
      if (draggingInsideSelection) {
        time = Math.max(time, min);
        time = Math.min(time, max);
      } else {
        // extend the new selection
        ui.timeline.setSelectionEndTime(time);
      }
    }

    // Setting the selected time fires the property change through which the UI moves the thumb
    // and, when needed, shifts the mapping.
    ui.timeline.setSelectedTime(time);
    draggingThumb = true;
  }

  final BasicTimelineUI ui;

  Rectangle[] selectedBounds;
}
