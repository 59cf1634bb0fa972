/*
 * Builds a registration frame from a Registrar, asking it for the title, picture, text and which
 * controls to offer. A GridBagLayout stacks the optional picture, the text, an optional code row
 * and a right-aligned button row. The buttons call back into the registrar (buyCode, register) or
 * open its completion URL. Every path that ends the window goes through close(), which checks
 * isLockedDown() first.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * The registration window: the registrar's picture and text (days left in the trial, or
 * that it has expired), a field for a registration code, and buttons to register, to buy a
 * code, to register online, and to go on evaluating - or, once the trial is over, to quit.
 * Closing the window of a locked program quits it too.
 */
public class RegistrationDialog extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * The source of every label, permission and action the window uses; read again in close() at
	 * the moment the window ends.
	 */
	final Registrar registrar;
	JTextField codeField = new JTextField(22);
	JTextArea textArea = new JTextArea();
	JButton registerButton;
	JButton buyButton;
	JButton onlineButton;
	JButton continueButton;

	public RegistrationDialog(Registrar registrar) {
		super(registrar.registrationDialogTitle());
		this.registrar = registrar;
		if (Tech4Learning.frameIconImage != null)
			setIconImage(Tech4Learning.frameIconImage);
		// With the default HIDE_ON_CLOSE the title-bar button would hide the frame without asking
		// close() whether the program is locked.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		JPanel content = new JPanel(new GridBagLayout());
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 10, 0);
		BufferedImage image = registrar.getImage();
		// A picture 16 pixels wide or narrower is left out, and the text then takes row 0 instead
		// of row 1.
		if (image != null && image.getWidth() > 16) {
			content.add(new JLabel(new ImageIcon(image)), c);
			c.gridy++;
		}

		textArea.setText(registrar.getText());
		textArea.setEditable(false);
		textArea.setFocusable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setOpaque(false);
		textArea.setFont(UIManager.getFont("Label.font"));
		textArea.setColumns(40);
		content.add(textArea, c);

		// The code row splits into two columns: the label at gridx 0 and the stretching field at
		// gridx 1.
		if (registrar.canRegister()) {
			c.gridy++;
			c.gridwidth = 1;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(0, 0, 10, 6);
			content.add(new JLabel(text("RegistrationDialog.CodeLabel", "Registration code:")), c);
			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 0, 10, 0);
			content.add(codeField, c);
			// Restores a single full-width column so that the button row below spans both cells.
			c.gridx = 0;
			c.gridwidth = 2;
		}

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		// Each button exists only when the registrar offers its action, so registerButton,
		// buyButton and onlineButton may stay null.
		if (registrar.isPurchasable()) {
			buyButton = new JButton(text("RegistrationDialog.BuyButton", "Buy a Code..."));
			buyButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					RegistrationDialog.this.registrar.buyCode();
				}
			});
			buttons.add(buyButton);
		}
		if (registrar.getCompletionURL() != null) {
			onlineButton = new JButton(text("RegistrationDialog.OnlineButton", "Register Online..."));
			onlineButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					registerOnline();
				}
			});
			buttons.add(onlineButton);
		}
		if (registrar.canRegister()) {
			registerButton = new JButton(text("RegistrationDialog.RegisterButton", "Register"));
			registerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					register();
				}
			});
			buttons.add(registerButton);
		}
		if (registrar.isLockedDown()) {
			continueButton = new JButton(text("RegistrationDialog.QuitButton", "Quit"));
		} else {
			continueButton = new JButton(text("RegistrationDialog.ContinueButton", "Continue Evaluation"));
		}
		continueButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		buttons.add(continueButton);
		// Enter presses Continue or Quit, not Register, so it never submits whatever is in the
		// code field.
		getRootPane().setDefaultButton(continueButton);

		c.gridy++;
		// Set here again because, without the code row, the anchor would still be the default
		// CENTER.
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(6, 0, 0, 0);
		content.add(buttons, c);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(content, BorderLayout.CENTER);
		setResizable(false);
	}

	/**
	 * Uses the localized string for key when Strings has one, and the English fallback otherwise.
	 */
	private static String text(String key, String fallback) {
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	/** Tries the code in the field; on success the window closes. */
	void register() {
		// The typed text is passed through the registrar's normalize before it is checked.
		String code = registrar.normalize(codeField.getText());
		String error = registrar.register(code, "", true);
		// A non-null result is the reason for refusal: it is shown and the window stays open for
		// another try.
		if (error != null) {
			MessageDialog.showErrorDialog(this, error);
			return;
		}
		MessageDialog.showDialog(this, getTitle(), MessageDialog.INFORMATION_ICON,
			text("RegistrationDialog.SuccessMessage", "Thank you for registering."), null,
			MessageDialog.interpretOptions(0), null, null, null, true);
		setVisible(false);
	}

	/**
	 * Opens the registrar's online registration page in the web browser.
	 *
	 * @return whether the page could be opened.
	 */
	public boolean registerOnline() {
		String url = registrar.getCompletionURL();
		// Returns false without a message; the Online button is only built when this URL is
		// non-null.
		if (url == null)
			return false;
		boolean opened = OSTricks.openURL(url);
		if (!opened)
			MessageDialog.showErrorDialog(this, text("RegistrationDialog.OnlineError",
				"The registration page could not be opened."));
		return opened;
	}

	/**
	 * Hides the window so that the waiting registrar goes on. A locked program cannot be
	 * used, so it quits instead.
	 */
	void close() {
		// System.exit does not return, so a locked program never reaches setVisible below.
		if (registrar.isLockedDown()) {
			System.exit(0);
		}
		setVisible(false);
	}
}
