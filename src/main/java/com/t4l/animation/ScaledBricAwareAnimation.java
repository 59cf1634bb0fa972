/*
 * Wraps a BricAwareAnimation so that each of its Bric animation instances is resized to this
 * animation's dimensions. When a source that is not file-backed is shrunk, its raw images are
 * resampled. In every other case the images are kept and the Animation2D is wrapped in a fixed
 * scale transform.
 */
package com.t4l.animation;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.generic.StaticTransformAnimation2D;
import com.t4l.image.ImageUtilities;
import com.t4l.text.effects.BricAnimationGenerator;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;

public class ScaledBricAwareAnimation
        extends ScaledAnimation
        implements BricAwareAnimation
{
  public ScaledBricAwareAnimation(BricAwareAnimation animation, boolean renderFullSize, int newWidth, int newHeight, boolean forceDimensions){
    super(animation, renderFullSize, newWidth, newHeight, forceDimensions);
  }

  public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int i){
    final BricAnimationGenerator.BricAnimation2DInstance originalAnimation = ((BricAwareAnimation)anim).getBricAnimation(i);

    // Each scale factor is this animation's size over anim's size, for example 160 / 320 = 0.5;
    // the double cast avoids integer division.
    final double xScale = (double)getWidth() / anim.getWidth();
    final double yScale = (double)getHeight() / anim.getHeight();
    
    // when shrinking an animation that isn't backed by files, the raw images are scaled directly
    final boolean scalingRawImages;
    // Raw images are resampled only when the instance is not file-backed and both dimensions
    // shrink; enlarging, or shrinking along only one axis, uses the transform instead.
    if (!originalAnimation.useFiles() && getWidth() < anim.getWidth() && getHeight() < anim.getHeight()){
      scalingRawImages = true;
    }else{
      scalingRawImages = false;
    }

    Animation2D animation2DToUse = originalAnimation.getAnimation2D();
    if (!scalingRawImages){
      animation2DToUse = new StaticTransformAnimation2D(originalAnimation.getAnimation2D(), AffineTransform.getScaleInstance(xScale, yScale));
    }

    return new BricAnimationGenerator.BricAnimation2DInstance(animation2DToUse, originalAnimation.getDuration(), originalAnimation.useFiles()){

      BufferedImage[] myImages = null;

      public File[] getFiles(){
        return originalAnimation.getFiles();
      }

      public BufferedImage[] getImages(){
        BufferedImage[] images = originalAnimation.getImages();
        if (scalingRawImages){
          // A new array is built on every call and replaces the previous one in myImages, so
          // dispose checks in only the most recent set.
          myImages = new BufferedImage[images.length];
          for (int i = 0; i < myImages.length; i++){
            final BufferedImage image = images[i];
            // Each image is scaled by the same factors and the result is truncated to int, so
            // 200x100 at 0.5 gives 100x50.
            myImages[i] = ImageUtilities.createScaledImage(image, (int)(xScale * image.getWidth()), (int)(yScale * image.getHeight()), false, false);
          }
          images = myImages;
        }
        return images;
      }

      // Disposes the wrapped instance first, then checks the images this wrapper scaled back in
      // with ImageUtilities.
      public void dispose(){
        originalAnimation.dispose();
        if (myImages != null){
          for (int i = 0; i < myImages.length; i++){
            ImageUtilities.checkinImage(myImages[i]);
          }
        }
      }
    };
  }

  public int getBricAnimationCount(){
    return ((BricAwareAnimation)anim).getBricAnimationCount();
  }
}
