/*
 * Lock editor for an FRWindow that offers an unlock panel whose button calls setLocked(false). It
 * refreshes the editing panel's main contents after each lock action the document manager reports.
 * Canvases and canvas groups are refused by acceptsObject, and the editor shows only when
 * acceptsAllInSelection(true) holds. It offers no canvas-background items, and its contextual
 * entries are left out while a text box is being edited.
 */
package com.t4l.frames.editor;

import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.LockEditor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class FRLockEditor extends LockEditor {

    FRWindow w;
    EditingPanel ep;
    
    public FRLockEditor(FRWindow w,EditingPanel ep)
    {
        super(w.getSelectionModel(),w.getDocumentManager());
        this.ep = ep;
        this.w=w;
        // add an ActionListener on the DocumentManager
        w.getDocumentManager().addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent e)
            {
                Object o = e.getSource();
                // The match is by class name and ignores case: any source whose fully qualified
                // name contains setlockaction counts, and the editing panel's main contents are
                // then refreshed.
                if (o != null && o.getClass().getName().toLowerCase().indexOf("setlockaction")!=-1)
                    FRLockEditor.this.ep.updateMainContents();
            }
        });
    }
    static class UnlockPanel extends JPanel
    {
        LocalizedButton unlockButton;
        LocalizedTextArea textBox;
        ActionListener actionListener;
        final FRLockEditor owner;
        public UnlockPanel(FRLockEditor editor)
        {
            super(new GridBagLayout());
            this.owner = editor;
            unlockButton = new LocalizedButton("UNLOCK_BUTTON");
            textBox = new LocalizedTextArea("UNLOCK_TEXT");
            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    owner.setLocked(false);
                }
            };
           
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.insets=normalInsets;
            c.weightx=1;
            c.weighty=0;
            c.fill=GridBagConstraints.HORIZONTAL;
            c.gridwidth=1;
            add(textBox,c);
            c.gridy++;
            // The button keeps its natural size instead of stretching like the text box above it.
            c.fill=GridBagConstraints.NONE;
            add(unlockButton,c);
            textBox.setEditable(false);
            textBox.setOpaque(false);
            textBox.setLineWrap(true);
            textBox.setWrapStyleWord(true);
            textBox.setFont(new Font("Default",Font.PLAIN,12));
            Dimension dim = new Dimension(200,50);
            textBox.setMinimumSize(dim);
            // A fixed 200 by 50 minimum and preferred size make the layout reserve that space for
            // the wrapped text whatever its length.
            textBox.setPreferredSize(dim);
            unlockButton.addActionListener(actionListener);
            unlockButton.setToolTipText(Strings.Get("LOCK_UNLOCK_BUTTON_TIP"));
        }
        
    }
    @Override
    public boolean showContextualItemsForCanvas()
    {
        return false; // will not consider locking as a background-editor
    }
    @Override
    public JPanel getUnlockPanel()
    {
        return unlockPanel;
    }
    /**
     * Created during field initialisation, before the constructor body sets ep and w; the panel
     * needs only the editor, for setLocked.
     */
    UnlockPanel unlockPanel = new UnlockPanel(this); 
    
    public boolean shouldShow() {
        return acceptsAllInSelection(true);            
    }

    @Override
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D location) {
        if (w.isTextBoxInEditingMode())
            return; // no contextual menu when in text editing
        super.updateContextualMenu(menu,clickedObject,location);
    }

    /**
     * Canvases and canvas groups are refused before the inherited check, so neither reaches it.
     */
    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualCanvasGroup)
            return false; // don't accept these
        else if (obj instanceof VisualCanvas)
            return false; // don't accept the canvas!
        return super.acceptsObject(obj);
    }
}
