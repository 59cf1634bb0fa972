/*
 * Stand-in for com.t4l.util.jni.LinuxJNI, a native binding to a Linux webcam library that these
 * machines lack. It is a camera: one device is listed and opens, and each frame read waits for the
 * camera's frame time and fills the buffer (320 x 240, 3 bytes a pixel in red, green, blue order)
 * with a generated picture that changes from frame to frame.
 */
package com.t4l.util.jni;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class LinuxJNI {
	static final int WIDTH = 320;
	static final int HEIGHT = 240;
	/** The stand-in camera's frame rate. */
	static final int FRAMES_PER_SECOND = 15;
	static final String CAMERA_NAME = "Stand-in camera";
	static final int SLOTS = 10;

	private static int openCamera = -1;
	private static long frameNumber = 0;
	private static long lastFrameTime = 0;
	private static BufferedImage image;

	private LinuxJNI() {
	}

	/** The names of the ten camera slots; unused slots are empty strings. */
	public static synchronized String[] getWebcamList() {
		String[] list = new String[SLOTS];
		for (int i = 0; i < SLOTS; i++)
			list[i] = "";
		list[0] = CAMERA_NAME;
		return list;
	}

	/** @return 0 if the camera in that slot opened, -1 if there is none. */
	public static synchronized int openWebcam(int index) {
		if (index != 0)
			return -1;
		openCamera = index;
		return 0;
	}

	public static synchronized void closeWebcam() {
		openCamera = -1;
	}

	/**
	 * Waits for the next frame and writes it into the buffer.
	 *
	 * @return 0 on success, -1 if no camera is open.
	 */
	public static int readWebcamFrame(byte[] buffer) {
		long wait;
		synchronized (LinuxJNI.class) {
			if (openCamera == -1 || buffer == null)
				return -1;
			long frameTime = 1000 / FRAMES_PER_SECOND;
			wait = lastFrameTime + frameTime - System.currentTimeMillis();
		}
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (LinuxJNI.class) {
			if (openCamera == -1)
				return -1;
			lastFrameTime = System.currentTimeMillis();
			paintFrame(frameNumber++);
			byte[] data = (byte[]) image.getRaster().getDataElements(0, 0, WIDTH, HEIGHT, null);
			System.arraycopy(data, 0, buffer, 0, Math.min(data.length, buffer.length));
			return 0;
		}
	}

	/** A sky-coloured gradient, a ball that circles and a frame counter. */
	private static void paintFrame(long n) {
		if (image == null)
			image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float hue = (n % 300) / 300f;
		g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.35f, 1f), 0, HEIGHT, Color.getHSBColor(hue + 0.3f, 0.5f, 0.6f)));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		double angle = n * 2 * Math.PI / (FRAMES_PER_SECOND * 4);
		int x = (int) (WIDTH / 2 + 90 * Math.cos(angle));
		int y = (int) (HEIGHT / 2 + 70 * Math.sin(angle));
		g.setColor(Color.orange);
		g.fillOval(x - 22, y - 22, 44, 44);
		g.setColor(Color.darkGray);
		g.setStroke(new BasicStroke(2));
		g.drawOval(x - 22, y - 22, 44, 44);
		g.setFont(new Font("SansSerif", Font.BOLD, 16));
		g.setColor(Color.black);
		g.drawString(CAMERA_NAME + "  #" + n, 10, HEIGHT - 12);
		g.dispose();
	}
}
