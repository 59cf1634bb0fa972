/*
 * Provides the duration controls for the selected canvas: a strip with a slider and a number
 * field, and an Object-menu item that opens a dialog with one field. Both paths read the value
 * through getDuration() and write it through setDuration(), which this class inherits. The strip's
 * change listener and its updatePanel share an adjusting counter, so values pushed into the
 * controls by code are not written back. Nothing is shown while the window is in capture mode.
 */
package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.job.JobManager;
import com.t4l.swing.LocalizedFloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRCanvasDurationEditor extends CanvasDurationEditor {
	FRWindow f;
	StaticPanel staticPanel;
	public FRCanvasDurationEditor(FRWindow f) {
		super(f);
		this.f=f;
		staticPanel=new StaticPanel(this);
	}
	/**
	 * Each mouse or key press on the slider stores the event's timestamp in eventKey; StaticPanel
	 * registers both listeners on its slider.
	 */
	MouseListener eventKeyMouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			eventKey = new Long(e.getWhen());
		}
	};
	KeyListener eventKeyKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			eventKey = new Long(e.getWhen());
		}
	};
	public boolean shouldShow() {
		// Capture mode hides the editor whatever the superclass decides.
		if( f.isCaptureMode() )	return false;
		return super.shouldShow();
	}
	LocalizedMenuItem durationItem;
	/**
	 * There is no regular panel; the duration UI lives in the static panel and the menu dialog.
	 */
	public JPanel getPanel() { return null; }
	public JPanel getStaticPanel() { return staticPanel; }
	public void updatePanel() { staticPanel.updatePanel(); }
	/**
	 * Adds a separator only when the menu already has items. The item is built once and reused,
	 * but its label key is reset on every call to match the leading selection.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if( ! shouldShow() ) return;
		if( objectMenu.getItemCount()>0)  objectMenu.addSeparator();
		if( durationItem == null) {

			durationItem = new LocalizedMenuItem("durationMenuItem");
			durationItem.addActionListener(new ActionListener() {
				// One MenuPanel per menu item is reused; load() refills it from the current
				// duration before each showing.
				MenuPanel mp = new MenuPanel(FRCanvasDurationEditor.this);
				public void actionPerformed(ActionEvent e) {
					mp.load();
					String dialogTitle="";
					DocumentNode selectedItem = f.getSelectionModel().getLeadingSelection();
					// The title is chosen at click time from the leading selection, so it follows
					// the current selection rather than the one when the menu was built.
					if( selectedItem instanceof TransitionCanvas) {
						dialogTitle = Strings.Get("durationDialogNameForTransitions");
					} else { dialogTitle = Strings.Get("durationDialogName"); }
					mp.showDialog(f, dialogTitle);
				}
			});
		}
		DocumentNode selectedItem = f.getSelectionModel().getLeadingSelection();
		if( selectedItem instanceof TransitionCanvas) {
			durationItem.setKey("durationMenuItemForTransitions");
		} else { durationItem.setKey("durationMenuItem"); }
		objectMenu.add(durationItem);
	}
	/**
	 * Dialog body with a label, a duration field and a seconds label in a single row.
	 */
	static class MenuPanel extends SaveablePanel {
		final FRCanvasDurationEditor editor;
		LocalizedFloatPanel durationField;
		LocalizedLabel durationLabel;
		LocalizedLabel secondLabel;
		public MenuPanel(FRCanvasDurationEditor editor) {
			this.editor=editor;
			durationField= new LocalizedFloatPanel("DURATION_FIELD_TIP",6,(float).1, 999, 5, (float).1, false);
			durationLabel=new LocalizedLabel("DURATION_LABEL");
			secondLabel=new LocalizedLabel("DURATION_SECONDS_LABEL");
			setLayout(new GridBagLayout());
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=0; c.gridy=0;
			c.weightx=0.0; c.weighty=0.0;
			c.fill=GridBagConstraints.NONE;
			// The 20-pixel left inset here and the right inset on the last label pad the outer
			// edges of the row.
			c.insets=new Insets(3,20,3,3);
			add(durationLabel,c);
			c.gridx++;
			add(durationField,c);
			c.gridx++;
			c.insets=new Insets(3,3,3,20);
			add(secondLabel,c);
		}
		protected String getRevertText() { return null; }
		public void load() {
			// The locale is reapplied on each load, so a language change shows up the next time
			// the dialog opens.
			durationField.setLocale( Strings.GetLocale() );
			durationLabel.setLocale( Strings.GetLocale() );
			secondLabel.setLocale( Strings.GetLocale() );
			durationField.setFloat(editor.getDuration());
		}
		/**
		 * Uses exact float comparison against the stored duration.
		 */
		public boolean isDirty() {
			if( durationField.getFloat() != editor.getDuration() ) return true;
			return false;
		}
		/**
		 * A LockedException is printed later on the event thread; the method returns true whether
		 * or not the duration was stored.
		 */
		public boolean save() {
			try {
				editor.setDuration( durationField.getFloat() );
			} catch( final LockedException e ) {
				SwingUtilities.invokeLater( new Runnable() {
					public void run() { e.printStackTrace(); }
				});
				
			}
			return true;
		}
		
	}
	static class StaticPanel extends JPanel {
		final FRCanvasDurationEditor editor;
		LocalizedFloatSlider slider;
		LocalizedLabel secondsLabel;
		LocalizedFloatPanel durationField;
		LocalizedLabel durationLabel;
		/**
		 * While greater than zero, change events from the slider and field are ignored.
		 */
		int adjusting;
		ChangeListener changeListener;
		ChangeListener preListener;
		public StaticPanel(FRCanvasDurationEditor editor) {
			super( new GridBagLayout() );
			this.editor=editor;
			slider=new LocalizedFloatSlider(
					0, 
					0.0f, 10.0f, 0.0f, 100, "DURATION_SLIDER_TIP");
			
			secondsLabel=new LocalizedLabel("DURATION_SECONDS_LABEL"); 
			durationField= new LocalizedFloatPanel("DURATION_FIELD_TIP",3,(float).04, 999, false);
			durationLabel=new LocalizedLabel("DURATION_LABEL"); 
			adjusting=0;
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Re-entry guard: setDuration and updatePanel can fire change events on these
					// same controls, and those events must not call setDuration again.
					if ( adjusting>0 ) return;
					adjusting++;
					Object src = e.getSource();
					try {
						if( src == slider ) {
							float f=slider.getFloatValue();
							// Rounds to one decimal, then clamps to 0.1 s. For example, 2.46
							// becomes int(24.6 + 0.5) = 25, which is 2.5; a value of 0.03 rounds
							// to 0.0 and is raised to 0.1.
							f=((float)((int)(f*10+.5f)))/10.0f;
							if( f < 0.1f )  f=0.1f;
							editor.setDuration( f );
						} else if( src == durationField ) {
							float f=durationField.getFloat();
							// Typed values below 1/30 s are raised to it; for example, 0.01
							// becomes about 0.0333.
							if( f < (1f/30f) )  f=(1f/30f);
							editor.setDuration( f );
						}
					} catch( Exception e2) { 
						ErrorManager.println(e2);
					}
					updatePanel();
					adjusting--;
				}
			};

			
			GridBagConstraints c=new GridBagConstraints();
			
			// first row
			c.gridx=0; c.gridy=0;
			c.weightx=0.0; c.weighty=0.0;c.insets=normalInsets;
			c.anchor=GridBagConstraints.WEST;
			add( durationLabel, c);

			// Columns are: label 0, slider 1 (added last), field 2 and seconds label 3. Only the
			// slider has weightx 1, so it takes the extra width.
			c.gridx=2; c.gridy=0;
			c.fill=GridBagConstraints.NONE;
			c.gridwidth=1; c.anchor=GridBagConstraints.WEST;
			add( durationField, c);
			
			c.fill=GridBagConstraints.NONE;
			c.weightx=0.0;
			c.gridx++;
			c.insets=new Insets(normalInsets.top, normalInsets.left,normalInsets.bottom, normalInsets.right);
			secondsLabel.setHorizontalAlignment(SwingConstants.LEFT);
			add( secondsLabel, c);

			c.gridx=1; c.gridy=0;c.insets=normalInsets;
			c.anchor=GridBagConstraints.EAST;
			c.fill=GridBagConstraints.BOTH;
			c.weightx=1.0;
			add( slider,c);
			
			// adding listeners
			slider.addChangeListener( changeListener );
			durationField.addChangeListener( changeListener );			

			slider.addMouseListener( editor.eventKeyMouseListener );
			slider.addKeyListener( editor.eventKeyKeyListener );
			// Background jobs are paused while the slider is held and resumed on release.
			slider.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) { JobManager.background.setActive(false, true); }
				public void mouseReleased(MouseEvent e) { JobManager.background.setActive(true, true); }
			});
			
			Editor.setFont( this, preferedFont, null);
			// The field always shows at most two decimals with a '.' separator, whatever the UI
			// locale.
			durationField.setNumberFormat(new DecimalFormat("#.##" , new DecimalFormatSymbols(Locale.US) ) );
		}
			
		public void updatePanel() { 
			adjusting++;
			float v=editor.getDuration();
			// A negative duration disables the whole strip.
			MiscAWT.setEnabled( this, v>= 0);
			slider.setFloatValueSafely( v );
			durationField.setFloat( v);

			// Registered once, on the first refresh. If the field has focus when the selection is
			// about to change, its pending text is committed first.
			if( preListener == null ) {
				preListener = new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						if( FRCanvasDurationEditor.hasFocus( durationField ) ) {
							durationField.commit();
						}
					}
				};
				editor.f.getSelectionModel().addPreChangeListener(preListener);
			}
			
			adjusting--;
		}
	}			
}
