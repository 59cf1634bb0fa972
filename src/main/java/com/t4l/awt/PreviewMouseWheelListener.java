/*
 * Turns mouse wheel notches into zoom or pan on the wrapped preview. The preview sees each event
 * first, and only when it returns false and the roaming preference "mousewheel.active" is on does
 * this listener change the magnification or the center.
 */
package com.t4l.awt;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ScrollablePreview;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class PreviewMouseWheelListener implements MouseWheelListener
{
  public final static int DEFAULT_ZOOM = 0;
  public final static int DEFAULT_SCROLL = 1;

  ScrollablePreview preview;

  public PreviewMouseWheelListener(ScrollablePreview preview)
  {
    this.preview = preview;
  }

  public void mouseWheelMoved(MouseWheelEvent e)
  {
    if (preview.mouseWheelEvent(e) == false)
    {
      int notches = e.getWheelRotation();
      boolean active = PreferenceManager.roaming.getBoolean("mousewheel.active",true);
      if (active == false)
        return;
      boolean zooming = (preview.getMouseWheelDefaultBehavior() == DEFAULT_ZOOM);
      if (zooming)
      {
        double nMag = 0.05;
        // Each notch changes magnification by 0.05, and positive rotation lowers it; for example,
        // two notches from 1.0 give 0.9.
        double mag = preview.getMagnification() - (double)notches * nMag;
        preview.setMagnification(mag);
      }
      else
      {
        double n = 5.0;
        // Alt pans horizontally instead of vertically, five units per notch.
        if (e.isAltDown())
        {
          double x = preview.getCenterX() + (double)notches * n;
          preview.setCenterX(x);
        }
        else
        {
          double y = preview.getCenterY() + (double)notches * n;
          preview.setCenterY(y);
        }
      }
    }
  }
}
