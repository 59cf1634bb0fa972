package com.t4l.animation.export;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the height in proportion when the width changes.
 */
class WidthChangeListener implements ChangeListener {
  final AnimationExportDialog.ExpertPanel panel;

  /**
   * Creates a new width change listener.
   */
  WidthChangeListener(AnimationExportDialog.ExpertPanel panel) {
    this.panel = panel;
  }

  /**
   * Produces a stateChanged behavior for the width field.
   */
  public void stateChanged(ChangeEvent e) {
    // Setting the height fires HeightChangeListener, and proofDimensions can fire the size combo.
    // Raising adjusting makes those nested events return here.
    if (panel.adjusting > 0) return;
    panel.adjusting++;
    if (panel.ratio != -1) {
      // Constraining proportions.
      float w = panel.getExportWidth();
      float h = w / panel.ratio;
      // Rounded to the nearest pixel: width 400 with ratio 1.333 gives 300.08, stored as 300.
      panel.height.setValue(new Integer((int)(h + 0.5f)));
    }
    panel.proofDimensions();
    panel.adjusting--;
  }
}
