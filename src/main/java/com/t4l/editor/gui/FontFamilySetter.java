/*
 * Runnable that applies one font family name. It reads the editor's font-holding nodes and its
 * eventKey when it runs, not when it is created.
 */
package com.t4l.editor.gui;

class FontFamilySetter implements Runnable {

    private final String fontName;

    final FontComboItemListener listener;

    FontFamilySetter(FontComboItemListener listener, String fontName) {
        this.listener = listener;
        this.fontName = fontName;
    }

    public void run()
    {
        listener.panel.editor.setFontFamily
            (listener.panel.editor.getHasFonts()
             , fontName
             , listener.panel.editor.eventKey);
    }

}
