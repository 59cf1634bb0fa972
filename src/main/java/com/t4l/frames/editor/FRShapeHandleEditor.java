/*
 * Adds shape-handle options to the right-click menu for shapes, and has no panel of its own. When
 * the clicked object is a VisualShape, it appends two check items that mimic the window's
 * node-handle and fill-handle items.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

import java.awt.geom.Point2D;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class FRShapeHandleEditor extends Editor {
    FRWindow w;

    MimicCheckBoxMenuItem nodeHandlesItem, fillHandlesItem;

    public FRShapeHandleEditor(FRWindow w) {
        super(w.getSelectionModel());
        this.w = w;
    }

    public boolean shouldShow() {
        return acceptsAllInSelection(true);
    }

    public boolean acceptsObject(DocumentNode obj) {
        // Only VisualShape nodes are accepted.
        return obj instanceof VisualShape;
    }

    public JPanel getPanel() {
        return null;
    }

    public void updatePanel() {
    }

    @Override
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
        if (clickedObject instanceof VisualShape) {
            // The mimic items are created once from the window's items; later calls update them
            // instead of building new ones.
            if (nodeHandlesItem == null) {
                nodeHandlesItem = new MimicCheckBoxMenuItem(w.nodeHandlesItem);
                fillHandlesItem = new MimicCheckBoxMenuItem(w.fillHandlesItem);
            } else {
                nodeHandlesItem.update();
                fillHandlesItem.update();
            }
            // The separator keeps the handle items apart from entries already in the menu.
            if (menu.getComponentCount() > 0)
                menu.addSeparator();
            menu.add(nodeHandlesItem);
            menu.add(fillHandlesItem);
        }
    }
}
