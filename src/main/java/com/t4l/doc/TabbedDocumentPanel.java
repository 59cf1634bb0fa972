package com.t4l.doc;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Several documents in one window: a row of tabs, one for each document, over the view of the
 * selected one. A tab's close button asks to save the document if it changed, then closes it.
 * The selected tab follows the document manager's selected document editor, and the other way
 * around.
 */
public class TabbedDocumentPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The tab of one document.
	 */
	public class DocumentTab extends JPanel {
		private static final long serialVersionUID = 1L;

		final FileDocumentEditor docEditor;
		final Component view;
		final JLabel label = new JLabel();
		final JButton closeButton = new JButton("x");
		/** Close requests being handled (a request that is not finished ignores new clicks). */
		int closingRequest = 0;
		/** Closes the tab and its document, once the user agreed. */
		final Runnable closeRunnable = new Runnable() {
			public void run() {
				removeDocument(DocumentTab.this.docEditor);
			}
		};

		DocumentTab(FileDocumentEditor docEditor, Component view) {
			super(new FlowLayout(FlowLayout.LEFT, 4, 2));
			this.docEditor = docEditor;
			this.view = view;
			closeButton.setMargin(new Insets(0, 3, 0, 3));
			closeButton.setFocusable(false);
			add(label);
			add(closeButton);
			setBorder(BorderFactory.createLineBorder(Color.gray));
			updateName();
			closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					requestClose();
				}
			});
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					setSelectedDocumentEditor(DocumentTab.this.docEditor);
				}
			});
			docEditor.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					updateName();
				}
			});
		}

		public FileDocumentEditor getDocumentEditor() {
			return docEditor;
		}

		void updateName() {
			String name = docEditor.getName();
			if (docEditor.getSavedFile() != null) name = docEditor.getSavedFile().getName();
			label.setText(name);
		}

		/** Asks to close the document (saving it first if the user wants). */
		public void requestClose() {
			if (closingRequest > 0) return;
			closingRequest++;
			new DocumentTabCloser(this).run();
		}

		void setSelected(boolean b) {
			setOpaque(b);
			setBackground(b ? Color.white : null);
			repaint();
		}
	}

	final SimpleDocumentManager documentManager;
	final JPanel tabRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
	final CardLayout cards = new CardLayout();
	final JPanel content = new JPanel(cards);
	final Vector tabs = new Vector();

	public TabbedDocumentPanel(SimpleDocumentManager documentManager) {
		super(new BorderLayout());
		this.documentManager = documentManager;
		add(tabRow, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
		documentManager.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				showSelected();
			}
		});
	}

	/** Adds a document with the component that shows it, and selects it. */
	public DocumentTab addDocument(FileDocumentEditor docEditor, Component view) {
		DocumentTab tab = new DocumentTab(docEditor, view);
		tabs.add(tab);
		tabRow.add(tab);
		content.add(view, Integer.toString(System.identityHashCode(docEditor)));
		documentManager.addDocumentEditor(docEditor);
		setSelectedDocumentEditor(docEditor);
		revalidate();
		repaint();
		return tab;
	}

	/** Removes a document (without asking anything). */
	public void removeDocument(DocumentEditor docEditor) {
		DocumentTab tab = getTab(docEditor);
		if (tab == null) return;
		tabs.remove(tab);
		tabRow.remove(tab);
		content.remove(tab.view);
		if (tab.docEditor.getSavedFile() != null) tab.docEditor.setFileLocking(tab.docEditor.getSavedFile(), false);
		documentManager.removeDocumentEditor(docEditor);
		showSelected();
		revalidate();
		repaint();
	}

	public int getDocumentCount() {
		return tabs.size();
	}

	public DocumentTab getTab(DocumentEditor docEditor) {
		for (int a = 0; a < tabs.size(); a++) {
			DocumentTab t = (DocumentTab) tabs.get(a);
			if (t.docEditor == docEditor) return t;
		}
		return null;
	}

	public void setSelectedDocumentEditor(DocumentEditor docEditor) {
		if (documentManager.getSelectedDocumentEditor() != docEditor) {
			documentManager.setSelectedDocumentEditor(docEditor);
		} else {
			showSelected();
		}
	}

	/** Shows the view and marks the tab of the selected document. */
	void showSelected() {
		DocumentEditor selected = documentManager.getSelectedDocumentEditor();
		for (int a = 0; a < tabs.size(); a++) {
			DocumentTab t = (DocumentTab) tabs.get(a);
			t.setSelected(t.docEditor == selected);
			if (t.docEditor == selected) cards.show(content, Integer.toString(System.identityHashCode(t.docEditor)));
		}
	}
}
