/*
 * Stand-in for de.humatic.dsj.DSCapture of DirectShow for Java, a native Windows host that these
 * machines lack. There are no DirectShow devices: queryDevices() lists none (an empty video group
 * and an empty audio group), and opening a capture graph fails with an IllegalStateException.
 */
package de.humatic.dsj;

import java.beans.PropertyChangeListener;

public class DSCapture {

	/** The capture devices: video devices, then audio devices. Here both groups are empty. */
	public static DSFilterInfo[][] queryDevices() {
		return new DSFilterInfo[][] { new DSFilterInfo[0], new DSFilterInfo[0] };
	}

	public DSCapture(int flags, DSFilterInfo video, boolean captureAudioFromVideoDevice, DSFilterInfo audio, PropertyChangeListener listener) {
		throw new IllegalStateException("DirectShow is not available on this machine.");
	}

	public void setCaptureFile(String path, DSFilterInfo videoEncoder, DSFilterInfo audioEncoder, boolean askForSettings) {
		throw new IllegalStateException("DirectShow is not available on this machine.");
	}

	public void record() {
		throw new IllegalStateException("DirectShow is not available on this machine.");
	}

	public void stop() {
	}

	public void dispose() {
	}
}
