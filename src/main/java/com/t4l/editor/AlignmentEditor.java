/*
 * Adds an Align submenu to the object menu whose eight items move the selected bounded objects so
 * their edges or centers line up, or spread them evenly across the selection's overall span. Each
 * item click goes through actionListener to align. align reads the selection and the selected
 * document editor, works out one x and one y shift per object, and hands both arrays to a single
 * AlignmentAction run through that editor's action manager. shouldShow decides whether
 * updateObjectMenu adds the submenu at all. updatePanel enables items by selection size and also
 * runs when the document manager reports a ChangeOrderAction.
 */
package com.t4l.editor;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.AlignmentAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Auxillary typesetting editor.<br>
 * Provides the ability to align objects left, right, number of other operations.
 */
public class AlignmentEditor extends Editor {
    /**
     * Menu items built in the constructor and reused each time the object menu is rebuilt;
     * actionListener tells them apart by object identity.
     */
    LocalizedMenuItem alignLeft;
    LocalizedMenuItem alignRight;
    LocalizedMenuItem alignTop;
    LocalizedMenuItem alignBottom;
    LocalizedMenuItem alignHorizontal;
    LocalizedMenuItem alignVertical;
    LocalizedMenuItem alignCenterHorizontal;
    LocalizedMenuItem alignCenterVertical;
    DocumentManager docManager;
    SelectionModel selectionModel;

    /**
     * Mode codes passed to align and HasBoundsComparator; both compare them with ==, so each value
     * must stay distinct.
     */
    public static int RIGHT = 0;
    public static int LEFT = 1;
    public static int TOP = 2;
    public static int BOTTOM = 3;
    public static int HORIZONTAL = 4;
    public static int VERTICAL = 5;
    public static int CENTERH = 6;
    public static int CENTERV = 7;

    /**
     * Do the nitty gritty of aligning. 
     * @param mode use one of the types defined in this class (RIGHT, LEFT, ...)
     *
     */
    private void align(int mode) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        DocumentNode[] objs = selectionModel.getSelection();

        // An empty selection does nothing. rect, from MiscAWT.getBounds over the whole selection,
        // is the reference frame every mode measures against.
        if (objs.length < 1) return;
        Rectangle2D rect = MiscAWT.getBounds(objs, false);
        Rectangle2D cumrect = null;
        double averagespacing = 0;
        double sumoffset = 0;

        // for horizontal and vertical alignments, sort the objects and calc offsets
        if (mode == HORIZONTAL || mode == VERTICAL) {
            // Distribution works in order of object center along the axis, so the nodes are sorted
            // before offsets are assigned; Arrays.asList is backed by objs, so the sort reorders
            // objs itself.
            HasBoundsComparator comparator = new HasBoundsComparator();
            comparator.setMode(mode);
            List list = Arrays.asList(objs);
            Collections.sort(list, comparator);
            // turn the sorted list back into an array
            objs = DocumentNodeUtils.toDocumentNodeArray(list);
            // Only the summed width and height from getCumBounds matter here: the gap is the span
            // of rect minus the total object size, split over one fewer gaps than objects.
            cumrect = getCumBounds(objs);
            if (mode == HORIZONTAL) {
                // For three objects 10, 20 and 10 wide spanning x 0 to 100, the gap is (100 - 40)
                // / 2 = 30.
                averagespacing = (rect.getWidth() - cumrect.getWidth()) / (objs.length - 1.0);
                sumoffset = rect.getMinX();
            } else if (mode == VERTICAL) {
                averagespacing = (rect.getHeight() - cumrect.getHeight()) / (objs.length - 1.0);
                sumoffset = rect.getMinY();
            }
        }

