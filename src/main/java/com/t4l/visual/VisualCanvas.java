/*
 * Represents one page of a slide document: size, resolution, fills, grid, timing and canvas
 * animation are kept as keyed values through setValue, while image caches live in transient
 * fields. Painting runs from paint through an optional canvas animation to paintCanvas, which
 * layers background, fill, grid and VisualMember children, and reverses that order for
 * destination-over compositing. Thumbnails are painted at a working size shared by all canvases
 * and stored as files. Each is judged current by a per-tick timestamp compared with the time of
 * the last clearThumbnails call, which content and size changes trigger. cache and uncache move
 * the fill image and any pending thumbnail between memory and disk, and changing the fill discards
 * the fill image.
 */
package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.HasAudioEntry;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.Grid;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLExporter;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.ResourceManager;
import com.t4l.mac.MacGraphics2D;
import com.t4l.math.Fraction;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.slideshow.Slide;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.effects.ManagedCanvasAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * VisualCanvas describes a page: its fill, background, size, resolution,
 * grid and child members. It paints itself and its children and manages
 * cached thumbnails of its contents.
 *
 * @see VisualShape
 * @see VisualCanvasPanel
 * @see VisualComponent
 */
public class VisualCanvas extends VisualComponent implements Slide, Fillable,
	HasOptionalFill, Flippable, HTMLExporter, Grid, Serializable,
	BackgroundFillable, HasAudioEntry {
	/**
	 * While true, supportsPreview returns true for every canvas without looking at where it sits
	 * among the canvas groups.
	 */
	public static boolean ALWAYS_INCLUDE_PREVIEW = true;
	/**
	 * Property keys under which the canvas stores its settings through setValue; the getters below
	 * fall back to defaults when a key holds null, and trimProperties clears keys whose values
	 * equal those defaults.
	 */
	public final static String LAST_MODIFIED_KEY = "last modified";
	public final static String KEY_CANVAS = "VisualCanvas";
	public final static String UNITS_KEY = "units";
	public final static String CADENCE_KEY = "cadence";
	public final static String TIMESCALE_KEY = "timescale";
	public final static String WIDTH_KEY = "width";
	public final static String CONSTRAINING_CHILDREN_KEY = "constraining children";
	public final static String HEIGHT_KEY = "height";
	public final static String FILL_KEY = "fill";
	public final static String FILL_ACTIVE_KEY = "fill active";
	public final static String RESOLUTION_KEY = "resolution";
	public final static String RULER_VISIBLE_KEY = "ruler visible";
	public final static String GUIDES_KEY = "guides";
	public final static String BACKGROUND_FILL_KEY = "background";
	public final static String BACKGROUND_FILL_ACTIVE_KEY = "background_active";
	public static final long serialVersionUID = 6706921341906743295L;

	/**
	 * Stored under the same "grid-size" key that getGridSize reads; getGridSize also accepts a
	 * plain Dimension under that key.
	 */
	public void setGridSize(MeasuredDimension2D d) {
		setValue("grid-size", d);
	}

	boolean isAnimated = false;

	/**
	 * An active canvas animation makes the canvas count as animated even when super reports
	 * otherwise, so thumbnail requests keep their tick instead of collapsing to DEFAULT_TICK.
	 */
	public boolean isAnimated() {
		if (isCanvasAnimationActive())
			return true;
		return super.isAnimated();
	}

	/**
	 * call this method with an affine transform to transform as much of the
	 * contents of the canvas as possible (the image fill can not be
	 * accurately transormed, I'm afraid)
	 */
	public void transformContents(AffineTransform t) {
		// Each member is unlocked only for its own transform and then given back its previous lock
		// state, so locked members move with the rest of the contents.
		for (int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember) getChildAt(a);
			boolean isLocked = m.isLocked();
			m.setLocked(false);
			m.transform(t);

			m.setLocked(isLocked);
		}
		// The fill goes through transformPaint with the current canvas bounds; the canvas width
		// and height are not changed by this method.
		Paint p = getFill();
		setFill(transformPaint(p, getBounds(), t));

	}

	/**
	 * Copies the children into a new array in child order, index 0 first; every child is cast to
	 * VisualMember.
	 */
	public VisualMember[] getMembers() {
		VisualMember[] m = new VisualMember[getChildCount()];
		for (int a = 0; a < m.length; a++) {
			m[a] = (VisualMember) getChildAt(a);
		}
		return m;
	}

	/**
	 * Records the current time as the cut-off for thumbnail timestamps: hasThumbnail,
	 * isThumbnailUpToDate and getLastThumbnailMade treat any timestamp earlier than
	 * lastClearedThumbnails as stale. It also discards the in-memory fill image, so the next paint
	 * or cache call rebuilds it.
	 */
	public void clearThumbnails() {
		lastClearedThumbnails = System.currentTimeMillis();
		needsToCache = true;
		setFillCacheDirty();
	}

	public boolean isDirty() {
		return super.isDirty();
	}

	/**
	 * Each value equal to its getter's default (white background, inactive background, gray fill,
	 * gray grid, timescale and cadence of 1) is removed with ignoreLockedState true, so this also
	 * works on locked canvases and the getters still report the same results afterwards.
	 */
	public void trimProperties() {
		super.trimProperties();

		if (getBackgroundFill().equals(Color.white))
			setValue(BACKGROUND_FILL_KEY, null, true);
		if (!isBackgroundFillActive())
			setValue(BACKGROUND_FILL_ACTIVE_KEY, null, true);
		if (getFill().equals(Color.gray))
			setValue(FILL_KEY, null, true);

		if (getGridColor().equals(Color.gray))
			setValue("grid-color", null, true);

		if (getTimeScale() == 1)
			setValue(TIMESCALE_KEY, null, true);
		if (getCadence() == 1)
			setValue(CADENCE_KEY, null, true);

	}

	/**
	 * Defaults to 1 when unset; getDuration divides the cadence by this value.
	 */
	public int getTimeScale() {
		Number i = (Number) getValue(TIMESCALE_KEY);
		if (i == null)
			return 1;
		return i.intValue();
	}

	/**
	 * A value below zero means not yet computed; setCadence, setTimeScale and readObject reset it
	 * to -1.
	 */
	private transient float cachedDuration = -1;

	/**
	 * Computed once and reused until reset. For example, cadence 3 and timescale 2 give 1.5; with
	 * both unset they default to 1, giving 1.0.
	 */
	public float getDuration() {
		if (cachedDuration < 0)
			cachedDuration = (float) getCadence() / (float) getTimeScale();
		return cachedDuration;
	}

	public AudioEntry getAudioEntry() {
		return (AudioEntry) getValue(AudioUtilities.KEY_AUDIO);
	}

	public int getCadence() {
		Number i = (Number) getValue(CADENCE_KEY);
		if (i == null)
			return 1;
		return i.intValue();
	}

	/**
	 * Resets the cached duration here and in every VisualCanvasGroup above this canvas, walking up
	 * until the first parent that is not a group, so those groups recompute their durations after
	 * the new cadence is stored.
	 */
	public boolean setCadence(int i) {
		cachedDuration = -1;
		if (true) {
			DocumentNode n = getParent();
			while (n instanceof VisualCanvasGroup) {
				VisualCanvasGroup g = (VisualCanvasGroup) n;
				g.cachedDuration = -1;
				n = n.getParent();
			}
		}
		return setValue(CADENCE_KEY, new Integer(i));
	}

	/**
	 * Invalidates cached durations in the same way as setCadence before storing the new timescale.
	 */
	public boolean setTimeScale(int i) {
		cachedDuration = -1;
		if (true) {
			DocumentNode n = getParent();
			while (n instanceof VisualCanvasGroup) {
				VisualCanvasGroup g = (VisualCanvasGroup) n;
				g.cachedDuration = -1;
				n = n.getParent();
			}
		}

		return setValue(TIMESCALE_KEY, new Integer(i));
	}

	/**
	 * White when unset; it is painted only while isBackgroundFillActive is true, and that flag
	 * defaults to false.
	 */
	public Color getBackgroundFill() {
		Color c = (Color) getValue(BACKGROUND_FILL_KEY);
		if (c == null)
			return Color.white;
		return c;
	}

	public boolean isBackgroundFillActive() {
		Boolean b = (Boolean) getValue(BACKGROUND_FILL_ACTIVE_KEY);
		if (b == null)
			return false;
		return b.booleanValue();
	}

	public void setBackgroundFill(Color paint) {
		setValue(BACKGROUND_FILL_KEY, paint);
	}

	public void setBackgroundFillActive(boolean active) {
		setValue(BACKGROUND_FILL_ACTIVE_KEY, new Boolean(active));
	}

	/**
	 * When this canvas is not the document root, the guides are read from the document's own
	 * value, so the canvases of one document share them; setValue mirrors the guides key into the
	 * document as well. A missing Guides object is created on demand from the current grid size
	 * and resolution, then stored.
	 */
	public Guides getGuides() {
		Guides g;
		if (getDocument().getRoot() != this) {
			Document s = getDocument();
			g = (Guides) s.getValue(GUIDES_KEY);
		} else {
			g = (Guides) getValue(GUIDES_KEY);
		}
		if (g == null) {
			g = new Guides();
			g.setGrid(getGridSize(), getResolution());
			setValue(GUIDES_KEY, g);
		}
		return g;
	}

	/**
	 * Climbs to the outermost enclosing VisualCanvasGroup and asks it for the canvas after this
	 * one, so numbering runs across nested groups. The neighbour's ID, or null when there is none,
	 * is kept in the transient value "next.canvas.id".
	 */
	public VisualCanvas getNextCanvas() {
		VisualCanvas ret = null;
		VisualCanvasGroup g = (VisualCanvasGroup) getParent();
		while (g != null && g.getParent() instanceof VisualCanvasGroup)
			g = (VisualCanvasGroup) g.getParent();
		if (g != null) {
			int i = g.getIndexOfCanvas(this);
			ret = g.getCanvas(i + 1);
		}
		if (ret == null)
			setTransientValue("next.canvas.id", null);
		else
			setTransientValue("next.canvas.id", new Long(ret.getID()));
		return ret;
	}

	/**
	 * Mirrors getNextCanvas: the canvas at index 0 has no previous canvas, and the result's ID
	 * goes into "prev.canvas.id".
	 */
	public VisualCanvas getPreviousCanvas() {
		VisualCanvas ret = null;
		VisualCanvasGroup g = (VisualCanvasGroup) getParent();
		while (g != null && g.getParent() instanceof VisualCanvasGroup)
			g = (VisualCanvasGroup) g.getParent();
		if (g != null) {
			int i = g.getIndexOfCanvas(this);
			if (i != 0) {
				ret = g.getCanvas(i - 1);
			}
		}
		if (ret == null)
			setTransientValue("prev.canvas.id", null);
		else
			setTransientValue("prev.canvas.id", new Long(ret.getID()));
		return ret;
	}

	/**
	 * Units are stored by name and parsed back through UnitConversion.english; an unset value
	 * gives unit code 0.
	 */
	public int getUnits() {
		String s = (String) getValue(UNITS_KEY);
		if (s == null)
			return 0;
		return UnitConversion.english.parseUnits(s);
	}

	public void setUnits(int i) {
		setValue(UNITS_KEY, UnitConversion.english.getUnitsName(i));
	}

	/**
	 * Serialization goes through the inherited writeObjectData; the transient fill image and
	 * pending thumbnail fields are not part of this object's serialized form.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		super.writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException,
		ClassNotFoundException {
		// A transient float is 0 after deserialization, not the -1 from its initializer, and
		// getDuration would then keep returning 0; resetting it here forces a fresh computation.
		cachedDuration = -1;
		super.readObjectData(in);
	}

	public VisualCanvas getCanvas() {
		return this;
	}

	/**
	 * A plain Dimension found under "grid-size" is read as a measurement in unit 0. With nothing
	 * stored, the default follows the canvas's own units: 0.5 for unit 1, 1 for unit 2, and 30 for
	 * units 0 and 3. Any other unit code returns null.
	 */
	public MeasuredDimension2D getGridSize() {
		Object obj = getValue("grid-size");
		if (obj instanceof Dimension) {
			obj = new MeasuredDimension2D(((Dimension) obj).getWidth(),
				((Dimension) obj).getHeight(), 0);
		}
		MeasuredDimension2D s = (MeasuredDimension2D) obj;
		if (s == null) {
			MeasuredDimension2D defaultSize = getDimension2D();
			if (defaultSize.getUnits() == 1)
				return new MeasuredDimension2D(0.5, 0.5, 1);
			if (defaultSize.getUnits() == 2)
				return new MeasuredDimension2D(1f, 1f, 2);
			if (defaultSize.getUnits() == 0)
				return new MeasuredDimension2D(30f, 30f, 0);
			if (defaultSize.getUnits() == 3)
				return new MeasuredDimension2D(30f, 30f, 3);
		}
		return s;
	}

	public void setGridPermanent(boolean b) {
		setValue("grid-permanent", new Boolean(b));
	}

	public boolean isGridPermanent() {
		Boolean b = (Boolean) getValue("grid-permanent");
		if (b == null)
			return false;
		return b.booleanValue();
	}

	/**
	 * Transient key holding the snap setting that was saved when the grid was last hidden.
	 */
	private static final String GRID_SNAP_WAS_ON = "grid snap was on";

	/**
	 * Ties grid snap to grid visibility: hiding the grid saves the current snap setting in a
	 * transient value and turns snap off, and showing it restores the saved setting.
	 */
	public void setGridVisible(boolean b) {
		// Read before the new value is stored. A null here means visibility was never set before,
		// and only that first switch-on forces snap on.
		Boolean snapWasOn = (Boolean) getValue("grid-visible");
		/** if grid is turning on, turn on snap */
		if (b && snapWasOn == null)
			getGuides().setGridSnapOn(true);

		setValue("grid-visible", new Boolean(b));
		/** grid is turning off, turn off snap */
		if (!b) {
			setTransientValue(GRID_SNAP_WAS_ON, new Boolean(getGuides()
				.isGridSnapOn()));
			getGuides().setGridSnapOn(false);
		} else {
			/** restore snap to its previous setting
			 * 
			 */
			snapWasOn = (Boolean) getTransientValue(GRID_SNAP_WAS_ON);
			// Nothing is saved if the grid has not been hidden since this canvas was loaded,
			// because the saved state is transient; snap is then left as it is.
			if (snapWasOn != null) {
				getGuides().setGridSnapOn(snapWasOn.booleanValue());
			}
		}
	}

	public boolean isGridVisible() {
		Boolean b = (Boolean) getValue("grid-visible");
		if (b == null)
			return false;
		return b.booleanValue();
	}

	public void setGridColor(Color c) {
		setValue("grid-color", c);
	}

	/**
	 * Gray when unset, which is also the value trimProperties removes.
	 */
	public Color getGridColor() {
		Color c = (Color) getValue("grid-color");
		if (c == null)
			return Color.gray;
		return c;
	}

	public String getXMLObjectType() {
		return "canvas";
	}

	/**
	 * Copies without cloning the children.
	 */
	public void assign(Object obj) {
		assign(obj, false);
	}
	/**
	 * Make changes to this canvas to make it match the information stored in
	 * c
	 */
	public void assign(Object c, boolean cloneChildren) {
		// Throws IllegalArgumentException for anything that is not a VisualCanvas. After the
		// component data is copied, the thumbnail cut-off time is copied too, and this canvas is
		// cached if the source is cached.
		if (!(c instanceof VisualCanvas))
			throw new IllegalArgumentException(
				"Call to assign() was expecting a VisualCanvas, instead it "
					+ "received a " + c.getClass().getName() + ".");
		VisualCanvas vc = (VisualCanvas) c;
		assignComponent(vc, cloneChildren);
		lastClearedThumbnails = vc.lastClearedThumbnails;
		if (vc.isCached())
			cache();// cLone cached status.
	}

	/**
	 * Held as a transient value, so it is not saved with the document; false when unset.
	 */
	public boolean isConstrainingChildren() {
		Boolean b = (Boolean) getTransientValue(CONSTRAINING_CHILDREN_KEY);
		if (b == null)
			return false;
		return b.booleanValue();
	}

	public boolean areRulersVisible() {
		Boolean b = (Boolean) getValue(RULER_VISIBLE_KEY);
		if (b == null)
			return false;
		return b.booleanValue();
	}

	/**
	 * Returns true when the requested state equals the previous one and false when the state
	 * changes.
	 */
	public boolean setRulersVisible(boolean b) {
		boolean old = areRulersVisible();
		setValue(RULER_VISIBLE_KEY, new Boolean(b));
		if (b == old)
			return true;
		return false;
	}

	public boolean setConstrainingChildren(boolean b) {
		return setTransientValue(CONSTRAINING_CHILDREN_KEY, new Boolean(b));
	}

	public VisualCanvas(XMLTag tag, Hashtable resources, boolean printErrors,
		FeedbackMonitor pm, com.t4l.raster.filters.ImageFilter tempFilter) {
		// Builds the canvas from XML: keys first, then keys and children from an optional external
		// file, then the children of both tags, and finally a normalised timescale.
		loadKeys(tag, resources);
		XMLTag extSourceTag = null;
		// A File under "source" names an external XML document whose "document" tag supplies
		// further keys and children. The file is deleted and the key cleared once it has loaded.
		// Any failure there is printed, and loading continues with the inline tag alone.
		if (getValue("source") != null && getValue("source") instanceof File) {
			try {
				File f = (File) getValue("source");
				java.io.FileInputStream in = new java.io.FileInputStream(f);
				try {
					XMLParser parser = new XMLParser(in);
					extSourceTag = (XMLTag) parser.getTags().getTag("document");
				} finally {
					in.close();
				}
				loadKeys(extSourceTag, resources);

				f.delete();
				setValue("source", null);
				XMLTag internal_version = new XMLTag("internal_version",
					extSourceTag);
				internal_version.addValue(""
					+ XMLDocumentWrapper.getInternalVersion(tag));
				extSourceTag.addTag(internal_version);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// The lock is lifted while children are added and the timing is normalised, and the
		// original lock state is restored at the end.
		boolean locked = isLocked();
		setLocked(false);
		Vector kiddos = new Vector();
		// Progress is reported as the tag's offset from the XML root, and only when that offset is
		// below the monitor's maximum.
		if (pm != null && !pm.isIndeterminate()) {

			int k = XMLTag.getOffsetFromRoot(tag);
			if (k < pm.getMaximum())
				pm.setProgress(k);
		}

		// Children are read from the inline tag first and then from the external tag; a null
		// external tag is skipped.
		XMLTag[] tags = new XMLTag[] { tag, extSourceTag };
		for (int i = 0; i < tags.length; i++) {
			XMLTag source = tags[i];
			if (source != null)
				for (int a = 0; a < source.getTagCount(); a++) {
					// Cancellation is checked before each child and once more after all children
					// are added, and surfaces as UserCancelledException.
					if (pm != null && pm.isCancelled())
						throw new com.t4l.UserCancelledException();
					XMLTag t = source.getTag(a);

					// Tag names match "child" regardless of case. A child that fails to build is
					// reported, with a full stack trace when printErrors is true or through
					// ErrorManager otherwise, and the remaining children still load.
					if (t.getName().toLowerCase().equals("child")) {
						try {

							VisualMember m = VisualMember.createVisualMember(t,
								resources, pm);
							kiddos.add(m);
							if (m instanceof VisualImage)
								((VisualImage) m)
									.resampleCachedPreview(true);
						} catch (Exception e) {
							if (printErrors)
								e.printStackTrace();
							else {
								System.err.println("The following error "
									+ "occurred while trying to construct"
									+ " a child for a VisualCanvas.\n"
									+ "It was not shown directly to the "
									+ "user:");
								ErrorManager.println(e);
							}
						}

					}
				}
		}
		// All children are added in one call after parsing, so a cancellation during parsing
		// leaves the canvas with none of them.
		addAll(-1, kiddos);
		if (pm != null && pm.isCancelled())
			throw new com.t4l.UserCancelledException();
		clearThumbnails();

		// Timescales above 600 are reduced. The fraction cadence/timescale is reduced, and if its
		// denominator still exceeds 600 the numerator is rescaled to a denominator of 600 and
		// raised to 1 if it reaches zero. For example, 1001/30000 stays 1001/30000 after
		// reduction, and 1001*600/30000 = 20.02 becomes cadence 20 over timescale 600 after the
		// int cast. Cadence 2 over timescale 1200 reduces to 1/600 and is kept exactly.
		if (getTimeScale() > 600) {
			int ts = getTimeScale();
			int c = getCadence();
			Fraction f = new Fraction(c, ts);
			f.reduce();
			if (f.denominator > 600) {
				f.numerator = (f.numerator * 600) / f.denominator;
				if (f.numerator == 0)
					f.numerator = 1;
				f.denominator = 600;
			}
			setTimeScale((int) f.denominator);
			setCadence((int) f.numerator);
		}

		setLocked(locked);
	}

	public VisualCanvas(Paint fill, int width, int height) {
		this(fill, width, height, false);
	}

	/**
	 * A width or height of 0 is replaced by the roaming preferences "defaultCanvasWidth" and
	 * "defaultCanvasHeight", which give 800 and 600 when unset.
	 */
	public VisualCanvas(Paint fill, int width, int height,
		boolean backgroundActive) {
		setFill(fill);
		setBackgroundFillActive(backgroundActive);
		if (width == 0)
			width = PreferenceManager.roaming.getInt("defaultCanvasWidth",
				800);
		if (height == 0)
			height = PreferenceManager.roaming.getInt("defaultCanvasHeight",
				600);
		setSize(width, height);
	}

	/**
	 * Does nothing on a locked canvas, and a null rectangle means the canvas bounds. The fill is
	 * flipped in every other case, but children are flipped about the same rectangle only when
	 * flipChildrenToo is true and only if they implement Flippable.
	 */
	public void flipHorizontal(Rectangle2D r, boolean flipChildrenToo) {
		if (isLocked())
			return;
		if (r == null)
			r = getBounds();
		setFill(flipPaintHorizontal(getFill(), r));
		if (flipChildrenToo) {
			for (int a = 0; a < getChildCount(); a++) {
				VisualMember m = (VisualMember) getChildAt(a);
				if (m instanceof Flippable) {
					Flippable flip = (Flippable) m;
					flip.flipHorizontal(r);
				}
			}
		}
	}

	/**
	 * The one-argument Flippable form flips the fill only, not the children.
	 */
	public void flipHorizontal(Rectangle2D r) {
		flipHorizontal(r, false);
	}

	/**
	 * Follows the same rules as flipHorizontal, mirroring top to bottom.
	 */
	public void flipVertical(Rectangle2D r, boolean flipChildrenToo) {
		if (isLocked())
			return;
		if (r == null)
			r = getBounds();
		setFill(flipPaintVertical(getFill(), r));
		if (flipChildrenToo) {
			for (int a = 0; a < getChildCount(); a++) {
				VisualMember m = (VisualMember) getChildAt(a);
				if (m instanceof Flippable) {
					Flippable flip = (Flippable) m;
					flip.flipVertical(r);
				}
			}
		}
	}

	public void flipVertical(Rectangle2D r) {
		flipVertical(r, false);
	}

	public boolean equals(Object object) {
		if (!(object instanceof VisualCanvas))
			return false;
		if (object == this)
			return true;
		if (!super.equals(object))
			return false;
		return true;
	}

	/**
	 * Stored with ignoreLockedState true, so a locked canvas still records its modification time;
	 * getSlideHashCode depends on this value.
	 */
	public void setLastModifiedTime(long t) {
		setValue(LAST_MODIFIED_KEY, new Long(t), true);
	}

	public long getLastModifiedTime() {
		Number n = (Number) getValue(LAST_MODIFIED_KEY);
		if (n == null)
			return 0;
		return n.longValue();
	}

	/**
	 * @return the member if only one object exists, a VisualGroup if several
	 *         exist (after optionally adding the canvas's fill and grid to
	 *         the group behind the rest of the members) or null if none
	 *         exist.
	 * @param includeChildren
	 *            if true, a white fill is not turned into a background shape
	 *            (unless the document was created by Pixie)
	 */
	public VisualMember convertToVisualMember(boolean includeChildren) {
		// Gathers, from back to front, an optional background shape, an optional grid shape and
		// the children, then returns a single member, a group or null.
		Vector objects = new Vector();
		VisualShape background = null;
		// Creator text containing "pixie" in any case marks a document whose active fill always
		// becomes a background shape; for other documents a white fill is dropped when
		// includeChildren is true.
		String creator = (String) getValue("creator");
		boolean fromPixie = creator == null ? false : creator.toLowerCase()
			.indexOf("pixie") != -1;

		boolean makeSolid = false;
		if (fromPixie) {
			makeSolid = isFillActive();
		} else {
			makeSolid = isFillActive()
				&& (!includeChildren || !getFill().equals(Color.white));
		}

		if (makeSolid) {
			background = new VisualShape(getBounds(), true);
			background.setFill(getFill());
			background.setStrokeActive(false);
			objects.add(background);
		}
		VisualShape grids = null;
		// The grid becomes one unfilled shape with a 1-pixel stroke and one two-point path per
		// line, sized in unit 0 at the canvas resolution. Lines start one step in from the edge
		// and continue until they reach or pass the far edge: a 600-high canvas with a 30-pixel
		// grid gets horizontal lines at 30, 60 and so on up to 600, twenty in all.
		if (isGridVisible()) {
			grids = new VisualShape();
			grids.setStrokePaint(getGridColor());
			grids.setFillActive(false);
			grids.setStroke(new BasicStroke(1f));
			MeasuredDimension2D d = getGridSize();
			d.setUnits(0, getResolution());

			float y = 0;
			int p = 0;
			while (y < getHeight()) {
				y += d.getHeight();
				grids.addPath();
				grids.addPoint(p, 0, y);
				grids.addPoint(p, getWidth(), y);
				p++;
			}

			float x = 0;
			while (x < getWidth()) {
				x += d.getWidth();

				grids.addPath();
				grids.addPoint(p, x, 0);
				grids.addPoint(p, x, getHeight());
				p++;
			}
			objects.add(grids);
		}
		for (int a = 0; a < getChildCount(); a++) {
			objects.add(getChildAt(a));
		}
		VisualMember ret = null;

		// No objects gives null, and a single object is returned as it is. Several objects are
		// grouped in the order collected; a member that already has a parent is cloned first, so
		// the children stay attached to this canvas. The group is marked not ungroupable.
		if (objects.size() == 0)
			ret = null;
		else if (objects.size() == 1)
			ret = (VisualMember) objects.get(0);
		else {
			Object t[] = objects.toArray();
			for (int a = 0; a < t.length; a++) {
				VisualMember member = (VisualMember) t[a];
				if (member.getParent() != null) {
					t[a] = member.cloneNode();
				}
			}
			VisualGroup group = VisualGroup.group(t);
			group.setUngroupable(false);
			ret = group;
		}
		// Clipping to the canvas bounds is added only when the result's bounds differ from them,
		// and the canvas audio entry is copied onto the result.
		if (ret != null && !ret.getBounds().equals(getBounds())) {
			ret.setClipping(getBounds(), true);
		}
		if (ret != null)
			ret.setValue(AudioUtilities.KEY_AUDIO, getValue(AudioUtilities.KEY_AUDIO));
		return ret;
	}

	public VisualCanvas(VisualCanvas vc) {
		// Copies through assign with cloneChildren true.
		assign(vc, true);
	}

	public void scale(Rectangle2D originalRect, Rectangle2D newRect) {
		// Scales width and height by the ratio of the new rectangle to the original, rounding to
		// nearest: a width of 800 scaled from 100 to 150 gives 800*150/100 + 0.5 = 1200.5, stored
		// as 1200. A locked canvas is left unchanged.
		if (isLocked())
			return;
		setWidth((int) ((getWidth() * newRect.getWidth())
			/ originalRect.getWidth() + 0.5));
		setHeight((int) ((getHeight() * newRect.getHeight())
			/ originalRect.getHeight() + 0.5));
	}

	/**
	 * Inserts a member into this canvas. Passing center as true centers the
	 * member on the canvas after it is inserted.
	 */
	public void insert(DocumentNode node, int index, boolean center) {
		// A locked canvas rejects insertion with IllegalArgumentException. A VisualComponent is
		// uncached before it is inserted, and the thumbnails are cleared afterwards because the
		// contents changed.
		if (isLocked())
			throw new IllegalArgumentException(
				"This page is locked. You must unlock it to make changes.");
		if (node instanceof VisualComponent) {
			((VisualComponent) node).uncache();
		}
		super.insert(node, index);
		if (center) {

			VisualMember m = (VisualMember) node;
			center(m);
		}
		clearThumbnails();

	}

	protected void remove(DocumentNode node, int index) {
		// Thumbnails are cleared after every removal so they are rebuilt from the new contents.
		super.remove(node, index);
		clearThumbnails();
	}

	public void center(VisualMember m) {

		// Centres the member's bounds from getBounds(true, true) on the canvas. A 100x50 member at
		// (10, 20) on an 800x600 canvas belongs at (350, 275), so it is translated by (340, 255).
		Rectangle2D r = m.getBounds(true, true);
		float desiredX = (float) ((getWidth() / 2f) - (r.getWidth() / 2f));
		float desiredY = (float) ((getHeight() / 2f) - (r.getHeight() / 2f));
		m.translate(desiredX - r.getX(), desiredY - r.getY());
	}

	public void insert(DocumentNode node, int index) {
		insert(node, index, false);
	}

	public void add(VisualMember vm) {
		insert(vm, getChildCount(), false);
	}

	public void add(VisualMember vm, boolean center) {
		insert(vm, getChildCount(), center);
	}

	public Rectangle getRectangle() {
		// Anchored at the origin; getBounds and getOutline return this same rectangle, and
		// getOutline ignores its stroke flag.
		return new Rectangle(0, 0, getWidth(), getHeight());
	}

	public Rectangle2D getBounds() {
		return getRectangle();
	}

	public Shape getOutline(boolean includeStroke) {
		return getBounds();
	}

	public DocumentNode cloneNode() {
		return new VisualCanvas(this);
	}

	public void setSize(int width, int height) {
		// Does nothing on a locked canvas; otherwise each dimension change clears the thumbnails
		// when setValue reports it.
		if (isLocked())
			return;
		setWidth(width);
		setHeight(height);
	}

	public void setFill(Paint paint) {
		// Changing the fill drops the in-memory fill image and its disk-cache reference, so they
		// are rebuilt from the new paint.
		setValue(FILL_KEY, paint);
		setFillCacheDirty();
	}

	private void setFillCacheDirty() {
		// Runs under the cache lock: the pooled fill image is handed back with checkinImage and
		// the FILL_CACHE_KEY reference is cleared, so neither createFillCache nor cache can reuse
		// an image of the old fill.
		synchronized (getCacheLock()) {
			fillCacheDirty = true;
			if (fillCache != null) {
				ImageUtilities.checkinImage(fillCache);
				fillCache = null;
			}
			setTransientValue(FILL_CACHE_KEY, null);
		}

	}

	public Paint getFill() {
		// Gray when unset.
		Paint p = (Paint) getValue(FILL_KEY);
		if (p == null)
			return Color.gray;
		return p;
	}

	public double getResolution() {
		// 72 when unset; grid sizes and measured dimensions are converted to unit 0 at this
		// resolution.
		Number d = (Number) getValue(RESOLUTION_KEY);
		if (d == null)
			return 72.0;
		return d.doubleValue();
	}

	public void setResolution(double d) {
		setValue(RESOLUTION_KEY, new Double(d));
	}

	public boolean canAcceptChild(DocumentNode node) {
		// Only VisualMember nodes are accepted, and a locked canvas accepts nothing.
		if (isLocked())
			return false;
		if (node instanceof VisualMember)
			return true;
		return false;
	}

	public boolean getAllowsChildren() {
		if (isLocked())
			return false;
		return true;
	}

	public boolean hasThumbnail() {
		// Passes -1 as the tick; a canvas that is not animated replaces it with DEFAULT_TICK
		// anyway.
		return hasThumbnail(-1);
	}

	public boolean hasThumbnail(float tick) {
		// True only when the tick's timestamp exists, is no older than lastClearedThumbnails, and
		// either a thumbnail is waiting in memory to be cached or a cached file reference is
		// stored.
		if (!isAnimated())
			tick = DEFAULT_TICK;
		Number n = (Number) getTransientValue(THUMBNAIL_TIMESTAMP_KEY + getCachedThumbnailKeyForTick(tick));
		if (n == null)
			return false;
		if (n.longValue() < lastClearedThumbnails)
			return false;
		if (THUMBNAIL_IMAGE_NEED_TO_CACHE == null
			&& getTransientValue(THUMBNAIL_CACHED_FILE_KEY) == null)
			return false;
		return true;
	}

	public int getWidth() {
		// 300 when unset; stored Doubles are truncated, so 640.9 reads as 640.
		Number i = (Number) getValue(WIDTH_KEY);
		if (i != null)
			return (int) i.doubleValue();
		return 300;
	}

	/**
	 * returns true if canvas is the first of its sub-group and therefore is a
	 * base level item that needs to be added EVERY time.
	 */
	public boolean supportsPreview() {
		// When ALWAYS_INCLUDE_PREVIEW is false, a canvas inside groups supports a preview only if
		// it is canvas 0 of the outermost group, and a canvas whose parent is not a group always
		// does.
		if (ALWAYS_INCLUDE_PREVIEW)
			return true;
		if (getParent() instanceof VisualCanvasGroup) {
			VisualCanvasGroup vcg = (VisualCanvasGroup) getParent();
			while (vcg.getParent() instanceof VisualCanvasGroup) {
				vcg = (VisualCanvasGroup) vcg.getParent();
			}
			if (vcg.getCanvas(0) == this)
				return true;

			return false;
		}
		return true;
	}

	/**
	 * Returns true if the "export.large.preview" transient value is set.
	 */
	public boolean supportsLargePreview() {
		// Only the presence of the transient value matters, not its content.
		if (getTransientValue("export.large.preview") != null)
			return true;
		return false;
	}

	public int getHeight() {
		// 200 when unset, truncated to an int like the width.
		Number i = (Number) getValue(HEIGHT_KEY);
		if (i != null)
			return (int) i.doubleValue();
		return 200;
	}

	public void setWidth(double width) {
		// Stored as a Double; the thumbnails are cleared only when setValue returns true.
		if (setValue(WIDTH_KEY, new Double(width)))
			clearThumbnails();
	}

	/**
	 * This method has the same signature as super.setValue and returns its
	 * result. Guides are also stored in the document.
	 */
	public boolean setValue(String key, Object value, boolean ignoreLockedState) {
		// Guides are written to the document as well as to this canvas, which getGuides relies on
		// for canvases other than the root. A non-null thumbnail file reference is also copied to
		// LAST_THUMBNAIL_CACHED_FILE_KEY, which these setters never clear, so getLastThumbnail can
		// still find it after the current key is cleared.
		if (key.equals("guides")) {
			getDocument().setValue(key, value);
		} else if (key.equals(THUMBNAIL_CACHED_FILE_KEY) && value != null)
			super.setValue(LAST_THUMBNAIL_CACHED_FILE_KEY, value,
				ignoreLockedState);

		return super.setValue(key, value, ignoreLockedState);
	}

	public boolean setTransientValue(String key, Object value,
		boolean ignoreLockedState) {
		// Applies the same copy to the last-thumbnail key for transient writes, where thumbnail
		// references are kept.
		if (key.equals(THUMBNAIL_CACHED_FILE_KEY) && value != null)
			super.setTransientValue(LAST_THUMBNAIL_CACHED_FILE_KEY, value,
				ignoreLockedState);
		return super.setTransientValue(key, value, ignoreLockedState);
	}

	public MeasuredDimension2D getDimension2D() {
		// Built from the stored width and height values rather than from getWidth and getHeight,
		// so their 300 and 200 defaults do not apply here.
		Number w = (Number) getValue(WIDTH_KEY);
		Number h = (Number) getValue(HEIGHT_KEY);
		return new MeasuredDimension2D(w.floatValue(), h.floatValue());
	}

	public void setDimensions2D(MeasuredDimension2D d) {
		// A clone is converted to unit 0 at the canvas resolution, leaving the caller's object in
		// its own units.
		d = (MeasuredDimension2D) d.clone();
		d.setUnits(0, getResolution());
		setWidth(d.getWidth());
		setHeight(d.getHeight());
	}

	public void setHeight(double height) {
		if (setValue(HEIGHT_KEY, new Double(height))) {
			clearThumbnails();
		}
	}

	public boolean isFillActive() {
		// True when unset, unlike the background fill.
		Boolean b = (Boolean) getValue(FILL_ACTIVE_KEY);
		if (b == null)
			return true;
		return b.booleanValue();
	}

	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, new Boolean(b));
	}

	/**
	 * One 1-pixel stroke shared by every canvas when painting the grid.
	 */
	private static Stroke gridStroke = new BasicStroke(1);

	protected void paintBackgroundFill(Graphics2D g2d) {
		// In normal order this is painted first, so the fill, grid and children cover it.
		if (isBackgroundFillActive()) {
			Color bkgnd = getBackgroundFill();
			if (bkgnd != null) {
				g2d.setPaint(bkgnd);
				g2d.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	}

	/**
	 * Pooled canvas-sized image of the fill, obtained from ImageUtilities.checkoutImage and
	 * returned with checkinImage; it is changed under getCacheLock.
	 */
	transient BufferedImage fillCache = null;
	/**
	 * True when the fill has changed since fillCache was rendered. uncache sets it to false so
	 * that createFillCache first tries to reload the image saved by cache.
	 */
	transient boolean fillCacheDirty = true;

	/**
	 * Paints the fill over the whole canvas. In playback mode a non-color
	 * fill is drawn from the cached fill image.
	 */
	protected void paintFill(Graphics2D g2d) {
		Paint fill = getFill();
		if (fill != null && isFillActive()) {
			// Colors, and other paints outside playback mode, are painted directly; only playback
			// mode draws a non-color fill from the cached fill image.
			if ((fill instanceof Color)
				|| (g2d.getRenderingHint(KEY_PLAYBACK_MODE) != VALUE_PLAYBACK_MODE_TRUE)) {
				// A CachingTexturePaint whose anchor starts at the origin and reaches at least the
				// canvas width and height, within 0.001, covers the page with one copy of its
				// image, so that image is drawn stretched to the canvas bounds instead of tiled.
				// If this throws, the paint is filled directly.
				if (fill instanceof CachingTexturePaint) {

					CachingTexturePaint p = (CachingTexturePaint) fill;
					Rectangle2D r = p.getAnchorRect();
					if (Math.abs(r.getX()) < .001
						&& Math.abs(r.getY()) < .001
						&& r.getX() + r.getWidth() - getWidth() > -.001
						&& r.getY() + r.getHeight() - getHeight() > -.001) {
						try {

							drawImage(g2d, p.getImage(), getBounds(), null);
							return;
						} catch (Exception e) {
							// fall through.
						}

					}
				}
				g2d.setPaint(fill);
				g2d.fillRect(0, 0, getWidth(), getHeight());
			} else {
				// If the cached image cannot be built or drawn, the paint is filled directly
				// instead.
				createFillCache();
				if (fillCache != null) {
					try {
						drawImage(g2d, fillCache, getBounds(), null);
						return;
					} catch (Exception e) {
						// fall through
					}
				}
				g2d.setPaint(fill);
				g2d.fillRect(0, 0, getWidth(), getHeight());
			}

		}
	}
	/**
	 * Key under which the disk copy of the fill image is registered with cache and uncache.
	 */
	private static String FILL_CACHE_KEY = "fill.cache";
	/**
	 * A canvas animation is stored as three values, name, option and data, and getCanvasAnimation
	 * rebuilds a ManagedCanvasAnimation from them.
	 */
	public static final String CANVAS_ANIMATION_KEY = "VisualCanvas.CanvasAnimation";
	public static final String CANVAS_ANIMATION_OPTION_KEY = "VisualCanvas.CanvasAnimationOption";
	public static final String CANVAS_ANIMATION_DATA_KEY = "VisualCanvas.CanvasAnimationData";
	public static final String CANVAS_ANIMATION_ACTIVE_KEY = "VisualCanvas.CanvasAnimationActive";
	/**
	 * Transient flag that is set while the canvas animation paints this canvas.
	 */
	public static final String PAINTING_CANVAS_ANIMATION = "PaintingCanvasAnimation";
	/**
	 * Thumbnail cut-off time in milliseconds. Being transient, it is 0 after deserialization, so
	 * every stored timestamp counts as current until clearThumbnails runs.
	 */
	transient long lastClearedThumbnails;

	private void createFillCache() {
		// Builds fillCache for fills that are not Colors. A clean fill first tries to reload the
		// image last saved by cache through uncache with FILL_CACHE_KEY. Otherwise, or if that
		// yields nothing, the fill is rendered afresh into a cleared ARGB image at canvas size,
		// with a zero or negative size becoming 1x1.
		if (!isFillActive()) {
			return;
		}
		if (fillCacheDirty || fillCache == null) {
			Paint fill = getFill();
			if ((fill instanceof Color) || fill == null)
				return;
			synchronized (getCacheLock()) {
				Rectangle b = getRectangle();
				if (b.width <= 0 || b.height <= 0) {
					b.width = 1;
					b.height = 1;
				}

				if (!fillCacheDirty) {
					if (fillCache != null) {
						ImageUtilities.checkinImage(fillCache);
					}

					try {

						fillCache = (BufferedImage) uncache(ImageUtilities
							.checkoutImage(b.width, b.height), FILL_CACHE_KEY);
						if (fillCache != null)
							return;

					} catch (Exception e) {

					}

				}

				// An existing image of the wrong size is returned to the pool and replaced.
				if (fillCache == null)
					fillCache = ImageUtilities.checkoutImage(b.width, b.height,
						BufferedImage.TYPE_INT_ARGB);
				else if (b.width != fillCache.getWidth()
					|| b.height != fillCache.getHeight()) {
					ImageUtilities.checkinImage(fillCache);
					fillCache = ImageUtilities.checkoutImage(b.width, b.height,
						BufferedImage.TYPE_INT_ARGB);

				}
				Graphics2D g2 = MacGraphics2D.create(fillCache.createGraphics());
				// Clearing with AlphaComposite.Clear makes a reused pooled image start fully
				// transparent.
				g2.setComposite(AlphaComposite.Clear);
				g2.fillRect(0, 0, b.width, b.height);
				g2.setComposite(AlphaComposite.SrcOver);

				boolean painted = false;
				// An anchored texture that covers the page is drawn once, stretched to the canvas,
				// and then asked to cache itself; a failure falls through to the general paint
				// path.
				if (fill instanceof CachingTexturePaint) {

					CachingTexturePaint p = (CachingTexturePaint) fill;
					Rectangle2D r = p.getAnchorRect();
					if (Math.abs(r.getX()) < .001 && Math.abs(r.getY()) < .001
						&& r.getX() + r.getWidth() - b.width > -.001
						&& r.getY() + r.getHeight() - b.height > -.001) {
						try {
							drawImage(g2, p.getImage(), b, null);
							p.cache();
							painted = true;
						} catch (Exception e) {
						}
					}
				}
				if (!painted) {
					// Canvases larger than 200 in both dimensions fill the image with the paint.
					// Smaller ones copy the paint's raster from a PaintContext into a scratch
					// image first; the translation by -b.x, -b.y is zero because getRectangle
					// starts at the origin.
					if ((b.width > 200) && (b.height > 200)) {
						g2.setPaint(fill);
						g2.fillRect(0, 0, b.width, b.height);
					} else {
						AffineTransform at = AffineTransform.getTranslateInstance(
							-b.x, -b.y);

						BufferedImage scratch = ImageUtilities.checkoutImage(
							b.width, b.height, BufferedImage.TYPE_INT_ARGB);
						java.awt.PaintContext context = fill.createContext(null,
							null, null, at, null);
						Raster r = context.getRaster(0, 0, scratch.getWidth(),
							scratch.getHeight());

						scratch.getRaster().setDataElements(0, 0, r);
						g2.drawImage(scratch, 0, 0, null);
						ImageUtilities.checkinImage(scratch);
						context.dispose();
					}
				}
				g2.dispose();
				// The cache is marked clean only after rendering has finished inside the lock.
				fillCacheDirty = false;
			}
		}
	}

	private void paintGrid(Graphics2D g2d, boolean paintChildren) {

		// While children are painted the grid shows only if it is permanent; without children it
		// shows whenever it is visible.
		if (!isGridVisible() || (paintChildren && !isGridPermanent()))
			return;

		g2d.setStroke(gridStroke);
		g2d.setColor(getGridColor());
		MeasuredDimension2D d = getDimension2D();
		MeasuredDimension2D s = (MeasuredDimension2D) getGridSize().clone();
		d.setUnits(0, getResolution());
		s.setUnits(0, getResolution());

		// Grid steps are made positive and at least 1, so both loops always advance. A 30-pixel
		// grid on an 800-wide canvas puts vertical lines at 0, 30 and so on up to 780, 27 in all.
		if (s.width < 0)
			s.width *= -1;
		if (s.height < 0)
			s.height *= -1;
		if (s.width < 1)
			s.width = 1;
		if (s.height < 1)
			s.height = 1;

		Line2D l = new Line2D.Float();
		for (double t = 0; t <= d.width; t += s.width) {
			l.setLine(t, 0, t, d.height);
			g2d.draw(l);
		}
		for (double t = 0; t <= d.height; t += s.height) {
			l.setLine(0, t, d.width, t);
			g2d.draw(l);
		}
	}

	public boolean isCanvasAnimationActive() {
		// Needs both the active flag and a stored animation name.
		Boolean b = (Boolean) getValue(CANVAS_ANIMATION_ACTIVE_KEY);
		if (b != null && b.booleanValue()) {
			if (hasCanvasAnimation())
				return true;
		}
		return false;
	}

	public void setCanvasAnimationActive(boolean active) {
		setValue(CANVAS_ANIMATION_ACTIVE_KEY, Boolean.valueOf(active));
	}

	public ManagedCanvasAnimation getCanvasAnimation() {

		// A new ManagedCanvasAnimation is made on every call; the result is null when no name is
		// stored, whatever the option and data keys hold.
		String animation = (String) getValue(CANVAS_ANIMATION_KEY);
		String option = (String) getValue(CANVAS_ANIMATION_OPTION_KEY);
		Object data = getValue(CANVAS_ANIMATION_DATA_KEY);
		if (animation != null) {
			return new ManagedCanvasAnimation(this, animation, option, data);
		}
		return null;
	}

	public boolean hasCanvasAnimation() {
		if (getCanvasAnimation() != null)
			return true;
		return false;
	}

	public void setCanvasAnimation(ManagedCanvasAnimation animation) {
		// Passing null clears all three animation keys.
		if (animation == null) {
			setValue(CANVAS_ANIMATION_KEY, null);
			setValue(CANVAS_ANIMATION_OPTION_KEY, null);
			setValue(CANVAS_ANIMATION_DATA_KEY, null);
		} else {
			setValue(CANVAS_ANIMATION_KEY, animation.getName());
			setValue(CANVAS_ANIMATION_OPTION_KEY, animation.getOption());
			setValue(CANVAS_ANIMATION_DATA_KEY, animation.getData());
		}
	}

	public final void paint(float tick, Graphics g, boolean topleft,
		boolean paintChildren) {
		// Includes the canvas animation.
		paint(tick, g, topleft, paintChildren, true);
	}

	public boolean vcpPlaybackMode() {
		// True only when the panel showing this canvas is in PLAYBACK_MODE, and false when there
		// is no panel; cache skips its disk writes in that mode.
		com.t4l.visual.swing.VisualCanvasPanel vcp = this.getVisualCanvasPanel();
		if (vcp != null && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
			return true;
		}
		return false;

	}

	public void paint(float tick, Graphics g, boolean topleft,
		boolean paintChildren, boolean includeCanvasAnimation) {
		// Works on a child graphics clipped to the canvas rectangle and disposed in the finally
		// block, so the caller's graphics keep their own state.
		g = g.create(0, 0, getWidth(), getHeight());
		try {
		// An active animation paints the canvas when the tick is non-negative and it is not
		// already being painted. The transient flag is set around the call, so if the animation
		// paints this canvas again, that nested call falls through to paintCanvas instead of
		// recursing; the flag is cleared even when painting throws. The playback hint makes
		// paintFill use the cached fill image.
		if (includeCanvasAnimation && tick >= 0 && isCanvasAnimationActive()
			&& getTransientValue(PAINTING_CANVAS_ANIMATION) == null) {

			setTransientValue(PAINTING_CANVAS_ANIMATION, Boolean.TRUE);
			try {
				((Graphics2D) g).setRenderingHint(KEY_PLAYBACK_MODE,
					VALUE_PLAYBACK_MODE_TRUE);
				getCanvasAnimation()
					.paint(tick, g, topleft, paintChildren);
			} finally {
				setTransientValue(PAINTING_CANVAS_ANIMATION, null);
			}
			return;
		}
		paintCanvas(tick, g, paintChildren);
		} finally {
			g.dispose();
		}
	}

	public void paintCanvas(float tick, Graphics g, boolean paintChildren) {
		Graphics2D g2d = (Graphics2D) g;
		boolean destOver = isUsingDestOverComposite(g);
		// qualityHints are merged over the graphics' own hints before anything is drawn.
		RenderingHints hints = g2d.getRenderingHints();
		hints.putAll(qualityHints);
		g2d.setRenderingHints(hints);
		// When only selected objects are to be rendered, an unselected canvas paints nothing at
		// all.
		if (hints.get(KEY_RENDER_OBJECTS) != null
			&& hints.get(KEY_RENDER_OBJECTS)
			.equals(VALUE_RENDER_SELECTED_OBJECTS) && !isSelected()) {
			// only selected objects are rendered and this canvas is not
			// selected.
			return;
		}
		// Normal order is background, fill, grid, then children from first to last. A cached child
		// is uncached for its paint and cached again afterwards, so its cached state is kept.
		if (!destOver) {

			paintBackgroundFill(g2d);
			paintFill(g2d);
			paintGrid(g2d, paintChildren);
			if (paintChildren) {
				for (int a = 0; a < getChildCount(); a++) {
					VisualMember m = (VisualMember) getChildAt(a);
					boolean isCached = m.isCached();
					if (isCached)
						m.uncache();
					m.paint(tick, g, false);
					if (isCached)
						m.cache();
				}
			}
		} else {
			// The destination-over branch reverses the whole order, children last to first
			// followed by grid, fill and background, because under destination-over compositing
			// whatever is drawn first stays in front.
			if (paintChildren) {
				for (int a = getChildCount() - 1; a >= 0; a--) {

					VisualMember m = (VisualMember) getChildAt(a);
					boolean isCached = m.isCached();
					if (isCached)
						m.uncache();
					m.paint(tick, g, false);
					if (isCached)
						m.cache();
				}
			}
			paintGrid(g2d, paintChildren);
			paintFill(g2d);
			paintBackgroundFill(g2d);
		}
	}

	public final void paint(float tick, Graphics g, boolean topleft) {
		paint(tick, g, topleft, true);
	}

	public void exportHTML(BufferedWriter writer, String offset,
		ResourceManager rm, StyleSheetManager style, java.awt.Dimension d)
		throws IOException {

		// The outer markup depends on the parent group's "html.canvas.scale": "scale.to.fit", also
		// used when unset or when there is no group, centres a full-size div in a table;
		// "scale.to.width" places an absolutely positioned full-size div; any other value gives a
		// div at the canvas pixel size. An inline script hides the div while the page loads, and
		// children export in order with the offset indented by two tabs.
		boolean wasCached = isCached();
		String lf = "\r\n";
		VisualCanvasGroup vcg = this.getCanvasGroup();
		String scaleType = vcg == null ? null : (String) vcg
			.getValue("html.canvas.scale");
		if (scaleType == null)
			scaleType = "scale.to.fit";

		if (scaleType.equals("scale.to.fit")) {
			writer.write("	<table border=0 width=\"100%\" height=\"100%\" summary=\""
				+ escapeAttribute(getName()) + "\">" + lf);
			writer.write("	<tr>" + lf);
			writer.write("	<td align=\"center\" valign=\"middle\">" + lf);
			writer
				.write("	<div id=\"canvas\" style=\"position:relative; "
					+ "width:100%; height:100%;"
					+ "visibility: visible;\">" + lf);
		} else if (scaleType
			.equals("scale.to.width")) {
			writer
				.write("	<div id=\"canvas\" style=\"position:absolute; top:0%; left:0%;"
					+ " width:100%; height:100%;visibility:"
					+ " visible;\">" + lf);
		} else {
			writer.write(
				"	<div id=\"canvas\" style=\"position:relative; width:"
					+ getWidth() + "; height:" + getHeight()
					+ ";visibility: visible;\">" + lf);

		}

		writer.write("\t <script language=\"JavaScript\" "
			+ "type=\"text/javascript\">" + lf);
		writer.write("		 <!--" + lf);
		writer.write("		 document.getElementById('canvas').style."
			+ "visibility = 'hidden';" + lf);
		writer.write("		 //-->" + lf);

		writer.write("\t </script>" + lf);

		Dimension dim = new Dimension(getWidth(), getHeight());
		for (int i = 0; i < getChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			m
				.exportHTML(writer, offset + "		", rm, style,
					dim);
		}
		writer.write("	</div>" + lf);
		if (scaleType.equals("scale.to.fit")) {
			writer.write("	</td>" + lf);
			writer.write("	</tr>" + lf);
			writer.write("	</table>" + lf);
		}

		// The cached state is restored if the canvas was cached at the start, in case exporting
		// the children changed it.
		if (wasCached)
			cache();
	}

	/** Escapes text for use inside a double-quoted HTML attribute. */
	private static String escapeAttribute(String s) {
		// Null passes through. Ampersands are replaced first so that the entities added by the
		// later replacements are not escaped a second time.
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("\"", "&quot;")
			.replace("<", "&lt;").replace(">", "&gt;");
	}

	public VisualCanvasGroup getCanvasGroup() {
		return (VisualCanvasGroup) getParent();
	}

	public VisualCanvasGroup getVisualRoot() {
		// Prefers the document root when it is a VisualCanvasGroup, then the first child of the
		// root that is one, and finally this canvas's own parent group.
		DocumentNode root = getDocument().getRoot();
		if (root instanceof VisualCanvasGroup)
			return (VisualCanvasGroup) root;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof VisualCanvasGroup)
				return (VisualCanvasGroup) root.getChildAt(i);
		}
		return getCanvasGroup();
	}
	/**
	 * tells this canvas it's okay to keep a copy of a cached image which helps
	 * it render faster. If the fill is a CachingTexturePaint, it will also
	 * ask the fill to cache itself.
	 */
	public void cache() {

		// Returns at once if already cached. Outside playback mode, a CachingTexturePaint fill
		// caches itself and the fill image is built when no disk copy is registered.
		if (isCached())
			return;
		if (Debugger.isDebugging()) {
			System.out.println("caching canvas: " + this + " playback="
				+ vcpPlaybackMode());
		}
		if (getFill() instanceof CachingTexturePaint && !vcpPlaybackMode()) {
			((CachingTexturePaint) getFill()).cache();
		}
		synchronized (getCacheLock()) {
			if (!vcpPlaybackMode()) {
				if (getTransientValue(FILL_CACHE_KEY) == null)
					createFillCache();
			}
			// A dirty canvas outside playback mode writes the fill image to a temp file whose ID
			// is the unique ID with "002" appended as digits, so ID 45 gives 45002. The in-memory
			// image goes back to the pool in both cases.
			if (fillCache != null) {
				if (isDirty() && !vcpPlaybackMode()) {
					long id = Long.parseLong(getUniqueID() + "002");
					try {
						File cacheFile = FileManager.createTempFile(id, null,
							"vc", "bkg", true);
						cache(cacheFile, fillCache, null, FILL_CACHE_KEY);
					} catch (IOException e) {

					}

				}
				ImageUtilities.checkinImage(fillCache);
				fillCache = null;
			}
		}
		// A thumbnail waiting in memory is written to disk outside playback mode and then dropped;
		// write failures are ignored.
		if (THUMBNAIL_IMAGE_NEED_TO_CACHE != null) {
			if (!vcpPlaybackMode()) {
				try {
					super.cache(THUMBNAIL_IMAGE_NEED_TO_CACHE, "vct",
						THUMBNAIL_CACHED_FILE_KEY);
				} catch (IOException e) {
				}
			}
			THUMBNAIL_IMAGE_NEED_TO_CACHE = null;
		}
		super.cache();
	}

	/**
	 * @see VisualComponent#cache()
	 */
	public void uncache() {
		// Clearing fillCacheDirty makes the next createFillCache try the disk copy saved by cache
		// before rendering the fill again.
		if (Debugger.isDebugging()) {
			System.out.println("uncaching canvas: " + this + " wasCached:"
				+ isCached());
		}
		if (getFill() instanceof CachingTexturePaint)
			((CachingTexturePaint) getFill()).uncache();
		fillCacheDirty = false;
		super.uncache();
	}

	public long getLastThumbnailMade(int tick) {
		// -1 when no timestamp is stored for the tick or when it is older than the last
		// clearThumbnails call.
		Number n = (Number) getTransientValue(THUMBNAIL_TIMESTAMP_KEY
			+ getCachedThumbnailKeyForTick(tick));
		if (n != null) {
			long k = n.longValue();
			if (lastClearedThumbnails > k)
				return -1;
			return k;
		}
		return -1;

	}

	public Object getThumbnailState() {
		// Returns the cached thumbnail file reference for DEFAULT_TICK only while it is current;
		// setThumbnailState installs such a reference with a fresh timestamp.
		Number n = (Number) getTransientValue(THUMBNAIL_TIMESTAMP_KEY
			+ getCachedThumbnailKeyForTick(DEFAULT_TICK));
		if (n == null)
			return null;
		if (n.longValue() < lastClearedThumbnails)
			return null;
		return getTransientValue(THUMBNAIL_CACHED_FILE_KEY);
	}

	public void setThumbnailState(Object obj) {
		setTransientValue(THUMBNAIL_CACHED_FILE_KEY, obj);
		setTransientValue(THUMBNAIL_TIMESTAMP_KEY
			+ getCachedThumbnailKeyForTick(DEFAULT_TICK), new Long(System
			.currentTimeMillis()));
	}

	/**
	 * Timestamps are stored under this key followed by the tick key, one entry per sampled tick.
	 */
	private static String THUMBNAIL_TIMESTAMP_KEY = "thumbnailed_time_stamp_key";
	private static String THUMBNAIL_CACHED_FILE_KEY = "thumbnail_cached_file_key";
	/**
	 * Static and shared by every canvas: the working size at which thumbnails are painted, set and
	 * adjusted by updateMaxThumbnailSize from requested sizes and destination images.
	 */
	private static Dimension MAX_THUMBNAIL_SIZE = null;
	private static String LAST_THUMBNAIL_CACHED_FILE_KEY = "l_t_c_f_k";

	public final BufferedImage getThumbnail(BufferedImage dest,
		Dimension d, boolean forceDimensions) {
		// Each public overload supplies DEFAULT_TICK or a null image factory where needed, plus
		// the key for current thumbnails.
		return getThumbnail(DEFAULT_TICK, dest, d, forceDimensions,
			THUMBNAIL_CACHED_FILE_KEY, null);
	}

	public final BufferedImage getThumbnail(float tick, BufferedImage dest,
		Dimension d, boolean forceDimensions) {
		return getThumbnail(tick, dest, d, forceDimensions,
			THUMBNAIL_CACHED_FILE_KEY, null);
	}

	public final BufferedImage getThumbnail(BufferedImage dest,
		Dimension d, boolean forceDimensions, ImageFactory imageFactory) {
		return getThumbnail(DEFAULT_TICK, dest, d, forceDimensions,
			THUMBNAIL_CACHED_FILE_KEY, imageFactory);
	}

	public final BufferedImage getThumbnail(float tick, BufferedImage dest,
		Dimension d, boolean forceDimensions, ImageFactory imageFactory) {
		return getThumbnail(tick, dest, d, forceDimensions,
			THUMBNAIL_CACHED_FILE_KEY, imageFactory);
	}

	public final BufferedImage getLastThumbnail(BufferedImage dest,
		Dimension d, boolean forceDimensions, ImageFactory imageFactory) {
		// Uses the last-file key, which falls back to the current key and is not checked against
		// lastClearedThumbnails, so it can return an image painted before the last
		// clearThumbnails.
		return getThumbnail(DEFAULT_TICK, dest, d, forceDimensions,
			LAST_THUMBNAIL_CACHED_FILE_KEY, imageFactory);
	}

	public final BufferedImage getLastThumbnail(float tick,
		BufferedImage dest, Dimension d, boolean forceDimensions,
		ImageFactory imageFactory) {
		return getThumbnail(tick, dest, d, forceDimensions,
			LAST_THUMBNAIL_CACHED_FILE_KEY, imageFactory);
	}

	/**
	 * If a thumbnail has not been made and is not in disk cache, or if a
	 * thumbnail has been made but does not match the requested size,
	 * recreate the thumbnail and return the results.
	 * 
	 * @param tick
	 *            percent of encodedTime to capture in thumbnail.
	 * @param dest
	 *            destination image
	 * @param forcedSize
	 *            requested size of the thumbnail
	 * @param forceDimensions
	 *            if passed true, method will stretch the returned image to
	 *            fit the dimensions requested if it does not meet those
	 *            dimensions.
	 * @param thumbnailKey
	 *            use THUMBNAIL_CACHED_FILE_KEY for current thumbnails, or
	 *            LAST_THUMBNAIL_CACHED_FILE_KEY for the last cached thumbnail
	 */
	private BufferedImage getThumbnail(float tick, BufferedImage dest,
		Dimension forcedSize, boolean forceDimensions, String thumbnailKey,
		ImageFactory imageFactory) {
		// Forcing dimensions while also passing a destination of another size is rejected as
		// ambiguous. Missing sizes come from the destination or, failing that,
		// getDefaultThumbnailSize, and the shared working size is updated before any painting.
		if (forcedSize != null && Debugger.isDebugging())
			System.out.println("get thumbnail with dimensions: " + forcedSize);
		if (dest != null
			&& forceDimensions
			&& forcedSize != null
			&& (forcedSize.width != dest.getWidth()
			|| forcedSize.height != dest.getHeight())) {
			throw new IllegalArgumentException(
				"Illegal request to force dimensions.  The destination image "
					+ "provided was " + dest.getWidth() + "x"
					+ dest.getHeight()
					+ ", but the dimensions requested were "
					+ forcedSize.width + "x" + forcedSize.height + ".  So "
					+ "it was ambiguous which set of dimensions I was "
					+ "supposed to enforce.");
		}
		if (!isAnimated())
			tick = DEFAULT_TICK;
		if (forcedSize == null) {
			if (dest != null) {
				forcedSize = new Dimension(dest.getWidth(), dest.getHeight());
			} else {
				forcedSize = getDefaultThumbnailSize();
			}
		}
		File file = getCachedThumbnailFile(tick, thumbnailKey);
		if (Debugger.getMask(Debugger.DEBUG_MASK))
			System.err.println(this + " " + tick + " thumbnail " + file);
		updateMaxThumbnailSize(dest, forcedSize);

		// With no usable file the canvas is repainted at the working size. Only DEFAULT_TICK
		// thumbnails are passed to cache and timestamped here; while the canvas is not cached,
		// that keeps the image in memory until cache runs.
		if (file == null) {
			BufferedImage workingImage = cacheThumbnail(tick, dest,
				imageFactory);

			if (tick == DEFAULT_TICK) {
				cache(workingImage, THUMBNAIL_CACHED_FILE_KEY);

				setTransientValue(THUMBNAIL_TIMESTAMP_KEY
					+ getCachedThumbnailKeyForTick(DEFAULT_TICK), new Long(
					System.currentTimeMillis()));
			}

			if (forceDimensions)
				return getScaledImage(workingImage, dest, forcedSize);
			return workingImage;
		}

		try {
			BufferedImage cachedThumbnail;
			if (getTransientValue(THUMBNAIL_CACHED_FILE_KEY) != null) {
				cachedThumbnail = uncache(dest,
					THUMBNAIL_CACHED_FILE_KEY);
			} else
				cachedThumbnail = null;
			// A stored file that yields no image clears both keys and starts over, which then
			// repaints.
			if (cachedThumbnail == null) {
				setTransientValue(thumbnailKey, null, true);
				setTransientValue(THUMBNAIL_CACHED_FILE_KEY, null, true);

				return getThumbnail(tick, dest, forcedSize, forceDimensions,
					thumbnailKey, imageFactory);
			}
			Dimension requiredSize = null;

			// A resize is needed only when dimensions are forced and either the cached image
			// differs from the requested size or a separate destination was passed. A cached image
			// at least that large is drawn scaled into the destination, which is checked out if
			// none was given; a smaller one is discarded and the thumbnail is rebuilt.
			if (forceDimensions) {
				if (forcedSize != null
					&& (forcedSize.width != cachedThumbnail.getWidth() || forcedSize.height != cachedThumbnail
					.getHeight()))
					requiredSize = new Dimension(forcedSize.width,
						forcedSize.height);

				if (dest != null && dest != cachedThumbnail) {
					requiredSize = new Dimension(dest.getWidth(), dest
						.getHeight());

				}
			}

			if (requiredSize == null)
				return cachedThumbnail;
			else if (cachedThumbnail.getWidth() >= requiredSize.width
				&& cachedThumbnail.getHeight() >= requiredSize.height) {
				if (dest == null) {
					if (imageFactory == null)
						dest = ImageUtilities.checkoutImage(requiredSize.width,
							requiredSize.height);
					else
						dest = imageFactory.checkoutImage(requiredSize.width,
							requiredSize.height);
				}
				fillImage(cachedThumbnail, dest);

				return dest;
			} else {
				setTransientValue(THUMBNAIL_CACHED_FILE_KEY, null, true);
				if (imageFactory == null)
					ImageUtilities.checkinImage(cachedThumbnail);
				else
					imageFactory.checkinImage(cachedThumbnail);
				return getThumbnail(tick, dest, forcedSize, forceDimensions,
					imageFactory);

			}

		} catch (Exception e) {
			// Runtime exceptions pass through unchanged; checked exceptions are logged through
			// ErrorManager and rethrown as a RuntimeException.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			ErrorManager.println(e);
			throw new RuntimeException("An error occurred "
				+ "while working with the thumbnail of a canvas.");
		}

	}
	/**
	 * return a default dimension for making a thumbnail
	 */
	private Dimension getDefaultThumbnailSize() {
		// Fits the canvas inside 100x100 while keeping its aspect ratio: an 800x600 canvas uses
		// ratio min(0.125, 0.1667) = 0.125 and gets 100x75.
		int nw = 100;
		int nh = 100;

		int w = getWidth();
		int h = getHeight();

		double wratio = 1.0 * nw / (1.0 * w);
		double hratio = nh / (1.0 * h);
		double ratio = Math.min(wratio, hratio);
		nw = (int) (w * ratio);
		nh = (int) (h * ratio);

		return new Dimension(nw, nh);
	}
	/**
	 * @return the scaled image
	 */
	private static BufferedImage getScaledImage(BufferedImage workingImage,
		BufferedImage dest, Dimension forcedDimension) {
		// With no destination, a new scaled image is made only when the size differs; otherwise
		// the working image itself is returned. A given destination is drawn into, unless it is
		// the working image itself, and returned.
		if (dest == null) {
			if (forcedDimension != null
				&& (forcedDimension.width != workingImage.getWidth() || forcedDimension.height != workingImage
				.getHeight())) {
				dest = ImageUtilities.createScaledImage(workingImage,
					forcedDimension.width, forcedDimension.height, false, true);
				return dest;
			} else
				return workingImage;
		} else {
			fillImage(workingImage, dest);

			return dest;
		}

	}

	private static void fillImage(BufferedImage workingImage, BufferedImage dest) {
		// Clears the destination, then draws the whole source scaled separately on each axis: a
		// 200x150 source into a 100x100 destination uses 0.5 and about 0.667. Nothing happens when
		// source and destination are the same image.
		if (dest != workingImage) {
			Graphics2D g = dest.createGraphics();
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, dest.getWidth(), dest.getHeight());
			g.setComposite(AlphaComposite.SrcOver);
			g.setRenderingHints(qualityHints);
			float scaleX = (float) dest.getWidth()
				/ (float) workingImage.getWidth();
			float scaleY = (float) dest.getHeight()
				/ (float) workingImage.getHeight();
			g.scale(scaleX, scaleY);

			g.drawImage(workingImage, 0, 0, null);

			g.dispose();
		}
	}
	/**
	 * Repaints the canvas at MAX_THUMBNAIL_SIZE to make a thumbnail. If this
	 * canvas is not cached and the default tick is requested, the image is
	 * kept until the canvas is cached.
	 * 
	 * @param tick
	 *            percent of encoded time at which to sample thumbnail
	 * @param dest
	 *            destination to receive this image; may be null if we want
	 *            to create an image
	 * @param imageFactory
	 *            used to check out a new image, or null to use
	 *            ImageUtilities
	 * @return the dest if it has the working size, otherwise a new buffered
	 *         image at the working size
	 */
	private BufferedImage cacheThumbnail(float tick, BufferedImage dest,
		ImageFactory imageFactory) {
		// Needs MAX_THUMBNAIL_SIZE to be set, which getThumbnail does through
		// updateMaxThumbnailSize before calling here.
		if (MAX_THUMBNAIL_SIZE == null) {
			throw new RuntimeException(
				"There was no cached file, no destination image, "
					+ "no requested dimensions, and no pre-defined dimensions "
					+ "in VisualTreeAnimation.  I can't make a thumbnail "
					+ "without something to work with.");
		}

		// For an uncached canvas at DEFAULT_TICK, the pending in-memory thumbnail is reused unless
		// its height-to-width ratio no longer matches the canvas; a mismatched one goes back to
		// the pool and a new one is checked out at the working size. It is painted as a thumbnail
		// with children and returned without a timestamp, which getThumbnail then adds.
		if (!isCached() && tick == DEFAULT_TICK) {
			if (THUMBNAIL_IMAGE_NEED_TO_CACHE != null) {
				double r = 1.0 * getHeight() / (1.0 * getWidth());
				double r2 = 1.0 * THUMBNAIL_IMAGE_NEED_TO_CACHE.getHeight()
					/ (1.0 * THUMBNAIL_IMAGE_NEED_TO_CACHE.getWidth());
				if (r != r2) {
					ImageUtilities.checkinImage(THUMBNAIL_IMAGE_NEED_TO_CACHE);
					THUMBNAIL_IMAGE_NEED_TO_CACHE = null;
				}

			}
			if (THUMBNAIL_IMAGE_NEED_TO_CACHE == null) {
				Dimension workingSize = MAX_THUMBNAIL_SIZE;
				THUMBNAIL_IMAGE_NEED_TO_CACHE = ImageUtilities.checkoutImage(
					workingSize.width, workingSize.height);
			}

			paint(tick, THUMBNAIL_IMAGE_NEED_TO_CACHE, true, true);

			return THUMBNAIL_IMAGE_NEED_TO_CACHE;

		}

		// Otherwise the destination is painted into when it already has the working size, or else
		// a newly checked-out image is. A cached canvas is uncached while painting and cached
		// again afterwards, and the tick's timestamp is recorded.
		Dimension workingSize = MAX_THUMBNAIL_SIZE;
		BufferedImage workingImage = dest;

		if (dest == null || dest.getWidth() != workingSize.width
			|| dest.getHeight() != workingSize.height) {

			if (imageFactory == null)
				workingImage = ImageUtilities.checkoutImage(workingSize.width,
					workingSize.height);
			else
				workingImage = imageFactory.checkoutImage(workingSize.width,
					workingSize.height);
		}

		boolean cached = isCached();
		if (cached)
			uncache();

		paint(tick, workingImage, true, true);

		if (cached)
			cache();

		setTransientValue(THUMBNAIL_TIMESTAMP_KEY
			+ getCachedThumbnailKeyForTick(tick), new Long(System
			.currentTimeMillis()));
		if (Debugger.getMask(Debugger.DEBUG_MASK))
			System.err.println("setting " + THUMBNAIL_TIMESTAMP_KEY + tick
				+ " : " + System.currentTimeMillis());

		return workingImage;
	}

	protected void cache(BufferedImage bi, String key) {
		// Thumbnails are written to files prefixed "vct" and other images to "vc". While the
		// canvas is not cached, a thumbnail is only kept in THUMBNAIL_IMAGE_NEED_TO_CACHE and
		// written later by cache. Write failures are ignored.
		String prefix = "vc";
		if (key.equals(THUMBNAIL_CACHED_FILE_KEY))
			prefix = "vct";
		if (Debugger.getMask(Debugger.DEBUG_MASK))
			System.out.println("caching canvas: " + this);

		if (!isCached() && key.equals(THUMBNAIL_CACHED_FILE_KEY)) {

			THUMBNAIL_IMAGE_NEED_TO_CACHE = bi;

			return;
		}

		try {
			super.cache(bi, prefix, key);
		} catch (IOException e) {
		}
	}

	/**
	 * Thumbnail waiting in memory to be written to disk when the canvas is next cached;
	 * cacheThumbnail reuses it while its aspect ratio still matches the canvas.
	 */
	private transient BufferedImage THUMBNAIL_IMAGE_NEED_TO_CACHE = null;

	private void updateMaxThumbnailSize(BufferedImage dest, Dimension d) {
		// The first size is stored as given. Later sizes widen the shared working size, which is
		// then fitted to this canvas's aspect ratio: 100x75 with a 120x120 request on an 800x600
		// canvas becomes 120x120, then ratio min(0.15, 0.2) = 0.15 gives 120x90. A destination
		// image only enlarges the size, without refitting.
		if (d != null) {
			if (MAX_THUMBNAIL_SIZE == null) {
				MAX_THUMBNAIL_SIZE = new Dimension(d.width, d.height);
			} else {
				if (d.width > MAX_THUMBNAIL_SIZE.width)
					MAX_THUMBNAIL_SIZE.width = d.width;
				if (d.height > MAX_THUMBNAIL_SIZE.height)
					MAX_THUMBNAIL_SIZE.height = d.height;
				int w = getWidth();
				int h = getHeight();
				double wratio = 1.0 * MAX_THUMBNAIL_SIZE.width
					/ (1.0 * w);
				double hratio = 1.0 * MAX_THUMBNAIL_SIZE.height
					/ (1.0 * h);
				double ratio = Math.min(wratio, hratio);
				MAX_THUMBNAIL_SIZE.width = (int) (w * ratio);
				MAX_THUMBNAIL_SIZE.height = (int) (h * ratio);
			}
		}

		if (dest != null) {
			int w = dest.getWidth();
			int h = dest.getHeight();
			if (MAX_THUMBNAIL_SIZE == null) {
				MAX_THUMBNAIL_SIZE = new Dimension(w, h);
			} else {
				if (w > MAX_THUMBNAIL_SIZE.width)
					MAX_THUMBNAIL_SIZE.width = w;
				if (h > MAX_THUMBNAIL_SIZE.height)
					MAX_THUMBNAIL_SIZE.height = h;
			}
		}
	}
	/**
	 * return null if no File is found
	 */
	private File getCachedThumbnailFile(float tick, String thumbnailKey) {
		// The last-file key falls back to the current key when it is empty. Only the current key
		// is checked against lastClearedThumbnails; a stale one is cleared and no file is
		// returned. The key is compared by identity with the constant that the public overloads
		// pass.
		String s = (String) getTransientValue(thumbnailKey);
		if (s == null && thumbnailKey == LAST_THUMBNAIL_CACHED_FILE_KEY)
			s = (String) getTransientValue(THUMBNAIL_CACHED_FILE_KEY);
		File file = null;
		if (s != null)
			file = new File(s);

		if (Debugger.getMask(Debugger.DEBUG_MASK)) {
			System.out.println(thumbnailKey + tick + " : " + s + " "
				+ getTransientValue(THUMBNAIL_TIMESTAMP_KEY
				+ getCachedThumbnailKeyForTick(tick)));
		}
		if (thumbnailKey != LAST_THUMBNAIL_CACHED_FILE_KEY) {
			if (!isThumbnailUpToDate(tick)) {

				setTransientValue(thumbnailKey, null);

				file = null;
			}
		}
		return file;
	}

	public boolean isThumbnailUpToDate(float tick) {
		// Uses the same tick key as the other thumbnail methods; a timestamp equal to the cut-off
		// still counts as current.
		Number number = (Number) getTransientValue(THUMBNAIL_TIMESTAMP_KEY
			+ getCachedThumbnailKeyForTick(tick));
		if (number != null && number.longValue() >= lastClearedThumbnails)
			return true;
		return false;
	}

	int getCachedThumbnailKeyForTick(float tick) {
		// Thousandths of a tick as an int: 0.25 gives 250 and -1 gives -1000, so ticks closer than
		// 0.001 can share a key.
		return (int) (1000 * tick);
	}

	public final synchronized void paint(BufferedImage bi) {
		// Paints DEFAULT_TICK with children, neither as a thumbnail nor in playback mode.
		paint(DEFAULT_TICK, bi);
	}

	public final synchronized void paint(float percent, BufferedImage bi) {
		paint(percent, bi, true, false, false);
	}

	public final synchronized void paint(float percent, BufferedImage bi,
		boolean includeChildren, boolean isThumbnail) {
		paint(percent, bi, includeChildren, isThumbnail, false);

	}

	public final synchronized void paint(float percent, BufferedImage bi,
		boolean includeChildren, boolean isThumbnail, boolean isPlayback) {
		// Clears the image to transparent and scales the canvas to fill it, each axis separately:
		// an 800x600 canvas painted into a 100x75 image uses 0.125 on both axes. Optional hints
		// mark thumbnail and playback rendering.
		Graphics2D g = bi.createGraphics();
		if (isThumbnail) {
			g.setRenderingHint(KEY_THUMBNAIL_RENDER,
				VALUE_THUMBNAIL_RENDER_TRUE);
		}
		if (isPlayback) {
			g.setRenderingHint(KEY_PLAYBACK_MODE, VALUE_PLAYBACK_MODE_TRUE);
		}
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		float scaleX = (float) bi.getWidth() / (float) getWidth();
		float scaleY = (float) bi.getHeight() / (float) getHeight();
		g.scale(scaleX, scaleY);

		paint(percent, g, true, includeChildren);
		g.dispose();
	}

	public long getSlideHashCode() {
		// Sum of the unique ID and the last-modified time, so it changes whenever a different
		// modification time is stored.
		return getUniqueID() + getLastModifiedTime();
	}

	public float getPercentForTime(double time) {
		// Percent of the duration, clamped to 0 below and to 99 at or above 100: with a duration
		// of 2, time 0.5 gives 25 and time 2 gives 99.
		double percentFraction = time / (double) getDuration();
		float percent = (float) (percentFraction * 100.0);
		if (percent < 0)
			percent = 0;
		else if (percent >= 100)
			percent = 99;
		return percent;
	}
	// end of class VisualCanvas
}
