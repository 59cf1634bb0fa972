package com.t4l.awt;

import com.t4l.awt.action.SetFillAction;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileListener;
import com.t4l.io.FileMonitor;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalStringComparator;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.MediaServer;
import com.t4l.util.ClasspathUtils;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;
import com.t4l.util.WeakReferenceKey;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Holds the shared list of shape members, built from monitored files, built-in resources and the
 * media server.
 */
public class CoolShapes extends FileMonitor {
	/** The shared instance. */
	public static CoolShapes global = new CoolShapes();

	/**
	 * This Transient is set for all CoolShapes. You may use whatever you want in
	 * your own code, using the same key, without worrying too much about
	 * conflicts.
	 */
	public static final String IS_COOL_SHAPE = "CoolShapes.IsCoolShape";

	public static final String RESCALE_KEY = "Rescale";

	public static final String RESCALE_TO_MAGNIFY = "RescaleToMagnify";

	/**
	 * Colorize this member so it's ready for display. The visual member passed
	 * in is cloned so it doesn't work on the original.
	 * 
	 * @param member
	 *          the visual member to colorize
	 * @param w
	 *          the desired output width
	 * @param h
	 *          the desired output height
	 */
	public static BufferedImage colorize(VisualMember member, int w, int h) {
		return colorize(member, w, h, 0);
	}

	/**
	 * Colorize this member so it's ready for display. The visual member passed
	 * in is cloned so it doesn't work on the original.
	 * 
	 * @param member
	 *          the visual member to colorize
	 * @param w
	 *          the desired output width
	 * @param h
	 *          the desired output height
	 * @param padding
	 *          space taken from the output size when scaling the member.
	 */
	public static BufferedImage colorize(VisualMember member, int w, int h,
			int padding) {
		VisualMember m = (VisualMember) member.cloneNode();

		// The shadow is 2 output pixels and is divided by the scale r to get member units.
		// Example: w = h = 64, no padding, a 100x50 member gives wr = 0.62, hr = 1.24, r = 0.62,
		// and a shadow offset of about 3.23.
		boolean wasStroked = m instanceof HasStroke;
		if (m instanceof HasOptionalFill) {
			HasOptionalFill hf = (HasOptionalFill) m;
			// Lines lose their fill. Other shapes get a gradient while keeping their previous
			// fill-active state.
			if (hf instanceof VisualShape && ((VisualShape) hf).isLine())
				hf.setFillActive(false);
			else {
				Paint p1 = SetFillAction.setPaintToLinearGradient(Color.white, m, m
						.getBounds());
				Paint p = SetFillAction
						.setColor(new Color(200, 200, 235), -4, p1);
				boolean wasFillAction = hf.isFillActive();
				hf.setFill(p);
				hf.setFillActive(wasFillAction);
			}
		}

		float shadowOffset = 2;

		double wr = (double) (w - shadowOffset - padding) / (double) m.getWidth();
		double hr = (double) (h - shadowOffset - padding) / (double) m.getHeight();
		double r = Math.min(wr, hr);
		m.setShadowActive(true);
		m.setShadowOffset((float) (shadowOffset / r));
		m.setShadowDiffusion((float) ((shadowOffset / r)));

		int ox = (int) (w - (shadowOffset) - m.getWidth() * r) + (int) (padding / r);
		int oy = (int) (h - (shadowOffset) - m.getHeight() * r)
				+ (int) (padding / r);

		// The image comes from ImageUtilities.checkoutImage rather than a new allocation.
		BufferedImage b = ImageUtilities.checkoutImage(w, h,
				BufferedImage.TYPE_INT_ARGB, true);
		AffineTransform at = AffineTransform.getScaleInstance(r, r);
		at.translate(ox, oy);

		Graphics2D g2 = b.createGraphics();
		g2.setRenderingHints(ImageUtilities.qualityHints);
		g2.setTransform(at);

		// Shapes other than lines get a stroke of 1/r so it draws about one output pixel wide.
		// Lines keep their own stroke.
		if (m instanceof VisualShape && !((VisualShape) m).isLine())
			SetStrokeAction.setStrokeWidth((float) (1 / r), (HasStroke) m);
		m.paint(g2, true);

		g2.dispose();

		return b;
	}

	/**
	 * Calling this only loads the class, which builds the global instance.
	 */
	public static void initialize() {
		// Cause our static variables to get initialized.
	}

	WatchableVector visualMembers = new WatchableVector();

	/**
	 * Created lazily. It holds WeakReferenceKey wrappers, so this list does not keep listeners
	 * alive.
	 */
	Vector changeListeners;

