/*
 * Keeps one static Hashtable from effect name to the renderer that reported it, filled once by the
 * static initializer through initialize. NewObjectEffects is registered before NewTextEffects, and
 * addObjectAnimationRenderer never replaces an existing key, so the earlier renderer wins any name
 * both report. All other static methods look up the renderer by name and pass the call on.
 */
package com.t4l.text.effects;

import com.bric.animation2d.Animation2D;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/** Registry of ObjectAnimationRenderers, keyed by effect name.
 * Requests for an effect are passed on to the renderer registered for it.
 */


public class ObjectAnimationManager {

    static Hashtable map = new Hashtable();
    static {
        initialize();
    }

    /**
     * Keeps only names whose renderer accepts every target; the TreeSet returns them sorted, and
     * an empty targets array keeps every registered name.
     */
    public static String[] getNames(VisualMember[] targets) {
        TreeSet set = new TreeSet();
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            boolean valid = true;
            for (int i = 0; valid && i < targets.length; i++) {
                if (!((ObjectAnimationRenderer)entry.getValue()).canRender(targets[i])) valid = false;
            }
            if (valid) {
                set.add((String)entry.getKey());
            }
        }
        return (String[])set.toArray(new String[set.size()]);
    }

    /**
     * Guards initialize so that repeated calls, including the one from the static initializer,
     * register each renderer only once.
     */
    private static boolean added = false;
    public static void initialize() {
        if (!added) {
            added = true;
            addObjectAnimationRenderer(new NewObjectEffects());
            addObjectAnimationRenderer(new NewTextEffects());
        }
    }

    /**
     * If getNames throws, the error is logged and names stays empty, so the renderer is registered
     * under no name.
     */
    public static void addObjectAnimationRenderer(ObjectAnimationRenderer r) {
        String[] names = new String[0];
        try {
            names = r.getNames();
        } catch (Throwable t) {
            System.err.println("An error occurred while getting the names of the supported text effects:");
            ErrorManager.println(t);
        }
        for (int i = 0; i < names.length; i++) {
            if (!map.containsKey(names[i])) {
                map.put(names[i], r);
            }
        }
    }

    /** Returns the options supported by the renderer registered for the
     * given effect.
     *
     * <br><br>If multiple ObjectAnimationRenderers support effects of the same name,
     * only the first one registered is queried.
     *
     * @param type    the effect name
     * @return the options of that effect, possibly null
     */
    public static String[] getOptions(String type) {
        // An unregistered type leaves r null; the exception from calling it is caught and logged,
        // and the empty array is returned, while a registered renderer may still return null.
        ObjectAnimationRenderer r = (ObjectAnimationRenderer)map.get(type);
        String[] options = new String[0];

        try {
            options = r.getOptions(type);
        } catch (Throwable t) {
            System.err.println("An error occurred while getting the options for the text effect \""+type+"\"");
            ErrorManager.println(t);
        }

        return options;
    }

    /**
     * Quality hints are set before the lookup, so even the plain fallback paint for an
     * unregistered type uses them.
     */
    public static void paintAnimation(Graphics2D g, VisualMember animatedMember, String type, String options, float frame) {
        BasicObjectEffects.setQuality(g);

        ObjectAnimationRenderer r = (ObjectAnimationRenderer)map.get(type);
        if (r == null) {
            animatedMember.paint(g, false);
            return;
        }

        Throwable error = null;
        try {
            r.paintAnimation(g, animatedMember, type, options, frame);
        } catch (Throwable t) {
            error = t;
        }

        // Runtime exceptions and Errors are rethrown unchanged; any other throwable is logged and
        // then wrapped in a new RuntimeException.
        if (error != null) {
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            if (error instanceof Error) throw (Error)error;
            System.err.println("The following error occurred while trying to paint the text effect \""+type+" "+options+"\":");
            ErrorManager.println(error);
            throw new RuntimeException("An error occurred whiel trying to paint the text effect \""+type+" "+options+"\".  See the error log for details.");
        }
    }

    /**
     * This is the only flash query that checks for an unregistered name, returning false instead
     * of failing.
     */
    public static boolean canFlashRender(VisualMember member, String flashName, String optionName) {
        ObjectAnimationRenderer r = (ObjectAnimationRenderer)map.get(flashName);
        if (r == null) return false;
        else return r.canFlashRender(member, flashName, optionName);
    }

    /**
     * Unlike canFlashRender, there is no null check here, so an unregistered name throws
     * NullPointerException; callers can check canFlashRender first.
     */
    public static Animation2D getFlashAnimation(VisualMember member, String flashName, String optionName) {
        ObjectAnimationRenderer r = (ObjectAnimationRenderer)map.get(flashName);
        return r.getFlashAnimation(member, flashName, optionName);
    }

    /**
     * Behaves the same as getFlashAnimation when the name is unregistered.
     */
    public static BufferedImage[] getFlashAnimationImages(VisualMember member, String flashName, String optionName) {
        ObjectAnimationRenderer r = (ObjectAnimationRenderer)map.get(flashName);
        return r.getFlashAnimationImages(member, flashName, optionName);
    }
}
