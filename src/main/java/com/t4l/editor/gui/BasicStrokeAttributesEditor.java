/*
 * Provides the Swing controls for editing the stroke of the current selection, reading values
 * through the inherited StrokeEditor getters and sending user changes through its setters.
 * getPanel returns a compact panel with an on/off checkbox, a color well, a width slider and an
 * edit button. The edit button reloads and shows a detailed panel, registered with the panel
 * displayer at construction, which also covers stroke type, dash size, wave shape, pen angle,
 * caps, joins and opacity. updatePanel refreshes both panels and the extract-stroke menu item.
 * While a panel loads, a guard makes its listeners ignore the events fired by its own control
 * updates, and the listeners also drop slider events whose integer value has not changed. Edits
 * made by dragging carry eventKey, the time of the latest mouse press on a registered control.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.awt.CalligraphyStroke;
import com.t4l.awt.HasInnerStroke;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.StrokeEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.ColorWell;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edit stroke attributes for a shape.
 *
 * @see StrokeEditor
 */
public class BasicStrokeAttributesEditor extends StrokeEditor {
    /**
     * Passed with width, color, opacity, dash, angle and wave edits. It is null until the first
     * press on a control that has eventKeyMouseListener. After that it holds the time of the
     * latest such press, so every change fired during one drag carries the same key. Checkbox,
     * radio button and combo box edits pass no key.
     */
    Object eventKey;