	/**
	 * Creates a new CoolShapes.
	 */
	protected CoolShapes() {
		// Mark the ListModel as changed whenever we do.
		visualMembers.addListDataListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				fireChangeListeners();
			}

			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}

			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}
		});

		// Keep the members in sync with the monitored files.
		addFileListener(new FileListener() {
			// Suspending listeners during a bulk change gives one change event instead of one per
			// member.
			public void filesAdded(File[] files) {
				suspendListeners = true;
				CoolShapes.this.add(files);
				suspendListeners = false;
				fireChangeListeners();
			}

			public void filesRemoved(File[] files) {
				suspendListeners = true;
				CoolShapes.this.remove(files);
				suspendListeners = false;
				fireChangeListeners();
			}

			public void filesModified(File[] files) {
				suspendListeners = true;
				CoolShapes.this.remove(files);
				CoolShapes.this.add(files);
				suspendListeners = false;
				fireChangeListeners();
			}
		});

		// Defaults are added synchronously. Media server members arrive later on a background
		// thread.
		addDefaultMembers();
		addMediaServerMembers();
	}

	/*
	 * Go off and find more media over the media server. Failures here are ignored.
	 */
	private void addMediaServerMembers() {
		// Every failure is ignored. Null entries are skipped, and sorting happens only if
		// something was added.
		Runnable task = new Runnable() {
			public void run() {
				try {
					boolean added = false;
					if (MediaServer.isAvailable()) {
						String queryURL = MediaServer
								.getQueryBase("coolshapes");
						Vector entries = MediaServer
								.parseURL(new URL(queryURL), null, null);

						for (int i = 0; i < entries.size(); i++)
							if (entries.get(i) != null) {
								URL url = ((ExtendedURL) entries.get(i)).getURL();
								add(url, null);
								added = true;
							}
					}

					if (added)
						sortMembers();

				} catch (Exception e) {
				}

			}
		};

		Thread t = new Thread(task, "Loading CoolShapes");
		t.start();
	}

	/**
	 * Add the basic outline shapes that are very commonly used. Create some
	 * typical arrow and line shapes.
	 */
	private void addDefaultMembers() {
		try {
			// Go off and attempt to find any built-in Cool Shapes
			URL res[] = null;

			// Does our resource location exist?
			try {
				// An IOException is only printed; the lines and arrows below are still added.
				res = ClasspathUtils
						.listResources("com/t4l/awt/resources/coolshapes");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Add any built-in resources
			if (res != null && res.length > 0 && res[0] != null)
				add(res);
			
			// Add some convenient lines and arrows
			Line2D l2 = new Line2D.Double(0, 50, 50, 0);
			VisualShape line = new VisualShape(l2);
			line.setStroke(new BasicStroke(10, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER, 10));
			line.setName("line");
			addMember(line, null);

			// Each arrow is cloned from the previous line, keeping its geometry and replacing only
			// the stroke.
			line = (VisualShape) line.cloneNode();
			line.setStroke(new ArrowStroke(10, ArrowStroke.ARROW_START));
			line.setName("line_arrow1");
			addMember(line, null);

			line = (VisualShape) line.cloneNode();
			line.setStroke(new ArrowStroke(10, ArrowStroke.ARROW_END));
			line.setName("line_arrow2");
			addMember(line, null);

			line = (VisualShape) line.cloneNode();
			line.setStroke(new ArrowStroke(10, ArrowStroke.ARROW_BOTH));
			line.setName("line_arrow3");
			addMember(line, null);

			sortMembers();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Members are sorted naturally, then circle, triangle and square move to the front. If a name
	 * repeats, the last one found wins.
	 */
	private void sortMembers() {
		// Resort the list so we are sorted naturally
		// but draw Circle, Triangle, Square as the first
		// items in the menu.
		Collections.sort(visualMembers, new NaturalStringComparator(false));
		VisualMember special[] = new VisualMember[3];
		for (int i = 0; i < visualMembers.size(); i++) {
			VisualMember m = (VisualMember) visualMembers.get(i);
			if (m.getName().equals("circle"))
				special[0] = m;
			else if (m.getName().equals("triangle"))
				special[1] = m;
			else if (m.getName().equals("square"))
				special[2] = m;
		}
		visualMembers.toIndex(special, 0);
	}

	private boolean suspendListeners = false;

	/**
	 * Only members with this value are removed by remove(File[]).
	 */
	private static final String FILE_SOURCE = "file source";

	/**
	 * Add a visual change listener, to be notified when Cool Shape changes occur.
	 */
	public void addChangeListener(ChangeListener l) {
		if (changeListeners == null)
			changeListeners = new Vector();

		// Duplicates are checked by comparing a fresh wrapper against the stored ones.
		if (changeListeners.contains(new WeakReferenceKey(l)))
			return;
		changeListeners.add(new WeakReferenceKey(l));
	}

	/**
	 * Remove an existing change listener.
	 */
	public void removeChangeListener(ChangeListener l) {
		if (changeListeners == null)
			return;

		changeListeners.remove(new WeakReferenceKey(l));
	}

	public void remove(File[] files) {
		// The index advances only when nothing was removed, so the element that shifts into slot i
		// is checked next.
		for (int i = 0; i < visualMembers.size();) {
			VisualMember m = (VisualMember) visualMembers.get(i);
			File f = (File) m.getTransientValue(FILE_SOURCE);
			int oldSize = visualMembers.size();
			if (f != null)
				for (int j = 0; j < files.length; j++)
					if (f.equals(files[j]))
						visualMembers.remove(i);

			if (oldSize == visualMembers.size())
				i++;
		}
	}

	protected void fireChangeListeners() {
		// While suspended, events are dropped, not queued. Cleared references are skipped, and a
		// failing listener does not stop the rest.
		if (changeListeners == null || suspendListeners)
			return;
		for (int i = 0; i < changeListeners.size(); i++) {
			ChangeListener l = (ChangeListener) ((WeakReferenceKey) changeListeners
					.get(i)).get();
			if (l != null)
				try {
					l.stateChanged(new ChangeEvent(this));
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	public void add(File[] files) {
		SplashScreen.setDisplayText(Strings.Get("CoolShapes.AddingCoolShapes"));
		long startTime = System.currentTimeMillis();

		for (int i = 0; i < files.length; i++) {
			try {
				// Null entries are skipped; the load time is printed to stderr.
				if (files[i] != null)
					add(files[i].toURI().toURL(), files[i]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		System.err.println("Loaded Cool Shapes ("
				+ (System.currentTimeMillis() - startTime) + " ms)");
	}

	private void add(URL url, File source) {
		// A URL ending in "/" is treated as a directory.
		if (url == null || url.toString().endsWith("/"))
			return;

		// Skip directories and .DS_Store files from the file system.
		if (source != null) {
			if (source.isDirectory())
				return;
			if (source.getName().equals(".DS_Store"))
				return;
		}

		InputStream in = null;
		try {

			in = url.openStream();
			Hashtable resources = null;
			XMLTag tag;
			// The zip format is tried first, then plain XML from the open stream. If both fail,
			// the URL is skipped silently.
			try {
				XMLZipReader reader = new XMLZipReader(url, -1, null, new String[] {
						"large_preview.png", "preview.png" }, null);
				reader.read();
				tag = reader.getMainTag();
				resources = reader.resourceMap;
			} catch (Exception e) {
				try {
					XMLParser parser = new XMLParser(in);
					tag = parser.getTags();
					resources = new Hashtable();
				} catch (Exception ex) {
					return;
				}
			}

			if (tag == null) // File wasn't an XML file
				return;

			XMLTag document = tag.getTag("document");
			if (document == null) {
				System.err.println("CoolShapes URL = \"" + url + "\"");
				return;
			}

			XMLTag type = document.getTag("type");

			VisualMember m = null;
			// A canvas is converted first, but a type that VisualMember supports directly
			// overrides that result.
			if (type.getValue().equals("canvas")) {
				VisualCanvas vc = new com.t4l.visual.VisualCanvas(document, resources,
						false, null, null);
				m = vc.convertToVisualMember(true);
			}

			if (VisualMember.supportsXMLType(type.getValue()))
				m = VisualMember.createVisualMember(document, resources, null);

			if (m == null)
				throw new RuntimeException("Unsupported object of type: \""
						+ type.getValue() + "\"");

			addMember(m, source);

		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				// Just ignore
			}
		}

	}

	/**
	 * This method allows you to programmatically set a VisualMember to be the
	 * source of a CoolShape. You should probably not attempt to pass the
	 * VisualMember with source == null, go mess with that member, and then
	 * attempt to later add it back in once you are done messing with it.
	 */
	public void addMember(VisualMember m, File source) {
		// A member without a source goes to the front of the list. The list changes before
		// FILE_SOURCE is set.
		m.setTransientValue(IS_COOL_SHAPE, Boolean.TRUE);
		// Make sure built-in cool shapes will be visible.
		if (source != null)
			visualMembers.add(m);
		else
			visualMembers.insertElementAt(m, 0);

		if (source != null)
			m.setTransientValue(FILE_SOURCE, source);
	}

	public void add(URL url[]) {
		for (int i = 0; i < url.length; i++)
			try {
				add(url[i], null);
			} catch (RuntimeException e) {
				System.err.println("Error reading url: \"" + url[i] + "\"");
				throw e;
			}
	}

	public VisualMember[] getVisualMembers() {
		// Returns a snapshot; later list changes do not affect it.
		return (VisualMember[]) visualMembers.toArray(new VisualMember[visualMembers
				.size()]);
	}

	static private boolean searchedYet = false;

	/** Method that provides the default starting folder for filechoosers */
	public static java.io.File findDefaultDirectory() {
		return MiscIO.getMediaDirectory("Cool Shapes");
	}

}
