package com.t4l.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Hashtable;

/**
 * An input stream that keeps a copy of what it reads from a URI on disk, so the same URI can be
 * read again later from the copy (hasInputCache) without the network. The copy is kept only when
 * the stream is closed normally (the rest of the data is read first); abort throws it away. A
 * stream made with a null source reads the copy.
 */
public class CachedInputStream extends FilterInputStream
{
	/** URI to the completed cache file. */
	static final Hashtable cache = new Hashtable();

	final URI uri;
	File partial;
	OutputStream copy;
	boolean finished = false;

	public CachedInputStream(URI uri, InputStream source) throws IOException
	{
		super(open(uri, source));
		this.uri = uri;
		if (source != null)
		{
			partial = FileManager.createTempFile(-1, null, "urlcache", "tmp", true);
			if (partial == null)
				partial = File.createTempFile("urlcache", ".tmp");
			copy = new FileOutputStream(partial);
		}
	}

	public CachedInputStream(URI uri, Object source) throws IOException
	{
		this(uri, (InputStream) source);
	}

	static InputStream open(URI uri, InputStream source) throws IOException
	{
		if (source != null)
			return source;
		File f = (File) cache.get(uri);
		if (f == null || !f.exists())
			throw new IOException("No cached copy of " + uri);
		return new FileInputStream(f);
	}

	/** Whether a complete copy of the URI has been kept. */
	public static boolean hasInputCache(URI uri)
	{
		if (uri == null)
			return false;
		File f = (File) cache.get(uri);
		if (f != null && !f.exists())
		{
			cache.remove(uri);
			return false;
		}
		return f != null;
	}

	public int read() throws IOException
	{
		int b = super.read();
		if (b != -1 && copy != null)
			copy.write(b);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = super.read(b, off, len);
		if (n > 0 && copy != null)
			copy.write(b, off, n);
		return n;
	}

	public long skip(long n) throws IOException
	{
		// skipped bytes still have to reach the copy
		long total = 0;
		byte[] buf = new byte[4096];
		while (total < n)
		{
			int r = read(buf, 0, (int) Math.min(buf.length, n - total));
			if (r == -1)
				break;
			total += r;
		}
		return total;
	}

	public boolean markSupported()
	{
		return false;
	}

	/**
	 * Reads what is left, closes the source and keeps the copy for the URI.
	 */
	public void close() throws IOException
	{
		if (finished)
			return;
		finished = true;
		boolean complete = false;
		try
		{
			if (copy != null)
			{
				byte[] buf = new byte[8192];
				while (read(buf, 0, buf.length) != -1)
				{
				}
			}
			complete = true;
		}
		finally
		{
			super.close();
			if (copy != null)
			{
				copy.close();
				copy = null;
				if (complete)
					cache.put(uri, partial);
				else
					partial.delete();
			}
		}
	}

	/**
	 * Closes the source and throws the partial copy away.
	 */
	public void abort() throws IOException
	{
		if (finished)
			return;
		finished = true;
		try
		{
			super.close();
		}
		finally
		{
			if (copy != null)
			{
				copy.close();
				copy = null;
				partial.delete();
			}
		}
	}
}
