/*
 * Wraps the look and feel's own tooltip UI so that tooltips can be hidden or spoken aloud.
 * initialize starts the speech engine on a new thread and, only if it is available, registers this
 * class under the ToolTipUI key; Swing then creates instances through createUI. Each instance
 * builds the tooltip UI class named in original and forwards most calls to it. Size queries return
 * 1x1 when the tooltips-active preference is off, and update paints only when it is on. When
 * speech is not disabled, update reduces the tip text to plain text and restarts speech with it.
 * lastText is static, shared by every instance.
 */
package com.t4l.plaf;

import com.t4l.audio.tts.TTS;
import com.t4l.html.HTMLUtils;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.TalkingTooltipsOption;
import com.t4l.prefs.options.TooltipsActiveOption;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.accessibility.Accessible;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ToolTipUI;

/**
   A simple implementation of speech enabled tooltips.
*/
public class PrefToolTipUI extends ToolTipUI {
    //--------------------------------------------------------------
    // Test harness
    //--------------------------------------------------------------
    public static void main(String[] args) {
        // initialize returns at once; registration happens later on its own thread.
        initialize();

        JFrame frame = new JFrame();
        JButton b = new JButton("I'm a magic button.");
        b.setToolTipText("See my magic tool tip!");

        frame.getContentPane().add(b);
        frame.pack();
        frame.show();
    }
    //--------------------------------------------------------------
    // End test harness
    //--------------------------------------------------------------

    static final String original = (String)UIManager.get("ToolTipUI");
    /**
     * Holds the most recently spoken text. Any instance's uninstallUI clears it.
     */
    private static String lastText = null;

    /**
     * Never null once construction succeeds, because the constructor throws otherwise.
     */
    ToolTipUI delegate;

    public static void initialize() {
        Runnable r = new Runnable() {
                public void run() {
                    TTS.initialize();
                    // Without speech, the look and feel keeps its own tooltip UI.
                    if (!TTS.isAvailable()) {
                        return;
                    }

                    String key = "ToolTipUI";
                    // The class object is looked up by name on first use and cached in ownClass.
                    Class c = ownClass;
                    if (c == null) {
                        try {
                            c = Class.forName("com.t4l.plaf.PrefToolTipUI");
                        } catch (ClassNotFoundException e) {
                            throw new NoClassDefFoundError(e.getMessage());
                        }
                        ownClass = c;
                    }
                    String name = c.getName();
                    try {
                        Class c1 = Class.forName(name);
                        // Building a throwaway instance runs the constructor, which throws if the
                        // original UI cannot be created. The UIManager entries are therefore set
                        // only when delegation works.
                        c1.newInstance();
                        UIManager.put(key, name);
                        // The second entry maps the class name to the loaded class object.
                        UIManager.put(name, c1);
                    } catch (ClassNotFoundException e) {
                        // Class not available
                        e.printStackTrace();
                    } catch (java.lang.IllegalAccessException e) {
                        // Both failure branches print the same message and leave the tooltip UI
                        // unchanged.
                        System.err.println
                            ("Speaking tooltips are not available.");
                    } catch (Exception e) {
                        System.err.println
                            ("Speaking tooltips are not available.");
                    }
                }
            };
        // The speech engine starts on a separate thread, so the caller is not blocked.
        Thread t = new Thread(r, "PrefTooltipUI:initialize");
        t.start();
    }

    /**
     * Swing calls this per tooltip; c is ignored and each call gets a fresh wrapper.
     */
    public static ComponentUI createUI(JComponent c) {
        return new PrefToolTipUI();
    }

