/*
 * Provides the timeline component for the frames window, showing tracks of canvases, canvas groups
 * and audio, with a thumbnail icon for each canvas cached by its ID. A listener on the action
 * manager drops cached thumbnails for canvases touched by visual actions and repaints them. After
 * duration or reorder actions it signals a time change instead. getIconForEntry renders 32x32
 * thumbnails when low-resolution mode is off and otherwise falls back to shared translucent icons.
 * The nested UI class adjusts track height, selection highlighting and repaint regions while the
 * controller is playing, and startPlayRepaint marks tracks and labels dirty before repainting.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.JTimeline;
import com.t4l.swing.MimicMenuItem;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.SetDurationAction;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;

public class FRTimeline extends JTimeline {
  FRWindow f;

  FRBasicTimelineUI ui;

  public FRTimeline(
      FRWindow w,
      ListModel tracks,
      int limitingIndex,
      int fps,
      SelectionModel selectionModel,
      DocumentEditor docEditor,
      ActionManager actionManager) {
    super(tracks, limitingIndex, fps, selectionModel, docEditor);

    this.f = w;

    // The same timeline is passed twice, once as the FRTimeline it serves and once as the
    // JTimeline it paints.
    ui = new FRBasicTimelineUI(this, f, this, selectionModel);
    ui.setDrawTicksAndLabelsBelow(false);
    setUI(ui);

    actionManager.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof Action) {
              Action a = (Action) e.getSource();
              // Only visual, duration and reorder actions can change what the timeline shows, so
              // all other actions are ignored.
              if (!a.isVisual()
                  && !(a instanceof SetDurationAction)
                  && !(a instanceof ReorderAction)) return;

              DocumentNode[] nodes = a.getChangedObjects(false);
              for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] instanceof VisualShape) {
                  // Returning here ends the whole handler, so nothing is repainted while a shape
                  // is still being drawn. Icons of canvases met earlier in the array have already
                  // been dropped.
                  if (!((VisualShape) nodes[i]).isFinished()) return;
                } else if (nodes[i] instanceof VisualTextBox) {
                  if (((VisualTextBox) nodes[i]).isEditing()) return;
                } else if (nodes[i] instanceof VisualCanvas) {
                  VisualCanvas vc = (VisualCanvas) nodes[i];
                  // Keys are Long wrappers of the canvas ID, the same form getIconForEntry uses,
                  // so remove finds the stored entry.
                  Long ID = new Long(vc.getID());
                  canvasIcons.remove(ID);
                }
              }

              // Visual actions invalidate the thumbnail of each changed canvas, or of the canvas
              // owning a changed member, and repaint just that entry. Duration and reorder actions
              // change timing rather than pixels, so a time change is signalled instead.
              if (!(a instanceof SetDurationAction) && !(a instanceof ReorderAction)) {
                for (int i = 0; i < nodes.length; i++) {
                  DocumentNode vc = null;
                  if (nodes[i] instanceof VisualCanvas) {
                    vc = nodes[i];
                  } else if (nodes[i] instanceof VisualMember) {
                    vc = ((VisualMember) nodes[i]).getCanvas();
                  }
                  if (vc != null) {
                    Long ID = new Long(vc.getID());
                    canvasIcons.remove(ID);
                    ui.repaint(vc);
                  }
                }
              } else {
                notifyTimeChanged();
              }
            }
          }
        });
  }

  /**
   * The popup and its items are built once, on the first context click over an object, and reused
   * afterwards.
   */
  JPopupMenu popup;
  MimicMenuItem cutItem;
  MimicMenuItem copyItem;
  MimicMenuItem pasteItem;
  MimicMenuItem deleteItem;
  MimicMenuItem duplicateItem;

  public boolean showContextualMenu(MouseEvent e) {
    Object obj = getObjectAt(e.getX(), e.getY());
    // Returning false when nothing is under the pointer tells the caller no menu was shown.
    if (obj == null) return false;

    if (popup == null) {
      cutItem = new MimicMenuItem(f.cutItem, false);
      copyItem = new MimicMenuItem(f.copyItem, false);
      pasteItem = new MimicMenuItem(f.pasteItem, false);
      deleteItem = new MimicMenuItem(f.deleteItem, false);
      duplicateItem = new MimicMenuItem(f.duplicateItem, false);

      popup = new JPopupMenu();
      popup.add(cutItem);
      popup.add(copyItem);
      popup.add(pasteItem);
      popup.add(deleteItem);
      popup.add(duplicateItem);
    }
    // Each item is refreshed on every showing so it reflects the current state of the window's
    // matching menu item.
    cutItem.update();
    copyItem.update();
    pasteItem.update();
    deleteItem.update();
    duplicateItem.update();
    popup.show(this, e.getX(), e.getY());
    return true;
  }

  private static final Icon BLANK_FRAME_ICON =
      Tech4Learning.getIcon("frames/resources/iconTimelineBlankFrame.png");
  private static final Icon GROUP_ICON =
      Tech4Learning.getIcon("frames/resources/iconTimelineGroup.png");
  private static final Icon IMAGE_FRAME_ICON =
      Tech4Learning.getIcon("frames/resources/iconTimelineImageFrame.png");
  private static final Icon TRANSITION_GROUP_ICON =
      Tech4Learning.getIcon("frames/resources/iconTimelineTransitionGroup.png");
  private static final Icon AUDIO_ICON =
      Tech4Learning.getIcon("frames/resources/iconTimelineAudio.png");

  /**
   * Translucent copies are created lazily on first use and kept in static fields, so every
   * timeline shares them.
   */
  private static Icon BLANK_FRAME_ICON_2;
  private static Icon GROUP_ICON_2;
  private static Icon IMAGE_FRAME_ICON_2;
  private static Icon AUDIO_ICON_2;
  private static Icon TRANSITION_GROUP_ICON_2;

  /**
   * Draws the icon at 70% opacity into a new ARGB image of the same size; the pixels come only
   * from the icon.
   */
  private Icon filter(Icon icon, DocumentNode node) {
    getUI().getEntryColors(node);
    BufferedImage bi =
        new BufferedImage(
            icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.70f));
    icon.paintIcon(this, g, 0, 0);
    g.dispose();
    return new ImageIcon(bi);
  }

  /**
   * Maps a Long canvas ID to that canvas's last rendered thumbnail icon.
   */
  Hashtable canvasIcons = new Hashtable();

  public Icon getIconForEntry(DocumentNode node) {
    if (node instanceof AudioEntry) {
      if (AUDIO_ICON_2 == null) AUDIO_ICON_2 = filter(AUDIO_ICON, node);
      return AUDIO_ICON_2;
    } else if (node instanceof VisualCanvasGroup || node instanceof TransitionCanvas) {
      Object obj = node.getValue("transition");
      // A group counts as a transition when its "transition" value prints as "true";
      // TransitionCanvas nodes always do.
      if (node instanceof TransitionCanvas || (obj != null && obj.toString().equals("true"))) {
        if (TRANSITION_GROUP_ICON_2 == null)
          TRANSITION_GROUP_ICON_2 = filter(TRANSITION_GROUP_ICON, node);
        return TRANSITION_GROUP_ICON_2;
      }

      if (GROUP_ICON_2 == null) GROUP_ICON_2 = filter(GROUP_ICON, node);
      return GROUP_ICON_2;
    } else if (node instanceof VisualCanvas) {
      Icon lastIcon = null;

      VisualCanvas vc = (VisualCanvas) node;

      // In low-resolution mode no thumbnails are rendered and canvases use only the shared static
      // icons below.
      if (!Application.LOW_RESOLUTION_MODE) {
        Long ID = new Long(vc.getID());

        // A dirty canvas loses its cached icon. A clean one reuses its cached icon only during
        // playback, so outside playback the thumbnail is rendered again on each call.
        if (vc.isDirty()) {
          lastIcon = null;
          canvasIcons.remove(ID);
        } else {
          if (f.controller.isPlaying()) {
            lastIcon = (Icon) canvasIcons.get(ID);
            if (lastIcon != null) {
              return lastIcon;
            }
          }
        }

        // Remembered so the canvas cache can be restored after rendering.
        boolean wasCached = vc.isCached();

        // an unfinished shape on top: reuse the last thumbnail instead of rendering
        boolean renderThumbnail = true;
        int cc = vc.getChildCount();
        if (vc.getChildAt(cc - 1) instanceof VisualShape) {
          renderThumbnail = ((VisualShape) vc.getChildAt(cc - 1)).isFinished();
        }

        vc.getBounds();

        // Thumbnails are stored at 32 by 32 pixels whatever the canvas size.
        int nh = 32;
        int nw = 32;

        BufferedImage t = null;
        if (renderThumbnail) {
          t = vc.getThumbnail(null, null, false);
        } else {
          t = vc.getLastThumbnail(null, null, false, null);
        }

        // Cache will be invalidated by the act of rendering, so put it back
        if (!vc.isCached() && wasCached) {
          vc.cache();
        }
        // A null thumbnail falls through to the static blank or image frame icon.
        if (t != null) {
          if (t.getWidth() != nw || t.getHeight() != nh) {
            // Any other size, such as a 64 by 48 render, is scaled to 32 by 32 before caching.
            t = ImageUtilities.createScaledImage(t, nw, nh, true, false);
          }
          lastIcon = new ImageIcon(t);
          canvasIcons.put(ID, lastIcon);
          return lastIcon;
        }
      }

      if (vc.getChildCount() == 0) {
        if (BLANK_FRAME_ICON_2 == null) BLANK_FRAME_ICON_2 = filter(BLANK_FRAME_ICON, node);
        return BLANK_FRAME_ICON_2;
      } else {
        if (IMAGE_FRAME_ICON_2 == null) IMAGE_FRAME_ICON_2 = filter(IMAGE_FRAME_ICON, node);
        return IMAGE_FRAME_ICON_2;
      }
    }
    return null;
  }

  /**
   * Drops every cached thumbnail and signals a time change, so entries are redrawn with fresh
   * icons.
   */
  public void reset() {
    canvasIcons.clear();
    notifyTimeChanged();
  }

  public void repaint() {
    super.repaint();
  }

  /**
   * Marks the UI's tracks and labels dirty first, so the following repaint redraws them rather
   * than reusing cached images.
   */
  public void startPlayRepaint() {
    ui.startPlayRepaint();
    repaint();
  }

  /**
   * Timeline UI that changes highlighting, row height and repaint behaviour while the window's
   * controller is playing.
   */
  static class FRBasicTimelineUI extends BasicTimelineUI {
    FRWindow f;
    JTimeline timeline;
    SelectionModel selectionModel;
    final FRTimeline frTimeline;

    public FRBasicTimelineUI(
        FRTimeline frTimeline, FRWindow f, JTimeline timeline, SelectionModel selectionModel) {
      super(timeline, selectionModel);

      this.frTimeline = frTimeline;
      this.f = f;
      this.timeline = timeline;
      this.selectionModel = selectionModel;
    }

    public int getTrackHeight(TimelineTrack t) {
      // taller tracks for canvas groups to fit thumbnails
      if (!Application.LOW_RESOLUTION_MODE)
      {
        if (t instanceof VisualCanvasGroup) {
          return 40;
        }
      }
      return super.getTrackHeight(t);
    }

    public void repaintThumb(float time) {
      // update thumb
      if (f.controller != null && f.controller.isPlaying()) {
        int h = timeline.getHeight() - i.top - i.bottom - getTicksAndLabelsHeight();
        // Width grows with the formatted time label: a 4-character label gives w = 8, so a
        // 16-pixel full-height strip centred on the thumb is repainted.
        int w = formatTime(time).length() * 2;
        int x = (int) (getXForTime(time) + 0.5f);
        Rectangle r = new Rectangle(x - w, 0, 2 * w, timeline.getHeight());
        timeline.repaint(r);
        return;
      } else {
        // When not playing, repainting of the thumb is left to the base UI.
        super.repaintThumb(time);
      }
    }

    public boolean entryIsSelected(DocumentNode entry) {
      // No entry is highlighted during playback. Otherwise an entry is highlighted if it is
      // selected or any selected member belongs to it as its canvas.
      if (f.controller != null && f.controller.isPlaying()) return false;

      if (selectionModel.contains(entry)) return true;

      DocumentNode[] nodes = selectionModel.getSelection();
      for (int i = 0; i < nodes.length; i++) {
        if (nodes[i] instanceof VisualMember) {
          if (((VisualMember) nodes[i]).getCanvas() == entry) return true;
        }
      }
      return false;
    }

    protected boolean cachedImageInvalid(BasicTimelineUI.CachedImage cachedImage, Rectangle rowBounds) {
      // During playback a cached row image stays valid as long as its row bounds are unchanged,
      // which avoids redrawing rows on every frame.
      if (f.controller != null && f.controller.isPlaying()) {
        if (cachedImage.rowBounds != null && cachedImage.rowBounds.equals(rowBounds)) {
          return false;
        }
        return true;
      }
      return super.cachedImageInvalid(cachedImage, rowBounds);
    }

    public void startPlayRepaint() {
      makeTracksDirty();
      makeTicksAndLabelsDirty();
    }
  }
}
