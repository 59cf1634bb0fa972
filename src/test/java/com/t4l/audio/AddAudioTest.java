package com.t4l.audio;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.doc.FileDocumentEditor;
import com.t4l.swing.library.FileLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.Test;

/**
 * G1-G5: sound comes into the animation from a file, the microphone, the library, a drop, or with
 * imported frames.
 */
public class AddAudioTest extends AudioTestBase {

	/** G1: Frame > Add Sound File, a file chosen in the file dialog, lands on a track at the cursor. */
	@Test
	public void g1AddAudioFile() throws Exception {
		File wav = tone("drums", 1.2);
		chooseMenuItem(w, "addAudioFile");
		chooseFile(wav);
		AudioEntry e = waitForEntries(1)[0];
		assertEquals(wav, e.getFile());
		assertEquals("drums", e.getName());
		assertEquals(0, e.getStartTime(), 1e-9);
		assertEquals(1.2, e.getDuration(), 0.01);
	}

	/** G1: a file that is not sound is refused with a message. */
	@Test
	public void g1AddFileThatIsNotSound() throws Exception {
		File f = new File(newFolder("sound"), "notaudio.wav");
		Files.write(f.toPath(), "not a sound".getBytes());
		chooseMenuItem(w, "addAudioFile");
		chooseFile(f);
		waitForDialog(Strings.Get("AudioError1", "notaudio.wav"));
		assertEquals(0, entries().length);
	}

