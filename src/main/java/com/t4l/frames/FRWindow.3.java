package com.t4l.frames;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.RemoveAction;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.border.RoundedBorder;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.exit.ExitManager;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.ResourceMenuItem;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;
import com.t4l.print.PrintPageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.ReorderAction;
import com.t4l.window.WindowMenu;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import javax.swing.Box;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

public class FRWindow
	extends ApplicationFrame
	implements PreferenceHandler
{
	private JPanel buildDurationEditorPanel()
	{
		FRCanvasDurationEditor durationEditor = editingPanel.getCanvasDurationEditor();
		JPanel durationPanel = new JPanel();
		// A 1x1 grid makes the static panel fill the bordered panel.
		durationPanel.setLayout(new GridLayout(1,1));
		durationPanel.setBorder(new RoundedBorder(MiscAWT.getDarkenedBackgroundColor(),1));
		durationPanel.add(durationEditor.getStaticPanel());
		// The border, the tint and the background all use the same darkened color so the panel
		// reads as one block.
		MiscAWT.tintPanel(durationEditor.getStaticPanel(),MiscAWT.getDarkenedBackgroundColor());
		durationEditor.getStaticPanel().setBackground(MiscAWT.getDarkenedBackgroundColor());

		return 	durationPanel;
	}

	final void doPrint()
	{
		try
		{
			// Only the current canvas is printed, and the print preferences are reset before the
			// dialog opens.
			Paintable paintables[] = {getCanvas()};
			Print.resetPrefs();
			PrintPageDialog ppd = new PrintPageDialog(FRWindow.this,paintables,PrintPageDialog.Mode.PAGE_SCALE);
			ppd.setVisible(true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	final void doPrintStoryboard()
	{
		try
		{
			// Any exception in building or showing the dialog is printed and not rethrown, so the
			// caller sees no failure.
			DocumentNode children[] = storyboard.getDocumentNodeList();
			int count = 0;
			for (int i = 0; i < children.length; i++)
			{
				DocumentNode node = children[i];
				DocumentNode aCanvas = DocumentNodeUtils.findDescendantOfClass(node,VisualCanvas.class,false);
				if (aCanvas != null)
					count = count + 1;
			}
			// The first pass counts so the array has exactly one slot per printable child and no
			// null entries. With no qualifying children the dialog gets an empty array.
			Paintable[] paintables = new Paintable[count];
			count = 0;
			for (int i = 0; i < children.length; i++)
			{
				DocumentNode node = children[i];
				DocumentNode aCanvas = DocumentNodeUtils.findDescendantOfClass(node,VisualCanvas.class,false);
				if (aCanvas != null)
					paintables[count++] = (Paintable) node;
			}
			// The reset has to come before the two settings below, or it would discard them.
			Print.resetPrefs();
			PreferenceManager.roaming.setInt("print.mode",7);
			PreferenceManager.roaming.setInt("print.mode.dialog",7);
			new PrintPageDialog(FRWindow.this,paintables,PrintPageDialog.Mode.NONE).setVisible(true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * This field must stay declared above "actions", because field initializers run in textual
	 * order and FRActions would otherwise receive a null listener.
	 */
	ActionListener actionListener = new ActionListener ()
	{
		public void actionPerformed(ActionEvent e)
		{
			Object s = e.getSource();
			// Only the clear-guides item is routed here; the other view items use
			// viewMenuListener.
			if(s == clearGuidesItem)
			{
				StoryboardGuidesManager.clearAllGuides(docEditor.getDocument().getRootNode());
			}
		}
	};

	FRActions actions = new FRActions(true,actionListener);
	
	protected void initializeMenuBar()
	{
		editMenu = new LocalizedMenu("EditMenuName");
		frameMenu = new LocalizedMenu("FrameMenuName");

		frameMenu.add(actions.makeMenuItem(actions.addFrameBlank,false));
		frameMenu.add(actions.makeMenuItem(actions.addFrameFile,true));
		frameMenu.add(actions.makeMenuItem(actions.addFrameFolder,true));
		frameMenu.addSeparator();
		frameMenu.add(actions.makeMenuItem(actions.addImage,true));
		frameMenu.add(actions.makeMenuItem(actions.addAudioFile,true));
		frameMenu.add(actions.makeMenuItem(actions.addText,false));
		frameMenu.addSeparator();
		frameMenu.add(actions.makeMenuItem(actions.stepNext,false));
		frameMenu.add(actions.makeMenuItem(actions.stepPrev,false));

		newItem = actions.makeMenuItem(actions.newAnimation, false);
		openItem = actions.makeMenuItem(actions.openAnimation,true);
		revertItem = actions.makeMenuItem(actions.revertAnimation,true);
		saveItem = actions.makeMenuItem(actions.saveAnimation,false);
		closeItem = actions.makeMenuItem(actions.closeAnimation,false);
		saveAsItem = actions.makeMenuItem(actions.saveAnimationAs,true);
		makeItem = actions.makeMenuItem(actions.makeAnimation,true);
		batchItem = actions.makeMenuItem(actions.openBatchConverter,true);
		chromaItem = actions.makeMenuItem(actions.doChromakeying,true);
		cropToGuidesItem = actions.makeMenuItem(actions.cropToGuides,false);
		recentDocMenu = new RecentDocumentMenu(FRWindow.this, this,10);
		// The recent-documents menu borrows closeItem's icon, so closeItem has to be created
		// first.
		recentDocMenu.setIcon(closeItem.getIcon());
		printItem = actions.makeMenuItem(actions.printMenu,true);
		printStoryboardItem = actions.makeMenuItem(actions.printStoryboardMenu, true);
		collapseItem =  actions.makeMenuItem(actions.collapse,false);
		expandItem = actions.makeMenuItem(actions.expand,false);

		showRulersItem = new LocalizedCheckBoxMenuItem("Frames.showRulers");
		showGuidesItem = new LocalizedCheckBoxMenuItem("Frames.showGuides");
		snapGuidesItem = new LocalizedCheckBoxMenuItem("Frames.snapGuides");
		lockGuidesItem = new LocalizedCheckBoxMenuItem("Frames.lockGuides");
		clearGuidesItem = new LocalizedMenuItem("Frames.clearGuides");
		
		nodeHandlesItem = new LocalizedCheckBoxMenuItem("Frames.nodeHandles");
		fillHandlesItem = new LocalizedCheckBoxMenuItem("Frames.fillHandles");
		
		// This borrows the icon of clearGuidesItem, so it must stay after that item is created.
		cropToGuidesItem.setIcon(clearGuidesItem.getIcon());
		
		zoomMenu.add(zoomItem_25);
		zoomMenu.add(zoomItem_50);
		zoomMenu.add(zoomItem_100);
		zoomMenu.add(zoomItem_200);
		zoomMenu.add(zoomItem_500);
		zoomMenu.add(zoomItem_1000);
		zoomMenu.addSeparator();
		zoomMenu.add(zoomItem_TOFIT);

		zoomItem_25.addActionListener(viewMenuListener);
		zoomItem_50.addActionListener(viewMenuListener);
		zoomItem_100.addActionListener(viewMenuListener);
		zoomItem_200.addActionListener(viewMenuListener);
		zoomItem_500.addActionListener(viewMenuListener);
		zoomItem_1000.addActionListener(viewMenuListener);
		zoomItem_TOFIT.addActionListener(viewMenuListener);
		
		showRulersItem.addItemListener(viewMenuListener);
		showGuidesItem.addItemListener(viewMenuListener);
		snapGuidesItem.addItemListener(viewMenuListener);
		lockGuidesItem.addItemListener(viewMenuListener);
		clearGuidesItem.addActionListener(actionListener);
		

		nodeHandlesItem.addItemListener(viewMenuListener);
		fillHandlesItem.addItemListener(viewMenuListener);

		// Handles start hidden while the menus are built; the stored preferences are applied at
		// the end of this method.
		vcp.setShowNodeHandles(false);
		vcp.setShowPaintHandles(false);
		
		fileMenu.add(newItem);
		fileMenu.add(openItem);
		fileMenu.add(recentDocMenu);
		fileMenu.add(revertItem);
		fileMenu.add(closeItem);
		fileMenu.addSeparator();
		fileMenu.add(saveItem);
		fileMenu.add(saveAsItem);
		fileMenu.addSeparator();
		fileMenu.add(printItem);
		fileMenu.add(printStoryboardItem);
		fileMenu.addSeparator();
		fileMenu.add(makeItem);
		fileMenu.add(batchItem);
		// An Exit item and its separator are added only when ExitManager returns an action.
		javax.swing.Action exitAction = ExitManager.addExitHandler();
		if(exitAction != null)
		{
			fileMenu.addSeparator();
			LocalizedMenuItem exitItem = new LocalizedMenuItem(exitAction,Strings.getDefaultStrings(),"exit");
			exitItem.setIcon(closeItem.getIcon());
			fileMenu.add(exitItem);
		}

		viewMenu.add(zoomMenu);
		viewMenu.addSeparator();
		viewMenu.add(showRulersItem);
		viewMenu.addSeparator();
		viewMenu.add(showGuidesItem);
		viewMenu.add(snapGuidesItem);
		viewMenu.add(lockGuidesItem);
		viewMenu.add(clearGuidesItem);
		viewMenu.addSeparator();
		viewMenu.add(cropToGuidesItem);
		viewMenu.addSeparator();
		viewMenu.add(nodeHandlesItem);
		viewMenu.add(fillHandlesItem);
		viewMenu.addSeparator();
		viewMenu.add(collapseItem);
		viewMenu.add(expandItem);
		// Both items reuse fillHandlesItem's icon, which exists only from the lines above on.
		expandItem.setIcon(fillHandlesItem.getIcon());
		collapseItem.setIcon(fillHandlesItem.getIcon());
		library.addViewControls(viewMenu, true);

		//editMenu
		undoItem = actions.makeMenuItem(actions.undo,false);
		redoItem = actions.makeMenuItem(actions.redo,false);
		copyItem = actions.makeMenuItem(actions.copy,false);
		cutItem = actions.makeMenuItem(actions.cut,false);
		pasteItem = actions.makeMenuItem(actions.paste,false);
		deleteItem = actions.makeMenuItem(actions.delete,false);
		duplicateItem = actions.makeMenuItem(actions.duplicate,false);
		selectAllItem = actions.makeMenuItem(actions.selectAll,false);
		selectSimilarItem = actions.makeMenuItem(actions.selectSimilar,false);
		unselectItem = actions.makeMenuItem(actions.unselect,false);
		editMenu.add(undoItem);
		editMenu.add(redoItem);
		editMenu.addSeparator();
		editMenu.add(cutItem);
		editMenu.add(copyItem);
		editMenu.add(pasteItem);
		editMenu.addSeparator();
		editMenu.add(deleteItem);
		editMenu.add(duplicateItem);
		editMenu.add(selectAllItem);
		editMenu.add(selectSimilarItem);
		editMenu.add(unselectItem);
		editMenu.addSeparator();
		editMenu.add(chromaItem);

		// The preferences item and its separator appear only when a handler action is returned.
		javax.swing.Action prefAction = PreferenceManager.addPreferenceHandler(this);
		if(prefAction != null)
		{
			editMenu.addSeparator();
			JMenuItem prefItem = actions.makeMenuItem(prefAction,true);
			editMenu.add(prefItem);
		}

		//help menu
		com.t4l.io.ResourceMenuItem menuItem = null;
		// On Windows the help item opens a different resource path than on other platforms.
		if (OSTricks.usingWindows)
			menuItem = new com.t4l.io.ResourceMenuItem(Strings.getDefaultStrings(),"FRWindow.menuHelpItem","FRWindow.menuHelpPathWindows");
		else
			menuItem = new com.t4l.io.ResourceMenuItem(Strings.getDefaultStrings(),"FRWindow.menuHelpItem","FRWindow.menuHelpPath");
		helpMenu.add(menuItem);
		menuItem = new com.t4l.io.ResourceMenuItem(Strings.getDefaultStrings(),"FRWindow.menuHomePage","FRWindow.menuHomePageURL");
		helpMenu.add(menuItem);
		menuItem = new com.t4l.io.ResourceMenuItem(Strings.getDefaultStrings(),"FRWindow.menuCheckForUpdates",null)
		{
		};
		helpMenu.add(menuItem);
			helpMenu.addSeparator();
			LocalizedString aboutText;
			FRRegistrar.global.getCode();
			aboutText = new LocalizedString.Complex()
				.append(new LocalizedString.Basic(Strings.getDefaultStrings(),"AboutLine1",
												new String[]{Float.toString(Frames.getApplicationVersion()),BuildInfo.buildNumber}))
				.append("\n")
				.append(Strings.getDefaultStrings(),"AboutLine2");

			LocalizedMenuItem aboutItem = AboutDialogManager.createAboutMenuItem(
						FRWindow.this,
						Tech4Learning.class.getResource("frames/resources/fr_about.png"),
						FRRegistrar.global,
						Strings.getDefaultStrings(),
						"AboutFRMenuItem","AboutFRDialogTitle",aboutText);
			// The about item may be null; then neither it nor its separator is added.
			if(aboutItem != null)
			{
				helpMenu.add(aboutItem);
				helpMenu.addSeparator();
			}
			menuItem = new com.t4l.io.ResourceMenuItem(Strings.getDefaultStrings(),"Recipes4Success","Recipes4SuccessURL",false);
			helpMenu.add(menuItem);

		// getItem returns null for separators, hence the check. Frame menu items are shown without
		// icons.
		for (int i = 0; i < frameMenu.getItemCount(); i++)
			if (frameMenu.getItem(i) != null)
			{
				JMenuItem item = frameMenu.getItem(i);
				item.setIcon(null);
			}

		mb.add(fileMenu);
		// On Windows a 6-pixel strut separates each pair of adjacent top-level menus.
		if (OSTricks.usingWindows)
			mb.add(Box.createHorizontalStrut(6));
		mb.add(editMenu);
		if (OSTricks.usingWindows)
			mb.add(Box.createHorizontalStrut(6));
		mb.add(viewMenu);
		if (OSTricks.usingWindows)
			mb.add(Box.createHorizontalStrut(6));
		mb.add(frameMenu);
		if (OSTricks.usingWindows)
			mb.add(Box.createHorizontalStrut(6));
		mb.add(optionsMenu);
		if (OSTricks.usingWindows)
			mb.add(Box.createHorizontalStrut(6));
		mb.add(WindowMenu.createJMenu(this));
		if (OSTricks.usingWindows)
			mb.add(Box.createHorizontalStrut(6));
		mb.add(helpMenu);	
		setJMenuBar(mb);

		// Both handle settings default to true when no preference is stored, and the preview is
		// then set to match the check boxes.
		nodeHandlesItem.setSelected(PreferenceManager.roaming.getBoolean("node.handles",true));
		fillHandlesItem.setSelected(PreferenceManager.roaming.getBoolean("fill.handles",true));

		vcp.setShowNodeHandles(nodeHandlesItem.isSelected());
		vcp.setShowPaintHandles(fillHandlesItem.isSelected());

		new DebugMenu(mb);
	}

	JMenuBar mb = new JMenuBar();

	FRSelectionModel selectionModel;

	FRDocumentEditor docEditor;

	public static String toString(TreePath path)
	{
		Vector parts = new Vector();
		for(int i = 0; i < path.getPathCount(); i++)
		{
			Object obj = path.getPathComponent(i);
			parts.add(obj.getClass().getName()+" "+((DocumentNode)obj).getName());
		}
		return parts.toString();
	}

	FRPreview vcp;
	FRFrameTree frameTree;

	FREditingPanel editingPanel;
	
	FRStoryboard storyboard;

	FRLibraryPanel library;

	/**
	 * This window always reports that it is not resolving files.
	 */
	public boolean isResolvingFiles()
	{
		return false;
	}

	public void ungroup()
	{
		Object[] obj = selectionModel.getSelection();
		VisualCanvasGroup vcg = null;

		// If several groups are selected, the loop keeps the last one, so only that group is
		// ungrouped.
		for(int i=0; i < obj.length; i++)
		{
			if(obj[i] instanceof VisualCanvasGroup)
			{
				vcg = (VisualCanvasGroup)obj[i];
			}
		}
		
		if(vcg == null)
		{
			// This is thrown before the try block, so the caller gets it rather than the catch
			// below.
			throw new NullPointerException(Strings.Get("UngroupError1"));
		}
		
		// The group's position is taken before anything is moved or removed, so the children go to
		// where the group was.
		TreePosition tp = TreePosition.forNode(vcg);
		DocumentNode [] n = vcg.getChildArray();
		try
		{
			// An empty group is removed without a reorder step.
			if(n.length > 0)
			{
				ReorderAction action = new ReorderAction(docEditor, n, tp, frameTree);
				docEditor.getActionManager().perform(action);
			}
			RemoveAction removeAction = new RemoveAction(docEditor, new DocumentNode[] {vcg});
			// The remove is marked transparent only when a reorder ran before it. If the reorder
			// throws, the remove is skipped and the error is only printed.
			removeAction.setTransparent(n.length > 0);
			docEditor.getActionManager().perform(removeAction);
		}
		catch (Exception e)
		{
			 e.printStackTrace();
		}
	}
	
	LocalizedMenu optionsMenu =  new LocalizedMenu(Strings.getDefaultStrings(),"OptionsMenuName");
	LocalizedMenuItem newItem, openItem, closeItem, revertItem, saveItem, saveAsItem, printItem, printStoryboardItem, makeItem, batchItem, chromaItem,        collapseItem, expandItem;
	LocalizedMenu recentDocMenu;
	public LocalizedCheckBoxMenuItem showRulersItem, showGuidesItem;
	LocalizedCheckBoxMenuItem snapGuidesItem, lockGuidesItem;
	LocalizedMenuItem clearGuidesItem;
	LocalizedMenuItem cropToGuidesItem;
	LocalizedMenuItem undoItem, redoItem;
	public LocalizedMenuItem cutItem, copyItem, pasteItem, selectAllItem, selectSimilarItem, deleteItem, duplicateItem;
	LocalizedMenuItem unselectItem;
	public LocalizedCheckBoxMenuItem fillHandlesItem, nodeHandlesItem;
	LocalizedMenu editMenu, frameMenu;

	LocalizedMenu zoomMenu = new LocalizedMenu("ApplicationFrame.ZoomMenu");
	LocalizedMenuItem zoomItem_25 = new LocalizedMenuItem("25%");
	LocalizedMenuItem zoomItem_50 = new LocalizedMenuItem("50%");
	LocalizedMenuItem zoomItem_100 = new LocalizedMenuItem("100%");
	LocalizedMenuItem zoomItem_200 = new LocalizedMenuItem("200%");
	LocalizedMenuItem zoomItem_500 = new LocalizedMenuItem("500%");
	LocalizedMenuItem zoomItem_1000 = new LocalizedMenuItem("1000%");
	LocalizedMenuItem zoomItem_TOFIT = new LocalizedMenuItem("ApplicationFrame.ZoomToFitMenu");
	
	LocalizedMenu fileMenu = new LocalizedMenu("FileMenuName"), viewMenu = new LocalizedMenu("ViewMenuName"), helpMenu = new LocalizedMenu("HelpMenuName");

	ViewMenuListener viewMenuListener = new ViewMenuListener();
}
