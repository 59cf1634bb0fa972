/*
 * Builds and refreshes a Swing panel of toggle buttons that set the alignment and the bold, italic
 * and underline style of the nodes the inherited editor methods supply. The icons load once,
 * during class initialization, from resources beside this class. Each button wraps its icons in a
 * PaddedIcon so that buttons in a group share spacing. The panel is created lazily and kept in
 * simplePanel; updatePanel calls updateSettings first and then copies the editor state into the
 * buttons, with an isAdjusting flag stopping the listeners from writing that state back. A user
 * click calls setAlignment or setFontBold, setFontItalic or setFontUnderline on the editor, and
 * postEvent unwraps scroll panes and bubbles in a node array before reporting on what it finds.
 */
package com.t4l.editor.gui;

import com.t4l.awt.HasFont;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.editor.TextStyleEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.plaf.RoundedBorderUI;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Style GUI for text boxes: alignment and bold, italic and underline.
 */

public class BasicTextStyleEditor
       extends TextStyleEditor {

    /**
     * Icons are shared by every instance. The plain ones are the buttons' default icons; the
     * selected ones serve as both the pressed and the selected icon.
     */
    static private ImageIcon leftIcon;
    static private ImageIcon centerIcon;
    static private ImageIcon rightIcon;
    static private ImageIcon justifyIcon;
    static private ImageIcon leftSelectedIcon;
    static private ImageIcon centerSelectedIcon;
    static private ImageIcon rightSelectedIcon;
    static private ImageIcon justifySelectedIcon;
    static private ImageIcon boldIcon;
    static private ImageIcon italicIcon;
    static private ImageIcon underlineIcon;
    static private ImageIcon boldSelectedIcon;
    static private ImageIcon italicSelectedIcon;
    static private ImageIcon underlineSelectedIcon;

    /**
     * Null until the first call to getPanel or updatePanel, which both create it and keep reusing
     * it.
     */
    SimplePanel simplePanel;
    /**
     * SimplePanel.updatePanel returns without touching any button while this is null.
     */
    SelectionModel selectionModel;
    DocumentManager docManager;

    /**
     * Set by whichever static block runs first and finds it null; the later blocks reuse it.
     * getResource resolves the relative paths against this class's package. A failed Class.forName
     * becomes a NoClassDefFoundError, so class initialization fails.
     */
    static Class loadedClass;
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      leftIcon = new ImageIcon(loadedClass.getResource("resources/leftalign.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      centerIcon = new ImageIcon(loadedClass.getResource("resources/centeralign.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      rightIcon = new ImageIcon(loadedClass.getResource("resources/rightalign.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      justifyIcon = new ImageIcon(loadedClass.getResource("resources/justifyalign.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      // The selected variants follow the same naming pattern with a "selected" suffix.
      leftSelectedIcon = new ImageIcon(loadedClass.getResource("resources/leftalignselected.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      centerSelectedIcon = new ImageIcon(loadedClass.getResource("resources/centeralignselected.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      rightSelectedIcon = new ImageIcon(loadedClass.getResource("resources/rightalignselected.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      justifySelectedIcon = new ImageIcon(loadedClass.getResource("resources/justifyalignselected.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      // The style icons use single-letter file names, with "unselected" for the default state and
      // "selected" for the pressed and selected states.
      boldIcon = new ImageIcon(loadedClass.getResource("resources/Bunselected.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      italicIcon = new ImageIcon(loadedClass.getResource("resources/Iunselected.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      underlineIcon = new ImageIcon(loadedClass.getResource("resources/Uunselected.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      boldSelectedIcon = new ImageIcon(loadedClass.getResource("resources/Bselected.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      italicSelectedIcon = new ImageIcon(loadedClass.getResource("resources/Iselected.png"));
    }
    static {
      if (loadedClass == null) {
        try {
          loadedClass = Class.forName("com.t4l.editor.gui.BasicTextStyleEditor");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      underlineSelectedIcon = new ImageIcon(loadedClass.getResource("resources/Uselected.png"));
    }

    /**
     * Reports its size as the wrapped icon's size plus the insets, and paints the wrapped icon
     * shifted right by insets.left and down by insets.top. For example, a 16x16 icon with
     * Insets(2,4,2,0) reports 20 wide and 20 tall. As an inner class it needs an enclosing editor,
     * which is why SimplePanel creates it with editor.new.
     */
    class PaddedIcon implements Icon {
      Icon orig;
      Insets insets;

      public PaddedIcon(Icon orig, Insets insets) {
        this.orig = orig;
        this.insets = insets;
      }
      public int getIconHeight() {
        return orig.getIconHeight() + insets.top + insets.bottom;
      }

      public int getIconWidth() {
        return orig.getIconWidth() + insets.left + insets.right;
      }

      public void paintIcon(Component c, Graphics g, int x, int y) {
        // The translation is undone after painting so the caller's Graphics keeps its origin for
        // whatever the button paints next.
        g.translate(insets.left, insets.top);
        orig.paintIcon(c, g, x, y);
        g.translate(-insets.left, -insets.top);
      }
    }


    /**
     * Holds the frame's document manager and selection model; a null selection model turns panel
     * refreshes into no-ops.
     */
    public BasicTextStyleEditor(ApplicationFrame frame) {
      super(frame);
      docManager = frame.getDocumentManager();
      selectionModel = frame.getSelectionModel();
    }

    /**
     * updateSettings runs before the panel reads editor state, so the buttons show the refreshed
     * values. The panel is built here if getPanel has not built it yet.
     */
    public void updatePanel() {
      updateSettings();
      if (simplePanel == null) {
	simplePanel = new SimplePanel(this);
      }
      simplePanel.updatePanel();
    }


    /**
     * A static nested class, so it reaches the editor only through the explicit editor field. It
     * reads the editor's static icons directly.
     */
    static class SimplePanel extends JPanel implements Localizable {
      Runnable updateRunnable;
      ItemListener itemListener;
      ActionListener alignmentListener;
      /**
       * True while updatePanel sets button states. setSelected on a toggle button fires
       * ItemEvents, and without this flag itemListener would push those states back to the editor
       * as style changes.
       */
      boolean isAdjusting;
      LocalizedToggleButton leftButton;
      LocalizedToggleButton rightButton;
      LocalizedToggleButton centerButton;
      LocalizedToggleButton justifyButton;

      JToolBar toolbar;

      protected JToolBar styleToolbar;
      LocalizedToggleButton boldButton;
      LocalizedToggleButton italicButton;
      LocalizedToggleButton underlineButton;
      JLabel styleLabel;

      final BasicTextStyleEditor editor;


      /**
       * Fills the tooltips and the style label from the Strings lookup. The constructor calls it
       * once with null after building the buttons, and it needs every button and the label to
       * exist already.
       */
      public void updateLocale(Locale l) {
        if (l == null) l = Locale.getDefault();

	leftButton.setToolTipText(Strings.Get("TextBoxEditorLeftAlignTip"));
	centerButton.setToolTipText(Strings.Get("TextBoxEditorCenterAlignTip"));
	rightButton.setToolTipText(Strings.Get("TextBoxEditorRightAlignTip"));
	justifyButton.setToolTipText(Strings.Get("TextBoxEditorJustifiedAlignTip"));
        styleLabel.setText(Strings.Get("fontEditorStyleLabel"));
        boldButton.setToolTipText(Strings.Get("fontEditor.BoldTip"));
        italicButton.setToolTipText(Strings.Get("fontEditor.ItalicTip"));
        underlineButton.setToolTipText(Strings.Get("fontEditor.UnderlineTip"));

      }

      public SimplePanel(BasicTextStyleEditor editor) {
	super(new GridBagLayout());
        this.editor = editor;

	updateRunnable = new Runnable() {
	  public void run() {
	    updatePanel();
	  }
	};

	// Item events fire for user clicks and for programmatic setSelected, so the isAdjusting guard
	// is what tells them apart. Each style button applies its new selected state to every node
	// returned by getHasFonts.
	itemListener = new ItemListener() {
	  public void itemStateChanged(ItemEvent e) {
	    if (isAdjusting) return;
	    if (e.getSource() == boldButton) {
	      boolean b = boldButton.isSelected() ? true : false;
	      editor.setFontBold(editor.getHasFonts(), (boolean)b);
	    } else if (e.getSource() == italicButton) {
	      boolean b = italicButton.isSelected() ? true : false;
	      editor.setFontItalic(editor.getHasFonts(), (boolean)b);
	    } else if (e.getSource() == underlineButton) {
	      boolean b = underlineButton.isSelected() ? true : false;
	      editor.setFontUnderline(editor.getHasFonts(), (boolean)b);
	    }
	  }
	};

	// alignment values: 0 left, 1 center, 2 right, 3 justified
	alignmentListener = new ActionListener() {
	  // Action events fire only when a button is activated, not on setSelected. With no
	  // ButtonGroup here, the four buttons are kept mutually exclusive by hand. For example,
	  // clicking center calls setAlignment(1), leaves only center selected, and then queues
	  // updatePanel to run after the current event, so the buttons end up matching what the editor
	  // reports.
	  public void actionPerformed(ActionEvent e) {
	    if (isAdjusting) return;

	    boolean runLater = false;
	    if (leftButton == e.getSource()) {
	      editor.setAlignment(0);
	      leftButton.setSelected(true);
	      centerButton.setSelected(false);
	      rightButton.setSelected(false);
	      justifyButton.setSelected(false);

	      runLater = true;
	    } else if (centerButton == e.getSource()) {
	      editor.setAlignment(1);
	      leftButton.setSelected(false);
	      centerButton.setSelected(true);
	      rightButton.setSelected(false);
	      justifyButton.setSelected(false);

	      runLater = true;
	    } else if (rightButton == e.getSource()) {
	      editor.setAlignment(2);
	      leftButton.setSelected(false);
	      centerButton.setSelected(false);
	      rightButton.setSelected(true);
	      justifyButton.setSelected(false);

	      runLater = true;
	    } else if (justifyButton == e.getSource()) {
	      editor.setAlignment(3);
	      leftButton.setSelected(false);
	      centerButton.setSelected(false);
	      rightButton.setSelected(false);
	      justifyButton.setSelected(true);

	      runLater = true;
	    }
	    if (runLater) {
	      SwingUtilities.invokeLater(updateRunnable);
	    }
	  }
	};

	// Listeners stay active from construction on; only updatePanel raises the flag.
	isAdjusting = false;

      styleLabel = new JLabel(Strings.Get("fontEditorStyleLabel"));

	// The left insets add 4 pixels before the first icon of a group and the right insets add 4
	// after the last, so grouped buttons sit flush in the middle and are padded at the ends.
	Insets shapeInsetsL = new Insets(2,4,2,0);
	Insets shapeInsetsM = new Insets(2,0,2,0);
	Insets shapeInsetsR = new Insets(2,0,2,4);

	leftButton   = new LocalizedToggleButton(editor.new PaddedIcon(leftIcon, shapeInsetsL));
	centerButton = new LocalizedToggleButton(editor.new PaddedIcon(centerIcon, shapeInsetsM));
	rightButton  = new LocalizedToggleButton(editor.new PaddedIcon(rightIcon, shapeInsetsR));
	justifyButton  = new LocalizedToggleButton(editor.new PaddedIcon(justifyIcon, shapeInsetsR));

	boldButton   = new LocalizedToggleButton(editor.new PaddedIcon(boldIcon, shapeInsetsL));
	italicButton = new LocalizedToggleButton(editor.new PaddedIcon(italicIcon, shapeInsetsM));
	underlineButton = new LocalizedToggleButton(editor.new PaddedIcon(underlineIcon, shapeInsetsR));

	// set pressed and selected icons
	leftButton.setPressedIcon(editor.new PaddedIcon(leftSelectedIcon, shapeInsetsL));
	centerButton.setPressedIcon(editor.new PaddedIcon(centerSelectedIcon, shapeInsetsM));
	rightButton.setPressedIcon(editor.new PaddedIcon(rightSelectedIcon, shapeInsetsR));
	justifyButton.setPressedIcon(editor.new PaddedIcon(justifySelectedIcon, shapeInsetsR));

	boldButton.setPressedIcon(editor.new PaddedIcon(boldSelectedIcon, shapeInsetsL));
	italicButton.setPressedIcon(editor.new PaddedIcon(italicSelectedIcon, shapeInsetsM));
	underlineButton.setPressedIcon(editor.new PaddedIcon(underlineSelectedIcon, shapeInsetsR));

	leftButton.setSelectedIcon(editor.new PaddedIcon(leftSelectedIcon, shapeInsetsL));
	centerButton.setSelectedIcon(editor.new PaddedIcon(centerSelectedIcon, shapeInsetsM));
	rightButton.setSelectedIcon(editor.new PaddedIcon(rightSelectedIcon, shapeInsetsR));
	justifyButton.setSelectedIcon(editor.new PaddedIcon(justifySelectedIcon, shapeInsetsR));

	boldButton.setSelectedIcon(editor.new PaddedIcon(boldSelectedIcon, shapeInsetsL));
	italicButton.setSelectedIcon(editor.new PaddedIcon(italicSelectedIcon, shapeInsetsM));
	underlineButton.setSelectedIcon(editor.new PaddedIcon(underlineSelectedIcon, shapeInsetsR));

	// Every button gets the same flat look, which drops the default border and background.
	editor.setButtonUI(leftButton);
	editor.setButtonUI(centerButton);
	editor.setButtonUI(rightButton);
	editor.setButtonUI(justifyButton);

	editor.setButtonUI(boldButton);
	editor.setButtonUI(italicButton);
	editor.setButtonUI(underlineButton);

	// Add listeners for changes

	leftButton.addActionListener(alignmentListener);
	centerButton.addActionListener(alignmentListener);
	rightButton.addActionListener(alignmentListener);
	justifyButton.addActionListener(alignmentListener);

	boldButton.addItemListener(itemListener);
	italicButton.addItemListener(itemListener);
	underlineButton.addItemListener(itemListener);

	// Neither toolbar floats or takes focus on click, so a click on a button does not pull focus
	// away from the component being edited.
	toolbar = new JToolBar();

	toolbar.setFloatable(false);
	toolbar.setRequestFocusEnabled(false);
	toolbar.add(leftButton);
	toolbar.add(centerButton);
	toolbar.add(rightButton);

	styleToolbar = new JToolBar();
	styleToolbar.setFloatable(false);
	styleToolbar.setRequestFocusEnabled(false);
	styleToolbar.add(boldButton);
	styleToolbar.add(italicButton);
	styleToolbar.add(underlineButton);

	// GridBag layout: the style label goes in column 0, the style toolbar in column 1 and the
	// alignment toolbar in column 2, all on row 0.
	GridBagConstraints c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 0;

	c.weightx = 0;
	c.weighty = 1;

	c.anchor = c.WEST;
	c.fill = c.NONE;
	c.insets = editor.normalInsets;

	add(styleLabel, c);
        styleLabel.setFont(editor.preferedFont);
	c.gridx++;
	c.fill = c.VERTICAL;
	c.weightx = 0;
	c.anchor = c.WEST;
	add(styleToolbar, c);
	// Only the last column has weightx 1, so it takes the extra horizontal space and the first two
	// stay at their preferred width on the west side.
	c.weightx = 1;
	c.gridx++;
	add(toolbar, c);


      updateLocale(null);

      }

      /**
       * Runs with isAdjusting raised so that setting the button states does not call back into the
       * editor.
       */
      public void updatePanel() {
	if (editor.selectionModel == null) return;

	isAdjusting = true;

	// with several text boxes, show the alignment they share
	if (editor.getVisualTextBoxCount() > 1) {
	  // With more than one text box, the shared alignment decides the buttons. A value outside 0
	  // to 3 leaves all four deselected.
	  int i = editor.getSharedAlignment();

	  leftButton.setSelected(i == 0);
	  centerButton.setSelected(i == 1);
	  rightButton.setSelected(i == 2);
	  justifyButton.setSelected(i == 3);
	} else {
	  int i = editor.getAlignment();
	  leftButton.setSelected(i == 0);
	  centerButton.setSelected(i == 1);
	  rightButton.setSelected(i == 2);
	  justifyButton.setSelected(i == 3);
	}

	// Every returned node is cast to HasFont, so getHasFonts must return only nodes that implement
	// it.
	DocumentNode[] fontList = editor.getHasFonts();

	// Each flag starts true and turns false at the first node without that style, then stays
	// false. For example, two nodes with bold and plain give allBold false. An empty array leaves
	// all three flags true, so all three style buttons show as selected.
	boolean allBold = true;
	boolean allItalic = true;
	boolean allUnderline = true;

	for (int i = 0; i < fontList.length; i++) {
	  HasFont font = (HasFont)fontList[i];

	  if (allBold) {
	    allBold = font.getFont().isBold();
	  }
	  if (allItalic) {
	    allItalic = font.getFont().isItalic();
	  }
	  if (allUnderline) {
	    allUnderline = font.isFontUnderline();
	  }
	}
	boldButton.setSelected(allBold);
	italicButton.setSelected(allItalic);
	underlineButton.setSelected(allUnderline);

	// Only bold and italic are explicitly enabled here.
	boldButton.setEnabled(true);
	italicButton.setEnabled(true);

	// Lowered only at the end, so every setSelected above ran with the listeners muted.
	isAdjusting = false;
      }


    }

    /**
     * Creates the panel without calling updateSettings; the buttons stay at their constructed
     * states until updatePanel runs.
     */
    public JPanel getPanel() {
      if (simplePanel == null) {
	simplePanel = new SimplePanel(this);
      }
      return simplePanel;
    }

    /**
     * RoundedBorderUI supplies the look; opacity, border painting and content fill are all
     * switched off, and the EmptyBorder sets 3 pixels of padding above and below and 4 to each
     * side.
     */
    private void setButtonUI(AbstractButton button) {
      button.setUI(new RoundedBorderUI());
      button.setBorder(new EmptyBorder(3,4,3,4));
      button.setOpaque(false);
      button.setBorderPainted(false);
      button.setContentAreaFilled(false);
      button.setRequestFocusEnabled(false);
    }

    /**
     * Rewrites entries of k in place: a scroll pane whose first child is a HasFont becomes that
     * child, and a text bubble becomes its text box, before the type checks run. It returns true
     * at the first group, at a text box that is not editing, or at an editing text box whose
     * selection array has a second element other than -1. Otherwise it goes on to the next entry
     * and returns false at the end, including for an empty array.
     */
    protected boolean postEvent(DocumentNode[] k) {
      for (int i = 0; i < k.length; i++) {
        if (k[i] instanceof VisualScrollPane) {
          if (((VisualScrollPane)k[i]).getChildAt(0) instanceof HasFont) {
            k[i] = ((VisualScrollPane)k[i]).getChildAt(0);
          }
        }

        // Runs after the scroll-pane unwrap, so the bubble test sees the unwrapped child when
        // there was one.
        if (TextBubbleEditor.isTextBubble(k[i])) {
          k[i] = TextBubbleEditor.getTextBox((VisualMember)k[i]);
        }

        if (k[i] instanceof VisualGroup) {
          return true;
        }

        if (k[i] instanceof VisualTextBox) {
          VisualTextBox t = (VisualTextBox)k[i];

          if (!t.isEditing()) {
            return true;
          }
	  // Reached only for a text box in edit mode. For example, a selection of {3, -1} does not
	  // return here and the loop moves on to the next node.
	  if (t.isEditing() && t.getSelection()[1] != -1) {
	    return true;
	  }
        }
      }
      return false;
    }

}