    /**
     * Shared by both panels. It must stay declared above detailedPanel and simplePanel, because
     * those field initializers build panels that register this listener, and a later declaration
     * would still be null at that point.
     */
    MouseListener eventKeyMouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            // Any new press replaces the key, whichever of the two panels the pressed control
            // belongs to.
            eventKey = new Long(e.getWhen());
        }
    };

    /**
     * One shared menu item. The constructor attaches menuItemListener to it, and updatePanel sets
     * whether it is enabled.
     */
    LocalizedMenuItem extractStroke =
	new LocalizedMenuItem("STROKE_EXTRACT_MENU");

    /**
     * Dispatches by source identity. Only the extract item is wired to this listener, and it hands
     * off to extractStroke() on this editor.
     */
    ActionListener menuItemListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == extractStroke)
                extractStroke();
        }
    };

    /**
     * Adds the extract-stroke item to the given object menu.
     */
    public void updateObjectMenu(JMenu objectMenu) {
	// The same item instance is added each time, so its enabled state stays driven by updatePanel
	// whichever menu holds it.
	objectMenu.add(extractStroke);
    }

    /**
     * We need a simple panel with a default set of attributes. The rest
     * of the time we rely on the detailed panel.
     */
    public static class SimplePanel extends JPanel {
        /**
         * True only while load() copies editor state into the controls. Both listeners return
         * early then, so these updates are not sent back to the editor as user edits.
         */
        boolean adjustingControls;

        LocalizedButton edit;
        LocalizedCheckBox checkbox;
        LocalizedLabel sliderLabel;
        ColorWell colorWell;
        FloatSlider slider;
        ChangeListener changeListener;
        ActionListener actionListener;
        final BasicStrokeAttributesEditor editor;

        /**
         * Copies the stroke's active flag, paint and width from the editor into the controls.
         * updatePanel calls it after the selection or stroke changes.
         */
        public void load() {
            adjustingControls = true;
            boolean active = editor.isStrokeActive();

            checkbox.setSelected(active);

            // The panel's enabled state follows the active flag. The checkbox and edit button are
            // the components passed in the array.
            MiscAWT.setEnabled(this, active, new Component[] {edit, checkbox});

            Paint p = editor.getStrokePaint();

	    // Each load resets the slider's preferred width to 50, replacing the 40 set in the
	    // constructor. The grid bag constraints still let it stretch horizontally.
	    Dimension d = slider.getPreferredSize();
            d.width = 50;
            slider.setPreferredSize(d);
	    colorWell.setToolTipText(Strings.Get("STROKE_COLOR_CHOICE_TIP"));
	    edit.setToolTipText(Strings.Get("STROKE_EDIT_TIP"));
	
            // The well can show only a solid Color. For any other Paint it is hidden rather than
            // left showing an earlier color.
            if (p instanceof Color) {
                colorWell.setColor((Color)p);
                colorWell.setVisible(true);
            }
            else {
                colorWell.setVisible(false);
	    }

            float width = editor.getStrokeWidth();

            // The value is clamped to the slider's 0.2 floor, so a width of 0 or a negative width
            // displays as 0.2. Because adjustingControls is still true, the change this fires does
            // not write 0.2 back to the editor.
            slider.setFloatValue(Math.max(0.2f, width));
            // This must be cleared last. If it stayed set, the panel would ignore every later user
            // edit.
            adjustingControls = false;
        }

        public SimplePanel(BasicStrokeAttributesEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            this.adjustingControls = false;
            edit = new LocalizedButton("STROKE_EDIT_BUTTON");
            checkbox = new LocalizedCheckBox("STROKE_LABEL");
            sliderLabel = new LocalizedLabel("STROKE_WIDTH_LABEL");
            colorWell = new ColorWell(Color.black);
            slider = new FloatSlider(0.2f, 20f);
            changeListener = new ChangeListener() {
		// This is the slider's integer position at its last event. It starts at -1, so the first
		// event always passes, and events that leave the integer position unchanged are dropped.
		int lastValue = -1;

                public void stateChanged(ChangeEvent e) {
                    Object src = e.getSource();
		    if (src == slider) {
			if (slider.getValue() == lastValue)
			    return;
			// The value is recorded before the adjustingControls check. A value set by load()
			// therefore counts as seen, and a following user event at that same position is also
			// dropped.
			lastValue = slider.getValue();
		    }
                    if (adjustingControls)
                        return;
                    if (src == slider) {
                        // The width edit carries eventKey so that a drag's stream of updates
                        // shares one key.
                        editor.setStrokeWidth(slider.getFloatValue(),
                                              editor.eventKey);
                    }
                }
            };

            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (adjustingControls)
                        return;
                    Object src = e.getSource();
                    if (src == checkbox) {
                        editor.setStrokeActive(checkbox.isSelected());
                    }
                    else if (src == colorWell) {
                        editor.setStrokePaint(colorWell.getColor(),
                                              editor.eventKey);
                    }
                    else if (src == edit) {
                        // The detailed controls are refreshed before the switch, so they show the
                        // current stroke rather than the values from their last load.
                        editor.detailedPanel.load();
                        // DISPLAYER_NAME is the same name the editor's constructor passed to
                        // registerPanel for this panel.
                        editor.displayer.showPanel(editor.detailedPanel,
                                                   editor.DISPLAYER_NAME);
                    }
                }
            };

            edit.setFont(BasicStrokeAttributesEditor.preferedFont);
            // On macOS the edit button gets the pad button UI and no border.
            if (OSTricks.usingMac) {
                edit.setUI(new PadButtonUI());
                edit.setBorder(null);
            }

            // Pressing the well or the slider stamps eventKey before the edit that follows is
            // sent.
            colorWell.addMouseListener(editor.eventKeyMouseListener);
            slider.addMouseListener(editor.eventKeyMouseListener);
            edit.addActionListener(actionListener);

            // Two rows. The first holds the checkbox, the color well and a right-anchored edit
            // button that takes the spare width. The second holds the indented width label and the
            // slider, which spans two columns and fills horizontally.
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = c.WEST;
            c.gridx = 0;
            c.gridy = 0;
            c.insets = normalInsets;
            add(checkbox, c);
            c.gridx++;
            add(colorWell, c);
            c.gridx++;
            c.weightx = 1.0;
            c.anchor = c.EAST;
            add(edit, c);
	    c.gridy++;
            c.gridx = 0;
	    c.anchor = c.WEST;
	    c.insets = indentInsets;
            c.weightx = 0.0;
            add(sliderLabel, c);
            c.gridx++;
            c.anchor = c.WEST;
            c.fill = c.HORIZONTAL;
	    c.insets = normalInsets;
	    c.gridwidth = 2;
            c.weightx = 1.0;
            add(slider, c);
            slider.addChangeListener(changeListener);
            colorWell.addActionListener(actionListener);
            checkbox.addActionListener(actionListener);

            Dimension d = slider.getPreferredSize();
            d.width = 40;
            slider.setPreferredSize(d);
            Editor.setFont(this, BasicStrokeAttributesEditor.preferedFont,
			   null);
        }
    }

    /**
     * Both panels are built during field initialization, before the constructor body runs, and
     * each keeps a reference to this editor. The detailed one is shown through displayer, and the
     * simple one is returned by getPanel.
     */
    DetailedPanel detailedPanel = new DetailedPanel(this);
    SimplePanel simplePanel = new SimplePanel(this);
    DocumentManager docManager;
    SelectionModel selectionModel;

    /**
     * Counts the editors created in this class loader so each gets a distinct panel name. For
     * example, the first editor gets "stroke0" and the next gets "stroke1".
     */
    private static int dctr = 0;

    // We need a legal and unique name for our panel.
    String DISPLAYER_NAME =
        new StringBuffer("stroke").append(dctr++).toString();

    /**
     * Stores the collaborators and registers the detailed panel with the displayer under
     * DISPLAYER_NAME, along with the "STROKE_DISPLAY_NAME" key. It then wires the extract menu
     * item to its listener.
     */
    public BasicStrokeAttributesEditor(SelectionModel selectionModel,
                                       DocumentManager docManager,
                                       DisplaysPanels displayer) {
        super(selectionModel, docManager, displayer);
        this.selectionModel = selectionModel;
        // This is this class's own displayer field, which SimplePanel's edit button reads.
        this.displayer = displayer;
        this.docManager = docManager;
        displayer.registerPanel(detailedPanel, DISPLAYER_NAME,
                                "STROKE_DISPLAY_NAME");
        extractStroke.addActionListener(menuItemListener);

    }

    DisplaysPanels displayer;

    /**
     * Reloads both panels from the editor and updates the extract item. It does nothing while
     * shouldShow() returns false.
     */
    public void updatePanel() {
	if (!shouldShow())
	    return;
        simplePanel.load();
        detailedPanel.load();

	// A leading selection that implements HasMultipleStrokes counts as a group. Extraction is
	// offered only for an active stroke on a non-group, so either an inactive stroke or a group
	// disables the item.
	boolean isGroup = selectionModel.getLeadingSelection()
	    instanceof HasMultipleStrokes;
        extractStroke.setEnabled(isStrokeActive() && !isGroup);
    }
    
    public JPanel getPanel() {
        return simplePanel;
    }

    /**
     * Full stroke settings, split into blocks that are shown or hidden
     * depending on the kind of stroke being edited.
     */
    static class DetailedPanel extends SaveablePanel {
        /**
         * The combo boxes hold the label objects themselves as items. Both the listener and load()
         * match the selection by identity against these fields, so they must be the very instances
         * that were added.
         */
        LocalizedComboBox styleComboBox;

        LocalizedLabel plainButton;
        LocalizedLabel dashedButton;
        LocalizedLabel stylusButton;
        LocalizedLabel waveButton;

        LocalizedComboBox joinComboBox;
        LocalizedComboBox capComboBox;

        FloatSlider slider;

        /**
         * The join combo and the cap combo each need their own round label because selections are
         * matched by identity. capRoundButton uses the same text key as this one.
         */
        LocalizedLabel roundButton;
        LocalizedLabel miterButton;
        LocalizedLabel bevelButton;
        LocalizedLabel capLabel;
        LocalizedLabel capButtButton;
        LocalizedLabel capSquareButton;
        LocalizedLabel capRoundButton;

        LocalizedRadioButton onButton;
        LocalizedRadioButton offButton;

        /**
         * The integer slider ranges map to stroke values by fixed factors. Wave length 10 to 100
         * is divided by 2.5, giving 4 to 40. Amplitude 1 to 100 is divided by 5, giving 0.2 to 20.
         * Dash 2 to 300 is divided by 10, giving 0.2 to 30.
         */
        LocalizedSlider waveLengthSlider;
        LocalizedSlider waveAmplitudeSlider;
        LocalizedLabel dashLabel;
        LocalizedSlider dashSlider;
        AnglePanel anglePanel;

        LocalizedLabel typeLabel;
        LocalizedLabel widthLabel;
        LocalizedLabel joinLabel;
        LocalizedLabel penLabel;
        LocalizedLabel lengthLabel;
        LocalizedLabel amplitudeLabel;
        LocalizedLabel colorLabel;
        LocalizedLabel transparencyLabel;
        LocalizedLabel onLabel;

        ColorWell colorWell;
        /**
         * Its range of 0 to 255 matches a Color's alpha value, which load() copies in directly.
         */
        LocalizedSlider transparencySlider;

        ActionListener actionListener;
        ChangeListener changeListener;
        final BasicStrokeAttributesEditor editor;

        public DetailedPanel(BasicStrokeAttributesEditor editor) {
            this.editor = editor;
            plainButton = new LocalizedLabel("STROKE_SIMPLE_BUTTON");
            dashedButton = new LocalizedLabel("STROKE_DOTTED_BUTTON");
            stylusButton = new LocalizedLabel("STROKE_MODERN_BUTTON");
            waveButton = new LocalizedLabel("STROKE_WAVE_BUTTON");

            slider = new FloatSlider(0.2f, 20f);

            roundButton = new LocalizedLabel("STROKE_ROUND_BUTTON");
            miterButton = new LocalizedLabel("STROKE_MITER_BUTTON");
            bevelButton = new LocalizedLabel("STROKE_BEVEL_BUTTON");
            capLabel = new LocalizedLabel("STROKE_CAP_BUTTON");
            capButtButton = new LocalizedLabel("STROKE_NONE_BUTTON");
            capSquareButton = new LocalizedLabel("STROKE_SQUARE_BUTTON");
            capRoundButton = new LocalizedLabel("STROKE_ROUND_BUTTON");

            onButton = new LocalizedRadioButton("STROKE_ON_BUTTON");
            offButton = new LocalizedRadioButton("STROKE_OFF_BUTTON");

            waveLengthSlider = new LocalizedSlider(10, 100);
            waveAmplitudeSlider = new LocalizedSlider(1, 100);
            dashLabel = new LocalizedLabel("STROKE_DOT_LENGTH_LABEL");
            dashSlider = new LocalizedSlider(2, 300);
            anglePanel = new AnglePanel(false, true, false);

            typeLabel = new LocalizedLabel("STROKE_TYPE_LABEL");
            widthLabel = new LocalizedLabel("STROKE_WIDTH_LABEL");
            joinLabel = new LocalizedLabel("STROKE_JOIN_LABEL");
            penLabel = new LocalizedLabel("STROKE_PEN_ANGLE_LABEL");
            lengthLabel = new LocalizedLabel("STROKE_WAVE_LENGTH_LABEL");
            amplitudeLabel = new LocalizedLabel("STROKE_WAVE_AMPLITUDE_LABEL");
            colorLabel = new LocalizedLabel("STROKE_COLOR_LABEL");
            transparencyLabel = new LocalizedLabel("STROKE_OPACITY_LABEL");

            onLabel = new LocalizedLabel("STROKE_LABEL");
            colorWell = new ColorWell(Color.black);
            transparencySlider = new LocalizedSlider(0, 255);

            // Applies the chosen option to the editor, then reloads the whole panel so that, for
            // example, picking a stroke type at once shows the matching blocks. The reload runs
            // with adjustingControls raised, so the combo updates it makes come back here and
            // return early.
            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (adjustingControls > 0)
                        return;
                    Object src = e.getSource();
                 
                    if (src == onButton || src == offButton) {
                        editor.setStrokeActive(onButton.isSelected());
                    }
                    else if (src == styleComboBox) {
                        Object sel = styleComboBox.getSelectedItem();
                        // The type codes sent are plain 3, dashed 0, stylus 1 and wave 2. The
                        // combo order is plain, dashed, stylus, wave, so an item's code is not its
                        // index.
                        if (sel == plainButton)
                            editor.setStrokeType(3);
                        else if (sel == dashedButton)
                            editor.setStrokeType(0);
                        else if (sel == stylusButton)
                            editor.setStrokeType(1);
                        else if (sel == waveButton)
                            editor.setStrokeType(2);
                    }
                    else if (src == joinComboBox) {
                        Object sel = joinComboBox.getSelectedItem();
                        if (sel == bevelButton)
                            editor.setJoinType(BasicStroke.JOIN_BEVEL);
                        else if (sel == miterButton)
                            editor.setJoinType(BasicStroke.JOIN_MITER);
                        else if (sel == roundButton)
                            editor.setJoinType(BasicStroke.JOIN_ROUND);
                    }
                    else if (src == capComboBox) {
                        Object sel = capComboBox.getSelectedItem();
                        if (sel == capButtButton)
                            editor.setCapType(BasicStroke.CAP_BUTT);
                        else if (sel == capRoundButton)
                            editor.setCapType(BasicStroke.CAP_ROUND);
                        else if (sel == capSquareButton) {
                            editor.setCapType(BasicStroke.CAP_SQUARE);
			}                        
                    }
                    else if (src == colorWell) {
                        editor.setStrokePaint(colorWell.getColor(),
                                              editor.eventKey);
                    }

                    // This runs after every handled source, including the on/off buttons, so
                    // enabled states and block visibility follow the new value.
                    load();
                }
            };

            changeListener = new ChangeListener() {
		// Stores the last integer value seen for each slider, keyed by the slider itself. An event
		// whose value matches the stored one is dropped, and only JSlider sources go through this
		// filter.
		Hashtable lastValues = new Hashtable();

                public void stateChanged(ChangeEvent e) {
                    Object src = e.getSource();
		    if (src instanceof JSlider) {
			Integer i = (Integer)lastValues.get(src);
			if (i != null 
			    && i.intValue() == ((JSlider)src).getValue())
			    return;
			// The value is stored before the adjustingControls check, so values set by load() are
			// remembered as well.
			lastValues.put(src,
				       new Integer(((JSlider)src).getValue()));
		    }
                    if (adjustingControls > 0)
                        return;

                    if (src == slider) {
                        editor.setStrokeWidth(slider.getFloatValue(),
                                              editor.eventKey);
                    }
                    else if (src == transparencySlider) {
                        editor.setStrokeOpacity(transparencySlider.getValue(),
                                                editor.eventKey);
                    }
                    else if (src == dashSlider) {
                        // For example, a slider value of 25 sends a dash size of 2.5.
                        editor.setDashSize(dashSlider.getValue() / 10f,
                                           editor.eventKey);
				     }
                    else if (src == anglePanel) {
                        editor.setCalligraphyAngle(anglePanel.getAngle(),
						   editor.eventKey);
		    }
                    else if (src == waveLengthSlider) {
                        // The slider value is the wave length times 2.5.
                        editor.setWaveLength(waveLengthSlider.getValue() / 2.5f,
					     editor.eventKey);
		    }
                    else if (src == waveAmplitudeSlider) {
                        // For example, a slider value of 15 gives an amplitude of 3.0, and 7 gives
                        // 1.4.
                        float f = 1f * waveAmplitudeSlider.getValue() / 5f;
                        editor.setWaveAmplitude(f, editor.eventKey);
                    }
                }
            };

            // A counter: load() raises it on entry and lowers it on exit, and both listeners
            // ignore events while it is above zero.
            adjustingControls = 0;
            this.setLayout(new GridBagLayout());

            // Every control that sends a keyed edit gets the press-time listener.
            slider.addMouseListener(editor.eventKeyMouseListener);
            waveAmplitudeSlider.addMouseListener(editor.eventKeyMouseListener);
            waveLengthSlider.addMouseListener(editor.eventKeyMouseListener);
            dashSlider.addMouseListener(editor.eventKeyMouseListener);
            anglePanel.addMouseListener(editor.eventKeyMouseListener);
            colorWell.addMouseListener(editor.eventKeyMouseListener);
            transparencySlider.addMouseListener(editor.eventKeyMouseListener);

            GridBagConstraints c = new GridBagConstraints();
            ButtonGroup group = new ButtonGroup();
            styleComboBox = new LocalizedComboBox();
            styleComboBox.setRenderer(getLabelCellRenderer());
            styleComboBox.addItem(plainButton);
            styleComboBox.addItem(dashedButton);
            styleComboBox.addItem(stylusButton);
            styleComboBox.addItem(waveButton);

            joinComboBox = new LocalizedComboBox();
            joinComboBox.setRenderer(getLabelCellRenderer());
            joinComboBox.addItem(roundButton);
            joinComboBox.addItem(miterButton);
            joinComboBox.addItem(bevelButton);

            capComboBox = new LocalizedComboBox();
            capComboBox.setRenderer(getLabelCellRenderer());
            capComboBox.addItem(capRoundButton);
            capComboBox.addItem(capButtButton);
            capComboBox.addItem(capSquareButton);

            group = new ButtonGroup();
            group.add(onButton);
            group.add(offButton);

            // Each block is its own grid bag panel, so load() can show or hide it as one unit. The
            // constraints object c is reused, and any field a block does not reset carries over
            // from the block before it.
            activateRow = new JPanel(new GridBagLayout());
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 1.0;
            c.insets = normalInsets;
            c.anchor = c.WEST;
            activateRow.add(onLabel, c);
            c.gridx++;
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            c.anchor = c.WEST;
            c.weightx = 1.0;
            activateRow.add(buttonPanel, c);
            buttonPanel.add(onButton);
            buttonPanel.add(offButton);

            typeBlock = new JPanel(new GridBagLayout());
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 1.0;
            c.insets = normalInsets;
            c.anchor = c.WEST;
            c.gridwidth = 1;
            typeBlock.add(typeLabel, c);
            c.gridx++;
            c.weightx = 1.0;
            typeBlock.add(styleComboBox, c);

            widthBlock = new JPanel(new GridBagLayout());
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 1.0;
            c.insets = normalInsets;
            c.anchor = c.WEST;
            widthBlock.add(widthLabel, c);
            c.gridx++;
            c.weightx = 1.0;
            c.fill = c.HORIZONTAL;
            widthBlock.add(slider, c);

            dashedBlock = new JPanel(new GridBagLayout());
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 1.0;
            c.insets = normalInsets;
            c.anchor = c.WEST;
            dashedBlock.add(dashLabel, c);
            c.gridx++;
            c.weightx = 1.0;
            c.fill = c.HORIZONTAL;
            dashedBlock.add(dashSlider, c);

            waveBlock = new JPanel(new GridBagLayout());
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 1.0;
            c.insets = normalInsets;
            c.anchor = c.WEST;
            waveBlock.add(lengthLabel, c);
            c.gridx++;
            c.weightx = 1.0;
            c.fill = c.HORIZONTAL;
            waveBlock.add(waveLengthSlider, c);
            c.gridx = 0;
            c.gridy++;
            c.weightx = 0.0;
            c.weighty = 1.0;
            c.insets = normalInsets;
            waveBlock.add(amplitudeLabel, c);
            c.gridx++;
            c.weightx = 1.0;
            c.fill = c.HORIZONTAL;
            waveBlock.add(waveAmplitudeSlider, c);

            // The separator spans the full row, and the join and cap label/combo pairs sit side by
            // side on the row below.
            capAndJoinBlock = new JPanel(new GridBagLayout());
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.insets = normalInsets;
            c.anchor = c.WEST;
            c.fill = c.HORIZONTAL;
            c.gridwidth = c.REMAINDER;
            capAndJoinBlock.add(editor.getJSeparator(SwingConstants.HORIZONTAL), c);
            c.gridy++;
            c.fill = c.NONE;
            c.gridwidth = 1;
            capAndJoinBlock.add(joinLabel, c);
            c.gridx++;
            capAndJoinBlock.add(joinComboBox, c);
            c.gridx++;
            capAndJoinBlock.add(capLabel, c);
            c.gridx++;
            capAndJoinBlock.add(capComboBox, c);

            calligraphyRow = new JPanel(new GridBagLayout());
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.insets = normalInsets;
            c.anchor = c.WEST;
            c.fill = c.NONE;
            c.gridwidth = 1;
            calligraphyRow.add(penLabel, c);
            c.gridx++;
            calligraphyRow.add(anglePanel, c);

            // Holds the color and opacity rows. load() hides the whole block when the paint is not
            // a solid Color.
            paintBlock = new JPanel(new GridBagLayout());
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 1.0;
            c.insets = normalInsets;
            c.anchor = c.WEST;
            c.fill = c.HORIZONTAL;
            c.gridwidth = c.REMAINDER;
            paintBlock.add(editor.getJSeparator(SwingConstants.HORIZONTAL), c);
            c.gridy++;
            c.gridwidth = 1;
            c.fill = c.NONE;
            paintBlock.add(colorLabel, c);
            c.gridx++;
            paintBlock.add(colorWell, c);
            c.gridy++;
            c.gridx = 0;
            paintBlock.add(transparencyLabel, c);
            c.gridx++;
            c.weightx = 1.0;
            c.gridwidth = c.REMAINDER;
            c.fill = c.HORIZONTAL;
            paintBlock.add(transparencySlider, c);

            // Blocks are stacked one per row at full width with no insets. The dashed, wave,
            // calligraphy and cap/join blocks start hidden until load() decides which ones apply.
            c.gridx = 0;
            c.gridy = 0;
            c.fill = c.HORIZONTAL;
            c.insets = new Insets(0, 0, 0, 0);
            c.gridwidth = c.REMAINDER;

            this.add(activateRow, c);
            c.gridy++;
            this.add(typeBlock, c);
            c.gridy++;
            this.add(widthBlock, c);
            c.gridy++;
            dashedBlock.setVisible(false);
            this.add(dashedBlock, c);
            c.gridy++;
            waveBlock.setVisible(false);
            this.add(waveBlock, c);
            c.gridy++;
            calligraphyRow.setVisible(false);
            this.add(calligraphyRow, c);
            c.gridy++;
            capAndJoinBlock.setVisible(false);
            this.add(capAndJoinBlock, c);
            c.gridy++;
            this.add(paintBlock, c);


            // Listeners are attached only after all items are in the combos, so the combos'
            // automatic first-item selection never reaches the editor.
            styleComboBox.addActionListener(actionListener);
            joinComboBox.addActionListener(actionListener);
            capComboBox.addActionListener(actionListener);
            slider.addChangeListener(changeListener);
            dashSlider.addChangeListener(changeListener);
            anglePanel.addChangeListener(changeListener);
            waveAmplitudeSlider.addChangeListener(changeListener);
            waveLengthSlider.addChangeListener(changeListener);
            onButton.addActionListener(actionListener);
            offButton.addActionListener(actionListener);
            transparencySlider.addChangeListener(changeListener);
            colorWell.addActionListener(actionListener);

            Editor.setFont(this, BasicStrokeAttributesEditor.preferedFont,
			   null);
        }

        JPanel activateRow;
        JPanel typeBlock;
        JPanel widthBlock;
        JPanel dashedBlock;
        JPanel waveBlock;
        JPanel capAndJoinBlock;
        JPanel calligraphyRow;
        JPanel paintBlock;

        int adjustingControls;

        // Called by the outside code when the panel needs to track current
        // settings.
        public void load() {
            // Incremented first, so every control update below is ignored by the listeners.
            adjustingControls++;

            boolean on = editor.isStrokeActive();

            onButton.setSelected(on);
            offButton.setSelected(!on);
            MiscAWT.setEnabled(this, on, new Component[] {onButton, offButton,
                                                          onLabel});

            Paint p = editor.getStrokePaint();
            if (p instanceof Color) {
                Color c = (Color)p;
                transparencySlider.setValue(c.getAlpha());
                colorWell.setColor(c);
                paintBlock.setVisible(true);
            }
            else {
                paintBlock.setVisible(false);
	    }

            Stroke s = editor.getStroke();
            // A wrapped stroke is unwrapped one level, and the inner stroke is what the controls
            // show; a wrapper around a WaveStroke, for example, loads as a wave.
            if (s instanceof HasInnerStroke) {
                s = ((HasInnerStroke)s).getInnerStroke();
	    }

            // This fallback width is used when the stroke is none of the three handled types,
            // including null. In that case block visibility is left as it was.
            float width = 2;
            if (s instanceof BasicStroke) {
                capAndJoinBlock.setVisible(true);
                calligraphyRow.setVisible(false);
                waveBlock.setVisible(false);

                BasicStroke b = (BasicStroke)s;
                width = b.getLineWidth();
                int i = b.getLineJoin();
                if (i == BasicStroke.JOIN_BEVEL) {
                    joinComboBox.setSelectedItem(bevelButton);
                }
                else if (i == BasicStroke.JOIN_MITER) {
                    joinComboBox.setSelectedItem(miterButton);
                } else if (i == BasicStroke.JOIN_ROUND) {
                    joinComboBox.setSelectedItem(roundButton);
                }

                i = b.getEndCap();
                if (i == BasicStroke.CAP_BUTT) {
                    capComboBox.setSelectedItem(capButtButton);
                }
                else if (i == BasicStroke.CAP_ROUND) {
                    capComboBox.setSelectedItem(capRoundButton);
                }
                else if (i == BasicStroke.CAP_SQUARE) {
                    capComboBox.setSelectedItem(capSquareButton);
                }

                // Only the first dash entry is shown. It is scaled by 10, rounded and clamped to
                // the slider range, so 1.26 becomes 13, while 0.04 becomes 0 and is raised to 2.
                float[] f = b.getDashArray();
                if (f == null) {
                    styleComboBox.setSelectedItem(plainButton);
                    dashedBlock.setVisible(false);
                }
                else {
                    dashedBlock.setVisible(true);
                    styleComboBox.setSelectedItem(dashedButton);
                    dashSlider.setValue
                            (Math.max(dashSlider.getMinimum(),
                                      Math.min(dashSlider.getMaximum(),
                                               (int)(f[0] * 10f + 0.5f))));
                }
            }
            else if (s instanceof CalligraphyStroke) {
                dashedBlock.setVisible(false);
                capAndJoinBlock.setVisible(false);
                calligraphyRow.setVisible(true);
                waveBlock.setVisible(false);
                styleComboBox.setSelectedItem(stylusButton);

                CalligraphyStroke z = (CalligraphyStroke)s;
                width = z.width;
                anglePanel.setAngle(z.angle);
            }
            else if (s instanceof WaveStroke) {
                dashedBlock.setVisible(false);
                capAndJoinBlock.setVisible(true);
                calligraphyRow.setVisible(false);
                waveBlock.setVisible(true);
                styleComboBox.setSelectedItem(waveButton);

                // For example, a wave length of 8 gives 20.5, which is truncated to a slider value
                // of 20. An amplitude of 3 gives 15.5, which becomes 15.
                WaveStroke w = (WaveStroke)s;

                // The slider value is the wave length times 2.5.
                waveLengthSlider.setValue((int)(w.getWaveLength()
                                         * 2.5 + 0.5));

                // The slider value is the amplitude times 5.
                waveAmplitudeSlider.setValue((int)(w.getWaveAmplitude()
					     * 5f + 0.5f));

                width = w.getLineWidth();
            }
            // A width below the slider's float minimum displays as that minimum; with the 0.2 to
            // 20 range, 0.1 shows as 0.2.
            if (width < slider.getFloatMinimum())
                slider.setFloatValue(slider.getFloatMinimum());
            else {
                slider.setFloatValue(width);
            }

            // This balances the increment made on entry. While the count stays above zero, both
            // listeners ignore user edits.
            adjustingControls--;
        }

        /**
         * The controls write to the editor as they change, so save has nothing to commit and
         * reports success.
         */
        public boolean save() {
            return true;
        }

        public boolean isDirty() {
            return true;
        }
    }
}
