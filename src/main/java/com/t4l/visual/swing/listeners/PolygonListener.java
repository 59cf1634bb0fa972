/*
 * Builds a polygon shape on the canvas from successive mouse clicks. The first press seeds a
 * one-point PolygonVectorizer shape. Each later press wraps its change in a VectorizerModifyAction
 * that is performed on release, and a drag bends the newest vertex by giving it a Joint. The nodes
 * vector pairs each vertex with an optional Joint, and refreshJoints copies those joints into the
 * shape. A click on the first vertex closes and commits the polygon, a double-click commits it
 * open, and doReset clears the per-polygon state.
 */
package com.t4l.visual.swing.listeners;

import com.t4l.action.LockedException;
import com.t4l.awt.Joint;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.VectorizerModifyAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class PolygonListener extends AbstractModeListener.ShapeAddingMode
{
   /**
    * Supplies the action manager for modify actions and the recorded stroke and fill given to each
    * new polygon.
    */
   DocumentEditor docEditor;
   VisualCanvasPanel vcp;
   
   /**
    * The polygon under construction, or null between polygons; the move and drag handlers do
    * nothing while it is null.
    */
   VisualShape addShape;
   /**
    * First vertex in abstract coordinates; a later click within tolerance of it closes the
    * polygon.
    */
   Point2D startingPoint;
   /**
    * Screen rectangle painted last time, kept so the next repaint also covers where the outline
    * used to be.
    */
   Rectangle repaintRect;
   /**
    * Found lazily by the drag and move handlers; stays null if the canvas has no
    * VisualShapeControls.
    */
   VisualShapeControls shapeControls;
   /**
    * Created on each press and performed once on release.
    */
   VectorizerModifyAction vmAction;
   /**
    * Press timestamp of the first click, passed to every VectorizerModifyAction made for this
    * polygon.
    */
   Object eventKey;
   
   public PolygonListener(DocumentEditor docEditor, VisualCanvasPanel vcp, int mode)
   {
      super(vcp, mode);
      this.docEditor = docEditor;
      this.vcp = vcp;
   }
   protected int constrainMouseDragMode()
   {
      return LAST_POINT_CONTRAINTS;
   }
   /**
    * Starts a new polygon at the first press, giving it the document, an ID checked against that
    * document, and the recorded stroke and fill for the current mode.
    */
   protected void prepShapeAddAction(float x, float y, MouseEvent e)
   {
      startingPoint = new Point2D.Float(x, y);
      PolygonVectorizer v = new PolygonVectorizer(0);
      v.addPoint(x, y);
      addShape = new VisualShape(v);
      addShape.proofID(vcp.getCanvas().getDocument());
      addShape.setDocument(vcp.getCanvas().getDocument());
      addShape.setShape(v.getShape(), false);
      nodes.clear();
      // newNode resyncs nodes with the shape's points before appending the starting point.
      newNode(startingPoint);
      refreshJoints();
      StrokeEditor.assignRecordedStroke(addShape, docEditor, getMode());
      FillableEditor.assignRecordedFill(addShape, docEditor, getMode());
      prepShapeAddAction(addShape, true);
      eventKey = new Long(e.getWhen());
      // With one vertex, repaintShape paints a small box around this screen point instead of using
      // the shape's bounds.
      repaintShape(vcp.transformToScreen(startingPoint));
   }
   /**
    * Drops all per-polygon state so the next press starts a fresh shape.
    */
   protected void doReset()
   {
      addShape = null;
      startingPoint = null;
      repaintRect = null;
      shapeControls = null;
      smoothJoints = null;
      vmAction = null;
      nodes.clear();
   }

   /**
    * Repaints the outline plus a margin for vertex handles. With a pointWidth of 6, p1 is 4 and p2
    * is 8, so a one-vertex shape repaints an 8 by 8 box centred on the click.
    */
   private void repaintShape(Point2D clickLoc)
   {
      if(addShape == null)
         return;
      vcp.finishMemberFill(addShape);
      PolygonVectorizer v = (PolygonVectorizer) addShape.getVectorizer();
      Rectangle newRect=null;
      Rectangle littleRect=null;
      int p1 = (int)((VisualShapeControls.pointWidth*.5f)+1);
      int p2 = (int)(VisualShapeControls.pointWidth+2);
      if(v.size() == 1)
         littleRect = new Rectangle((int)(clickLoc.getX()-p1), (int)(clickLoc.getY()-p1), p2, p2);
      else
      {
         littleRect = vcp.transformToScreen(addShape.getBounds()).getBounds();
         littleRect.x -= p1;
         littleRect.y -= p1;
         littleRect.width += p2;
         littleRect.height += p2;
      }
      // The union with the previous rectangle erases the outline's old extent. Only the new
      // rectangle is stored, so the next union covers just one earlier frame.
      if(repaintRect == null)
         newRect = littleRect;
      else
         newRect = repaintRect.union(littleRect);

      repaintRect = littleRect;
      vcp.getRepaintable().repaint(newRect);
   }
   public VisualMember getCurrentShape()
   {
      return addShape;
   }

   /**
    * If the document is locked, the failure is logged and the click is ignored. Setting the
    * selection after to the selection before keeps the action from changing the selection.
    */
   public void doShapeMousePressed(MouseEvent e)
   {
      try 
      {
         vmAction = new VectorizerModifyAction(docEditor, addShape, eventKey);
         vmAction.setSelectionAfterAction(vmAction.getSelectionBeforeAction());
      } catch (LockedException e1) {
         ErrorManager.println(e1);
         return;
      }
      Point2D p = vcp.transformToAbstract(e.getPoint());
      // Converts the screen handle size into abstract units: a pointWidth of 6 at magnification 2
      // gives a tolerance of 3.
      float precision = (float)(VisualShapeControls.pointWidth/vcp.getMagnification());
      PolygonVectorizer v = (PolygonVectorizer) addShape.getVectorizer();
      boolean finishNow = false;
      boolean pathClosed = addShape.isPathClosed(0);
      // Both axes must lie within tolerance of the start. The click is then snapped exactly onto
      // the start, so the check below adds no duplicate vertex.
      if(Math.abs(p.getX()-startingPoint.getX()) < precision && Math.abs(p.getY()-startingPoint.getY()) < precision)
      {
         p.setLocation(startingPoint.getX(), startingPoint.getY());
         pathClosed = true;
         addShape.setPathClosed(0, true);
         finishNow = true;
      }
      if(v.size() >= 1 && (startingPoint.getX() != p.getX() || startingPoint.getY() != p.getY()))
      {
         v.addPoint((float)p.getX(), (float)p.getY());
         newNode(p);
      }
      if(e.getClickCount() == 2)
         finishNow = true;
      // The closed flag is reapplied after setShape, using the value read before the click or the
      // one set by the snap.
      addShape.setShape(v.getShape(), false);
      addShape.setPathClosed(0, pathClosed);
      refreshJoints();
      if(finishNow)
         commitShape();
      // repaintShape returns early if addShape is null.
      repaintShape(e.getPoint());
   }
   /**
    * Bends the newest vertex toward the mouse. The 20-unit threshold is measured in screen pixels,
    * so it does not change with zoom.
    */
   public void doShapeMouseDragged(MouseEvent e)
   {
      if(addShape == null)
         return;
      if(shapeControls == null)
      {
         VisualComponentControls[] controls = vcp.getVisualComponentControls();
         for(int i=0;i<controls.length;i++)
            if(controls[i] instanceof VisualShapeControls)
               shapeControls = (VisualShapeControls) controls[i];  //go ahead and take the last one
         if(shapeControls == null)
            return;
      }
      
      //fix the last joint
      refreshNodes();
      Point2D p = vcp.transformToAbstract(e.getPoint());
      Object[] last = (Object[]) nodes.get(nodes.size()-1);
      Point2D lp = (Point2D) last[0];
      
      Point2D sp1 = vcp.transformToScreen(p);
      Point2D sp2 = vcp.transformToScreen(lp);
      float dx = (float) (sp1.getX() - sp2.getX());
      float dy = (float) (sp1.getY() - sp2.getY());
      float distance = (float) Math.sqrt(dx*dx + dy*dy);
      
      // once a joint exists keep updating it, otherwise wait until the drag is far enough
      if(distance > 20 || last[1] != null)
      {
         dx = (float) (p.getX() - lp.getX());
         dy = (float) (p.getY() - lp.getY());
         distance = (float) Math.sqrt(dx*dx + dy*dy);
         float theta = (float) Math.atan2(dy, dx);
         // scale multiplies by 10, so dragging 3 units right of the vertex gives Joint(30, 0, 0.1,
         // 0).
         float dx1 = (float) (scale(distance) * Math.cos(theta));
         float dy1 = (float) (scale(distance) * Math.sin(theta));
         float dx2 = (float) (scale(0.01) * Math.cos(theta));
         float dy2 = (float) (scale(0.01) * Math.sin(theta));
         Joint nj = new Joint(dx1, dy1, dx2, dy2);
         last[1] = nj;
         // Marks the dragged vertex as selected in the controls; release clears this again.
         shapeControls.selectedPoint = nodes.size()-1;
         shapeControls.selectedShape = addShape;
         shapeControls.selectedPath = 0;

         refreshJoints();
      }
   }
   private Point2D p2 = new Point2D.Float();
   private Point2D p3 = new Point2D.Float();
   private Joint calculateJoint(Point2D abstractNode, Point2D abstractMouse) throws NoninvertibleTransformException
   {
      AffineTransform shapeTransform = addShape.getTransform();
      AffineTransform inverse = shapeTransform.createInverse();
      p2.setLocation(abstractMouse);
      inverse.transform(p2, p2);
      p2.setLocation(abstractNode);
      double[] d1 = new double[6];
      
      shapeTransform.getMatrix(d1);
      
      float distance = (float) scale(Math.sqrt( 
            (p3.getX()-p2.getX())*(p3.getX()-p2.getX()) +
            (p3.getY()-p2.getY())*(p3.getY()-p2.getY())                   ));
      float angle = (float) Math.atan2(p3.getY()-p2.getY(), p3.getX()-p2.getX());
      
      float dx = (float) (distance * Math.cos(angle));
      float dy = (float) (distance * Math.sin(angle));
      
      return new Joint(dx, dy, 1);
   }
   /**
    * Multiplies by 10; used by the drag handler to size joint handles.
    */
   private double scale(double d)
   {
      return d*10;
   }
   /**
    * Highlights the first vertex when the mouse hovers over it. The loop runs only for index 0, so
    * no other vertex is checked.
    */
   public void doShapeMouseMoved(MouseEvent e)
   {
      if(addShape == null)
         return;
      if(shapeControls == null)
      {
         VisualComponentControls[] controls = vcp.getVisualComponentControls();
         for(int i=0;i<controls.length;i++)
            if(controls[i] instanceof VisualShapeControls)
               shapeControls = (VisualShapeControls) controls[i];  //go ahead and take the last one
         if(shapeControls == null)
            return;
      }
   
      // Needs a single path with at least two points, since hovering over the only vertex has no
      // use.
      if(addShape.getPathCount() != 1 || addShape.getPointCount(0) <= 1)
         return;
         
      Point2D p = vcp.transformToAbstract(e.getPoint());
      Point2D p2 = null;
      boolean repaint = false;
      boolean hit = false;
      for(int i=0;i<1;i++)
      {
         p2 = addShape.getPoint(0, i, p2);
         float precision = (float)(VisualShapeControls.pointWidth/vcp.getMagnification());
         if(Math.abs(p.getX()-p2.getX()) < precision && Math.abs(p.getY()-p2.getY()) < precision)
         {
            hit = true;
            if(shapeControls.setIndicatedPoint(addShape, 0, i))
               repaint = true;
            break;
         }
      }
      // A miss clears any indicated point; a repaint happens only when setIndicatedPoint returns
      // true.
      if(!hit)
         repaint = shapeControls.setIndicatedPoint(null, -1, -1);
      if(repaint)
         repaintShape(e.getPoint());
   }
   /**
    * Clears the selection set while dragging and performs the pending action. The field is then
    * set to null so a second release cannot perform it again.
    */
   public void doShapeMouseReleased(MouseEvent e)
   {
      if(shapeControls != null)
      {
         shapeControls.selectedPoint = -1;
         shapeControls.selectedShape = null;
         shapeControls.selectedPath = -1;
      }
     
      if(vmAction != null)
      {
         docEditor.getActionManager().perform(vmAction);
         vmAction = null;
      }
   }
   
   /**
    * Copies the node joints into the shape before the superclass finishes the member, and again
    * afterwards.
    */
   protected void finishMember()
   {
      refreshJoints();
      super.finishMember();
      refreshJoints();
   }

   /**
    * The dialog gets the canvas's window as its parent only when that window is a JFrame;
    * otherwise the parent is null.
    */
   protected void showFinishErrorMessage(Exception e)
   {
      Window window = SwingUtilities.getWindowAncestor(vcp);
      JFrame host = null;
      if(window instanceof JFrame)
         host = (JFrame) window;
      MessageDialog.showWarningDialog(
         host, Strings.Get("polygonTool.warning"), "twist.polygonTool.error");
   }
   Point2D p5 = new Point2D.Float();
   Point2D p6 = new Point2D.Float();
   private void addSmoothJoint(int node)
   {
      int c = addShape.getPointCount(0);
      boolean[] nj = new boolean[c];
      for(int i=0;i<c-1;i++)
         nj[i] = smoothJoints[i];
      if(node >= 0)
         nj[c-1] = true;

      smoothJoints = nj;
   }
   
   boolean[] smoothJoints = null;
   /**
    * One Object[]{Point2D, Joint} per vertex of path 0, in vertex order; the Joint slot stays null
    * until a drag sets it.
    */
   Vector nodes = new Vector();
   private void newNode(Point2D p)
   {
      refreshNodes();
      nodes.add(new Object[]{p, null});
   }
   /**
    * Rebuilds from the shape only when the counts differ. When they match, existing entries and
    * the joints set by a drag are kept.
    */
   private void refreshNodes()
   {
      int c = addShape.getPointCount(0);
      if(nodes.size() == c)
         return;
      nodes.clear();
      for(int i=0;i<c;i++)
      {
         Point2D p = addShape.getUntransformedPoint(i, 0, null);
         Joint j = addShape.getJoint(i, 0);
         nodes.add(new Object[]{p, j});
      }
   }
   /**
    * Copies only non-null joints, so vertices that were never dragged keep their current joints;
    * then repaints the whole canvas.
    */
   private void refreshJoints()
   {
      for(int i=0;i<nodes.size();i++)
      {
         Object[] n = (Object[]) nodes.get(i);
         if(n[1] instanceof Joint)
            addShape.setJoint(i, 0, (Joint) n[1]);
      }
      getVisualCanvasPanel().getRepaintable().repaintAll();
   }
   private void _refreshJoints()
   {
      int c = addShape.getPointCount(0);
      if (smoothJoints == null || smoothJoints.length != c)
         addSmoothJoint(-1);
      if(smoothJoints == null)
         return;
      for(int i=0;i<smoothJoints.length;i++)
         if(smoothJoints[i])
            setSpline(i);
   }
   private void setSpline(int node)
   {
      try 
      {
         int c = addShape.getPointCount(0);
         if (node == 0)
         {
            p5 = addShape.getUntransformedPoint(node, 0, p5);
            p6 = addShape.getUntransformedPoint(node, 0, p6);
         } else if (node == 1)
         {
            p5 = addShape.getUntransformedPoint(node - 1, 0, p5);
            p6 = addShape.getUntransformedPoint(node, 0, p6);
         } else
         {
            p5 = addShape.getUntransformedPoint(node - 1, 0, p5);
            if (node == c - 1)
               p6 = addShape.getUntransformedPoint(node, 0, p6);
            else
               p6 = addShape.getUntransformedPoint(node + 1, 0, p6);
         }
         float dx = (float) (p6.getX() - p5.getX());
         float dy = (float) (p6.getY() - p5.getY());
         // 2 * (sqrt(2) - 1)
         float distance = (float) (0.8284270763397217 * Math
               .sqrt(dx * dx + dy * dy));
         float theta = (float) Math.atan2(dy, dx);
         dx = (float) (distance * Math.cos(theta));
         dy = (float) (distance * Math.sin(theta));
         addShape.setJoint(node, 0, new Joint(dx, dy, 1));
      } catch (Exception e)
      {
         ErrorManager.println(e);
      }
   }
   /**
    * Reads a roaming preference that defaults to true when unset.
    */
   protected boolean selectShapeAfterCompletion()
   {
      return PreferenceManager.roaming.getBoolean("changeToolsAfterPolygonCompletion", true);
   }
}
