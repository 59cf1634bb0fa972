/*
 * Keeps the expert panel's settings area in step with the tree, and lets only leaves (file types)
 * stay selected. Selecting a group node moves the selection back to the last leaf. Frame leaves
 * get fixed image text and the resize card. Movie leaves show "Searching" until describeSettings
 * fills in the real strings and picks the fixed or resize card. changeSettings calls this with a
 * null event, which is never read.
 */
package com.t4l.animation.export;

import com.t4l.util.Strings;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Updates the expert panel's settings when the file type selection changes.
 */
class TreeSelectionHandler implements TreeSelectionListener {
  /**
   * This is null until the first leaf is selected, so a leaf must be selected before any group
   * node is. The panel's selectDefault selects one after adding this listener.
   */
  DefaultMutableTreeNode lastSelection;

  final AnimationExportDialog.ExpertPanel panel;

  /**
   * Creates a new tree selection handler.
   */
  TreeSelectionHandler(AnimationExportDialog.ExpertPanel panel) {
    this.panel = panel;
  }

  /**
   * Adjusts the selection, sometimes.  Only leaves may be selected,
   * so other selections are returned to the lastSelection.
   */
  public void valueChanged(TreeSelectionEvent e) {
    TreePath p = panel.tree.getSelectionPath();
    if (p == null) return;  // Nothing is selected.

    DefaultMutableTreeNode selection = (DefaultMutableTreeNode)
                             p.getLastPathComponent();
    if (!selection.isLeaf()) {
      // The path is root, group and leaf. Setting it fires this method again with the leaf, which
      // refreshes the labels.
      panel.tree.setSelectionPath(
        new TreePath(new Object[] {
          lastSelection.getParent().getParent(),
          lastSelection.getParent(),
          lastSelection
        })
      );
    } else {
      String s = selection.getUserObject().
                             toString().toUpperCase();
      // This is stored for frame types too, under the movie-type key.
      AnimationExportDialog.preferences.setString("animation.export.movie.type", s);
      if (selection.getParent() == panel.frameNode) {
        panel.settingsLabel.setText(Strings.Get("ImageSettings"));
        panel.settingDesc1.setText(Strings.Get("Format"));
        panel.settingInfo1.setText(Strings.Get("AnimationExportDialog.Images", s));
        panel.settingDesc2.setText(Strings.Get("AnimationExportDialog.Audio"));
        panel.settingInfo2.setText(Strings.Get("NotSupported"));
        panel.changeButton.setEnabled(false);
        // Image frames may always be resized.
        panel.cardLayout.show(panel.sizePanel, "resize");
        panel.sizeLabel.setText(Strings.Get("ImageSize"));
      } else {
        panel.settingsLabel.setText(Strings.Get("MovieSettings"));
        panel.settingDesc1.setText(Strings.Get("AnimationExportDialog.Video"));
        panel.settingInfo1.setText(Strings.Get("Searching"));
        panel.settingDesc2.setText(Strings.Get("AnimationExportDialog.Audio"));
        panel.settingInfo2.setText(Strings.Get("Searching"));
        AnimationExporter e2 = panel.dialog.getAnimationExporter(s);
        // Movie leaves come from the exporters' own type lists, so a matching exporter is found
        // here.
        panel.changeButton.setEnabled(e2.isMovieTypeEditable(s));
        try {
          panel.describeSettings(s);
        } catch (Exception e1) {}
        panel.sizeLabel.setText(Strings.Get("MovieSize"));
      }
      // This is only set in the leaf branch, so it always holds a leaf.
      lastSelection = selection;
    }
  }
}
