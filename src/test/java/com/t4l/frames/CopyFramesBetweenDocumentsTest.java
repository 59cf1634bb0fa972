package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.datatransfer.ClipboardManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * D9 across windows: frames copied in one window's document (Edit > Copy with the
 * frames selected, through ClipboardManager) paste into a second document opened with File > New
 * (Edit > Paste there), as copies with their names, durations and objects.
 */
public class CopyFramesBetweenDocumentsTest {

	@After
	public void oneFreshWindow() throws Exception {
		freshDocument();
	}

	@Test
	public void framesCopiedInOneDocumentPasteIntoAnother() throws Exception {
		final int mark = consoleMark();
		final FRWindow a = freshDocument();
		// the first frame gets a text box (toolbar Text), its duration is changed; a second frame is added
		onEdt(() -> {
			a.selectionModel.setSelection(new DocumentNode[] { a.visualRoot.getCanvas(0) });
			a.addTextButton.doClick(0);
			a.vcp.stopEditingText(true);
			a.visualRoot.getCanvas(0).setCadence(900);
		});
		waitFor("the text box", TIMEOUT, () -> a.visualRoot.getCanvas(0).getChildCount() == 1);
		chooseMenuItem(a, "addFrameBlank");
		waitFor("a second frame", TIMEOUT, () -> a.visualRoot.getCanvasCount() == 2);
		final List<String> copied = describe(a);

		onEdt(() -> a.selectionModel.setSelection(a.visualRoot.getCanvases()));
		waitForIdle();
		chooseMenuItem(a, "copy");
		waitFor("the frames on the clipboard", TIMEOUT, () -> ClipboardManager.getClipboardContents((String[]) null) instanceof List
			&& ((List) ClipboardManager.getClipboardContents((String[]) null)).size() == 2);

		// File > New opens a second window
		chooseMenuItem(a, "newAnimation");
		waitFor("a second window", TIMEOUT, () -> frWindows().size() == 2);
		final FRWindow b = frWindows().get(1);
		waitForIdle();
		final int before = onEdt(() -> b.visualRoot.getCanvasCount());
		final List<String> expected = describe(b);
		expected.addAll(copied);

		chooseMenuItem(b, "paste");
		waitFor("the pasted frames", TIMEOUT, () -> b.visualRoot.getCanvasCount() == before + 2);
		assertEquals(expected, describe(b));
		// copies: the first document keeps its own frames and objects
		assertEquals(copied, describe(a));
		onEdt(() -> {
			for (int i = 0; i < 2; i++)
				assertNotSame(a.visualRoot.getCanvas(i), b.visualRoot.getCanvas(before + i));
			assertNotSame(a.visualRoot.getCanvas(0).getChildAt(0), b.visualRoot.getCanvas(before).getChildAt(0));
		});
		assertEquals("", stackTraces(mark));
	}

	/** Each frame of the window's document: name, duration, and its objects (kind, bounds, text). */
	static List<String> describe(final FRWindow w) throws Exception {
		return onEdt(() -> {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < w.visualRoot.getCanvasCount(); i++) {
				VisualCanvas c = w.visualRoot.getCanvas(i);
				StringBuilder sb = new StringBuilder(c.getName() + " " + c.getDuration() + "s");
				for (int j = 0; j < c.getChildCount(); j++) {
					DocumentNode n = c.getChildAt(j);
					sb.append("; ").append(n.getClass().getSimpleName()).append(' ').append(((com.t4l.visual.VisualMember) n).getBounds());
					if (n instanceof VisualTextBox)
						sb.append(" \"").append(((VisualTextBox) n).getText()).append('"');
				}
				list.add(sb.toString());
			}
			return list;
		});
	}
}
