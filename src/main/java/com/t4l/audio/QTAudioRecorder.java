/*
 * Records audio from a capture device into a temporary .mov file through a QuickTime
 * SequenceGrabber. The outer class tracks the output file and the recording flag. The inner
 * QTRecorder owns the grabber, its sound channel and a polling thread. startRecording lazily
 * builds the recorder, which deletes the previous file, creates a fresh temp file, starts capture
 * and starts the thread that keeps calling idle(). stopRecording ends that thread before stopping
 * and releasing the grabber, and getAudioEntry then wraps whatever file was written.
 */
package com.t4l.audio;

import com.t4l.UserFriendlyException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.qt.MiscQT;
import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

/**
 * controls the recording of audio.
 */
public class QTAudioRecorder implements AudioRecorder {
	/**
	 * Output file shared by both classes; the inner startRecording nulls it so getQTFile makes a
	 * new temp file for each recording.
	 */
	File file;
	QTRecorder recorder;
	boolean recordingMode = false;
	
protected QTFile getQTFile() throws QTException, IOException {
	if (file == null){
		file = FileManager.createTempFile(-1, null, "capture", ".mov", true);
	}

	return MiscQT.getQTFile(file, true);
}

public boolean isRecording() {
	return recordingMode;
}

/**
 * The flag is cleared first, so isRecording reports false even if stopping fails; any failure is
 * only logged and the recorder dropped, so the next start builds a new one.
 */
public void stopRecording() throws QTException, IOException{
	recordingMode = false;
	try {
		if (recorder != null) {
			recorder.stopRecording();
			recorder = null;
		}
	} catch (Exception e) {
		recorder = null;
		System.err.println("QTAudioRecorder.stopRecording: " + e);
	}
	QTUtils.reclaimMemory();
	return;
}

public void initRecorder() throws QTException{
	try {
		recorder = new QTRecorder();
	} catch (QTException e) {
		// A QuickTime error with this code is logged and turned into a localized user-facing
		// message; every other code propagates unchanged.
		if (e.errorCode() == -9405) {
			ErrorManager.println(e);
			throw new UserFriendlyException(Strings.Get("UnableToRecord"));
		} else {
			throw e;
		}
	}
}
public void startRecording() throws QTException, IOException{
	if (file != null) file.delete();
	if (recorder == null) initRecorder();
	if (recorder != null) recorder.startRecording();
	recordingMode = true;
}
	
/**
 * Returns the entry that we have just recorded, or null if there isn't one. 
 */
public AudioEntry getAudioEntry() throws UnsupportedOperationException, UnsupportedEncodingException{
	// Returns null when nothing was recorded; if the entry cannot be built the file is deleted, so
	// later calls also return null.
	if (file == null || !file.exists()) return null;
	AudioEntry ae = null;
	try {
		ae = new AudioEntry(0.0, file, Strings.Get("RecordedAudio"));
	} catch (Exception e) {
		file.delete();
		ae = null;
	}
	return ae;
}

class QTRecorder{
	SequenceGrabber mGrabber;
	private SGSoundChannel mAudio;
    private Thread t;
	
public QTRecorder() throws QTException{
    createSGObject();
}

/**
 * Volatile because the caller's thread sets it in stopRecording while the polling thread reads it.
 */
volatile boolean tStop = false;

public void startRecording() throws QTException, IOException{
	if (file != null) file.delete();
	file = null;
    QTFile f = getQTFile();
	if (mAudio == null) {
		createSGObject();
	}
	System.out.println(mAudio.getUsage()+"--"+mAudio.getRecordChunkSize());
	mGrabber.setDataOutput (f, 521);
	mGrabber.prepare(false,true);
	mGrabber.startRecord();
    // The thread starts only after startRecord and calls mGrabber.idle() every 20 ms until tStop
    // is set.
    t.start();
}

public void stopRecording() throws QTException{
	tStop = true;
	try {
		// Joining first ensures idle() is no longer running when the grabber is stopped, its
		// channel disposed and the grabber released.
		t.join();
	} catch (InterruptedException e) {
		Thread.currentThread().interrupt();
	}
	if (mGrabber != null){
		if (mGrabber.isRecordMode()){
			mGrabber.stop();
		}
		if (mAudio != null) {
			mGrabber.disposeChannel(mAudio);
			mAudio = null;
			mGrabber.release();
		}
	}
	mGrabber = null;
}

/**
 * Builds a grabber, a sound channel on it and a new, unstarted polling thread; the loop ends on
 * tStop or on any exception, which is reported once.
 */
void createSGObject() throws QTException {
    mGrabber = new SequenceGrabber();
    mAudio = new SGSoundChannel(mGrabber);
    mAudio.setUsage(1);
    t = new Thread() {
            public void run() {
				try {					
					while (true) {
						mGrabber.idle();
						Thread.sleep(20);
		                if (tStop) break;
					}
				}
				catch (Exception e) {
					ErrorManager.printOnce(e); 
				}
            }
    };
}

public void changeSettings() throws QTException{
	if (mAudio == null) {
		createSGObject();
	}
	// The settings dialog is shown only while not recording.
	if (!recordingMode) mAudio.settingsDialog();
}
}

}
