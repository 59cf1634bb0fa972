package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import javax.swing.JFrame;

/**
 * The recording dialog for QuickTime: the same dialog as SimpleJavaAudioCaptureDialog, recording
 * through QuickTime's sequence grabber (QTAudioRecorder) instead of Java Sound.
 */
public class QTAudioCaptureDialog extends SimpleJavaAudioCaptureDialog {

	public QTAudioCaptureDialog(JFrame host) throws Exception {
		super(host);
		recorder = new QTAudioRecorder();
		try {
			((QTAudioRecorder) recorder).initRecorder();
			recordButton.setEnabled(true);
			saveButton.setEnabled(true);
			text.setText(Strings.Get("QTAudioToolkit.InstructionalMessage"));
		} catch (Exception e) {
			ErrorManager.println(e);
			text.setText(Strings.Get("QTAudioToolkit.NoInputMessage"));
			recordButton.setEnabled(false);
			saveButton.setEnabled(false);
		}
		pack();
	}
}
