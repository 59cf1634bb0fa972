package com.t4l.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

/**
 * The rules of the document tree that every edit rests on: the frames (pages and chapters) are
 * inserted, removed and reordered with their parents and the listeners kept right, and the
 * selection tells its listeners of every change and of no non-change.
 */
public class DocumentTreeTest {

	final StringBuilder log = new StringBuilder();

	static VisualCanvas page(String name) {
		VisualCanvas c = new VisualCanvas(Color.white, 32, 24);
		c.setName(name);
		return c;
	}

	static String names(DocumentNode n) {
		StringBuilder sb = new StringBuilder();
		for (int a = 0; a < n.getChildCount(); a++) sb.append(n.getChildAt(a).getName());
		return sb.toString();
	}

	/** Logs the list events of the node as "+index" (added) and "-index" (removed). */
	void listen(DocumentNode n) {
		n.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { log.append("+" + e.getIndex0() + " "); }
			public void intervalRemoved(ListDataEvent e) { log.append("-" + e.getIndex0() + " "); }
			public void contentsChanged(ListDataEvent e) { log.append("~ "); }
		});
	}

	String takeLog() {
		String s = log.toString().trim();
		log.setLength(0);
		return s;
	}

	@Test
	public void insertAndRemoveKeepTheOrderAndTheParentsAndFireListEvents() {
		VisualCanvasGroup g = new VisualCanvasGroup(true), other = new VisualCanvasGroup(true);
		VisualCanvas a = page("a"), b = page("b"), c = page("c");
		listen(g);
		g.add(a);
		g.add(c);
		g.insert(b, 1);
		assertEquals("abc", names(g));
		assertSame(g, b.getParent());
		assertEquals("+0 +1 +1", takeLog());

		g.insert(a, 2); // a child inserted again moves (before "c" here): it is not there twice
		assertEquals("bac", names(g));
		assertEquals("-0 +1", takeLog());

		g.remove(a);
		assertNull(a.getParent());
		assertEquals("bc", names(g));
		assertEquals("-1", takeLog());
		g.remove(a); // not a child: nothing happens
		assertEquals("", takeLog());

		other.insertChild(b, 0, null); // taken from its old parent
		assertEquals("c", names(g));
		assertEquals("b", names(other));
		assertSame(other, b.getParent());
		assertEquals("-0", takeLog());

		g.add(other);
		try {
			other.insert(g, 0);
			fail("a node went into its own descendant");
		} catch (IllegalArgumentException e) {
			assertSame(g, other.getParent());
			assertEquals("b", names(other));
		}
	}

	@Test
	public void reorderingMovesTheChosenChildrenTogetherAndTellsTheTreeModel() {
		VisualCanvasGroup g = new VisualCanvasGroup(true);
		VisualCanvas a = page("a"), b = page("b"), c = page("c"), d = page("d"), e = page("e");
		for (VisualCanvas p : new VisualCanvas[] {a, b, c, d, e}) g.add(p);
		DefaultTreeModel model = new DefaultTreeModel(g.getTreeNodeView());
		model.addTreeModelListener(new TreeModelListener() {
			public void treeNodesInserted(TreeModelEvent ev) { log.append("+" + ev.getChildIndices()[0] + " "); }
			public void treeNodesRemoved(TreeModelEvent ev) { log.append("-" + ev.getChildIndices()[0] + " "); }
			public void treeNodesChanged(TreeModelEvent ev) { }
			public void treeStructureChanged(TreeModelEvent ev) { }
		});
		assertTrue(g.canMoveUp(new DocumentNode[] {a, c}));
		assertFalse(g.canMoveUp(new DocumentNode[] {d, e}));
		assertFalse(g.canMoveDown(new DocumentNode[] {b, a}));

		g.moveUp(new DocumentNode[] {a, c}, model); // "up" is toward the end of the list
		assertEquals("badce", names(g));
		assertEquals("-2 +3 -0 +1", takeLog());
		g.moveDown(new DocumentNode[] {a, c}, model);
		assertEquals("abcde", names(g));
		g.toFront(new DocumentNode[] {b, a}, null);
		assertEquals("cdeab", names(g));
		g.toBack(new DocumentNode[] {b, e}, null);
		assertEquals("ebcda", names(g));
		g.toIndex(new DocumentNode[] {e}, 3, null); // where "d" stands
		assertEquals("bceda", names(g));
		assertSame(g, e.getParent());
	}

	@Test
	public void theSelectionTellsItsListenersOfEveryChangeAndOnlyOfChanges() {
		final SelectionModel sm = new SimpleSelectionModel();
		VisualCanvas a = page("a"), b = page("b"), c = page("c");
		sm.addPreChangeListener(e -> log.append("pre" + sm.getSelectionSize() + " "));
		sm.addChangeListener(e -> log.append("post" + sm.getSelectionSize() + " "));

		assertTrue(sm.setSelection(new DocumentNode[] {a, b, a}));
		assertEquals("pre0 post2", takeLog());
		assertTrue(a.isSelected() && b.isSelected());
		assertSame(a, sm.getLeadingSelection());
		assertFalse(sm.setSelection(new DocumentNode[] {a, b}));
		assertEquals("", takeLog());

		sm.addObjects(new DocumentNode[] {c});
		assertEquals("pre2 post3", takeLog());
		assertSame(c, sm.getLeadingSelection());
		sm.addObjects(new DocumentNode[] {c});
		sm.removeObjects(new DocumentNode[] {page("x")});
		sm.setLeadingSelection(c);
		assertEquals("", takeLog());
		sm.addObjects(new DocumentNode[] {a}); // already selected: only the leading selection changes
		assertEquals("pre3 post3", takeLog());
		assertSame(a, sm.getLeadingSelection());

		sm.removeObjects(new DocumentNode[] {a});
		assertEquals("pre3 post2", takeLog());
		assertFalse(a.isSelected());
		assertSame(c, sm.getLeadingSelection());
		sm.setSingleSelection(null);
		assertEquals("pre2 post0", takeLog());
		assertFalse(b.isSelected() || c.isSelected());
		assertNull(sm.getLeadingSelection());
	}
}
