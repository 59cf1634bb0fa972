package com.t4l.print;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.animation.export.ExportTestBase;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.Before;
import org.junit.Test;

/**
 * K1-K2: File ▸ Print and File ▸ Print Storyboard, on the PDF printer of the machine (CUPS with
 * cups-pdf as the default printer, set up by .ci/run): the pages printed are read back from the
 * PDF file the printer writes (in the PDF folder of the user's home), drawn by Ghostscript.
 */
public class PrintTest extends ExportTestBase {

	/** The known document of the export tests (red, green and blue frames), its first frame shown. */
	@Before
	public void firstFrameShown() throws Exception {
		onEdt(() -> {
			VisualCanvas first = w.visualRoot.getAllCanvases()[0];
			w.getVisualCanvasPanel().setCanvas(first);
			w.getSelectionModel().setSingleSelection(first);
		});
		waitForIdle();
	}

	/** The folder cups-pdf writes the user's PDF files to. */
	static File pdfFolder() {
		return new File(System.getenv("HOME"), "PDF");
	}

	static Set<String> pdfs() {
		String[] s = pdfFolder().list();
		return new HashSet<String>(s == null ? Arrays.<String>asList() : Arrays.asList(s));
	}

	/**
	 * Chooses the menu item, clicks Print in the page setup and then in the system's print
	 * dialog, and returns the PDF file the printer wrote.
	 */
	static File print(String command) throws Exception {
		final Set<String> before = pdfs();
		chooseMenuItem(w, command);
		final PrintPageDialog setup = (PrintPageDialog) waitForWindow("the page setup", x -> x instanceof PrintPageDialog);
		final String print = Strings.Get("PrintPageDialog.PrintButton");
		onEdt(() -> findButton(setup, print).doClick(0));
		// the system's print dialog (Print and Cancel)
		final JDialog system = (JDialog) waitForWindow("the print dialog",
			x -> x instanceof JDialog && !(x instanceof PrintPageDialog) && findButton(x, "Print") != null);
		final AbstractButton ok = onEdt(() -> findButton(system, "Print"));
		onEdt(() -> ok.doClick(0));
		final File[] written = new File[1];
		waitFor("the printer's PDF file", 2 * TIMEOUT, () -> {
			for (String s : pdfs()) {
				File f = new File(pdfFolder(), s);
				if (!before.contains(s) && s.endsWith(".pdf") && f.length() > 0 && f.lastModified() < System.currentTimeMillis() - 1000) {
					written[0] = f;
					return true;
				}
			}
			return false;
		});
		return written[0];
	}

	/** The number of pages of a PDF file. */
	static int pages(File pdf) throws Exception {
		String s = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("/Type\\s*/Page(?!s)").matcher(s);
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	/** The first page of a PDF file, drawn by Ghostscript at 20 dots an inch. */
	static BufferedImage page(File pdf) throws Exception {
		File png = File.createTempFile("page", ".png");
		Process p = new ProcessBuilder("gs", "-q", "-dBATCH", "-dNOPAUSE", "-dSAFER", "-sDEVICE=png16m", "-r20",
			"-dFirstPage=1", "-dLastPage=1", "-sOutputFile=" + png.getAbsolutePath(), pdf.getAbsolutePath())
			.redirectErrorStream(true).start();
		assertEquals(0, p.waitFor());
		return ImageIO.read(png);
	}

	/** The share of the page's pixels that have about that colour. */
	static double share(BufferedImage page, Color c) {
		int n = 0;
		for (int y = 0; y < page.getHeight(); y++) {
			for (int x = 0; x < page.getWidth(); x++) {
				int p = page.getRGB(x, y);
				if (Math.abs(((p >> 16) & 0xff) - c.getRed()) < 40 && Math.abs(((p >> 8) & 0xff) - c.getGreen()) < 40
					&& Math.abs((p & 0xff) - c.getBlue()) < 40)
					n++;
			}
		}
		return n / (double) (page.getWidth() * page.getHeight());
	}

	/** K1: File ▸ Print prints the current frame, fitted to one page. */
	@Test
	public void k1PrintTheCurrentFrame() throws Exception {
		File pdf = print("printMenu");
		assertEquals(1, pages(pdf));
		BufferedImage page = page(pdf);
		assertTrue("the red frame fills most of the page: " + share(page, Color.red), share(page, Color.red) > 0.5);
		assertEquals(0, share(page, Color.green), 0.001);
	}

	/** K2: File ▸ Print Storyboard prints every frame, as thumbnails, on one page. */
	@Test
	public void k2PrintTheStoryboard() throws Exception {
		File pdf = print("printStoryboardMenu");
		assertEquals(1, pages(pdf));
		BufferedImage page = page(pdf);
		for (Color c : COLORS) {
			double s = share(page, c);
			assertTrue("a thumbnail of " + c + ": " + s, s > 0.01 && s < 0.1);
		}
	}
}