	/**
	 * G2: the toolbar's microphone records a sound (Record, Stop, OK in its dialog) that is added
	 * at the quality the preferences ask for; the recorded clip then plays for its length when the
	 * animation plays.
	 */
	@Test
	public void g2RecordNarration() throws Exception {
		animationAtLeast(3);
		final AbstractButton mic = onEdt(() -> findComponent(w, AbstractButton.class,
			b -> "addAudioRecord".equals(b.getActionCommand()) && b.isShowing()));
		assertNotNull("the microphone button", mic);
		later(() -> mic.doClick(0));
		final JDialog d = (JDialog) waitForWindow("the recording dialog",
			x -> x instanceof JDialog && Strings.Get("QTAudioToolkit.RecordDialogTitle").equals(((JDialog) x).getTitle()));
		onEdt(() -> findButton(d, Strings.Get("QTAudioToolkit.RecordButton")).doClick(0));
		// while it records, the dialog asks for Stop, not for OK (which is hidden then)
		final String recording = onEdt(() -> textOf(d));
		assertTrue(recording, recording.contains(Strings.Get("QTAudioToolkit.StopButton")) && !recording.contains(Strings.Get("QTAudioToolkit.OKButton")));
		Thread.sleep(1500);
		onEdt(() -> findButton(d, Strings.Get("QTAudioToolkit.StopButton")).doClick(0));
		onEdt(() -> findButton(d, Strings.Get("QTAudioToolkit.OKButton")).doClick(0));
		final AudioEntry e = waitForEntries(1)[0];
		assertFalse(onEdt(() -> d.isShowing()));
		assertEquals(Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"), e.getName());
		assertEquals(1.5, e.getDuration(), 0.3);
		// the default quality of the "sound.recording" preference: low, 11025 Hz
		assertEquals(11025f, AudioSystem.getAudioFileFormat(e.getFile()).getFormat().getSampleRate(), 0.1f);

		onEdt(() -> w.controller.performPlayPauseAction());
		long played = measurePlayback(5000);
		stopAnimation();
		assertEquals(e.getDuration() * 1000, played, 300);
	}

	/**
	 * G3: a sound in a folder of the library (as in its Sounds folder), double-clicked, is added.
	 */
	@Test
	public void g3AddSoundFromLibrary() throws Exception {
		final File wav = tone("birds", 0.8);
		final LibraryPanel library = onEdt(() -> findComponent(w, LibraryPanel.class, null));
		assertNotNull("the library", library);
		onEdt(() -> library.populateList(new FileLibraryObject(library, wav.getParentFile())));
		// the list is filled by a thread of the library: wait until it holds still
		waitFor("the sound in the library", TIMEOUT, () -> indexOf(library, "birds") >= 0);
		Thread.sleep(300);
		waitFor("a double click on the sound", TIMEOUT, () -> {
			JList list = library.list;
			int i = indexOf(library, "birds");
			Rectangle r = i < 0 ? null : list.getCellBounds(i, i);
			if (r == null)
				return false;
			list.setSelectedIndex(i);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				r.x + r.width / 2, r.y + r.height / 2, 2, false, MouseEvent.BUTTON1));
			return true;
		});
		AudioEntry e = waitForEntries(1)[0];
		assertEquals(wav, e.getFile());
		assertEquals(0.8, e.getDuration(), 0.01);
		onEdt(() -> library.populateList(null));
	}

	/** G4: a sound file dragged from the desktop and dropped on the frame is added. */
	@Test
	public void g4DropAudioFile() throws Exception {
		final File wav = tone("rain", 0.6);
		drop(wav);
		AudioEntry e = waitForEntries(1)[0];
		assertEquals(wav, e.getFile());
		assertEquals("rain", e.getName());
	}

	/** G4: a sound dropped on an animation with no frames is refused with a message. */
	@Test
	public void g4DropAudioWithoutFrames() throws Exception {
		select(onEdt(() -> w.visualRoot.getAllCanvases()));
		menu("delete");
		waitFor("no frames", TIMEOUT, () -> w.visualRoot.getAllCanvases().length == 0);
		drop(tone("rain", 0.6));
		waitForDialog(Strings.Get("AudioErrorNoFrames"));
		assertEquals(0, entries().length);
	}

	/** Drags the file from the desktop over the middle of the frame and drops it there. */
	static void drop(final File f) throws Exception {
		final Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return Arrays.asList(new File[] { f });
			}
		};
		onEdt(() -> {
			DroppableVisualCanvasPanel vcp = (DroppableVisualCanvasPanel) w.getVisualCanvasPanel();
			DropTargetContext dtc = vcp.getDropTarget().getDropTargetContext();
			Point p = new Point(vcp.getContentPanel().getWidth() / 2, vcp.getContentPanel().getHeight() / 2);
			vcp.dragEnter(new DragOver(dtc, p, files));
			vcp.dragOver(new DragOver(dtc, p, files));
			vcp.drop(new Drop(dtc, p, files));
		});
	}

	/**
	 * G5: the sound of a Frames document brought in with Frame > Add from File comes along, placed
	 * where that document's frames start.
	 */
	@Test
	public void g5AudioTravelsWithImportedFrames() throws Exception {
		File wav = tone("voice", 0.7);
		chooseMenuItem(w, "addAudioFile");
		chooseFile(wav);
		waitForEntries(1);
		final File doc = new File(newFolder("doc"), "withsound.frv");
		chooseMenuItem(w, "saveAnimationAs");
		chooseFile(doc);
		waitFor("the document to be saved", TIMEOUT, () -> doc.equals(((FileDocumentEditor) w.getDocumentEditor()).getSavedFile()) && !((FileDocumentEditor) w.getDocumentEditor()).isDirty());
		select(entries());
		menu("delete");
		waitForEntries(0);

		chooseMenuItem(w, "addFrameFile");
		chooseFile(doc);
		AudioEntry e = waitForEntries(1)[0];
		assertEquals("voice", e.getName());
		assertEquals(0.7, e.getDuration(), 0.01);
		double groupStart = onEdt(() -> {
			for (int a = 0; a < w.visualRoot.getChildCount(); a++) {
				if (w.visualRoot.getChildAt(a) instanceof VisualCanvasGroup && "withsound".equals(w.visualRoot.getChildAt(a).getName()))
					return w.visualRoot.getStartTimeOfGroup((VisualCanvasGroup) w.visualRoot.getChildAt(a));
			}
			throw new AssertionError("the frames of the document were not added");
		});
		assertEquals(groupStart, e.getStartTime(), 0.01);
	}

	/**
	 * G5: a frame that took the sound of a snippet (a picture and a sound) is saved; that document
	 * added to this one comes in with its frame and its sound, and the frame here keeps its picture.
	 */
	@Test
	public void g5FrameSoundSavedAndMergedAgain() throws Exception {
		File wav = tone("knock", 0.9);
		final File snippet = new File(newFolder("snippet"), "door.snippet");
		VisualImage picture = new VisualImage(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), false);
		picture.setValue(AudioUtilities.KEY_AUDIO, new AudioEntry(wav));
		new XMLZipWriter(snippet, new XMLDocumentWrapper(picture, snippet.getName(), snippet.getPath()), true, null).run();
		chooseMenuItem(w, "addFrameFile");
		chooseFile(snippet);
		waitForEntries(1);
		final File doc = new File(newFolder("doc"), "door.frv");
		chooseMenuItem(w, "saveAnimationAs");
		chooseFile(doc);
		waitFor("the document to be saved", TIMEOUT, () -> doc.equals(((FileDocumentEditor) w.getDocumentEditor()).getSavedFile()) && !((FileDocumentEditor) w.getDocumentEditor()).isDirty());

		chooseMenuItem(w, "addFrameFile");
		chooseFile(doc);
		waitForEntries(2);
		waitFor("the frames of the document", TIMEOUT, () -> {
			for (int a = 0; a < w.visualRoot.getChildCount(); a++)
				if (w.visualRoot.getChildAt(a) instanceof VisualCanvasGroup && "door".equals(w.visualRoot.getChildAt(a).getName()))
					return true;
			return false;
		});
		for (VisualCanvas c : onEdt(() -> w.visualRoot.getAllCanvases()))
			if ("door".equals(c.getName()))
				assertEquals("the picture of a door frame", 80, (int) onEdt(() -> ((VisualImage) c.getChildAt(0)).getBufferedImage().getWidth()));
	}

	/** A drag over the frame, as the system's drag and drop reports it. */
	static class DragOver extends DropTargetDragEvent {
		final Transferable t;

		DragOver(DropTargetContext dtc, Point p, Transferable t) {
			super(dtc, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE);
			this.t = t;
		}

		public DataFlavor[] getCurrentDataFlavors() {
			return t.getTransferDataFlavors();
		}

		public Transferable getTransferable() {
			return t;
		}

		public void acceptDrag(int dragOperation) {
		}

		public void rejectDrag() {
		}
	}

	/** The drop, as the system's drag and drop reports it. */
	static class Drop extends DropTargetDropEvent {
		final Transferable t;

		Drop(DropTargetContext dtc, Point p, Transferable t) {
			super(dtc, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE);
			this.t = t;
		}

		public DataFlavor[] getCurrentDataFlavors() {
			return t.getTransferDataFlavors();
		}

		public Transferable getTransferable() {
			return t;
		}

		public void acceptDrop(int dropAction) {
		}

		public void rejectDrop() {
			throw new AssertionError("the drop was refused");
		}

		public void dropComplete(boolean success) {
		}
	}

	static int indexOf(LibraryPanel library, String text) {
		ListModel m = library.list.getModel();
		for (int a = 0; a < m.getSize(); a++) {
			Object o = m.getElementAt(a);
			if (o instanceof JLabel && text.equals(((JLabel) o).getText()))
				return a;
		}
		return -1;
	}
}
