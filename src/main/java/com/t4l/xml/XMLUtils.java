/*
 * Turns values into XML text and back: encode picks a tag by testing the value's type in a fixed
 * order, and decode dispatches on the lower-cased tag name. Pictures leave the text: encode hands
 * them to a ResourceManager, and decode looks their names up in a map of resources to files or
 * URLs and reads them with ImageIO. Text goes through escape on the way out and unescape on the
 * way in. Lists of numbers are comma- or space-separated strings split by parseDoubles and
 * parseLongArray. Decoding failures are caught, reported and turned into null.
 */
package com.t4l.xml;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes values as XML and reads them back. Each value is one tag whose name gives its
 * type:
 * <ul>
 * <li><code>&lt;string&gt;</code>, <code>&lt;integer&gt;</code>, <code>&lt;long&gt;</code>,
 * <code>&lt;float&gt;</code>, <code>&lt;real&gt;</code> (a double), <code>&lt;number&gt;</code>
 * (a node ID), <code>&lt;true/&gt;</code>, <code>&lt;false/&gt;</code>,
 * <code>&lt;date&gt;</code> (milliseconds);</li>
 * <li><code>&lt;color&gt;</code> r,g,b,a; <code>&lt;point&gt;</code> x,y;
 * <code>&lt;dimension&gt;</code> w,h; <code>&lt;rectangle&gt;</code> x,y,w,h (and
 * <code>&lt;rect&gt;</code> for integer rectangles); <code>&lt;transform&gt;</code> the six
 * matrix values; <code>&lt;font&gt;</code> name,style,size; <code>&lt;path&gt;</code> a shape
 * as winding rule and segments; <code>&lt;basicstroke&gt;</code>;
 * <code>&lt;gradientpaint&gt;</code>;</li>
 * <li><code>&lt;file&gt;</code>, <code>&lt;url&gt;</code>;</li>
 * <li><code>&lt;image&gt;</code> and <code>&lt;texturepaint&gt;</code>, whose pictures are
 * resources stored beside the XML;</li>
 * <li><code>&lt;array&gt;</code> (a <code>&lt;class&gt;</code> tag, then the elements),
 * <code>&lt;vector&gt;</code>, <code>&lt;dict&gt;</code> (key and value tags), and
 * <code>&lt;longs&gt;</code>, <code>&lt;ints&gt;</code>, <code>&lt;floats&gt;</code>,
 * <code>&lt;doubles&gt;</code> for arrays of numbers;</li>
 * <li><code>&lt;serialized&gt;</code>: any other serializable object, in URL-safe base 64 (read back
 * only for Java's classes and the program's own).</li>
 * </ul>
 * Text is escaped so that the program's XMLParser reads it back unchanged: markup
 * characters, '=', '/', '?', quotes, leading spaces, control and non-ASCII characters are
 * written as character references.
 */
public class XMLUtils {

	// ------------------------------------------------------------------ text

