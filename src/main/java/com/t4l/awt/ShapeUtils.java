/*
 * Matches drawn or given outlines against stored template shapes, and also offers convex hulling,
 * path merging, rectangle clipping and exact path comparison. Recognition flattens a shape to
 * points, resamples them to an even count, rotates, scales and centers them, then sorts them by
 * angle around their centroid. Named calls store the result as a template; unnamed calls score it
 * against each template by mean point distance and return the stored shape of the closest one when
 * it scores high enough. The template table and tuning constants are static and shared by every
 * call. A main method opens a drawing panel that feeds strokes into the recognizer.
 */
package com.t4l.awt;

import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Utilities for recognizing, combining, hulling and clipping shapes.
 */
public class ShapeUtils
{
  /**
   * Maps a template name to a two-element array holding the shape as given, then its normalized
   * points; named recognize calls fill it and unnamed calls read it.
   */
  private static Hashtable shapesTable = new Hashtable();          
  /**
   * Every path is resampled to this many points, so templates and candidates can be compared index
   * by index.
   */
  private static int numPoints = 128;
  private static double squareSize = 250.0;
  /**
   * About 176.78. Dividing a mean distance by it turns the distance into a score, so a score above
   * 0.85 needs a mean distance below about 26.5.
   */
  private static double halfDiagonal = 0.5*Math.sqrt(squareSize*squareSize+squareSize*squareSize);
  /**
   * With range and precision both 0, the angle search interval is empty and each template is
   * compared at angle 0 only.
   */
  private static double angleRange = 0.0;
  private static double anglePrecision = 0.0;
  /**
   * About 0.618, which places the search probes at 38.2% and 61.8% of the interval.
   */
  private static double phi = 0.5*(-1.0 + Math.sqrt(5.0)); // Golden Ratio

  /**
   * Returns the stored template shape that best matches the given one, or null when no template
   * scores above 0.85 or the shape yields no points.
   */
  public static Shape recognize(Shape shape)
  {        
    return recognize(shape,null);
  }
  
  private static Shape recognize(Shape shape,String name)
  {        
    // Templates are loaded lazily from the VisualShape members of CoolShapes.global, but only when
    // the table is still empty at an unnamed call; each member is stored through a named recursive
    // call.
    if (name == null && shapesTable.size() == 0)
    {
      VisualMember[] vm = CoolShapes.global.getVisualMembers();
      for (int i=0; i<vm.length; i++)
      {
        if (vm[i] instanceof VisualShape)
        {
          VisualShape s = (VisualShape)vm[i];
          recognize(s.getMemberOutline(false),s.getName());
        }
      }
    }

    // transform to points
    PathIterator pi = shape.getPathIterator(null, 1.0);
    double[] coords = new double[6];
    Vector v = new Vector();
    while(!pi.isDone())
    {
      int type = pi.currentSegment(coords);
      // The path is flattened with flatness 1.0, so only move, line and close segments arrive.
      // Coordinates are truncated to whole numbers, and a close repeats the first point of the
      // whole path.
      if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO)
        v.add(new Point2D.Double((int)coords[0], (int)coords[1]));
      else if (type == PathIterator.SEG_CLOSE)
      {
        Point2D np = new Point2D.Double();
        np.setLocation((Point2D)v.get(0));
        v.add(np);
      }
      pi.next();
    }
    Point2D[] points = (Point2D[])v.toArray(new Point2D[v.size()]);

    // resample points
    points = resample(points,numPoints);
    // Resampling yields no points when the path has fewer than two points, so such shapes are
    // never stored or recognized.
    if (points.length == 0)
      return null;

    // rotate so that the indicative angle is 0°
    points = rotateToZero(points);

    // scale to reference square
    points = scaleToSquare(points,squareSize);

    // translate to be at (0,0)
    points = translateToOrigin(points);

    // sort points
    sortPoints(points);

    // add to templates and return
    if (name != null)
    {
      // A named call stores its template under that name, replacing any earlier one, and returns
      // null without matching.
      shapesTable.put(name,new Object[]{shape,points});
      return null;
    }

