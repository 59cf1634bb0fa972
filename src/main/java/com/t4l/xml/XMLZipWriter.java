package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Saves a document: the XML of an XMLSerializable as the archive entry
 * <code>main.xml</code>, followed by the resources (pictures, sounds...) it hands to the
 * ResourceManager while it writes itself (see ZipResourceManager).
 * <p>
 * The file starts with the one-line header <code>XMLZIP</code> (see
 * <code>XMLZipReader.HEADER</code>) followed by the zip archive, so that documents are not
 * taken for the older zipped format. Zip tools still read the archive.
 * <p>
 * The document is first written to a temporary file beside the destination, which then
 * replaces it; when the document's file is locked by this program, the new contents are
 * written through the lock's channel, so the lock is kept.
 */
public class XMLZipWriter {
	/** The name of the XML entry. */
	public static final String MAIN_ENTRY = "main.xml";

	/** The file written (set by the constructor). */
	public File file;

	final XMLSerializable document;
	final boolean compareResources;
	final FileLock lock;
	FeedbackMonitor monitor;

	public XMLZipWriter(File file, XMLSerializable document) {
		this(file, document, true, null);
	}

	/**
	 * @param compareResources store identical resources only once (compares them while
	 *            saving).
	 * @param lock the lock this program holds on <code>file</code>, or null.
	 */
	public XMLZipWriter(File file, XMLSerializable document, boolean compareResources, FileLock lock) {
		this.file = file;
		this.document = document;
		this.compareResources = compareResources;
		this.lock = lock;
	}

	/** The monitor that shows the progress of run (may be null). */
	public void setFeedbackMonitor(FeedbackMonitor monitor) {
		this.monitor = monitor;
	}

	private static String text(String key, String fallback) {
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	/**
	 * Writes the document.
	 *
	 * @throws UserCancelledException when the monitor is cancelled; the old file is then
	 *             left as it was.
	 */
	public void run() throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		File temp = File.createTempFile("save", ".tmp", dir);
		boolean done = false;
		try {
			if (monitor != null) {
				monitor.setIndeterminate(true);
				monitor.setNote(text("XMLZipWriter.SaveProgressXMLNote", "Writing the document..."));
			}
			ZipResourceManager rm = new ZipResourceManager(monitor, compareResources);
			// no resource may take the XML's name
			rm.getUniqueResourceName(MAIN_ENTRY);
			OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(temp));
			try {
				fileOut.write(XMLZipReader.HEADER_BYTES);
				ZipOutputStream zip = new ZipOutputStream(fileOut);
				zip.putNextEntry(new ZipEntry(MAIN_ENTRY));
				PrintStream ps = new PrintStream(new NonClosingOutputStream(zip), false, "UTF-8");
				document.outputXML(ps, "", rm);
				ps.flush();
				if (ps.checkError())
					throw new IOException("An error occurred while writing the document's XML.");
				zip.closeEntry();
				if (monitor != null && monitor.isCancelled())
					throw new UserCancelledException();
				rm.flush(zip);
				zip.finish();
				zip.flush();
			} finally {
				fileOut.close();
			}
			if (monitor != null && monitor.isCancelled())
				throw new UserCancelledException();
			replace(temp);
			done = true;
		} finally {
			if (!done || temp.exists())
				temp.delete();
		}
	}

	/** Puts the written file in place of the destination. */
	private void replace(File temp) throws IOException {
		if (lock != null && lock.isValid() && !lock.isShared()) {
			FileChannel channel = lock.channel();
			InputStream in = new FileInputStream(temp);
			try {
				channel.truncate(0);
				channel.position(0);
				byte[] b = new byte[64 * 1024];
				int k;
				while ((k = in.read(b)) != -1)
					channel.write(ByteBuffer.wrap(b, 0, k));
				channel.force(true);
				return;
			} catch (NonWritableChannelException e) {
				// a read-only channel: replace the file instead
			} finally {
				in.close();
			}
		}
		if (file.exists() && !file.delete())
			throw new IOException("Unable to replace \"" + file.getAbsolutePath() + "\".");
		if (!temp.renameTo(file)) {
			// another file system: copy instead
			InputStream in = new FileInputStream(temp);
			OutputStream out;
			try {
				out = new FileOutputStream(file);
			} catch (IOException e) {
				in.close();
				throw e;
			}
			try {
				byte[] b = new byte[64 * 1024];
				int k;
				while ((k = in.read(b)) != -1)
					out.write(b, 0, k);
			} finally {
				in.close();
				out.close();
			}
		}
	}

	/** Keeps the XML writer from closing the archive. */
	static class NonClosingOutputStream extends OutputStream {
		final OutputStream out;

		NonClosingOutputStream(OutputStream out) {
			this.out = out;
		}

		public void write(int b) throws IOException {
			out.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		public void flush() throws IOException {
			out.flush();
		}

		public void close() throws IOException {
			out.flush();
		}
	}
}
