package com.t4l.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists URLs of the entries under a path, from either a directory or a jar on the classpath.
 */
public class ClasspathUtils {
	/**
	 * Lists the resources under the specified path.
	 * <p>
	 * For example if you have a jar file with the following content:
	 * <p>
	 * <code><pre> com/mycompany/myapp/icons/triangle.png
	 * com/mycompany/myapp/icons/triangle.gif
	 * com/mycompany/myapp/icons/square.png
	 * com/mycompany/myapp/icons/bullet.gif
	 * </pre></code>
	 * <p>
	 * You can get a URL of all four icons with this call:
	 * 
	 * <pre>
	 * URL[] urls = ClasspathUtils.listResources(&quot;com/mycompany/myapp/icons&quot;);
	 * </pre>
	 * 
	 * @param path
	 *            the path containing the resources to obtain URLs from
	 * @return an array of URLs containing all the matches for that path
	 * @throws IOException
	 */
	public static URL[] listResources(String path) throws IOException {
		LinkedHashSet result = new LinkedHashSet();

		// try to find the given resources in the classpath
		// can't use the class resource here because we want to get URLs for
		// the whole content of the directory

		Class c = classCache;
		// The cache is not synchronized. Concurrent callers may both look the class up, and both
		// store the same Class.
		if (c == null) {
			try {
				c = Class.forName("com.t4l.util.ClasspathUtils");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			classCache = c;
		}
		ClassLoader cl = c.getClassLoader();
		URL resource = cl.getResource(path);

		// If the path is not found, the jar or directory holding this class is listed instead.
		if (resource == null) {
			resource = new URL(getJarPath());
		}

		String filename = resource.toString();

		// Any ".jar" or ".zip" in the URL string selects jar listing.
		if ((filename.indexOf(".jar") != -1 || filename.indexOf(".zip") != -1)) {
			listJar(result, resource, path);
		} else {
			listFile(result, resource);
		}

		// KNOWN ISSUE: the result here contains only one layer of
		// resources, if any subdirectories are support those have to
		// be expanded

		return (URL[]) result.toArray(new URL[result.size()]);
	}

	/** All escapes are decoded; "+" is kept as a literal character. */
	private static String unescape(String path) {
		try {
			return URLDecoder.decode(path.replaceAll("\\+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return path.replaceAll("%20", " ");
		}
	}

	private static void listFile(LinkedHashSet result, URL resource) throws MalformedURLException {
		// the resource path contains escaped characters which need to be
		// cleaned before creating a File object
		String filename = resource.getFile();
		File file = new File(unescape(filename));
		if (file.exists() && file.isDirectory()) {
			// Only direct children are added. A missing path or a non-directory adds nothing.
			File[] children = file.listFiles();
			for (int i = 0; i < children.length; i++) {
				result.add(children[i].toURL());
			}
		}
	}

	// for jar file and zip file
	private static void listJar(LinkedHashSet result, URL resource, String path) throws IOException {
		String filename = resource.getFile();
		// keep only the archive path, without the "file:" scheme and the "!" entry part
		if (filename.startsWith("file:")) {
			filename = filename.substring(5);
		}
		if (filename.indexOf("!") != -1) {
			filename = filename.substring(0, filename.indexOf("!"));
		}
		// the resource path contains escaped characters which need to be
		// cleaned before opening the jar file; the URLs below keep the escaped filename
		String jarPath = unescape(filename);

		String prefix = (path.length() == 0 || path.endsWith("/")) ? path : path + "/";
		JarFile jar = new JarFile(jarPath);
		try {
			Enumeration e = jar.entries();
			while (e.hasMoreElements()) {
				JarEntry entry = (JarEntry) e.nextElement();
				String entryPath = entry.getName();
				// Only direct children of the folder are matched; the folder itself,
				// nested entries and siblings such as "icons2/…" are skipped.
				int slash = entryPath.indexOf('/', prefix.length());
				if (entryPath.startsWith(prefix) && entryPath.length() > prefix.length()
						&& (slash == -1 || slash == entryPath.length() - 1)) {
					if (!entryPath.startsWith("/")) {
						entryPath = "/" + entryPath;
					}
					// Produces "jar:file:/<escaped jar path>!/<entry>", reusing the still-escaped
					// filename.
					String urlPath = "jar:file:";
					if (!filename.startsWith("/")) {
						urlPath += "/";
					}
					urlPath += filename + "!" + entryPath;
					URL url = new URL(urlPath);
					result.add(url);
				}
			}
		} finally {
			jar.close();
		}
	}

	private static String getJarPath() {
		ClasspathUtils mp = new ClasspathUtils();
		Class c = classCache;
		if (c == null) {
			try {
				c = Class.forName("com.t4l.util.ClasspathUtils");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			classCache = c;
		}
		Class cls = c;
		String cn = cls.getName();
		String rn = cn.replace('.', '/') + ".class";
		String path = mp.getClass().getClassLoader().getResource(rn).getPath();
		// For a class inside a jar this cuts at "!", leaving "file:/…/app.jar".
		int ix = path.indexOf("!");
		if (ix >= 0) {
			return path.substring(0, ix);
		}
		return "file:" + path;
	}

	static Class classCache;
}
