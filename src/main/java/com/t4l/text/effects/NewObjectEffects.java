/*
 * Builds entrance, exit and emphasis animations for a visual member on a canvas and paints them at
 * a given progress. Each named effect is a BricEffect whose option names line up, index by index,
 * with an array of generators, and the constructor stores its effects in allEffects under their
 * names. A caller passes an effect name and an option to paintAnimation, getFlashAnimation or
 * getFlashAnimationImages, and getGenerator resolves that pair to one generator. The generator
 * builds an Animation2D from the member's position. Positions and sizes are fractions of the
 * canvas, taken from the member's bounds including shadow, and become pixels only through the
 * Dimension the animation is painted at.
 */
package com.t4l.text.effects;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.generic.DynamicTransformedAnimation2D;
import com.bric.animation2d.generic.FadeAnimation2D;
import com.bric.animation2d.generic.PathAnimation2D;
import com.bric.animation2d.generic.SequentialAnimation2D;
import com.bric.animation2d.generic.StaticImageAnimation2D;
import com.bric.animation2d.generic.StaticTransformAnimation2D;
import com.bric.animation2d.unary.GalaxyAnimation2D;
import com.t4l.awt.DetailedTextLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Set;

import javax.swing.SwingConstants;

import org.apache.commons.lang.ArrayUtils;

public class NewObjectEffects implements ObjectAnimationRenderer, SwingConstants {
	/**
	 * Holds the same key as FLY_IN_AND_OUT, so that public constant selects the variant that rests
	 * at home between moving in and moving out.
	 */
	private static final String FLY_IN_AND_OUT_PAUSE = "effects.flyInPauseAndOut";
	/**
	 * Key of flyInAndOutDirectImpl, whose paths cross from one offscreen side to the opposite one
	 * in a single stage.
	 */
	private static final String FLY_IN_AND_OUT_DIRECT = "effects.flyInAndOut";
	public static final String FLY_IN_AND_OUT = "effects.flyInPauseAndOut";
	/**
	 * The TO_ and FROM_ strings are option names of the fly effects: a FROM_ option names the side
	 * the member enters from, and a TO_ option names the side it leaves toward.
	 */
	public static final String TO_SOUTHWEST = "effects.toSouthwest";
	public static final String TO_SOUTHEAST = "effects.toSoutheast";
	public static final String TO_NORTHWEST = "effects.toNorthwest";
	public static final String TO_NORTHEAST = "effects.toNortheast";
	public static final String TO_WEST = "effects.toWest";
	public static final String TO_EAST = "effects.toEast";
	public static final String TO_SOUTH = "effects.toSouth";
	public static final String TO_NORTH = "effects.toNorth";
	public static final String FLY_OUT = "effects.flyOut";
	public static final String FROM_SOUTHWEST = "effects.fromSouthwest";
	public static final String FROM_SOUTHEAST = "effects.fromSoutheast";
	public static final String FROM_NORTHWEST = "effects.fromNorthwest";
	public static final String FROM_NORTHEAST = "effects.fromNortheast";
	public static final String FROM_WEST = "effects.fromWest";
	public static final String FROM_EAST = "effects.fromEast";
	public static final String FROM_SOUTH = "effects.fromSouth";
	public static final String FROM_NORTH = "effects.fromNorth";
	public static final String FLY_IN = "effects.flyIn";
	public static final String DOWN = "effects.down";
	public static final String UP = "effects.up";
	public static final String CREDITS = "effects.credits";
	public static final String IN_AND_OUT = "effects.inAndOut";
	public static final String OUT = "effects.out";
	public static final String IN = "effects.in";
	public static final String FADE = "effects.fade";
	public static final String FAST = "effects.fast";
	public static final String MEDIUM = "effects.medium";
	public static final String SLOW = "effects.slow";
	public static final String SPIN = "effects.spin";
	public static final String GALAXY = "effects.galaxy";

