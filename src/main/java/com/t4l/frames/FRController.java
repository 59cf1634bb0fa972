/*
 * Provides the transport bar of the animation window: five round buttons for start, rewind,
 * play/stop, fast-forward and end that drive the timeline and the audio tracks. Playback runs on a
 * background thread. It maps wall-clock milliseconds to timeline seconds through a shared linear
 * function, and other calls replace that function to jump, speed up or reverse. Holding rewind or
 * fast-forward while stopped starts a separate scrub thread, coordinated through the
 * conditional-playing flags. Stopping runs its UI changes on the event dispatch thread, fires
 * "stop" to the playback listeners and then stops every audio track.
 */
package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedButton;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.math.LinearFunction;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.swing.ResourceLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRController extends JPanel {

    public static final String FASTFORWARD_TOOLTIP_STOPPED = "NEXT_TIP"; //$NON-NLS-1$
    public static final String FASTFORWARD_TOOLTIP_PLAYING = "NEXT_TIP_PLAYING"; //$NON-NLS-1$
    public static final String REWIND_TOOLTIP_STOPPED = "PREV_TIP"; //$NON-NLS-1$
    public static final String REWIND_TOOLTIP_PLAYING = "PREV_TIP_PLAYING"; //$NON-NLS-1$
    BufferedImage fastForwardImage;
    BufferedImage rewindImage;
    BufferedImage endImage;
    BufferedImage startImage;
    BufferedImage stopImage;
    BufferedImage playImage;
    ImageIcon stopIcon;
    ImageIcon playIcon;
    LocalizedButton startButton;
    LocalizedButton endButton;
    LocalizedButton rewindButton;
    LocalizedButton fastForwardButton;
    LocalizedButton playButton;
    boolean playing;
    FRWindow window;
    /**
     * Maps wall-clock milliseconds to timeline seconds; the playback loop reads it on each pass,
     * so replacing it changes playback position or speed at once.
     */
    LinearFunction function;
    /**
     * Incremented just before and decremented just after each timeline update made by the playback
     * and scrub threads, so it is nonzero while such an update is in progress.
     */
    int adjustingTimeline;
    Runnable playingRunnable;
    ActionListener actionListener;
    /**
     * True while no held-button scrub is moving the timeline, including the first 500 ms after a
     * press, when the scrub thread only waits.
     */
    private boolean conditionalPlayerIsWaiting;
    /**
     * True while a rewind or fast-forward scrub thread is running; clearing it makes that thread's
     * loops end.
     */
    private boolean conditionalPlaying;
    ChangeListener changeListener;
    /**
     * Holds each listener once; listeners are told "play" or "stop" in the order they were added.
     */
    Vector playbackActionListeners;
    Runnable checkIfFinished;

    public static class FramesPreviewAnimator {
    }

    /**
     * Counts a held-button scrub as playing only after its initial 500 ms wait, so a short click
     * that just steps one canvas is not reported as playback.
     */
    public boolean isPlaying() {
        if (!playing && (!conditionalPlaying || conditionalPlayerIsWaiting)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Plays or pauses as a click on the play button does, so the button shows the press and the
     * playback listeners are told.
     */
    public void performPlayPauseAction() {
        playButton.doClick();
    }

    public void togglePlay() {
        if (playing) {
            stop();
        } else {
            start();
        }
    }

    /**
     * The UI part runs on the event dispatch thread; audio is stopped afterwards on the calling
     * thread.
     */
    public void stop() {
        MiscAWT.runInEventDispatchThread(true, new Runnable() {
            public void run() {
                playing = false;
                window.syncSelectionToTimeline();
                window.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
                firePlaybackActionListeners(new ActionEvent(FRController.this, 0,
                        "stop")); //$NON-NLS-1$
                rewindButton.setToolTipText(Strings.getDefaultStrings(),
                        REWIND_TOOLTIP_STOPPED);
                fastForwardButton.setToolTipText(Strings.getDefaultStrings(),
                        FASTFORWARD_TOOLTIP_STOPPED);
                playButton.setIcon(playIcon);
            }
        });
        stopAudio();
    }

    /**
     * The short sleep comes before the tracks are stopped; if the sleep is interrupted, the thread
     * yields instead.
     */
    public void stopAudio() {
        try {
            Thread.sleep(2);
        } catch (Exception e) {
            Thread.yield();
        }
        for (int i = 0; i < window.animation.getAudioTrackCount(); i++) {
            AudioTrack t = window.animation.getAudioTrack(i);
            t.stop();
        }
    }

    /**
     * Subtracting the timeline offset gives the wall-clock instant at which timeline time 0 would
     * have played. For example, systemTime 10000 and time 2.5 pass 7500 to each track, so the
     * tracks start 2.5 s into their audio.
     */
    public void playAudio(long systemTime, double time) {
        ResourceLabel.stopAllPlayback();
        systemTime -= (time * 1000);

        for (int i = 0; i < window.animation.getAudioTrackCount(); i++) {
            AudioTrack t = window.animation.getAudioTrack(i);
            t.play(systemTime);
        }
    }

    public void addPlaybackActionListener(ActionListener listener) {
        // Repeated registration of the same listener is ignored.
        if (!playbackActionListeners.contains(listener)) {
            playbackActionListeners.add(listener);
        }
    }

    private void firePlaybackActionListeners(ActionEvent e) {
        for (int i = 0; i < playbackActionListeners.size(); i++) {
            ((ActionListener) playbackActionListeners.get(i)).actionPerformed(e);
        }
    }

    public void start() {
        window.getVisualCanvasPanel().setMode(VisualCanvasPanel.PLAYBACK_MODE);
        firePlaybackActionListeners(new ActionEvent(this, 0, "play")); //$NON-NLS-1$
        playing = true;
        playButton.setIcon(stopIcon);
        rewindButton.setToolTipText(Strings.getDefaultStrings(),
                REWIND_TOOLTIP_PLAYING);
        fastForwardButton.setToolTipText(Strings.getDefaultStrings(),
                FASTFORWARD_TOOLTIP_PLAYING);

        long st = System.currentTimeMillis();
        double time = window.timeline.getSelectedTime();
        // A playhead within 0.01 s of the end restarts from 0, so pressing play at the end replays
        // the animation instead of stopping at once.
        if (Math.abs(time - window.timeline.getDuration()) < .01) {
            time = 0;
        }

        window.syncPlaybackToTimeline(time);
        // The mapping passes through (st, time) with a slope of one timeline second per 1000 ms,
        // so playback runs at normal speed. For example, 500 ms after start it gives time + 0.5.
        function = new LinearFunction(st, time, st + 1000, time + 1);
        Thread play = new Thread(playingRunnable, "Controller"); //$NON-NLS-1$
        play.start();
    }

    public void goToEnd() {
        double time = window.timeline.getDuration();
        goToTime(time);
    }

    /**
     * While playing, the function is re-anchored at the new time and audio is restarted from
     * there, so the playback thread carries on from the jump. Time 0 also selects the first canvas
     * and shows it.
     */
    public void goToTime(double time) {
        if (playing) {
            long st = System.currentTimeMillis();
            stopAudio();
            function = new LinearFunction(st, time, st + 1000, time + 1);
            playAudio(st, function.evaluate(st));
        }


        if (time == 0) {
            window.selectionModel.setSelection(new DocumentNode[]{window.visualRoot.getChildAt(0)});
            window.vcp.setCanvas(window.visualRoot.getCanvas(0));
            window.timeline.setSelectedTime(0);
        } else {
            window.timeline.setSelectedTime(time);
        }
    }

    public void goToStart() {
        goToTime(0);
    }

    public void setEnabled(boolean enabled) {
        // Called off the event dispatch thread, it re-posts itself there and returns at once, so
        // the buttons change state later.
        if (!SwingUtilities.isEventDispatchThread()) {
            Runnable r = new Runnable() {
                public void run() {
                    setEnabled(enabled);
                }
            };
            SwingUtilities.invokeLater(r);
            return;
        }

        for (int i = 0; i < getComponentCount(); i++) {
            getComponent(i).setEnabled(enabled);
        }

    }

    public FRController(FRWindow frWindow) {
        fastForwardImage = ImageUtilities.createBufferedImage(FRController.class.getResource("resources/ff.png")); //$NON-NLS-1$      
        // The rewind and start artwork are mirror images of the fast-forward and end artwork, so
        // three image files are loaded for four buttons.
        rewindImage = ImageUtilities.flipHorizontal(fastForwardImage);
        endImage = ImageUtilities.createBufferedImage(FRController.class.getResource("resources/end.png")); //$NON-NLS-1$      
        startImage = ImageUtilities.flipHorizontal(endImage);
        stopImage = ImageUtilities.createBufferedImage(FRController.class.getResource("resources/stop.png")); //$NON-NLS-1$
        playImage = ImageUtilities.createBufferedImage(FRController.class.getResource("resources/play.png")); //$NON-NLS-1$

        stopIcon = new ImageIcon(stopImage);
        playIcon = new ImageIcon(playImage);

        startButton = new LocalizedButton(new ImageIcon(startImage));
        endButton = new LocalizedButton(new ImageIcon(endImage));
        rewindButton = new LocalizedButton(new ImageIcon(rewindImage));
        fastForwardButton = new LocalizedButton(new ImageIcon(fastForwardImage));
        playButton = new LocalizedButton(playIcon);

        playing = false;
        adjustingTimeline = 0;
        playingRunnable = new Runnable() {
            public void run() {
                // Audio is started first, from the time the function gives at this instant, so it
                // lines up with the first frame.
                long systemTime = System.currentTimeMillis();

                playAudio(systemTime, function.evaluate(systemTime));
                window.timeline.setPaintingThumbTime(false);
                double duration = window.timeline.getDuration();

                window.vcp.repaint();
                int idleCtr = 0;
                // Ends when stop() clears playing or when the function is cleared; the scrub
                // listener can also replace the function mid-loop to change speed.
                while (playing && function != null) {
                    systemTime = System.currentTimeMillis();
                    double time = function.evaluate(systemTime);
                    // Reverse scrubbing during playback can push the function below 0, so the time
                    // is clamped to the start.
                    if (time < 0) {
                        time = 0;
                    }

                    // Reaching the duration pins the playhead at the end and calls stop(), which
                    // clears playing and ends the loop.
                    if (time >= duration) {
                        adjustingTimeline++;
                        window.timeline.setSelectedTime(duration);
                        adjustingTimeline--;
                        FRController.this.stop();
                    } else {
                        adjustingTimeline++;

                        window.timeline.setSelectedTime(time);
                        adjustingTimeline--;
                        if (OSTricks.usingLinux) { // yield execution so selection change occurs
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                                Thread.yield();
                            }
                        }
                        idleCtr = 0;
                        // Waits for the canvas to repaint past this frame's timestamp, checking
                        // every 10 ms. It gives up after 30 checks (about 300 ms), so one stalled
                        // repaint cannot freeze playback.
                        while (window.vcp.lastRepaint < systemTime && idleCtr < 30) {
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {
                                Thread.yield();
                            }
                            idleCtr++;
                        }

                        // wait until the event dispatch thread has processed pending events
                        MiscAWT.runInEventDispatchThread(true, new Runnable() {
                            public void run() {
                            }
                        });
                    }
                }

                // Runs however the loop ended. It restores the thumb time, makes sure the stop
                // state is applied, and resets the same canvas so the view is refreshed.
                window.timeline.setPaintingThumbTime(true);

                FRController.this.stop();
                window.syncSelectionToTimeline();
                window.vcp.setCanvas(window.vcp.getCanvas());
            }
        };
        actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();

                // Rewind and fast-forward are not handled here; they react to press and release
                // through the change listener.
                if (src == playButton) {
                    togglePlay();
                } else if (src == endButton) {
                    goToEnd();
                } else if (src == startButton) {
                    goToStart();
                }
            }
        };
        conditionalPlayerIsWaiting = true;
        conditionalPlaying = false;
        changeListener = new ChangeListener() {
            // Time of the last press that started a scrub thread; the scrub timing is measured
            // from it.
            long firstClicked = 0;
            Runnable forwardRunnable = new AccelerateRunnable(2);

            // Scrubs the timeline while a button is held with playback stopped. The mapping moves
            // the playhead rate timeline seconds per wall second, starting 500 ms after the press.
            // For example, with rate 2, 1500 ms after the press the playhead is 2 s past where it
            // was.
            class AccelerateRunnable implements Runnable {
                int rate;

                public AccelerateRunnable(int initialRate) {
                    this.rate = initialRate;
                }

                public void run() {
                    double duration = window.timeline.getDuration();
                    double time = window.timeline.getSelectedTime();
                    conditionalPlayerIsWaiting = true;
                    conditionalPlaying = true;
                    LinearFunction f = new LinearFunction(firstClicked + 500, time,
                            firstClicked + 1500, time + rate);

                    boolean setTimelinePaintThumb = false;
                    while (conditionalPlaying) {
                        long systemTime = System.currentTimeMillis();
                        if ((systemTime - firstClicked) > 500) {
                            conditionalPlayerIsWaiting = false;
                            if (!setTimelinePaintThumb) {
                                setTimelinePaintThumb = true;
                                window.timeline.setPaintingThumbTime(false);
                            }

                            time = f.evaluate(systemTime);

                            // Running past either end of the timeline ends the scrub instead of
                            // clamping.
                            if (time > duration) {
                                conditionalPlaying = false;
                            } else {
                                if (time < 0) {
                                    conditionalPlaying = false;
                                } else {
                                    adjustingTimeline++;
                                    window.timeline.setSelectedTime(time);
                                    adjustingTimeline--;
                                }
                            }

                            // Waits for a repaint after each step. killSpecialThread lets the
                            // releasing thread break this wait even if no repaint arrives.
                            while (window.vcp.lastRepaint < systemTime && conditionalPlaying) {
                                if (killSpecialThread) {
                                    conditionalPlaying = false;
                                }

                                try {
                                    Thread.sleep(10);
                                } catch (Exception e) {
                                    Thread.yield();
                                }
                            }
                        } else {
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {
                                Thread.yield();
                            }
                        }
                    }


                    window.timeline.setPaintingThumbTime(true);
                    window.syncSelectionToTimeline();

                }
            }

            Thread specialThread = null;
            private boolean killSpecialThread = false;

            // Button models fire change events for rollover and arming as well. Comparing the
            // "pressed selected" pair with the last one seen reacts only when that pair changes.
            // Any source other than the rewind button is treated as fast-forward.
            public void stateChanged(ChangeEvent e) {

                Object src = e.getSource();
                String t;
                if (src == rewindButton) {
                    t = "" + rewindButton.getModel().isPressed() + " "
                            + rewindButton.getModel().isSelected();
                    if (!t.equals(rewindString)) {
                        rewindString = t;

                        stateChanged(rewindButton, -2, rewindRunnable);
                    }
                } else {
                    t = "" + fastForwardButton.getModel().isPressed() + " "
                            + fastForwardButton.getModel().isSelected();
                    if (!t.equals(forwardString)) {
                        forwardString = t;

                        stateChanged(fastForwardButton, 2, forwardRunnable);
                    }
                }
            }

            private void stateChanged(JButton btn, int rate, Runnable runnable) {

                // A press during playback only re-anchors the function with slope rate, so
                // playback runs at twice normal speed forward or backward and audio is silenced. A
                // press while stopped steps one canvas right away, then starts the scrub thread.
                if (btn.isSelected() || btn.getModel().isPressed()) {
                    if (playing) {
                        stopAudio();
                        long st = System.currentTimeMillis();
                        double time = window.timeline.getSelectedTime();
                        function = new LinearFunction(st, time, st + 1000, time
                                + rate);
                    } else {
                        VisualCanvas vc = window.vcp.getCanvas();
                        if (vc != null) {
                            if (rate > 0) {
                                vc = vc.getNextCanvas();
                            } else {
                                vc = vc.getPreviousCanvas();
                            }

                            if (vc != null) {
                                window.selectionModel.setSelection(new DocumentNode[]{vc});
                            }
                        }

                        firstClicked = System.currentTimeMillis();
                        specialThread = new Thread(runnable, "Special Thread"); //$NON-NLS-1$
                        specialThread.start();
                    }
                } else {
                    // On release, a running scrub is ended, and the loop keeps raising the kill
                    // flag every 20 ms until the thread has died, so no stale scrub thread keeps
                    // moving the timeline.
                    if (conditionalPlaying) {
                        conditionalPlaying = false;
                        playing = false;

                        while (specialThread != null && specialThread.isAlive()) {
                            killSpecialThread = true;
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                                Thread.yield();
                            }
                            killSpecialThread = false;
                        }
                    } else if (playing) {
                        // Releasing during sped-up playback restores normal speed from the current
                        // playhead and restarts audio there.
                        long st = System.currentTimeMillis();
                        double time = window.timeline.getSelectedTime();

                        function = new LinearFunction(st, time, st + 1000, time + 1);
                        playAudio(st, time);
                    }
                }
            }

            // Stored and compared as the initial "pressed selected" values, so the first real
            // press counts as a change.
            Runnable rewindRunnable = new AccelerateRunnable(-2);
            String rewindString = "false false"; //$NON-NLS-1$
            String forwardString = "false false"; //$NON-NLS-1$
        };
        playbackActionListeners = new Vector();
        checkIfFinished = new Runnable() {
            public void run() {
                updateEnabledState();
            }
        };

        // The window must be set before the listener registration below, which calls into it; the
        // runnables above only use it when they run.
        window = frWindow;
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        // Places the five buttons in one row, left to right, each with equal weight and anchored
        // to the top of its cell.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.NORTH;
        add(startButton, constraints);
        constraints.gridx++;
        add(rewindButton, constraints);
        constraints.gridx++;
        add(playButton, constraints);
        constraints.gridx++;
        add(fastForwardButton, constraints);
        constraints.gridx++;
        add(endButton, constraints);

        startButton.setToolTipText(Strings.getDefaultStrings(), "BEGINNING_TIP"); //$NON-NLS-1$
        rewindButton.setToolTipText(Strings.getDefaultStrings(), REWIND_TOOLTIP_STOPPED);
        playButton.setToolTipText(Strings.getDefaultStrings(), "PLAY_TIP"); //$NON-NLS-1$
        fastForwardButton.setToolTipText(Strings.getDefaultStrings(),
                FASTFORWARD_TOOLTIP_STOPPED);
        endButton.setToolTipText(Strings.getDefaultStrings(), "END_TIP"); //$NON-NLS-1$
        // Start and end get the smallest value passed to CircleButtonUI, rewind and fast-forward a
        // larger one, and play the largest.
        startButton.setUI(new CircleButtonUI(27f));
        fastForwardButton.setUI(new CircleButtonUI(33f));
        rewindButton.setUI(new CircleButtonUI(33f));
        endButton.setUI(new CircleButtonUI(27f));
        playButton.setUI(new CircleButtonUI(37f));
        startButton.setOpaque(false);
        startButton.setBorderPainted(false);
        endButton.setOpaque(false);
        endButton.setBorderPainted(false);
        rewindButton.setOpaque(false);
        rewindButton.setBorderPainted(false);
        fastForwardButton.setOpaque(false);
        fastForwardButton.setBorderPainted(false);
        playButton.setOpaque(false);
        playButton.setBorderPainted(false);

        startButton.addActionListener(actionListener);
        // Rewind and fast-forward use change listeners rather than action listeners because they
        // must react to both press and release.
        fastForwardButton.addChangeListener(changeListener);
        rewindButton.addChangeListener(changeListener);
        endButton.addActionListener(actionListener);
        playButton.addActionListener(actionListener);
        // Changes in background jobs re-check whether the buttons should be enabled.
        JobManager.background.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateEnabledState();
            }
        });
        window.getVisualCanvasPanel().addPropertyChangeListener(
                new PropertyChangeListener() {
                    Integer pm = new Integer(VisualCanvasPanel.PLAYBACK_MODE);

                    public void propertyChange(PropertyChangeEvent evt) {
                        // Any property change on the canvas panel whose new value is not the
                        // playback-mode integer stops active playback, including a held-button
                        // scrub.
                        if (isPlaying() && !pm.equals(evt.getNewValue())) {
                            stop();
                        }
                    }
                });
    }

    protected void updateEnabledState() {
        // Buttons are enabled only when the canvas panel exists and is showing a canvas.
        setEnabled((window.vcp != null) && (window.vcp.getCanvas() != null));
    }
}
