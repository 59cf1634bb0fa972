/*
 * A JTree whose rows accept dragged nodes or external data and show where a drop would land. While
 * a drag passes over the tree or its glass pane, dragIndicator turns the mouse y into a
 * TreePosition (a parent plus the sibling the drop follows), and paintIndicatedRow draws a line
 * there. Two timers scroll the enclosing JScrollPane when the pointer is above or below it. On
 * drop, the position is cloned and passed to one of the abstract drop methods. A text-field editor
 * renames the selected node on every keystroke through setName. A pair of mouse listeners keeps a
 * multiple selection when a plain press lands on one of its rows. Subclasses supply drop, setName,
 * isEditingNameSupported and getIcon.
 */
package com.t4l.tree.swing;

import com.t4l.awt.HasIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Nameable;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/** A JTree subclass which allows dragging and dropping of TreeNodes 
* between other BasicTree objects and any other class.  By 
* separating out the data handling calls, this tree can be completely
* abstracted away from the structure it represents.
*/
public abstract class BasicTree extends JTree {

	private boolean addedForemostListenerYet = false;
	/**
	 * The first call registers a pre-treatment selection listener through this same method before
	 * the caller's listener, so that listener sees presses ahead of the listeners added after it.
	 * Only the first pre-treatment instance is stored in the client property that its constructor
	 * checks, and only that instance acts. Any later pre-treatment listener added here stays
	 * inert.
	 */
	public void addMouseListener(MouseListener l) {
		if (!addedForemostListenerYet) {
			addedForemostListenerYet = true;
			addMouseListener(new FixMultipleSelectionListener(this, true));
		}
		super.addMouseListener(l);
	}
	
	private static DragSource dragSource = DragSource.getDefaultDragSource();
	protected BufferedImage draggingImage;
	Transferable draggingTransferable;
	JScrollPane scrollPane;
	/**
	 * Current drop point. A null sibling means "first child of parent"; a non-null sibling means
	 * "right after that sibling and its visible subtree". It is cleared on drag exit and after a
	 * drop.
	 */
	TreePosition indicatedPosition = new TreePosition();
	/**
	 * Non-null while nodes known to this tree are being dragged. When it is null, drags are judged
	 * only by the data flavors they offer, and drops go to drop(event, position).
	 */
	protected Object[] draggedNode = null;
	MutableTreeNode[] originals = null;
	static Object draggingLock = new Object();
	
