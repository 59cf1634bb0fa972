/*
 * Draws a timeline component and keeps the track rows, the tick ruler and the playhead thumb in
 * step with the model. A single time-to-x LinearFunction, stored as a client property of the
 * timeline, drives every conversion between seconds and pixels. notifyTimeChanged,
 * createDefaultFunction and proofFunction build that function from the width, zoom, duration, FPS
 * and tick length, then pull it back so the thumb stays on screen. Each track row and the ruler
 * are painted into pooled images that are reused until their bounds, mapping or time selection
 * change. Listeners on the tracks, the selection model and the component mark those images dirty
 * and repaint, while TimelineMouseHandler writes drag state into package fields that paint reads.
 */
package com.t4l.swing.timeline;

import com.t4l.Application;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.SimpleTextBoxFactory;
import com.t4l.doc.SelectionModel;
import com.t4l.image.ImageLoader;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacGraphics2D;
import com.t4l.math.LinearFunction;
import com.t4l.swing.JTimeline;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.util.Nameable;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * UI delegate for a JTimeline. Paints the tracks, the tick marks and labels and the
 * thumb, and handles mouse interaction with them.
 */
public class BasicTimelineUI extends ComponentUI {
  /**
   * Minimum number of pixels of an entry that TimelineMouseHandler keeps inside the component
   * while an entry is resized or moved.
   */
  public static final int ON_SCREEN_MIN_PIXELS = 30;

  /** Client property key of the function that maps time to x coordinates. */
  private static final String TIME_TO_X_FUNCTION = "time to x function";

  /** The Timeline we are creating UI's for */
  JTimeline timeline;

  /**
   * Holds the y pixel offset the user has dragged a selection. This is set during a
   * mouseDragged.
   */
  int draggedYOffset = 0;

  /**
   * Holds the amount of time that the selection was dragged.
   */
  double draggedTimeDisplacement = 0.0;
  /** The list of objects being dragged. */
  Vector draggedObjects = new Vector();
  /**
   * The track the user has performed a drag operation over. This is used to check
   * whether the user has dragged the mouse over a different track than the one clicked
   * on. -1 indicates the user not performing a drag operation. Note: if the user is not
   * performing a drag operation, this variable has no meaning.
   */
  int dragOverTrack = -1;

  // internal variables.
  /** The track we are clicked on */
  int clickedTrack = -1;
  /** The entry we clicked on */
  int clickedEntry = -1;
  /**
   * Determines if the tick marks and labels are drawn below the tracks. Default is below.
   */
  boolean drawTicksAndLabelsBelow = true;

  /**
   * Rejects a null timeline, registers a TrackListener for track additions and removals, and
   * attaches to the selection model. It then runs the track listener once by hand, so the tracks
   * already present get a list listener before any change event arrives.
   */
  public BasicTimelineUI(JTimeline timeline, SelectionModel selectionModel) {
    if (timeline == null) {
      throw new NullPointerException("Timeline must not be null.");
    }
    this.timeline = timeline;
    TrackListener tl = new TrackListener();
    timeline.addTrackChangeListener(tl);
    setSelectionModel(selectionModel);
    tl.stateChanged(null);
  }

  /**
   * Shared by every DocumentNode track. When a track's children are added, removed or changed, the
   * event source is that track, so its cached row image is invalidated and the whole timeline is
   * repainted.
   */
  ListDataListener trackChildListener = new ListDataListener() {
    public void intervalAdded(ListDataEvent e) {
      contentsChanged(e);
    }

    public void intervalRemoved(ListDataEvent e) {
      contentsChanged(e);
    }

    public void contentsChanged(ListDataEvent e) {
      Object src = e.getSource();
      if (src instanceof DocumentNode) {
        DocumentNode s = (DocumentNode)src;
        CachedImage c = (CachedImage)s.getTransientValue(CACHED_IMAGE_KEY);
        if (c != null) c.invalidate();
      }
      timeline.repaint();
    }
  };

  /**
   * Keeps trackChildListener attached to exactly the current set of tracks by comparing the tracks
   * known from the previous call with the timeline's tracks now.
   */
  class TrackListener implements ChangeListener {

    /**
     * addedList holds the tracks that currently carry trackChildListener; tempList is scratch
     * space refilled on each call.
     */
    HashSet addedList = new HashSet();
    HashSet tempList = new HashSet();

    /**
     * Synchronized because both sets are reused between calls. The constructor calls it with a
     * null event, so the event must not be read.
     */
    public synchronized void stateChanged(ChangeEvent e) {
      // first, determine if any nodes have been added or removed.
      tempList.clear();
      for (int a = 0; a < timeline.getTrackCount(); a++) {
        TimelineTrack t = timeline.getTimelineTrack(a);
        tempList.add(t);
      }

      // Tracks that have gone lose the listener. They are gathered in toRemove and dropped after
      // the loop, because removing from addedList while iterating it would make the HashSet
      // iterator throw ConcurrentModificationException.
      Iterator ai = addedList.iterator();

      HashSet toRemove = new HashSet();
      while (ai.hasNext()) {
        TimelineTrack t = (TimelineTrack)ai.next();
        if (tempList.contains(t) == false) { // it's been removed! Stop listening
          if (t instanceof DocumentNode) {
            ((DocumentNode)t).getListModelView().removeListDataListener(trackChildListener);
          }
          toRemove.add(t);
        }
      }
      addedList.removeAll(toRemove); // remove them from our list

      // Tracks not seen before get the listener, so a track that stays in the timeline is
      // registered only once.
      Iterator ti = tempList.iterator();
      while (ti.hasNext()) {
        TimelineTrack t = (TimelineTrack)ti.next();
        if (addedList.contains(t) == false) { // it's been added!
          if (t instanceof DocumentNode) {
            ((DocumentNode)t).getListModelView().addListDataListener(trackChildListener);
          }
          addedList.add(t);
        }
      }
    }

  }

  /**
   * Repaints both the new and the previous selection, so deselected nodes lose their highlight
   * while newly selected ones gain it.
   */
  private ChangeListener smListener = new ChangeListener() {

    // Selection seen at the previous event; it starts empty, so the first event repaints only the
    // new selection.
    DocumentNode[] oldSelection = new DocumentNode[0];

    public void stateChanged(ChangeEvent e) {
      DocumentNode[] selection = selectionModel.getSelection();
      for (int a = 0; a < selection.length; a++) {
        repaint(selection[a]);
      }

      for (int a = 0; a < oldSelection.length; a++) {
        repaint(oldSelection[a]);
      }

      oldSelection = selection;

    }
  };

  /** Quick and dirty method to repaint any element in the timeline. */
  public void repaint(DocumentNode node) {
    // The node is taken as the track if it is one, but a TimelineTrack parent overrides that, so a
    // child entry resolves to the track that holds it.
    TimelineTrack track = null;
    if (node instanceof TimelineTrack) {
      track = (TimelineTrack)node;
    }
    // now check this guys parent, to see if we can get a track node
    DocumentNodeInterface parent = node.getParent();
    if (parent instanceof TimelineTrack) {
      track = (TimelineTrack)parent;
    }

    int index = timeline.getIndexOf(track);
    if (track == null || index != -1) {

      // The row's top y is the thumb strip plus the top inset plus the heights of the rows shown
      // above it, which are the later tracks when inverted. Example with 20-pixel rows: index 2 in
      // normal order gives 14 + 5 + 40 = 59.
      int y = getThumbHeight() + i.top;

      if (timeline.isInverted()) {
        for (int a = timeline.getTrackCount() - 1; a > index; a--) {
          y += getTrackHeight(timeline.getTimelineTrack(a));
        }
      } else {
        for (int a = 0; a < index; a++) {
          y += getTrackHeight(timeline.getTimelineTrack(a));
        }
      }

      // A track repaints its whole row, and its cached image is marked dirty first so paint does
      // not reuse the old picture.
      if (node == track) {
        int height = getTrackHeight(track);
        makeTrackDirty(track);
        timeline.repaint(0, y, timeline.getWidth(), height);
        return;
      }

      // A child entry repaints only the horizontal span from its start time to its end time, each
      // rounded to the nearest pixel. A child that is no longer in the track is ignored.
      if (parent != null && parent == track) {
        int height = getTrackHeight(track);

        int childIndex = track.getIndex(node);
        if (childIndex == -1) return;

        double startTime = track.getStartTimeOfChild(childIndex);
        int startX = (int)(getXForTime(startTime) + 0.5f);
        int endX = (int)(getXForTime(startTime + track.getDurationOfChild(childIndex)) + 0.5f);
        makeTrackDirty(track);
        timeline.repaint(new Rectangle(startX, y, endX - startX, height));
      }
    } else {
      // When the resolved track is not in this timeline, a child entry falls back to repainting
      // its track node.
      if (track != node && track instanceof DocumentNode) {
        repaint((DocumentNode)track);
      }
    }
  }

