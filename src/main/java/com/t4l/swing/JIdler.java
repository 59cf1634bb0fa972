package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A small spinning "busy" indicator: twelve spokes, one of them highlighted, going round
 * while the idler is started. A stopped idler paints nothing but keeps its size, so
 * layouts do not jump.
 */
public class JIdler extends JComponent {
	private static final long serialVersionUID = 1L;
	private static final int SPOKES = 12;

	private int step = 0;
	private boolean running = false;
	private final Timer timer;

	public JIdler() {
		setPreferredSize(new Dimension(16, 16));
		setMinimumSize(new Dimension(16, 16));
		setOpaque(false);
		timer = new Timer(80, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				step = (step + 1) % SPOKES;
				repaint();
			}
		});
	}

	/** Starts spinning. */
	public synchronized void start() {
		running = true;
		if (isDisplayable())
			timer.start();
		repaint();
	}

	/** Stops spinning and clears the indicator. */
	public synchronized void stop() {
		running = false;
		timer.stop();
		repaint();
	}

	public boolean isRunning() {
		return running;
	}

	public void addNotify() {
		super.addNotify();
		if (running)
			timer.start();
	}

	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}

	protected void paintComponent(Graphics g) {
		if (!running)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int size = Math.min(getWidth(), getHeight());
		double cx = getWidth() / 2.0;
		double cy = getHeight() / 2.0;
		double outer = size / 2.0 - 1;
		double inner = outer / 2.0;
		g2.setStroke(new BasicStroke(Math.max(1.5f, size / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		Color base = getForeground() == null ? Color.darkGray : getForeground();
		for (int a = 0; a < SPOKES; a++) {
			// the spoke at "step" is darkest, the ones behind it fade out
			int age = (step - a + SPOKES) % SPOKES;
			int alpha = 255 - age * (200 / SPOKES);
			g2.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), Math.max(40, alpha)));
			double angle = 2 * Math.PI * a / SPOKES;
			double sin = Math.sin(angle);
			double cos = Math.cos(angle);
			g2.drawLine((int) (cx + inner * cos), (int) (cy + inner * sin), (int) (cx + outer * cos), (int) (cy + outer * sin));
		}
		g2.dispose();
	}
}
