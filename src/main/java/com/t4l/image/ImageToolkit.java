package com.t4l.image;

import com.t4l.UserCancelledException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.Paintable;
import com.t4l.awt.ScalablePaintable;
import com.t4l.debug.Debugger;
import com.t4l.io.FileManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The basic services in a toolkit are to parse and create image data from various image formats.
 */
public abstract class ImageToolkit {
        /**
         * Its value is a Number, read with getFloat.
         */
        public static final String KEY_JPEG_QUALITY = "JPEG Quality";
    /**
     * Its value is a Boolean. It is consulted only for gif and png, and defaults to true.
     */
    public static final String KEY_TRANSPARENT_BACKGROUND = "Transparent Background";
    /**
     * A grayscale image.
     */
    public static final int PALETTE_TYPE_GRAYSCALE = 0;
    /**
     * A basic palette.
     */
    public static final int PALETTE_TYPE_BASIC = 1;
    /**
     * A custom palette.
     */
    public static final int PALETTE_TYPE_CUSTOM = 2;
    /**
     * The number of colors to use in a bitmap.
     */
    public static String KEY_NUMBER_OF_COLORS = "number of colors";
    /**
     * The type of palette to use: PALETTE_TYPE_GRAYSCALE, PALETTE_TYPE_BASIC, or
     * PALETTE_TYPE_CUSTOM.
     */
    public static String KEY_PALETTE_TYPE = "palette type";

    /**
     * The width of a TIFF, paired with KEY_TIFF_HEIGHT.
     */
    public static final String KEY_TIFF_WIDTH = "tiff width";

    /**
     * The height of a TIFF, paired with KEY_TIFF_WIDTH.
     */
    public static final String KEY_TIFF_HEIGHT = "tiff height";

    /**
     * The unit for KEY_TIFF_WIDTH and KEY_TIFF_HEIGHT.
     */
    public static final String KEY_TIFF_DIMENSION_UNITS = "tiff dimensions unit";

    /**
     * The unit of the KEY_TIFF_RESOLUTION.
     */
    public static final String KEY_TIFF_RESOLUTION_UNITS = "tiff resolution unit";

    /**
     * The resolution of the TIFF image.  Units are indicated by KEY_TIFF_RESOLUTION_UNITS.
     */
    public static final String KEY_TIFF_RESOLUTION = "tiff resolution";

    /**
     * Creates the image.
     *
     * @param in an input stream to use to construct the image.
     * @param expectedFileType the input type of the image, such as "jpg".  Some readers need to know what kind of
     * data to expect when uncompressing images.  This can be null in cases where the image contains it's own
     * descriptors.
     * @param monitor when not null, should be updated and interrogated for cancellation.
     *
     * @return the image.
     */
    public abstract Image createImage(InputStream in, String expectedFileType, FeedbackMonitor monitor)
    throws IOException;

    /** Returns the file schemas this kit can read. */
    public abstract String[] getReadableFileTypes();

    /** Returns the file schemas this kit can write. */
    public abstract String[] getWriteableFileTypes();

    /**
     * Creates the image from a range of the given byte array.
     *
     * @return the image.
     */
    public Image createImage(
        final byte[] array,
        final int offset,
        final int length,
        final String expectedFileType,
        final FeedbackMonitor monitor
    ) throws IOException {
        InputStream in = null;

        try {
            in = new ByteArrayInputStream(array, offset, length);

            return createImage(in, expectedFileType, monitor);
        } finally {
            in.close();
        }
    }

    /**
     * Creates the image from the given byte array.
     *
     * @return the image.
     */
    public Image createImage(
        final byte[] array,
        final String expectedFileType,
        final FeedbackMonitor monitor
    ) throws IOException {
        return createImage(array, 0, array.length, expectedFileType, monitor);
    }

