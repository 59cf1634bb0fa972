/*
 * Presents a small dialog of one-click export presets for an animation and runs the chosen export
 * on a background thread. The constructor checks once whether Flash and GIF output suit the
 * animation's frame rate, length, size and audio, and disables or decorates buttons to match. A
 * click in SimplePanel repeats the relevant warnings, hides the dialog and hands a format, an
 * options string and a target size to ExportRunnable. That runnable calls export, which asks for a
 * destination on the event thread, picks a progress monitor and delegates to SimplePanel.export,
 * which scales the animation if needed and passes it to the exporter registered for the file type.
 * exportInProgress is shared between the click handler and the runnable, and stops a second click
 * from starting another export while one runs.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.ScaledBricAwareAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Holds the animation, its host frame and per-format feasibility flags computed once in the
 * constructor. SimplePanel's click handler reads the flags later, so they describe the animation
 * given at construction even if setAnimation is called afterwards.
 */
public class SimpleAnimationExportDialog extends FakeModalDialog {

    protected static final float SMALL_FONT_SIZE = 11f;

    /**
     * Export preferences start from an empty Properties set, and the constructor adds the roaming
     * store as a backup. The same object is passed to every exporter, and export writes it back
     * with saveToBackups after each export that returns normally.
     */
    PreferenceManager preferences = new PreferenceManager(Strings.Get("ExportDialogPreferencesTitle"), new Properties());
    /**
     * Created as a field so it exists before the constructor body builds SimplePanel, which places
     * this button in its bottom row.
     */
    LocalizedButton cancelButton = new LocalizedButton(Strings.getDefaultStrings(), "AnimationExport.Cancel");

    // GUI
    SimplePanel simplePanel;

    /**
     * SimplePanel reads this at click and export time, not when the panel is built, so the panel
     * can be created before setAnimation runs.
     */
    Animation animation;

    /**
     * When this is an ApplicationFrame, progress is shown through the frame's own monitor;
     * otherwise the dialog makes its own FeedbackPanel.
     */
    JFrame host;

    /**
     * Null when the host is an ApplicationFrame. The cancel button and the window-closed handler
     * only cancel this monitor, not one obtained from the frame during export.
     */
    FeedbackMonitor feedbackMonitor;

    /**
     * Feasibility flags, all true by default and lowered only by the constructor's checks.
     * flashSizeFine goes false when the frame rate is unsupported; flashSizeFineWithWarning then
     * records whether the frame count is still supported, and when it is false the Flash buttons
     * are disabled outright. The audio flags go false when any audio file is attached (GIF) or
     * when the SWF exporter rejects any file (Flash).
     */
    boolean flashSizeFine = true;
    boolean flashSizeFineWithWarning = true;
    boolean flashAudioFine = true;
    boolean gifSizeFine = true;
    boolean gifAudioFine = true;

