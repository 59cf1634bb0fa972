/*
 * Supplies a flip tool for the selection: a small panel with a label and two icon buttons that
 * call the inherited horizontal and vertical flip methods, a filter that decides which document
 * nodes it handles, and a guard on the contextual menu. acceptsObject and updateContextualMenu
 * both look through a VisualScrollPane to its first child, so a wrapped member is judged by what
 * it wraps. The panel is built once, when the editor is created.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FlippableEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.i18n.Localizable;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class BasicFlipEditor
    extends FlippableEditor
{
    /**
     * Panel returned by getPanel; as an inner class it reads normalInsets and preferedFont through
     * the enclosing editor while it is constructed.
     */
    class SimplePanel
        extends JPanel
        implements Localizable
    {

        JButton horizontalButton;
        JButton verticalButton;
        JLabel flipLabel;
        /**
         * One listener serves both buttons and tells them apart by source identity, so a button
         * without its own branch here would do nothing when clicked.
         */
        ActionListener actionListener =
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if(e.getSource()  == horizontalButton)
                    { flipHorizontallySelection(); }
                    else if(e.getSource()  == verticalButton)
                    { flipVerticallySelection(); }
                }
            };

        /**
         * The locale argument is not read; each text is looked up again through Strings.Get, so
         * calling this again refreshes the label and both tooltips.
         */
        @Override
        public void updateLocale(Locale locale)
        {
            flipLabel.setText(Strings.Get("FLIP_LABEL"));
            horizontalButton.setToolTipText(Strings.Get("FLIP_HORIZONTAL_TIP"));
            verticalButton.setToolTipText(Strings.Get("FLIP_VERTICAL_TIP"));
        }

        public SimplePanel()
        {
            super(new GridBagLayout());


            flipLabel = new JLabel();
            ImageIcon flipHIcon =
                ImageUtilities.getIcon(BasicFlipEditor.class.getResource("resources/flip_horizontal.png"));
            ImageIcon flipVIcon =
                ImageUtilities.getIcon(BasicFlipEditor.class.getResource("resources/flip_vertical.png"));
            horizontalButton = new JButton(flipHIcon);
            verticalButton = new JButton(flipVIcon);

            horizontalButton.setOpaque(false);
            verticalButton.setOpaque(false);

            JToolBar weeToolbar = new JToolBar();
            weeToolbar.setFloatable(false);
            weeToolbar.add(horizontalButton);
            weeToolbar.add(verticalButton);

            // The label sits in column 0 with no horizontal weight and the toolbar in column 1
            // with weight 1, so spare width goes to the toolbar cell while WEST anchoring keeps
            // both at the left.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 0;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.NONE;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = normalInsets;

            add(flipLabel, constraints);

            constraints.gridx++;
            constraints.weightx = 1;
            add(weeToolbar, constraints);

            horizontalButton.addActionListener(actionListener);
            verticalButton.addActionListener(actionListener);

            horizontalButton.setBorderPainted(false);
            verticalButton.setBorderPainted(false);

            Editor.setFont(this, preferedFont, null);
            // The label is created empty, so this first call fills in its text and the tooltips
            // before the panel is shown.
            updateLocale(Locale.getDefault());
        }
    }
    ApplicationFrame frame;
    /**
     * Field initializers run after the superclass constructor has finished and before the
     * constructor body assigns frame.
     */
    SimplePanel simplePanel = new SimplePanel();

    public BasicFlipEditor(ApplicationFrame appFrame)
    {
        super(appFrame.getSelectionModel(), appFrame.getDocumentManager(), true);
        frame = appFrame;
    }

    /**
     * Only VisualMember nodes qualify. A scroll pane is replaced by its first child before the
     * checks, so a table inside a scroll pane is refused just like a bare table; any member that
     * is not a table, netcast node, animation member, text or text bubble is accepted.
     */
    public boolean acceptsObject(DocumentNode object)
    {
        if (!(object instanceof VisualMember))
        {
            return false;
        }
        else
        {
            if (object instanceof VisualScrollPane)
            {
                object = ((VisualScrollPane) object)
                    .getChildAt(0);
            }

            if (object instanceof VisualTable)
            {
                return false;
            }
            else if (object instanceof VisualNetcast
                || object instanceof VisualNetcastChannel
                || object instanceof VisualNetcastEpisode)
            {
                return false;
            }
            else if (object instanceof VisualAnimationMember)
            {
                return false;
            }
            else if (TextBubbleEditor
                .isTextOrTextBubble(object))
            {
                return false;
            }
       
        }

        return true;
    }

    public JPanel getPanel()
    { return simplePanel; }

    public boolean isIncludingContextualMenuSeparator()
    { return false; }

    /**
     * Leaves the menu as it is while a text box is being edited, or when any selected node, after
     * unwrapping a scroll pane to its first child, is a VisualTextBox; only otherwise does the
     * inherited method run.
     */
    public void updateContextualMenu(JPopupMenu menu, DocumentNode
        clickedObject, Point2D p)
    {
        if (frame.isTextBoxInEditingMode())
        {
            return;
        }

        Object[] obj = getSelectionModel().getSelection();
        for (int i = 0; i < obj.length; ++i)
        {
            if (obj[i] instanceof VisualScrollPane)
            {
                obj[i] = ((VisualScrollPane) obj[i]).getChildAt(0);
            }

            if (obj[i] instanceof VisualTextBox)
            {
                return;
            }
        }

        super.updateContextualMenu(menu, clickedObject, p);
    }
}
