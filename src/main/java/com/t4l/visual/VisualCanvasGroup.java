package com.t4l.visual;

import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A group of pages (a "chapter"): its children are VisualCanvases and other
 * VisualCanvasGroups, played one after the other. The root of a movie's pages is one.
 * <br>
 * The pages are counted through all the nested groups: getCanvas(3) is the fourth page
 * in playing order, whatever group holds it. Times are in seconds from the start of this
 * group.
 */
public class VisualCanvasGroup extends DocumentNode implements Serializable, MutableTimelineTrack {

	static final long serialVersionUID = -4208317946655101393L;

	/**
	 * The sum of the durations of the pages, or -1 when it has to be computed again. A page
	 * that changes its duration resets this in every group above it.
	 */
	transient float cachedDuration = -1;

	private boolean allowsChildren = true;

	/**
	 * @param allowsChildren whether this group may hold pages and groups (the groups the
	 * program makes always may).
	 */
	public VisualCanvasGroup(boolean allowsChildren) {
		this.allowsChildren = allowsChildren;
	}

	/** Reads a group (a "chapter" tag) and all its pages. */
	public VisualCanvasGroup(XMLTag tag, Hashtable resources, Dimension thumbnailSize, boolean printErrors, FeedbackMonitor pm, ImageFilter tempFilter) {
		loadKeys(tag, resources);
		if(pm != null && !pm.isIndeterminate()) {
			int k = XMLTag.getOffsetFromRoot(tag);
			if(k < pm.getMaximum()) pm.setProgress(k);
		}
		Vector kiddos = new Vector();
		for(int a = 0; a < tag.getTagCount(); a++) {
			if(pm != null && pm.isCancelled()) throw new UserCancelledException();
			XMLTag t = tag.getTag(a);
			if(!t.getName().equalsIgnoreCase("child")) continue;
			XMLTag typeTag = t.getTag("type");
			if(typeTag == null) continue;
			String type = typeTag.getValue().trim();
			try {
				if(type.equalsIgnoreCase("canvas")) {
					VisualCanvas vc = new VisualCanvas(t, resources, printErrors, pm, tempFilter);
					prepareCanvas(vc, thumbnailSize);
					kiddos.add(vc);
				} else if(type.equalsIgnoreCase("transitionCanvas")) {
					kiddos.add(new TransitionCanvas(t, resources, printErrors, pm, tempFilter));
				} else if(type.equalsIgnoreCase("chapter")) {
					kiddos.add(new VisualCanvasGroup(t, resources, thumbnailSize, printErrors, pm, tempFilter));
				} else {
					System.err.println("VisualCanvasGroup: unexpected child type \"" + type + "\"");
				}
			} catch (UserCancelledException e) {
				throw e;
			} catch (RuntimeException e) {
				if(printErrors) {
					e.printStackTrace();
				} else {
					System.err.println("The following error occurred while reading a page; it was not shown to the user:");
					e.printStackTrace();
				}
			}
		}
		addAll(-1, kiddos);
		if(pm != null && pm.isCancelled()) throw new UserCancelledException();
	}

