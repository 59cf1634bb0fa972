package com.t4l.doc.swing;

import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Options panel of a window: the panels of the object editors that apply to the selection,
 * one below the other, and in place of them (with a title and a Done button) a detail panel that
 * an editor asks to show.
 * <P>
 * It follows the selection and the actions of the window's documents: the editors shown change
 * with the selection, and each editor also adds its commands to the window's object (Options)
 * menu. Editors whose alignment is SwingConstants.BOTTOM are kept at the bottom of the panel.
 */
public abstract class EditingPanel extends JPanel implements DisplaysPanels, Localizable {
	/**
	 * A detail panel that wants to know when it is shown and when it is closed.
	 */
	public static interface RegisteredPanel {
		/** The panel is about to be shown. */
		public void showPanel();

		/** The panel was closed. */
		public void hidePanel();
	}

	static final String MAIN_CARD = "EditingPanel.main";

	/** The window this panel is in. */
	protected ApplicationFrame appFrame;

	Editor[] editors;
	CardLayout cardLayout = new CardLayout();
	JPanel cards = new JPanel(cardLayout);
	JPanel editorsPanel = new JPanel(new GridBagLayout());
	JScrollPane scrollPane;

	/** name -> Registration */
	Hashtable registered = new Hashtable();
	/** The name of the detail panel shown, or null when the editors are shown. */
	String shownName = null;
	Vector changeListeners = new Vector();
	Editor[] lastShownEditors = null;

	class Registration {
		JComponent panel;
		String titleKey;
		JPanel card;
		JLabel titleLabel;
	}

