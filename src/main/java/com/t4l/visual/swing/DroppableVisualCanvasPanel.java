/*
 * Lets a visual canvas panel accept drag-and-drop, show where a drop will land, and add the
 * dropped content. A DropTarget on the content panel sends drag events here. They check the
 * offered data flavors, record the pointer location and set a dragging-over flag that triggers a
 * repaint. While that flag is set, paintContents shades the unlocked, fillable component under the
 * pointer. On drop, the transferable is decoded and a background thread turns the objects into
 * visual members through dropAtPoint, then adds them through the application frame or an
 * AddAction. The df, dragLoc and currentDragDropAction fields carry state from the drag callbacks
 * to drop and painting.
 */
package com.t4l.visual.swing;

import com.t4l.UserFriendlyException;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.NaturalStringComparator;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.controls.VisualComponentControls;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DroppableVisualCanvasPanel extends VisualCanvasPanel implements DropTargetListener {

    /**
     * The drop target is registered only after the superclass constructor has run, because
     * initializeDropTarget calls getContentPanel.
     */
    public DroppableVisualCanvasPanel(DocumentEditor docEditor) {
        super(docEditor);
        initializeDropTarget();
    }

    public DroppableVisualCanvasPanel(DocumentEditor docEditor, VisualCanvas vc) {
        super(docEditor, vc);
        initializeDropTarget();
    }

    /**
     * Every drag callback checks this flag first. When it is false, drags and drops are rejected
     * and dragExit does nothing.
     */
    boolean dropEnabled = true;

    public boolean isDropEnabled() {
        return dropEnabled;
    }

    public void setDropEnabled(boolean b) {
        dropEnabled = b;
    }

    public void dragEnter(DropTargetDragEvent e) {
        if (!isDropEnabled()) {
            e.rejectDrag();
            return;
        }
        dragOver(e);
    }

    public void dragExit(DropTargetEvent e) {
        if (!isDropEnabled()) {
            return;
        }
        setDraggingOver(false);
    }

    /**
     * dragLoc is the last pointer position in content-panel coordinates and is read by
     * paintContents. df holds the flavors offered at the latest dragOver, and drop reuses them.
     */
    Point dragLoc = null;
    DataFlavor[] df;
    Transferable tf;

    /**
     * This is passed to isDropFillable while painting. dragOver resets it to MOVE on every call,
     * even when drops are disabled.
     */
    int currentDragDropAction = DnDConstants.ACTION_MOVE;

    public void dragOver(DropTargetDragEvent e) {
        currentDragDropAction = DnDConstants.ACTION_MOVE;
        if (!isDropEnabled()) {
            e.rejectDrag();
            df = null;
            tf = null;
            return;
        }
        try {
            df = e.getCurrentDataFlavors();
            // If VisualMember does not accept the flavors, the highlight is cleared and the drag
            // is rejected.
            boolean dataFlavorAccepted = VisualMember.accepts(df);
            if (!dataFlavorAccepted) {
                setDraggingOver(false);
                e.rejectDrag();
                return;
            }

            // Any gesture other than MOVE is accepted as COPY. currentDragDropAction still stores
            // the raw action reported by the event, not this mapped value.
            int savedAction = e.getDropAction();
            if (savedAction == DnDConstants.ACTION_MOVE) {
                e.acceptDrag(DnDConstants.ACTION_MOVE);
            } else {
                e.acceptDrag(DnDConstants.ACTION_COPY);
            }

            currentDragDropAction = savedAction;

            dragLoc = e.getLocation();
            setDraggingOver(true);

        } catch (RuntimeException ex) {
            // A runtime failure clears the highlight and the cached flavors, then is rethrown to
            // the drag-and-drop system.
            setDraggingOver(false);
            df = null;
            tf = null;
            throw ex;
        }
    }

    public void drop(DropTargetDropEvent e) {
        if (!isDropEnabled()) {
            e.rejectDrop();
            return;
        }
        // The flavors checked here are the ones captured by the preceding dragOver, not read from
        // the drop event.
        boolean dataFlavorAccepted = VisualMember.accepts(df);
        if (!dataFlavorAccepted) {
            setDraggingOver(false);
            e.rejectDrop();
            return;
        }

        int savedAction = e.getDropAction();
        if (savedAction == DnDConstants.ACTION_MOVE) {
            e.acceptDrop(DnDConstants.ACTION_MOVE);
        } else {
            e.acceptDrop(DnDConstants.ACTION_COPY);
        }

        setDraggingOver(false);

        Transferable tr = e.getTransferable();

        // With no application frame, decoding runs with an empty list of preferred types.
        String[] preferredTypes = new String[0];
        ApplicationFrame frame = getApplicationFrame();
        if (frame != null) {
            preferredTypes = frame.getPreferredClipboardTypes();
        }

        Object obj2 = ClipboardManager.decodeTransferable(tr, preferredTypes);
        final Point p = e.getLocation();
        // If the transferable cannot be decoded, the drop is reported as failed and nothing is
        // added.
        if (obj2 == null) {
            e.dropComplete(false);
            return;
        }

        // These values are copied into final locals so the anonymous worker thread can read them
        // after this callback returns.
        final int dropAction = e.getDropAction();

        final Object obj = obj2;

        // Member creation and insertion run on a separate thread. dropComplete(true) is reported
        // as soon as the thread starts, so it reflects only that decoding produced an object.
        Thread newThread = new Thread() {
            public void run() {
                try {
                    final Vector v = new Vector();
                    final Vector errors = new Vector();

                    if (obj instanceof List) {
                        // Flatten nested lists and drop all items together.
                        List objects = flattenList((List) obj);

                        // Items are ordered by the natural string comparator before dropping, so
                        // the members are created in that order.
                        Collections.sort(objects, new NaturalStringComparator());

                        try {
                            VisualMember[] added = (dropAtPoint(objects.toArray(), p, dropAction, null));
                            if (added != null) {
                                for (int i = 0; i < added.length; i++) {
                                    v.add(added[i]);
                                }
                            }
                        } catch (UserFriendlyException exc) {
                            // Messages from user-facing exceptions are collected without
                            // duplicates for one dialog. Other exceptions are only printed.
                            String errorMessage = exc.getMessage();
                            if (!errors.contains(errorMessage)) {
                                errors.add(errorMessage);
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    } else {
                        try {
                            // A single decoded object is wrapped in a one-element array so both
                            // branches share dropAtPoint.
                            VisualMember[] added = (dropAtPoint(new Object[] { obj }, p, dropAction, null));
                            for (int i = 0; i < added.length; i++) {
                                v.add(added[i]);
                            }
                        } catch (UserFriendlyException exc) {
                            String errorMessage = exc.getMessage();
                            if (!errors.contains(errorMessage)) {
                                errors.add(errorMessage);
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }

                    // Collected messages are joined with newlines and the trailing one is trimmed,
                    // so "A" and "B" become "A\nB". The Thread here serves only as a Runnable for
                    // invokeLater, so the dialog opens on the event thread.
                    if (errors.size() > 0) {
                        String errText = "";
                        for (int i = 0; i < errors.size(); i++) {
                            errText = errText + errors.get(i) + "\n";
                        }
                        errText = errText.trim();
                        final String errorText = errText;
                        Thread newThread = new Thread() {
                            public void run() {
                                new com.t4l.error.ErrorMessageDialog(getApplicationFrame(), "Drop Error", errorText, "Details...").show();
                            }
                        };
                        SwingUtilities.invokeLater(newThread);
                    }

                    VisualMember[] members = (VisualMember[]) v.toArray(new VisualMember[v.size()]);

                    JFrame frame = DroppableVisualCanvasPanel.this.docEditor.getRootFrame();

                    if (members.length > 0) {
                        if (frame instanceof ApplicationFrame) {
                            Point2D updatedPoint = null;
                            if (p != null) {
                                // The drop point in panel pixels is mapped into canvas coordinates
                                // through the inverse of calculateTransform. If that transform
                                // cannot be inverted, the outer catch prints the error and nothing
                                // is added.
                                updatedPoint = calculateTransform().createInverse().transform(p, updatedPoint);
                            }
                            ((ApplicationFrame) frame).add(members, updatedPoint, 2, false, true, false);
                        } else {
                            // Without an ApplicationFrame, the members go in through an undoable
                            // AddAction, and the drop location is not used.
                            AddAction addAction = new AddAction(DroppableVisualCanvasPanel.this.docEditor, getCanvas(), members, true, 2);

                            DroppableVisualCanvasPanel.this.docEditor.getActionManager().perform(addAction);
                        }
                    }

                } catch (LockedException exc) {
                } catch (Exception exc) {
                    // A LockedException is swallowed above. Any other failure while adding is only
                    // printed.
                    exc.printStackTrace();
                }
            }
        };

        newThread.start();

        e.dropComplete(true);
    }

    /**
     * Recursive, depth-first and order-preserving: [a, [b, [c]], d] becomes [a, b, c, d]. A new
     * Vector is returned and the input is left unchanged.
     */
    final List flattenList(List objects) {
        int s = objects.size();
        Vector v = new Vector();
        for (int i = 0; i < s; i++) {
            Object o = objects.get(i);
            if (o instanceof List) {
                v.addAll(flattenList((List) o));
            } else {
                v.add(o);
            }
        }
        return v;
    }

    /**
     * An array that is already a VisualMember[] is returned as is. Anything else is converted by
     * createVisualMember.
     */
    public VisualMember[] parseDroppedObjects(Object[] droppedObject, FeedbackMonitor monitor) throws Exception {
        if (droppedObject instanceof VisualMember[]) {
            return (VisualMember[]) droppedObject;
        }
        return VisualMember.createVisualMember(droppedObject, monitor);
    }

    /** Add to this canvas and return the visual members created. */
    public VisualMember[] dropAtPoint(Object[] droppedObject, Point p, int dragDropAction, FeedbackPanel monitor) throws Exception {
        // When the caller passes no monitor, a feedback monitor is shown here. Whichever monitor
        // is in use is finished in the finally block, even after a failure.
        if (monitor == null && getApplicationFrame() != null) {
            monitor = getApplicationFrame().showFeedbackMonitor(Strings.Get("DroppablePanel.DropMessage"), Strings.Get("DroppablePanel.DropTitle"));
        }

        try {
            VisualMember[] ret = null;
            // Pixie and ImageBlender panels skip the component controls and parse the raw objects.
            boolean isPixieOrIB = (getClass().getName().indexOf("Pixie") != -1) || (getClass().getName().indexOf("ImageBlender") != -1);
            // Members are built first. The component controls are then asked from last to first,
            // and the first one that handles the drop ends it with an empty array, so the caller
            // adds nothing.
            if (!isPixieOrIB) {
                ret = VisualMember.createVisualMember(droppedObject, monitor, getApplicationFrame());
                VisualComponentControls[] controls = getVisualComponentControls();

                for (int i = controls.length - 1; i >= 0; i--) {
                    if (controls[i].drop(droppedObject, ret, p, dragDropAction)) {
                        return new VisualMember[0];
                    }
                }
            }
            // ret is null only on the Pixie/ImageBlender path, where the raw objects are parsed.
            // Otherwise ret is already a VisualMember[] and passes through unchanged.
            return parseDroppedObjects((ret == null) ? droppedObject : ret, monitor);
        } catch (UserFriendlyException e) {
            // User-facing exceptions are rethrown so drop can show their messages.
            throw e;
        } catch (Exception e) {
            // Any other failure inside the try is logged, and an empty array is returned instead
            // of an exception.
            ErrorManager.println(e);
        } finally {
            if (monitor != null) {
                monitor.finish();
            }
        }

        return new VisualMember[0];
    }

    /**
     * A change of gesture, for example pressing a modifier key, re-runs dragOver so the accepted
     * action and highlight are updated.
     */
    public void dropActionChanged(DropTargetDragEvent e) {
        if (!isDropEnabled()) {
            e.rejectDrag();
            return;
        }
        dragOver(e);
    }

    protected void initializeDropTarget() {
        dropTarget = new DropTarget(getContentPanel(), this);
    }

    DropTarget dropTarget;

    public DropTarget getDropTarget() {
        return dropTarget;
    }

    public boolean isDraggingOver() {
        return isDraggingOver;
    }

    private boolean isDraggingOver = false;

    /**
     * The content panel is repainted so the drop highlight appears or disappears at once.
     */
    public void setDraggingOver(boolean b) {
        isDraggingOver = b;
        getContentPanel().repaint();
    }

    /**
     * A translucent grey (alpha 55 of 255) used to shade the drop target.
     */
    Color shadow = new Color(100, 100, 100, 55);

    /**
     * These fields remember which component had its indicated flag forced on during the last
     * paint, and that flag's earlier value. The next paint restores it.
     */
    VisualComponent lastComponent;
    boolean lastIndication = false;

    protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
        VisualComponent h = null;
        // The previous highlight is undone first, so at most one component is forced indicated at
        // a time.
        if (lastComponent != null) {
            lastComponent.setIndicated(lastIndication);
            lastComponent = null;
        }

        if (isDraggingOver() && dragLoc != null) {
            Point2D p = transformToAbstract(dragLoc);
            h = getComponentAtPoint(p, false, false);
            // If nothing is under the pointer, or the component cannot take this drop, no
            // highlight is drawn.
            if (h == null || !isDropFillable(h, tf, df, currentDragDropAction)) {
                h = null;
                lastComponent = null;
            } else {
                lastIndication = h.isIndicated();
                lastComponent = h;
                h.setIndicated(true);
            }
        }

        // The superclass paints with the indicated flag already set on the target.
        super.paintContents(g, screenTransform, abstractTransform, bounds);

        if (h != null) {
            try {
                Shape s = h.getOutline(false);
                // For tables only the cell under the pointer is shaded, not the whole outline.
                if (h instanceof VisualTable) {
                    Point2D p = transformToAbstract(dragLoc);
                    VisualTable table = (VisualTable) h;
                    s = table.getMemberCellBounds(table.getChildAt(p), true);
                }

                // The outline is taken from abstract coordinates through abstractTransform. It is
                // then mapped back through the inverse of screenTransform, so it lands in place
                // once g's transform is set to screenTransform. Any failure here skips the shading
                // silently.
                s = screenTransform.createInverse().createTransformedShape(abstractTransform.createTransformedShape(s));

                g.setColor(shadow);

                g.setTransform(screenTransform);

                g.fill(s);
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Returns true only for an unlocked component that is Fillable or a VisualImage. The
     * transferable, flavors and action are not consulted here.
     */
    public boolean isDropFillable(VisualComponent c, Transferable tf, DataFlavor[] df, int dragDropAction) {
        if (!c.isLocked()) {
            if ((c instanceof Fillable) || (c instanceof VisualImage)) {
                return true;
            }
        }
        return false;
    }

}