	/**
	 * Makes a group with one page for each frame of an animation.
	 *
	 * @param canvasSize the size of the pages, or null for the animation's size.
	 * @param thumbnailSize if not null, the thumbnails of the pages are made at this size.
	 * @param backgroundColor the fill of the pages, or null for no fill.
	 */
	public VisualCanvasGroup(Animation animation, FeedbackMonitor monitor, Dimension canvasSize, Dimension thumbnailSize, Color backgroundColor, boolean createPlaybackImages) {
		this(true);
		setName(animation.getName() + " " + Strings.Get("VisualCanvasGroup.Group"));
		if(canvasSize == null) canvasSize = new Dimension(animation.getWidth(), animation.getHeight());
		int count = animation.getFrameCount();
		if(monitor != null) {
			monitor.setMaximum(count);
			monitor.setProgress(0);
			monitor.setIndeterminate(false);
		}
		BufferedImage image = ImageUtilities.checkoutImage(animation.getWidth(), animation.getHeight());
		try {
			Vector kiddos = new Vector();
			for(int i = 0; i < count; i++) {
				if(monitor != null) {
					if(monitor.isCancelled()) throw new UserCancelledException();
					monitor.setProgress(i);
				}
				VisualCanvas canvas = new VisualCanvas(Color.white, canvasSize.width, canvasSize.height);
				if(backgroundColor == null) {
					canvas.setFillActive(false);
				} else {
					canvas.setFillActive(true);
					canvas.setFill(backgroundColor);
				}
				canvas.setTimeScale(animation.getPreferredTimeScale());
				canvas.setCadence(animation.getFrameLength(i, animation.getPreferredTimeScale()));
				canvas.setName(animation.getName() + " " + Strings.Get("VisualCanvasGroup.Frame") + " " + (i + 1));

				Graphics2D g = image.createGraphics();
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.setComposite(AlphaComposite.SrcOver);
				animation.paint(g, i);
				g.dispose();
				VisualImage vi = new VisualImage(image, !animation.isFrameAlphaEnabled(i));
				vi.setName(animation.getName() + " " + Strings.Get("VisualCanvasGroup.Image") + " " + (i + 1));
				canvas.add(vi, true);
				if(createPlaybackImages || thumbnailSize != null) {
					prepareCanvas(canvas, thumbnailSize);
				} else {
					canvas.cache();
				}
				kiddos.add(canvas);
			}
			addAll(-1, kiddos);
		} finally {
			ImageUtilities.checkinImage(image);
		}
	}

