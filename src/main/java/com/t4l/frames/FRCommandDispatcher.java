/*
 * Routes commands from an animation window's menus, toolbars and buttons to the work they name. A
 * button's source is swapped for its Action, except for image buttons, and the result is matched
 * by identity against the window's action objects and the clear-guides menu item. Before any
 * command, running playback is stopped and the window put back in edit mode. Commands that open a
 * dialog first call WindowManager.preparingDialog, and the open, make, paste-multiple, add-image,
 * save, revert and save-as commands start a thread instead of doing the work inline.
 */
package com.t4l.frames;

import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.tree.TreePath;

class FRCommandDispatcher implements java.awt.event.ActionListener
{
	final FRWindow window;
	FRCommandDispatcher(final com.t4l.frames.FRWindow window)
	{
		this.window = window;
		width = 200;
		lastAddedText = 0L;
	}
	public void actionPerformed(java.awt.event.ActionEvent e)
	{
		// Image buttons stay the source, while other buttons are replaced by their Action when
		// they have one, so a menu item and a toolbar button sharing one Action reach the same
		// branch.
		Object src = e.getSource();

		// if the source is an image button (use raw source)
		if(src instanceof com.t4l.swing.ImageButton)
		{
			// use as normal; this isn't an action
		}
		// the source is a regular button
		else if(src instanceof javax.swing.AbstractButton)
		{
			// get the source's action
			javax.swing.Action action = ((javax.swing.AbstractButton)src).
				getAction();

			// if the action is non-null, replace the source
			if(action != null)
				src = action;
		}

		// Edit mode is set only when stopPlayback returns true, and this runs for every command,
		// unrecognized ones included.
		if(window.stopPlayback())
		{
			window.setEditMode();
		}

		// test the source and behave appropriately
		if(src == window.actions.openBatchConverter)
		{
			com.t4l.window.WindowManager.preparingDialog();
			// The batch converter dialog is built once and kept on the window; later requests only
			// show it again.
			if(window.bcDialog == null)
			{
				window.bcDialog = com.t4l.image.SimpleBatchConverter.makeDialog(
					window, com.t4l.util.Strings.Get(
						"BatchConverterDialogTitle"),
					com.t4l.util.Strings.Get(
						"BatchConverterWelcomeText"));
			}
			else
			{
				window.bcDialog.show();
			}
		}
		else if(src == window.actions.doChromakeying)
		{
			com.t4l.window.WindowManager.preparingDialog();
			window.setProjectChromakey();
		}
		else if(src == window.clearGuidesItem)
		{
			// Locked guides, or no canvas panel, leave everything as it is.
			if(window.vcp != null && !window.vcp.getGuides().areLocked())
			{
				window.vcp.clearGuides();
				// The copies of the guides stored with every frame are cleared as well, so the
				// guides do not come back when the document is saved and opened again.
				StoryboardGuidesManager.clearAllGuides(window.animation);
			}
		}
		else if(src == window.actions.resize)
		{
			com.t4l.window.WindowManager.preparingDialog();
			// Created on first use and kept on the window for later resizes.
			if(window.canvasDimensionEditor == null)
				window.canvasDimensionEditor = new FRCanvasDimensionEditor(
					window);
			window.canvasDimensionEditor.showDialog();
			// Zoom is recomputed after showDialog returns so the view follows any new canvas size.
			window.vcp.updateZoom();
		}
		else if(src == window.actions.newAnimation)
		{
			com.t4l.window.WindowManager.preparingDialog();
			long t = System.currentTimeMillis();
			// A request less than 500 ms after FRWindow.lastNewAnimationTime is dropped; that time
			// is static, so it is shared by every window.
			if((t - FRWindow.lastNewAnimationTime) < 500L)
				return;
			int openDocs = com.t4l.window.WindowManager.getOpenWindowCount();
			// With five or more windows already open, an error is shown and no window is made.
			if(openDocs >= 5)
			{
				com.t4l.swing.MessageDialog.showErrorDialog(
					window, com.t4l.util.Strings.Get(
						"OpeningExceedingMaxError"));
				return;
			}
			FRWindow newWindow = new FRWindow();
			com.t4l.window.WindowManager.handleNewFrame(
				newWindow, true, false, false);
			// Stored half a second ahead: a window made at time 10000 stores 10500, so requests
			// are dropped until 11000.
			FRWindow.lastNewAnimationTime =
				System.currentTimeMillis() + 500L;
		}
		else if(src == window.actions.openAnimation)
		{
			com.t4l.window.WindowManager.preparingDialog();

			Thread thread = new OpenAnimationThread(this);
			thread.start();
		}
		else if(src == window.actions.makeAnimation)
		{
			com.t4l.window.WindowManager.preparingDialog();
			// The make command is disabled on the toolbar before its thread starts, so the toolbar
			// button can't start a second run meanwhile.
			window.toolbar.setEnabled(window.actions.makeAnimation, false);
			Thread thread = new MakeMovieThread(this);
			thread.start();
		}
		else if(src == window.actions.stepNext)
		{
			// Moves the selection to the next canvas; nothing changes when there is no current
			// canvas or getNextCanvas returns null.
			VisualCanvas vc = window.vcp.getCanvas();
			if(vc != null)
			{
				vc = vc.getNextCanvas();
				if(vc != null)
					window.docEditor.getSelectionModel().setSelection(
						new DocumentNode[] { vc });
			}
		}
		else if(src == window.actions.collapse)
		{
			window.frameTree.collapseNodes();
			window.updateMenus();
		}
		else if(src == window.actions.expand)
		{
			window.frameTree.expandNodes();
			window.updateMenus();
		}
		else if(src == window.actions.addAudio ||
			src == window.actions.addFrame)
		{
			// nothing to do for these
		}
		else if(src == window.actions.stepPrev)
		{
			VisualCanvas vc = window.vcp.getCanvas();
			if(vc != null)
			{
				// Same as stepNext, toward the previous canvas.
				vc = vc.getPreviousCanvas();
				if(vc != null)
					window.docEditor.getSelectionModel().setSelection(
						new DocumentNode[] { vc });
			}
		}
		else if(src == window.actions.rename)
		{
			// check the tab that is visible
			if(window.leftTabs.getSelectedIndex() == 0)
			{
				// Tab 0 of the left pane is the frame tree, where the lead selected node is edited
				// in place; no lead path means nothing to rename.
				TreePath path = window.frameTree.getLeadSelectionPath();
				if(path == null)
					return;
				window.frameTree.startEditingAtPath(path);
			}
			else
			{
				// Any other left tab renames through the storyboard list, where -1 means there is
				// no lead row.
				int i = window.storyboard.list.getLeadSelectionIndex();
				if(i == -1)
					return;
				window.storyboard.list.editCellName(i);
			}
		}
		else if(src == window.actions.cut)
		{
			window.cut();
		}
		else if(src == window.actions.copy)
		{
			window.copy();
		}
		else if(src == window.actions.paste)
		{
			window.paste();
		}
		else if(src == window.actions.pasteMultiple)
		{
			Thread thread = new PasteMultipleCommandThread(this);
			thread.start();
		}
		else if(src == window.actions.selectAll)
		{
			window.selectAll();
		}
		else if(src == window.actions.selectSimilar)
		{
			window.selectSimilar();
		}
		else if(src == window.actions.cropToGuides)
		{
			window.cropToGuides();
		}
		else if(src == window.actions.unselect)
		{
			window.unselect();
		}
		else if(src == window.actions.duplicate)
		{
			window.duplicate();
		}
		else if(src == window.actions.delete)
		{
			window.delete(false);
		}
		else if(src == window.actions.undo)
		{
			window.actionManager.undo();
		}
		else if(src == window.actions.redo)
		{
			window.actionManager.redo();
		}
		else if(src == window.actions.addFrameBlank)
		{
			window.addFrame(null);
		}
		else if(src == window.actions.addFrameFile)
		{
			com.t4l.window.WindowManager.preparingDialog();
			// The two filters are joined into one and labelled with the SupportedFiles string.
			FilenameFilter c = new CombinedFilenameFilter(
				com.t4l.Tech4Learning.getGraphicImageMovieFileFilter(),
				com.t4l.Tech4Learning.getFRVBDFileFilter(),
				com.t4l.util.Strings.getDefaultStrings().get(
					"SupportedFiles"));
			java.io.File file = com.t4l.io.MiscFileDialog.openFileDialog(
				null, window, c,
				com.t4l.util.Strings.Get("SupportedImageTypes"));
			if(file != null)
			{
				window.addFileOrFolder(file);
			}
		}
		else if(src == window.actions.addFrameFolder)
		{
			com.t4l.window.WindowManager.preparingDialog();
			java.io.File file = com.t4l.io.MiscFileDialog.openFolderDialog(
				null, window, com.t4l.util.Strings.Get(
					"ChooseFolderDialogTitle"));
			if(file != null)
			{
				window.addFileOrFolder(file);
			}
		}
		else if(src == window.actions.arrowTool ||
			src == window.actions.scaleArrowTool ||
			src == window.actions.rotateArrowTool ||
			src == window.actions.skewArrowTool ||
			src == window.actions.pencilTool ||
			src == window.actions.penTool ||
			src == window.actions.addShape)
		{
			// Every tool and the shape command go to performAction as the resolved source, so the
			// cast relies on these actions being AbstractAction objects.
			window.performAction((javax.swing.AbstractAction)src);
		}
		else if(src == window.actions.addText)
		{
			long currentTime = System.currentTimeMillis();

			// ignore repeated invocations within half a second
			if((currentTime - lastAddedText) < 500L)
			{
				return;
			}

			if(window.getCanvas() == null)
			{
				// no canvas to add the text to
				return;
			}

			java.awt.geom.Point2D desiredCenter =
				window.getCenterForNewTextBox();

			// without a center point, do nothing
			if(desiredCenter == null)
			{
				return;
			}

			// add the text box at the desired center
			VisualTextBox textBox = new VisualTextBox(FRWindow.ORIGINAL_TEXT_BOX_TEXT, true);
			window.formatDefaultTextbox(textBox);
			window.add(textBox, desiredCenter, 0);

			// After adding, the canvas panel leaves any drawing mode and its content panel takes
			// focus.
			window.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
			window.vcp.getContentPanel().requestFocus();

			// The time is taken after the box is added, so the half-second gate counts from the
			// end of this work.
			lastAddedText = System.currentTimeMillis();
		}
		else if(src == window.actions.addImage)
		{
			com.t4l.window.WindowManager.preparingDialog();
			final java.io.File file =
				com.t4l.io.MiscFileDialog.openFileDialog(null, window,
				com.t4l.Tech4Learning.getGraphicImageFileFilter(),
				com.t4l.util.Strings.getDefaultStrings().get(
					"SupportedImageFiles"));
			// Cancelling the file dialog ends the command without starting a thread.
			if(file == null)
				return;

			Thread thread = new AddImageFileThread(this, file);
			thread.start();
		}
		else if(src == window.actions.addAudioFile)
		{
			com.t4l.window.WindowManager.preparingDialog();
			window.checkSpaceForNewAudio(false);
			window.addAudioFile((File)null, (String)null);
		}
		else if(src == window.actions.addAudioRecord)
		{
			com.t4l.window.WindowManager.preparingDialog();
			window.recordAudio();
		}
		else if(src == window.actions.saveAnimation)
		{
			com.t4l.window.WindowManager.preparingDialog();
			Thread thread = new SaveThread(this, "save");
			thread.start();
		}
		else if(src == window.actions.revertAnimation)
		{
			com.t4l.window.WindowManager.preparingDialog();
			Thread thread = new RevertThread(this, "save");
			thread.start();
		}
		else if(src == window.actions.saveAnimationAs)
		{
			com.t4l.window.WindowManager.preparingDialog();
			Thread t = new SaveAsThread(this);
			t.start();
		}
		else if(src == window.actions.closeAnimation)
		{
			com.t4l.window.WindowManager.preparingDialog();
			window.close();
		}
		else if(src == window.actions.group)
		{
			window.frameTree.groupEditor.group();
		}
		else if(src == window.actions.ungroup)
		{
			window.frameTree.groupEditor.ungroup();
		}
		else if(src == window.actions.printMenu)
		{
			window.doPrint();
		}
		else if(src == window.actions.printStoryboardMenu)
		{
			window.doPrintStoryboard();
		}
		else
		{
			// Sources with no branch are only logged; addAudio and addFrame are matched above, so
			// they do nothing and are not logged.
			System.err.println("Unrecognized action: " + src);
		}
	}
	int width;
	/**
	 * Time in milliseconds of the last text box added; it starts at 0, so the first addText
	 * request passes the gate.
	 */
	long lastAddedText;
}
