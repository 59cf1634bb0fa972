package com.t4l.visual.animation;

import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieUtilities;
import com.t4l.awt.Repaintable;
import com.t4l.gif.Gif;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A movie (or animated GIF) placed on a page. The frames are read from the file when the
 * member is made; the file itself is saved with the document (the value "animation" names
 * it among the resources) so the member can be read again.
 */
public class VisualAnimationMember extends VisualAnimation {

	static final long serialVersionUID = 8153097738227744412L;

	public static final String ANIMATION_KEY = "animation";

	/** The file the frames were read from. */
	protected transient File sourceFile;
	protected transient Repaintable repaintable;

	protected VisualAnimationMember() {
		super();
	}

	protected VisualAnimationMember(File file, Repaintable r, FeedbackMonitor pm) throws IOException {
		super();
		this.sourceFile = file;
		this.repaintable = r;
		readFrames(file, pm);
		setName(file.getName());
	}

	/** Reads the frames of the file into this member. */
	protected void readFrames(File file, FeedbackMonitor pm) throws IOException {
		FrameImporter importer = MovieUtilities.getFrameImporter(file);
		if(importer == null) throw new IOException("The movie \"" + file.getName() + "\" could not be read.");
		try {
			Vector images = new Vector();
			Vector durations = new Vector();
			int timeScale = Math.max(1, importer.getTimeScale());
			int count = importer.getEstimatedFrameCount();
			if(pm != null) {
				pm.setMaximum(Math.max(1, count));
				pm.setIndeterminate(count <= 0);
			}
			BufferedImage bi = null;
			for(int i = 0; count <= 0 || i < count; i++) {
				if(pm != null && pm.isCancelled()) throw new com.t4l.UserCancelledException();
				if(bi == null) {
					bi = importer.getFrame(i);
					if(bi == null) break;
				} else if(!importer.getFrame(i, bi)) {
					break;
				}
				BufferedImage copy = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
				java.awt.Graphics2D g = copy.createGraphics();
				g.drawImage(bi, 0, 0, null);
				g.dispose();
				images.add(copy);
				durations.add(new Integer(importer.getFrameLength(i) * 1000 / timeScale));
				if(pm != null) pm.setProgress(i);
			}
			setFrames(images, durations);
		} finally {
			importer.dispose();
		}
	}

	protected void setFrames(Vector images, Vector durations) {
		BufferedImage[] f = (BufferedImage[])images.toArray(new BufferedImage[images.size()]);
		int[] d = new int[durations.size()];
		for(int a = 0; a < d.length; a++) d[a] = Math.max(1, ((Integer)durations.get(a)).intValue());
		setFrames(f, d);
	}

	/** Returns true if the file is a movie or an animated GIF this class can read. */
	public static boolean supportsFile(File file) {
		if(file == null || file.isDirectory()) return false;
		try {
			if(Gif.isAnimatedGif(file)) return true;
		} catch (RuntimeException e) {
		}
		return supportsReadingFileType(MiscIO.getSuffix(file.getName()));
	}

	/** Returns true if the file type (its suffix) is a movie type this class can read. */
	public static boolean supportsReadingFileType(String type) {
		if(type == null) return false;
		return MovieUtilities.supportsReadingFileType(type);
	}

	/** Makes a member that plays the file, or returns null if the file is no animation. */
	public static VisualMember createMember(File file, Repaintable r, FeedbackMonitor pm) throws IOException {
		if(Gif.isAnimatedGif(file)) return new VisualGIFAnimationMember(file, r, pm);
		if(!supportsFile(file)) return null;
		return new VisualAnimationMember(file, r, pm);
	}

	/** Downloads the file of the URL and makes a member that plays it. */
	public static VisualMember createMember(AuthenticatingURL url, Repaintable r, FeedbackMonitor pm) throws IOException {
		File file = MiscFile.getFile(url);
		if(file == null || !file.exists()) {
			String name = url.getFile();
			name = name.substring(name.lastIndexOf('/') + 1);
			file = File.createTempFile("animation", "." + MiscIO.getSuffix(name));
			file.deleteOnExit();
			InputStream in = url.openStream();
			try {
				copy(in, file);
			} finally {
				in.close();
			}
		}
		return createMember(file, r, pm);
	}

	private static void copy(InputStream in, File dest) throws IOException {
		OutputStream out = new java.io.FileOutputStream(dest);
		try {
			byte[] b = new byte[8192];
			int k;
			while((k = in.read(b)) != -1) out.write(b, 0, k);
		} finally {
			out.close();
		}
	}

	/** Reads a member from the XML of a document: the file among the resources, then the values. */
	public static VisualMember read(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		VisualAnimationMember holder = new VisualAnimationMember();
		holder.loadKeys(tag, resources);
		Object obj = holder.getValue(ANIMATION_KEY);
		if(obj instanceof String && resources != null && resources.get(obj) != null) obj = resources.get(obj);
		File file = null;
		if(obj instanceof File) file = (File)obj;
		else if(obj instanceof URL) file = MiscFile.getFile((URL)obj);
		else if(obj instanceof AuthenticatingURL) file = MiscFile.getFile((AuthenticatingURL)obj);
		else if(obj instanceof String) file = new File((String)obj);
		VisualAnimationMember m = holder;
		if(file != null && file.exists()) {
			holder.sourceFile = file;
			try {
				VisualMember made = createMember(file, null, pm);
				if(made instanceof VisualAnimationMember) {
					m = (VisualAnimationMember)made;
					long id = holder.getID();
					m.assignValues(holder);
					m.requestID(id);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return m;
	}

	public String getXMLObjectType() {
		return "animation";
	}

	/** Saves the file of the animation as a resource, named in the value "animation". */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		if(sourceFile != null && sourceFile.exists()) {
			final File f = sourceFile;
			ResourceWriter writer = new ResourceWriter() {
				public boolean isComparable() {
					return true;
				}
				public void outputResource(OutputStream stream) throws IOException {
					InputStream in = new FileInputStream(f);
					try {
						byte[] b = new byte[8192];
						int k;
						while((k = in.read(b)) != -1) stream.write(b, 0, k);
					} finally {
						in.close();
					}
				}
			};
			setValue(ANIMATION_KEY, rm.addUniqueResource(f.getName(), writer), true);
		}
		super.outputXML(out, offset, rm);
	}

	public void assign(Object obj) {
		super.assign(obj);
		if(obj instanceof VisualAnimationMember) {
			sourceFile = ((VisualAnimationMember)obj).sourceFile;
			repaintable = ((VisualAnimationMember)obj).repaintable;
		}
	}

	public DocumentNode cloneNode() {
		VisualAnimationMember m = new VisualAnimationMember();
		m.assign(this);
		return m;
	}
}
