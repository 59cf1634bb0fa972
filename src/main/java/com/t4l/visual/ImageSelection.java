/*
 * Floating selection layer over a parent VisualImage: it holds the selected pixels as its own
 * image, the outline as an Area in canvas coordinates, and a black mask bitmap. addShape lifts the
 * covered pixels out of the parent by copying them with SrcIn and knocking them out of the parent
 * with DstOut. commit applies any pending warp held in transient values and then merges the layer
 * back into the parent. setShape, clear, invert and selectAll keep the area and mask in step and
 * fire SELECTION_AREA_PROPERTY. The mask is kept in a file through save and uncache, and
 * serialization writes that file reference together with the area as a string.
 */
package com.t4l.visual;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.WarpImageOp;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ImageSelection extends VisualImage
{
	public static final String SELECTION_AREA_PROPERTY = "selection area";

	/**
	 * Black where selected and transparent elsewhere, sized to the selection image.
	 */
	BufferedImage mask;
	Area shape;
	/**
	 * File holding the saved mask; clearCache sets it to null so the next save writes the mask
	 * again.
	 */
	File maskCache;

	/**
	 * Reads in the order writeObject writes: the mask file, then the area string, where null means
	 * no area. uncache then loads the mask and image.
	 */
	private void readObject(java.io.ObjectInputStream in)	
		throws java.io.IOException, ClassNotFoundException
	{
		this.maskCache = (File) in.readObject();
		String s = (String) in.readObject();
		if (s != null)
		{
			java.awt.Shape shape2 = MiscAWT.inputShape(s);
			shape = new Area(shape2);
		}	
		uncache();
	}
	
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException
	{
		// Saved first so that maskCache refers to a file holding the current mask before it is
		// written.
		save();
		out.writeObject(maskCache);

		// save the area
		if (shape == null)
		{
			out.writeObject(null);
		}
		else
		{
			String s = MiscAWT.toString(shape,null);
			out.writeObject(s);
		}
	}
	
	public ImageSelection()
	{
		super();
	}
	
	public ImageSelection(BufferedImage bi)
	{
		super(bi);
		// Starts with the whole image selected.
		setShape(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
	}

	/**
	 * Moves the outline by the same offset as the member, so the area stays over the pixels; the
	 * "na" values only signal that something changed.
	 */
	public void translateMember(double x, double y)
	{
		if (shape != null)
		{
			shape.transform(AffineTransform.getTranslateInstance(x, y));
			firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
		}

		super.translateMember(x, y);
	}
	
	public ImageSelection(ImageSelection i)
	{
		assign(i);
	}

	/**
	 * Returns a copy, so callers cannot alter the stored area; getShapeArea does the same.
	 */
	public GeneralPath getShape()
	{
		if (shape == null)
			return null;
		else
			return new GeneralPath(shape);
	}
	
	public boolean hasShape()
	{
		if (shape != null)
			return true;
		return false;
	}
	
	public Area getShapeArea()
	{
		if (shape == null)
			return null;
		else
			return new Area(shape);
	}
	
	public void clear()
	{
		BufferedImage bi = getBufferedImage();

		// The area is dropped before the null check, so even a selection without an image ends up
		// with no shape.
		setShape((Area) null);

		if (bi == null)
			return;

		super.clear();
		if (mask != null)
		{
			Graphics2D g = mask.createGraphics();
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g.dispose();
		}
		clearCache();
	}
	
	/**
	 * Assumes the parent is a VisualImage inside a VisualCanvas. XOR with the canvas bounds
	 * followed by intersect gives the canvas minus the old shape. For a 100x100 canvas and an old
	 * shape spanning x 50–150, the result covers x 0–50. With no old shape, the whole canvas is
	 * selected.
	 */
	public void invert(Area oldShape)
	{
		VisualImage vi = (VisualImage) getParent();
		VisualCanvas vc = (VisualCanvas) vi.getParent();
	
		Area area = new Area(vc.getBounds());
		if (oldShape != null)
		{
			area.exclusiveOr(oldShape);
			area.intersect(new Area(vc.getBounds()));
		}
		
		this.clear();
		this.addShape(area);
		clearCache();
		clearCachedShapes();
	}
	
	public void selectAll()
	{
		VisualImage vi = (VisualImage) getParent();
		VisualCanvas vc = (VisualCanvas) vi.getParent();
		this.clear();
		this.addShape(vc.getBounds());
		clearCache();
		clearCachedShapes();
	}
	
	public void assign(Object obj)
	{
		VisualImage i = (VisualImage) obj;
		super.assign(obj);

		// Replaces the images that super.assign set with ImageUtilities copies; the area is copied
		// through new Area.
		if (image != null)
			image = ImageUtilities.copy(image);
		if (resampledImage != null)
			resampledImage = ImageUtilities.copy(resampledImage);
		if (obj instanceof ImageSelection)
		{
			ImageSelection is = (ImageSelection) obj;
			if (is.shape != null)
				this.shape = new Area(is.shape);
			else
				this.shape = null;
		}
		
		firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
	}
	
	public Object clone()
	{
		return new ImageSelection(this);
	}

	public DocumentNode cloneNode()
	{
		return (DocumentNode) clone();
	}
	
	public void clearCachedShapes()
	{
	}
	
	/**
	 * An Area is passed through as is; setShape(Area) clones it.
	 */
	public void setShape(Shape s)
	{
		Area area = null;
		if (s instanceof Area)
			area = (Area) s;
		else if (s != null)
			area = new Area(s);
		setShape(area);
	}
	
	public void setShape(Area area)
	{
		// remove all shapes
		if (area == null)
		{
			// Fires only if a shape was present before, so clearing an empty selection stays
			// silent.
			boolean changed = (this.shape != null);
			this.shape = null;
			if (changed)
				firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
			return;
		}

		this.shape = (Area) area.clone();
		ImageUtilities.checkinImage(mask);

		BufferedImage bi = getBufferedImage();
		// The new mask matches the current image's size and type; a null image throws here.
		mask = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), bi.getType());
		Graphics2D g = mask.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, mask.getWidth(), mask.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		g.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(Color.black);
		// Maps canvas coordinates to mask pixels: with bounds at (30,10), the point (35,12) fills
		// pixel (5,2). Antialiasing is off, so the mask edges are hard.
		g.translate(-this.getBounds().getX(), -this.getBounds().getY());

		g.fill(shape);
		g.dispose();

		firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
	}

	protected void finalize()
	{
		ImageUtilities.checkinImage(mask);
		super.finalize();
	}

	/**
	 * Adds a shape to the selection. If there is no selection yet, the
	 * pixels covered by the shape are lifted out of the parent image
	 * into this selection.
	 * @param shape - the shape to add, in canvas coordinates
	 */
	public void addShape(Shape shape)
	{
		// Remembered so that the cached state can be restored at the end.
		boolean wasCached = this.isOriginalCached();
		
		if (mask != null)
			uncache();

		Area newArea = new Area(shape);
		VisualImage vi = (VisualImage) getParent();

		// possibly the selection was made into the viewport and
		// we want to shift it. We render into the viewport shape
		// so we need to shift it over for the transparency computation
		double dx = -vi.getBounds().getX(), dy = -vi.getBounds().getY();
		
		// Offsets below 0.00001 are treated as zero.
		if (Math.abs(dx) > 0.00001 || Math.abs(dy) > 0.00001)
		{
			newArea.transform(AffineTransform.getTranslateInstance(dx, dy));
		}
	
		// Pixels are lifted only when there is no selection yet and the area is non-empty;
		// otherwise only the transform sync and cache refresh below run.
		if (this.shape == null && (newArea.getBounds().isEmpty() == false))
		{
			Rectangle r = newArea.getBounds();

			// create
			mask = ImageUtilities.createBufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB, true);
			BufferedImage bi =  ImageUtilities.createBufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB, true);

			// draw the mask
			ImageUtilities.prepImageForTiger(mask, false);
			Graphics2D g = mask.createGraphics();
			g.setColor(Color.black);
			g.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);
			g.translate(-r.x, -r.y);
			// A GeneralPath is filled through a graphics offset rather than through the converted
			// Area; it lands in the same place. With the parent at x=20, dx=-20, so canvas x=25
			// becomes parent pixel 5, then 5-r.x in the mask.
			if (shape instanceof GeneralPath)
			{
				g.translate(dx, dy);
				g.fill(shape);
				g.translate(-dx, -dy);
			}
			else
				g.fill(newArea);
			
			g.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
			g.dispose();

			boolean wasVICached = vi.isOriginalCached();
			BufferedImage parentImage = vi.getBufferedImage();

			ImageUtilities.prepImageForTiger(parentImage, false);
			ImageUtilities.prepImageForTiger(bi, false);
			
			// copy the covered pixels of the parent into the selection image
			g = bi.createGraphics();
			g.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);
			g.translate(-r.x, -r.y);
			if (shape instanceof GeneralPath)
			{
				g.translate(dx, dy);
				g.fill(shape);
				g.translate(-dx, -dy);
			}
			else
				g.fill(newArea);

			// SrcIn keeps parent pixels only where the shape was filled; the -r translation aligns
			// parent pixel (r.x,r.y) with (0,0).
			g.setComposite(AlphaComposite.SrcIn);
			g.drawImage(parentImage, 0, 0, null);
			g.dispose();

			// update the parent by knocking out the selected pixels
			ImageUtilities.prepImageForTiger(parentImage, true);

			g = parentImage.createGraphics();
			g.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);
			// DstOut clears the parent's alpha wherever the mask is opaque, leaving a hole where
			// the pixels were lifted.
			g.setComposite(AlphaComposite.DstOut);
			g.drawImage(mask, r.x, r.y, null);
			g.dispose();
	
			vi.setBufferedImage(parentImage);

			// Restores the parent's earlier cache state after its image changed.
			if (wasVICached)
				vi.cacheOriginal();
			else
				vi.save(true);

			// move the area back into canvas coords, 0,0 == top left.
			newArea.transform(AffineTransform.getTranslateInstance(vi.getBounds().getX(), vi.getBounds().getY()));

			// Integer canvas bounds of the area, which become this member's bounds.
			Rectangle r2 = newArea.getBounds();

			// set the buffered image and save the resulting area and shape.
			this.setBufferedImage(bi);
			this.setBounds(r2);
			this.shape = newArea;

			// notify the app that selection has changed.
			firePropertyChanged(
				SELECTION_AREA_PROPERTY,
				"na",
				"na");
		}
		
		// Selection transforms have to match the parent vi transform.
		this.setTransform(vi.getTransform());

		// The mask changed, so the saved mask file is forgotten before any re-caching.
		this.clearCache();
		if (wasCached)
			this.cache();
		this.resampleCachedPreview(true);
	}
	
	private void clearCache()
	{
		maskCache = null;
		this.setDirty(true);
	}

	public void commit()
	{
		VisualImage vi = (VisualImage) getParent();
		// A selection without a parent has nothing to merge into. Alpha is forced to 1 so the
		// merge copies the pixels at full strength.
		if (vi == null)
			return;
		commitTransform();
		this.setAlpha(1.0f);
		vi.merge(new VisualMember [] { this }, true, true);
	}
	
	public void commitTransform()
	{
		BufferedImage bi2 = null;
		Object obj = getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM);
		if (obj instanceof WarpImageOp)
		{
			WarpImageOp op = (WarpImageOp) obj;
			// A real warp is baked into a new image sized by the op's bounds, and the old image
			// goes back to the pool. The bounds move by the stored offset and the transform resets
			// to identity, because the warp now lives in the pixels.
			if (op.isIdentity() == false && op.isOnlyTranslation() == false)
			{
			
				BufferedImage bi = this.getBufferedImage();
				Rectangle r = op.getBounds(bi);

				bi2 = ImageUtilities.checkoutImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB, true);

				op.filter(bi, bi2);
				this.setBufferedImage(bi2);
				ImageUtilities.checkinImage(bi);

				Rectangle2D r2 = r;

				Point2D p = (Point2D) getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET);
				if (p != null)
					r2 =
						new java
							.awt
							.geom
							.Rectangle2D
							.Double(
								r.getX() + p.getX(),
								r.getY() + p.getY(),
								r.getWidth(),
								r.getHeight());
				this.setBounds(r2);
				this.setTransform(new AffineTransform());	
			}
			else
			{
				// A pure translation only moves the member so its top-left lands on the offset:
				// bounds at (10,10) and offset (25,40) give translate(15,30).
				Point2D p = (Point2D) getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET);
				if (p != null)
				{
					Rectangle2D r = this.getBounds();
					double dx = -r.getX() + p.getX(), dy = -r.getY() + p.getY();
					translate(dx, dy);
				}
			}
			
			// Cleared so that a later commit does not apply the same transform again.
			setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM, null);
			setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET, null);
		}
	}
	
	public void save()
	{
		// Writes the mask only when it is in memory and not yet saved; a failure is logged and
		// rethrown as a RuntimeException.
		if (maskCache == null && mask != null)
		{
			try
			{
				maskCache = MiscAWT.cache(getUniqueID(), mask);
			}
			catch (Exception e)
			{
				ErrorManager.println(e);
				throw new RuntimeException(e.getMessage());
			}
		}
		super.save();
	}

	public void uncache()
	{
		// Reloads the mask only when it is not in memory and a saved file exists.
		if (mask == null)
		{
			try
			{
				if (maskCache != null)
					mask = MiscAWT.uncache(null, maskCache, null);
			}
			catch (Exception e)
			{
				ErrorManager.println(e);
				throw new RuntimeException(e.getMessage());
			}
		}
		super.uncache();
	}
}
