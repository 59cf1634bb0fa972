package com.t4l.frames;
import com.t4l.awt.Guides;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvasGroup;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuElement;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class FRWindow extends ApplicationFrame implements PreferenceHandler {

	// ********* TOOLBAR *********
  ToolbarButton copyButton;
  ToolbarButton pasteButton;
  ToolbarButton undoButton;
  ToolbarButton duplicateButton;
  ToolbarButton groupButton;
  ToolbarButton ungroupButton;
  ToolbarButton addShapeButton;
  ToolbarButton arrowToolButton;
  ToolbarButton pencilToolButton;
  ToolbarButton penToolButton;
  ToolbarButton addTextButton;
  ToolbarButton addAudioButton;
  ToolbarButton resizeButton;
  ToolbarButton addFrameToolbarButton;

	// ********* EDITOR *********
  FRActions actions = new FRActions(true, actionListener);

	FRPreview vcp;

	public VisualCanvasGroup visualRoot;
	
	public LocalizedCheckBoxMenuItem showRulersItem;
	public LocalizedCheckBoxMenuItem showGuidesItem;
	LocalizedCheckBoxMenuItem snapGuidesItem;
	LocalizedCheckBoxMenuItem lockGuidesItem;
	public LocalizedCheckBoxMenuItem fillHandlesItem;
	public LocalizedCheckBoxMenuItem nodeHandlesItem;
	
	LocalizedMenuItem zoomItem_25   = new LocalizedMenuItem("25%");
	LocalizedMenuItem zoomItem_50   = new LocalizedMenuItem("50%");
	LocalizedMenuItem zoomItem_100  = new LocalizedMenuItem("100%");
	LocalizedMenuItem zoomItem_200  = new LocalizedMenuItem("200%");
	LocalizedMenuItem zoomItem_500  = new LocalizedMenuItem("500%");
	LocalizedMenuItem zoomItem_1000 = new LocalizedMenuItem("1000%");
	LocalizedMenuItem zoomItem_TOFIT = new LocalizedMenuItem("ApplicationFrame.ZoomToFitMenu");

  // ********* VIEWMENU *********

  class ViewMenuListener implements ItemListener, ActionListener
	{
		
		public void itemStateChanged(ItemEvent e)
		{
			// Playback is halted before any view setting changes, including when the source
			// matches none of the items below.
			stopPlayback();

			Object src = e.getSource();
			Guides guides = null;
      // guides stays null when there is no preview or canvas, and then every guide branch below is
      // skipped.
      if(vcp != null && vcp.getCanvas() != null)
			  guides = vcp.getCanvas().getGuides();

			if (src == showRulersItem) 
			{
        vcp.setRulersVisible(showRulersItem.isSelected());
			}
      else if (src == nodeHandlesItem) 
			{
        vcp.setShowNodeHandles(nodeHandlesItem.isSelected());
        // Only the node and fill handle choices are saved to roaming preferences; rulers and
        // guides are not stored here.
        PreferenceManager.roaming.setBoolean("node.handles", nodeHandlesItem.isSelected());
			}
      else if (src == fillHandlesItem) 
			{
        vcp.setShowPaintHandles(fillHandlesItem.isSelected());
        PreferenceManager.roaming.setBoolean("fill.handles", fillHandlesItem.isSelected());
			}
      else if (src == showGuidesItem && guides != null) 
			{
        guides.setVisible(showGuidesItem.isSelected());
        vcp.repaint();
			}
      else if (src == lockGuidesItem && guides != null) 
			{
        // Locking is applied only while guides are visible; otherwise the check box change does
        // not reach the guides.
        if(guides.areVisible())
        {  
          guides.setLocked(lockGuidesItem.isSelected());
        }  
			}
      else if (src == snapGuidesItem && guides != null) 
			{
        // Like locking, snapping is applied only while guides are visible.
        if(guides.areVisible())
			    guides.setGuideSnapOn(snapGuidesItem.isSelected());
			}
			
			// Runs after every item change, even when nothing above matched.
			updateMenus();
		}

		public void actionPerformed(ActionEvent e)
		{
			stopPlayback();

			Object src = e.getSource();
 
      if (src == zoomItem_25) 
			{
        // Magnification is a scale factor, so 25% becomes 0.25 and 1000% becomes 10.0.
        vcp.setMagnification(0.25);
      }
       else if (src == zoomItem_50) 
			{
        vcp.setMagnification(0.5);
      }
      else if (src == zoomItem_100) 
			{
        vcp.setMagnification(1.0);
      }
       else if (src == zoomItem_200) 
			{
        vcp.setMagnification(2.0);
      }
       else if (src == zoomItem_500) 
			{
        vcp.setMagnification(5.0);
      }
       else if (src == zoomItem_1000) 
			{
        vcp.setMagnification(10.0);
      }
			else if (src == zoomItem_TOFIT)
			{
        // Zoom to fit goes through the string overload rather than a number.
        vcp.setMagnification("ZOOM TO FIT");
			}
			
			updateMenus();
		}
		
	}

  static class OnionSkinPanel extends JPanel
  {
    LocalizedCheckBox button;
    ActionListener onionListener;
    /**
     * The frame is held so the check box can repaint that frame's preview.
     */
    final FRWindow frame;

    public boolean isActive()
    {
      return button.isSelected();
    }
     
    public OnionSkinPanel(FRWindow frame)
    {
      super(new GridBagLayout());

      this.frame = frame;

      button = new LocalizedCheckBox("OnionSkin");
      onionListener = new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The preview may not exist yet, so the repaint is skipped while vcp is null.
          if(OnionSkinPanel.this.frame.vcp != null)
            OnionSkinPanel.this.frame.vcp.repaint();
        }
      };

      Font font = button.getFont();
      // The font is 11 points unless the default is larger than 14, which caps it at 14; a
      // 13-point default gives 11, a 16-point default gives 14.
      float fSize = 11;
      if(font.getSize2D() > 14)
        fSize = 14;

      button.setFont(font.deriveFont(fSize));

      GridBagConstraints gridConstraints = new GridBagConstraints();
      gridConstraints.gridx = 0;
      gridConstraints.gridy = 0;
      gridConstraints.weightx = 1.0f;
      gridConstraints.weighty = 0.0f;
      gridConstraints.fill = GridBagConstraints.BOTH;

      add(button, gridConstraints);
     
      button.addActionListener(onionListener);
      button.setToolTipText(new LocalizedString.Basic("OnionSkin_tip"));
    }

    /**
     * Only the check box is enabled or disabled; the panel's own enabled state is left unchanged.
     */
    public void setEnabled(boolean enab)
    { 
      button.setEnabled(enab);
    }
  }
  
  /*
  SelectionComparator orders tree nodes (in the visualComponent hierarchy) by
  an index summed over each node's chain of parents, up to the visual root.
  This can be used to sort an array of treeNode references.
  */
  class SelectionComparator implements Comparator 
  {
    public int compare(Object o1, Object o2) 
    {
      // Tree views are unwrapped to their document nodes first, so a view and a node can be
      // ordered by the same summed index.
      if(o1 instanceof com.t4l.tree.DocumentNode.TreeNodeView
          && o2 instanceof com.t4l.tree.DocumentNode.TreeNodeView)
      {
        o1 = ((com.t4l.tree.DocumentNode.TreeNodeView)o1).getDocumentNode();
        o2 = ((com.t4l.tree.DocumentNode.TreeNodeView)o2).getDocumentNode();
      }

      if (o1 instanceof com.t4l.tree.DocumentNode && o2 instanceof com.t4l.tree.DocumentNode)
      {
        com.t4l.tree.DocumentNode dn = (com.t4l.tree.DocumentNode)o1;
        DocumentNode parent = dn.getParent();
        int i1 = parent.getIndex(dn);
        int i2 = 0;
        while(parent.getParent() != null && parent != visualRoot)
        {
          parent = parent.getParent();
          i1 += parent.getIndex(dn);
        }

        dn = (com.t4l.tree.DocumentNode)o2;
        parent = dn.getParent();
        i2 = parent.getIndex(dn);
        while(parent.getParent() != null && parent != visualRoot)
        {
          parent = parent.getParent();
          i2 += parent.getIndex(dn);
        }

        return (i1-i2);
      }
      else
        return 0;
    }
  
  }

	static class HorizontalToolbar extends Toolbar
	{
		final FRWindow frame;
	
		public HorizontalToolbar(FRWindow frame)
		{
			this.frame = frame;
      // init fills the frame's toolbar button fields, so they stay null until this toolbar is
      // built, and frame.actions must already exist.
      init();
		}

    public void init()
    {
    	frame.copyButton = frame.actions.makeToolbarButton(frame.actions.copy, false, false);
      frame.pasteButton = frame.actions.makeToolbarButton(frame.actions.paste, false, false);
      frame.undoButton = frame.actions.makeToolbarButton(frame.actions.undo, false, false);
      
      frame.duplicateButton = frame.actions.makeToolbarButton(frame.actions.duplicate, false, false);
      frame.groupButton = frame.actions.makeToolbarButton(frame.actions.group, false, false);
      frame.ungroupButton = frame.actions.makeToolbarButton(frame.actions.ungroup, false, false);

      frame.addTextButton = frame.actions.makeToolbarButton(frame.actions.addText, false, false);
     	frame.resizeButton = frame.actions.makeToolbarButton(frame.actions.resize, false, false);

      AbstractAction[] addShapeActions = {};
      boolean[] vertical = {};
      // The add-shape popup is built with no sub-actions.
      frame.addShapeButton = frame.actions.makeToolbarPopup(frame.actions.addShape, addShapeActions, vertical, false, true, false, false);

      AbstractAction[] arrowActions = {frame.actions.scaleArrowTool,
                                       frame.actions.rotateArrowTool,
                                       frame.actions.skewArrowTool};
      boolean[] isSysIcon = new boolean[arrowActions.length];
      frame.arrowToolButton = frame.actions.makeToolbarPopup(frame.actions.arrowTool, arrowActions, isSysIcon, false, true, true, false);
      // Opening the arrow tool popup halts playback, as the view menu items do.
      frame.arrowToolButton.getPopupMenu().addPopupMenuListener(new PopupMenuListener()
      {
        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
          frame.stopPlayback();
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
        {
        }

        public void popupMenuCanceled(PopupMenuEvent e)
        {
        }
      });

      frame.pencilToolButton = frame.actions.makeToolbarButton(frame.actions.pencilTool, false, true);
      frame.penToolButton = frame.actions.makeToolbarButton(frame.actions.penTool, false, true);

      frame.addAudioButton = frame.actions.makeToolbarButton(frame.actions.addAudioRecord, false, false);

      AbstractAction[] addFrameActions = {frame.actions.addFrameBlank,
                                          frame.actions.addFrameFile,
                                          frame.actions.addFrameFolder};
      boolean[] isEnabled = {true, true, true};
      frame.addFrameToolbarButton = frame.actions.makeToolbarPopup(frame.actions.addFrame, addFrameActions, isEnabled, false, false, true, false);
      // Indexes 0 to 2 rely on the popup holding exactly the three add-frame actions in the order
      // given above.
      MenuElement[] menuItems = frame.addFrameToolbarButton.getPopupMenu().getSubElements();
      JMenuItem menuItem = (JMenuItem)menuItems[0];
      // Icons load relative to the FRWindow class, from its resources folder.
      menuItem.setIcon(new ImageIcon(FRWindow.class.getResource("resources/toolbarMenuFrameBlank.png")));
      menuItem =(JMenuItem)menuItems[1];
      menuItem.setIcon(new ImageIcon(FRWindow.class.getResource("resources/toolbarMenuFrameFile.png")));
      menuItem =(JMenuItem)menuItems[2];
      menuItem.setIcon(new ImageIcon(FRWindow.class.getResource("resources/toolbarMenuFrameFolder.png")));

      // The order of the add calls sets the toolbar layout, and the separators split it into
      // groups of file, edit, arrange, frame and audio, drawing tools, and resize.
      add(frame.actions.makeToolbarButton(frame.actions.openAnimation, false, false));
      add(frame.actions.makeToolbarButton(frame.actions.saveAnimation, false, false));
      add(frame.actions.makeToolbarButton(frame.actions.makeAnimation, false, false));
      addSeparator();
      add(frame.copyButton);
      add(frame.pasteButton);
      add(frame.undoButton);
      addSeparator();
      add(frame.duplicateButton);
      add(frame.groupButton);
      add(frame.ungroupButton);
      addSeparator();
      add(frame.addFrameToolbarButton);
      add(frame.addAudioButton);
      addSeparator();

      add(frame.arrowToolButton);
      add(frame.addTextButton);
      add(frame.addShapeButton);
      add(frame.pencilToolButton);
      add(frame.penToolButton);

      addSeparator();
      add(frame.resizeButton);
    }

	}

}
