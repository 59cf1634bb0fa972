/*
 * Adds a crop side panel and two object-menu check boxes on top of CropImageEditor. The panel
 * shows only while cropping is active, and its commit button ends cropping by calling
 * setCropping(false); getPanel and updatePanel re-apply that visibility from isCropping each time
 * they run. The menu items are built lazily on the first updateObjectMenu call. After that,
 * updateMenuItems copies hasCropping and isCropping into their check marks. The constructor's
 * listeners call it after any SetClipAction from the document manager and after each "mode" change
 * on the canvas panel, so the marks follow changes made elsewhere.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.editor.CropImageEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.util.Strings;
import com.t4l.visual.action.SetClipAction;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPanel;

public class FRCropImageEditor extends CropImageEditor {

    /**
     * Window this editor belongs to; it supplies capture mode, the document manager and the canvas
     * panel.
     */
    FRWindow frw;
    /** Creates a new instance of FRCropImageEditor */
    public FRCropImageEditor(FRWindow w) {
        super(w);
        this.frw=w;
        // add an ActionListener with the DocumentManager
        frw.getDocumentManager().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Object o = e.getSource();
                if (o instanceof SetClipAction)
                    updateMenuItems();
            }
        });

        frw.getVisualCanvasPanel().addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                if (propertyChangeEvent.getPropertyName().equals("mode"))
                    updateMenuItems();
            }
        });
    }

    static class SimplePanel extends JPanel {

        LocalizedButton commitButton;
        LocalizedTextArea textArea;


        public SimplePanel(final FRCropImageEditor owner) {
            super(new GridBagLayout());
            this.owner = owner;
            textArea = new LocalizedTextArea("MASK_IMAGE_NSTRUCTIONS");
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setOpaque(false);
            textArea.setFont(new Font("SansSerif",Font.PLAIN,12));


            commitButton = new LocalizedButton("MASK_COMMIT_BUTTON");
            commitButton.setToolTipText(Strings.DEFAULT, "MASK_COMMIT_BUTTON_TIP");
            commitButton.setFont(preferedFont);

            if (OSTricks.usingMac)
            {
                // use a PadButtonUI instead
                commitButton.setUI(new PadButtonUI());
                commitButton.setBorder(null);
            }


            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridx = 0;
            gbc.gridy= 0;
            gbc.weightx=1;
            gbc.weighty=0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = normalInsets;
            add(textArea,gbc);
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.CENTER;
            // The button keeps its preferred size and is centred, unlike the text area above it,
            // which fills the row width.
            gbc.fill=GridBagConstraints.NONE;
            gbc.insets = new Insets(8,3,5,3);
            add(commitButton,gbc);
            gbc.fill=GridBagConstraints.BOTH;
            gbc.gridy=2;
            gbc.gridx=0;
            gbc.weightx=1;
            // Only this last row takes vertical weight, so the empty padding panel absorbs spare
            // height and keeps the text and button at the top.
            gbc.weighty=1;            
            paddingPanel = new JPanel();
            add(paddingPanel, gbc);
            commitButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Ends cropping; the panel hides the next time getPanel or updatePanel
                    // re-applies visibility.
                    owner.setCropping(false);
                }
            });
            
            // set default font if necessary
            Editor.setFont(this,preferedFont,null);

        }
        
        /**
         * Nothing to refresh here: the text and button are static, and visibility is set by the
         * owner's updatePanel.
         */
        public void updatePanel()
        {
        }
        private JPanel paddingPanel;
        
        public void setVisible(boolean b) {
            // The argument is ignored: the panel is visible exactly when the owner is cropping, so
            // setVisible(true) outside cropping still leaves it hidden.
            super.setVisible(owner.isCropping());
        }
        final FRCropImageEditor owner;
    }
    /**
     * Never shown in capture mode; otherwise the inherited rule decides.
     */
    public boolean shouldShow() {
        if (frw.isCaptureMode())
            return false;
        return super.shouldShow();
    }

    public JPanel getPanel()
    {
        simplePanel.setVisible(isCropping());
        return simplePanel;
    }
    public void updatePanel()
    {
        simplePanel.setVisible(isCropping());
        simplePanel.updatePanel();
    }
    /**
     * Built during field initialisation, before the constructor body assigns frw; the panel's
     * constructor reads no window field.
     */
    SimplePanel simplePanel = new SimplePanel(this);
    
    JCheckBoxMenuItem croppingItem;
    JCheckBoxMenuItem croppingModeItem;
    
    /** update the menu for a given object
    */
    public void updateObjectMenu(JMenu objectMenu)
    {
        // A separator is added only when the menu already has items, so the menu never starts with
        // one.
        if (objectMenu.getItemCount()>0)
            objectMenu.addSeparator();

        // The items are created once and reused, and later calls add the same instances to the
        // menu again.
        if (croppingItem==null)
        {         
            croppingModeItem = new JCheckBoxMenuItem(Strings.Get("CROPPING_MODE_MENU_ITEM"));
            croppingItem = new JCheckBoxMenuItem(Strings.Get("CROPPING_MENU_ITEM"));
            croppingItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // When the listener runs the check box has already toggled, so a selected box
                    // means a default crop is set, and an unchecked box clears the crop with null
                    // arguments.
                    if (croppingItem.isSelected())
                        setDefaultCropping();
                    else
                        setCropping(null,null);
                }
            });
            
            croppingModeItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // The mode item turns interactive cropping on or off to match its new check
                    // state.
                    setCropping(croppingModeItem.isSelected());
                }
            });
        }
        // Check marks are synced before the items are placed in the menu.
        updateMenuItems();
        objectMenu.add(croppingItem);  
        objectMenu.add(croppingModeItem);  
               
    }
    private void updateMenuItems()
    {
        // Before the first updateObjectMenu call the items do not exist, so refreshes driven by
        // the listeners do nothing.
        if (croppingItem!=null)
        {
            croppingItem.setSelected(hasCropping());
            croppingModeItem.setSelected(isCropping());
        }
    }
}