        // One shift per node, in the possibly re-sorted order of objs; nodes without bounds keep
        // 0, 0 so the arrays stay index-matched with objs. The clock-based key is passed unchanged
        // to the AlignmentAction.
        double dxa[] = new double[objs.length];
        double dya[] = new double[objs.length];
        Long key = new Long(System.currentTimeMillis());
        for (int i = 0; i < objs.length; i++) {
            double dx = 0.0;
            double dy = 0.0;
            if (objs[i] instanceof HasBounds) {
                HasBounds obj = (HasBounds) objs[i];
                Rectangle2D r = obj.getBounds();

                // Edge and center modes move each object along one axis only, by the distance from
                // its own edge or center to the same edge or center of rect.
                if (mode == RIGHT) {
                    dx = rect.getMaxX() - r.getMaxX();
                } else if (mode == LEFT) {
                    dx = rect.getMinX() - r.getMinX();
                } else if (mode == BOTTOM) {
                    dy = rect.getMaxY() - r.getMaxY();
                } else if (mode == TOP) {
                    dy = rect.getMinY() - r.getMinY();
                } else if (mode == CENTERH) {
                    dx = rect.getCenterX() - r.getCenterX();
                } else if (mode == CENTERV) {
                    dy = rect.getCenterY() - r.getCenterY();
                } else if (mode == HORIZONTAL) {
                    // The first object in sorted order keeps its place; each later one goes to a
                    // running offset that grows by the previous object's size plus the gap.
                    // Continuing the example from minX 0: the second lands at 0 + 10 + 30 = 40,
                    // the third at 40 + 20 + 30 = 90, ending at 100.
                    if (i > 0) {
                        Rectangle2D prect = ((HasBounds) objs[i - 1]).getBounds();
                        sumoffset += prect.getWidth() + averagespacing;
                        dx = sumoffset - r.getMinX();
                    }
                } else if (mode == VERTICAL) {
                    if (i > 0) {
                        Rectangle2D prect = ((HasBounds) objs[i - 1]).getBounds();
                        sumoffset += prect.getHeight() + averagespacing;
                        dy = sumoffset - r.getMinY();
                    }
                }
            }
            dxa[i] = dx;
            dya[i] = dy;

        }


