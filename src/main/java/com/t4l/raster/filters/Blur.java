/*
 * Blurs an ImageFilter image in place, with strength set by a single amount value. The image is
 * first padded with mirrored borders so edge pixels have neighbors. A separable Gaussian
 * convolution, or in fastfilter a two-pass box average, runs over the padded copy. The region
 * offset by the kernel size is then drawn back over the original. fastAlphafilter instead blurs
 * only the alpha channel and recolors every pixel with one color. previewFilter reuses filter with
 * the amount scaled by magnification under the shared syncLock.
 */
package com.t4l.raster.filters;

import com.sun.glf.goodies.CompositeOp;
import com.sun.glf.goodies.GaussianKernel;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.BlurEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferInt;
import java.awt.image.Kernel;

public class Blur
extends ImageFilter
{
  public static float DEFAULT_AMOUNT = 0.5f;

  /**
   * Sets the kernel size, for example 0 gives 3, 0.5 gives 26 and 1 gives 50 in filter.
   */
  float amount;
  /**
   * Not serialized; getEditor recreates it on first use.
   */
  transient BlurEditor editor;

  public String getName()
  {
    return "fxBlur";
  }

  public ImageFilterEditor getEditor()
  {
    if(editor == null) editor = new BlurEditor(this);
    return editor;
  }

  public void setEditor(ImageFilterEditor editor)
  {
    // A matching editor is bound to this filter; any other editor is replaced by a new BlurEditor.
    if(editor instanceof BlurEditor)
    {
      this.editor = (BlurEditor)editor;
      editor.setImageFilter(this);
    }
    else this.editor = new BlurEditor(this);
  }

  public Blur()
  {
    this(DEFAULT_AMOUNT);
  }

  public Blur(float amount)
  {
    this.amount = amount;
  }

  public void setAmount(float amount)
  {
    this.amount = amount;
  }

  public float getAmount()
  {
    return amount;
  }

  public boolean previewFilter(BufferedImage bi, BufferedImage preview,
      Rectangle2D rect, double maginification)
  {
    // The lock keeps other users of syncLock from seeing the temporary scaled amount, which is
    // restored before the lock is released.
    synchronized(syncLock)
    {
      float oamount = amount;
      amount = (float)(amount * maginification);
      filter(preview);
      amount = oamount;
    }
    return true;
  }
 
  
  /**
   * Cached on first use by filter; fastfilter and fastAlphafilter make their own.
   */
  transient MirroredBorders mb;

  public void filter(BufferedImage bi)
  {
    // Kernel width grows with amount, for example 0.5 gives (int) 23.5 + 3 = 26.
    int kernelsize = ((int)(amount * 47)) + 3;
    if(mb == null) mb = new MirroredBorders();
    BufferedImage temp = mb.filter(bi, kernelsize);
    // Pooled image the same size as the padded copy; both are checked in at the end.
    BufferedImage destImage = ImageUtilities.checkoutImage(temp.getWidth(),
      temp.getHeight(), BufferedImage.TYPE_INT_ARGB);

    try
    {
      // Convolving premultiplied data keeps color from transparent pixels from bleeding into
      // visible ones; coerceData(false) below undoes it.
      temp.coerceData(true);
      destImage.coerceData(true);
      
      GaussianKernel kernel = new GaussianKernel(kernelsize);
      // Splitting the Gaussian into a horizontal and a vertical kernel turns one size-by-size pass
      // into two one-dimensional passes.
      Kernel[] seperatedKernels = kernel.separateKernel();
      ConvolveOp ca = new ConvolveOp(seperatedKernels[0]);
      ConvolveOp cb = new ConvolveOp(seperatedKernels[1]);
      
      CompositeOp convolve = new CompositeOp(ca,cb);
      destImage = convolve.filter(temp, destImage);

      destImage.coerceData(false);
      
      Graphics2D g = bi.createGraphics();
      // Copies the padded result from offset kernelsize, the same size as bi, back over bi.
      g.drawImage(destImage, 0, 0, bi.getWidth(), bi.getHeight(),
          kernelsize, kernelsize, bi.getWidth()+kernelsize, bi.getHeight()+kernelsize, null);
      g.dispose();
    }
    catch (Exception e) { }
    ImageUtilities.checkinImage(destImage);
    ImageUtilities.checkinImage(temp);
  }
  
  public void fastfilter(BufferedImage bi) {
	  // A smaller range than filter; for example 0.5 gives (int) 8.5 + 3 = 11 and amt 5.5, so
	  // offsets -5 to 5 give an 11-pixel window.
	  int kernelsize = ((int)(amount * 17)) + 3;
	  float amt = kernelsize*.5f;
	  MirroredBorders mb = new MirroredBorders();
	    BufferedImage temp = mb.filter(bi, kernelsize);
	  // The cast requires temp to be backed by a DataBufferInt; this is its live pixel array, so
	  // writes to savePixels change temp itself.
	  int[] savePixels = ((java.awt.image.DataBufferInt)temp.getRaster().getDataBuffer()).getData();
	  int[] pixels = new int[savePixels.length];
	  System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
	  
	  int width = temp.getWidth();
	  int height = temp.getHeight();
	   // Horizontal pass: average along the row into pixels.
	   for (int y = 0; y < height; y++) {
	      for (int x = 0; x < width; x++) {
    	      int b = 0, g = 0, r = 0, a = 0;
	          int count = 0;
	        // Neighbors outside the padded image are skipped, so edge pixels average over fewer
	        // samples.
	        for (int i =  - (int)amt; i < amt; i++) {
	              int nx = x + i;
	              int ny = y + 0;
	              if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
	                  int pixel = savePixels[ny * width + nx];
	                  a += ((pixel >> 24) & 0xff);
	                  r += ((pixel >> 16) & 0xff);
	                  g += ((pixel >> 8) & 0xff);
	                  b += ((pixel >> 0) & 0xff);
	                  count++;
	              }
	          }
	          if (count > 0) {
	              a = PixelUtils.clamp((int)(a / count), 0, 255);
	              r = PixelUtils.clamp((int)(r / count), 0, 255);
	              g = PixelUtils.clamp((int)(g / count), 0, 255);
	              b = PixelUtils.clamp((int)(b / count), 0, 255);
	              pixels[y * width + x] = (a << 24) | (r << 16) | (g << 8) | (b << 0);
	          }
	          
	      }
	  }
  // Vertical pass: average along the column back into savePixels.
  for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
          int b = 0, g = 0, r = 0, a = 0;
          int count = 0;
        for (int i =  - (int)amt; i < amt; i++) {
              int nx = x + 0;
              int ny = y + i;
              if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                  int pixel = pixels[ny * width + nx];
                  a += ((pixel >> 24) & 0xff);
                  r += ((pixel >> 16) & 0xff);
                  g += ((pixel >> 8) & 0xff);
                  b += ((pixel >> 0) & 0xff);
                  count++;
              }
          }
          if (count > 0) {
              a = PixelUtils.clamp((int)(a / count), 0, 255);
              r = PixelUtils.clamp((int)(r / count), 0, 255);
              g = PixelUtils.clamp((int)(g / count), 0, 255);
              b = PixelUtils.clamp((int)(b / count), 0, 255);
              // The second pass writes back into temp's own pixels, which are drawn onto bi below.
              savePixels[y * width + x] = (a << 24) | (r << 16) | (g << 8) | (b << 0);
          }
      }
  }
    Graphics2D g2 = bi.createGraphics();
    AlphaComposite myAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    g2.setComposite(myAlpha);
    // Copies the padded result from offset kernelsize back over bi, blended over its current
    // pixels.
    g2.drawImage(temp, 0, 0, bi.getWidth(), bi.getHeight(),
    	    kernelsize, kernelsize
    	    , bi.getWidth()+kernelsize, bi.getHeight()+kernelsize, null);
    g2.dispose();
  }


  
