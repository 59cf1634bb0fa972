package com.t4l.visual.effects;

import com.t4l.text.effects.ObjectAnimationManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * The object effect (fly in, fade...) of one member: the name of the effect and its
 * option, as the member stores them, and the painting of the member at a tick of the
 * page's animation through the ObjectAnimationManager.
 */
public class ManagedObjectAnimation {
	final VisualMember member;
	final String name;
	final String option;

	public ManagedObjectAnimation(VisualMember member, String name, String option) {
		this.member = member;
		this.name = name;
		this.option = option;
	}

	/** The key of the effect, such as "effects.flyIn". */
	public String getName() {
		return name;
	}

	/** The key of the option of the effect, such as "effects.fromWest", or null. */
	public String getOption() {
		return option;
	}

	/**
	 * Paints the member as the effect shows it at the tick: MIN_TICK is the start of
	 * the effect and MAX_TICK its end.
	 */
	public void paint(float tick, Graphics g, boolean topleft, boolean includeChildren, boolean previewMode) {
		float progress = tick / VisualCanvas.MAX_TICK;
		if(progress < 0) progress = 0;
		if(progress > 1) progress = 1;
		Graphics2D g2 = (Graphics2D)g.create();
		try {
			if(topleft) {
				Rectangle2D r = member.getBounds(true, true);
				g2.translate(-r.getX(), -r.getY());
			}
			ObjectAnimationManager.paintAnimation(g2, member, name, option, progress);
		} finally {
			g2.dispose();
		}
	}

	public String toString() {
		return "ManagedObjectAnimation[" + name + ", " + option + "]";
	}
}
