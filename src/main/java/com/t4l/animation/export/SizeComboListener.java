/*
 * Applies a preset from the expert panel's size combo to the width and height spinners, and saves
 * the chosen index in preferences. Index 0 uses the animation's own size, and 1 to 3 use the web,
 * phone and presentation sizes the dialog scaled from it. Index 4, the custom size, leaves the
 * spinners as they are.
 */
package com.t4l.animation.export;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SizeComboListener implements ActionListener {
  int previousIndex;

  final AnimationExportDialog.ExpertPanel panel;

  SizeComboListener(AnimationExportDialog.ExpertPanel panel) {
    this.panel = panel;
    // -1 matches no combo index, so the first event is always handled.
    previousIndex = -1;
  }

  public void actionPerformed(ActionEvent e) {
    int i = panel.size.getSelectedIndex();
    // After each setValue, the spinner listeners call proofDimensions, which reselects an index in
    // this combo and calls this method again. Returning on an unchanged index ends that repeat
    // call at once.
    if (i == previousIndex) return;
    previousIndex = i;
    boolean wasConstrainSelected = panel.constrain.isSelected();
    // Unlock the ratio while both dimensions are set.
    panel.constrain.setSelected(false);
    // With the box cleared, its listener has set the ratio to -1, so setting one spinner does not
    // rescale the other.
    if (i == 0) {
      // Full size
      panel.width.setValue(
        new Integer(panel.dialog.animation.getWidth())
      );
      panel.height.setValue(
        new Integer(panel.dialog.animation.getHeight())
      );

    } else if (i == 1) {
      // Web size
      panel.width.setValue(new Integer(panel.dialog.animationWebSize.width));
      panel.height.setValue(new Integer(panel.dialog.animationWebSize.height));

    } else if (i == 2) {
      // Phone size
      panel.width.setValue(new Integer(panel.dialog.animationPhoneSize.width));
      panel.height.setValue(new Integer(panel.dialog.animationPhoneSize.height));

    } else if (i == 3) {
      // Presentation size.
      panel.width.setValue(
        new Integer(panel.dialog.animationPresentationSize.width)
      );
      panel.height.setValue(
        new Integer(panel.dialog.animationPresentationSize.height)
      );
    }
    AnimationExportDialog.preferences.setInt("animation.export.expert.size.comboBox", i);
    // Checking the box again fires its listener, which takes the ratio from the new width and
    // height.
    panel.constrain.setSelected(wasConstrainSelected);
  }
}
