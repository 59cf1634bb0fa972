package com.t4l.visual;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.io.FileManager;
import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The common base of everything that is drawn in a document: pages (VisualCanvas)
 * and the members placed on them (VisualMember and its subclasses).
 * <br>
 * A component keeps its properties in the value table of its DocumentNode. On top of
 * that it adds the lock rules for changing values, the dirty/cached state used to move
 * images out of memory into temporary files, links, and the tick-based painting
 * protocol: a tick runs from MIN_TICK to MAX_TICK over the duration of an animated page,
 * and DEFAULT_TICK paints the still (not animated) state.
 */
public abstract class VisualComponent extends DocumentNode implements Serializable, HasBounds, Paintable {

	static final long serialVersionUID = 2713461978526364913L;

	/** The tick that paints a component in its still state, without any animation. */
	public static final int DEFAULT_TICK = -1;
	/** The first tick of an animation. */
	public static final int MIN_TICK = 0;
	/** The last tick of an animation. */
	public static final int MAX_TICK = 100;

	/** The keys of the values used by this class. */
	public static final String LINK_KEY = "link";
	public static final String LINK_TYPE_KEY = "link type";
	public static final String DIRTY_TIME_KEY = "dirty.time";
	public static final String SUPPORTS_PREVIEW_KEY = "supports preview";

	/**
	 * The rendering hint keys the components read from the Graphics2D they paint into.
	 */
	private static class HintKey extends RenderingHints.Key {
		final String name;
		HintKey(int id, String name) {
			super(id);
			this.name = name;
		}
		public boolean isCompatibleValue(Object value) {
			return value == null || ((value instanceof HintValue) && ((HintValue)value).key == this);
		}
		public String toString() {
			return name;
		}
	}

	private static class HintValue {
		final HintKey key;
		final String name;
		HintValue(HintKey key, String name) {
			this.key = key;
			this.name = name;
		}
		public String toString() {
			return key.name + ": " + name;
		}
	}

	private static final HintKey includeControlsKey = new HintKey(9001, "include controls");
	private static final HintKey playbackModeKey = new HintKey(9002, "playback mode");
	private static final HintKey renderObjectsKey = new HintKey(9003, "render objects");
	private static final HintKey renderScaledControlsKey = new HintKey(9004, "render scaled controls");
	private static final HintKey resolutionKey = new HintKey(9005, "resolution");
	private static final HintKey thumbnailRenderKey = new HintKey(9006, "thumbnail render");

	/** Whether the controls (handles, outlines of boxes) are painted too. */
	public static final RenderingHints.Key KEY_INCLUDE_CONTROLS = includeControlsKey;
	public static final Object VALUE_INCLUDE_CONTROLS_TRUE = new HintValue(includeControlsKey, "true");
	public static final Object VALUE_INCLUDE_CONTROLS_FALSE = new HintValue(includeControlsKey, "false");

	/** Set while a document plays: animations run and cached images may be used. */
	public static final RenderingHints.Key KEY_PLAYBACK_MODE = playbackModeKey;
	public static final Object VALUE_PLAYBACK_MODE_TRUE = new HintValue(playbackModeKey, "true");
	public static final Object VALUE_PLAYBACK_MODE_FALSE = new HintValue(playbackModeKey, "false");

	/** Which objects are painted: all of them, or only the selected ones. */
	public static final RenderingHints.Key KEY_RENDER_OBJECTS = renderObjectsKey;
	public static final Object VALUE_RENDER_ALL_OBJECTS = new HintValue(renderObjectsKey, "all");
	public static final Object VALUE_RENDER_SELECTED_OBJECTS = new HintValue(renderObjectsKey, "selected");

	/** Whether controls are scaled with the graphics transform (as when printing). */
	public static final RenderingHints.Key KEY_RENDER_SCALED_CONTROLS = renderScaledControlsKey;
	public static final Object VALUE_RENDER_SCALED_CONTROLS_TRUE = new HintValue(renderScaledControlsKey, "true");
	public static final Object VALUE_RENDER_SCALED_CONTROLS_FALSE = new HintValue(renderScaledControlsKey, "false");

	/** Whether the output must be painted at full quality (printing, caching) or may be a preview. */
	public static final RenderingHints.Key KEY_RESOLUTION = resolutionKey;
	public static final Object VALUE_RESOLUTION_QUALITY = new HintValue(resolutionKey, "quality");
	public static final Object VALUE_RESOLUTION_PREVIEW = new HintValue(resolutionKey, "preview");

