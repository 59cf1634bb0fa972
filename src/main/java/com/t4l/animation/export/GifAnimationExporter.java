package com.t4l.animation.export;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFrame;

/**
 * Writes an animation as an animated GIF that loops forever. Each frame is painted on white,
 * reduced to the GIF's 256 colors, and shown for its own length (GIF times are counted in
 * hundredths of a second). Consecutive frames that look the same are written once, for their
 * added length. GIFs have no sound, so the audio of the animation is left out.
 */
public class GifAnimationExporter implements AnimationExporter {
	public static final String[] TYPES = { "GIF" };

	/** The largest width or height offered for a GIF. */
	public static final int MAX_SIDE = 1600;

	/** The largest number of pixels in one frame offered for a GIF (1600 x 1200). */
	public static final int MAX_AREA = 1600 * 1200;

	private static final String METADATA_FORMAT = "javax_imageio_gif_image_1.0";

	/**
	 * Whether an animation can be written as a GIF at the given size: GIF frames this large make
	 * files too big to be useful.
	 */
	public static boolean canExport(Animation animation, int width, int height) {
		if (animation == null)
			return false;
		if (width <= 0 || height <= 0)
			return false;
		if (width > MAX_SIDE || height > MAX_SIDE)
			return false;
		if (((long) width) * height > MAX_AREA)
			return false;
		return animation.getFrameCount() > 0;
	}

	public String[] getMovieTypes() {
		return TYPES;
	}

	/** A GIF has no settings to change. */
	public boolean isMovieTypeEditable(String movieType) {
		return false;
	}

	/** There is nothing to edit: returns false without showing anything. */
	public boolean editMovieType(String movieType, JFrame parent, Animation animation,
			PreferenceManager prefs) {
		return false;
	}

	public Object[] getMovieTypeDescription(String movieType, PreferenceManager prefs) {
		return new Object[] { text("GIFImageDescription", "256 colors, looping"),
				text("GIFAudioDescription", "No audio"), null };
	}

	private static String text(String key, String defaultText) {
		String s = Strings.Get(key);
		if (s == null)
			return defaultText;
		return s;
	}

	/**
	 * Writes the GIF.
	 * 
	 * @param settings ignored: a GIF has only one form.
	 * @return the file written.
	 */
	public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor,
			File dest, PreferenceManager prefs) {
		if (dest == null)
			throw new UserCancelledException();
		try {
			write(animation, dest, monitor);
		} catch (IOException e) {
			RuntimeException e2 = new RuntimeException("The file \"" + dest.getName()
					+ "\" could not be written.");
			e2.initCause(e);
			throw e2;
		}
		return dest;
	}

	/**
	 * Writes the animation as an animated GIF in the file.
	 * 
	 * @param monitor shows the progress and lets the user cancel (may be null).
	 * @throws UserCancelledException if the monitor was cancelled; the file is then deleted.
	 */
	public static void write(Animation animation, File dest, FeedbackMonitor monitor)
			throws IOException {
		int width = Math.max(1, animation.getWidth());
		int height = Math.max(1, animation.getHeight());
		int frameCount = animation.getFrameCount();

		Iterator writers = ImageIO.getImageWritersByFormatName("gif");
		if (!writers.hasNext())
			throw new IOException("No GIF writer is available.");
		ImageWriter writer = (ImageWriter) writers.next();

		if (dest.exists())
			dest.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(dest);
		if (out == null)
			throw new IOException("The file \"" + dest + "\" could not be opened.");
		boolean finished = false;
		try {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);

			if (monitor != null) {
				monitor.setIndeterminate(false);
				monitor.setMaximum(frameCount);
			}

			BufferedImage pending = null;
			int[] pendingPixels = null;
			long pendingStart = 0; // in milliseconds
			long time = 0; // end of the frames painted so far, in milliseconds
			boolean first = true;
			for (int a = 0; a < frameCount; a++) {
				if (monitor != null) {
					if (monitor.isCancelled())
						throw new UserCancelledException();
					monitor.setProgress(a);
					monitor.setNote(Strings.Get("WritingFrame", a + 1));
				}
				BufferedImage frame = paintFrame(animation, a, width, height);
				int[] pixels = frame.getRGB(0, 0, width, height, null, 0, width);
				long length = Math.max(0, animation.getFrameLength(a, 1000));

				if (pending != null && Arrays.equals(pixels, pendingPixels)) {
					// the same picture again: the pending frame lasts longer
					time += length;
					continue;
				}
				if (pending != null) {
					writeFrame(writer, pending, getDelay(pendingStart, time), first);
					first = false;
				}
				pending = frame;
				pendingPixels = pixels;
				pendingStart = time;
				time += length;
			}
			if (pending == null) {
				// an animation without frames still gives a (blank) picture
				pending = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = pending.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, width, height);
				g.dispose();
			}
			writeFrame(writer, pending, getDelay(pendingStart, time), first);

			writer.endWriteSequence();
			if (monitor != null)
				monitor.setProgress(frameCount);
			finished = true;
		} finally {
			writer.dispose();
			out.close();
			if (!finished)
				dest.delete();
		}
	}

	/**
	 * The GIF delay (hundredths of a second) of a frame from start to end (milliseconds). Times
	 * are rounded at both ends so that rounding errors do not add up over many frames. A GIF frame
	 * shows for at least 2/100 s.
	 */
	static int getDelay(long start, long end) {
		long d = Math.round(end / 10.0) - Math.round(start / 10.0);
		if (d < 2)
			d = 2;
		if (d > 65535)
			d = 65535;
		return (int) d;
	}

	/** Paints one frame on white. */
	static BufferedImage paintFrame(Animation animation, int frame, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.clipRect(0, 0, width, height);
		animation.paint(g, frame);
		g.dispose();
		return image;
	}

	private static void writeFrame(ImageWriter writer, BufferedImage image, int delay,
			boolean first) throws IOException {
		ImageWriteParam param = writer.getDefaultWriteParam();
		ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(image);
		IIOMetadata metadata = writer.getDefaultImageMetadata(type, param);
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(METADATA_FORMAT);

		IIOMetadataNode gce = getChild(root, "GraphicControlExtension");
		gce.setAttribute("disposalMethod", "none");
		gce.setAttribute("userInputFlag", "FALSE");
		gce.setAttribute("transparentColorFlag", "FALSE");
		gce.setAttribute("delayTime", Integer.toString(delay));
		gce.setAttribute("transparentColorIndex", "0");

		if (first) {
			// the NETSCAPE2.0 block makes the animation loop forever (0 repetitions = endless)
			IIOMetadataNode extensions = getChild(root, "ApplicationExtensions");
			IIOMetadataNode netscape = new IIOMetadataNode("ApplicationExtension");
			netscape.setAttribute("applicationID", "NETSCAPE");
			netscape.setAttribute("authenticationCode", "2.0");
			netscape.setUserObject(new byte[] { 1, 0, 0 });
			extensions.appendChild(netscape);
		}
		metadata.setFromTree(METADATA_FORMAT, root);
		writer.writeToSequence(new IIOImage(image, null, metadata), param);
	}

	private static IIOMetadataNode getChild(IIOMetadataNode root, String name) {
		for (int a = 0; a < root.getLength(); a++) {
			if (root.item(a).getNodeName().equalsIgnoreCase(name))
				return (IIOMetadataNode) root.item(a);
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}
}