  /**
   * Moves smListener from the old selection model to the new one. With a null model nothing is
   * listened to, and the drawing code treats every entry as unselected.
   */
  protected void setSelectionModel(SelectionModel sm) {
    if (selectionModel != null) {
      selectionModel.removeChangeListener(smListener);
    }

    selectionModel = sm;

    if (sm != null) {
      sm.addChangeListener(smListener);
    }
  }

  /** Stores the current selection model. May be null. */
  SelectionModel selectionModel;

  /**
   * Returns the preferred size with twice the preferred width.
   */
  public Dimension getMaximumSize(JComponent c) {
    Dimension d = getPreferredSize(c);
    d.width *= 2;
    return d;
  }

  /**
   * Returns the preferred size with a fixed width of 100 pixels.
   */
  public Dimension getMinimumSize(JComponent c) {
    Dimension d = getPreferredSize(c);
    d.width = 100;
    return d;
  }

  /**
   * Margins around the drawing area. The top inset sits above the thumb strip, the side insets
   * bound the mapped time range and clip entries, and the smaller side inset also sets the thumb
   * image width.
   */
  protected Insets i = new Insets(5, 5, 5, 5);

  /**
   * Return the tick label height so we know how much space to allot for the low vertical
   * space.
   */
  public int getTicksAndLabelsHeight() {
    // Fixed ruler height; getPreferredSize adds it only when the ruler is below the tracks.
    return 18;
  }

  /**
   * Return the preferred size of the timeline based on the number of tracks and the
   * duration of the timeline.
   */
  public Dimension getPreferredSize(JComponent c) {
    // Height is the thumb strip, every track row, the vertical insets and, when drawn below, the
    // ruler.
    int height = getThumbHeight();
    for (int a = 0; a < timeline.getTrackCount(); a++) {
      height += getTrackHeight(timeline.getTimelineTrack(a));
    }

    if (drawTicksAndLabelsBelow) {
      height += i.top + i.bottom + getTicksAndLabelsHeight();
    } else {
      height += i.top + i.bottom;
    }

    // Width is the fully zoomed-in length. For 10 seconds at 30 FPS with a tick length of 4 that
    // is 1200 pixels, plus 10 for the insets.
    int width = (int)(timeline.getDuration() * timeline.getFPS() * timeline.getTickLength()
        + i.left + i.right);

    return new Dimension(width, height);
  }

  /**
   * Every track gets the same height whatever track is passed: 18 pixels in low-resolution mode,
   * 20 otherwise.
   */
  public int getTrackHeight(TimelineTrack t) {
    if (Application.LOW_RESOLUTION_MODE) {
      return 18;
    } else {
      return 20;
    }
  }

  /**
   * Sum of all row heights; paintThumb uses it to run the playhead line down through every track.
   */
  public int getTrackHeights() {
    int sum = 0;
    for (int a = 0; a < timeline.getTrackCount(); a++) {
      TimelineTrack t = timeline.getTimelineTrack(a);
      sum += getTrackHeight(t);
    }
    return sum;
  }

  public int getThumbHeight() {
    return 14;
  }

  /**
   * Paints the tracks, the ticks and labels, the thumb, any dragged entries and the
   * drag rectangle.
   */
  public void paint(Graphics g, JComponent c) {
    // Layout from the top: the thumb strip at the top inset, the track rows starting below it,
    // then the ruler. With the ruler above, the ruler takes y 0 and the thumb y 1. Row heights are
    // computed once, and each row's y is saved so dragged entries can later be drawn over the
    // right row.
    Rectangle r = new Rectangle();
    Graphics2D g2 = (Graphics2D)g;
    g2 = MacGraphics2D.filter(g2);
    g2.setRenderingHints(VisualComponent.qualityHints);

    r.x = i.left;
    r.width = timeline.getWidth() - i.right - i.left;

    int thumbHeight = getThumbHeight();

    int[] heights = new int[timeline.getTrackCount()];
    int[] ys = new int[timeline.getTrackCount()];
    int totalTrackHeight = 0;
    for (int a = 0; a < timeline.getTrackCount(); a++) {
      heights[a] = getTrackHeight(timeline.getTimelineTrack(a));
      totalTrackHeight += heights[a];
    }

    r.y = getThumbHeight() + i.top;

    // The focus ring surrounds the combined area of all track rows.
    if (timeline.hasFocus()) {
      r.height = totalTrackHeight;
      MiscAWT.paintFocus(g2, r);
    }

    // When inverted, the last track is drawn at the top, so rows are laid out from the highest
    // index down. ys is indexed by track number in both orders.
    if (timeline.isInverted()) {
      for (int a = timeline.getTrackCount() - 1; a >= 0; a--) {
        r.height = heights[a];
        renderTrack(g2, a, r);
        ys[a] = r.y;
        r.y += r.height;
      }
    } else {
      for (int a = 0; a < timeline.getTrackCount(); a++) {
        r.height = heights[a];
        renderTrack(g2, a, r);
        ys[a] = r.y;
        r.y += r.height;
      }
    }

    int bottom = r.y;

    if (drawTicksAndLabelsBelow) {
      r.y = bottom;
    } else {
      r.y = 0;
    }
    r.height = getTicksAndLabelsHeight();
    renderTicksAndLabels(g2, r);

    if (drawTicksAndLabelsBelow) {
      r.y = i.top;
    } else {
      r.y = 1;
    }

    // Draw the thumb.
    r.height = thumbHeight;
    paintThumb(g2, r);

    // While a drag has moved entries in time, each dragged entry is drawn again as a selected
    // ghost. The ghost sits at the shifted start time, clamped to the insets, and is offset
    // vertically by draggedYOffset. A purely vertical drag shows no ghost.
    if (draggedTimeDisplacement != 0.0f) {
      for (int a = 0; a < timeline.getTrackCount(); a++) {
        TimelineTrack track = timeline.getTimelineTrack(a);
        for (int b = 0; b < track.getChildCount(); b++) {
          DocumentNode obj = track.getChildAt(b);
          if (draggedObjects.contains(obj)) {
            double startTime = track.getStartTimeOfChild(b) + draggedTimeDisplacement;
            double endTime = startTime + track.getDurationOfChild(b);
            int x = (int)(getXForTime(startTime) + 0.5f);
            int x2 = (int)(getXForTime(endTime) + 0.5f);

            if (x < i.left) {
              x = i.left;
            }

            if (x2 > timeline.getWidth() - i.right) {
              x2 = timeline.getWidth() - i.right;
            }

            int w = x2 - x;
            int h = getTrackHeight(track);
            int y = ys[a];

            Rectangle r2 = new Rectangle(x, y + draggedYOffset, w, h);

            paintEntry((Graphics2D)g, track, b, obj, r2, true);
          }
        }
      }
    }

    // The rubber-band rectangle is filled with translucent black, and only while the timeline is
    // enabled.
    if (draggedRectangle != null && timeline.isEnabled()) {
      g.setColor(new Color(0, 0, 0, 128));
      g.fillRect(draggedRectangle.x, draggedRectangle.y, draggedRectangle.width,
              draggedRectangle.height);
    }
  }

