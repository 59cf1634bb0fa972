/*
 * Lets the user crop one selected VisualMember inside a VisualCanvasPanel by editing a rectangular
 * clip with handles. A property listener follows the panel's mode: entering cropping mode hides
 * transform controls, picks the member and seeds a clip, while a selection change or an action
 * that leaves no clip ends the mode. Each mouse press chooses between dragging a handle, moving
 * the whole crop rectangle, or passing the gesture to the normal panel listener, and every edit
 * goes through the editor's action manager as a SetClipAction tagged with the press timestamp.
 * Painting shows the unclipped member faded beneath the clipped one, plus corner handles.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.awt.Polygon2D;
import com.t4l.job.JobManager;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VisualCropControls extends VisualHandleControls implements KeyListener, MouseListener, MouseMotionListener {

    /**
     * Mirrors whether the panel mode is CROPPING_MODE; only the property listener updates it.
     */
    boolean inCroppingMode=false;
    PropertyChangeListener propertyListener=new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            boolean wasInCroppingMode=inCroppingMode;
            String name=e.getPropertyName();
            // Only mode changes can alter the flag; for other properties nothing below runs.
            if(name.equals("mode"))
                inCroppingMode=(vcp.getMode()==VisualCanvasPanel.CROPPING_MODE);
            if(wasInCroppingMode != inCroppingMode) {
                // The normal listener is fetched from the editor on every mode transition; the
                // forwarding methods below depend on it being set.
                normalVCPListener=(NormalVCPListener)vcp.getDocumentEditor().get("normal vcp listener key", null);
                VisualComponentControls[] vtc = vcp.getVisualComponentControls();
                for(int i = 0;i<vtc.length;i++) {
                    if(vtc[i] instanceof VisualTransformControls) {
                        VisualTransformControls transformControls=(VisualTransformControls)vtc[i];
                        transformControls.setVisible(!inCroppingMode);
                    }
                }
                // Only entering cropping mode needs a member and a clip; leaving just shows the
                // transform controls again.
                if(inCroppingMode) {
                    proofSelection();
                }
            }
            else
                return;
        }
    };
    /**
     * Picks the leading selection if it is a VisualMember, otherwise the last VisualMember in the
     * selection array; with none, cropping mode is cancelled.
     */
    private void proofSelection() {
        Object obj=vcp.getSelectionModel().getLeadingSelection();
        theMember=null;
        if(obj instanceof VisualMember)
            theMember=(VisualMember)obj;
        if(theMember==null) {
            Object[] selection=vcp.getSelectionModel().getSelection();
            for(int i=0;i<selection.length;i++) {
                if(selection[i] instanceof VisualMember) {
                    theMember=(VisualMember)selection[i];
                }
            }
        }
        if(theMember==null)
            vcp.setMode(VisualCanvasPanel.NO_MODE);
        else {
            // A member without a clip gets one inset 20% on each side of its bounds; e.g. bounds
            // (0,0,100,50) give a clip at (20,10) sized 60 by 30.
            if(theMember.getClipping()==null) {
                Rectangle2D r=theMember.getBounds(false, true);
                double x1=r.getX();
                double y1=r.getY();
                r.setFrame(x1+r.getWidth()*.2, y1+r.getHeight()*.2, r.getWidth()*.6, r.getHeight()*.6);
                setCropping(r);
            }
            vcp.getRepaintable().repaint(theMember);
            vcp.getSelectionModel().setSingleSelection(theMember);
        }
    }

    /**
     * A null rectangle clears the clip; otherwise the rectangle is turned into a polygon. It is
     * applied through the action manager with the current eventKey, which is the press timestamp
     * during a gesture and null otherwise.
     */
    public void setCropping(Rectangle2D r) {
        Polygon2D p=null;
        if(r !=null) {
            p=new Polygon2D.Float();
            p.append(r);
        }
        try {
            SetClipAction action=new SetClipAction(vcp.getDocumentEditor(), theMember, p, false, eventKey);
            vcp.getDocumentEditor().getActionManager().perform(action);
        }
        catch(LockedException e) { e.printStackTrace(); } //not expected.
    }

    /**
     * Any selection change while cropping ends cropping mode.
     */
    ChangeListener selectionListener=new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if(vcp.getMode()==VisualCanvasPanel.CROPPING_MODE) {
            	vcp.setMode(VisualCanvasPanel.NO_MODE);
            }
        }
    };

    /**
     * After each performed action, a member left with no clip ends cropping mode, e.g. after
     * Delete has cleared it.
     */
    ActionListener actionListener=new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if(!inCroppingMode)
                return;
            if(theMember.getClipping()==null) {
                vcp.setMode(VisualCanvasPanel.NO_MODE);
            }
        }
    };

    /**
     * Registers the three listeners with the panel, its selection model and the editor's action
     * manager.
     */
    public VisualCropControls(VisualCanvasPanel vcp) {
        super(vcp);
        vcp.addPropertyChangeListener(propertyListener);
        vcp.getSelectionModel().addChangeListener(selectionListener);
        vcp.getDocumentEditor().getActionManager().addActionListener(actionListener);
    }

    /**
     * lastPoint is the previous drag position in the member's local coordinates, used to move the
     * crop rectangle by deltas.
     */
    Point2D lastPoint=null;
    Point2D clickLoc;
    /**
     * One of three cases chosen at press time applies: forward to the normal listener, move the
     * whole rectangle, or drag a handle. A member with no clip is rejected with a
     * NullPointerException.
     */
    public void mouseDragged(MouseEvent e) {
        if(delegating) {
            normalVCPListener.mouseDragged(e);
            return;
        }
        if(draggingCropRect) {
            // The screen point goes to abstract space, then through the member's inverse transform
            // into its local space, where the clip lives.
            Point2D p=vcp.transformToAbstract(e.getPoint());
            theMember.getInverseTransform().transform(p,p);
            Shape s=theMember.getClipping();
            if(s != null) {
                Rectangle2D r=s.getBounds2D();
                // The first drag event only records a reference point; later ones shift the
                // rectangle, e.g. going from (10,10) to (13,8) moves it by +3 and -2.
                if(lastPoint != null) {
                    double dx2=(p.getX()-lastPoint.getX());
                    double dy2=(p.getY()-lastPoint.getY());
                    r.setFrame(r.getX()+dx2, r.getY()+dy2, r.getWidth(), r.getHeight());
                    setCropping(r);
                }
                lastPoint=p;
                vcp.getRepaintable().repaint(theMember);
                return;
            }
            else
                throw new NullPointerException("The clipping was null.");
        }
        // The press offset is added so the handle itself follows the cursor; e.g. a handle at
        // screen (100,50) pressed at (97,52) stored dx 3 and dy -2, shifting each drag point back
        // onto the handle.
        Point2D p=new Point2D.Double(e.getPoint().x+dx, e.getPoint().y+dy);
        p=vcp.transformToAbstract(p);
        p=theMember.getInverseTransform().transform(p, p);
        Shape s=theMember.getClipping();
        if(s != null) {
            Rectangle2D r=s.getBounds2D();
            Rectangle2D anchor=updateAnchor(r,p, false, null);
            setCropping(anchor);
            vcp.getRepaintable().repaint(theMember);
            return;
        }
        else
            throw new NullPointerException("The clipping was null.");
    }
    /**
     * Hover is forwarded only when no handle is under the cursor.
     */
    public void doMouseMoved(MouseEvent e) {
        if(indicatedHandle==-1)
            normalVCPListener.mouseMoved(e);
    }

    public void mouseClicked(MouseEvent e) { normalVCPListener.mouseClicked(e); }
    public void mouseEntered(MouseEvent e) { normalVCPListener.mouseEntered(e); }
    public void mouseExited(MouseEvent e) { normalVCPListener.mouseExited(e); }

    /**
     * Per-gesture state reset on each press: delegating forwards the gesture, draggingCropRect
     * moves the rectangle, and dx and dy hold the handle's screen offset from the click.
     */
    boolean delegating=false;
    double dx=0;
    boolean draggingCropRect=false;
    double dy=0;

    /**
     * Remembers whether background jobs were running before the press, so they can be restarted
     * afterwards.
     */
    boolean wasBackgroundMonitorActive=false;

    public void doMousePressed(MouseEvent e) {
        // Background jobs are paused for the length of the gesture.
        wasBackgroundMonitorActive=JobManager.background.isActive();
        JobManager.background.setActive(false);
        draggingCropRect=false;
        delegating=false;
        // The press timestamp groups all clip changes of this gesture under one key.
        eventKey=new Long(e.getWhen());
        clickLoc=vcp.transformToAbstract(e.getPoint());
        Shape s=theMember.getClipping();
        if(s != null) {
            Rectangle2D r=s.getBounds2D();
            // Handles are numbered 0 to 7 row by row: three along the top, the left and right
            // middles, then three along the bottom.
            if(selectedHandle != -1) {
                Point2D realPoint=new Point2D.Float();
                //compute the corner point.
                switch(selectedHandle) {
                case 0: //top-left corner
                	realPoint.setLocation(r.getX(), r.getY()); break;
                case 1: //top-middle
                	realPoint.setLocation(r.getX()+r.getWidth()/2.0, r.getY()); break;
                case 2: //top-right corner
                	realPoint.setLocation(r.getX()+r.getWidth(), r.getY()); break;
                case 3: //middle-left
                	realPoint.setLocation(r.getX(), r.getY()+r.getHeight()/2.0); break;
                case 4: //middle-right
                	realPoint.setLocation(r.getX()+r.getWidth(), r.getY()+r.getHeight()/2.0); break;
                case 5: //bottom-left
                	realPoint.setLocation(r.getX(), r.getY()+r.getHeight()); break;
                case 6: //bottom-middle
                	realPoint.setLocation(r.getX()+r.getWidth()/2.0, r.getY()+r.getHeight()); break;
                case 7: //bottom-right corner
                	realPoint.setLocation(r.getX()+r.getWidth(), r.getY()+r.getHeight()); break;
                }
                //now transform it into a real location on screen.
                AffineTransform t=theMember.getTransform();
                // The handle point goes from the member's local space through its transform into
                // abstract space, then into screen space.
                t.transform(realPoint, realPoint);
            	realPoint=vcp.transformToScreen(realPoint); //the screenPoint.

            	//save the delta so we can use it to keep the handle where the user clicks on it.
            	dx=realPoint.getX()-e.getPoint().x;
            	dy=realPoint.getY()-e.getPoint().y;
            }
            //if didn't grab anything and click in the clipping shape, then drag it.
            if(selectedHandle==-1) {
                Point2D p=vcp.transformToAbstract(e.getPoint());
                theMember.getInverseTransform().transform(p,p);
                // A press inside the clip starts a move; outside, the whole gesture goes to the
                // normal listener and background jobs restart at once because this class is not
                // editing.
                if(r.contains(p)) {
                    lastPoint=p;
                    draggingCropRect=true;
                }
                else {
                    delegating=true;
                    if(wasBackgroundMonitorActive)
                        JobManager.background.setActive(true);
                    normalVCPListener.mousePressed(e);
                }
            }
            else
                delegating=false;
        }
        else
            throw new NullPointerException("The clipping was null.");
    }

    Long eventKey=null;
    /**
     * Clears per-gesture state and restarts background jobs if they were running at press time.
     */
    public void doMouseReleased(MouseEvent e) {
        clickLoc=null;
        eventKey=null;
        if(delegating)
            normalVCPListener.mouseReleased(e);
    	lastPoint=null;

        if(wasBackgroundMonitorActive) //resume background computing
            JobManager.background.setActive(true);
    }

    public boolean contains(VisualComponent c, Point2D p) { return false; }
    public void eventWasConsumed(AWTEvent e) { }

    /**
     * Counts nested paint calls so delegation to the normal listener cannot re-enter this method.
     */
    private int recursionCtr=0;
    /** Paint the clipping transform. If cropping mode is not enabled, this returns false.
     * If the passed component is the selected component and it has a clipping, then
     * this listener paints the clipping region and returns true.  Otherwise it paints the
     * handles or delegates painting to the regular VCP listener.
     */
    public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
        if(!inCroppingMode)
            return false;

        if(c == theMember) {
            Shape clipping = theMember.getClipping();
            if(clipping != null) {
                // The member is unlocked while its clip is removed and put back, then returned to
                // its former lock state.
                boolean wasLocked=c.isLocked();
                theMember.setLocked(false);
                float f=theMember.getAlpha();
                theMember.setClipping(null);
                // The unclipped member is drawn at 40% of its own alpha, e.g. 1.0 becomes 0.4, so
                // the cropped-away area appears faded.
                f*=0.4f;
                Composite oldComposite = g.getComposite();
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f) );
                g.setTransform(abstractTransform);
                //paint the whole member translucently
                theMember.paint(g, false);
                g.setComposite(oldComposite); //restore original AlphaComposite
                theMember.setClipping(clipping, false);
                theMember.setLocked(wasLocked);
                //now paint the original clipping region
                theMember.paint(g, false);
                return true;
            }
        }
        //the other point here is to make the bounding rectangle continue to be displayed
        if(c == null && theMember != null) {
            Shape s=theMember.getClipping();
            if(s != null) {
                //finally now paint the anchors on the screen.
                Rectangle2D r=s.getBounds2D();
                // paint the handles
                Point2D p1 = new Point2D.Double(r.getX(),r.getY());
                Point2D p2 = new Point2D.Double(r.getX()+r.getWidth(),r.getY());
                Point2D p3 = new Point2D.Double(r.getX(),r.getY()+r.getHeight());
                Point2D p4 = new Point2D.Double( r.getX()+r.getWidth(), r.getY()+r.getHeight());
                paintHandles(g, screenTransform, p1, p2, p3, p4);
                return true;
            }
            return false; //nothing happens if there is no clipping region.
        }
        //don't cause infinite loops.
        if(recursionCtr>0) {
            return false;
        }
        recursionCtr++;
        boolean handled= normalVCPListener.paint(g, c, -1.0f, vcp, screenTransform, abstractTransform);
        recursionCtr--;
        return handled;
    }
    public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
        return false; //always pass through.
    }

    /**
     * Acts only in cropping mode: Enter keeps the clip and leaves the mode, Delete or Backspace
     * clears the clip first, and other keys go to the normal listener.
     */
    public void keyPressed(KeyEvent e) {
        if(!inCroppingMode) return;
        if(e.getKeyCode()==KeyEvent.VK_ENTER)
            vcp.setMode(VisualCanvasPanel.NO_MODE);
        else if(e.getKeyCode()==KeyEvent.VK_DELETE || e.getKeyCode()==KeyEvent.VK_BACK_SPACE) {
            setCropping(null);
            vcp.setMode(VisualCanvasPanel.NO_MODE);
        }
        else
            normalVCPListener.keyPressed(e);
    }
    public void keyReleased(KeyEvent e) { normalVCPListener.keyReleased(e); }
    public void keyTyped(KeyEvent e) { normalVCPListener.keyTyped(e); }
}