    public PrefToolTipUI() {
        try {
            // original is read when this class loads, which happens before initialize can register
            // it, so it names the look and feel's previous tooltip UI. If original is null,
            // forName throws, that is caught here, and the check below then throws.
            Class c = Class.forName(original);
            Object tt = c.newInstance();
            if (tt instanceof ToolTipUI) {
                delegate = (ToolTipUI)tt;
            }
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
        if (delegate == null) {
            // Thrown without a message when the original class cannot be created or is not a
            // ToolTipUI.
            throw new RuntimeException();
        }
    }

    public boolean contains(JComponent c, int x, int y) {
        return delegate.contains(c, x, y);
    }

    /**
     * True for this object or for anything the delegate considers equal; hashCode also comes from
     * the delegate.
     */
    public boolean equals(Object obj) {
        return (obj == this) || delegate.equals(obj);
    }

    public Accessible getAccessibleChild(JComponent c, int i) {
        return delegate.getAccessibleChild(c, i);
    }

    public int getAccessibleChildrenCount(JComponent c) {
        return delegate.getAccessibleChildrenCount(c);
    }

    /**
     * One shared 1x1 size, returned to every caller while tooltips are switched off.
     */
    static Dimension noDim = new Dimension(1, 1);
    static Class ownClass;

    public Dimension getMaximumSize(JComponent c) {
        // With no roaming preferences, or with the key unset, tooltips count as active and the
        // delegate's size is used.
        if ((PreferenceManager.roaming != null) &&
            !PreferenceManager.roaming.getBoolean
            (TooltipsActiveOption.TT_PREFERENCE_KEY, true)) {
            return noDim;
        }
        return delegate.getMaximumSize(c);
    }

    public Dimension getMinimumSize(JComponent c) {
        if ((PreferenceManager.roaming != null) &&
            !PreferenceManager.roaming.getBoolean
            (TooltipsActiveOption.TT_PREFERENCE_KEY, true)) {
            return noDim;
        }
        return delegate.getMinimumSize(c);
    }

    public Dimension getPreferredSize(JComponent c) {
        if ((PreferenceManager.roaming != null) &&
            !PreferenceManager.roaming.getBoolean
            (TooltipsActiveOption.TT_PREFERENCE_KEY, true)) {
            return noDim;
        }
        return delegate.getPreferredSize(c);
    }

    public int hashCode() {
        return delegate.hashCode();
    }

    public void installUI(JComponent c) {
        delegate.installUI(c);
    }

    public void paint(Graphics g, JComponent c) {
        delegate.paint(g, c);
    }

    public String toString() {
        return "TTSToolTip: " + delegate.toString();
    }

    public void uninstallUI(JComponent c) {
        delegate.uninstallUI(c);
        lastText = null;
    }

    /**
     * Painting and speech are gated separately. Tooltips-active defaults to true and talking
     * defaults to false, but speech is suppressed only when roaming preferences exist. For
     * example, with roaming null, the tip is both painted and spoken.
     */
    public void update(Graphics g, JComponent c) {
        boolean shouldShow = true;
        if (PreferenceManager.roaming != null) {
            shouldShow =
                PreferenceManager.roaming.getBoolean
                (TooltipsActiveOption.TT_PREFERENCE_KEY, true);
        }
        if (shouldShow) {
            delegate.update(g, c);
        }

        if ((PreferenceManager.roaming != null) &&
            !PreferenceManager.roaming.getBoolean
            (TalkingTooltipsOption.TI_PREFERENCE_KEY, false)) {
            return;
        }

        String text = null;
        // A JToolTip supplies its own tip text; any other component gives its tooltip text.
        if (c instanceof JToolTip) {
            text = ((JToolTip)c).getTipText();
        } else {
            text = c.getToolTipText();
        }
        if (text == null) {
            return;
        }
        // The check is case-sensitive, so only text containing lowercase "<html>" is converted.
        if (text.indexOf("<html>") != -1) {
            text = HTMLUtils.HTMLtoText(text);
        }
        // Empty text is not spoken. Otherwise current speech is stopped and restarted, so each
        // update call with text starts the speech over from the beginning.
        if (!text.equals("")) {
            lastText = text;
            TTS.stop();
            TTS.setText(lastText);
            TTS.start();
        }
    }
}