  /**
   * Returns the bounding box of the specified entry. Throws a NullPointerException if
   * the entry's parent is not a timeline track.
   */
  public Rectangle getBounds(DocumentNode obj) {

    // Repeats paint's row layout: y starts below the thumb strip and adds the rows shown above the
    // entry's track. x spans the entry's start and end times, each rounded to the nearest pixel.
    int y = i.top + getThumbHeight();

    DocumentNode p = obj.getParent();
    if (p instanceof TimelineTrack == false) throw null;
    TimelineTrack t = (TimelineTrack)p;

    if (timeline.isInverted()) {
      for (int a = timeline.getTrackCount() - 1; a >= 0; a--) {
        if (timeline.getTimelineTrack(a) == t) break;
        y += getTrackHeight(timeline.getTimelineTrack(a));
      }
    } else {
      for (int a = 0; a < timeline.getTrackCount(); a++) {
        if (timeline.getTimelineTrack(a) == t) break;
        y += getTrackHeight(timeline.getTimelineTrack(a));
      }
    }

    int k = t.getIndex(obj);
    int x1 = (int)(getXForTime(t.getStartTimeOfChild(k)) + 0.5);
    int x2 = (int)(getXForTime(t.getStartTimeOfChild(k) + t.getDurationOfChild(k)) + 0.5);
    return new Rectangle(x1, y, x2 - x1, getTrackHeight(t));
  }

  /**
   * Pooled image of one painted row together with the conditions it was painted under; isValid
   * tells whether it can be drawn again as it is.
   */
  public class CachedImage {
    public BufferedImage img;

    /** The row bounds used to create the rendered object. */
    public Rectangle rowBounds;

    /** The time to x function the image was rendered with. */
    LinearFunction f;

    /**
     * Time selection recorded when painted. -1 means none was recorded, and invalidate turns a
     * recorded value into -2 so it cannot be mistaken for that unrecorded state.
     */
    double selectedStart = -1.0;

    double selectedEnd = -1.0;

    /**
     * Returns the image to the ImageUtilities pool and clears the bounds and the mapping, so
     * isValid fails until the next paint refills them.
     */
    public void invalidate() {
      rowBounds = null;
      ImageUtilities.checkinImage(img);
      img = null;
      f = null;
      if (selectedStart != -1.0) {
        selectedStart = -2.0;
      }

      if (selectedEnd != -1.0) {
        selectedEnd = -2.0;
      }
    }

    /**
     * Valid only when the image was painted for equal bounds, with a mapping equal to the current
     * client property, and either with no recorded selection or with a recorded start and end that
     * still equal the timeline's.
     */
    public boolean isValid(Rectangle rBounds) {
      if (rowBounds == null || f == null) return false;
      if (rowBounds.equals(rBounds) == false) return false;
      LinearFunction function = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
      if (!f.equals(function))
        return false;

      if (selectedStart == -1.0 && selectedEnd == -1.0
          || selectedStart == timeline.getSelectionStartTime()
          && selectedEnd == timeline.getSelectionEndTime()) return true;
      return false;
    }
  }

  /**
   * Time of the playhead, copied from the timeline on each selected-time change. Every mapping is
   * anchored at it, so zooming keeps the thumb in place.
   */
  float selectedTime = 0.0f;

