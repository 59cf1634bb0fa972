/*
 * Wraps an Animation as a canvas group that either defers frame extraction or turns each animation
 * frame into its own cached VisualCanvas child. While isAnimation is true, size, fill, time scale,
 * duration and count queries are answered from the animation and the constructor's arguments. In
 * that mode, methods that need the real child canvases dump the stack and throw
 * IllegalStateException. extractAnimationCanvases adds the remaining frames and only then clears
 * isAnimation, after which every override delegates to the superclass.
 */
package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Iterator;

/**
 * Just a nice wrapper to work with master animations in a "canvases container"
 * Yeah, it's not obeying the contract that we are communicating with it, oh well.
*/
public class VisualCanvasAnimationGroup extends VisualCanvasGroup implements Serializable
{
	/**
	 * Set true by the instance initializer and cleared only at the end of
	 * extractAnimationCanvases.
	 */
	boolean				isAnimation;
	Animation			animation;
	Dimension animationCanvasSize;
	Dimension animationThumbnailSize;
	Color               animationBackgroundColor;
	boolean             animationCreatePlaybackImages;

	{
		// Runs after super(true) returns and before the constructor body, so any override the
		// superclass constructor calls still sees false here.
		isAnimation = true;
	}
	
	public VisualCanvasAnimationGroup( Animation animation, FeedbackMonitor monitor, Dimension canvasSize, Dimension thumbnailSize, Color backgroundColor, boolean createPlaybackImages, boolean incremental )
	{
		super( true );
		setName( animation.getName() + " " + Strings.Get( "VisualCanvasGroup.Group" ) );

		this.animation = animation;
		
		// A null canvasSize falls back to the animation's own size, e.g. a 320x240 animation gives
		// 320x240 canvases.
		if( canvasSize == null )
		    animationCanvasSize = new Dimension( animation.getWidth(), animation.getHeight() );
		else
		    animationCanvasSize = canvasSize;
		    
        animationThumbnailSize = thumbnailSize;
        animationBackgroundColor = backgroundColor;
        animationCreatePlaybackImages = createPlaybackImages;

		// When incremental is true every frame is extracted now and the group leaves animation
		// mode.
		if( incremental )
    		extractAnimationCanvases( monitor );
    	else
    	{
            // Only the first frame is extracted; the group stays in animation mode
    	    extractAnimationCanvas( monitor, null, 0 );
    	}
	}

	/**
	 * One pooled image of the animation's size is reused for every frame and is always returned in
	 * the finally block, including when a cancel throws.
	 */
	private void extractAnimationCanvases( FeedbackMonitor monitor)
	{
		if (monitor != null)
		{
			monitor.setMaximum(animation.getFrameCount());
			monitor.setProgress(0);
			monitor.setIndeterminate(false);
		}

		BufferedImage image = ImageUtilities.checkoutImage( animation.getWidth(), animation.getHeight() );
		
		try
		{
			// Starting at the current child count skips frames that already exist as children;
			// with no children, a 10-frame animation extracts frames 0 through 9.
			for( int i = getChildCount(); i < animation.getFrameCount(); i++ )
				extractAnimationCanvas( monitor, image, i );
		}
		finally
		{
			ImageUtilities.checkinImage( image );
		}
		// Reached only if the loop finishes; a UserCancelledException leaves the group in
		// animation mode.
		isAnimation = false;
	}

	private void extractAnimationCanvas( FeedbackMonitor monitor, BufferedImage image, int i )
	{
		if (monitor != null)
		{
		    // Cancellation is checked before any work on frame i, so no partial canvas is added
		    // for it.
		    if (monitor.isCancelled())
                throw new UserCancelledException();
                
    		monitor.setProgress(i);
		}
		
		boolean disposeImage = false;
		// A null image means this call owns a pooled image of its own and must return it at the
		// end.
		if( image == null )
		{
			image = ImageUtilities.checkoutImage(animation.getWidth(), animation.getHeight());
			disposeImage = true;
		}
		
		// The canvas uses animationCanvasSize, which may differ from the animation's size used for
		// the painted image.
		VisualCanvas canvas = new VisualCanvas( Color.white, animationCanvasSize.width, animationCanvasSize.height );
		// A null background disables fill, matching isFillActive in animation mode.
		if( animationBackgroundColor == null )
		    canvas.setFillActive( false );
		else
		{
		    canvas.setFillActive( true );
    		canvas.setFill( animationBackgroundColor );
        }
		
		canvas.setTimeScale( animation.getPreferredTimeScale() );
		canvas.setCadence( animation.getFrameLength( i, animation.getPreferredTimeScale() ) );
		// Names use 1-based numbers, so frame i = 0 is labelled 1.
		canvas.setName( animation.getName() + " " + Strings.Get( "VisualCanvasGroup.Frame" ) + " " + (i+1) );

		// The pooled image still holds the previous frame's pixels, so it is cleared to
		// transparent before painting, then SrcOver is restored for normal drawing.
		Graphics2D graphics = image.createGraphics();
		graphics.setComposite( AlphaComposite.Clear );
		graphics.fillRect( 0, 0, image.getWidth(), image.getHeight() );
		graphics.setComposite( AlphaComposite.SrcOver );
		animation.paint( graphics, i );
		graphics.dispose();
		// Passes true when frame i does not have alpha enabled.
		VisualImage visualImage = new VisualImage( image, !animation.isFrameAlphaEnabled( i ) );
		visualImage.setName( animation.getName() + " " + Strings.Get( "VisualCanvasGroup.Image" ) + " " + (i+1) );
		canvas.add( visualImage, true );

        // Runs if playback images are wanted or a thumbnail size was given.
        if( animationCreatePlaybackImages || animationThumbnailSize != null )
        {
            // Builds the canvas thumbnail, then returns the image to the pool
            ImageUtilities.checkinImage(
                canvas.getThumbnail( 2.1474836E09f,
                                     null, animationThumbnailSize, false ) );
        }

        canvas.cache();
        
        // A caller-supplied image is left alone; extractAnimationCanvases returns it.
        if( disposeImage )
            ImageUtilities.checkinImage( image );
        
		add( canvas );
	}