    public SimpleAnimationExportDialog(JFrame container, Animation animation) {
        super(container, Strings.Get("SimpleExportAnimationTitle"));

        // Built first because the rest of the constructor configures its buttons and icons. The
        // panel's constructor uses cancelButton, which the field initializer has already set.
        simplePanel = new SimplePanel(this);

        this.host = container;
        setAnimation(animation);
        preferences.addBackup(PreferenceManager.roaming);
        setResizable(false);
        this.getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(5, 5, 5, 5);

        this.getContentPane().add(simplePanel);

        QTMiddleMan.isQTJavaWorking();

        cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (feedbackMonitor != null) {
                        feedbackMonitor.cancel();
                    }
                    setVisible(false);
                }
            });

        // this will catch user closing the dialog (e.g., by clicking the red x
        // in the top-left corner on OS X)
        addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    if (feedbackMonitor != null) {
                        feedbackMonitor.cancel();
                    }
                }
            });

        // if we're being called from too deeply, we should create our own
        // FeedbackMonitor
        if (!(host instanceof ApplicationFrame)) {
            // Range 0 to 100 for the dialog's own progress panel. export passes this monitor to
            // the exporter unchanged.
            feedbackMonitor = new FeedbackPanel(Strings.Get("Exporting"), 0, 100);
        }

        // whether flash export will work
        // first check frame rate
        if (!NewSWFAnimationExporter.isFrameRateSupported(animation, preferences)) {
            // The frame-rate test uses the preferences as well as the animation, and an
            // unsupported rate alone only warns. The length test below decides whether Flash stays
            // usable at all.
            flashSizeFine = false;
            // has to be less frames than is supported
            flashSizeFineWithWarning = NewSWFAnimationExporter.isAnimationLengthSupported(animation);
        }

        // check audio
        File[] audioFiles = animation.getAudioFiles();
        // The loop stops at the first file the SWF exporter rejects. An animation with no audio
        // files leaves flashAudioFine true.
        for (int i = 0; i < audioFiles.length && flashAudioFine; i++) {
            if (!NewSWFAnimationExporter.isAudioFileSupported(audioFiles[i])) {
                flashAudioFine = false;
            }
        }

        // whether gif export will work
        if (audioFiles.length > 0) {
            // GIF carries no audio, so any attached file, supported or not, earns the GIF warning.
            gifAudioFine = false;
        }

        // Checked at the animation's own width and height, which is the size the GIF preset
        // exports at because it does not scale.
        if (!GifAnimationExporter.canExport(animation, animation.getWidth(), animation.getHeight())) {
            gifSizeFine = false;
        }

        // disable UI if flash size is not fine:
        if (!flashSizeFineWithWarning) {
            // completely disable flash buttons
            simplePanel.flashButton.setEnabled(false);
            simplePanel.webFlashButton.setEnabled(false);
            simplePanel.presentationFlashButton.setEnabled(false);

            // set warning icons
            simplePanel.flashIcon.setShowDecoration(true);
            simplePanel.webFlashIcon.setShowDecoration(true);
            simplePanel.presentationFlashIcon.setShowDecoration(true);
            // set the warning tool tips
            simplePanel.flashButton.setToolTipText(Strings.Get("flash.export.unsupportedSizeError"));
            simplePanel.webFlashButton.setToolTipText(Strings.Get("flash.export.unsupportedSizeError"));
            simplePanel.presentationFlashButton.setToolTipText(Strings.Get("flash.export.unsupportedSizeError"));

            // DO NOT disable the gif button or set its warning (it still works)
        }
        else if (!flashSizeFine) {
            // set warning icons
            simplePanel.flashIcon.setShowDecoration(true);
            simplePanel.webFlashIcon.setShowDecoration(true);
            simplePanel.presentationFlashIcon.setShowDecoration(true);
            // set the warning tool tips
            simplePanel.flashButton.setToolTipText(Strings.Get("flash.export.unsupportedSizeWarning"));
            simplePanel.webFlashButton.setToolTipText(Strings.Get("flash.export.unsupportedSizeWarning"));
            simplePanel.presentationFlashButton.setToolTipText(Strings.Get("flash.export.unsupportedSizeWarning"));

            // leave gif button's status and warning unchanged
        }
        else if (!flashAudioFine) {
            // set warning icons
            simplePanel.flashIcon.setShowDecoration(true);
            simplePanel.webFlashIcon.setShowDecoration(true);
            simplePanel.presentationFlashIcon.setShowDecoration(true);
            // set the warning tool tips
            simplePanel.flashButton.setToolTipText(Strings.Get("flash.export.unsupportedAudioTip"));
            simplePanel.webFlashButton.setToolTipText(Strings.Get("flash.export.unsupportedAudioTip"));
            simplePanel.presentationFlashButton.setToolTipText(Strings.Get("flash.export.unsupportedAudioTip"));

            // leave gif button's status and warning unchanged
        }

        // Size is the only thing that disables the GIF button. The decoration then goes on the
        // disabled icon, the one a disabled button paints. The audio warning goes on the normal
        // icon only when the size is fine, so size takes precedence.
        simplePanel.gifButton.setEnabled(gifSizeFine);
        if (!gifSizeFine) {
            simplePanel.gifDisabledIcon.setShowDecoration(true);
            simplePanel.gifButton.setToolTipText(Strings.Get("gif.export.unsupportedGifTip"));
        }
        else if (!gifAudioFine) {
            simplePanel.gifIcon.setShowDecoration(true);
            simplePanel.gifButton.setToolTipText(Strings.Get("gif.export.audioInGifTip"));
        }

        // Packs to the panel's preferred size, then centres the dialog on the screen because no
        // reference component is given.
        pack();
        setLocationRelativeTo(null);
    }
    /**
     * ExportRunnable sets this and clears it around the whole export, including the save dialog.
     * The click handler starts no new export while it is true.
     */
    boolean exportInProgress = false;

    /**
     * Carries one preset from the click handler to a background thread. A width of -1 means the
     * animation keeps its own size, so scale is turned off; any other width, such as 480 by 360
     * for the web preset, scales to width and height.
     */
    class ExportRunnable implements Runnable {
        String type;
        String options;
        int width;
        int height;
        public ExportRunnable(String type, String options, int width, int height) {
            this.type = type;
            this.options = options;
            this.width = width;
            this.height = height;
        }

        /**
         * The finally block clears exportInProgress even when export throws, for instance
         * UserCancelledException when the save dialog is dismissed, so later clicks still work.
         */
        public void run() {
            exportInProgress = true;
            try {
                boolean scale = true;
                if (width == -1) {
                    scale = false;
                }

                export(type, options, scale, width, height);
            } finally {
                exportInProgress = false;
            }
        }
    }

    /**
     * Built once by getAnimationExporters and reused for every later lookup.
     */
    AnimationExporter[] exporters;

    int currentMode;

    /**
     * Waits at least the given number of milliseconds by sleeping one millisecond at a time and
     * rechecking the clock. Exceptions from Thread.sleep are ignored, so the wait lasts its full
     * length; zero or a negative time returns at once.
     */
    private void sleep(long time) {
        long start = System.currentTimeMillis();
        while ((System.currentTimeMillis() - start) < time) {
            long remaining = time - (System.currentTimeMillis() - start);
            if (remaining < 1) {
                remaining = 1;
            }

            try {
                Thread.sleep(1);
            }
            catch (Exception ex) {
                // who cares?
            }
        }
    }

    /**
     * Runs on the export thread. It asks for a destination on the event thread, chooses the
     * progress monitor, delegates the export to SimplePanel.export, then reports completion. It
     * throws UserCancelledException if no file is chosen, and it saves preferences only when the
     * export returns without throwing.
     */
    public void export(String type, String typeOptions, boolean scale, int width, int height) {
        // Starts with the dialog's own monitor, which is null for an ApplicationFrame host and is
        // replaced below in that case.
        FeedbackMonitor monitor = feedbackMonitor;

        boolean savingMovie = false;

        String fileType = type;
        // Any type other than the GIF literal counts as a movie and gets the movie title in the
        // save dialog.
        if (fileType != "GIF") {
            savingMovie = true;
        }

        final String f_fileType = fileType;
        final boolean f_savingMovie = savingMovie;

        // A one-element array lets the anonymous runnable hand the chosen file back. It is read
        // straight after the call, so that call has to wait for the dialog to close.
        final File[] dest = new File[1];

        MiscAWT.runInEventDispatchThread(true, new Runnable() {
                public void run() {
                    String title = Strings.Get("SaveAs");
                    if (f_savingMovie) {
                        title = Strings.Get("SaveMovieAs");
                    }

                    // Offers the animation's name as the suggested file name, with the file type
                    // passed along to the dialog.
                    dest[0] = MiscFileDialog.saveFileDialog(null, host, title, animation.getName(), f_fileType);
                }
            });

        if (dest[0] == null) {
            // user canceled
            throw new UserCancelledException();
        }

        // For a frame host, the dialog is hidden on the event thread, then a 250 ms pause runs
        // before the frame's monitor appears with progress at 0.
        if (host instanceof ApplicationFrame) {
            MiscAWT.runInEventDispatchThread(true, new Runnable() {
                    public void run() {
                        setVisible(false);
                    }
                });
            sleep(250);
            monitor = ((ApplicationFrame) host).showFeedbackMonitor(0f, Strings.Get("Exporting...") , Strings.Get("Exporting"));
        }

        File exportedFile = null;

        // Timed so the finally block can print the duration; for example, 2500 elapsed
        // milliseconds print as 2.5 seconds.
        long startTime = System.currentTimeMillis();

        try {
            exportedFile = simplePanel.export(monitor, dest[0], type, typeOptions, scale, width, height);
        }
        finally {
            // Runs whether the export returned a file, returned null or threw, so the monitor is
            // always finished and the dialog hidden.
            if (monitor != null) {
                monitor.finish();
            }
            setVisible(false);

            System.out.println(new StringBuffer("export took ").append((System.currentTimeMillis() - startTime) / 1000.0).append(" seconds").toString());
        }

        boolean launch = exportedFile != null;

        // save export preferences
        preferences.saveToBackups();

        // The finish message appears only when the exporter returned a file and the user did not
        // cancel through the monitor. With no monitor at all, a returned file is enough.
        if ((exportedFile != null) && ((monitor == null) || !(monitor.isCancelled()))) {
            String[] options = null;
            String text = null;
            if (launch) {
                options = new String[] {Strings.Get("Launch"), Strings.Get("OK")};
                text = Strings.Get("FinishedMessage");
            }
            else {
                options = new String[] {Strings.Get("OK")};
                text = Strings.Get("FinishedMessageNoLaunch");
            }

            // popup a message to let user know export has finished
            int choice = MessageDialog.showDialog(host,
                                                  Strings.Get("FinishedExportingDialogTitle"), MessageDialog.INFORMATION_ICON,
                                                  text, null, options, null, null, null, true);

            // Index 0 is the first option, Launch. A failure to open the file is only logged to
            // standard error.
            if ((choice == 0) && launch) {
                if (!OSTricks.openFile(exportedFile)) {
                    // there's a problem opening the file
                    System.err.println(Strings.Get("OpenError", exportedFile.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * Builds the exporter list on the first call and caches it. The QuickTime and SWF exporters
     * are constructed inside catch-all blocks, so any error while creating them, including a
     * missing class, leaves them out. The GIF exporter is always present. getAnimationExporter
     * searches the list in this order: QuickTime, GIF, SWF.
     */
    protected AnimationExporter[] getAnimationExporters() {
        if (exporters == null) {
            Vector list = new Vector();

            try {
                list.add(new QTAnimationExporter());
            }
            catch (Throwable e) {
                // exporter unavailable
            }
            list.add(new GifAnimationExporter());

            try {
                list.add(new NewSWFAnimationExporter());
            }
            catch (Throwable e) {
                // exporter unavailable
            }

            exporters = (AnimationExporter[]) list.toArray(new AnimationExporter[list.size()]);
        }

        return exporters;
    }

    /**
     * Returns the first exporter, in list order, with a movie type equal to fileType ignoring
     * case, so "gif" matches "GIF". Returns null when no exporter lists the type.
     */
    protected AnimationExporter getAnimationExporter(String fileType) {
        AnimationExporter[] available = getAnimationExporters();

        for (int i = 0; i < available.length; i++) {
            String[] movieTypes = available[i].getMovieTypes();

            for (int j = 0; j < movieTypes.length; j++) {
                if (movieTypes[j].equalsIgnoreCase(fileType)) {
                    return available[i];
                }
            }
        }

        return null;
    }

    /**
     * Replaces the animation used by later exports. The feasibility flags and button states set in
     * the constructor are not recomputed.
     */
    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public int getMode() {
        return currentMode;
    }

    /**
     * The dialog's content: a tinted row of preset buttons, with an expert-settings button and the
     * dialog's cancel button beneath it. It turns each click into a format, an options string and
     * a target size, and it does the scaling and exporter lookup for the export thread.
     */
    static class SimplePanel extends JPanel {
        /**
         * The WarningIcon wrappers are kept as fields so the dialog's constructor can switch their
         * decoration on after the panel is built.
         */
        WarningIcon gifIcon;
        WarningIcon gifDisabledIcon;
        WarningIcon flashIcon;
        WarningIcon webFlashIcon;
        WarningIcon presentationFlashIcon;

        ActionListener exportListener;

        // Advanced Button to pop up Expert mode
        LocalizedButton advancedButton;

        // toolbar buttons
        LocalizedToolbarButton podcastButton;
        LocalizedToolbarButton webButton;
        LocalizedToolbarButton presentationButton;
        LocalizedToolbarButton flashButton;
        LocalizedToolbarButton gifButton;
        // flash buttons - only visible when qt is not available
        LocalizedToolbarButton webFlashButton;
        LocalizedToolbarButton presentationFlashButton;

        final SimpleAnimationExportDialog owner;

        public SimplePanel(final SimpleAnimationExportDialog dialog) {
            super(new GridBagLayout());
            owner = dialog;

            // handles clicks on the export format buttons
            exportListener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // With big set to true, every preset takes the first size of its pair.
                        boolean big = true;

                        String format = "";
                        String options = "";
                        // -1 for both sizes means export at the animation's own size.
                        int width = -1;
                        int height = -1;

                        if (e.getSource() == podcastButton) {
                            // Podcast: M4V on a Mac, otherwise MOV, scaled to 320 by 240.
                            format = OSTricks.usingMac ? "M4V" : "MOV";

                            options = "podcast";

                            if (big) {
                                width = 320;
                                height = 240;
                            }
                            else {
                                width = 160;
                                height = 120;
                            }
                        }
                        else if (e.getSource() == webButton) {
                            // Web: MP4 on a Mac, otherwise MOV, at 480 by 360.
                            format = OSTricks.usingMac ? "MP4" : "MOV";
                            options = "web";

                            if (big) {
                                width = 480;
                                height = 360;
                            }
                            else {
                                width = 320;
                                height = 240;
                            }
                        }
                        else if (e.getSource() == presentationButton) {
                            // The presentation format comes from the roaming preferences, MOV when
                            // unset, and the animation keeps its full size.
                            format = PreferenceManager.roaming.getString("Presentation.Format", "MOV");

                            options = "presentation";

                            if (big) {
                                width = -1;
                                height = -1;
                            }
                            else {
                                width = 640;
                                height = 480;
                            }
                        }
                        else if ((e.getSource() == flashButton) ||
                                 (e.getSource() == presentationFlashButton)) {
                            // Both full-size Flash buttons export SWF at the animation's size. The
                            // options string stays empty, unlike the QuickTime presets.
                            format = "SWF";

                            if (big) {
                                width = -1;
                                height = -1;
                            }
                            else {
                                width = 640;
                                height = 480;
                            }
                        }
                        else if (e.getSource() == gifButton) {
                            format = "GIF";

                            if (big) {
                                width = -1;
                                height = -1;
                            }
                            else {
                                width = 640;
                                height = 480;
                            }
                        }
                        else if (e.getSource() == webFlashButton) {
                            // The web Flash preset scales SWF to 480 by 360, the same size as the
                            // web movie preset.
                            format = "SWF";

                            if (big) {
                                width = 480;
                                height = 360;
                            }
                            else {
                                width = 320;
                                height = 240;
                            }
                        }

                        // Clicks during a running export are ignored. Otherwise an SWF export may
                        // ask up to two questions, first about frame rate and then about audio,
                        // and a GIF export asks one about audio. Declining any question ends the
                        // click without exporting.
                        if (!owner.exportInProgress) {
                            // make sure export will work
                            if (format.equals("SWF")) {
                                // check frame rate
                                if (!owner.flashSizeFine) {
                                    // see if the user still wants to export to flash
                                    boolean b = MessageDialog.showWarningDialog(owner.host,
                                                                                Strings.Get("flash.export.unsupportedFrameRateQuestion"), true);
                                    // if they don't, or they cancel, just return
                                    if (!b) {
                                        return;
                                    }
                                }

                                // check audio
                                if (!owner.flashAudioFine) {
                                    // see if the user still wants to export to flash
                                    boolean b = MessageDialog.showWarningDialog(owner.host,
                                                                                Strings.Get("flash.export.unsupportedAudioQuestion"), true);
                                    // if they don't, or they cancel, just return
                                    if (!b) {
                                        return;
                                    }
                                }
                            }

                            // if audio is not fine and we're trying to export to gif, tell the user
                            if (!owner.gifAudioFine && format.equals("GIF")) {
                                // see if the user still wants to export to gif
                                boolean b = MessageDialog.showWarningDialog(owner.host,
                                                                            Strings.Get("gif.export.audioInGifQuestion"), true);
                                // if they don't, or they cancel, just return
                                if (!b) {
                                    return;
                                }
                            }

                            // The dialog is hidden and the export runs on its own thread named
                            // export-thread. This keeps the event thread free for the save dialog
                            // and message boxes that export sends back to it.
                            owner.setVisible(false);
                            Thread thread = new Thread(owner.new ExportRunnable(format, options, width, height), "export-thread");
                            thread.start();
                        }
                    }
                };

            // Creates an advanced export button
            advancedButton = new LocalizedButton(Strings.getDefaultStrings(), "ExpertSettings");

            podcastButton = new LocalizedToolbarButton("animation/export/ipod_button.png",
                                                       "",
                                                       "",
                                                       5,
                                                       false,
                                                       false,
                                                       Strings.getDefaultStrings(),
                                                       "AnimationExport.Podcast");

            webButton = new LocalizedToolbarButton("animation/export/web_button.png",
                                                   "",
                                                   "",
                                                   5,
                                                   false,
                                                   false,
                                                   Strings.getDefaultStrings(),
                                                   "AnimationExport.Web");

            presentationButton = new LocalizedToolbarButton("animation/export/presentation_button.png",
                                                            "",
                                                            "",
                                                            5,
                                                            false,
                                                            false,
                                                            Strings.getDefaultStrings(),
                                                            "AnimationExport.Presentation");

            flashButton = new LocalizedToolbarButton("animation/export/flash_button.png",
                                                     "",
                                                     "",
                                                     5,
                                                     false,
                                                     false,
                                                     Strings.getDefaultStrings(),
                                                     "AnimationExport.Flash");

            gifButton = new LocalizedToolbarButton("animation/export/gif_button.png",
                                                   "",
                                                   "",
                                                   5,
                                                   false,
                                                   false,
                                                   Strings.getDefaultStrings(),
                                                   "AnimationExport.Gif");

            // initializing these here (regardless of whether or not qt is working)
			// these buttons are only shown when qt is not working
            webFlashButton = new LocalizedToolbarButton("animation/export/web_flash_button.png",
                                                        "",
                                              			"",
                                              			5,
                                              			false,
                                                        false,
                                                        Strings.getDefaultStrings(),
                                                        "AnimationExport.WebFlash");
            presentationFlashButton = new LocalizedToolbarButton("animation/export/presentation_flash_button.png",
            									  			     "",
            									  			     "",
            									  			     5,
            									  			     false,
            									  			     false,
            									  			     Strings.getDefaultStrings(),
            									  			     "AnimationExport.PresentationFlash");

            // The group makes the preset buttons mutually exclusive in their selected state.
            ButtonGroup formatButtons = new ButtonGroup();
            formatButtons.add(podcastButton);
            formatButtons.add(webButton);
            formatButtons.add(presentationButton);

            formatButtons.add(flashButton);
            formatButtons.add(gifButton);

            // these will only appear if qt is not working
            formatButtons.add(webFlashButton);
            formatButtons.add(presentationFlashButton);

            podcastButton.addActionListener(exportListener);
            podcastButton.setOpaque(false);
            podcastButton.setRolloverEnabled(true);

            webButton.addActionListener(exportListener);
            webButton.setOpaque(false);
            webButton.setRolloverEnabled(true);

            presentationButton.addActionListener(exportListener);
            presentationButton.setOpaque(false);
            presentationButton.setRolloverEnabled(true);

            // The GIF image is loaded once and used for both states. The disabled copy needs the
            // loaded icon to be an ImageIcon, or the cast fails.
            Icon basicGifIcon = Tech4Learning.getIcon("animation/export/gif_button.png");
            gifIcon = new WarningIcon(basicGifIcon);
            gifButton.setIcon(gifIcon);
            gifDisabledIcon = new WarningIcon(MiscAWT.getDisabledIcon((ImageIcon) basicGifIcon));
            gifButton.setDisabledIcon(gifDisabledIcon);
            gifButton.addActionListener(exportListener);
            gifButton.setOpaque(false);
            gifButton.setRolloverEnabled(true);

            flashIcon = new WarningIcon(Tech4Learning.getIcon("animation/export/flash_button.png"));
            flashButton.setIcon(flashIcon);
            flashButton.addActionListener(exportListener);
            flashButton.setOpaque(false);
            flashButton.setRolloverEnabled(true);

            webFlashIcon = new WarningIcon(Tech4Learning.getIcon("animation/export/web_flash_button.png"));
            webFlashButton.setIcon(webFlashIcon);
            webFlashButton.addActionListener(exportListener);
            webFlashButton.setOpaque(false);
            webFlashButton.setRolloverEnabled(true);

            presentationFlashIcon = new WarningIcon(Tech4Learning.getIcon("animation/export/presentation_flash_button.png"));
            presentationFlashButton.setIcon(presentationFlashIcon);
            presentationFlashButton.addActionListener(exportListener);
            presentationFlashButton.setOpaque(false);
            presentationFlashButton.setRolloverEnabled(true);

            Color bg = MiscAWT.getDarkenedBackgroundColor();
            JPanel buttonPanel = new JPanel(new GridBagLayout());
            buttonPanel.setBorder(new RoundedBorder(bg));
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(5, 5, 5, 5);
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 1;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.BOTH;

            // With QuickTime available the row holds the five movie, Flash and GIF presets.
            // Without it only the web Flash, presentation Flash and GIF buttons are added, so the
            // podcast, web, presentation and plain Flash buttons never appear.
            if (QTMiddleMan.isQTJavaWorking()) {
                buttonPanel.add(podcastButton, c);
                c.gridx++;
                buttonPanel.add(webButton, c);
                c.gridx++;
                buttonPanel.add(presentationButton, c);
                c.gridx++;
                buttonPanel.add(flashButton, c);
                c.gridx++;
                buttonPanel.add(gifButton, c);
            }
            else {
                buttonPanel.add(webFlashButton, c);
                c.gridx++;
                buttonPanel.add(presentationFlashButton, c);
                c.gridx++;
                buttonPanel.add(gifButton, c);
            }

            MiscAWT.tintPanel(buttonPanel, bg);

            // The button row spans six columns, so column 5 of the next row, where the cancel
            // button sits, lies under its right edge.
            c.gridwidth = 6;
            c.gridx = 0;
            add(buttonPanel, c);

            c.insets = new Insets(3, 3, 3, 3);
            c.fill = GridBagConstraints.NONE;

            c.gridy = 1;
            c.gridx = 0;
            c.gridwidth = 1;
            add(advancedButton, c);

            c.gridx = 5;
            c.anchor = GridBagConstraints.EAST;
            add(dialog.cancelButton, c);

            // Advanced Button
            advancedButton.addActionListener(new ActionListener() {
                    // Hides this dialog and opens the full export dialog, passing this dialog as
                    // well as the host and animation; mode 44 is set before packing.
                    public void actionPerformed(ActionEvent e) {
                        owner.setVisible(false);

                        //Jump to Advanced Mode
                        AnimationExportDialog d = new AnimationExportDialog(owner.host, owner.animation, owner);
                        d.setMode(44);
                        d.pack();
                        d.show();
                        owner.setVisible(false);
                    }
                });
        }

        /**
         * Exports on the calling thread. When scale is true, the animation is wrapped at width by
         * height, keeping the Bric-aware variant if the source is one; otherwise the original is
         * passed. The exporter found for type receives the options string and the dialog's
         * preferences, and its returned file, possibly null, goes back to the dialog's export.
         */
        public File export(FeedbackMonitor monitor, File dest, String type, String options, boolean scale, int width, int height) {
            Animation t = owner.animation;

            File returnValue = null;

            if (scale) {
                if (owner.animation instanceof BricAwareAnimation) {
                    t = new ScaledBricAwareAnimation((BricAwareAnimation) owner.animation, true, width, height, false);
                }
                else {
                    t = new ScaledAnimation(owner.animation, true, width, height, false);
                }
            }

            AnimationExporter exporter = owner.getAnimationExporter(type);

            returnValue = exporter.exportMovie(t, options, monitor, dest, owner.preferences);

            return returnValue;
        }
    }
}
