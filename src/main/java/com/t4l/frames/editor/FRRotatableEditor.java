/*
 * Rotation editor for an FRWindow with three entry points: object-menu items, a separate pair of
 * contextual-menu items, and a side panel holding turn buttons and an angle dial. Every menu item
 * feeds one shared listener, which picks the action by source identity. The dial's action goes
 * through getDocumentManager into setRotationAngleForModel and on to rotate. updatePanel writes
 * the current rotation back into the dial while the panel's adjusting counter is raised, so any
 * action that write fires is not sent on as a new rotation.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.editor.RotatableEditor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.AnglePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/** a Rotatable editors that allows rotation of items independently of their parents
 */
public class FRRotatableEditor extends RotatableEditor
{

    public boolean isRotatingSeparately()
    {
       return true; // allow independent rotation
    }    
    LocalizedMenuItem clockwiseItem = new LocalizedMenuItem("ROTATE_CW_MENU");
    LocalizedMenuItem counterClockwiseItem = new LocalizedMenuItem("ROTATE_CCW_MENU");
    LocalizedMenuItem rotateItem = new LocalizedMenuItem("ROTATE_MENU");
    
    /**
     * Separate instances are used for the popup because a Swing component can sit in only one
     * parent, and the menu bar keeps its own pair.
     */
    LocalizedMenuItem clockwiseItemOnContextMenu = new LocalizedMenuItem("ROTATE_CW_MENU");
    LocalizedMenuItem counterClockwiseItemOnContextMenu = new LocalizedMenuItem("ROTATE_CCW_MENU");
    ActionListener menuListener = new ActionListener()
    {
        public void actionPerformed(java.awt.event.ActionEvent actionEvent)
        {
            Object src = actionEvent.getSource();
            // Dispatch is by identity: each item is its own source, and the bar and popup twins
            // map to the same action.
            if (src == clockwiseItem || src == clockwiseItemOnContextMenu)
                rotateClockwise();
            else if (src == counterClockwiseItem || src == counterClockwiseItemOnContextMenu)
                rotateCounterClockwise();
            else if (src == rotateItem)
                rotate(Strings.Get("ROTATE_DIALOG_TITLE"));
        }            
    }; 
    public FRRotatableEditor(FRWindow frame)
    {
        super(frame);
        // The menu items and menuListener are field initialisers, so they already exist when the
        // constructor body attaches the listener.
        this.frame = frame;
        clockwiseItem.addActionListener(menuListener);
        counterClockwiseItem.addActionListener(menuListener);
        rotateItem.addActionListener(menuListener);
        clockwiseItemOnContextMenu.addActionListener(menuListener);
        counterClockwiseItemOnContextMenu.addActionListener(menuListener);
    }
    
    /** a simple Panel
     */
    static class SimplePanel extends JPanel {
        
