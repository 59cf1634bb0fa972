package com.t4l.visual;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Fillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.HasStroke;
import com.t4l.awt.HasTransparency;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.awt.SourceInComposite;
import com.t4l.awt.paintedstroke.PaintedStroke;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLExporter;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Links;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.FastBlur;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileLockedException;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.mac.MacGraphics2D;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.raster.filters.BrightnessContrast;
import com.t4l.raster.filters.HSLAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MergeImage;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.raster.filters.Opacity;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.effects.ManagedObjectAnimation;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;

import org.apache.batik.ext.awt.image.codec.PNGEncodeParam;
import org.apache.batik.ext.awt.image.codec.PNGImageEncoder;

/**
 *  The VisualMember class is superclass of elements such as VisualTextBox
 *  and VisualShape.  This superclass defines common properties shared
 *  by all members, such as transforms, shadows, filters and drawing characteristics.
 *  <br>
 *  Finally, the file creation methods are located in this file.
 *
 */

public abstract class VisualMember extends VisualComponent implements HasTransparency, HasDropShadow, HTMLExporter, Flippable {

	/** Key for the AlphaComposite alpha value.
	 */
	public static final String ALPHA_KEY = "alpha";

	/** Key into the retrieval of the object's transform.
	 */
	public static final String TRANSFORM_KEY = "transform";
	
	/** Key used to determine if the object is visible or not. */
	public static final String VISIBLE_KEY = "visible";
	
	/** The key used to look up the clipping value of this member.  The return 
	 * value will be an instance of Shape.
	 */
	public static final String CLIPPING_SHAPE_VALUE	= "clipping shape";
	
  /**
   * Key of the PaintedStroke read by getBorder() and painted by paintBorder(); it has no visible
   * effect unless BORDER_ACTIVE_KEY holds TRUE.
   */
  public static final String BORDER_KEY = "border";
	
	/** Used to active the border or not.  The return value is a Boolean. */
	public static final String BORDER_ACTIVE_KEY	= "border on";

  /** Key used to retrieve the ImageFilter[].
	 */
	public static final String FILTER_KEY	= "filter";
	/**
	 * Key of an optional Boolean; when it is absent, isFilterActive() falls back to whether the
	 * current mode has a filter whose isUsed() is true.
	 */
	public static final String FILTER_ACTIVE_KEY	= "filter active";
	
	/** Where we hold our cached image, if any.
	 */
	public static final String FILTER_CACHED_IMAGE = "filtercache";

	/** The cursor to use here, or null if to take the present cursor.
	 */
	public static final String CURSOR_KEY = "cursor";
	
	/** Where we hold our cached shadow, if any. */
	protected static final String SHADOW_IMAGE_PATH	= "shadow image path";
	
	/**
	 * Static, so one lock is shared by every VisualMember: cache() and _getFilterCachedImage() on
	 * different members wait for one another while they touch filter caches and the CachedImageKey
	 * counter.
	 */
	private static Object cachingLock = new Object();
	
	public static boolean ALWAYS_ACCEPT_CHILDREN = false;
	
	/**
	 * When true, createVisualMember() tests animation formats before image formats; when false,
	 * image types win and animation formats are only tried for files that no image reader claims.
	 */
	public static boolean SUPPORT_ANIMATIONS = false;
	
	/**
	 * Value key marking a member as taken from a library; createVisualMember() stores "true" under
	 * it when DRAG_HASHTABLE carries an entry under this same key.
	 */
	public static final String LIBRARY_MEMBER = "library member";

	/**
	 * Static table a caller fills before calling createVisualMember(): its "name" entry renames
	 * the new members and its LIBRARY_MEMBER entry flags them. The File and URL variants clear it
	 * only after producing at least one member, so entries survive a failed import.
	 */
	public static final Hashtable DRAG_HASHTABLE = new Hashtable();

	/**
	 * Default shadow values are written with the lock lifted so they are stored even if the member
	 * starts out locked. Black differs from defaultShadowColor, so it is stored explicitly, while
	 * the 12.5 offset equals the getter's default and setShadowOffset() skips storing it.
	 */
	public VisualMember() {
		super();
		boolean isLocked = isLocked();
		setLocked(false);
		setShadowColor(Color.black);
		setShadowOffset(12.5f);
		setLocked(isLocked);
	}
	
	/** Returns all links for this member.
	 */
	public Object[] getLinks(Class c) {
		Object t = getLink();
		if(t != null && (c == null || c.isInstance(t))) {
			return new Object[] { t };
		}
		return new Object[0];
	}
	
	/**
	 * @return Returns true if this member is the source of an animation.
	 */
	public boolean isAnimated() {
		// Delegates to isObjectAnimationActive(), so a stored animation name alone does not count
		// until the active flag is TRUE.
		if(isObjectAnimationActive()) {
			return true;
		} else {
			return false;
		}
	}
	
	/** Returns true if the drop shadow is active and
	 * false if it isn't.
	 */
	public boolean isShadowActive() {
		// A missing "shadow on" value counts as off, which is also the state trimProperties()
		// produces by removing the key.
		Boolean b = (Boolean)getValue("shadow on");
		if(b == null) return false;
		return b.booleanValue();
	}

	/** Turns the drop shadow on or off.  Turning it off releases the cached shadow.
	 */
	public void setShadowActive(boolean b) {
		// The value is written only on a change; switching off also flushes the cached shadow
		// image, so the shadow is built again the next time it is drawn.
		if(b != isShadowActive()) {
			setValue("shadow on", new Boolean(b));
		}
		if(!b && cachedShadow != null) {
			cachedShadow.flush();
			cachedShadow = null;
		}
	}
	
	/** Also restores the shadow image path, the rollover and pressed states and the softlinks. */
	public void loadKeys(XMLTag tag, Hashtable resources) {
		super.loadKeys(tag, resources);
		// outputXML() saves the shadow as a resource and records its name under "shadow". The
		// resources table maps that name to a URL, AuthenticatingURL, File or path String, which
		// becomes the absolute path that uncache() later reads the shadow from.
		String shadowResource = (String)getValue("shadow");
		if(shadowResource != null) {
			File file = null;
			String path = null;
			Object obj = resources.get(shadowResource);
			if(obj instanceof URL) {
				file = MiscFile.getFile((URL)obj);
			} else if(obj instanceof AuthenticatingURL) {
				file = MiscFile.getFile((AuthenticatingURL)obj);
			} else if(obj instanceof File) {
				file = (File)obj;
			} else if(obj instanceof String) {
				path = (String)obj;
			}
			if(file != null) path = file.getAbsolutePath();
			if(path != null) {
				setTransientValue(SHADOW_IMAGE_PATH, path);
			}
		}
		// The lock is lifted while the mode-specific filters and alphas below are stored, and the
		// earlier lock state is put back at the end.
		boolean wasLocked = isLocked();
		setLocked(false);
		// Each rolled_ or pressed_ key first switches to its mouse mode, so setImageFilter() and
		// setAlpha() write into that mode's override table instead of the normal values; a single
		// stored filter becomes a one-element array.
		if(getValue("rolled_filter") != null) {
			setMode(MOUSE_ROLLOVER);
			Object obj = getValue("rolled_filter");
			if(obj instanceof ImageFilter) {
				setImageFilter(new ImageFilter[] { (ImageFilter)obj } );
			}
		}
		if(getValue("rolled_alpha") != null) {
			setMode(MOUSE_ROLLOVER);
			Object obj = getValue("rolled_alpha");
			if(obj instanceof Number) {
				setAlpha(((Number)obj).floatValue());
			}
		}
		if(getValue("pressed_filter") != null) {
			setMode(MOUSE_PRESSED);
			Object obj = getValue("pressed_filter");
			if(obj instanceof ImageFilter) {
				setImageFilter(new ImageFilter[] { (ImageFilter)obj } );
			}
		}
		if(getValue("pressed_alpha") != null) {
			setMode(MOUSE_PRESSED);
			Object obj = getValue("pressed_alpha");
			if(obj instanceof Number) {
				setAlpha(((Number)obj).floatValue());
			}
		}
		// The four transport keys are cleared once their content has moved into the mode tables.
		setTransientValue("rolled_filter", null);
		setTransientValue("pressed_filter", null);
		setTransientValue("rolled_alpha", null);
		setTransientValue("pressed_alpha", null);
		// Returning to the normal mode matters: left in MOUSE_PRESSED, every later setValue() on a
		// non-sacred key would land in the pressed table.
		setMode(MOUSE_NULL);
		// outputXML() writes the softlink IDs as one string; XMLUtils.parseLongArray() turns it
		// back into numbers for softlinkIDs, and the string value is then removed.
		if(getValue("softlinks")!=null) {
			String s = (String)getValue("softlinks");
			long[] slinks = XMLUtils.parseLongArray(s);
			if(slinks.length > 0) {
				for(int i=0;i<slinks.length;i++) {
					softlinkIDs.add(new Long(slinks[i]));
				}
			}
			setValue("softlinks", null);
		}
		setLocked(wasLocked);
	}

	/** Assigns all properties in a way suitable for Copy & Paste.
	 */
	public abstract void assign(Object obj);

	/** Assigns the properties of another visual member to this one,
	 * including its clipping and the filters and alpha of each mouse mode.
	 */
	public void assignMember(VisualComponent c, boolean cloneChildren) {
		if(!(c instanceof VisualMember)) {
			throw new IllegalArgumentException("The argument should be a VisualMember, instead it was a " + c.getClass().getName());
		}
		assignComponent(c, cloneChildren);
		boolean wasLocked = c.isLocked();
		setLocked(false);
    VisualMember source = (VisualMember)c;
		// Copying the path lets uncache() on this member reload the same saved shadow image as the
		// source.
		setTransientValue(SHADOW_IMAGE_PATH, source.getTransientValue(SHADOW_IMAGE_PATH));
		Shape oldClipping = ((VisualMember)c).getClipping();
		if(oldClipping != null) {
			// The clipping is copied into a new GeneralPath so later edits to one member's
			// clipping do not affect the other; it is already in member space, so no transform is
			// applied.
			setClipping(new GeneralPath(oldClipping), false);
		}
		// The filtered-image table is cleared so filtered images are rendered again for this
		// member.
		setTransientValue (CACHE_FILTER_KEY, null);
    int mode = getMode();
    int sourceMode = source.getMode();
		setMode(MOUSE_NULL);
    source.setMode(MOUSE_NULL);
		// Alpha is copied together with the filters and only when the source has filters in that
		// mode; a source with an alpha but no filter leaves this member's alpha unchanged.
		if(source.getRealImageFilter() != null) {
			setAlpha(source.getAlpha());
			setImageFilter(source.copyImageFilter());
		}
		// hasMode() is true only when the mode's table holds a value that differs from the normal
		// one, so a mode that merely repeats normal values is not copied.
		if (source.hasMode(MOUSE_ROLLOVER)) {
			setMode(MOUSE_ROLLOVER);
			source.setMode(MOUSE_ROLLOVER);
			if(source.getRealImageFilter() != null) {
				setAlpha(source.getAlpha());
				setImageFilter(source.copyImageFilter());
			}
		}
		if (source.hasMode(MOUSE_PRESSED)) {
			setMode(MOUSE_PRESSED);
			source.setMode(MOUSE_PRESSED);
			if(source.getRealImageFilter() != null) {
				setAlpha(source.getAlpha());
				setImageFilter(source.copyImageFilter());
			}
		}
		setMode(mode);
		source.setMode(sourceMode);
		setLocked(wasLocked);
		// setDirty(true) throws away this member's cached shadow and filtered images and marks its
		// parents and the canvas dirty.
		setDirty(true);
	}
	
	/** Sets the color of the drop shadow.  The alpha component of the Color
	 * argument will be ignored.
	 */
	public void setShadowColor(Color color) {
		// An alpha below 255 is stripped and reported with a stack dump instead of being rejected:
		// Color(0, 0, 0, 128) is stored as opaque black.
		if(color.getAlpha()<255) {
			System.err.println ("Illegal attempt to assign an alpha component to the color of the drop shadow.  Transparency may be assigned, but not through the setShadowColor() method.  See setShadowAlpha().");
			Thread.dumpStack();
			color = new Color(color.getRed(), color.getGreen(), color.getBlue());
		}
		// The color is baked into the cached shadow image, so a changed color on an active shadow
		// makes paintShadowColor(0) recolor that image in place, building it first if needed,
		// instead of blurring again.
		if(!color.equals(getShadowColor()) && setValue("shadow color", color) && (isShadowActive())) {
			paintShadowColor(0);
		}
	}
	
  public boolean equals(Object obj) {
		if(!(obj instanceof VisualMember)) return false;
    if(obj == this) return true;
		if(!super.equals(obj)) return false;
    return true;
  }

	/**
	 * Fallback of getShadowColor() and the value trimProperties() removes as a default; members
	 * made by the constructor store black instead, which differs from it.
	 */
	private final transient Color defaultShadowColor = new Color(50, 50, 50);

	/** Gets the color of the drop shadow.  The alpha component will always
	 * be 255 (completely opaque).
	 */
	public Color getShadowColor() {
		return (Color)getValue("shadow color", defaultShadowColor, true);
	}

	/** Sets the alpha component of the shadow color.  This must be between
	 * zero and one (inclusive) or an IllegalArgumentException will be thrown.
	 */
	public void setShadowAlpha(float alpha) {
		// Both bounds are allowed: 0 gives an invisible shadow and 1 an opaque one, while 1.01
		// throws.
		if((alpha < 0) || (alpha > 1)) {
			throw new IllegalArgumentException("The alpha component of a drop shadow must be between zero and one.");
		}
		if(alpha != getShadowAlpha()) {
			setValue("shadow alpha", new Float(alpha));
		}
	}

	/** Gets the alpha component of the shadow color.  This is as set in
	 * setShadowAlpha().  The default is 0.5.
	 */
	public float getShadowAlpha() {
		return getFloatValue("shadow alpha", 0.5f, true);
	}

	/** Sets the blur of the shadow.  This must not be less than zero or an
	 * IllegalArgumentException will be thrown.  Changing it invalidates
	 * the cached shadow.
	 */
	public void setShadowDiffusion(float diffusion) {
		// Zero is allowed and gives makeShadow() a radius of 1. The cache is invalidated because
		// the blur is baked into the shadow image; offset, angle and shadow alpha are applied at
		// paint time and need no rebuild.
		if(diffusion < 0) {
			throw new IllegalArgumentException("The diffusion component of a drop shadow must not be less than zero.");
		}
		if(diffusion != getShadowDiffusion()) {
			setValue("shadow blur", new Float(diffusion));
			invalidateShadow();
		}
	}


	/**
	 * Guards swaps of cachedShadow between invalidateShadow(), paintShadow() and the end of
	 * makeShadow().
	 */
	private final transient Object shadowLock = new Object();

	/** Releases the cached shadow so that it is
	 * re-created the next time it is drawn.
	 */
	public void invalidateShadow() {
		// The image is flushed and checked back into the ImageUtilities pool before the reference
		// is dropped; needsToCache on the member and its canvas requests the next caching pass.
		synchronized(shadowLock) {
			if(cachedShadow != null) {
				cachedShadow.flush();
				ImageUtilities.checkinImage (cachedShadow);
				cachedShadow = null;
			}
			needsToCache = true;
			VisualCanvas vc = getCanvas();
			if(vc != null) vc.needsToCache = true;
		}
	}

	/** Gets the blur of the shadow.  The default is 10.
	 */
	public float getShadowDiffusion() {
		// With this default makeShadow() uses a radius of 10 + 1 = 11, which is also its blur
		// kernel size.
		return getFloatValue("shadow blur", 10.0f, true);
	}

	/** Sets the distance between this member and its shadow.
	 */
	public void setShadowOffset(float offset) {
		// Only the magnitude is stored; the direction comes from getShadowTheta(). The offset is
		// applied when painting, so the cached shadow stays valid.
		if(offset != getShadowOffset()) {
			setValue("shadow offset", new Float(offset));
		}
	}

	/** Gets the distance between this member and its shadow.
	 * This is the magnitude of the offset rather than the offset's
	 * components.  The default is 12.5.
	 */
	public float getShadowOffset() {
		return getFloatValue("shadow offset", 12.5f, true);
	}
	
	/** Sets the angle of the shadow in radians.  It is stored in degrees.
	 */
	public void setShadowTheta(float theta) {
		// The comparison is in radians and the storage in degrees: Math.PI / 2 is stored as 90,
		// which getShadowTheta() turns back into about 1.5708.
		if(theta != getShadowTheta()) {
			setValue("shadow angle", new Float(theta*180f/Math.PI));
		}
	}

	/** Gets the angle of the shadow in radians.  The default is 3/4 Pi.
	 */
	public float getShadowTheta() {
		// The default 3π/4 equals 135 degrees, the stored value trimProperties() removes.
		// paintShadow() subtracts π/2 from it, so the default shadow falls down and to the right
		// on screen.
		Number f = (Number)getValue("shadow angle", null, true);
		if(f == null) return 3 * (float)Math.PI / 4.0f;
		return (float)(f.floatValue() * Math.PI / 180.0f);
	}
  
  /**Sets the transparency value.
   */
  public void setAlpha (Float a) {
    // A null alpha passes the check and clears the value, after which getAlpha() reports 1. The
    // Float is unboxed for the range test, so 1.5f throws while 1f is accepted.
    if (a != null && (a < 0 || a > 1)) throw new IllegalArgumentException ("The alpha value ("+a+") must be between zero and one.");
    setValue (ALPHA_KEY, a);
  }

  public void setAlpha (float a) {
    setAlpha (new Float (a));
  }
  