	ChangeListener selectionListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			scheduleUpdate();
		}
	};

	ActionListener documentListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			scheduleUpdate();
		}
	};

	boolean updateScheduled = false;

	Runnable updateRunnable = new Runnable() {
		public void run() {
			updateScheduled = false;
			updateEverything();
		}
	};

	public EditingPanel(ApplicationFrame frame) {
		super(new BorderLayout());
		appFrame = frame;
		editorsPanel.setOpaque(false);
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(editorsPanel, BorderLayout.CENTER);
		scrollPane = new JScrollPane(holder, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		cards.add(scrollPane, MAIN_CARD);
		add(cards, BorderLayout.CENTER);

		editors = initEditors(frame);
		if (editors == null)
			editors = new Editor[0];

		SelectionModel sm = frame.getSelectionModel();
		if (sm != null)
			sm.addChangeListener(selectionListener);
		if (frame.getDocumentManager() != null)
			frame.getDocumentManager().addActionListener(documentListener);
		// The editors shown depend on the canvas mode too (drawing tools, cropping, eyedropper).
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null)
			vcp.addPropertyChangeListener("mode", new java.beans.PropertyChangeListener() {
				public void propertyChange(java.beans.PropertyChangeEvent e) {
					scheduleUpdate();
				}
			});
		updateEverything();
	}

	/**
	 * Makes the object editors of this panel, in the order they are shown.
	 */
	public abstract Editor[] initEditors(ApplicationFrame frame);

	/**
	 * Relocalizes every editor, also those whose panels are not shown now (and so are not among
	 * this panel's children).
	 */
	public void updateLocale(Locale l) {
		for (int a = 0; a < editors.length; a++)
			editors[a].updateLocale(l);
		for (Enumeration e = registered.elements(); e.hasMoreElements();) {
			Registration r = (Registration) e.nextElement();
			r.titleLabel.setText(getTitle(r.titleKey));
		}
	}

	/**
	 * The object editors of this panel.
	 */
	public Editor[] getObjectEditors() {
		return editors;
	}

	/**
	 * The space around the separators between editors.
	 */
	public Insets getSeparatorInsets() {
		return new Insets(3, 0, 3, 0);
	}

	/**
	 * The widest this panel gets, in pixels.
	 */
	public int getMaximumWidth() {
		return Integer.MAX_VALUE;
	}

	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		d.width = Math.min(d.width + scrollPane.getVerticalScrollBar().getPreferredSize().width, getMaximumWidth());
		return d;
	}

	public Dimension getMaximumSize() {
		Dimension d = super.getMaximumSize();
		d.width = Math.min(d.width, getMaximumWidth());
		return d;
	}

	/**
	 * Whether the panel changes while nothing is selected.
	 */
	protected boolean shouldUpdateForNoSelection() {
		return true;
	}

	/**
	 * Whether the panel changes while the animation plays (it normally waits for the end, so
	 * playback is not slowed down).
	 */
	protected boolean shouldUpdateForPlayback() {
		return false;
	}

	boolean isPlaying() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		return vcp != null && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE;
	}

	void scheduleUpdate() {
		if (updateScheduled)
			return;
		updateScheduled = true;
		SwingUtilities.invokeLater(updateRunnable);
	}

	/**
	 * Refreshes the panel: which editors are shown, their values and the object menu.
	 */
	public void updateEverything() {
		if (!SwingUtilities.isEventDispatchThread()) {
			scheduleUpdate();
			return;
		}
		if (isPlaying() && !shouldUpdateForPlayback())
			return;
		SelectionModel sm = appFrame.getSelectionModel();
		if (sm != null && sm.getSelectionSize() == 0 && !shouldUpdateForNoSelection())
			return;
		for (int a = 0; a < editors.length; a++) {
			try {
				if (editors[a].shouldShow())
					editors[a].updatePanel();
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			}
		}
		updateMainContents();
		updateObjectMenu();
	}

	/**
	 * Shows the panels of the editors that apply now, with separators between them.
	 */
	public void updateMainContents() {
		if (!SwingUtilities.isEventDispatchThread()) {
			scheduleUpdate();
			return;
		}
		Vector top = new Vector();
		Vector bottom = new Vector();
		for (int a = 0; a < editors.length; a++) {
			boolean show = false;
			try {
				show = editors[a].shouldShow() && editors[a].getPanel() != null;
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			}
			if (show) {
				if (editors[a].getEditingPanelAlignment() == SwingConstants.BOTTOM)
					bottom.add(editors[a]);
				else
					top.add(editors[a]);
			}
		}
		Vector all = new Vector(top);
		all.addAll(bottom);
		Editor[] shown = (Editor[]) all.toArray(new Editor[all.size()]);
		if (lastShownEditors != null && java.util.Arrays.equals(shown, lastShownEditors))
			return;
		lastShownEditors = shown;

		editorsPanel.removeAll();
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.NORTH;
		boolean weightUsed = false;
		for (int a = 0; a < top.size(); a++) {
			Editor e = (Editor) top.get(a);
			if (a > 0)
				addSeparator(e, c);
			weightUsed |= addEditor(e, c);
		}
		// The filler takes the free height, so what follows sits at the bottom.
		c.weighty = weightUsed ? 0 : 1;
		c.fill = GridBagConstraints.BOTH;
		JPanel filler = new JPanel();
		filler.setOpaque(false);
		editorsPanel.add(filler, c);
		c.gridy++;
		for (int a = 0; a < bottom.size(); a++) {
			Editor e = (Editor) bottom.get(a);
			addSeparator(e, c);
			addEditor(e, c);
		}
		editorsPanel.revalidate();
		editorsPanel.repaint();
	}

	void addSeparator(Editor e, GridBagConstraints c) {
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = getSeparatorInsets();
		editorsPanel.add(e.getJSeparator(SwingConstants.HORIZONTAL), c);
		c.gridy++;
		c.insets = new Insets(0, 0, 0, 0);
	}

	/**
	 * @return true if the editor takes some of the free height.
	 */
	boolean addEditor(Editor e, GridBagConstraints c) {
		JPanel p = e.getPanel();
		double weight = e.getEditingPanelVerticalWeight();
		c.weighty = weight;
		c.fill = e.getEditingPanelVerticalFill() ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 0);
		editorsPanel.add(p, c);
		c.gridy++;
		return weight > 0;
	}

	/**
	 * Rebuilds the window's object menu from the editors.
	 */
	protected void updateObjectMenu() {
		JMenu menu = appFrame.getObjectMenu();
		if (menu == null)
			return;
		menu.removeAll();
		for (int a = 0; a < editors.length; a++) {
			try {
				editors[a].updateObjectMenu(menu);
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			}
		}
		menu.setEnabled(menu.getItemCount() > 0);
	}

	// ------------------------------------------------------------------ detail panels

	/**
	 * Registers a detail panel under a name; the title is a key of the default strings (or the
	 * title itself when there is no such key).
	 */
	public void registerPanel(JComponent panel, String name, String titleKey) {
		Registration r = (Registration) registered.get(name);
		if (r != null) {
			if (r.panel == panel) {
				r.titleKey = titleKey;
				r.titleLabel.setText(getTitle(titleKey));
				return;
			}
			cards.remove(r.card);
		}
		r = new Registration();
		r.panel = panel;
		r.titleKey = titleKey;
		r.card = new JPanel(new BorderLayout());
		JPanel header = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(4, 4, 4, 4);
		r.titleLabel = new JLabel(getTitle(titleKey));
		r.titleLabel.setFont(r.titleLabel.getFont().deriveFont(Font.BOLD));
		header.add(r.titleLabel, c);
		c.gridx = 1;
		c.weightx = 0;
		c.anchor = GridBagConstraints.EAST;
		LocalizedButton done = new LocalizedButton("EditingPanel.DoneButton");
		final String registeredName = name;
		done.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (registeredName.equals(shownName))
					showMainContents();
			}
		});
		header.add(done, c);
		r.card.add(header, BorderLayout.NORTH);
		JScrollPane sp = new JScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setBorder(BorderFactory.createEmptyBorder());
		r.card.add(sp, BorderLayout.CENTER);
		registered.put(name, r);
		cards.add(r.card, name);
	}

	static String getTitle(String key) {
		if (key == null)
			return "";
		String s = Strings.Get(key);
		return s == null ? key : s;
	}

	/**
	 * Shows a detail panel in place of the editors; a panel not registered yet is registered
	 * under the name first.
	 */
	public void showPanel(JComponent panel, String name) {
		Registration r = (Registration) registered.get(name);
		if (r == null || r.panel != panel) {
			if (name.equals(shownName))
				closeShownPanel();
			registerPanel(panel, name, name);
			r = (Registration) registered.get(name);
		}
		if (name.equals(shownName))
			return;
		closeShownPanel();
		if (panel instanceof SaveablePanel) {
			try {
				((SaveablePanel) panel).load();
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		shownName = name;
		cardLayout.show(cards, name);
		if (panel instanceof RegisteredPanel) {
			try {
				((RegisteredPanel) panel).showPanel();
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			}
		}
		revalidate();
		repaint();
		fireChangeListeners();
	}

	/**
	 * Closes the detail panel shown, if any, and shows the editors again.
	 */
	public void showMainContents() {
		if (shownName == null)
			return;
		closeShownPanel();
		cardLayout.show(cards, MAIN_CARD);
		revalidate();
		repaint();
		fireChangeListeners();
		updateEverything();
	}

	/**
	 * Saves and closes the detail panel shown.
	 */
	void closeShownPanel() {
		if (shownName == null)
			return;
		Registration r = (Registration) registered.get(shownName);
		shownName = null;
		if (r == null)
			return;
		if (r.panel instanceof SaveablePanel) {
			SaveablePanel sp = (SaveablePanel) r.panel;
			try {
				if (sp.isDirty())
					sp.save();
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		if (r.panel instanceof RegisteredPanel) {
			try {
				((RegisteredPanel) r.panel).hidePanel();
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			}
		}
	}

	/**
	 * Whether the detail panel registered under the name is the one shown (and this panel is on
	 * screen).
	 */
	public boolean isShowing(String name) {
		return name != null && name.equals(shownName) && isShowing();
	}

	/**
	 * The name of the detail panel shown, or null.
	 */
	public String getShownPanelName() {
		return shownName;
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l))
			changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	protected void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < changeListeners.size(); a++) {
			try {
				((ChangeListener) changeListeners.get(a)).stateChanged(e);
			} catch (RuntimeException ex) {
				ErrorManager.println(ex);
			}
		}
	}
}
