/*
 * Stand-in for com.t4l.util.jni.WinJNI, a native binding to Windows (webcam capture, iPod
 * conversion) that these machines lack. It answers as a Windows machine without a camera or
 * converter: the camera never opens and nothing is converted.
 */
package com.t4l.util.jni;

public class WinJNI {
	private WinJNI() {
	}

	/** @return -1: no camera could be opened. */
	public static int openWebcam() {
		return -1;
	}

	public static void closeWebcam() {
	}

	/** @return -1: no frame could be read. */
	public static int readWebcamFrame(byte[] buffer) {
		return -1;
	}

	/** The frame size the capture code allocates for. */
	public static int getImageWidth() {
		return 320;
	}

	public static int getImageHeight() {
		return 240;
	}

	/** There is no video source dialog to show. */
	public static void showVideoSourceDialog() {
	}

	/** @return false: there is no converter here. */
	public static boolean convertForIPod(String sourcePath, String destPath) {
		return false;
	}
}