  /**Gets the alpha value for this object.
   */
  public float getAlpha () {
    // Reads the current mode's alpha, falling back to the normal alpha when that mode has none,
    // and to 1 when neither is set.
    Number f = (Number)getValue (ALPHA_KEY);
    if (f == null) return 1;
    return f.floatValue();
  }

  /**
   * Returns the outline in member space, before getTransform(); getOutline() transforms a
   * GeneralPath result in place, so an implementation should return a path no other code holds.
   */
  public abstract Shape getMemberOutline(boolean includeStroke);
	
  /**
   * Maps the member outline into canvas space; a GeneralPath result is transformed in place, while
   * any other Shape is copied by createTransformedShape().
   */
  public Shape getOutline(boolean includeStroke) {
  	Shape shape = getMemberOutline(includeStroke);
		AffineTransform t = getTransform();
		if(shape instanceof GeneralPath) {
			((GeneralPath)shape).transform(t);
			return shape;
		} else {
			return t.createTransformedShape(shape);
		}
	}
	
	/**
	 * Lets a caller pass the same path on every call, as paint() and makeShadow() do with
	 * recycledPath, instead of allocating one; the subclass fills dest, which is then transformed
	 * to canvas space.
	 */
	public GeneralPath getOutline(boolean includeStroke, GeneralPath dest) {
		if(dest == null) {
			dest = new GeneralPath();
		}
		getMemberOutline(includeStroke, dest);
		dest.transform(getTransform());
		return dest;
	}