	/**
	 * Field initializers, including the allEffects declaration further down, run before this body,
	 * so every effect object and the map already exist here. Registration order does not set the
	 * order of getNames, because a HashMap keeps none.
	 */
	public NewObjectEffects() {
		allEffects.add(fadeImpl);
		allEffects.add(creditsImpl);
		allEffects.add(flyInImpl);
		allEffects.add(flyOutImpl);
		allEffects.add(flyInAndOutPauseImpl);
		allEffects.add(spinImpl);
		allEffects.add(galaxyImpl);
	}
	/**
	 * Each array has one value per stage of the SequentialAnimation2D it is passed to, starting at
	 * 0. PAUSE_AT_END and PAUSE_AT_START go with two-stage sequences, and THREE_STAGE_SEQUENCE
	 * goes with three-stage ones.
	 */
	protected static final float[] PAUSE_AT_END = new float[] { 0, .8f };
	protected static final float[] PAUSE_AT_START = new float[] { 0, .2f };
	protected static final float[] THREE_STAGE_SEQUENCE = new float[] { 0, .35f, .65f };
	/**
	 * Turns a VisualMember into an Animation2D and supplies the images it is painted with. The
	 * base generate returns null, which paintAnimation and getFlashAnimation treat as nothing to
	 * draw, so each effect overrides generate.
	 */
	public static class BricAnimationGenerator {
		/**
		 * When true, the member is replaced by its full-height copy before it is painted, both in
		 * getImages and in paintAnimation, so text that overflows its box is drawn in full.
		 */
		boolean fullHeight;
		public BricAnimationGenerator() {
			this(false);
		}
		public BricAnimationGenerator(boolean useFullHeight) {
			fullHeight = useFullHeight;
		}
		public Animation2D generate(VisualMember member) {
			return null;
		}
		/**
		 * Returns a one-element array holding only this member, painted on its own.
		 */
		public BufferedImage[] getImages(VisualMember member) {
			if (fullHeight)
				member = getFullHeightMember(member);
			BufferedImage memberImage = MiscAWT.paint(new VisualMember[] { member }, null, false, false, false);
			return new BufferedImage[] { memberImage };
		}
		/**
		 * Progress is ignored, so every tick gets the same single image that getImages gives.
		 */
		public BufferedImage[] getImagesForTick(VisualMember member, float progress) {
			return getImages(member);
		}

