/*
 * Reads and writes raster images through the javax.imageio plugin registry, using the first reader
 * that recognises a stream's content and a writer chosen by MIME type. Large inputs are shrunk
 * while decoding, either by pixel subsampling or by reading source tiles and painting them through
 * a scaling transform into an image checked out of ImageUtilities' pool. Before writing, images
 * are flattened onto white as TYPE_INT_RGB, and any pooled image checked out on the way is checked
 * back in. A FeedbackMonitor, when given, is updated through the two nested listeners and polled
 * for cancellation, which surfaces as UserCancelledException. The constructor points ImageIO's
 * process-wide disk cache at the FileManager temp directory.
 */
package com.t4l.image;

import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.io.FileManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.FileCacheImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * An implementation of the ImageToolkit using ImageIO.
 *
 */
public class ImageIOToolkit extends ImageToolkit {
    /**
     * Shared instance; creating it at class load runs the constructor, so the ImageIO cache
     * settings take effect as soon as this class is initialised.
     */
    public static final ImageIOToolkit instance = new ImageIOToolkit();

    /**
     * Encodes the image as JPEG into a new temporary file and returns that file; the quality
     * travels in the settings map under KEY_JPEG_QUALITY, where writeImage reads it, and any
     * IOException is rethrown unchecked.
     */
    public File writeJPEG(final BufferedImage bi, final float quality) {
        //write it to a temp file
        final Hashtable settings = new Hashtable();
        settings.put(ImageToolkit.KEY_JPEG_QUALITY, new Float(quality));

        FileOutputStream out = null;

        try {
            final File file = FileManager.createTempFile(-1, null, "image", "jpeg", true);
            file.createNewFile();
            out = new FileOutputStream(file);
            // A null monitor means no progress notes and no cancellation checks during the write.
            writeImage(bi, out, "jpeg", settings, null);

            return file;
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                out.close();
            } catch (final Throwable e) {
                // blow off
            }
        }
    }

    /**
     * expectedFileType is not consulted: the reader is picked from the stream's own bytes, and
     * oversized images come back subsampled.
     */
    public Image createImage(final InputStream in, final String expectedFileType, final FeedbackMonitor monitor) throws IOException {
        return createBufferedImage(in, monitor);
    }

    /**
     * Reports an image file's pixel size; I/O failures are rethrown as a RuntimeException carrying
     * the original as its cause.
     */
    public static Dimension getBounds(final File file) {
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);

            return getBounds(in);
        } catch (final IOException e) {
            final RuntimeException e2 = new RuntimeException();
            e2.initCause(e);
            throw e2;
        } finally {
            try {
                in.close();
            } catch (final Exception e) {
                // blow off
            }
        }
    }

    /**
     * Reads only enough of the first image (index 0) to learn width and height. The stream passed
     * in is closed on every exit path, so callers must not reuse it.
     */
    public static Dimension getBounds(final InputStream in) {
        ImageInputStream stream = null;
        ImageReader reader = null;

        try {
            stream = ImageIO.createImageInputStream(in);
            final Iterator iter = ImageIO.getImageReaders(stream);
            // Only the first registered reader that claims the data is tried; if there is none the
            // format is unsupported and a localised UnsupportedOperationException is thrown.
            reader = iter.hasNext() ? (ImageReader)iter.next() : null;

            if (reader == null) {
                throw new UnsupportedOperationException(Strings.Get("UnsupportedImage"));
            }

            // seekForwardOnly is false, so the reader may seek back within the stream.
            reader.setInput(stream, false);

            final int w = reader.getWidth(0);
            final int h = reader.getHeight(0);
            return new Dimension(w, h);
        } catch (final IOException e) {
            final RuntimeException e2 = new RuntimeException();
            e2.initCause(e);
            throw e2;
        } finally {
            // dispose releases the reader's resources, and it runs before the stream beneath it is
            // closed.
            if (reader != null) {
                reader.dispose();
            }

            try {
                stream.close();
            } catch (final Exception e) {
                // blow off
            }

            try {
                in.close();
            } catch (final Exception e) {
                // blow off
            }
        }
    }

    /**
     * Decodes the first image of the stream, checking the monitor for cancellation before any
     * bytes are read and again after decoding. Unlike getBounds, the caller's InputStream is left
     * open; only the wrapping ImageInputStream is closed.
     */
    public static BufferedImage createBufferedImage(final InputStream in, final FeedbackMonitor monitor) throws IOException {
        if (monitor != null) {
            monitor.setNote(Strings.Get("ReadingData"));
            monitor.setIndeterminate(true);

            if (monitor.isCancelled()) {
                throw new UserCancelledException();
            }
        }

        final ImageInputStream stream = ImageIO.createImageInputStream(in);
        ImageReader reader = null;

        try {
            final Iterator iter = ImageIO.getImageReaders(stream);
            reader = iter.hasNext() ? (ImageReader)iter.next() : null;

            if (reader == null) {
                throw new UnsupportedOperationException(Strings.Get("UnsupportedImage"));
            }

            reader.setInput(stream, false);

            final int w = reader.getWidth(0);
            final int h = reader.getHeight(0);

            // check to see if we have to subsample.
            if ((ImageUtilities.maximumSize.width < w) || (ImageUtilities.maximumSize.height < h)) {
                // Example: with a 1000x1000 limit, a 4000x3000 picture exceeds the width, so it is
                // read at every fourth pixel instead of in full.
                return createSubSampledImage(reader, ImageUtilities.maximumSize,monitor);
            }

            final ImageReadParam param = reader.getDefaultReadParam();

            if (monitor != null) {
                final ToolkitProgressListener listener = new ToolkitProgressListener(monitor);
                // min 0 and weight 1 map the reader's 0 to 100 progress straight onto the
                // monitor's 0 to 100 scale.
                listener.reset(0f, 1f);
                reader.addIIOReadProgressListener(listener);
            }

            // If the listener aborts on cancellation, the read stops early and the check below
            // turns that into UserCancelledException.
            final BufferedImage bi = reader.read(0, param);

            if (monitor != null) {
                if (monitor.isCancelled()) {
                    throw new UserCancelledException();
                }

                monitor.finish();
            }

            return bi;
        } finally {
            if (reader != null) {
                reader.dispose();
            }

            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Manual check that decodes one fixed file with no monitor and prints its width and height;
     * failures are printed, not thrown.
     */
    public static void main(final String[] args) {
        final File file = new File("c:\\Users\\user\\Documents\\bigpix\\8x10-FULL-300dpi.jpg");
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);

            final BufferedImage image = createBufferedImage(in, null);
            System.out.println(image.getWidth()+"x"+image.getHeight());
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (final Exception e) {
                // blow off
            }
        }
    }

    /**
     * Maps one read's progress into a slice of the monitor's overall bar, so several reads such as
     * tiles can share one bar, and aborts the reader once the user cancels.
     */
    static class ToolkitProgressListener implements IIOReadProgressListener {
        /**
         * Start of this read's slice, as a fraction from 0 to 1 of the whole job.
         */
        float min;
        /**
         * Size of this read's slice, as a fraction of the whole job.
         */
        float weight;
        FeedbackMonitor monitor;

        public ToolkitProgressListener(final FeedbackMonitor monitor) {
            this.monitor = monitor;
        }

        /**
         * Must be called before each read so that its progress lands in the right slice.
         */
        public void reset(final float min, final float weight) {
            this.min = min;
            this.weight = weight;
        }

        public void imageComplete(final ImageReader source) {
        }

        /**
         * Example: min 0.25, weight 0.5 and percentageDone 50 give 100 * (0.25 + 0.5 * 0.5) = 50
         * on the monitor.
         */
        public void imageProgress(final ImageReader source, final float percentageDone) {
            if (monitor.isCancelled()) {
                source.abort();
            }

            // Real progress has arrived, so the bar leaves the indeterminate state set when
            // reading began.
            monitor.setIndeterminate(false);
            monitor.setProgress((int)((100 * (min + (weight * (percentageDone / 100))))));
        }

        /**
         * Cancelling before a read starts aborts it at once.
         */
        public void imageStarted(final ImageReader source, final int imageIndex) {
            if (monitor.isCancelled()) {
                source.abort();
            }
        }

        public void readAborted(final ImageReader source) {
        }

        public void sequenceComplete(final ImageReader source) {
        }

        public void sequenceStarted(final ImageReader source, final int minIndex) {
        }

        public void thumbnailComplete(final ImageReader source) {
        }

        public void thumbnailProgress(final ImageReader source, final float percentageDone) {
        }

        public void thumbnailStarted(final ImageReader source, final int imageIndex, final int thumbnailIndex) {
        }
    }

    /**
     * Forwards a write's percentage to the monitor unchanged and aborts the writer on
     * cancellation; it needs no slice mapping because one write covers the whole job.
     */
    static class ToolkitWriterListener implements IIOWriteProgressListener {
        FeedbackMonitor monitor;

        public ToolkitWriterListener(final FeedbackMonitor monitor) {
            this.monitor = monitor;
        }

        public void imageComplete(final ImageWriter source) {
        }

        public void imageProgress(final ImageWriter source, final float percentageDone) {
            if (monitor.isCancelled()) {
                source.abort();
            }

            monitor.setIndeterminate(false);
            monitor.setProgress((int)percentageDone);
        }

        public void imageStarted(final ImageWriter source, final int imageIndex) {
        }

        public void thumbnailComplete(final ImageWriter source) {
        }

        public void thumbnailProgress(final ImageWriter source, final float percentageDone) {
        }

        public void thumbnailStarted(final ImageWriter source, final int imageIndex, final int thumbnailIndex) {
        }

        public void writeAborted(final ImageWriter source) {
        }
    }

    /**
     * Shrinks by whole-number subsampling, not by the tile-and-scale method of the same name
     * below; the reader must already have its input set.
     */
    public static BufferedImage createScaledImage(final ImageReader reader, final Dimension maxSize) throws IOException {
        return createSubSampledImage(reader, maxSize, null);
    }

    /**
     * The longer side picks the step: a 2500x1000 image with maxSize 1000x1000 gives sub =
     * ceil(2500 / 1000) = 3, so every third pixel in each direction is kept and the result is
     * about 834x334.
     */
    protected static BufferedImage createSubSampledImage(final ImageReader reader, final Dimension maxSize, final FeedbackMonitor monitor) throws IOException {
        final int w = reader.getWidth(0);
        final int h = reader.getHeight(0);

        double sub = 1;

        if (w > h) {
            sub = Math.ceil(w / maxSize.getWidth());
        } else {
            sub = Math.ceil(h / maxSize.getHeight());
        }

        final int newW = (int)(w / sub);
        final int newH = (int)(h / sub);

        final ImageReadParam param = reader.getDefaultReadParam();
        // Offsets 0,0 start sampling at the top-left pixel.
        param.setSourceSubsampling((int)sub, (int)sub, 0, 0);

        //read in the bits
        final BufferedImage bi = reader.read(0, param);

        return bi;
    }

    //This assumes the reader is set for input
    protected static BufferedImage createScaledImage(final ImageReader reader, final Dimension maxSize, final FeedbackMonitor monitor) throws IOException {
        // A null reader is reported as an unsupported format, matching the callers above that
        // found no reader.
        if (reader == null) {
            throw new UnsupportedOperationException(Strings.Get("UnsupportedImage"));
        }

        if (monitor != null) {
            if (monitor.isCancelled()) {
                throw new UserCancelledException();
            }

            monitor.setIndeterminate(true);
        }

        final int w = reader.getWidth(0);
        final int h = reader.getHeight(0);

        // The smaller ratio keeps the aspect ratio and fits both limits: 2000x1000 into 500x500
        // gives wR 0.25, hR 0.5, so ratio is 0.25.
        final float wR = ((float)maxSize.width / w);
        final float hR = ((float)maxSize.height / h);
        final float ratio = Math.min(wR, hR);

        // A ratio of at least 1 means the image already fits, so it is read whole at full size.
        if (ratio >= 1) {
            if (monitor != null) {
                monitor.setNote(Strings.Get("ReadingData"));
            }

            final ImageReadParam param = reader.getDefaultReadParam();

            final BufferedImage bi = reader.read(0, param);

            if (monitor != null) {
                if (monitor.isCancelled()) {
                    throw new UserCancelledException();
                }

                monitor.finish();
            }

            return bi;
        } else {
            if (monitor != null) {
                monitor.setNote(Strings.Get("ScalingImage"));
            }

            ToolkitProgressListener listener = null;

            if (monitor != null) {
                listener = new ToolkitProgressListener(monitor);
                reader.addIIOReadProgressListener(listener);
            }

            // Rounded to nearest: 2000 * 0.25 + 0.5 = 500.5 truncates to 500, and the height 1000
            // gives 250.
            final int newW = (int)(((w * ratio) + 0.5));
            final int newH = (int)(((h * ratio) + 0.5));

            //create the buffered image
            final BufferedImage bi = ImageUtilities.checkoutImage(newW, newH);
            // The transform scales every later drawImage by ratio, so tiles drawn at source
            // coordinates land in their scaled place.
            final Graphics2D g = bi.createGraphics();
            g.transform(new AffineTransform(ratio, 0, 0, ratio, 0, 0));

            //the tile that is read into
            BufferedImage tile = null;
            // Reading 512x512 source regions bounds the pixels decoded at a time instead of
            // decoding the whole image at once.
            int tileWidth = 512;
            int tileHeight = 512;

            //BMP images are read in a single tile.
            if (reader.getFormatName().equalsIgnoreCase("BMP")) {
                // With the tile as large as the image, each loop runs exactly once.
                tileWidth = w;
                tileHeight = h;
            }

            try {
                final ImageReadParam param = reader.getDefaultReadParam();

                // Both loops advance by the size of the tile actually decoded; tile is set in the
                // first inner iteration, before either step expression runs.
                for (int y = 0; y < h; y += tile.getHeight()) {
                    // Edge rows are shorter: for h = 1000 the second row has th = min(512, 488) =
                    // 488.
                    final int th = Math.min(tileHeight, (h - y));

                    for (int x = 0; x < w; x += tile.getWidth()) {
                        if ((monitor != null) && monitor.isCancelled()) {
                            throw new UserCancelledException();
                        }

                        final int tw = Math.min(tileWidth, (w - x));

                        if (listener != null) {
                            // Each tile's slice: at x = 512, y = 0, th = 512 in a 2000x1000 image,
                            // min = 512 * 512 / 2,000,000, about 0.13, and the weight is also
                            // about 0.13.
                            listener.reset((float)((y * w) + (x * th)) / (w * h), (float)(th * tw) / (w * h));
                        }

                        //set the view
                        param.setSourceRegion(new Rectangle(x, y, tw, th));
                        //read the tile in.
                        final BufferedImage decoded = reader.read(0, param);

                        if (tile == null) {
                            //later reads go into the first tile
                            tile = decoded;
                            // Reusing the first decoded image as the destination avoids allocating
                            // a new raster for every tile.
                            param.setDestination(tile);
                        }

                        //paint into the buffer
                        g.drawImage(tile, x, y, null);
                    }
                }

                return bi;
            } finally {
                g.dispose();
                // Runs on success, failure and cancellation alike; a cancellation seen here throws
                // from the finally block, replacing the normal return.
                ImageUtilities.checkinImage(tile);

                if (monitor != null) {
                    if (monitor.isCancelled()) {
                        throw new UserCancelledException();
                    }

                    monitor.finish();
                }
            }
        }
    }

    /**
     * Caches the encoded bytes in a file in the temp directory rather than in memory; closing the
     * cache stream flushes them out to out, so it happens before the caller goes on to use or
     * close out.
     */
    public void writeImage(final BufferedImage image, final OutputStream out, final String type, final Map settings, final FeedbackMonitor monitor) throws IOException {
        final ImageOutputStream ios = new FileCacheImageOutputStream(out, FileManager.getTempDirectory());

        try {
            writeImage(image, ios, type, settings, monitor);
        } finally {
            ios.close();
        }
    }

    /**
     * Returns the source itself when it is already TYPE_INT_RGB; otherwise returns a pooled image
     * that the caller must check back in.
     */
    private BufferedImage convertToRGB(BufferedImage source) {
        if (source.getType() == BufferedImage.TYPE_INT_RGB) {
            return source;
        }

        // copy the image to a temporary one with a white background to
        // handle transparent pixels correctly
        final BufferedImage imageOnWhiteBackground = ImageUtilities.checkoutImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB,
                false);
        final Graphics2D g = imageOnWhiteBackground.createGraphics();
        // Src replaces every pixel with opaque white, whatever the checked-out image held before.
        g.setComposite(AlphaComposite.Src);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, source.getWidth(), source.getHeight());
        // SrcOver blends the source over the white, so a fully transparent pixel ends up white and
        // a half-transparent black pixel becomes mid-grey.
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(source, 0, 0, null);
        g.dispose();

        // copy the white-background image to an RGB image
        final BufferedImage result = ImageUtilities.checkoutImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB, false);
        final Graphics2D rgbGraphics = result.createGraphics();
        // Src copies the pixels directly; the alpha is already opaque, so dropping it loses
        // nothing.
        rgbGraphics.setComposite(AlphaComposite.Src);
        rgbGraphics.drawImage(imageOnWhiteBackground, 0, 0, null);
        rgbGraphics.dispose();

        // Only the intermediate ARGB image is returned to the pool; the RGB result stays checked
        // out for the caller.
        ImageUtilities.checkinImage(imageOnWhiteBackground);

        return result;
    }

    /**
     * Encodes with the first ImageIO writer registered for the MIME type image/<type>; every
     * format goes through convertToRGB, so alpha is never written. If no writer exists, next()
     * throws NoSuchElementException.
     */
    public void writeImage(final BufferedImage image, final ImageOutputStream out, String type, final Map settings, final FeedbackMonitor monitor)
            throws IOException {
        if (monitor != null) {
            monitor.setNote(Strings.Get("WritingImage"));
            monitor.setIndeterminate(true);

            if (monitor.isCancelled()) {
                throw new UserCancelledException();
            }
        }

        // if the image is not of type TYPE_INT_RGB, convert it onto a white background
        BufferedImage rgbImage = convertToRGB(image);
        ImageWriter writer = null;

        try {
            final IIOImage iioImage = new IIOImage(rgbImage, null, null);

            // Normalising lets callers pass jpg or JPG; both reach the image/jpeg writer.
            type = type.toLowerCase();

            if (type.equals("jpg")) {
                type = "jpeg";
            }

            writer = (ImageWriter)ImageIO.getImageWritersByMIMEType(new StringBuffer("image/").append(type).toString()).next();

            final ImageWriteParam iwParam = writer.getDefaultWriteParam();

            //set the jpeg quality if necessary
            if (type.equals("jpeg")) {
                // Defaults to 0.80 when settings is null or lacks the key; a value outside 0 to 1
                // makes setCompressionQuality throw, and it is logged with the value and rethrown.
                final float quality = getFloat(settings, KEY_JPEG_QUALITY, 0.80f);

                iwParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

                try {
                    iwParam.setCompressionQuality(quality);
                } catch (final IllegalArgumentException e) {
                    System.err.println(new StringBuffer("quality = ").append(quality).toString());

                    throw e;
                }
            }

            writer.setOutput(out);

            if (monitor != null) {
                writer.addIIOWriteProgressListener(new ToolkitWriterListener(monitor));
            }

            // Null stream metadata lets the writer use its defaults, and iioImage carries no
            // thumbnails or metadata either.
            writer.write(null, iioImage, iwParam);

            if (monitor != null) {
                if (monitor.isCancelled()) {
                    throw new UserCancelledException();
                }

                monitor.finish();
            }
        } finally {
            if (writer != null) {
                writer.dispose();
            }

            if (rgbImage != image) {
                // this means that another image was checked out above.  Let's
                // check it back in.
                ImageUtilities.checkinImage(rgbImage);
            }
        }
    }

    /**
     * A fixed list; reading itself accepts any format that an installed ImageIO reader recognises.
     */
    public String[] getReadableFileTypes() {
        return new String[] { "png", "bmp", "jpg", "jpeg" };
    }

    public String[] getWriteableFileTypes() {
        // BMP is offered only when SystemConfiguration reports Java 1.5 or later; earlier runtimes
        // get PNG and JPEG alone.
        if (SystemConfiguration.getJavaVersion() >= 1.5f) {
            return new String[] { "bmp", "png", "jpg" };
        } else {
            return new String[] { "png", "jpg" };
        }
    }

    /**
     * These ImageIO settings are global to the JVM, so every ImageIO user in the process caches to
     * the FileManager temp directory.
     */
    public ImageIOToolkit() {
        ImageIO.setUseCache(true);
        ImageIO.setCacheDirectory(FileManager.getTempDirectory());
    }
}
