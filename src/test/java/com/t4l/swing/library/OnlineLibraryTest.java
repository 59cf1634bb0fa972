package com.t4l.swing.library;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.t4l.frames.FRRegistrar;
import com.t4l.standin.LibraryServer;
import com.t4l.visual.VisualMember;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online libraries (I10, I11, I17) against the stand-in library server, started on this
 * machine on a free port: the online picture library (a folder of the library's top level) and
 * the media server (searched, not shown at the top in this program), both asked with the
 * program's registration code.
 */
public class OnlineLibraryTest {

	static HttpServer server;
	/** The requests the server was sent (path and query). */
	static final List<String> requests = new Vector<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		LibraryTest.startProgram();
		File pictures = newFolder("pictures");
		new File(pictures, "Animals").mkdirs();
		new File(pictures, "Plants").mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "Animals/cat.png"));
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "Plants/rose.png"));
		File media = newFolder("mediaserver");
		new File(media, "Nature").mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(media, "Nature/tree.png"));

		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		final LibraryServer picturesHandler = new LibraryServer(pictures);
		final LibraryServer mediaHandler = new LibraryServer(media);
		server.createContext("/pics/", e -> {
			requests.add(e.getRequestURI().toString());
			picturesHandler.handle(e);
		});
		server.createContext("/ms/", e -> {
			requests.add(e.getRequestURI().toString());
			mediaHandler.handle(e);
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		System.setProperty("t4l.pics4learning.url", base + "/pics/");
		System.setProperty("t4l.mediaserver.url", base + "/ms/");
		// the library, at its top, asks the servers again (as after a change of the settings)
		new LibraryTest().libraryTop();
		onEdt(() -> LibraryTest.library.update());
		waitFor("the online pictures at the top of the library", TIMEOUT, () -> Pics4Learning.isTested() && MediaServer.isTested()
			&& LibraryTest.names().contains(com.t4l.util.Strings.Get("LibraryPanel.Pics4LearningName")));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		System.clearProperty("t4l.pics4learning.url");
		System.clearProperty("t4l.mediaserver.url");
		if (server != null)
			server.stop(0);
		if (LibraryTest.library != null) {
			onEdt(() -> LibraryTest.library.update());
			waitFor("the servers asked again", TIMEOUT, () -> Pics4Learning.isTested() && MediaServer.isTested());
			LibraryTest.restoreMedia();
		}
	}

	@Before
	public void libraryTop() throws Exception {
		new LibraryTest().libraryTop();
	}

	/** I10: the online pictures: its categories, their pictures (with thumbnails), one put on the frame. */
	@Test
	public void i10OnlinePictures() throws Exception {
		final LibraryPanel library = LibraryTest.library;
		LibraryTest.open(com.t4l.util.Strings.Get("LibraryPanel.Pics4LearningName"), "Animals");
		assertEquals(java.util.Arrays.asList("Animals", "Plants"), LibraryTest.names());
		LibraryTest.open("Animals", "cat");
		assertEquals(java.util.Arrays.asList("cat"), LibraryTest.names());
		waitFor("the thumbnail", TIMEOUT, () -> requests.toString().contains("/pics/thumbs/Animals/cat.png"));

		LibraryTest.doubleClick("cat");
		VisualMember cat = LibraryTest.member("cat");
		assertTrue(requests.toString().contains("/pics/media/Animals/cat.png"));
		assertEquals("true", onEdt(() -> cat.getValue("library member")));
		// Back goes up to the categories
		onEdt(() -> library.backButton.doClick(0));
		waitFor("the categories", TIMEOUT, () -> LibraryTest.names().contains("Plants"));
	}

	/** I11: the media server is not at the top of the library here, but a search finds its pictures. */
	@Test
	public void i11MediaServerSearch() throws Exception {
		final LibraryPanel library = LibraryTest.library;
		assertFalse(LibraryTest.names().contains("Nature"));
		onEdt(() -> library.searchField.setText("tree"));
		LibraryTest.key(library.searchField, KeyEvent.VK_ENTER);
		waitFor("the media server's tree", TIMEOUT, () -> library.loadObject == null
			&& LibraryTest.names().equals(java.util.Arrays.asList("tree")));
		assertTrue(requests.toString().contains("/ms/query?category=Nature"));
		LibraryTest.doubleClick("tree");
		LibraryTest.member("tree");
		assertTrue(requests.toString().contains("/ms/media/Nature/tree.png"));
	}

	/** I17: the online libraries are asked with the program's registration code. */
	@Test
	public void i17RegistrationCodeSentOnline() throws Exception {
		String code = FRRegistrar.global.getCode();
		assertNotNull(code);
		assertEquals(code, LibraryUtils.getRegistrationCode());
		boolean pictures = false, media = false;
		for (String r : requests) {
			int i = r.indexOf("regcode=");
			if (i == -1)
				continue;
			String sent = URLDecoder.decode(r.substring(i + "regcode=".length()).split("&")[0], "UTF-8");
			assertEquals(r, code, sent);
			pictures |= r.startsWith("/pics/");
			media |= r.startsWith("/ms/");
		}
		assertTrue("asked the online pictures with the code: " + requests, pictures);
		assertTrue("asked the media server with the code: " + requests, media);
	}
}
