/*
 * Reads an animated GIF into the frames of the member in two passes over the reader's images. The
 * first pass sizes one shared canvas to fit every frame at its offset. The second pass draws each
 * frame onto that canvas and keeps a snapshot of it, then clears the frame's area when its
 * disposal method asks for that. Delays become milliseconds, and the snapshots and delays go to
 * setFrames of VisualAnimationMember.
 */
package com.t4l.visual.animation;

import com.t4l.awt.Repaintable;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;

import java.awt.Graphics2D;
import java.awt.AlphaComposite;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * An animated GIF placed on a page. The frames are read with the JDK's GIF reader, each
 * drawn over the previous ones at its offset, with the delay the file gives it.
 */
public class VisualGIFAnimationMember extends VisualAnimationMember {

	static final long serialVersionUID = -1286455713620366012L;

	protected VisualGIFAnimationMember() {
		super();
	}

	/**
	 * Sets the fields the superclass's file constructor sets, so readFrames here is the GIF reader
	 * below.
	 */
	public VisualGIFAnimationMember(File file, Repaintable r, FeedbackMonitor pm) throws IOException {
		super();
		this.sourceFile = file;
		this.repaintable = r;
		readFrames(file, pm);
		setName(file.getName());
	}

	protected void readFrames(File file, FeedbackMonitor pm) throws IOException {
		ImageInputStream in = ImageIO.createImageInputStream(file);
		if(in == null) throw new IOException("The file \"" + file.getName() + "\" could not be opened.");
		ImageReader reader = null;
		try {
			Iterator readers = ImageIO.getImageReadersByFormatName("gif");
			if(!readers.hasNext()) throw new IOException("No GIF reader is available.");
			reader = (ImageReader)readers.next();
			reader.setInput(in);
			// Passing true makes the reader scan the whole stream, so the count is exact before
			// either loop runs.
			int count = reader.getNumImages(true);
			int width = 0, height = 0;
			// Canvas size is the largest offset plus size over all frames: a 40 px frame at x 10
			// and a 60 px frame at x 0 give width max(50, 60) = 60.
			for(int i = 0; i < count; i++) {
				int[] bounds = getFrameInfo(reader.getImageMetadata(i));
				width = Math.max(width, reader.getWidth(i) + bounds[0]);
				height = Math.max(height, reader.getHeight(i) + bounds[1]);
			}
			Vector images = new Vector();
			Vector durations = new Vector();
			BufferedImage canvas = null;
			for(int i = 0; i < count; i++) {
				if(pm != null && pm.isCancelled()) throw new com.t4l.UserCancelledException();
				BufferedImage frame = reader.read(i);
				int[] info = getFrameInfo(reader.getImageMetadata(i));
				// One canvas is kept for all frames, so later frames are drawn over earlier ones.
				if(canvas == null) {
					canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				}
				Graphics2D g = canvas.createGraphics();
				g.drawImage(frame, info[0], info[1], null);
				g.dispose();
				// The snapshot is needed because the canvas keeps changing with the next frames.
				BufferedImage copy = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
				g = copy.createGraphics();
				g.drawImage(canvas, 0, 0, null);
				g.dispose();
				images.add(copy);
				// Delays are in hundredths of a second: 5 gives 50 ms, and 0 or a missing delay
				// gives 100 ms.
				durations.add(new Integer(info[2] <= 0 ? 100 : info[2] * 10));
				// Disposal 2 clears only after the snapshot, so this frame still shows and the
				// next one starts from transparency in that area.
				if(info[3] == 2) {
					g = canvas.createGraphics();
					g.setComposite(AlphaComposite.Clear);
					g.fillRect(info[0], info[1], frame.getWidth(), frame.getHeight());
					g.dispose();
				}
			}
			setFrames(images, durations);
		} finally {
			// Runs on cancellation and on errors too, so the reader and stream are always
			// released.
			if(reader != null) reader.dispose();
			in.close();
		}
	}

	/** Returns the x and y offset, the delay (in 1/100 s) and the disposal method of a frame. */
	private static int[] getFrameInfo(IIOMetadata metadata) {
		int[] info = new int[4];
		// A missing node or attribute throws, and the caught exception leaves the remaining
		// entries at 0 (no offset, a 100 ms delay, no clearing).
		try {
			Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
			for(Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if(n.getNodeName().equals("ImageDescriptor")) {
					info[0] = Integer.parseInt(n.getAttributes().getNamedItem("imageLeftPosition").getNodeValue());
					info[1] = Integer.parseInt(n.getAttributes().getNamedItem("imageTopPosition").getNodeValue());
				} else if(n.getNodeName().equals("GraphicControlExtension")) {
					info[2] = Integer.parseInt(n.getAttributes().getNamedItem("delayTime").getNodeValue());
					String d = n.getAttributes().getNamedItem("disposalMethod").getNodeValue();
					if("restoreToBackgroundColor".equals(d)) info[3] = 2;
				}
			}
		} catch (RuntimeException e) {
		}
		return info;
	}

	/**
	 * Uses the no-argument constructor, so the file is not read again; assign copies the values
	 * and the source file.
	 */
	public DocumentNode cloneNode() {
		VisualGIFAnimationMember m = new VisualGIFAnimationMember();
		m.assign(this);
		return m;
	}
}
