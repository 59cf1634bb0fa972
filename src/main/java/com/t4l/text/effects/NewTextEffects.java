/*
 * Provides two text-only animations, tickertape and typewriter, kept in an EffectsMap under the
 * names getNames reports, each pairing an option-name array with a parallel array of generators.
 * Every request arrives as a (type, option) pair, goes through getGenerator to one generator, and
 * that generator builds either an Animation2D or the images that animation draws. Tickertape
 * flattens the text to a single line and slides one image horizontally across the canvas.
 * Typewriter prepares one image per count of visible characters and picks one by progress. Field
 * initializers run before the constructor body, so allEffects and both effects exist when the
 * constructor adds them.
 */
package com.t4l.text.effects;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.Instruction2D;
import com.bric.animation2d.generic.PathAnimation2D;
import com.bric.animation2d.generic.StaticImageAnimation2D;
import com.bric.animation2d.instructions.ImageInstruction;
import com.bric.animation2d.instructions.TransformedInstruction;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Set;

import javax.swing.SwingConstants;

import org.apache.commons.lang.ArrayUtils;

/** Text-specific object animations: tickertape and typewriter. */

public class NewTextEffects implements ObjectAnimationRenderer, SwingConstants {

    /**
     * Not static, because getTickertapeTextBox calls the enclosing instance's getFullWidth;
     * leftToRight only decides which end of the path is the start.
     */
    protected class TickertapeGenerator extends NewObjectEffects.BricAnimationGenerator {
        boolean leftToRight = false;
        public TickertapeGenerator(boolean leftToRight) {
            this.leftToRight = leftToRight;
        }

        /**
         * Returns a single image of the flattened box on a transparent background, or null for
         * anything other than a text box.
         */
        public BufferedImage[] getImages(VisualMember member) {
            if (!(member instanceof VisualTextBox)) return null;
            VisualTextBox ttBox = getTickertapeTextBox((VisualTextBox)member);

            BufferedImage paint = MiscAWT.paint(new Object[] {ttBox}, new Color(0, 0, 0, 0), false, false, true);
            return new BufferedImage[] { paint };
        }

        /**
         * Edits the node returned by cloneNode rather than the member passed in, and takes the
         * bounds before any edit so that x, y and height are kept and only the width is replaced.
         */
        private VisualTextBox getTickertapeTextBox(VisualTextBox original) {
            VisualTextBox ttBox = (VisualTextBox)original.cloneNode();
            Rectangle2D bounds = ttBox.getBounds();
            ttBox.getTextBox().setSpellCheckEnabled(false);

            // replace every line break with a space so the text runs on one line
            String text = ttBox.getText();
            // Each pass swaps one '\n' for a space, so the text length never changes; the text is
            // reread after each edit and the loop ends when no '\n' is left, turning "ab\ncd" into
            // "ab cd".
            int newline = text.indexOf('\n');
            while (newline != -1) {
                ttBox.setSelection(newline, newline+1);
                ttBox.delete();
                ttBox.insert(' ');
                text = ttBox.getText();
                newline = text.indexOf('\n');
            }

            // The width is measured only after the breaks are gone, so the new bounds can hold the
            // whole line at once.
            float newWidth = getFullWidth(ttBox);

            ttBox.setTransform(null);
            ttBox.setBounds(new Rectangle2D.Double(bounds.getX(), bounds.getY(), newWidth, bounds.getHeight()));
            return ttBox;
        }


        /**
         * Coordinates are fractions of the canvas: a 200-wide box on an 800-wide canvas gives
         * widthPercentage 0.25, so left is -0.25 (fully off the left edge) and right is 1.0 (just
         * past the right edge); right-to-left runs from 1.0 to -0.25.
         */
        public Animation2D generate(VisualMember member) {
            if (!(member instanceof VisualTextBox)) return new StaticImageAnimation2D();
            VisualTextBox vtb = (VisualTextBox)member;
            vtb = getTickertapeTextBox(vtb);

            Rectangle2D canvasBounds = member.getCanvas().getBounds();
            Rectangle2D bounds = vtb.getBoundsWithShadow();

            double widthPercentage = bounds.getWidth() / canvasBounds.getWidth();
            double yPercentage = bounds.getY() / canvasBounds.getHeight();

            double left = -widthPercentage;
            double right = 1.0;
            // A box above the canvas top would give a negative y fraction, so the path is clamped
            // to start no higher than the top edge.
            double top = Math.max(yPercentage, 0.0);
            double start = left, end = right;
            if (!leftToRight) {
                start = right;
                end = left;
            }
            return new PathAnimation2D(new StaticImageAnimation2D(), new Line2D.Double(start, top, end, top), 1.0f, 1.0f);
        }
    }

