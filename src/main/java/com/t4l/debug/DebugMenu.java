/*
 * Builds the debug menu by reflection, with one check box for each public static long field of
 * Debugger whose name ends in _MASK. Ticking a box sets that flag and stores the whole mask in
 * roaming preferences. A change listener on Debugger schedules update on the event thread. update
 * syncs every box with its flag, then adds the menu to the bar or removes it to match
 * Debugger.isDebugging(). The constructor ends with update, so the menu shows only while
 * debugging.
 */
package com.t4l.debug;

import com.t4l.prefs.PreferenceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The developers' menu. It sits in the given menu bar only while the debugger is on, and
 * has a check box for each of the debugger's flags (the choice is kept in the roaming
 * preference <code>debugger.flags</code>), plus memory tools.
 */
public class DebugMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	final JMenuBar menuBar;
	/**
	 * Only the flag check boxes are kept here, so update can sync them without touching the memory
	 * items.
	 */
	final Vector flagItems = new Vector();

	public DebugMenu(JMenuBar menuBar) {
		super("Debug");
		this.menuBar = menuBar;
		// the menu bar keeps this menu (and so its debugger listener) while it is out of the bar
		menuBar.putClientProperty(DebugMenu.class, this);

		// getFields returns public fields only, so a non-public flag gets no box.
		Field[] fields = Debugger.class.getFields();
		for (int a = 0; a < fields.length; a++) {
			int m = fields[a].getModifiers();
			// Only static long fields ending in _MASK become boxes; all other fields are skipped.
			if (!Modifier.isStatic(m) || fields[a].getType() != Long.TYPE || !fields[a].getName().endsWith("_MASK"))
				continue;
			try {
				// The field is static, so no instance is passed.
				final long mask = fields[a].getLong(null);
				String name = fields[a].getName();
				// The label drops the suffix, swaps underscores for spaces and lowers the case:
				// "AWT_BLOCKED_MASK" becomes "awt blocked".
				name = name.substring(0, name.length() - "_MASK".length()).replace('_', ' ').toLowerCase();
				final JCheckBoxMenuItem item = new JCheckBoxMenuItem(name, Debugger.getMask(mask));
				// The mask is stored on the item so that update can read it back later.
				item.putClientProperty("mask", new Long(mask));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Debugger.setMask(mask, item.isSelected());
						// The whole mask is saved, not just this flag, so all flags come back
						// together; without roaming preferences the change lasts only for this
						// run.
						if (PreferenceManager.roaming != null) {
							PreferenceManager.roaming.setLong("debugger.flags", Debugger.getMask());
							PreferenceManager.roaming.save();
						}
					}
				});
				flagItems.add(item);
				add(item);
			} catch (IllegalAccessException e) {
				// not a readable flag
			}
		}
		addSeparator();
		JMenuItem gc = new JMenuItem("Collect Garbage");
		gc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Collection and finalization are asked for first, so the figures printed can
				// reflect freed memory.
				System.gc();
				System.runFinalization();
				printMemory();
			}
		});
		add(gc);
		JMenuItem memory = new JMenuItem("Print Memory");
		memory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				printMemory();
			}
		});
		add(memory);
		JMenuItem threads = new JMenuItem("Print Threads");
		threads.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The calling thread's stack goes to standard error, then one line per live thread
				// to standard output.
				Thread.dumpStack();
				java.util.Map m = Thread.getAllStackTraces();
				java.util.Iterator i = m.keySet().iterator();
				while (i.hasNext()) {
					Thread t = (Thread) i.next();
					System.out.println(t);
				}
			}
		});
		add(threads);

		// Registered after the items are built, since update reads flagItems.
		Debugger.addInstanceChangeListener(listener);
		update();
	}

	static void printMemory() {
		Runtime r = Runtime.getRuntime();
		// Byte counts become kilobytes by integer division: 5,000,000 bytes prints as 4882 KB.
		System.out.println("Memory: " + ((r.totalMemory() - r.freeMemory()) / 1024) + " KB used, "
			+ (r.totalMemory() / 1024) + " KB allocated, " + (r.maxMemory() / 1024) + " KB maximum");
	}

	/** Held here, since the debugger keeps instance listeners only weakly. */
	final ChangeListener listener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// The menu is changed only on the event thread, wherever the change was fired.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					update();
				}
			});
		}
	};

	void update() {
		for (int a = 0; a < flagItems.size(); a++) {
			JCheckBoxMenuItem item = (JCheckBoxMenuItem) flagItems.get(a);
			long mask = ((Long) item.getClientProperty("mask")).longValue();
			item.setSelected(Debugger.getMask(mask));
		}
		boolean inBar = false;
		// The bar is searched by identity, so the menu is added at most once.
		for (int a = 0; a < menuBar.getMenuCount(); a++) {
			if (menuBar.getMenu(a) == this)
				inBar = true;
		}
		if (Debugger.isDebugging() && !inBar) {
			menuBar.add(this);
			// The bar needs revalidate and repaint to lay out and show the change.
			menuBar.revalidate();
			menuBar.repaint();
		} else if (!Debugger.isDebugging() && inBar) {
			menuBar.remove(this);
			menuBar.revalidate();
			menuBar.repaint();
		}
	}
}
