/*
 * Turns raw AWT mouse and key events on a canvas panel into calls to protected doXXX hooks, after
 * adjusting drag locations for canvas bounds, grid or guide snapping and shift-key constraints.
 * The public listener methods are final and do the shared work: a press resets the shift-drag
 * state and pauses the background job, a drag rewrites the event's location, and a release resumes
 * the job and remembers the release point for the next 45 degree snap. The nested ShapeAddingMode
 * builds on these hooks to add a shape interactively: the first press starts a pending add action,
 * later events go to doShapeXXX hooks, and commitShape performs the action and resets. It also
 * offers an eyedropper, switched on by holding Alt while moving, that copies fill and stroke from
 * whatever is under the mouse.
 */
package com.t4l.visual.swing.listeners;

import com.t4l.Tech4Learning;
import com.t4l.action.AddAction;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.LockedException;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.HandleEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.error.ErrorManager;
import com.t4l.job.JobManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.AddPointAction;
import com.t4l.visual.action.VectorizerModifyAction;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

/**
 * AbstractModeListener
 */
public abstract class AbstractModeListener implements VisualCanvasPanelModeListener, MouseListener, 
                                                      MouseMotionListener, KeyListener {

	/**
	 * Canvas value key; when it is true, the cursor becomes an eyedropper.
	 */
	public static final String EYEDROPPER_MODE_KEY = "key.eyedropper.mode";

	/**
	 * Hot spot (3,13) is the pixel of the cursor image that marks the pick location; the cursor is
	 * static, so every instance shares it.
	 */
	public static final Cursor eyedropperCursor = Tech4Learning.createCursor( "resources/eyedropper.gif", new Point( 3, 13 ), "Eyedropper" );

	/**
	 * Panel whose canvas this listener edits; its transforms map between screen pixels and
	 * abstract canvas coordinates.
	 */
	VisualCanvasPanel vcp;
	/**
	 * Mode number this listener serves; ShapeAddingMode compares it with the panel's mode and uses
	 * it as the key for recorded fill and stroke.
	 */
	int mode;


	/**
	 * AbstractModeListener constructor 
	 */
	public AbstractModeListener( VisualCanvasPanel vcp, final int mode ) {
		super();
		this.vcp = vcp;
		this.mode = mode;
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return this.vcp;
	}

	public int getMode() {
		return this.mode;
	}


	/**
	 * if we are "Freehand" or "Selection" constraining
	 * then we have to adjust the mouse location.
	 */
	private final MouseEvent adjustForConstraints( MouseEvent e ) {
		// With no panel or no canvas the event is returned unchanged.
		if ( vcp != null && vcp.getCanvas() != null ) {
			Point2D newMousePoint = null;
			final VisualCanvas vc = vcp.getCanvas();
			// Clamping works in canvas coordinates: a location left of 1 or at or past the width
			// is moved half a unit inside the edge, e.g. with width 200 an x of 203 becomes 199.5;
			// y is handled the same way against the height.
			if ( isCanvasConstraining() ) {
				Point2D mouseLoc = vcp.transformToAbstract( e.getPoint() );
				boolean adjusted = false;
				
				if ( mouseLoc.getX() < 1 ) {
					mouseLoc.setLocation( .5, mouseLoc.getY() );
					adjusted = true;
				}
				else if ( mouseLoc.getX() >= vc.getWidth() ) {
					mouseLoc.setLocation( vc.getWidth() - .5, mouseLoc.getY() );
					adjusted = true;
				}
				
				if ( mouseLoc.getY() < 1 ) {
					mouseLoc.setLocation( mouseLoc.getX(), .5 );
					adjusted = true;
				}
				else if ( mouseLoc.getY() >= vc.getHeight() ) {
					mouseLoc.setLocation( mouseLoc.getX(), vc.getHeight() - .5 );
					adjusted = true;
				}
		
				// Only a changed location is mapped back to the screen, so newMousePoint stays
				// null while the mouse is inside the canvas, which lets guide snapping run below.
				if ( adjusted ) {
					newMousePoint = vcp.transformToScreen( mouseLoc );
				}
			}
			// Snapping is skipped when clamping already moved the point, so clamping takes
			// precedence over grid and guide snapping.
			if ( isConsultingGuides() && newMousePoint == null ) {
				final Guides g = vc.getGuides();
				if ( g != null ) {
					if ( g.isGridSnapOn() || g.isGuideSnapOn() ) {
						Point2D mouseLoc = vcp.transformToAbstract( e.getPoint() );
						// Tolerance is a fixed screen width turned into canvas units: at
						// magnification 2 the snap reaches half of pointWidth in canvas units, so
						// it feels the same at any zoom.
						float precision = (float) ( VisualShapeControls.pointWidth / vcp.getMagnification() );
						vc.getGuides().adjustPoint( mouseLoc, precision );
		
						newMousePoint = vcp.transformToScreen( mouseLoc );
					}
				}
			}
			// The new event copies the source, id, time, modifiers, click count, popup flag and
			// button; the (int) casts truncate the fractional location.
			if ( newMousePoint != null ) {
				e = new MouseEvent( e.getComponent(),
									e.getID(),
									e.getWhen(),
									e.getModifiers(),
									(int) newMousePoint.getX(),
									(int) newMousePoint.getY(),
									e.getClickCount(),
									e.isPopupTrigger(),
									e.getButton() );
			}
			return e;
		}
		else {
			return e;
		}
	}
       

	/**
	 * Shift-drag axis lock: wasShiftDown becomes true once an axis is chosen, shiftAxis holds that
	 * axis, and the counters sum movement on each axis until one of them passes 10 pixels.
	 */
	private boolean wasShiftDown = false;
	private int shiftAxis;
	private int shiftXctr = 0;
	private int shiftYctr = 0;
	/**
	 * Location of the previous drag event after constraints, so a locked coordinate keeps its
	 * value across drags.
	 */
	private int prevX;
	private int prevY;
	private final static int SHIFT_AXIS_X = 0;
	private final static int SHIFT_AXIS_Y = 1;

	/**
	 * Screen location of the last mouse release, the origin for LAST_POINT_CONTRAINTS snapping;
	 * cachePt is a reused buffer for the snapped point.
	 */
	private Point2D shiftPt = new Point2D.Double( 0, 0 );
	private Point2D cachePt = new Point2D.Double( 0, 0 );

	// ---------------------- mouse motion events ----------------------

	public final void mouseDragged( MouseEvent e ) {
		
		// Canvas clamping or guide snapping comes first, so the shift constraints work on the
		// already adjusted location.
		e = adjustForConstraints( e );
		
		int x = e.getX();
		int y = e.getY();
		boolean shiftDown = e.isShiftDown();
		
		if ( shiftDown ) {
			// Axis lock: until an axis is chosen the event passes unchanged while movement is
			// summed; after that the other coordinate is held at its previous value.
			if ( constrainMouseDragMode() == AXIS_CONTRAINTS ) {
				if ( wasShiftDown ) {
					if ( shiftAxis == SHIFT_AXIS_Y ) {
						x = prevX;
					} else if (shiftAxis == SHIFT_AXIS_X) {
						y = prevY;
					}
					e = new MouseEvent( e.getComponent(),
										e.getID(),
										e.getWhen(),
										e.getModifiers(),
										x, y,
										e.getClickCount(),
										e.isPopupTrigger(),
										e.getButton() );				
				} else
				{
					// Example: press at (100,100) and drag to (105,103), giving counters 5 and 3;
					// a drag to (112,104) makes them 12 and 4, so the X axis is chosen, and from
					// the next drag on y stays at 104.
					shiftXctr += Math.abs( x - prevX );
					shiftYctr += Math.abs( y - prevY );
				
					if ( shiftXctr > 10 ||
						 shiftYctr > 10 ) {
						// Ties go to the X axis.
						if ( shiftXctr >= shiftYctr ) {
							shiftAxis = SHIFT_AXIS_X;
						} else {
							shiftAxis = SHIFT_AXIS_Y;
						}
						wasShiftDown = true;
					}
				}
			} else if ( constrainMouseDragMode() == LAST_POINT_CONTRAINTS ) {
				// MiscAWT.snapPoint is given shiftPt, this location and an angle step of PI/4; the
				// snapped result is read back from cachePt.
				cachePt.setLocation( e.getPoint() );
				MiscAWT.snapPoint( shiftPt, cachePt, Math.PI / 4.0 );
				x = (int) cachePt.getX();
				y = (int) cachePt.getY();
				e = new MouseEvent( e.getComponent(),
									e.getID(),
									e.getWhen(),
									e.getModifiers(),
									x, y,
									e.getClickCount(),
									e.isPopupTrigger(),
									e.getButton() );
			}
		} else {
			// Without shift the lock is released, so pressing shift again mid-drag picks a new
			// axis from fresh counters.
			shiftXctr = 0;
			shiftYctr = 0;
			wasShiftDown = shiftDown;
		}
		// The possibly locked coordinates are stored, which keeps a locked axis fixed on every
		// later drag.
		prevX = x;
		prevY = y;
		
		doMouseDragged( e );
	}

	/**
	 * Whether the background job was active when the press came, so the release can restore it.
	 */
	private boolean bgWasActive = false;

	// ---------------------- mouse events -----------------------

	public final void mousePressed( MouseEvent e ) {
		// Each press starts a fresh shift-drag, so the axis is picked from this press point.
		shiftXctr = 0;
		shiftYctr = 0;
		wasShiftDown = false;
		prevX = e.getX();
		prevY = e.getY();
		// The background job is paused for the press and drag, and mouseReleased resumes it only
		// if it was running before.
		if ( JobManager.background.isActive() ) {
			bgWasActive = true;
			JobManager.background.setActive( false );
		} else {
			bgWasActive = false;
		}
		doMousePressed( e );
	}

	public final void mouseMoved( MouseEvent e ) {
		doMouseMoved( e );
	}

	public final void mouseClicked( MouseEvent e ) {
		doMouseClicked( e );
	}

	public final void mouseEntered( MouseEvent e ) {
		doMouseEntered( e );
	}

	public final void mouseExited( MouseEvent e ) {
		doMouseExited( e );
	}
	
	public final void mouseReleased( MouseEvent e ) {
		if ( bgWasActive ) {
			JobManager.background.setActive( true );
		}
		// The release point becomes the origin for 45 degree snapping in the next shift-drag.
		shiftPt.setLocation( e.getPoint() );
		doMouseReleased( e );
	}

	// ----------------------- key events ------------------------

	public final void keyPressed( KeyEvent e ) {
		doKeyPressed( e );
	}

	public final void keyReleased( KeyEvent e ) {
		final int key = e.getKeyCode();
		// Letting go of shift clears the axis lock even while the mouse button is still down.
		if ( key == KeyEvent.VK_SHIFT ) {
			shiftXctr = 0;
			shiftYctr = 0;
			wasShiftDown = false;
		}
		doKeyReleased( e );
	}

	public final void keyTyped( KeyEvent e ) {
		doKeyTyped( e );
	}


	// These are the doXXXEvent methods. These are the methods which perform the
	// program logic.
	protected static int NO_CONTRAINTS = 0;
	protected static int AXIS_CONTRAINTS = 1;
	protected static int LAST_POINT_CONTRAINTS = 2;

	
	/**
	 * How dragging with shift down is constrained: not at all, to one axis,
	 * or to 45 degree steps from the last released point.
	 */
	protected int constrainMouseDragMode() { return NO_CONTRAINTS; }


	/**
	 * true if the canvas keeps its children inside its bounds.
	 */
	protected boolean isCanvasConstraining() {
		final VisualCanvas vc = vcp.getCanvas();
		if ( vc != null && vc.isConstrainingChildren() ) {
			return true;
		}
		return false;
	}
	

	
	/**
	 * Subclasses return false to skip grid and guide snapping in adjustForConstraints; clamping to
	 * the canvas is governed by isCanvasConstraining instead.
	 */
	protected boolean isConsultingGuides() { return true; }
	
	/**
	 * Hooks called by the final listener methods above; each does nothing unless a subclass
	 * overrides it, and only doMouseDragged receives an adjusted event.
	 */
	protected void doMouseDragged( MouseEvent e ) { }
	protected void doMousePressed( MouseEvent e ) { }
	protected void doMouseMoved( MouseEvent e ) { }
	protected void doMouseClicked( MouseEvent e ) { }
	protected void doMouseEntered( MouseEvent e ) { }
	protected void doMouseExited( MouseEvent e ) { }
	protected void doMouseReleased( MouseEvent e ) { }
	protected void doKeyPressed( KeyEvent e ) { }
	protected void doKeyReleased( KeyEvent e ) { }
	protected void doKeyTyped( KeyEvent e ) { }

	// ================ shape dependent methods ===================

	/**
	 * A ShapeAddingMode is used to interactively add
	 * a Shape to the VisualCanvas.
	 */
	public static abstract class ShapeAddingMode extends AbstractModeListener {

		/**
		 * Pending add action for the shape being built; null means no shape is in progress, and
		 * the next press starts one.
		 */
		AddAction addAction;
		/**
		 * Performed when a shape is started; the add action's hook removes it again once the add
		 * is performed.
		 */
		ShapeModeAction shapeModeAction;

		/**
		 * ShapeAddingMode constructor 
		 */
		public ShapeAddingMode( VisualCanvasPanel vcp, final int mode ) {
			super( vcp, mode );
			vcp.addPropertyChangeListener( modeChangeListener );
			vcp.getActionManager().addActionListener( actionListener );
		}

		/**
		 * Drops the shape in progress when another action is performed.
		 */
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				if ( addAction != null ) {
					// The event source is cast to Action, so the manager must report the Action as
					// the source.
					Action a = (Action) e.getSource();
					
					// need some special rules for foreign actions..

					// basically, we just want to be sure that the Shape Mode
					// doesn't get summarily removed when something inside it is happening...
					if ( a instanceof AddPointAction ) {
						
					} else if ( a instanceof VectorizerModifyAction ) {

					} else {	
						// The condition holds for any ShapeModeAction and for any other action
						// except addAction itself, so performing addAction in commitShape causes
						// no reset here, while any other action drops the pending shape, is
						// removed from the manager and triggers a full repaint.
						boolean sma = (a instanceof ShapeModeAction);
						if ( ( !sma && a != addAction ) || sma ) {
							reset();
							vcp.getActionManager().removeAction( a );
							vcp.getRepaintable().repaintAll();
						}
					}
				}
			}
		};

		/**
		 * modeChangeListener
		 * 
		 * Commits the shape in progress when the panel leaves this mode.
		 */
		PropertyChangeListener modeChangeListener = new PropertyChangeListener() {
			// Mode seen at the previous "mode" change, starting from NO_MODE; a pending shape is
			// committed only on a change away from this listener's own mode.
			int oldMode = VisualCanvasPanel.NO_MODE;
			public void propertyChange( final PropertyChangeEvent e ) {
				if ( e.getPropertyName().equals( "mode" ) ) {
					int newMode = vcp.getMode();
					// Example: with mode 3, a change from 3 to 5 commits a pending shape, while a
					// change from 5 to 3 or from 5 to 6 does not.
					if ( oldMode != newMode && oldMode == mode ) {
						if ( addAction != null ) {
							commitShape();
						}
					}
					oldMode = newMode;
				}
			}
		};

		/**
		 * Must run before commitShape: it registers the repaint listener on the new shape,
		 * performs a ShapeModeAction, and builds the AddAction that commitShape later performs,
		 * without performing it.
		 */
		protected void prepShapeAddAction( VisualMember addShape, boolean addRepaintListener ) {
			final DocumentEditor docEditor = vcp.getDocumentEditor();
			addShape.addPropertyChangeListener( repaintListener );
			try {
				// The ShapeModeAction is performed before addAction is assigned, so if
				// actionListener hears of it, addAction is still null and the new shape is not
				// reset.
				shapeModeAction = new ShapeModeAction();
				docEditor.getActionManager().perform( shapeModeAction );
				addAction = new AddAction( docEditor, vcp.getCanvas(), addShape, false, 0 ) {
					public boolean isVCPCacheDirty() { return true; }
				};
				
				// When the new shape shouldn't be selected, the selection after the add is set to
				// the one before, so performing the add leaves the selection as it was.
				if ( ! selectShapeAfterCompletion() ) {
					addAction.setSelectionAfterAction( addAction.getSelectionBeforeAction() );
				}

				// Once the add is performed, the ShapeModeAction is taken off the panel's action
				// manager.
				addAction.addActionHook( new ActionHook() {
					public void run( final Action action ) {
						vcp.getActionManager().removeAction( shapeModeAction );
					}
				} );
			} catch ( final LockedException ex ) {
				// we couldn't get a lock, so don't try to add the shape.
			}
		}


		protected abstract boolean selectShapeAfterCompletion();

		
		/**
		 * Repaints the current shape on any of its property changes except "shape"; finishMember
		 * detaches it before the shape is committed.
		 */
		PropertyChangeListener repaintListener = new PropertyChangeListener() {
			 public void propertyChange( PropertyChangeEvent evt ) {
				VisualMember currentShape = getCurrentShape();
				if ( ! evt.getPropertyName().equals( "shape" ) ) {
					if ( vcp != null && currentShape != null ) {
						vcp.getRepaintable().repaint( currentShape );
					}
				}
			}
		};
		
		/**
		 * if we are in EyeDropper mode, we pick up and apply fill strokes
		 */
		protected final void doMousePressed( MouseEvent e ) {
			// Eyedropper presses sample fill and stroke instead of drawing and never reach
			// doShapeMousePressed.
			if ( isEyedropperMode() ) {
				final Point p = e.getPoint();
				captureFillStroke( p );
				vcp.setContentCursor( eyedropperCursor );
				e.consume();
				return;
			}
			// The first press only starts a shape, passing its canvas location to the subclass;
			// later presses while a shape is pending go to doShapeMousePressed.
			if ( addAction == null ) {
				Point2D p = vcp.transformToAbstract( e.getPoint() );
				prepShapeAddAction( (float) p.getX(), (float) p.getY(), e );
				e.consume();
				return;
			}
			doShapeMousePressed( e );
		}
			 
		
		protected final void doMouseDragged( MouseEvent e ) {
			// Dragging in eyedropper mode keeps sampling at each location.
			if ( isEyedropperMode() ) {
				final Point p = e.getPoint();
				captureFillStroke( p );
				e.consume();
			} else {
				doShapeMouseDragged( e );
			}
		}
		
		/**
		 * If we are in Eyedropper mode, then set the cursor
		 */
		protected final void doMouseEntered( MouseEvent e ) {
			if ( isEyedropperMode() ) {
				vcp.setContentCursor( eyedropperCursor );
				e.consume();
			}
		}

		/**
		 * If we are in Eyedropper mode, then set the cursor
		 */
		protected final void doMouseExited( MouseEvent e ) {
			if ( isEyedropperMode() ) {
				vcp.setContentCursor( eyedropperCursor );
				e.consume();
			}
		}

		/**
		 * If we are in Eyedropper mode, then just consume the event
		 */
		protected final void doMouseReleased( MouseEvent e ) {
			if ( isEyedropperMode() ) {
				e.consume();
			} else {
				doShapeMouseReleased( e );
			}
		}

		protected final void doMouseMoved( MouseEvent e ) {
			// Moving with Alt held turns eyedropper mode on, and moving without Alt turns it off;
			// with neither Alt nor the mode set, nothing is written, so the canvas value isn't
			// touched on every move.
			if ( e.isAltDown() || isEyedropperMode() ) {
				setEyedropperMode( e.isAltDown() );
			}
			if ( isEyedropperMode() ) {
				vcp.setContentCursor( eyedropperCursor );
				e.consume();
			} else {
				doShapeMouseMoved( e );
			}
		}

		// - - - - - - - - - - - - - supporting methods for Eyedropper Mode - - - - - - - - - -

		protected boolean isEyedropperMode() {
			// The mode is kept as a Boolean canvas value under EYEDROPPER_MODE_KEY; a missing
			// panel, canvas or value counts as off.
			if ( vcp != null ) {
				final VisualCanvas vc = vcp.getCanvas();
				if ( vc != null ) {
					if ( vc.getValue( EYEDROPPER_MODE_KEY ) != null ) {
						return ((Boolean)vc.getValue( EYEDROPPER_MODE_KEY )).booleanValue();
					}
				}
			}
			return false;
		}
			
		protected void setEyedropperMode( final boolean b ) {
			final VisualCanvas vc = vcp.getCanvas();
			if ( vc != null ) {
				// Stored as a transient canvas value; turning the mode off restores the panel's
				// normal cursor.
				vc.setTransientValue( EYEDROPPER_MODE_KEY, new Boolean( b ) );
			}
			if ( ! b ) {
				vcp.refreshCursor();
			} else {
				vcp.setContentCursor( eyedropperCursor );
			}
		}	

		/**
		 * This finds what is at a point and saves its fill and stroke.
		 * It also assigns them to the current shape.
		 */
		private void captureFillStroke( final Point p ) {
			HasStroke hasStroke = null;
			HasOptionalFill hasOptionalFill = null;

			// Hit-testing uses canvas coordinates and includes components that aren't editable.
			Point2D p2 = new Point2D.Double( p.x, p.y );
			p2 = vcp.transformToAbstract( p2 );

			final VisualComponent c = vcp.getComponentAtPoint( p2,
															   	false, // onlyEditable
															   	false );
			if ( c instanceof HasOptionalFill ) {
				hasOptionalFill = (HasOptionalFill) c;
			}
			if ( c instanceof HasStroke ) {
				hasStroke = (HasStroke) c;
			}
			// With nothing fillable under the mouse, the screen pixel colour is sampled instead
			// and written, as an active fill, into the recorded fill for this mode; a point with a
			// negative screen coordinate is skipped, and any failure is only logged.
			if ( hasOptionalFill == null ) {
				try {
					SwingUtilities.convertPointToScreen( p, vcp );
					if ( p.x < 0 || p.y < 0 ) {
						// just forget it, we don't have this point on the screen!
					} else {
						final Color color = MiscAWT.getScreenPixelColor( p.x, p.y );
						hasOptionalFill = FillableEditor.getRecordedFill( vcp.getDocumentEditor(), mode );
						hasOptionalFill.setFill( color );
						hasOptionalFill.setFillActive( true );
					}
				} catch ( final Exception ex ) {
					ErrorManager.println( ex );
				}
			}
			// Recorded fill and stroke are kept per document editor and mode, which is where
			// shapes started later in this mode take theirs from.
			if ( hasOptionalFill != null ) {
				FillableEditor.recordFill( vcp.getDocumentEditor(), hasOptionalFill, mode );
			}
			if ( hasStroke != null ) {
				StrokeEditor.recordStroke( vcp.getDocumentEditor(), hasStroke, mode );
			}
			
			// now check out the shape!
			final VisualMember currentShape = getCurrentShape();

			// The shape in progress takes the new values at once, but only the kinds it supports.
			if ( currentShape != null ) {
				if ( hasOptionalFill != null && currentShape instanceof HasOptionalFill ) {
					FillableEditor.assignRecordedFill( (HasOptionalFill) currentShape, vcp.getDocumentEditor(), mode );
				}
				if ( hasStroke != null && currentShape instanceof HasStroke ) {
					StrokeEditor.assignRecordedStroke( (HasStroke) currentShape, vcp.getDocumentEditor(), mode );
				}
				vcp.getRepaintable().repaint( currentShape );
			}
		}

		public abstract void doShapeMouseMoved( MouseEvent e );

		public abstract void doShapeMousePressed( MouseEvent e );
		public abstract void doShapeMouseDragged( MouseEvent e );

		public abstract void doShapeMouseReleased( MouseEvent e );

		
		protected abstract void prepShapeAddAction( float x, float y, MouseEvent e );
		
		public abstract VisualMember getCurrentShape();

		/**
		 * True only while addAction is being performed; it turns away a second commit that arrives
		 * during that call and is cleared in the finally block.
		 */
		private boolean commited = false;
		
		/**
		 * Performs the add action for the current shape, if there is one,
		 * and then resets the mode.
		 */
		protected final synchronized void commitShape() {
			if ( commited ) {
				return;
			}
			// Whatever the outcome, the mode ends reset with no pending add.
			VisualMember addShape = getCurrentShape();
			if ( addShape != null ) {
				if ( addAction != null ) {
					//finish the shape. Flip the change listener to indicate the shape is done.
					try {
						// The member is finished before the add is performed, so its repaint
						// listener is already removed by then.
						finishMember();
						commited = true;
						vcp.getActionManager().perform( addAction );
	
						// A HandleEditor stored in the document editor under this key, if present,
						// is told to update its panel.
						HandleEditor handleEditor = (HandleEditor) vcp.getDocumentEditor().get( "handle editor ptr", null );
						if ( handleEditor != null ) {
							handleEditor.updatePanel();
						}

					} catch ( EmptyShapeException ex ) {
						// abort 
						if ( shapeModeAction != null ) {
							// For an empty shape the ShapeModeAction is removed directly and the
							// subclass shows its warning.
							vcp.getActionManager().removeAction( shapeModeAction );
							vcp.getRepaintable().repaintAll();
						}
						
						showFinishErrorMessage( ex );
					}
					finally {
						commited = false;
					}
					reset();
				} else {
					reset();
				}
			} else {
				reset();
			}
		}
		
		/**
		 * Precondition: getCurrentShape is not null, which commitShape checks before calling.
		 */
		protected void finishMember() {
			final VisualMember addShape = getCurrentShape();
			
			// stop repainting on property changes of the shape
			addShape.removePropertyChangeListener( repaintListener );
			
			vcp.finishMember( addShape, true );
			vcp.finishMemberFill( addShape );
			
			// so we don't have to assign a fill for this addShape in the future.
			addShape.setTransientValue( "should not reassign", Boolean.TRUE );
		}

		
		protected abstract void showFinishErrorMessage( Exception e );

		/**
		 * Forgets the pending add action.
		 */
		protected final void reset() {
			// Clearing addAction makes the next press start a new shape; doReset lets the subclass
			// drop its own shape reference.
			addAction = null;
			doReset();
		}
		
		protected abstract void doReset();
	}
}
