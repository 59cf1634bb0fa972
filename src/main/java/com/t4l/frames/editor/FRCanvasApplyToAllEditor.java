/*
 * Copies the current canvas's fill paint and its active flag onto every other unlocked canvas in
 * the frame's canvas group, from a single button. shouldShow hides the editor in capture mode,
 * while the canvas panel is missing or in freehand, polygon or shape mode, or when
 * acceptsAllInSelection(true) fails. updatePanel disables the button while a text box is being
 * edited, or when the group is missing or holds just one canvas. A click runs actionListener,
 * which builds a SetFillAction and hands it to the frame's action manager.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.HasFont;
import com.t4l.awt.action.SetFillAction;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JPanel;

public class FRCanvasApplyToAllEditor extends Editor {

	SimplePanel simplePanel;
	FRWindow frame;
	Object eventKey;
	
	/**
	 * Returns whatever is stored under the audio key, cast to AudioEntry, or null when nothing is
	 * stored there.
	 */
	public AudioEntry getAudioEntry(VisualComponent c){
		Object obj = c.getValue(AudioUtilities.KEY_AUDIO);
		if (obj != null)
			return (AudioEntry)obj;
		return null;
	}
	
	MouseListener eventKeyMouseListener = new MouseListener(){
		public void mouseClicked(MouseEvent e){}
		public void mousePressed(MouseEvent e){
		}
		public void mouseReleased(MouseEvent e){}
		public void mouseEntered(MouseEvent e){}
		public void mouseExited(MouseEvent e){}
	};

	KeyListener eventKeyKeyListener = new KeyListener(){
		public void keyTyped(KeyEvent e){
		}
		public void keyPressed(KeyEvent e){
		}
		public void keyReleased(KeyEvent e){
		}
	};
	
	public FRCanvasApplyToAllEditor(FRWindow frame){
		super(frame.getSelectionModel());
		this.frame = frame;
		// actionListener is a field initializer, so it is already set when this line runs, and
		// SimplePanel can attach it to its button.
		simplePanel = new SimplePanel(this);
	}
	
	public boolean shouldShow(){
		if (frame.isCaptureMode())
			return false;
		if ((frame.getVisualCanvasPanel() == null) ||
			(frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE) ||
			(frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE) ||
			(frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE))
				return false;
		return acceptsAllInSelection(true);
	}

	public boolean acceptsObject(DocumentNode obj){
		// Transition canvases are rejected before the VisualCanvas test, so only other canvases
		// are accepted.
		if (obj instanceof TransitionCanvas)
			return false;
		if (obj instanceof VisualCanvas)
			return true;
		return false;
	}
	
	protected boolean postEvent(HasFont[] fonts){
		return false;
	}
	
	static class SimplePanel extends JPanel{
		LocalizedButton edit1;
		
		final FRCanvasApplyToAllEditor owner;
		
		public void updatePanel(){
			Object obj = owner.frame.getSelectionModel().getLeadingSelection();
			// Takes the scroll pane's first child, so a text box wrapped in a scroll pane is also
			// checked for editing.
			if (obj instanceof VisualScrollPane)
				obj = ((VisualScrollPane)obj).getChildAt(0);
			boolean enabled = true;
			if (obj instanceof VisualTextBox){
				VisualTextBox t = (VisualTextBox)obj;
				enabled = !t.isEditing();
			}
			if (enabled){
				VisualCanvasGroup group = owner.frame.visualRoot;
				// With one canvas there is no other canvas to copy to; a count of 1 disables the
				// button, while a count of 3 leaves it enabled.
				if ((group == null) || (group.getCanvasCount() == 1))
					enabled = false;
			}
			edit1.setEnabled(enabled);
		}
		
		public SimplePanel(FRCanvasApplyToAllEditor editor){
			super(new GridBagLayout());
			owner = editor;
			edit1 = new LocalizedButton("Frames.addToAllEditorApplyToAllButton");
			edit1.setFont(preferedFont);
			if (OSTricks.usingMac){
				edit1.setUI(new PadButtonUI());
				edit1.setBorder(null);
			}
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			// Gives the single cell all spare width, and the CENTER anchor keeps the unstretched
			// button in the middle.
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.CENTER;
			c.insets = Editor.normalInsets;
			add(edit1, c);
			edit1.addActionListener(editor.actionListener);
			edit1.setToolTipText(Strings.DEFAULT, "Frames.addToAllEditorApplyToAllTooltip");
		}
	}

	public JPanel getPanel(){
		return simplePanel;
	}
	
	public void updatePanel(){
		simplePanel.updatePanel();
	}
	
	ActionListener actionListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			VisualCanvasGroup group = frame.visualRoot;
			int c = group.getCanvasCount();
			VisualCanvas curCanvas = frame.getCanvas();
			Vector v = new Vector();
			for (int i = 0; i < c; i++){
				VisualCanvas nc = group.getCanvas(i);
				// Skips the current canvas and any locked canvas; with 4 canvases, one current and
				// one locked, 2 targets remain.
				if ((curCanvas != nc) && (!nc.isLocked()))
					v.add(nc);
			}
			DocumentNode[] canvases = (DocumentNode[])v.toArray(new DocumentNode[v.size()]);
			// Reached when every other canvas is locked or no other canvas exists; the message
			// comes from the localized strings.
			if (canvases.length == 0)
				throw new RuntimeException(Strings.Get("Frames.addToAllEditorCanvasLockedError"));
			Paint newPaint = curCanvas.getFill();
			boolean active = curCanvas.isFillActive();
			// A null fill ends the click without changes, but only after the locked-canvas check
			// has passed.
			if (newPaint == null)
				return;
			try{
				SetFillAction fillaction = new SetFillAction(frame.getDocumentEditor(), canvases, newPaint, active, eventKey);
				// Reuses the selection from before the action, so performing it leaves the
				// selection where it was.
				fillaction.setSelectionAfterAction(fillaction.getSelectionBeforeAction());
				frame.getActionManager().perform(fillaction);	
			}catch (Exception e2){
				e2.printStackTrace();
			}
		}
	};
}