	/**
	 * Fires every 100 ms while the pointer is above the scroll pane. Each tick moves the bar up by
	 * the block increment times verticalMultiplier, rounded, and stops at 0. For example, an
	 * increment of 30 at multiplier 2.0 gives (int)(60 + 0.5) = 60. It reads scrollPane, so it
	 * must only run while one is set.
	 */
	Timer scrollUp = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
			int v = scrollBar.getValue();
			int i = scrollBar.getBlockIncrement();
			i = (int)(i*verticalMultiplier+0.5f);
			v = Math.max(0, v - i);
			scrollBar.setValue(v);	
		}
	});
	/**
	 * Mirror of scrollUp for a pointer below the scroll pane, capped at the scrollbar maximum.
	 */
	Timer scrollDown = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
			int v = scrollBar.getValue();
			int i = scrollBar.getBlockIncrement();
			i = (int)(i*verticalMultiplier+0.5f);
			v = Math.min(scrollBar.getMaximum(), v + i);
			scrollBar.setValue(v);	
		}
	});
	DragGestureListener dragListener = new DragGestureListener() {
		// Recognized gestures start nothing here, so the recognizer created in initializeBasicTree
		// begins no drag by itself.
		public void dragGestureRecognized(DragGestureEvent e) { /* do nothing */ }
	};
	private static final String[] types = {"all"};
	DragGestureRecognizer dragRecognizer;
	/**
	 * Drag-source side of a drag. When a drag ends or leaves, the indicator and autoscroll are
	 * cleared. While dragging, the scroll speed is chosen from the distance to the scroll pane,
	 * with the same bands as scrollMultiplier.
	 */
	DragSourceListener dragSourceListener = new DragSourceListener() {
		public void dragDropEnd(DragSourceDropEvent dsde) {
			draggedNode = null;
			indicatedPosition.setPosition(null, null);
			scrollUp.stop();
			scrollDown.stop();
			repaint();
		}
		public void dragEnter(DragSourceDragEvent dsde) { /* do nothing */ }
		public void dragExit(DragSourceEvent dse) {
			indicatedPosition.setPosition(null, null);
			scrollUp.stop();
			scrollDown.stop();
			repaint();
		}
		public void dragOver(DragSourceDragEvent dsde) {
			if (scrollPane != null) {
				Point p = dsde.getLocation();
				SwingUtilities.convertPointFromScreen(p, scrollPane);
				if (p.y < 0) {
					if (p.y < -100) {
						verticalMultiplier = 4.0f;
					} else if (p.y < -40) {
						verticalMultiplier = 2.0f;
					} else {
						verticalMultiplier = 1.0f;
					}
					scrollUp.start();
					scrollDown.stop();
				} else if (p.y > scrollPane.getHeight()) {
					int offset = p.y-scrollPane.getHeight();
					if (offset > 100) {
						verticalMultiplier = 4.0f;
					} else if (offset > 40) {
						verticalMultiplier = 2.0f;
					} else {
						verticalMultiplier = 1.0f;
					}
					scrollUp.stop();
					scrollDown.start();
				} else {
					verticalMultiplier = 0.0f;
					scrollUp.stop();
					scrollDown.stop();
				}
			}
		}
		public void dropActionChanged(DragSourceDragEvent dsde) { /* do nothing */ }
	};
	/**
	 * Scale factor read by the scroll timers. It is set to 0 whenever the pointer is inside the
	 * scroll pane.
	 */
	float verticalMultiplier, horizontalMultiplier;
	DragGestureEvent dragEvent = null;
	/**
	 * Transparent panel that receives the same DropTargetListener as the tree. Its position
	 * offsets the coordinates in mouseMoved, and a drop hides it.
	 */
	JPanel glassPane;
	
	/**
	 * Hook called when a press is a popup trigger; override it to show a menu.
	 */
	public void showPopupMenu(MouseEvent e) { /* do nothing */ }
	
	/**
	 * A null array is refused. An empty array is accepted. Only elements that are MutableTreeNode
	 * are checked against the parent; any other element is ignored.
	 */
	protected boolean canAcceptChildren(SurveyableNode parent, Object[] possibleChildren) {
		if (possibleChildren == null) return false;
		
		for (int a = 0; a < possibleChildren.length; a++) {
			if (possibleChildren[a] instanceof MutableTreeNode) {
				MutableTreeNode n = (MutableTreeNode)possibleChildren[a];
				if (!parent.canAcceptChild(n))
					return false;
			}
		}
		return true;
	}
	
	/** Sets the indicated position using a new system:
	* scan up until you find a node (or the root).
	* 		for each node along the way, if it can have children,
	* 			stop here.
	* if the node is a leaf node or isn't expanded,
	* 		set the indicated position as a sibling following
	* 		if the node is a non-leaf, expanded node...
	* 			set the indicated position as a sibling before 
	* 			its first child
	*/
	public void dragIndicator(Point mouse) {
		// Rounds to the nearest row boundary. With rowHeight 19 and y = 30, (30 + 9) / 19 = 2, so
		// the boundary between rows 1 and 2 is chosen. This assumes every row has the same height
		// and that rows start at y = 0.
		int indicatedRow = (mouse.y+rowHeight/2)/rowHeight;
		if (indicatedRow < 0) indicatedRow = 0;
		if (indicatedRow > getRowCount()) indicatedRow = getRowCount();
		
		// Root is set as the parent before the search, so a search that throws still leaves a
		// usable position.
		indicatedPosition.setTreeNodePosition(null, (MutableTreeNode)getRoot());
		try {
			// The mouse is above the chosen boundary, in the lower half of row indicatedRow - 1.
			// In the example, 30 < 38.
			if (mouse.y < rowHeight*(indicatedRow)) {
				// the row above the nth mouse
				if (indicatedRow <= 0) {
					// The boundary is above the first row, so the drop becomes the first child of
					// the root.
					indicatedPosition.setTreeNodePosition(null, (MutableTreeNode)getRoot());					
				} else if (indicatedRow == 0 && getRowCount() == 0) {
					indicatedPosition.setTreeNodePosition(null, (MutableTreeNode)getRoot());
				} else if (indicatedRow == getRowCount()) {
					// the last row
					TreePath path = getPathForRow(indicatedRow-1);
					// Lower half of the last row. If that node refuses the dragged nodes, the drop
					// goes after it among its siblings. Otherwise, including when nothing known is
					// dragged, the drop becomes its first child.
					SurveyableNode indicatedNode = (SurveyableNode)path.getLastPathComponent();
				
					if (draggedNode != null && !canAcceptChildren(indicatedNode, draggedNode)) {
						indicatedPosition.setTreeNodePosition(indicatedNode, (SurveyableNode)indicatedNode.getParent());
					} else {
						indicatedPosition.setTreeNodePosition(null, indicatedNode);
					}
				} else {
					// The nodes just below and just above the boundary. Either may be null if the
					// row has no path.
					SurveyableNode indicatedNode = null;
					SurveyableNode aboveIndicatedNode = null;
					TreePath p = getPathForRow(indicatedRow);
					if (p != null) {
						indicatedNode = (SurveyableNode)p.getLastPathComponent();
					}
					p = getPathForRow(indicatedRow-1);
					if (p != null) {
						aboveIndicatedNode = (SurveyableNode)p.getLastPathComponent();
					}
					
					// Walks up from the row above. The first node, itself or an ancestor, that
					// accepts the dragged nodes becomes the parent, and the child walked through
					// just before it becomes the sibling. For example, for leaf C under B under A:
					// if C refuses and B accepts, the parent is B and the sibling is C. If C
					// accepts, the drop becomes C's first child. If none accepts, the root is
					// used.
					if (draggedNode != null) {
						SurveyableNode aboveParent = aboveIndicatedNode;
						SurveyableNode sibling = null;
						indicatedPosition.setTreeNodePosition(null, null);
						// while (the indicated position is not set) and not off the end of a tree
						while (indicatedPosition.parent == null && indicatedPosition.sibling == null && aboveParent != null) {
							// if the parent is accepting the dragged node...
							if (canAcceptChildren(aboveParent, draggedNode)) {
								indicatedPosition.setTreeNodePosition(sibling, aboveParent);
							}
							sibling = aboveParent;
							aboveParent = (SurveyableNode)aboveParent.getParent();
						}
						if (indicatedPosition.sibling == null && indicatedPosition.parent == null) {
							indicatedPosition.setTreeNodePosition(null, (MutableTreeNode)getRoot());
						}
					} else {
						// External data. If the lower node is a child of the upper node, the drop
						// is the upper node's first child. Otherwise the lower node is paired as
						// sibling with the upper node's parent.
						int i = aboveIndicatedNode.getIndex(indicatedNode);
						if (i != -1) {
							indicatedPosition.setTreeNodePosition(
								null,
								aboveIndicatedNode
							);
						} else {
							indicatedPosition.setTreeNodePosition(
								indicatedNode,
								(SurveyableNode)aboveIndicatedNode.getParent()
							);
						}
					}
				}
			} else if (indicatedRow >= getRowCount()) {
				// after the nth mouse
				SurveyableNode root = (SurveyableNode)getRoot();
				// canAcceptChildren returns false for a null draggedNode, so external drags skip
				// this branch. On a childless root, getChildAt(-1) throws, and the root default
				// set earlier stays.
				if (canAcceptChildren(root, draggedNode)) {
					indicatedPosition.setTreeNodePosition(
						(SurveyableNode)root.getChildAt(root.getChildCount()-1), 
						(SurveyableNode)root
					);
				} else if (getPathForRow(indicatedRow-1) != null ) {
					SurveyableNode indicatedNode = (SurveyableNode)getPathForRow(indicatedRow-1).getLastPathComponent();
					if (isExpanded(indicatedRow-1) && indicatedNode.getChildCount() > 0) {
						indicatedPosition.setTreeNodePosition(null, indicatedNode);
					} else {
						
						indicatedPosition.setTreeNodePosition(indicatedNode, (SurveyableNode)indicatedNode.getParent());
					}
				} else {
					indicatedPosition.setTreeNodePosition(null, (SurveyableNode)root);
					// choose root.  nothing better to do.
				} 
			} else {
				// interpolate.
				TreePath path = getPathForRow(indicatedRow);
				// Upper half of row indicatedRow. If that row has no path, the last row that has
				// one is found; setting a to -1 ends the scan. The drop goes after that row.
				if (path == null) {
					for (int a = getRowCount()-1; a >= 0; a--) {
						path = getPathForRow(a);
						if (path != null) a = -1;
					}
					SurveyableNode indicatedNode = (SurveyableNode)path.getLastPathComponent();
					indicatedPosition.setTreeNodePosition(indicatedNode, (SurveyableNode)indicatedNode.getParent());
				} else {
					SurveyableNode indicatedNode = (SurveyableNode)path.getLastPathComponent(); // the node here
					// Index of the previous sibling. It is -1 when the node is its parent's first
					// child.
					int i = indicatedNode.getParent().getIndex(indicatedNode)-1; // that previous
					// The boundary sits just above a first child, so the drop is the parent's
					// first child.
					if (i < 0 && canAcceptChildren((SurveyableNode)indicatedNode.getParent(), draggedNode)) {
						indicatedPosition.setTreeNodePosition(null, (SurveyableNode)indicatedNode.getParent());
					} else if (canAcceptChildren((SurveyableNode)indicatedNode.getParent(), draggedNode)) {
						// The drop goes after the previous sibling. paintIndicatedRow adds that
						// sibling's visible descendants, so the line still lands on this boundary.
						SurveyableNode previousNode = (SurveyableNode)indicatedNode.getParent().getChildAt(i);
						indicatedPosition.setTreeNodePosition(previousNode, (SurveyableNode)indicatedNode.getParent());
					} else if (canAcceptChildren(indicatedNode, draggedNode)) {
						indicatedPosition.setTreeNodePosition(null, indicatedNode);
					} else {
						// Nobody accepts, which is always the case for external drags. The drop
						// becomes the first child of an expanded node with children, or goes after
						// the node otherwise.
						if (getPathForRow(indicatedRow) == null) {
							indicatedPosition.setTreeNodePosition(null, (MutableTreeNode)getRoot());
						} else {
							indicatedNode = (SurveyableNode)getPathForRow(indicatedRow).getLastPathComponent();
							if (isExpanded(indicatedRow) && indicatedNode.getChildCount() > 0) {
								indicatedPosition.setTreeNodePosition(null, (SurveyableNode)indicatedNode);
							} else {
								indicatedPosition.setTreeNodePosition(indicatedNode, (SurveyableNode)indicatedNode.getParent());
							}
						}
					}
				}
			}
		} catch (Exception e) { }
		
		// Exceptions thrown anywhere in the search above are caught and dropped, leaving the
		// position as last set. If no parent resulted, the root becomes the parent.
		if (indicatedPosition.parent == null)
			indicatedPosition.setPosition(null, getRoot());
		repaint();
	}
	
	public void dragOver(DropTargetDragEvent e) {
		// A drag that is not from this tree and carries no data flavors is refused. Otherwise the
		// proposed action is accepted as is.
		if (draggedNode == null && e.getCurrentDataFlavors().length == 0) e.rejectDrag();
		else {
			e.acceptDrag(e.getDropAction());
			dragOver(e.getLocation(), e.getDropTargetContext().getComponent());
		}
	}
	/**
	 * p is in the coordinates of the component that received the event, either the tree or its
	 * glass pane. It is converted to scroll-pane coordinates for autoscroll and to tree
	 * coordinates for the indicator.
	 */
	public void dragOver(Point p, Component component) {
		Point p1 = new Point(p);
		Point p2 = new Point(p);
		p1 = SwingUtilities.convertPoint(component, p1, scrollPane);
		p2 = SwingUtilities.convertPoint(component, p2, this);
		dragIndicator(p2);
		// Above the viewport scrolls up and below it scrolls down, at a speed set by the distance.
		// Inside the viewport, both timers stop.
		if (p1.y < 0) {
			verticalMultiplier = scrollMultiplier(-p1.y);
			scrollUp.start();
			scrollDown.stop();
		} else if (p1.y > scrollPane.getHeight()) {
			verticalMultiplier = scrollMultiplier(p1.y - scrollPane.getHeight());
			scrollUp.stop();
			scrollDown.start();
		} else {
			verticalMultiplier = 0.0f;
			scrollUp.stop();
			scrollDown.stop();
		}			
	}
	
	/**
	 * Distances of 1 to 40 pixels give 1, 41 to 100 give 2, and more give 4. For example, 50
	 * pixels gives 2.0.
	 */
	private static float scrollMultiplier(int offset) {
		if (offset > 100) return 4.0f;
		if (offset > 40) return 2.0f;
		return 1.0f;
	}
	
	/**
	 * Every constructor builds the JTree first and then runs initializeBasicTree. That means
	 * overridden methods it calls, such as isEditingNameSupported and getIcon, run before any
	 * subclass field initializers.
	 */
	public BasicTree(Hashtable h) {
		super(h);
		initializeBasicTree();
	}
	public BasicTree(Object[] obj) {
		super(obj);
		initializeBasicTree();
	}
	public BasicTree(TreeModel model) {
		super(model);
		initializeBasicTree();
	}
	public BasicTree(TreeNode root, boolean askAllowsChildren) {
		super(root, askAllowsChildren);
		initializeBasicTree();
	}
	public BasicTree(TreeNode root) {
		super(root);
		initializeBasicTree();
	}
	public BasicTree(Vector v) {
		super(v);
		initializeBasicTree();		
	}
	public BasicTree() {
		super();
		initializeBasicTree();
	}
	
	/**
	 * One key per edit session. It is created on the first keystroke and cleared when editing
	 * stops or is cancelled, so every setName call within one edit receives the same object.
	 */
	Object cellEditingEventKey = null;
	/**
	 * Set by setUI and used for path bounds and child indents. When editing is supported, it holds
	 * the NodeDimensionsTreeUI wrapper.
	 */
	BasicTreeUI basicTreeUI;
	/**
	 * Blank 14 x 14 transparent icon shared by all trees. The first renderer constructed creates
	 * it.
	 */
	private static Icon DEFAULT_MISSING_ICON;
	
	private void initializeBasicTree() {
		glassPane = new JPanel();
		glassPane.setOpaque(false);
		
		// On each hierarchy change, the nearest JScrollPane ancestor is looked up again, or null
		// if there is none. The scroll timers and dragOver depend on this.
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				Container c = getParent();
				while (c != null && !(c instanceof JScrollPane)) {
					c = c.getParent();
				}
				scrollPane = (JScrollPane)c;
			}
		});
		
		setRootVisible(false);
		setShowsRootHandles(true);
		setRootVisible(false);
		
		rowHeight = getRowHeight();
		// Move gestures are recognized, but dragListener ignores them.
		dragRecognizer = dragSource.createDefaultDragGestureRecognizer(
			this,
			DnDConstants.ACTION_MOVE,
			dragListener
		);
		
		// A single listener serves both the glass pane and the tree, so either one can be the drop
		// surface.
		DropTargetListener dtl = new DropTargetListener() {
			
			public void dragEnter(DropTargetDragEvent e) { /* do nothing */ };
			
			public void dragExit(DropTargetEvent e) {
				indicatedPosition.setTreeNodePosition(null, null);
				scrollUp.stop();
				scrollDown.stop();
				repaint();
			}
			
			public void dragOver(DropTargetDragEvent e) {
				BasicTree.this.dragOver(e);
			}
			
			public void drop(DropTargetDropEvent e) {
				// Autoscroll stops before anything else happens. The position is then recomputed
				// at the exact drop point rather than taken from the last dragOver.
				glassPane.setVisible(false);
				scrollUp.stop();
				scrollDown.stop();
				// find where.
				Point p = e.getLocation();
				p = SwingUtilities.convertPoint(e.getDropTargetContext().getComponent(), p, BasicTree.this);
				dragIndicator(p);
				// Nodes from this tree are being dropped.
				if (draggedNode != null) {
					e.acceptDrop(e.getDropAction());
					if (indicatedPosition.parent == null)
						return;
					// Dropping a node into itself throws. The check compares the parent's tree
					// node view with each dragged object by identity.
					for (int a = 0; a < draggedNode.length; a++) {
						if (indicatedPosition.parent.getTreeNodeView() == draggedNode[a])
							throw new RuntimeException(
								"Illegal attempt to insert the node "
								+ "\""+draggedNode[a]+"\" into itself."
							);
					}
					// A parent that refuses the nodes fails the drop and beeps.
					if (!canAcceptChildren(indicatedPosition.parent.getTreeNodeView(), draggedNode)) {
						e.dropComplete(false);
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					// The runtime array type decides the route, not the element types. Only an
					// array created as MutableTreeNode[] goes to drop(nodes, position). Each call
					// gets a clone, because indicatedPosition is reset just after.
					if (draggedNode instanceof MutableTreeNode[]) {
						BasicTree.this.drop((MutableTreeNode[])draggedNode, (TreePosition)indicatedPosition.clone());
					} else {
						BasicTree.this.drop(e, (TreePosition)indicatedPosition.clone());
					}
					
					e.dropComplete(true);
				} else {
					// External data is accepted without the canAcceptChildren check and is handed
					// to the subclass with the event.
					e.acceptDrop(e.getDropAction());
					BasicTree.this.drop(e, (TreePosition)indicatedPosition.clone());
				}
				indicatedPosition.setTreeNodePosition(null, null);
				draggedNode = null;
				repaint();
			}
			
			public void dropActionChanged(DropTargetDragEvent e) { /* do nothing */ }
			
		};
		new DropTarget(glassPane, dtl);
		new DropTarget(this, dtl);
		
		BasicCellRenderer treeCellRenderer = new BasicCellRenderer();
		setCellRenderer(treeCellRenderer);
				
		// Asked once during construction; later changes to the answer have no effect.
		if (isEditingNameSupported()) {
			setEditable(true);
			JTextField textField = new JTextField();
			
			// Each insert or remove, while the field has focus and its text is non-empty, renames
			// the node at the selection path at once. Clearing the field to empty never calls
			// setName. The node being edited is assumed to be the selected one.
			textField.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					if (textField.hasFocus()) {
						String s = textField.getText();
						if (s.length() > 0) {
							TreePath path = getSelectionPath();
							TreeNode obj = 
								(TreeNode)path.getLastPathComponent();
							try {
								// The key is created lazily here, so it marks the first keystroke
								// of an edit.
								if (cellEditingEventKey == null)
									cellEditingEventKey = new Long(System.currentTimeMillis());
								setName(obj, s, cellEditingEventKey);								
							} catch (RuntimeException e2) {
								System.err.println("obj.getClass() "+obj.getClass());
								throw e2;
							}
						}
					}
				}
				
				public void insertUpdate(DocumentEvent e) {
					changedUpdate(e);
				}
				
				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}
				
			});
			
			// Stopping or cancelling an edit clears the key so that the next edit starts a new
			// one.
			final TreeCellEditor editor = new MyDefaultCellEditor(this, textField);
			editor.addCellEditorListener(new CellEditorListener() {
				public void editingCanceled(ChangeEvent e) {
					cellEditingEventKey = null;
				}
				public void editingStopped(ChangeEvent e) {
					cellEditingEventKey = null;
				}
			});

			textField.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) { }
				// Losing focus commits the edit instead of leaving the editor open.
				public void focusLost(FocusEvent e) {
					editor.stopCellEditing();
				}
			});
			// The editor uses the renderer's font, so the text keeps its size while editing.
			textField.setFont(treeCellRenderer.label.getFont());

			setCellEditor(editor);
			
			// Wraps the installed BasicTreeUI. setUI then stores the wrapper in basicTreeUI.
			// super.setUI uninstalls the current UI, which is the delegate, and then the wrapper's
			// installUI reinstalls that same delegate.
			NodeDimensionsTreeUI newUI = new NodeDimensionsTreeUI(BasicTree.this, (BasicTreeUI)getUI());
			setUI(newUI);
		}
			
		// The post-treatment listener is added after the UI's own listeners, so it can restore the
		// selection that the UI's press handling replaced.
		addMouseListener(new FixMultipleSelectionListener(this, false));
		addMouseMotionListener(mouseListener);
		addMouseListener(mouseListener);
		
		// Adds a 2-pixel empty bottom strip to a 1-pixel black line. The insets are summed: (0, 0,
		// 2, 0) plus (1, 1, 1, 1) gives (1, 1, 3, 1). The empty strips are filled with the
		// component's background.
		setBorder(new EmptyBorder(0, 0, 2, 0) {
				LineBorder blackOnly = new LineBorder(Color.black, 1);
				public Insets getBorderInsets(Component c) {
					Insets borderInsets = blackOnly.getBorderInsets(c);
					return new Insets(
						super.top + borderInsets.top, 
						super.left + borderInsets.left, 
						super.bottom + borderInsets.bottom, 
						super.right + borderInsets.right);
				}
				public Insets getBorderInsets(Component c, Insets insets) {
					Insets borderInsets = blackOnly.getBorderInsets(c, insets);
					return new Insets(
						super.top + borderInsets.top, 
						super.left + borderInsets.left, 
						super.bottom + borderInsets.bottom, 
						super.right + borderInsets.right);
				}
				public boolean isBorderOpaque() {
					return true;
				}
				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
					g.setColor(c.getBackground());
					// Calls EmptyBorder's own insets, (0, 0, 2, 0), not the summed insets
					// overridden above.
					Insets insets = super.getBorderInsets(c);
					g.fillRect(x, y, width, insets.top);
					g.fillRect(x, y+height-insets.bottom, width, insets.bottom);
					g.fillRect(x, y, insets.left, height);
					g.fillRect(x+width-insets.right, y, insets.right, height);
					blackOnly.paintBorder(c, g, x+insets.left-1, y+insets.top-1, width-insets.left-insets.right,height-insets.top-insets.bottom);
				}
			});
			
	}
	
	MouseInputAdapter mouseListener = new MouseInputAdapter() {
		JPopupMenu popup;
		
		public void mousePressed(MouseEvent e) {
			// A popup trigger goes to showPopupMenu. A double-click on a row may start editing.
			// Both casts require the row value to be a DocumentNode.TreeNodeView whose document
			// node is a DocumentNode.
			int row = getRowForLocation(e.getX(), e.getY());
			if (e.isPopupTrigger()) {
				popup = new JPopupMenu();
				showPopupMenu(e);
			} else if (row != -1) {
				if (e.getClickCount() == 2) {					
					String name = getPreferredRenderedName((DocumentNode)((DocumentNode.TreeNodeView)getPathForLocation(e.getX(), e.getY()).getLastPathComponent()).getDocumentNode());
					
					if (name == null)
						name = ((DocumentNode)((DocumentNode.TreeNodeView)getPathForLocation(e.getX(), e.getY()).getLastPathComponent()).getDocumentNode()).getName();
					int x = basicTreeUI.getPathBounds(BasicTree.this, getPathForRow(row)).x;
					// Editing starts only for clicks right of the node's left edge minus one row
					// height and 2 pixels. For example, with bounds x 40 and rowHeight 19, clicks
					// at x > 19 edit and clicks further left do not.
					if (e.getX() > x-rowHeight-2) {
						startEditingAtPath(getPathForRow(row));
					}
				}
			}
		}

		Icon rolloverIcon = null;
		public void mouseMoved(MouseEvent e) {
			// Mouse coordinates are shifted by the glass pane's position and 5 pixels before the
			// row is found.
			int x = e.getX()-glassPane.getX()-5;
			int y = e.getY()-glassPane.getY();
			int row = getRowForLocation(x, y);
			Rectangle rectangle = getRowBounds(row);
			// check for the icon as well.
			if (row != -1) {
				// endX marks the right edge of the indent plus the icon, if one is found, and 3
				// pixels.
				int indentWidth = basicTreeUI.getRightChildIndent()+basicTreeUI.getLeftChildIndent();
				int startX = rectangle.x;
				int endX = startX + indentWidth;
				Object v = getPathForRow(row).getLastPathComponent();
				if (v instanceof DocumentNode.TreeNodeView) {
					Icon icon = ((DocumentNode.TreeNodeView)v).getIcon();
					if (icon == null) {
						v = ((DocumentNode.TreeNodeView)v).getDocumentNode().getTreeNode();
						icon = getIcon((TreeNode)v);
					}
					if (icon != null) {
						endX += icon.getIconWidth() + 3;
					}
				}
				// Both branches repaint the row's bounds, so hovering over any visible row
				// repaints it.
				if (x >= startX && x <= endX) {
					if (rectangle != null)
						repaint(rectangle);
				} else {
					if (rectangle != null)
						repaint(rectangle);
				}
			}
		}
		
		public void mouseExited(MouseEvent e) {
			// Clearing the rollover icon repaints only the first row's bounds, when that row
			// exists.
			if (rolloverIcon != null) {
				if (getPathForRow(0) != null) {
					Rectangle r = getPathBounds(getPathForRow(0));
					rolloverIcon = null;
					repaint(r);
				} else {
					rolloverIcon = null;
				}
			}
		}
		public void mouseDragged(MouseEvent e) {
		}
			
	};
	
	/**
	 * Receives external data, and dragged objects whose array is not a MutableTreeNode[]. The
	 * position is a clone owned by the callee.
	 */
	public abstract void drop(DropTargetDropEvent e, TreePosition position);
	/**
	 * Receives nodes dragged within this tree once the parent has accepted them.
	 */
	public abstract void drop(TreeNode[] nodes, TreePosition position);
	/**
	 * Called on each keystroke of a name edit. eventKey is shared by all calls of one edit.
	 */
	public abstract void setName(TreeNode node, String name, Object eventKey);
	/**
	 * Called from the constructor before subclass fields are initialized, so its answer must not
	 * depend on them.
	 */
	public abstract boolean isEditingNameSupported();
	
	public void selectAll() {
		setSelectionInterval(0, getRowCount());
		
	}
	/**
	 * Repaints the bounds of each TreeNode in the array. Other objects are skipped, and so are
	 * nodes whose path has no bounds.
	 */
	public void repaint(Object[] obj) {
		TreeNode root = getRoot();
		for (int a  = 0; a < obj.length; a++) {
			if (obj[a] instanceof TreeNode) {
				TreeNode node = (TreeNode)obj[a];
				TreePath p = TreePosition.getTreeNodePath(node, root);
				Rectangle r = getPathBounds(p);
				if (r != null) {
					repaint(r);
				}
			}
		}
	}
	
	/**
	 * Counts the visible rows below the given row, recursively. For example, row 3 expanded with
	 * two children, the first of them expanded with one leaf, covers rows 4, 5 and 6, so the
	 * result is 3. A collapsed row gives 0.
	 */
	protected int getOpenChildCount(int row) {
		if (!isExpanded(row))
			return 0;
		TreePath path = getPathForRow(row);
		TreeNode node = (TreeNode)path.getLastPathComponent();
		int currentRow = row;
		for (int a = 0; a < node.getChildCount(); a++) {
			currentRow++;
			currentRow += getOpenChildCount(currentRow);
		}
		return currentRow-row;
	}
	
	
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D)g0;
		// The indicator is painted after the tree, so it appears on top of the rows.
		super.paintComponent(g);
		paintIndicatedRow(g);
	}
	
	/**
	 * Draws the drop line across the tree at the top of the row the drop would occupy. It is red
	 * and dashed when the parent refuses the dragged nodes, and solid black otherwise.
	 */
	final void paintIndicatedRow(Graphics2D g) {
		// paints the indicated row
		int indicatedRow = -1;
		// For a first child, the line goes below the parent's row. With the root hidden, the
		// root's row is -1, so the first child of the root gives row 0.
		if (indicatedPosition.sibling == null && indicatedPosition.parent != null) {
			indicatedRow = getRowForPath(TreePosition.getTreeNodePath(indicatedPosition.parent.getTreeNodeView(), getRoot()))+1;
		} else if (indicatedPosition.sibling != null) {
			// After a sibling, the line goes below the sibling's visible subtree. For example,
			// sibling row 2 with 3 visible descendants gives row 6.
			indicatedRow = getRowForPath(TreePosition.getTreeNodePath(indicatedPosition.sibling.getTreeNodeView(), getRoot()));
			indicatedRow += getOpenChildCount(indicatedRow);
			indicatedRow += 1;
		}
		if (indicatedRow != -1) {
			try {
				int x;
				// The line starts at the sibling's x, or at the parent's x plus one indent level
				// (left plus right child indent).
				if (indicatedPosition.sibling != null) {
					x = basicTreeUI.getPathBounds(BasicTree.this, TreePosition.getTreeNodePath(indicatedPosition.sibling.getTreeNodeView(), getRoot())).x;
				} else {
					x = basicTreeUI.getPathBounds(BasicTree.this, TreePosition.getTreeNodePath(indicatedPosition.parent.getTreeNodeView(), getRoot())).x + basicTreeUI.getRightChildIndent()+basicTreeUI.getLeftChildIndent();
				}
				int y = indicatedRow*rowHeight;
				
				Stroke oldStroke = g.getStroke();
				
				if (draggedNode != null && !canAcceptChildren(indicatedPosition.parent.getTreeNodeView(), draggedNode)) {
					g.setColor(Color.red);
					g.setStroke(new BasicStroke (1.0f,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER, 1f, new float[] { 5f, 5f }, 0f));
				} else {
					g.setColor(Color.black);
				}
				
				// Two adjacent one-pixel lines give a 2-pixel mark. Any Throwable while painting
				// is ignored.
				g.drawLine(x, y+1, getWidth(), y+1);
				g.drawLine(x, y,   getWidth(), y);
				g.setStroke(oldStroke);
			} catch (Throwable e) { 
			}
		}		
	}
	
	public void setUI(TreeUI ui) {
		// Any UI that is not a BasicTreeUI is refused with a RuntimeException, because the drop
		// code reads path bounds and indents from basicTreeUI.
		if (!(ui instanceof BasicTreeUI))
			throw new RuntimeException("The TreeUI must subclass BasicTreeUI.  Illegal ui class: "+ui.getClass().getName());
		basicTreeUI = (BasicTreeUI)ui;
		super.setUI(ui);
	}
	
	/** Swing's key actions work on this UI's state, so a NodeDimensionsTreeUI gives its delegate, which holds it. */
	public TreeUI getUI() {
		if (basicTreeUI instanceof NodeDimensionsTreeUI)
			return ((NodeDimensionsTreeUI)basicTreeUI).delegate;
		return super.getUI();
	}
	
	/**
	 * Takes the node paths without passing the root, unlike getImage.
	 */
	protected Rectangle getRectangle(MutableTreeNode[] obj) {
		TreePath[] paths = TreePosition.getTreeNodePaths(obj);
		return getRectangle(paths);
	}
	
	
	/**
	 * Returns the union of all path bounds, or null for an empty array.
	 */
	protected Rectangle getRectangle(TreePath[] paths) {
		Rectangle r = null;
		for (int a = 0; a < paths.length; a++) {
			Rectangle r2 = getPathBounds(paths[a]);
			if (r == null) {
				r = r2;
			} else {
				r = r.union(r2);
			}
		}
		return r;
	}
	
	/**
	 * Builds the drag image. Each node is stamped with the cell renderer into an ARGB image sized
	 * to the union of their bounds, at its offset from the union's corner. Returns null when there
	 * are no bounds. obj and paths are assumed to share the same order.
	 */
	protected BufferedImage getImage(MutableTreeNode[] obj) {
		TreePath[] paths = TreePosition.getTreeNodePaths(obj, getRoot());
		Rectangle r = getRectangle(paths);
		if (r ==  null) {
			return null;
		}
		BufferedImage i = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = i.createGraphics();
		for (int a = 0; a < paths.length; a++) {
			Component c = getCellRenderer().getTreeCellRendererComponent(
					this,
					obj[a],
					true,
					isExpanded(paths[a]), 
					getModel().isLeaf(obj[a]),
					getRowForPath(paths[a]),
					false
			);
			Rectangle bounds = getPathBounds(paths[a]);
			bounds.x -= r.x;
			bounds.y -= r.y;
			
			// make the component opaque while painting it.
			
			JComponent j = null;
			boolean wasOpaque = true;
			// Renderer components are made opaque so their backgrounds paint into the image. The
			// previous flag is restored after each node.
			if (c instanceof JComponent) {
				j = (JComponent)c;
			}
			if (j != null) {
				wasOpaque = j.isOpaque();
				j.setOpaque(true);
			}
			
			c.setBounds(bounds);
			
			g.translate(bounds.x, bounds.y);
			c.paint(g);
			g.translate(-bounds.x, -bounds.y);	

			if (j != null)			
				j.setOpaque(wasOpaque);
		}
		// DST_IN with opaque white at 0.65 multiplies every pixel's alpha by 0.65, so opaque
		// pixels end at 65 percent.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN, .65f));
		g.setColor(Color.white);
		g.fillRect(0, 0, i.getWidth(), i.getHeight());
		g.dispose();	
		return i;
	}
	
		/**
		 * Hook for a display name. Null means the node's own getName is shown.
		 */
		public String getPreferredRenderedName(DocumentNode obj) {
		return null;
	}
	/**
	 * Returning null makes the renderer use the blank default icon.
	 */
	public abstract Icon getIcon(TreeNode node);

	/**
	 * Stamps every row with one shared JLabel, so each call must set the text, colors and icon
	 * again.
	 */
	class BasicCellRenderer implements TreeCellRenderer {
		JLabel label;
		public BasicCellRenderer() {
			super();
			label = new JLabel();
			label.setIcon(null);
			Font f = label.getFont();
			float prefSize = 11.0f;
			// The font is 11 points unless the default is larger than 14, in which case it is 14.
			// For example, 12 gives 11 and 16 gives 14.
			if (f.getSize2D() > 14.0f) {
				prefSize = 14.0f;
			}
			label.setFont(f.deriveFont(prefSize));
			label.setOpaque(true);
			if (DEFAULT_MISSING_ICON == null) {
				BufferedImage bi = new BufferedImage(14, 14, BufferedImage.TYPE_INT_ARGB);
				DEFAULT_MISSING_ICON = new ImageIcon(bi);
			}
			// Fixes the tree's row height at 19, which the y-to-row arithmetic in dragIndicator
			// relies on.
			setRowHeight(19);
		}
		
		Color highlight = MiscAWT.getColor("Tree.selectionBackground", Color.white);
		
		public Component getTreeCellRendererComponent(
			JTree tree, 
			Object obj, 
			boolean selected, 
			boolean expanded,
			boolean leaf, 
			int row, 
			boolean hasFocus
		) {
			// Other values get the label unchanged from the previous call.
			if (!(obj instanceof DocumentNode.TreeNodeView)) {
				return label;
			} 
			
			DocumentNode.TreeNodeView view = (DocumentNode.TreeNodeView)obj; 
			DocumentNode node = view.getDocumentNode();
			String s = getPreferredRenderedName(node);
			if (s == null)
				label.setText(node.getName());
			else
				label.setText(s);
			
			if (selected) {
				label.setBackground(SystemColor.textHighlight);
				label.setForeground(SystemColor.textHighlightText);				
			} else {
				// Unselected rows that are the drop parent, or one of its ancestors, are darkened
				// to show where a drop would land.
				if (indicatedPosition.parent == node || node.isAncestorOf(indicatedPosition.parent)) {
					label.setBackground(SystemColor.text.darker());
					label.setForeground(SystemColor.textText.darker());
				} else {
					label.setBackground(SystemColor.text);
					label.setForeground(SystemColor.textText);
				}
			}
			// The view's own HasIcon icon wins. Otherwise getIcon is asked, which requires obj to
			// be a TreeNode.
			if (obj instanceof HasIcon && ((HasIcon)obj).getIcon() != null) {
				label.setIcon(((HasIcon)obj).getIcon());
			} else {
				Object t = obj;
				Icon i = getIcon((TreeNode)t);
				// A missing icon still takes a 14-pixel slot through the blank placeholder.
				if (i == null) {
					
					label.setIcon(DEFAULT_MISSING_ICON);
				} else {
					
					label.setIcon(i);
				}
			}
			return label;
		}
	}

	public TreeNode getRoot() {
		return (TreeNode)getModel().getRoot();
	}
	
	/**
	 * Forces the tree to the viewport's width.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}
	
	static int idCtr = 0;
	/**
	 * Works as a pair. The pre-treatment instance, seen first, records the selection when a plain
	 * press lands on a row that is already selected. The post-treatment instance, seen after the
	 * UI has reduced the selection to that row, puts the recorded selection back. A multiple
	 * selection therefore survives a press on one of its rows.
	 */
	static class FixMultipleSelectionListener extends MouseAdapter {

		boolean preTreatment;
		int id;
		String PRE_TREATMENT_LISTENER;
		String TWEAKED_SELECTION;
		String TWEAKED_SELECTION_LEAD;
		final BasicTree owner;
		public FixMultipleSelectionListener(BasicTree tree, boolean preTreatment) {
			owner = tree;
			id = idCtr++;
			PRE_TREATMENT_LISTENER = "ptmslea";
			TWEAKED_SELECTION = "mslts";
			TWEAKED_SELECTION_LEAD = "msltsl";
			this.preTreatment = preTreatment;

			// Only the first pre-treatment listener is stored under this key.
			if (preTreatment && tree.getClientProperty(PRE_TREATMENT_LISTENER) == null)
				tree.putClientProperty(PRE_TREATMENT_LISTENER, this);

		}

		public void mousePressed(MouseEvent e) {
			// Presses with meta, shift or control are left to the default selection handling.
			if (e.isMetaDown() || e.isShiftDown() || e.isControlDown()) {
				return;
			}
			TreePath p = owner.getPathForLocation(e.getX(), e.getY());
			JTree tree = (JTree)e.getComponent();
			if (preTreatment) {
				if (owner.getClientProperty(PRE_TREATMENT_LISTENER) == this) {
					TreePath[] selection = owner.getSelectionPaths();
					if (p == null || selection == null) {
						tree.putClientProperty(TWEAKED_SELECTION, null);
					} else {
						// Checks whether the pressed path equals any selected path. The cast
						// requires every selected row's value to be a DocumentNode.TreeNodeView.
						boolean containsSelection = false;
						for (int a = 0; a < selection.length; a++) {
							DocumentNode.TreeNodeView v;
							v = (DocumentNode.TreeNodeView)selection[a].getLastPathComponent();
							if (selection[a].equals(p)) {
								containsSelection = true;
							}
						}
						// The stored selection and lead path are picked up by the post-treatment
						// listener during this same press.
						if (containsSelection) {
							tree.putClientProperty(TWEAKED_SELECTION, selection);
							tree.putClientProperty(TWEAKED_SELECTION_LEAD, owner.getLeadSelectionPath());
						} else {
							tree.putClientProperty(TWEAKED_SELECTION, null);
						}
					}
				}
			} else {
				// Restores the recorded selection and lead, then clears the property so that it is
				// used only once. A left-button press remembers its path for the release.
				TreePath[] selection = (TreePath[])tree.getClientProperty(TWEAKED_SELECTION);
				if (selection != null) {
					owner.setSelectionPaths(selection);
					TreePath lead = (TreePath)tree.getClientProperty(TWEAKED_SELECTION_LEAD);
					owner.setLeadSelectionPath(lead);
					tree.putClientProperty(TWEAKED_SELECTION, null);
					keptFor = SwingUtilities.isLeftMouseButton(e) ? p : null;
				}
			}
		}

		/** The row whose press kept a multiple selection, until the release. */
		TreePath keptFor;

		/** A release on that row without a drag makes it the selection. */
		public void mouseReleased(MouseEvent e) {
			if (keptFor != null && owner.draggedNode == null && keptFor.equals(owner.getPathForLocation(e.getX(), e.getY())))
				owner.setSelectionPath(keptFor);
			// Cleared on every release, so a kept row applies to one press only.
			keptFor = null;
		}
	}
	private static final TreePath[] emptyList = new TreePath[0];

	public String convertValueToText(
		Object obj, 
		boolean selected, 
		boolean expanded,
		boolean isLeaf, 
		int row, 
		boolean hasFocus
	) {
		// DefaultCellEditor fills its text field from this, so Nameable nodes start editing with
		// their own name.
		if (obj instanceof Nameable)
			return ((Nameable)obj).getName();
		return super.convertValueToText(obj, selected, expanded, isLeaf, row, hasFocus);
	}
	
	
	/**
	 * Places the node's icon to the left of the standard editor component inside a panel.
	 */
	static class MyDefaultCellEditor extends DefaultCellEditor {
		final BasicTree owner;
		
		public MyDefaultCellEditor(final BasicTree tree, final JCheckBox checkBox) {
			super(checkBox);
			owner = tree;
		}
		
		public MyDefaultCellEditor(final BasicTree tree, final JComboBox comboBox) {
			super(comboBox);
			owner = tree;
		}
		
		public MyDefaultCellEditor(final BasicTree tree, final JTextField textField) {
			super(textField);
			owner = tree;
		}
		
		JPanel panel;
		JLabel iconLabel;
		public Component getTreeCellEditorComponent(
			final JTree tree, 
			final Object value, 
			final boolean isSelected, 
			final boolean expanded,
			final boolean leaf, 
			final int row
		) {
			// The panel and icon label are built once and then reused for every edit.
			if (panel == null) {
				panel = new JPanel(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0; 
				c.gridy = 0;
				c.weightx = 0.0; 
				c.weighty = 0.0;
				c.insets = new Insets(1, 1, 1, 3);
				iconLabel = new JLabel();
				panel.add(iconLabel, c);
				panel.setBackground(Color.white);
				panel.setOpaque(true);
			}
			
			// Only TreeNode values update the icon. Other values keep the previous one.
			if (value instanceof TreeNode)
				iconLabel.setIcon(owner.getIcon((TreeNode)value));
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 1; 
			c.gridy = 0;
			c.weightx = 1.0; 
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			
			Component component = super.getTreeCellEditorComponent(
				tree, 
				value, 
				isSelected, 
				expanded,
				leaf, 
				row
			);
			// The same editor component is added again on each call. AWT removes a component from
			// its current parent when it is added, so the panel holds one copy.
			panel.add(component, c);
			return panel;
		}
	}
	
	/**
	 * Forwards nearly every public method to the wrapped delegate. The fields set here let
	 * inherited helpers that read tree, treeModel or treeSelectionModel work, even though the
	 * wrapper's own installUI only forwards.
	 */
	static class NodeDimensionsTreeUI extends BasicTreeUI {
		BasicTreeUI delegate;
	
		final BasicTree owner;
		public NodeDimensionsTreeUI(BasicTree tree, BasicTreeUI delegate) {
			owner = tree;
		
			this.delegate = delegate;
			this.tree = tree;
			treeModel = tree.treeModel;
			treeSelectionModel = tree.selectionModel;
		}
		
		protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
			return new NodeDimensionsHandler() {
				public Rectangle getNodeDimensions(
					Object value, 
					int row, 
					int depth, 
					boolean expanded, 
					Rectangle size
				) {
					// The row being edited is sized to the editor's preferred size, and other rows
					// to their usual dimensions. Every row's height is then forced to the tree's
					// row height.
					Rectangle r;
					// Return size of editing component, if editing and asking
					// for editing row.
					if (NodeDimensionsTreeUI.this.isEditing(tree) &&
						tree.getRowForPath(getEditingPath(tree)) == row) {
						Component editingComponent = getCellEditor().getTreeCellEditorComponent
							(tree, value, tree.isRowSelected(row),
							tree.isExpanded(row), false, row);
						Dimension prefSize = editingComponent.getPreferredSize();
						r = new Rectangle(0, 0, prefSize.width, prefSize.height);
					} else {
						r = super.getNodeDimensions(value, row, depth, expanded, size);
					}
					if (r != null) r.height = tree.getRowHeight();
					return r;
				}
			};
		}
				public void cancelEditing(JTree tree) {
			delegate.cancelEditing(tree);
		}
		public boolean contains(JComponent c, int x, int y) {
			return delegate.contains(c, x, y);
		}
		/**
		 * Equality and hashing follow the delegate. For example, with the default Object equality,
		 * the wrapper equals its delegate.
		 */
		public boolean equals(Object obj) {
			return delegate.equals(obj);
		}
		public Accessible getAccessibleChild(JComponent c, int i) {
			return delegate.getAccessibleChild(c, i);
		}
		public int getAccessibleChildrenCount(JComponent c) {
			return delegate.getAccessibleChildrenCount(c);
		}
		public TreePath getClosestPathForLocation(JTree tree, int x, int y) {
			return delegate.getClosestPathForLocation(tree, x, y);
		}
		public Icon getCollapsedIcon() {
			return delegate.getCollapsedIcon();
		}
		public TreePath getEditingPath(JTree tree) {
			return delegate.getEditingPath(tree);
		}
		public Icon getExpandedIcon() {
			return delegate.getExpandedIcon();
		}
		public int getLeftChildIndent() {
			return delegate.getLeftChildIndent();
		}
		public Dimension getMaximumSize(JComponent c) {
			return delegate.getMaximumSize(c);
		}
		public Dimension getMinimumSize(JComponent c) {
			return delegate.getMinimumSize(c);
		}
		public Rectangle getPathBounds(JTree tree, TreePath path) {
			return delegate.getPathBounds(tree, path);
		}
		public TreePath getPathForRow(JTree tree, int row) {
			return delegate.getPathForRow(tree, row);
		}
		public Dimension getPreferredMinSize() {
			return delegate.getPreferredMinSize();
		}
		public Dimension getPreferredSize(JComponent c, boolean checkConsistancy) {
			return delegate.getPreferredSize(c, checkConsistancy);
		}
		public Dimension getPreferredSize(JComponent c) {
			return delegate.getPreferredSize(c);
		}
		public int getRightChildIndent() {
			return delegate.getRightChildIndent();
		}
		public int getRowCount(JTree tree) {
			return delegate.getRowCount(tree);
		}
		public int getRowForPath(JTree tree, TreePath path) {
			return delegate.getRowForPath(tree, path);
		}
		public int hashCode() {
			return delegate.hashCode();
		}
		public void installUI(JComponent c) {
			delegate.installUI(c);
		}
		public boolean isEditing(JTree tree) {
			return delegate.isEditing(tree);
		}
		public void paint(Graphics g, JComponent c) {
			delegate.paint(g, c);
		}
		public void setCollapsedIcon(Icon icon) {
			delegate.setCollapsedIcon(icon);
		}
		public void setExpandedIcon(Icon icon) {
			delegate.setExpandedIcon(icon);
		}
		public void setLeftChildIndent(int newAmount) {
			delegate.setLeftChildIndent(newAmount);
		}
		public void setPreferredMinSize(Dimension newSize) {
			delegate.setPreferredMinSize(newSize);
		}
		public void setRightChildIndent(int newAmount) {
			delegate.setRightChildIndent(newAmount);
		}
		public void startEditingAtPath(JTree tree, TreePath path) {
			delegate.startEditingAtPath(tree, path);
		}
		public boolean stopEditing(JTree tree) {
			return delegate.stopEditing(tree);
		}
		public String toString() {
			return delegate.toString();
		}
		public void uninstallUI(JComponent c) {
			delegate.uninstallUI(c);
		}
		public void update(Graphics g, JComponent c) {
			delegate.update(g, c);
		}
		
	}
	
}