	/** Set while a thumbnail is painted. */
	public static final RenderingHints.Key KEY_THUMBNAIL_RENDER = thumbnailRenderKey;
	public static final Object VALUE_THUMBNAIL_RENDER_TRUE = new HintValue(thumbnailRenderKey, "true");
	public static final Object VALUE_THUMBNAIL_RENDER_FALSE = new HintValue(thumbnailRenderKey, "false");

	/** The rendering hints for output that has to look its best. */
	public static final RenderingHints qualityHints = createQualityHints();
	/** The rendering hints for fast output, such as playback. */
	public static final RenderingHints previewHints = createPreviewHints();

	private static RenderingHints createQualityHints() {
		RenderingHints h = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		h.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		return h;
	}

	private static RenderingHints createPreviewHints() {
		RenderingHints h = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
		h.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		return h;
	}

	/**
	 * Set when this component changed in a way that its cached images (files written by
	 * cache()) no longer match it. Whoever writes the caches again clears it.
	 */
	public transient boolean needsToCache = true;

	private transient boolean cached = false;
	private transient boolean dirty = true;
	private transient Object cacheLock;
	/** The listeners told by firePropertyChanged (they also get the changes of values). */
	private transient Vector propertyListeners;
	/** Counts the nested transient writes, so that they do not mark the component dirty. */
	private transient int transientWrites = 0;

	public VisualComponent() {
		super();
	}

	// --------------------------------------------------------------- identity

	/** Returns the canvas this component is placed on, or null. */
	public abstract VisualCanvas getCanvas();

	/** Returns the panel the canvas of this component is shown in, or null. */
	public VisualCanvasPanel getVisualCanvasPanel() {
		VisualCanvas vc = getCanvas();
		if(vc == null) return null;
		Object panel = vc.getTransientValue(VisualCanvasPanel.class.getName());
		if(panel instanceof VisualCanvasPanel) return (VisualCanvasPanel)panel;
		return null;
	}

	/** Records the panel this (canvas) component is shown in. */
	public void setVisualCanvasPanel(VisualCanvasPanel panel) {
		setTransientValue(VisualCanvasPanel.class.getName(), panel, true);
	}

	// --------------------------------------------------------------- values

	/**
	 * Stores a value. A locked component refuses the change (and returns false) unless
	 * ignoreLocked is true; the lock itself may always be changed. A change marks the
	 * component dirty. Returns true if the value changed.
	 */
	public boolean setValue(String key, Object value, boolean ignoreLocked) {
		boolean changed = super.setValue(key, value, ignoreLocked);
		if(changed && transientWrites == 0 && !isTransientKey(key)) markDirty();
		return changed;
	}

	/**
	 * Stores a value that is not saved with the document. Transient values do not make the
	 * component dirty.
	 */
	public boolean setTransientValue(String key, Object value, boolean ignoreLocked) {
		transientWrites++;
		try {
			return super.setTransientValue(key, value, ignoreLocked);
		} finally {
			transientWrites--;
		}
	}

	/**
	 * Returns the value for a key; if this component has none and inherit is true the
	 * document's value for that key is used, and else defaultValue.
	 */
	public Object getValue(String key, Object defaultValue, boolean inherit) {
		Object v = getValue(key);
		if(v == null && inherit) {
			try {
				if(getDocument() != null && getDocument().getRoot() != this) {
					v = getDocument().getValue(key);
				}
			} catch (RuntimeException e) {
				v = null;
			}
		}
		if(v == null) return defaultValue;
		return v;
	}

	/** Returns a number value as a float, see getValue(String, Object, boolean). */
	public float getFloatValue(String key, float defaultValue, boolean inherit) {
		Object v = getValue(key, null, inherit);
		if(v instanceof Number) return ((Number)v).floatValue();
		return defaultValue;
	}

	/** Removes values that are not needed anymore before this component is saved. */
	public void trimProperties() {
		super.trimProperties();
		if(getValue(LINK_KEY) == null && getValue(LINK_TYPE_KEY) != null) setValue(LINK_TYPE_KEY, null, true);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		super.addPropertyChangeListener(listener);
		if(propertyListeners == null) propertyListeners = new Vector();
		if(!propertyListeners.contains(listener)) propertyListeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		super.removePropertyChangeListener(listener);
		if(propertyListeners != null) propertyListeners.remove(listener);
	}

