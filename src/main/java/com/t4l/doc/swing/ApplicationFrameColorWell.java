package com.t4l.doc.swing;

import com.t4l.awt.Fillable;
import com.t4l.swing.PaintWell;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;

/**
 * A paint well for an ApplicationFrame. When picking a color from the
 * screen, it returns the fill of the fillable canvas component under the
 * point, if there is one.
 */
public class ApplicationFrameColorWell extends PaintWell {

    public ApplicationFrameColorWell(ApplicationFrame argFrame, Color argColor) {
        super(argColor);
        frame = argFrame;
    }
    public ApplicationFrameColorWell(ApplicationFrame argFrame, Color argColor, boolean clickable) {
        super(argColor, clickable);
        frame = argFrame;
    }
    public ApplicationFrameColorWell(ApplicationFrame argFrame, Color argColor, boolean clickable, int width, int height) {
        super(argColor, clickable, width, height);
        frame = argFrame;
    }

    protected Paint getScreenPixelColor(int x, int y) {
        VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
        java.awt.Point p = new java.awt.Point(x, y);
        // Screen coordinates go to the canvas panel's pixel space, then to abstract canvas
        // coordinates for the hit test.
        javax.swing.SwingUtilities.convertPointFromScreen(p, vcp);
        java.awt.geom.Point2D p2 = new java.awt.geom.Point2D.Double(p.x, p.y);
        p2 = vcp.transformToAbstract(p2);
        com.t4l.visual.VisualComponent c = vcp.getComponentAtPoint(p2, false, false);
        // No component, or one that is not Fillable, falls back to the well's normal screen pixel
        // sampling.
        if (c instanceof Fillable) {
            return ((Fillable)c).getFill();
        } else return super.getScreenPixelColor(x, y);
    }

    ApplicationFrame frame = null;
}
