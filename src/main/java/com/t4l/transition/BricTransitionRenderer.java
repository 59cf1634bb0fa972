/*
 * Adapts a catalogue of Animation2D effects to the TransitionRenderer interface: each entry is a
 * BricTransition that pairs option keys with one animation per option, and the constructor fills
 * an ordered list that getTransitions hands out as an array. Painting looks up the animation for
 * the chosen option, has it draw both images at the given progress into the target graphics, and
 * reports the whole first-image area as changed. Paintables that are not already backed by a
 * BufferedImage are first drawn into pooled images, which go back to the pool after the frame.
 * prepareTransition and finishedTransition keep no state, so frames need no setup call.
 */
package com.t4l.transition;

import com.bric.animation2d.Animation2D;
import com.bric.image.transition.spunk.CollapseTransition2D;
import com.bric.image.transition.spunk.CubeTransition2D;
import com.bric.image.transition.spunk.DotsTransition2D;
import com.bric.image.transition.spunk.FlipTransition2D;
import com.bric.image.transition.spunk.FlurryTransition2D;
import com.bric.image.transition.spunk.GooTransition2D;
import com.bric.image.transition.spunk.HalftoneTransition2D;
import com.bric.image.transition.spunk.KaleidoscopeTransition2D;
import com.bric.image.transition.spunk.LevitateTransition2D;
import com.bric.image.transition.spunk.ScribbleTransition2D;
import com.bric.image.transition.spunk.SpiralTransition2D;
import com.bric.image.transition.spunk.SquareRainTransition2D;
import com.bric.image.transition.spunk.SquaresTransition2D;
import com.bric.image.transition.spunk.StarsTransition2D;
import com.bric.image.transition.spunk.SwivelTransition2D;
import com.bric.image.transition.spunk.TossTransition2D;
import com.bric.image.transition.spunk.WaveTransition2D;
import com.bric.image.transition.spunk.WeaveTransition2D;
import com.bric.image.transition.spunk.ZoomTransition2D;
import com.bric.image.transition.vanilla.BarsTransition2D;
import com.bric.image.transition.vanilla.BatTransition2D;
import com.bric.image.transition.vanilla.BlendTransition2D;
import com.bric.image.transition.vanilla.BlindsTransition2D;
import com.bric.image.transition.vanilla.BoxTransition2D;
import com.bric.image.transition.vanilla.CheckerboardTransition2D;
import com.bric.image.transition.vanilla.CircleTransition2D;
import com.bric.image.transition.vanilla.CurtainTransition2D;
import com.bric.image.transition.vanilla.DiamondsTransition2D;
import com.bric.image.transition.vanilla.DropTransition2D;
import com.bric.image.transition.vanilla.MotionBlendTransition2D;
import com.bric.image.transition.vanilla.PivotTransition2D;
import com.bric.image.transition.vanilla.PushTransition2D;
import com.bric.image.transition.vanilla.RadialWipeTransition2D;
import com.bric.image.transition.vanilla.RevealTransition2D;
import com.bric.image.transition.vanilla.RotateTransition2D;
import com.bric.image.transition.vanilla.ScaleTransition2D;
import com.bric.image.transition.vanilla.SlideTransition2D;
import com.bric.image.transition.vanilla.SplitTransition2D;
import com.bric.image.transition.vanilla.StarTransition2D;
import com.bric.image.transition.vanilla.WipeTransition2D;
import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class BricTransitionRenderer implements TransitionRenderer {
	/* Spunk Image Transitions */
	private static final BricTransition SPIRAL = new BricTransition("bricTransitions.spiral", new String[] { "bricTransitions.options.plain", "bricTransitions.options.sprawl" }, new Animation2D[] { new SpiralTransition2D(false), new SpiralTransition2D(true) });

	private static final BricTransition SCRIBBLE = new BricTransition("bricTransitions.scribble", new String[] { "bricTransitions.options.once", "bricTransitions.options.twice" }, new Animation2D[] { new ScribbleTransition2D(false), new ScribbleTransition2D(true) });

	/**
	 * Single-animation constructor: no option keys are passed, so the transition has no options
	 * and getTransition2D returns this one animation for any option; performance defaults to 0.
	 */
	private static final BricTransition LEVITATE = new BricTransition("bricTransitions.levitate", new LevitateTransition2D());

	/**
	 * Same shape as LEVITATE but with an estimated performance of 2, which getEstimatedPerformance
	 * reports for it.
	 */
	private static final BricTransition KALEIDOSCOPE = new BricTransition(2, "bricTransitions.kaleidoscope", new KaleidoscopeTransition2D());

	private static final BricTransition HALFTONE = new BricTransition("bricTransitions.halftone", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Animation2D[] { new HalftoneTransition2D(7), new HalftoneTransition2D(8) });

	private static final BricTransition GOO = new BricTransition("bricTransitions.goo", new GooTransition2D());

	private static final BricTransition FLURRY = new BricTransition("bricTransitions.flurry", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Animation2D[] { new FlurryTransition2D(7), new FlurryTransition2D(8) });

	private static final BricTransition DOTS = new BricTransition("bricTransitions.dots", new DotsTransition2D());

	private static final BricTransition COLLAPSE = new BricTransition("bricTransitions.collapse", new CollapseTransition2D());

	/* Vanilla Image Transitions */
	private static final BricTransition BOX = new BricTransition("bricTransitions.box", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Animation2D[] { new BoxTransition2D(7), new BoxTransition2D(8) });

	/**
	 * The public constants can be referenced outside the class; they are the same instances that
	 * every renderer adds to its list.
	 */
	public static final BricTransition MOTION_BLEND = new BricTransition("bricTransitions.motionBlend", new MotionBlendTransition2D());

	public static final BricTransition BLEND = new BricTransition("bricTransitions.blend", new BlendTransition2D());

	public static final BricTransition CIRCLE = new BricTransition("bricTransitions.circle", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Animation2D[] { new CircleTransition2D(7), new CircleTransition2D(8) });

	/**
	 * Uses the full constructor: performance 2, a preview progress of 0.2 in place of the default,
	 * and isOpaque false, which this renderer's isOpaque method passes on to callers.
	 */
	public static final BricTransition FLIP = new BricTransition(2, "bricTransitions.flip", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Animation2D[] { new FlipTransition2D(2), new FlipTransition2D(1), new FlipTransition2D(3), new FlipTransition2D(4) }, 0.2f, false);

	/**
	 * Like FLIP, but keeps the default preview progress; it is likewise marked not opaque with
	 * performance 2.
	 */
	public static final BricTransition CUBE = new BricTransition(2, "bricTransitions.cube", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Animation2D[] { new CubeTransition2D(2), new CubeTransition2D(1), new CubeTransition2D(3), new CubeTransition2D(4) }, DEFAULT_PREVIEW_PROGRESS, false);

	public static final BricTransition PUSH = new BricTransition("bricTransitions.push", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Animation2D[] { new PushTransition2D(2), new PushTransition2D(1), new PushTransition2D(3), new PushTransition2D(4) });

	/**
	 * Four options built from two numeric modes crossed with a boolean, listed in the same order
	 * as the four keys so each key selects the animation at its own position.
	 */
	public static final BricTransition SPLIT = new BricTransition("bricTransitions.split", new String[] { "bricTransitions.options.horizontalIn", "bricTransitions.options.horizontalOut", "bricTransitions.options.verticalIn", "bricTransitions.options.verticalOut" }, new Animation2D[] { new SplitTransition2D(9, true), new SplitTransition2D(9, false), new SplitTransition2D(10, true), new SplitTransition2D(10, false) });

	/**
	 * Holds the entries in the order getTransitions returns them. As a raw Vector it accepts any
	 * object, but the array copy in getTransitions throws ArrayStoreException if anything other
	 * than a Transition is added.
	 */
	Vector transitionList = new Vector();

	/**
	 * Each renderer instance builds its own list: the static constants are shared by all
	 * instances, while the entries created inline below are new objects per renderer. The add
	 * order, spunk effects first and then vanilla, is the order callers see.
	 */
	public BricTransitionRenderer() {
		super();

		// Spunk
		transitionList.add(COLLAPSE);
		transitionList.add(DOTS);
		transitionList.add(FLURRY);
		transitionList.add(GOO);
		transitionList.add(HALFTONE);
		transitionList.add(KALEIDOSCOPE);
		transitionList.add(LEVITATE);
		transitionList.add(SCRIBBLE);
		transitionList.add(SPIRAL);
		// Inline entries follow the same key-to-animation rules as the constants, but since no
		// field refers to them, they can only be reached through getTransitions.
		transitionList.add(new BricTransition("bricTransitions.squareRain", new SquareRainTransition2D()));
		transitionList.add(new BricTransition("bricTransitions.squares", new SquaresTransition2D()));
		transitionList.add(new BricTransition("bricTransitions.stars", new String[] { "bricTransitions.options.left", "bricTransitions.options.right" }, new Animation2D[] { new StarsTransition2D(2), new StarsTransition2D(1) }));
		transitionList.add(new BricTransition("bricTransitions.swivel", new String[] { "bricTransitions.options.clockwise", "bricTransitions.options.counterClockwise" }, new Animation2D[] { new SwivelTransition2D(6), new SwivelTransition2D(5) }));
		transitionList.add(new BricTransition("bricTransitions.toss", new String[] { "bricTransitions.options.left", "bricTransitions.options.right" }, new Animation2D[] { new TossTransition2D(2), new TossTransition2D(1) }));
		// Wave is the only entry given performance 1; its four animations follow the left, right,
		// up, down key order.
		transitionList.add(new BricTransition(1, "bricTransitions.wave", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Animation2D[] { new WaveTransition2D(2), new WaveTransition2D(1), new WaveTransition2D(3), new WaveTransition2D(4) }));
		transitionList.add(new BricTransition("bricTransitions.weave", new WeaveTransition2D()));
		transitionList.add(new BricTransition("bricTransitions.zoom", new String[] { "bricTransitions.options.left", "bricTransitions.options.right" }, new Animation2D[] { new ZoomTransition2D(2), new ZoomTransition2D(1) }));

		// Vanilla
		transitionList.add(new BricTransition("bricTransitions.bars", new String[] { "bricTransitions.options.horizontal", "bricTransitions.options.vertical" }, new Animation2D[] { new BarsTransition2D(9, true), new BarsTransition2D(10, true) }));
		transitionList.add(new BricTransition("bricTransitions.bat", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Animation2D[] { new BatTransition2D(7), new BatTransition2D(8) }));

		// BLEND and MOTION_BLEND are shared public constants; their place in this list, not their
		// declaration order, decides where they appear.
		transitionList.add(BLEND);
		transitionList.add(MOTION_BLEND);
		transitionList.add(new BricTransition("bricTransitions.blinds", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Animation2D[] { new BlindsTransition2D(2), new BlindsTransition2D(1), new BlindsTransition2D(3), new BlindsTransition2D(4) }));
		transitionList.add(BOX);
		transitionList.add(new BricTransition("bricTransitions.checkerboard", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Animation2D[] { new CheckerboardTransition2D(2), new CheckerboardTransition2D(1), new CheckerboardTransition2D(3), new CheckerboardTransition2D(4) }));
		transitionList.add(CIRCLE);
		transitionList.add(CUBE);
		transitionList.add(FLIP);
		transitionList.add(new BricTransition("bricTransitions.curtain", new CurtainTransition2D()));
		// Diamonds has three options instead of the usual two or four, with performance 2; the
		// numeric arguments 90, 150 and 250 line up by position with small, medium and big.
		transitionList.add(new BricTransition(2, "bricTransitions.diamonds", new String[] { "bricTransitions.options.small", "bricTransitions.options.medium", "bricTransitions.options.big" }, new Animation2D[] { new DiamondsTransition2D(90), new DiamondsTransition2D(150), new DiamondsTransition2D(250) }));
		transitionList.add(new BricTransition("bricTransitions.drop", new DropTransition2D()));
		transitionList.add(PUSH);
		transitionList.add(new BricTransition("bricTransitions.reveal", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Animation2D[] { new RevealTransition2D(2), new RevealTransition2D(1), new RevealTransition2D(3), new RevealTransition2D(4) }));
		transitionList.add(new BricTransition("bricTransitions.pivot", new String[] { "bricTransitions.options.topLeft", "bricTransitions.options.topRight", "bricTransitions.options.bottomLeft", "bricTransitions.options.bottomRight" }, new Animation2D[] { new PivotTransition2D(14, true), new PivotTransition2D(15, true), new PivotTransition2D(16, true), new PivotTransition2D(17, true) }));
		transitionList.add(new BricTransition("bricTransitions.slide", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Animation2D[] { new SlideTransition2D(2), new SlideTransition2D(1), new SlideTransition2D(3), new SlideTransition2D(4) }));
		// Radial states the default performance (0) and opacity (true) explicitly because only the
		// full constructor accepts its 0.2 preview progress.
		transitionList.add(new BricTransition(0, "bricTransitions.radial", new String[] { "bricTransitions.options.clockwise", "bricTransitions.options.counterClockwise" }, new Animation2D[] { new RadialWipeTransition2D(6), new RadialWipeTransition2D(5) }, 0.2f, true));
		transitionList.add(new BricTransition("bricTransitions.rotate", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Animation2D[] { new RotateTransition2D(7), new RotateTransition2D(8) }));
		transitionList.add(SPLIT);
		transitionList.add(new BricTransition("bricTransitions.scale", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Animation2D[] { new ScaleTransition2D(7), new ScaleTransition2D(8) }));
		transitionList.add(new BricTransition("bricTransitions.star", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Animation2D[] { new StarTransition2D(7), new StarTransition2D(8) }));
		transitionList.add(new BricTransition("bricTransitions.wipe", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Animation2D[] { new WipeTransition2D(2), new WipeTransition2D(1), new WipeTransition2D(3), new WipeTransition2D(4) }));
	}

	/**
	 * Nothing to release: the renderer keeps no per-transition state, and pooled images are
	 * checked back in within each paint call.
	 */
	public void finishedTransition(Transition transition, TransitionOption option, Dimension d) {
	}

	/**
	 * Returns the performance stored on the BricTransition, which is 0 unless a constructor set it
	 * (for example 2 for CUBE, 1 for wave); any other Transition type falls back to 2.
	 */
	public int getEstimatedPerformance(Transition transition, TransitionOption option) {
		if (transition instanceof BricTransition)
			return ((BricTransition) transition).performance;
		return 2;
	}

	/**
	 * Copies the list into a fresh array on every call, so changes to the returned array do not
	 * reach the list; includeRasterBased is not read, so both values give the same entries.
	 */
	public Transition[] getTransitions(boolean includeRasterBased) {
		return (Transition[]) transitionList.toArray(new Transition[transitionList.size()]);
	}

	/**
	 * Reads the flag set at construction; in this list only FLIP and CUBE carry false. Transitions
	 * of any other type are reported as opaque.
	 */
	public boolean isOpaque(Transition transition, TransitionOption option) {
		if (transition instanceof BricTransition) {
			return ((BricTransition) transition).isOpaque;
		}
		return true;
	}

	/**
	 * The cast requires a BricTransition, so any other Transition subclass throws
	 * ClassCastException. The animation comes from getTransition2D, so a null option or a
	 * single-option transition uses the first animation, and the size passed to it is taken from
	 * img1 alone.
	 */
	public Rectangle paintTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, Transition transition, TransitionOption option, float progress, boolean redrawEntireImage) {
		((BricTransition) transition).getTransition2D(option).paint(g, new BufferedImage[] { img1, img2 }, new Dimension(img1.getWidth(), img1.getHeight()), progress);
		// The full img1 bounds are returned as the changed region; redrawEntireImage is not read
		// here.
		return new Rectangle(0, 0, img1.getWidth(), img1.getHeight());
	}

	/**
	 * Renders both paintables into buffered images (borrowed from the image
	 * pool where needed) and paints the transition from those.
	 */
	public Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2, Transition transition, TransitionOption option, float progress, boolean redrawEntireImage) {
		// The checkout flags record which images came from the pool, so only those are checked
		// back in; an image taken from a BufferedImagePaintable is not the renderer's and is left
		// alone.
		BufferedImage bi1 = null;
		BufferedImage bi2 = null;
		boolean bi1Checkout = false;
		boolean bi2Checkout = false;

		// A BufferedImagePaintable already holds an image, so that image is used directly without
		// a copy; any other Paintable is drawn into a pooled ARGB image of its own width and
		// height.
		if (img1 instanceof BufferedImagePaintable) {
			bi1 = ((BufferedImagePaintable) img1).getBufferedImage();
		} else {
			bi1Checkout = true;
			bi1 = ImageUtilities.checkoutImage(img1.getWidth(), img1.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g2 = bi1.createGraphics();
			// The paintable is drawn fully and its graphics context is disposed before the image
			// is handed on, so no context stays open on the pooled image.
			img1.paint(g2, true);
			g2.dispose();
		}
		if (img2 instanceof BufferedImagePaintable) {
			bi2 = ((BufferedImagePaintable) img2).getBufferedImage();
		} else {
			bi2Checkout = true;
			bi2 = ImageUtilities.checkoutImage(img2.getWidth(), img2.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g2 = bi2.createGraphics();
			img2.paint(g2, true);
			g2.dispose();
		}

		// The finally block returns the pooled images even when painting throws, so a failing
		// frame does not leave images checked out of the pool.
		try {
			return paintTransition(g, bi1, bi2, transition, option, progress, redrawEntireImage);
		} finally {
			if (bi1Checkout) {
				ImageUtilities.checkinImage(bi1);
			}
			if (bi2Checkout) {
				ImageUtilities.checkinImage(bi2);
			}
		}
	}

	/**
	 * @see #finishedTransition(Transition, TransitionOption, Dimension)
	 */
	public void prepareTransition(Transition transition, TransitionOption option, Dimension d) {
	}

}