	/** Makes the thumbnail of a page read from a file, then lets it release its images. */
	private static void prepareCanvas(VisualCanvas vc, Dimension thumbnailSize) {
		if(thumbnailSize != null && thumbnailSize.width > 0 && thumbnailSize.height > 0) {
			try {
				BufferedImage bi = vc.getThumbnail(null, thumbnailSize, false);
				if(bi != null) ImageUtilities.checkinImage(bi);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		vc.cache();
	}

	public String getXMLObjectType() {
		return "chapter";
	}

	public boolean getAllowsChildren() {
		return allowsChildren;
	}

	public boolean canAcceptChild(DocumentNode node) {
		if(!allowsChildren || isLocked()) return false;
		if(node == this) return false;
		return (node instanceof VisualCanvas) || (node instanceof VisualCanvasGroup);
	}

	public void insert(DocumentNode node, int index) {
		super.insert(node, index);
		resetDuration();
	}

	protected void remove(DocumentNode node, int index) {
		super.remove(node, index);
		resetDuration();
	}

	/**
	 * Tells this group (and the groups above it) that the pages or their durations
	 * changed.
	 */
	public void dataChanged() {
		resetDuration();
	}

	private void resetDuration() {
		DocumentNode n = this;
		while(n instanceof VisualCanvasGroup) {
			((VisualCanvasGroup)n).cachedDuration = -1;
			n = n.getParent();
		}
	}

	/**
	 * Makes this group match another one: its values and its pages, copies of them if
	 * cloneChildren is true, else the source's pages themselves (they move to this group; a
	 * window that opens a document redefines its group this way).
	 */
	public void assign(VisualCanvasGroup source, boolean cloneChildren) {
		if(source == this) return;
		assignValues(source);
		allowsChildren = source.allowsChildren;
		while(getChildCount() > 0) {
			remove(getChildCount() - 1);
		}
		Vector v = new Vector();
		if(cloneChildren) {
			for(int a = 0; a < source.getChildCount(); a++) {
				v.add(source.getChildAt(a).cloneNode());
			}
		} else {
			while(source.getChildCount() > 0) {
				v.add(source.getChildAt(0));
				source.remove(0);
			}
		}
		addAll(-1, v);
		resetDuration();
	}

	public DocumentNode cloneNode() {
		VisualCanvasGroup g = new VisualCanvasGroup(allowsChildren);
		g.assign(this, true);
		return g;
	}

	// ------------------------------------------------------------------ pages

	/** All the pages in playing order, through the nested groups. */
	public VisualCanvas[] getAllCanvases() {
		Vector v = new Vector();
		collectCanvases(this, v);
		return (VisualCanvas[])v.toArray(new VisualCanvas[v.size()]);
	}

	/** All the pages in playing order, through the nested groups. */
	public VisualCanvas[] getCanvases() {
		return getAllCanvases();
	}

	private static void collectCanvases(DocumentNode node, Vector dest) {
		for(int a = 0; a < node.getChildCount(); a++) {
			DocumentNode n = node.getChildAt(a);
			if(n instanceof VisualCanvas) {
				dest.add(n);
			} else if(n instanceof VisualCanvasGroup) {
				collectCanvases(n, dest);
			}
		}
	}

	public Iterator getCanvasIterator() {
		Vector v = new Vector();
		collectCanvases(this, v);
		return v.iterator();
	}

	public int getCanvasCount() {
		int count = 0;
		for(int a = 0; a < getChildCount(); a++) {
			DocumentNode n = getChildAt(a);
			if(n instanceof VisualCanvas) {
				count++;
			} else if(n instanceof VisualCanvasGroup) {
				count += ((VisualCanvasGroup)n).getCanvasCount();
			}
		}
		return count;
	}

	/** Returns the page at that place in playing order, or null if there is none. */
	public VisualCanvas getCanvas(int index) {
		if(index < 0) return null;
		for(int a = 0; a < getChildCount(); a++) {
			DocumentNode n = getChildAt(a);
			if(n instanceof VisualCanvas) {
				if(index == 0) return (VisualCanvas)n;
				index--;
			} else if(n instanceof VisualCanvasGroup) {
				VisualCanvasGroup g = (VisualCanvasGroup)n;
				int c = g.getCanvasCount();
				if(index < c) return g.getCanvas(index);
				index -= c;
			}
		}
		return null;
	}

	/** Returns the place of the page in playing order, or -1 if it is not in this group. */
	public int getIndexOfCanvas(VisualCanvas vc) {
		int offset = 0;
		for(int a = 0; a < getChildCount(); a++) {
			DocumentNode n = getChildAt(a);
			if(n instanceof VisualCanvas) {
				if(n == vc) return offset;
				offset++;
			} else if(n instanceof VisualCanvasGroup) {
				VisualCanvasGroup g = (VisualCanvasGroup)n;
				int i = g.getIndexOfCanvas(vc);
				if(i >= 0) return offset + i;
				offset += g.getCanvasCount();
			}
		}
		return -1;
	}

	public VisualCanvas getFirstCanvas() {
		return getCanvas(0);
	}

	public VisualCanvas getLastCanvas() {
		int c = getCanvasCount();
		if(c == 0) return null;
		return getCanvas(c - 1);
	}

	public VisualCanvas getNextCanvas(VisualCanvas vc) {
		int i = getIndexOfCanvas(vc);
		if(i < 0) return null;
		return getCanvas(i + 1);
	}

	public VisualCanvas getPreviousCanvas(VisualCanvas vc) {
		int i = getIndexOfCanvas(vc);
		if(i <= 0) return null;
		return getCanvas(i - 1);
	}

	// ------------------------------------------------------------------ times

	/** The playing time of all the pages, in seconds. */
	public float getDuration() {
		if(cachedDuration < 0) {
			float sum = 0;
			for(int a = 0; a < getChildCount(); a++) {
				sum += (float)getDurationOfChild(a);
			}
			cachedDuration = sum;
		}
		return cachedDuration;
	}

	/** The playing time of one child (a page or a group), in seconds. */
	public double getDurationOfChild(int index) {
		DocumentNode n = getChildAt(index);
		if(n instanceof VisualCanvas) return ((VisualCanvas)n).getDuration();
		if(n instanceof VisualCanvasGroup) return ((VisualCanvasGroup)n).getDuration();
		return 0;
	}

	/** When a child starts playing, in seconds from the start of this group. */
	public double getStartTimeOfChild(int index) {
		double t = 0;
		for(int a = 0; a < index && a < getChildCount(); a++) {
			t += getDurationOfChild(a);
		}
		return t;
	}

	/** When a page starts playing, in seconds from the start of this group; -1 if it is not in it. */
	public double getStartTimeOfCanvas(VisualCanvas vc) {
		double t = 0;
		for(int a = 0; a < getChildCount(); a++) {
			DocumentNode n = getChildAt(a);
			if(n == vc) return t;
			if(n instanceof VisualCanvasGroup) {
				double t2 = ((VisualCanvasGroup)n).getStartTimeOfCanvas(vc);
				if(t2 >= 0) return t + t2;
			}
			t += getDurationOfChild(a);
		}
		return -1;
	}

	/** When a nested group starts playing, in seconds from the start of this group; -1 if it is not in it. */
	public double getStartTimeOfGroup(VisualCanvasGroup vcGroup) {
		if(vcGroup == this) return 0;
		double t = 0;
		for(int a = 0; a < getChildCount(); a++) {
			DocumentNode n = getChildAt(a);
			if(n == vcGroup) return t;
			if(n instanceof VisualCanvasGroup) {
				double t2 = ((VisualCanvasGroup)n).getStartTimeOfGroup(vcGroup);
				if(t2 >= 0) return t + t2;
			}
			t += getDurationOfChild(a);
		}
		return -1;
	}

	/**
	 * The page that plays at the time (in seconds). Times before the start give the first
	 * page, times at or after the end the last page.
	 */
	public VisualCanvas getCanvasAtTime(double time) {
		if(time < 0) return getFirstCanvas();
		double t = 0;
		for(int a = 0; a < getChildCount(); a++) {
			DocumentNode n = getChildAt(a);
			double d = getDurationOfChild(a);
			if(time < t + d) {
				if(n instanceof VisualCanvas) return (VisualCanvas)n;
				if(n instanceof VisualCanvasGroup) {
					VisualCanvas vc = ((VisualCanvasGroup)n).getCanvasAtTime(time - t);
					if(vc != null) return vc;
				}
			}
			t += d;
		}
		return getLastCanvas();
	}

	/**
	 * A time scale (units per second) in which every page's duration is a whole number, at
	 * most 600.
	 */
	public int getPreferredTimeScale() {
		long lcm = 1;
		Iterator i = getCanvasIterator();
		while(i.hasNext()) {
			VisualCanvas vc = (VisualCanvas)i.next();
			long ts = Math.max(1, vc.getTimeScale());
			lcm = lcm / gcd(lcm, ts) * ts;
			if(lcm > 600) return 600;
		}
		if(lcm == 1 && getCanvasCount() == 0) return 600;
		return (int)lcm;
	}

	private static long gcd(long a, long b) {
		while(b != 0) {
			long t = a % b;
			a = b;
			b = t;
		}
		return a;
	}

	// ------------------------------------------------------------------ size, fill

	public int getWidth() {
		VisualCanvas vc = getFirstCanvas();
		if(vc != null) return vc.getWidth();
		// no frame yet: callers fall back to the default frame size (Frames.frameDimension)
		return 0;
	}

	public int getHeight() {
		VisualCanvas vc = getFirstCanvas();
		if(vc != null) return vc.getHeight();
		return 0;
	}

	public Paint getFill() {
		VisualCanvas vc = getFirstCanvas();
		if(vc != null) return vc.getFill();
		return Color.white;
	}

	public boolean isFillActive() {
		VisualCanvas vc = getFirstCanvas();
		if(vc != null) return vc.isFillActive();
		return true;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		cachedDuration = -1;
		readObjectData(in);
	}
}
