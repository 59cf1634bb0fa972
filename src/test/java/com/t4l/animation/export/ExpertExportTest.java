package com.t4l.animation.export;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.animation.Animation;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * J8, J10-J12: the Expert Settings of File ▸ Make Movie (the movie and frame types of the
 * exporters that work here, the size, the settings of a type) and the way back to the presets.
 */
public class ExpertExportTest extends ExportTestBase {

	/** Make Movie, then Expert Settings: returns the expert dialog. */
	static AnimationExportDialog expert() throws Exception {
		final SimpleAnimationExportDialog simple = makeMovie();
		onEdt(() -> simple.simplePanel.advancedButton.doClick(0));
		AnimationExportDialog d = (AnimationExportDialog) waitForWindow("the expert settings",
			x -> x instanceof AnimationExportDialog);
		waitFor("the presets to hide", TIMEOUT, () -> !simple.isShowing());
		assertEquals(AnimationExportDialog.EXPERT_MODE, (int) onEdt(() -> d.getMode()));
		return d;
	}

	/** The type names under the node ("Animation" or "Frames") of the type tree. */
	static String[] types(final DefaultMutableTreeNode node) throws Exception {
		return onEdt(() -> {
			String[] s = new String[node.getChildCount()];
			for (int a = 0; a < s.length; a++)
				s[a] = ((DefaultMutableTreeNode) node.getChildAt(a)).getUserObject().toString();
			return s;
		});
	}

