package com.t4l.animation.export;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.io.File;

import javax.swing.AbstractButton;

import org.junit.BeforeClass;
import org.junit.Test;

import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;

/**
 * J1-J3 and C3 where QuickTime works, here with the QuickTime stand-in turned on
 * (-Dquicktime.standin=on): the podcast, web and presentation movies of the known document, read
 * back through the stand-in, and a made movie added as frames again.
 */
public class QuickTimeMovieTest extends ExportTestBase {

	@BeforeClass
	public static void startProgram() throws Exception {
		System.setProperty("quicktime.standin", "on");
		w = start();
	}

	/** Clicks a button of the Make Movie dialog, saves as that name and returns the movie made. */
	static File make(String name, final AbstractButton button) throws Exception {
		File dest = new File(newFolder("mov"), name);
		later(() -> button.doClick(0));
		chooseFile(dest);
		finished(Strings.Get("OK"));
		File f = new File(dest.getPath() + ".MOV");
		assertTrue(f.getPath(), f.exists());
		return f;
	}

	/** The colour at the middle of the movie's picture at that time (600 a second). */
	static Color colorAt(Movie m, int time) throws Exception {
		QDRect r = m.getBounds();
		QDGraphics g = new QDGraphics(r);
		m.setGWorld(g, null);
		m.setTimeValue(time);
		m.update();
		int[] pixel = new int[1];
		g.getPixMap().getPixelData().copyToArray(g.getPixMap().getRowBytes() * (r.getHeight() / 2) + 4 * (r.getWidth() / 2), pixel, 0, 1);
		return new Color(pixel[0] & 0xffffff);
	}

	/**
	 * J1-J3: Podcast, Web and Presentation write movies of the three frames at their lengths (0.5,
	 * 1 and 0.75 s), at 320 x 240, 480 x 360 and the animation's size, with the document's sound.
	 */
	@Test
	public void j1j2j3MoviesReadBack() throws Exception {
		addSound(1.0);
		String[] names = { "podcast", "web", "presentation" };
		int[][] sizes = { { 320, 240 }, { 480, 360 }, { width(), height() } };
		for (int a = 0; a < names.length; a++) {
			SimpleAnimationExportDialog d = makeMovie();
			AbstractButton[] b = { d.simplePanel.podcastButton, d.simplePanel.webButton, d.simplePanel.presentationButton };
			Movie m = Movie.fromFile(OpenMovieFile.asRead(new QTFile(make(names[a], b[a]))));
			assertEquals(names[a], 2, m.getTrackCount());
			VideoMedia video = (VideoMedia) m.getIndTrack(1).getMedia();
			assertEquals(names[a], 3, video.getSampleCount());
			double scale = Math.min(((double) sizes[a][0]) / width(), ((double) sizes[a][1]) / height());
			assertEquals(names[a], Math.round(width() * scale), m.getBounds().getWidth(), 1);
			assertEquals(names[a], Math.round(height() * scale), m.getBounds().getHeight(), 1);
			assertEquals(Color.red, colorAt(m, 0));
			assertEquals(Color.red, colorAt(m, 299));
			assertEquals(Color.green, colorAt(m, 300));
			assertEquals(Color.green, colorAt(m, 899));
			assertEquals(Color.blue, colorAt(m, 900));
			assertEquals(1350, m.getIndTrack(1).getDuration());
			assertTrue(m.getIndTrack(2).getMedia() instanceof SoundMedia);
			assertEquals(600, m.getIndTrack(2).getDuration());
		}
	}

	/** C3: a movie made here, added with Frame ▸ Add Frames from File, gives its three frames. */
	@Test
	public void c3AddFramesFromMadeMovie() throws Exception {
		File f = make("again", makeMovie().simplePanel.presentationButton);
		chooseMenuItem(w, "addFrameFile");
		chooseFile(f);
		waitFor("three more frames", TIMEOUT, () -> w.visualRoot.getAllCanvases().length == 6);
		for (int a = 0; a < 3; a++) {
			final String name = "again " + (a + 1);
			VisualCanvas c = onEdt(() -> {
				for (VisualCanvas x : w.visualRoot.getAllCanvases()) {
					if (name.equals(x.getName()))
						return x;
				}
				return null;
			});
			assertNotNull(name, c);
			java.awt.image.BufferedImage bi = ((VisualImage) c.getChildAt(0)).getBufferedImage();
			assertEquals(COLORS[a], new Color(bi.getRGB(bi.getWidth() / 2, bi.getHeight() / 2) & 0xffffff));
			assertEquals(SECONDS[a], ((double) c.getCadence()) / c.getTimeScale(), 0.01);
		}
	}

	/**
	 * G8 with J1: a 1 s sound stretched to 2 s (as the Sound panel sets it) lasts 2 s in the
	 * podcast; the frames keep their times.
	 */
	@Test
	public void g8j1StretchedSoundOnly() throws Exception {
		final AudioEntry e = addSound(1.0);
		final ChangeAudioEntryAction a = onEdt(() -> new ChangeAudioEntryAction(w.getDocumentEditor(), e, 0, 2, null));
		onEdt(() -> w.getDocumentEditor().getActionManager().perform(a));
		Movie m = Movie.fromFile(OpenMovieFile.asRead(new QTFile(make("stretched", makeMovie().simplePanel.podcastButton))));
		assertEquals(1350, m.getIndTrack(1).getDuration());
		assertEquals(Color.blue, colorAt(m, 900));
		assertEquals(1200, m.getIndTrack(2).getDuration());
	}

	/**
	 * C3 with J1: the sound of a made movie added as frames goes into the podcast alone, not the
	 * made movie's pictures.
	 */
	@Test
	public void c3j1SoundOfAddedMovieOnly() throws Exception {
		addSound(1.0);
		File f = make("withsound", makeMovie().simplePanel.presentationButton);
		select(entries());
		menu("delete");
		chooseMenuItem(w, "addFrameFile");
		chooseFile(f);
		waitFor("the movie's sound clip", TIMEOUT, () -> entries().length == 1);
		Movie m = Movie.fromFile(OpenMovieFile.asRead(new QTFile(make("podcast", makeMovie().simplePanel.podcastButton))));
		assertEquals(2, m.getTrackCount());
		assertEquals(6, ((VideoMedia) m.getIndTrack(1).getMedia()).getSampleCount());
		assertEquals(2700, m.getIndTrack(1).getDuration());
		assertTrue(m.getIndTrack(2).getMedia() instanceof SoundMedia);
		assertEquals(Math.round(entries()[0].getStartTime() * 600) + 600, m.getIndTrack(2).getDuration());
	}
}
