package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.ScaledBricAwareAnimation;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import quicktime.std.qtcomponents.MovieExporter;

/**
  * An all-in-one dialog for exporting animations to files,
  * either as movies or as sequences of frame images.
 */
public class AnimationExportDialog extends FakeModalDialog {
  /**
   * Bounds for the expert width and height spinners: 16 to 1920 pixels in each direction.
   */
  public static final int MINIMUM_EXPORT_DIMENSION = 16;
  public static final int MAXIMUM_EXPORT_DIMENSION = 1920;

  /**
   * The basic mode.  In this panel, users can select from a list
   * of export schemes.
   */
  public static final int BASIC_MODE = 43;
  /**
   * The advanced mode.  In this panel, users can select from all supported
   * file types and adjust advanced settings, customizing their exports.
   */
  public static final int EXPERT_MODE = 44;
  /**
   * The exporting in-progress mode.  In this panel, users can see information
   * about the in-progress export.
   */
  public static final int PROGRESS_MODE = 49;

  // If usingMac then this will be true.
  public static final boolean usingMac = OSTricks.usingMac;

  /**
   * Point size for the sub-labels under basic options and for the expert setting descriptions.
   */
  protected static final float SMALL_FONT_SIZE = 11.0f;

  /**
   * The last basic or expert mode shown, shared by all dialogs.
   */
  private static int staticMode = BASIC_MODE;

  /**
   * Shared by every dialog and panel, so choices made in one dialog become the defaults of the
   * next.
   */
  static PreferenceManager preferences = new PreferenceManager(
    Strings.Get("ExportDialogPreferencesTitle"), new Properties()
  );

  /**
   * Holds the "basic", "expert" and "progress" cards. They are added on the first setMode call,
   * and those names must match the show calls there.
   */
  CardLayout cardLayout = new CardLayout();
  JPanel cardPanel = new JPanel(cardLayout);

  JPanel buttonRow = new JPanel(new GridBagLayout());
  JDialog simpleDialog;
  JButton toggleButton = new JButton();
  JButton exportButton = new JButton(Strings.Get("Export"));
  JButton cancelButton = new JButton(Strings.Get("Cancel"));

  BasicPanel basicPanel;
  ExpertPanel expertPanel;
  JPanel progressPanel = new JPanel(new GridBagLayout());

  // Size externals stored in their own dimension objects.
  static final Dimension
    DEFAULT_FULL_SIZE = new Dimension(800, 600),
    DEFAULT_WEB_SIZE = new Dimension(320, 240),
    DEFAULT_PHONE_SIZE = new Dimension(176, 144),
    DEFAULT_PRESENTATION_SIZE = new Dimension(640, 480),
    DEFAULT_SCREEN_SIZE = new Dimension(1024, 768);

  // Externals
  Animation animation;
  /**
   * Derived from the animation in setAnimation. The size combo and proofDimensions compare the
   * spinners against these sizes.
   */
  Dimension
    animationFullSize,
    animationWebSize,
    animationPhoneSize,
    animationPresentationSize;
  JFrame host;
  /**
   * Created only when the host is not an ApplicationFrame. Otherwise it stays null and export()
   * asks the frame for a monitor.
   */
  FeedbackPanel feedbackMonitor;

  /**
   * Will populate the dialog for exporting the given animation,
   * with no simple dialog.
   * @param container The parent frame.
   * @param animation The animation to export.
   */
  public AnimationExportDialog(JFrame container, Animation animation) {
    this(container, animation, null);
  }

  /**
   * Will populate the dialog for exporting the given animation.
   * @param container The parent frame.
   * @param animation The animation to export.
   * @param simpleDialog The dialog shown instead of the basic mode, or null.
   */
  public AnimationExportDialog(JFrame container, Animation animation, JDialog simpleDialog) {
    super(container, Strings.Get("ExportAnimation"));
    host = container;
    // The animation and its derived sizes must be set before the panels are built, because
    // ExpertPanel's constructor restores the size combo and its listener reads them.
    setAnimation(animation);
    preferences.addBackup(PreferenceManager.roaming);
    // Both panels must exist before setMode runs, because setMode adds them to the card panel.
    basicPanel = new BasicPanel(this);
    expertPanel = new ExpertPanel(this);
    // Must be assigned before setMode runs, because basic mode shows simpleDialog instead of the
    // basic card.
    this.simpleDialog = simpleDialog;

    // Make the dialog NOT resizable and pack it...
    setResizable(false);
    // Row 0 holds the cards. Row 1 holds the button row, which stretches horizontally but takes no
    // extra height.
    getContentPane().setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5, 5, 5, 5);
    getContentPane().add(cardPanel, c);

    c.gridy++;
    c.weighty = 0.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(buttonRow, c);

    // Add in the buttons.
    c.gridx = 0; c.gridy = 0;
    c.insets = new Insets(3, 3, 3, 3);
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 0.0; c.weighty = 0.0;
    buttonRow.add(toggleButton, c);
    c.gridx++; c.weightx = 1.0;
    // Empty filler with all the horizontal weight, which keeps the toggle on the left and Cancel
    // and Export on the right.
    buttonRow.add(new JPanel(), c);
    c.gridx++; c.weightx = 0.0;
    buttonRow.add(cancelButton, c);
    c.gridx++;
    buttonRow.add(exportButton, c);

    // Set the initial mode (sets correct button names).
    setMode(staticMode);

