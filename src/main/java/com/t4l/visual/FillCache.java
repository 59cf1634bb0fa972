/*
 * Keeps a shape's fill as an ARGB bitmap, rendered in the space of the shape's cumulative
 * transform, so that painting can reuse it. updateCache asks isDirty whether the shape flag, the
 * transform chain or the outline bounds have changed. If nothing has changed, it reuses the image
 * in memory or reloads it from the shape's transient store. Otherwise it rebuilds the image: it
 * fills the outline in black, then composites the Paint's raster with SrcIn so the paint shows
 * only inside the outline. cache and uncache move the image to and from the shape under
 * FILL_CACHE_KEY, and dispose returns it to the ImageUtilities pool.
 */
package com.t4l.visual;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Hashtable;

class FillCache
{
	public static final String FILL_CACHE_KEY = "t4l.shape.fill.cache";

	VisualShape shape;
	/**
	 * Transform chain used for the last render; it is null until the first rebuild, which makes
	 * isDirty report true.
	 */
	AffineTransform cumulativeTransform;
	BufferedImage image;
	/**
	 * Integer bounds of the outline under cumulativeTransform at the last render; the image is
	 * bounds.width by bounds.height pixels.
	 */
	Rectangle bounds;
	boolean shapeDirty = false;

	/**
	 * Copies the transform and bounds but not the image, and copies fc's cached entry onto the new
	 * shape so that uncache can find it there.
	 */
	public FillCache(VisualShape shape, FillCache fc)
	{
		this.shape = shape;
		
		if (fc.cumulativeTransform != null)
			this.cumulativeTransform = new java.awt.geom.AffineTransform(fc.cumulativeTransform);

		if (fc.bounds != null)
			this.bounds = new Rectangle(fc.bounds);
		
		shape.setTransientValue(FILL_CACHE_KEY, fc.shape.getTransientValue(FILL_CACHE_KEY), true);
	}
	
	public FillCache(VisualShape shape)
	{
		this.shape = shape;
	}
	
	public void cache()
	{
		if (image != null)
			shape.cache(image, FILL_CACHE_KEY);
		// Runs after the image is handed to the shape, so the in-memory copy always goes back to
		// the pool.
		dispose();
	}
	
	public void uncache() throws java.io.IOException
	{
		dispose();
		// Reloads only when the shape holds an entry; otherwise image stays null and updateCache
		// rebuilds it.
		if (shape.getTransientValue(FILL_CACHE_KEY) != null)
			image = shape.uncache(null, FILL_CACHE_KEY);
	}
	
	public void dispose()
	{
		if (image != null)
		{
			ImageUtilities.checkinImage(image);
			image = null;
		}
	}
	
	public boolean isDirty()
	{
		// if our shape, is dirty so are we ...
		if (shapeDirty)
			return true;

		// if we don't have a transform then we are dirty
		if (cumulativeTransform == null)
			return true;

		AffineTransform newT = getCumulativeTransform();
		if (!newT.equals(cumulativeTransform))
			return true;

		// At this point cumulativeTransform equals the current chain, so this catches outline
		// changes alone, such as a grown path.
		Rectangle b = MiscAWT.getBounds(shape.getMemberOutline(false, null), cumulativeTransform, null).getBounds();
		if (!b.equals(bounds))
			return true;
	
		return false;
	}
	
	public void setDirty()
	{
		shapeDirty = true;
	}
	
	public void updateCache()
	{
		boolean dirty = isDirty();
		if (dirty == false)
		{
			try
			{
				// Clean but not in memory: try the shape's store first, and fall through to a
				// rebuild if nothing is there.
				if (image == null)
					uncache();
				
				if (image != null)
					return;
			}
			catch (java.io.IOException e)
			{
				RuntimeException rex = new RuntimeException(e);
				throw rex;
			}
		}

		// rebuild.
		cumulativeTransform = getCumulativeTransform();	

		GeneralPath abstractShape = shape.getMemberOutline(false, null);
		bounds = MiscAWT.getBounds(abstractShape, cumulativeTransform, null).getBounds();
		
		// Keeps a pooled image only when its size matches; otherwise it is returned and one of the
		// new size is checked out.
		if (image != null && (image.getWidth() != bounds.width || image.getHeight() != bounds.height))
			dispose();
		if (image == null)
		{
			image = ImageUtilities.checkoutImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB, false);
		}

		Paint paint = shape.getFill();
		
		AffineTransform t = new AffineTransform();
		// t = translate * cumulative, so shape points go through the chain and are then shifted.
		// With bounds at (40,25), a point that maps to (40,25) lands on pixel (0,0).
		t.translate(-bounds.x, -bounds.y); // translate the shape, shape coords + trans == abs coords render
		t.concatenate(cumulativeTransform);

		Graphics2D g = image.createGraphics();
		try
		{
			// A reused pooled image may still hold earlier pixels.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			
			// The context uses t, so the paint pattern lines up with the outline drawn under the
			// same transform.
			PaintContext context =
				paint.createContext(
					ColorModel.getRGBdefault(),
					null,
					null,
					t,
					VisualComponent.qualityHints);

			Raster inRaster = context.getRaster(0, 0, bounds.width, bounds.height);

			// Wrap the paint raster in an image
			BufferedImage paintImage = new BufferedImage(
				context.getColorModel(),
				(WritableRaster) inRaster,
				false,
				new Hashtable());

			g.setComposite(AlphaComposite.SrcOver);
			g.setColor(Color.black);
			
			// Fill the shape in black
			g.setTransform(t);
			// Black sets alpha inside the outline; the SrcIn step below keeps paint pixels only
			// where that alpha is set.
			g.fill(abstractShape);
			
			// Put in the bitmap
			g.setComposite(AlphaComposite.SrcIn);
			// Identity, because the paint raster is already in image pixel space.
			g.setTransform(new AffineTransform());
			g.drawImage(paintImage, 0, 0, null);

			// Release context
			context.dispose();
			paintImage.flush();
		}
		catch (Throwable t_)
		{
			t_.printStackTrace();
		}
		finally
		{
			if (paint instanceof CachingTexturePaint)
				((CachingTexturePaint) paint).cache();
			g.dispose();
			// Reset even when rendering threw.
			shapeDirty = false;
		}
	}
	
	public void paint(Graphics2D g)
	{
		updateCache();

		AffineTransform oldTransform = g.getTransform();
		try
		{
			// The image already holds transformed pixels, so the inverse cancels the chain before
			// drawing at bounds; the old transform is restored in finally.
			g.transform(cumulativeTransform.createInverse());
			g.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null);
		}
		catch (java.awt.geom.NoninvertibleTransformException e)
		{
			e.printStackTrace();
		}
		finally
		{
			g.setTransform(oldTransform);
		}
	}
	
	/**
	 * Walks up through parents while they are VisualMembers and concatenates each transform. The
	 * product is Tshape·Tparent·…, so a point is mapped by the outermost ancestor first and by the
	 * shape's own transform last.
	 */
	public AffineTransform getCumulativeTransform()
	{
		AffineTransform transform = new AffineTransform();
		VisualMember member = shape;
		while (member != null)
		{
			transform.concatenate(member.getTransform());
			if (member.getParent() instanceof VisualMember)
				member = (VisualMember) member.getParent();
			else
				member = null;
		}
		return transform;
	}
}
