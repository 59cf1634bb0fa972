/*
 * Reads and writes animated GIFs through the Image I/O GIF plugin and its native metadata trees.
 * isAnimatedGif and read find a reader whose format name is gif through getReader, and release
 * reader and stream through close in finally blocks. read draws each frame onto one shared ARGB
 * canvas sized from the logical screen, applies each frame's disposal method, and turns delays
 * from hundredths of a second into milliseconds. write does the reverse, setting per-frame graphic
 * control data and a NETSCAPE loop block on the first frame. find, attribute and intAttribute read
 * the trees with fallbacks for missing nodes or values.
 */
package com.t4l.gif;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Animated GIF files: telling them apart from still GIFs, reading their frames
 * as whole pictures with their delays, and writing frames as an animated GIF.
 */
public class Gif {
	/**
	 * Native metadata format of the plugin for each image: its descriptor, graphic control and
	 * application extensions.
	 */
	static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";

	/**
	 * Native metadata format of the plugin for the whole stream, which holds the logical screen
	 * descriptor.
	 */
	static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";

	/**
	 * The frames of an animated GIF.
	 */
	public static class Animation {
		/**
		 * Each frame as the whole picture seen at that moment (ARGB).
		 */
		public BufferedImage[] frames;

		/**
		 * How long each frame shows, in milliseconds.
		 */
		public int[] delays;

		/**
		 * How often the animation plays: 0 for ever, 1 for once.
		 */
		public int loopCount = 1;
	}

