/*
 * Reads and sets the alpha of selected objects that have transparency, and stores per-class
 * opacity values on the selected document editor. Setting goes through SetTransparencyAction on
 * that editor's action manager, and a LockedException drops the change silently. The constructor's
 * listeners refresh the panel and re-record the leading selection after each transparency action.
 * Whenever the selection changes, they re-record every selected object and then the leading one.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetTransparencyAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class TransparencyEditor extends Editor {
  DocumentManager docManager;

  /**
   * Holds the class names seen by recordOpacity and is created on first use. It only grows, so
   * every type once recorded stays listed for clearing.
   */
  private Vector registeredTypes;
  
  /**
   * Passes the whole selection, not only transparent objects, together with eventKey, to the
   * action.
   */
  public void setTransparency(float newTransparency, Object eventKey) {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    try {
      SetTransparencyAction action = new SetTransparencyAction(docEditor,
        selectionModel.getSelection(), newTransparency, eventKey);
      docEditor.getActionManager().perform(action);
    }
    catch (LockedException e) {
    }
  }

  /**
   * Uses the leading selection's alpha if it has one, otherwise the first transparent object in
   * the selection, otherwise 1.0f.
   */
  public float getTransparency() {
    Object obj = selectionModel.getLeadingSelection();
    // get transparency of leading selection
    if (obj instanceof HasTransparency) {
      return ((HasTransparency)obj).getAlpha();
    }
    // if not possible, get transparency of first transparent object
    Object[] t = selectionModel.getSelection();
    for (int i = 0; i < t.length; i++) {
      if (t[i] instanceof HasTransparency) {
        return ((HasTransparency)t[i]).getAlpha();
      }
    }
    // default to opaque
    return 1.0f;
  }

  public TransparencyEditor(SelectionModel selectionModel, DocumentManager docManager) {
    super(selectionModel);
    this.docManager = docManager;
    docManager.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof SetTransparencyAction) {
          updatePanel();
          // Re-recording after the action keeps the stored opacity of the leading selection in
          // step with its new alpha.
          recordOpacity(TransparencyEditor.this.selectionModel.getLeadingSelection());
        }
      }
    });
    selectionModel.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        Object[] obj = TransparencyEditor.this.selectionModel.getSelection();
        for (int i = 0; i < obj.length; i++) {
          TransparencyEditor.this.recordOpacity(obj[i]);
        }
        TransparencyEditor.this.recordOpacity(TransparencyEditor.this.selectionModel.getLeadingSelection());
      }
    });
  }

  /**
   * Stores the alpha under "opacity." plus the class name; for example, a transparent object of
   * class Foo with alpha 0.5 sets "opacity.Foo" to 0.5. For a null or non-transparent object, it
   * instead clears the key of every class registered so far. It then repeats the process for each
   * child of a document node.
   */
  public void recordOpacity (Object obj)
  {
    if (registeredTypes == null)
      registeredTypes = new Vector();
    String key = null;
    if (obj != null)
    {
      key = obj.getClass().getName();
      if (! registeredTypes.contains (key))
        registeredTypes.add (key);
    }
    // Registration happens before this check, so types are remembered even while no document
    // editor is selected.
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if (docEditor == null)
      return;

    if (! (obj instanceof HasTransparency))
    {
      for (int i = 0; i < registeredTypes.size(); i ++)
      {
        key = (String)registeredTypes.get (i);
        docEditor.set ("opacity." + key, null);
      }      
    }
    else
    {
      docEditor.set ("opacity." + key, new Float (((HasTransparency)obj).getAlpha()));
    }
    
    // Recursion covers the whole subtree, and each child may set or clear keys in its turn.
    if (obj instanceof DocumentNode)
    {
      DocumentNode node = (DocumentNode)obj;
      int count = node.getChildCount();
      for (int i = 0; i < count; i++)
         recordOpacity (node.getChildAt(i));
    }
  }
  
  public boolean shouldShow() {
    return acceptsAllInSelection(false);
  }
  
  public boolean acceptsObject(DocumentNode obj) {
    return (obj instanceof HasTransparency);
	}
}
