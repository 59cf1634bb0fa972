package com.t4l.animation.export;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.image.DefineImage;
import com.flagstone.transform.image.DefineImage2;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.flagstone.transform.sound.DefineSound;
import com.flagstone.transform.sound.StartSound;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

/**
 * J4-J7: File ▸ Make Movie and the format buttons of its dialog. Without QuickTime (as here) the
 * dialog offers Web Flash, Presentation Flash and Animated GIF; the podcast, web and presentation
 * movies (J1-J3) are QuickTime's.
 */
public class MakeMovieTest extends ExportTestBase {

	/** The frames of a GIF file: each picture and its delay (1/100 s). */
	static class Gif {
		List<BufferedImage> images = new ArrayList<BufferedImage>();
		List<Integer> delays = new ArrayList<Integer>();

		Gif(File f) throws Exception {
			ImageInputStream in = ImageIO.createImageInputStream(f);
			try {
				ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
				r.setInput(in);
				int n = r.getNumImages(true);
				for (int a = 0; a < n; a++) {
					images.add(r.read(a));
					IIOMetadataNode root = (IIOMetadataNode) r.getImageMetadata(a).getAsTree("javax_imageio_gif_image_1.0");
					IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
					delays.add(Integer.valueOf(gce.getAttribute("delayTime")));
				}
			} finally {
				in.close();
			}
		}

		int totalDelay() {
			int t = 0;
			for (Integer d : delays)
				t += d.intValue();
			return t;
		}
	}

	/** The tags of a SWF file, read with Flagstone Transform. */
	static class Swf {
		MovieHeader header;
		int shownFrames, jpegImages, losslessImages, sounds, soundStarts;
		List<Integer> losslessColours = new ArrayList<Integer>();

		Swf(File f) throws Exception {
			Movie m = new Movie();
			m.decodeFromFile(f);
			for (MovieTag t : m.getObjects()) {
				if (t instanceof MovieHeader)
					header = (MovieHeader) t;
				else if (t instanceof ShowFrame)
					shownFrames++;
				else if (t instanceof DefineJPEGImage2)
					jpegImages++;
				else if (t instanceof DefineImage2) {
					losslessImages++;
					DefineImage2 d = (DefineImage2) t;
					losslessColours.add(middle(d.getWidth(), d.getHeight(), d.getImage()));
				} else if (t instanceof DefineImage) {
					losslessImages++;
					DefineImage d = (DefineImage) t;
					losslessColours.add(middle(d.getWidth(), d.getHeight(), d.getImage()));
				}
				else if (t instanceof DefineSound)
					sounds++;
				else if (t instanceof StartSound)
					soundStarts++;
			}
			assertNotNull("the movie header", header);
		}

		/** The colour of the middle of a zipped lossless bitmap of 32 bits a pixel (alpha or pad, red, green, blue). */
		static int middle(int width, int height, byte[] zipped) throws Exception {
			byte[] b = new byte[width * height * 4];
			Inflater inflater = new Inflater();
			inflater.setInput(zipped);
			inflater.inflate(b);
			int o = (height / 2 * width + width / 2) * 4;
			return (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | (b[o + 3] & 0xff);
		}
	}

	static int rgb(BufferedImage bi) {
		return bi.getRGB(bi.getWidth() / 2, bi.getHeight() / 2) & 0xffffff;
	}

	/** Whether every pixel (of a grid over the picture) has that colour. */
	static boolean all(BufferedImage bi, int rgb) {
		for (int y = 0; y < bi.getHeight(); y += 10) {
			for (int x = 0; x < bi.getWidth(); x += 10) {
				if ((bi.getRGB(x, y) & 0xffffff) != rgb)
					return false;
			}
		}
		return true;
	}