	/**
	 * Tells the property change listeners about a change. Unlike the changes of values, the
	 * event is sent even when the old and new values are equal (as "na", "na" for a change
	 * that has no value of its own).
	 */
	public void firePropertyChanged(String key, Object oldValue, Object newValue) {
		if(propertyListeners == null) return;
		Object[] l = propertyListeners.toArray();
		PropertyChangeEvent e = new PropertyChangeEvent(this, key, oldValue, newValue);
		for(int a = 0; a < l.length; a++) {
			try {
				((PropertyChangeListener)l[a]).propertyChange(e);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}

	// --------------------------------------------------------------- links

	/** Returns the link of this component: another node, its ID (a Long), a URL, a file... */
	public Object getLink() {
		return getValue(LINK_KEY);
	}

	public void setLink(Object link) {
		setValue(LINK_KEY, link);
	}

	/** Returns the kind of link, see com.t4l.html.Links. */
	public String getLinkType() {
		Object t = getValue(LINK_TYPE_KEY);
		if(t == null) return null;
		return t.toString();
	}

	public void setLinkType(Object type) {
		setValue(LINK_TYPE_KEY, type == null ? null : type.toString());
	}

	// --------------------------------------------------------------- preview

	/** Whether a preview image is written with this component when it is saved alone. */
	public boolean supportsPreview() {
		return Boolean.TRUE.equals(getValue(SUPPORTS_PREVIEW_KEY));
	}

	public void setSupportsPreview(boolean b) {
		setTransientValue(SUPPORTS_PREVIEW_KEY, b ? Boolean.TRUE : null, true);
	}

	/**
	 * Makes the components a document tag describes: a canvas, the pages of a chapter or
	 * a movie, or a member. Returns null if the tag has no type.
	 */
	public static VisualComponent[] createVisualComponent(Object tagObject, Object resourceObject, boolean printErrors, FeedbackMonitor pm) {
		XMLTag tag = (XMLTag)tagObject;
		Hashtable resources = (Hashtable)resourceObject;
		if(tag == null) return null;
		XMLTag typeTag = tag.getTag("type");
		if(typeTag == null) {
			// a parser's main tag is the root above the document: the type is in its "document" child
			XMLTag documentTag = tag.getTag("document");
			if(documentTag == null) return null;
			tag = documentTag;
			typeTag = tag.getTag("type");
		}
		if(typeTag == null) return null;
		String type = typeTag.getValue().trim().toLowerCase();
		if(type.equals("canvas")) {
			return new VisualComponent[] { new VisualCanvas(tag, resources, printErrors, pm, null) };
		} else if(type.equals("transitioncanvas")) {
			return new VisualComponent[] { new TransitionCanvas(tag, resources, printErrors, pm, null) };
		} else if(type.equals("chapter") || type.equals("movie")) {
			Vector v = new Vector();
			collectCanvases(tag, resources, printErrors, pm, v);
			return (VisualComponent[])v.toArray(new VisualComponent[v.size()]);
		}
		return new VisualComponent[] { VisualMember.createVisualMember(tag, resources, pm) };
	}

	private static void collectCanvases(XMLTag tag, Hashtable resources, boolean printErrors, FeedbackMonitor pm, Vector dest) {
		for(int a = 0; a < tag.getTagCount(); a++) {
			XMLTag t = tag.getTag(a);
			if(!t.getName().equalsIgnoreCase("child")) continue;
			XMLTag typeTag = t.getTag("type");
			if(typeTag == null) continue;
			String type = typeTag.getValue().trim().toLowerCase();
			if(type.equals("canvas")) {
				dest.add(new VisualCanvas(t, resources, printErrors, pm, null));
			} else if(type.equals("transitioncanvas")) {
				dest.add(new TransitionCanvas(t, resources, printErrors, pm, null));
			} else if(type.equals("chapter")) {
				collectCanvases(t, resources, printErrors, pm, dest);
			}
		}
	}

	// --------------------------------------------------------------- copying

	/**
	 * Makes this component match c: its values, and if cloneChildren is true copies of its
	 * children in place of the present ones.
	 */
	public void assignComponent(VisualComponent c, boolean cloneChildren) {
		if(c == this) return;
		boolean wasLocked = c.isLocked();
		setLocked(false);
		assignValues(c);
		if(cloneChildren) {
			while(getChildCount() > 0) {
				remove(getChildCount() - 1);
			}
			Vector v = new Vector();
			for(int a = 0; a < c.getChildCount(); a++) {
				v.add(c.getChildAt(a).cloneNode());
			}
			addAll(-1, v);
		}
		setLocked(wasLocked);
		setDirty(true);
	}

	// --------------------------------------------------------------- dirty / cache

	/** Returns true if this component changed since its caches were last written. */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Marks this component as changed (or not). Making it dirty also records the time in the
	 * transient value "dirty.time", which lets others find out that it changed.
	 */
	public void setDirty(boolean b) {
		if(b) {
			markDirty();
		} else {
			dirty = false;
		}
	}

	private void markDirty() {
		dirty = true;
		needsToCache = true;
		transientWrites++;
		try {
			super.setTransientValue(DIRTY_TIME_KEY, new Long(System.currentTimeMillis()));
		} finally {
			transientWrites--;
		}
	}

	/** The lock held while the caches of this component are written or read. */
	public synchronized Object getCacheLock() {
		if(cacheLock == null) cacheLock = new Object();
		return cacheLock;
	}

	/** Returns true if this component released its images (see cache()). */
	public boolean isCached() {
		return cached;
	}

	/**
	 * Tells this component that it may release the images it keeps in memory; they are
	 * written to temporary files (by the subclasses) and read back by uncache(). The
	 * children are cached too.
	 */
	public void cache() {
		synchronized(getCacheLock()) {
			for(int a = 0; a < getChildCount(); a++) {
				DocumentNode n = getChildAt(a);
				if(n instanceof VisualComponent && !((VisualComponent)n).isCached()) {
					((VisualComponent)n).cache();
				}
			}
			cached = true;
			needsToCache = false;
			dirty = false;
		}
	}

	/** Reads back what cache() released. */
	public void uncache() {
		synchronized(getCacheLock()) {
			cached = false;
		}
	}

	/**
	 * Writes an image into a cache file and records its path as the transient value key.
	 * If file is null the file already recorded under the key is reused, or else a new
	 * temporary file named after the prefix is made. That file is not filed under this node's ID:
	 * a document read again (as when it is added to another) has the same IDs, and would delete
	 * the files of the open one.
	 */
	protected void cache(File file, BufferedImage bi, String prefix, String key) throws IOException {
		if(bi == null) return;
		if(file == null && key != null) file = getCacheFile(key);
		if(file == null) {
			if(prefix == null) prefix = "vc";
			file = FileManager.createTempFile(-1, null, prefix, "img", true);
		}
		synchronized(getCacheLock()) {
			MiscAWT.cache(bi, file);
		}
		if(key != null) setTransientValue(key, file.getAbsolutePath(), true);
	}

	/** Writes an image into the cache file recorded under key (or a new one named after the prefix). */
	protected void cache(BufferedImage bi, String prefix, String key) throws IOException {
		cache((File)null, bi, prefix, key);
	}

	/** Writes an image into the cache file recorded under key; failures are ignored. */
	protected void cache(BufferedImage bi, String key) {
		try {
			cache((File)null, bi, "vc", key);
		} catch (IOException e) {
			setTransientValue(key, null, true);
		}
	}

	/**
	 * Reads the image cached under key. The pixels go into dest if it has the right size,
	 * else into a new image. Returns null if nothing is cached under that key.
	 */
	protected BufferedImage uncache(BufferedImage dest, String key) throws IOException {
		File file = getCacheFile(key);
		if(file == null || !file.exists()) return null;
		synchronized(getCacheLock()) {
			return MiscAWT.uncache(dest, file, null);
		}
	}

	private File getCacheFile(String key) {
		Object v = getTransientValue(key);
		if(v instanceof File) return (File)v;
		if(v instanceof String) return new File((String)v);
		return null;
	}

	// --------------------------------------------------------------- geometry

	/** The width of this component, rounded to whole pixels. */
	public abstract int getWidth();

	/** The height of this component, rounded to whole pixels. */
	public abstract int getHeight();

	/** The bounds of this component in the coordinates of its parent. */
	public abstract Rectangle2D getBounds();

	/** The outline of this component in the coordinates of its parent. */
	public abstract Shape getOutline(boolean includeStroke);

	public Point2D getCenter() {
		Rectangle2D r = getBounds();
		return new Point2D.Double(r.getCenterX(), r.getCenterY());
	}

	public boolean contains(Point2D p) {
		Shape s = getOutline(true);
		if(s == null) return false;
		return s.contains(p);
	}

	/** Returns true if this component or one of its children is animated. */
	public boolean isAnimated() {
		for(int a = 0; a < getChildCount(); a++) {
			DocumentNode n = getChildAt(a);
			if(n instanceof VisualComponent && ((VisualComponent)n).isAnimated()) return true;
		}
		return false;
	}

	// --------------------------------------------------------------- painting

	/** Paints this component and its children at the given tick. */
	public abstract void paint(float tick, Graphics g, boolean topleft);

	/** Paints this component, and its children if includeChildren is true, at the given tick. */
	public abstract void paint(float tick, Graphics g, boolean topleft, boolean includeChildren);

	/** Paints this component in its still state. If topleft is true its bounds start at 0,0. */
	public void paint(Graphics g, boolean topleft) {
		paint(DEFAULT_TICK, g, topleft);
	}

	public void paint(Graphics g, boolean topleft, boolean includeChildren) {
		paint(DEFAULT_TICK, g, topleft, includeChildren);
	}

	/** Returns true if the graphics paints with a destination-over composite, so that what is painted first ends on top. */
	public boolean isUsingDestOverComposite(Graphics g) {
		if(!(g instanceof Graphics2D)) return false;
		Composite c = ((Graphics2D)g).getComposite();
		return (c instanceof AlphaComposite) && ((AlphaComposite)c).getRule() == AlphaComposite.DST_OVER;
	}

	/** Draws an image scaled into a rectangle. */
	public void drawImage(Graphics2D g, BufferedImage bi, Rectangle2D dest, Object observer) {
		if(bi == null || dest == null) return;
		AffineTransform t = AffineTransform.getTranslateInstance(dest.getX(), dest.getY());
		t.scale(dest.getWidth() / bi.getWidth(), dest.getHeight() / bi.getHeight());
		g.drawImage(bi, t, null);
	}

	/** Draws the part src of an image into the rectangle dest; a null src draws all of it. */
	public void drawImage(Graphics2D g, BufferedImage bi, Rectangle dest, Rectangle src) {
		if(bi == null || dest == null) return;
		if(src == null) src = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
		g.drawImage(bi, dest.x, dest.y, dest.x + dest.width, dest.y + dest.height,
			src.x, src.y, src.x + src.width, src.y + src.height, null);
	}

	// --------------------------------------------------------------- paints

	/**
	 * Returns the paint after the transform t; the paints that hold coordinates (gradients,
	 * textures) are moved, the others are returned as they are.
	 */
	public static Paint transformPaint(Paint p, Rectangle2D bounds, AffineTransform t) {
		if(p == null || t == null) return p;
		if(p instanceof GradientPaint) {
			GradientPaint gp = (GradientPaint)p;
			Point2D p1 = t.transform(gp.getPoint1(), null);
			Point2D p2 = t.transform(gp.getPoint2(), null);
			return new GradientPaint(p1, gp.getColor1(), p2, gp.getColor2(), gp.isCyclic());
		} else if(p instanceof TexturePaint) {
			TexturePaint tp = (TexturePaint)p;
			Rectangle2D r = t.createTransformedShape(tp.getAnchorRect()).getBounds2D();
			return new TexturePaint(tp.getImage(), r);
		}
		return p;
	}

	/** Mirrors a paint left to right inside r. */
	public static Paint flipPaintHorizontal(Paint p, Rectangle2D r) {
		if(r == null) return p;
		AffineTransform t = new AffineTransform();
		t.translate(r.getX() + r.getWidth(), 0);
		t.scale(-1, 1);
		t.translate(-r.getX(), 0);
		return transformPaint(p, r, t);
	}

	/** Mirrors a paint top to bottom inside r. */
	public static Paint flipPaintVertical(Paint p, Rectangle2D r) {
		if(r == null) return p;
		AffineTransform t = new AffineTransform();
		t.translate(0, r.getY() + r.getHeight());
		t.scale(1, -1);
		t.translate(0, -r.getY());
		return transformPaint(p, r, t);
	}

	// --------------------------------------------------------------- XML / serialization

	/** Writes this component, after dropping the values it does not need, as XML. */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		trimProperties();
		super.outputXML(out, offset, rm);
	}

	protected void writeObjectData(ObjectOutputStream out) throws IOException {
		super.writeObjectData(out);
	}

	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		needsToCache = true;
		dirty = true;
		super.readObjectData(in);
	}
}
