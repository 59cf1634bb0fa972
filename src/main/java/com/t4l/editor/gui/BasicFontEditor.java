/*
 * Builds and drives a font panel for text and text-bubble nodes: a combo box chooses the font
 * family, and a slider, with optional grow and shrink buttons, sets the point size. The panel's
 * listeners send user edits to the inherited setFontSize and setFontFamily for the nodes from
 * getHasFonts(). Each edit is tagged with eventKey, which is non-null only while a mouse button or
 * key is held on the slider or combo box. updatePanel copies the selected nodes' fonts back into
 * the controls and sets the shared adjustingValues flag while it does so, so the listeners ignore
 * the change events this causes.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.HasFont;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FontEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.i18n.Localizable;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.swing.FontSafeComboBox;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BasicFontEditor extends FontEditor {

    SelectionModel selectionModel;
    DocumentManager docManager;

    /**
     * Warm-up job that sets each font listed in the combo box on a label and asks for the label's
     * preferred size, so font metrics are computed before they are needed, then prints the elapsed
     * time.
     */
    class InitFonts implements Job
    {
        public int getPriority() {
            return 0;
        }

        public void run()
        {
            // This text is what the label measures in each font.
            String text = "wake up!";
            final JLabel label = new JLabel(text);

            FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);

            long time = System.currentTimeMillis();
            // Reads simplePanel.comboBox, so the panel must exist before the job runs.
            for (int a = 0; a < simplePanel.comboBox.getItemCount(); a++) {
                try {
                    String string = (String) simplePanel.comboBox.getItemAt(a);
                    Font font = FontUtilities.findFont(string, false);
                    label.setFont(font);
                    // Called only for its side effect of laying out the label in this font; the
                    // result is discarded.
                    label.getPreferredSize();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            time = System.currentTimeMillis() - time;
            System.out.println("Initializing font metrics: " + time + " ms");
        }
    }

    Job initFontsJob = new InitFonts();


    /**
     * Builds the panel right away. On every selection change it clears lastSelected, so choosing
     * the same family name again still applies it to the newly selected nodes instead of being
     * dropped as a repeat by FontComboItemListener.
     */
    public BasicFontEditor(ApplicationFrame f)
    {
        super(f.getSelectionModel(), f.getDocumentManager());
        this.selectionModel = f.getSelectionModel();
        this.docManager = f.getDocumentManager();
        this.f = f;


        simplePanel = new SimplePanel(this);

        selectionModel.addChangeListener(new ChangeListener()
            {   
                public void stateChanged(ChangeEvent e)
                {   
                    simplePanel.lastSelected = null;
                }
            });

    }
    /**
     * Hook that SimplePanel uses to render the combo box entries.
     */
    protected ListCellRenderer getFontCellRenderer(JComboBox comboBox)
    {
        return new FontCellRenderer(comboBox);
    }

    /**
     * Shows the selected family name in its own typeface at 14 pt, keeping the combo box's current
     * style. The new font is used only when canDisplayUpTo returns -1, meaning it can draw every
     * character of its own name; otherwise the current font stays.
     */
    protected void setComboBoxFont(JComboBox comboBox)
    {
        // change font of combo box based on selection
        if (comboBox != null && comboBox.getSelectedItem() != null) {
            String s = comboBox.getSelectedItem().toString();
            Font ofont = comboBox.getFont();

            Font newFont = new Font(s, ofont.getStyle(), 14);
            if (newFont != null && newFont.canDisplayUpTo(s) == -1) {
                comboBox.setFont(newFont);
            }
        }
    }

    /**
     * Normalizes a font name with FontUtilities.strip so it can be compared with combo entries,
     * which updatePanel strips the same way.
     */
    protected String translateFontName(String s)
    {
        return FontUtilities.strip(s);
    }

    ApplicationFrame f;
    /**
     * Returns the editor of whichever document the manager has selected now, not one fixed at
     * construction.
     */
    public DocumentEditor getDocumentEditor()
    {
        return docManager.getSelectedDocumentEditor();
    }

    /**
     * Only plain text nodes or text bubbles are edited here.
     */
    public boolean acceptsObject(DocumentNode obj)
    {
        return TextBubbleEditor.isTextOrTextBubble(obj);
    }

    public boolean shouldShow()
    {
        return acceptsLeafNodesInSelection(false);
    }

    /**
     * True while code is writing values into the controls or a size button is being handled. The
     * slider change listener and the combo item listener return at once while it is set, so
     * updates made by the code itself are not sent back to the document.
     */
    boolean adjustingValues = false;

    /**
     * Each press creates a new key object and each release clears it. All changes made during one
     * drag of the slider share one key, and changes made outside a gesture carry null.
     */
    MouseListener eventKeyMouseListener = new MouseListener()
        {
            public void mouseClicked(MouseEvent e)
            {
            }

            public void mouseEntered(MouseEvent e)
            {
            }

            public void mouseExited(MouseEvent e)
            {
            }

            public void mousePressed(MouseEvent e)
            {
                eventKey = new Object();
            }

            public void mouseReleased(MouseEvent e)
            {
                eventKey = null;
            }
        };
    /**
     * Same press and release keying as the mouse listener, for keyboard changes to the slider or
     * combo box.
     */
    KeyListener eventKeyKeyListener = new KeyListener()
        {

            public void keyTyped(KeyEvent e)
            {
            }

            public void keyPressed(KeyEvent e)
            {
                eventKey = new Object();
            }

            public void keyReleased(KeyEvent e)
            {
                eventKey = null;
            }
        };
    Object eventKey = null;
    SimplePanel simplePanel;

    /**
     * The constructor already creates the panel, so the lazy branch only matters if simplePanel
     * has been set back to null.
     */
    public JPanel getPanel()
    {
        if (simplePanel == null) {
            simplePanel = new SimplePanel(this);
        }
        return simplePanel;
    }

    /**
     * Pixel edge of the square grow and shrink button images.
     */
    protected int getSmallButtonSize()
    {
        return 18;
    }

    protected int getBigButtonSize()
    {
        return 22;
    }

    /**
     * Slider range comes from getMinFontsize and getMaxFontsize, 8 to 150 here.
     */
    protected LabeledSlider getLabeledSlider()
    {
        return new LabeledSlider(getMinFontsize(), getMaxFontsize(), false);
    }

    /**
     * Holds the controls and their listeners. It reads and writes the editor's adjustingValues and
     * eventKey fields through its editor reference.
     */
    static class SimplePanel extends JPanel implements Localizable {

        FontSafeComboBox comboBox;
        LabeledSlider slider;
        ToolbarButton embiggenButton;
        ToolbarButton emsmallenButton;
        JLabel fontLabel;
        JLabel sizeLabel;

        ChangeListener changeListener;

        /**
         * Last family name sent to the document through the combo box. It is null at first and
         * after every selection change.
         */
        String lastSelected;
        ItemListener itemListener;

        ActionListener actionListener;

        final BasicFontEditor editor;


        /**
         * Reapplies every localized label, tooltip and slider suffix for the new locale.
         */
        public void updateLocale(Locale l)
        {
            comboBox.setToolTipText(Strings.Get("fontEditor.SelectFontTip"));
            slider.setToolTipText(Strings.Get("fontEditor.AdjustFontTip"));
            fontLabel.setText(Strings.Get("fontEditorFontLabel"));
            slider.setSuffix(Strings.Get("fontEditorSliderSuffixPointsize"));
            sizeLabel.setText(Strings.Get("fontEditorSizeLabel"));
            embiggenButton.setToolTipText(Strings.Get("fontEditor.LargerTip"));
            emsmallenButton.setToolTipText(Strings.Get("fontEditor.SmallerTip"));
        }

        public SimplePanel(BasicFontEditor editor)
        {
            super(new GridBagLayout());
            this.editor = editor;

            comboBox = new FontSafeComboBox()
                {
                    // Lets GridBagLayout stretch the combo box to any width at its preferred
                    // height.
                    public Dimension getMaximumSize()
                    {
                        Dimension d = super.getPreferredSize();
                        d.width = Integer.MAX_VALUE;
                        return d;
                    }

                    // Width 0 lets the layout shrink the combo box fully when the panel is narrow.
                    public Dimension getMinimumSize()
                    {
                        Dimension d = super.getMinimumSize();
                        d.width = 0;
                        return d;
                    }
                };

            slider = editor.getLabeledSlider();
            // Applies the slider value to every font-holding node unless the editor is filling the
            // controls itself.
            changeListener = new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e)
                    {
                        if (editor.adjustingValues)
                            return;
                        editor.setFontSize(editor.getHasFonts(), slider.getFloatValue(), editor.eventKey);
                    }
                };

            lastSelected = null;
            itemListener = new FontComboItemListener(this);

            actionListener = new SizeButtonListener(this);

            // Button padding is 4 on Mac and 1 elsewhere.
            int inset = 1;
            if (OSTricks.usingMac)
                inset = 4;

            final Font f = UIManager.getFont("Button.font");
            final int bigSize = editor.getBigButtonSize();
            final BufferedImage bImage
                = ImageUtilities.checkoutImage(bigSize, bigSize,
                                               BufferedImage.TYPE_INT_ARGB,
                                               true);

            // Draws a bold "B" into a bigSize square transparent image.
            editor.makeFontButton(bImage, "B", f, true, false, false, false, -1);

            final BufferedImage iImage
                = ImageUtilities.checkoutImage(bigSize, bigSize,
                                               BufferedImage.TYPE_INT_ARGB,
                                               true);

            editor.makeFontButton(iImage, "I", f, false, true, false, false, -1);

            final BufferedImage uImage
                = ImageUtilities.checkoutImage(bigSize, bigSize,
                                               BufferedImage.TYPE_INT_ARGB,
                                               true);

            editor.makeFontButton(uImage, "U", f, false, false, true, false, -1);

            final int sizeSize = editor.getSmallButtonSize();
            final BufferedImage ebImage
                = ImageUtilities.checkoutImage(sizeSize, sizeSize,
                                               BufferedImage.TYPE_INT_ARGB,
                                               true);

            // The grow icon is a bold "A" that fills the small button image.
            editor.makeFontButton(ebImage, "A", f, true, false, false, false, -1);

            // Drawn 6 px smaller than the button. makeFontButton sizes the glyph from the image
            // height, so with sizeSize 18 the image is 12 px and the glyph is 10 pt. The smaller
            // image is what makes this A smaller.
            final BufferedImage esImageTemp
                = ImageUtilities.checkoutImage(sizeSize - 6, sizeSize - 6,
                                               BufferedImage.TYPE_INT_ARGB,
                                               true);
            float oldSize = f.getSize2D();
            float newSize = oldSize * 0.75f;
            Font font2 = f.deriveFont(newSize);
            editor.makeFontButton(esImageTemp, "A", font2, true, false, false, false, -1);
            final BufferedImage esImage
                = ImageUtilities.checkoutImage(sizeSize, sizeSize,
                                               BufferedImage.TYPE_INT_ARGB,
                                               true);
            Graphics2D g = esImage.createGraphics();
            // Centers the small glyph in a full-size image. For 18 and 12 the offset is 18*0.5 -
            // 12*0.5 = 3 px on each axis, so both icons have the same footprint.
            g.drawImage(esImageTemp,
                        (int) (esImage.getWidth() * 0.5 - esImageTemp.getWidth() * 0.5),
                        (int) (esImage.getHeight() * 0.5 - esImageTemp.getHeight() * 0.5),
                        null);
            g.dispose();

            embiggenButton
                = new ToolbarButton(new ImageIcon(ebImage), null,
                                    Strings.Get("fontEditor.LargerTip"), inset, false, false);
            emsmallenButton
                = new ToolbarButton(new ImageIcon(esImage), null,
                                    Strings.Get("fontEditor.SmallerTip"), inset, false, false);

            // Each size button sits in its own non-floatable toolbar, which is the component added
            // to the grid.
            JToolBar emsmallenToolbar = new JToolBar();
            emsmallenToolbar.setFloatable(false);
            emsmallenToolbar.add(emsmallenButton);
            JToolBar embiggenToolbar = new JToolBar();
            embiggenToolbar.setFloatable(false);
            embiggenToolbar.add(embiggenButton);

            comboBox.setToolTipText(Strings.Get("fontEditor.SelectFontTip"));
            slider.setToolTipText(Strings.Get("fontEditor.AdjustFontTip"));
            embiggenButton.setToolTipText(Strings.Get("fontEditor.LargerTip"));
            emsmallenButton.setToolTipText(Strings.Get("fontEditor.SmallerTip"));
            comboBox.setFont(BasicFontEditor.preferedFont);

            // Clicking the combo box or slider does not take keyboard focus from the canvas.
            comboBox.setRequestFocusEnabled(false);
            slider.setRequestFocusEnabled(false);

            slider.setPrefix("");
            slider.setSuffix(Strings.Get("fontEditorSliderSuffixPointsize"));

            // Row 0 holds the font label and the combo box spanning the rest. Row 1 holds the size
            // label, the optional shrink toolbar, the slider and the optional grow toolbar.
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;


            c.insets = normalInsets;
            c.gridwidth = 1;
            fontLabel = new JLabel(Strings.Get("fontEditorFontLabel"));
            add(fontLabel, c);
            c.gridx++;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.insets = normalInsets;
            add(comboBox, c);

            c.gridy++;
            c.gridx = 0;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 0;
            c.gridwidth = 1;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            c.gridwidth = 1;
            sizeLabel = new JLabel(Strings.Get("fontEditorSizeLabel"));
            add(sizeLabel, c);
            // Cloned so the shared normalInsets is not changed. GridBagLayout copies the
            // constraints and their insets on add, so changing sm later does not affect components
            // already added. Right inset 0 puts the shrink button flush against the slider.
            Insets sm = (Insets) normalInsets.clone();
            sm.right = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.NORTHEAST;
            c.insets = sm;
            // Toolbars are added only if size buttons are enabled when the panel is built; later
            // calls only change the buttons' visibility.
            if (editor.isShowingSizeButtons())
                add(emsmallenToolbar, c);

            // Left inset 0 puts the slider flush against the shrink button.
            sm.left = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx++;
            c.anchor = GridBagConstraints.CENTER;
            c.weightx = 1;
            c.insets = sm;
            add(slider, c);

            // Restores the right inset for the grow button at the end of the row.
            sm.right = normalInsets.right;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            c.gridx++;
            c.insets = sm;
            if (editor.isShowingSizeButtons())
                add(embiggenToolbar, c);

            c.weightx = 0;
            c.gridy++;
            c.gridx = 0;

            c.gridwidth = 1;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            c.gridwidth = 1;

            c.insets = normalInsets;

            c.gridwidth = 1;

            c.gridx ++;

            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = GridBagConstraints.REMAINDER;

            fontLabel.setFont(BasicFontEditor.preferedFont);
            sizeLabel.setFont(BasicFontEditor.preferedFont);

            // Fills the combo box and sets its renderer and initial font before any listener is
            // attached, so these steps do not fire item events.
            FontUtilities.initFonts(comboBox, null, null);
            comboBox.setRenderer(editor.getFontCellRenderer(comboBox));
            editor.setComboBoxFont(comboBox);
            comboBox.addItemListener(itemListener);
            slider.addChangeListener(changeListener);
            embiggenButton.addActionListener(actionListener);
            emsmallenButton.addActionListener(actionListener);

            // The eventKey listeners go on the inner slider component, where the presses happen.
            slider.getSlider().addMouseListener(editor.eventKeyMouseListener);
            slider.getSlider().addKeyListener(editor.eventKeyKeyListener);
            comboBox.addMouseListener(editor.eventKeyMouseListener);
            comboBox.addKeyListener(editor.eventKeyKeyListener);

            // Preferred width is fixed at 100 px for the combo box and the slider, keeping their
            // heights. The combo box's overridden getMinimumSize still reports width 0.
            Dimension d = comboBox.getPreferredSize();
            d.width = 100;
            comboBox.setPreferredSize(d);
            comboBox.setMinimumSize(d);

            d = slider.getPreferredSize();
            d.width = 100;
            slider.setPreferredSize(d);

            setShowSizeButtons(editor.isShowingSizeButtons());

        }

        /**
         * Shows or hides the font label together with the combo box.
         */
        public void setShowFont(boolean showFont)
        {
            fontLabel.setVisible(showFont);
            comboBox.setVisible(showFont);
        }

        /**
         * Hiding the size controls also hides the grow and shrink buttons.
         */
        public void setShowSize(boolean showSize)
        {
            sizeLabel.setVisible(showSize);
            slider.setVisible(showSize);
            setShowSizeButtons(showSize);
        }

        public void setShowSizeButtons(boolean b)
        {
            embiggenButton.setVisible(b);
            emsmallenButton.setVisible(b);
        }

        /**
         * Copies the fonts of the nodes getHasFonts() returns into the combo box and the slider,
         * with adjustingValues set so the listeners ignore the changes. The early return also
         * clears the flag.
         */
        public  void updatePanel()
        {
            editor.adjustingValues = true;

            DocumentNode[] fonts = editor.getHasFonts();
            // there is really nothing to do if no font present 
            if (fonts == null || fonts.length == 0) {
                editor.adjustingValues = false;
                return;
            }

            // set size value
            // if not all have same font family, clear the combo box selection

            if (fonts.length > 1) {
                // With several nodes, the slider shows the first node's size. The combo box
                // selects the first node's font name only if every node has the same name,
                // ignoring case after stripping. For example, two Arial nodes select Arial, while
                // Arial with Courier clears the selection to -1.
                slider.setFloatValueSafely(((HasFont) fonts[0]).getFont().getSize2D());
                int selIndex = -1;

                String name = editor.translateFontName(((HasFont) fonts[0]).getFont().getName());

                for (int a = 0; a < comboBox.getItemCount(); a++) {
                    String s = FontUtilities.strip(comboBox.getItemAt(a).toString());
                    if (s.equalsIgnoreCase(name)) {
                        selIndex = a;
                        // Setting a to the item count ends the search at the first match.
                        a = comboBox.getItemCount(); // End for loop
                    }
                }
                for (int i = 0; i < fonts.length; i++) {
                    HasFont font = (HasFont) fonts[i];
                    if (selIndex >= 0) {
                        String n = editor.translateFontName(font.getFont().getName());
                        if (!name.equalsIgnoreCase(n)) {
                            selIndex = -1;
                        }
                    }
                }

                // Index -1 clears the selection, so setComboBoxFont below leaves the combo box
                // font unchanged.
                comboBox.setSelectedIndex(selIndex);
            } else {
                // Select the correct font family in combo box and set size slider to font size
                HasFont font = (HasFont) fonts[0];
                // With one node, the font is looked up by name and its family is matched. If no
                // entry matches, the previous selection stays.
                String name = editor.translateFontName(FontUtilities.findFont(font.getFont().getName(), false).getFamily());
                for (int a = 0; a < comboBox.getItemCount(); a++) {
                    String s = FontUtilities.strip(comboBox.getItemAt(a).toString());
                    if (s.equalsIgnoreCase(name)) {
                        comboBox.setSelectedIndex(a);
                        a = comboBox.getItemCount();
                    }
                }
                slider.setFloatValueSafely(font.getFont().getSize2D());
            }
            // Set comboBoxFont after selecting correct font in combo box
            editor.setComboBoxFont(comboBox);
            editor.adjustingValues = false;
        }
    }

    /**
     * Adds 10 points to the slider's current value; for example 24 becomes 34.
     */
    public void increaseFontSize()
    {
        float f = simplePanel.slider.getFloatValue();
        f += 10;
        setFontSize(getHasFonts(), f, eventKey);
    }

    /**
     * Subtracts 10 points and applies the result only if it is at least the slider minimum. With a
     * minimum of 8, a value of 15 does nothing, while 20 becomes 10.
     */
    public void decreaseFontSize()
    {
        float f = simplePanel.slider.getFloatValue();
        f -= 10;
        if (f >= simplePanel.slider.getFloatMinimum()) {
            setFontSize(getHasFonts(), f, eventKey);
        }
    }

    /**
     * The inherited settings refresh runs first, then the controls are synced to it.
     */
    public void updatePanel()
    {
        updateSettings();
        if (simplePanel != null)
            simplePanel.updatePanel();
    }

    /**
     * Replaces entries in the caller's array: a scroll pane whose first child holds a font becomes
     * that child, and a text bubble becomes its text box. It returns true at the first group, at a
     * text box that is not being edited, or at an edited text box whose selection end is not -1.
     * Entries after that point are not replaced. If no entry matches, it returns false.
     */
    protected boolean postEvent(DocumentNode[] nodes)
    {

        for (int a = 0; a < nodes.length; a++) {
            if (nodes[a] instanceof VisualScrollPane &&
                ((VisualScrollPane) nodes[a]).getChildAt(0) instanceof HasFont) {
                nodes[a] = ((VisualScrollPane) nodes[a]).getChildAt(0);
            }
            if (TextBubbleEditor.isTextBubble(nodes[a])) {
                nodes[a] = TextBubbleEditor.getTextBox((VisualMember) nodes[a]);
            }
            if (nodes[a] instanceof VisualGroup) {
                return true;
            }
            if (nodes[a] instanceof VisualTextBox) {
                // Do we really want the event be posted if only textbox is selected ???
                VisualTextBox t = (VisualTextBox) nodes[a];
                if (!t.isEditing())
                    return true;
                if (t.isEditing() && t.getSelection()[1] != -1)
                    return true;
            }

        }
        return false;
    }

    /**
     * Draws s in dark gray, centered in the image, with an optional border and an optional small
     * corner arrow. If f is null it falls back to the Look and Feel button font.
     */
    protected void makeFontButton(BufferedImage image, String s,
                                  Font f, boolean bold, boolean italic,
                                  boolean underline, boolean border,
                                  int arrow)
    {
        if (f == null)
            f = UIManager.getFont("Button.font");
        if (bold)
            f = f.deriveFont(Font.BOLD);
        if (italic)
            f = f.deriveFont(Font.ITALIC);
        Graphics2D g = image.createGraphics();
        g.setRenderingHints(ImageUtilities.qualityHints);
        g.setPaint(Color.darkGray);
        
        if (border) {
            g.drawRect(0,0,
                       image.getWidth()-1, image.getHeight()-1);
        }
        
        int iw = image.getWidth();
        int ih = image.getHeight();

        // NORTH draws an up-pointing triangle in the top-right corner and SOUTH a down-pointing
        // one; any other value draws no arrow.
        if (arrow != -1) {
            if (arrow == SwingConstants.NORTH) {
                g.fillPolygon(new int[]{ iw-2, iw-4, iw-6}, new int[]{6,2,6}, 3);
            } else if (arrow == SwingConstants.SOUTH) {
                g.fillPolygon(new int[]{iw-2, iw-4,iw-6}, new int[]{2,6,2}, 3);  
            }
        }   

        // The glyph size follows the image: a 22 px image gets 20 pt, or 18 pt when underlined to
        // leave room for the line.
        f = f.deriveFont((float) (image.getHeight() - 2));   //-2
        if (underline)
            f = f.deriveFont(f.getSize2D() - 2f);   //-4
        g.setFont(f);
        FontMetrics fontMetrics = g.getFontMetrics();
        int width = fontMetrics.stringWidth(s);
        // Two extra pixels allow for the slant, so italic text stays centered.
        if (italic)
            width += 2;
        int height = fontMetrics.getHeight();

        int x = (int) ((image.getWidth() - width) * 0.5);
        // Centers the line box vertically and then adds the ascent to get the baseline.
        int y = (int) ((image.getHeight() - height) * 0.5)
            + fontMetrics.getAscent();
        g.drawString(s, x, y);
        if (underline) {
            // The underline runs one pixel below the baseline across the measured width.
            g.drawLine(x, y+1, x+width, y+1);
        }
        g.dispose();
    }

    /**
     * Relies on simplePanel, which the constructor always creates.
     */
    public void setShowFont(boolean showFont)
    {
        simplePanel.setShowFont(showFont);
    }

    public void setShowSize(boolean showSize)
    {
        simplePanel.setShowSize(showSize);
    }

    /**
     * Starts false and decides whether the panel adds the size toolbars when it is built.
     */
    boolean showSizeButtons = false;
    public boolean isShowingSizeButtons()
    {
        return showSizeButtons;
    }

    public void setShowSizeButtons(boolean showSizeButtons)
    {
        this.showSizeButtons = showSizeButtons;
        if (simplePanel != null)
            simplePanel.setShowSizeButtons(showSizeButtons);
    }

    /**
     * Lower bound of the slider range, in points.
     */
    protected float getMinFontsize()
    {
        return 8;
    }

    /**
     * Upper bound of the slider range, in points.
     */
    protected float getMaxFontsize()
    {
        return 150;
    }

}
