/*
 * Exports a two-frame animation to SWF with NewSWFAnimationExporter and checks the file two ways.
 * Flagstone's Movie decoder must find a header of two frames, two ShowFrame tags and one JPEG
 * image per frame, in frame order. The program's SWFViewer node tree, built on the FSMovie
 * adapter, must list two numbered show-frame children.
 */
package com.t4l.animation.export;

import static org.junit.Assert.*;

import com.flagstone.transform.FSMovie;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swf.SWFViewer;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/** J4/J5 underneath: the SWF export of the frames, read back with Flagstone Transform 3.0.2. */
public class SwfExportTest {

	@Test
	public void twoFramesDecodeToTwoFrames() throws Exception {
		// user.home is set to a fresh temporary folder before PreferenceManager.initialize runs,
		// so that call sees the folder as the home directory.
		File dir = Files.createTempDirectory("swf").toFile();
		System.setProperty("user.home", dir.getPath());
		PreferenceManager.initialize("test.prefs", null);
		// Each canvas takes this rate as its time scale with a cadence of 1, so it lasts 1/rate
		// seconds: 1/24 s with the default of 24.
		int rate = PreferenceManager.roaming.getInt("Frames.transitionRate", 24);

		// two frames of one picture each, one frame of the movie long
		VisualTreeAnimation a = new VisualTreeAnimation(0);
		for (Color c : new Color[] { Color.red, Color.blue }) {
			BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(c);
			g.fillRect(0, 0, 40, 30);
			g.dispose();
			VisualCanvas vc = new VisualCanvas(Color.white, 40, 30);
			vc.add(new VisualImage(bi), true);
			vc.setTimeScale(rate);
			vc.setCadence(1);
			a.addCanvas(vc);
		}
		File swf = new File(dir, "two.swf");
		new NewSWFAnimationExporter().exportMovie(a.new ExportableAnimation(), null, null, swf, PreferenceManager.roaming);

		Movie m = new Movie();
		m.decodeFromFile(swf);
		List<Integer> colours = new ArrayList<Integer>();
		int frames = 0;
		for (MovieTag t : m.getObjects()) {
			if (t instanceof MovieHeader)
				assertEquals(2, ((MovieHeader) t).getFrameCount());
			else if (t instanceof ShowFrame)
				frames++;
			else if (t instanceof DefineJPEGImage2)
				colours.add(ImageIO.read(new ByteArrayInputStream(((DefineJPEGImage2) t).getImage())).getRGB(20, 15) & 0xf0f0f0);
		}
		assertEquals(2, frames);
		// The pixel at (20, 15) is the middle of the 40 x 30 picture. Masking with 0xf0f0f0 keeps
		// the top four bits of each channel, so small JPEG colour errors still match: red 0xff0000
		// gives 0xf00000 and blue 0x0000ff gives 0x0000f0.
		assertEquals(Arrays.asList(0xf00000, 0x0000f0), colours);

		// the program's SWF viewer reads it through the FSMovie adapter: two frames
		SWFViewer.Node root = new SWFViewer.Node(new FSMovie(swf.getPath()));
		List<String> shown = new ArrayList<String>();
		// children() returns an Enumeration, which Collections.list turns into a list; only nodes
		// whose text starts with FSShowFrame are kept, in tree order.
		for (Object n : Collections.list(root.children()))
			if (n.toString().startsWith("FSShowFrame"))
				shown.add(n.toString());
		assertEquals(Arrays.asList("FSShowFrame 1", "FSShowFrame 2"), shown);
	}
}
