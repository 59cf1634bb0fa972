/*
 * Stands in for a SWF movie on a page: the constructors load the file's bytes and store the
 * movie's frame size, read from the SWF header, as the "bounds" value. Geometry, hit outlines and
 * painting all go through getMovieBounds, which uses the stored rectangle or reads the header
 * again. Moving the member shifts that rectangle itself. On save, outputXML hands the bytes to the
 * resource manager and stores the returned name under "swf", which the XML constructor later looks
 * up in the resources table.
 */
package com.t4l.visual;

import com.t4l.io.MiscFile;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.InflaterInputStream;

/**
 * A Flash movie (SWF file) placed on a page. The program cannot play it: the page shows a
 * framed box of the movie's size with its name; exported HTML can embed the movie. The
 * file is kept with the document (the value "swf" names it among the resources).
 */
public class VisualSWFMember extends VisualMember {

	static final long serialVersionUID = -4775212745389009212L;

	/**
	 * After saving, the value is a resource name; on reading it may be a File, URL or
	 * AuthenticatingURL, either stored directly or found by looking that name up in the resources
	 * table.
	 */
	public static final String SWF_KEY = "swf";
	public static final String BOUNDS_KEY = "bounds";

	/** The bytes of the SWF file. */
	transient byte[] data;

	/**
	 * Leaves data null; cloneNode fills it in through assign.
	 */
	protected VisualSWFMember() {
		super();
	}

	public VisualSWFMember(File file) throws IOException {
		super();
		// readAll closes the file stream once reading ends.
		data = readAll(new FileInputStream(file));
		setName(file.getName());
		setValue(BOUNDS_KEY, readFrameSize(data), true);
	}

	public VisualSWFMember(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super();
		loadKeys(tag, resources);
		Object obj = getValue(SWF_KEY);
		// A string that is not in the resources table stays a string, so no branch below matches
		// and data stays null.
		if(obj instanceof String && resources != null && resources.get(obj) != null) obj = resources.get(obj);
		try {
			if(obj instanceof File) {
				data = readAll(new FileInputStream((File)obj));
			} else if(obj instanceof URL) {
				data = readAll(((URL)obj).openStream());
			} else if(obj instanceof AuthenticatingURL) {
				File f = MiscFile.getFile((AuthenticatingURL)obj);
				if(f != null) data = readAll(new FileInputStream(f));
			}
		} catch (IOException e) {
			// On failure data stays null, and the bounds fall back to the 550×400 default below.
			e.printStackTrace();
		}
		// Bounds saved in the XML win; the header is read only when none were saved.
		if(getValue(BOUNDS_KEY) == null) setValue(BOUNDS_KEY, readFrameSize(data), true);
	}

	/**
	 * Copies the stream in 8 KB chunks until end of input; the finally block closes the stream
	 * even when a read throws.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int k;
			while((k = in.read(b)) != -1) out.write(b, 0, k);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Reads the frame size from the header of a SWF file (in twips, 1/20 pixel). */
	static Rectangle2D readFrameSize(byte[] data) {
		// This default is returned when data is null or too short, when the header cannot be read,
		// or when the frame has no positive width and height.
		Rectangle2D r = new Rectangle2D.Double(0, 0, 550, 400);
		if(data == null || data.length < 9) return r;
		try {
			// The frame rectangle starts after the 8-byte header (3-byte signature, version byte,
			// 4-byte file length).
			InputStream in = new java.io.ByteArrayInputStream(data, 8, data.length - 8);
			// A 'C' signature marks a zlib-compressed body after those 8 bytes, so it is inflated
			// before the rectangle is read.
			if(data[0] == 'C') in = new InflaterInputStream(in);
			DataInputStream d = new DataInputStream(in);
			int first = d.readUnsignedByte();
			// The top 5 bits give the width of each of the four fields; the low 3 bits of the same
			// byte are the first bits of the first field.
			int nbits = first >>> 3;
			long bits = first & 7;
			int available = 3;
			int[] values = new int[4];
			for(int a = 0; a < 4; a++) {
				while(available < nbits) {
					bits = (bits << 8) | d.readUnsignedByte();
					available += 8;
				}
				// Takes the top nbits of the accumulator, then sign-extends them: with nbits 5,
				// 0b11110 (30) has bit 16 set and becomes 30-32 = -2.
				int v = (int)((bits >>> (available - nbits)) & ((1L << nbits) - 1));
				if(nbits > 0 && (v & (1 << (nbits - 1))) != 0) v -= (1 << nbits);
				values[a] = v;
				available -= nbits;
				// Drops the bits just used, so the accumulator never holds more than nbits+7 bits.
				bits &= (1L << available) - 1;
			}
			// The values are Xmin, Xmax, Ymin, Ymax in twips: Xmin 0 and Xmax 11000 give 550
			// pixels.
			double w = (values[1] - values[0]) / 20.0;
			double h = (values[3] - values[2]) / 20.0;
			if(w > 0 && h > 0) r.setFrame(0, 0, w, h);
		} catch (IOException e) {
		}
		return r;
	}

