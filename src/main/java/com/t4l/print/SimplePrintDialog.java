/*
 * A dialog shows eight layout buttons for printing an array of Paintables, plus Advanced and
 * Cancel buttons. The constructor fetches the printer's default PageFormat first, so a failure
 * there throws NonReportedException before any UI is built. Each layout button sends a mode number
 * 0 to 7 to print, which writes the mode, orientation and margins into PreferenceManager.roaming,
 * hides the dialog and calls Print.printPaintable. Advanced hides this dialog and opens a
 * PrintPageDialog in pages-per-sheet mode. Cancel hides the dialog and throws
 * UserCancelledException.
 */
package com.t4l.print;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.NonReportedException;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedDialog;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This is a print dialog that shows different layouts to choose from.  It sets up
 * a print profile for the chosen layout and then prints.
 */
public class SimplePrintDialog extends LocalizedDialog
{
	ApplicationFrame owner;
	Paintable paintable[];
	/**
	 * Set once in the constructor. print reads only its Paper, to size the comic book layouts.
	 */
	PageFormat pageFormat;
	boolean showPrintDialog = true;

	LocalizedButton cancelButton, advancedButton;
	LocalizedToolbarButton fullpageButton;
	LocalizedToolbarButton tabletentButton;
	LocalizedToolbarButton greetingcardButton;
	LocalizedToolbarButton bookletButton;
	LocalizedToolbarButton comicbook4Button;
	LocalizedToolbarButton comicbook6Button;
	LocalizedToolbarButton tradingcardsButton;
	LocalizedToolbarButton thumbnailsButton;

