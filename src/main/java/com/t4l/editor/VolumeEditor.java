/*
 * Reads and changes the volume of selected audio entries. The getter prefers the leading
 * selection, then the first audio entry, and defaults to 1.0f. Both setters apply
 * ChangeAudioEntryAction to every selected audio entry. The keyed setter merges rapid edits by
 * marking the later actions transparent, and the constructor refreshes the panel after each such
 * action.
 */
package com.t4l.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class VolumeEditor extends Editor {

	ApplicationFrame frame;

	public VolumeEditor(ApplicationFrame applicationFrame) {
		super(applicationFrame.getSelectionModel());
		frame = applicationFrame;
    frame.getDocumentManager().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src instanceof ChangeAudioEntryAction) {
          updatePanel();
        }
      }
    });
	}

	public boolean shouldShow() {
    return acceptsAllInSelection(false);
  }

  public boolean acceptsObject(DocumentNode obj) {
    return obj instanceof AudioEntry;
  }
  
  public AudioEntry getAudioEntry() {
    Object obj = getSelectionModel().getLeadingSelection();
    if (obj instanceof AudioEntry) {
      return (AudioEntry)obj;
    }
    Object[] selection = getSelectionModel().getSelection();
    for (int i = 0; i < selection.length; i++) {
      if (selection[i] instanceof AudioEntry) {
        return (AudioEntry)selection[i];
      }
    }
    return null;
  }

  public float getVolume() {
    AudioEntry audioEntry = getAudioEntry();
    if (audioEntry == null) {
      return 1.0f;
    }
    return audioEntry.getVolume();
  }

  /**
   * Two passes: the first counts audio entries to size the array, and the second fills it in
   * selection order.
   */
  public AudioEntry[] getAudioEntries()
  {
    Object[] s = selectionModel.getSelection();
    int ctr = 0;
    for (int i = 0; i < s.length; i++)
      if (s[i] instanceof AudioEntry)
        ctr++;
    AudioEntry[] t = new AudioEntry[ctr];
    ctr = 0;
    for (int i = 0; i < s.length; i++)
      if (s[i] instanceof AudioEntry)
      {
        t[ctr++] = (AudioEntry)s[i];
      }
    return t;
  }

  /**
   * Like setVolume(float). Successive changes with the same event key, less than 750 ms apart (a
   * slider being dragged), are undone together.
   */
  public void setVolume(float volume, Object eventKey) {
    DocumentEditor docEditor = frame.getDocumentEditor();
    AudioEntry[] entries = getAudioEntries();
    long now = System.currentTimeMillis();
    try {
      ChangeAudioEntryAction action = new ChangeAudioEntryAction(docEditor, entries, volume);
      // The action is merged only when the key is the very same object as the last call's and
      // under 750 ms have passed. For example, calls at 0, 500 and 1400 ms with one key make only
      // the second transparent, since the third comes 900 ms after the second.
      if (eventKey != null && eventKey == lastVolumeKey && now - lastVolumeChange < 750)
        action.setTransparent(true);
      // These are updated before perform, so an action that then fails still counts as the last
      // change.
      lastVolumeKey = eventKey;
      lastVolumeChange = now;
      docEditor.getActionManager().perform(action);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Timing state used only by the keyed setter; the unkeyed setVolume neither reads nor updates
   * it.
   */
  private Object lastVolumeKey;
  private long lastVolumeChange;

  /**
   * Every call becomes its own undo step, and a missing document editor shows up as a printed
   * exception.
   */
  public void setVolume(float volume) {
    DocumentEditor docEditor = frame.getDocumentEditor();
    AudioEntry[] entries = getAudioEntries();
    try {
      ChangeAudioEntryAction action = new ChangeAudioEntryAction(docEditor, entries, volume);
      docEditor.getActionManager().perform(action);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
