package com.t4l.visual;

import com.t4l.io.ResourceManager;
import com.t4l.html.StyleSheetManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A table on a page: a group whose area (the union of its members' bounds, or the value
 * "bounds") is divided into rows and columns of equal size. Each member sits in the cell
 * that holds its center. Tables are read from older documents and exported to HTML; they
 * are not made or edited here.
 */
public class VisualTable extends VisualGroup {

	static final long serialVersionUID = 6157920345128474031L;

	public static final String ROWS_KEY = "rows";
	public static final String COLUMNS_KEY = "columns";
	public static final String TABLE_BOUNDS_KEY = "table bounds";

	public VisualTable(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super(readChildren(tag, resources, pm), tag, resources);
	}

	protected VisualTable() {
		super();
	}

	private static Object[] readChildren(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		Vector v = new Vector();
		for(int i = 0; i < tag.getTagCount(); i++) {
			XMLTag t = tag.getTag(i);
			if(t.getName().equalsIgnoreCase("child")) {
				v.add(VisualMember.createVisualMember(t, resources, pm));
			}
		}
		return v.toArray();
	}

	public String getXMLObjectType() {
		return "table";
	}

	public int getRowCount() {
		Object n = getValue(ROWS_KEY);
		if(n instanceof Number) return Math.max(1, ((Number)n).intValue());
		return 1;
	}

	public int getColumnCount() {
		Object n = getValue(COLUMNS_KEY);
		if(n instanceof Number) return Math.max(1, ((Number)n).intValue());
		return Math.max(1, getChildCount());
	}

	/** The area of the table, in the table's own coordinates. */
	private Rectangle2D getTableBounds() {
		Object obj = getValue(TABLE_BOUNDS_KEY);
		if(obj instanceof Rectangle2D) return (Rectangle2D)((Rectangle2D)obj).clone();
		return getBounds(false, true);
	}

	private Rectangle2D getCell(int row, int column) {
		Rectangle2D r = getTableBounds();
		double w = r.getWidth() / getColumnCount();
		double h = r.getHeight() / getRowCount();
		return new Rectangle2D.Double(r.getX() + column * w, r.getY() + row * h, w, h);
	}

	private int[] getCellOf(Point2D p) {
		Rectangle2D r = getTableBounds();
		int column = (int)((p.getX() - r.getX()) / (r.getWidth() / getColumnCount()));
		int row = (int)((p.getY() - r.getY()) / (r.getHeight() / getRowCount()));
		column = Math.max(0, Math.min(getColumnCount() - 1, column));
		row = Math.max(0, Math.min(getRowCount() - 1, row));
		return new int[] { row, column };
	}

	/**
	 * The bounds of the cell a member of this table sits in; with transformed true they are
	 * given in the coordinates the table is drawn in, else in the table's own.
	 */
	public Rectangle2D getMemberCellBounds(VisualMember m, boolean transformed) {
		Rectangle2D cell;
		if(m == null) {
			cell = getTableBounds();
		} else {
			Rectangle2D b = m.getBounds(true, true);
			int[] rc = getCellOf(new Point2D.Double(b.getCenterX(), b.getCenterY()));
			cell = getCell(rc[0], rc[1]);
		}
		if(!transformed) return cell;
		return getTransform().createTransformedShape(cell).getBounds2D();
	}

	/** The member in the cell at the point (given in the coordinates the table is drawn in), or null. */
	public VisualMember getChildAt(Point2D p) {
		Point2D local;
		try {
			local = getTransform().inverseTransform(p, null);
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			return null;
		}
		int[] rc = getCellOf(local);
		for(int a = getChildCount() - 1; a >= 0; a--) {
			VisualMember m = (VisualMember)getChildAt(a);
			Rectangle2D b = m.getBounds(true, true);
			int[] mc = getCellOf(new Point2D.Double(b.getCenterX(), b.getCenterY()));
			if(mc[0] == rc[0] && mc[1] == rc[1]) return m;
		}
		return null;
	}

	/**
	 * Writes the table as positioned cells: each member learns the place of its cell (in
	 * percent of the table) through the transient values "table.cell.*".
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException {
		Rectangle2D t = getTableBounds();
		for(int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			Rectangle2D c = getMemberCellBounds(m, false);
			m.setTransientValue("table.cell.top", new Integer((int)Math.round(100 * (c.getY() - t.getY()) / t.getHeight())), true);
			m.setTransientValue("table.cell.left", new Integer((int)Math.round(100 * (c.getX() - t.getX()) / t.getWidth())), true);
			m.setTransientValue("table.cell.width", new Integer((int)Math.round(100 * c.getWidth() / t.getWidth())), true);
			m.setTransientValue("table.cell.height", new Integer((int)Math.round(100 * c.getHeight() / t.getHeight())), true);
		}
		super.exportHTML(writer, offset, rm, style, d);
	}

	public DocumentNode cloneNode() {
		VisualTable table = new VisualTable();
		long id = getID();
		table.assignMember(this, true);
		table.clearCachedInfo(true, false);
		table.requestID(id);
		return table;
	}
}
