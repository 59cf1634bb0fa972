/*
 * Builds a Window menu for one frame and refills it from WindowManager's visible frames each time
 * the menu is selected, so the list follows windows opened or closed since. The radio item of the
 * frame that owns the menu is the one shown selected.
 */
package com.t4l.window;

import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The Window menu: minimize the window, and a list of the open document windows to bring
 * one to the front. The list is rebuilt each time the menu opens.
 */
public class WindowMenu {

	public static JMenu createJMenu(final Frame frame) {
		final LocalizedMenu menu = new LocalizedMenu(Strings.getDefaultStrings(), "WindowMenu.Name");
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				rebuild(menu, frame);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		rebuild(menu, frame);
		return menu;
	}

	/**
	 * Clears and refills the menu: a Minimize item for the owning frame, then a separator and one
	 * radio item per visible ApplicationFrame; the separator is added only if there is at least
	 * one such frame.
	 */
	static void rebuild(JMenu menu, final Frame frame) {
		menu.removeAll();
		LocalizedMenuItem minimize = new LocalizedMenuItem(Strings.getDefaultStrings(), "WindowMenu.Minimize");
		minimize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frame.setState(Frame.ICONIFIED);
			}
		});
		menu.add(minimize);
		Frame[] frames = WindowManager.getVisibleFrames();
		boolean first = true;
		for (int a = 0; a < frames.length; a++) {
			final Frame f = frames[a];
			if (!(f instanceof com.t4l.doc.swing.ApplicationFrame))
				continue;
			if (first) {
				menu.addSeparator();
				first = false;
			}
			String title = f.getTitle();
			// An untitled window is named by its index in the visible-frame array plus one,
			// counted over all frames, not just document windows.
			if (title == null || title.length() == 0)
				title = "" + (a + 1);
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(title, f == frame);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// An iconified window is restored to normal before it is brought to the front
					// and given focus.
					if (f.getState() == Frame.ICONIFIED)
						f.setState(Frame.NORMAL);
					f.toFront();
					f.requestFocus();
				}
			});
			menu.add(item);
		}
	}
}