    // Add listeners to the buttons.
    toggleButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // In progress mode neither branch applies, and the toggle is disabled there anyway.
          if (getMode() == BASIC_MODE) {
            setMode(EXPERT_MODE);

          } else if (getMode() == EXPERT_MODE) {
            // With a simple dialog, leaving expert mode hides this dialog and shows the simple
            // one. Expert mode is set again so this dialog reopens on the expert card.
            if (AnimationExportDialog.this.simpleDialog != null) {
              setVisible(false);
              AnimationExportDialog.this.simpleDialog.setVisible(true);
              setMode(EXPERT_MODE);

            } else {
              setMode(BASIC_MODE);
            }
          }
        }
      }
    );
    exportButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The export runs off the event thread so the progress card can update while it works.
          // exportInProgress is raised here and inside the runnable and blocks a second start until
          // it is cleared.
          if (!exportInProgress) {
            exportInProgress = true;
            Thread t = new Thread(exportRunnable, "export-thread");
            t.start();
          }
        }
      }
    );
    cancelButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Cancelling also flags an export that reports to the embedded monitor. With an
          // ApplicationFrame host there is no embedded monitor to flag.
          if (feedbackMonitor != null) {
            feedbackMonitor.cancel();
          }
          setVisible(false);
        }
      }
    );

    addWindowListener(
      new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          // Closing the window behaves exactly like pressing Cancel.
          cancelButton.doClick();
        }
      }
    );

    // An ApplicationFrame shows its own monitor during export, so the embedded progress panel is
    // only built for other hosts.
    if (!(host instanceof ApplicationFrame)) {
      // Add the progress meter here.
      feedbackMonitor = new FeedbackPanel(Strings.Get("Exporting"), 0, 100);

      c.gridx = 0; c.gridy = 0;
      c.weightx = 1.0; c.weighty = 1.0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.CENTER;
      progressPanel.add(feedbackMonitor, c);
    }

    // Done with the gui.
    pack();
    // A null argument centres the dialog on the screen.
    setLocationRelativeTo(null);
  }

  /**
   * Set by the Export button and by exportRunnable, and cleared only by exportRunnable. Its finally
   * block clears the flag even when export() throws, including when the user cancels the file dialog.
   */
  volatile boolean exportInProgress = false;
  Runnable exportRunnable = new Runnable() {
    public void run() {
      exportInProgress = true;
      try {
        export();

      } finally {
        // Can unclog the export button with an exception.
        exportInProgress = false;
      }
    }
  };

  /**
   * Executes the export.
   */
  public void export() {
    // The iDVD option only counts in basic mode. It always exports a MOV without asking for a
    // file.
    boolean iDVD = (getMode() == BASIC_MODE && basicPanel.isIDVDSelected());
    // Starts as the embedded panel and is replaced below by the frame's monitor when the host is
    // an ApplicationFrame.
    FeedbackMonitor monitor = feedbackMonitor;
    String fileType; boolean savingMovie = false;

    if (iDVD) {
      fileType = "MOV";

    } else if (getMode() == BASIC_MODE) {
      fileType = basicPanel.getFileType();
      savingMovie = (fileType != "GIF");

    } else { // EXPERT_MODE
      fileType = expertPanel.getFileType();
      savingMovie = expertPanel.isMovieMode();
    }
    // Refuse to export animations that are too long under some conditions.
    if (getMode() == EXPERT_MODE && !expertPanel.canExport()) {
      MessageDialog.showErrorDialog(
        host,
        Strings.Get("AnimationExportDialog.AnimationTooBig")
      );
      return;
    }   // end if there's a problem about long animations.

    // Ask for the file.  Null files are returned if the user cancels the dialog.
    final boolean
      f_iDVD = iDVD,
      f_savingMovie = savingMovie;
    // A one-element array lets the Swing runnable hand the chosen file back to this thread.
    final File[] dest = new File[1];
    final String f_fileType = fileType;

    MiscAWT.runInEventDispatchThread(true, new Runnable() {
      public void run() {
        if (f_iDVD) {
          String userHome = SystemConfiguration.getUserHomePath();
          // iDVD exports go to the Movies folder under the user's home, with a unique name derived
          // from the animation name.
          dest[0] = MiscIO.getUniqueFile(
            new File(userHome + "/Movies/" + animation.getName() + ".MOV")
          );

        } else {
          String title = Strings.Get("SaveAs");
          // GIF keeps the generic title even when it is saved as a movie.
          if (f_savingMovie && !f_fileType.equals("GIF")) {
            title = Strings.Get("SaveMovieAs");
          }
          // Movies are saved as a single file. Frame sequences ask for a folder, from which the
          // expert export derives the frame folder.
          if (f_savingMovie) {
            dest[0] = MiscFileDialog.saveFileDialog(
              null, host, title, animation.getName(), f_fileType
            );
          } else {
            dest[0] = MiscFileDialog.saveFolderDialog(
              null, host, title, animation.getName()
            );
          }   // end else if we're saving a movie or an image.
        }   // end if we're exporting to iDVD
      }   // end method run.
    });   // end swing runnable.
    // A null destination means the dialog was cancelled. The exception ends the export thread, and
    // exportRunnable still clears exportInProgress.
    if (dest[0] == null) throw new UserCancelledException();

    // Show a feedback monitor in the application frame.
    if (host instanceof ApplicationFrame) {
      // The dialog is hidden so that only the frame's monitor shows progress.
      setVisible(false);
      monitor = ((ApplicationFrame)host).showFeedbackMonitor(
        0.0f, Strings.Get("Exporting..."), Strings.Get("Exporting")
      );
    }

    File exportedFile = null;
    boolean launch = false;
    boolean showDialog = true;

    try {
      // For BasicPanel, just call its export() method (since it returns
      // a File object like ExpertPanel).
      if (getMode() == BASIC_MODE) {
        // Switching to the progress card disables the toggle and export buttons while the export
        // runs.
        setMode(PROGRESS_MODE);
        exportedFile = basicPanel.export(monitor, dest[0]);
        setVisible(false);
        // iDVD exports neither offer to launch the file nor show the completion dialog.
        launch = !iDVD;
        showDialog = !iDVD;

      // For ExpertPanel, pass the destination to the
      // ExpertPanel to get the File that was exported.
      } else if (getMode() == EXPERT_MODE) {
        setMode(PROGRESS_MODE);
        exportedFile = expertPanel.export(monitor, dest[0]);
        setVisible(false);
        // Only movies can be launched. Frame exports return null, so there is no file to open.
        launch = expertPanel.isMovieMode();
      }

    } finally {
      // Runs even when the export throws, so the monitor is always finished.
      monitor.finish();
    }

    // Show a completion dialog in simple or expert modes, if the job wasn't cancelled.
    if (!monitor.isCancelled() && showDialog) {
      String[] options;
      String text;
      if (launch) {
        options = new String[] {Strings.Get("Launch"),Strings.Get("OK")};
        text = Strings.Get("FinishedMessage");
      } else {
        options = new String[] {Strings.Get("OK")};
        text = Strings.Get("FinishedMessageNoLaunch");
      }
      int c = MessageDialog.showDialog (
        host, Strings.Get("FinishedExportingDialogTitle"),
        MessageDialog.INFORMATION_ICON, text, null, options,
        null, null, null, true
      );
      // Index 0 is the Launch button, which only exists when launch is true.
      if (c == 0 && launch) {
        if (!OSTricks.openFile(exportedFile)) {
          // A failed launch is only logged; the exported file is left as written.
          System.err.println(Strings.Get("OpenError", exportedFile.getAbsolutePath()));
        }
      }
    }
  }

  /**
   * Built once by getAnimationExporters and reused afterwards; null until then.
   */
  AnimationExporter[] exporters;

  /**
   * The order here decides which exporter getAnimationExporter returns when two claim the same
   * type. The QuickTime and SWF exporters are optional: any Throwable while checking for or
   * constructing them just leaves them out. The GIF exporter is always added.
   */
  protected AnimationExporter[] getAnimationExporters() {
    if (exporters == null) {
      Vector list = new Vector();
      try {
        if (QTMiddleMan.isQTJavaWorking()) {
          list.add(new QTAnimationExporter());
        }
      } catch (Throwable e) {}
      list.add(new GifAnimationExporter());
      try {
        list.add(new NewSWFAnimationExporter());
      } catch (Throwable e) {}
      exporters = (AnimationExporter[]) list.toArray(
        new AnimationExporter[list.size()]
      );
    }
    return exporters;
  }

  /**
   * Compares file types case-insensitively against each exporter's movie types, in list order.
   * Returns null when no exporter supports the type.
   */
  protected AnimationExporter getAnimationExporter(String fileType) {
    AnimationExporter[] e = getAnimationExporters();
    for (int a = 0; a < e.length; a++) {
      String[] s = e[a].getMovieTypes();
      for (int b = 0; b < s.length; b++) {
        if (s[b].equalsIgnoreCase(fileType)) {
          return e[a];
        }
      }
    }
    return null;
  }

  /**
   * Recomputes the full size and the web, phone and presentation sizes, each fitted by
   * MiscAWT.scaleInto into its default box. The expert spinners are not updated here.
   */
  public void setAnimation(Animation animation) {
    this.animation = animation;
    this.animationFullSize = new Dimension(
      animation.getWidth(), animation.getHeight()
    );
    this.animationWebSize = MiscAWT.scaleInto(
      animationFullSize, DEFAULT_WEB_SIZE
    );
    this.animationPhoneSize = MiscAWT.scaleInto(
      animationFullSize, DEFAULT_PHONE_SIZE
    );
    this.animationPresentationSize = MiscAWT.scaleInto(
      animationFullSize, DEFAULT_PRESENTATION_SIZE
    );
  }

  int currentMode;

  public int getMode() {
    return currentMode;
  }

  /**
   * Accepts BASIC_MODE, EXPERT_MODE and PROGRESS_MODE; any other value throws.
   */
  public void setMode(final int mode) {
    // export() switches to the progress card from its own thread: the components are changed on
    // the event thread only (the look and feel refuses other threads).
    if (!java.awt.EventQueue.isDispatchThread()) {
      MiscAWT.runInEventDispatchThread(true, new Runnable() {
        public void run() {
          setMode(mode);
        }
      });
      return;
    }
    // If not legal value, throw an exception.
    if (mode != BASIC_MODE && mode != EXPERT_MODE && mode != PROGRESS_MODE) {
      throw new IllegalArgumentException(
          "The mode must be either BASIC_MODE or EXPERT_MODE."
      );
    }
    // Cards are added on the first call, which the constructor makes only after both panels exist.
    if (cardPanel.getComponentCount() == 0) {
      cardPanel.add(basicPanel, "basic");
      cardPanel.add(expertPanel, "expert");
      cardPanel.add(progressPanel, "progress");
    }

    currentMode = mode;
    // Show the appropriate panel.
    if (mode == BASIC_MODE) {
      // With a simple dialog, basic mode shows that dialog instead of the basic card, and
      // staticMode keeps its old value.
      if (simpleDialog != null) {
        setVisible(false);
        simpleDialog.setVisible(true);

      } else {
        cardLayout.show(cardPanel, "basic");
        toggleButton.setText(Strings.Get("ExpertSettings"));
        toggleButton.setEnabled(true);
        exportButton.setEnabled(true);
        // Only basic and expert modes are remembered for the next dialog; progress mode never is.
        staticMode = currentMode;
      }

    } else if (mode == EXPERT_MODE) {
      cardLayout.show(cardPanel, "expert");
      toggleButton.setText(Strings.Get("BasicSettings"));
      toggleButton.setEnabled(true);
      exportButton.setEnabled(true);
      staticMode = currentMode;

    } else if (mode == PROGRESS_MODE) {
      cardLayout.show(cardPanel, "progress");
      // Both buttons stay disabled until setMode is called again with basic or expert mode.
      toggleButton.setEnabled(false);
      exportButton.setEnabled(false);
    }
  }

  /**
   * The panel that manages the basic export options.
   */
  static class BasicPanel extends JPanel {
    /**
     * Must exist before any Option is built, because each Option adds its radio button to this
     * group.
     */
    ButtonGroup g;
    Option iDVD;
    Option podcast;
    Option web;
    Option presentation;
    Option full;
    Option gif;
    Option swf;
    Option swf320;
    Option swf480;
    Option swf800;
    Option swf1024;
    Option[] options;

    final AnimationExportDialog dialog;

    /**
     * This fake radio button manages its own optional sub-label.
     * It also has a few convenience methods, like isSelected.
     */
    static class Option extends JPanel {
      JRadioButton radioButton;
      JLabel label;

      final BasicPanel owner;

      /**
       * A null labelKey builds the option without a sub-label.
       */
      public Option(BasicPanel panel, String radioButtonKey, String labelKey) {
        super(new GridBagLayout());

        owner = panel;

        if (labelKey != null) {
          label = new LocalizedLabel(Strings.getDefaultStrings(), labelKey);
        }
        radioButton = new LocalizedRadioButton(
          Strings.getDefaultStrings(), radioButtonKey
        );

        // The 24-pixel left inset lines the sub-label up under the radio button's text.
        Insets labelInsets = new Insets(0, 24, 12, 2);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0; c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0; c.weighty = 1.0;
        add(radioButton, c);
        if (label != null) {
          c.gridy++;
          c.insets = labelInsets;
          add(label, c);
          Font labelFont = label.getFont().deriveFont(SMALL_FONT_SIZE);
          label.setFont(labelFont);
        }

        // Joining the shared group makes all options mutually exclusive.
        panel.g.add(radioButton);
      }

      public boolean isSelected() {
        return radioButton.isSelected();
      }

      public void setSelected(boolean b) {
        radioButton.setSelected(b);
      }
    }   // end class Option.

    /**
     * Gets the file type to use based on the selection.
     * This will be a capital-letter string version of
     * the extension (no dot!) to use for the new file.
     */
    public String getFileType() {
      // iDVD is not handled here and would reach the exception. export() picks MOV for iDVD
      // without calling this method.
      if (web.isSelected()) {
        return "MOV";
      } else if (podcast.isSelected()) {
        return usingMac ? "M4V" : "MOV";
      } else if (presentation.isSelected() || full.isSelected()) {
        return usingMac ? "MOV" : "AVI";
      } else if (gif.isSelected())  {
        return "GIF";
      } else if (swf.isSelected() || swf1024.isSelected() || swf320.isSelected() || swf480.isSelected() || swf800.isSelected()) {
        return "SWF";
      } else throw new RuntimeException("Unrecognized selection.");
    }   // end method getFileType.

    public BasicPanel(AnimationExportDialog dialog) {
      super(new GridBagLayout());
      this.dialog = dialog;

      // Create the button group.
      g = new ButtonGroup();
      iDVD = new Option(this, "iDVD", "iDVDLabel");
      podcast = new Option(this, "Podcast", usingMac ? "320x240M4V" : "320x240MOV");
      web = new Option(this, "Web", "320x240MOV");
      presentation = new Option(this, "Presentation", usingMac ? "640x480MOV" : "640x480AVI");
      full = new Option(this, "FullQuality", usingMac ? "ActualMOV" : "ActualAVI");
      gif = new Option(this, "AnimatedGIF", "ActualGIF");
      swf = new Option(this, "SWF", "ActualSWF");
      swf320 = new Option(this, "SWF320", null);
      swf480 = new Option(this, "SWF480", null);
      swf800 = new Option(this, "SWF800", null);
      swf1024 = new Option(this, "SWF1024", null);
      // The order of this list must match the selection index
      // stored in preferences.
      options = new Option[] {
        podcast, presentation, full, iDVD, gif, swf, swf320, swf480, swf800, swf1024
      };

      // Add in all the controls.
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0; c.gridy = 0;
      c.weightx = 1.0; c.weighty = 0.0;
      c.insets = new Insets(10, 0, 10, 10);
      c.anchor = GridBagConstraints.WEST;
      add(new JLabel(Strings.Get("ExportFor")), c);
      // Options are indented 37 pixels under the heading.
      c.insets = new Insets(2, 37, 2, 2);
      for (int a = 0; a < options.length; a++) {
        c.gridy++;
        add(options[a], c);
      }
      c.gridy++;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.VERTICAL;
      // This filler takes the spare height so the options stay at the top.
      add(new JPanel(), c);

      // isIDVDAvailable always returns false, so the iDVD option is always hidden.
      if (!usingMac || !isIDVDAvailable()) iDVD.setVisible(false);
      // With QuickTime, only the unscaled SWF option is offered. Without it, only the four
      // fixed-size SWF options stay visible.
      if (QTMiddleMan.isQTJavaWorking()) {
        swf320.setVisible(false);
        swf480.setVisible(false);
        swf800.setVisible(false);
        swf1024.setVisible(false);

      } else {
        podcast.setVisible(false);
        presentation.setVisible(false);
        iDVD.setVisible(false);
        web.setVisible(false);
        swf.setVisible(false);
        gif.setVisible(false);
        full.setVisible(false);
      }

      // Get the user's last choice and try to pick that.
      // The stored value may be out of range, so check that.
      int i = preferences.getInt(
        "animation.export.dialog.basic.selected.button", 3
      );
      // The default 3 is the iDVD entry in options.
      if (i >= options.length) i = 3;

      //  If not visible by the given selection, default
      // to the fourth option, and if that fails,
      // select any visible button and go with that.
      if (!options[i].isVisible() && options[3].isVisible()) {
        i = 3;
      }
      if (!options[i].isVisible()) {
        // This loop takes the first visible option. If none is visible, i keeps pointing at a
        // hidden one.
        for (int a = 0; a < options.length && !options[i].isVisible(); a++) {
          if (options[a].isVisible()) i = a;
        }
      }

      // Select the right button.
      options[i].setSelected(true);
    }

    public boolean isIDVDSelected() {
      return iDVD.isSelected();
    }

    public boolean isIDVDAvailable() {
      // iDVD export is currently not available.
      return false;
    }

    /**
     * Runs an AppleScript that opens iDVD with a new project.
     */
    public String exportIDVD(File file) {
      // The script is printed to standard error before it runs, and the method always returns
      // null.
      final String script =
        "on run\n" +
        "\tset these_items to (choose file with prompt \"Pick a Movie:\") as list\n" +
        "\topen these_items\n" +
        "end run\n" +
        "\n" +
        "on open these_items\n" +
        "\ttry\n" +
        "\t\tif the (count of these_items) is greater than 1 then\n" +
        "\t\t\tquit\n" +
        "\t\tend if\n" +
        "\n" +
        "\t\tmy make_project()\n" +
        "\n" +
        "\t\tset the item_info to (item 1 of these_items)\n" +
        "\n" +
        "\t\tset movie_file to item_info\n" +
        "\t\tset movie_info to get info for movie_file\n" +
        "\t\tset movie_name to the name of movie_info\n" +
        "\t\ttell application \"iDVD\"\n" +
        "\t\t\tactivate\n" +
        "\t\t\tset quite mode to true\n" +
        "\t\t\tset motion mode to false\n" +
        "\t\t\tset the name of menu 1 to movie_name\n" +
        "\t\t\tset current_menu to movie_name\n" +
        "\t\tend tell\n" +
        "\n" +
        "\t\ttell application \"iDVD\"\n" +
        "\t\tset this_movie to make new movie at end of movies of the current menu with properties {name:movie_name, path:movie_file}\n" +
        "\t\tend tell\n" +
        "\t\tset the menu_title to (\"Movie\") as string\n" +
        "\t\ttell application \"iDVD\" to show object with name (get name of menu 1)\n" +
        "\ton error error_message number error_number\n" +
        "\tend try\n" +
        "end open\n" +
        "\n" +
        "on make_project()\n" +
        "\ttell application \"iDVD\"\n" +
        "\t\tactivate\n" +
        "\t\tdisplay dialog \"Save the current project before closing?\" buttons {\"Cancel\", \"No\", \"Yes\"} default button 3\n" +
        "\t\tif the button returned of the result is \"Yes\" then\n" +
        "\t\t\tsave project\n" +
        "\t\tend if\n" +
        "\t\trepeat\n" +
        "\t\tdisplay dialog \"Enter the name to use for the DVD disc created by the new project.\" & \u00c2\n" +
        "\t\t\t\treturn & return & \"This name can be changed later in the Project Info panel accessed from the Project menu.\" default answer \"\"\n" +
        "\t\t\tset the disc_name to (the text returned of the result) as string\n" +
        "\t\t\tif the disc_name is \"\" then\n" +
        "\t\t\t\tbeep\n" +
        "\t\t\t\tdisplay dialog \"The DVD disc name cannot be an empty string.\" buttons {\"OK\"} default button 1\n" +
        "\t\t\telse\n" +
        "\t\t\t\texit repeat\n" +
        "\t\t\tend if\n" +
        "\t\tend repeat\n" +
        "\t\tset the new_project to choose file name with prompt \"Name and location for the new project file:\"\n" +
        "\t\tset the project_path to (POSIX path of the new_project) as string\n" +
        "\t\tnew project save current \"NO\" path project_path name disc_name\n" +
        "\tend tell\n" +
        "end make_project";

      System.err.println("****\n" + script + "\n****");

      OSTricks.runAppleScript(script);
      return null;
    }

    /**
     * Will perform the export with the given monitor.
     * @return the exported file, as returned by the exporter.
     */
    public File export(FeedbackMonitor monitor, File dest) {
      // Set up a ScaledAnimation if we need to.
      Animation t = this.dialog.animation;
      File returnValue = null;
      if (podcast.isSelected()) {
        // Podcast and web both scale to 320x240 and use the MP4 exporter on Mac and the MOV
        // exporter elsewhere.
        t = new ScaledAnimation(t, true, 320, 240, false);
        AnimationExporter e = dialog.getAnimationExporter(
          usingMac ? "MP4" : "MOV"
        );
        returnValue = e.exportMovie(t, "podcast", monitor, dest, preferences);

      } else if (web.isSelected()) {
        t = new ScaledAnimation(t, true, 320, 240, false);
        AnimationExporter e = dialog.getAnimationExporter(
          usingMac ? "MP4" : "MOV"
        );
        returnValue = e.exportMovie(t, "web", monitor, dest, preferences);

      } else if (presentation.isSelected()) {
        t = new ScaledAnimation(t, true, 640, 480, false);
        AnimationExporter e = dialog.getAnimationExporter(
          usingMac ? "MOV" : "AVI"
        );
        returnValue = e.exportMovie(t, "presentation", monitor, dest, preferences);

      } else if (full.isSelected()) {
        AnimationExporter e = dialog.getAnimationExporter(
          usingMac ? "MOV" : "AVI"
        );
        returnValue = e.exportMovie(t, "fullQuality", monitor, dest, preferences);

      } else if (gif.isSelected())  {
        AnimationExporter e = dialog.getAnimationExporter("GIF");
        returnValue = e.exportMovie(t, "factory", monitor, dest, preferences);

      } else if (iDVD.isSelected()) {
        AnimationExporter e = dialog.getAnimationExporter("MOV");
        returnValue = e.exportMovie(t, "fullQuality", monitor, dest, preferences);
        // The monitor is finished before the script runs, and the dialog's export() finishes it
        // again afterwards.
        monitor.finish();
        System.out.println("DEST: " + dest);
        exportIDVD(dest);

      } else if (swf.isSelected()) {
        AnimationExporter e = dialog.getAnimationExporter("SWF");
        returnValue = e.exportMovie(t, "default", monitor, dest, preferences);
      } else if (swf320.isSelected()) {
        // The fixed-size SWF options require a BricAwareAnimation; any other animation fails this
        // cast.
        t = new ScaledBricAwareAnimation((BricAwareAnimation)t, true, 320, 240, false);
        AnimationExporter e = dialog.getAnimationExporter("SWF");
        returnValue = e.exportMovie(t, "default", monitor, dest, preferences);
      } else if (swf480.isSelected()) {
        t = new ScaledBricAwareAnimation((BricAwareAnimation)t, true, 480, 360, false);
        AnimationExporter e = dialog.getAnimationExporter("SWF");
        returnValue = e.exportMovie(t, "default", monitor, dest, preferences);
      } else if (swf800.isSelected()) {
        t = new ScaledBricAwareAnimation((BricAwareAnimation)t, true, 800, 600, false);
        AnimationExporter e = dialog.getAnimationExporter("SWF");
        returnValue = e.exportMovie(t, "default", monitor, dest, preferences);
      } else if (swf1024.isSelected()) {
        t = new ScaledBricAwareAnimation((BricAwareAnimation)t, true, 1024, 768, false);
        AnimationExporter e = dialog.getAnimationExporter("SWF");
        returnValue = e.exportMovie(t, "default", monitor, dest, preferences);
      } else {
        throw new RuntimeException("Couldn't identify the selected export type.");
      }

      // Record this as the user's last choice.
      for (int a = 0; a < options.length; a++) {
        if (options[a].isSelected()) {
          preferences.setInt(
            "animation.export.dialog.basic.selected.button", a
          );
        }
      }
      return returnValue;
    }   // end method export.
  }   // end nested, static, class BasicPanel.

  /**
   * The panel that manages the expert export options.
   */
  static class ExpertPanel extends JPanel {
    JTree tree;
    JComboBox size;
    CardLayout cardLayout;
    JPanel sizePanel, resizePanel, fixedPanel;
    JLabel fixedWidth, fixedHeight;
    JSpinner width, height;
    JScrollPane scrollPane;
    JCheckBox constrain;
    JLabel settingsLabel, settingDesc1, settingDesc2, settingInfo1, settingInfo2;
    SimpleTextBox stb;
    SimpleTextBoxComponent stbc;
    JButton saveSettings;
    JLabel sizeLabel;

    TreeSelectionListener treeListener;
    JButton changeButton;
    /**
     * Nonzero while a width or height listener is updating the other spinner, so the events that
     * update causes are ignored.
     */
    int adjusting;
    /**
     * Width divided by height while proportions are constrained, or -1 when they are free.
     */
    float ratio;

    /**
     * Leaves under movieNode are movie types and leaves under frameNode are image types. Code
     * tells them apart by their parent node.
     */
    DefaultMutableTreeNode
      movieNode = new DefaultMutableTreeNode(Strings.Get("Animation")),
      frameNode = new DefaultMutableTreeNode(Strings.Get("Frames"));

    final AnimationExportDialog dialog;

    /**
     * Returns whether or not the animation can be exported
     * with the current settings.  This depends on the file type
     * and on restrictions of the GIF and SWF exporters.
     */
    protected boolean canExport() {
      // GIF appears under both nodes, and its size limit only applies when it is chosen as a
      // movie.
      if (getFileType().equals("GIF") && isMovieMode()) {
        return GifAnimationExporter.canExport(
          dialog.animation, getExportWidth(), getExportHeight()
        );
      } else if (getFileType().equals("SWF")) {
        return NewSWFAnimationExporter.isAnimationLengthSupported(
          dialog.animation
        );
      } else {
        return true;
      }
    }   // end method canExport.

    /**
     * Describes the settings for the given file type.
     */
    final void describeSettings(String fileType) throws Exception {
      String originalFileType = fileType;
      fileType = fileType.toLowerCase();
      // DV is described as dvc.
      if (fileType.equals("dv")) fileType = "dvc";

      // These types are described through QuickTime; all other types ask their own exporter.
      if (
        (fileType.equals("avi"))    || (fileType.equals("dvc")) ||
        (fileType.equals("mov"))    || (fileType.equals("3gp")) ||
        (fileType.equals("m4v"))    || (fileType.equals("mp4"))
      ) {
        describeQTFormatSettings(fileType, originalFileType);

      } else {
        describeNonQTFormatSettings(fileType, originalFileType);
      }
    }   // end method describeSettings.

    /**
     * Describes the settings for the given file type.
     * Uses QuickTime to do that.
     */
    private void describeQTFormatSettings(String fileType, String originalFileType) throws Exception {
      // QuickTime expects 3gpp and mpg4 for these types.
      if (fileType.equals("3gp")) {
        fileType = "3gpp";
      }
      if (fileType.equals("mp4")) {
        fileType = "mpg4";
      }
      MovieExporter me = MiscQT.getMovieExporter(
        fileType, "user.choice", false, new Vector(), preferences
      );
      String vs = QuicktimeSettings.getVideoString(me, originalFileType);
      String as = QuicktimeSettings.getAudioString(me, originalFileType);
      settingInfo1.setText(vs);
      settingInfo2.setText(as);

      // A non-null size means the format fixes the dimensions, so the fixed card replaces the
      // resize card.
      Dimension d = QuicktimeSettings.getSize(me, originalFileType);
      if (d != null) {
        showFixedSize(d);
      } else {
        cardLayout.show(sizePanel, "resize");
      }

      // Cached under the lower-case type. changeSettings clears the video and audio entries after
      // an edit.
      String t = originalFileType.toLowerCase();
      preferences.setString("animation.export.dialog." + t + ".video", vs);
      preferences.setString("animation.export.dialog." + t + ".audio", as);
      preferences.setDimension("animation.export.dialog." + t + ".size", d);
    }   // end private method describeQTFormatSettings.

    /**
     * Describes the settings for the given file type.
     * Uses a non-QT code to do that.
     */
    private void describeNonQTFormatSettings(String fileType, String originalFileType) {
      // The description holds the video text, the audio text and a fixed Dimension or null, in
      // that order.
      Object[] k = (
        dialog.getAnimationExporter(fileType)
      ).getMovieTypeDescription(fileType, preferences);
      String vs = k[0].toString();
      String as = k[1].toString();
      settingInfo1.setText(vs);
      settingInfo2.setText(as);

      String t = originalFileType.toLowerCase();
      Dimension d = (Dimension)k[2];
      if (d != null) {
        showFixedSize(d);
      } else {
        cardLayout.show(sizePanel, "resize");
      }

      preferences.setString("animation.export.dialog." + t + ".video", vs);
      preferences.setString("animation.export.dialog." + t + ".audio", as);
      preferences.setDimension("animation.export.dialog." + t + ".size", d);
    }   // end private method describeNonQTFormatSettings.

    /**
     * Builds the advanced dialog.
     */
    public ExpertPanel(AnimationExportDialog dialog) {
      super(new GridBagLayout());
      this.dialog = dialog;
      tree = new JTree();
      size = new JComboBox();
      cardLayout = new CardLayout();
      sizePanel = new JPanel(cardLayout);
      resizePanel = new JPanel(new GridBagLayout());
      fixedPanel = new JPanel(new GridBagLayout());
      fixedWidth = new JLabel();
      fixedHeight = new JLabel();
      // Starts at 640x480, stays within the export bounds and steps by one pixel.
      width = new JSpinner(new SpinnerNumberModel(640, MINIMUM_EXPORT_DIMENSION, MAXIMUM_EXPORT_DIMENSION, 1));
      height = new JSpinner(new SpinnerNumberModel(480, MINIMUM_EXPORT_DIMENSION, MAXIMUM_EXPORT_DIMENSION, 1));
      scrollPane = new JScrollPane(tree);
      constrain = new JCheckBox(Strings.Get("ConstraintProportions"));
      settingsLabel = new JLabel();
      settingDesc1 = new JLabel();
      settingDesc2 = new JLabel();
      settingInfo1 = new JLabel();
      settingInfo2 = new JLabel();
      stb = new SimpleTextBox(
        settingInfo1.getFont(), " ", Color.black, true
      );
      stbc = new SimpleTextBoxComponent(stb);
      saveSettings = new JButton(Strings.Get("SaveSettings"));
      treeListener = new TreeSelectionHandler(this);
      changeButton = new JButton(Strings.Get("ChangeSettings"));

      adjusting = 0;
      // -1 leaves proportions free until ConstrainItemListener computes a ratio.
      ratio = -1;

      JPanel options = new JPanel(new GridBagLayout());
      size.addItem(Strings.Get("ActualSize"));
      size.addItem(Strings.Get("WebOrPodcast"));
      size.addItem(Strings.Get("Phone"));
      size.addItem(Strings.Get("Presentation"));
      size.addItem(Strings.Get("CustomSize"));


      // Set all the controls up.
      GridBagConstraints c = new GridBagConstraints();
      // gridx and gridy start at RELATIVE (-1), so incrementing them places the tree at cell 0,0.
      c.gridx++; c.gridy++;
      c.weightx = 0;
      c.weighty = 1;
      c.fill = GridBagConstraints.VERTICAL;
      scrollPane.setPreferredSize(new Dimension(160, 200));
      c.insets = new Insets(0, 0, 0, 20);
      add(scrollPane, c);

      c.gridx++;
      c.weightx = 1;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.NORTH;
      add(options, c);

      c.gridx = 0; c.gridy = 0;
      c.weightx = 1; c.weighty = 1;
      c.anchor = GridBagConstraints.WEST;
      c.insets = new Insets(0, 0, 0, 0);
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.HORIZONTAL;
      // The size card spans both columns of the options panel.
      options.add(sizePanel, c);

      sizePanel.add(resizePanel, "resize");
      sizePanel.add(fixedPanel, "fixed");

      c.gridx = 0; c.gridwidth = 2; c.weightx = 0;
      c.gridy++;
      c.insets = new Insets(12, 3, 3, 3);
      JPanel settingsRow = new JPanel(new GridBagLayout());
      c.fill = GridBagConstraints.HORIZONTAL;
      options.add(settingsRow, c);
      c.insets = new Insets(3, 3, 3, 3);
      c.fill = GridBagConstraints.NONE;

      c.gridy++; c.gridwidth = 1; c.anchor = GridBagConstraints.EAST; c.weightx = 0;
      options.add(settingDesc1, c);
      c.gridy++;
      options.add(settingDesc2, c);
      c.gridx++; c.gridy--; c.anchor = GridBagConstraints.WEST; c.weightx = 1;
      options.add(settingInfo1, c);
      c.gridy++;
      options.add(settingInfo2, c);
      c.gridy++;
      options.add(changeButton, c);


      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 0, 0, 0);
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.WEST;
      settingsRow.add(settingsLabel, c);

      c.gridx++;
      c.weightx = 0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;

      c.gridx = 0; c.gridy = 0; c.weightx = 0;
      c.weighty = 1;
      c.anchor = GridBagConstraints.EAST;
      c.insets = new Insets(3, 3, 3, 3);
      sizeLabel = new JLabel(Strings.Get("MovieSize"));
      resizePanel.add(sizeLabel, c);
      c.gridy++;
      resizePanel.add(new JLabel(Strings.Get("Width")), c);
      c.gridy++;
      resizePanel.add(new JLabel(Strings.Get("Height")), c);

      c.gridy = 0; c.gridx++;
      c.anchor = GridBagConstraints.WEST; c.weightx = 1;
      resizePanel.add(size, c);
      c.gridy++;
      resizePanel.add(width, c);
      c.gridy++;
      resizePanel.add(height, c);
      c.gridy++;
      resizePanel.add(constrain, c);

      c.gridy = 0; c.weighty = 0;
      fixedPanel.add(new JLabel(Strings.Get("MovieSize")), c);
      c.gridy++;
      c.insets = new Insets(3, 23, 3, 3);
      fixedPanel.add(fixedWidth, c);
      c.gridy++;
      fixedPanel.add(fixedHeight, c);
      c.gridy++;
      c.weighty = 1;
      c.insets = new Insets(3, 3, 3, 3);
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      stb.setHorizontalAlignment(0.0f);
      fixedPanel.add(stbc, c);

      Font labelFont = settingInfo1.getFont().deriveFont(SMALL_FONT_SIZE);

      settingInfo1.setFont(labelFont);
      settingInfo2.setFont(labelFont);
      settingDesc1.setFont(labelFont);
      settingDesc2.setFont(labelFont);

      // Populate the list of file types.
      populateTree();
      // Added before selectDefault so that the default selection fills in the settings labels.
      tree.addTreeSelectionListener(treeListener);

      selectDefault();

      saveSettings.addActionListener(
        new SaveSettingsListener(this)
      );
      ActionListener sizeListener = new SizeComboListener(this);
      // The listener is attached before the index is restored, so the stored size choice fills the
      // spinners.
      size.addActionListener(sizeListener);
      size.setSelectedIndex(
        preferences.getInt("animation.export.expert.size.comboBox", 0)
      );

      width.addChangeListener(new WidthChangeListener(this));
      height.addChangeListener(new HeightChangeListener(this));

      changeButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            changeSettings();
          }
        }
      );

      // Attached before the state is restored. Ticking the box fires the listener, which computes
      // ratio from the current size. A stored false fires nothing, so ratio stays -1.
      constrain.addItemListener(new ConstrainItemListener(this));
      constrain.setSelected(
        preferences.getBoolean("animation.export.constrain", true)
      );

      // Make the column larger...
      Dimension d = options.getPreferredSize();
      d.width += 70;
      options.setPreferredSize(d);
    }   // end constructor for a ExpertPanel.

    /**
     * Allow the user to change some of the settings.
     * This will alter preferences and pop up the right dialog depending
     * on what file type is currently displayed.
     */
    public void changeSettings() {
      // Expects a selected leaf. Frame types are skipped because their settings cannot be edited.
      TreePath p = tree.getSelectionPath();
      DefaultMutableTreeNode n = (DefaultMutableTreeNode)p.getLastPathComponent();
      String s = n.getUserObject().toString();
      if (n.getParent() == movieNode) {
        AnimationExporter e = dialog.getAnimationExporter(s);
        e.editMovieType(s, dialog.host, dialog.animation, preferences);
        // Done changing, go actually describe the settings.
        String key = "animation.export.dialog." + s.toLowerCase() + ".video";
        preferences.setString(key, null);
        preferences.setString(
          "animation.export.dialog." + s.toLowerCase() + ".audio", null
        );
        // A null event is enough because the handler reads the selection from the tree.
        treeListener.valueChanged(null);
      }
    }

    /**
     * Gets the file type to use based on the selection.
     * Will return values like "MOV", "DVC" etc.
     */
    public String getFileType() {
      // Returns the node label, upper-cased by populateTree, such as MOV or PNG.
      TreePath p = tree.getSelectionPath();
      return ((DefaultMutableTreeNode)p.getLastPathComponent()).
        getUserObject().toString();
    }

    /**
     * Returns whether a movie type (rather than a frame image type)
     * is selected.
     */
    public boolean isMovieMode() {
      TreePath p = tree.getSelectionPath();
      TreeNode parent = ((DefaultMutableTreeNode)p.getLastPathComponent()).
        getParent();
      if (parent == movieNode) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Will perform the export with the given monitor.
     * @return the exported movie file, or null when frames were written.
     */
    public File export(FeedbackMonitor monitor, File dest) {
      Animation scaledAnimation;
      // Scales to the spinner size, keeping a BricAwareAnimation in its own scaled wrapper.
      if (dialog.animation instanceof BricAwareAnimation) {
        scaledAnimation =
          new ScaledBricAwareAnimation(
            (BricAwareAnimation)dialog.animation, true,
            getExportWidth(), getExportHeight(), true
          );
      } else {
        scaledAnimation =
          new ScaledAnimation(
            dialog.animation, true,
            getExportWidth(), getExportHeight(), true
          );
      }

      TreePath p = tree.getSelectionPath();
      DefaultMutableTreeNode n = (DefaultMutableTreeNode)p.getLastPathComponent();
      String s = n.getUserObject().toString();

      // Movie types hand the whole export to their exporter; the rest of this method writes frame
      // images.
      if (n.getParent() == movieNode) {
        AnimationExporter e = dialog.getAnimationExporter(s);
        return e.exportMovie(scaledAnimation, null, monitor, dest, preferences);
      }

      // Checked out once and reused for every frame; the finally block checks it back in.
      BufferedImage bi = ImageUtilities.checkoutImage(
        scaledAnimation.getWidth(), scaledAnimation.getHeight(),
        BufferedImage.TYPE_INT_ARGB, false
      );

      // Split the file name at its extension, adding one if missing.
      String prefix, suffix; File parentFile;
      // Example: a chosen folder /x/Clip with PNG frames has no dot, so it becomes Clip.PNG. The
      // prefix is then Clip, the suffix .PNG, and frames go into /x/Clip.
      int i = dest.getName().lastIndexOf('.');
      if (i == -1) {
        dest = new File(dest.getParentFile(), dest.getName() + '.' + s);
        i = dest.getName().lastIndexOf('.');
      }
      prefix = dest.getName().substring(0, i);
      suffix = dest.getName().substring(i);
      parentFile = new File(dest.getParentFile(), prefix);

      // Append a sequence number after this to make the unique parts unique.
      parentFile.mkdir();
      // A space separates the name from the frame number, as in Clip 07.PNG.
      if (!prefix.endsWith(" ")) {
        prefix = prefix + " ";
      }
      try {
        // Number of digits in the frame count. For example, 120 frames give 3, so frames are
        // numbered 001 through 120.
        int numDigits = ("" + scaledAnimation.getFrameCount()).length();
        monitor.setMaximum(scaledAnimation.getFrameCount());
        for (int a = 0; a < scaledAnimation.getFrameCount(); a++) {
          // Check for a cancellation.
          if (monitor != null) {
            if (monitor.isCancelled()) {
              throw new UserCancelledException();
            }
            monitor.setNote(Strings.Get("WritingFrame", a + 1));
            monitor.setProgress(a);
          }

          Graphics2D g = bi.createGraphics();
          // Must clear image context between paintings...
          g.setComposite(AlphaComposite.Clear);
          // bi is reused for every frame, so without this clear its transparent areas would keep
          // the previous frame.
          g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
          g.setComposite(AlphaComposite.SrcOver);
          // Always uses high quality hints, even for sequences of frames.
          g.setRenderingHints(ImageUtilities.qualityHints);
          scaledAnimation.paint(g, a);
          g.dispose();

          // Zero-pad the frame number.
          String number = "" + (a + 1);
          while (number.length() < numDigits) number = 0 + number;
          File f = new File (parentFile, prefix + number + suffix);

          // Only the four frame types built in populateTree produce files; any other type writes
          // nothing.
          if (s.equalsIgnoreCase("bmp")) {
            ImageUtilities.writeBMP(bi, f);

          } else if (s.equalsIgnoreCase("gif")) {
            ImageUtilities.writeGIF(bi, f);

          } else if (s.equalsIgnoreCase("jpeg")) {
            ImageUtilities.writeJPEG(bi, f);

          } else if (s.equalsIgnoreCase("png")) {
            ImageUtilities.writePNG(bi, f);
          }
        }   // end for all frames to write.
        // Frame exports always return null. Runtime failures caught below are printed, and null
        // is returned then too; write failures are passed on to the caller.
        return null;

      } catch (IOException e) {
        e.printStackTrace();
        throw new RuntimeException(e);

      } catch (RuntimeException e) {
        e.printStackTrace();

      } finally {
        ImageUtilities.checkinImage(bi);
      }
      return null;
    }

    /**
     * Returns the export height.
     */
    final int getExportHeight() {
      return ((Number)height.getValue()).intValue();
    }

    /**
     * Returns the export width.
     */
    final int getExportWidth() {
      return ((Number)width.getValue()).intValue();
    }

    /**
     * Displays the given dimension as the fixed dimension of the
     * movie to write.
     */
    public void showFixedSize(Dimension d) {
      // getFileType is upper-case, so this comparison ignores case.
      if (getFileType().equalsIgnoreCase("dvc")) {
        stbc.setText(
          Strings.Get("CannotChangeDimensions")
        );
      } else {
        stbc.setText(
          Strings.Get("ChangeDimensions")
        );
      }
      fixedWidth.setText(Strings.Get("Width") + " " + d.width);
      fixedHeight.setText(Strings.Get("Height") + " " + d.height);
      cardLayout.show(sizePanel, "fixed");
    }   // end method showFixedSize.

    /**
     * Updates the size combo box to match the current dimensions.
     */
    protected void proofDimensions() {
      // Presets are checked in order, so when two presets have the same size the lower index wins.
      // Index 4 is the custom size.
      int w = getExportWidth(), h = getExportHeight();

      if (w == dialog.animation.getWidth() &&
          h == dialog.animation.getHeight()) {
        // Changing the index fires SizeComboListener, which sets the spinners. The width and
        // height listeners ignore those changes because adjusting is already raised.
        size.setSelectedIndex(0);

      } else  if (w == dialog.animationWebSize.width &&
                  h == dialog.animationWebSize.height) {
        size.setSelectedIndex(1);

      } else if (w == dialog.animationPhoneSize.width &&
                 h == dialog.animationPhoneSize.height) {
        size.setSelectedIndex(2);

      } else if (w == dialog.animationPresentationSize.width &&
                 h == dialog.animationPresentationSize.height) {
        size.setSelectedIndex(3);

      } else {
        size.setSelectedIndex(4);
      }
    }

    /**
     * Selects the 'default' selection: the user's last movie type,
     * then MOV, then SWF, then the first movie type.
     */
    private void selectDefault() {
      // The isMoviePreferred preference chooses between the movie list and the frame list.
      boolean b =
        preferences.getBoolean("animation.export.isMoviePreferred", true);
      Object root = ((DefaultTreeModel)tree.getModel()).getRoot();
      if (b) {
        String s = preferences.getString("animation.export.movie.type", null);
        // A null stored type is skipped by the check below, leaving MOV and then SWF.
        String[] choices = {s, "MOV", "SWF"};
        for (int i = 0; i < choices.length; i++) {
          for (int a = 0; a < movieNode.getChildCount(); a++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode)movieNode.getChildAt(a);
            if (choices[i] != null && n.getUserObject().equals(choices[i])) {
              // Prefer the user's selected movie.
              tree.setSelectionPath(new TreePath (new Object[] {
                root, movieNode, n
              }));
              return;
            }
          }
        }
        // Falls back to the first movie type. The GIF exporter is always registered, so its types
        // are always in this list.
        DefaultMutableTreeNode n = (DefaultMutableTreeNode)movieNode.getChildAt(0);
        tree.setSelectionPath(new TreePath (new Object[] {
          root, movieNode, n
        }));

      } else {
        // JPEG is the frame type used when nothing is stored.
        String s = preferences.getString("animation.export.frame.type", "JPEG");
        for (int a = 0; a < frameNode.getChildCount(); a++) {
          DefaultMutableTreeNode n = (DefaultMutableTreeNode)frameNode.getChildAt(a);
          if (n.getUserObject().equals(s)) {
            tree.setSelectionPath(new TreePath (new Object[] {
              root, frameNode, n
            }));
            return;
          }
        }
        // An unknown stored frame type falls back to the first movie type, not to a frame type.
        DefaultMutableTreeNode n = (DefaultMutableTreeNode)movieNode.getChildAt(0);
        tree.setSelectionPath(new TreePath (new Object[] {
          root, movieNode, n
        }));
      }
    }

    private void populateTree() {
      // First, we need to find out what kinds of things there are available...
      // Using a set works nicely because we know that no duplicates will be in
      // the set... so a simple for loop will do...
      AnimationExporter[] e = dialog.getAnimationExporters();
      // A TreeSet drops types listed by more than one exporter and sorts them alphabetically after
      // upper-casing.
      TreeSet list = new TreeSet();
      for (int a = 0; a < e.length; a++) {
        String[] s = e[a].getMovieTypes();
        for (int b = 0; b < s.length; b++) {
          list.add(s[b].toUpperCase());
        }
      }

      for (Iterator i = list.iterator(); i.hasNext(); ) {
        String s = (String)i.next();
        movieNode.add(
          new DefaultMutableTreeNode(s)
        );
      }

      list.clear();
      String[] s = {"bmp", "gif", "jpeg", "png"};
      for (int a = 0; a < s.length; a++) {
        list.add(s[a].toUpperCase());
      }

      for (Iterator i = list.iterator(); i.hasNext(); ) {
        String s2 = (String)i.next();
        if (
          s2.equals("JPEG") || s2.equals("BMP") ||
          s2.equals("GIF")  || s2.equals("PNG")
        ) {
          frameNode.add(
            new DefaultMutableTreeNode(s2)
          );
        }
      }
      tree.setRootVisible(false);
      DefaultMutableTreeNode root = new DefaultMutableTreeNode();
      ((DefaultTreeModel)tree.getModel()).setRoot(root);
      ((DefaultTreeModel)tree.getModel()).
        insertNodeInto(movieNode, root, 0);
      ((DefaultTreeModel)tree.getModel()).
        insertNodeInto(frameNode, root, 1);
      tree.expandPath(new TreePath(new Object[] {root}));
      // Row 1 is expanded first because expanding row 0 first would push the frame node further
      // down.
      tree.expandRow(1);    // Frame node.
      tree.expandRow(0);    // Movie node.
      tree.setShowsRootHandles(true);

      // Hide the folder icons.
      DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
      Icon emptyIcon = new EmptyIcon(0, 0);
      r.setOpenIcon(emptyIcon);
      r.setClosedIcon(emptyIcon);
      tree.setCellRenderer(r);
    }
  }   // nested, static class ExpertPanel.
}   // end class AnimationExportDialog.