        // All shifts go into one AlignmentAction, performed through the selected document editor's
        // action manager.
        try {
            AlignmentAction ta = new AlignmentAction(docEditor, objs, dxa, dya, key);
            docEditor.getActionManager().perform(ta);
        } catch (Exception e) {
        }
    }

    /**
     * Adds up x, y, width and height over the HasBounds entries, skipping any others; align reads
     * only the summed width and height, the total object size along each axis.
     */
    private Rectangle2D getCumBounds(Object[] objs) {
        double x = 0;
        double y = 0;
        double w = 0;
        double h = 0;

        for (int i = 0; i < objs.length; i++) {
            if (objs[i] instanceof HasBounds) {
                Rectangle2D r = ((HasBounds) objs[i]).getBounds();
                x += r.getX();
                y += r.getY();
                w += r.getWidth();
                h += r.getHeight();
            }
        }
        return new Rectangle2D.Double(x, y, w, h);
    }

    /**
     * Maps the clicked menu item, compared by identity, to the matching align mode.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == alignLeft) {
                align(LEFT);
            } else if (src == alignRight) {
                align(RIGHT);
            } else if (src == alignTop) {
                align(TOP);
            } else if (src == alignBottom) {
                align(BOTTOM);
            } else if (src == alignHorizontal) {
                align(HORIZONTAL);
            } else if (src == alignVertical) {
                align(VERTICAL);
            } else if (src == alignCenterHorizontal) {
                align(CENTERH);
            } else if (src == alignCenterVertical) {
                align(CENTERV);
            }
        }
    };

    /**
     * The listener fields are initialized before this body runs, so they can be attached here.
     * Document-manager events whose source is a ChangeOrderAction refresh which items are enabled.
     */
    public AlignmentEditor(SelectionModel selectionModel, DocumentManager docManager) {
        super(selectionModel);
        this.docManager = docManager;
        this.selectionModel = selectionModel;


        alignLeft = makeMenuItem(Strings.Get("AlignmentEditor.Left"), null, Strings.getDefaultStrings(), "AlignmentEditor.Left");
        alignRight = makeMenuItem(Strings.Get("AlignmentEditor.Right"), null, Strings.getDefaultStrings(), "AlignmentEditor.Right");
        alignTop = makeMenuItem(Strings.Get("AlignmentEditor.Top"), null, Strings.getDefaultStrings(), "AlignmentEditor.Top");
        alignBottom = makeMenuItem(Strings.Get("AlignmentEditor.Bottom"), null, Strings.getDefaultStrings(), "AlignmentEditor.Bottom");
        alignCenterVertical = makeMenuItem(Strings.Get("AlignmentEditor.CenterH"), null, Strings.getDefaultStrings(), "AlignmentEditor.CenterH");
        alignCenterHorizontal = makeMenuItem(Strings.Get("AlignmentEditor.CenterV"), null, Strings.getDefaultStrings(), "AlignmentEditor.CenterV");
        alignHorizontal = makeMenuItem(Strings.Get("AlignmentEditor.DistributeH"), null, Strings.getDefaultStrings(), "AlignmentEditor.DistributeH");
        alignVertical = makeMenuItem(Strings.Get("AlignmentEditor.DistributeV"), null, Strings.getDefaultStrings(), "AlignmentEditor.DistributeV");


        alignLeft.addActionListener(actionListener);
        alignRight.addActionListener(actionListener);
        alignTop.addActionListener(actionListener);
        alignBottom.addActionListener(actionListener);
        alignHorizontal.addActionListener(actionListener);
        alignVertical.addActionListener(actionListener);
        alignCenterHorizontal.addActionListener(actionListener);
        alignCenterVertical.addActionListener(actionListener);

        docManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() instanceof ChangeOrderAction) {
                    updatePanel();
                }
            }
        });
    }

    /**
     * The submenu is offered only when the application frame's canvas panel is not in marquee
     * mode, at least two nodes are selected, and all of them pass acceptsObject.
     */
    public boolean shouldShow() {
        if (docManager.getRootFrame() instanceof ApplicationFrame) {
            VisualCanvasPanel vcp = ((ApplicationFrame) docManager.getRootFrame()).getVisualCanvasPanel();

            if (vcp != null) {

                // cannot do anything in marquee mode
                int mode = vcp.getMode();

                if (mode == VisualCanvasPanel.MARQUEE_MODE) {
                    return false;
                }

            }
        }

        DocumentNode[] selection = getSelection();
        if (selection.length < 2) {
            return false;
        }

        return acceptsAllObjects(selection, true);
    }

    /**
     * Canvases are excluded; visual members qualify only when getParentTable returns null for
     * them; any other node qualifies exactly when it has bounds.
     */
    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualCanvas) return false;
        if (obj instanceof VisualMember) {
            if (((VisualMember) obj).getParentTable((VisualMember) obj) == null) {
                return true;
            }
            return false;
        }
        if (obj instanceof HasBounds) return true;
        return false;
    }


    public JPanel getPanel() {
        return null;
    }

    /**
     * Edge and center alignment need two or more selected nodes. Distributing needs at least
     * three, since with two there is nothing between them to space.
     */
    public void updatePanel() {
        Object[] obj = selectionModel.getSelection();
        boolean enable = (obj.length > 1);
        alignLeft.setEnabled(enable);
        alignRight.setEnabled(enable);
        alignTop.setEnabled(enable);
        alignBottom.setEnabled(enable);
        alignCenterHorizontal.setEnabled(enable);
        alignCenterVertical.setEnabled(enable);

        enable = (obj.length > 2);

        alignHorizontal.setEnabled(enable);
        alignVertical.setEnabled(enable);

        return;
    }


    /**
     * Adds nothing when shouldShow is false. Otherwise it puts a separator after existing items,
     * then one Align submenu: the six edge and center items, a separator, then the two distribute
     * items.
     */
    public void updateObjectMenu(JMenu objectMenu) {
        if (shouldShow() == false) {
            return;
        }

        if (objectMenu.getItemCount() > 0) {
            objectMenu.addSeparator();
        }

        JMenu amenu = new JMenu(Strings.Get("AlignmentEditor.Align"));
        amenu.add(alignLeft);
        amenu.add(alignRight);
        amenu.add(alignTop);
        amenu.add(alignBottom);
        amenu.add(alignCenterHorizontal);
        amenu.add(alignCenterVertical);
        amenu.addSeparator();
        amenu.add(alignHorizontal);
        amenu.add(alignVertical);

        objectMenu.add(amenu);
    }

    /**
     * Orders nodes by center x in HORIZONTAL mode or center y in VERTICAL mode. Any other mode, or
     * a pair where either node lacks bounds, compares as equal, which leaves their order to the
     * stable Collections.sort.
     */
    class HasBoundsComparator implements Comparator {
        private int cmode = HORIZONTAL;

        public void setMode(int cmode) {
            this.cmode = cmode;
        }

        public int compare(Object first, Object second) {
            if (first instanceof HasBounds && second instanceof HasBounds) {
                double ca = 0;
                double cb = 0;
                if (cmode == HORIZONTAL) {
                    ca = ((HasBounds) first).getCenter().getX();
                    cb = ((HasBounds) second).getCenter().getX();
                } else if (cmode == VERTICAL) {
                    ca = ((HasBounds) first).getCenter().getY();
                    cb = ((HasBounds) second).getCenter().getY();
                }
                if (ca < cb) {
                    return -1;
                } else if (ca > cb) {
                    return 1;
                } else {
                    return 0;
                }
            }
            return 0;

        }
    }

    /// Localization updates

    public void updateEditorLocale(Locale l) {
        ((LocalizedMenuItem) alignLeft).updateLocale(l);
        ((LocalizedMenuItem) alignRight).updateLocale(l);
        ((LocalizedMenuItem) alignTop).updateLocale(l);
        ((LocalizedMenuItem) alignBottom).updateLocale(l);
        ((LocalizedMenuItem) alignHorizontal).updateLocale(l);
        ((LocalizedMenuItem) alignVertical).updateLocale(l);
        ((LocalizedMenuItem) alignCenterHorizontal).updateLocale(l);
        ((LocalizedMenuItem) alignCenterVertical).updateLocale(l);

    }
}