    // for each template
    double bestDistance = Double.MAX_VALUE;
    // Keeps the template with the smallest mean distance; because the test is strictly less, the
    // first one met in Hashtable order wins a tie.
    Enumeration keys = shapesTable.keys();
    String possibleMatch = null;
    while(keys.hasMoreElements())
    {
      String shapeName = (String)keys.nextElement();
      Object[] value = (Object[])shapesTable.get(shapeName);
      Shape originalShape = (Shape)value[0];
      Point2D[] shapePoints = (Point2D[])value[1];

      // determine the distance between the path and this template
      double distance = distanceAtBestAngle(points,shapePoints,-angleRange,angleRange,anglePrecision);
      if (distance < bestDistance)
      {
        bestDistance = distance;
        possibleMatch = shapeName;
      }
    }

    // recognized shape
    double score = 1.0 - (bestDistance / halfDiagonal);
    // Example: a mean distance of 17.7 gives 1 - 17.7/176.78 ≈ 0.90, which matches; a distance of
    // 30 gives about 0.83, which does not.
    if (possibleMatch != null && score > 0.85)
    {
      Object[] value = (Object[])shapesTable.get(possibleMatch);
      return (Shape)value[0];
    }

    // no definite recognition
    return null;
  }

  /**
   * Places points at equal arc-length spacing along the path. Each time the running distance
   * reaches the spacing, an interpolated point is emitted and inserted into the old list, so
   * measuring resumes from it. The first point is not emitted, and the last original point is
   * appended only when exactly n-1 points were placed, so rounding can leave n-1. Example: a
   * straight path of length 127 with n = 128 gives spacing 1, so points fall one unit apart
   * starting one unit in.
   */
  private static Point2D[] resample(Point2D[] points, int n)
  {
    double spacing = pathLength(points) / (n - 1);
    double travelled = 0.0;
    List oldpoints = new Vector(Arrays.asList(points));
    List newpoints = new Vector();

    for (int i = 1; i < oldpoints.size(); i++)
    {
      Point2D p1 = (Point2D) oldpoints.get(i - 1);
      Point2D p2 = (Point2D) oldpoints.get(i);
      double d = p1.distance(p2);
      if ((travelled + d) >= spacing)
      {
        double qx = p1.getX() + ((spacing - travelled) / d) *
                (p2.getX() - p1.getX());
        double qy = p1.getY() + ((spacing - travelled) / d) *
                (p2.getY() - p1.getY());
        Point2D q = new Point2D.Double(qx, qy);
        newpoints.add(q);
        oldpoints.add(i, q);
        travelled = 0.0;
      } else
        travelled += d;
    }
    if (newpoints.size() == (n - 1))
    {
      Point2D p1 = (Point2D) oldpoints.get(oldpoints.size() - 1);
      newpoints.add(p1);
    }
    return (Point2D[])newpoints.toArray(new Point2D[newpoints.size()]);
  }

  /**
   * Golden-section search for the rotation in [lo, hi] that gives the smallest mean distance to
   * the template. Each step drops the part of the interval beyond the worse probe and reuses the
   * other probe, so only one new distance is computed per step. It stops once the width is at most
   * threshold and returns the smaller of the last two distances.
   */
  private static double distanceAtBestAngle(Point2D[] points, Point2D[] template, double lo, double hi, double threshold)
  {
    double x1 = phi * lo + (1.0 - phi) * hi;
    double f1 = distanceAtAngle(points, template, x1);
    double x2 = (1.0 - phi) * lo + phi * hi;
    double f2 = distanceAtAngle(points, template, x2);
    while (Math.abs(hi - lo) > threshold)
    {
      if (f1 < f2)
      {
        hi = x2;
        x2 = x1;
        f2 = f1;
        x1 = phi * lo + (1.0 - phi) * hi;
        f1 = distanceAtAngle(points, template, x1);
      } else
      {
        lo = x1;
        x1 = x2;
        f1 = f2;
        x2 = (1.0 - phi) * lo + phi * hi;
        f2 = distanceAtAngle(points, template, x2);
      }
    }
    return Math.min(f1,f2);
  }

  private static double distanceAtAngle(Point2D[] points, Point2D[] template, double theta)
  {
    Point2D[] newpoints = rotateBy(points, theta);
    return pathDistance(newpoints, template);
  }

  /**
   * Points beyond pts2's length add nothing to the sum but still count in the divisor.
   */
  private static double pathDistance(Point2D[] pts1, Point2D[] pts2)
  {
    double d = 0.0;
    for (int i = 0; i < pts1.length; i++) // assumes pts1.length == pts2.length
    {
      if (i < pts2.length)
        d += pts1[i].distance(pts2[i]);
    }
    return (d / pts1.length);
  }

  private static double pathLength(Point2D[] points)
  {
    double d = 0.0;
    for (int i = 1; i < points.length; i++)
      d += points[i - 1].distance(points[i]);
    return d;
  }

  /**
   * Takes the angle of the line from the first point to the centroid and rotates by its negative
   * around the centroid, so the centroid ends up on the +x side of the first point.
   */
  private static Point2D[] rotateToZero(Point2D[] points)
  {
    Point2D c = centroid(points);
    double theta = Math.atan2(c.getY() - points[0].getY(), c.getX() - points[0].getX());
    return rotateBy(points, -theta);
  }

  /**
   * Standard 2D rotation about the points' centroid; it returns new points and leaves the input
   * unchanged.
   */
  private static Point2D[] rotateBy(Point2D[] points, double theta)
  {
    Point2D c = centroid(points);
    double cos = Math.cos(theta);
    double sin = Math.sin(theta);
    Point2D[] newpoints = new Point2D[points.length];
    for (int i = 0; i < points.length; i++)
    {
      double qx = (points[i].getX() - c.getX()) * cos - 
                  (points[i].getY() - c.getY()) * sin +
                  c.getX();
      double qy = (points[i].getX() - c.getX()) * sin + 
                  (points[i].getY() - c.getY()) * cos +
                  c.getY();
      newpoints[i] = new Point2D.Double(qx, qy);
    }
    return newpoints;
  }

  private static Point2D centroid(Point2D[] points)
  {
    double x = 0.0, y = 0.0;
    for (int i = 0; i < points.length; i++)
    {
      x += points[i].getX();
      y += points[i].getY();
    }
    x /= points.length;
    y /= points.length;
    return new Point2D.Double(x, y);
  }

  /**
   * Scales x and y separately about the origin, not the centroid, so the bounding box becomes size
   * by size. Example: a 200 by 100 box with size 250 multiplies x by 1.25 and y by 2.5. recognize
   * centers the points afterwards.
   */
  private static Point2D[] scaleToSquare(Point2D[] points, double size)
  {
    Rectangle2D box = boundingBox(points);
    Point2D[] newpoints = new Point2D[points.length];
    for (int i = 0; i < points.length; i++)
    {
      double qx = points[i].getX() * (size / box.getWidth());
      double qy = points[i].getY() * (size / box.getHeight());
      newpoints[i] = new Point2D.Double(qx, qy);
    }
    return newpoints;
  }

  private static Rectangle2D boundingBox(Point2D[] points)
  {
    // Starting from the extreme values lets the first point set all four bounds.
    double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
    double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (int i = 0; i < points.length; i++)
    {
      if (points[i].getX() < minX)
        minX = points[i].getX();
      if (points[i].getX() > maxX)
        maxX = points[i].getX();
      if (points[i].getY() < minY)
        minY = points[i].getY();
      if (points[i].getY() > maxY)
        maxY = points[i].getY();
    }
    return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Subtracts the centroid so the points average to (0,0), as the templates do.
   */
  private static Point2D[] translateToOrigin(Point2D[] points)
  {
    Point2D c = centroid(points);
    Point2D[] newpoints = new Point2D[points.length];
    for (int i = 0; i < points.length; i++)
    {
      double qx = points[i].getX() - c.getX();
      double qy = points[i].getY() - c.getY();
      newpoints[i] = new Point2D.Double(qx, qy);
    }
    return newpoints;
  }

  /**
   * Sorts in place by the angle, from -π to π, of the direction from each point toward the
   * centroid. Outlines are then compared by angular position rather than by drawing order; the
   * sort is stable, so equal angles keep their order.
   */
  private static void sortPoints(Point2D[] points)
  {
    final Point2D center = centroid(points);
    Comparator centroidComp = new Comparator()
    {
      public int compare(Object first, Object second)
      {
        Point2D p1 = (Point2D)first;
        Point2D p2 = (Point2D)second;        
        double t1 = Math.atan2(center.getY() - p1.getY(), center.getX() - p1.getX());
        double t2 = Math.atan2(center.getY() - p2.getY(), center.getX() - p2.getX());
        if (t1 < t2)
          return -1;
        if (t1 > t2)
          return 1;
        return 0;
      }
    };
    // sort
    Arrays.sort(points, centroidComp);
  }

  /**
   * Debug output to System.out: the bounds, their center, then each segment's first coordinate
   * pair with its distance from that center.
   */
  public static void describe(Shape shape)
  {
    Rectangle2D bounds = shape.getBounds2D();
    Point2D center = new Point2D.Double(bounds.getCenterX(),bounds.getCenterY());
    Point2D sp = new Point2D.Double();
    VectorPathIterator pi = new VectorPathIterator(shape.getPathIterator(null));
    double[] coords = new double[6];
    System.out.println(bounds);
    System.out.println(center);

    int size = pi.getSize();
    for(int i=0;i<size;i++)
    {
      pi.getSegment(i,coords);
      sp.setLocation(coords[0],coords[1]);
      double distance = center.distance(sp);
      System.out.println(sp + " " + distance);
    }
  }

  /**
   * Appends all shapes into one path without joining them, then hulls the combined outline.
   */
  public static Shape convexHull(Shape[] shapes)
  {
    GeneralPath gp = new GeneralPath();
    for(int i=0;i<shapes.length;i++)
    {
      gp.append(shapes[i],false);
    }
    return wrapHull(gp);
  }

  /**
   * Builds a hull outline from segment end points, starting at the point with the largest x, with
   * ties broken by the largest y; an empty path gives null.
   */
  public static Shape wrapHull(Shape s)
  {
    VectorPathIterator ret = new VectorPathIterator();
    VectorPathIterator spi = new VectorPathIterator(s.getPathIterator(null));

    int size = spi.getSize();
    if (size == 0)
      return null;
    float[] segA = new float[6];
    float[] segB = new float[6];

    // find a starting point
    int start = 0;
    for(int i=1;i<size;i++)
    {
      spi.getSegment(start,segA);
      spi.getSegment(i,segB);
      if (segA[0] < segB[0]) { start = i; continue; }
      if (segA[0] == segB[0] && segA[1] < segB[1]) { start = i; continue; }
    }

    // start clockwise
    int segType = spi.getSegment(start,segA);
    ret.add(PathIterator.SEG_MOVETO,segA);
    // Each pass emits the current start point, then scans points from i+2 on. It moves start to
    // any j that classify reports as right of, or collinear before, the edge from point i to the
    // current start.
    for(int i=0;i<size;i++) // check for starting again for safety
    {
      segType = spi.getSegment(start,segA);
      // Move and close segments become lines, so after the opening move the hull stays one
      // connected subpath.
      if (segType == PathIterator.SEG_MOVETO || segType == PathIterator.SEG_CLOSE) segType = PathIterator.SEG_LINETO;
      ret.add(segType,segA);
      start = i + 1;
      for(int j=i+2;j<size;j++)
      {
        int turn = classify(spi.getSegmentX(j),spi.getSegmentY(j),spi.getSegmentX(i),spi.getSegmentY(i),spi.getSegmentX(start),spi.getSegmentY(start));
        if (turn == 1 || turn == 3) { start = j; continue; } // Counter clockwise
      }
      if (start == size) // checked all
        break;
    }

    GeneralPath np = new GeneralPath();
    np.append(ret,false);
    return np;
  }

  /**
   * Orientation of point 0 against the directed line from point 1 to point 2, using the cross
   * product sa: positive gives 0 and negative gives 1. For collinear points it gives 2 when point
   * 0 lies opposite point 2 as seen from point 1 along either axis, and 3 when point 1 is nearer
   * (0,0) than point 2; otherwise 4, 5 or 6. Example: p1 = (0,0), p2 = (1,0), p0 = (0,1) gives sa
   * = 1, so the result is 0.
   */
  private static int classify(float x0, float y0, float x1, float y1, float x2, float y2)
  {
    double sa = (x2 - x1) * (y0 - y1) - (x0 - x1) * (y2 - y1);
    if (sa > 0.0) return 0; // Left (means clockwise)
    if (sa < 0.0) return 1; // Right (means counter clockwise)
    if (((x2-x1)*(x0-x1) < 0) || ((y2-y1)*(y0-y1) < 0)) return 2; // Behind                
    double distance0_1 = Math.sqrt(x1*x1+y1*y1);
    double distance0_2 = Math.sqrt(x2*x2+y2*y2);
    if (distance0_1 < distance0_2) return 3; // Before
    if (x0 == x1 && y0 == y1) return 4; // Origin
    if (x0 == x2 && y0 == y2) return 5; // Destination
    return 6; // Between
  }

  /**
   * When either argument is a GeneralPath, it is modified in place and returned, with s2 chosen if
   * both are; otherwise a new path receives both shapes. Passing the same GeneralPath twice
   * returns it unchanged.
   */
  public static Shape combine(Shape s1,Shape s2)
  {
    GeneralPath p = null;
    if (s1 instanceof GeneralPath) p = (GeneralPath)s1;
    if (s2 instanceof GeneralPath) p = (GeneralPath)s2;
    if (p == null) p = new GeneralPath();
    if (p != s1) addShape(p,s1);
    if (p != s2) addShape(p,s2);
    return p;
  }

  /**
   * Copies segments into path, skipping any whose first coordinate pair already lies inside the
   * path as built so far, so each test also sees earlier copied segments. A close becomes a line
   * back to the last move point; since a close fills no coordinates, its test reuses the previous
   * segment's point.
   */
  private static void addShape(GeneralPath path,Shape shape)
  {
   PathIterator pi = shape.getPathIterator(null);
   float[] coords = new float[6];
   float mx = 0;
   float my = 0;
   while (pi.isDone() == false)
   {
     int type = pi.currentSegment(coords);
     if (!path.contains(coords[0],coords[1]))
     {
       if (type == PathIterator.SEG_MOVETO)
       {
         path.moveTo(coords[0],coords[1]);
         mx = coords[0];
         my = coords[1];
       }
       else if (type == PathIterator.SEG_LINETO)
         path.lineTo(coords[0],coords[1]);
       else if (type == PathIterator.SEG_QUADTO)
         path.quadTo(coords[0],coords[1],coords[2],coords[3]);
       else if (type == PathIterator.SEG_CUBICTO)
         path.curveTo(coords[0],coords[1],coords[2],coords[3],coords[4],coords[5]);
       else if (type == PathIterator.SEG_CLOSE)
         path.lineTo(mx,my);
     }
     pi.next();
   }
  }

  static Vector recShapes = new Vector();
  /**
   * Holds the stroke being drawn; each mouse press resets it.
   */
  static GeneralPath myshape = new GeneralPath();
  
  /**
   * Demo with a 400 by 400 panel: a press starts a new stroke, drags extend it, and release runs
   * recognition on it. Circle, square and triangle templates are registered after the frame is
   * shown.
   */
  public static void main(String[] args)
  {
    JFrame frame = new JFrame();
    JPanel panel = new JPanel()
    {
      BasicStroke bs = new BasicStroke(2f);

      protected void paintComponent(Graphics g)
      {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        
        // draw x origin
        g2.setColor(Color.black);
        // Axes cross at (200,200), where origin-centered point sets are drawn.
        g2.drawLine(0,200,400,200);
        g2.drawLine(200,0,200,400);
        
        // draw path
        g2.setColor(Color.red);
        BrushStroke brush = new BrushStroke(20f,1f,1);
        g2.setStroke(brush);
        g2.draw(myshape);
        g2.setStroke(bs);
        
        // draw reconstructed shape
        g2.setColor(Color.green);
        if (recShapes.size() > 0)
        {
          for(int i=recShapes.size()-1;i>=0;i--)
          {
            Point2D[] pts = (Point2D[])recShapes.get(i);
            for(int j=0;j<pts.length;j++)            
            {
              // Set 0 is red and the rest are blue; drawing from the last index down leaves set 0
              // on top.
              if (i == 0)
                g2.setColor(Color.red);
              else
                g2.setColor(Color.blue);
              g2.fillOval(200+(int)pts[j].getX()-2,200+(int)pts[j].getY()-2,5,5);
            }
          }
        }
      }
    };
    
    panel.setPreferredSize(new Dimension(400,400));
    panel.addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseDragged(MouseEvent e)
      {
        super.mouseDragged(e);
        myshape.lineTo(e.getPoint().x,e.getPoint().y);
        ((JPanel)e.getSource()).repaint();
      }      
    });
    
    panel.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        super.mousePressed(e);
        myshape.reset();
        myshape.moveTo(e.getPoint().x,e.getPoint().y);
        ((JPanel)e.getSource()).repaint();
      }
      
      public void mouseReleased(MouseEvent e)
      {
        super.mouseReleased(e);
        recognize(myshape,null);
        ((JPanel)e.getSource()).repaint();
      }      
    });
    
    frame.getContentPane().add(panel);
    frame.pack();
    frame.setResizable(false);
    frame.setVisible(true);
    frame.addWindowListener(new WindowListener()
    {
  public void windowOpened(WindowEvent event)
  {
  }
  // Both closing and closed end the process.
  public void windowClosing(WindowEvent event)
  {
    System.exit(0);
  }
  public void windowClosed(WindowEvent event)
  {
    System.exit(0);
  }
  public void windowIconified(WindowEvent event)
  {
  }
  public void windowDeiconified(WindowEvent event)
  {
  }
  public void windowActivated(WindowEvent event)
  {
  }
  public void windowDeactivated(WindowEvent event)
  {
  }

  
});
    
    // circle
    recognize(new Ellipse2D.Double(100,100,200,200),"circle");
    recognize(new Rectangle2D.Double(100,100,200,200),"square");
    // triangle
    int[] xs = new int[3];
    // Unset array slots stay 0, so the triangle's vertices are (0,200), (100,0) and (200,200).
    xs[1] = 100;
    xs[2] = 200;
    int[] ys = new int[3];
    ys[0] = 200;
    ys[2] = 200;
    recognize(new Polygon(xs,ys,3),"triangle");
  }

  /**
   * Clips the flattened, transformed shape against the rectangle <code>rect</code>.
   * @param shape Shape.
   * @param t Transform applied to the shape.
   * @param rect Clipping rectangle.
   * @return Shape clipped shape, or <code>null</code> if nothing remains.
   */
  private static Shape shClipping(Shape shape,AffineTransform t,Rectangle2D rect)
  {
    double[] prev = new double[6];
    double[] cur = new double[6];

    double xmin = rect.getMinX();
    double ymin = rect.getMinY();
    double xmax = rect.getMaxX();
    double ymax = rect.getMaxY();

    VectorPathIterator scrath = new VectorPathIterator();

    // The transform is applied and curves are flattened with flatness 1.0, so only straight
    // segments get clipped.
    VectorPathIterator vpi = new VectorPathIterator(shape.getPathIterator(t,1.0));

    int size = vpi.getSize();

    if (size == 0) return null;

    // x max

    if (size == 0) return null;

    // Each pass clips against one side of the rectangle, starting with prev as the last vertex so
    // the closing edge is checked too. An edge that crosses the side adds its intersection point,
    // and a vertex on the inside is kept. Example: prev (0,0), cur (10,20) and xmax 5 give the
    // intersection (5,10).
    vpi.getSegment(size-1,cur);
    for(int i=0;i<size;i++)
    {
        // An intersection overwrites prev in place, so prev is refreshed from cur at every step.
        System.arraycopy(cur,0,prev,0,6);
        vpi.getSegment(i,cur);
        int type = vpi.getSegmentType(i);
        boolean aIns = prev[0] <= xmax;
        boolean bIns = cur[0] <= xmax;
        if (aIns != bIns) // If an intersection was found. Add the intersection as new edge
        {
          prev[1] += (cur[1] - prev[1]) * (xmax-prev[0]) / (cur[0]-prev[0]);
          prev[0] = xmax;
          scrath.add(-1,prev);
        }
        if (bIns) scrath.add(type,cur);
    }

    // x min

    vpi = scrath;
    // Each pass takes the previous pass's output, in the order xmax, xmin, ymax, ymin; a pass that
    // receives no vertices returns null.
    scrath = new VectorPathIterator();

    size = vpi.getSize();

    if (size == 0) return null;

    vpi.getSegment(size-1,cur);
    for(int i=0;i<size;i++)
    {
        System.arraycopy(cur,0,prev,0,6);
        vpi.getSegment(i,cur);
        int type = vpi.getSegmentType(i);
        boolean aIns = prev[0] >= xmin;
        boolean bIns = cur[0] >= xmin;
        if (aIns != bIns) // If an intersection was found. Add the intersection as new edge
        {
          prev[1] += (cur[1] - prev[1]) * (xmin-prev[0]) / (cur[0]-prev[0]);
          prev[0] = xmin;
          scrath.add(type,prev);
        }
        if (bIns) scrath.add(type,cur);
    }

    // y max

    vpi = scrath;
    scrath = new VectorPathIterator();

    size = vpi.getSize();

    if (size == 0) return null;

    vpi.getSegment(size-1,cur);
    for(int i=0;i<size;i++)
    {
        System.arraycopy(cur,0,prev,0,6);
        vpi.getSegment(i,cur);
        int type = vpi.getSegmentType(i);
        boolean aIns = prev[1] <= ymax;
        boolean bIns = cur[1] <= ymax;
        if (aIns != bIns) // If an intersection was found. Add the intersection as new edge
        {
          prev[0] += (cur[0] - prev[0]) * (ymax-prev[1]) / (cur[1]-prev[1]);
          prev[1] = ymax;
          scrath.add(type,prev);
        }
        if (bIns) scrath.add(type,cur);
    }

    // y min

    vpi = scrath;
    scrath = new VectorPathIterator();

    size = vpi.getSize();

    if (size == 0) return null;

    vpi.getSegment(size-1,cur);
    for(int i=0;i<size;i++)
    {
        System.arraycopy(cur,0,prev,0,6);
        vpi.getSegment(i,cur);
        int type = vpi.getSegmentType(i);
        boolean aIns = prev[1] >= ymin;
        boolean bIns = cur[1] >= ymin;
        if (aIns != bIns) // If an intersection was found. Add the intersection as new edge
        {
          prev[0] += (cur[0] - prev[0]) * (ymin-prev[1]) / (cur[1]-prev[1]);
          prev[1] = ymin;
          scrath.add(-1,prev);
        }
        if (bIns) scrath.add(type,cur);
    }

    vpi = scrath;
    scrath = new VectorPathIterator();

    GeneralPath np = new GeneralPath();
    np.append(vpi,false);
    return np;
  }

  /**
   * Check if two shapes are equal.
   * @param obj1 Shape 1.
   * @param obj2 Shape 2.
   * @return <code>true</code> if they are equal, <code>false</code> otherwise.
   */
  public static boolean shapesEqual(Shape obj1,Shape obj2)
  {
    // Shapes count as equal only with the same winding rule, the same segment types and exactly
    // equal coordinates, with both iterators ending together.
    PathIterator p1 = obj1.getPathIterator(null);
    PathIterator p2 = obj2.getPathIterator(null);
    if (p1.getWindingRule() != p2.getWindingRule()) return false;

    double[] c1 = new double[6];
    double[] c2 = new double[6];
    for (;;)
    {
      if (p1.isDone() || p2.isDone()) break;
      int t1 = p1.currentSegment(c1);
      int t2 = p2.currentSegment(c2);
      if (t1 != t2) return false;
      // Comparing all six slots is sound: both arrays start zeroed, and while earlier segments
      // matched, the slots a segment type leaves unfilled hold equal leftover values.
      if (Arrays.equals(c1,c2) == false) return false;
      p1.next();
      p2.next();
    }
    if (p1.isDone() != p2.isDone()) return false;
    return true;
  }
}
