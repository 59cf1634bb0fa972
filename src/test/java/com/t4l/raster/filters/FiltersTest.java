/*
 * Tests the picture filters by running each on a one-row ARGB image built from the given pixels
 * and reading channels back. It covers the MultiFilter corrections, Chromakey and the copying of
 * its key into a MultiFilter, a shape's alpha when painted, and the batch converter's
 * shrink-to-fit. The static helpers run, c and gray are shared by the tests, and each test builds
 * its own filters.
 */
package com.t4l.raster.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.image.SimpleBatchConverter;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the picture filters the jobs rest on: the corrections of the filter
 * panel (E21), its opacity, chroma keying (E22, E23, the live video of L3) and the batch
 * converter's scaling (N6).
 */
public class FiltersTest {
	/**
	 * Gives each test fresh folders that are removed after it; only the batch converter test
	 * writes files into them.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The pixels, a row of an ARGB picture, after the filter. */
	static int[] run(ImageFilter f, int... argb) {
		// The image is as wide as the pixel list and one row high, so pixel i sits at x = i. The
		// filter changes it in place, and the read returns the pixels in the same order.
		BufferedImage bi = new BufferedImage(argb.length, 1, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, argb.length, 1, argb, 0, argb.length);
		f.filter(bi);
		return bi.getRGB(0, 0, argb.length, 1, null, 0, argb.length);
	}

	static int c(int p, int shift) {
		// The unsigned shift keeps alpha at 0..255 instead of going negative; for example,
		// c(0x80646464, A) gives 0x80 = 128.
		return (p >>> shift) & 0xff;
	}

	static int gray(int v) {
		// For example, gray(100) is 0xff646464: fully opaque, with R = G = B = 100.
		return 0xff000000 | v << 16 | v << 8 | v;
	}

	/**
	 * These are shift amounts for c, not colours.
	 */
	static final int R = 16, G = 8, B = 0, A = 24;

	@Test
	public void multiFilterCorrections() {
		MultiFilter f = new MultiFilter();
		assertFalse("all at 0 changes nothing", f.isUsed());
		assertEquals(gray(100), run(f, gray(100))[0]);
		f.setBrightness(0.5f);
		// Gray 100 at half alpha, so the assertions can check that brightness changes the colour
		// but leaves alpha at 0x80.
		int p = run(f, 0x80646464)[0];
		assertTrue("brighter", c(p, R) > 140 && c(p, G) == c(p, R) && c(p, B) == c(p, R));
		assertEquals("alpha kept", 0x80, c(p, A));
		f.setBrightness(-0.5f);
		assertTrue("darker", c(run(f, gray(100))[0], G) < 60);
		f = new MultiFilter();
		f.setContrast(-1);
		int[] q = run(f, gray(50), gray(200));
		// The delta of 1 allows for rounding: at contrast -1, both 50 and 200 land at about 128.
		assertEquals("no contrast: middle gray", 128, c(q[0], R), 1);
		assertEquals(128, c(q[1], R), 1);
		f.setContrast(0.5f);
		q = run(f, gray(50), gray(200));
		assertTrue("more contrast", c(q[0], R) < 50 && c(q[1], R) > 200);
		f = new MultiFilter();
		f.setLightness(-1);
		// 0xffc83232 is R = 200, G = 50, B = 50; lightness at the ends must give pure black and
		// pure white.
		assertEquals(0xff000000, run(f, 0xffc83232)[0]);
		f.setLightness(1);
		assertEquals(0xffffffff, run(f, 0xffc83232)[0]);
		f = new MultiFilter();
		f.setSaturate(-1);
		p = run(f, 0xffc83232)[0];
		assertTrue("gray", Math.abs(c(p, R) - c(p, G)) <= 1 && Math.abs(c(p, G) - c(p, B)) <= 1);
		f.setSaturate(1);
		p = run(f, 0xffc83232)[0];
		assertTrue("more colour", c(p, R) - c(p, G) > 150);
		f = new MultiFilter();
		f.setHue(1);
		p = run(f, 0xffc83232)[0];
		assertTrue("red turned to cyan", c(p, R) < c(p, G) && c(p, R) < c(p, B));
		f = new MultiFilter();
		f.setSharpen(0.5f);
		// The pixels are 50, 50, 200, so the middle one lies beside the edge. Sharpening must push
		// it below 40, and softening must pull it above 60, toward its bright neighbour.
		assertTrue("sharper edge", c(run(f, gray(50), gray(50), gray(200))[1], R) < 40);
		f.setSharpen(-0.5f);
		assertTrue("softer edge", c(run(f, gray(50), gray(50), gray(200))[1], R) > 60);
	}

