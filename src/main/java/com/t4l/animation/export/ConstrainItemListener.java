package com.t4l.animation.export;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Locks or unlocks the width/height ratio.
 */
class ConstrainItemListener implements ItemListener {
  final AnimationExportDialog.ExpertPanel panel;

  /**
   * Creates a new constrain item listener.
   */
  ConstrainItemListener(AnimationExportDialog.ExpertPanel panel) {
    this.panel = panel;
  }

  /**
   * Produces an itemStateChanged behavior for the constrain field.
   */
  public void itemStateChanged(ItemEvent e) {
    if (panel.constrain.isSelected()) {
      float w = panel.getExportWidth();
      float h = panel.getExportHeight();
      // Taken from the sizes at the moment the box is ticked; for example, 640x480 gives 1.333.
      // The change listeners treat -1 as free resizing.
      panel.ratio = w / h;
    } else {
      panel.ratio = -1;
    }
    AnimationExportDialog.preferences.setBoolean(
      "animation.export.constrain",
      panel.constrain.isSelected()
    );
  }
}