	/**
	 * One listener serves all ten buttons and maps each layout button to the mode index documented
	 * on print.
	 */
	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
		Object src = e.getSource();
			if(src == fullpageButton)
				print(0);
			else if(src == tabletentButton)
				print(1);
			else if(src == greetingcardButton)
				print(2);
			else if(src == bookletButton)
				print(3);
			else if(src == comicbook4Button)
				print(4);
			else if(src == comicbook6Button)
				print(5);
			else if(src == tradingcardsButton)
				print(6);
			else if(src == thumbnailsButton)
				print(7);
			else if(src == cancelButton)
			{
				setVisible(false);
				// Cancellation is signalled by an exception thrown out of the listener after the
				// dialog is hidden.
				throw new UserCancelledException();
			}
			else if(src == advancedButton)
			{
				setVisible(false);

				// On a Mac this blocks the calling thread for about 750 ms, in 100 ms sleeps,
				// before the next window opens. An interrupt only prints a stack trace, and the
				// loop keeps going until the time is up.
				if(OSTricks.usingMac)
				{
				long t = System.currentTimeMillis();
					while(System.currentTimeMillis() - t < 750)
					{
						try
						{
							Thread.sleep(100);
						}
						catch(InterruptedException ie)
						{
							ie.printStackTrace();
						}
					}
				}

				PrintPageDialog ppd = new PrintPageDialog(owner, paintable,
					PrintPageDialog.Mode.PAGES_PER_SHEET);
				ppd.setVisible(true);
			}
		}
	};

	/**
	 * Modes: 0 full page, 1 table tent, 2 greeting card, 3 booklet,
	 * 4 comic book (4), 5 comic book (6), 6 trading cards, 7 thumbnails.
	 */
	private void print(int mode)
	{
		// Scaling and collapse-space are switched off for every mode before any mode-specific
		// settings are written.
		PreferenceManager.roaming.setBoolean("print.pageformat.scaling", false);
		PreferenceManager.roaming.setBoolean("print.pageformat.collapsespace", false);

	Paper paper = pageFormat.getPaper();

		// paintable must be non-empty. The layout is based on the first element: landscape when it
		// is wider than tall, otherwise portrait.
		int orientation = PageFormat.PORTRAIT;
		if(paintable[0].getHeight() < paintable[0].getWidth())
			orientation = PageFormat.LANDSCAPE;

		PreferenceManager.roaming.setInt("print.mode", mode);

		// Modes 4 and 5 are left out here because they get centering margins computed below. Every
		// other mode gets a fixed 18 on each side, the same 18 that is taken twice (36) off the
		// paper size later.
		if(mode == 2
			|| mode == 0
			|| mode == 1
			|| mode == 3
			|| mode == 6
			|| mode == 7)
		{
			PreferenceManager.roaming.setFloat("print.pageformat.margin.left", 18.0f);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.top", 18.0f);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.right", 18.0f);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.bottom", 18.0f);
		}

		// Mode 1 is always portrait. Modes 5 and 7 reverse the shape rule and go landscape only
		// when the first paintable is taller than wide. Modes 0, 2, 3, 4 and 6 keep the choice
		// made above.
		if(mode == 1)
			orientation = PageFormat.PORTRAIT;
		else if(mode == 3)
		{
			//leave it alone
		}
		else if(mode == 7 || mode == 5)
		{
			orientation = PageFormat.PORTRAIT;
			if(paintable[0].getHeight() > paintable[0].getWidth())
				orientation = PageFormat.LANDSCAPE;
		}

		PreferenceManager.roaming.setInt("print.pageformat.orientation", orientation);

		// Mode 4 fits a 2 by 2 grid, with each cell half the printable width and height. For
		// example, 612x792 paper gives 576x756 and 288x378 cells. A 400x300 paintable is
		// landscape, so w=300 and h=400, the ratio is min(0.96, 0.945), and the scaled size is
		// 283x378. That gives xmargin 23 and ymargin 18.
		if(mode == 4)
		{
		double paperWidth = paper.getWidth() - 36;
		double paperHeight = paper.getHeight() - 36;
			double mw, mh, w, h;
			if(orientation == PageFormat.PORTRAIT)
			{
				mw = paperWidth * 0.5;
				mh = paperHeight * 0.5;
				w = paintable[0].getWidth();
				h = paintable[0].getHeight();
			}
			else
			{
				mw = paperWidth * 0.5;
				mh = paperHeight * 0.5;
				h = paintable[0].getWidth();
				w = paintable[0].getHeight();
			}

			double wratio = (mw * 1.0) / (w * 1.0);
			double hratio = (mh * 1.0) / (h * 1.0);
			double ratio = Math.min(wratio, hratio);
			// The scaled size is truncated to whole units before the margins are worked out, so
			// any leftover fraction goes into the margins.
			w = (int)(w * ratio);
			h = (int)(h * ratio);
			// Half of the space the two cells leave unused goes to each side, on top of the base
			// 18, which centers the grid.
			float xmargin = (float)(((paperWidth - (w * 2.0)) * 0.5)) + 18;
			float ymargin = (float)(((paperHeight - (h * 2.0)) * 0.5)) + 18;

			PreferenceManager.roaming.setFloat("print.pageformat.margin.left", xmargin);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.top", ymargin);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.right", xmargin);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.bottom", ymargin);
		}
		else if(mode == 5)
		{
		// Mode 5 uses a 2-column by 3-row grid. The cell height is 0.33 of the printable height,
		// so three rows fill at most 99% and the rest is added to the vertical margins.
		double paperWidth = paper.getWidth() - 36;
		double paperHeight = paper.getHeight() - 36;
			double mw, mh, w, h;
			if(orientation == PageFormat.PORTRAIT)
			{
				mw = paperWidth * 0.5;
				mh = paperHeight * 0.33;
				w = paintable[0].getWidth();
				h = paintable[0].getHeight();
			}
			else
			{
				mw = paperWidth * 0.5;
				mh = paperHeight * 0.33;
				h = paintable[0].getWidth();
				w = paintable[0].getHeight();
			}

			double wratio = (mw * 1.0) / (w * 1.0);
			double hratio = (mh * 1.0) / (h * 1.0);
			double ratio = Math.min(wratio, hratio);
			w = (int)(w * ratio);
			h = (int)(h * ratio);
			float xmargin = (float)(((paperWidth - (w * 2.0)) * 0.5)) + 18;
			float ymargin = (float)(((paperHeight - (h * 3.0)) * 0.5)) + 18;

			PreferenceManager.roaming.setFloat("print.pageformat.margin.left", xmargin);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.top", ymargin);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.right", xmargin);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.bottom", ymargin);
		}

		// The dialog is hidden before printing starts, so any error dialog below appears over the
		// owner frame.
		setVisible(false);

		if(OSTricks.usingMac)
		{
		long t = System.currentTimeMillis();
			while(System.currentTimeMillis() - t < 750)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException ie)
				{
					ie.printStackTrace();
				}
			}
		}

		try
		{
			// Print failures are printed and shown in a message, and the dialog is already hidden by this point.
			Print.printPaintable(owner, paintable, false, showPrintDialog);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// A user cancellation is only logged. Any other failure shows its message, or toString
			// when there is none, under the dialog's title key.
			if(!(ex instanceof UserCancelledException))
				JOptionPane.showMessageDialog(owner,
					ex.getMessage() != null ? ex.getMessage() : ex.toString(),
					Strings.getDefaultStrings().get("PrintPageDialog.SimpleDialogTitle"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public SimplePrintDialog(ApplicationFrame owner, Paintable paintable[], boolean showPrintDialog)
	{
		super(owner, Strings.getDefaultStrings(), "PrintPageDialog.SimpleDialogTitle", true);

		this.owner = owner;
		this.paintable = paintable;
		this.showPrintDialog = showPrintDialog;
		setResizable(false);

	PrinterJob printerJob = PrinterJob.getPrinterJob();

		try
		{
			// The default page is fetched right away because print depends on it. Any Throwable
			// becomes a NonReportedException, so the constructor fails instead of returning a
			// dialog without a PageFormat.
			pageFormat = printerJob.defaultPage();
		}
		catch(Throwable t)
		{
			//if getDefaultPrinterName fails on Windows, then
			//we have no printer
			if(t.getMessage() != null && t.getMessage().indexOf("getDefaultPrinterName") != -1 && !OSTricks.usingMac)
				throw new NonReportedException(Strings.getDefaultStrings().get("Print.WindowsNoPrinterError"));
			else
				throw new NonReportedException(t);
		}

		cancelButton = new LocalizedButton(Strings.getDefaultStrings(),
			"PrintPageDialog.CancelButton");
		advancedButton = new LocalizedButton(Strings.getDefaultStrings(),
			"PrintPageDialog.AdvancedButton");

		cancelButton.addActionListener(actionListener);
		advancedButton.addActionListener(actionListener);

		// makeButton attaches the shared listener, so every layout button ends up in print through
		// its mode index.
		fullpageButton = makeButton(Strings.getDefaultStrings(),
			"PrintPageDialog.FullPageButton", "print/resources/dialogPrintPage1.png");

		tabletentButton = makeButton(Strings.getDefaultStrings(),
			"PrintPageDialog.TableTentButton", "print/resources/dialogPrintTent2.png");

		greetingcardButton = makeButton(Strings.getDefaultStrings(),
			"PrintPageDialog.GreetingCardButton", "print/resources/dialogPrintCard2.png");

		bookletButton = makeButton(Strings.getDefaultStrings(),
			"PrintPageDialog.BookletButton", "print/resources/dialogPrintBooklet4.png");

		comicbook4Button = makeButton(Strings.getDefaultStrings(),
			"PrintPageDialog.ComicBook4Button", "print/resources/dialogPrintComic4.png");

		comicbook6Button = makeButton(Strings.getDefaultStrings(),
			"PrintPageDialog.ComicBook6Button", "print/resources/dialogPrintComic6.png");

		tradingcardsButton = makeButton(Strings.getDefaultStrings(),
			"PrintPageDialog.TradingCardButton", "print/resources/dialogPrintCards9.png");

		thumbnailsButton = makeButton(Strings.getDefaultStrings(),
			"PrintPageDialog.ThumbnailsButton", "print/resources/dialogPrintThumb12.png");

	Color bg = MiscAWT.getDarkenedBackgroundColor();
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(new RoundedBorder(bg));

	GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;

		// The first row holds modes 0 to 3 and the second row modes 4 to 7, in four columns. The
		// gridx++ after the last button of each row has no effect, because gridx is reset or the
		// constraints are rebuilt.
		p.add(fullpageButton, gbc);
		gbc.gridx++;
		p.add(tabletentButton, gbc);
		gbc.gridx++;
		p.add(greetingcardButton, gbc);
		gbc.gridx++;
		p.add(bookletButton, gbc);
		gbc.gridx++;

		gbc.gridy++;
		gbc.gridx = 0;
		p.add(comicbook4Button, gbc);
		gbc.gridx++;
		p.add(comicbook6Button, gbc);
		gbc.gridx++;
		p.add(tradingcardsButton, gbc);
		gbc.gridx++;
		p.add(thumbnailsButton, gbc);
		gbc.gridx++;

		MiscAWT.tintPanel(p, bg);

	JPanel p2 = new JPanel(new GridBagLayout());

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		// The button grid spans all four columns of the outer panel. The row below splits them two
		// and two, with Advanced anchored west and Cancel anchored east.
		gbc.gridwidth = 4;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;

		p2.add(p, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		p2.add(advancedButton, gbc);
		gbc.gridx = 2;
		gbc.anchor = GridBagConstraints.EAST;
		p2.add(cancelButton, gbc);


		setContentPane(p2);
		pack();
		pack();
		// Passing null centers the dialog on the screen rather than on the owner.
		setLocationRelativeTo(null);
	}

	/**
	 * Every layout button is transparent with rollover enabled and shares the dialog's single
	 * action listener.
	 */
	private LocalizedToolbarButton makeButton(Strings strings, String key, String icon)
	{
	LocalizedToolbarButton lb = new LocalizedToolbarButton(icon, "", "", 5, false,
			false, strings, key);

		lb.addActionListener(actionListener);
		lb.setOpaque(false);
		lb.setRolloverEnabled(true);
		return lb;
	}
}
