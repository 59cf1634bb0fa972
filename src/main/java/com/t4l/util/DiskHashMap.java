package com.t4l.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A hash map that keeps its values in memory only up to a limit: when the values take more
 * than <code>memoryLimit</code> bytes (roughly counted), values are written to a file until
 * <code>chunkSize</code> bytes are free again, and read back from it when asked for. Keys
 * always stay in memory. Values must be String arrays, Strings or serializable objects.
 * <p>
 * Only <code>get</code>, <code>put</code>, <code>remove</code> and <code>clear</code> see
 * through to the values on disk.
 */
public class DiskHashMap extends HashMap {
	private static final long serialVersionUID = 1L;

	/** Where a value that was moved to the file is. */
	static class Stored {
		final long offset;
		final int length;

		Stored(long offset, int length) {
			this.offset = offset;
			this.length = length;
		}
	}

	final long memoryLimit;
	final long chunkSize;
	File file;
	final boolean temporary;
	transient RandomAccessFile data;
	long memoryUsed = 0;

	/** A map whose values go to a temporary file. */
	public DiskHashMap(long memoryLimit, long chunkSize) {
		this(null, memoryLimit, chunkSize);
	}

	/** A map whose values go to <code>file</code> (which is emptied). */
	public DiskHashMap(File file, long memoryLimit, long chunkSize) {
		this.file = file;
		this.temporary = file == null;
		this.memoryLimit = memoryLimit;
		this.chunkSize = Math.max(1, Math.min(chunkSize, memoryLimit));
	}

	private RandomAccessFile getData() throws IOException {
		if (data == null) {
			if (file == null) {
				file = File.createTempFile("diskhashmap", ".data");
			}
			if (temporary)
				file.deleteOnExit();
			data = new RandomAccessFile(file, "rw");
			data.setLength(0);
		}
		return data;
	}

	static long sizeOf(Object value) {
		if (value instanceof String[]) {
			String[] s = (String[]) value;
			long n = 16 + 4L * s.length;
			for (int a = 0; a < s.length; a++)
				n += 40 + (s[a] == null ? 0 : 2L * s[a].length());
			return n;
		}
		if (value instanceof String)
			return 40 + 2L * ((String) value).length();
		return 64;
	}

	public synchronized Object get(Object key) {
		Object v = super.get(key);
		if (v instanceof Stored) {
			try {
				return read((Stored) v);
			} catch (IOException e) {
				throw new RuntimeException("DiskHashMap: unable to read a value: " + e.getMessage());
			}
		}
		return v;
	}

	private Object load(Object v) {
		if (!(v instanceof Stored))
			return v;
		try {
			return read((Stored) v);
		} catch (IOException e) {
			throw new RuntimeException("DiskHashMap: unable to read a value: " + e.getMessage());
		}
	}

	public synchronized Object put(Object key, Object value) {
		Object old = super.put(key, value);
		if (old != null && !(old instanceof Stored))
			memoryUsed -= sizeOf(old);
		memoryUsed += sizeOf(value);
		if (memoryUsed > memoryLimit)
			spill();
		return load(old);
	}

	public synchronized Object remove(Object key) {
		Object old = super.remove(key);
		if (old != null && !(old instanceof Stored))
			memoryUsed -= sizeOf(old);
		return load(old);
	}

	public synchronized void clear() {
		super.clear();
		memoryUsed = 0;
		try {
			if (data != null)
				data.setLength(0);
		} catch (IOException e) {
			// the old data is just left unused
		}
	}

	/** Writes values to the file until <code>chunkSize</code> bytes below the limit. */
	private void spill() {
		long target = memoryLimit - chunkSize;
		try {
			RandomAccessFile raf = getData();
			Iterator i = super.entrySet().iterator();
			while (memoryUsed > target && i.hasNext()) {
				Map.Entry e = (Map.Entry) i.next();
				Object v = e.getValue();
				if (v instanceof Stored)
					continue;
				byte[] b = encode(v);
				long offset = raf.length();
				raf.seek(offset);
				raf.write(b);
				e.setValue(new Stored(offset, b.length));
				memoryUsed -= sizeOf(v);
			}
		} catch (IOException e) {
			// the values stay in memory
			System.err.println("DiskHashMap: unable to write to \"" + file + "\": " + e);
		}
	}

	private static byte[] encode(Object v) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (v instanceof String[]) {
			String[] s = (String[]) v;
			out.writeByte(1);
			out.writeInt(s.length);
			for (int a = 0; a < s.length; a++) {
				out.writeBoolean(s[a] != null);
				if (s[a] != null)
					out.writeUTF(s[a]);
			}
		} else if (v instanceof String) {
			out.writeByte(2);
			out.writeInt(((String) v).length());
			out.writeChars((String) v);
		} else {
			out.writeByte(3);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(v);
			oos.flush();
		}
		out.flush();
		return bytes.toByteArray();
	}

	private Object read(Stored s) throws IOException {
		RandomAccessFile raf = getData();
		byte[] b = new byte[s.length];
		raf.seek(s.offset);
		raf.readFully(b);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		int kind = in.readByte();
		if (kind == 1) {
			String[] array = new String[in.readInt()];
			for (int a = 0; a < array.length; a++)
				array[a] = in.readBoolean() ? in.readUTF() : null;
			return array;
		}
		if (kind == 2) {
			char[] c = new char[in.readInt()];
			for (int a = 0; a < c.length; a++)
				c[a] = in.readChar();
			return new String(c);
		}
		try {
			return new ObjectInputStream(in).readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e.getMessage());
		}
	}
}
