package com.t4l.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A ResourceWriter that has to encode its resource (render and compress an image, for example).
 * While caching is active the encoded bytes are kept after the first outputResource, so comparing
 * the resource and then writing it encodes it only once.
 */
public abstract class EncodedResourceWriter implements ResourceWriter
{
	private boolean cachingActive = false;
	private byte[] cache;

	/** Encodes the resource to the stream. */
	public abstract void encodeResource(OutputStream out) throws IOException;

	public void outputResource(OutputStream out) throws IOException
	{
		if (!cachingActive)
		{
			encodeResource(out);
			return;
		}
		if (cache == null)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			encodeResource(bytes);
			cache = bytes.toByteArray();
		}
		out.write(cache);
	}

	/**
	 * Turning caching off drops any bytes kept.
	 */
	public void setCachingActive(boolean b)
	{
		cachingActive = b;
		if (!b)
			cache = null;
	}

	public boolean isCachingActive()
	{
		return cachingActive;
	}

	public boolean isComparable()
	{
		return true;
	}
}
