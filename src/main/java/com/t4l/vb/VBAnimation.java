package com.t4l.vb;

import com.t4l.UserCancelledException;
import com.t4l.swing.FeedbackPanel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * An animation in the older document format (a ".vbd" file, a zip archive). The frames are
 * the pictures the archive holds, in the order of their names (numbers in names are
 * compared as numbers, so "frame2" comes before "frame10"). convertToVisualAnimation()
 * makes a movie of the present format with one page per frame.
 */
public class VBAnimation {

	/** The frames and the names of their entries. */
	final Vector frames = new Vector();
	final Vector names = new Vector();
	final Vector jpegs = new Vector();

	public VBAnimation(InputStream in, FeedbackPanel pm) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		Vector entries = new Vector();
		ZipEntry e;
		if(pm != null) pm.setIndeterminate(true);
		while((e = zip.getNextEntry()) != null) {
			if(pm != null && pm.isCancelled()) throw new UserCancelledException();
			if(e.isDirectory()) continue;
			String name = e.getName();
			String lower = name.toLowerCase();
			if(!(lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".bmp"))) continue;
			byte[] data = readEntry(zip);
			entries.add(new Object[] { name, data });
		}
		Collections.sort(entries, new Comparator() {
			public int compare(Object o1, Object o2) {
				return compareNames((String)((Object[])o1)[0], (String)((Object[])o2)[0]);
			}
		});
		if(pm != null) {
			pm.setIndeterminate(false);
			pm.setMaximum(Math.max(1, entries.size()));
		}
		for(int a = 0; a < entries.size(); a++) {
			if(pm != null && pm.isCancelled()) throw new UserCancelledException();
			Object[] entry = (Object[])entries.get(a);
			BufferedImage bi = ImageIO.read(new ByteArrayInputStream((byte[])entry[1]));
			if(bi == null) continue;
			String name = (String)entry[0];
			String lower = name.toLowerCase();
			frames.add(bi);
			names.add(name.substring(name.lastIndexOf('/') + 1));
			jpegs.add(Boolean.valueOf(lower.endsWith(".jpg") || lower.endsWith(".jpeg")));
			if(pm != null) pm.setProgress(a);
		}
		if(frames.size() == 0) throw new IOException("The document holds no frames.");
	}

	private static byte[] readEntry(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int k;
		while((k = in.read(b)) != -1) out.write(b, 0, k);
		return out.toByteArray();
	}

	/** Compares names so that runs of digits compare as numbers. */
	static int compareNames(String s1, String s2) {
		int i = 0, j = 0;
		while(i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i), c2 = s2.charAt(j);
			if(Character.isDigit(c1) && Character.isDigit(c2)) {
				int i2 = i, j2 = j;
				while(i2 < s1.length() && Character.isDigit(s1.charAt(i2))) i2++;
				while(j2 < s2.length() && Character.isDigit(s2.charAt(j2))) j2++;
				long n1 = Long.parseLong(s1.substring(i, Math.min(i2, i + 18)));
				long n2 = Long.parseLong(s2.substring(j, Math.min(j2, j + 18)));
				if(n1 != n2) return n1 < n2 ? -1 : 1;
				i = i2;
				j = j2;
			} else {
				int k = Character.toLowerCase(c1) - Character.toLowerCase(c2);
				if(k != 0) return k;
				i++;
				j++;
			}
		}
		return (s1.length() - i) - (s2.length() - j);
	}

	/** Makes a movie with one page for each frame, all pages of the size of the first frame. */
	public VisualTreeAnimation convertToVisualAnimation() {
		VisualTreeAnimation animation = new VisualTreeAnimation(0);
		BufferedImage first = (BufferedImage)frames.get(0);
		for(int a = 0; a < frames.size(); a++) {
			BufferedImage bi = (BufferedImage)frames.get(a);
			VisualCanvas vc = new VisualCanvas(Color.white, first.getWidth(), first.getHeight());
			VisualImage vi = new VisualImage(bi, ((Boolean)jpegs.get(a)).booleanValue());
			vi.setName((String)names.get(a));
			vc.add(vi, true);
			vc.setName(String.valueOf(a + 1));
			vc.cache();
			animation.addCanvas(vc);
		}
		return animation;
	}
}
