package com.t4l.xml;

import static org.junit.Assert.*;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.io.FileManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * A document with several frames, an image, a text box, a shape and an audio entry is
 * written as File > Save writes it (XMLZipWriter of an XMLDocumentWrapper) and read as File >
 * Open reads it (XMLZipReader, then the "movie" document's VisualTreeAnimation), and is equal.
 */
public class DocumentRoundTripTest {

	@Test
	public void aDocumentWithEveryKindOfObjectSavesAndOpensAgainEqual() throws Exception {
		File dir = Files.createTempDirectory("roundtrip").toFile();
		// the program's cache of pictures, as Frames.main sets it up, in a folder of this test
		System.setProperty("java.io.tmpdir", dir.getPath());
		FileManager.initialize("Frames");
		File wav = new File(dir, "sound.wav");
		byte[] pcm = new byte[32000];
		new java.util.Random(1).nextBytes(pcm);
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, wav);

		VisualTreeAnimation doc = new VisualTreeAnimation(2);
		VisualCanvasGroup frames = (VisualCanvasGroup) doc.getChildAt(0);
		VisualCanvas[] c = new VisualCanvas[3];
		for (int i = 0; i < 3; i++) {
			c[i] = new VisualCanvas(Color.white, 320, 240);
			c[i].setName("Frame " + (i + 1));
			c[i].setCadence(300 * (i + 1));
			frames.add(c[i]);
		}
		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++)
				bi.setRGB(x, y, 0xff000000 | (x * 6 << 16) | (y * 8 << 8) | ((x * y) & 0xff));
		VisualImage image = new VisualImage(bi);
		image.setTransform(AffineTransform.getTranslateInstance(10, 20));
		c[0].add(image);
		VisualTextBox text = new VisualTextBox("Hello frames", false);
		text.setBounds(new Rectangle2D.Double(50, 60, 150, 40));
		c[0].add(text);
		GeneralPath triangle = new GeneralPath();
		triangle.moveTo(100, 100);
		triangle.lineTo(200, 120);
		triangle.lineTo(150, 200);
		triangle.closePath();
		VisualShape shape = new VisualShape(new Rectangle2D.Double(0, 0, 10, 10), true);
		shape.setShape(triangle, false);
		shape.setFill(new Color(200, 30, 60));
		c[1].add(shape);
		AudioEntry sound = new AudioEntry(0.25, wav, "Sound", 0.3);
		((AudioTrack) doc.getChildAt(1)).add(sound);
		List<String> before = describe(doc);
		assertEquals(before.toString(), 3 + 3 + 1, before.size());

		// File > Save's writer
		File file = new File(dir, "walk.frames");
		new XMLZipWriter(file, new XMLDocumentWrapper(doc, file.getName(), file.getPath()), true, null).run();
		// the document holds its sound itself
		assertTrue(wav.delete());

		// File > Open's reader, for a file of 18 KB or more: the window resolves no files (the resources are URLs)
		assertTrue(file.length() >= 18 * 1024);
		XMLZipReader reader = new XMLZipReader(file, null, new String[] { "large_preview.png", "preview.png" }, false, null);
		reader.read();
		XMLTag document = reader.getMainTag().getTag("document");
		assertEquals("movie", document.getTag("type").getValue());
		VisualTreeAnimation opened = new VisualTreeAnimation(document, reader.resourceMap, null);
		assertEquals(before, describe(opened));
	}

	/**
	 * Each frame (name, duration), each object (kind, bounds; text; the shape's path and fill; the
	 * image's size and pixels) and each audio entry (name, start, duration, the sound's bytes).
	 */
	static List<String> describe(VisualTreeAnimation doc) throws Exception {
		List<String> list = new ArrayList<String>();
		VisualCanvasGroup frames = (VisualCanvasGroup) doc.getChildAt(0);
		for (int i = 0; i < frames.getCanvasCount(); i++) {
			VisualCanvas c = frames.getCanvas(i);
			list.add(c.getName() + " " + c.getDuration() + "s " + c.getWidth() + "x" + c.getHeight());
			for (int j = 0; j < c.getChildCount(); j++) {
				VisualMember m = (VisualMember) c.getChildAt(j);
				String s = m.getXMLObjectType() + " " + m.getBounds();
				if (m instanceof VisualTextBox)
					s += " \"" + ((VisualTextBox) m).getText() + "\"";
				if (m instanceof VisualShape) {
					VisualShape sh = (VisualShape) m;
					s += " fill " + sh.getFill() + " " + sh.isFillActive();
					for (PathIterator p = sh.getMemberOutline(false).getPathIterator(null); !p.isDone(); p.next()) {
						float[] f = new float[6];
						s += " " + p.currentSegment(f) + Arrays.toString(f);
					}
				}
				if (m instanceof VisualImage) {
					BufferedImage b = ((VisualImage) m).getBufferedImage();
					int[] rgb = b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
					s += " " + b.getWidth() + "x" + b.getHeight() + " " + Arrays.hashCode(rgb);
				}
				list.add(s);
			}
		}
		for (int t = 0; t < doc.getAudioTrackCount(); t++) {
			AudioTrack track = doc.getAudioTrack(t);
			for (int e = 0; e < track.getAudioEntryCount(); e++) {
				AudioEntry a = track.getAudioEntry(e);
				CRC32 crc = new CRC32();
				crc.update(Files.readAllBytes(a.getFile().toPath()));
				list.add("track " + t + ": " + a.getName() + " " + a.getStartTime() + "+" + a.getDuration() + "s of "
					+ a.getNaturalDuration() + "s, sound " + crc.getValue());
			}
		}
		return list;
	}
}
