package com.t4l.animation.export;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

/**
 * J4-J7: File ▸ Make Movie and its format buttons (without QuickTime: Web Flash, Presentation
 * Flash and GIF).
 */
public class MakeMovieTest extends ExportTestBase {

	// J6
	@Test
	public void j6AnimatedGif() throws Exception {
		addTransition();
		final SimpleAnimationExportDialog d = makeMovie();
		File dest = new File(newFolder("gif"), "movie");
		later(() -> d.simplePanel.gifButton.doClick(0));
		chooseFile(dest);
		finished(com.t4l.util.Strings.Get("OK"));
		File gif = new File(dest.getPath() + ".GIF");
		assertTrue(gif.exists());
		ImageInputStream in = ImageIO.createImageInputStream(gif);
		ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
		r.setInput(in);
		int n = r.getNumImages(true);
		System.out.println("frames " + n);
		in.close();
	}
}