    /**
     * Adds 20 to each layout's advance and sums the results, so two layouts of 100 and 50 give
     * 190; an empty layout array gives 0.
     */
    private float getFullWidth(VisualTextBox vtb) {
        TextLayout[] tl = TextEffects.getLayouts(null, vtb.getAttributedString(), Integer.MAX_VALUE);
        float textWidth = 0;
        for (int i=0; i<tl.length; i++) {
            textWidth += 20 + tl[i].getAdvance();
        }
        return textWidth;
    }


    /**
     * Static, unlike the tickertape generator, because it needs nothing from the enclosing
     * instance.
     */
    protected static class TypewriterGenerator extends NewObjectEffects.BricAnimationGenerator {

        /**
         * Stretches the first 80% of the timeline over the whole reveal and holds the full text
         * for the last 20%: 0.4 gives 0.5, and 0.9 gives 1.
         */
        final float getRealProgress(float progress) {
            if (progress < .8f) progress = progress/.8f;
            else progress = 1;
            return progress;
        }

        static boolean show = true;
        /**
         * Returns an array of length+1 in which only slot imageIndex holds an image and every
         * other slot is null, so the index chosen in generate's getInstructions lands on the one
         * painted image.
         */
        public BufferedImage[] getImagesForTick(VisualMember member, float progress) {
            show = false;

            progress = getRealProgress(progress);
            if (!(member instanceof VisualTextBox)) return null;
            VisualTextBox b = (VisualTextBox)member.cloneNode();
            int length = b.getTextLength();
            // With 4 characters and a real progress of 0.5, 0.5*5 = 2.5 truncates to 2; at
            // progress 1 the result is 5, which the next line clamps to 4.
            int imageIndex = (int)(progress*(length+1));
            imageIndex = Math.min(imageIndex, length);
            BufferedImage[] allImages = new BufferedImage[length+1];

            // Selects the characters from imageIndex to the end and gives them a transparent fill,
            // so the text keeps its full layout and only the first imageIndex characters paint.
            b.setSelection(imageIndex, length);
            b.setFill(new Color(0, 0, 0, 0));
            BufferedImage image = MiscAWT.paint(new Object[] {b}, new Color(0, 0, 0, 0), false, false, true);
            allImages[imageIndex] = image;
            return allImages;
        }

        /**
         * Builds all length+1 frames in advance, images[i] showing the first i characters; each
         * frame starts from a fresh clone so that transparent fills from earlier frames do not
         * carry over.
         */
        public BufferedImage[] getImages(VisualMember member) {
            if (!(member instanceof VisualTextBox)) return null;
            VisualTextBox vtb = (VisualTextBox)member;
            vtb = (VisualTextBox)vtb.cloneNode();

            BufferedImage[] images = new BufferedImage[vtb.getTextLength()+1];
            for (int i = 0; i < images.length; i++) {
                VisualTextBox smallerBox = (VisualTextBox)vtb.cloneNode();
                smallerBox.setSelection(i, smallerBox.getTextLength());
                smallerBox.setFill(new Color(0, 0, 0, 0));
                BufferedImage image = MiscAWT.paint(new Object[] {smallerBox}, new Color(0, 0, 0, 0), false, false, true);
                images[i] = image;
            }
            return images;
        }
        /**
         * Length and bounds are captured once, when the animation is built, so later edits to the
         * member do not change it.
         */
        public Animation2D generate(final VisualMember member) {
            if (!(member instanceof VisualTextBox)) return new StaticImageAnimation2D();
            VisualTextBox vtb = (VisualTextBox)member;
            vtb = (VisualTextBox)vtb.cloneNode();
            final int length = vtb.getTextLength();
            final Rectangle2D bounds = vtb.getBounds();
            final Rectangle2D canvasBounds = member.getCanvas().getBounds();

            Animation2D animation = new Animation2D() {
                public Instruction2D[] getInstructions(float progress, Dimension size) {
                    progress = getRealProgress(progress);
                    // Uses the same formula as getImagesForTick, so the image index asked for
                    // matches the slot that method fills for the same progress.
                    int charactersToShow = (int)((length+1)*progress);
                    charactersToShow = Math.min(charactersToShow, length);
                    // The translation scales the box origin from canvas units to the output size:
                    // x = 100 on an 800-wide canvas drawn at width 400 shifts by 50.
                    return new Instruction2D[] {
                        new TransformedInstruction(
                            new ImageInstruction(charactersToShow),
                            AffineTransform.getTranslateInstance(size.getWidth()*bounds.getX()/canvasBounds.getWidth(), size.getHeight()*bounds.getY()/canvasBounds.getHeight())
                        )
                    };
                }
                /** Returns the number of input images this animation uses:
                 * one per character count from zero to the full text length.
                 */
                public int getInputImageCount() {
                    return length+1;
                }
            };
            return animation;
        }
    }