  /**
   * Renders the ticks and labels of the timeline, using a cached image while it is
   * still valid.
   */
  private void renderTicksAndLabels(Graphics2D g, Rectangle rowBounds) {
    // Repaints the ruler image only when it is missing or invalid. With unchanged bounds, the
    // existing image is cleared to transparent with the Clear composite and reused. Otherwise the
    // old image goes back to the pool and a new ARGB image of the row size is checked out.
    // Translating by the row origin lets paintTicksAndLabels draw in component coordinates.
    if (ticksAndLabelsImage == null || ticksAndLabelsImage.isValid(rowBounds) == false) {
      Graphics2D g2;

      if (ticksAndLabelsImage == null) {
        ticksAndLabelsImage = new CachedImage();
      }
      if (ticksAndLabelsImage.rowBounds != null
          && ticksAndLabelsImage.rowBounds.equals(rowBounds)) {
        // same size: clear and reuse the existing image
        g2 = ticksAndLabelsImage.img.createGraphics();
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, ticksAndLabelsImage.img.getWidth(), ticksAndLabelsImage.img
            .getHeight());
        g2.setComposite(AlphaComposite.SrcOver);
      } else {
        // new image then.
        if (ticksAndLabelsImage.img != null) ImageUtilities
            .checkinImage(ticksAndLabelsImage.img);
        ticksAndLabelsImage.img = ImageUtilities.checkoutImage(rowBounds.width,
            rowBounds.height, BufferedImage.TYPE_INT_ARGB, true);
        g2 = ticksAndLabelsImage.img.createGraphics();
        ticksAndLabelsImage.rowBounds = (Rectangle)rowBounds.clone();
      }

      // The mapping is stored so isValid can compare it later. A null property here leaves the
      // image invalid, so it is repainted on the next call.
      ticksAndLabelsImage.f = (LinearFunction)timeline
          .getClientProperty(TIME_TO_X_FUNCTION);

      g2.translate(-rowBounds.x, -rowBounds.y);
      paintTicksAndLabels(g2, rowBounds, drawTicksAndLabelsBelow);

      g2.dispose();
    }
    g.drawImage(ticksAndLabelsImage.img, rowBounds.x, rowBounds.y, null);
  }

  /**
   * Nulling rowBounds makes isValid fail and sends renderTicksAndLabels down the new-image path.
   */
  protected void makeTicksAndLabelsDirty() {
    if (ticksAndLabelsImage != null) {
      ticksAndLabelsImage.rowBounds = null;
    }
  }

  /**
   * Clearing the stored mapping of each track's cached image forces renderTrack to repaint every
   * row; notifyTimeChanged and the end of an entry move use it.
   */
  public void makeTracksDirty() {
    for (int a = 0; a < timeline.getTrackCount(); a++) {
      TimelineTrack t = timeline.getTimelineTrack(a);
      if (t instanceof DocumentNode) {
        DocumentNode s = (DocumentNode)t;
        CachedImage c = (CachedImage)s.getTransientValue(CACHED_IMAGE_KEY);
        if (c != null) c.f = null;
      }
    }
  }

  /**
   * Does the same for one track; used before repainting one row or while one of its entries is
   * being resized.
   */
  public void makeTrackDirty(TimelineTrack t) {
    if (t instanceof DocumentNode) {
      DocumentNode s = (DocumentNode)t;
      CachedImage c = (CachedImage)s.getTransientValue(CACHED_IMAGE_KEY);
      if (c != null) c.f = null;
    }

  }

  private transient CachedImage ticksAndLabelsImage;

  /**
   * Picks the tick spacings, then walks forward one major interval at a time from the first major
   * tick near the left inset. Each step draws minor ticks, a longer major tick and a centred time
   * label, until the row ends or the time passes the time at the row's right edge. Ticks hang from
   * the row's top when the ruler is below the tracks and rise from its bottom when it is above.
   */
  public void paintTicksAndLabels(Graphics2D g, Rectangle rowBounds,
      boolean drawTicksAndLabelsBelow) {
    if (smallFontTextBoxFactory == null) {
      smallFontTextBoxFactory = new SimpleTextBoxFactory("Default", 11f, Color.black, true,
          true);
    }

    // Time at the row's right end. Its formatted label gives a sample label width, and that width
    // plus 20 pixels is the least space allowed between labelled ticks.
    float maxTimeToShow = (float)getTimeForX(rowBounds.width + rowBounds.x);

    float MAJOR_TICK_GAP = smallFontTextBoxFactory.get(formatTime(maxTimeToShow))
        .getWidth(g) + 20;

    double[] d = getTickPlacement();
    double minorTickSpacing = d[1];
    double majorTickSpacing = d[0];

    // Scans the spacings from one second up to the second largest and takes the first whose width
    // on screen reaches that gap, with the next smaller spacing as the minor one. If none fits,
    // one day major and 12 hours minor stay. Example: at 10 pixels per second and a 60-pixel gap,
    // 1 s gives 10 and 5 s gives 50, so 10 s (100 pixels) becomes major with 5 s minor.
    for (int a = d.length - 2; a >= 1; a--) {
      float x1 = getXForTime(d[a]);
      float x2 = getXForTime(2 * d[a]);
      if (x2 - x1 >= MAJOR_TICK_GAP) {
        minorTickSpacing = d[a + 1];
        majorTickSpacing = d[a];
        break;
      }
    }

    // The function itself is needed here for evaluateInverse. createDefaultFunction also stores
    // the function it builds.
    LinearFunction f = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
    if (f == null) f = createDefaultFunction();

    int finalX = rowBounds.x + rowBounds.width;

    // The first labelled time is the time at the left inset rounded to the nearest multiple of the
    // major spacing. With 5 s spacing, 12.7 s gives 15 s and 12.3 s gives 10 s.
    double time = ((long)(f.evaluateInverse(i.left) / majorTickSpacing + 0.5d))
        * majorTickSpacing;

    int x = (int)(getXForTime(time) + 0.5f);

    g.setColor(Color.gray);

    Rectangle2D r = new Rectangle2D.Float();

    // Each pass advances one major interval. Minor ticks are drawn at successive minor steps until
    // the next major x is reached, skipping any outside the row, and the last minor step can land
    // on the major tick itself.
    while (x < finalX && time <= maxTimeToShow) {
      double minorTime = time;
      time += majorTickSpacing;
      int x2 = x;
      int majorX = (int)(getXForTime(time) + 0.5f);
      while (x2 < majorX) {
        minorTime += minorTickSpacing;
        x2 = (int)(getXForTime(minorTime) + 0.5f);
        if (x2 >= rowBounds.x && x2 <= rowBounds.x + rowBounds.width) {
          if (drawTicksAndLabelsBelow) {
            g.drawLine(x2, rowBounds.y + 1, x2, rowBounds.y + 2);
          } else {
            g.drawLine(x2, rowBounds.y + rowBounds.height - 2, x2, rowBounds.y
                + rowBounds.height - 1);
          }
        }
      }
      if (majorX >= rowBounds.x && majorX <= rowBounds.x + rowBounds.width) {
        if (drawTicksAndLabelsBelow) {
          g.drawLine(majorX, rowBounds.y + 1, majorX, rowBounds.y + 5);
        } else {
          g.drawLine(majorX, rowBounds.y + rowBounds.height - 5, majorX, rowBounds.y
              + rowBounds.height - 1);
        }
      }
      x = majorX;
      // The label box is 5 pixels wider than the text and centred on the major tick. It is drawn
      // only if it fits wholly inside the row, so labels at the ends are dropped rather than cut.
      SimpleTextBox stb = smallFontTextBoxFactory.get(formatTime(time));
      float width = stb.getWidth(g) + 5;
      if (drawTicksAndLabelsBelow) {
        r.setFrame(majorX - width / 2, rowBounds.y + 6, width, rowBounds.height - 6);
      } else {
        r.setFrame(majorX - width / 2, rowBounds.y, width, rowBounds.height - 6);
      }

      if (rowBounds.contains(r)) {
        stb.bounds = r;
        stb.draw(g, false, false);
      }
    }
  }

  /**
   * Formats seconds as [h:]m:ss.cc. Hours and minutes appear only when non-zero, and a part gets a
   * leading zero only when something precedes it. Examples: 5.5 gives "5.50", 75.25 gives
   * "1:15.25" and 3725.5 gives "1:02:05.50". Hundredths are truncated, not rounded.
   */
  public String formatTime(double time) {
    double ms = time % 1.0d;
    // time - ms is a whole number, and adding 0.5 before truncating guards it against a
    // floating-point value just below that whole number. min still holds all the minutes until the
    // hour split below.
    int s = (int)(time - ms + 0.5d) % 60;
    int min = (int)(time - s - ms + 0.5d) / 60;
    int hr = 0;
    if (min >= 60) {
      hr = min / 60;
      min = min - hr * 60;
    }
    StringBuffer sb = new StringBuffer();
    if (hr > 0) {
      sb.append(Integer.toString(hr));
      sb.append(':');
    }
    if (min > 0 || hr > 0) {
      if (min < 10 && hr > 0) {
        sb.append('0');
        sb.append(Integer.toString(min));
      } else {
        sb.append(Integer.toString(min));
      }
      sb.append(':');
    }
    if (s < 10 && sb.length() > 0) {
      sb.append('0');
      sb.append(Integer.toString(s));
    } else {
      sb.append(Integer.toString(s));
    }

    sb.append('.');

    int msi = (int)(ms * 100);
    if (msi < 10) {
      sb.append('0');
      sb.append(Integer.toString(msi));
    } else {
      sb.append(Integer.toString(msi));
    }
    return sb.toString();
  }

  /**
   * Returns the time based on our current view. This is different from the actual time.
   */
  public double getTimeForX(int x) {
    // Both conversions fall back to createDefaultFunction when no mapping is stored yet. That call
    // also stores the function it builds, so the first lookup fixes the mapping for later calls.
    LinearFunction f = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
    if (f == null) f = createDefaultFunction();

    return f.evaluateInverse(x);
  }

  public float getXForTime(double time) {
    LinearFunction f = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
    if (f == null) f = createDefaultFunction();

    return f.evaluate(time);
  }

  /**
   * Maps a component y to a track index in display order, or to -1 above the first row or below
   * the last. Example with 20-pixel rows: y 30 leaves 11, the first displayed row, and y 40 leaves
   * 21, the second. Inside the loops, the loop variable i hides the insets field.
   */
  public int getTrackForY(int y) {
    y -= getThumbHeight() + i.top;
    if (y < 0) {
      return -1;
    }

    if (timeline.isInverted()) {
      for (int i = timeline.getTrackCount() - 1; i >= 0; i--) {
        int h = getTrackHeight(timeline.getTimelineTrack(i));
        if (y < h) return i;
        y -= h;
      }
      return -1;
    }

    for (int i = 0; i < timeline.getTrackCount(); i++) {
      int h = getTrackHeight(timeline.getTimelineTrack(i));
      if (y < h) return i;
      y -= h;
    }

    return -1;
  }

  /**
   * Height the thumb images were drawn for; -1 means none yet.
   */
  private transient int cachedThumbHeight = -1;

  /**
   * Pooled images of the thumb in its normal and pressed looks, each drawn on first request.
   */
  private transient BufferedImage thumbImg, pressedThumbImg;

  /**
   * Shared 11-point text box factory for ruler, thumb and entry labels, created by whichever
   * painter needs it first.
   */
  private transient SimpleTextBoxFactory smallFontTextBoxFactory;

  /**
   * A height change returns both thumb images to the pool so each is redrawn at the new height;
   * otherwise an image already drawn is returned as it is. The image is 2 * min(left, right) + 1
   * pixels wide, 11 with the default insets.
   */
  protected BufferedImage getThumbImage(int height, boolean isPressed) {
    if (cachedThumbHeight != height) {
      if (thumbImg != null) ImageUtilities.checkinImage(thumbImg);
      if (pressedThumbImg != null) ImageUtilities.checkinImage(pressedThumbImg);
      pressedThumbImg = null;
      thumbImg = null;
      cachedThumbHeight = height;
    }

    int minI = Math.min(i.left, i.right);

    if (isPressed) {
      if (pressedThumbImg != null) {
        return pressedThumbImg;
      }
      pressedThumbImg = ImageUtilities.checkoutImage(2 * minI + 1, height,
          BufferedImage.TYPE_INT_ARGB, true);
    } else {
      if (thumbImg != null) {
        return thumbImg;
      }
      thumbImg = ImageUtilities.checkoutImage(2 * minI + 1, height,
          BufferedImage.TYPE_INT_ARGB, true);
    }

    Graphics2D g;
    BufferedImage bi;
    if (isPressed) {
      g = pressedThumbImg.createGraphics();
      bi = pressedThumbImg;
    } else {
      g = thumbImg.createGraphics();
      bi = thumbImg;
    }
    // The outline is a box from y 1 down to height - minI that narrows to a point at the bottom
    // centre, so the thumb points down at the tracks. The pressed look swaps the fill and outline
    // greys.
    GeneralPath p = new GeneralPath();
    p.moveTo(0, height - minI);
    p.lineTo(0, 1);
    p.lineTo(2 * minI, 1);
    p.lineTo(2 * minI, height - minI);
    p.lineTo(minI, height);
    p.lineTo(0, height - minI);

    g.setRenderingHints(VisualComponent.qualityHints);

    if (isPressed) {
      g.setColor(Color.darkGray);
      g.fill(p);
      g.setColor(Color.gray);
      g.draw(p);
    } else {
      g.setColor(Color.gray);
      g.fill(p);
      g.setColor(Color.darkGray);
      g.draw(p);
    }

    g.dispose();
    return bi;
  }

  /**
   * Returns the center of the thumb for use when placing it under a mouse position.
   */
  public float getThumbImageCenter(int height, boolean isPressed) {
    // Half the image width less one: 4.5 for the default 11-pixel thumb. paintThumb subtracts it
    // from the playhead x to centre the image there.
    return getThumbImage(height, isPressed).getWidth() / 2f - 1;
  }

  /**
   * Draws the thumb centred on the playhead and a vertical line from under the thumb through all
   * rows. While the thumb is pressed and the timeline asks for it, it also draws a boxed time
   * label beside the line.
   */
  public void paintThumb(Graphics2D g, Rectangle rowBounds) {
    BufferedImage img = getThumbImage(rowBounds.height, thumbIsSelected);
    float dx = getXForTime(selectedTime) - getThumbImageCenter(rowBounds.height, thumbIsSelected);

    g.translate(dx, 0);
    g.drawImage(img, 0, rowBounds.y, null);
    g.translate(-dx, 0);

    // The line is rounded to a whole pixel and held at the row's last column, so the playhead
    // stays visible at the very end.
    int x = (int)(getXForTime(selectedTime) + 0.5f);
    if (x > rowBounds.x + rowBounds.width - 1) {
      x = rowBounds.x + rowBounds.width - 1;
    }

    g.drawLine(x, rowBounds.y + rowBounds.height, x, rowBounds.y + rowBounds.height
        + getTrackHeights() + 2);

    if (thumbIsSelected && timeline.isPaintingThumbTime()) {
      if (smallFontTextBoxFactory == null) {
        smallFontTextBoxFactory = new SimpleTextBoxFactory("Default", 11f, Color.black,
            true, true);
      }

      SimpleTextBox stb = smallFontTextBoxFactory.get(formatTime(selectedTime));
      if (stb == null)
          stb = new SimpleTextBox("Default", getTicksAndLabelsHeight() - 3, "0", Color.black,
              true);

      float width = stb.getWidth(g);

      int minI = Math.min(i.left, i.right);

      stb.bounds = new Rectangle2D.Float(x + minI + 3, rowBounds.y - 1, width + 3,
          rowBounds.height);

      // The label goes right of the line. When either end of that box, at mid-height, would leave
      // the row, it is placed left of the line instead.
      if (rowBounds.contains(stb.bounds.getX(), rowBounds.y + rowBounds.height / 2) == false
          || rowBounds.contains(stb.bounds.getX() + stb.bounds.getWidth(),
              rowBounds.y + rowBounds.height / 2) == false) {
        float rectWidth = width + 3;
        stb.bounds = new Rectangle2D.Float(x - minI - 3 - rectWidth, rowBounds.y - 1,
            rectWidth, rowBounds.height);
      }
      // The label background uses the third default entry colour.
      g.setColor(defaultEntryColor[2]);
      g.fill(stb.bounds);
      g.setColor(Color.black);
      g.draw(stb.bounds);
      stb.draw(g, false, false);
    }
  }

  /**
   * Property changes may arrive on any thread, so each is re-posted to the event dispatch thread
   * and handled there. A zoom change rebuilds the mapping and a track-count change revalidates the
   * layout. A new selected time re-checks the mapping so the thumb stays inside the visible range.
   */
  PropertyChangeListener propertyListener = new PropertyChangeListener() {
    public void propertyChange(final PropertyChangeEvent e) {
      if (SwingUtilities.isEventDispatchThread() == false) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            propertyChange(e);
          }
        });
        return;
      }
      String name = e.getPropertyName();

      if (name.equals("paint thumb time")) {
        repaintThumb(selectedTime);
      } else if (name.equals("timeline zoom")) {
        notifyTimeChanged();
      } else if (name.equals("fps property")) {
        timeline.repaint();
      } else if (name.equals("track count property")) {
        timeline.revalidate();
      } else if (name.equals("selected time")) {
        selectedTime = timeline.getSelectedTime();
        LinearFunction f = (LinearFunction)timeline
            .getClientProperty(TIME_TO_X_FUNCTION);
        // The counter makes the TIME_TO_X_FUNCTION event, fired when proofFunction stores its
        // result, return early instead of rebuilding the mapping. Cached images still notice the
        // change, because isValid compares their stored function with the new property.
        inNotification++;
        if (f != null) f = proofFunction(f);
        inNotification--;
        repaintThumb(((Number)e.getOldValue()).floatValue());
        repaintThumb(((Number)e.getNewValue()).floatValue());
      } else if (name.equals(TIME_TO_X_FUNCTION)) {
        // Only mapping changes made outside this class's own updates rebuild the mapping, and a
        // replacement function equal to the old one is ignored.
        if (inNotification > 0) return;
        LinearFunction oldF = (LinearFunction)e.getOldValue();
        LinearFunction newF = (LinearFunction)e.getNewValue();
        if (oldF == null || newF == null || oldF.equals(newF) == false) {
          notifyTimeChanged();
        }
      }
    }
  };

  /**
   * Nesting depth of this class's own mapping updates, read by the property listener.
   */
  private int inNotification = 0;

  /**
   * Notify that one of the things changed such that the time pixel relationship has
   * changed.
   */
  public void notifyTimeChanged() {
    // Rebuilds the mapping so the playhead keeps its current x while the scale follows the zoom.
    // The total width interpolates between the width that fits the whole duration (zoom 0) and the
    // full preferred width (zoom 1), never below the former. Example: with 400 pixels visible and
    // 10 s at 30 FPS and tick length 4 giving 1200, zoom 0.5 gives 800, so 80 pixels per second.
    // proofFunction then adjusts the result.
    inNotification++;
    try {
      makeTracksDirty();
      makeTicksAndLabelsDirty();

      float newZoom = timeline.getZoom();
      double duration = timeline.getDuration();
      LinearFunction f = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
      int oldX;
      // Without a mapping yet, the thumb is anchored at the component's horizontal centre.
      if (f == null) {
        oldX = timeline.getWidth() / 2;
      } else {
        oldX = (int)(f.evaluate(selectedTime) + 0.5d);
      }

      float minWidth = timeline.getWidth() - i.left - i.right;
      float maxWidth = (float)(duration * timeline.getFPS() * timeline.getTickLength());

      float realWidth = (1.0f - newZoom) * minWidth + newZoom * maxWidth;

      if (realWidth < minWidth) {
        realWidth = minWidth;
      }

      float slope = (float)(realWidth / duration);

      // The line passes through the thumb's time and x and through the point 5 seconds later.
      f = new LinearFunction(selectedTime, oldX, selectedTime + 5f, oldX + slope * 5f);

      f = proofFunction(f);
      timeline.putClientProperty(TIME_TO_X_FUNCTION, f);
      timeline.repaint();
    } finally {
      // Decremented in finally so an exception cannot leave later mapping events ignored.
      inNotification--;
    }
  }

  /**
   * Repaints the whole timeline; the time argument does not narrow the area.
   */
  public void repaintThumb(float time) {
    timeline.repaint();
  }

  /**
   * Works like notifyTimeChanged but anchors the playhead at the component's horizontal centre,
   * and treats a zero duration as one second so the slope stays finite.
   */
  private LinearFunction createDefaultFunction() {
    float duration = (float)timeline.getDuration();
    if (duration == 0.0f) duration = 1;
    float zoom = timeline.getZoom();
    float minWidth = timeline.getWidth() - i.left - i.right;
    float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();

    float realWidth = (1.0f - zoom) * minWidth + zoom * maxWidth;

    if (realWidth < minWidth) {
      realWidth = minWidth;
    }

    float slope = realWidth / duration;
    LinearFunction f = new LinearFunction(selectedTime, timeline.getWidth() / 2, selectedTime + 5f,
        timeline.getWidth() / 2 + slope * 5f);

    f = proofFunction(f);
    timeline.putClientProperty(TIME_TO_X_FUNCTION, f);
    return f;
  }

  /**
   * First, a thumb closer than 50 pixels to the left inset or to the right limit is re-anchored
   * exactly 50 pixels inside at the zoomed slope; with a left inset of 5, a thumb at x 20 moves to
   * x 55. Then, if the left inset maps before time zero, zero is pinned to it; else if the right
   * limit maps past the duration, the duration is pinned there. This second step overrides the
   * first. The result is stored as well as returned.
   */
  private LinearFunction proofFunction(LinearFunction f) {
    int right = (timeline.getWidth() - i.right);
    float duration = (float)timeline.getDuration();
    if (duration == 0.0f) duration = 1;
    int x = (int)(f.evaluate(selectedTime) + 0.5d);
    if (x < i.left + 50) {
      float zoom = timeline.getZoom();
      float minWidth = timeline.getWidth() - i.left - i.right;
      float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();

      float realWidth = (1.0f - zoom) * minWidth + zoom * maxWidth;

      if (realWidth < minWidth) {
        realWidth = minWidth;
      }

      float slope = realWidth / duration;
      f = new LinearFunction(selectedTime, i.left + 50,
          selectedTime + 2, i.left + 50 + 2 * slope);

    } else if (x > right - 50) {
      float zoom = timeline.getZoom();
      float minWidth = timeline.getWidth() - i.left - i.right;
      float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();

      float realWidth = (1.0f - zoom) * minWidth + zoom * maxWidth;

      if (realWidth < minWidth) {
        realWidth = minWidth;
      }

      float slope = realWidth / duration;
      f = new LinearFunction(selectedTime, right - 50, selectedTime + 2,
          (right - 50) + 2 * slope);
    }

    if (f.evaluateInverse(i.left) < 0.0d) {
      float zoom = timeline.getZoom();
      float minWidth = timeline.getWidth() - i.left - i.right;
      float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();

      float realWidth = (1.0f - zoom) * minWidth + zoom * maxWidth;

      if (realWidth < minWidth) {
        realWidth = minWidth;
      }

      float slope = realWidth / duration;
      f = new LinearFunction(0.0d, i.left, 5.0d, i.left + 5.0f * slope);
    } else if (f.evaluateInverse(right) > duration) {
      float zoom = timeline.getZoom();
      float minWidth = timeline.getWidth() - i.left - i.right;
      float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();

      float realWidth = (1.0f - zoom) * minWidth + zoom * maxWidth;

      if (realWidth < minWidth) {
        realWidth = minWidth;
      }

      float slope = realWidth / duration;
      f = new LinearFunction(duration, right, duration + 5, right + 5 * slope);
    }
    timeline.putClientProperty(TIME_TO_X_FUNCTION, f);
    return f;

  }

  /** The rectangle being dragged over entries */
  Rectangle draggedRectangle = null;

  /** Tracks over the thumb center */
  boolean thumbIsSelected = false;

  /**
   * Handles all mouse input and reads and writes this UI's package fields directly.
   */
  MouseInputAdapter mouseListener = new TimelineMouseHandler(this);

  /**
   * Determines if the selection in the selection model is across more than one track.
   * This ignores circumstances where non-track entries are selected.
   */
  protected boolean doesSelectionSpanAcrossTracks() {
    // True when two selected nodes sit in different tracks of this timeline. Nodes whose parent is
    // not one of its tracks are skipped, and each node is compared with every later one.
    DocumentNode[] obj = selectionModel.getSelection();
    for (int a = 0; a < obj.length; a++) {
      DocumentNode p = obj[a].getParent();
      if (p instanceof TimelineTrack) {
        for (int b = 0; b < timeline.getTrackCount(); b++) {
          if (timeline.getTimelineTrack(b) == p) {
            for (int c = a + 1; c < obj.length; c++) {
              DocumentNode p2 = obj[c].getParent();
              if (p2 instanceof TimelineTrack) {
                for (int d = 0; d < timeline.getTrackCount(); d++) {
                  if (timeline.getTimelineTrack(d) == p2 && p != p2) return true;
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Selects the entry at {indexOfTrack} in {track}. Shift selects a range if the leading
   * selection is also in {track}.
   * 
   * @param track
   *          The track the selection is on.
   * @param indexOfTrack
   *          The index the selection is on in {track}.
   * @param isShiftDown
   *          Determines if the user intends to perform a shift operation.
   * @param isMultiSelectDown
   *          Determines if the user intends to perform a multi select operation.
   */
  protected void selectTrackEntry(TimelineTrack track, int indexOfTrack, boolean isShiftDown,
      boolean isMultiSelectDown) {
    if (selectionModel == null) {
      return; // nothing to modify.
    }

    DocumentNode trackToSelect = track.getChildAt(indexOfTrack);
    DocumentNode[] array = new DocumentNode[] {trackToSelect};

    // With the multi-select modifier, the clicked entry is toggled in or out of the selection.
    if (isMultiSelectDown) {
      if (selectionModel.contains(array)) {
        selectionModel.removeObjects(array); // toggle this sucker off
      } else {
        selectionModel.addObjects(array);
      }
    } else if (isShiftDown) {
      // Shift selects a range only within the clicked track. The range runs from the start of
      // whichever entry starts earlier to the end of the other, and whatever
      // JTimeline.getEntriesBetween returns for it becomes the selection. If the leading selection
      // is the clicked entry or lies outside this track, only the clicked entry is selected.
      DocumentNode leading = selectionModel.getLeadingSelection();
      if (leading == trackToSelect) {
        selectionModel.setSingleSelection(trackToSelect);
      } else {
        int indexOfLeading = track.getIndex(leading);
        if (indexOfLeading == -1) {
          selectionModel.setSingleSelection(trackToSelect);
        } else {
          int indexOfFirst = indexOfTrack;
          int indexOfSecond = indexOfLeading;

          if (track.getStartTimeOfChild(indexOfFirst) > track.getStartTimeOfChild(indexOfSecond)) {
            indexOfFirst = indexOfLeading;
            indexOfSecond = indexOfTrack;
          }

          double startTime = track.getStartTimeOfChild(indexOfFirst);
          double endTime = track.getStartTimeOfChild(indexOfSecond)
              + track.getDurationOfChild(indexOfSecond);
          DocumentNode[] newSelection = JTimeline.getEntriesBetween(track, startTime, endTime);
          selectionModel.setSelection(newSelection);
        }
      }
    } else {
      selectionModel.setSelection(array);
    }
  }

  /**
   * Registers the listeners that uninstallUI removes; the mouse handler is added for both button
   * and motion events.
   */
  public void installUI(JComponent c) {
    c.addPropertyChangeListener(propertyListener);
    c.addMouseListener(mouseListener);
    c.addMouseMotionListener(mouseListener);
    c.addFocusListener(focusListener);
    c.addComponentListener(componentListener);
    super.installUI(c);
  }

  /**
   * Moving or resizing the component changes the width the mapping is fitted to, so both rebuild
   * it.
   */
  ComponentListener componentListener = new ComponentListener() {
    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
      notifyTimeChanged();
    }

    public void componentResized(ComponentEvent e) {
      notifyTimeChanged();
    }

    public void componentShown(ComponentEvent e) {
    }

  };

  /**
   * Repaints so the focus ring that paint draws appears or disappears.
   */
  FocusListener focusListener = new FocusListener() {
    public void focusGained(FocusEvent e) {
      timeline.repaint();
    }

    public void focusLost(FocusEvent e) {
      timeline.repaint();
    }

  };

  public void uninstallUI(JComponent c) {
    c.removePropertyChangeListener(propertyListener);
    c.removeMouseListener(mouseListener);
    c.removeMouseMotionListener(mouseListener);
    c.removeFocusListener(focusListener);
    c.removeComponentListener(componentListener);
    super.uninstallUI(c);
  }

  /**
   * Return the candidate tick spacings in seconds, from largest to smallest. The
   * smallest spacing is one frame.
   */
  public double[] getTickPlacement() {
    // Largest spacing first, as paintTicksAndLabels expects. The last entry, one frame, is 1/30 s
    // at 30 FPS and is only ever used as a minor spacing.
    return new double[] {24 * 60 * 60, // 1 day
        12 * 60 * 60, // 12 hours
        6 * 60 * 60, // 6 hours
        60 * 60, // an hour
        60 * 30, // 30 minutes
        60 * 10, // 10 minutes
        60 * 5, // 5 minutes
        60, // 1 minute
        30, // 30 seconds
        10, // 10 sec
        5, // 5 sec
        1.0d, // 1 sec
        1.0d / timeline.getFPS()};
  }

  /**
   * Returns the DocumentNode that is at this point or null.
   */
  public DocumentNode getEntryAtPoint(int x, int y) {
    // Returns the first child of the row whose closed time span holds the time at x. Where one
    // entry ends exactly as the next starts, the child with the lower index wins.
    int i = getTrackForY(y);
    if (i == -1) {
      return null;
    }

    TimelineTrack t = timeline.getTimelineTrack(i);
    if (t == null) return null;
    double time = getTimeForX(x);
    for (int a = 0; a < t.getChildCount(); a++) {
      double t1 = t.getStartTimeOfChild(a);
      double t2 = t1 + t.getDurationOfChild(a);
      if (t1 <= time && time <= t2) {
        return t.getChildAt(a);
      }
    }
    return null;
  }

  /**
   * Half-opaque composite used to dim entries that are being dragged.
   */
  private AlphaComposite translucent = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
      0.5f);

  /**
   * Key under which each DocumentNode track keeps its CachedImage as a transient value.
   */
  private static final String CACHED_IMAGE_KEY = "timeline ui cached image key";

  /**
   * Renders a track into the graphics context. Meant to be called from the UI delegate.
   * 
   * By default, this stores a cached image of the track in the track's transient values
   * and draws it while it is still valid. If the track is not a DocumentNode, it is
   * painted directly.
   */
  protected void renderTrack(Graphics2D g, int trackNumber, Rectangle rowBounds) {

    TimelineTrack t2 = timeline.getTimelineTrack(trackNumber);
    if (t2 instanceof DocumentNode) {
      DocumentNode s = (DocumentNode)t2;
      CachedImage c = (CachedImage)s.getTransientValue(CACHED_IMAGE_KEY);
      // When the cache is missing or stale, the row is repainted into a fresh pooled ARGB image of
      // the row size. The bounds given to paintTrack are one pixel narrower, and one pixel shorter
      // for the bottom row (track 0 when inverted, the last track otherwise). This puts the
      // outline, which g.draw places at x + width and y + height, inside the image. Other rows'
      // bottom outline falls outside, and the next row's top edge borders them instead.
      if (cachedImageInvalid(c, rowBounds)) {
        // new image then.
        if (c == null) {
          c = new CachedImage();
        }

        if (c.img != null) ImageUtilities.checkinImage(c.img); // return this to the pool
        c.rowBounds = (Rectangle)rowBounds.clone();
        c.rowBounds.width--;

        if (((trackNumber == 0) && timeline.isInverted())
            || ((trackNumber == timeline.getTrackCount() - 1) && !timeline.isInverted())) {
          c.rowBounds.height--;
        }

        c.img = ImageUtilities.checkoutImage(rowBounds.width, rowBounds.height,
            BufferedImage.TYPE_INT_ARGB, true);
        // The mapping and time selection are recorded so isValid can later tell whether they have
        // changed.
        c.f = (LinearFunction)timeline.getClientProperty(TIME_TO_X_FUNCTION);
        c.selectedStart = timeline.getSelectionStartTime();
        c.selectedEnd = timeline.getSelectionEndTime();

        Graphics2D g2 = c.img.createGraphics();
        // Shifting by the row origin lets paintTrack draw in component coordinates into the image.
        g2.translate(-rowBounds.x, -rowBounds.y);
        if (c.rowBounds != null) paintTrack(g2, trackNumber, c.rowBounds);
        g2.dispose();

        // The full bounds are stored afterwards, because the next paint passes unshrunk bounds to
        // isValid.
        c.rowBounds = (Rectangle)rowBounds.clone();
        s.setTransientValue(CACHED_IMAGE_KEY, c);
      }
      if (c.img != null) {
        ImageLoader.loadImage(c.img);
        g.drawImage(c.img, rowBounds.x, rowBounds.y, null);
        return;
      }
    }

    // Tracks that are not DocumentNodes have no place to hold a cache and are painted directly
    // each time.
    paintTrack(g, trackNumber, rowBounds);
  }

  protected boolean cachedImageInvalid(CachedImage c, Rectangle rowBounds) {
    if (c == null || c.img == null || c.isValid(rowBounds) == false) {
      return true;
    }
    return false;
  }

  private Color trackBackgroundColor = new Color(191, 220, 218);

  private Color audioBackgroundColor = new Color(204, 207, 218);

  /**
   * AudioTrack rows and all other rows get two separate background colours.
   */
  public Color getTrackBackgroundColor(int trackNumber) {
    if (timeline.getTimelineTrack(trackNumber) instanceof AudioTrack) {
      return audioBackgroundColor;
    }
    return trackBackgroundColor;
  }

  public boolean entryIsSelected(DocumentNode entry) {
    if (selectionModel != null && selectionModel.contains(entry)) {
      return true;
    }
    return false;
  }

  /**
   * Paints the background, entries and time selection of a track.
   */
  public void paintTrack(Graphics2D g, int trackNumber, Rectangle rowBounds) {
    // Fills and outlines the row, then clips one pixel in from the left so entries leave the left
    // border line visible. Entries with zero duration are skipped. Each entry's x range is clamped
    // to the insets before rounding, and an entry left with no positive width is not drawn. A
    // translucent black band then covers the time selection, whichever of its ends is the greater.
    TimelineTrack t2 = timeline.getTimelineTrack(trackNumber);

    g.setColor(getTrackBackgroundColor(trackNumber));
    g.fill(rowBounds);
    g.setColor(Color.darkGray);
    g.draw(rowBounds);

    Shape oldClip = g.getClip();
    g.clipRect(rowBounds.x + 1, rowBounds.y, rowBounds.width - 1, rowBounds.height);

    DocumentNode entry = null;
    for (int a = 0; a < t2.getChildCount(); a++) {
      // calculate x start
      double start = t2.getStartTimeOfChild(a);
      double duration = t2.getDurationOfChild(a);

      if (duration != 0) {
        if (selectionModel != null) {
          // Without a selection model the entry stays null, so it is drawn unselected in the
          // default colours and is never dimmed as dragged.
          entry = t2.getChildAt(a);
        }
        boolean selected = entryIsSelected(entry);
        double end = t2.getDurationOfChild(a) + start;
        float x = getXForTime(start);
        float x2 = getXForTime(end);

        if (x < i.left) {
          x = i.left;
        }

        if (x2 > timeline.getWidth() - i.right) {
          x2 = timeline.getWidth() - i.right;
        }

        float w = x2 - x;

        Rectangle r = new Rectangle((int)(x + 0.5f), rowBounds.y, (int)(w + 0.5f),
            rowBounds.height);

        if (w > 0) {
          paintEntry(g, t2, a, entry, r, selected);
          // dim entries that are currently being dragged elsewhere
          if (entry != null && draggedObjects.contains(entry) && draggedTimeDisplacement != 0.0d) {
            g.setColor(getTrackBackgroundColor(trackNumber));
            Composite oldComposite = g.getComposite();
            g.setComposite(translucent);
            g.fillRect(r.x, r.y + 1, r.width, r.height - 1);
            g.setComposite(oldComposite);
          }
        }
      }
    }

    if (timeline.isTimeSelectionEnabled()) {
      Color c = new Color(0, 0, 0, 100);
      int x1 = (int)(getXForTime(timeline.getSelectionStartTime()) + 0.5f);
      int x2 = (int)(getXForTime(timeline.getSelectionEndTime()) + 0.5f);

      // The ends are swapped when needed, so a selection that runs right to left still gives a
      // non-negative width.
      int t = x1;
      x1 = Math.min(x1, x2);
      x2 = Math.max(t, x2);
      Rectangle r = new Rectangle(x1, rowBounds.y, x2 - x1, rowBounds.height);
      g.setColor(c);
      g.fillRect(r.x, r.y, r.width, r.height);
    }

    // Restoring the clip keeps it from narrowing later painting on the same graphics.
    g.setClip(oldClip);
  }

  /**
   * Ten colours per palette: indices 0 to 4 are for an unselected entry and 5 to 9 for a selected
   * one. paintEntry fills with the third colour of the chosen half and uses the other four for the
   * bezel.
   */
  private Color[] audioEntryColor = {
      new Color(191, 203, 251),
      new Color(171, 185, 234),
      new Color(159, 172, 217),
      new Color(147, 160, 202),
      new Color(141, 147, 171),
      new Color(47, 48, 60),
      new Color(56, 60, 76),
      new Color(68, 70, 92),
      new Color(74, 78, 106),
      new Color(94, 98, 130)};

  private Color[] defaultEntryColor = {
      new Color(190, 255, 247),
      new Color(172, 240, 241),
      new Color(159, 217, 218),
      new Color(153, 199, 199),
      new Color(139, 182, 184),
      new Color(47, 60, 60),
      new Color(56, 76, 74),
      new Color(68, 92, 92),
      new Color(74, 106, 105),
      new Color(92, 127, 127)};

  /**
   * Chooses the palette by class name. An entry whose fully qualified class name contains "Audio"
   * gets the audio colours; everything else, including null, gets the defaults.
   */
  public Color[] getEntryColors(DocumentNode entry) {
    if (entry != null) {
      String s = entry.getClass().getName();
      if (s.indexOf("Audio") != -1) {
        return audioEntryColor;
      }
    }
    return defaultEntryColor;
  }

  /**
   * Fills the entry and draws an inset bezel. For Nameable entries at least 55 pixels wide that
   * have an icon, it then draws the icon and the name centred together, or only the icon when the
   * name does not fit, or nothing more when even the icon does not fit.
   */
  protected void paintEntry(Graphics2D g, TimelineTrack track, int child, DocumentNode entry,
      Rectangle r, boolean selected) {
    Icon i;

    Color[] c = getEntryColors(entry);
    int offset = 0;
    if (selected) {
      offset = 5;
    }

    g.setColor(c[2 + offset]);
    g.fillRect(r.x, r.y + 1, r.width, r.height - 1);
    BasicGraphicsUtils.drawBezel(g, r.x + 1, r.y + 1, r.width - 1, r.height - 1, false,
        false, c[3 + offset], c[4 + offset], c[1 + offset], c[0 + offset]);

    if (r.width >= 55) {
      if (entry instanceof Nameable) {
        if (smallFontTextBoxFactory == null) {
          smallFontTextBoxFactory = new SimpleTextBoxFactory("Default", 11f, Color.black,
              true, true);
        }
        SimpleTextBox stb = smallFontTextBoxFactory.get(entry.getName());
        float textWidth = stb.getWidth(g);
        int totalIconWidth = 0;
        i = timeline.getIconForEntry(entry);
        // Without an icon, no name is drawn either.
        if (i == null) return;

        // we should draw text and icon, so that the text is centered and the icon is
        // to left of text, with roughly half the space to the edge of the clip rect.

        totalIconWidth = i.getIconWidth() + 9;
        // Text and icon together need the text width plus 10 plus the icon width plus 9 pixels.
        // Example: a 200-pixel entry with 60-pixel text and a 16-pixel icon needs 95, so farLeft
        // is 100 - 30 - 12.5 = 57.5 and the icon's left edge lands 62 pixels in.
        if (textWidth + 10 + totalIconWidth < r.width) { // text and icon
          if (selected) {
            stb.setColor(Color.white);
          } else {
            stb.setColor(Color.black);
          }
          stb.setVerticalAlignment(0.5f);

          float farLeft = (float)(r.getWidth() / 2 - textWidth / 2f - totalIconWidth / 2f);

          int iconX = (int)(r.getX() + farLeft + 4.5d);
          int iconY = (int)(r.getY() + r.getHeight() / 2.0f - i.getIconHeight() / 2 + 0.5d);
          i.paintIcon(timeline, g, iconX, iconY);

          stb.bounds = new Rectangle2D.Float((float)(farLeft + r.getX()), (float)r.getY(),
              (totalIconWidth * 2) + textWidth, (float)r.getHeight());
          stb.draw(g, false, false);
          // The colour and alignment changed for this draw are set back to black and 0 afterwards.
          stb.setColor(Color.black);
          stb.setVerticalAlignment(0);
        } else if (totalIconWidth < r.width) { // icon only
          int iconX = (int)(r.getX() + r.getWidth() / 2.0f - i.getIconWidth() / 2 + 0.5d);
          int iconY = (int)(r.getY() + r.getHeight() / 2.0f - i.getIconHeight() / 2 + 0.5d);

          i.paintIcon(timeline, g, iconX, iconY);
        }

      }
    }
  }

  /**
   * @return Returns the drawTicksAndLabelsBelow.
   */
  public boolean isDrawTicksAndLabelsBelow() {
    return drawTicksAndLabelsBelow;
  }

  /**
   * @param drawTicksAndLabelsBelow
   *          The drawTicksAndLabelsBelow to set.
   */
  public void setDrawTicksAndLabelsBelow(boolean drawTicksAndLabelsBelow) {
    // Setting this does not repaint or revalidate by itself.
    this.drawTicksAndLabelsBelow = drawTicksAndLabelsBelow;
  }

}
