package com.t4l.awt;

import com.t4l.io.FileManager;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Moves paths out of memory into temporary files and back.
 */
public class PathUtils {
	static final int MAGIC = 0x50415448; // "PATH"

	/**
	 * Writes the path to a file.
	 * 
	 * @param previous
	 *            what an earlier call returned for the same path, or null. A
	 *            file given here is written over.
	 * @return the file the path was written to; pass it to uncachePath to
	 *         read the path back.
	 */
	public static Object cachePath(Object previous, GeneralPath path)
			throws IOException {
		File file;
		if (previous instanceof File) {
			file = (File) previous;
		} else {
			file = FileManager.createTempFile(-1, null, "path", "pth", true);
			if (file == null)
				throw new IOException("No temporary file could be created.");
		}
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(file)));
		try {
			out.writeInt(MAGIC);
			out.writeInt(path.getWindingRule());
			PathIterator i = path.getPathIterator(null);
			float[] c = new float[6];
			while (!i.isDone()) {
				int type = i.currentSegment(c);
				out.writeByte(type);
				int n = SerializableShape.pointCount(type) * 2;
				for (int a = 0; a < n; a++) {
					out.writeFloat(c[a]);
				}
				i.next();
			}
			out.writeByte(-1);
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * Reads a path written by cachePath.
	 */
	public static GeneralPath uncachePath(Object cached) throws IOException {
		if (cached instanceof GeneralPath)
			return (GeneralPath) cached;
		if (!(cached instanceof File))
			throw new IOException("Not a cached path: " + cached);
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				new FileInputStream((File) cached)));
		try {
			if (in.readInt() != MAGIC)
				throw new IOException("Not a cached path: " + cached);
			GeneralPath path = new GeneralPath(in.readInt());
			float[] c = new float[6];
			int type = in.readByte();
			while (type != -1) {
				int n = SerializableShape.pointCount(type) * 2;
				for (int a = 0; a < n; a++) {
					c[a] = in.readFloat();
				}
				switch (type) {
				case PathIterator.SEG_MOVETO:
					path.moveTo(c[0], c[1]);
					break;
				case PathIterator.SEG_LINETO:
					path.lineTo(c[0], c[1]);
					break;
				case PathIterator.SEG_QUADTO:
					path.quadTo(c[0], c[1], c[2], c[3]);
					break;
				case PathIterator.SEG_CUBICTO:
					path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
					break;
				case PathIterator.SEG_CLOSE:
					path.closePath();
					break;
				default:
					throw new IOException("Unknown segment type " + type);
				}
				type = in.readByte();
			}
			return path;
		} finally {
			in.close();
		}
	}
}