	/**
	 * True when the file is a GIF image with more than one frame. A file that
	 * cannot be read gives false.
	 */
	public static boolean isAnimatedGif(File file) {
		if (file == null || !file.isFile())
			return false;
		ImageInputStream in = null;
		ImageReader reader = null;
		try {
			in = ImageIO.createImageInputStream(file);
			// createImageInputStream gives null when no stream provider fits the file.
			if (in == null)
				return false;
			reader = getReader(in);
			if (reader == null)
				return false;
			reader.setInput(in, false);
			// Reading the second frame's size is enough to know it exists,
			// and is quicker than counting every frame.
			try {
				reader.getWidth(1);
				return true;
			} catch (IndexOutOfBoundsException e) {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			close(reader, in);
		}
	}

	/**
	 * Returns the first reader for the stream whose format name is gif, ignoring case; a reader
	 * whose name lookup throws is skipped, and null means none matched.
	 */
	private static ImageReader getReader(ImageInputStream in) {
		Iterator i = ImageIO.getImageReaders(in);
		while (i.hasNext()) {
			ImageReader r = (ImageReader) i.next();
			try {
				if ("gif".equalsIgnoreCase(r.getFormatName()))
					return r;
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Disposes the reader before closing the stream; either may be null, and a failed close is
	 * swallowed so it cannot replace the caller's result or exception.
	 */
	private static void close(ImageReader reader, ImageInputStream in) {
		if (reader != null)
			reader.dispose();
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads every frame of a GIF file. Each frame is put together the way a
	 * browser shows it: drawn at its place over what the earlier frames left,
	 * as their disposal methods say.
	 */
	public static Animation read(File file) throws IOException {
		ImageInputStream in = ImageIO.createImageInputStream(file);
		if (in == null)
			throw new IOException("The file cannot be read: " + file);
		ImageReader reader = getReader(in);
		// The stream is closed here because the try block whose finally would close it has not
		// been entered yet.
		if (reader == null) {
			in.close();
			throw new IOException("Not a GIF file: " + file);
		}
		try {
			reader.setInput(in, false);
			// Passing true lets the reader scan the whole stream to count frames.
			int count = reader.getNumImages(true);
			int width = 0, height = 0;
			IIOMetadata stream = reader.getStreamMetadata();
			if (stream != null) {
				Node screen = find(stream.getAsTree(STREAM_FORMAT),
						"LogicalScreenDescriptor");
				if (screen != null) {
					width = intAttribute(screen, "logicalScreenWidth", 0);
					height = intAttribute(screen, "logicalScreenHeight", 0);
				}
			}
			// A missing or zero logical screen size falls back to the first frame's size, e.g. a
			// screen of 0 by 0 with a 40 by 30 first frame gives a 40 by 30 canvas.
			if (width <= 0 || height <= 0) {
				width = reader.getWidth(0);
				height = reader.getHeight(0);
			}
			Animation a = new Animation();
			a.frames = new BufferedImage[count];
			a.delays = new int[count];
			// The canvas carries over between frames and starts with all pixels transparent.
			BufferedImage canvas = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_ARGB);
			for (int k = 0; k < count; k++) {
				BufferedImage frame = reader.read(k);
				Node tree = reader.getImageMetadata(k).getAsTree(IMAGE_FORMAT);
				Node descriptor = find(tree, "ImageDescriptor");
				int x = intAttribute(descriptor, "imageLeftPosition", 0);
				int y = intAttribute(descriptor, "imageTopPosition", 0);
				Node control = find(tree, "GraphicControlExtension");
				// Without a graphic control extension a frame has no disposal and a delay of 10
				// hundredths.
				String disposal = "none";
				int delay = 10;
				if (control != null) {
					disposal = attribute(control, "disposalMethod", "none");
					delay = intAttribute(control, "delayTime", 10);
				}
				Node app = find(tree, "ApplicationExtension");
				// The loop count is read only from the first frame's NETSCAPE block, bytes 1 and 2
				// as a little-endian number: {1, 0, 0} gives 0, and {1, 3, 0} gives 3.
				if (k == 0 && app instanceof IIOMetadataNode
						&& "NETSCAPE".equals(attribute(app, "applicationID", ""))) {
					Object data = ((IIOMetadataNode) app).getUserObject();
					if (data instanceof byte[] && ((byte[]) data).length >= 3) {
						byte[] b = (byte[]) data;
						a.loopCount = (b[1] & 0xff) | ((b[2] & 0xff) << 8);
					}
				}
				// The snapshot is taken before this frame is drawn, so restoring returns the
				// canvas to what the earlier frames left.
				BufferedImage previous = null;
				if ("restoreToPrevious".equals(disposal)) {
					previous = copy(canvas);
				}
				Graphics2D g = canvas.createGraphics();
				g.drawImage(frame, x, y, null);
				g.dispose();
				// A copy is stored so that later drawing on the canvas does not change frames
				// already returned.
				a.frames[k] = copy(canvas);
				// browsers show a delay of 0 (or 1) hundredths as 0.1 s
				a.delays[k] = (delay <= 1 ? 10 : delay) * 10;
				// Disposal runs after the frame is captured, so it affects only the next frame;
				// the background case clears the frame's rectangle to transparent instead of
				// painting a colour.
				if ("restoreToBackgroundColor".equals(disposal)) {
					g = canvas.createGraphics();
					g.setComposite(AlphaComposite.Clear);
					g.fillRect(x, y, frame.getWidth(), frame.getHeight());
					g.dispose();
				} else if (previous != null) {
					canvas = previous;
				}
			}
			return a;
		} finally {
			close(reader, in);
		}
	}

	/**
	 * Draws into a new ARGB image of the same size, so the result shares no pixels with the
	 * source.
	 */
	private static BufferedImage copy(BufferedImage bi) {
		BufferedImage c = new BufferedImage(bi.getWidth(), bi.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = c.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return c;
	}

	/**
	 * Writes the frames as an animated GIF.
	 * 
	 * @param delays
	 *            how long each frame shows, in milliseconds.
	 * @param loopCount
	 *            how often the animation plays: 0 for ever.
	 */
	public static void write(BufferedImage[] frames, int[] delays,
			int loopCount, File file) throws IOException {
		Iterator writers = ImageIO.getImageWritersByFormatName("gif");
		if (!writers.hasNext())
			throw new IOException("No GIF writer is available.");
		ImageWriter writer = (ImageWriter) writers.next();
		// The old file is removed so that a longer earlier file leaves no trailing bytes after the
		// new data.
		if (file.exists())
			file.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(file);
		try {
			writer.setOutput(out);
			// Null means the sequence is written without stream metadata of its own.
			writer.prepareWriteSequence(null);
			for (int k = 0; k < frames.length; k++) {
				BufferedImage frame = frames[k];
				ImageWriteParam param = writer.getDefaultWriteParam();
				IIOMetadata meta = writer.getDefaultImageMetadata(
						ImageTypeSpecifier.createFromRenderedImage(frame),
						param);
				IIOMetadataNode root = (IIOMetadataNode) meta
						.getAsTree(IMAGE_FORMAT);
				IIOMetadataNode control = child(root, "GraphicControlExtension");
				// Every frame is marked to clear its area after showing, so the next frame is
				// drawn over transparency rather than over it.
				control.setAttribute("disposalMethod", "restoreToBackgroundColor");
				control.setAttribute("userInputFlag", "FALSE");
				// A missing delays array, or one shorter than the frames, gives 100 ms for the
				// uncovered frames.
				int delay = delays == null || k >= delays.length ? 100
						: delays[k];
				// Milliseconds are rounded to the nearest hundredth with a floor of 1: 100 ms
				// gives 10, 55 gives 6, and 4 gives 1.
				control.setAttribute("delayTime", Integer.toString(Math.max(1,
						(delay + 5) / 10)));
				// Values the default metadata already set are kept; only missing ones are filled
				// in.
				if (!control.hasAttribute("transparentColorFlag"))
					control.setAttribute("transparentColorFlag", "FALSE");
				if (!control.hasAttribute("transparentColorIndex"))
					control.setAttribute("transparentColorIndex", "0");
				// The loop block goes only on the first frame: sub-block id 1, then the count's
				// low and high bytes, so 0 gives {1, 0, 0} and 300 gives {1, 44, 1}; counts above
				// 65535 keep only their low 16 bits.
				if (k == 0) {
					IIOMetadataNode apps = child(root, "ApplicationExtensions");
					IIOMetadataNode app = new IIOMetadataNode(
							"ApplicationExtension");
					app.setAttribute("applicationID", "NETSCAPE");
					app.setAttribute("authenticationCode", "2.0");
					app.setUserObject(new byte[] { 1,
							(byte) (loopCount & 0xff),
							(byte) ((loopCount >> 8) & 0xff) });
					apps.appendChild(app);
				}
				// The edited tree is written back into the metadata before the frame is written,
				// or the changes would not reach the file.
				meta.setFromTree(IMAGE_FORMAT, root);
				writer.writeToSequence(new IIOImage(frame, null, meta), param);
			}
			writer.endWriteSequence();
		} finally {
			// The writer is disposed and the stream closed whether or not writing succeeded.
			writer.dispose();
			out.close();
		}
	}

	/**
	 * Returns the first descendant of root with this name, at any depth, or appends a new empty
	 * child when there is none.
	 */
	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		NodeList list = root.getElementsByTagName(name);
		if (list.getLength() > 0)
			return (IIOMetadataNode) list.item(0);
		IIOMetadataNode n = new IIOMetadataNode(name);
		root.appendChild(n);
		return n;
	}

	/**
	 * Searches depth-first with root itself checked first; a null root gives null.
	 */
	private static Node find(Node root, String name) {
		if (root == null)
			return null;
		if (name.equals(root.getNodeName()))
			return root;
		for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
			Node n = find(c, name);
			if (n != null)
				return n;
		}
		return null;
	}

	/**
	 * A null node, or one without an attribute map or without this attribute, gives the default.
	 */
	private static String attribute(Node n, String name, String defaultValue) {
		if (n == null || n.getAttributes() == null)
			return defaultValue;
		Node a = n.getAttributes().getNamedItem(name);
		return a == null ? defaultValue : a.getNodeValue();
	}

	/**
	 * The default goes in as text so that a missing attribute parses back to it; an unparsable
	 * value also gives the default.
	 */
	private static int intAttribute(Node n, String name, int defaultValue) {
		try {
			return Integer.parseInt(attribute(n, name, Integer
					.toString(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
