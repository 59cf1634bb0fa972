/*
 * Paints one cell of a VCGList as a thumbnail with a name label beneath it, and keeps thumbnail
 * rendering and repaints in step with background render jobs. setObject binds a document node,
 * follows canvas groups down to their first canvas, and starts a render job if that canvas has no
 * thumbnail. Job change events are posted to the event thread, where the matching list row is
 * repainted. paintComponent draws the frame or focus ring, the thumbnail scaled and centered, a
 * label shortened to fit, the list's decorations and a fade for rows being dragged. The list's
 * padding, frame and image factory are shared.
 */
package com.t4l.visual.swing;

import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.job.RenderThumbnailJob;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThumbnailComponent extends JComponent {
    private final VCGList list;

    public ThumbnailComponent(VCGList list) {
        super();
        this.list = list;
    }

    /**
     * The 5x5 preferred size is a small placeholder. Groups are unwrapped through their first
     * child until a non-group is reached.
     */
    public void setObject(DocumentNode n) {
        this.n = n;

        setPreferredSize(new Dimension(5, 5));
        DocumentNode t = n;
        while (t instanceof VisualCanvasGroup) {
            t = t.getChildAt(0);
        }
        if (t instanceof VisualCanvas) {
            final VisualCanvas vc = (VisualCanvas) t;
            // A job is requested only when no thumbnail exists yet. The listener repaints this
            // cell's row when the job changes.
            if (!vc.hasThumbnail()) {
                RenderThumbnailJob job = RenderThumbnailJob.guaranteeJobFor(list.frame, vc, VisualCanvas.DEFAULT_TICK, 0, null, null, list.myImageFactory);
                job.addChangeListener(repaintThumbJobListener);
            }
        }

    }

    /**
     * selected chooses between the focus outline and the soft drop shadow in paintComponent.
     */
    boolean selected = false;
    boolean focused = false;

    public void setSelected(boolean b) {
        selected = b;
    }

    public void setFocused(boolean b) {
        focused = b;
    }

    /**
     * The job may report from a worker thread, so the repaint is deferred to the event thread.
     */
    ChangeListener repaintThumbJobListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            com.t4l.visual.job.RenderThumbnailJob j = (com.t4l.visual.job.RenderThumbnailJob) e.getSource();
            VisualCanvas vc = j.getCanvas();
            SwingUtilities.invokeLater(new RepaintCanvas(vc));
        }
    };

    class RepaintCanvas implements Runnable {
        VisualCanvas vc;

        public RepaintCanvas(VisualCanvas vc) {
            this.vc = vc;
        }

        /**
         * The model is scanned with groups unwrapped, and only the first row showing this canvas
         * is repainted. If no row matches, nothing is repainted.
         */
        public void run() {
            ListModel model = list.getModel();
            for (int a = 0; a < model.getSize(); a++) {
                Object o = null;
                o = model.getElementAt(a);
                while (o instanceof VisualCanvasGroup) {
                    o = ((VisualCanvasGroup) o).getChildAt(0);
                }
                if (o == vc) {
                    java.awt.Rectangle r = list.getCellBounds(a, a);
                    list.repaint(r);
                    return;
                }
            }
        }
    }

    /**
     * Jobs for canvases in visible rows get priority 100 and are removed from the snapshot. Every
     * job left in the snapshot drops to 0, so with rows 3 to 7 visible, only those rows' jobs stay
     * high.
     */
    private void reprioritizeRenderJobs() {
        int first = list.getFirstVisibleIndex();
        int last = list.getLastVisibleIndex();
        RenderThumbnailJob jobs[] = RenderThumbnailJob.getJobs(list.frame);
        for (int i = first; i <= last; i++) {
            Object g = list.getModel().getElementAt(i);
            Object e = g;
            while (e instanceof VisualCanvasGroup) {
                e = ((VisualCanvasGroup) e).getChildAt(0);
            }

            if (e instanceof VisualCanvas) {
                VisualCanvas vc = (VisualCanvas) e;
                RenderThumbnailJob job = RenderThumbnailJob.getJob(list.frame, vc, 0);
                if (job != null) {
                    job.addChangeListener(repaintThumbJobListener);
                    job.setPriority(100);

                    for (int k = 0; k < jobs.length; k++) {
                        if (jobs[k] != null && jobs[k].getCanvas() == vc) {
                            jobs[k] = null;
                        }
                    }
                }
            }
        }

        for (int k = 0; k < jobs.length; k++) {
            if (jobs[k] != null) {
                jobs[k].setPriority(0);
            }
        }
    }

    DocumentNode n;
    Dimension d = new Dimension();
    Color selectedColor = com.t4l.awt.MiscAWT.getColor(SystemColor.textHighlight, Color.white);

    /**
     * One text box is reused for every paint. Its text and bounds are reset each time.
     */
    SimpleTextBox stb = new SimpleTextBox("Default", 11f, "Text", Color.black, true);

    /**
     * Set to thumbnail height + 3 + top padding. For example, d.height 80 and pad.top 4 give 87.
     */
    int lastTextOffset = -1;

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (n == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;

        // The whole cell is drawn offset by the padding. Later translations undo this: -pad.left
        // after the image, then -pad.top after the label, or both together when no thumbnail size
        // is available.
        g2.translate(list.pad.left, list.pad.top);

        Rectangle bounds = getBounds();
        // Width drops the horizontal padding, and height drops twice the vertical padding plus 1.
        // A 100x120 cell with padding of 5 on every side gives 90x99.
        Rectangle cellBounds = new Rectangle(bounds.x, bounds.y, bounds.width - list.pad.left - list.pad.right, bounds.height - 2 * (list.pad.bottom + list.pad.top) - 1);

        // getThumbnailSize fills d. A zero width or height skips the frame, image and label
        // entirely.
        list.getThumbnailSize(n, bounds, d);

        BufferedImage bi = null;

        if (d.width > 0 && d.height > 0) {
            DocumentNode t = n;
            while (t instanceof VisualCanvasGroup) {
                t = t.getChildAt(0);
            }
            if (t instanceof VisualCanvas) {
                VisualCanvas vc = (VisualCanvas) t;

                boolean wasCached = vc.isCached();
                // When the last child is a VisualShape, its finished state replaces the dirty
                // check. Until it is finished, the previous thumbnail is shown instead of
                // rendering a new one.
                boolean renderThumbnail = vc.isDirty();
                int childCount = vc.getChildCount();
                if (vc.getChildAt(childCount - 1) instanceof VisualShape) {
                    renderThumbnail = ((VisualShape) vc.getChildAt(childCount - 1)).isFinished();
                }
                if (renderThumbnail) {
                    bi = vc.getThumbnail(null, null, false);
                } else {
                    bi = vc.getLastThumbnail(null, null, false, null);
                }
                // If fetching the thumbnail dropped the canvas cache, the cache is rebuilt so the
                // canvas stays cached.
                if (!vc.isCached() && wasCached) {
                    vc.cache();
                }
            } else {
                // A node that does not lead to a canvas gets an empty-group placeholder at the
                // thumbnail size.
                bi = (list.createEmptyGroupThumbnail(new Dimension(d.width, d.height)));
            }

            if (!selected) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                g2.setColor(new Color(0, 0, 0, 20));
                g2.setStroke(new BasicStroke(2f));
                g2.draw(new java.awt.geom.RoundRectangle2D.Float(-2, -1, cellBounds.width + 3, cellBounds.height + 2, 3, 3));
                g2.setColor(new Color(0, 0, 0, 30));
                g2.setStroke(new BasicStroke(1f));
                g2.draw(new java.awt.geom.RoundRectangle2D.Float(-1, 0, cellBounds.width + 1, cellBounds.height + 0, 3, 3));
            } else {
                com.t4l.awt.MiscAWT.paintFocus(g2, new java.awt.geom.RoundRectangle2D.Float(-1, 0, cellBounds.width + 1, cellBounds.height + 0, 3, 3));
            }

            g2.setColor(com.t4l.awt.MiscAWT.getDarkenedBackgroundColor());
            g2.fillRect(0, 0, cellBounds.width, cellBounds.height);

            if (bi != null) {
                // The scale maps the image onto d, and the offsets center the scaled image in the
                // cell. A 90-wide cell with d.width 80 gives offX = 45 - 40 = 5.
                float scaleX = (float) d.width / (float) bi.getWidth();
                float scaleY = (float) d.height / (float) bi.getHeight();

                int offX = (int) (.5 * cellBounds.width - .5 * bi.getWidth() * scaleX);
                int offY = (int) (.5 * cellBounds.height - .5 * bi.getHeight() * scaleY);

                g2.translate(offX, offY);
                g2.scale(scaleX, scaleY);

                g2.setRenderingHints(VisualCanvas.qualityHints);

                g2.drawImage(bi, 0, 0, null);

                // Scale and translation are undone in reverse order so the label is drawn in cell
                // coordinates.
                g2.scale(1 / scaleX, 1 / scaleY);
                g2.translate(-offX, -offY);

                // The image is handed back to the factory once drawn, and the local reference is
                // dropped.
                if (list.myImageFactory != null) {
                    list.myImageFactory.checkinImage(bi);
                }
                bi = null;
            }

            g2.translate(-list.pad.left, 0);

            String s = n.getName();
            // An empty name becomes a space so the text box still measures one line of height.
            if (s.length() == 0) {
                s = " ";
            }
            stb.setText(s);
            float height = stb.getHeight(g2, list.getWidth());

            float width = stb.getWidth(g2);

            // Shorten the label until it fits the cell width.
            while (width >= cellBounds.width && !s.equals("...")) {
                // The last word is cut first, so "My big photo" becomes "My big..." and then
                // "My...". Longer words lose four characters, so "Landscape" becomes "Lands...".
                // The loop stops at "..." even if that is still too wide.
                if (s.indexOf(' ') != -1) {
                    s = s.substring(0, s.lastIndexOf(' ')) + "...";
                } else if (s.length() > 5) {
                    s = s.substring(0, s.length() - 4) + "...";
                } else {
                    s = "...";
                }
                stb.setText(s);

                width = stb.getWidth(g2);
            }

            lastTextOffset = d.height + 3 + list.pad.top;

            // The label box extends 5 px past the cell on each side, starts 3 px below the
            // thumbnail area, and is centered horizontally and top-aligned.
            stb.bounds = new Rectangle2D.Float(list.pad.left - 5, cellBounds.height + 3, cellBounds.width + 10, height);
            stb.setHorizontalAlignment(.5f);
            stb.setVerticalAlignment(0f);
            stb.draw(g2, false, false);

            // On a transparent list, DstOver draws a rounded highlight behind the label already
            // painted, then normal compositing is restored.
            if (!(list.isOpaque())) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                java.awt.Shape textBackground = new java.awt.geom.RoundRectangle2D.Float((float) stb.bounds.getX() - 3, (float) stb.bounds.getY() - 3, (float) stb.bounds.getWidth() + 6, (float) stb.bounds.getHeight() + 6, 8, 8);

                g2.setComposite(AlphaComposite.DstOver);
                g2.setColor(new Color(0, 0, 0, 50));
                g2.draw(textBackground);
                g2.setColor(SystemColor.textHighlight);
                g2.fill(textBackground);
                g2.setComposite(AlphaComposite.SrcOver);
            }

            g2.translate(0, -list.pad.top);

            Rectangle thumbnailBounds = new Rectangle(list.pad.left, list.pad.top, cellBounds.width, cellBounds.height);

            list.paintDecorations(g2, list, n, thumbnailBounds, stb.bounds);

            // While an opaque list shows a drag indicator, cells being dragged are washed with
            // translucent white.
            if (list.isOpaque() && list.isDraggingNow() && list.getIndicatedPosition() != -1) {

                Object[] draggingObjects = list.getDraggingObjects();
                for (int i = 0; i < draggingObjects.length; i++) {
                    if (n == draggingObjects[i]) {
                        g2.setColor(new Color(255, 255, 255, 200));
                        g2.fillRect(0, 0, list.getWidth(), list.getHeight());
                    }
                }
            }

        } else {
            g2.translate(-list.pad.left, -list.pad.top);
        }

        // In repaint debugging, the hue advances 0.27 per paint and wraps to 0 past 1, so
        // successive repaints show different colored overlays at alpha 60.
        if (Debugger.getMask(Debugger.REPAINT_MASK)) {
            VCGList.hue = VCGList.hue + (float) .27;
            if (VCGList.hue > 1)
                VCGList.hue = 0;
            Color c = Color.getHSBColor(VCGList.hue, 1, 1);
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 60);
            g.setColor(c);
            g.fillRect(0, 0, list.getWidth(), list.getHeight());
        }
    }
}
