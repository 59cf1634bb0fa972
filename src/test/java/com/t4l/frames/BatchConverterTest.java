/*
 * Checks the batch converter from start to finish. The test writes a 400 x 200 solid blue PNG into
 * one new folder and opens the converter through its menu item. It picks that picture and a second
 * folder through the file choosers, then chooses JPEG and a 100 by 100 size and starts the
 * conversion. Finally it reads the resulting JPEG back to check its size and its colour. The
 * dialog is closed in a finally block, so it does not stay open after a failure.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;

import org.junit.Test;

import com.t4l.util.Strings;

/**
 * Job N6: File > Batch Converter... converts chosen pictures into another format (and size)
 * in a chosen folder.
 */
public class BatchConverterTest {

	// N6
	@Test
	public void n6ConvertsPicturesToJpegAndShrinksThem() throws Exception {
		FRWindow w = start();
		File in = newFolder("batch-in");
		File out = newFolder("batch-out");
		File picture = new File(in, "sky.png");
		// TYPE_INT_RGB has no alpha, so the PNG is opaque and can become a JPEG without an alpha
		// channel to drop.
		BufferedImage bi = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(30, 90, 200));
		g.fillRect(0, 0, 400, 200);
		g.dispose();
		ImageIO.write(bi, "png", picture);

		chooseMenuItem(w, "openBatchConverter");
		final String title = Strings.Get("BatchConverterDialogTitle");
		// The dialog is found by its localized title, so the test does not depend on any field of
		// the window that opened it.
		final JDialog d = (JDialog) waitForWindow("the batch converter",
			x -> x instanceof JDialog && title.equals(((JDialog) x).getTitle()));
		try {
			waitForIdle();
			AbstractButton images = onEdt(() -> findButton(d, Strings.Get("BatchConverter.ChooseFiles")));
			// The click is queued with later() instead of run through onEdt(), because the file
			// chooser it opens is answered by the chooseFile() call that follows.
			later(() -> images.doClick(0));
			chooseFile(picture);
			AbstractButton folder = onEdt(() -> findButton(d, Strings.Get("BatchConverter.ChooseFolder")));
			later(() -> folder.doClick(0));
			chooseFile(out);
			final JComboBox format = onEdt(() -> findComponent(d, JComboBox.class, null));
			onEdt(() -> format.setSelectedItem("JPEG"));
			final JCheckBox scale = onEdt(() -> findComponent(d, JCheckBox.class, null));
			onEdt(() -> {
				// doClick toggles the box, so it is clicked only when scaling is not already on.
				if (!scale.isSelected())
					scale.doClick(0);
				findComponents(d, JSpinner.class).get(0).setValue(new Integer(100));
				findComponents(d, JSpinner.class).get(1).setValue(new Integer(100));
			});
			final AbstractButton convert = onEdt(() -> findButton(d, Strings.Get("BatchConverter.Convert")));
			waitFor("Convert to be enabled", TIMEOUT, () -> convert.isEnabled());
			onEdt(() -> convert.doClick(0));
			final File result = new File(out, "sky.jpg");
			// Both conditions are required: a non-empty file alone could be read while it is still
			// being written, and Convert is enabled again only once the work has ended.
			waitFor("the converted picture", TIMEOUT, () -> result.length() > 0 && convert.isEnabled());
			BufferedImage converted = ImageIO.read(result);
			assertNotNull("a JPEG picture", converted);
			// The spinners ask for 100 by 100 but the 2:1 shape is kept: 400 x 200 scaled by 1/4
			// gives 100 x 50.
			assertEquals(100, converted.getWidth());
			assertEquals(50, converted.getHeight());
			Color c = new Color(converted.getRGB(50, 25));
			// (50, 25) is the middle of the result. The margin of 12 per channel allows for JPEG's
			// lossy colours around the source's 30 red and 200 blue.
			assertTrue(c.toString(), Math.abs(c.getBlue() - 200) < 12 && Math.abs(c.getRed() - 30) < 12);
		} finally {
			AbstractButton close = onEdt(() -> findButton(d, Strings.Get("BatchConverter.Close")));
			// findButton may return null here, so the close click is skipped rather than failing
			// the cleanup.
			if (close != null)
				onEdt(() -> close.doClick(0));
			waitFor("the converter to close", TIMEOUT, () -> !d.isShowing());
		}
	}
}
