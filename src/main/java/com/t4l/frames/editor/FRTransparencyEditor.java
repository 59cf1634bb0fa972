/*
 * Lets the user set the transparency of selected objects in a modal dialog, reached from a single
 * "transparency" item in the object menu, instead of through an inspector panel. Choosing the item
 * builds one DialogPanel on first use, reloads it from the editor's current transparency and shows
 * it over the FRWindow. The dialog shows the value as a whole percentage and saves it back as a
 * fraction. The editor hides itself while the window is in capture mode. Two shared listeners
 * record which component a press started on and, when the matching release arrives, tell the
 * document manager to forget changes.
 */
package com.t4l.frames.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.TransparencyEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class FRTransparencyEditor extends TransparencyEditor
{
    public FRTransparencyEditor(FRWindow frame)
    {
        // The same selection model and document manager are handed to the superclass and also kept
        // in this class's own fields below.
        super(frame.getSelectionModel(), frame.getDocumentManager());

        frw = frame;
        docManager = frame.getDocumentManager();
        selectionModel = frame.getSelectionModel();
    }

    public boolean shouldShow()
    {
        // Capture mode overrides every other rule: the editor is hidden then, whatever the
        // superclass would decide.
        if (frw.isCaptureMode()) return false;

        return super.shouldShow();
    }

    /**
     * No inspector panel is offered, so all editing goes through the dialog built in
     * updateObjectMenu.
     */
    public JPanel getPanel()
    {
        return null;
    }

    public void updatePanel()
    {
    }

    FRWindow frw;

    /**
     * Holds the component on which a press started, so that a release is only acted on when it
     * comes from that same component. It is cleared after every release.
     */
    Object eventKey;
    MouseListener eventKeyMouseListener = new MouseAdapter()
    {
        public void mousePressed(MouseEvent e)
        {
            eventKey = e.getSource();
        }

        // The release must come from the component recorded at press time; otherwise forgetChanges
        // is skipped. Either way eventKey is cleared, so a later release cannot match a stale
        // press.
        public void mouseReleased(MouseEvent e)
        {
            if (e.getSource() == eventKey)
            {
                docManager.forgetChanges();
            }
            eventKey = null;
        }
    };
    KeyListener eventKeyKeyListener = new KeyAdapter()
    {
        public void keyPressed(KeyEvent e)
        {
            eventKey = e.getSource();
        }

        // Keyboard counterpart of the mouse listener above. It follows the same rule: a press
        // records its source, and only a matching release calls forgetChanges.
        public void keyReleased(KeyEvent e)
        {
            if (e.getSource() == eventKey)
            {
                docManager.forgetChanges();
            }
            eventKey = null;
        }
    };

    DocumentManager docManager;
    SelectionModel selectionModel;

    /**
     * The dialog body: a label, a percentage field and a trailing "%" label. The last cell is an
     * empty panel with weightx 1 that takes up the spare width and keeps the three controls packed
     * to the left.
     */
    static class DialogPanel extends SaveablePanel
    {
        public DialogPanel(final FRTransparencyEditor editor)
        {
            super();
            this.editor = editor;

            opacityField = new FloatPanel(3, 0f, 100f, 20f, 1f);
            opacityLabel = new JLabel(com.t4l.util.Strings.Get("TRANSPARENCY_LABEL"));
            percentLabel = new JLabel(com.t4l.util.Strings.Get("TRANSPARENCY_PERCENT_LABEL"));

            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            c.insets = new Insets(3, 3, 3, 3);
            add(opacityLabel, c);
            c.gridx++;
            add(opacityField, c);
            c.gridx++;
            add(percentLabel, c);
            c.gridx++;
            c.weightx = 1;
            add(new JPanel(), c);
        }

        protected String getRevertText()
        {
            return null;
        }

        public void load()
        {
            // Converts the stored fraction to a rounded percentage. For example, 0.456 * 100 + 0.5
            // = 46.1, which truncates to 46. The result is then clamped to 0..100 before it goes
            // into the field.
            int percent = (int) ((editor.getTransparency() * 100) + 0.5); // round
            if (percent < 0) percent = 0;
            if (percent > 100) percent = 100;
            opacityField.setFloat(percent);
        }

        public boolean isDirty()
        {
            // the field holds a percentage, the editor a fraction
            if (opacityField.getFloat() / 100f != editor.getTransparency()) return true;
            return false;
        }

        public boolean save()
        {
            // Divides the percentage back into a fraction (for example, 46 becomes 0.46) and
            // passes null as the second argument. Returning true lets the save go through.
            editor.setTransparency(opacityField.getFloat() / 100f, null);
            return true;
        }

        final FRTransparencyEditor editor;

        FloatPanel opacityField;
        JLabel opacityLabel;
        JLabel percentLabel;
    }

    public void updateObjectMenu(javax.swing.JMenu objectMenu)
    {
        // A separator is added only when the menu already holds items, so an empty menu never
        // starts with one.
        if (objectMenu.getItemCount() > 0) objectMenu.addSeparator();
        // The menu item and its listener are built once and then re-added on each menu rebuild.
        if (menuItem == null)
        {
            menuItem = new JMenuItem(Strings.Get("TRANSPARENCY_MENU_ITEM"));
            menuItem.addActionListener(new ActionListener()
            {
                DialogPanel dp;
                public void actionPerformed(ActionEvent e)
                {
                    // The dialog panel is created lazily on first use and then reused. load() runs
                    // before every showing, so the panel always starts from the current
                    // transparency rather than from the last values typed into it.
                    if (dp == null) dp = new DialogPanel(FRTransparencyEditor.this);

                    dp.load();
                    dp.showDialog(frw, Strings.Get("TRANSPARENCY_DIALOG_TITLE"));
                }
            });
        }
        objectMenu.add(menuItem);
    }

    JMenuItem menuItem;
}
