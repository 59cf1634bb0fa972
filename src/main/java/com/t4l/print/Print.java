/*
 * Lays out an array of Paintable items on printed pages and runs the print job through the AWT
 * PrinterJob API. printPaintable checks for a print service, can show the print dialog, builds a
 * Print from roaming preferences (scale, orientation, print mode, margins) and hands it to the job
 * wrapped in MacProxyPrintable, on a new thread unless blocking. Each print call draws
 * rows*columns cells per page on the event dispatch thread, either at a fixed scale
 * (print_scaling) or fitting each item to its cell (print_no_scaling). setPrintMode reorders the
 * items for table tent, greeting card and booklet layouts, and the top-row cells of those modes
 * are turned 180 degrees. On the Mac Quartz renderer, or with a debug flag, pages are first drawn
 * into pooled images at twice size and those images are printed one per page.
 */
package com.t4l.print;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.error.NonReportedException;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacGraphics2D;
import com.t4l.mac.MacProxyPrintable;
import com.t4l.mac.Sun2DMacPrintGraphics2D;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.print.PrintService;

public class Print implements Printable {

    public static final String PRINT_DEFAULT_KEY = "print.default";
    public static final String PRINT_FULL_KEY = "print.full";
    /**
     * Measured in points (72 per inch). resetMargins uses it as the default for each of the four
     * margins when no margin preference is stored.
     */
    public static final float PRINT_FULL_MARGIN = 18f;

    public static final float FIT_TO_PAGE = 1f;
    public static final float HALF_PAGE = 0.5f;

    /**
     * Preference keys read from PreferenceManager.roaming. resetPrefs removes the keys that
     * getFamily("print.pageformat") returns, except those ending in ".dialog".
     */
    public static final String SCALE = "print.pageformat.scale";
    public static final String SCALING = "print.pageformat.scaling";
    public static final String SCALETOFITPAGE = "print.pageformat.scaletofitpage";
    public static final String SCALETOHALFPAGE = "print.pageformat.scaletohalfpage";
    public static final String ORIENTATION = "print.pageformat.orientation";
    public static final String MARGIN_TOP = "print.pageformat.margin.top";
    public static final String MARGIN_BOTTOM = "print.pageformat.margin.bottom";
    public static final String MARGIN_LEFT = "print.pageformat.margin.left";
    public static final String MARGIN_RIGHT = "print.pageformat.margin.right";
    public static final String PRINT_MODE = "print.mode";
    public static final String COLUMNS = "print.pageformat.columns";
    public static final String ROWS = "print.pageformat.rows";
    public static final String COLLAPSESPACE = "print.pageformat.collapsespace";

    /**
     * One item per page. This is the only mode in which createCellTransform turns an item 90
     * degrees to match the shape of its cell.
     */
    public static final int PRINT_NORMAL = 0;

    /**
     * Prints 2 pages stacked on one page; the top one is rotated.
     */
    public static final int PRINT_TABLETENT = 1;

    /**
     * Prints four (4) pages on one page: the top row is rotated.
     */
    public static final int PRINT_GREETINGCARD = 2;

    /**
     * Prints four (4) pages on one page: the top row is rotated.
     */
    public static final int PRINT_BOOKLET = 3;

    /**
     * Prints four (4) pages to a page (much like a comic!)
     */
    public static final int PRINT_COMICBOOK4 = 4;

    /**
     * Prints six (6) pages to a page (much like a comic!)
     */
    public static final int PRINT_COMICBOOK6 = 5;

    /**
     * Prints nine (9) pages to a page in a grid.
     */
    public static final int PRINT_TRADINGCARDS = 6;

    /**
     * Prints twelve (12) pages to a page in a grid.
     */
    public static final int PRINT_THUMBNAILS = 7;

    /**
     * A zero-size filler for empty cells in the reordered layouts. Its width and height are both
     * 0, so print_no_scaling skips it and the cell stays blank. In print_scaling its paint method
     * runs but draws nothing.
     */
    static final Paintable PLACEHOLDER_PAINTABLE = new Paintable() {
        public String toString() {
            return "Placeholder Paintable";
        }

        public int getHeight() {
            return 0;
        }

        public int getWidth() {
            return 0;
        }

        public void paint(Graphics g, boolean topleft) {
        }
    };

    /**
     * Array of items to print.
     */
    Paintable[] paintable;

    /**
     * True sends print to print_scaling, which uses the fixed scale. False sends it to
     * print_no_scaling, which fits each item to its cell.
     */
    boolean scaling = true;
    /**
     * Multiplier applied in print_scaling, further divided by a VisualCanvas resolution over 72. A
     * value of 0 or less skips the scale step entirely.
     */
    float scale = 1.0f;
    /**
     * Compared with PageFormat.PORTRAIT in both layout methods. setPrintMode also uses it to pick
     * the grid for the six-up and thumbnail modes.
     */
    int orientation = PageFormat.PORTRAIT;
    /**
     * Together with rows this sets the grid size. Each page holds rows*columns items, taken in
     * array order.
     */
    int columns = 1;
    int rows = 1;
    /**
     * When true, print_no_scaling shrinks every cell to the aspect ratio of the widest and tallest
     * items in the whole array.
     */
    boolean collapseSpace = false;

    int print_mode = PRINT_NORMAL;

    /**
     * May be null. With no panel there is no progress display and no cancellation check.
     */
    FeedbackPanel feedbackMonitor;

    /**
     * Same as the four-argument form with the print dialog shown.
     */
    public static void printPaintable(final ApplicationFrame owner, final Paintable[] paintable, boolean blocking)
            throws Exception {
        printPaintable(owner, paintable, blocking, true);
    }

