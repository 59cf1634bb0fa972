package com.t4l.doc.swing;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * A column of whiteboard tool buttons (shown when the frame's "ShowWhiteboardTools" setting is
 * on). One tool is the chosen one; listeners hear when the choice changes, with the id of the
 * tool as the action command.
 */
public class WhiteboardToolPanel extends JPanel {
    final ApplicationFrame frame;
    Vector buttons = new Vector();
    Vector listeners = new Vector();
    int selectedTool = -1;

    public WhiteboardToolPanel(ApplicationFrame frame) {
        super(new GridLayout(0, 1, 2, 2));
        this.frame = frame;
    }

    /**
     * Adds a tool button.
     *
     * @param name the name of the button.
     * @param label its text.
     * @param iconName the image of its icon.
     * @param id the number that identifies the tool.
     */
    public WhiteboardToolButton addTool(String name, String label, String iconName, final int id) {
        WhiteboardToolButton b = new WhiteboardToolButton(this, name, label, iconName, id, false, false);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setSelectedTool(id);
            }
        });
        buttons.add(b);
        add(b);
        revalidate();
        return b;
    }

    public int getSelectedTool() {
        return selectedTool;
    }

    public void setSelectedTool(int id) {
        if (id == selectedTool)
            return;
        selectedTool = id;
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, Integer.toString(id));
        for (int a = 0; a < listeners.size(); a++) {
            ((ActionListener) listeners.get(a)).actionPerformed(e);
        }
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.remove(l);
    }

    public ApplicationFrame getApplicationFrame() {
        return frame;
    }
}
