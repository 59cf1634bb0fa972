/*
 * Supplies a "convert to shape" item for the object menu when the selection is made of text boxes
 * or text bubbles; the editor has no panel. Choosing the item performs ConvertTextToShapeAction on
 * the selected document editor. The item's enabled state is recomputed from the selection just
 * before it is added to a menu. It is also recomputed after every action the document manager
 * reports.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ConvertTextToShapeAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class VisualTextBoxEditor extends Editor {

	/**
	 * One item shared by every menu it is added to. Its label comes from Strings in the main
	 * constructor and again on each locale update.
	 */
	JMenuItem convertToShape = new JMenuItem();

  /**
   * Returns true once the action has been performed. Returns false on any exception, which
   * includes the null-pointer failure when no document editor is selected.
   */
  public boolean convertToShape()
  {
    try
    {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      ConvertTextToShapeAction action = new ConvertTextToShapeAction(docEditor);
      docEditor.getActionManager().perform(action);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }
  
	DocumentManager docManager;

	ApplicationFrame frame;

	public VisualTextBoxEditor(ApplicationFrame applicationFrame) {
		super(applicationFrame.getSelectionModelDelegate());
		frame = applicationFrame;
		docManager = applicationFrame.getDocumentManager();
    convertToShape.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        convertToShape();
      }
    });
		// Field initializers run before the constructor body, so actionListener is already set
		// when it is registered here.
		docManager.addActionListener(actionListener);
		convertToShape.setText(Strings.Get("TextBoxEditorConvertToShapeMenu"));
	}
	
	/**
	 * The custom label lasts only until updateEditorLocale resets it to the localized string.
	 */
	public VisualTextBoxEditor(ApplicationFrame applicationFrame, String menuItemName) {
		this(applicationFrame);
		convertToShape.setText(menuItemName);
	}

	/**
	 * The editor shows only when the frame has a canvas panel holding a canvas and the selection
	 * passes acceptsAllInSelection.
	 */
	public boolean shouldShow() {
    if (frame.getVisualCanvasPanel() != null)
      if (frame.getVisualCanvasPanel().getCanvas() != null)
        return acceptsAllInSelection(false);
    return false;
  }

  /**
   * Returns false as soon as a selected text box, direct or inside a scroll pane, is empty or all
   * whitespace. For example, "  \n" blocks conversion while " a" does not. Text bubbles and other
   * nodes are ignored, so an empty selection gives true.
   */
  protected boolean isConvertible() {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
    for (int i = 0; i < selection.length; i++) {
      // text bubbles are not checked
      if (TextBubbleEditor.isTextBubble(selection[i])) {
        continue;
      }
      if (selection[i] instanceof VisualScrollPane) {
        // Writes the unwrapped child back into the selection array.
        selection[i] = ((VisualScrollPane)selection[i]).getChildAt(0);
      }
      if (selection[i] instanceof VisualTextBox) {
        String text = ((VisualTextBox)selection[i]).getText();
        boolean substance = false;
        for (int j = 0; j < text.length() && !substance; j++) {
          if (!Character.isWhitespace(text.charAt(j))) {
            substance = true;
          }
        }
        if (!substance) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * An exception, such as having no selected document editor, is swallowed and leaves the previous
   * enabled state.
   */
  protected void updateMenuItemState() {
    try {
      convertToShape.setEnabled(isConvertible());
    }
    catch (Exception e) {
    }
  }
  
  public void updateObjectMenu (JMenu objectMenu)
  {
    updateMenuItemState();
    objectMenu.add (convertToShape);
  }

  public void updateEditorLocale(Locale locale) {
    convertToShape.setText(Strings.Get("TextBoxEditorConvertToShapeMenu"));
  }

  public boolean acceptsObject(DocumentNode obj) {
    return TextBubbleEditor.isTextOrTextBubble(obj);
	}
  
	/**
	 * Null because this editor contributes only a menu item and no panel.
	 */
	public JPanel getPanel() {
		return null;
	}

	public void updatePanel() {
	}

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
      updateMenuItemState();
		}
	};

}