	/**
	 * getOutline(boolean, GeneralPath) ignores the return value and keeps using dest, so an
	 * implementation must write its outline into dest.
	 */
	public abstract GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest);

	/**	The transform used to modify this object.
	 */
	public void transform(AffineTransform t) {
		// A locked member ignores the call without error.
		if(isLocked()) return;

		// apply to a copy first so a zero-determinant result is rejected
		// before it is stored

		AffineTransform temp = getTransform();
		// preConcatenate applies t after the current transform, that is in canvas space: a current
		// translate(10, 0) followed by t = scale(2) sends a point at x to 2 × (x + 10).
		temp.preConcatenate(t);

		if(temp.getDeterminant() == 0) {
			System.err.println(getTransform()+"\n"+t+"\n"+temp);
			throw new RuntimeException("Transforming the current matrix as requested makes a non-invertible transform.");
		}
		setTransform(temp);
	}

	/**	Gets the shape (not the outline), used for clipping this
	 * object's appearance.  This is the clipping of media, not
	 * the clipping that might have been set inside the
	 * native file format.
	 */
	public Shape getClipping() {
		// A URL value is downloaded, parsed with MiscAWT.inputShape() and written back in its
		// place; on failure the shape stays null and that null is stored, so the download is not
		// retried.
		Object obj = getValue(CLIPPING_SHAPE_VALUE);
		Shape shape = null;
		if(obj instanceof URL) {
			try {
				String s = new String(MiscIO.download(new AuthenticatingURL((URL)obj), null));
				shape = MiscAWT.inputShape(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
			setValue(CLIPPING_SHAPE_VALUE, shape);
		} else  {
			shape = (Shape)obj;
		}
		return shape;
	}

	/** Sets the clipping; the shape is given in transformed space and
	 * is mapped back through the inverse of getTransform().
	 */
	public void setClipping(Shape shape) {
		setClipping(shape, true);
	}

	/**	Sets the clipping.  If includeTransform is true the shape is
	 * mapped back through the inverse of getTransform(); otherwise it is
	 * assumed to be in the same space as what getClipping() returns.
	 */
	public void setClipping(Shape shape, boolean includeTransform) {
		// Example: under a transform that scales by 2, a canvas rectangle (0, 0, 100, 100) is
		// stored as (0, 0, 50, 50). A singular transform is rethrown as RuntimeException. The
		// shadow is invalidated because makeShadow() paints through the clipping.
		if(shape != null && includeTransform) {
			AffineTransform t = getTransform();
			try {
				t = t.createInverse();
				shape = t.createTransformedShape(shape);
			} catch (NoninvertibleTransformException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		setValue(CLIPPING_SHAPE_VALUE, shape);
		invalidateShadow();
	}

	/**	Returns a copy of the transform applied to all operations made on this
	 * object.
	 *
	 * the transforms are used for all borders, shadows, and objects.
	 */
	public AffineTransform getTransform() {
		// A copy is returned, so callers such as transform() and makeShadow() may change it
		// freely; a missing transform reads as the identity.
		AffineTransform t = (AffineTransform)getValue(TRANSFORM_KEY);
		if(t == null) {
			return new AffineTransform();
		} else {
			return new AffineTransform(t);
		}
	}
	/**	Selects the AffineTrasform for the object.
	 *	the transforms are used for all borders, shadows, and objects.
	 */
	public void setTransform(AffineTransform t) {
		// setValue() rejects a transform whose determinant is zero, so passing one here throws a
		// RuntimeException.
		setValue(TRANSFORM_KEY, t);
	}

	// Tree implementation

	public boolean getAllowsChildren() {return false;}

	/**
	 * Canvas-space bounds including the stroke.
	 */
	public final Rectangle2D getBounds() {
		return getBounds(true, true);
	}

	public abstract Rectangle2D getBounds(boolean applyTransform, boolean includeStroke);

	/**
	 * Adds the padded, offset rectangle from getShadowBounds(); measuring it turns the shadow off
	 * and on again through setShadowActive(), which also releases the cached shadow image.
	 */
	public final Rectangle2D getBoundsWithShadow() {
		Rectangle2D bounds = getBounds();
		if(isShadowActive()) {
			Rectangle2D shadowBounds = getShadowBounds();
			return bounds.createUnion(shadowBounds);
		} else {
			return bounds;
		}
	}

	/**
	 * Builds the shadow when none is cached and then recolors it; setShadowColor() is its caller.
	 */
	private void paintShadowColor(int frame) {
		if(cachedShadow == null) cachedShadow = makeShadow(frame);
		paintShadowColor(cachedShadow);
	}

	/**
	 * SourceInComposite.compose() recolors the blurred shadow with the shadow color; the shadow
	 * alpha is not applied here but when painting.
	 */
	private void paintShadowColor(BufferedImage bi) {
		SourceInComposite.compose(bi, getShadowColor());
	}


	/**
	 * Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel: 10.6 becomes
	 * 11 and 10.4 becomes 10.
	 */
	public int getHeight() {
		return (int)(getBounds(true, true).getHeight() + 0.5);
	}

	public int getWidth() {
		return (int)(getBounds(true, true).getWidth() + 0.5);
	}

	public int getHeight(boolean applyTransform) {
		return (int)(getBounds(applyTransform, true).getHeight() + 0.5);
	}

	public int getWidth(boolean applyTransform) {
		return (int)(getBounds(applyTransform, true).getWidth() + 0.5);
	}

	/**
	 * Renders the member into a pooled ARGB buffer, blurs it with FastBlur and recolors it. The
	 * result is returned rather than stored; callers keep it in cachedShadow, and any previous
	 * cachedShadow is released here.
	 */
	public BufferedImage makeShadow(int frame) {
		System.currentTimeMillis();
		// The three corners of the untransformed bounds, once mapped through the member transform,
		// give the member's size on screen: a 100 by 50 rectangle rotated 90 degrees still
		// measures 100 along its top edge and 50 along its left edge. The first width and height,
		// taken before mapping, are overwritten.
		Rectangle2D rect = getBounds(false, true);
		Point2D topleft = new Point2D.Double(rect.getX(), rect.getY());
		Point2D topright = new Point2D.Double(rect.getX()+rect.getWidth(), rect.getY());
		Point2D bottomleft = new Point2D.Double(rect.getX(), rect.getY()+rect.getHeight());
		double transformedWidth = topleft.distance(topright);
		double transformedHeight = topleft.distance(bottomleft);
		AffineTransform t = getTransform();
		t.transform(topleft, topleft);
		t.transform(topright, topright);
		t.transform(bottomleft, bottomleft);
		transformedWidth = topleft.distance(topright);
		transformedHeight = topleft.distance(bottomleft);
		// The padding uses the fixed maximum kernel of 26 rather than kernelSize, so a member 100
		// wide gets a buffer 100 + 52 + 1 = 153 wide whatever the blur.
		float radius = getShadowDiffusion()+1;
		int kernelSize = (int)radius;
		int maxKernelSize = 26;
		int maxWidth = (int)(transformedWidth + 2*maxKernelSize + 1);
		int maxHeight = (int)(transformedHeight + 2*maxKernelSize + 1);
		BufferedImage shadow1 = ImageUtilities.checkoutImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g2 = shadow1.createGraphics();
		g2.setRenderingHints(qualityHints);
		AffineTransform transform = g2.getTransform();
		try {
			// Maps the transformed corners onto the buffer inset by kernelSize on each side,
			// stretching the member to fill that inset: with the default kernel of 11 a 100-wide
			// member covers x 11 to 142 of the 153. paintShadow() maps the inset back onto the
			// corners. A failure is logged and the mapping is left out.
			transform.preConcatenate(AffineTransformUtils.createTransform(topleft, topright, bottomleft, new Point2D.Double( kernelSize, kernelSize), new Point2D.Double(shadow1.getWidth() - kernelSize, kernelSize), new Point2D.Double(kernelSize, shadow1.getHeight()-kernelSize)));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		// Concatenating t last sends member-space drawing through the member transform first; the
		// clipping set next is in member space and so lines up with the drawing.
		transform.concatenate(t);
		g2.setTransform(transform);
		g2.setComposite(AlphaComposite.SrcOver);
  	g2.setClip(getClipping());

		final Graphics2D g3 = g2;
		final AffineTransform ftransform = transform;
    final int fKernelSize = kernelSize;
    final int fShadowWidth = shadow1.getWidth();
    final int fShadowHeight = shadow1.getHeight();
    final int fFrame = frame;

  	// With active filters the cached filtered image is copied into the inset under an identity
  	// transform, so the shadow follows the filtered look; without filters, or when no filtered
  	// image is available, the member and its children are painted directly.
  	Runnable paintingRunnable = new Runnable() {
    	public void run() {
        if(getImageFilter()!=null && isFilterActive()) {
          BufferedImage bi = getFilterCachedImage(fFrame, ftransform);
          recycledPath = getOutline(true, recycledPath);
          Rectangle targetRect = MiscAWT.getBounds(recycledPath, ftransform, null).getBounds();
          if (bi != null) {
            g3.setTransform(new AffineTransform());
            g3.drawImage(bi,fKernelSize,fKernelSize,fShadowWidth-fKernelSize,fShadowHeight-fKernelSize,0, 0, bi.getWidth(),bi.getHeight() ,null );
            g3.setTransform(ftransform);
          } else {
            paintMember(fFrame, g3, false);
            paintMemberChildren(fFrame, g3, false);
          }
        } else {
          paintMember(fFrame, g3, false);
          paintMemberChildren(fFrame, g3, false);
        }
      }
    };
    // The Runnable runs at once on the calling thread; g3 and g2 refer to the same graphics.
    paintingRunnable.run();
		g3.dispose();
		g2.dispose();
		// The blur needs a second pooled buffer of the same size and type; shadowBlur() returns
		// the image to use, which is assigned back to shadow2.
		BufferedImage shadow2 = ImageUtilities.checkoutImage(shadow1.getWidth(), shadow1.getHeight(), shadow1.getType(), true);

		shadow2 = FastBlur.shadowBlur(shadow1, shadow2, kernelSize);

		// Recoloring and releasing the previous cachedShadow happen under shadowLock, the lock
		// invalidateShadow() also takes. The unblurred buffer goes back to the pool afterwards.
		synchronized(shadowLock) {
			paintShadowColor(shadow2);
			if(cachedShadow != null) {
				cachedShadow.flush();
				ImageUtilities.checkinImage(cachedShadow);
				cachedShadow = null;
			}
		}

		ImageUtilities.checkinImage(shadow1);

		return shadow2;
	}
  
  /**
   * Blurred, recolored shadow image from the ImageUtilities pool; null means it must be built by
   * makeShadow() or reloaded by uncache().
   */
  private transient BufferedImage cachedShadow = null;
	
  /**
   * Reused by paint() and makeShadow() through getOutline(boolean, GeneralPath) to avoid
   * allocating a path for each paint.
   */
  private transient GeneralPath recycledPath;
	
	/** We cache the image created by the filter, since rerendering it is expensive.
	 */
	transient BufferedImage cachedImage;

  /** Writes the filtered images and the shadow out to cache files and
	 * releases the in-memory buffers.
	 */
	public void cache() {
		synchronized(cachingLock) {
			Hashtable cachedTable = (Hashtable)getTransientValue(CACHE_FILTER_KEY);
			if(cachedTable != null) {
				Enumeration e = cachedTable.keys();
				while(e.hasMoreElements()) {
					CachedImageKey key = (CachedImageKey)e.nextElement();
					Object value = cachedTable.get(key);
					if(value instanceof BufferedImage) {
						BufferedImage bi = (BufferedImage)value;
						try {
							long id = Long.decode(getUniqueID() + "000" + key.key_id).longValue();
							cachedTable.put(key, MiscAWT.cache(id, bi));
							bi.flush();
						} catch (Exception e1) {
						}
					}
				}
				setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
			}
			if(cachedShadow != null) {
				try {
					// The shadow file is written only outside playback, and only when the member
					// is dirty or has no saved path yet; otherwise the existing file is kept and
					// reused by uncache().
					if(!isInPlaybackMode() && (isDirty() || getTransientValue(SHADOW_IMAGE_PATH)==null)) {
						long id = Long.decode(getUniqueID() + "0000013").longValue();
						File cacheFile =  FileManager.createTempFile(id, null, "shadow", "img", true);
						cache(cacheFile, cachedShadow, null, null);
						setTransientValue(SHADOW_IMAGE_PATH, cacheFile.getAbsolutePath(), true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The in-memory shadow and the last filtered image are released whether or not a
				// file was written.
				if(this.cachedShadow!=null) {
					cachedShadow.flush();
					ImageUtilities.checkinImage(cachedShadow);
					this.cachedShadow = null;
				}
			}
			if(cachedImage!=null) {
				cachedImage.flush();
				ImageUtilities.checkinImage(cachedImage);
				cachedImage = null;
			}
		}
		super.cache();
	}

	/** Returns true if this member is in playback mode, and false if she isn't.
	 * The default implementation returns true if the member's VisualCanvas
	 * returns true from vcpPlaybackMode.
	 */
	protected boolean isInPlaybackMode() {
		if(getCanvas() != null && getCanvas().vcpPlaybackMode()) return true;
		return false;
	}
	
	/**
	 * Reloads the shadow from SHADOW_IMAGE_PATH only when none is in memory; an unreadable file
	 * clears the path, so the next paintShadow() builds a fresh shadow instead of retrying the
	 * file.
	 */
	public void uncache () {
		if(cachedShadow == null && getTransientValue(SHADOW_IMAGE_PATH) != null) {
			try {
				cachedShadow = uncache(null, SHADOW_IMAGE_PATH);
			} catch (IOException e) {
			}
			if(cachedShadow == null) setTransientValue(SHADOW_IMAGE_PATH, null, true);
		}
		super.uncache();
	}

	/** Paints the drop shadow (if enabled), and does NOT paint the
	 * strokePaint, the VisualShape, or the body.
	 */
	public synchronized void paintShadow(Graphics2D g) {
		
		if(!isShadowActive()) return;
		
		if(g != null) {
			g = (Graphics2D)g.create();
		}
		
		synchronized (shadowLock) {
			Rectangle2D rect = getBounds(false,true);
			Point2D topleft = new Point2D.Double(rect.getX(), rect.getY());
			Point2D topright = new Point2D.Double(rect.getX()+rect.getWidth(), rect.getY());
			Point2D bottomleft = new Point2D.Double(rect.getX(), rect.getY()+rect.getHeight());
					
			AffineTransform t = getTransform();
			t.transform(topleft, topleft);
			t.transform(topright, topright);
			t.transform(bottomleft, bottomleft);
			float radius = getShadowDiffusion()+1;
			// This margin is about half of makeShadow()'s kernel: the default radius 11 gives
			// (int)(5.5) + 1 = 6.
			int kernelSize = (int)(radius*0.5)+1;
			// d3 receives the inverse matrix; its linear terms shift the shadow rectangle by
			// kernelSize along the member's own axes.
			double[] d3 = new double[6];
			double[] d21 = new double[6];
			try {
				t.createInverse().getMatrix(d3);
				t.getMatrix(d21);
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
			}
			try {
				if (cachedShadow == null) cachedShadow = makeShadow(DEFAULT_TICK);
				
				if(g != null) {
					// Subtracting π/2 turns the default 135-degree angle into a 45-degree
					// direction: with offset 12.5 both components are about 8.84, to the right and
					// down.
					float xOffset = (float)(getShadowOffset() * Math.cos (getShadowTheta()-Math.PI/2));
					float yOffset = (float)(getShadowOffset() * Math.sin (getShadowTheta()-Math.PI/2));
					Point2D p = new Point2D.Float ();
					p.setLocation (rect.getX(), rect.getY());
					
					try {
						getTransform().createInverse().transform (p, p);
					} catch (NoninvertibleTransformException e) {
						ErrorManager.println(e);
					}
					rect.setRect (p.getX()-(d3[0]+d3[2])*kernelSize, p.getY()-(d3[1]+d3[3])*kernelSize, cachedShadow.getWidth(), cachedShadow.getHeight());
					Composite oldComposite = null;
					// The shadow alpha is multiplied into an existing AlphaComposite and its rule
					// is kept, so 0.5 under a 0.8 composite paints at 0.4. Any other composite is
					// replaced by SRC_OVER at the shadow alpha after a warning.
					if(getShadowAlpha() < 1.0) {
						oldComposite = g.getComposite ();
						if(oldComposite instanceof AlphaComposite) {
							AlphaComposite a = (AlphaComposite)oldComposite;
							float alpha = a.getAlpha();
							g.setComposite (AlphaComposite.getInstance(a.getRule(), alpha*getShadowAlpha()));
						} else {
							System.err.println("VisualMember warning:\nAsked to render drop shadow in a "+oldComposite.getClass().getName()+".  I wasn't sure how to do this, and in order to correctly render the transparency I had to set my own composite...");
							g.setComposite (AlphaComposite.getInstance (AlphaComposite.SRC_OVER, getShadowAlpha()));
						}
					}
					// Both callers hand in a graphics that already carries the member transform,
					// so it is undone first, the offset is applied in canvas space, and the
					// buffer's inset rectangle is mapped back onto the transformed corners,
					// reversing the stretch from makeShadow().
					AffineTransform tempT = new AffineTransform(g.getTransform());
					tempT.concatenate (this.getTransform().createInverse());
					tempT.translate (xOffset, yOffset);
					tempT.concatenate(AffineTransformUtils.createTransform(new Point2D.Double(rect.getX()+kernelSize, rect.getY()+kernelSize), new Point2D.Double(rect.getX()+rect.getWidth()-kernelSize, rect.getY()+kernelSize), new Point2D.Double(rect.getX()+kernelSize, rect.getY()+rect.getHeight()-kernelSize), topleft, topright, bottomleft));
					g.setTransform (tempT);
				
					drawImage(g, cachedShadow, rect, null);
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		
		if(g != null) {
			g.dispose();
		}
	}
	
	/** Sets the visibility of this member. */
	public void setVisible(boolean b) {
		setValue(VISIBLE_KEY, new Boolean(b));
	}
	
	/** Gets the visibility of this member.  The default implementation returns
	 * true.
	 */
	public boolean isVisible() {
		Boolean b = (Boolean)getValue(VISIBLE_KEY);
		if(b == null) return true;
		return b.booleanValue();
	}

	/** Paints this component and all its children.
	 */
	public void paint(float tick, Graphics g, boolean topleft) {
		paint(tick, g, topleft, true, false);
	}

	/** Lets a subclass apply its own clipping.  Returns false if the
	 * clipping shape should be applied with Graphics2D.clip().
	 */
	public boolean paintClipping(Graphics2D g, Shape clippedShape) {
		// Returning true tells paint() that the subclass applied the clipping itself, so g.clip()
		// is skipped.
		return false;
	}
	
	/** Happens when the canvas containing this object is resized, such as when a scrollpane is resized. */
	public void resizeToScrollingPane(Rectangle2D viewportBounds) {
	}

	public void paint (float frame, Graphics g, boolean topleft, boolean includeChildren) {
		paint(frame, g, topleft, includeChildren, false);
	}

  public final void paint(Graphics g, boolean topleft, boolean includeChildren, boolean previewMode) {
    paint(0f, g, topleft, includeChildren, previewMode);
  }

	/**
	 * A tick other than VisualCanvas.DEFAULT_TICK hands painting over to an active object
	 * animation. previewMode skips the visibility, alpha and composite checks and the shadow.
	 */
	public void paint(float tick, Graphics g, boolean topleft, boolean includeChildren, boolean previewMode) {
		if(this.isObjectAnimationActive() && tick != VisualCanvas.DEFAULT_TICK) {
			this.getObjectAnimation().paint(tick, g, topleft, includeChildren, previewMode);
			return;
		}
		if(!previewMode && !isVisible()) return;
		System.currentTimeMillis();
    // Every early return below disposes g1 before leaving.
    Graphics2D g1 = MacGraphics2D.create((Graphics2D)g);


		// skip painting when outside the clip
    Rectangle r;
    // The quick reject uses bounds grown by the shadow, so a shadow reaching into the clip still
    // causes painting. With topleft the member is drawn shifted to the origin, so the test
    // rectangle starts at 0, 0.
    if (isShadowActive()) {
      r = getBoundsWithShadow().getBounds();
    } else {
      r = getBounds(true, true).getBounds();
    }

    int tx = r.x;
    int ty = r.y;
		if(topleft) {
			tx = 0; ty = 0;
		}
		// The clip test runs only for direct children of a canvas; members nested in other members
		// skip it.
		if(getParent() instanceof VisualCanvas) {
			if(!g1.hitClip (tx, ty, r.width, r.height)) {
				g1.dispose();
				return;
			}
		}
    // Under the selected-objects rendering hint, unselected members are not painted.
    if(g1.getRenderingHint(VisualComponent.KEY_RENDER_OBJECTS) != null && g1.getRenderingHint(VisualComponent.KEY_RENDER_OBJECTS).equals(VisualComponent.VALUE_RENDER_SELECTED_OBJECTS)) {
      if (! isSelected ()) {
        g1.dispose();
        return;
      }
    }
    if(g1.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS) == null) {
      g1.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
    }
		// Outside preview, an alpha below 0.0001 paints nothing, not even the shadow.
		if(!previewMode && getAlpha() < 0.0001f) {
			g1.dispose();
			return;
		}
		boolean sourceOver = true;
		Composite oldComposite = g1.getComposite();
		float effectiveAlpha = getAlpha();
		// The member alpha is multiplied into the incoming AlphaComposite, so alpha 0.5 inside a
		// 0.6 composite paints at 0.3 with the incoming rule. Only SRC_OVER, CLEAR and DST_OVER
		// rules or a null composite are accepted; anything else throws after disposing g1.
		if(effectiveAlpha < 1f && !previewMode) {
			int renderRule = AlphaComposite.SRC_OVER;
			if(oldComposite instanceof AlphaComposite) {
				AlphaComposite ac = (AlphaComposite)oldComposite;
        if (ac.getRule() != AlphaComposite.SRC_OVER && ac.getRule() != AlphaComposite.CLEAR && ac.getRule() != AlphaComposite.DST_OVER) {
          g1.dispose();
          throw new RuntimeException("When asked to paint, the VisualMember \""+this+"\" was provided an AlphaComposite that was not a SRC_OVER composite.  The default method only supports SRC_OVER composites; you need to either provide a SRC_OVER composite or override the paint() method.");
        }
				effectiveAlpha *= ac.getAlpha();
				renderRule = ac.getRule();
			} else if(oldComposite != null) {
				g1.dispose();
				throw new RuntimeException("When asked to paint, the VisualMember \""+this+"\" was provided a \""+oldComposite.getClass().getName()+".  The default method only supports AlphaComposite.SRC_OVER composites; you need to either provide this composite or override the paint() method.");
			}
			g1.setComposite(AlphaComposite.getInstance(renderRule,effectiveAlpha));
		}
    // A DST_OVER composite paints beneath what is already there, so the order below flips:
    // children before the member, and the shadow after both.
    if(oldComposite instanceof AlphaComposite && ((AlphaComposite)oldComposite).getRule() == AlphaComposite.DST_OVER) {
      sourceOver = false;
    }

		// oldTransform keeps the incoming graphics transform without the member's, and is used to
		// place the filtered image in device space.
		AffineTransform myTransform = new AffineTransform (g1.getTransform());
		AffineTransform oldTransform=(AffineTransform)myTransform.clone();
		if(topleft) {
			Rectangle2D memberBounds = getBounds(true, true);
			myTransform.translate(-memberBounds.getX(), -memberBounds.getY());
		}
		myTransform.concatenate(getTransform());
		Shape shape = getClipping();
		g1.setTransform(myTransform);

		// shadow (beneath)
		if(!previewMode && isShadowActive() && sourceOver) {
			paintShadow(g1);
		}

		// Borders are painted in two passes, the part beneath the body here and the part above
		// after it.
		paintBorder(g1, true);
		
		Shape oldClip = g1.getClip();
		if(shape != null && !paintClipping(g1, shape)) {
			g1.clip(shape);
		}

		// paint the filter effects on the image
		if(getImageFilter()!=null && isFilterUsed()) {
      Object playback = g1.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE);
      BufferedImage bi = null;
      if (playback != VisualComponent.VALUE_PLAYBACK_MODE_TRUE) {
			   bi = getFilterCachedImage(tick, myTransform);
      } else {
			   bi = getFilterCachedImage(tick, getTransform());
      }
      recycledPath = getOutline(true, recycledPath);
			Rectangle targetRect = MiscAWT.getBounds(recycledPath, oldTransform, null).getBounds();
			if(bi!=null) {
        g1.setTransform(new AffineTransform());
				drawImage(g1, bi, targetRect, null);
        g1.setTransform(myTransform);
			}
		} else {
			if(sourceOver) {
				paintMember(tick, g1,!sourceOver);
				if(includeChildren) paintMemberChildren(tick, g1, previewMode);
			} else {
				if(includeChildren) paintMemberChildren(tick, g1, previewMode);
				paintMember(tick, g1, !sourceOver);
			}
		}

		// shadow (above)
		if(!previewMode && isShadowActive() && !sourceOver) {
			// In DST_OVER order the saved clip is restored first, so the shadow is not cut by the
			// member's clipping.
			g1.setClip(oldClip);
			paintShadow(g1);
		}
    
		paintBorder(g1, false);
		
		g1.dispose();
	}

	protected final void paintMemberChildren(Graphics g1, boolean previewMode) {
    paintMemberChildren(0f, g1, previewMode);
  }

  /**
   * Children are painted in index order, or in reverse under DST_OVER, each with its own graphics
   * copy so one child's state changes do not reach the next. A child that reported isCached()
   * before painting is cached again afterwards. Each child must be a VisualMember.
   */
  protected void paintMemberChildren(float tick, Graphics g1, boolean previewMode) {
		if (isUsingDestOverComposite(g1)) {
			// with a destination-over composite the children are painted in reverse order
			for (int a=getChildCount()-1; a>=0; a--) {
        VisualMember obj = (VisualMember)getChildAt(a);
        Graphics2D g2 = (Graphics2D)g1.create();
				boolean wasCached = obj.isCached();
        obj.paint(tick, g2, false, true, previewMode);
				if(wasCached) obj.cache();
        g2.dispose();
      }
		} else {
			for (int a=0; a<getChildCount(); a++) {
        VisualMember obj = (VisualMember)getChildAt(a);
        Graphics2D g2 = (Graphics2D)g1.create();
				boolean wasCached = obj.isCached();
        obj.paint(tick, g2, false, true, previewMode);
				if(wasCached) obj.cache();
        g2.dispose();
      }
		}
  }
	
	/**	Paints this member without its children.  The graphics
	 * already carries this member's transform, alpha and clipping.
	 *
	 * @param destOver is true when the caller paints with a
	 *   destination-over composite.
	 */
	public abstract void paintMember(float tick, Graphics2D g, boolean destOver);

  public final void paintMember(Graphics2D g, boolean destOver) { paintMember(0f, g, destOver); }

	/** Returns whether the painted state of this member may be cached.
	 * This default method returns true.
	 */
	public boolean isPaintCacheable(boolean previewMode) { return true; }

	/** In degrees. */
	public float getRotation() {
		AffineTransform transform = getTransform();
		return (float)Math.toDegrees(AffineTransformUtils.getRotationAngle(transform));
	}

	/** Clamps newBounds to the bounds of the canvas and returns it.
	 * The Rectangle oldBounds is the bounds of the member prior to
	 * visual dragging.  The Rectangle newBounds is what the user wants
	 * this object to scale to; it is modified in place.
	 */
	public Rectangle2D getScalingTransform(Rectangle2D oldBounds, Rectangle2D newBounds) {
		Rectangle2D bounds = getBounds();
		double x1 = newBounds.getX();
		double y1 = newBounds.getY();
		double x2 = newBounds.getX()+newBounds.getWidth();
		double y2 = newBounds.getY()+newBounds.getHeight();
		double canvasWidth = getCanvas().getWidth();
		double canvasHeight = getCanvas().getHeight();
		if(x1 < 0) x1 = 0;
		if(y1 < 0) y1 = 0;
		if(x2 > canvasWidth) x2 = canvasWidth;
		if(y2 > canvasHeight) y2 = canvasHeight;
		newBounds.setFrame(x1, y1, x2-x1, y2-y1);
		return newBounds;
	}


	/**	Translates by the specified vector.
	 */
	public void translate(double dx, double dy) {
		// A locked member or a zero move returns before any work is done.
		if(isLocked()) return;
		if(dx == 0 && dy == 0) return;

		// The canvas-space delta is turned into member space with only the linear part of the
		// inverse, since a movement has no position: under scale(2) a move of 10 becomes 5. Fill,
		// stroke, clipping and member geometry then move by that amount and the canvas thumbnails
		// are cleared.
		double[] d = new double[6];
		AffineTransform t;
		try {
			t = getTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getLocalizedMessage());
		}
		t.getMatrix(d);
		double x = dx;
		double y = dy;
		dx = x*d[0] + y*d[2];
		dy = x*d[1] + y*d[3];

		translateFill(dx, dy);
		translateStroke(dx, dy);
		translateClipping(dx, dy);
		translateMember(dx, dy);
		VisualCanvas vc = getCanvas();
		if (vc!=null) vc.clearThumbnails();

	}

	/** Calls setClipping to move the clipping.  The order of
	 * this operation is NOT well defined in the event of a transform.
	 */
	protected void translateClipping(double dx, double dy) {
		Shape shape = getClipping();
		if(shape != null) {
			shape = MiscAWT.translate(shape, dx, dy);
			setClipping(shape, false);
		}
	}

	/** Calls setClipping to transform the clipping.  The order of
	 * this operation is NOT well defined in the event of a transform.
	 */
	protected void transformClipping(AffineTransform t) {
		Shape shape = getClipping();
		shape = t.createTransformedShape(shape);
		setClipping(shape, false);
	}

	public boolean canAcceptChild(DocumentNode n) { return true; }

  public boolean contains(Point2D p) {
	return contains(p, false);
  }
  
  /**
   * The point is tested against the clipping in member space, after the inverse transform, so a
   * point outside the clipping misses even when it lies on the member. A singular transform is
   * logged and the clipping test is skipped.
   */
  public boolean contains(Point2D p, boolean ignoreVisibility) {
		if(!ignoreVisibility && !isVisible()) return false;
		Shape shape = getClipping();
		if(shape != null) {
			try {
				Point2D p2 = getTransform().inverseTransform(p, null);
				if(!shape.contains(p2)) return false;
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
			}
		}
    return super.contains(p);
  }
  
  /**
   * Returns false when the stored clipping shape does not intersect r; otherwise the stroked
   * outline after getTransform() decides.
   */
  public boolean intersects(Rectangle2D r) {
	Shape clip = getClipping();
	if (clip != null && !clip.intersects(r)) {
		return false;
	}
    return getOutline(true).intersects(r);
  }

	/**
	 * Only members implementing HasStroke move their stroke paint; translateFill() does the same
	 * for Fillable members.
	 */
	protected void translateStroke(double dx, double dy) {
		if(this instanceof HasStroke) {
			HasStroke s = (HasStroke)this;
			s.setStrokePaint(MiscAWT.translate(s.getStrokePaint(), dx, dy));
		}
	}

	public static boolean accepts(DataFlavor[] flavors) { return true; }
	
	public boolean scalesProportionally() { return true; }

	public static final VisualMember[] createVisualMember(File file, FeedbackMonitor pm) throws Exception {
		return createVisualMember(file, pm, null);
	}
	
	/**
	 * A frame without a monitor may open a modal feedback dialog, hence the event-thread check.
	 * Files above 30 × 10240 = 307,200 bytes get a temporary indeterminate monitor, which the
	 * finally block finishes.
	 */
	public static VisualMember[] createVisualMember(File file, FeedbackMonitor pm, ApplicationFrame f) throws Exception {
		if(pm==null && f!=null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}
		ApplicationFrame af = (ApplicationFrame)f;
		int l = (int)file.length();
		FeedbackMonitor tempMonitor = null;
		if(f!=null && pm == null && l > 30*10240) { // small files need no monitor
			tempMonitor =  f.showFeedbackMonitor(Strings.Get("importingFilesMessage1"), Strings.Get("importingFilesTitle"));
			tempMonitor.setMaximum(l);
			if(tempMonitor.isCancelled()) throw new UserCancelledException();
			tempMonitor.setNote(Strings.Get("importingFilesMessage2", ""));
			tempMonitor.setProgress(0);
			tempMonitor.setIndeterminate(true);
			pm = tempMonitor;
		}
		VisualMember[] ret = null;
		Exception observedException = null;
		try {
			// The order of tests matters: animations when SUPPORT_ANIMATIONS is on, then images,
			// animations, RTF, SWF, plain text, rejected zip and jar, and the XML zip reader for
			// anything else.
			String type = MiscIO.getFileType (file, true);
			if (SUPPORT_ANIMATIONS && VisualAnimationMember.supportsFile(file)) {
	  		Repaintable r = null;
				if(f!=null) r = f.getRepaintableDelegate();
				VisualMember m = VisualAnimationMember.createMember(file, r, pm);
				if(m!=null) {
					ret = new VisualMember[]{m};
				}
			} else if (ImageUtilities.supportsReadingFileType(type)) {
				try {
					ret = new VisualMember[] {new VisualImage (file, pm)};
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			} else if(VisualAnimationMember.supportsFile(file)) {
	  		Repaintable r = null;
				if(f!=null) r = f.getRepaintableDelegate();
				VisualMember m = VisualAnimationMember.createMember(file, r, pm);
				if(m!=null) {
					ret = new VisualMember[] {m};
				}
			} else if (type.equals("rtf")) {
				DefaultStyledDocument doc = new DefaultStyledDocument();
				FileInputStream in = new FileInputStream(file);
				try {
					MiscAWT.getRTFEditorKit().read(in, doc, 0);
				} catch (IOException e) {
				} finally {
					in.close();
				}
				ret = new VisualMember[] {new VisualTextBox(doc)};
			} else if (type.equals("swf")) {
				// The SWF member is returned at once and misses the renaming, source and library
				// handling below, though the finally block still finishes the monitor.
				return new VisualMember[] { new VisualSWFMember(file) };
			} else if (type.equals("txt") || type.equals("text")) {
				ret = new VisualMember[] { new VisualTextBox(MiscIO.readFile(file).toString(), false) };
			} else if (type.equals("zip") || type.equals("jar")) {
			   throw new UnsupportedFileException("Sorry, can't read file: "+file.getName(), file.getName());
			} else {
				try {
					XMLZipReader r = new XMLZipReader(file, null, true, new String[] { "preview" }, true, pm);
					r.read();
					long time = System.currentTimeMillis();
					// Loads longer than two minutes are logged with their duration in minutes.
					VisualComponent[] c = VisualComponent.createVisualComponent(r.getMainTag(), r.resourceMap, false, pm);
					time = System.currentTimeMillis() - time;
					if(time > (120 * 1000) /*two minutes*/) {
						double t = (double)time / (60.0 * 1000);
						System.out.println("Loading a file took "+t+" min ("+file.getAbsolutePath()+")");
					}
					if (c != null) {
						VisualMember[] m = new VisualMember[c.length];
						for (int a=0; a<c.length; a++) {
								// Groups read from a file are made non-ungroupable, and also
								// marked as buttons when the file passes the button file filter.
								if (c[a] instanceof VisualGroup) {
									if(Tech4Learning.getButtonFileFilter().accept(file.getParentFile(), file.getName())) {
										c[a].setValue("button", Boolean.TRUE);
									}
									((VisualGroup)c[a]).setUngroupable(false);
								}
							// A whole canvas is cached and converted into a single member.
							if (c[a] instanceof VisualCanvas) {
								((VisualCanvas)c[a]).cache();
								m[a] = ((VisualCanvas)c[a]).convertToVisualMember(true);
							} else if(c[a] instanceof VisualMember) {
								m[a] = (VisualMember)c[a];
							} else {
								throw new RuntimeException("I saw a \""+c[a].getClass().getName()+" and I was expecting a visual member...");
							}
						}
						// Null conversions are dropped by counting first and copying second; when
						// none remain, ret stays null and the file is reported as unreadable.
						int nc = 0;
						for(int a=0; a<m.length; a++)  {
							if(m[a]!=null) nc++;
						}
						if(nc > 0) {
							ret = new VisualMember[nc];
							nc = 0;
							for(int a=0; a<m.length; a++) {
								if(m[a]!=null) ret[nc++] = m[a];
							}
						}
					} else {
						// A null component array returns null instead of throwing
						// UnsupportedFileException like the other failures.
						return null;
					}
				} catch (Exception e) {
					// The XML failure is held so that a FileLockedException can be rethrown
					// unchanged while others become UnsupportedFileException.
					observedException = e;
				}
			}
		} catch(UserCancelledException e) {
			throw e;
		} finally {
			if(tempMonitor != null) tempMonitor.finish();	
		}
		if(pm!=null && pm.isCancelled()) throw new UserCancelledException();

		if (ret != null && ret.length > 0) {
			// The localized file name is used when it differs from the real one, and the drag name
			// overrides it; each member also gets the file as a transient "source" value, with its
			// lock lifted for these writes.
			String localizedName = MiscIO.getLocalizedFilename(file);
			if(localizedName.equals(file.getName())) localizedName = null;
			String dname = (String)DRAG_HASHTABLE.get("name");
			String library = (String)DRAG_HASHTABLE.get(LIBRARY_MEMBER);
			for (int i=0; i<ret.length; i++) {
				boolean isLocked = ret[i].isLocked();
				ret[i].setLocked(false);
				if (localizedName != null) {
					ret[i].setName(localizedName);
				}
				ret[i].setTransientValue("source", file, true);
				if (dname!=null) {
					ret[i].setName(dname);
				}
				if(library!=null) {
					ret[i].setValue(LIBRARY_MEMBER, "true", true);
				}
				ret[i].setLocked(isLocked);
			}
			DRAG_HASHTABLE.clear();
			return ret;
		} else {
      if(observedException instanceof FileLockedException) {
        throw observedException;
      } else {
  			if(observedException != null) {
  				ErrorManager.println(observedException);
  			}
  			System.err.println ("file: "+file.getAbsolutePath());
  			System.err.println ("canRead(): "+file.canRead());
  			System.err.println (MiscIO.getFileType (file, true));
  			throw new UnsupportedFileException("Unable to read file: \""+file+"\"", file.getName());
		  }
    }
  }

	/**
	 * With a null frame this call resolves to the Object overload, which routes an
	 * AuthenticatingURL to the four-argument variant with a null name.
	 */
	public static VisualMember[] createVisualMember(AuthenticatingURL url, FeedbackMonitor pm) throws Exception {
		return createVisualMember(url, pm, null);
	}

	/**
	 * The name comes from the argument, else from DRAG_HASHTABLE's "name", else from
	 * url.getFile(), and is applied to the created members below.
	 */
	public static VisualMember[] createVisualMember(AuthenticatingURL url, String name, FeedbackMonitor pm, ApplicationFrame f) throws Exception {
		if(pm==null && f!=null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}
		String dragname = (String)DRAG_HASHTABLE.get("name");
		if(name==null) {
			name = dragname;
			if(name==null) name = url.getFile();
		}
		if(pm!=null) {
			pm.setNote(Strings.Get("IO.DownloadingFileMessageColon") + " " + name);
		}
		VisualMember[] ret = null;
		String type = MiscIO.getFileType (url, true);
		if (SUPPORT_ANIMATIONS && VisualAnimationMember.supportsReadingFileType(type)) {
			Repaintable r = null;
			if(f!=null) r = f.getRepaintableDelegate();
			VisualMember m = VisualAnimationMember.createMember(url, r, pm);
			if(m!=null) {
				ret = new VisualMember[]{m};
			}
		} else if (ImageUtilities.supportsReadingFileType(type)) {
      // Images are downloaded to a temporary file named after the last path segment of the URL
      // without its suffix, so a URL ending in /pics/cat.png gives cat. Cancelling during the
      // download throws UserCancelledException.
      String s = url.toString();
			String fileName = s.substring(s.lastIndexOf("/") + 1);
			fileName = MiscIO.getFileNameWithoutSuffix(fileName);
      File file = FileManager.createTempFile(-1, null, fileName, type, true);
			MiscIO.downloadURL(url, file, pm);
			if(pm!=null && pm.isCancelled()) throw new UserCancelledException();
			VisualMember m = new VisualImage(file, null);
			m.setName(fileName);
			ret = new VisualMember[]{m};
    } else if(VisualAnimationMember.supportsReadingFileType(type)) {
			Repaintable r = null;
			if(f!=null) r = f.getRepaintableDelegate();
			VisualMember m = VisualAnimationMember.createMember(url, r, pm);
			if(m!=null) {
				ret = new VisualMember[]{m};
			}
    } else if (type.equals("rtf")) {
      DefaultStyledDocument doc = new DefaultStyledDocument();
      InputStream in = url.openStream();
      try {
        MiscAWT.getRTFEditorKit().read(in, doc, 0);
      } catch (IOException e) {
      } finally {
        in.close();
      }
      ret = new VisualMember[] {new VisualTextBox(doc)};
    } else if (type.equals("txt") || type.equals("text")) {
      ret = new VisualMember[] { new VisualTextBox(MiscIO.readFile(url).toString() , false) };
    } else if (type.equals("zip") || type.equals("jar")) {
       throw new UnsupportedFileException("Sorry, can't read file: "+url.toString(), url.getFile());
    } else {
      try {
        // Errors while reading are logged and end in UnsupportedFileException below; a null
        // component array returns null.
        XMLZipReader r = new XMLZipReader(url, -1, null, new String[] { "preview" }, pm);
        r.read();
        VisualComponent[] c = VisualComponent.createVisualComponent(r.getMainTag(), r.resourceMap, false, pm);
				if(c == null) return null;
				VisualMember[] m = new VisualMember[c.length];
        for (int a=0; a<c.length; a++) {
					if (c[a] instanceof VisualCanvas) {
						m[a] = ((VisualCanvas)c[a]).convertToVisualMember(true);
					} else if(c[a] instanceof VisualMember) {
						m[a] = (VisualMember)c[a];
					} else {
						throw new RuntimeException("I saw a \""+c[a].getClass().getName()+" and I was expecting a visual member...");
					}
        }
				ret = m;
      } catch (Exception e) {
        ErrorManager.println(e);
      }
    }

		if (ret != null && ret.length > 0) {
			String library = (String)DRAG_HASHTABLE.get("library member");
			for (int i=0; i<ret.length; i++) {
				if(name != null) ret[i].setName(name);
				if(library!=null) {
					ret[i].setValue(LIBRARY_MEMBER, "true", true);
				}
			}
			DRAG_HASHTABLE.clear();
			return ret;
		} else {
			// Cancellation is reported in preference to the unsupported-file error.
			if(pm!=null && pm.isCancelled()) throw new UserCancelledException();
			throw new UnsupportedFileException("Sorry, can't read file: "+url.toString(), url.getFile());
		}
  }



	public static VisualMember[] createVisualMember (Object[] obj, FeedbackMonitor pm) throws Exception {
		return createVisualMember(obj, pm, null);
	}
	
	/**
	 * Each non-null element goes through the Object variant and the results are flattened in
	 * order; cancellation is checked before each element.
	 */
	public static VisualMember[] createVisualMember (Object[] obj, FeedbackMonitor pm, ApplicationFrame f) throws Exception {
		Vector v = new Vector();
    for (int i=0; i<obj.length; i++) {
			if(pm!=null && pm.isCancelled()) throw new UserCancelledException();
			if (obj[i]!=null) {
        VisualMember[] m = createVisualMember(obj[i], pm, f);
        for (int a=0; m!=null && a<m.length; a++) {
          v.add (m[a]);
        }
			}
    }
    return (VisualMember[])v.toArray (new VisualMember[v.size()]);
  }
  
  public static VisualMember[] createVisualMember (Object obj, FeedbackMonitor pm) throws Exception {
  	return createVisualMember(obj, pm, null);
  }
	
	@SuppressWarnings("unchecked")
	public static VisualMember[] createVisualMember (Object obj, FeedbackMonitor pm, ApplicationFrame f) throws Exception {
		if(pm==null && f!=null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}
    // Nested arrays are unwrapped: a one-element array yields its element, repeatedly, so new
    // Object[]{ new Object[]{ file } } becomes file, while a longer array becomes a Vector handled
    // by the List branch.
    while (obj instanceof Object[]) {
      Object[] t = (Object[])obj;
			if (t.length == 1) {
				obj = t[0];
			} else {
				Vector v = new Vector(t.length);
				for (int a=0; a<t.length; a++) {
					v.add (t[a]);
				}
				obj = v;
			}
    }
		if(obj==null) {
			throw new NullPointerException("There was no data provided to make a new object.");
		} else if (obj instanceof List) {
			List list = (List)obj;
			Vector v = new Vector();
			for (int a=0; a<list.size(); a++) {
				if(pm!=null && pm.isCancelled()) throw new UserCancelledException();
				VisualMember[] m;
				// Files in a list go straight to the File variant; anything else recurses, so
				// lists may nest.
				if(((List)list).get(a) instanceof File) {
					File file = (File)((List)list).get(a);
					m = createVisualMember (file, pm, f);
				} else {
					m = createVisualMember (((List)list).get(a), pm, f);
				}
				for (int b=0; b<m.length; b++) {
					v.add (m[b]);
				}
			}
			return (VisualMember[])v.toArray (new VisualMember[v.size()]);
		} else if (obj instanceof File && !((File)obj).isDirectory()) {
			return createVisualMember((File)obj, pm, f);
		} else if (obj instanceof VisualMember) {
			return new VisualMember[] { (VisualMember)obj };
		} else if (obj instanceof Image) {
			BufferedImage bi = ImageUtilities.createBufferedImage((Image)obj);
			VisualImage i = new VisualImage(bi);
			return new VisualMember[] { i };
		} else if (obj instanceof AttributedString) {
			Paragraph p = new Paragraph((AttributedString)obj);
			VisualTextBox t = new VisualTextBox(p.createDocument(false));
			t.setTransientValue ("pasted from attributed string", Boolean.TRUE);
			return new VisualMember[] { t };
    } else if (obj instanceof com.t4l.text.Paragraph) {
      Paragraph p = (Paragraph)obj;
      VisualTextBox t = new VisualTextBox(p.createDocument(false));
			t.setTransientValue ("pasted from attributed string", Boolean.TRUE);
			return new VisualMember[] { t };
		} else if (obj instanceof ExtendedURL) {
      ExtendedURL eurl = (ExtendedURL)obj;
      return createVisualMember(eurl.getAuthenticatingURL(), eurl.getName(), pm, f);
		} else if (obj instanceof URL) {
      AuthenticatingURL aurl = new AuthenticatingURL((URL)obj);
      return createVisualMember(aurl, null, pm, f);
    } else if (obj instanceof AuthenticatingURL) {
      return createVisualMember((AuthenticatingURL)obj, null, pm, f);
		} else if (obj instanceof String) {
			// A string whose suffix is a readable image type is tried as a URL; a malformed URL or
			// failed load falls through silently, so "cat.png" without a protocol becomes a text
			// box holding that text.
			String s = (String)obj;
      try {
        String suffix = MiscIO.getSuffix(s);
        if(ImageUtilities.supportsReadingFileType(suffix)) {
            URL url = new URL(s);
            BufferedImage bi = ImageUtilities.createBufferedImage(url);
            if(bi != null) {
              return new VisualMember[] { new VisualImage(bi) };
            }
        }
      } catch (Exception e) {
      }

			VisualTextBox t = new VisualTextBox(s, false);
			return new VisualMember[] { t };
		} else {
			System.err.println(obj.getClass().getName());
			throw new UnsupportedFileException("Unable to create object");
		}
  }


	/**
	 * Type names are matched in lower case, and "group" and "netcast" are both read as groups.
	 * Progress is set to the tag's offset from the root while that is below the monitor's maximum.
	 * Every result passes through filter().
	 */
	public static VisualMember createVisualMember (XMLTag tag, Hashtable resourceTable, FeedbackMonitor pm) {
    XMLTag type = tag.getTag("type");
    if (type == null) throw new IllegalArgumentException("The XML object provided didn't declare what object type it is.");
    String t = type.getValue().toLowerCase();
		if(pm!=null && !pm.isIndeterminate()) {
			int k = XMLTag.getOffsetFromRoot(tag);
			if(k < pm.getMaximum()) pm.setProgress(k);
		}
    if (t.equals("shape")) {
			return filter(new VisualShape(tag, resourceTable, pm));
    } else if (t.equals("table")) {
      return filter(new VisualTable(tag, resourceTable, pm));
    } else if (t.equals("image")) {
      return filter(new VisualImage(tag, resourceTable, pm));
    } else if (t.equals("text")) {
      return filter(new VisualTextBox(tag, resourceTable, pm));
    } else if (t.equals("group") || t.equals("netcast")) {
      return filter(VisualGroup.read(tag, resourceTable, pm));
    } else if(t.equals("animation")) {
    	return filter(VisualAnimationMember.read(tag, resourceTable, pm));
    } else if(t.equals("box")) {
      return filter(VisualShape.convertVisualBox(tag, resourceTable, pm));
    } else if(t.equals("scroll")) {
      return filter(VisualScrollPane.read(tag, resourceTable, pm));
    } else if (t.equals("netcast_channel")) {
      return filter(new VisualNetcastChannel(tag, resourceTable, pm));
    } else if (t.equals("netcast_episode")) {
      return filter(new VisualNetcastEpisode(tag, resourceTable, pm));
		} else if(t.equals("swf")) {
			return filter (new VisualSWFMember(tag, resourceTable, pm));
		} else {
      throw new IllegalArgumentException("The XML object provided an unsupported type: \""+t+"\".  I don't know how to interpret this object.");
    }
  }
	
	/** Converts older filters of each mouse mode into MultiFilters and alpha. */
	private static VisualMember filter(VisualMember m) {
		int[] modeValues = { MOUSE_NULL, MOUSE_ROLLOVER, MOUSE_PRESSED };
		final int[] modes = modeValues;
		for(int a=0;a<modes.length;a++) {
			m.setMode(modes[a]);
			ImageFilter[] f = m.getImageFilter();
			if(f!=null && f.length>0) {
				int ctr = 0;
				float opacity = 1f;
				for(int b=0;b<f.length;b++) {
					if(f[b] instanceof Opacity) {
						opacity *=  ((Opacity)f[b]).getAmount();
						f[b] = null;
					} else if(f[b] instanceof Negative || f[b] instanceof MergeImage) {
						// The member is painted into a buffer of its untransformed bounds, shifted
						// so those bounds start at 0, 0, and the Negative or MergeImage filter is
						// applied to that image.
						Rectangle r = m.getBounds(false, true).getBounds();
						BufferedImage bi = new BufferedImage((int)(r.getWidth()+1), (int)(r.getHeight()+1), BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = bi.createGraphics();
						g.translate(-r.x, -r.y);
						m.paintMember(0f, g, false);
						g.dispose();
						f[b].filter(bi);
						MultiFilter mf = new MultiFilter();
						mf.setImage(bi);
						f[b] = mf;
						ctr++;
					} else {
						if(f[b] instanceof BrightnessContrast) {
							BrightnessContrast bc = (BrightnessContrast)f[b];
							// Brightness and contrast are mapped with 2v − 1: 0.5 becomes 0, 1
							// stays 1 and 0 becomes −1.
							f[b] = new MultiFilter(0.0f, 2.0f*bc.getBrightness() - 1, 2.0f*bc.getContrast()-1, 0.0f, 0.0f);
						} else if(f[b] instanceof HSLAdjust) {
							HSLAdjust h = (HSLAdjust)f[b];
							f[b] = new MultiFilter(0.0f, h.getLig(),0.0f, h.getHue(), h.getSat());
						}
						ctr++;
					}
				}
				// ctr counts the surviving filters; a mode with only Opacity filters leaves an
				// empty array, which setImageFilter() stores as null.
				ImageFilter[] f2 = new ImageFilter[ctr];
				ctr= 0;
				for(int b=0;b<f.length;b++) {
					if(f[b] != null) f2[ctr++] = f[b];
				}
				m.setImageFilter(f2);
				if(opacity < 1f) m.setAlpha(opacity);
			}
		}
		m.setMode(MOUSE_NULL);
		// A non-empty HTML alt tag becomes the member name.
		if(m.getValue("html.alttag")!=null) {
			String alt = (String)m.getValue("html.alttag");
			if(alt.length()>0) {
				m.setName(alt);
			}
		}
		return m;
	}
  
	/**
	 * Case-insensitive; accepts seven type names (shape, table, group, image, text, box and
	 * scroll), a subset of those createVisualMember(XMLTag, …) reads.
	 */
	public static boolean supportsXMLType (String type) {
		type = type.toLowerCase();
		if (type.equals("shape")) return true;
    if (type.equals("table")) return true;
    if (type.equals("group")) return true;
    if (type.equals("image")) return true;
    if (type.equals("text")) return true;
		if (type.equals("box")) return true;
		if (type.equals("scroll")) return true;
    return false;
	}



	/**
	 * Only Fillable members move their fill.
	 */
	protected void translateFill(double dx, double dy) {
		if(this instanceof Fillable) {
			Fillable f = (Fillable)this;
			f.setFill(MiscAWT.translate(f.getFill(), dx, dy));
		}
	}

	/**
	 * Moves the member's own geometry by a member-space delta; translate() has already converted
	 * it from canvas space and moved fill, stroke and clipping.
	 */
	public abstract void translateMember(double dx, double dy);

	// EXPORT-HTML METHODS

	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException {
		// The shadow is written first so its div comes before the member's. The member is then
		// painted without alpha, shadow or filters into one plain image; ModeMemberWriter later
		// applies each mode's alpha and filters to it. JPEG is chosen unless the image has
		// transparency or the alpha is below 1.
		if(isShadowActive()) {
			exportHTMLShadow(writer, offset, rm, style, d);
		}
		boolean wasCached = isCached();
		boolean wasLocked = isLocked();
		boolean hasShadow = isShadowActive();
		float alpha = getAlpha();
		ImageFilter[] f = getImageFilter();
		setLocked(false);
		setAlpha(1);
		setShadowActive(false);
		setImageFilter(null);
		Rectangle2D memberBounds = MiscAWT.getBounds (new Object[] {this}, false);
		BufferedImage image = MiscAWT.paint (new Object[] {this}, null, false, false, false, true);
		String preferredFileType = "jpg";
		if(ImageUtilities.isPartiallyTransparent(image) || alpha<1) {
      preferredFileType = "png";
		}
		// Images cached while painting with the stripped properties are discarded by marking the
		// member dirty; the old values are then restored and the member is cached again if it was
		// cached before.
		setDirty(true);

		setImageFilter(f);
		setAlpha(alpha);
		setShadowActive(hasShadow);
		setLocked(wasLocked);
		if(wasCached) cache();

		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();
		Rectangle2D b = new Rectangle2D.Double();
		Rectangle2D.intersect(c, memberBounds, b);
		// dx and dy measure how far the member leaves the canvas: negative when it sticks out left
		// or top, positive for the part cut off on the right or bottom. Only a negative value
		// shifts the drawn image, so x = −20 draws it 20 pixels left and the visible part starts
		// at 0.
		double dx=(memberBounds.getX()<0 ? memberBounds.getX(): memberBounds.getWidth()-b.getWidth());
		double dy=(memberBounds.getY()<0? memberBounds.getY():memberBounds.getHeight()-b.getHeight());
		b = MiscAWT.round(b);
		// Sizes are scaled from canvas pixels to the export dimension d: a 200-wide visible part
		// on an 800-wide canvas exported 400 wide becomes 100.
		int w = (int)(b.getWidth()*(d.width/c.getWidth()));
		int h = (int)(b.getHeight()*(d.height/c.getHeight()));
		int x = (int)(dx>0 ? 0:dx);
		int y = (int)(dy>0? 0:dy);

		final String lf = "\r\n";
		ResourceWriter resourceWriter = new ModeMemberWriter(image, x, y, w, h, preferredFileType, MOUSE_NULL);

		boolean hasStates = false;
		boolean hasRollOver = false;
		boolean hasMouseDown = false;
		String rollName = null;
		String pressedName = null;
		rollName = nameExtension("image", 1, preferredFileType);
		pressedName = nameExtension("image", 2, preferredFileType);

		setMode(MOUSE_NULL);
		// A mode without a filter of its own reads null from getImageFilter(), so when the normal
		// mode has a filter the rollover state is still written. The pressed image is also written
		// whenever a rollover image is.
		boolean normalModeHasFilter = getImageFilter()!=null;
		this.setMode(MOUSE_ROLLOVER);
		if(getImageFilter()!=null || (normalModeHasFilter && getImageFilter() == null)) {
			hasRollOver = true;
			hasStates = true;
			ResourceWriter rollWriter = new ModeMemberWriter(image, x, y, w, h, preferredFileType, MOUSE_ROLLOVER);
			rollName = rm.addUniqueResource(rollName, rollWriter);
		}
		this.setMode(MOUSE_PRESSED);
		if(getImageFilter()!=null || (normalModeHasFilter && getImageFilter() == null) || hasRollOver) {
			hasMouseDown = true;
			hasStates = true;
			ResourceWriter pressedWriter = new ModeMemberWriter(image, x, y, w, h, preferredFileType, MOUSE_PRESSED);
			pressedName = rm.addUniqueResource(pressedName, pressedWriter);
		}
		setMode(MOUSE_NULL);

		Rectangle2D r = new Rectangle2D.Double();
		Rectangle2D.intersect(c, memberBounds, r);
		r = MiscAWT.round(r);


		String tName = getName();
		if(tName == null || tName == "") tName = "visualimage";
		String objName = nameExtension("image", 0, preferredFileType);
		String sourceName = rm.addUniqueResource(objName, resourceWriter);
		String altTag = sourceName.substring(6);
		if(getName()!=null) {
			altTag = getName();
		}
		if(altTag.equals(sourceName)) altTag = sourceName.substring(6);
		altTag = HTMLUtils.encode(altTag);

		VisualTable parentTable = getParentTable(this);
		boolean inTable = parentTable!=null;
		String tableClass = "";
		if(inTable) tableClass = "class=\"table"+parentTable.getID()+"\"";

		String bgcss = "";
		Color ccolor = (Color)getValue("cell background");
		if(ccolor!=null) {
			bgcss = " background-color:#"+MiscAWT.RGBtoHex(ccolor)+";";
		}

		// Position and size become percentages of the canvas: x = 200 on an 800-wide canvas gives
		// left 25%.
		int nwidth = (int)(r.getWidth() * (d.width/c.getWidth()));
		int nheight = (int)(r.getHeight() * (d.height/c.getHeight()));
		r.setFrame(r.getX(), r.getY(), nwidth, nheight);

		String ptop = HTMLUtils.formatDouble(100*(r.getY()/c.getHeight()), inTable);
		String pleft = HTMLUtils.formatDouble(100*(r.getX()/c.getWidth()), inTable);
		String pwidth = HTMLUtils.formatDouble(100*(r.getWidth()/c.getWidth()), inTable);
		String pheight = HTMLUtils.formatDouble(100*(r.getHeight()/c.getHeight()), inTable);
		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		// Inside a table the position comes from the cell values in transient storage and the
		// image is sized and aligned within the cell: vAlign 0.5 with an image 60% of the cell
		// height gives top 0.5 × (100 − 60) = 20%.
		if(inTable) {
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(this, true);
			ptop = ((Integer)getTransientValue ("table.cell.top")).toString();
			pleft = ((Integer)getTransientValue ("table.cell.left")).toString();
			pwidth = ((Integer)getTransientValue ("table.cell.width")).toString();
			pheight = ((Integer)getTransientValue ("table.cell.height")).toString();
			styleWidth = HTMLUtils.formatDouble(100 * (r.getWidth()/cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100 * (r.getHeight()/cellBounds.getHeight()), inTable);


			float hAlign = 0.5f;
			float vAlign = 0.5f;
			if(getValue("tableVAlign")!=null) {
				vAlign = ((Number)getValue("tableVAlign")).floatValue();
			}
			if(getValue("tableHAlign")!=null) {
				hAlign = ((Number)getValue("tableHAlign")).floatValue();
			}
			styleTop = HTMLUtils.formatDouble(vAlign*(100-100 * (r.getHeight()/cellBounds.getHeight())), true);
			styleLeft = HTMLUtils.formatDouble(hAlign*(100-100 * (r.getWidth()/cellBounds.getWidth())), true);
		}

		// Without states a plain positioned div and img are written, wrapped in the link anchor
		// when one resolves.
		if(!hasStates) {
			writer.write(lf);
			writer.write(offset+"<div id=\"image."+getID()+"\" "+tableClass+" style=\""+bgcss+"position:absolute; top:"+ptop+"%; left:"+pleft+"%; width:"+pwidth+"%; height:"+pheight+"%;\">");
			writer.write(lf);
			writer.write(offset+"\t");
			Object link = getLink();
			String linkType = getLinkType();
			if(link!=null) {
				String anchor = HTMLUtils.formatLinking(link, linkType, rm);
				if(anchor!=null) {
					writer.write(anchor);
				}
			}
			writer.write("<img id=\""+getID()+"\" name=\""+sourceName+"\" src=\""+sourceName+"\" alt=\""+altTag+"\" style=\"position:absolute;width:"+styleWidth+"%;height:"+styleHeight+"%;top:"+styleTop+"%;left:"+styleLeft+"%;\"  border=\"0\">");
			if(link!=null) writer.write("</a>");
			writer.write(lf);
			writer.write(offset+"</div>"+lf);
		} else {
			// Missing states fall back: without a rollover image the normal one is reused, and
			// without a pressed image the rollover name is reused. The div's mouse handlers call
			// swapImage with the member ID and the state image names.
			if(!hasRollOver) rollName = sourceName;
			if(!hasMouseDown) pressedName = rollName;
			writer.write(lf);

			writer.write(offset+"<div id=\"image."+getID()+"\" "+tableClass+" style=\""+bgcss+"position:absolute; top:"+ptop+"%; left:"+pleft+"%; width:"+pwidth+"%; height:"+pheight+"%;\" onmouseout=swapImage('onmouseout','"+getID()+"','"+sourceName+"') onmouseover=swapImage('onmouseover','"+getID()+"','"+rollName+"') onmousedown=swapImage('onmousedown','"+getID()+"','"+pressedName+"') onmouseup=swapImage('onmouseup','"+getID()+"','"+rollName+"') "+">");
			writer.write(lf);
			writer.write(offset+"\t");
			Object link = getLink();
			String linkType = getLinkType();
			if(link!=null) {
				String anchor = HTMLUtils.formatLinking(link, linkType, rm);
				if(anchor!=null) {
					writer.write(anchor);
				}
			}
			writer.write("<img id=\""+getID()+"\" name=\""+sourceName+"\" src=\""+sourceName+"\" alt=\""+altTag+"\" style=\"position:absolute;width:"+styleWidth+"%;height:"+styleHeight+"%;top:"+styleTop+"%;left:"+styleLeft+"%;\" border=\"0\">");
			if(link!=null) writer.write("</a>");
			writer.write(lf);
			writer.write(offset+"</div>"+lf);
		}
	}

	/**
	 * Returns the resource name of the shadow PNG, or null when the shadow is off, after writing a
	 * positioned div for it. The resource writer renders paintShadow() at twice the resolution,
	 * translated so the on-canvas part of getShadowBounds() starts at the origin.
	 */
	public String exportHTMLShadow(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException {
		if(!isShadowActive()) return null;

		final String lf = "\r\n";
		boolean wasLocked = isLocked();
		setLocked(false);
		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();
		final Rectangle2D shadowBounds = getShadowBounds();

		Rectangle2D r = new Rectangle2D.Double();
		Rectangle2D.intersect(c, shadowBounds, r);
		final double dx = (shadowBounds.getX()<0 ? shadowBounds.getX(): shadowBounds.getWidth()-r.getWidth());
		final double dy = (shadowBounds.getY()<0? shadowBounds.getY():shadowBounds.getHeight()-r.getHeight());

		ResourceWriter resourceWriter = new EncodedResourceWriter() {
			public void encodeResource(OutputStream out) throws IOException {
				boolean wasLocked = isLocked();
				setLocked(false);

				// Width and height drop the part outside the canvas; a negative dx or dy also
				// moves the origin so the clipped edge starts at 0.
				int w = (int)(shadowBounds.getWidth()-Math.abs(dx));
				int h = (int)(shadowBounds.getHeight()-Math.abs(dy));
				double xoffset = shadowBounds.getX()-(dx>0 ? 0:dx);
				double yoffset = shadowBounds.getY()-(dy>0? 0:dy);
				int resamplingFactor = 2;

				BufferedImage resampled = ImageUtilities.createBufferedImage(resamplingFactor*w, resamplingFactor*h, BufferedImage.TYPE_INT_ARGB, true);

				Graphics2D g = resampled.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g.scale(resamplingFactor, resamplingFactor);
				g.translate(-xoffset, -yoffset);
				g.transform(getTransform());
				paintShadow(g);
				g.dispose();
				ImageUtilities.writePNG(resampled, out);
				resampled.flush();

				setLocked(wasLocked);
			}
			public boolean isComparable() {return true;}
		};

		String tName = getName();
		if(tName == null || tName == "") tName = "visualimage";
		String sourceName = rm.addUniqueResource("shadow.png", resourceWriter);
		String altTag = HTMLUtils.encode(tName+" Shadow");

		VisualTable parentTable = getParentTable(this);
		boolean inTable = parentTable!=null;
		String tableClass = "";
		if(inTable) tableClass = "class=\"table"+parentTable.getID()+"\"";

		String bgcss = "";
		Color ccolor = (Color)getValue("cell background");
		if(ccolor!=null) {
			bgcss = " background-color:#"+MiscAWT.RGBtoHex(ccolor)+";";
		}

		int nwidth = (int)(r.getWidth() * (d.width/c.getWidth()));
		int nheight = (int)(r.getHeight() * (d.height/c.getHeight()));
		r.setFrame(r.getX(), r.getY(), nwidth, nheight);

		String ptop = HTMLUtils.formatDouble(100*(r.getY()/c.getHeight()), inTable);
		String pleft = HTMLUtils.formatDouble(100*(r.getX()/c.getWidth()), inTable);
		String pwidth = HTMLUtils.formatDouble(100*(r.getWidth()/c.getWidth()), inTable);
		String pheight = HTMLUtils.formatDouble(100*(r.getHeight()/c.getHeight()), inTable);
		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		if(inTable) {
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(this, true);
			ptop = ((Integer)getTransientValue ("table.cell.top")).toString();
			pleft = ((Integer)getTransientValue ("table.cell.left")).toString();
			pwidth = ((Integer)getTransientValue ("table.cell.width")).toString();
			pheight = ((Integer)getTransientValue ("table.cell.height")).toString();
			styleWidth = HTMLUtils.formatDouble(100 * (r.getWidth()/cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100 * (r.getHeight()/cellBounds.getHeight()), inTable);


			float hAlign = 0.5f;
			float vAlign = 0.5f;
			if(getValue("tableVAlign")!=null) {
				vAlign = ((Number)getValue("tableVAlign")).floatValue();
			}
			if(getValue("tableHAlign")!=null) {
				hAlign = ((Number)getValue("tableHAlign")).floatValue();
			}
			styleTop = HTMLUtils.formatDouble(vAlign*(100-100 * (r.getHeight()/cellBounds.getHeight())), true);
			styleLeft = HTMLUtils.formatDouble(hAlign*(100-100 * (r.getWidth()/cellBounds.getWidth())), true);
		}

		writer.write(lf);
		writer.write(offset+"<div id=\"image."+getID()+".shadow\" "+tableClass+" style=\""+bgcss+"position:absolute; top:"+ptop+"%; left:"+pleft+"%; width:"+pwidth+"%; height:"+pheight+"%;\">");
		writer.write(lf);
		writer.write(offset+"\t<img id=\""+getID()+".shadow\" name=\""+sourceName+"\" src=\""+sourceName+"\" alt=\""+altTag+"\" style=\"position:absolute;width:"+styleWidth+"%;height:"+styleHeight+"%;top:"+styleTop+"%;left:"+styleLeft+"%;\"  border=\"0\">");
		writer.write(lf);
		writer.write(offset+"</div>");
		setLocked(wasLocked);
		return sourceName;
	}

	/**
	 * The shadow is turned off so the bounds are measured without it, which also releases
	 * cachedShadow through setShadowActive(). The rectangle is then shifted by the shadow offset
	 * and padded by a fixed 13 on each side: bounds (0, 0, 100, 50) with default settings give
	 * about (−4.16, −4.16, 126, 76).
	 */
	private Rectangle2D getShadowBounds() {
		boolean hasShadow = isShadowActive();
		boolean wasLocked = isLocked();
		setLocked(false);
		setShadowActive(false);
		Rectangle2D rect = MiscAWT.getBounds(new Object[] {this}, true);
		setShadowActive(hasShadow);
		setLocked(wasLocked);

		float xOffset = (float)(getShadowOffset() * Math.cos (getShadowTheta()-Math.PI/2));
		float yOffset = (float)(getShadowOffset() * Math.sin (getShadowTheta()-Math.PI/2));

		Point2D p = new Point2D.Float(xOffset, yOffset);
		double kernelSize = 13;
		rect.setRect(rect.getX()-kernelSize+p.getX(), rect.getY()-kernelSize+p.getY(), rect.getWidth()+2*kernelSize, rect.getHeight()+2*kernelSize);
		return rect;
	}

	/**
	 * Walks up from m, skipping this member itself, and returns the nearest VisualTable, or null
	 * at the root.
	 */
	public VisualTable getParentTable(DocumentNode m) {
		if(m instanceof VisualTable && m!=this) return (VisualTable)m;
		if(m==null) return null;
		return getParentTable(m.getParent());
	}

	/**
	 * Same walk as getParentTable(), looking for the nearest VisualGroup other than this member.
	 */
	public VisualGroup getParentGroup(DocumentNode m) {
		if(m instanceof VisualGroup && m!=this) return (VisualGroup)m;
		if(m==null) return null;
		return getParentGroup(m.getParent());
	}

	/**
	 * Builds a resource name from the member name, or from name when the member has none:
	 * lowercased, with "r" for rollover or "p" for pressed, and dots and spaces removed, so "My
	 * Photo" in rollover with ext jpg gives myphotor.jpg. An alpha below 1 in that mode, read by
	 * switching mode briefly, changes the extension to png.
	 */
	private String nameExtension(String name, int mode, String ext) {
		if(getName()!=null) name = getName().toLowerCase();
		name = MiscIO.getFileNameWithoutSuffix(name);
		if(mode == MOUSE_ROLLOVER) {
			name += "r";
		} else if(mode == MOUSE_PRESSED) {
			name += "p";
		} else if (mode != MOUSE_NULL) {
			name += "_mode";
		}
		name = MiscIO.replaceText(name, ".", "", true);
		name = MiscIO.replaceText(name, " ", "", true);
		int oldMode = getMode();
		if(oldMode != mode) setMode(mode);
		float alpha = getAlpha();
		String outputType = ext;
		if(alpha < 1) {
			outputType = "png";
		}
		setMode(oldMode);
		return name+"."+outputType;
	}

	/**
	 * Writes the rollover and pressed filters and alphas as rolled_ and pressed_ keys that
	 * loadKeys() reads back; only the first filter of each mode is written. Softlink IDs are
	 * stored as a string value before super.outputXML() writes the ordinary keys.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		int currentMode = getMode();

		setMode(MOUSE_NULL);
		if(hashTables != null) {
			Integer i = new Integer(MOUSE_ROLLOVER);
			if(hashTables.containsKey(i)) {
				setMode(MOUSE_ROLLOVER);
				ImageFilter[] f = getImageFilter();
				if(f!=null && f.length > 0) {
					out.println(offset+"<key>rolled_filter</key>");
					out.println(offset+XMLUtils.encode(f[0], rm));
				}
				
				out.println(offset+"<key>rolled_alpha</key>");
				out.println(offset+XMLUtils.encode(new Float(getAlpha()), rm));
			}
			i = new Integer(MOUSE_PRESSED);
			if(hashTables.containsKey(i)) {
				setMode(MOUSE_PRESSED);
				ImageFilter[] f = getRealImageFilter();
				if(f!=null && f.length > 0) {
					out.println(offset+"<key>pressed_filter</key>");
					out.println(offset+XMLUtils.encode(f[0], rm));
				}
				out.println(offset+"<key>pressed_alpha</key>");
				out.println(offset+XMLUtils.encode(new Float(getAlpha()), rm));
			}
		}

		setMode(currentMode);

		long[] slinks = new long[softlinkIDs.size()];
		if(slinks.length>0) {
			for(int i=0;i<softlinkIDs.size();i++) {
				Long l = (Long)softlinkIDs.get(i);
				slinks[i] = l.longValue();
			}
			setValue("softlinks", XMLUtils.toString(slinks));
		}

		super.outputXML(out, offset, rm);
		if(isShadowActive()) {
			// The shadow is encoded with Batik's PNG encoder using a grayscale parameter set; it
			// is built when needed and released after encoding, so the next paint rebuilds or
			// reloads it.
			ResourceWriter shadowWriter = new ResourceWriter() {
				public boolean isComparable() {return true;}
				public void outputResource(OutputStream out) throws IOException {
					PNGImageEncoder e = new PNGImageEncoder(out, new PNGEncodeParam.Gray());
					if (cachedShadow == null) cachedShadow = makeShadow(DEFAULT_TICK);
					if(cachedShadow == null) {
						throw new NullPointerException("Shadow cache was null.");
					}
					e.encode(cachedShadow);
					ImageUtilities.checkinImage(cachedShadow);
					cachedShadow = null;
				}
			};
			// loadKeys() resolves this resource name back to a path.
			out.println(offset+"<key>shadow</key>");
			String name = rm.addUniqueResource("shadow.png", shadowWriter);
			out.println(offset+"<string>"+name+"</string>");
		}
	}

  /**
   * Returns true when this member or, in the pass-through case, a child changed mode. With
   * rollover or pressed states the member reacts itself: outside its shape or rectangle means
   * normal, a press means pressed, a release or move means rollover, and other event ids reset to
   * normal.
   */
  public boolean setMouse(Point2D p, int id, boolean useRectangularBounds) {
    // Without rollover or pressed states, the event goes to the children, topmost first, and the
    // first child that changes mode ends the search. The point is mapped through the inverse of
    // this transform first.
    if (!hasModes()) {
	  boolean b1 = setMode(MOUSE_NULL);
		Point2D p2 = getInverseTransform().transform(p, null);
      for (int a = getChildCount()-1; a >=0; a--) {
        VisualMember m = (VisualMember)getChildAt(a);
        if (m.setMouse(p2, id, useRectangularBounds)) return true;
      }
	  return b1;
    } else if ((!useRectangularBounds && !contains(p)) || (useRectangularBounds && !getBounds().contains(p))) {
      return setMode(MOUSE_NULL);
    } else if (id == MouseEvent.MOUSE_PRESSED) {
      return setMode(MOUSE_PRESSED);
    } else if (id == MouseEvent.MOUSE_RELEASED) {
      return setMode(MOUSE_ROLLOVER);
    } else if (id == MouseEvent.MOUSE_MOVED) {
      return setMode(MOUSE_ROLLOVER);
    } else {
      return setMode(MOUSE_NULL);
    }
  }

	/**
	 * Only the shear terms are tested: a pure scale or flip passes, a 90-degree rotation with
	 * shear terms of ±1 does not, and a 180-degree rotation, having zero shear, passes.
	 */
	public boolean hasRectangularBounds() {
		AffineTransform t = getTransform();
		if(Math.abs(t.getShearX())<0.0001 && Math.abs(t.getShearY()) < 0.0001) return true;
		return false;
	}


  /**
   * True when the linear part is the identity within 0.0001, so the transform can only move the
   * member.
   */
  public boolean isTranslationTransform() {
    double[] d = new double[6];
    getTransform().getMatrix(d);
    if (Math.abs(d[0]-1)<0.0001 && Math.abs(d[1])<0.0001 && Math.abs(d[2])<0.0001 && Math.abs(d[3]-1) <0.0001) return true;
    return false;
  }

	/** Replaces the transform with one that keeps the transformed width,
	 * height and center but has no rotation or shear.
	 */
	public void removeTransform() {
		Rectangle2D untransformedBounds = getBounds(false, true);
		Point2D oldP1 = new Point2D.Double(untransformedBounds.getX(), untransformedBounds.getY());
		Point2D oldP2 = new Point2D.Double(untransformedBounds.getX()+untransformedBounds.getWidth(), untransformedBounds.getY());
		Point2D oldP3 = new Point2D.Double(untransformedBounds.getX(), untransformedBounds.getY()+untransformedBounds.getHeight());
		AffineTransform t = getTransform();
		Point2D newP1 = t.transform(oldP1, null);
		Point2D newP2 = t.transform(oldP2, null);
		Point2D newP3 = t.transform(oldP3, null);
		double d1 = newP1.distance(newP2);
		double d2 = newP1.distance(newP3);
		Point2D center = new Point2D.Double(untransformedBounds.getCenterX(), untransformedBounds.getCenterY());
		center = t.transform(center, center);
		newP1 = new Point2D.Double(center.getX()-d1/2, center.getY()-d2/2);
		newP2 = new Point2D.Double(center.getX()+d1/2, center.getY()-d2/2);
		newP3 = new Point2D.Double(center.getX()-d1/2, center.getY()+d2/2);
		setTransform(AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3));
	}

	/**
	 * Nearest VisualCanvas ancestor, or null for a member that is not on a canvas.
	 */
	public VisualCanvas getCanvas() {
		DocumentNode p = getParent();
		while(p!=null) {
			if(p instanceof VisualCanvas) return (VisualCanvas)p;
			p = p.getParent();
		}
		return null;
	}

	/**
	 * Navigation link types resolve against the canvas group: next, previous, first and last
	 * return canvases, while back and forward return the type string itself. Any link yields null
	 * when the link type is null, the member is not on a canvas or the canvas has no group.
	 */
	public Object getLink() {
		String linkType = getLinkType();

		if(linkType==null) return null;
		VisualCanvas canvas = getCanvas();
		if(canvas==null) return null;
		VisualCanvasGroup group = canvas.getCanvasGroup();
		if(group==null) return null;
		if(linkType.equals(Links.LINK_NEXT)) {
			return group.getNextCanvas(canvas);
		} else if(linkType.equals(Links.LINK_PREVIOUS)) {
			return group.getPreviousCanvas(canvas);
		} else if(linkType.equals(Links.LINK_FIRST)) {
			return group.getFirstCanvas();
		} else if(linkType.equals(Links.LINK_LAST)) {
			return group.getLastCanvas();
		} else if(linkType.equals(Links.LINK_BACK)) {
			return linkType;
		} else if(linkType.equals(Links.LINK_FORWARD)) {
			return linkType;
		} else {
			Object link = super.getLink();
			if(link==null) return null;
			return link;
		}
	}


	/** Sets the cursor for this object.  A Cursor is stored as its type.
	 */
	public void setCursor(Object obj) {
		if(obj instanceof Cursor) {
			setValue(CURSOR_KEY, new Integer(((Cursor)obj).getType()));
		} else {
			setValue(CURSOR_KEY, obj);
		}
	}

	/** Returns the cursor for this object.  Without a stored cursor this
	 * is the links cursor if there is a link, or else the default cursor.
	 */
	public Cursor getCursor(Point2D p) {
		Object c = getValue(CURSOR_KEY);
		if(c == null) {
			String linkType = getLinkType();
			if(linkType!=null) {
				return Links.getLinksCursor();
			} else {
				return Cursor.getDefaultCursor();
			}
		}
		if(c instanceof Cursor) {
			return (Cursor)c;
		} else {
			try {
				return Cursor.getPredefinedCursor(((Integer)c).intValue());
			} catch (IllegalArgumentException e) {
				return Cursor.getDefaultCursor();
			}
		}
	}

	/**
	 * Gets the image filters of the current mode.
	 */
	public ImageFilter[] getImageFilter() {
		return getRealImageFilter();
	}
	
	/** Gets the stored image filters of the current mode; a single stored
	* filter is converted to an array.
	*/
	public ImageFilter[] getRealImageFilter() {
		if(getValue(FILTER_KEY) != null) {
			if(getValue(FILTER_KEY) instanceof ImageFilter) {
				setValue(FILTER_KEY, new ImageFilter[] { (ImageFilter)getValue(FILTER_KEY) }, true);
			}
			return (ImageFilter[])getValue(FILTER_KEY);
		} else {
			return null;
		}
	}

	/**
	 * An explicit flag wins; without one the filter counts as active when any filter reports
	 * isUsed().
	 */
	public boolean isFilterActive() {
		Boolean b = (Boolean)getValue(FILTER_ACTIVE_KEY);
		if(b==null) {
			return hasNonTrivialFilter();
		} else {
			return b.booleanValue();
		}
	}

	/**
	 * Both conditions must hold, so a flag set to true with only unused filters still counts as
	 * not used.
	 */
	private boolean isFilterUsed() {
		if(!isFilterActive()) return false;
		return hasNonTrivialFilter();
	}

	private boolean hasNonTrivialFilter() {
		ImageFilter[] f = getImageFilter();
		if(f==null) return false;
		for(int a=0;a<f.length;a++) {
			if(f[a]!=null && f[a].isUsed()) return true;
		}
		return false;
	}

 	public boolean setFilterActive(boolean b) {
		return setValue(FILTER_ACTIVE_KEY, Boolean.valueOf(b));
	}


	/** Retrieves the document's global image filter.
	 * You should not modify the results of this function since they are the document's
	 * image filters.
	 */
	public ImageFilter[] getRootImageFilter() {
		ImageFilter i = (ImageFilter)getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
		if(i!=null) {
			return new ImageFilter[] { i };
		} else {
			return null;
		}
	}
	
	/**
	 * Each filter is cloned so the copy can be edited on its own; a filter that refuses cloning
	 * leaves a null entry.
	 */
	public ImageFilter[] copyImageFilter() {
		ImageFilter[] org = this.getRealImageFilter();
		if(org==null) return null;
		ImageFilter[] n = new ImageFilter[org.length];
		for(int i=0;i<n.length;i++) {
			try {
				n[i] = (ImageFilter)org[i].clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return n;
	}

	/** Sets the image filters of the current mode.  An empty array is
	 * stored as null.
	 */
	public void setImageFilter(ImageFilter[] f) {
		if(f!=null && f.length==0) f = null;
		setValue(FILTER_KEY, f, true);
		if(f==null || isUsed(f)) {
			setDirty(true);
		}
	}
	
	/**
	 * A filter that is not a MultiFilter counts as used without being asked.
	 */
	private boolean isUsed(ImageFilter[] f) {
		for(int i=0;i<f.length;i++) {
			if(!(f[i] instanceof MultiFilter)) return true;
			if(((MultiFilter)f[i]).isUsed()) return true;
		}
		return false;
	}

	/** Marks this member dirty; when b is true the cached shadow and filtered
	 * images are dropped and the parent and the canvas are marked dirty too.
	 */
	public void setDirty(boolean  b) {
		super.setDirty(b);
		needsToCache = true;
		if(b) {
			invalidateShadow();
			Hashtable cachedTable = (Hashtable)getTransientValue(CACHE_FILTER_KEY);
			if(cachedTable!=null) cachedTable.clear();
			if(getParent() instanceof VisualMember) {
				VisualMember m = (VisualMember)getParent();
				m.setDirty(true);
			}
			if(this.getCanvas()!=null) getCanvas().setDirty(b);
		}
	}
	
	/**
	 * Mode, flip state and rotation of cachedImage, checked by the quick-return test in
	 * _getFilterCachedImage().
	 */
	transient int cachedImageMode = -1;
	transient int cachedFlipMode = -1;
	transient float cachedRotation = 0;
	
	/**
	 * An instance field and one of the sacred keys, so the filter cache table lives with the
	 * normal values whatever the current mode.
	 */
	String CACHE_FILTER_KEY = "cache.filter.table";
	
	// flip states of a cached filtered image
	private static final int NO_FLIPS = 0;
	private static final int FLIP_HORIZONTAL = 1;
	private static final int FLIP_VERTICAL = 2;
	private static final int FLIP_BOTH = 3;
	
	private synchronized BufferedImage getFilterCachedImage(float tick, AffineTransform g) {
		return _getFilterCachedImage(tick, g);
	}

	/**
	 * Finds or renders the filtered image for the current mode at the size the outline has under
	 * g, from cheapest to dearest: the last image when mode, size, flip and rotation match, an
	 * exact table entry, a larger or nearly equal entry scaled down, and a fresh render. Returns
	 * null for an empty outline or when rendering fails.
	 */
	private synchronized BufferedImage _getFilterCachedImage(float tick, AffineTransform g) {
		synchronized(cachingLock) {
			Hashtable cachedTable = (Hashtable)getTransientValue(CACHE_FILTER_KEY);
			if(cachedTable==null) {
				cachedTable = new Hashtable();
			}
			
			AffineTransform at = new AffineTransform(g);
			Shape s = getMemberOutline(true);
			Rectangle2D rect = MiscAWT.getBounds(s, at, null).getBounds();

			Rectangle r2 = rect.getBounds();
			int w = r2.width;
			int h = r2.height;
			double scale = 1;
			
			// Images are capped at MAX_FILTERED_IMAGE_DIMENSION on either side and the drawing is
			// scaled to match: when scaleInto() returns a width of 2000 for w = 4000, scale is
			// 0.5.
			if(w>MAX_FILTERED_IMAGE_DIMENSION || h>MAX_FILTERED_IMAGE_DIMENSION) {
				Dimension scaled = MiscAWT.scaleInto(new Dimension(w, h), new Dimension(MAX_FILTERED_IMAGE_DIMENSION, MAX_FILTERED_IMAGE_DIMENSION));
				scale = (double)scaled.width/(double)w;
				w = scaled.width;
				h = scaled.height;
			}

			// Rotation and flips are part of the key, so an image rendered for one orientation is
			// not reused for another.
			float rotation = (float)Math.toDegrees(AffineTransformUtils.getRotationAngle(at));
			
			// A negative scale term marks a flip; a 180-degree rotation has both terms negative
			// and is recorded as FLIP_BOTH.
			int flipMode;
			if(at.getScaleX() < -0.001) {
				if(at.getScaleY() < -0.001) {
					flipMode = FLIP_BOTH;
				} else {
					flipMode = FLIP_HORIZONTAL;
				}
			} else if(at.getScaleY() < -0.001) {
				flipMode = FLIP_VERTICAL;
			} else {
				flipMode = NO_FLIPS;
			}
			
			if (w > 0 && h > 0) {
				// A dirty member throws away every stored image before looking further.
				if(this.isDirty()) {
					cachedTable.clear();
				} else if(cachedImage!=null && cachedFlipMode == flipMode && cachedImageMode == mode && cachedImage.getWidth()==w && cachedImage.getHeight()==h && cachedRotation == rotation) {
					return cachedImage;
				}
				// CachedImageKey has no equals() or hashCode(), so lookups scan the keys and
				// compare fields instead of calling get() with a new key.
				Enumeration kenum = cachedTable.keys();
				
				// look for an exact match first
				while(kenum.hasMoreElements()) {
					CachedImageKey key = (CachedImageKey)kenum.nextElement();
					if(key.mode==mode && key.w==w && key.h==h && key.r == rotation && key.flipMode == flipMode){
						// cachedImage is handed to MiscAWT.uncache() along with the file, so one
						// of the wrong size is dropped first. An entry that cannot be loaded is
						// skipped.
						if(cachedImage!=null && (cachedImage.getWidth()!=w || cachedImage.getHeight()!=h)) cachedImage = null;
						try {
							Object cachedObject = cachedTable.get(key);
							if(cachedObject instanceof File && ((File)cachedObject).exists()) {
								cachedImage = (BufferedImage)MiscAWT.uncache(cachedImage, (File)cachedObject, null);
							} else if(cachedObject instanceof BufferedImage) {
								cachedImage = (BufferedImage)cachedObject;
							}
							if(cachedImage==null) {
								continue;
							}
						} catch (Exception e) {
							System.err.println ("Error uncaching filtered image although found a match.");
							e.printStackTrace();
							continue;
						}
						cachedImageMode = mode;
						this.cachedFlipMode = flipMode;
						cachedRotation = rotation;
						return cachedImage;
					}
				}
				kenum = cachedTable.keys();
				
				// then scale down a larger (or nearly equal) cached image
				while(kenum.hasMoreElements()) {
					CachedImageKey key = (CachedImageKey)kenum.nextElement();
					
					// An image of the same mode, rotation and flip is reused when it is at least
					// as large, or within 2 pixels each way: 400 by 300 serves a request for 200
					// by 150, and 199 by 150 serves 200 by 150 with a slight stretch. The scaled
					// copy is stored under a new key.
					if(key.mode==mode && key.r == rotation && key.flipMode == flipMode && ((key.w >= w && key.h >= h) ||
					(Math.abs(key.w-w) <= 2 && Math.abs(key.h-h) <= 2))) {
						BufferedImage largerImage = null;
				
						if(cachedImage!=null && cachedImage.getWidth() == key.w && cachedImage.getHeight() == key.h) {
							largerImage = cachedImage;
						} else {
							try {
								Object cachedObject = cachedTable.get(key);
								if(cachedObject instanceof File) {
									largerImage = (BufferedImage)MiscAWT.uncache(largerImage, (File)cachedObject, null);
								} else {
									largerImage = (BufferedImage)cachedObject;
								}
							} catch (Exception e) {
								System.err.println ("Error uncaching larger filtered image.");
								// A load failure abandons the scan and falls through to a fresh
								// render.
								break;
							}
						}
						cachedImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
						Graphics2D g2 = cachedImage.createGraphics();
						g2.drawImage(largerImage,0,0,w,h,0,0,largerImage.getWidth(),largerImage.getHeight(),null);
						g2.dispose();
						CachedImageKey cik = new CachedImageKey(getID(), w,h,rotation, flipMode, mode);
						try {
							cachedTable.put (cik, cachedImage);
							setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
						} catch (Exception e) {
							System.err.println ("Error caching filtered image: "+cik.toString());
						}
						cachedImageMode = mode;
						this.cachedFlipMode = flipMode;
						cachedRotation = rotation;
						return cachedImage;
					}
				}
				
				try {
					// A new buffer is checked out when cachedImage is null or is a value in the
					// table, so drawing does not overwrite a stored entry; a wrong-sized buffer of
					// its own goes back to the pool first.
					if(cachedImage == null || cachedTable.containsValue(cachedImage)) {
						cachedImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
					} else if(cachedImage.getWidth() != w || cachedImage.getHeight() != h) {
						ImageUtilities.checkinImage(cachedImage);
						cachedImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
					}
					BufferedImage cachedImagePtr = cachedImage;
					Graphics2D g2 = cachedImagePtr.createGraphics();
					// Clearing to transparent removes pixels left from an earlier render in the
					// same buffer.
					g2.setComposite(AlphaComposite.Clear);
					g2.fillRect(0, 0, cachedImage.getWidth(), cachedImage.getHeight());
					g2.setComposite(AlphaComposite.SrcOver);
					
					// Scaling for the size cap, moving the outline's device rectangle to the
					// origin and then applying g makes the rendering fill the buffer exactly.
					g2.scale(scale, scale);
					g2.translate (-r2.getX(), -r2.getY());
					g2.transform (at);
					g2.setRenderingHints(qualityHints);
					paintMember(tick, g2, false);
					paintMemberChildren(tick, g2, false);
					g2.dispose();
					// The filters run after member and children are rendered, so they affect both
					// together.
					cachedImagePtr = filterMember(cachedImagePtr);
					cachedImage = cachedImagePtr;
					
					CachedImageKey cik = new CachedImageKey(getID(), w,h,rotation, flipMode, mode);
					cachedTable.put(cik, cachedImagePtr);
					setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
				} catch (Exception e) {
					System.err.println ("Error caching filtered image: "+getID());
					return null;
				}
				// Clearing the dirty flag lets the next call take the quick or table path.
				this.setDirty(false);
				cachedImageMode = mode;
				this.cachedFlipMode = flipMode;
				this.cachedRotation = rotation;
				return cachedImage;
			}
			return null;
		}
	}
	
	/**
	 * Renders one mouse state of the exported image: the plain image is drawn at twice the
	 * resolution with that mode's alpha, that mode's filters are applied, and the result is
	 * written in the preferred type, or PNG when the alpha is below 1. The mode is switched for
	 * the duration and restored.
	 */
	private final class ModeMemberWriter extends EncodedResourceWriter {
		private final int w;
		private final int y;
		private final BufferedImage image;
		private final int h;
		private final int x;
		private final String preferredFileType;
		private final int mode;

		private ModeMemberWriter(BufferedImage image, int x, int y, int w, int h, String prefferedFileType, int mode) {
			this.w = w;
			this.y = y;
			this.image = image;
			this.h = h;
			this.x = x;
			this.preferredFileType = prefferedFileType;
			this.mode = mode;
		}

		public void encodeResource(OutputStream out) throws IOException {
			int lastMode = getMode();
			setMode(mode);
			float alpha = getAlpha();
			int resamplingFactor = 2;
			BufferedImage resampled = ImageUtilities.createBufferedImage(resamplingFactor*w, resamplingFactor*h, BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = resampled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			g.scale(resamplingFactor, resamplingFactor);
			// Under the 2× scale, x and y are in export pixels; a negative x from exportHTML()
			// draws the image to the left so the visible part starts at the origin.
			g.drawImage(image, x,y, null);
			g.dispose();
			resampled = filterMember(resampled);
			String outputType = preferredFileType;
			if(alpha<1) {
				outputType = "png";
			}
			
			ImageUtilities.writeImage(resampled, out, outputType, null);
			resampled.flush();
			ImageUtilities.checkinImage(resampled);
			setMode(lastMode);
		}
		public boolean isComparable() {return true;}
	}
	
	/**
	 * Numbers each CachedImageKey for cache file IDs; keys are created only inside
	 * _getFilterCachedImage() under cachingLock, so increments do not interleave.
	 */
	private static int cik_prv_id = 0;
	
	/**
	 * Identifies one filtered rendering by mode, size, rotation and flip state; key_id feeds the
	 * cache file ID built in cache() and writeObjectData().
	 */
	class CachedImageKey implements Serializable {
		public static final long serialVersionUID = 5226617323146431629L;
		int key_id;
		long id;
		int w;
		int h;
		int mode;
		float r;
		int flipMode;
		
		private void writeObject(ObjectOutputStream out) throws IOException {
			Thread.dumpStack();
			out.defaultWriteObject();
		}
		
		CachedImageKey(long id, int w, int h, float r, int flipMode, int mode) {
			key_id = cik_prv_id++;
			this.id = id;
			this.w = w;
			this.flipMode = flipMode;
			this.h = h;
			this.r = r;
			this.mode = mode;
		}
		
		public String toString() {
			return ""+id+"."+w+"."+h+"."+mode;
		}
	}

	/** Applies the image filters of the current mode to the image in place.
	 */
	public BufferedImage filterMember(BufferedImage bi) {
		ImageFilter[] filters = getImageFilter();
		if(filters == null) return bi;
		for(int i=0;i<filters.length;i++) {
			filters[i].filter(bi);
		}
		lastFilters = filters.clone();
		return bi;
	}
	private ImageFilter[] lastFilters = null;

	/* mouse event flags */
	public static final int MOUSE_NULL = 0;
	/** The mouse is over this object, not pressed.
	 */
	public static final int MOUSE_ROLLOVER = 1;
	/** The mouse is over this object and pressed.
	 */
	public static final int MOUSE_PRESSED = 2;

	/**
	 * The current mouse mode; any value other than MOUSE_NULL redirects non-sacred setValue() and
	 * getValue() calls to that mode's table in hashTables.
	 */
	int mode = MOUSE_NULL;

  /**
   * Built here, and rebuilt by getValue() if it is read during superclass construction before this
   * initializer has run.
   */
  Vector sacredProperties = buildSacredProperties();

  /**
   * Maps an Integer mode to a Hashtable of override values for that mode; created lazily, and its
   * entries may arrive wrapped in XMLShell.
   */
  Hashtable hashTables;
  
  /** Keys that are always stored in the normal mode, whatever the current mode is. */
  public Vector buildSacredProperties() {
    Vector v = new Vector();
	  /* a tag which might contain a link to another resource (such as text) */
    v.add ("link");
    v.add ("locked");
    v.add ("transform");
	v.add ("bounds");
    v.add ("name");
	v.add("originalFileName");
	v.add(CLIPPING_SHAPE_VALUE);
	v.add(CACHE_FILTER_KEY);
    return v;
  }

	public int getMode() { return mode; }

	/* sets one of the mode constants */
	public boolean setMode(int mode) {
	 	boolean b = false;
		if(mode == MOUSE_NULL) {
			for (int a=0; a<getChildCount(); a++) {
	        	VisualMember m = (VisualMember)getChildAt(a);
				if(m.setMode(mode)) b = true;
			}

		}
		if(this.mode == mode) return b;
		this.mode = mode;
		return true;

	}

  /* returns true if the rollover or pressed mode differs from the normal mode */
  public boolean hasModes() {
    if (hasMode(MOUSE_ROLLOVER) || hasMode(MOUSE_PRESSED)) return true;
    return false;
  }
  /* returns true if the given mode holds a value that differs from the normal mode */
  public boolean hasMode(int m) {
    if (m == MOUSE_NULL) return true;
    if (hashTables != null) {
      Integer modeKey = new Integer(m);
      Hashtable t2 = (Hashtable)hashTables.get(modeKey);
      if (t2 == null) return false;
      for (Enumeration e=t2.keys(); e.hasMoreElements(); ) {
        String key = (String)e.nextElement();
        Object v1 = super.getValue(key);
        Object v2 = t2.get(key);
        if (v1 == null) {
          if (!key.equals(ALPHA_KEY) || !v2.equals(new Float(1f))) return true;
        } else if ((v1 != v2) && (!v1.equals(v2))) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

	/** Removes properties that only hold their default values, so that they
	 * are not saved.
	 */
	public void trimProperties() {
		super.trimProperties();
		if(getTransform().isIdentity()) setValue(TRANSFORM_KEY, null, true);
		if(this.getShadowOffset()==12.5f) {
			setValue("shadow offset", null, true);
		}
		Number shadowAngle = (Number)getValue("shadow angle", null, true);
		if(shadowAngle != null && shadowAngle.floatValue() == 135f) {
			setValue("shadow angle", null, true);
		}
		if(this.getShadowDiffusion()==10f) {
			setValue("shadow blur", null, true);
		}
		if(getShadowAlpha() == 0.5f) {
			setValue("shadow alpha", null, true);
		}
		if(getShadowColor().equals(defaultShadowColor)) {
			setValue("shadow color", null, true);
		}
		if(!isShadowActive()) setValue("shadow on", null, true);
		if(isVisible()) setValue(VISIBLE_KEY, null, true);
		if(getAlpha()==1) setValue(VisualMember.ALPHA_KEY, null, true);
		if(!isLocked()) setValue("locked", null, true);
	}

	/**
	 * Identity when no transform is stored; a singular stored transform throws RuntimeException.
	 */
	public AffineTransform getInverseTransform() {
		AffineTransform t = (AffineTransform)getValue(TRANSFORM_KEY);
		if(t == null) return new AffineTransform();
		try {
			return t.createInverse();
		} catch (NoninvertibleTransformException e) {
			System.err.println ("The following error is odd, but not impossible, since we check transform when they're stored to make sure they're invertible.  But transforms are mutable, so it's possible someone transformed an AffineTransform since it put in this object.");
			throw new RuntimeException("The current transform was non-invertible: "+t);
		}
	}

	/**
	 * The determinant check applies in every mode. In normal mode and for sacred keys the value
	 * goes to the superclass store; otherwise it goes to the current mode's table, where null
	 * removes the override, and the call reports true.
	 */
	public boolean setValue(String key, Object obj, boolean ignoreLocked) {
		if(key.equals(TRANSFORM_KEY)) {
			AffineTransform t = (AffineTransform)obj;
			if(t!=null && t.getDeterminant() == 0) throw new RuntimeException("This transform has a determinant of zero; this makes it noninvertible: "+t);
		}
		if(this.mode==MOUSE_NULL) {
			return super.setValue(key, obj, ignoreLocked);
		} else if (sacredProperties.contains(key)) {
			return super.setValue(key, obj, ignoreLocked);
		} else {
			if(hashTables==null) hashTables = new Hashtable();
			Integer i = new Integer(mode);
			if(!hashTables.containsKey(i)) {
				hashTables.put(i, new Hashtable());
			}
			if(!(hashTables.get(i) instanceof Hashtable)) {
				hashTables.put(i, new Hashtable());
			}
			Hashtable t = (Hashtable)hashTables.get(i);
			if(obj == null) {
				t.remove(key);
			} else {
				t.put(key, obj);
			}
			return true;
		}

	}

	/**
	 * A mode-table value wins; otherwise the normal value is returned, except for FILTER_KEY,
	 * which gives null so normal filters do not apply in rollover or pressed rendering.
	 */
	public Object getValue(String key) {
    // Covers reads made by the superclass constructor before the field initializer has set
    // sacredProperties.
    if (sacredProperties == null) sacredProperties = buildSacredProperties();
		if(mode==MOUSE_NULL || sacredProperties.contains(key)) return super.getValue(key);
		if(hashTables==null) hashTables = new Hashtable();
		Integer i = new Integer(mode);
		if(hashTables.containsKey(i)) {
			Object obj = hashTables.get(i);
			while(obj instanceof XMLShell) obj = ((XMLShell)obj).getTable();
			Hashtable t = (Hashtable)obj;
			Object o = t.get(key);
			if(o != null) return o;
			if(FILTER_KEY.equals(key)) return null;
			return super.getValue(key);
		} else {
			if(FILTER_KEY.equals(key)) return null;
			return super.getValue(key);
		}
	}
    
	/**
	 * Prints this member's index and the indices of its softlinked members to standard output.
	 */
	public void println() {
		String s = "{";
		for(int a=0;a<softlinkIDs.size(); a++){
			VisualMember m = getSoftlinkMember(a);
			s+=m.getParent().getIndex(m)+" ";
		}
		s+= "}";
		System.out.println(getParent().getIndex(this) + ": " + s);
	}
    
  /**
   * Walks up through VisualMember ancestors only and reports whether one of them is a button
   * group.
   */
  public boolean isInsideButton() {
  	DocumentNode n = getParent();
  	while(n instanceof VisualMember) {
  		if(n instanceof VisualGroup && ((VisualGroup)n).isButton()) return true;
  		n = n.getParent();
  	}
  	return false;
  }
  
  /**
   * IDs of softlinked members, resolved through the document's getObjectID(); addSoftlink() and
   * removeSoftlink() keep both sides in step.
   */
  transient Vector softlinkIDs = new Vector();
  
  private static final int MAX_FILTERED_IMAGE_DIMENSION = 2000;
  
  /**
   * An index past the end gives null.
   */
  private VisualMember getSoftlinkMember(int index) {
  	if(index>=softlinkIDs.size()) return null;
  	Long l = (Long)softlinkIDs.get(index);
  	return (VisualMember)getDocument().getObjectID(l.longValue());
  }
  
  private boolean softlinkContains(long id) {
  	for(int i=0;i<softlinkIDs.size();i++) {
  		long l = ((Long)softlinkIDs.get(i)).longValue();
  		if(l==id) return true;
  	}
  	return false;
  }
  
  /**
   * Adds m to this object's softlinks, and gives every softlinked member
   * this object and all other softlinks of this object.
   */
  public void addSoftlink(VisualMember m) {
  	if(m==this) return;
  	if(m==null) return;
  	long mid = m.getID();
  	if(softlinkContains(mid)) return;
  	m.unSoftlinkAll();
  	softlinkIDs.add(new Long(mid));
  	for(int i=0;i<softlinkIDs.size();i++) {
  		VisualMember m2 = getSoftlinkMember(i);
  		m2.softlinkIDs.clear();
  		m2.softlinkIDs.add(new Long(this.getID()));
  		for(int a=0;a<softlinkIDs.size();a++) {
  			long lid = ((Long)softlinkIDs.get(a)).longValue();
  			if(lid != m2.getID()) m2.softlinkIDs.add(new Long(lid));
  		}
  	}
  }

  private void printSoftLinks() {
  	System.err.println("ID: "+this.getID());
  	String l = "[";
  	for(int i=0;i<softlinkIDs.size();i++) {
  		l+=softlinkIDs.get(i)+",";
  	}
  	l+="]";
  	System.err.println("\t"+l);
  }
  
  /**
   * Removal is mutual: the call on m finds this member, removes it, and calls back here, where the
   * check above stops the recursion.
   */
  public void removeSoftlink(VisualMember m) {
  	if(m==this) return;
  	if(m==null) return;
  	long mid = m.getID();
  	if(!softlinkContains(mid)) return;
  	
  	for(int i=0;i<softlinkIDs.size();i++) {
  		Long l = (Long)softlinkIDs.get(i);
  		if(l.longValue()==mid){
  			softlinkIDs.remove(i);
  			break;
  		}
  	}
  	m.removeSoftlink(this);
  }
  
  /**
   * Each pass removes the first entry, through the mutual removeSoftlink() or directly when the ID
   * no longer resolves, so the loop ends.
   */
  public void unSoftlinkAll() {
  	while(softlinkIDs.size()>0) {
  		VisualMember m = getSoftlinkMember(0);
  		if(m != null) {
  			long mid = m.getID();
		  	for(int i=0;i<softlinkIDs.size();i++) {
		  		Long l = (Long)softlinkIDs.get(i);
		  		if(l.longValue()==mid){
		  			softlinkIDs.remove(i);
		  			break;
		  		}
		  	}
		  	m.removeSoftlink(this);
  		} else {
  			softlinkIDs.remove(0);
  		}
  	}
  }
  
  public boolean isSoftlinkedTo(VisualMember m) {
  	if(m==null) return false;
  	if(m==this) return false;
  	long mid = m.getID();
  	for(int i=0;i<softlinkIDs.size();i++) {
  		Long l = (Long)softlinkIDs.get(i);
  		if(l.longValue()==mid) return true;
  	}
  	return false;
  }

  /**
   * Collects the given members and their softlinked members from the same document without
   * duplicates; order is not kept because a HashSet gathers them.
   */
  public static VisualMember[] getLinkedObjects(VisualMember[] obj) {
  	HashSet v = new HashSet();
  	for(int a=0;a<obj.length;a++) {
  		long thisID = obj[a].getID();
  		if(!v.contains(obj[a])) v.add(obj[a]);
  		if(obj[a] instanceof VisualMember) {
  			Object[] m = ((VisualMember)obj[a]).getSoftLinks();
  			for(int b=0;b<m.length;b++) {
  				if(m[b] instanceof VisualMember) {
  					VisualMember vm = (VisualMember)m[b];
  					long vmID = vm.getID();
	  				if(!v.contains(vm) && vm.getDocument()==obj[a].getDocument()) v.add(vm);
  				}
  			}
  		}
  	}
  	return (VisualMember[])v.toArray(new VisualMember[v.size()]);
  }
  
  /**
   * Entries are null for IDs the document no longer resolves.
   */
  public VisualMember[] getSoftLinks() {
  	VisualMember[] links = new VisualMember[softlinkIDs.size()];
  	for(int i=0;i<links.length;i++) {
  		links[i] = getSoftlinkMember(i);
  	}
  	
  	return links;
  }
  
  
  /**
   * In-memory filtered images are first swapped for their MiscAWT.cache() results. The stream
   * holds softlink IDs, normal filters, then for rollover and pressed a presence flag followed by
   * filters and alpha, and finally the superclass data; readObjectData() reads them in exactly
   * this order.
   */
  protected void writeObjectData(ObjectOutputStream out) throws IOException {
  	
  	Hashtable cachedTable = (Hashtable)getTransientValue(CACHE_FILTER_KEY);
		if(cachedTable != null) {
			Enumeration e = cachedTable.keys();
			while(e.hasMoreElements()) {
				CachedImageKey key = (CachedImageKey)e.nextElement();
				Object value = cachedTable.get(key);
				if(value instanceof BufferedImage) {
					BufferedImage bi = (BufferedImage)value;
					try {
						long id = Long.decode(getUniqueID() + "000" + key.key_id).longValue();
						cachedTable.put(key, MiscAWT.cache(id, bi));
					} catch (Exception e1) {
					}
				}
			}
			setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
		}
  	
    long[] sl = new long[softlinkIDs.size()];
  	for (int i=0; i<softlinkIDs.size(); i++) {
  		sl[i] = ((Long)softlinkIDs.get(i)).longValue();
  	}
  	out.writeObject(sl);
    int mode = getMode();
    setMode(MOUSE_NULL);
    out.writeObject(getRealImageFilter());
    boolean hasMouseRolloverMode = hasMode(MOUSE_ROLLOVER);
    out.writeBoolean(hasMouseRolloverMode);
    if (hasMouseRolloverMode) {
      setMode(MOUSE_ROLLOVER);
      out.writeObject(getRealImageFilter());
      out.writeFloat(getAlpha());
    }
    boolean hasMousePressedMode = hasMode(MOUSE_PRESSED);
    out.writeBoolean(hasMousePressedMode);
    if (hasMousePressedMode) {
      setMode(MOUSE_PRESSED);
      out.writeObject(getRealImageFilter());
      out.writeFloat(getAlpha());
    }
    setMode(mode);
    super.writeObjectData(out);
  }

  /**
   * Mirrors writeObjectData(); softlinkIDs may be null here, so it is recreated before the IDs are
   * added.
   */
  protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
  	if(softlinkIDs==null) softlinkIDs = new Vector();
  	softlinkIDs.clear();
  	long[] sl = (long[])in.readObject();
  	if(sl!=null) {
  		for(int i=0;i<sl.length;i++) {
  			softlinkIDs.add(new Long(sl[i]));
  		}
  	}
    int mode = getMode();
    setMode(MOUSE_NULL);
    setImageFilter((ImageFilter[])in.readObject());
    boolean hasMouseRolloverMode = in.readBoolean();
    if (hasMouseRolloverMode) {
      setMode(MOUSE_ROLLOVER);
      setImageFilter((ImageFilter[])in.readObject());
      setAlpha(in.readFloat());
    }
    boolean hasMousePressedMode = in.readBoolean();
    if (hasMousePressedMode) {
      setMode(MOUSE_PRESSED);
      setImageFilter((ImageFilter[])in.readObject());
      setAlpha(in.readFloat());
    }
    setMode(mode);
    super.readObjectData(in);
  }

	/** Returns true if the border is active.
	 */
	public boolean isBorderActive() {
		Boolean b = (Boolean)getValue(BORDER_ACTIVE_KEY);
		if(b == null) return false;
		return b.booleanValue();
	}

	/** Turns the border on or off.
	 */
	public void setBorderActive(boolean b) {
		if(b != isBorderActive()) {
			setValue(BORDER_ACTIVE_KEY, new Boolean(b));
		}
	}

	/** Sets the border.
	 */
	public void setBorder(PaintedStroke stroke) {
		if(stroke != getBorder()) {
			setValue(BORDER_KEY, stroke);
		}
	}

	/** Gets the border of this member, or null if there is none.
	 */
	public PaintedStroke getBorder() {
		return (PaintedStroke)getValue(BORDER_KEY);
	}

	/** Paints the border around the bounds of this member if the border is
	 * active.  The argument below tells the stroke whether the part beneath
	 * or above the body is being painted.
	 */
	public void paintBorder(Graphics2D g, boolean below) {
		if(!isBorderActive()) return;
		PaintedStroke b = getBorder();
		if(b == null) return;
		g = (Graphics2D)g.create();
		g.setComposite(AlphaComposite.SrcOver);
		b.paintStoke(g, getBounds(), below);
		g.dispose();
	}

	/**
	 * Copies the shadow switch, alpha, color, offset and angle (not the blur) from m1 to m2, moves
	 * m2 onto m1's frame, and copies link, link type and, except for scroll panes, clipping.
	 * Shapes and button or ungroupable groups use their applied transform instead of
	 * getTransform().
	 */
	public static void assignInterestingAttributes(VisualMember m1, VisualMember m2, boolean proportionalScaling) {
		boolean m1Locked = m1.isLocked();
		m2.setLocked(false);
		m2.setShadowActive(m1.isShadowActive());
		m2.setShadowAlpha(m1.getShadowAlpha());
		m2.setShadowColor(m1.getShadowColor());
		m2.setShadowOffset(m1.getShadowOffset());
		m2.setShadowTheta(m1.getShadowTheta());

		if(proportionalScaling) {
			AffineTransform ot;
			if(m1 instanceof VisualShape) {
				ot = ((VisualShape)m1).getAppliedTransform();
			} else if(m1 instanceof VisualGroup) {
				VisualGroup g = ((VisualGroup)m1);
				if(g.isButton() || g.isUngroupable()) {
					ot = g.getAppliedTransform();
				} else {
					ot = m1.getTransform();
				}
			} else {
				ot = m1.getTransform();
			}
			AffineTransform ot2;
			if(m2 instanceof VisualShape) {
				ot2 = ((VisualShape)m2).getAppliedTransform();
			} else if(m2 instanceof VisualGroup) {
				VisualGroup g = ((VisualGroup)m2);
				if(g.isButton() || g.isUngroupable()) {
					ot2 = g.getAppliedTransform();
				} else {
					ot2 = m2.getTransform();
				}
			} else {
				ot2 = m2.getTransform();
			}

			// Proportional fitting keeps m2's aspect ratio, centered in m1's bounds: m1 200 by 100
			// and m2 50 by 50 give scale min(4, 2) = 2, a 100 by 100 square in the middle of m1.
			Rectangle2D b = m1.getBounds(false, false);
			Rectangle2D r = m2.getBounds(false, false);
			double cx = b.getCenterX();
			double cy = b.getCenterY();
			double sx = (b.getWidth()/r.getWidth());
			double sy = (b.getHeight()/r.getHeight());
			double scale = Math.min(sx,sy);
			double sw = r.getWidth()*scale;
			double sh = r.getHeight()*scale;
			b.setRect(cx-sw/2, cy-sh/2, sw, sh);

			Point2D p1 = ot.transform(new Point2D.Double(b.getMinX(), b.getMinY()), null);
			Point2D p2 = ot.transform(new Point2D.Double(b.getMinX(), b.getMaxY()), null);
			Point2D p3 = ot.transform(new Point2D.Double(b.getMaxX(), b.getMaxY()), null);

			Point2D d1 = ot2.transform(new Point2D.Double(r.getMinX(), r.getMinY()), null);
			Point2D d2 = ot2.transform(new Point2D.Double(r.getMinX(), r.getMaxY()), null);
			Point2D d3 = ot2.transform(new Point2D.Double(r.getMaxX(), r.getMaxY()), null);
			// The new transform maps m2's top-left, bottom-left and bottom-right corners onto the
			// matching target corners and is applied after m2's current transform.
			AffineTransform nt = AffineTransformUtils.createTransform(d1,d2,d3, p1, p2, p3);
			m2.transform(nt);
		} else {
			AffineTransform ot;
			if(m1 instanceof VisualShape) {
				ot = ((VisualShape)m1).getAppliedTransform();
			} else if(m1 instanceof VisualGroup) {
				VisualGroup g = ((VisualGroup)m1);
				if(g.isButton() || g.isUngroupable()) {
					ot = g.getAppliedTransform();
				} else {
					ot = m1.getTransform();
				}
			} else {
				ot = m1.getTransform();
			}
			AffineTransform ot2;
			if(m2 instanceof VisualShape) {
				ot2 = ((VisualShape)m2).getAppliedTransform();
			} else if(m2 instanceof VisualGroup) {
				VisualGroup g = ((VisualGroup)m2);
				if(g.isButton() || g.isUngroupable()) {
					ot2 = g.getAppliedTransform();
				} else {
					ot2 = m2.getTransform();
				}
			} else {
				ot2 = m2.getTransform();
			}
			// Without proportional scaling m2 is stretched to m1's bounds.
			Rectangle2D b = m1.getBounds(false, false);
			Rectangle2D r = m2.getBounds(false, false);

			Point2D p1 = ot.transform(new Point2D.Double(b.getMinX(), b.getMinY()), null);
			Point2D p2 = ot.transform(new Point2D.Double(b.getMinX(), b.getMaxY()), null);
			Point2D p3 = ot.transform(new Point2D.Double(b.getMaxX(), b.getMaxY()), null);

			Point2D d1 = ot2.transform(new Point2D.Double(r.getMinX(), r.getMinY()), null);
			Point2D d2 = ot2.transform(new Point2D.Double(r.getMinX(), r.getMaxY()), null);
			Point2D d3 = ot2.transform(new Point2D.Double(r.getMaxX(), r.getMaxY()), null);
			AffineTransform nt = AffineTransformUtils.createTransform(d1,d2,d3, p1, p2, p3);
			m2.transform(nt);
		}
		m2.setLink(m1.getLink());
		m2.setLinkType(m1.getLinkType());
    if(!(m2 instanceof VisualScrollPane)) m2.setClipping(m1.getClipping());

		m2.setLocked(m1Locked);
	}

	/** Finds an instance of the requested class starting with the passed-in node, going
	 * through children, although descending into unungroupble group children is optional.
	 * Because we dive through grandchildren, we can have GroupA containing GroupB
	 * containing a VisualImage; if containedClass is VisualImage, we will
	 * return the image nested that deep.
	 */
	public static DocumentNode findInstance(DocumentNode node, Class containedClass, boolean searchUnungroupableGroups) {
		if(containedClass==null) return null;
		if(node==null) return null;
		if (containedClass.isInstance(node)) return node;
		if (node instanceof VisualGroup && !searchUnungroupableGroups && !((VisualGroup)node).isUngroupable()) return null;
		return findInstance(node.getChildArray(), containedClass, searchUnungroupableGroups);
	}

	/**
	 * Nodes are searched in array order; a null array or class gives null.
	 */
	public static DocumentNode findInstance(DocumentNode[] nodes, Class containedClass, boolean searchUnungroupableGroups) {
		if(nodes==null || containedClass==null) return null;
		for (int i=0; i<nodes.length; i++)  {
			DocumentNode found = findInstance(nodes[i], containedClass, searchUnungroupableGroups);
			if(found != null) return found;
		}
		return null;
	}
	
	/** Returns true if an animation is the source for this component.
	 */
	public boolean hasObjectAnimation() {
		if(this.getObjectAnimation()!=null) {
			return true;
		}
		return false;
	}
	/** Returns true if an animation is the source for this component, and if
	 * it is active.
	 */
	public boolean isObjectAnimationActive() {
		if(Boolean.TRUE.equals(getValue(OBJECT_ANIMATION_ACTIVE_KEY)) && hasObjectAnimation()) {
			return true;
		}
		return false;
	}
	/** Returns the animation, if this object is the source of one, and
	 * null if we aren't an animation source.
	 */
	public ManagedObjectAnimation getObjectAnimation() {
		String animation = (String)getValue(OBJECT_ANIMATION_KEY);
		String option = (String)getValue(OBJECT_ANIMATION_OPTION_KEY);
		if(animation!=null) {
			return new ManagedObjectAnimation(this, animation, option);
		} else {
			return null;
		}
	}
	/** Turns the object animation on or off.
	 */
	public void setObjectAnimationActive(boolean active) {
		setValue(OBJECT_ANIMATION_ACTIVE_KEY, Boolean.valueOf(active));
	}
	/** Stores the name and option of the animation and activates it, or
	 * clears and deactivates it if e is null.
	 */
	public void setObjectAnimation(ManagedObjectAnimation e) {
		setValue(OBJECT_ANIMATION_KEY, e==null ? null : e.getName());
		setValue(OBJECT_ANIMATION_OPTION_KEY, e==null ? null : e.getOption());
		setValue(OBJECT_ANIMATION_ACTIVE_KEY, e==null ? Boolean.FALSE : Boolean.TRUE);
	}
	/**
	 * The three keys hold the active flag and the name and option strings written by
	 * setObjectAnimation().
	 */
	public static final String OBJECT_ANIMATION_ACTIVE_KEY = "VisualTextBox.ObjectAnimationActive";
	public static final String OBJECT_ANIMATION_KEY = "VisualTextBox.ObjectAnimation";
	public static final String OBJECT_ANIMATION_OPTION_KEY = "VisualTextBox.ObjectAnimationOption";
}