	static void assertColor(int expected, int actual) {
		for (int shift = 0; shift <= 16; shift += 8) {
			int e = (expected >> shift) & 0xff, a = (actual >> shift) & 0xff;
			assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), Math.abs(e - a) < 24);
		}
	}

	/**
	 * J6: the GIF button writes an animated GIF of the frames, the transition between them and
	 * their lengths, at the animation's size; the sound is left out after the program said so.
	 */
	@Test
	public void j6AnimatedGif() throws Exception {
		addTransition();
		addSound(1.0);
		double seconds = length();
		final SimpleAnimationExportDialog d = makeMovie();
		assertTrue(onEdt(() -> d.simplePanel.gifButton.isShowing() && d.simplePanel.gifButton.isEnabled()));
		File dest = new File(newFolder("gif"), "movie");
		later(() -> d.simplePanel.gifButton.doClick(0));
		String warning = answerWarning(Strings.Get("MessageDialog.OK"));
		assertTrue(warning, warning.contains(Strings.Get("gif.export.audioInGifQuestion").substring(0, 20)));
		chooseFile(dest);
		finished(Strings.Get("OK"));

		Gif gif = new Gif(new File(dest.getPath() + ".GIF"));
		int n = gif.images.size();
		assertTrue("frames: " + n, n > 4);
		assertEquals(width(), gif.images.get(0).getWidth());
		assertEquals(height(), gif.images.get(0).getHeight());
		// red for 0.5 s, the transition into green (its first and last pictures are the frames
		// themselves, so they add to them), green for 1 s, blue for 0.75 s
		assertColor(0xff0000, rgb(gif.images.get(0)));
		assertEquals(55, gif.delays.get(0).intValue(), 5);
		for (int a = 1; a < n - 2; a++) {
			BufferedImage bi = gif.images.get(a);
			assertFalse("a picture of the transition, " + a, all(bi, 0xff0000) || all(bi, 0x00ff00));
		}
		assertColor(0x00ff00, rgb(gif.images.get(n - 2)));
		assertEquals(105, gif.delays.get(n - 2).intValue(), 5);
		assertColor(0x0000ff, rgb(gif.images.get(n - 1)));
		assertEquals(75, gif.delays.get(n - 1).intValue());
		assertEquals(seconds * 100, gif.totalDelay(), 5);
	}

	/**
	 * J4: Presentation Flash writes a SWF at the animation's size, at the frame rate of the
	 * preferences (24 a second at first) for the animation's length, with the pictures and the
	 * sound, and an HTML page beside it that shows it.
	 */
	@Test
	public void j4PresentationFlash() throws Exception {
		addTransition();
		addSound(1.0);
		double seconds = length();
		final SimpleAnimationExportDialog d = makeMovie();
		File dest = new File(newFolder("swf"), "movie");
		later(() -> d.simplePanel.presentationFlashButton.doClick(0));
		chooseFile(dest);
		finished(Strings.Get("OK"));

		Swf swf = new Swf(new File(dest.getPath() + ".SWF"));
		assertEquals(width() * 20, swf.header.getFrameSize().getWidth());
		assertEquals(height() * 20, swf.header.getFrameSize().getHeight());
		assertEquals(rate(), swf.header.getFrameRate(), 0.01f);
		assertEquals(seconds * rate(), swf.shownFrames, 2);
		assertEquals(swf.shownFrames, swf.header.getFrameCount());
		assertTrue("pictures: " + swf.jpegImages, swf.jpegImages >= 3);
		// the sound is defined once, started at 0 s and stopped at its end (1 s)
		assertEquals(1, swf.sounds);
		assertEquals(2, swf.soundStarts);
		String html = new String(Files.readAllBytes(new File(dest.getParentFile(), "movie.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("SRC=\"movie.SWF\" WIDTH=\"" + width() + "\" HEIGHT=\"" + height() + "\""));
	}

	/** J5: Web Flash writes the SWF at 480 x 360 (the animation fitted into that size). */
	@Test
	public void j5WebFlash() throws Exception {
		double seconds = length();
		final SimpleAnimationExportDialog d = makeMovie();
		File dest = new File(newFolder("swf"), "web");
		later(() -> d.simplePanel.webFlashButton.doClick(0));
		chooseFile(dest);
		finished(Strings.Get("OK"));

		Swf swf = new Swf(new File(dest.getPath() + ".SWF"));
		double scale = Math.min(480.0 / width(), 360.0 / height());
		assertEquals((int) (width() * scale + 0.5) * 20, swf.header.getFrameSize().getWidth());
		assertEquals((int) (height() * scale + 0.5) * 20, swf.header.getFrameSize().getHeight());
		assertEquals(seconds * rate(), swf.shownFrames, 2);
		assertEquals(0, swf.sounds);
	}

	/** J7: Launch in the finished message opens what was made (the Flash movie's page). */
	@Test
	public void j7LaunchTheMovie() throws Exception {
		final SimpleAnimationExportDialog d = makeMovie();
		File dest = new File(newFolder("launch"), "shown");
		later(() -> d.simplePanel.presentationFlashButton.doClick(0));
		chooseFile(dest);
		int before = browserLog().size();
		finished(Strings.Get("Launch"));
		waitFor("the browser to be given the page", TIMEOUT, () -> browserLog().size() > before);
		assertEquals(new File(dest.getParentFile(), "shown.html").getAbsolutePath(), browserLog().get(before));
	}
}
