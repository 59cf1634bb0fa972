package com.t4l.doc.swing;

/**
 * An application frame that holds several open documents at once, one tab each; the document
 * manager's selected editor is the one shown. Opening files in such a frame brings it forward
 * once they are all loaded.
 */
public abstract class MDIApplicationFrame extends ApplicationFrame {

    public MDIApplicationFrame() {
        super();
    }

    public MDIApplicationFrame(String title) {
        super(title);
    }

    public boolean supportsTabbedDocuments() {
        return true;
    }
}