	/** Escapes text for the inside of a tag (see the class comment). */
	public static String escape(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length() + 16);
		// leading stays true until the first non-white character, so every space, tab or line
		// break before it is written as a reference, and so is a white character at the very end.
		// Example: "  a " becomes "&#32;&#32;a&#32;".
		boolean leading = true;
		for (int a = 0; a < s.length(); a++) {
			char c = s.charAt(a);
			boolean white = c == ' ' || c == '\t' || c == '\n' || c == '\r';
			// The four markup characters get named entities. '=', '/', '?', backslash, the single
			// quote, any code below 32 or above 126, and the edge white space get numeric
			// references instead. Example: "a/b" becomes "a&#47;b", and "é" (code 233) becomes
			// "&#233;".
			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else if (c == '"')
				sb.append("&quot;");
			else if (c == '=' || c == '/' || c == '?' || c == '\\' || c == '\'' || c < 32 || c > 126
				|| (leading && white) || (white && a == s.length() - 1))
				sb.append("&#").append((int) c).append(';');
			else
				sb.append(c);
			// leading is cleared only by a non-white character; white space between words is then
			// written as it is.
			if (!white)
				leading = false;
		}
		return sb.toString();
	}

	/** Reverses escape: replaces character references. */
	public static String unescape(String s) {
		// Without an ampersand there is nothing to replace, and the same string, or null, is
		// returned.
		if (s == null || s.indexOf('&') == -1)
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		int a = 0;
		while (a < s.length()) {
			char c = s.charAt(a);
			int end = c == '&' ? s.indexOf(';', a) : -1;
			// An ampersand with no semicolon after it, or with the semicolon more than 10
			// characters away, is kept as plain text. Example: "&#65;x" gives "Ax", and "&#x41;"
			// also gives "A".
			if (end == -1 || end - a > 10) {
				sb.append(c);
				a++;
				continue;
			}
			String entity = s.substring(a + 1, end);
			if (entity.equals("lt"))
				sb.append('<');
			else if (entity.equals("gt"))
				sb.append('>');
			else if (entity.equals("amp"))
				sb.append('&');
			else if (entity.equals("quot"))
				sb.append('"');
			else if (entity.equals("apos"))
				sb.append('\'');
			else if (entity.startsWith("#x") || entity.startsWith("#X")) {
				try {
					// The parsed number is cast to char, keeping only its low 16 bits.
					sb.append((char) Integer.parseInt(entity.substring(2), 16));
				} catch (NumberFormatException e) {
					sb.append(s.substring(a, end + 1));
				}
			} else if (entity.startsWith("#")) {
				try {
					sb.append((char) Integer.parseInt(entity.substring(1)));
				} catch (NumberFormatException e) {
					sb.append(s.substring(a, end + 1));
				}
			} else {
				// Unknown entity names are copied through with their ampersand and semicolon, as
				// are references whose number does not parse.
				sb.append(s.substring(a, end + 1));
			}
			// Resumes after the semicolon whether or not the reference was recognised.
			a = end + 1;
		}
		return sb.toString();
	}

	/** "1 2 3" (commas are accepted too); an empty or null text gives an empty array. */
	public static long[] parseLongArray(String s) {
		if (s == null)
			return new long[0];
		// Spaces, commas, tabs and line feeds all separate numbers, and runs of them count as one,
		// so "1, 2" gives {1, 2}; an empty text gives an empty array. A token that is not a number
		// throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(s, " ,\t\n");
		long[] l = new long[st.countTokens()];
		for (int a = 0; a < l.length; a++)
			l[a] = Long.parseLong(st.nextToken());
		return l;
	}

	/** The numbers separated by spaces, as parseLongArray reads them. */
	public static String toString(long[] array) {
		StringBuffer sb = new StringBuffer();
		// A null array gives an empty string, which parseLongArray reads back as an empty array.
		for (int a = 0; array != null && a < array.length; a++) {
			if (a > 0)
				sb.append(' ');
			sb.append(array[a]);
		}
		return sb.toString();
	}

	private static double[] parseDoubles(String s) {
		if (s == null)
			return new double[0];
		StringTokenizer st = new StringTokenizer(s, " ,\t\n");
		double[] d = new double[st.countTokens()];
		for (int a = 0; a < d.length; a++)
			d[a] = Double.parseDouble(st.nextToken());
		return d;
	}

	/**
	 * Joins with commas and no spaces; parseDoubles accepts this as well as the space-separated
	 * form.
	 */
	private static String join(double[] d) {
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < d.length; a++) {
			if (a > 0)
				sb.append(',');
			sb.append(d[a]);
		}
		return sb.toString();
	}

	/**
	 * The text is placed as it is; callers escape it first wherever it can hold markup.
	 */
	private static String tag(String name, String text) {
		return "<" + name + ">" + text + "</" + name + ">";
	}

	// ------------------------------------------------------------------ encoding

	/**
	 * Returns the XML of <code>value</code>. Pictures are handed to <code>rm</code> as
	 * resources, and the XML names them.
	 */
	public static String encode(Object value, ResourceManager rm) {
		return encode(value, rm, "");
	}

	/**
	 * offset is the indentation of the tag being written: elements of arrays, lists and maps go on
	 * their own lines one tab deeper, so nested containers indent step by step.
	 */
	static String encode(Object value, ResourceManager rm, String offset) {
		// Null is written as an empty null tag, which decode turns back into null.
		if (value == null)
			return "<null></null>";
		if (value instanceof String)
			return tag("string", escape((String) value));
		if (value instanceof StringBuffer)
			return tag("string", escape(value.toString()));
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? "<true/>" : "<false/>";
		// Short and Byte are written as integer and so come back as Integer.
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			return tag("integer", value.toString());
		if (value instanceof Long)
			return tag("long", value.toString());
		if (value instanceof Float)
			return tag("float", value.toString());
		if (value instanceof Double)
			return tag("real", value.toString());
		// A char is written as its numeric code, so 'A' becomes <char>65</char>.
		if (value instanceof Character)
			return tag("char", Integer.toString(((Character) value).charValue()));
		if (value instanceof Date)
			return tag("date", Long.toString(((Date) value).getTime()));
		if (value instanceof Color) {
			Color c = (Color) value;
			// Only plain Color and ColorUIResource get the color tag; other Color subclasses fall
			// through to the later tests.
			if (c.getClass() == Color.class || c instanceof javax.swing.plaf.ColorUIResource)
				return tag("color", c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha());
		}
		if (value instanceof File)
			return tag("file", escape(((File) value).getPath()));
		if (value instanceof URL)
			return tag("url", escape(value.toString()));
		if (value instanceof Point2D) {
			Point2D p = (Point2D) value;
			// A java.awt.Point is written as pointi, so that decode rebuilds an integer Point;
			// other Point2D values come back as Point2D.Double.
			return tag(value instanceof Point ? "pointi" : "point", p.getX() + "," + p.getY());
		}
		if (value instanceof Dimension2D) {
			Dimension2D d = (Dimension2D) value;
			// Only Dimension and Dimension2D classes from java packages are written here; decode
			// rounds both sizes to whole numbers in a Dimension.
			if (value instanceof Dimension || d.getClass().getName().startsWith("java."))
				return tag("dimension", d.getWidth() + "," + d.getHeight());
		}
		// Tested before Rectangle2D, since every Rectangle is one; the rect tag keeps the integer
		// type on reading.
		if (value instanceof Rectangle) {
			Rectangle r = (Rectangle) value;
			return tag("rect", r.x + "," + r.y + "," + r.width + "," + r.height);
		}
		if (value instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) value;
			return tag("rectangle", r.getX() + "," + r.getY() + "," + r.getWidth() + "," + r.getHeight());
		}
		// The exact class tests keep subclasses out of these plain tags; such subclasses fall
		// through to the later tests.
		if (value instanceof AffineTransform && value.getClass() == AffineTransform.class) {
			double[] m = new double[6];
			((AffineTransform) value).getMatrix(m);
			return tag("transform", join(m));
		}
		if (value instanceof Font && value.getClass() == Font.class) {
			Font f = (Font) value;
			return tag("font", escape(f.getName()) + "," + f.getStyle() + "," + f.getSize2D());
		}
		if (value instanceof BasicStroke && value.getClass() == BasicStroke.class)
			return tag("basicstroke", encodeStroke((BasicStroke) value));
		if (value instanceof GradientPaint && value.getClass() == GradientPaint.class) {
			GradientPaint g = (GradientPaint) value;
			Color c1 = g.getColor1();
			Color c2 = g.getColor2();
			// Thirteen numbers: point 1, color 1 as r,g,b,a, point 2, color 2, then 1 when cyclic
			// and 0 otherwise; decode reads them back by position.
			return tag("gradientpaint", g.getPoint1().getX() + "," + g.getPoint1().getY() + "," + c1.getRed() + ","
				+ c1.getGreen() + "," + c1.getBlue() + "," + c1.getAlpha() + "," + g.getPoint2().getX() + ","
				+ g.getPoint2().getY() + "," + c2.getRed() + "," + c2.getGreen() + "," + c2.getBlue() + ","
				+ c2.getAlpha() + "," + (g.isCyclic() ? 1 : 0));
		}
		// Texture paints and images are written only when a ResourceManager is given; with rm null
		// these branches are skipped. A CachingTexturePaint passes its own name and file, so its
		// picture is taken from that file when it exists.
		if (value instanceof CachingTexturePaint && rm != null) {
			CachingTexturePaint p = (CachingTexturePaint) value;
			String name = addImageResource(p.getName(), p.getFile(), p.getImage(), rm);
			Rectangle2D r = p.getAnchorRect();
			return tag("texturepaint", escape(name) + "," + r.getX() + "," + r.getY() + "," + r.getWidth() + ","
				+ r.getHeight());
		}
		if (value instanceof TexturePaint && rm != null) {
			TexturePaint p = (TexturePaint) value;
			String name = addImageResource("pattern.png", null, p.getImage(), rm);
			Rectangle2D r = p.getAnchorRect();
			return tag("texturepaint", escape(name) + "," + r.getX() + "," + r.getY() + "," + r.getWidth() + ","
				+ r.getHeight());
		}
		// The image is stored as a resource asked for as image.png, and the tag holds only the
		// name the ResourceManager gives back.
		if (value instanceof RenderedImage && rm != null) {
			String name = addImageResource("image.png", null, (RenderedImage) value, rm);
			return tag("image", escape(name));
		}
		// Number arrays become one tag of space-separated numbers, which decode splits again; the
		// element type comes back from the tag name.
		if (value instanceof long[])
			return tag("longs", toString((long[]) value));
		if (value instanceof int[]) {
			int[] i = (int[]) value;
			StringBuffer sb = new StringBuffer();
			for (int a = 0; a < i.length; a++)
				sb.append(a == 0 ? "" : " ").append(i[a]);
			return tag("ints", sb.toString());
		}
		if (value instanceof float[]) {
			float[] f = (float[]) value;
			StringBuffer sb = new StringBuffer();
			for (int a = 0; a < f.length; a++)
				sb.append(a == 0 ? "" : " ").append(f[a]);
			return tag("floats", sb.toString());
		}
		if (value instanceof double[]) {
			double[] d = (double[]) value;
			StringBuffer sb = new StringBuffer();
			for (int a = 0; a < d.length; a++)
				sb.append(a == 0 ? "" : " ").append(d[a]);
			return tag("doubles", sb.toString());
		}
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			StringBuffer sb = new StringBuffer("<array>\n");
			// The component class name is written first, so that decode can make an array of the
			// same type; each element is encoded one tab deeper.
			sb.append(offset).append("\t").append(tag("class", escape(value.getClass().getComponentType().getName())));
			for (int a = 0; a < array.length; a++)
				sb.append("\n").append(offset).append("\t").append(encode(array[a], rm, offset + "\t"));
			sb.append("\n").append(offset).append("</array>");
			return sb.toString();
		}
		// A Vector or any java.util list becomes a vector tag, which decode always reads back as a
		// Vector, whatever kind of list was written.
		if (value instanceof Vector || (value instanceof List && value.getClass().getName().startsWith("java.util."))) {
			List list = (List) value;
			StringBuffer sb = new StringBuffer("<vector>");
			for (int a = 0; a < list.size(); a++)
				sb.append("\n").append(offset).append("\t").append(encode(list.get(a), rm, offset + "\t"));
			sb.append("\n").append(offset).append("</vector>");
			return sb.toString();
		}
		// Only java.util maps take this form. Each key is written as its String.valueOf text, so
		// decode returns a Hashtable with String keys.
		if (value instanceof Map && value.getClass().getName().startsWith("java.util.")) {
			Map map = (Map) value;
			StringBuffer sb = new StringBuffer("<dict>");
			Iterator i = map.keySet().iterator();
			while (i.hasNext()) {
				Object key = i.next();
				sb.append("\n").append(offset).append("\t").append(tag("key", escape(String.valueOf(key))));
				sb.append("\n").append(offset).append("\t").append(encode(map.get(key), rm, offset + "\t"));
			}
			sb.append("\n").append(offset).append("</dict>");
			return sb.toString();
		}
		// Tested after the containers, so any remaining Shape is flattened to path segments and
		// comes back as a GeneralPath.
		if (value instanceof Shape)
			return tag("path", encodePath((Shape) value));
		// Any other serializable value goes through Java serialization and URL-safe base 64
		// without padding; a failure is reported once and falls to the text form below.
		if (value instanceof Serializable) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				out.close();
				return tag("serialized", Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray()));
			} catch (Exception e) {
				ErrorManager.printOnce("XMLUtils: unable to serialize a " + value.getClass().getName() + ": " + e);
			}
		}
		// The last resort keeps only toString(), which decode returns as a String.
		ErrorManager.printOnce("XMLUtils: a " + value.getClass().getName() + " is stored as its text.");
		return tag("string", escape(value.toString()));
	}

	private static String encodeStroke(BasicStroke s) {
		StringBuffer sb = new StringBuffer();
		// Five numbers (width, cap, join, miter limit, dash phase), then the dash lengths if any;
		// decode takes every number past the fifth as the dash array.
		sb.append(s.getLineWidth()).append(',').append(s.getEndCap()).append(',').append(s.getLineJoin()).append(',')
			.append(s.getMiterLimit()).append(',').append(s.getDashPhase());
		float[] dash = s.getDashArray();
		for (int a = 0; dash != null && a < dash.length; a++)
			sb.append(',').append(dash[a]);
		return sb.toString();
	}

	private static String encodePath(Shape shape) {
		StringBuffer sb = new StringBuffer();
		PathIterator i = shape.getPathIterator(null);
		// The first token is e for even-odd or n for non-zero, then each segment gives a letter
		// and its coordinates. Example: moveTo(0,0), lineTo(4,0), lineTo(0,3), closePath on a new
		// GeneralPath gives "n m 0.0 0.0 l 4.0 0.0 l 0.0 3.0 z".
		sb.append(i.getWindingRule() == PathIterator.WIND_EVEN_ODD ? "e" : "n");
		double[] c = new double[6];
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			switch (k) {
				case PathIterator.SEG_MOVETO:
					sb.append(" m ").append(c[0]).append(' ').append(c[1]);
					break;
				case PathIterator.SEG_LINETO:
					sb.append(" l ").append(c[0]).append(' ').append(c[1]);
					break;
				case PathIterator.SEG_QUADTO:
					sb.append(" q ").append(c[0]).append(' ').append(c[1]).append(' ').append(c[2]).append(' ')
						.append(c[3]);
					break;
				case PathIterator.SEG_CUBICTO:
					sb.append(" c ").append(c[0]).append(' ').append(c[1]).append(' ').append(c[2]).append(' ')
						.append(c[3]).append(' ').append(c[4]).append(' ').append(c[5]);
					break;
				case PathIterator.SEG_CLOSE:
					sb.append(" z");
					break;
			}
			i.next();
		}
		return sb.toString();
	}

	/** Adds a picture resource, from its file when there is one, and returns its name. */
	private static String addImageResource(String name, final File file, final RenderedImage image,
		ResourceManager rm) {
		// Without a name the resource is called image.png.
		if (name == null || name.length() == 0)
			name = "image.png";
		// An existing file is stored as it is under the given name, keeping its own format; only a
		// picture without a file is encoded as PNG.
		if (file != null && file.exists())
			return rm.addUniqueResource(name, new FileResourceWriter(file));
		// A name that does not end in .png gets .png added to match the PNG bytes written, so
		// pattern.jpg becomes pattern.jpg.png.
		if (name.indexOf('.') == -1 || !name.toLowerCase().endsWith(".png"))
			name = name + ".png";
		// The name addUniqueResource returns, not the one asked for, is what the tag records.
		return rm.addUniqueResource(name, new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				ImageIO.write(image, "png", out);
			}

			public boolean isComparable() {
				return true;
			}
		});
	}

	// ------------------------------------------------------------------ decoding

	/**
	 * Reads a value written by encode. <code>resources</code> maps resource names to their
	 * data (files or URLs). Returns null for an unknown or broken value.
	 */
	public static Object decode(XMLTag tag, Map resources) {
		if (tag == null)
			return null;
		String type = tag.getName();
		if (type == null)
			return null;
		// Tag names are trimmed and lower-cased, so <String> and <STRING> read the same.
		type = type.trim().toLowerCase();
		String text = tag.getValue();
		// raw is the trimmed text used by every type but string, which keeps its text untrimmed.
		String raw = text == null ? "" : text.trim();
		try {
			if (type.equals("string"))
				return text == null ? "" : unescape(text);
			// The names with a trailing slash match the self-closing <true/> and <false/> that
			// encode writes.
			if (type.equals("true/") || type.equals("true"))
				return Boolean.TRUE;
			if (type.equals("false/") || type.equals("false"))
				return Boolean.FALSE;
			if (type.equals("null"))
				return null;
			if (type.equals("integer") || type.equals("int"))
				return new Integer(Integer.parseInt(raw));
			if (type.equals("long"))
				return new Long(Long.parseLong(raw));
			if (type.equals("float"))
				return new Float(Float.parseFloat(raw));
			if (type.equals("real") || type.equals("double"))
				return new Double(Double.parseDouble(raw));
			if (type.equals("number")) {
				// A number holds a Long unless its text has a point or an exponent. Example: "42"
				// gives Long 42, and "4.2" gives Double 4.2.
				if (raw.indexOf('.') == -1 && raw.indexOf('e') == -1 && raw.indexOf('E') == -1)
					return new Long(Long.parseLong(raw));
				return new Double(Double.parseDouble(raw));
			}
			if (type.equals("char"))
				return new Character((char) Integer.parseInt(raw));
			if (type.equals("date"))
				return new Date(Long.parseLong(raw));
			if (type.equals("color")) {
				double[] d = parseDoubles(raw);
				// Alpha defaults to 255 when only three numbers are given.
				return new Color((int) d[0], (int) d[1], (int) d[2], d.length > 3 ? (int) d[3] : 255);
			}
			if (type.equals("file"))
				return new File(unescape(raw));
			if (type.equals("url"))
				return new URL(unescape(raw));
			if (type.equals("point")) {
				double[] d = parseDoubles(raw);
				return new Point2D.Double(d[0], d[1]);
			}
			if (type.equals("pointi")) {
				double[] d = parseDoubles(raw);
				return new Point((int) d[0], (int) d[1]);
			}
			if (type.equals("dimension")) {
				double[] d = parseDoubles(raw);
				// Sizes are rounded, so <dimension>2.6,3.4</dimension> gives 3 by 3.
				return new Dimension((int) Math.round(d[0]), (int) Math.round(d[1]));
			}
			if (type.equals("rect")) {
				double[] d = parseDoubles(raw);
				// Fractions are cut toward zero here, unlike dimension, which rounds.
				return new Rectangle((int) d[0], (int) d[1], (int) d[2], (int) d[3]);
			}
			if (type.equals("rectangle")) {
				double[] d = parseDoubles(raw);
				return new Rectangle2D.Double(d[0], d[1], d[2], d[3]);
			}
			if (type.equals("transform"))
				return new AffineTransform(parseDoubles(raw));
			if (type.equals("font")) {
				// The font name may itself hold commas, so the style and size are found from the
				// last two commas. Example: "Serif,1,12.5" gives name Serif, style 1, size 12.5.
				int i = raw.lastIndexOf(',');
				int j = raw.lastIndexOf(',', i - 1);
				String name = unescape(raw.substring(0, j));
				int style = Integer.parseInt(raw.substring(j + 1, i));
				float size = Float.parseFloat(raw.substring(i + 1));
				// Made at size 12 and then derived at the exact float size, which the int
				// constructor cannot take.
				return new Font(name, style, 12).deriveFont(size);
			}
			if (type.equals("basicstroke")) {
				double[] d = parseDoubles(raw);
				float[] dash = null;
				if (d.length > 5) {
					dash = new float[d.length - 5];
					for (int a = 0; a < dash.length; a++)
						dash[a] = (float) d[a + 5];
				}
				// The miter limit is raised to at least 1, since BasicStroke rejects smaller
				// values.
				return new BasicStroke((float) d[0], (int) d[1], (int) d[2], (float) Math.max(1, d[3]), dash, (float) d[4]);
			}
			if (type.equals("gradientpaint")) {
				double[] d = parseDoubles(raw);
				// Reads the thirteen numbers in encode's order; a non-zero last number makes the
				// paint cyclic.
				return new GradientPaint((float) d[0], (float) d[1], new Color((int) d[2], (int) d[3], (int) d[4],
					(int) d[5]), (float) d[6], (float) d[7], new Color((int) d[8], (int) d[9], (int) d[10], (int) d[11]),
					d[12] != 0);
			}
			if (type.equals("path"))
				return decodePath(raw);
			if (type.equals("image")) {
				Object res = getResource(unescape(raw), resources);
				return readImage(res);
			}
			if (type.equals("texturepaint")) {
				// the resource name, then the four numbers of the anchor rectangle
				int cut = raw.length();
				for (int a = 0; a < 4; a++)
					cut = raw.lastIndexOf(',', cut - 1);
				String resName = unescape(raw.substring(0, cut));
				double[] d = parseDoubles(raw.substring(cut + 1));
				Rectangle2D anchor = new Rectangle2D.Double(d[0], d[1], d[2], d[3]);
				Object res = getResource(resName, resources);
				// A resource that maps to a file gives a paint on that file; other resources are
				// read into an image, and one that cannot be read gives null.
				File f = toFile(res);
				if (f != null)
					return new CachingTexturePaint(f, anchor);
				BufferedImage bi = readImage(res);
				if (bi == null)
					return null;
				return new CachingTexturePaint(bi, anchor);
			}
			if (type.equals("longs"))
				return parseLongArray(raw);
			if (type.equals("ints")) {
				long[] l = parseLongArray(raw);
				int[] i = new int[l.length];
				// Each long is cast to int, keeping its low 32 bits.
				for (int a = 0; a < l.length; a++)
					i[a] = (int) l[a];
				return i;
			}
			if (type.equals("floats")) {
				double[] d = parseDoubles(raw);
				float[] f = new float[d.length];
				for (int a = 0; a < d.length; a++)
					f[a] = (float) d[a];
				return f;
			}
			if (type.equals("doubles"))
				return parseDoubles(raw);
			if (type.equals("array")) {
				int start = 0;
				Class component = Object.class;
				// The class tag is optional; without it, or when the class cannot be found, the
				// elements go into an Object[].
				if (tag.getTagCount() > 0 && "class".equalsIgnoreCase(tag.getTag(0).getName())) {
					start = 1;
					try {
						component = Class.forName(unescape(tag.getTag(0).getValue().trim()));
					} catch (ClassNotFoundException e) {
						component = Object.class;
					}
				}
				Object[] array = (Object[]) java.lang.reflect.Array.newInstance(component, tag.getTagCount() - start);
				for (int a = start; a < tag.getTagCount(); a++) {
					Object o = decode(tag.getTag(a), resources);
					// Elements that do not fit the component type are left null, so one of them
					// does not fail the whole array.
					if (o == null || component.isInstance(o))
						array[a - start] = o;
				}
				return array;
			}
			if (type.equals("vector")) {
				Vector v = new Vector();
				for (int a = 0; a < tag.getTagCount(); a++)
					v.add(decode(tag.getTag(a), resources));
				return v;
			}
			if (type.equals("dict")) {
				Hashtable h = new Hashtable();
				// Tags are read as key and value pairs, and a trailing unpaired tag is ignored.
				// Pairs with no key text or a null value are skipped, since Hashtable takes no
				// nulls.
				for (int a = 0; a + 1 < tag.getTagCount(); a += 2) {
					XMLTag k = tag.getTag(a);
					Object v = decode(tag.getTag(a + 1), resources);
					if (k.getValue() != null && v != null)
						h.put(unescape(k.getValue()), v);
				}
				return h;
			}
			if (type.equals("serialized")) {
				byte[] b = Base64.getUrlDecoder().decode(raw);
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b)) {
					protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Strips the leading brackets and L of array names, so that arrays are
						// checked by their element class; names outside java., javax. and com.t4l.
						// are refused before loading. Primitive arrays leave a one-letter name and
						// pass.
						String name = desc.getName().replaceFirst("^\\[+L?", "");
						if (name.length() > 1 && !name.startsWith("java.") && !name.startsWith("javax.") && !name.startsWith("com.t4l."))
							throw new InvalidClassException(desc.getName(), "not a class of Java or of the program");
						try {
							// Tried first through this class's loader, with the stream's default
							// lookup as the fallback.
							return Class.forName(desc.getName(), false, XMLUtils.class.getClassLoader());
						} catch (ClassNotFoundException e) {
							return super.resolveClass(desc);
						}
					}
				};
				try {
					return in.readObject();
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			// Every parse or read failure of this tag ends here, so callers get null rather than
			// an exception.
			System.err.println("XMLUtils: unable to read a <" + type + "> value: " + e);
			return null;
		}
		// Unknown tag names also give null.
		return null;
	}

	/**
	 * Reads a value from its type and the text inside its tag, as kept in an XMLShell.
	 */
	public static Object decode(String type, String text, Map resources) {
		if (type == null)
			return null;
		// The text is wrapped in its tag and parsed again; the value is read from the first tag
		// the parser returns.
		String xml = "<" + type + ">" + (text == null ? "" : text) + "</" + type + ">";
		try {
			XMLTag main = new XMLParser(xml).getTags();
			if (main.getTagCount() == 0)
				return null;
			return decode(main.getTag(0), resources);
		} catch (IOException e) {
			ErrorManager.println(e);
			return null;
		}
	}

	private static GeneralPath decodePath(String s) {
		StringTokenizer st = new StringTokenizer(s, " ,\t\n");
		GeneralPath p = new GeneralPath();
		if (!st.hasMoreTokens())
			return p;
		String rule = st.nextToken();
		// Any rule other than e selects non-zero, matching encode's n.
		p.setWindingRule(rule.equals("e") ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO);
		while (st.hasMoreTokens()) {
			String k = st.nextToken();
			// Unknown tokens are skipped; a segment letter without enough numbers makes nextToken
			// throw, which decode catches.
			if (k.equals("m"))
				p.moveTo(f(st), f(st));
			else if (k.equals("l"))
				p.lineTo(f(st), f(st));
			else if (k.equals("q"))
				p.quadTo(f(st), f(st), f(st), f(st));
			else if (k.equals("c"))
				p.curveTo(f(st), f(st), f(st), f(st), f(st), f(st));
			else if (k.equals("z"))
				p.closePath();
		}
		return p;
	}

	private static float f(StringTokenizer st) {
		return Float.parseFloat(st.nextToken());
	}

	private static Object getResource(String name, Map resources) {
		if (resources == null || name == null)
			return null;
		Object o = resources.get(name);
		// Falls back to the upper-case name when the exact name is missing.
		if (o == null)
			o = resources.get(name.toUpperCase());
		return o;
	}

	private static File toFile(Object res) {
		if (res instanceof File)
			return (File) res;
		if (res instanceof String)
			return new File((String) res);
		// Only file URLs become files; the raw path is the fallback when the URL does not convert
		// to a URI.
		if (res instanceof URL && "file".equalsIgnoreCase(((URL) res).getProtocol())) {
			try {
				return new File(((URL) res).toURI());
			} catch (Exception e) {
				return new File(((URL) res).getPath());
			}
		}
		return null;
	}

	private static BufferedImage readImage(Object res) throws IOException {
		File f = toFile(res);
		// ImageIO.read returns null for data it cannot decode, which becomes a null value.
		if (f != null)
			return ImageIO.read(f);
		if (res instanceof URL) {
			InputStream in = ((URL) res).openStream();
			try {
				return ImageIO.read(in);
			} finally {
				in.close();
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ printing

	/** Prints a tag and everything in it, indented, for error reports. */
	public static void println(PrintStream out, XMLTag tag, String offset) {
		if (tag == null) {
			out.println(offset + "null");
			return;
		}
		String name = tag.getName();
		String value = tag.getValue();
		// A tag without children goes on one line, and a name ending in a slash prints as a
		// self-closing tag with no text.
		if (tag.getTagCount() == 0) {
			if (name != null && name.endsWith("/"))
				out.println(offset + "<" + name + ">");
			else
				out.println(offset + "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">");
			return;
		}
		// Children print one tab deeper, between the opening line with any text and the closing
		// tag.
		out.println(offset + "<" + name + ">" + (value == null ? "" : value));
		for (int a = 0; a < tag.getTagCount(); a++)
			println(out, tag.getTag(a), offset + "\t");
		out.println(offset + "</" + name + ">");
	}

}
