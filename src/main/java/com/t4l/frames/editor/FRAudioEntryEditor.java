/*
 * Provides the Swing editor for a single audio entry in an FRWindow, plus the entry's items in the
 * window's object menu. SimplePanel shows the file name, natural length, playback duration,
 * volume, loop or stretch mode and a timeline of the clip, and passes user edits to the owner's
 * setDuration, setVolume, setLooping, cut and restore. Preview playback and stop requests are
 * queued as jobs on one static JobManager, and progress events move the panel's timeline cursor.
 * updatePanel reloads every control from the current entry while an adjusting counter is raised,
 * so the listeners ignore those changes instead of writing them back. MenuPanel is a small dialog,
 * opened from the object menu, that edits the playback duration.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.audio.action.ChangeFileAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.AudioEntryEditor;
import com.t4l.editor.Editor;
import com.t4l.event.ProgressEvent;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.math.LinearFunction;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.AbbreviatedLabel;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.JTimeline;
import com.t4l.swing.RoundIconButton;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.timeline.SimpleTimelineTrack;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRAudioEntryEditor extends AudioEntryEditor {

   /**
    * Static, so every editor instance queues its play and stop jobs on this one manager rather
    * than running audio calls directly in the listeners.
    */
   static JobManager audioController = new JobManager("Audio Controller");

   /**
    * Field initializers run before the constructor body, so frw is still null while SimplePanel is
    * built; the panel reads owner.frw only later, in listeners and updatePanel.
    */
   SimplePanel panel = new SimplePanel(this);

   FRWindow frw;

   /**
    * These menu items stay null until the first updateObjectMenu call; updateMenuItems checks
    * loopingItem to see whether they exist yet.
    */
   JMenuItem durationItem;
   JMenu loopingMenu;
   JMenuItem restoreItem;
   JRadioButtonMenuItem loopingItem;
   JRadioButtonMenuItem stretchItem;

   static class SimplePanel extends JPanel {

      WatchableVector timelineTracks;
      JTimeline timeline;
      AbbreviatedLabel fileLabel;
      JLabel origDurationLabel;
      FloatPanel duration;

      ImageIcon playIcon;
      ImageIcon stopIcon;
      ImageIcon trimIcon;
      ImageIcon restoreIcon;

      LocalizedButton playButton;
      LocalizedButton cutButton;
      LocalizedButton resetButton;

      LocalizedLabel volumeLabel;
      LocalizedFloatSlider volumeSlider;

      SimpleTimelineTrack track;

      LocalizedRadioButton loopButton;
      LocalizedRadioButton stretchButton;

      /**
       * Non-null only while a preview started by the play button is running; the play button
       * toggles on it, and stopPlaying clears it.
       */
      AudioEntry playingEntry;

      /**
       * Maps playback progress from 0 to 1 onto timeline seconds between the start and end of the
       * played interval; it is rebuilt on each press of play.
       */
      LinearFunction function;

      ActionListener playbackListener;
      ChangeListener durationListener;
      ChangeListener volumeListener;
      /**
       * Raised while playListener moves the timeline cursor, so timelineListener can tell
       * playback-driven moves from user seeks and does not stop the preview.
       */
      int adjustingTimeline;
      ChangeListener playListener;
      PropertyChangeListener timelineListener;
      ActionListener loopListener;
      
      /**
       * Raised by updatePanel while it loads the controls; the duration, volume and loop listeners
       * return at once while it is above zero.
       */
      int adjusting;

      /**
       * The entry shown on the last refresh; the timeline cursor and selection are reset only when
       * a different entry appears.
       */
      AudioEntry lastShownEntry;

      final FRAudioEntryEditor owner;

      public SimplePanel(final FRAudioEntryEditor o) {
         super(new GridBagLayout());
         owner = o;

         // Registered on the frame controller by updatePanel, so when the window's own playback
         // fires an action, any preview in this panel is stopped.
         playbackListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               if (playingEntry != null) {
                  owner.stopPlaying();
               }
            }
         };

         timelineTracks = new WatchableVector();
         fileLabel = new AbbreviatedLabel(17);
         origDurationLabel = new JLabel();
         // The duration field accepts values from 0.1 to 10000.
         duration = new FloatPanel(6, 0.1f, 10000.0f);
         playIcon = ImageUtilities.getIcon(Frames.class.getResource("resources/buttonSoundPlay.png"));
         stopIcon = ImageUtilities.getIcon(Frames.class.getResource("resources/buttonSoundStop.png"));
         trimIcon = ImageUtilities.getIcon(Frames.class.getResource("resources/buttonSoundTrim.png"));
         restoreIcon = ImageUtilities.getIcon(Frames.class.getResource("resources/buttonSoundRestore.png"));
         playButton = new RoundIconButton(playIcon);
         cutButton = new RoundIconButton(trimIcon);
         resetButton = new RoundIconButton(restoreIcon);

         volumeLabel = new LocalizedLabel ("AUDIO_VOLUME");
         volumeSlider = new LocalizedFloatSlider (0.0f, 1.0f, "AUDIO_VOLUME_TIP");

         track = new SimpleTimelineTrack();

         loopButton = new LocalizedRadioButton("AUDIO_LOOP", true);
         stretchButton = new LocalizedRadioButton("AUDIO_SHRINK_STRETCH", false);

         playingEntry = null;

         // Stops any preview, then applies the new duration in a later event-thread task, and only
         // if it still differs from the owner's duration, so a field value that already matches is
         // not set again.
         durationListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
               if (adjusting > 0) {
                  return;
               }
               owner.stopPlaying();
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     if (owner.getDuration() != duration.getFloat()) {
                        owner.setDuration(duration.getFloat());
                     }
                  }
               });
            }
         };

         volumeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
               if (adjusting > 0) {
                  return;
               }
               float v = volumeSlider.getFloatValue();
               owner.setVolume(v);
            }
         };

         adjustingTimeline = 0;

         playListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
               // When playback finishes, the cursor is moved to the end of the timeline; otherwise
               // progress is mapped through function.
               if (((ProgressEvent) e).isFinished()) {
                  owner.stopPlaying();
                  timeline.setSelectedTime(timeline.getDuration());
               } else {
                  float t = (float) ((ProgressEvent) e).getProgress();
                  // progress is mapped onto the played interval of the timeline
                  adjustingTimeline++;
                  timeline.setSelectedTime(function.evaluate(t));
                  adjustingTimeline--;
               }
            }
         };

         // A user seek during a preview first stops the window's playback controller, if it is
         // playing, and waits 20 ms before stopping the preview; every property change also
         // refreshes the trim button.
         timelineListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
               if (e.getPropertyName().equals("selected time")) {
                  if (adjustingTimeline == 0 && playingEntry != null) {
                     if (owner.frw.controller.isPlaying()) {
                        owner.frw.controller.stop();
                        try {
                           Thread.sleep(20);
                        } catch (Exception exc) { Thread.yield(); }
                     }
                     owner.stopPlaying();
                  }
               }
               updateButtons();
            }
         };

         // Both radio buttons share this listener; it acts only when the source button is now
         // selected, so a deselect event changes nothing.
         loopListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               if (adjusting > 0) {
                  return;
               }
               Object src = e.getSource();
               owner.stopPlaying();
               if (src == loopButton && loopButton.isSelected())
                  owner.setLooping(true);
               else if (src == stretchButton && stretchButton.isSelected())
                  owner.setLooping(false);
            }
         };

         adjusting = 0;

         timelineTracks.add(track);
         // The timeline shows one track, whose length updatePanel sets to the entry's natural
         // duration.
         timeline = new JTimeline(timelineTracks, 0, 24, null, null);
         // A preferred width of 1 keeps the timeline from asking for width of its own; it takes
         // its width from the HORIZONTAL fill of its row.
         timeline.setPreferredSize(new Dimension(1, timeline.getPreferredSize().height));
         timeline.setTimeSelectionEnabled(true);
         timeline.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
               // Delete and Backspace trim the selection, like the trim button.
               if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                  trim();
               }
            }
            public void keyReleased(KeyEvent e) { }
            public void keyTyped(KeyEvent e) { }
         });

         GridBagConstraints constraints = new GridBagConstraints();

         constraints.gridx = 0;
         constraints.gridy = 0;
         constraints.insets = normalInsets;
         constraints.weightx = 1.0;
         constraints.weighty = 0.0;
         constraints.anchor = GridBagConstraints.CENTER;
         constraints.gridwidth = GridBagConstraints.REMAINDER;

         LocalizedLabel header = new LocalizedLabel("AUDIO_OPTIONS");
         header.setFont(header.getFont().deriveFont(15.0f));
         add(header, constraints);

         constraints.gridy++;
         constraints.fill = GridBagConstraints.HORIZONTAL;
         add(new JSeparator(), constraints);

         constraints.gridy++;
         constraints.anchor = GridBagConstraints.WEST;
         constraints.weightx = 0.0;
         constraints.weighty = 1.0;
         constraints.gridwidth = GridBagConstraints.REMAINDER;
         JPanel filenamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
         filenamePanel.add(fileLabel);
         filenamePanel.add(origDurationLabel);
         add(filenamePanel, constraints);

         constraints.gridwidth = 1;
         constraints.fill = GridBagConstraints.NONE;

         // Stays null unless QTMiddleMan reports QTJava working; the loop and stretch block below
         // repeats that same check before adding to it, so the two checks must stay in step.
         JPanel buttons = null;

         constraints.gridy++;
         constraints.anchor = GridBagConstraints.EAST;
         constraints.weightx = 0.0;
         constraints.gridx = 0;
         constraints.insets = indentInsets;
         add(new LocalizedLabel("AUDIO_DURATION"), constraints);
         constraints.gridx++;
         constraints.anchor = GridBagConstraints.WEST;
         constraints.weightx = 1.0;
         constraints.insets = normalInsets;
         add(duration, constraints);

         // The row for the loop and stretch buttons exists only when QTJava works.
         if (QTMiddleMan.isQTJavaWorking()) {
            constraints.gridy++;
            constraints.insets = new Insets(0, 0, 0, 0);
            constraints.gridx = 0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 10));
            add (buttons, constraints);
         }

         JPanel volumePanel = new JPanel(new GridBagLayout());
         GridBagConstraints volumeConstraints = new GridBagConstraints();
         volumeConstraints.gridx = 0;
         volumeConstraints.gridy = 0;
         volumePanel.add(volumeLabel, volumeConstraints);
         volumeConstraints.gridx = 1;
         volumeConstraints.fill = GridBagConstraints.HORIZONTAL;
         volumeConstraints.weightx = 1;
         volumePanel.add(volumeSlider, volumeConstraints);
         constraints.gridx = 0;
         constraints.gridy++;
         constraints.insets = indentInsets;
         constraints.gridwidth = GridBagConstraints.REMAINDER;
         constraints.fill = GridBagConstraints.HORIZONTAL;
         constraints.weightx = 1;
         add (volumePanel, constraints);

         constraints.gridx = 0;
         constraints.fill = GridBagConstraints.HORIZONTAL;
         constraints.gridwidth = GridBagConstraints.REMAINDER;
         constraints.gridy++;
         constraints.insets = normalInsets;
         add(new JSeparator(), constraints);

         constraints.gridy++;
         add(timeline, constraints);

         constraints.gridy++;
         constraints.insets = new Insets(0, 0, 0, 0);
         JPanel buttons2 = new JPanel(new GridBagLayout());
         add(buttons2, constraints);
         constraints.gridy++;

         if (QTMiddleMan.isQTJavaWorking()) {
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = new Insets(0, 0, 0, 3);
            constraints.gridwidth = 1;
            buttons.add(loopButton, constraints);
            constraints.gridx++;
            constraints.insets = new Insets(0, 0, 0, 0);
            buttons.add(stretchButton, constraints);

            // Grouping makes loop and stretch mutually exclusive.
            ButtonGroup group = new ButtonGroup();
            group.add(loopButton);
            group.add(stretchButton);
         }

         JToolBar weeToolbar = new JToolBar();

         weeToolbar.setFloatable(false);

         weeToolbar.add(playButton);
         // The play button is always shown; trim and restore appear only when QTJava works,
         // although their listeners are attached either way.
         if (QTMiddleMan.isQTJavaWorking()) {
            weeToolbar.add(cutButton);
            weeToolbar.add(resetButton);
         }

         constraints.gridx = 0;
         constraints.gridy = 0;
         constraints.weightx = 1.0;
         constraints.weighty = 1.0;
         constraints.fill = GridBagConstraints.NONE;
         constraints.anchor = GridBagConstraints.EAST;
         constraints.insets = new Insets(0, 0, 0, 5);
         buttons2.add (weeToolbar, constraints);

         cutButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               trim();
            }
         });

         resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               owner.restore();
            }
         });

         // Works as a toggle: while a preview plays it stops it; otherwise it stops the window's
         // playback and starts a preview of the current entry.
         playButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               AudioEntry entry = owner.getAudioEntry();
               if (playingEntry != null) {
                  owner.stopPlaying();
               } else {
                  if (owner.frw.controller.isPlaying()) {
                     owner.frw.controller.stop();
                     try {
                        Thread.sleep(20);
                     } catch (Exception exc) { Thread.yield(); }
                  }
                  playButton.setIcon(stopIcon);
                  playingEntry = entry;
                  float rate;
                  // A looping entry plays at natural speed; a stretched one plays at natural
                  // length divided by duration, so a 10 s clip set to 5 s plays at rate 2.0.
                  if (entry.isLooping()) {
                     rate = 1.0f;
                  } else {
                     rate = (float) (entry.getNaturalDuration() / entry.getDuration());
                  }
                  // without a selection, play from the selected time (or the start) to the end
                  double intervalStart, intervalEnd, startTime;
                  // A selection narrower than 0.1 s counts as none, and playback runs from the
                  // cursor to the natural end; a cursor within 0.1 s of the end restarts from 0.
                  if (Math.abs(timeline.getSelectionEndTime() - timeline.getSelectionStartTime()) < 0.1) {
                     if (Math.abs(entry.getNaturalDuration() - timeline.getSelectedTime()) < 0.1) {
                        intervalStart = startTime = 0.0;
                     } else {
                        intervalStart = startTime = timeline.getSelectedTime();
                     }
                     intervalEnd = entry.getNaturalDuration();
                  } else {
                     double t1 = Math.min(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                     double t2 = Math.max(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                     // If the cursor sits at the selection end, the whole selection plays.
                     // Otherwise, with selection 2 to 6 s, a cursor at 4 plays 4 to 6 starting at
                     // 4, and a cursor at 1 plays 2 to 6 starting at 1.
                     if (Math.abs(timeline.getSelectedTime() - t2) < 0.001) {
                        intervalStart = t1;
                        intervalEnd = t2;
                        startTime = t1;
                     } else {
                        intervalStart = Math.max(timeline.getSelectedTime(), t1);
                        intervalEnd = Math.max(timeline.getSelectedTime(), t2);
                        startTime = timeline.getSelectedTime();
                     }
                  }

                  // Orders the bounds so realT1 is never above realT2 when the mapping and the
                  // clip are built.
                  final float realT1 = (float) Math.min(intervalStart, intervalEnd);
                  final float realT2 = (float) Math.max(intervalStart, intervalEnd);

                  // For an interval from 2 to 6 s, progress 0.5 evaluates to 4 s on the timeline.
                  function = new LinearFunction(0.0, realT1, 1.0, realT2);

                  final double tlt = startTime;
                  final float factoredRate = rate;
                  Job job = new Job() {
                     public int getPriority() { return 50; }
                     public void run() {
                        // Runs on the audioController's job thread and reads owner.getAudioEntry()
                        // when the job runs, not the entry captured when play was pressed;
                        // playListener receives the progress events.
                        AudioUtilities.playClip(owner.getAudioEntry(), tlt, realT1, realT2, factoredRate, false, playListener);
                     }
                  };
                  audioController.addJob(job);
               }
            }
         });

         loopButton.addActionListener(loopListener);
         stretchButton.addActionListener(loopListener);
         duration.addChangeListener(durationListener);
         volumeSlider.addChangeListener(volumeListener);
         timeline.addPropertyChangeListener(timelineListener);

         Editor.setFont(this, preferedFont, new Component[] { header });

         timeline.setToolTipText(Strings.Get("AUDIO_TIMELINE_TIP"));
         duration.setToolTipText(Strings.Get("AUDIO_DURATION_TIP"));
         playButton.setToolTipText(Strings.Get("AUDIO_PLAY_TIP"));
         cutButton.setToolTipText(Strings.Get("AUDIO_TRIM_TIP"));
         resetButton.setToolTipText(Strings.Get("AUDIO_RESTORE_TIP"));
         loopButton.setToolTipText(Strings.Get("AUDIO_LOOP_TIP"));
         stretchButton.setToolTipText(Strings.Get("AUDIO_SHRINK_STRETCH_TIP"));
      }

      /**
       * Does nothing if the selection is under 0.001 s wide; otherwise it stops the preview before
       * cutting, then collapses the cursor and selection to the point where the cut began.
       */
      public void trim() {
         double t1 = Math.min(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
         double t2 = Math.max(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
         if (Math.abs(t1 - t2) < 0.001) {
            return;
         }
         owner.stopPlaying();
         owner.cut(t1, t2);
         timeline.setSelectedTime(t1);
         timeline.setSelectionStartTime(t1);
         timeline.setSelectionEndTime(t1);
      }

      /**
       * Enables trim only when the selection is wider than 0.01 s; trim itself returns only below
       * 0.001 s, and play treats selections under 0.1 s as none.
       */
      final void updateButtons() {
         double t1 = timeline.getSelectionStartTime();
         double t2 = timeline.getSelectionEndTime();
         boolean b = (Math.abs(t1 - t2) > 0.01);
         cutButton.setEnabled(b);
      }

      /**
       * restore uses this to disable all three buttons while its chain of actions runs.
       */
      private void setButtonEnabled(boolean b) {
         playButton.setEnabled(b);
         cutButton.setEnabled(b);
         resetButton.setEnabled(b);
      }

      /**
       * Registers playbackListener with the frame controller on every refresh, then reloads all
       * controls from the current entry.
       */
      public void updatePanel() {
         if (owner.frw.controller != null)
            owner.frw.controller.addPlaybackActionListener(playbackListener);
         AudioEntry e = owner.getAudioEntry();

         // If the entry changed during a preview, clicking play while playingEntry is set stops
         // that preview.
         if (e != playingEntry && playingEntry != null) {
            playButton.doClick();
         }

         // Returns before adjusting is raised, so the counter stays balanced on the null path.
         if (e == null) {
            lastShownEntry = null;
            return;
         }

         adjusting++;

         // Rounds to one decimal place: 12.345 s becomes 123.45, rounds to 123 and gives 12.3.
         double s = Math.round(e.getNaturalDuration() * 10) / 10.0;
         fileLabel.setText(e.getName());
         origDurationLabel.setText(new StringBuffer().append("(").append(s).append(" seconds)").toString());
         origDurationLabel.setFont(fileLabel.getFont().deriveFont(fileLabel.getFont().getSize() - 2.0f));
         BufferedImage b = ImageUtilities.getFileIconImage(e.getOriginalFile());
         // Icons larger than 24 pixels on either side are scaled to 24 by 24.
         if (b != null && (b.getHeight() > 24 || b.getWidth() > 24)) {
            b = ImageUtilities.createScaledImage(b, 24, 24, true, true);
         }
         if (b != null) {
            fileLabel.setIcon (new ImageIcon(b));
         } else {
            fileLabel.setIcon(null);
         }
         // Sets the minimum first, so the next call changes the value unless the duration equals
         // the minimum; durationListener ignores both calls because adjusting is raised.
         duration.setFloat(duration.getMinimum());
         duration.setFloat((float) e.getDuration());
         volumeSlider.setFloatValueSafely (owner.getVolume());
         track.setDuration(e.getNaturalDuration());
         timeline.setZoom(1.0f);
         timeline.setZoom(0.0f);
         // For a newly shown entry, the window's time is turned into clip time: with start 10,
         // window time 13, duration 6 and natural length 12, a stretched entry gives 3 / 6 * 12 =
         // 6 s. Negative results and results past the timeline end become 0.
         if (e != lastShownEntry) {
            double t = owner.frw.timeline.getSelectedTime();
            t -= e.getStartTime();
            if (!e.isLooping()) {
               t = (t / e.getDuration()) * e.getNaturalDuration();
            }
            if (t < 0.0) {
               t = 0.0;
            }
            if (t > timeline.getDuration()) {
               t = 0.0;
            }
            timeline.setSelectedTime(t);
            timeline.setSelectionStartTime(t);
            timeline.setSelectionEndTime(t);
            lastShownEntry = e;
         }
         loopButton.setSelected(e.isLooping());
         stretchButton.setSelected(!e.isLooping());
         adjusting--;
         // Restore is enabled when the file reference differs from the original or the duration
         // differs from the natural duration.
         resetButton.setEnabled(e.getOriginalFile() != e.getFile() || e.getDuration() != e.getNaturalDuration());

         updateButtons();
      }
   }

   /**
    * Always resets the play icon and clears playingEntry. On the event thread the stop is queued
    * as a job; on any other thread it runs directly.
    */
   public void stopPlaying() {
      panel.playButton.setIcon(panel.playIcon);
      if (panel.playingEntry != null) {
         if (SwingUtilities.isEventDispatchThread()) {
            // Captured in a local because playingEntry is cleared below, before the queued job
            // runs.
            final AudioEntry playing = panel.playingEntry;
            Job job = new Job() {
               public int getPriority() { return 50; }
               public void run() {
                  AudioUtilities.stop(playing);
               }
            };
            audioController.addJob(job);
         } else {
            AudioUtilities.stop(panel.playingEntry);
         }
      }
      panel.playingEntry = null;
   }

   /**
    * Performs up to three document actions in turn: a file change back to the original if the file
    * differs, volume back to the original, then timing back to natural duration at the same start
    * time on the parent track. The buttons are disabled until the last action's hook re-enables
    * them.
    */
   public void restore() {
      stopPlaying();
      final DocumentEditor docEditor = frame.getDocumentEditor();
      AudioEntry e = getAudioEntry();
      try {
         panel.setButtonEnabled(false);
         boolean flag = false;
         if (e.getFile() != e.getOriginalFile()) {
            ChangeFileAudioEntryAction fileAction = new ChangeFileAudioEntryAction(docEditor, e);
            docEditor.getActionManager().perform(fileAction);
            flag = true;
            // wait until the file change has been performed
            while (fileAction.getState() != 1) {
               try {
                  Thread.sleep(10);
               } catch (Exception exc) { Thread.yield(); }
            }
         }
         ChangeAudioEntryAction volumeAction = new ChangeAudioEntryAction(docEditor, e, e.getOriginalVolume());
         // The volume action is transparent only when a file action ran before it; the time action
         // below is always transparent.
         if (!flag) {
            flag = true;
         } else {
            volumeAction.setTransparent(true);
         }
         docEditor.getActionManager().perform(volumeAction);
         ChangeAudioEntryAction timeAction = new ChangeAudioEntryAction(docEditor, e, e.getStartTime(),
                                                                        e.getNaturalDuration(), (AudioTrack) e.getParent());
         timeAction.setTransparent(true);
         // The time action is created first but performed only after the volume action's state
         // reaches 1.
         while (volumeAction.getState() != 1) {
            try {
               Thread.sleep(10);
            } catch (Exception exc) { Thread.yield(); }
         }
         timeAction.addActionHook (new Runnable() {
            public void run() {
               panel.setButtonEnabled(true);
            }
         });
         docEditor.getActionManager().perform(timeAction);
      } catch (Exception exc) {
         panel.setButtonEnabled(true);
         exc.printStackTrace();
      }
   }

   public FRAudioEntryEditor(FRWindow frame) {
      super(frame);
      frw = frame;
   }

   /**
    * Shown only outside capture mode, only when the visual canvas panel exists and is in NO_MODE,
    * and only if the superclass allows it and exactly one audio entry is selected.
    */
   public boolean shouldShow() {
      if (frw.isCaptureMode()) {
         return false;
      }
      if (frw.getVisualCanvasPanel() != null && frw.getVisualCanvasPanel().getMode() == VisualCanvasPanel.NO_MODE) {
         if (super.shouldShow() && getAudioEntries().length == 1) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public JPanel getPanel() {
      return panel;
   }

   /**
    * Refreshes both the panel and the object-menu items, so the two stay consistent.
    */
   public void updatePanel() {
      panel.updatePanel();
      updateMenuItems();
   }

   /**
    * A dialog that shows the natural duration and edits the playback duration; the playback field
    * accepts 0.01 to 9999.
    */
   static class MenuPanel extends SaveablePanel {

      FloatPanel playbackField;
      JLabel duration;
      JLabel durationLabel;
      JLabel playbackLabel;
      JLabel secondLabel1;
      JLabel secondLabel2;

      final FRAudioEntryEditor owner;

      public MenuPanel(FRAudioEntryEditor o) {
         super();
         owner = o;
         playbackField = new FloatPanel(6, 0.01f, 9999.0f, 5.0f, 0.1f);
         duration = new JLabel();
         durationLabel = new JLabel(Strings.Get("AUDIO_DURATION"));
         playbackLabel = new JLabel(Strings.Get("AUDIO_PLAYBACK"));
         secondLabel1 = new JLabel(Strings.Get("DURATION_SECONDS_LABEL"));
         secondLabel2 = new JLabel(Strings.Get("DURATION_SECONDS_LABEL"));
         setLayout (new GridBagLayout());
         GridBagConstraints constraints = new GridBagConstraints();
         constraints.gridx = 0;
         constraints.gridy = 0;
         constraints.weightx = 0;
         constraints.weighty = 0;
         constraints.fill = GridBagConstraints.NONE;
         constraints.insets = new Insets(3, 3, 3, 3);
         JPanel durationPanel = new JPanel(new GridBagLayout());
         durationPanel.add(duration, constraints);
         constraints.gridx++;
         durationPanel.add(secondLabel1, constraints);
         JPanel playbackPanel = new JPanel(new GridBagLayout());
         constraints.gridx = 0;
         playbackPanel.add(playbackField, constraints);
         constraints.gridx++;
         playbackPanel.add(secondLabel2, constraints);
         constraints.gridx = 0;
         constraints.anchor = GridBagConstraints.WEST;
         add(durationLabel, constraints);
         constraints.gridx++;
         add(durationPanel, constraints);
         constraints.gridx = 0;
         constraints.gridy++;
         add(playbackLabel, constraints);
         constraints.gridx++;
         add(playbackPanel, constraints);
      }

      protected String getRevertText() {
         return null;
      }

      /**
       * load must be called before each showing, because the fields are kept between openings.
       */
      public void load() {
         duration.setText (FRAudioEntryEditor.round(owner.getNaturalDuration(), 1));
         playbackField.setFloat(owner.getDuration());
      }

      /**
       * Dirty when the field differs from the owner's duration; the float comparison is exact.
       */
      public boolean isDirty() {
         if (playbackField.getFloat() != owner.getDuration()) {
            return true;
         }
         return false;
      }

      /**
       * Returns true even if setDuration throws; the exception is printed later on the event
       * thread.
       */
      public boolean save() {
         try {
            owner.setDuration(playbackField.getFloat());
         } catch (final Exception e) {
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  e.printStackTrace();
               }
            });
         }
         return true;
      }
   }

   /**
    * Adds nothing on Linux. A separator precedes the items when the menu already has entries; the
    * items and their listeners are created only on the first call and reused on later calls.
    */
   public void updateObjectMenu (JMenu objectMenu) {
      if (OSTricks.usingLinux) {
         return;
      }
      if (objectMenu.getItemCount() > 0) {
         objectMenu.addSeparator();
      }
      if (durationItem == null) {
         durationItem = new JMenuItem(Strings.Get("AUDIO_DURATION_MENU_ITEM"));
         loopingMenu = new JMenu(Strings.Get("AUDIO_LOOPING_MENU"));
         restoreItem = new JMenuItem(Strings.Get("AUDIO_RESTORE_MENU_ITEM"));
         loopingItem = new JRadioButtonMenuItem(Strings.Get("AUDIO_LOOPING_MENU_ITEM"));
         stretchItem = new JRadioButtonMenuItem(Strings.Get("AUDIO_STRETCH_MENU_ITEM"));
         loopingMenu.add(loopingItem);
         loopingMenu.add(stretchItem);
         durationItem.addActionListener (new ActionListener() {
            // One MenuPanel is built when this listener is created and reused for every opening of
            // the dialog.
            MenuPanel mp;

            {
               mp = new MenuPanel(FRAudioEntryEditor.this);
            }
            public void actionPerformed (ActionEvent e) {
               mp.load();
               mp.showDialog(frw, Strings.Get("durationDialogName"));
            }
         });
         stretchItem.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent e) {
               setLooping(false);
            }
         });
         loopingItem.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent e) {
               setLooping(true);
            }
         });
         restoreItem.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent e) {
               restore();
            }
         });
         // Registered once, inside the null check, so the menu radio buttons and restore item
         // refresh whenever a ChangeAudioEntryAction is performed.
         frw.getActionManager().addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent e) {
               Object src = e.getSource();
               if (src instanceof ChangeAudioEntryAction) {
                  updateMenuItems();
               }
            }
         });
      }
      updateMenuItems();
      objectMenu.add(durationItem);
      objectMenu.add(loopingMenu);
      objectMenu.add(restoreItem);
   }

   /**
    * Does nothing before the menu items exist; the restore item follows the same rule as the
    * panel's restore button, and is left as it is when there is no entry.
    */
   private void updateMenuItems() {
      if (loopingItem == null) {
         return;
      }
      loopingItem.setSelected(isLooping());
      stretchItem.setSelected(!isLooping());
      AudioEntry e = getAudioEntry();
      if (e != null) {
         restoreItem.setEnabled(e.getFile() != e.getOriginalFile() || e.getDuration() != e.getNaturalDuration());
      }
   }
}
