/*
 * Combines up to three sub-editors, for size, rotation and flipping, into one panel laid out as a
 * grid: column 0 holds a label for each present editor, and the following columns hold that
 * editor's buttons and angle panels taken from its own panel. On Mac the buttons are copied as
 * icon buttons that forward clicks, mouse events and key events to the originals. Elsewhere the
 * original buttons are moved into a non-floatable toolbar. Each editor's label and controls are
 * recorded in a vector of their own, which updateBorders and shouldShow walk to set borders and to
 * toggle visibility one editor at a time.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.awt.ShadowIcon;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.FlippableEditor;
import com.t4l.editor.RotatableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.plaf.BlankButtonUI;
import com.t4l.swing.AnglePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.NotNullPredicate;

public class BasicFlipRotateGrowEditor
    extends CompoundObjectEditor
{
    Editor growEditor;
    FlippableEditor flipEditor;
    RotatableEditor rotateEditor;

    /**
     * Components of each sub-editor's row: its label first, then the buttons and angle panels
     * added by addButtons. Toolbars and filler panels are not recorded, so shouldShow never hides
     * them.
     */
    Vector growComponents = new Vector();
    Vector flipComponents = new Vector();
    Vector rotateComponents = new Vector();

    /**
     * True when the matching editor was passed in; createPanel uses these flags to decide which
     * rows to build.
     */
    boolean flip = true;
    boolean rotate = true;
    boolean grow = true;

    /**
     * Any of the three editors may be null, and that row is then left out. Only the non-null
     * editors are passed to the superclass, in flip, rotate, grow order.
     */
    public BasicFlipRotateGrowEditor(FlippableEditor flip,
        RotatableEditor rotate,
        Editor grow)
    {
        super(getNonNullEditors(new Editor[]
            {flip, rotate, grow}));
        this.flip = flip != null;
        this.rotate = rotate != null;
        this.grow = grow != null;

        this.flipEditor = flip;
        this.rotateEditor = rotate;
        this.growEditor = grow;
    }

    /**
     * This is a static helper because nothing can run before super(). Arrays.asList returns a
     * fixed-size list, so it is copied into a LinkedList before CollectionUtils.filter removes the
     * nulls in place; for {null, r, g} the result is {r, g}.
     */
    private static Editor[] getNonNullEditors(Editor[] editors)
    {
        List list = new LinkedList(Arrays.asList(editors));
        CollectionUtils.filter(list, NotNullPredicate.INSTANCE);
        return (Editor[]) list.toArray(new Editor[0]); 
    }

    // Places copies of the found buttons in the shared grid; their events
    // are forwarded to the original buttons.
    private void addButtons(JPanel target,
        JComponent c,
        GridBagConstraints constraints,
        Vector componentList)
    {
        if (constraints == null)
        { return; }

        Vector selected = null;
        // Every child must be a JComponent, as the cast requires. Other children are searched
        // recursively at once, while buttons and angle panels at this level are only collected, so
        // controls nested in an earlier child land to the left of this level's own. Example:
        // children [toolbar(A, B), C] with gridx 1 place A at 1, B at 2 and C at 3, leaving gridx
        // at 4.
        for (int i = 0; i < c.getComponentCount(); ++i)
        {
            JComponent current = (JComponent) c.getComponent(i);
            if ( (current instanceof JButton)
                || (current instanceof AnglePanel))
            {
                if (selected == null)
                {
                    selected = new Vector();
                }
                selected.add(current);
            }
            else
            {
                addButtons(target, current, constraints, componentList);
            }
        }

        if (selected != null)
        {
            for (int i = 0; i < selected.size(); ++i)
            {
                if (selected.get(i) instanceof JButton)
                {
                    JButton orig = (JButton) selected.get(i);
                    // The copy reuses the original's icon, and its rollover and pressed states use
                    // ShadowIcon wrappers of that same icon with different values.
                    LocalizedButton button =
                        new LocalizedButton(orig.getIcon());
						  button.setOpaque(false);
						  button.setFocusPainted(true);
                    button.setRolloverIcon(new ShadowIcon(button.getIcon(),
                        0.3f));
                    button.setPressedIcon(new ShadowIcon(button.getIcon(),
                        0.6f));
                    button.setUI(new BlankButtonUI());
                    // The copy has no behaviour of its own: its clicks become doClick on the
                    // original, and its mouse and key events are sent on to the original's
                    // listeners.
                    button.addActionListener(new DelegateActionListener(orig));
                    button.addMouseListener(new DelegateMouseListener(orig));
                    button.addKeyListener(new DelegateKeyListener(orig));

                    target.add(button, constraints);
                    componentList.add(button);
                    // This zero border does not last, because updateBorders, called at the end of
                    // createPanel, gives every component in componentList the normalInsets border.
                    button.setBorder(new EmptyBorder(0,0,0,0));

                    // Tooltips are copied only from LocalizedButton originals, keeping the
                    // localized text object; a plain JButton's tooltip is not carried over.
                    if (orig instanceof LocalizedButton)
                    {
                        LocalizedString tip = ( (LocalizedButton) orig)
                            .getToolTipLocalizedText();
                        button.setToolTipText(tip);
                    }
                }
                else if (selected.get(i) instanceof AnglePanel)
                {
                    // Angle panels are moved rather than copied: adding one here removes it from
                    // the sub-editor's panel, since an AWT component has only one parent.
                    target.add((AnglePanel) selected.get(i), constraints);
                    componentList.add(selected.get(i));
                }

                // gridx advances after each control, and the change stays in the caller's shared
                // constraints, which is how createPanel places its filler after the last control.
                ++constraints.gridx;
            }

            return;
        }
    }

    /**
     * Turns an action on the copy into a programmatic click on the original, so the original's own
     * action listeners run as though it had been pressed.
     */
    class DelegateActionListener
        implements ActionListener
    {
        JButton button;

        public DelegateActionListener(JButton b)
        {
            button = b;
        }

        public void actionPerformed(ActionEvent e)
        {
            button.doClick();
        }
    }

    class DelegateMouseListener
        implements MouseListener
    {
        JButton button;
        MouseListener[] listeners;

        /**
         * The original's mouse listeners are captured once here, so listeners added to it later
         * are not reached through the copy.
         */
        public DelegateMouseListener(JButton b)
        {
            button = b;
            listeners = b.getMouseListeners();
        }

        public void mouseClicked(MouseEvent e)
        {
            if (listeners == null)
            { return; }
            for (int i = 0; i < listeners.length; ++i)
            {
                // Each event is rebuilt with the original button as its source and the other
                // fields unchanged; the coordinates stay relative to the copy.
                listeners[i].mouseClicked(new MouseEvent(button, e.getID(),
                    e.getWhen(), e.getModifiers(), e.getX(), e.getY(),
                    e.getClickCount(), e.isPopupTrigger(), e.getButton()));
            }
        }

        public void mouseEntered(MouseEvent e)
        {
            if (listeners == null)
            { return; }
            for (int i = 0; i < listeners.length; ++i)
            {
                listeners[i].mouseEntered(new MouseEvent(button, e.getID(),
                    e.getWhen(), e.getModifiers(), e.getX(), e.getY(),
                    e.getClickCount(), e.isPopupTrigger(), e.getButton()));
            }
        }

        public void mouseExited(MouseEvent e)
        {
            if (listeners == null)
            { return; }
            for (int i = 0; i < listeners.length; ++i)
            {
                listeners[i].mouseExited(new MouseEvent(button, e.getID(),
                    e.getWhen(), e.getModifiers(), e.getX(), e.getY(),
                    e.getClickCount(), e.isPopupTrigger(), e.getButton()));
            }
        }

        public void mousePressed(MouseEvent e)
        {
            if (listeners == null)
            { return; }
            for (int i = 0; i < listeners.length; ++i)
            {
                listeners[i].mousePressed(new MouseEvent(button, e.getID(),
                    e.getWhen(), e.getModifiers(), e.getX(), e.getY(),
                    e.getClickCount(), e.isPopupTrigger(), e.getButton()));
            }
        }

        public void mouseReleased(MouseEvent e)
        {
            if (listeners == null)
            { return; }
            for (int i = 0; i < listeners.length; ++i)
            {
                listeners[i].mouseReleased(new MouseEvent(button, e.getID(),
                    e.getWhen(), e.getModifiers(), e.getX(), e.getY(),
                    e.getClickCount(), e.isPopupTrigger(), e.getButton()));
            }
        }
    }

    class DelegateKeyListener
        implements KeyListener
    {
        JButton button;
        KeyListener[] listeners;

        public DelegateKeyListener(JButton b)
        {
            button = b;
            // The original's key listeners are captured once, as in the mouse delegate.
            listeners = b.getKeyListeners();
        }

        public void keyPressed(KeyEvent e)
        {
            if (listeners == null)
            { return; }
            // Unlike the mouse path, the received event is reused and its source is switched to
            // the original, so any listener on the copy that runs after this one also sees the
            // original as the source.
            e.setSource(button);
            for (int i = 0; i < listeners.length; ++i)
            {
                listeners[i].keyPressed(e);
            }
        }

        public void keyReleased(KeyEvent e)
        {
            if (listeners == null)
            { return; }
            e.setSource(button);
            for (int i = 0; i < listeners.length; ++i)
            {
                listeners[i].keyReleased(e);
            }
        }

        public void keyTyped(KeyEvent e)
        {
            if (listeners == null)
            { return; }
            e.setSource(button);
            for (int i = 0; i < listeners.length; ++i)
            {
                listeners[i].keyTyped(e);
            }
        }
    }

    /**
     * On other platforms the found buttons and angle panels themselves are moved into the toolbar,
     * so they leave the sub-editor's panel but keep their own listeners and look. The search order
     * matches the grid variant, with nested containers first.
     */
    private void addButtons(JToolBar t, JComponent c, Vector componentList)
    {
        if (c == null)
        { return; }

        Vector selected = null;
        for (int i = 0; i < c.getComponentCount(); ++i)
        {
            JComponent current = (JComponent) c.getComponent(i);
            if ( (current instanceof JButton)
                || (current instanceof AnglePanel))
            {
                if (selected == null)
                {
                    selected = new Vector();
                }
                selected.add(current);
            }
            else
            {
                addButtons(t, current, componentList);
            }
        }

        if (selected != null)
        {
            for (int i = 0; i < selected.size(); ++i)
            {
                if (selected.get(i) instanceof JButton)
                {
                    JButton button = (JButton) selected.get(i);
                    t.add(button);
                    componentList.add(button);
                }
                else if (selected.get(i) instanceof AnglePanel)
                {
                    AnglePanel button = (AnglePanel) selected.get(i);
                    t.add(button);
                    componentList.add(button);
                }
            }

            return;
        }
    }

    /**
     * Rows are built in the fixed order size, rotate, flip, and absent editors are skipped. The
     * label pass and the control pass advance gridy under the same conditions, so each label lines
     * up with its editor's controls. Example: with rotate absent, the size label and controls
     * share row 0 and flip uses row 1.
     */
    protected JPanel createPanel(Editor[] objects)
    {
        JPanel panel = new JPanel(
            new GridBagLayout());

        LocalizedLabel sizeLabel = new LocalizedLabel(
            Strings.getDefaultStrings(), "PxFlipRotateEditor.Size");
        sizeLabel.setFont(preferedFont);
        LocalizedLabel rotateLabel = new LocalizedLabel(
            Strings.getDefaultStrings(), "PxFlipRotateEditor.Rotate");
        rotateLabel.setFont(preferedFont);

        LocalizedLabel flipLabel = new LocalizedLabel(
            Strings.getDefaultStrings(), "PxFlipRotateEditor.Flip");
        flipLabel.setFont(preferedFont);

        growComponents.add(sizeLabel);
        rotateComponents.add(rotateLabel);
        flipComponents.add(flipLabel);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 0, 0, 0);

        if (grow)
        {
            panel.add(sizeLabel, constraints);
            ++constraints.gridy;
        }
        if (rotate)
        {
            panel.add(rotateLabel, constraints);
            ++constraints.gridy;
        }
        if (flip)
        {
            panel.add(flipLabel, constraints);
        }

        constraints.gridx = 1;
        // gridy goes back to 0 so that the control rows start level with the first label.
        constraints.gridy = 0;

        if (grow)
        {

            // On Mac each copied button gets its own cell from column 1 onward, and a filler panel
            // with weightx 1 after the last one takes the spare width.
            if (OSTricks.usingMac)
            {
                constraints.weightx = 0;
                JPanel p = growEditor.getPanel();
                addButtons(panel, p, constraints, growComponents);

                constraints.weightx = 1;
                JPanel dummy = new JPanel();
                dummy.setOpaque(false);
                panel.add(dummy, constraints);
            }
            else
            {
                // Elsewhere the whole toolbar is placed at column 1 of the row.
                JToolBar toolbar = new JToolBar();
                toolbar.setFloatable(false);

                JPanel p = growEditor.getPanel();
                addButtons(toolbar, p, growComponents);
                panel.add(toolbar, constraints);

                constraints.weightx = 1;
                JPanel dummy = new JPanel();
                dummy.setOpaque(false);
                panel.add(dummy, constraints);
            }
            ++constraints.gridy;
        }

        // gridx must return to 1 for each row, because the Mac path leaves it past the previous
        // row's last control.
        constraints.gridx = 1;
        if (rotate)
        {
            if (OSTricks.usingMac)
            {
                constraints.weightx = 0;
                JPanel p = rotateEditor.getPanel();
                addButtons(panel, p, constraints, rotateComponents);

                constraints.weightx = 1;
                JPanel dummy = new JPanel();
                dummy.setOpaque(false);
                panel.add(dummy, constraints);
            }
            else
            {
                JToolBar toolbar = new JToolBar();
                toolbar.setFloatable(false);

                JPanel p = rotateEditor.getPanel();
                addButtons(toolbar, p, rotateComponents);
                panel.add(toolbar, constraints);

                constraints.weightx = 1;
                JPanel dummy = new JPanel();
                dummy.setOpaque(false);
                panel.add(dummy, constraints);
            }
            ++constraints.gridy;
        }

        constraints.gridx = 1;
        if (flip)
        {
            if (OSTricks.usingMac)
            {
                constraints.weightx = 0;
                JPanel p = flipEditor.getPanel();
                addButtons(panel, p, constraints, flipComponents);

                constraints.weightx = 1;
                JPanel dummy = new JPanel();
                dummy.setOpaque(false);
                panel.add(dummy, constraints);
            }
            else
            {
                JToolBar toolbar = new JToolBar();
                toolbar.setFloatable(false);

                JPanel p = flipEditor.getPanel();
                addButtons(toolbar, p, flipComponents);
                panel.add(toolbar, constraints);
            }
        }

        // This has to come after every addButtons call, since it reaches only the components
        // already recorded in the vectors.
        updateBorders();

        return panel;
    }

    /**
     * Gives each tracked component an empty border the size of normalInsets, so labels and
     * controls share the same spacing; the vector of a null editor is skipped.
     */
    private void updateBorders()
    {
        Border simpleBorder = BorderFactory.createEmptyBorder(
            normalInsets.top,
            normalInsets.left,
            normalInsets.bottom,
            normalInsets.right);

        if (growEditor != null)
        {
            for (int i = 0; i < growComponents.size(); ++i)
            {
                ((JComponent) growComponents.get(i)).setBorder(simpleBorder);
            }
        }

        if (rotateEditor != null)
        {
            for (int i = 0; i < rotateComponents.size(); ++i)
            {
                ((JComponent) rotateComponents.get(i)).setBorder(simpleBorder);
            }
        }

        if (flipEditor != null)
        {
            for (int i = 0; i < flipComponents.size(); ++i)
            {
                ((JComponent) flipComponents.get(i)).setBorder(simpleBorder);
            }
        }
    }

    /**
     * Besides returning the superclass answer, this shows or hides each row's tracked components
     * according to that sub-editor's own shouldShow. The result comes only from super.shouldShow,
     * so a hidden row does not change it.
     */
    public boolean shouldShow()
    {
        boolean ret = super.shouldShow();
        if (growEditor != null)
        {
            boolean o = growEditor.shouldShow();
            for (int i = 0; i < growComponents.size(); ++i)
            {
                ((JComponent) growComponents.get(i)).setVisible(o);
            }
        }

        if (rotateEditor != null)
        {
            boolean o = rotateEditor.shouldShow();
            for (int i = 0; i < rotateComponents.size(); ++i)
            {
                ((JComponent) rotateComponents.get(i)).setVisible(o);
            }
            // The rotate row is refreshed through updatePanel only while it is visible.
            if (o)
            { rotateEditor.updatePanel(); }
        }

        if (flipEditor != null)
        {
            boolean o = flipEditor.shouldShow();
            for (int i = 0; i < flipComponents.size(); ++i)
            {
                ((JComponent) flipComponents.get(i)).setVisible(o);
            }
        }

        return ret;
    }
}
