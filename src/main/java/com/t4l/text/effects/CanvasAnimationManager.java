/*
 * Keeps a static registry from canvas effect names to the renderers that implement them, filled
 * with the built-in effects when the class loads. Callers list the names a canvas supports, fetch
 * options, and hand painting or Animation2D building to the registered renderer, with a plain
 * fallback when a name is unknown.
 */
package com.t4l.text.effects;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.generic.StaticImageAnimation2D;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class CanvasAnimationManager {

	/**
	 * Maps effect name to CanvasAnimationRenderer; the first renderer registered under a name
	 * keeps it, and later ones are ignored for that name.
	 */
	static Hashtable map = new Hashtable();

	private static boolean added;

	static {
		initialize();
		added = false;
	}

	/**
	 * Names come back sorted and limited to renderers that accept the target.
	 */
	public static String[] getNames(VisualCanvas target) {
		TreeSet set = new TreeSet();
		for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (((CanvasAnimationRenderer) entry.getValue()).canRender(target)) {
				set.add(entry.getKey());
			}
		}
		return (String[]) set.toArray(new String[set.size()]);
	}

	public static void initialize() {
		if (!added) {
			added = true;
			addCanvasAnimationRenderer(new BasicCanvasEffects());
		}
	}

	public static void addCanvasAnimationRenderer(CanvasAnimationRenderer r) {
		String[] names = new String[0];
		// A renderer whose getNames throws is logged and registers nothing.
		try {
			names = r.getNames();
		} catch (Throwable t) {
			System.err.println("An error occurred while getting the names of the supported text effects:");
			ErrorManager.println(t);
		}
		for (int a = 0; a < names.length; a++) {
			if (!map.containsKey(names[a])) {
				map.put(names[a], r);
			}
		}

	}

	public static String[] getOptions(String type) {
		CanvasAnimationRenderer r = (CanvasAnimationRenderer) map.get(type);
		String[] options = new String[0];
		// An unknown type leaves r null; the resulting exception is logged and an empty array
		// returned.
		try {
			options = r.getOptions(type);
		} catch (Throwable t) {
			System.err.println(new StringBuffer().append("An error occurred while getting the options for the text effect \"").append(type).append("\"").toString());
			ErrorManager.println(t);
		}
		return options;
	}

	public static void paintAnimation(Graphics2D g, VisualCanvas animatedCanvas, String type, String options, Object data, float progress) {
		// Quality hints are set before the lookup so the unknown-name fallback, which paints the
		// canvas directly, gets them too.
		BasicCanvasEffects.setQuality(g);
		CanvasAnimationRenderer r = (CanvasAnimationRenderer) map.get(type);
		if (r == null) {
			animatedCanvas.paint(g, true);
			return;
		}
		Throwable error = null;
		try {
			r.paintAnimation(g, animatedCanvas, type, options, data, progress);
		} catch (Throwable t) {
			error = t;
		}
		// Unchecked exceptions and errors propagate unchanged; any checked throwable is logged
		// with the effect name and options and rethrown wrapped in a RuntimeException.
		if (error != null) {
			if (error instanceof RuntimeException) {
				throw (RuntimeException) error;
			} else if (error instanceof Error) {
				throw (Error) error;
			}
			System.err.println(new StringBuffer().append("The following error occurred while trying to paint the text effect \"").append(type).append(" ").append(options).append("\":").toString());
			ErrorManager.println(error);
			throw new RuntimeException(new StringBuffer().append("An error occurred while trying to paint the text effect \"").append(type).append(" ").append(options).append("\".  See the error log for details.").toString());
		}
	}

	public boolean canRenderFlash(String type) {
		CanvasAnimationRenderer r = (CanvasAnimationRenderer) map.get(type);
		// An unregistered name reports true.
		if (r == null)
			return true;
		return r.canRenderFlash(type);
	}

	public static Animation2D getAnimation2D(VisualCanvas c, Animation2D members, String type, String options, Object data) {
		CanvasAnimationRenderer r = (CanvasAnimationRenderer) map.get(type);
		// An unregistered name yields a static image animation in place of the members animation.
		if (r == null)
			return new StaticImageAnimation2D();
		return r.getAnimation2D(c, members, type, options, data);
	}
}
