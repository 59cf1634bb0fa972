package com.t4l.animation.export;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the width in proportion when the height changes.
 */
class HeightChangeListener implements ChangeListener {
  final AnimationExportDialog.ExpertPanel panel;

  /**
   * Creates a new height change listener.
   */
  HeightChangeListener(AnimationExportDialog.ExpertPanel panel) {
    this.panel = panel;
  }

  /**
   * Produces a stateChanged behavior for the height field.
   */
  public void stateChanged(ChangeEvent e) {
    // Guards against the nested events caused by setting the width.
    if (panel.adjusting > 0) return;
    panel.adjusting++;
    if (panel.ratio != -1) {
      // Constraining proportions.
      float h = panel.getExportHeight();
      float w = h * panel.ratio;
      // Height 300 with ratio 1.333 gives 399.9. Adding 0.5 before truncating stores 400.
      panel.width.setValue(new Integer((int)(w + 0.5f)));
    }
    panel.proofDimensions();
    panel.adjusting--;
  }
}