	public VisualCanvas [] getAllCanvases()
	{
		if( isAnimation )
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		
		return super.getAllCanvases();
	}

	/**
	 * Index 0 is allowed through in animation mode; other indexes dump the stack and return null
	 * instead of throwing.
	 */
	public VisualCanvas getCanvas(int index)
	{
	    if (isAnimation && index != 0)
	    {
	        Thread.dumpStack();
	        return null;
	    }
	    
		return super.getCanvas(index);
	}

	public VisualCanvas getCanvasAtTime(double time)
	{
		if( isAnimation )
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		
		return super.getCanvasAtTime(time);
	}

	public int getCanvasCount()
	{
		// Reports every frame, even though not all frames exist as children.
		if( isAnimation )
			return animation.getFrameCount();
		return super.getCanvasCount();
	}

	public VisualCanvas[] getCanvases()
	{
		if( isAnimation )
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		
		return super.getCanvases();
	}

	public Iterator getCanvasIterator()
	{
		if( isAnimation )
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		
		return super.getCanvasIterator();
	}

	public float getDuration()
	{
		if( isAnimation )
		{
			// Frame lengths are taken at scale 1000 and divided by 1000 to give seconds, e.g.
			// frames of 100 and 250 give 0.35.
			float sum = 0;
			for( int i = 0; i < animation.getFrameCount(); i++ )
				sum += animation.getFrameLength( i, 1000 ) / 1000f;
			return sum;
		}
		
		return super.getDuration();
	}

	public double getDurationOfChild(int index)
	{
		// Unlike getDuration, this is in the animation's preferred time scale units.
		if( isAnimation )
			return animation.getFrameLength( index, getPreferredTimeScale() );
		
		return super.getDurationOfChild(index);
	}

	public Paint getFill()
	{
		// Null when no background color was given.
		if( isAnimation )
			return animationBackgroundColor;
		return super.getFill();
	}

	public VisualCanvas getFirstCanvas()
	{
		if( isAnimation )
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		
		return super.getFirstCanvas();
	}

	public int getHeight()
	{
		if( isAnimation )
			return (int)animationCanvasSize.getHeight();
			
		return super.getHeight();
	}

	public int getIndexOfCanvas(VisualCanvas vc)
	{
		if( isAnimation )
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		
		return super.getIndexOfCanvas(vc);
	}

	public VisualCanvas getLastCanvas()
	{
		if( isAnimation )
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		
		return super.getLastCanvas();
	}

	public VisualCanvas getNextCanvas(VisualCanvas vc)
	{
		if( isAnimation )
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		
		return super.getNextCanvas(vc);
	}

	public int getPreferredTimeScale()
	{
		if( isAnimation )
			return animation.getPreferredTimeScale();
		
		return super.getPreferredTimeScale();
	}

	public VisualCanvas getPreviousCanvas(VisualCanvas vc)
	{
		if( isAnimation )
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		
		return super.getPreviousCanvas(vc);
	}

	public double getStartTimeOfCanvas(VisualCanvas vc)
	{
		if( isAnimation )
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		
		return super.getStartTimeOfCanvas(vc);
	}

	public double getStartTimeOfChild(int index)
	{
		if( isAnimation )
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		
		return super.getStartTimeOfChild(index);
	}

	public double getStartTimeOfGroup(VisualCanvasGroup vcGroup)
	{
		if( isAnimation )
		{
			Thread.dumpStack();
			throw new IllegalStateException();
		}
		
		return super.getStartTimeOfGroup(vcGroup);
	}

	public int getWidth()
	{
		if( isAnimation )
			return (int)animationCanvasSize.getWidth();
			
		return super.getWidth();
	}

	public boolean isFillActive()
	{
		if( isAnimation )
			return animationBackgroundColor != null;
			
		return super.isFillActive();
	}

}
