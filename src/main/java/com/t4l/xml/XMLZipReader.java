package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.FileManager;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Opens a document written by XMLZipWriter (or a plain zip archive holding
 * <code>main.xml</code>): <code>read</code> extracts every resource to a temporary file,
 * listed in <code>resourceMap</code> by its entry name, and parses the XML, whose root is
 * then returned by <code>getMainTag</code>.
 * <p>
 * Entries named in the skip list (previews, for example) are not extracted; a name in the
 * list matches an entry of that name, with or without its suffix. Resolved resources are
 * listed as File objects, unresolved ones as file URLs of the same temporary files.
 */
public class XMLZipReader {
	/** The line a document file starts with, before its zip archive. */
	public static final String HEADER = "XMLZIP 1.0\n";
	static final byte[] HEADER_BYTES = ascii(HEADER);

	/** The resources of the document: entry name to File (or URL). */
	public Hashtable resourceMap = new Hashtable();

	final Object source;
	final long length;
	final File tempDirectory;
	final String[] skip;
	final boolean resolveFiles;
	final boolean deleteOnExit;
	final FeedbackMonitor monitor;
	XMLTag mainTag;

	private static byte[] ascii(String s) {
		try {
			return s.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/**
	 * Reads a document file.
	 *
	 * @param monitor shows the progress; may be null.
	 * @param skip entries not to extract; may be null.
	 * @param resolveFiles list resources as Files (true) or as URLs.
	 * @param tempDirectory where resources are extracted; null for the program's temporary
	 *            folder.
	 */
	public XMLZipReader(File file, FeedbackMonitor monitor, String[] skip, boolean resolveFiles, File tempDirectory) {
		this(file, file.length(), tempDirectory, skip, resolveFiles, true, monitor);
	}

	/**
	 * Reads a document file.
	 *
	 * @param deleteOnExit delete the extracted resources when the program ends.
	 */
	public XMLZipReader(File file, File tempDirectory, boolean deleteOnExit, String[] skip, boolean resolveFiles,
		FeedbackMonitor monitor) {
		this(file, file.length(), tempDirectory, skip, resolveFiles, deleteOnExit, monitor);
	}

	/**
	 * Reads a document from a URL.
	 *
	 * @param length the length of the data, or -1 when unknown.
	 */
	public XMLZipReader(URL url, int length, File tempDirectory, String[] skip, FeedbackMonitor monitor) {
		this(url, length, tempDirectory, skip, true, true, monitor);
	}

	public XMLZipReader(AuthenticatingURL url, int length, File tempDirectory, String[] skip, FeedbackMonitor monitor) {
		this(url, length, tempDirectory, skip, true, true, monitor);
	}

	/**
	 * Reads a document from a stream, which is read to its end but not closed.
	 */
	public XMLZipReader(InputStream in, long length, File tempDirectory, String[] skip, FeedbackMonitor monitor) {
		this(in, length, tempDirectory, skip, true, true, monitor);
	}

	private XMLZipReader(Object source, long length, File tempDirectory, String[] skip, boolean resolveFiles,
		boolean deleteOnExit, FeedbackMonitor monitor) {
		this.source = source;
		this.length = length;
		this.tempDirectory = tempDirectory;
		this.skip = skip == null ? new String[0] : skip;
		this.resolveFiles = resolveFiles;
		this.deleteOnExit = deleteOnExit;
		this.monitor = monitor;
	}

	/** The root of the parsed XML (its "document" tag holds the document), or null before read. */
	public XMLTag getMainTag() {
		return mainTag;
	}

	/**
	 * Reads the document.
	 *
	 * @return the CRC-32 of the XML, which identifies the version of the document.
	 * @throws IOException when the data is not such a document.
	 * @throws UserCancelledException when the monitor is cancelled.
	 */
	public long read() throws IOException {
		InputStream in;
		AuthenticatingURL aurl = null;
		boolean close = true;
		if (source instanceof File) {
			in = new FileInputStream((File) source);
		} else if (source instanceof URL) {
			in = ((URL) source).openStream();
		} else if (source instanceof AuthenticatingURL) {
			aurl = (AuthenticatingURL) source;
			in = aurl.openStream();
		} else {
			in = (InputStream) source;
			close = false;
		}
		try {
			return read(in);
		} finally {
			if (close)
				in.close();
			if (aurl != null)
				aurl.close();
		}
	}

	/** Counts the bytes read, for the progress. */
	class CountingInputStream extends FilterInputStream {
		long count = 0;
		long lastReport = 0;

		CountingInputStream(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			int k = super.read();
			if (k != -1)
				advance(1);
			return k;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int k = super.read(b, off, len);
			if (k > 0)
				advance(k);
			return k;
		}

		void advance(long k) {
			count += k;
			if (monitor != null && length > 0 && count - lastReport > 64 * 1024) {
				lastReport = count;
				monitor.setProgress((int) Math.min(Integer.MAX_VALUE, count * 1000 / length));
			}
		}
	}

	private long read(InputStream rawIn) throws IOException {
		if (monitor != null) {
			if (length > 0) {
				monitor.setIndeterminate(false);
				monitor.setMaximum(1000);
				monitor.setProgress(0);
			} else {
				monitor.setIndeterminate(true);
			}
		}
		CountingInputStream counter = new CountingInputStream(rawIn);
		InputStream in = new BufferedInputStream(counter);
		skipHeader(in);
		ZipInputStream zip = new ZipInputStream(in);
		byte[] xml = null;
		String xmlName = null;
		CRC32 crc = new CRC32();
		ZipEntry entry;
		int entries = 0;
		while ((entry = zip.getNextEntry()) != null) {
			entries++;
			if (monitor != null && monitor.isCancelled())
				throw new UserCancelledException();
			String name = entry.getName();
			if (entry.isDirectory())
				continue;
			boolean isMain = name.equalsIgnoreCase(XMLZipWriter.MAIN_ENTRY);
			if ((isMain && (xml == null || !xmlName.equalsIgnoreCase(XMLZipWriter.MAIN_ENTRY)))
				|| (xml == null && name.toLowerCase().endsWith(".xml") && name.indexOf('/') == -1)) {
				if (xml != null && !isSkipped(xmlName)) {
					File f = extract(new ByteArrayInputStream(xml), xmlName);
					if (resolveFiles)
						resourceMap.put(xmlName, f);
					else
						resourceMap.put(xmlName, f.toURI().toURL());
				}
				xml = readAll(zip);
				xmlName = name;
				crc.reset();
				crc.update(xml);
				// parsed at once, so the tree is there when a later entry turns out damaged
				XMLParser parser = new XMLParser(new ByteArrayInputStream(xml)) {
					protected InputStreamReader getInputStreamReader(InputStream is) {
						try {
							return new InputStreamReader(is, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							return new InputStreamReader(is);
						}
					}
				};
				mainTag = parser.getTags();
				continue;
			}
			if (isSkipped(name))
				continue;
			File f = extract(zip, name);
			if (resolveFiles)
				resourceMap.put(name, f);
			else
				resourceMap.put(name, f.toURI().toURL());
		}
		if (entries == 0)
			throw new IOException("This is not a zipped document.");
		if (xml == null)
			throw new IOException("The document has no XML.");
		if (monitor != null && monitor.isCancelled())
			throw new UserCancelledException();
		return crc.getValue();
	}

	/**
	 * Skips anything in front of the archive: the writer's header line, or other data before
	 * the first zip entry (at most 64 KB are searched).
	 */
	static void skipHeader(InputStream in) throws IOException {
		int limit = 64 * 1024;
		in.mark(limit + 4);
		byte[] b = new byte[limit + 4];
		int n = 0;
		int k;
		while (n < b.length && (k = in.read(b, n, b.length - n)) != -1)
			n += k;
		in.reset();
		for (int a = 0; a + 3 < n; a++) {
			if (b[a] == 'P' && b[a + 1] == 'K' && b[a + 2] == 3 && b[a + 3] == 4) {
				long skipped = 0;
				while (skipped < a) {
					long s = in.skip(a - skipped);
					if (s <= 0)
						break;
					skipped += s;
				}
				return;
			}
		}
		// no entry found: ZipInputStream will find nothing either
	}

	boolean isSkipped(String name) {
		String base = name;
		int i = base.lastIndexOf('.');
		if (i > 0)
			base = base.substring(0, i);
		for (int a = 0; a < skip.length; a++) {
			if (skip[a] == null)
				continue;
			if (skip[a].equalsIgnoreCase(name) || skip[a].equalsIgnoreCase(base))
				return true;
		}
		return false;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[16 * 1024];
		int k;
		while ((k = in.read(b)) != -1)
			out.write(b, 0, k);
		return out.toByteArray();
	}

	private File extract(InputStream in, String name) throws IOException {
		File dir = tempDirectory;
		if (dir == null)
			dir = FileManager.getTempDirectory();
		if (dir == null || !dir.isDirectory())
			dir = new File(System.getProperty("java.io.tmpdir"));
		String simple = name.substring(name.lastIndexOf('/') + 1);
		String prefix = simple;
		String suffix = null;
		int i = simple.lastIndexOf('.');
		if (i > 0) {
			prefix = simple.substring(0, i);
			suffix = simple.substring(i);
		}
		prefix = prefix.replaceAll("[^A-Za-z0-9_-]", "_");
		while (prefix.length() < 3)
			prefix = prefix + "_";
		if (prefix.length() > 40)
			prefix = prefix.substring(0, 40);
		File f = File.createTempFile(prefix, suffix, dir);
		if (deleteOnExit)
			f.deleteOnExit();
		OutputStream out = new FileOutputStream(f);
		try {
			byte[] b = new byte[16 * 1024];
			int k;
			while ((k = in.read(b)) != -1) {
				out.write(b, 0, k);
				if (monitor != null && monitor.isCancelled())
					throw new UserCancelledException();
			}
		} finally {
			out.close();
		}
		return f;
	}
}