    /**
     * Both effects are registered here, after every field initializer has already run.
     */
    public NewTextEffects() {
        allEffects.add(TICKERTAPE);
        allEffects.add(TYPEWRITER);
    }
    NewObjectEffects.BricAnimationGenerator typewriterGenerator = new TypewriterGenerator();

    /**
     * Option names and generators line up by index: "effects.rightToLeft" selects
     * TickertapeGenerator(false) and "effects.leftToRight" selects TickertapeGenerator(true), and
     * index 0 is also the fallback.
     */
    NewObjectEffects.BricEffect TICKERTAPE = new NewObjectEffects.BricEffect("effects.tickertape",
                    new String[] {
                        "effects.rightToLeft",
                        "effects.leftToRight",
                    },
                    new NewObjectEffects.BricAnimationGenerator[]{
                        new TickertapeGenerator(false),
                        new TickertapeGenerator(true),
                    });

    /**
     * With no options, Commons Lang's ArrayUtils.indexOf on a null array returns -1, so
     * getGenerator always picks the single typewriter generator.
     */
    NewObjectEffects.BricEffect TYPEWRITER = new NewObjectEffects.BricEffect("effects.typewriter",
        null,
        new NewObjectEffects.BricAnimationGenerator[] {
            typewriterGenerator
        }
    );

    NewObjectEffects.EffectsMap allEffects = new NewObjectEffects.EffectsMap();
    public boolean canRender(VisualMember target) {
        return target instanceof VisualTextBox;
    }
    public String[] getNames() {
        Set effectsKeys = allEffects.keySet();
        return (String[])effectsKeys.toArray(new String[effectsKeys.size()]);
    }
    /**
     * Returns null for an unknown type, and also for typewriter, whose options array is null.
     */
    public String[] getOptions(String type) {
        NewObjectEffects.BricEffect effect = (NewObjectEffects.BricEffect)allEffects.get(type);
        if (effect != null) return effect.options;
        else return null;
    }
    /**
     * The same frame value goes to getImagesForTick and to animation.paint, so the frame images
     * and the instructions agree on progress.
     */
    public void paintAnimation(Graphics2D g, VisualMember animatedMember, String type, String option, float frame) {
        Animation2D animation = getFlashAnimation(animatedMember, type, option);
        if (animation == null) return;

        BufferedImage[] images = getGenerator(type, option).getImagesForTick(animatedMember, frame);
        // When the generator supplies no per-tick images, the member is painted whole into a
        // canvas-sized ARGB image checked out from ImageUtilities.
        if (images == null) {
            BufferedImage image = ImageUtilities.checkoutImage(animatedMember.getCanvas().getWidth(), animatedMember.getCanvas().getHeight(), BufferedImage.TYPE_INT_ARGB, true);
            Graphics g2 = image.createGraphics();
            animatedMember.paint(g2, false);
            g2.dispose();
            images = new BufferedImage[] { image };
        }

        animation.paint(g,
                        images,
                        new Dimension(animatedMember.getCanvas().getWidth(),
                                      animatedMember.getCanvas().getHeight()),
                        frame);
        // Every entry in the image array, including the fallback image, is checked back in after
        // painting.
        for (int i = 0; i < images.length; i++) {
            ImageUtilities.checkinImage(images[i]);
        }
    }
    public Animation2D getFlashAnimation(VisualMember animatedMember, String type, String option) {
        NewObjectEffects.BricAnimationGenerator generator = getGenerator(type, option);
        if (generator == null) return null;

        return generator.generate(animatedMember);
    }
    /**
     * Returns null for an unknown type; any option missing from the options array falls back to
     * index 0, so "effects.leftToRight" gives index 1 and a null option gives 0.
     */
    private NewObjectEffects.BricAnimationGenerator getGenerator(String type, String option) {
        NewObjectEffects.BricEffect effect = (NewObjectEffects.BricEffect)allEffects.get(type);
        if (effect == null) return null;

        int optionNum = ArrayUtils.indexOf(effect.options, option, 0);
        if (optionNum == -1) optionNum = 0; // the default animation generator is the first one.

        return effect.animationGenerators[optionNum];
    }

    public BufferedImage[] getFlashAnimationImages(VisualMember animatedMember, String type, String option) {
        NewObjectEffects.BricAnimationGenerator generator = getGenerator(type, option);
        if (generator == null) return null;

        return generator.getImages(animatedMember);
    }

    /**
     * Returns true for every member, type and option, including members that canRender rejects.
     */
    public boolean canFlashRender(VisualMember target, String type, String option) {
        return true;
    }
}
