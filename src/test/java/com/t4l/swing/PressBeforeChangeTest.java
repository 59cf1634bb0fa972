package com.t4l.swing;

import static org.junit.Assert.*;

import java.awt.FlowLayout;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSliderUI;

import org.junit.Test;

/**
 * E18: the outline editor records the pressed control in a mouse listener of its own,
 * so a press on the pen-angle dial, or on a slider's thumb off its middle, must reach that
 * listener before the control changes; else the change of the press is an undo step of its own.
 */
public class PressBeforeChangeTest {

	@Test
	public void theEditorsListenerHearsThePressOnTheDialAndOnTheThumbFirst() throws Exception {
		final List<String> heard = new ArrayList<String>();
		final JFrame f = new JFrame();
		final AnglePanel dial = new AnglePanel(false, true, false);
		final FloatSlider slider = new FloatSlider(0.2f, 20f);
		SwingUtilities.invokeAndWait(() -> {
			slider.setFloatValue(6.66f);
			f.getContentPane().setLayout(new FlowLayout());
			f.getContentPane().add(dial);
			f.getContentPane().add(slider);
			f.pack();
			f.setVisible(true);
			for (JComponent c : new JComponent[] { dial, slider })
				c.addMouseListener(new MouseAdapter() {
					public void mousePressed(MouseEvent e) {
						heard.add("press");
					}
				});
			dial.addChangeListener(e -> heard.add("dial turned"));
			slider.addChangeListener(e -> heard.add("thumb moved"));
		});
		SwingUtilities.invokeAndWait(() -> { // once the slider has laid out its track
			press(dial, dial.getWidth() / 2, 2);
			int x = 0;
			while (((BasicSliderUI) slider.getUI()).valueForXPosition(x) < slider.getValue())
				x++;
			press(slider, x + 3, slider.getHeight() / 2);
			f.dispose();
		});
		assertEquals("[press, dial turned, press]", heard.toString());
	}

	static void press(JComponent c, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}
}