    /**
     * A missing job or print service is reported to the caller at once. Failures inside the
     * runnable reach the caller only when blocking is true; otherwise they are thrown on the new
     * thread.
     */
    public static void printPaintable(final ApplicationFrame owner, final Paintable[] paintable, boolean blocking,
            final boolean showPrintDialog) throws Exception {
        PrinterJob pj = null;
        PrintService ps = null;
        // Any Throwable while probing is swallowed, so a missing printer always ends as the
        // localized no-printer message below.
        try {
            pj = PrinterJob.getPrinterJob();
            ps = pj.getPrintService();
        } catch (Throwable t) {
        }

        if (pj == null || ps == null) {
            throw new NonReportedException(Strings.getDefaultStrings().get("Print.WindowsNoPrinterError"));
        }

        Runnable runnable = new Runnable() {
            public void run() {

                // A new job, separate from the one used for the probe above, receives the name,
                // dialog and printable.
                PrinterJob printerJob = PrinterJob.getPrinterJob();
                // The name joins the application name and a localized word, and adds the document
                // editor's name when the owner has an editor.
                String jobName = Application.getApplicationName() + " "
                        + Strings.getDefaultStrings().get("Print.JobName");
                if (owner != null && owner.getDocumentEditor() != null) {
                    jobName = jobName + " - " + owner.getDocumentEditor().getName();
                }
                printerJob.setJobName(jobName);

                boolean accepted = false;
                if (showPrintDialog) {
                    try {
                        if (OSTricks.usingLinux) {
                            // if the dialog fails, fall back to the default print service
                            Throwable org_t = null;
                            boolean printSuccess = false;
                            try {
                                // The dialog is built on the event thread (the look and feel
                                // refuses other threads).
                                final boolean[] answer = new boolean[1];
                                // The dialog runs on the event thread and its result comes back
                                // through a one-element array, because a Runnable cannot return a
                                // value.
                                MiscAWT.runInEventDispatchThread(true, new Runnable() {
                                    public void run() {
                                        answer[0] = printerJob.printDialog();
                                    }
                                });
                                accepted = answer[0];
                                printSuccess = true;
                            } catch (Throwable t) {
                                ErrorManager.println(t);
                                org_t = t;
                            }
                            // If the dialog threw, the job goes ahead on the job's print service
                            // as if the user accepted. If getPrintService fails too, the dialog's
                            // own error is rethrown and wrapped by the outer catch.
                            if (null != org_t && !printSuccess) {
                                try {
                                    printerJob.getPrintService();
                                    accepted = true;
                                } catch (Throwable t) {
                                    throw org_t;
                                }
                            }
                        } else {
                            accepted = printerJob.printDialog();
                        }
                    } catch (Throwable t) {
                        // On platforms other than Mac, an error whose message mentions
                        // getDefaultPrinterName becomes the localized no-printer message. Every
                        // other error is wrapped unchanged in NonReportedException.
                        if (t.getMessage() != null && (t.getMessage().indexOf("getDefaultPrinterName") != -1)
                                && !OSTricks.usingMac) {
                            ErrorManager.println(t);
                            throw new NonReportedException(
                                    Strings.getDefaultStrings().get("Print.WindowsNoPrinterError"));
                        } else {
                            throw new NonReportedException(t);
                        }
                    }

                    // A cancelled dialog returns before any progress panel exists, so nothing has
                    // to be closed.
                    if (!accepted) {
                        // user cancelled
                        System.out.println("PrintDialog was cancelled");
                        return;
                    }
                } else {
                    // Without a dialog, the job prints to its current print service. A failure to
                    // get one is mapped in the same way as in the dialog branch.
                    try {
                        printerJob.getPrintService();
                        accepted = true;
                    } catch (Throwable t) {
                        if (t.getMessage() != null && (t.getMessage().indexOf("getDefaultPrinterName") != -1)
                                && !OSTricks.usingMac) {
                            throw new NonReportedException(
                                    Strings.getDefaultStrings().get("Print.WindowsNoPrinterError"));
                        } else {
                            throw new NonReportedException(t);
                        }
                    }
                }

                FeedbackPanel feedbackMonitor = null;
                // A progress panel is created only in non-blocking mode and only when there is an
                // owner frame to show it.
                if (!blocking) {
                    if (owner != null) {
                        feedbackMonitor = owner.showFeedbackMonitor(Strings.getDefaultStrings().get("Print.DialogTitle"),
                                Strings.getDefaultStrings().get("Print.DialogTitle"));
                    }
                }
                if (feedbackMonitor != null) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        Thread.yield();
                    }
                    // The maximum here is the caller's item count. setFeedbackMonitor later resets
                    // it to the Print's own array, which can be longer once a print mode adds
                    // placeholders.
                    feedbackMonitor.setMaximum(paintable.length);
                }

                // Margins come from preferences and replace the defaults. A stored orientation
                // that PageFormat rejects is logged, and the default orientation stays.
                PageFormat pageFormat = printerJob.defaultPage();
                resetMargins(pageFormat);
                int orientation = PreferenceManager.roaming.getInt(ORIENTATION, PageFormat.PORTRAIT);
                try {
                    pageFormat.setOrientation(orientation);
                } catch (IllegalArgumentException e) {
                    System.err.println("Unknown Page Orientation " + orientation + " passed to Print.");
                }

                Print printInstance = null;
                // Pages are rasterized when the Mac Quartz renderer is active and there is at
                // least one item, or when the debugger's rasterize mask is set.
                boolean needToRasterize = (paintable.length > 0 && OSTricks.usingMac
                        && OSTricks.usingQuartzRenderer) || Debugger.getMask(Debugger.RASTERIZE_PRINTING_MASK);
                try {
                    if (!needToRasterize) {
                        printInstance = getNormalPrintInstance(paintable, pageFormat);
                    } else {
                        printInstance = getRasterizedPrintInstance(paintable, pageFormat, feedbackMonitor);
                    }
                    // Null comes only from the rasterized path after a failure. The finally block
                    // still closes the panel.
                    if (printInstance == null) {
                        return;
                    }

                    if (feedbackMonitor != null) {
                        if (paintable.length == 1) {
                            feedbackMonitor.setNote(Strings.getDefaultStrings().get("Print.DialogMessagePrintingPage"));
                        } else {
                            feedbackMonitor.setNote(
                                    Strings.getDefaultStrings().get("Print.DialogMessagePrintingPages"));
                        }
                    }
                    printerJob.setPrintable(new MacProxyPrintable(printInstance), pageFormat);
                    // Called after setPrintable. If the panel is already cancelled it throws
                    // UserCancelledException, which skips the print and leaves run after the
                    // finally block.
                    printInstance.setFeedbackMonitor(feedbackMonitor);
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        Thread.yield();
                    }

                    // check if user has already cancelled before we print.
                    if (feedbackMonitor == null || !feedbackMonitor.isCancelled()) {
                        printerJob.print();
                    }
                } catch (PrinterException printerException) {
                    // A PrinterAbortException comes from print when a user cancels on platforms
                    // other than Mac, and it ends the job quietly.
                    if (printerException instanceof PrinterAbortException) {
                        return;
                    } else {
                        throw new NonReportedException(printerException);
                    }
                } finally {
                    // turn off the progress bar
                    System.out.println("Closing progress dialog");
                    // Page images borrowed from ImageUtilities are checked back in whether
                    // printing succeeded, failed or was cancelled.
                    if (needToRasterize && printInstance != null) {
                        Paintable[] pages = printInstance.getPaintable();
                        for (int i = 0; i < pages.length; i++) {
                            if (pages[i] instanceof BufferedImagePaintable) {
                                ImageUtilities.checkinImage(((BufferedImagePaintable) pages[i]).getBufferedImage());
                            }
                        }
                    }
                    if (feedbackMonitor != null) {
                        feedbackMonitor.finish();
                        feedbackMonitor.setVisible(false);
                    }
                }
            }
        };
        // In non-blocking mode this method returns before printing starts. In blocking mode
        // everything runs on the caller's thread.
        if (!blocking) {
            Thread t = new Thread(runnable);
            t.start();
        } else {
            runnable.run();
        }

    }

    /**
     * The field is stored before the cancel check, so it stays set even when
     * UserCancelledException is thrown. The maximum is this instance's array length, which
     * includes any placeholders.
     */
    protected void setFeedbackMonitor(FeedbackPanel feedbackMonitor) {
        this.feedbackMonitor = feedbackMonitor;
        if (feedbackMonitor != null) {
            if (feedbackMonitor.isCancelled()) {
                throw new UserCancelledException();
            }
            feedbackMonitor.setMaximum(paintable.length);
            if (!feedbackMonitor.isVisible()) {
                feedbackMonitor.setVisible(true);
            }
            feedbackMonitor.setIndeterminate(false);
        }
    }

    /**
     * setPaintable resets the mode to PRINT_NORMAL with orientation 0, which is
     * PageFormat.LANDSCAPE. Callers such as getNormalPrintInstance then set the real orientation.
     */
    public Print(Paintable[] paintable) {
        setPaintable(paintable);
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public boolean isCollapseSpace() {
        return collapseSpace;
    }

    public void setCollapseSpace(boolean collapseSpace) {
        this.collapseSpace = collapseSpace;
    }

    public boolean isScaling() {
        return scaling;
    }

    public void setScaling(boolean scaling) {
        this.scaling = scaling;
    }

    public int getPrintMode() {
        return print_mode;
    }

    /**
     * Returns early only when both mode and orientation are unchanged. The reordering below works
     * on the current array, so each call that gets past the guard in those modes reorders the
     * array as it stands at that moment.
     */
    public void setPrintMode(int print_mode, int orientation) {
        if (this.print_mode == print_mode && this.orientation == orientation) {
            return;
        }

        setOrientation(orientation);
        this.print_mode = print_mode;
        if (print_mode == PRINT_NORMAL) {
            setRows(1);
            setColumns(1);
        } else if (print_mode == PRINT_TABLETENT) {
            // Swaps each pair so the second item lands in the top cell, which
            // getCellPrintModeTransform turns upside down. For example, [A,B,C] becomes
            // [B,A,placeholder,C].
            setRows(2);
            setColumns(1);
            Vector np = new Vector();
            int size = paintable.length;
            for (int i = 0; i < size; i += 2) {
                if (i + 1 < size) {
                    np.add(paintable[i + 1]);
                } else {
                    np.add(PLACEHOLDER_PAINTABLE);
                }
                np.add(paintable[i]);
            }
            paintable = (Paintable[]) np.toArray(new Paintable[np.size()]);
        } else if (print_mode == PRINT_GREETINGCARD) {
            // Each pair becomes a full sheet: the first item at top left, the second at bottom
            // right, and placeholders in the other two cells. For example, [A,B,C] becomes
            // [A,P,P,B,C,P,P,P].
            setRows(2);
            setColumns(2);
            Vector np = new Vector();
            int size = paintable.length;
            for (int i = 0; i < size; i += 2) {
                np.add(paintable[i]);
                np.add(PLACEHOLDER_PAINTABLE);
                np.add(PLACEHOLDER_PAINTABLE);
                if (i + 1 < size) {
                    np.add(paintable[i + 1]);
                } else {
                    np.add(PLACEHOLDER_PAINTABLE);
                }
            }
            paintable = (Paintable[]) np.toArray(new Paintable[np.size()]);

        } else if (print_mode == PRINT_BOOKLET) {
            // Each group of four becomes the sheet order 0,3,1,2, and missing items are filled
            // with placeholders. For example, [A,B,C,D,E] becomes [A,D,B,C,E,P,P,P], with A and D
            // in the turned top row.
            setRows(2);
            setColumns(2);
            Vector np = new Vector();
            int size = paintable.length;
            for (int i = 0; i < size; i += 4) {
                np.add(paintable[i]);
                if (i + 3 < size) {
                    np.add(paintable[i + 3]);
                } else {
                    np.add(PLACEHOLDER_PAINTABLE);
                }
                if (i + 1 < size) {
                    np.add(paintable[i + 1]);
                } else {
                    np.add(PLACEHOLDER_PAINTABLE);
                }
                if (i + 2 < size) {
                    np.add(paintable[i + 2]);
                } else {
                    np.add(PLACEHOLDER_PAINTABLE);
                }
            }
            paintable = (Paintable[]) np.toArray(new Paintable[np.size()]);

        } else if (print_mode == PRINT_COMICBOOK4) {
            setRows(2);
            setColumns(2);

        } else if (print_mode == PRINT_COMICBOOK6) {
            // Landscape gets 3 rows by 2 columns and portrait gets 2 rows by 3 columns. The
            // thumbnail mode below follows the same pattern with 4x3 and 3x4.
            if (orientation == PageFormat.LANDSCAPE) {
                setRows(3);
                setColumns(2);
            } else {
                setRows(2);
                setColumns(3);
            }

        } else if (print_mode == PRINT_TRADINGCARDS) {
            setRows(3);
            setColumns(3);

        } else if (print_mode == PRINT_THUMBNAILS) {
            if (orientation == PageFormat.LANDSCAPE) {
                setRows(4);
                setColumns(3);
            } else {
                setRows(3);
                setColumns(4);
            }
        }

    }

    /**
     * Replaces the items and puts the mode back to PRINT_NORMAL through setPrintMode's guard.
     */
    public void setPaintable(Paintable[] paintable) {
        this.paintable = paintable;
        setPrintMode(PRINT_NORMAL, 0);
    }

    public Paintable[] getPaintable() {
        return paintable;
    }

    /**
     * On Mac the page Graphics is wrapped in a Mac-specific Graphics2D, chosen by whether the
     * Quartz renderer is active. Elsewhere a copy is made with create(), and print disposes only
     * that copy.
     */
    private static Graphics2D createPrintGraphics2D(Graphics g) {
        Graphics2D baseGraphics;
        if (OSTricks.usingMac) {
            if (OSTricks.usingQuartzRenderer) {
                baseGraphics = new MacGraphics2D((Graphics2D) g);
            } else {
                baseGraphics = new Sun2DMacPrintGraphics2D((Graphics2D) g);
            }
        } else {
            baseGraphics = (Graphics2D) g.create();
        }
        return baseGraphics;
    }

    /**
     * When false, print calls resetMargins on every page's PageFormat, replacing its imageable
     * area with the preference margins. The rasterized path sets this to true so that its
     * zero-margin format is kept.
     */
    boolean isTrustingMargins = false;

    protected void setTrustingMargins(boolean b) {
        isTrustingMargins = b;
    }

    protected boolean isTrustingMargins() {
        return isTrustingMargins;
    }

    /**
     * Written by the runnable in print and read after runInEventDispatchThread returns. It starts
     * as NO_SUCH_PAGE.
     */
    private int print_return = NO_SUCH_PAGE;

    /**
     * Drawing runs through MiscAWT.runInEventDispatchThread, and the page result comes back
     * through print_return because the Runnable cannot return a value. An Exception thrown while
     * drawing is printed and then thrown as a PrinterException; a cancel ends the job as the
     * check at the start of this call does.
     */
    public int print(final Graphics g, final PageFormat pageFormat, final int pageIndex) throws PrinterException {
        if (paintable == null) {
            return NO_SUCH_PAGE;
        }

        // used if user cancels
        if (feedbackMonitor != null && feedbackMonitor.isCancelled()) {
            if (OSTricks.usingMac) {
                return NO_SUCH_PAGE;
            } else {
                throw new PrinterAbortException();
            }
        }

        if (!isTrustingMargins) {
            resetMargins(pageFormat);
        }

        // Carries any exception out of the runnable, or out of creating the Graphics, to the
        // checks after the draw.
        final Exception[] failure = new Exception[1];
        try {
            final Graphics2D baseGraphics = createPrintGraphics2D(g);
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        if (scaling) {
                            print_return = print_scaling(baseGraphics, pageFormat, pageIndex);
                        } else {
                            print_return = print_no_scaling(baseGraphics, pageFormat, pageIndex);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        failure[0] = e;
                    }
                }
            };

            try {
                MiscAWT.runInEventDispatchThread(true, r);
            } finally {
                // Only the copy made by create() is disposed; the Mac wrappers are left as they
                // are.
                if (!OSTricks.usingMac) {
                    baseGraphics.dispose();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            failure[0] = e;
        }

        if (failure[0] instanceof UserCancelledException) {
            if (OSTricks.usingMac) {
                return NO_SUCH_PAGE;
            } else {
                throw new PrinterAbortException();
            }
        } else if (failure[0] != null) {
            PrinterException pe = new PrinterException(failure[0].toString());
            pe.initCause(failure[0]);
            throw pe;
        }

        return print_return;
    }

    /**
     * Fits each item into an equal cell of the imageable area. For example, an imageable width of
     * 576 over 2 columns gives cells 287 wide, drawn from 2 points inside the cell's corner.
     */
    private int print_no_scaling(Graphics baseGraphics, PageFormat pageFormat, int pageIndex) {
        if (paintable == null) {
            return NO_SUCH_PAGE;
        }
        int printablesPerPage = rows * columns;

        double cellpadding = 2f;
        // Comic modes use no padding, so the black frames drawn later butt against each other.
        if (getPrintMode() == PRINT_COMICBOOK4 || getPrintMode() == PRINT_COMICBOOK6) {
            cellpadding = 0f;
        }

        double cellwidth = pageFormat.getImageableWidth() / (double) columns - 1;
        double cellheight = pageFormat.getImageableHeight() / (double) rows - 1;

        int currow = 0;
        int curcol = 0;
        // Takes the largest width and height across the whole array, not just this page, and
        // shrinks the cells to that aspect. For example, 287x370 cells with a 400x300 maximum give
        // a ratio of min(0.7175, 1.233), which yields 287x215.25 cells.
        if (isCollapseSpace()) {
            // compute maxsize...
            double maxwidth = 0;
            double maxheight = 0;
            for (int i = 0; i < paintable.length; i++) {
                if (paintable[i].getWidth() > maxwidth) {
                    maxwidth = paintable[i].getWidth();
                }
                if (paintable[i].getHeight() > maxheight) {
                    maxheight = paintable[i].getHeight();
                }
            }
            double cellratio = Math.min(cellwidth / maxwidth, cellheight / maxheight);
            cellwidth = maxwidth * cellratio;
            cellheight = maxheight * cellratio;
        }

        double ix = pageFormat.getImageableX();
        double iy = pageFormat.getImageableY();

        Paper paper = pageFormat.getPaper();
        // In portrait the x origin is the paper's bottom margin. With the equal margins
        // resetMargins writes by default, this is the same distance as the left margin.
        if (orientation == PageFormat.PORTRAIT) {
            double mbottom = paper.getHeight() - paper.getImageableHeight() - paper.getImageableY();
            ix = mbottom;
        }

        // A page exists when its first index falls inside the array. With 5 items on a 2x2 grid,
        // pages 0 and 1 exist, and page 2 starts at index 8, so it does not.
        if (pageIndex * printablesPerPage < paintable.length) {
            Graphics2D g = (Graphics2D) baseGraphics.create();
            g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
            g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS,
                    VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);

            List toRecache = new ArrayList();

            int intialpaintable = pageIndex * printablesPerPage;
            for (int i = intialpaintable; i < intialpaintable + printablesPerPage && i < paintable.length; i++) {
                // A cancel throws UserCancelledException, which print turns into an abort or
                // NO_SUCH_PAGE. Progress only moves forward, because the job may call print more
                // than once for the same page.
                if (feedbackMonitor != null) {
                    if (feedbackMonitor.isCancelled()) {
                        throw new UserCancelledException();
                    }
                    if (i >= feedbackMonitor.getProgress()) {
                        feedbackMonitor.setProgress(i);
                    }
                }

                // compute X,Y for this cell
                double cx = ix + curcol * cellwidth;
                double cy = iy + currow * cellheight;

                // disable caching
                Paintable p = paintable[i];
                // Cached components are uncached before painting. Only those that were cached are
                // recorded, so caching is restored for them after the page.
                if (p instanceof VisualComponent) {
                    VisualComponent comp = (VisualComponent) p;
                    if (comp.isCached()) {
                        toRecache.add(comp);
                    }
                    comp.uncache();
                }

                // HasBounds items use their own bounds and paint with topleft set to false. Other
                // items use 0,0,width,height and paint with topleft set to true.
                Rectangle2D bounds;
                boolean useUpperLeft;
                if (p instanceof HasBounds) {
                    bounds = ((HasBounds) p).getBounds();
                    useUpperLeft = false;
                } else {
                    useUpperLeft = true;
                    bounds = new Rectangle(0, 0, p.getWidth(), p.getHeight());
                }

                Rectangle2D cellRect = new Rectangle2D.Double(cx + cellpadding, cy + cellpadding,
                        cellwidth - cellpadding, cellheight - cellpadding);

                // Items with zero width and zero height are only logged, which is how placeholders
                // leave a cell blank.
                if (bounds.getWidth() > 0 || bounds.getHeight() > 0) {
                    AffineTransform oldTransform = g.getTransform();
                    // The cell transform is applied on top of the page transform. The clip is set
                    // in the item's own coordinates, and both clip and transform are restored
                    // after each item.
                    AffineTransform cellTransform = createCellTransform(bounds, cellRect, currow, curcol);

                    AffineTransform newTransform = new AffineTransform(oldTransform);
                    newTransform.concatenate(cellTransform);
                    g.setTransform(newTransform);

                    Shape oldClip = g.getClip();
                    g.clip(bounds);
                    p.paint(g, useUpperLeft);
                    g.setClip(oldClip);
                    g.setTransform(oldTransform);
                } else {
                    System.err.println("Ignorning paintable " + p);
                }

                // Frames are drawn in page coordinates after the transform has been restored, with
                // a 2-point black stroke around the cell rectangle.
                if (getPrintMode() == PRINT_COMICBOOK4 || getPrintMode() == PRINT_COMICBOOK6) {
                    // if comic-book mode, then draw black frames
                    g.setColor(Color.black);
                    g.setStroke(new BasicStroke(2f));
                    int x = (int) cellRect.getX();
                    int y = (int) cellRect.getX();
                    int width = (int) cellRect.getWidth();
                    int height = (int) cellRect.getHeight();
                    g.draw(cellRect);
                }

                // Moves across a row, then down. The row wraps to 0 after the last row, although a
                // page never holds more than rows*columns items.
                if (rows > 1 || columns > 1) {
                    // advance cell
                    curcol++;
                    if (curcol >= columns) {
                        curcol = 0;
                        currow++;
                    }

                    if (currow >= rows) {
                        currow = 0;
                    }
                }
            }

            // re-enable caching
            Iterator iter = toRecache.iterator();
            while (iter.hasNext()) {
                VisualComponent c = (VisualComponent) iter.next();
                c.cache();
            }

            g.dispose();

            return PAGE_EXISTS;
        } else {
            return NO_SUCH_PAGE;
        }
    }

    /**
     * Maps the item's bounds into the cell, centred. In PRINT_NORMAL, when the item and cell
     * differ in shape, it first turns 90 degrees about the cell centre and swaps the cell's width
     * and height. The centre is taken before the swap, so the fitted rectangle stays centred on
     * the original cell.
     */
    private AffineTransform createCellTransform(Rectangle2D objectBounds, Rectangle2D cellBounds, int currow, int curcol) {
        AffineTransform cellTransform = new AffineTransform();
        double centerX = cellBounds.getCenterX();
        double centerY = cellBounds.getCenterY();

        // REORIENT IF REQUIRED
        if (getPrintMode() == PRINT_NORMAL) {
            boolean isObjectLandscape = objectBounds.getHeight() < objectBounds.getWidth();
            boolean isCellLandscape = cellBounds.getHeight() < cellBounds.getWidth();
            if (isObjectLandscape != isCellLandscape) {
                int rotateDir = 1;
                // The direction of the 90-degree turn depends on whether the cell is wide and on
                // whether the platform is Mac, with the sign reversed between the two platforms.
                if (OSTricks.usingMac) {
                    rotateDir = isCellLandscape ? -1 : 1;
                } else {
                    rotateDir = isCellLandscape ? 1 : -1;
                }
                AffineTransform reorient = AffineTransform.getRotateInstance(rotateDir * Math.PI / 2, cellBounds.getCenterX(),
                        cellBounds.getCenterY());
                cellTransform.concatenate(reorient);

                // SWITCH WIDTH WITH HEIGHT
                cellBounds = new Rectangle2D.Double(cellBounds.getY(), cellBounds.getX(), cellBounds.getHeight(),
                        cellBounds.getWidth());
            }
        }

        // RESIZE
        double scale = Math.min(
                cellBounds.getWidth() / objectBounds.getWidth(),
                cellBounds.getHeight() / objectBounds.getHeight());
        double pwidth = scale * objectBounds.getWidth();
        double pheight = scale * objectBounds.getHeight();
        Rectangle2D newRect = new Rectangle2D.Double(centerX - pwidth * 0.5, centerY - pheight * 0.5, pwidth,
                pheight);
        AffineTransform resize = AffineTransformUtils.createTransform(objectBounds, newRect);
        cellTransform.concatenate(resize);

        // CREATE ROTATION.
        AffineTransform rotate = getCellPrintModeTransform(curcol, currow, objectBounds);
        // Concatenated last, so the print-mode rotation acts first, in item coordinates about the
        // item's centre.
        cellTransform.concatenate(rotate);
        return cellTransform;
    }

    /**
     * Places items at a fixed scale in a grid. The cell width is (imageable width - (columns-1)*10
     * - 5)/columns; for example, 576 over 2 columns gives 280.5. Each cell starts at
     * cellwidth*column with no extra gap.
     */
    private int print_scaling(Graphics baseGraphics, PageFormat pageFormat, int pageIndex) {
        if (paintable == null) {
            return NO_SUCH_PAGE;
        }
        int printablesPerPage = rows * columns;

        double cellpadding = 5f;

        double cellwidth = (pageFormat.getImageableWidth() - ((columns - 1) * cellpadding * 2) - cellpadding)
                / columns;
        double cellheight = (pageFormat.getImageableHeight() - ((rows - 1) * cellpadding * 2) - cellpadding)
                / rows;
        double printscale = scale;

        double celloffsetx = 0;
        double celloffsety = 0;

        int currow = 0;
        int curcol = 0;
        if (pageIndex * printablesPerPage < paintable.length) {
            Graphics2D g = (Graphics2D) baseGraphics.create();
            g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
            g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS,
                    VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);

            List toRecache = new ArrayList();

            int intialpaintable = pageIndex * printablesPerPage;
            for (int i = intialpaintable; i < intialpaintable + printablesPerPage && i < paintable.length; i++) {
                if (feedbackMonitor != null) {
                    if (feedbackMonitor.isCancelled()) {
                        throw new UserCancelledException();
                    }
                    if (i >= feedbackMonitor.getProgress()) {
                        feedbackMonitor.setProgress(i);
                    }
                }

                // remember cached components
                if (paintable[i] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent) paintable[i];
                    if (c.isCached()) {
                        toRecache.add(paintable[i]);
                    }
                }

                AffineTransform oldt = g.getTransform();
                AffineTransform at;
                Paper paper = pageFormat.getPaper();
                // The portrait offset takes its x from the paper's bottom margin, as
                // print_no_scaling does. Landscape uses the imageable origin.
                if (orientation == PageFormat.PORTRAIT) {
                    float mright = (float) (paper.getWidth() - paper.getImageableWidth() - paper.getImageableX());
                    float mbottom = (float) (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY());
                    at = AffineTransform.getTranslateInstance(mbottom, pageFormat.getImageableY());
                } else {
                    at = AffineTransform.getTranslateInstance(pageFormat.getImageableX(), pageFormat.getImageableY());
                }

                double offx = 0;
                double offy = 0;
                // The row and column wrap before use, and the column is incremented after the
                // offset is taken. That is why the print-mode transform below receives curcol - 1.
                // On a 2x2 grid the four items fall at (0,0), (1,0), (0,1) and (1,1).
                if (rows > 1 || columns > 1) {
                    if (currow >= rows) {
                        currow = 0;
                    }
                    if (curcol >= columns) {
                        curcol = 0;
                        currow++;
                    }
                    offx = (cellwidth * curcol) + celloffsetx;
                    offy = (cellheight * currow) + celloffsety;
                    at.concatenate(AffineTransform.getTranslateInstance(offx, offy));
                    curcol++;
                }

                // adjust the scale by the source resolution relative to 72 DPI
                if (printscale > 0) {
                    double cellscale = printscale;
                    // For example, a scale of 1 with a canvas resolution of 144 draws at 0.5. A
                    // scale of 0 or less skips this step, leaving 1 unit per point.
                    if (paintable[i] instanceof VisualCanvas) {
                        VisualCanvas vc = (VisualCanvas) paintable[i];
                        double res = vc.getResolution();
                        cellscale = printscale * (72 / res);
                    }

                    at.concatenate(AffineTransform.getScaleInstance(cellscale, cellscale));
                }

                // create composite transformation of old * cellposition * cellsize
                AffineTransform newt = new AffineTransform(oldt);
                newt.concatenate(at);

                // The print-mode rotation turns each item about the centre of its 0,0,width,height
                // box.
                Rectangle2D bounds = new Rectangle2D.Double(0, 0, paintable[i].getWidth(), paintable[i].getHeight());
                newt.concatenate(getCellPrintModeTransform((rows > 1 || columns > 1) ? curcol - 1 : curcol, currow,
                        bounds));

                Shape oldClip = g.getClip();
                // HasBounds items are clipped to a box the size of their bounds at the origin, in
                // item coordinates. Every item paints with topleft set to false.
                if (paintable[i] instanceof HasBounds) {
                    HasBounds h = (HasBounds) paintable[i];
                    Rectangle2D r = h.getBounds();
                    g.setTransform(newt);
                    g.clip(new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight()));
                } else {
                    g.setTransform(newt);
                }
                paintable[i].paint(g, false);
                g.setTransform(oldt);
                g.setClip(oldClip);
            }

            // re-enable caching
            Iterator iter = toRecache.iterator();
            while (iter.hasNext()) {
                VisualComponent c = (VisualComponent) iter.next();
                c.cache();
            }

            g.dispose();

            return PAGE_EXISTS;
        } else {
            return NO_SUCH_PAGE;
        }
    }

    /**
     * In the table tent mode only cell (0,0) is turned; that mode has one column, so this is the
     * top row. In the greeting card and booklet modes both cells of row 0 are turned. Every other
     * case returns the identity.
     */
    private AffineTransform getCellPrintModeTransform(int col, int row, Rectangle2D bounds) {
        double cx = bounds.getCenterX();
        double cy = bounds.getCenterY();

        if (getPrintMode() == PRINT_TABLETENT) {
            if (col == 0 && row == 0) {
                return AffineTransform.getRotateInstance(Math.PI, cx, cy);
            }
        } else if (getPrintMode() == PRINT_GREETINGCARD || getPrintMode() == PRINT_BOOKLET) {
            if ((col == 0 || col == 1) && row == 0) {
                return AffineTransform.getRotateInstance(Math.PI, cx, cy);
            }
        }

        return new AffineTransform(); // identity
    }

    /**
     * The margins computed from the paper are then replaced by PRINT_FULL_MARGIN, so each margin
     * is either its stored preference or 18 points. For example, 612x792 paper gets a 576x756
     * imageable area at (18,18). The width and height are cut to whole points before the paper is
     * written back into pageFormat.
     */
    private static void resetMargins(PageFormat pageFormat) {
        // set margins to 0.25 on all sides
        Paper paper = pageFormat.getPaper();

        float defaultLeftMargin = (float) paper.getImageableX();
        float defaultTopMargin = (float) paper.getImageableY();
        float defaultRightMargin = (float) (paper.getWidth() - paper.getImageableWidth() - paper.getImageableX());
        float defaultBottomMargin = (float) (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY());

        boolean printFull = true;

        if (printFull) {
            defaultLeftMargin = PRINT_FULL_MARGIN; //1/4th inch
            defaultRightMargin = PRINT_FULL_MARGIN; //1/4th inch
            defaultTopMargin = PRINT_FULL_MARGIN; //1/4th inch
            defaultBottomMargin = PRINT_FULL_MARGIN; //1/4th inch
        }

        float leftMargin = PreferenceManager.roaming.getFloat(MARGIN_LEFT, defaultLeftMargin);
        float topMargin = PreferenceManager.roaming.getFloat(MARGIN_TOP, defaultTopMargin);
        float rightMargin = PreferenceManager.roaming.getFloat(MARGIN_RIGHT, defaultRightMargin);
        float bottomMargin = PreferenceManager.roaming.getFloat(MARGIN_BOTTOM, defaultBottomMargin);

        int imageableWidth = (int) (paper.getWidth() - rightMargin - leftMargin);
        int imageableHeight = (int) (paper.getHeight() - bottomMargin - topMargin);
        paper.setImageableArea(leftMargin, topMargin, imageableWidth, imageableHeight);
        pageFormat.setPaper(paper);
    }

    /**
     * Scaling is on only when SCALING is true and SCALETOFITPAGE is false. A missing or
     * non-positive SCALE fits the first item to the imageable area. For example, 576x756 with an
     * 800x600 item gives min(0.72, 1.26) = 0.72. That path reads paintable[0], so an empty array
     * throws ArrayIndexOutOfBoundsException.
     */
    private static Print getNormalPrintInstance(Paintable[] paintable, PageFormat pageFormat) {
        Print p = new Print(paintable);

        boolean useScaling = PreferenceManager.roaming.getBoolean(SCALING, true)
                && !PreferenceManager.roaming.getBoolean(SCALETOFITPAGE, false);
        p.setScaling(useScaling);

        if (useScaling) {
            float scale = PreferenceManager.roaming.getFloat(SCALE, -1f);
            if (scale <= 0) {
                double pwidth = pageFormat.getImageableWidth();
                double pheight = pageFormat.getImageableHeight();

                // fit the first paintable into the imageable area
                double ratiox = pwidth / paintable[0].getWidth();
                double ratioy = pheight / paintable[0].getHeight();

                scale = (float) (Math.min(ratiox, ratioy));
            }
            p.setScale(scale);
        }
        // Orientation is set first, so setPrintMode gets past its guard only for modes other than
        // normal and reorders the items once.
        p.setOrientation(pageFormat.getOrientation());
        p.setPrintMode(PreferenceManager.roaming.getInt(PRINT_MODE, PRINT_NORMAL), pageFormat.getOrientation());
        p.setCollapseSpace(PreferenceManager.roaming.getBoolean(COLLAPSESPACE, false));
        return p;
    }

    /**
     * Renders the normal layout into images on a paper twice the imageable size with no margins.
     * For example, 576x756 becomes 1152x1512. setFeedbackMonitor can throw UserCancelledException
     * out of this method before any image is taken.
     */
    private static Print getRasterizedPrintInstance(final Paintable[] paintable, final PageFormat pageFormat,
            FeedbackPanel feedbackMonitor) {
        // 1. create a Print that prints using our very own page-size.
        PageFormat targetFormat = (PageFormat) pageFormat.clone();
        Paper targetPaper = targetFormat.getPaper();
        double targetWidth = targetPaper.getImageableWidth() * 2f;
        double targetHeight = targetPaper.getImageableHeight() * 2f;
        targetPaper.setSize(targetWidth, targetHeight);
        targetPaper.setImageableArea(0, 0, targetWidth, targetHeight);
        targetFormat.setPaper(targetPaper);
        Print normalPrint = getNormalPrintInstance(paintable, targetFormat);
        normalPrint.setTrustingMargins(true); // this forces Print to use our margins (e.g. no margins!)
        normalPrint.setFeedbackMonitor(feedbackMonitor);

        // because it's two times as big as the rasterized image.
        if (normalPrint.isScaling()) {
            normalPrint.setScale(2f * normalPrint.getScale());
        }

        // 2. Raster scan the normal print into page images.
        ArrayList pages = new ArrayList();
        try {

            int currentPage = 0;
            int response = Printable.PAGE_EXISTS;
            // Draws page after page until print reports NO_SUCH_PAGE or the panel is cancelled.
            // Each page takes a pooled image sized to the target format, and images that hold no
            // page are checked in at once.
            while (response == Printable.PAGE_EXISTS && (feedbackMonitor == null || !feedbackMonitor.isCancelled())) {
                BufferedImage b = ImageUtilities.checkoutImage((int) targetFormat.getWidth(),
                        (int) targetFormat.getHeight());
                Graphics2D g = b.createGraphics();

                response = Printable.NO_SUCH_PAGE;
                try {
                    response = normalPrint.print(g, targetFormat, currentPage);
                } finally {
                    g.dispose();
                    if (response != Printable.PAGE_EXISTS) {
                        ImageUtilities.checkinImage(b);
                    }
                }

                if (response == Printable.PAGE_EXISTS) {
                    BufferedImagePaintable bip = new BufferedImagePaintable(b);
                    pages.add(bip);
                }
                currentPage++;
            }
        } catch (Exception e) {
            // On failure every image kept so far is returned to the pool. Returning null makes
            // printPaintable stop without printing.
            ErrorManager.println(e);
            for (int i = 0; i < pages.size(); i++) {
                ImageUtilities.checkinImage(((BufferedImagePaintable) pages.get(i)).getBufferedImage());
            }
            return null;
        }

        // 3. create final print instance with Raster-scan.
        BufferedImagePaintable[] newPaintables = (BufferedImagePaintable[]) pages
                .toArray(new BufferedImagePaintable[pages.size()]);

        // The page images become the items of a new Print. printPaintable checks them back in
        // after the job ends.
        Print realPrint = new Print(newPaintables);
        realPrint.setPrintMode(PRINT_NORMAL, pageFormat.getOrientation()); // print the page images one per page
        realPrint.setScaling(false); // page images are already rasterized at the target size

        // 4. return print
        return realPrint;
    }

    /**
     * Removes each key returned for the "print.pageformat" family, except those ending in
     * ".dialog", so the defaults apply on the next print.
     */
    public static void resetPrefs() {
        Properties props = PreferenceManager.roaming.getFamily("print.pageformat");
        for (Enumeration e = props.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (!key.endsWith(".dialog")) {
                PreferenceManager.roaming.remove(key);
            }
        }
    }

    /**
     * Writes the page and paper geometry to standard output, including the six values of the page
     * transform from getMatrix.
     */
    private static void outPageFormatProperties(PageFormat pageFormat) {
        System.out.println("**********Page Properties**********");

        System.out.println("pageFormat.getWidth()=" + pageFormat.getWidth());
        System.out.println("pageFormat.getHeight()=" + pageFormat.getHeight());
        System.out.println("pageFormat.getImageableWidth()=" + pageFormat.getImageableWidth());
        System.out.println("pageFormat.getImageableHeight()=" + pageFormat.getImageableHeight());
        System.out.println("pageFormat.getImageableX()=" + pageFormat.getImageableX());
        System.out.println("pageFormat.getImageableY()=" + pageFormat.getImageableY());
        System.out.println("pageFormat.getOrientation()=" + pageFormat.getOrientation());

        System.out.print("pageFormat.getMatrix()=");
        double[] m = pageFormat.getMatrix();
        for (int i = 0; i < m.length; i++) {
            System.out.print(m[i] + " ");
        }
        System.out.println();

        Paper paper = pageFormat.getPaper();
        System.out.println("paper.getWidth()=" + paper.getWidth());
        System.out.println("paper.getHeight()=" + paper.getHeight());
        System.out.println("paper.getImageableWidth()=" + paper.getImageableWidth());
        System.out.println("paper.getImageableHeight()=" + paper.getImageableHeight());
        System.out.println("paper.getImageableX()=" + paper.getImageableX());
        System.out.println("paper.getImageableY()=" + paper.getImageableY());
    }
}
