package com.t4l.frames;

import static org.junit.Assert.*;

import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Robot;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Adding frames and importing (jobs C1-C14): each job is started from the window as a user does
 * it (menu items, file chooser, drops on the window's drop targets, toolbar and mouse).
 */
public class FramesAddTest {
	FRWindow w;

	/** A fresh document (the window's own reset) with one blank frame added from the Frame menu. */
	@Before
	public void fresh() throws Exception {
		w = FramesTestSupport.start();
		FramesTestSupport.onEdt(() -> w.docEditor.reset());
		FramesTestSupport.chooseMenuItem(w, "addFrameBlank");
		FramesTestSupport.waitFor("one frame", 10000, () -> w.visualRoot.getCanvasCount() == 1);
		FramesTestSupport.waitForIdle();
	}

	VisualCanvas frame(final int i) throws Exception {
		return FramesTestSupport.onEdt(() -> w.visualRoot.getCanvas(i));
	}

	static File png(File dir, String name, int width, int height, Color c) throws Exception {
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, width, height);
		g.dispose();
		File f = new File(dir, name);
		ImageIO.write(bi, "png", f);
		return f;
	}

	/** An animated GIF with one 40x30 picture per colour. */
	static File gif(File dir, String name, Color[] colors) throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		File f = new File(dir, name);
		ImageOutputStream out = ImageIO.createImageOutputStream(f);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		for (int a = 0; a < colors.length; a++) {
			BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(colors[a]);
			g.fillRect(0, 0, 40, 30);
			g.dispose();
			writer.writeToSequence(new IIOImage(bi, null, null), null);
		}
		writer.endWriteSequence();
		out.close();
		return f;
	}

	/**
	 * Drops a transferable on a component at a point (component coordinates) the way the system
	 * hands a drag to the component's drop target: drag enter, drag over, drop.
	 */
	static void drop(final Component c, final Transferable t, final Point p) throws Exception {
		FramesTestSupport.onEdt(() -> {
			DropTarget dt = c.getDropTarget();
			assertNotNull("a drop target on " + c, dt);
			DropTargetContext ctx = dt.getDropTargetContext();
			DropTargetDragEvent drag = new DropTargetDragEvent(ctx, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE) {
				public DataFlavor[] getCurrentDataFlavors() {
					return t.getTransferDataFlavors();
				}

				public boolean isDataFlavorSupported(DataFlavor f) {
					return t.isDataFlavorSupported(f);
				}

				public Transferable getTransferable() {
					return t;
				}
			};
			dt.dragEnter(drag);
			dt.dragOver(drag);
			dt.drop(new DropTargetDropEvent(ctx, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE) {
				public DataFlavor[] getCurrentDataFlavors() {
					return t.getTransferDataFlavors();
				}

				public boolean isDataFlavorSupported(DataFlavor f) {
					return t.isDataFlavorSupported(f);
				}

				public Transferable getTransferable() {
					return t;
				}

				public void acceptDrop(int action) {
				}

				public void rejectDrop() {
				}

				public void dropComplete(boolean success) {
				}
			});
			return null;
		});
	}

	/** Files as a file manager drags them. */
	static Transferable files(final File... f) {
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor d) {
				return d.equals(DataFlavor.javaFileListFlavor);
			}

			public Object getTransferData(DataFlavor d) {
				return Arrays.asList(f);
			}
		};
	}

	/** C1: Frame > Add blank frame puts a blank frame after the selected one and shows it; undo removes it. */
	@Test
	public void addBlankFrameC1() throws Exception {
		final VisualCanvas first = frame(0);
		FramesTestSupport.chooseMenuItem(w, "addFrameBlank");
		FramesTestSupport.waitFor("two frames", 10000, () -> w.visualRoot.getCanvasCount() == 2);
		final VisualCanvas added = frame(1);
		assertNotSame(first, added);
		assertEquals(0, added.getChildCount());
		assertEquals(800, added.getWidth());
		assertEquals(0.5, added.getDuration(), 0.001);
		FramesTestSupport.waitFor("the new frame shown", 10000, () -> w.vcp.getCanvas() == added);
		FramesTestSupport.chooseMenuItem(w, "undo");
		FramesTestSupport.waitFor("one frame again", 10000, () -> w.visualRoot.getCanvasCount() == 1);
	}

	/** C2, C13: Add frame from file with a large picture: a new frame holds it, scaled to the frame. */
	@Test
	public void addFrameFromImageFileC2() throws Exception {
		File f = png(FramesTestSupport.newFolder("c2"), "red.png", 1600, 1200, Color.red);
		FramesTestSupport.chooseMenuItem(w, "addFrameFile");
		FramesTestSupport.chooseFile(f);
		FramesTestSupport.waitFor("two frames", 20000, () -> w.visualRoot.getCanvasCount() == 2);
		VisualCanvas vc = frame(1);
		assertEquals("red", vc.getName());
		assertEquals(1, vc.getChildCount());
		assertTrue(vc.getChildAt(0) instanceof VisualImage);
		Rectangle2D r = ((VisualComponent) vc.getChildAt(0)).getBounds();
		assertEquals(800, r.getWidth(), 1);
		assertEquals(600, r.getHeight(), 1);
	}

	/** C3: an animated GIF added as frames gives one frame per picture, named after the file. */
	@Test
	public void addFramesFromAnimatedGifC3() throws Exception {
		File f = gif(FramesTestSupport.newFolder("c3"), "anim.gif", new Color[] { Color.red, Color.green, Color.blue });
		FramesTestSupport.chooseMenuItem(w, "addFrameFile");
		FramesTestSupport.chooseFile(f);
		FramesTestSupport.waitFor("four frames", 20000, () -> w.visualRoot.getCanvasCount() == 4);
		for (int a = 1; a <= 3; a++) {
			assertEquals("anim " + a, frame(a).getName());
			assertTrue(frame(a).getChildAt(0) instanceof VisualImage);
		}
	}

	/** C4: Frame > Add folder of images adds one frame per picture, in natural order. */
	@Test
	public void addFolderC4() throws Exception {
		File dir = FramesTestSupport.newFolder("c4");
		png(dir, "pic10.png", 80, 60, Color.red);
		png(dir, "pic2.png", 80, 60, Color.green);
		png(dir, "pic1.png", 80, 60, Color.blue);
		FramesTestSupport.chooseMenuItem(w, "addFrameFolder");
		FramesTestSupport.chooseFile(dir);
		FramesTestSupport.waitFor("four frames", 20000, () -> w.visualRoot.getCanvasCount() == 4);
		assertEquals("pic1", frame(1).getName());
		assertEquals("pic2", frame(2).getName());
		assertEquals("pic10", frame(3).getName());
	}

	/** C5: a saved project added through Add frame from file comes in as a group after the frame. */
	@Test
	public void mergeProjectC5() throws Exception {
		final File f = new File(FramesTestSupport.newFolder("c5"), "other.frv");
		FramesTestSupport.chooseMenuItem(w, "addFrameBlank");
		FramesTestSupport.waitFor("two frames", 10000, () -> w.visualRoot.getCanvasCount() == 2);
		// written as Save writes it, from a copy so the window's document stays as it is
		com.t4l.xml.XMLSerializable copy = FramesTestSupport.onEdt(() -> (com.t4l.xml.XMLSerializable) w.animation.cloneNode());
		new com.t4l.xml.XMLZipWriter(f, new com.t4l.xml.XMLDocumentWrapper(copy, f.getName(), f.getPath()), true, null).run();
		fresh();
		FramesTestSupport.chooseMenuItem(w, "addFrameFile");
		FramesTestSupport.chooseFile(f);
		FramesTestSupport.waitFor("three frames", 20000, () -> w.visualRoot.getCanvasCount() == 3);
		DocumentNode g = FramesTestSupport.onEdt(() -> w.visualRoot.getChildAt(1));
		assertTrue(g instanceof VisualCanvasGroup);
		assertEquals("other", g.getName());
		assertEquals(2, ((VisualCanvasGroup) g).getCanvasCount());
	}

	/**
	 * C8: a movie address (at the server's root) dropped on the canvas is downloaded (from a server
	 * here) and its frames added, named after the file.
	 */
	@Test
	public void downloadMovieUrlC8() throws Exception {
		final byte[] data = Files.readAllBytes(gif(FramesTestSupport.newFolder("c8"), "clip.gif", new Color[] { Color.red, Color.blue }).toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/clip.gif", ex -> {
			ex.getResponseHeaders().add("Content-Type", "image/gif");
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.gif";
			drop(w.vcp.getContentPanel(), new StringSelection(url), new Point(100, 100));
			FramesTestSupport.waitFor("three frames", 20000, () -> w.visualRoot.getCanvasCount() == 3);
			assertEquals("clip 1", frame(1).getName());
			assertEquals("clip 2", frame(2).getName());
		} finally {
			server.stop(0);
		}
	}

	/** C9: Frame > Add image puts the chosen picture on the current frame. */
	@Test
	public void addImageC9() throws Exception {
		File f = png(FramesTestSupport.newFolder("c9"), "blue.png", 100, 50, Color.blue);
		final VisualCanvas vc = frame(0);
		FramesTestSupport.chooseMenuItem(w, "addImage");
		FramesTestSupport.chooseFile(f);
		FramesTestSupport.waitFor("an image on the frame", 20000, () -> vc.getChildCount() == 1);
		assertTrue(vc.getChildAt(0) instanceof VisualImage);
		assertEquals(1, w.visualRoot.getCanvasCount());
	}

	/** C10: a picture file dropped on the canvas lands on the shown frame, inside it. */
	@Test
	public void dropImageOnCanvasC10() throws Exception {
		File f = png(FramesTestSupport.newFolder("c10"), "green.png", 100, 50, Color.green);
		final VisualCanvas vc = frame(0);
		drop(w.vcp.getContentPanel(), files(f), new Point(100, 100));
		FramesTestSupport.waitFor("an image on the frame", 20000, () -> vc.getChildCount() == 1);
		assertEquals("green", vc.getChildAt(0).getName());
		Rectangle2D r = ((VisualComponent) vc.getChildAt(0)).getBounds();
		assertTrue(r.toString(), new Rectangle2D.Double(-0.5, -0.5, 801, 601).contains(r));
	}

	/** C11: with no frames, a folder dropped on the empty-document panel becomes frames. */
	@Test
	public void dropFolderOnEmptyPanelC11() throws Exception {
		File dir = FramesTestSupport.newFolder("c11");
		png(dir, "a.png", 80, 60, Color.red);
		png(dir, "b.png", 80, 60, Color.green);
		FramesTestSupport.onEdt(() -> w.docEditor.reset());
		FramesTestSupport.waitForIdle();
		final FRWindow.EmptyAnimationPanel empty = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(w, FRWindow.EmptyAnimationPanel.class, e -> e.isShowing()));
		assertNotNull("the empty-document panel shows", empty);
		drop(empty, files(dir), new Point(10, 10));
		FramesTestSupport.waitFor("two frames", 20000, () -> w.visualRoot.getCanvasCount() == 2);
		assertEquals("a", frame(0).getName());
		assertEquals("b", frame(1).getName());
		FramesTestSupport.waitFor("the frame list shows them", 5000, () -> w.frameTree.getRowCount() == 2);
	}

	/** C14: a fill chosen for the shape tool is given to the shapes drawn next. */
	@Test
	public void rememberedFillForNewShapeC14() throws Exception {
		final VisualCanvas vc = frame(0);
		FramesTestSupport.onEdt(() -> w.addShapeButton.doClick(0));
		FramesTestSupport.waitFor("shape mode", 5000, () -> w.vcp.getMode() == VisualCanvasPanel.SHAPE_MODE);
		final com.t4l.frames.editor.FRShapesGradientFillEditor fillEditor = FramesTestSupport.onEdt(() -> {
			com.t4l.editor.Editor[] e = w.getEditingPanel().getObjectEditors();
			for (int a = 0; a < e.length; a++)
				if (e[a] instanceof com.t4l.frames.editor.FRShapesGradientFillEditor)
					return (com.t4l.frames.editor.FRShapesGradientFillEditor) e[a];
			return null;
		});
		FramesTestSupport.onEdt(() -> fillEditor.setFill(Color.magenta));
		try {
			drawDrag(0.2);
			FramesTestSupport.waitFor("a shape on the frame", 10000, () -> vc.getChildCount() == 1);
			// the tool goes back to the arrow after one shape; the next shape gets the remembered fill
			FramesTestSupport.waitFor("the arrow tool", 5000, () -> w.vcp.getMode() != VisualCanvasPanel.SHAPE_MODE);
			FramesTestSupport.onEdt(() -> w.addShapeButton.doClick(0));
			FramesTestSupport.waitFor("shape mode", 5000, () -> w.vcp.getMode() == VisualCanvasPanel.SHAPE_MODE);
			drawDrag(0.5);
			FramesTestSupport.waitFor("two shapes on the frame", 10000, () -> vc.getChildCount() == 2);
			for (int a = 0; a < 2; a++) {
				VisualShape s = (VisualShape) vc.getChildAt(a);
				assertEquals(Color.magenta, s.getFill());
				assertTrue(s.isFillActive());
			}
		} finally {
			FramesTestSupport.onEdt(() -> w.arrowToolButton.doClick(0));
		}
	}

	/** Drags the mouse across the canvas from the given fraction of its size. */
	void drawDrag(double from) throws Exception {
		final Component content = w.vcp.getContentPanel();
		Point p = FramesTestSupport.onEdt(() -> content.getLocationOnScreen());
		Dimension d = FramesTestSupport.onEdt(() -> content.getSize());
		Robot r = new Robot();
		r.setAutoDelay(30);
		int x = p.x + (int) (d.width * from), y = p.y + (int) (d.height * from);
		r.mouseMove(x, y);
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int a = 1; a <= 10; a++)
			r.mouseMove(x + a * d.width / 40, y + a * d.height / 40);
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		FramesTestSupport.waitForIdle();
	}
}
