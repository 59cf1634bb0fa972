/*
 * Supplies a one-row inspector panel, a label and a slider from 0 to 1, that edits the volume
 * through VolumeEditor. The slider's changes call setVolume with this editor as the source.
 * updatePanel pushes the editor's volume back into the slider. A shared adjusting counter stops
 * each direction from triggering the other. The editor hides itself in capture mode.
 */
package com.t4l.frames.editor;

import com.t4l.editor.VolumeEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRVolumeEditor extends VolumeEditor
{
    public FRVolumeEditor(FRWindow frame)
    {
        super(frame);

        this.frame = frame;
    }

    static class SimplePanel extends JPanel
    {
        public SimplePanel(final FRVolumeEditor editor)
        {
            super(new GridBagLayout());
            this.editor = editor;

            label = new JLabel(com.t4l.util.Strings.Get("AUDIO_VOLUME"));
            slider = new FloatSlider(0f, 1f);
            sliderListener = new ChangeListener()
            {
                public void stateChanged(ChangeEvent ce)
                {
                    // Ignores changes that happen while the counter is above zero: either
                    // updatePanel is moving the slider, or an earlier setVolume call from this
                    // listener is still running. Either way, the change must not be written back
                    // as a new volume.
                    if (adjusting > 0) return;
                    adjusting++;

                    try
                    {
                        // Passes the editor itself as the second argument along with the slider's
                        // float value.
                        editor.setVolume(slider.getFloat(), editor);
                    }
                    finally
                    {
                        // Decrementing inside finally keeps the counter balanced even if setVolume
                        // throws; otherwise the slider would ignore all later moves.
                        adjusting--;
                    }
                }
            };


            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            // The label keeps its natural size. The slider in the next cell gets weightx 1 and
            // fills horizontally, so it takes all the extra width.
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;

            add(label, c);
            c.gridx++;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;

            add(slider, c);

            slider.addChangeListener(sliderListener);
            label.setFont(FRVolumeEditor.preferedFont);

            slider.setToolTipText(Strings.Get("AUDIO_VOLUME_TIP"));
        }

        public void updatePanel()
        {
            // Raises the counter so that the change event fired by setFloatValueSafely is ignored
            // by sliderListener and is not echoed back through setVolume.
            adjusting++;
            try
            {
                slider.setFloatValueSafely(editor.getVolume());
            }
            finally
            {
                adjusting--;
            }
        }

        final FRVolumeEditor editor;
        int adjusting;

        JLabel label;
        FloatSlider slider;
        ChangeListener sliderListener;

    }

    public JPanel getPanel()
    {
        return simplePanel;
    }

    public void updatePanel()
    {
        simplePanel.updatePanel();
    }

    public boolean shouldShow()
    {
        if (this.frame.isCaptureMode()) return false;

        return super.shouldShow();
    }

    /**
     * Built during field initialisation, which runs after super(frame) returns and before the
     * frame field is assigned.
     */
    SimplePanel simplePanel = new SimplePanel(this);
    FRWindow frame;
}
