package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Knows every transition of the program and the renderer that paints it.
 * <p>
 * The listed renderers offer the transitions shown to the user. Legacy renderers are only used to
 * paint transitions stored under older names (documents keep the names of their transitions).
 * {@link #Legacy} looks transitions and options up by name, accepting those older names too.
 */
public class TransitionManager {

	/** Looks transitions up by name, accepting the names older documents use. */
	public static final TransitionManager Legacy = new TransitionManager();

	private static final Vector renderers = new Vector();
	private static final Vector legacyRenderers = new Vector();

	/** The renderer of each transition, by key. */
	private static final Hashtable rendererTable = new Hashtable();

	private static boolean initialized = false;

	/** Every transition of every renderer, made when first needed. */
	private static Transition[] allTransitions;

	private TransitionManager() {
	}

	/** Registers the transition renderers of the program. Later calls do nothing. */
	public static void initialize() {
		synchronized (renderers) {
			if (initialized)
				return;
			initialized = true;
			addTransitionRenderer(new BricTransitionRenderer(), false);
			addTransitionRenderer(new BarsTransitions(), true);
		}
	}

	/**
	 * Registers a renderer.
	 * 
	 * @param legacy if true its transitions are not listed by getTransitions(), but transitions
	 *            stored under its names can still be painted.
	 */
	public static void addTransitionRenderer(TransitionRenderer r, boolean legacy) {
		synchronized (renderers) {
			if (legacy)
				legacyRenderers.add(r);
			else
				renderers.add(r);
			Transition[] t = r.getTransitions(true);
			for (int a = 0; a < t.length; a++) {
				if (!rendererTable.containsKey(t[a].getKey()))
					rendererTable.put(t[a].getKey(), r);
			}
			allTransitions = null;
		}
	}

	/**
	 * The transitions offered to the user.
	 * 
	 * @param includeRasterBased whether transitions that can only be painted pixel by pixel are
	 *            included.
	 * @param sorted whether they are sorted by their names in the current language (otherwise
	 *            they come in the renderers' own order).
	 * @param speeds the performance classes to include (see
	 *            TransitionRenderer.getEstimatedPerformance), or null for all.
	 */
	public static Transition[] getTransitions(boolean includeRasterBased, boolean sorted,
			int[] speeds) {
		initialize();
		Vector v = new Vector();
		synchronized (renderers) {
			for (int a = 0; a < renderers.size(); a++) {
				TransitionRenderer r = (TransitionRenderer) renderers.get(a);
				Transition[] t = r.getTransitions(includeRasterBased);
				for (int b = 0; b < t.length; b++) {
					if (speeds != null) {
						int p = r.getEstimatedPerformance(t[b], t[b].getDefaultOption());
						boolean found = false;
						for (int c = 0; c < speeds.length && !found; c++) {
							if (speeds[c] == p)
								found = true;
						}
						if (!found)
							continue;
					}
					if (!v.contains(t[b]))
						v.add(t[b]);
				}
			}
		}
		Transition[] array = (Transition[]) v.toArray(new Transition[v.size()]);
		if (sorted) {
			Arrays.sort(array, new Comparator() {
				public int compare(Object o1, Object o2) {
					String s1 = ((Transition) o1).getLocalizedName();
					String s2 = ((Transition) o2).getLocalizedName();
					return s1.compareToIgnoreCase(s2);
				}
			});
		}
		return array;
	}

	/** The renderer of the transition, or null if no renderer knows it. */
	public static TransitionRenderer getTransitionRenderer(Transition t) {
		if (t == null)
			return null;
		initialize();
		return (TransitionRenderer) rendererTable.get(t.getKey());
	}

	/**
	 * Whether the transition paints every pixel at every step. A transition no renderer knows,
	 * and no transition at all, count as opaque.
	 */
	public static boolean isOpaque(Transition t, TransitionOption option) {
		if (t == null)
			return true;
		TransitionRenderer r = getTransitionRenderer(t);
		if (r == null) {
			if (t instanceof BricTransition)
				return ((BricTransition) t).isOpaque;
			return true;
		}
		return r.isOpaque(t, getOption(t, option));
	}

	/**
	 * The option to paint with: the given one, or the transition's default if the given one is
	 * null or not one of the transition's.
	 */
	private static TransitionOption getOption(Transition t, TransitionOption option) {
		TransitionOption[] options = t.getOptions();
		if (options == null || options.length == 0)
			return option;
		if (option != null) {
			for (int a = 0; a < options.length; a++) {
				if (options[a].equals(option))
					return options[a];
			}
		}
		return t.getDefaultOption();
	}

	/**
	 * Paints the transition from img1 (progress 0) to img2 (progress 1). A transition no renderer
	 * knows is painted as a blend.
	 * 
	 * @return the area painted.
	 */
	public static Rectangle paintTransition(Graphics2D g, BufferedImage img1, BufferedImage img2,
			Transition t, TransitionOption option, float progress, boolean redrawEntireImage) {
		return paintTransition(g, new BufferedImagePaintable(img1), new BufferedImagePaintable(
				img2), t, option, progress, redrawEntireImage);
	}

	/**
	 * Paints the transition from img1 (progress 0) to img2 (progress 1). A transition no renderer
	 * knows is painted as a blend.
	 * 
	 * @return the area painted.
	 */
	public static Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2,
			Transition t, TransitionOption option, float progress, boolean redrawEntireImage) {
		if (progress != progress || progress < 0)
			progress = 0;
		if (progress > 1)
			progress = 1;
		TransitionRenderer r = getTransitionRenderer(t);
		if (r == null && t instanceof BricTransition)
			r = getTransitionRenderer(BricTransitionRenderer.BLEND);
		if (r == null) {
			t = BricTransitionRenderer.BLEND;
			r = getTransitionRenderer(t);
		}
		if (r == null)
			return paintBlend(g, img1, img2, progress);
		option = getOption(t, option);
		synchronized (r) {
			Dimension d = new Dimension(img1.getWidth(), img1.getHeight());
			r.prepareTransition(t, option, d);
			try {
				Graphics2D g2 = (Graphics2D) g.create();
				try {
					return r.paintTransition(g2, img1, img2, t, option, progress,
							redrawEntireImage);
				} finally {
					g2.dispose();
				}
			} finally {
				r.finishedTransition(t, option, d);
			}
		}
	}

	/** Paints img2 over img1 with the progress as its opacity. */
	private static Rectangle paintBlend(Graphics2D g, Paintable img1, Paintable img2,
			float progress) {
		Graphics2D g2 = (Graphics2D) g.create();
		img1.paint(g2, true);
		Composite c = g2.getComposite();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress));
		img2.paint(g2, true);
		g2.setComposite(c);
		g2.dispose();
		return new Rectangle(0, 0, Math.max(img1.getWidth(), img2.getWidth()), Math.max(img1
				.getHeight(), img2.getHeight()));
	}

	/**
	 * The transition stored under the name. Besides the current keys this accepts their short
	 * forms ("blend" for "bricTransitions.blend") and any case.
	 * 
	 * @return null if no transition has this name.
	 */
	public Transition getTransitionByName(String name) {
		if (name == null)
			return null;
		initialize();
		Transition[] all = getAllTransitions();
		for (int a = 0; a < all.length; a++) {
			if (all[a].getKey().equals(name))
				return all[a];
		}
		for (int a = 0; a < all.length; a++) {
			if (all[a].getKey().equalsIgnoreCase(name))
				return all[a];
		}
		String shortName = getShortName(name);
		for (int a = 0; a < all.length; a++) {
			if (getShortName(all[a].getKey()).equalsIgnoreCase(shortName))
				return all[a];
		}
		return null;
	}

	/**
	 * The option stored under the names of a transition and an option. Besides the current keys
	 * this accepts older option names ("optionLeft" for "bricTransitions.options.left"). An option
	 * name that is null or unknown gives the transition's default option.
	 * 
	 * @return null if the transition is unknown or has no options.
	 */
	public TransitionOption getTransitionOptionByNames(String transitionName, String optionName) {
		Transition t = getTransitionByName(transitionName);
		if (t == null)
			return null;
		TransitionOption[] options = t.getOptions();
		if (options == null || options.length == 0)
			return null;
		if (optionName != null) {
			for (int a = 0; a < options.length; a++) {
				if (options[a].getKey().equals(optionName))
					return options[a];
			}
			String shortName = getShortName(optionName);
			if (shortName.length() > 6 && shortName.toLowerCase().startsWith("option"))
				shortName = shortName.substring(6);
			for (int a = 0; a < options.length; a++) {
				String s = getShortName(options[a].getKey());
				if (s.toLowerCase().startsWith("option") && s.length() > 6)
					s = s.substring(6);
				if (s.equalsIgnoreCase(shortName))
					return options[a];
			}
		}
		return t.getDefaultOption();
	}

	/** The part of a key after its last dot. */
	private static String getShortName(String key) {
		int i = key.lastIndexOf('.');
		if (i == -1)
			return key;
		return key.substring(i + 1);
	}

	/** The transitions of every renderer, listed ones first. */
	private static Transition[] getAllTransitions() {
		synchronized (renderers) {
			if (allTransitions != null)
				return allTransitions;
			Vector v = new Vector();
			Vector all = new Vector(renderers);
			all.addAll(legacyRenderers);
			for (int a = 0; a < all.size(); a++) {
				Transition[] t = ((TransitionRenderer) all.get(a)).getTransitions(true);
				for (int b = 0; b < t.length; b++)
					v.add(t[b]);
			}
			allTransitions = (Transition[]) v.toArray(new Transition[v.size()]);
			return allTransitions;
		}
	}
}