        LocalizedButton clockwise;
        LocalizedButton counterClockwise;
        LocalizedLabel label;
        public SimplePanel(final FRRotatableEditor owner)
        {
            super(new GridBagLayout());
            this.owner = owner;
            // Counts nested programmatic dial updates; while it is above zero, dial actions are
            // not applied to the document.
            adjusting=0;
            anglePanel = new AnglePanel();

            Class c;
            eventKey = null;
            actionListener=new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The two buttons turn the selection by 90 degrees; the dial sets its angle.
                    if (e.getSource() == clockwise) {
                        owner.rotateClockwise();
                    } else if (e.getSource() == counterClockwise) {
                        owner.rotateCounterClockwise();
                    } else if (adjusting <= 0) {
                        // The dial angle is read in radians and turned into degrees. A reading of
                        // exactly -1 becomes 359 and exactly 360 becomes 0, so a full-turn reading
                        // of 360 is stored as 0, while 45 passes unchanged.
                        float value =(float)Math.toDegrees(anglePanel.getAngle());
                        if (value==-1)
                            value=359;
                        else if (value ==360)
                            value=0;
                        owner.getDocumentManager().setRotationAngleForModel(value,owner.getSelectionModel(), eventKey);
                        // The dial is set back to the stored value so it shows the wrapped angle,
                        // for example 0 instead of 360.
                        anglePanel.setAngle((float)Math.toRadians(value));
                    }
                }
            };            
            label= new LocalizedLabel("ROTATE_LABEL");
            // The class object is cached in a static field and used only as an anchor: getResource
            // resolves the relative name against its package, so the icons come from that
            // package's resources folder. A missing class is rethrown as NoClassDefFoundError.
            c = basicRotatableEditorClass;
            if (c == null) {
                try {
                    c = Class.forName("com.t4l.editor.gui.BasicRotatableEditor");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                basicRotatableEditorClass = c;
            }
            ImageIcon rotate_cw = ImageUtilities.getIcon(c.getResource("resources/rotate_cw.png"));
            // Same lookup again; the static cache is filled by now, so the stored class is reused.
            c = basicRotatableEditorClass;
            if (c == null) {
                try {
                    c = Class.forName("com.t4l.editor.gui.BasicRotatableEditor");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                basicRotatableEditorClass = c;
            }
            ImageIcon rotate_ccw = ImageUtilities.getIcon(c.getResource("resources/rotate_ccw.png"));
            clockwise = new LocalizedButton(rotate_cw);
            counterClockwise= new LocalizedButton(rotate_ccw);
            clockwise.setOpaque(false);
            counterClockwise.setOpaque(false);
            JToolBar weeToolbar= new JToolBar();
            weeToolbar.setFloatable(false);
            // Counter-clockwise is added first, so it sits to the left of clockwise in the
            // toolbar.
            weeToolbar.add(counterClockwise);
            weeToolbar.add(clockwise);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy= 0;
            gbc.insets = normalInsets;
            gbc.weightx=0;
            gbc.weighty=1;
            gbc.anchor=gbc.WEST;
            add(label,gbc);
            gbc.gridx++;
            add(weeToolbar,gbc);
            gbc.gridx++;
            add(anglePanel,gbc);
            gbc.gridx++;
            // Only the trailing empty panel takes horizontal weight, so the label, buttons and
            // dial stay packed at the left.
            gbc.weightx=1;
            add(new JPanel(),gbc);
            // The dial copies the button's preferred size so it matches the toolbar buttons.
            anglePanel.setPreferredSize(counterClockwise.getPreferredSize());
            anglePanel.addActionListener(actionListener);
            clockwise.addActionListener(actionListener);
            counterClockwise.addActionListener(actionListener);
            clockwise.setBorderPainted(false);
            counterClockwise.setBorderPainted(false);
            anglePanel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Any click count above one triggers the reset, so a triple click resets as
                    // well.
                    if (e.getClickCount()>1)
                        // reset value to zero
                        owner.setRotation(0);
                }
            });
            anglePanel.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    int keyCode =e.getKeyCode();
                    switch (keyCode) {
                        case KeyEvent.VK_0:
                            owner.setRotation(0);
                            break;
                        // Other keys return before consume, so they still reach other listeners.
                        default:
                            return;
                    }
                    e.consume();
                }
            });
            Editor.setFont(this,preferedFont,null);
            
            clockwise.setToolTipText(new LocalizedString.Basic("ROTATE_CLOCKWISE_TIP"));
            counterClockwise.setToolTipText(new LocalizedString.Basic("ROTATE_COUNTERCLOCKWISE_TIP"));
            anglePanel.setToolTipText(new LocalizedString.Basic("ROTATE_ANGLEPANEL_TIP"));
        }
        
        public void updatePanel() {
            // The counter is raised around the write so the action listener skips applying the
            // angle; counting instead of a flag keeps nested calls balanced.
            adjusting++;
            anglePanel.setAngle((float)Math.toRadians(owner.getRotation()));
            adjusting--;
        }
        
        int adjusting;
        AnglePanel anglePanel;
        ActionListener actionListener;
        Object eventKey;
        final FRRotatableEditor owner;
    }
    /**
     * Shared by all panels and filled on first need by the panel constructor.
     */
    static Class basicRotatableEditorClass;
    public JPanel getPanel()
    {
        return simplePanel;
    }    
    public void updatePanel()
    {
        simplePanel.updatePanel();
    }
    /**
     * Created during field initialisation, after the menu fields and before the constructor body
     * sets frame; the panel constructor reads no window field.
     */
    SimplePanel simplePanel = new SimplePanel(this);
    FRWindow frame;

    /**
     * The panel's dial hands its angle to the object returned here, which is this editor.
     */
    FRRotatableEditor getDocumentManager()
    {
        return this;
    }

    /**
     * Turns the selection to the absolute angle (degrees); the dial's changes with the same
     * event key keep their rotation centres.
     */
    void setRotationAngleForModel(float degrees, com.t4l.doc.SelectionModel model, Object eventKey)
    {
        rotate(degrees, true, eventKey);
    }

    /** Turns the selection to the absolute angle (degrees), for instance back to 0. */
    public void setRotation(float degrees)
    {
        // Uses a null event key, unlike the dial path, which passes the panel's eventKey.
        rotate(degrees, true, null);
    }

    /**
     * Hidden in capture mode, when the window has no canvas panel, or when the panel is in any
     * mode other than NO_MODE; only then is the inherited rule asked.
     */
    public boolean shouldShow() {
        
        if (frame.isCaptureMode())
            return false;
        if (frame.getVisualCanvasPanel() != null && 
            frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.NO_MODE)
        {
            return super.shouldShow();
        }else
            return false;
    }

    public void updateEditorLocale(Locale loc)
    {
        super.updateEditorLocale(loc);
        // The menu items live outside the panel, so each one gets the new locale here after the
        // inherited update.
        clockwiseItem.updateLocale(loc);
        counterClockwiseItem.updateLocale(loc);
        rotateItem.updateLocale(loc);
        clockwiseItemOnContextMenu.updateLocale(loc);
        counterClockwiseItemOnContextMenu.updateLocale(loc);
    }

    public void updateObjectMenu(JMenu objectMenu)
    {
        if (objectMenu.getItemCount() > 0)
            objectMenu.addSeparator();
        objectMenu.add(clockwiseItem);
        objectMenu.add(counterClockwiseItem);
        objectMenu.add(rotateItem);
        // Menu-bar items are always enabled, whatever the lock state; only the popup pair checks
        // locks.
        clockwiseItem.setEnabled(true);
        counterClockwiseItem.setEnabled(true);
        rotateItem.setEnabled(true);
    }


    @Override
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D location) {
        // Only visual members get rotation entries, and none are added while a text box is being
        // edited.
        if (clickedObject instanceof VisualMember && !frame.isTextBoxInEditingMode())
        { 
            if (menu.getComponentCount() > 0)
                menu.addSeparator();

            menu.add(clockwiseItemOnContextMenu);
            menu.add(counterClockwiseItemOnContextMenu);
            // Locked objects still show the two items, but disabled.
            boolean isLocked = clickedObject.isLocked();
            clockwiseItemOnContextMenu.setEnabled(!isLocked);
            counterClockwiseItemOnContextMenu.setEnabled(!isLocked);
        }
    }
}
