/*
 * Turns a visual canvas into one or more timed Animation2D instances, each paired with a duration
 * and a way to render the images it plays. A canvas using a Bric transition yields a single
 * instance fed with the neighboring canvases' end and start frames. Otherwise a still canvas
 * becomes one static image, and a canvas whose animated members can all be flash-rendered is split
 * into contiguous layers that play concurrently over a background. Any other animated canvas is
 * sampled into evenly timed still frames. Images are checked out from ImageUtilities' pool and
 * returned in each instance's dispose.
 */
package com.t4l.text.effects;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.generic.ConcurrentAnimation2D;
import com.bric.animation2d.generic.StaticImageAnimation2D;
import com.bric.animation2d.generic.StaticShapeAnimation2D;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.transition.BricTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.effects.ManagedObjectAnimation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class BricAnimationGenerator {

	/**
	 * Pairs an animation with how long it plays; subclasses override getImages to render its input
	 * on demand and dispose to release what getImages checked out, so dispose belongs after the
	 * images are used.
	 */
	public static abstract class BricAnimation2DInstance {

		Animation2D animation;

		float duration;

		boolean useFiles;

		public BricAnimation2DInstance(Animation2D animation, float duration, boolean useFiles) {
			this.animation = animation;
			this.duration = duration;
			this.useFiles = useFiles;
		}

		public Animation2D getAnimation2D() {
			return animation;
		}

		public float getDuration() {
			return duration;
		}

		public boolean useFiles() {
			return false;
		}

		public BufferedImage[] getImages() {
			return null;
		}

		public File[] getFiles() {
			return null;
		}

		public void dispose() {
		}

	}

	/**
	 * Tries the transition path first and falls through to the canvas's own content when that
	 * returns null, as it does for a non-Bric transition.
	 */
	public static BricAnimation2DInstance[] generateBricAnimation2DList(VisualCanvas c) {
		if (c instanceof TransitionCanvas) {
			final TransitionCanvas tc = (TransitionCanvas) c;
			BricAnimation2DInstance[] transitionInstances = generateBricAnimation2DList(tc);
			if (transitionInstances != null) {
				return transitionInstances;
			}
		}
		if (!c.isAnimated()) {
			return new BricAnimation2DInstance[] { new BricAnimation2DInstance(new StaticImageAnimation2D(), c.getDuration(), false) {

				BufferedImage image;

				public BufferedImage[] getImages() {
					// The caching state is saved, the cache dropped for the paint, and caching
					// switched back on only if it was on before.
					image = ImageUtilities.checkoutImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
					boolean isCached = c.isCached();
					c.uncache();
					c.paint(VisualCanvas.DEFAULT_TICK, image);
					if (isCached)
						c.cache();
					return new BufferedImage[] { image };
				}

				public void dispose() {
					ImageUtilities.checkinImage(image);
					image = null;
				}

			} };
		} else if (allMembersFlashAnimated(c)) {
			// The first entry is a static animation for the background image; each layer then adds
			// one animation, in the same order that getImages later gathers the background and
			// then each layer's images.
			ArrayList animations = new ArrayList();
			animations.add(new StaticImageAnimation2D());
			final int[][] layers = defineAnimatedLayers(c);
			System.out.println("layers");
			for (int j = 0; j < layers.length; j++) {
				System.out.println(new StringBuffer().append(layers[j][0]).append(",").append(layers[j][1]).toString());
			}
			for (int i = 0; i < layers.length; i++) {
				animations.add(getAnimationForLayer(c, layers[i][0], layers[i][1]));
			}
			Animation2D[] finalAnimations = (Animation2D[]) animations.toArray(new Animation2D[animations.size()]);
			Animation2D composite = new ConcurrentAnimation2D(finalAnimations, false);
			// When a canvas-wide effect is active it wraps the composite; an effect name with no
			// registered renderer replaces it with a plain static animation.
			if (c.isCanvasAnimationActive()) {
				composite = CanvasAnimationManager.getAnimation2D(c, composite, c.getCanvasAnimation().getName(), c.getCanvasAnimation().getOption(), c.getCanvasAnimation().getData());
			}
			return new BricAnimation2DInstance[] { new BricAnimation2DInstance(composite, c.getDuration(), false) {

				ArrayList images = null;

				public BufferedImage[] getImages() {
					// Images are rendered on the first call and reused until dispose checks them
					// in and clears the list.
					if (images == null) {
						images = new ArrayList();
						BufferedImage background = ImageUtilities.checkoutImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
						boolean isCached = c.isCached();
						c.uncache();
						c.paint(VisualCanvas.DEFAULT_TICK, background, false, false);
						images.add(background);
						for (int i = 0; i < layers.length; i++) {
							images.addAll(Arrays.asList(BricAnimationGenerator.getImagesForLayer(c, layers[i][0], layers[i][1])));
						}
						if (isCached)
							c.cache();
					}
					return (BufferedImage[]) images.toArray(new BufferedImage[images.size()]);
				}

				public void dispose() {
					if (images != null) {
						for (int i = 0; i < images.size(); i++) {
							ImageUtilities.checkinImage((BufferedImage) images.get(i));
						}
						images = null;
					}
				}

			} };
		} else {
			ArrayList defaultInstances = new ArrayList();
			// Example: a 2.5 s canvas at the default 24 fps gives 60 frames of 2.5/60 s; the last
			// takes the remainder, 2.5 - 59*2.5/60, so the float durations sum to the canvas
			// duration. A duration shorter than one frame gives an empty array.
			int framesPerSecond = PreferenceManager.roaming.getInt("Frames.transitionRate", 24);
			int numberOfFrames = (int) (c.getDuration() * framesPerSecond);
			for (int i = 0; i < numberOfFrames; i++) {
				float duration = c.getDuration() / numberOfFrames;
				if (i == numberOfFrames - 1) {
					duration = c.getDuration() - (numberOfFrames - 1) * c.getDuration() / numberOfFrames;
				}
				final int ii = i;
				defaultInstances.add(new BricAnimation2DInstance(new StaticImageAnimation2D(), duration, false) {

					public BufferedImage[] getImages() {
						// Ticks run evenly from 0 on the first frame to MAX_TICK on the last;
						// max(1, ...) keeps a one-frame canvas from dividing by zero, giving tick
						// 0.
						int tick = VisualCanvas.MAX_TICK * ii / Math.max(1, numberOfFrames - 1);
						return new BufferedImage[] { c.getThumbnail(tick, null, new Dimension(c.getWidth(), c.getHeight()), true) };
					}

					public void dispose() {
						c.cache();
					}

				});
			}
			return (BricAnimation2DInstance[]) defaultInstances.toArray(new BricAnimation2DInstance[defaultInstances.size()]);
		}

	}

	/**
	 * Returns null unless the transition is a BricTransition, so the caller handles the canvas
	 * like any other.
	 */
	private static BricAnimation2DInstance[] generateBricAnimation2DList(final TransitionCanvas tc) {
		Transition t = tc.getTransition();
		TransitionOption option = tc.getTransitionOption();
		if (t instanceof BricTransition) {
			Animation2D bricTransition = ((BricTransition) t).getTransition2D(option);
			// For a transition that isn't opaque with a background fill set, a full-canvas
			// rectangle in that color is listed ahead of the transition in a concurrent animation.
			if (!TransitionManager.isOpaque(t, option) && tc.isBackgroundFillActive() && tc.getBackgroundFill() != null) {
				Color bg = tc.getBackgroundFill();
				Animation2D fillAnimation = new StaticShapeAnimation2D(new Rectangle2D.Double(0, 0, tc.getWidth(), tc.getHeight()), bg, null, 0);
				bricTransition = new ConcurrentAnimation2D(new Animation2D[] { fillAnimation, bricTransition }, true);
			}
			return new BricAnimation2DInstance[] { new BricAnimation2DInstance(bricTransition, tc.getDuration(), false) {

				BufferedImage generatedLast;

				BufferedImage generatedNext;

				// Returns the previous canvas at its final tick and the next canvas at its first
				// tick; a missing neighbor is replaced by a black image checked out once and
				// reused until dispose returns it to the pool.
				public BufferedImage[] getImages() {
					BufferedImage last = null;
					BufferedImage next = null;
					if (tc.getPreviousCanvas() != null) {
						last = tc.getPreviousCanvas().getThumbnail(VisualCanvas.MAX_TICK, null, new Dimension(tc.getWidth(), tc.getHeight()), true);
					} else {
						if (generatedLast == null) {
							generatedLast = ImageUtilities.checkoutImage(tc.getWidth(), tc.getHeight());
							ImageUtilities.clearImage(generatedLast, Color.black);
						}
						last = generatedLast;
					}
					if (tc.getNextCanvas() != null) {
						next = tc.getNextCanvas().getThumbnail(VisualCanvas.MIN_TICK, null, new Dimension(tc.getWidth(), tc.getHeight()), true);
					} else {
						if (generatedNext == null) {
							generatedNext = ImageUtilities.checkoutImage(tc.getWidth(), tc.getHeight());
							ImageUtilities.clearImage(generatedNext, Color.black);
						}
						next = generatedNext;
					}
					return new BufferedImage[] { last, next };
				}

				public void dispose() {
					if (generatedLast != null) {
						ImageUtilities.checkinImage(generatedLast);
						generatedLast = null;
					}
					if (generatedNext != null) {
						ImageUtilities.checkinImage(generatedNext);
						generatedNext = null;
					}
				}

			} };
		} else {
			return null;
		}
	}

	/**
	 * Returns false only when an animated member has an object animation that can't be
	 * flash-rendered; still members, members without an object animation and an empty canvas all
	 * pass.
	 */
	static boolean allMembersFlashAnimated(VisualCanvas c) {
		for (int i = 0; i < c.getChildCount(); i++) {
			VisualMember m = (VisualMember) c.getChildAt(i);
			if (m.isAnimated()) {
				ManagedObjectAnimation a = m.getObjectAnimation();
				if (a == null) {
					continue;
				}
				if (!ObjectAnimationManager.canFlashRender(m, a.getName(), a.getOption())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Splits the children into half-open [begin, end) ranges covering every child in order: each
	 * animated member gets its own range and each run of still members shares one. Example: still,
	 * still, animated, still gives [0,2], [2,3], [3,4]; no children gives an empty array.
	 */
	static int[][] defineAnimatedLayers(VisualCanvas c) {
		ArrayList layers = new ArrayList();
		boolean inNonAnimatedLayer = false;
		int firstIndexOfNonAnimatedLayer = -1;
		for (int i = 0; i < c.getChildCount(); i++) {
			VisualMember m = (VisualMember) c.getChildAt(i);
			if (m.isAnimated()) {
				if (inNonAnimatedLayer) {
					layers.add(new int[] { firstIndexOfNonAnimatedLayer, i });
					inNonAnimatedLayer = false;
				}
				layers.add(new int[] { i, i + 1 });
			} else {
				if (!inNonAnimatedLayer) {
					inNonAnimatedLayer = true;
					firstIndexOfNonAnimatedLayer = i;
				}
			}
		}
		if (inNonAnimatedLayer) {
			layers.add(new int[] { firstIndexOfNonAnimatedLayer, c.getChildCount() });
		}
		return (int[][]) layers.toArray(new int[layers.size()][]);
	}

	/**
	 * Only a one-member range whose member is animated and has an object animation gets a flash
	 * animation; every other range is a static image.
	 */
	static Animation2D getAnimationForLayer(VisualCanvas c, int begin, int end) {
		if (begin + 1 != end) {
			return new StaticImageAnimation2D();
		} else {
			VisualMember member = (VisualMember) c.getChildAt(begin);
			if (!member.isAnimated()) {
				return new StaticImageAnimation2D();
			} else {
				ManagedObjectAnimation a = member.getObjectAnimation();
				if (a == null) {
					return new StaticImageAnimation2D();
				} else {
					return ObjectAnimationManager.getFlashAnimation(member, a.getName(), a.getOption());
				}
			}
		}
	}

	/**
	 * A single animated member may supply its own frame images; when it supplies none, or the
	 * range holds several members, the range is painted into one pooled ARGB image that the caller
	 * must check back in.
	 */
	static BufferedImage[] getImagesForLayer(VisualCanvas c, int begin, int end) {
		if (begin + 1 == end) {
			VisualMember m = (VisualMember) c.getChildAt(begin);
			if (m.isAnimated() && m.getObjectAnimation() != null) {
				BufferedImage[] managedImages = ObjectAnimationManager.getFlashAnimationImages(m, m.getObjectAnimation().getName(), m.getObjectAnimation().getOption());
				if (managedImages != null) {
					return managedImages;
				}
			}
		}
		BufferedImage image = ImageUtilities.checkoutImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = image.createGraphics();
		for (int i = begin; i < end; i++) {
			VisualMember member = (VisualMember) c.getChildAt(i);
			member.paint(g, false, true);
		}
		g.dispose();
		return new BufferedImage[] { image };
	}
}