public void fastAlphafilter(Color c, BufferedImage bi) {
	  // Fixed kernel: amt 1.5 gives offsets -1, 0 and 1 in each direction.
	  int kernelsize = 3;
	  float amt = kernelsize*.5f;
	  MirroredBorders mb = new MirroredBorders();
	    BufferedImage temp = mb.filter(bi, kernelsize);
	  int[] savePixels = ((java.awt.image.DataBufferInt)temp.getRaster().getDataBuffer()).getData();
	  int[] pixels = new int[savePixels.length];
	  System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
	  
	  int width = temp.getWidth();
	  int height = temp.getHeight();
	  int r = c.getRed();
	  int g = c.getGreen();
	  int b = c.getBlue();
	  
	   // The number of smoothing passes is amount rounded up, for example 0.5 gives one pass and
	   // 2.0 gives two.
	   for (int i = 0; i < amount; i++) {
		   for (int y = 0; y < height; y++) {
			   for (int x = 0; x < width; x++) {
				   int a = 0;
				   int count = 0;
				   // Average the alpha of the pixel and its diagonal neighbors.
				   int pixel = pixels[y * width + x];
				   a += (10+((pixel >> 24) & 0xff));
				   count++;
				   for (int yi =  - (int)amt; yi < amt; yi++) {
                       for (int xi =  - (int)amt; xi < amt; xi++) {
                          if (xi == 0 || yi == 0) continue;
				              int nx = x + xi;
				              int ny = y + yi;
				              if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
				                  pixel = pixels[ny * width + nx];
				                  a += (10+((pixel >> 24) & 0xff));
				                  count++;
				              }
				          }
                   }
                   // Each biased alpha is 10 above the real one, so subtracting 10 after averaging
                   // gives back the real mean, clamped to 0 through 255.
                   int ta = (int)(a/(float)count);
                   if (ta <= 0 && ta >= 255) System.out.println(ta);
 				  a = PixelUtils.clamp(ta-10, 0, 255);
				  savePixels[y * width + x] = (a << 24) | (r << 16) | (g << 8) | (b << 0);
			   }
		   }
		   // Each pass reads the previous pass's result, so passes do not mix old and new values
		   // within one pass.
		   System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
	   } 
			   // Recolors every pixel even when no pass ran, keeping only its alpha.
			   for (int p = 0; p < savePixels.length; p++)
				   savePixels[p] = (savePixels[p] & 0xff000000) | (r << 16) | (g << 8) | (b << 0);
			   Graphics2D g2 = bi.createGraphics();
			   // SRC_IN keeps the colored blur only where bi already has alpha, scaled by that
			   // alpha.
			   AlphaComposite myAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1.0f);
			   g2.setComposite(myAlpha);
			   g2.drawImage(temp, 0, 0, bi.getWidth(), bi.getHeight(),
					   kernelsize, kernelsize
					   , bi.getWidth()+kernelsize, bi.getHeight()+kernelsize, null);
			   g2.dispose();

	  }
  

  public Object clone() throws CloneNotSupportedException
  {
    // The copy shares only the amount; its editor and border helper are created again when needed.
    return new Blur(amount);
  }
}