		/**
		 * Wraps one Animation2D that is built ahead of time. The same instance is returned, or
		 * wrapped, for every member, so it must not hold per-member state.
		 */
		public static class Simple extends BricAnimationGenerator {
			Animation2D animation;
			boolean translate;
			public Simple(Animation2D animation, boolean translate) {
				this.animation = animation;
				this.translate = translate;
			}
			public Animation2D generate(VisualMember member) {
				// When translate is set, each call builds a new wrapper that places the shared
				// animation at this member's home position.
				if (translate)
					return translateAnimationToHome(animation, member);
				return animation;
			}
		}
	}
	/**
	 * A still image fixed at the member's home position. It is the resting stage of the spin and
	 * fly sequences.
	 */
	protected static Animation2D getTrivialAnimation(VisualMember member) {
		return translateAnimationToHome(new StaticImageAnimation2D(), member);
	}
	/**
	 * The origin is the top-left of the member's shadowed bounds as fractions of the canvas. For
	 * example, a member at 160 px on a 640 px wide canvas gets x 0.25.
	 */
	protected static Animation2D translateAnimationToHome(Animation2D animation, VisualMember member) {
		return new StaticTransformAnimation2D(animation, new Rectangle2D.Double(getHomeX(member), getHomeY(member), 1, 1));
	}
	/**
	 * Pairs an effect name with two parallel arrays: options[i] is the option served by
	 * animationGenerators[i]. An empty options array with one generator, as in the galaxy effect,
	 * still works, because an unmatched option falls back to index 0.
	 */
	public static class BricEffect {
		String name;
		String[] options;
		BricAnimationGenerator[] animationGenerators;
		public BricEffect(String name, String[] options, BricAnimationGenerator[] animationGenerators) {
			this.name = name;
			this.options = options;
			this.animationGenerators = animationGenerators;
		}
	}
	/**
	 * Raw HashMap from effect name to BricEffect. add keys each effect by its name, so adding a
	 * second effect with the same name replaces the first.
	 */
	public static class EffectsMap extends HashMap {
		public void add(BricEffect effect) {
			put(effect.name, effect);
		}
	}
	/**
	 * Rotates the member about its own centre while it grows from almost nothing to full size,
	 * then holds it still at home.
	 */
	static class SpinGenerator extends BricAnimationGenerator {
		/**
		 * The constructor always overwrites this default of 3.
		 */
		int rotationsPerSecond = 3;
		public SpinGenerator(int rotationsPerSecond) {
			this.rotationsPerSecond = rotationsPerSecond;
		}
		/**
		 * Builds a new two-stage sequence on each call: the spin, then the still home image, split
		 * by PAUSE_AT_END.
		 */
		public Animation2D generate(final VisualMember member) {
			return new SequentialAnimation2D(new Animation2D[] { 
				getSpinAnimation(member), getTrivialAnimation(member) }, 
				true, PAUSE_AT_END);
		}
		public Animation2D getSpinAnimation(final VisualMember member) {
			// rotate around the center of the object, given as a fraction of the canvas size
			final double originalXPosition = getWidthPercent(member) / 2;
			// These are half the member's width and half its height as canvas fractions, which is
			// its centre measured from its own top-left. getTransformAnchor multiplies them by the
			// painted size to get pixels.
			final double originalYPosition = getHeightPercent(member) / 2;
			// The number of turns depends on the canvas duration rounded up. For example, a
			// duration of 2.3 with SpinGenerator(2) gives 2 * 3 = 6 turns.
			final int rotations = rotationsPerSecond * (int) Math.ceil(member.getCanvas().getDuration());
			return new DynamicTransformedAnimation2D(new StaticImageAnimation2D()) {
				// The angle grows linearly: 2π times progress times rotations. With 6 turns,
				// progress 0.5 gives 6π, which is three full turns.
				public double getRotation(float progress, Dimension size) {
					return 2 * progress * Math.PI * rotations;
				}
				public double[] getTransformAnchor(float progress, Dimension size) {
					return new double[] { originalXPosition * size.getWidth(), originalYPosition * size.getHeight() };
				}
				// The scale runs from about 0.0099 at progress 0 to exactly 1 at progress 1,
				// because 0.01 + 1 = 1.01 and that is divided by 1.01. The 0.01 keeps the scale
				// above zero at the start.
				public double[] getScale(float progress, Dimension size) {
					double scale = (0.01 + progress) / 1.01;
					return new double[] { scale, scale };
				}
				// Turns the home fractions back into pixels of the painted size. For example, 0.25
				// of 640 px is 160 px.
				public double[] getTranslation(float progress, Dimension size) {
					return new double[] { getHomeX(member) * size.getWidth(), getHomeY(member) * size.getHeight() };
				}
			};
		}
	}
	/**
	 * SLOW, MEDIUM and FAST map to 1, 2 and 3 rotations per second of canvas duration, rounded up.
	 */
	BricEffect spinImpl = new BricEffect(SPIN, new String[] { SLOW, MEDIUM, FAST }, 
			new BricAnimationGenerator[] { new SpinGenerator(1), 
				new SpinGenerator(2), new SpinGenerator(3) 
			});
	/**
	 * This effect has no options, so getGenerator finds no match in the empty array and falls back
	 * to the single generator at index 0.
	 */
	BricEffect galaxyImpl = new BricEffect(GALAXY, new String[] {}, 
			new BricAnimationGenerator[] { 
				new BricAnimationGenerator(true) {
					public Animation2D generate(VisualMember member) {
						VisualMember fullHeightMember = getFullHeightMember(member);
						// The rectangle uses the member's own home position and width, but its
						// height comes from the full-height copy.
						return new GalaxyAnimation2D(new Rectangle2D.Float(getHomeX(member), getHomeY(member), getWidthPercent(member), getHeightPercent(fullHeightMember.getBoundsWithShadow(), member.getCanvas())));
					}
				}
			});
	/**
	 * Options in order: IN plays the fade built with false and then holds; OUT holds and then
	 * plays the fade built with true; IN_AND_OUT plays fade, hold, fade. Each Simple is built
	 * once, shared by all members, and placed at each member's home position.
	 */
	BricEffect fadeImpl = new BricEffect(FADE, new String[] { IN, OUT, IN_AND_OUT }, new BricAnimationGenerator[] { 
				new BricAnimationGenerator.Simple(new SequentialAnimation2D(new Animation2D[] { 
						new FadeAnimation2D(new StaticImageAnimation2D(), false), 
						new StaticImageAnimation2D() }, true, PAUSE_AT_END), true), 
				new BricAnimationGenerator.Simple(new SequentialAnimation2D(new Animation2D[] {
						new StaticImageAnimation2D(), 
						new FadeAnimation2D(new StaticImageAnimation2D(), true)
				}, true, PAUSE_AT_START), true), 
				new BricAnimationGenerator.Simple(new SequentialAnimation2D(new Animation2D[] { 
						new FadeAnimation2D(new StaticImageAnimation2D(), false), 
						new StaticImageAnimation2D(), 
						new FadeAnimation2D(new StaticImageAnimation2D(), true) 
				}, true, THREE_STAGE_SEQUENCE), true) 
			});
	/**
	 * UP moves from offscreen south to offscreen north, and DOWN moves the reverse way, both at
	 * the member's home X. The north point uses the full-height bounds, so a tall block clears the
	 * top completely. For example, full text 900 px high on a 600 px canvas gives a north Y of
	 * -1.5.
	 */
	BricEffect creditsImpl = new BricEffect(CREDITS, new String[] { UP, DOWN }, new BricAnimationGenerator[] {
				new BricAnimationGenerator(true) {
					public Animation2D generate(VisualMember member) {
						VisualMember fullHeight = getFullHeightMember(member);
						return new PathAnimation2D(new StaticImageAnimation2D(), 
								new Line2D.Float(getHomeX(member), 
										getOffscreenSouthY(fullHeight.getBoundsWithShadow(), member.getCanvas()), 
										getHomeX(member), 
										getOffscreenNorthY(fullHeight.getBoundsWithShadow(), member.getCanvas())), 1, 1);
					}
				}, 
				new BricAnimationGenerator(true) {
					public Animation2D generate(VisualMember member) {
						VisualMember fullHeight = getFullHeightMember(member);
						return new PathAnimation2D(new StaticImageAnimation2D(), 
								new Line2D.Float(getHomeX(member), 
										getOffscreenNorthY(fullHeight.getBoundsWithShadow(), member.getCanvas()), 
										getHomeX(member), 
										getOffscreenSouthY(fullHeight.getBoundsWithShadow(), member.getCanvas())), 1, 1);
					}
				}
			});
	/**
	 * A straight move of a still image from (x1, y1) to (x2, y2), with both points given as canvas
	 * fractions.
	 */
	protected Animation2D getPathAnimation(float x1, float y1, float x2, float y2) {
		return new PathAnimation2D(new StaticImageAnimation2D(), 
				new Line2D.Float(x1, y1, x2, y2), 1, 1);
	}
	/**
	 * Moves from the start point to home, then holds there for the PAUSE_AT_END stage.
	 */
	protected Animation2D getFlyInAnimation(VisualMember member, float startX, float startY) {
		return new SequentialAnimation2D(new Animation2D[] { 
				getPathAnimation(startX, startY, getHomeX(member), getHomeY(member)), 
				getTrivialAnimation(member) }, true, PAUSE_AT_END);
	}
	/**
	 * Holds at home first, then moves to the end point. PAUSE_AT_START goes with this two-stage
	 * order.
	 */
	protected Animation2D getFlyOutAnimation(VisualMember member, float endX, float endY) {
		return new SequentialAnimation2D(new Animation2D[] { 
				getTrivialAnimation(member), 
				getPathAnimation(getHomeX(member), getHomeY(member), endX, endY) 
		}, true, PAUSE_AT_START);
	}
	/**
	 * Generator order follows the options array: N, S, E, W, NE, NW, SE, SW. Each start point
	 * joins an offscreen or home X with an offscreen or home Y. For example, FROM_NORTHEAST starts
	 * at x 1 and at y equal to minus the member's height fraction.
	 */
	BricEffect flyInImpl = new BricEffect(FLY_IN, new String[] { FROM_NORTH, FROM_SOUTH, FROM_EAST, FROM_WEST, FROM_NORTHEAST, FROM_NORTHWEST, FROM_SOUTHEAST, FROM_SOUTHWEST }, 
			new BricAnimationGenerator[] {
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyInAnimation(member, 
								getHomeX(member), getOffscreenNorthY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyInAnimation(member, 
								getHomeX(member), getOffscreenSouthY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyInAnimation(member, 
								getOffscreenEastX(member), getHomeY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyInAnimation(member, 
								getOffscreenWestX(member), getHomeY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyInAnimation(member, 
								getOffscreenEastX(member), getOffscreenNorthY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyInAnimation(member, 
								getOffscreenWestX(member), getOffscreenNorthY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyInAnimation(member, 
								getOffscreenEastX(member), getOffscreenSouthY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyInAnimation(member, 
								getOffscreenWestX(member), getOffscreenSouthY(member));
					}
				}
			});
	/**
	 * Uses the same eight directions in the same order as fly-in, but each generator names the
	 * point the member leaves toward.
	 */
	BricEffect flyOutImpl = new BricEffect(FLY_OUT, new String[] { TO_NORTH, TO_SOUTH, TO_EAST, TO_WEST, TO_NORTHEAST, TO_NORTHWEST, TO_SOUTHEAST, TO_SOUTHWEST }, 
			new BricAnimationGenerator[] {
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyOutAnimation(member, getHomeX(member), getOffscreenNorthY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyOutAnimation(member, getHomeX(member), getOffscreenSouthY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyOutAnimation(member, getOffscreenEastX(member), getHomeY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyOutAnimation(member, getOffscreenWestX(member), getHomeY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyOutAnimation(member, getOffscreenEastX(member), getOffscreenNorthY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyOutAnimation(member, getOffscreenWestX(member), getOffscreenNorthY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyOutAnimation(member, getOffscreenEastX(member), getOffscreenSouthY(member));
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return getFlyOutAnimation(member, getOffscreenWestX(member), getOffscreenSouthY(member));
					}
				} 
			});
	/**
	 * Each path runs straight from the named offscreen side to the opposite offscreen side as one
	 * stage, with no rest at home.
	 */
	BricEffect flyInAndOutDirectImpl = new BricEffect(FLY_IN_AND_OUT_DIRECT, new String[] { FROM_NORTH, FROM_SOUTH, FROM_EAST, FROM_WEST, FROM_NORTHEAST, FROM_NORTHWEST, FROM_SOUTHEAST, FROM_SOUTHWEST },
			new BricAnimationGenerator[] {
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new PathAnimation2D(new StaticImageAnimation2D(), 
								new Line2D.Float(getHomeX(member), 
										getOffscreenNorthY(member), 
										getHomeX(member), 
										getOffscreenSouthY(member)), 1, 1);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new PathAnimation2D(new StaticImageAnimation2D(), 
								new Line2D.Float(getHomeX(member), 
										getOffscreenSouthY(member), 
										getHomeX(member), 
										getOffscreenNorthY(member)), 1, 1);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new PathAnimation2D(new StaticImageAnimation2D(), 
								new Line2D.Float(getOffscreenEastX(member), 
										getHomeY(member), 
										getOffscreenWestX(member), 
										getHomeY(member)), 1, 1);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new PathAnimation2D(new StaticImageAnimation2D(), 
								new Line2D.Float(getOffscreenWestX(member), 
										getHomeY(member), 
										getOffscreenEastX(member), 
										getHomeY(member)), 1, 1);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new PathAnimation2D(new StaticImageAnimation2D(), 
								new Line2D.Float(getOffscreenEastX(member), 
										getOffscreenNorthY(member), 
										getOffscreenWestX(member), 
										getOffscreenSouthY(member)), 1, 1);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new PathAnimation2D(new StaticImageAnimation2D(), 
								new Line2D.Float(getOffscreenWestX(member), 
										getOffscreenNorthY(member), 
										getOffscreenEastX(member), 
										getOffscreenSouthY(member)), 1, 1);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new PathAnimation2D(new StaticImageAnimation2D(), 
								new Line2D.Float(getOffscreenEastX(member), 
										getOffscreenSouthY(member), 
										getOffscreenWestX(member), 
										getOffscreenNorthY(member)), 1, 1);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new PathAnimation2D(new StaticImageAnimation2D(), 
								new Line2D.Float(getOffscreenWestX(member), 
										getOffscreenSouthY(member), 
										getOffscreenEastX(member), 
										getOffscreenNorthY(member)), 1, 1);
					}
				}
			});
	/**
	 * Each direction has three stages: move in from the named side, rest at home, then leave
	 * toward the opposite side. For example, FROM_NORTHEAST enters at the top right and exits at
	 * the bottom left.
	 */
	BricEffect flyInAndOutPauseImpl = new BricEffect(FLY_IN_AND_OUT_PAUSE, new String[] { FROM_NORTH, FROM_SOUTH, FROM_EAST, FROM_WEST, FROM_NORTHEAST, FROM_NORTHWEST, FROM_SOUTHEAST, FROM_SOUTHWEST }, 
			new BricAnimationGenerator[] {
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new SequentialAnimation2D(new Animation2D[] {
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getHomeX(member), 
												getOffscreenNorthY(member), 
												getHomeX(member), 
												getHomeY(member)), 1, 1), 
								getTrivialAnimation(member), 
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getHomeX(member), 
												getHomeY(member), 
												getHomeX(member), 
												getOffscreenSouthY(member)), 1, 1)
						}, true, THREE_STAGE_SEQUENCE);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new SequentialAnimation2D(new Animation2D[] {
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getHomeX(member), 
												getOffscreenSouthY(member), 
												getHomeX(member), 
												getHomeY(member)), 1, 1), 
								getTrivialAnimation(member), 
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getHomeX(member), 
												getHomeY(member), 
												getHomeX(member), 
												getOffscreenNorthY(member)), 1, 1)
						}, true, THREE_STAGE_SEQUENCE);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new SequentialAnimation2D(new Animation2D[] {
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getOffscreenEastX(member), 
												getHomeY(member), 
												getHomeX(member), 
												getHomeY(member)), 1, 1), 
								getTrivialAnimation(member), 
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getHomeX(member), 
												getHomeY(member), 
												getOffscreenWestX(member), 
												getHomeY(member)), 1, 1)
						}, true, THREE_STAGE_SEQUENCE);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new SequentialAnimation2D(new Animation2D[] {
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getOffscreenWestX(member), 
												getHomeY(member), 
												getHomeX(member), 
												getHomeY(member)), 1, 1), 
								getTrivialAnimation(member), 
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getHomeX(member), 
												getHomeY(member), 
												getOffscreenEastX(member), 
												getHomeY(member)), 1, 1)
						}, true, THREE_STAGE_SEQUENCE);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new SequentialAnimation2D(new Animation2D[] {
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getOffscreenEastX(member), 
												getOffscreenNorthY(member), 
												getHomeX(member), 
												getHomeY(member)), 1, 1), 
								getTrivialAnimation(member), 
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getHomeX(member), 
												getHomeY(member), 
												getOffscreenWestX(member), 
												getOffscreenSouthY(member)), 1, 1)
						}, true, THREE_STAGE_SEQUENCE);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new SequentialAnimation2D(new Animation2D[] {
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getOffscreenWestX(member), 
												getOffscreenNorthY(member), 
												getHomeX(member), 
												getHomeY(member)), 1, 1), 
								getTrivialAnimation(member), 
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getHomeX(member), 
												getHomeY(member), 
												getOffscreenEastX(member), 
												getOffscreenSouthY(member)), 1, 1)
						}, true, THREE_STAGE_SEQUENCE);

					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new SequentialAnimation2D(new Animation2D[] {
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getOffscreenEastX(member), 
												getOffscreenSouthY(member), 
												getHomeX(member), 
												getHomeY(member)), 1, 1), 
								getTrivialAnimation(member), 
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getHomeX(member), 
												getHomeY(member), 
												getOffscreenWestX(member), 
												getOffscreenNorthY(member)), 1, 1)
						}, true, THREE_STAGE_SEQUENCE);
					}
				}, 
				new BricAnimationGenerator() {
					public Animation2D generate(VisualMember member) {
						return new SequentialAnimation2D(new Animation2D[] {
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getOffscreenWestX(member), 
												getOffscreenSouthY(member), 
												getHomeX(member), 
												getHomeY(member)), 1, 1), 
								getTrivialAnimation(member), 
								new PathAnimation2D(new StaticImageAnimation2D(), 
										new Line2D.Float(getHomeX(member), 
												getHomeY(member), 
												getOffscreenEastX(member), 
												getOffscreenNorthY(member)), 1, 1)
						}, true, THREE_STAGE_SEQUENCE);
					}
				}
			});
	/**
	 * The constructor fills this map; getNames, getOptions and getGenerator read it.
	 */
	EffectsMap allEffects = new EffectsMap();
	/**
	 * canRender and canFlashRender accept every member and effect. An unknown name shows up only
	 * as null from the lookup methods.
	 */
	public boolean canRender(VisualMember target) {
		return true;
	}
	/**
	 * Names come back in HashMap iteration order, not in registration order.
	 */
	public String[] getNames() {
		Set effectsKeys = allEffects.keySet();
		return (String[]) effectsKeys.toArray(new String[effectsKeys.size()]);
	}
	/**
	 * Returns the effect's own array rather than a copy, so a caller that changes it changes the
	 * option lookup. An unknown name gives null.
	 */
	public String[] getOptions(String name) {
		BricEffect effect = (BricEffect) allEffects.get(name);
		if (effect != null)
			return effect.options;
		return null;
	}
	/**
	 * Non-text members are returned unchanged. A text box is cloned, so the caller's member keeps
	 * its bounds while the copy gets the height its text needs.
	 */
	public static VisualMember getFullHeightMember(VisualMember member) {
		if (member instanceof VisualTextBox) {
			VisualTextBox tb = (VisualTextBox) ((VisualMember) member).cloneNode();
			// The copy keeps the original's x, y and width; only the height is replaced.
			Rectangle2D bounds = member.getBounds();
			bounds.setFrame(bounds.getX(), bounds.getY(), bounds.getWidth(), getFullHeight(tb));
			tb.setBounds(bounds);
			return tb;
		} else
			return member;
	}
	/**
	 * Sums the heights of the text laid out with no height limit and returns the larger of that
	 * sum and the box's current height. For example, layouts of 20, 20 and 15 px give 55 on a 40
	 * px box and 70 on a 70 px box.
	 */
	private static float getFullHeight(VisualTextBox vtb) {
		VisualTextBox changedTextBox = (VisualTextBox) vtb.cloneNode();
		// A height of Integer.MAX_VALUE lets the layout run without being cut at the box's real
		// height. This is done on a clone, so vtb's bounds are untouched.
		changedTextBox.setBounds(new Rectangle2D.Double(0, 0, vtb.getWidth(), Integer.MAX_VALUE));
		DetailedTextLayout[] tl = changedTextBox.getTextBox().getLayouts(1);
		float textHeight = 0;
		for (int i = 0; i < tl.length; i++) {
			textHeight += TextEffects.getLayoutHeight(tl[i]);
		}
		return Math.max(textHeight, vtb.getHeight());
	}
	/**
	 * Builds the animation, renders the member or its full-height copy to one image, paints that
	 * image at the canvas pixel size for the given progress, then returns the image to
	 * ImageUtilities. Nothing is drawn for an unknown effect or for a generator whose generate
	 * returns null.
	 */
	public void paintAnimation(Graphics2D g, VisualMember animatedMember, String effectName, String options, float progress) { 
		Animation2D animation = getFlashAnimation(animatedMember, effectName, options);
		if (animation == null)
			return;
		VisualMember memberToPaint = animatedMember;
		// The generator is looked up again only to read fullHeight. The same name and option
		// resolve to the same generator used inside getFlashAnimation.
		BricAnimationGenerator generator = getGenerator(effectName, options);
		if (generator != null) {
			if (generator.fullHeight)
				memberToPaint = getFullHeightMember(animatedMember);
		}
		BufferedImage image = MiscAWT.paint(new Object[] { memberToPaint }, null, false, false, false);
		// Fractional positions are multiplied by this canvas size, so the painted coordinates are
		// canvas pixels.
		animation.paint(g, 
				new BufferedImage[] { image }, 
				new Dimension(animatedMember.getCanvas().getWidth(), animatedMember.getCanvas().getHeight()), 
				progress);
		// checkinImage comes after paint, because the animation reads the image while it paints.
		ImageUtilities.checkinImage(image);
	}
	/**
	 * Positions come from the member's bounds at call time, so an animation built before the
	 * member moves keeps the old positions.
	 */
	public Animation2D getFlashAnimation(VisualMember animatedMember, String effectName, String options) {
		BricAnimationGenerator generator = getGenerator(effectName, options);
		if (generator == null)
			return null;
		return generator.generate(animatedMember);
	}
	/**
	 * Resolves a name and an option to a generator. An option that matches nothing, null included,
	 * falls back to the first generator, while an unknown effect name gives null.
	 */
	private BricAnimationGenerator getGenerator(String effectName, String options) {
		BricEffect effect = (BricEffect) allEffects.get(effectName);
		if (effect == null)
			return null;
		// indexOf compares with equals and returns -1 when nothing matches.
		int optionNum = ArrayUtils.indexOf(effect.options, options, 0);
		if (optionNum == -1)
			optionNum = 0;
		return effect.animationGenerators[optionNum];
	}
	/**
	 * Uses the same lookup as paintAnimation but returns the generator's images without building
	 * an animation.
	 */
	public BufferedImage[] getFlashAnimationImages(VisualMember animatedMember, String effectName, String optionName) {
		BricAnimationGenerator generator = getGenerator(effectName, optionName);
		if (generator == null)
			return null;
		return generator.getImages(animatedMember);
	}
	public boolean canFlashRender(VisualMember target, String effectName, String optionName) {
		return true;
	}
	/**
	 * Home X is the left edge of the shadowed bounds divided by the canvas width.
	 */
	private static float getHomeX(Rectangle2D bounds, VisualCanvas canvas) {
		return (float) (bounds.getX() / canvas.getWidth());
	}
	/**
	 * Every VisualMember overload reads getBoundsWithShadow, so the shadow counts toward position
	 * and size.
	 */
	static float getHomeX(VisualMember member) {
		return getHomeX(member.getBoundsWithShadow(), member.getCanvas());
	}
	private static float getHomeY(Rectangle2D bounds, VisualCanvas canvas) {
		return (float) (bounds.getY() / canvas.getHeight());
	}
	static float getHomeY(VisualMember member) {
		return getHomeY(member.getBoundsWithShadow(), member.getCanvas());
	}
	/**
	 * For example, a member 320 px wide on a 640 px canvas gives a width fraction of 0.5.
	 */
	private static float getWidthPercent(Rectangle2D bounds, VisualCanvas canvas) {
		return (float) (bounds.getWidth() / canvas.getWidth());
	}
	private static float getWidthPercent(VisualMember member) {
		return getWidthPercent(member.getBoundsWithShadow(), member.getCanvas());
	}
	private static float getHeightPercent(Rectangle2D bounds, VisualCanvas canvas) {
		return (float) (bounds.getHeight() / canvas.getHeight());
	}
	private static float getHeightPercent(VisualMember member) {
		return getHeightPercent(member.getBoundsWithShadow(), member.getCanvas());
	}
	/**
	 * Places the member's top one full height above the canvas, so its bottom edge sits at 0 and
	 * none of it shows. For example, a height fraction of 0.2 gives -0.2.
	 */
	private static float getOffscreenNorthY(Rectangle2D bounds, VisualCanvas canvas) {
		return -getHeightPercent(bounds, canvas);
	}
	private static float getOffscreenNorthY(VisualMember member) {
		return getOffscreenNorthY(member.getBoundsWithShadow(), member.getCanvas());
	}
	/**
	 * South and east are fixed at 1, which puts the member's top or left edge on the canvas's far
	 * edge, just out of view whatever its size. The bounds and canvas arguments are not read.
	 */
	private static float getOffscreenSouthY(Rectangle2D bounds, VisualCanvas canvas) {
		return 1;
	}
	private static float getOffscreenSouthY(VisualMember member) {
		return getOffscreenSouthY(member.getBoundsWithShadow(), member.getCanvas());
	}
	/**
	 * West mirrors north: minus the width fraction puts the member's right edge at 0.
	 */
	private static float getOffscreenWestX(Rectangle2D bounds, VisualCanvas canvas) {
		return -getWidthPercent(bounds, canvas);
	}
	private static float getOffscreenWestX(VisualMember member) {
		return getOffscreenWestX(member.getBoundsWithShadow(), member.getCanvas());
	}
	private static float getOffscreenEastX(Rectangle2D bounds, VisualCanvas canvas) {
		return 1;
	}
	private static float getOffscreenEastX(VisualMember member) {
		return getOffscreenEastX(member.getBoundsWithShadow(), member.getCanvas());
	}
}
