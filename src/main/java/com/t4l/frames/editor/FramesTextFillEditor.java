/*
 * Edits the fill of text boxes belonging to selected text or text bubble objects, rather than the
 * fill of the selected nodes themselves. getFillables and getPaint map each selected node to its
 * text box, and nodes without one are skipped. An inspector row offers a colour well and a file
 * button. An object-menu submenu shows on/off or colour/file items depending on whether fill is
 * required and currently active. The submenu is rebuilt after each SetFillAction the document
 * manager reports, so its on/off items follow the current fill state.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.awt.action.SetFillAction;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedPaintWell;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class FramesTextFillEditor extends FillableEditor
{
    public FramesTextFillEditor(FRWindow frame)
    {
        super(frame);
        this.frame = frame;
        frame.getDocumentManager().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The cast comes before the type check, so every source that reaches this listener
                // must be an Action.
                Action action = (Action) e.getSource();
                if (action instanceof SetFillAction)
                {
                    updateFillMenu();
                }
            }
        });
    }

    protected VisualTextBox getVisualTextBox(DocumentNode node)
    {
        // Non-VisualMember nodes, including null, give null. Callers treat that as "no text box".
        if (node instanceof VisualMember)
        {
            return TextBubbleEditor.getTextBox((VisualMember) node);
        }
        return null;
    }

    public java.awt.Paint getPaint()
    {
        DocumentNode lead = getLeadingSelection();
        VisualTextBox text = getVisualTextBox(lead);
        // Only the lead selection is read: the well shows that object's fill even when several
        // objects are selected.
        if (text != null) return text.getFill();

        return null;
    }

    public DocumentNode[] getFillables()
    {
        DocumentNode[] selected = getSelection();
        // Collects the text boxes, not the selected nodes. For example, selecting two bubbles and
        // one shape yields two entries.
        ArrayList textBoxes = new ArrayList();
        for (int i = 0; i < selected.length; i++)
        {
            VisualTextBox textBox = getVisualTextBox(selected[i]);
            if (textBox != null) textBoxes.add(textBox);
        }
        return DocumentNodeUtils.toDocumentNodeArray(textBoxes);
    }

    public boolean shouldShow()
    {
        if (frame.isCaptureMode()) return false;

        return super.shouldShow();
    }

    public boolean acceptsObject(DocumentNode node)
    {
        if (TextBubbleEditor.isTextOrTextBubble(node)) return true;

        return false;
    }

    public JPanel getPanel()
    {
        return simplePanel;
    }

    public void updatePanel()
    {
        simplePanel.updatePanel();
    }

    FRWindow frame;
    SimplePanel simplePanel = new SimplePanel(this);

    static class SimplePanel extends JPanel
    {
        public SimplePanel(final FramesTextFillEditor editor)
        {
            super(new GridBagLayout());
            this.editor = editor;

            adjusting = 0;

            label = new LocalizedLabel("textColorLabel");
            well1 = new LocalizedPaintWell(Color.white, true);
            chooseFile = new LocalizedButton("FILL_CHOOSE_FILE_BUTTON");

            labelPanel = new JPanel(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0d;
            c.weighty = 0.0d;
            c.insets = new Insets(0, 0, 0, 0);
            add(labelPanel, c);

            c.gridx++;
            c.weightx = 1.0d;
            add(new JPanel(), c); // horizontal glue

            // From here on, every cell uses normalInsets, including the cells later added to
            // labelPanel, because c is reused and its insets are never reset.
            c.insets = FramesTextFillEditor.normalInsets;
            c.gridx++;
            c.weightx = 0.0d;
            c.anchor = GridBagConstraints.EAST;
            add(chooseFile, c);
            chooseFile.setFont(FramesTextFillEditor.preferedFont);
            // The pad button look is applied on macOS only.
            if (OSTricks.usingMac) chooseFile.setUI(new PadButtonUI());

            // The same constraints object is reset to the origin and reused for labelPanel's own
            // grid of label, well and glue.
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0d;
            c.weighty = 0.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            labelPanel.add(label, c);

            c.gridx++;
            labelPanel.add(well1, c);

            c.gridx++;
            c.weightx = 1.0d;
            labelPanel.add(new JPanel(), c);

            well1.setToolTipKey("FILL_COLORWELL1_TOOLTIP");
            well1.setSupportsPaints(false);

            well1.addActionListener(new FramesTextFillWellListener(this));
            chooseFile.addActionListener(new FramesTextFillChooseFileListener(this));

            // These listeners, which are not declared in this class, are attached to the well so
            // that press and release on it can be tracked.
            well1.addMouseListener(editor.eventKeyMouseListener);
            well1.addKeyListener(editor.eventKeyKeyListener);

            Editor.setFont(this, FramesTextFillEditor.preferedFont, null);

            chooseFile.setToolTipText("FILL_CHOOSE_FILE_BUTTON_TIP");
        }

        public void updatePanel()
        {
            if (adjusting > 0) return;
            // The counter is raised while the well's paint is set, so FramesTextFillWellListener
            // ignores the resulting event and does not write the paint back.
            adjusting++;

            Paint p = editor.getPaint();
            well1.setPaint(p);
            adjusting--;
        }

        final FramesTextFillEditor editor;
        int adjusting;

        LocalizedLabel label;
        LocalizedPaintWell well1;
        LocalizedButton chooseFile;
        JPanel labelPanel;
    }

    public void updateObjectMenu(JMenu objectMenu)
    {
        // When the editor should not show, neither the separator nor the submenu is added.
        if (!shouldShow()) return;
        if (objectMenu.getItemCount() > 0) objectMenu.addSeparator();

        if (fillMenu == null)
        {
            colorItem = new LocalizedMenuItem("FILL_SELECT_COLOR");
            offItem = new LocalizedMenuItem("FILL_TURN_OFF");
            onItem = new LocalizedMenuItem("FILL_TURN_ON");
            fileItem = new LocalizedMenuItem("FILL_SELECT_FILE");
            fillMenu = new LocalizedMenu("FILL_SUBMENU_NAME");

            // One listener serves all four items and tells them apart by the identity of the event
            // source.
            ActionListener actionListener = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Object src = e.getSource();
                    if (src == colorItem)
                    {
                        chooseColor(Strings.Get("COLOR_DIALOG_TITLE"));
                    } else if (src == fileItem)
                    {
                        chooseTexturePaintFile();
                    } else if (src == offItem)
                    {
                        setFillActive(false);
                    } else if (src == onItem)
                    {
                        setFillActive(true);
                    }
                }
            };
            colorItem.addActionListener(actionListener);
            fileItem.addActionListener(actionListener);
            offItem.addActionListener(actionListener);
            onItem.addActionListener(actionListener);
        }

        objectMenu.add(fillMenu);
        // The submenu contents are rebuilt on every menu update, so they match the fill state at
        // that moment.
        updateFillMenu();
    }

    private void updateFillMenu()
    {
        // This can be reached from the document manager listener before the menu has been built,
        // so it returns early until updateObjectMenu has created the items.
        if (fillMenu == null) return;

        fillMenu.removeAll();

        // When fill is required, only the colour and file items appear. When it is optional and
        // active, the menu shows off, a separator, then colour and file. When it is inactive, only
        // the on item appears.
        if (!isFillRequired())
        {
            if (isFillActive())
            {
                fillMenu.add(offItem);
                fillMenu.addSeparator();
                fillMenu.add(colorItem);
                fillMenu.add(fileItem);
            } else
            {
                fillMenu.add(onItem);
            }
        } else
        {
            fillMenu.add(colorItem);
            fillMenu.add(fileItem);
        }
    }

    LocalizedMenuItem colorItem;
    LocalizedMenuItem offItem;
    LocalizedMenuItem onItem;
    LocalizedMenuItem fileItem;
    LocalizedMenu fillMenu;
}