    /**
     * Creates the image on using the file provided.  The file must be readable.  It is not deleted.
     */
    public Image createImage(final File f, final FeedbackMonitor monitor) throws IOException {
        // The suffix of the file name becomes expectedFileType and is null when the name has no
        // '.'.
        FileInputStream in = null;

        try {
            in = new FileInputStream(f);
            return createImage(in, getSuffix(f.getName()), monitor);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Returns the given name's suffix.  A suffix is a file extension.  For example, "jpg" is a suffix, as is "gif" and "png".
     *
     * @param name a file name in the form of "thing.gif" or the like.
     *
     * @return the suffix, or null if the name has no '.'.
     */
    public String getSuffix(final String name) {
        // Only the text after the last '.' counts. Examples: "a.tar.gz" gives "gz", "name." gives
        // "", ".png" gives "png". A null name throws NullPointerException.
        String suffix = null;

        if (name.indexOf('.') != -1) {
            final int i = name.lastIndexOf('.');
            suffix = name.substring(i + 1);
        }

        return suffix;
    }

    /**
     * Create an image from the file indicated by the filename.  The file must exist and be readable.
     *
     * @see #createImage(File, FeedbackMonitor)
     */
    public Image createImage(final String filename, final FeedbackMonitor monitor) throws IOException {
        return createImage(new File(filename), monitor);
    }

    /**
     * Writes the paintable to the file indicated in one of the formats indicated by writeableTypes.  The data is
     * written in image form according to the specifications in the map.
     *
     * @param paintable the thing to paint.
     * @param file the file to save the paintable in.
     * @param type the type of the file, in the form of "gif" or "jpeg" etc.
     * @param settings a bag of output controls for the paintable and each formatter.
     * @param monitor a FeedbackMonitor to provide updates.
     *
     * @see #writeImage(Paintable, OutputStream, String, Map, FeedbackMonitor)
     * */
    public void writeImage(final Paintable paintable, final File file, final String type,
            final Map settings, final FeedbackMonitor monitor) throws IOException {
        // The file is created or truncated, and the stream is closed even when writing fails.
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            writeImage(paintable, out, type, settings, monitor);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Indicates whether white is used as the background when needed.  This is important when a paintable has
     * transparent paints but must be converted to either a jpg or a bmp, for example.
     * @param type the file type that must be written.  Like "gif", "jpg", "bmp", etc.
     * @param settings the settings to use.
     *
     * @return if true, then a white background is used when calling paint.  If false no background is applied, thus
     * potentially showing any transparent pixels, such as for a png or gif.  See the settings parameter for details.
     */
    protected boolean isUsingWhiteBackgroundForPaintables(final String type, final Map settings) {
        // gif and png keep transparency unless KEY_TRANSPARENT_BACKGROUND is false. Every other
        // type always gets white. The match ignores case.
        if (type.equalsIgnoreCase("gif") || type.equalsIgnoreCase("png")) {
            final boolean useTransparency = getBoolean(settings, KEY_TRANSPARENT_BACKGROUND, true);

            return !useTransparency;
        } else {
            return true;
        }
    }

    /**
     * Returns the int indicated by mapping the key.
     *
     * @param map the map.  It can be null, which implies that nothing has been registered yet.
     * @param key the key for which to retrieve the value from the map.
     * @param defaultValue the value to return if the map or the value do not exist.
     *
     * @return the int value indicated by mapping the key in the map.
     */
    protected static int getInteger(final Map map, final String key, final int defaultValue) {
        if (map == null) {
            return defaultValue;
        }

        // The value must be a Number. Any other type throws ClassCastException.
        final Number number = (Number)map.get(key);

        if (number == null) {
            return defaultValue;
        }

        return number.intValue();
    }

    /**
     * Returns the boolean indicated by mapping the key.
     *
     * @param map the map.  It can be null, which implies that nothing has been registered yet.
     * @param key the key for which to retrieve the value from the map.
     * @param defaultValue the value to return if the map or the value do not exist.
     *
     * @return the boolean value indicated by mapping the key in the map.
     */
    protected static boolean getBoolean(final Map map, final String key, final boolean defaultValue) {
        if (map == null) {
            return defaultValue;
        }

        // The value must be a Boolean. Any other type throws ClassCastException.
        final Boolean b = (Boolean)map.get(key);

        if (b == null) {
            return defaultValue;
        }

        return b.booleanValue();
    }

    /**
     * Returns the float indicated by mapping the key.
     *
     * @param map the map.  It can be null, which implies that nothing has been registered yet.
     * @param key the key for which to retrieve the value from the map.
     * @param defaultValue the value to return if the map or the value do not exist.
     *
     * @return the float value indicated by mapping the key in the map.
     */
    protected static float getFloat(final Map map, final String key, final float defaultValue) {
        if (map == null) {
            return defaultValue;
        }

        final Number number = (Number)map.get(key);

        if (number == null) {
            return defaultValue;
        }

        return number.floatValue();
    }

    /**
     * Returns the String indicated by mapping the key.
     *
     * @param map the map.  It can be null, which implies that nothing has been registered yet.
     * @param key the key for which to retrieve the value from the map.
     * @param defaultValue the value to return if the map or the value do not exist.
     *
     * @return the String value indicated by mapping the key in the map.
     */
    protected static String getString(final Map map, final String key, final String defaultValue) {
        if (map == null) {
            return defaultValue;
        }

        // The value must be a String. Any other type throws ClassCastException.
        final String value = (String)map.get(key);

        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    /**
     * Writes the image indicated by <paintable> to the output stream identifed by <out> using the format identified by
     * <type>.  The paintable is rendered at its own width and height.
     *
     * @param paintable the thing to paint.
     * @param out the output stream to write to.
     * @param type the type of the file, in the form of "gif" or "jpeg" etc.
     * @param settings a bag of output controls for the paintable and each formatter.
     * @param monitor a FeedbackMonitor to provide updates.
     */
    public void writeImage(
        final Paintable paintable,
        final OutputStream out,
        final String type,
        final Map settings,
        final FeedbackMonitor monitor
    ) throws IOException {
        // Renders at the paintable's own size, with one of three paths. A white background gives
        // an opaque paint. A transparent target gives a paint with background and fill switched
        // off. A BufferedImagePaintable's image is written as-is.
        if (monitor != null) {
            monitor.setNote(Strings.Get("RenderingImage"));
            monitor.setIndeterminate(true);

            if (monitor.isCancelled()) {
                throw new UserCancelledException();
            }
        }

        final boolean useWhiteBackground = isUsingWhiteBackgroundForPaintables(type, settings);

        BufferedImage image;
        BufferedImage tempImage = null;

        if (useWhiteBackground) {
            // paint the paintable on a white background first.
            tempImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(), BufferedImage.TYPE_INT_ARGB, false);
            image = tempImage;

            final Graphics2D g = image.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());

            paintable.paint(g, true);

            g.dispose();
        } else if (!(paintable instanceof BufferedImagePaintable)) {
            // Painted with background and fill disabled, so that only the content ends up in the
            // transparent image.
            tempImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(), BufferedImage.TYPE_INT_ARGB, true);

            Paintable base = paintable;

            // Background and fill flags live on the innermost painted object, so all
            // ScalablePaintable wrappers are unwrapped first.
            while (base instanceof ScalablePaintable) {
                base = ((ScalablePaintable)base).getPaintable();
            }

            // turn off background and fill while painting, restored afterwards
            BackgroundFillable bkgnd = null;

            if (base instanceof BackgroundFillable) {
                bkgnd = (BackgroundFillable)base;
            }

            boolean wasBackgroundActive = false;

            // The previous state is kept so that it can be put back after painting.
            if (bkgnd != null) {
                wasBackgroundActive = bkgnd.isBackgroundFillActive();
                bkgnd.setBackgroundFillActive(false);
            }

            HasOptionalFill fillable = null;

            if (base instanceof HasOptionalFill) {
                fillable = (HasOptionalFill)base;
            }

            boolean wasFillActive = false;

            if (fillable != null) {
                wasFillActive = fillable.isFillActive();
                fillable.setFillActive(false);
            }

            final Graphics2D g = tempImage.createGraphics();
            paintable.paint(g, true);
            g.dispose();

            image = tempImage;

            // State is restored only when it was on before, so a fill that was already off stays
            // off.
            if (wasBackgroundActive) {
                bkgnd.setBackgroundFillActive(true);
            }

            if (wasFillActive) {
                fillable.setFillActive(true);
            }
        } else {
            // No buffer is checked out on this path, so tempImage stays null.
            image = ((BufferedImagePaintable)paintable).image;
        }

        if ((monitor != null) && monitor.isCancelled()) {
            throw new UserCancelledException();
        }

        try {
            writeImage(image, out, type, settings, monitor);
        } finally {
            // Runs whether or not the write succeeds, returning the rendering buffer to the pool.
            ImageUtilities.checkinImage(tempImage);
        }
    }

    /**
     * Write the provided image to the stream in the format indicated by the type.
     */
    public abstract void writeImage(final BufferedImage image, final OutputStream out, final String type, final Map settings, final FeedbackMonitor monitor) throws IOException;

    /**
     * Creates an image by first copying the stream to a temporary file and then reading that file.
     *
     * @param in The stream to read data from
     * @param expectedFileType The image format, used as the temporary file's suffix.
     * @param monitor A progress monitor used to obtain feedback from the user.
     *
     * @return the image.
     */
    protected Image createImageUsingFile(final InputStream in, final String expectedFileType, final FeedbackMonitor monitor)
    throws IOException {
        // Copies the whole stream to a temp file and then reads that file. The stream is read to
        // its end but not closed here.
        if (Debugger.isDebugging()) {
            System.err.println("ImageToolkit.createImageUsingFile() is being used.  This is not recommended.");
        }

        String suffix = expectedFileType;

        if (suffix == null) {
            // Without an expected type, the temp file gets the suffix "img".
            suffix = "img";
        }

        final File tempFile = FileManager.createTempFile(-1, null, "image", suffix, true);
        tempFile.createNewFile();

        FileOutputStream out = null;

        try {
            if (monitor != null) {
                monitor.setIndeterminate(true);
                monitor.setNote(Strings.Get("ReadingData"));
            }

            out = new FileOutputStream(tempFile);

            // read returns -1 at end of stream. Each chunk writes only count bytes, since the last
            // one may be partial.
            byte[] buffer = new byte[2048];
            int count = in.read(buffer);

            while (count != -1) {
                out.write(buffer, 0, count);
                count = in.read(buffer);
            }

            // Closed before reading so that every byte is on disk. Setting out to null stops the
            // finally block from closing it twice.
            out.close();
            out = null;

            // The temp file is not deleted here.
            return createImage(tempFile, monitor);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
