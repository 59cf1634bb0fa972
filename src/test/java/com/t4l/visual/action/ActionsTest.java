package com.t4l.visual.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.t4l.SystemConfiguration;
import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.ActionManager;
import com.t4l.action.AddToMultipleAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.audio.action.ChangeFileAudioEntryAction;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.xml.XMLUtils;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * H20 and the edits of D-G: each kind of undoable action, done, undone and redone, leaves the
 * document exactly as it was before (undo) or after (redo), and makes the change it stands for.
 * The document is the one of a frames window: pages in a group, audio tracks beside it.
 */
public class ActionsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	final SelectionModel sm = new SimpleSelectionModel();
	final DocumentEditor ed = new SimpleDocumentEditor(null, sm, null);
	final VisualTreeAnimation root = new VisualTreeAnimation(2);
	final VisualCanvasGroup doc = (VisualCanvasGroup) root.getChildAt(0);
	final VisualCanvas p1 = page("a"), p2 = page("b");
	final VisualShape s1 = shape(), s2 = shape();

	public ActionsTest() {
		doc.add(p1);
		doc.add(p2);
		p1.add(s1);
		p1.add(s2);
	}

	static VisualCanvas page(String name) {
		VisualCanvas c = new VisualCanvas(Color.white, 64, 48);
		c.setName(name);
		return c;
	}

	static VisualShape shape() {
		return new VisualShape(new Rectangle2D.Double(20, 10, 30, 20), true);
	}

	static String names(DocumentNode n) {
		StringBuilder sb = new StringBuilder();
		for (int a = 0; a < n.getChildCount(); a++) sb.append(n.getChildAt(a).getName());
		return sb.toString();
	}

	/** Every node of the tree: its class, ID, saved values and children. */
	static String state(DocumentNode n) {
		TreeMap<Object, String> values = new TreeMap<>();
		for (Object e : n.getPermanentValues().entrySet()) {
			values.put(((Map.Entry) e).getKey(), XMLUtils.encode(((Map.Entry) e).getValue(), null));
		}
		StringBuilder sb = new StringBuilder(n.getClass().getSimpleName() + n.getID() + values + "[");
		for (DocumentNode c : n.getChildArray()) sb.append(state(c));
		return sb.append("]").toString();
	}

	/**
	 * Makes the action (some callers change the nodes between making and performing it), does it,
	 * undoes it and redoes it. After each step the document must be as before or after the first
	 * do, and <code>check</code> (told whether the action is in force) must pass.
	 */
	Action cycle(Callable<Action> make, Consumer<Boolean> check) throws Exception {
		String before = state(root);
		Action a = make.call();
		a.doAction();
		check.accept(true);
		String after = state(root);
		a.undoAction();
		assertEquals(before, state(root));
		check.accept(false);
		a.doAction();
		assertEquals(after, state(root));
		check.accept(true);
		return a;
	}

	@Test
	public void addActionsPutTheNodesInAndTakeThemOut() throws Exception {
		sm.setSelection(new DocumentNode[] {s2});
		VisualShape s = shape();
		cycle(() -> new AddAction(ed, p1, s, 1, false, 0), done -> {
			assertSame(done ? p1 : null, s.getParent());
			assertEquals(done ? s : s2, p1.getChildAt(1));
			assertArrayEquals(new DocumentNode[] {done ? s : s2}, sm.getSelection());
		});
		VisualCanvas n = page("n");
		cycle(() -> new AddAction(ed, TreePosition.forSibling(p1), new DocumentNode[] {n}, false, 0),
			done -> assertEquals(done ? "anb" : "ab", names(doc)));
		VisualShape m = shape();
		cycle(() -> new AddToMultipleAction(ed, new DocumentNode[] {p2, n}, new DocumentNode[] {m}, -1, false, 0), done -> {
			assertEquals(done ? 1 : 0, p2.getChildCount());
			assertEquals(done ? 1 : 0, n.getChildCount());
			if (done) assertNotEquals(m.getID(), n.getChildAt(0).getID());
		});
	}

	@Test
	public void removeActionPutsEveryNodeBackWhereItWas() throws Exception {
		VisualShape s3 = shape();
		p2.add(s3);
		sm.setSelection(new DocumentNode[] {s1, s2, s3});
		cycle(() -> new RemoveAction(ed, new DocumentNode[] {s3, s1, p2}), done -> {
			assertEquals(done ? "a" : "ab", names(doc));
			assertSame(p2, s3.getParent()); // removed with its page, not on its own
			assertEquals(done ? 1 : 2, p1.getChildCount());
			assertEquals(done ? 1 : 3, sm.getSelectionSize());
		});
	}

	@Test
	public void reorderActionMovesFramesInTheOrderGivenAndPutsThemBack() throws Exception {
		VisualCanvasGroup chapter = new VisualCanvasGroup(true);
		chapter.setName("h");
		VisualCanvas c = page("c");
		chapter.add(c);
		doc.add(chapter);
		cycle(() -> new ReorderAction(ed, new DocumentNode[] {c, p2}, new TreePosition(doc, null), null),
			done -> assertEquals(done ? "cbah/" : "abh/c", names(doc) + "/" + names(chapter)));
	}

	@Test
	public void combinedActionUndoesItsPartsLastFirstAndTakesBackThePartsDoneBeforeAFailure() throws Exception {
		VisualCanvas n = page("n");
		cycle(() -> new CombinedAction(new AddAction(ed, doc, n, false, 0),
				new ReorderAction(ed, new DocumentNode[] {n}, new TreePosition(doc, null), null)),
			done -> assertEquals(done ? "nab" : "ab", names(doc)));

		Action both = new CombinedAction(new AddAction(ed, p1, shape(), false, 0), new AddAction(ed, p2, shape(), false, 0));
		p2.setLocked(true);
		String before = state(root);
		try {
			both.doAction();
			fail("a page locked after the action was made took a member");
		} catch (IllegalArgumentException e) {
			assertEquals(before, state(root));
		}
	}

	@Test
	public void changeObjectsActionsPutBackTheRecordedValues() throws Exception {
		double x = s1.getBounds(true, false).getX();
		cycle(() -> { // as a drag does it: made first, then the member moves, then it is performed
			Action a = new ChangeObjectsAction(ed, new DocumentNode[] {s1});
			s1.translate(10, 5);
			return a;
		}, done -> assertEquals(done ? x + 10 : x, s1.getBounds(true, false).getX(), 1e-6));
		cycle(() -> new SetTransparencyAction(ed, new DocumentNode[] {p1, s2}, 0.25f, null),
			done -> assertEquals(done ? 0.25f : 1f, s2.getAlpha(), 1e-6));
		cycle(() -> new CropCanvasAction(ed, new VisualCanvas[] {p1}, new Rectangle2D.Double(10, 5, 40, 30)), done -> {
			assertEquals(done ? 40 : 64, p1.getWidth());
			assertEquals(done ? x : x + 10, s1.getBounds(true, false).getX(), 1e-6);
		});
		cycle(() -> new SetImageFilterAction(ed, new DocumentNode[] {root}, new Chromakey(Color.green, 0.2f), true, false),
			done -> assertEquals(done, p2.getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY) instanceof Chromakey));
	}

	@Test
	public void setFillAndSetDurationActionsPutBackTheOldValues() throws Exception {
		// stored values: undoing stores the fill read before the change, so a default would come back stored
		p1.setFillActive(true);
		s1.setFill(Color.green);
		p2.setFill(Color.blue);
		p2.setFillActive(false);
		cycle(() -> new SetFillAction(ed, new DocumentNode[] {p1, p2, s1}, Color.red, true, null), done -> {
			assertEquals(done ? Color.red : Color.blue, p2.getFill());
			assertEquals(done, p2.isFillActive());
			assertEquals(done ? Color.red : Color.green, s1.getFill());
		});
		for (VisualCanvas p : new VisualCanvas[] {p1, p2}) { // stored too, for the same reason
			p.setTimeScale(4);
			p.setCadence(1);
		}
		float d = p2.getDuration();
		cycle(() -> new SetDurationAction(ed, new VisualCanvas[] {p1, p2}, new float[] {2, 0.5f}, null),
			done -> assertEquals(done ? 0.5f : d, p2.getDuration(), 1e-6));
	}

	/** After a save, a transparent action taken out of the history (as the shape tools do) leaves the document clean. */
	@Test
	public void aTransparentActionTakenOutAfterASaveLeavesTheDocumentClean() throws Exception {
		final ActionManager m = new ActionManager();
		final Action a = new SetFillAction(ed, new DocumentNode[] {s1}, Color.red, null);
		final Action t = new SetFillAction(ed, new DocumentNode[] {s2}, Color.blue, null);
		t.setTransparent(true);
		SwingUtilities.invokeAndWait(() -> {
			m.perform(a);
			m.perform(t);
			m.savePerformed();
			m.removeAction(t);
			assertFalse(m.isDirty());
		});
	}

	@Test
	public void groupAndUngroupActionsRebuildThePage() throws Exception {
		SystemConfiguration.roamingPreferencesFolder = folder.newFolder().getPath();
		SystemConfiguration.nonRoamingPreferencesFolder = null;
		PreferenceManager.initialize("test.pref", null); // as the program's start does: groups read their limits there
		s2.setAlpha(0.5f);
		GroupAction group = (GroupAction) cycle(() -> new GroupAction(ed, new Object[] {s1, s2}, false), done -> {
			assertEquals(done ? 1 : 2, p1.getChildCount());
			assertEquals(done, s1.getParent() instanceof VisualGroup && s2.getParent() == s1.getParent());
		});
		VisualGroup g = group.getGroup();
		g.setAlpha(0.5f);
		cycle(() -> new UngroupAction(ed, new DocumentNode[] {g}), done -> {
			assertSame(done ? p1 : g, s2.getParent());
			assertEquals(done ? 0.25f : 0.5f, s2.getAlpha(), 1e-6);
		});
	}

	@Test
	public void vectorizerModifyActionPutsBackThePointsOfTheShapeBeingDrawn() throws Exception {
		SimpleVectorizer v = new SimpleVectorizer();
		v.addPoint(0, 0, 0);
		v.addPoint(20, 0, 1);
		VisualShape drawn = new VisualShape(v);
		p2.add(drawn);
		cycle(() -> {
			Action a = new VectorizerModifyAction(ed, drawn, "corner");
			v.addPoint(20, 20, 2); // as the polygon tool adds a corner
			drawn.setShape(v.getShape(), false);
			return a;
		}, done -> assertEquals(done ? 3 : 2, v.size()));
	}

	@Test
	public void audioEntryActionsMoveAClipAndChangeItsFile() throws Exception {
		AudioTrack t1 = (AudioTrack) root.getChildAt(1), t2 = (AudioTrack) root.getChildAt(2);
		File f1 = wav("one"), f2 = wav("two");
		AudioEntry e = new AudioEntry(0.5, f1, "clip");
		t1.add(e);
		cycle(() -> new ChangeAudioEntryAction(ed, e, 1.5, 0.1, t2), done -> {
			assertSame(done ? t2 : t1, e.getParent());
			assertEquals(done ? 1.5 : 0.5, e.getStartTime(), 1e-9);
		});
		cycle(() -> new ChangeFileAudioEntryAction(ed, e, f2), done -> {
			assertEquals(done ? f2 : f1, e.getFile());
			assertEquals(f1, e.getOriginalFile());
		});
	}

	/** A fifth of a second of silence. */
	File wav(String name) throws Exception {
		File f = new File(folder.getRoot(), name + ".wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), new AudioFormat(8000, 8, 1, true, false),
			1600), AudioFileFormat.Type.WAVE, f);
		return f;
	}
}
