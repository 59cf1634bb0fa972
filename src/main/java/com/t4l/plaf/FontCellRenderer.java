/*
 * Renders font family names in a combo box list, drawing each name in its own face when that font
 * can display every character of the name, and in the combo's default font otherwise. A static
 * table caches, for each name, a plain 14 point font and that display check. A static initializer
 * fills the table on a background thread, then on the event thread fills a list model, attaches a
 * renderer and asks for the bounds of all cells, so each name is measured once. While optimized is
 * true and the popup is hidden, rendering skips the table and uses the default font; during full
 * rendering, a name missing from the table is computed and stored.
 */
package com.t4l.plaf;

import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class FontCellRenderer extends JLabel implements ListCellRenderer {
    /**
     * When true and the combo popup is not showing, the renderer takes the fast path with the
     * default font and no table lookup.
     */
    public boolean optimized = true;

    /**
     * Cache entry: the font built for a name, and whether that font can draw the whole name.
     */
    static class FontValue {
        Font font;
        boolean showNameInFont = false;
    }

    /**
     * Written from the background warm-up thread and from getListCellRendererComponent on the
     * event thread; Hashtable's methods are synchronized.
     */
    static Hashtable fontTable = new Hashtable();

    // Pre-computes the font table and list bounds off the event thread
    static {
        // Runs off the event thread, so computing fonts for every installed family does not stall
        // the UI.
        Runnable prep = new Runnable() {
                public void run() {
                    final long startTime = System.currentTimeMillis();
                    final String[] allFonts = FontUtilities.getAllFonts();
                    // The look and feel lets Swing components be made and changed on the event
                    // thread only: the combo box, list and renderer are made there, the fonts
                    // are still computed here.
                    final JComboBox[] comboBox = new JComboBox[1];
                    // One-element arrays let the event-thread runnable assign objects that this
                    // outer runnable reads afterwards.
                    final DefaultListModel lm = new DefaultListModel();
                    final JList[] list = new JList[1];
                    final FontCellRenderer[] r = new FontCellRenderer[1];
                    MiscAWT.runInEventDispatchThread(true, new Runnable() {
                        public void run() {
                            comboBox[0] = new JComboBox();
                            list[0] = new JList(lm);
                            r[0] = new FontCellRenderer(comboBox[0]);
                        }
                    });
                    // This loop reads r[0], so it relies on the runnable above having run.
                    // canDisplayUpTo returns -1 only when the font can draw every character of the
                    // name.
                    for (int i = 0; i < allFonts.length; ++i) {
                        String fontName = allFonts[i];
                        Font f = r[0].getFont(fontName);
                        boolean show = (f.canDisplayUpTo(fontName) == -1);
                        FontValue fv = new FontValue();
                        fv.font = f;
                        fv.showNameInFont = show;
                        fontTable.put(fontName, fv);
                    }

                    // The model is filled on the event thread, after the table is complete.
                    MiscAWT.runInEventDispatchThread(true, new Runnable() {
                        public void run() {
                            for (int i = 0; i < allFonts.length; ++i) {
                                lm.addElement(allFonts[i]);
                            }
                            list[0].setCellRenderer(r[0]);
                            // With optimized off, this renderer takes the full path. Asking for
                            // the bounds of cells 0 through size-1 makes the list measure every
                            // cell with it.
                            r[0].optimized = false;
                            Rectangle cellBounds =
                                list[0].getCellBounds(0, lm.size() - 1);
                            // Logs the elapsed milliseconds since startTime together with the
                            // computed bounds.
                            System.out.println("computing font list bounds: " +
                                               (System.currentTimeMillis() -
                                                startTime) + " // " + cellBounds);
                        }
                    });
                }
            };
        // Static initialization only hands prep to another thread and returns.
        MiscAWT.runOffEventDispatchThread(false, prep);
    }

    JComboBox combobox;
    JList list;

    /**
     * May be null if the look and feel defines no ComboBox.font; the full path checks for that
     * before using it.
     */
    Font defaultFont = UIManager.getFont("ComboBox.font");
    /**
     * Identity transform, with antialiasing and fractional metrics enabled.
     */
    FontRenderContext frc =
        new FontRenderContext(new AffineTransform(), true, true);

    /**
     * The combo box is used only to ask whether its popup is visible.
     */
    public FontCellRenderer(JComboBox x) {
        combobox = x;
        setOpaque(true);
        setHorizontalAlignment(LEFT);
    }

    /**
     * Returns the list most recently passed to the renderer, or null before the first render.
     */
    public JList getList() {
        if (list == null) {
            return null;
        } else {
            return list;
        }
    }

    public Component getListCellRendererComponent(JList listbox,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
        list = listbox;

        boolean isVisible = false;
        // Any exception, for example a null combobox, is swallowed and leaves isVisible false, so
        // the fast path applies whenever optimized is on.
        try {
            isVisible = combobox.isPopupVisible();
        } catch (Exception e) {
        }
        // The fast path sets neither colors nor opacity, so those keep the values from the
        // previous call.
        if (optimized && !isVisible) {
            setText((String)value);
            setFont(defaultFont);
            return this;
        }

        // Under CDE/Motif, index -1 (the combo's displayed value rather than a popup row) is drawn
        // transparent; every other case is opaque.
        if (UIManager.getLookAndFeel().getName().equals("CDE/Motif")) {
            if (index == -1) {
                setOpaque(false);
            } else {
                setOpaque(true);
            }
        } else {
            setOpaque(true);
        }

        // A null value clears the text but keeps the font and colors from the previous call.
        if (value == null) {
            setText("");
        } else {
            String fontName = (String)value;
            FontValue fv = (FontValue)fontTable.get(fontName);
            Font f = null;
            boolean showFontNameInSelf = false;
            // A cache miss is computed the same way as in the warm-up and stored for later calls.
            if (fv == null) {
                f = getFont(fontName);
                showFontNameInSelf = (f.canDisplayUpTo(fontName) == -1);
                fv = new FontValue();
                fv.font = f;
                fv.showNameInFont = showFontNameInSelf;
                fontTable.put(fontName, fv);
            }
            f = fv.font;
            showFontNameInSelf = fv.showNameInFont;

            if (showFontNameInSelf) {
                setFont(f);
                f.getLineMetrics(fontName, frc);
            } else if (defaultFont != null) {
                setFont(defaultFont);
            }
            setText(fontName);

            if (isSelected) {
                setBackground
                    (UIManager.getColor("ComboBox.selectionBackground"));
                setForeground
                    (UIManager.getColor("ComboBox.selectionForeground"));
            } else {
                setBackground(UIManager.getColor("ComboBox.background"));
                setForeground(UIManager.getColor("ComboBox.foreground"));
            }
        }
        return this;
    }

    /**
     * Plain style at 14 points. Subclasses can override this to change the fonts both the warm-up
     * and rendering use.
     */
    protected Font getFont(String fontName) {
        return new Font(fontName, Font.PLAIN, 14);
    }
}