	/** Clicks a type in the tree. */
	static void chooseType(final AnimationExportDialog d, final DefaultMutableTreeNode node, final String type) throws Exception {
		onEdt(() -> {
			for (int a = 0; a < node.getChildCount(); a++) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode) node.getChildAt(a);
				if (n.getUserObject().equals(type)) {
					TreeNode[] path = n.getPath();
					d.expertPanel.tree.setSelectionPath(new TreePath(path));
					return;
				}
			}
			fail("no type " + type);
		});
		waitForIdle();
		assertEquals(type, onEdt(() -> d.expertPanel.getFileType()));
	}

	/**
	 * J8: in the expert settings, Basic Settings goes back to the presets (Web Flash,
	 * Presentation Flash, GIF here), which still make movies.
	 */
	@Test
	public void j8BackToThePresets() throws Exception {
		final AnimationExportDialog d = expert();
		assertEquals(Strings.Get("BasicSettings"), onEdt(() -> d.toggleButton.getText()));
		onEdt(() -> d.toggleButton.doClick(0));
		final SimpleAnimationExportDialog simple = (SimpleAnimationExportDialog) waitForWindow("the presets",
			x -> x instanceof SimpleAnimationExportDialog);
		waitFor("the expert settings to hide", TIMEOUT, () -> !d.isShowing());
		assertTrue(onEdt(() -> simple.simplePanel.webFlashButton.isShowing()
			&& simple.simplePanel.presentationFlashButton.isShowing() && simple.simplePanel.gifButton.isShowing()));
		// the QuickTime presets are not offered without QuickTime
		assertFalse(onEdt(() -> simple.simplePanel.podcastButton.isShowing() || simple.simplePanel.webButton.isShowing()
			|| simple.simplePanel.presentationButton.isShowing()));
		File dest = new File(newFolder("preset"), "again");
		later(() -> simple.simplePanel.webFlashButton.doClick(0));
		chooseFile(dest);
		finished(Strings.Get("OK"));
		assertTrue(new File(dest.getPath() + ".SWF").length() > 0);
	}

	/**
	 * J10: the expert settings list the movie types of the exporters that work here (GIF and
	 * SWF without QuickTime); a GIF at a custom size, kept in proportion, is written at that size.
	 */
	@Test
	public void j10MovieTypeAtCustomSize() throws Exception {
		final AnimationExportDialog d = expert();
		assertEquals(Arrays.asList("GIF", "SWF"), Arrays.asList(types(d.expertPanel.movieNode)));
		chooseType(d, d.expertPanel.movieNode, "GIF");
		onEdt(() -> {
			d.expertPanel.size.setSelectedIndex(0);
			d.expertPanel.constrain.setSelected(true);
			d.expertPanel.size.setSelectedIndex(4);
			d.expertPanel.width.setValue(Integer.valueOf(400));
		});
		// the height follows the width, in the animation's proportions
		final int h = (int) (400f * height() / width() + 0.5f);
		assertEquals(h, (int) onEdt(() -> d.expertPanel.getExportHeight()));
		MakeMovieTest.Gif gif = new MakeMovieTest.Gif(exportTo(d, new File(newFolder("expert"), "custom"), ".GIF"));
		assertEquals(3, gif.images.size());
		assertEquals(400, gif.images.get(0).getWidth());
		assertEquals(h, gif.images.get(0).getHeight());
		assertEquals(length() * 100, gif.totalDelay(), 5);
	}

	/** Clicks Export, chooses dest and closes the finished message; returns the file written. */
	static File exportTo(final AnimationExportDialog d, File dest, String suffix) throws Exception {
		later(() -> d.exportButton.doClick(0));
		chooseFile(dest);
		finished(Strings.Get("OK"));
		waitFor("the expert settings to hide", TIMEOUT, () -> !d.isShowing());
		return new File(dest.getPath() + suffix);
	}

	/**
	 * J11: a frame type writes one picture a frame (the transition's too) into a folder, at the
	 * size chosen, for each of BMP, GIF, JPEG and PNG.
	 */
	@Test
	public void j11ImageSequences() throws Exception {
		addTransition();
		final Animation exported = onEdt(() -> animation().new ExportableAnimation());
		int count = exported.getFrameCount();
		assertTrue(count > 3);
		String digits = "%0" + String.valueOf(count).length() + "d";
		String[] frameTypes = { "BMP", "GIF", "JPEG", "PNG" };
		final AnimationExportDialog first = expert();
		assertEquals(Arrays.asList(frameTypes), Arrays.asList(types(first.expertPanel.frameNode)));
		onEdt(() -> first.cancelButton.doClick(0));
		for (String type : frameTypes) {
			final AnimationExportDialog d = expert();
			chooseType(d, d.expertPanel.frameNode, type);
			onEdt(() -> d.expertPanel.size.setSelectedIndex(1));
			// the web size: the animation fitted into 320 x 240
			final java.awt.Dimension web = onEdt(() -> d.animationWebSize);
			assertEquals(web.width, (int) onEdt(() -> d.expertPanel.getExportWidth()));
			File parent = newFolder("frames");
			later(() -> d.exportButton.doClick(0));
			chooseFile(new File(parent, "seq"));
			finished(Strings.Get("OK"));
			File folder = new File(parent, "seq");
			String[] files = folder.list();
			assertNotNull(type + " folder", files);
			assertEquals(type, count, files.length);
			BufferedImage firstFrame = ImageIO.read(new File(folder, "seq " + String.format(digits, 1) + "." + type));
			BufferedImage lastFrame = ImageIO.read(new File(folder, "seq " + String.format(digits, count) + "." + type));
			assertNotNull(type, firstFrame);
			assertEquals(type, web.width, firstFrame.getWidth());
			assertEquals(type, web.height, firstFrame.getHeight());
			MakeMovieTest.assertColor(0xff0000, MakeMovieTest.rgb(firstFrame));
			MakeMovieTest.assertColor(0x0000ff, MakeMovieTest.rgb(lastFrame));
		}
	}

	/**
	 * J12: Change Settings of a type (SWF here: its settings dialog) changes how the movie is
	 * written: lossless pictures instead of JPEG ones, in their own colours.
	 */
	@Test
	public void j12ChangeSettings() throws Exception {
		final AnimationExportDialog d = expert();
		chooseType(d, d.expertPanel.frameNode, "PNG");
		assertFalse("frame types have no settings", onEdt(() -> d.expertPanel.changeButton.isEnabled()));
		chooseType(d, d.expertPanel.movieNode, "GIF");
		assertFalse("GIF has no settings", onEdt(() -> d.expertPanel.changeButton.isEnabled()));
		chooseType(d, d.expertPanel.movieNode, "SWF");
		assertTrue(onEdt(() -> d.expertPanel.changeButton.isEnabled()));
		assertEquals(Strings.Get("JPEGImageCompression"), onEdt(() -> d.expertPanel.settingInfo1.getText()));
		try {
			later(() -> d.expertPanel.changeButton.doClick(0));
			final SWFPrefDialog prefs = (SWFPrefDialog) waitForWindow("the Flash settings", x -> x instanceof SWFPrefDialog);
			onEdt(() -> prefs.pngButton.doClick(0));
			onEdt(() -> prefs.okButton.doClick(0));
			waitFor("the Flash settings to close", TIMEOUT, () -> !prefs.isShowing());
			waitFor("the new description", TIMEOUT,
				() -> Strings.Get("PNGImageEncoding").equals(d.expertPanel.settingInfo1.getText()));
			onEdt(() -> d.expertPanel.size.setSelectedIndex(1));
			final java.awt.Dimension web = onEdt(() -> d.animationWebSize);
			MakeMovieTest.Swf swf = new MakeMovieTest.Swf(exportTo(d, new File(newFolder("settings"), "lossless"), ".SWF"));
			assertEquals(web.width * 20, swf.header.getFrameSize().getWidth());
			assertEquals(0, swf.jpegImages);
			assertEquals(3, swf.losslessImages);
			// red, green and blue frames keep their colours
			for (int a = 0; a < 3; a++)
				MakeMovieTest.assertColor(COLORS[a].getRGB() & 0xffffff, swf.losslessColours.get(a));
		} finally {
			AnimationExportDialog.preferences.setBoolean("swf.export.usePNG", false);
		}
	}
}
