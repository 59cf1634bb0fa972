package com.t4l.frames.editor;

import com.t4l.awt.SimpleTextBox;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.AudioEntryEditor;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/********************************************************************************
 * FRAudioMultipleEditor is a concrete implementation of AudioEntryEditor
 * which displays audio for the case where the user has selected more than
 * one AudioEntry object.  In that case, it is impossible to edit the object
 * because it isn't entirely known which one you want.
 ********************************************************************************/


public class FRAudioMultipleEditor extends AudioEntryEditor {
    JPanel textPanel = new JPanel(new GridBagLayout());

    /**
     * A single cell with full weight and BOTH fill, so the message box takes up the whole panel.
     */
    public FRAudioMultipleEditor(ApplicationFrame f) {
        super(f);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = c.BOTH;

        String text = com.t4l.util.Strings.Get("AUDIO_MULTIPLE_SELECTED");
        SimpleTextBox stb = new SimpleTextBox(preferedFont, text, Color.black, true);
        stb.setHorizontalAlignment(0);
        SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb);

        textPanel.add(stbc, c);
    }

    /**
     * Shown only when more than one audio entry is selected. With one entry or none it stays
     * hidden.
     */
    public boolean shouldShow() {
        if (super.shouldShow() && getAudioEntries().length > 1)
        return true;
        return false;
    }

    /**
     * The panel holds only static text, so there is nothing to stop or refresh.
     */
    public void stopPlaying() {
    }

    public JPanel getPanel() {
        return textPanel;
    }

    public void updatePanel() {
    }

}