	public String getXMLObjectType() {
		return "swf";
	}

	/**
	 * Returns a copy, because translateMember changes the rectangle it gets.
	 */
	private Rectangle2D getMovieBounds() {
		Object obj = getValue(BOUNDS_KEY);
		if(obj instanceof Rectangle2D) return (Rectangle2D)((Rectangle2D)obj).clone();
		return readFrameSize(data);
	}

	public Rectangle2D getBounds(boolean applyTransform, boolean includeStroke) {
		Rectangle2D r = getMovieBounds();
		if(!applyTransform) return r;
		return getTransform().createTransformedShape(r).getBounds2D();
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return new GeneralPath(getMovieBounds());
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if(dest == null) dest = new GeneralPath();
		else dest.reset();
		dest.append(getMovieBounds(), false);
		return dest;
	}

	/**
	 * Moves the bounds rectangle itself rather than the transform: (0,0,550,400) moved by dx 10
	 * becomes (10,0,550,400).
	 */
	public void translateMember(double dx, double dy) {
		Rectangle2D r = getMovieBounds();
		r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		setValue(BOUNDS_KEY, r);
	}

	public void paintMember(float tick, Graphics2D g, boolean destOver) {
		Rectangle2D r = getMovieBounds();
		// Works on a copy of the graphics so the colour, stroke and clip set here do not reach
		// later painting.
		g = (Graphics2D)g.create();
		g.setColor(new Color(235, 235, 235));
		g.fill(r);
		g.setColor(Color.gray);
		g.setStroke(new BasicStroke(1));
		g.draw(r);
		String name = getName();
		if(name != null) {
			g.setFont(new Font("SansSerif", Font.PLAIN, 12));
			// Clipping keeps a long name inside the box.
			g.clip(r);
			g.drawString(name, (float)r.getX() + 6, (float)r.getY() + 18);
		}
		g.dispose();
	}

	public void flipHorizontal(Rectangle2D r) {
		if(r == null) r = getBounds(true, true);
		AffineTransform t = new AffineTransform();
		// Mirrors across the vertical centre of r, so x becomes 2·r.x + r.width − x: with r.x 10
		// and width 100, x 10 maps to 110.
		t.translate(r.getX() + r.getWidth(), 0);
		t.scale(-1, 1);
		t.translate(-r.getX(), 0);
		transform(t);
	}

	public void flipVertical(Rectangle2D r) {
		if(r == null) r = getBounds(true, true);
		AffineTransform t = new AffineTransform();
		t.translate(0, r.getY() + r.getHeight());
		t.scale(1, -1);
		t.translate(0, -r.getY());
		transform(t);
	}

	/**
	 * The resource is added before the superclass writes the values, so the saved "swf" value is
	 * the name the resource manager returns.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		if(data != null) {
			final byte[] bytes = data;
			ResourceWriter writer = new ResourceWriter() {
				public boolean isComparable() {
					return true;
				}
				public void outputResource(OutputStream stream) throws IOException {
					stream.write(bytes);
				}
			};
			setValue(SWF_KEY, rm.addUniqueResource("movie.swf", writer), true);
		}
		super.outputXML(out, offset, rm);
	}

	public void assign(Object obj) {
		if(!(obj instanceof VisualSWFMember))
			throw new IllegalArgumentException("VisualSWFMember.assign() expected a VisualSWFMember, not a " + (obj == null ? "null" : obj.getClass().getName()) + ".");
		// A locked member silently ignores assign.
		if(isLocked()) return;
		assignMember((VisualSWFMember)obj, false);
		// Both members then hold the same byte array.
		data = ((VisualSWFMember)obj).data;
	}

	public DocumentNode cloneNode() {
		VisualSWFMember m = new VisualSWFMember();
		m.assign(this);
		return m;
	}
}