	@Test
	public void chromaKeyClearsTheKeyColourWithinTolerance() {
		// nearGreen is (40, 200, 40) and grayGreen is (100, 160, 100), each further from pure
		// green.
		int green = 0xff00ff00, nearGreen = 0xff28c828, grayGreen = 0xff64a064, red = 0xffff0000;
		// At range -1, the asserts show that only the exact key colour is cleared.
		Chromakey k = new Chromakey(Color.green, -1);
		int[] p = run(k, green, nearGreen, red);
		assertEquals("the key colour is cleared", 0, c(p[0], A));
		assertEquals("a narrow range keeps the near colour", 0xff, c(p[1], A));
		assertEquals(red, p[2]);
		k.setChromaRange(1);
		p = run(k, green, nearGreen, grayGreen, red);
		assertEquals("a wide range clears it too", 0, c(p[1], A));
		assertTrue("and fades the edge of the range", c(p[2], A) > 0 && c(p[2], A) < 255);
		assertEquals(red, p[3]);
		k.setChromaKeying(false);
		assertEquals(green, run(k, green)[0]);

		// E22: a picture's own filter keys the same way, and follows the project's key on demand
		MultiFilter m = new MultiFilter();
		m.setChromaKeying(true);
		assertEquals(0, c(run(m, green)[0], A));
		// The MultiFilter takes the key colour and range of the Chromakey in the first array, as
		// the next two asserts check. A null first array turns its keying off.
		Chromakey.replaceChromaValues(new ImageFilter[] { new Chromakey(Color.blue, 0.5f) }, new ImageFilter[] { m });
		assertEquals(Color.blue, m.getChromaKeyColor());
		assertEquals(0.5f, m.getChromaRange(), 0);
		// Once blue is the key, pure green stays untouched.
		assertEquals(green, run(m, green)[0]);
		Chromakey.replaceChromaValues(null, new ImageFilter[] { m });
		assertFalse(m.isChromaKeying());
	}

	@Test
	public void opacityPaintsTheObjectThatTransparent() {
		VisualShape s = new VisualShape(new Rectangle2D.Double(0, 0, 10, 10), true);
		s.setFill(Color.red);
		s.setStrokeActive(false);
		s.setAlpha(0.5f);
		BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		s.paint(0f, g, false);
		g.dispose();
		// With alpha 0.5, the middle of the filled square must come out at 128 ±1.
		assertEquals(128, c(bi.getRGB(5, 5), A), 1);
	}

	@Test
	public void batchConverterShrinksToFitKeepingProportions() throws Exception {
		File in = tmp.newFolder("in"), out = tmp.newFolder("out");
		File big = new File(in, "big.png"), small = new File(in, "small.png");
		BufferedImage bi = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(30, 90, 200));
		g.fillRect(0, 0, 400, 200);
		g.dispose();
		ImageIO.write(bi, "png", big);
		// The small picture is 50×20, already inside the 100×100 bound.
		ImageIO.write(bi.getSubimage(0, 0, 50, 20), "png", small);
		// 400×200 fits 100×100 at a scale of 0.25, which gives 100×50 with the 2:1 shape kept.
		// 0x1e5ac8 is the fill colour (30, 90, 200), read at the picture's centre.
		BufferedImage r = ImageIO.read(SimpleBatchConverter.convert(big, out, "png", true, 100, 100));
		assertEquals(100, r.getWidth());
		assertEquals(50, r.getHeight());
		assertEquals(0x1e5ac8, r.getRGB(50, 25) & 0xffffff);
		r = ImageIO.read(SimpleBatchConverter.convert(small, out, "png", true, 100, 100));
		assertEquals("a small picture is not enlarged", 50, r.getWidth());
		assertEquals(20, r.getHeight());
	}
}
