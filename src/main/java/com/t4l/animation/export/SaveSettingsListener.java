/*
 * When clicked, saves the export settings for the file type selected in the expert panel's tree to
 * a properties file the user picks. Only a QuickTime exporter can do this. Its atom data for the
 * type is stored under a key built from the lower-cased type and the OS kernel name. Any other
 * exporter gets an error dialog, and nothing is written.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;

class SaveSettingsListener implements ActionListener {
  final AnimationExportDialog.ExpertPanel panel;

  SaveSettingsListener(AnimationExportDialog.ExpertPanel panel) {
    this.panel = panel;
  }

  public void actionPerformed(ActionEvent e) {
    try {
      // A null selection path throws here. Like every failure in this method, it lands in the
      // catch below and shows the error dialog.
      String fileType = ((
        (DefaultMutableTreeNode)panel.tree.getSelectionPath().
                                getLastPathComponent()
        ).getUserObject().toString()
      );
      AnimationExporter e2 = panel.dialog.getAnimationExporter(fileType);
      // A type that no exporter lists gives null, which also fails this test and gets the message.
      if (!(e2 instanceof QTAnimationExporter)) {
        MessageDialog.showErrorDialog(panel.dialog.host,
          "This is a development tool available only for QT-supported "+
          "image formats.  See Alex or Sam for more info.  This button "+
          "will not be present in release candidates."
        );
        return;
      }
      QTAnimationExporter qt = (QTAnimationExporter)e2;
      Properties p = new Properties();
      String os = OSTricks.getOSNameKernel();
      // For example, type "MOV" is stored under "qt.export.defaults.mov." followed by the OS
      // kernel name.
      p.put(
        "qt.export.defaults." + fileType.toLowerCase() + "." + os,
        qt.getAtomData(fileType, AnimationExportDialog.preferences)
      );
      // A cancelled file dialog yields null, and nothing is saved.
      File dest = MiscFileDialog.saveFileDialog(
        null, panel.dialog.host,
        fileType + " " + os + Strings.Get("Settings"), "prefs"
      );
      if (dest == null) {
        return;
      }
      // createNewFile just returns false if the file exists, and the stream below then overwrites
      // it.
      dest.createNewFile();
      FileOutputStream out = new FileOutputStream(dest);
      try {
        p.store(out, fileType + " " + os + " " +
          SystemConfiguration.getUserName()
        );
      } finally {
        // Closing in finally releases the file even when store throws; the exception still reaches
        // the catch below.
        out.close();
      }

    } catch (Exception e2) {
      // Every failure is printed and reported to the user.
      e2.printStackTrace();
      MessageDialog.showErrorDialog(panel.dialog.host,
        "The settings could not be saved."
      );
    }
  }   // end method actionPerformed.
}
