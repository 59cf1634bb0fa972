/*
 * A modal dialog that records audio from the default Java input and hands the resulting file back
 * to its caller through getFile. The record button toggles between startRecording and
 * stopRecording. While recording, a background timer thread posts the elapsed time to the text
 * area once a second. On stop, the file from the recorder's audio entry is loaded into an
 * AudioController for playback. Cancel and window closing clear the file. OK stops recording and
 * hides the dialog, leaving the file for the caller to read once setVisible returns.
 */
package com.t4l.audio;

import com.t4l.Application;
import com.t4l.SystemConfiguration;
import com.t4l.audio.swing.AudioController;
import com.t4l.error.ErrorManager;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class SimpleJavaAudioCaptureDialog extends JDialog 
{
	/**
	 * A new thread is made by each startRecording call; stopRecording interrupts it and then joins
	 * it.
	 */
	Thread timerThread = null;
	/**
	 * Controls the timer loop. It is set true just before the thread starts and false first thing
	 * in stopRecording.
	 */
	boolean recordingInProgress = false;
	AudioRecorder recorder;
	JButton recordButton,saveButton,cancelButton;
	Component saveButtonStrut;
	ActionListener al;
	JTextArea text;
	/**
	 * Decides what the record button does next. It is separate from recordingInProgress, which
	 * only drives the timer loop.
	 */
	boolean recordingMode=false;
	JPanel buttonPanel;
	JPanel centerPanel;
	JIdler spinner=new JIdler();
	
	/**
	 * Null while recording, after cancel, or when the recorder yields no audio entry.
	 */
	File file;

        JLabel recordingLabel=new JLabel(Strings.Get("QTAudioToolkit.RecordingInProgressLabel"));

	GridBagConstraints saveConstraints;

	public SimpleJavaAudioCaptureDialog(JFrame host) throws UnsupportedOperationException,Exception
	{
		super(host,Strings.Get("QTAudioToolkit.RecordDialogTitle"), true);
		// Both closing events go through the cancel path, so a recording is stopped and the file
		// is cleared.
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{ 
				cancelButton.doClick();
			}
			public void windowClosed(WindowEvent e)
			{ 
				cancelButton.doClick();
			}
		});
		setResizable(false);

		text=new JTextArea(3,3);
		text.setEditable(false);
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setFont(new java.awt.Font("Default",Font.PLAIN,14));

		JPanel panel=new JPanel(new java.awt.GridBagLayout());
		java.awt.GridBagConstraints c=new java.awt.GridBagConstraints();
		c.gridx=0; c.gridy=0;
		c.fill=c.BOTH;
		c.weightx=c.weighty=1;
		c.insets=new Insets(10,10,10,10);
		panel.add(text,c);

		c.gridy++;

		buttonPanel=new JPanel(new FlowLayout());
		centerPanel=new JPanel(new FlowLayout());
		panel.add(centerPanel,c);

		c.gridy++;
		recordButton=new JButton(Strings.Get("QTAudioToolkit.RecordButton"));
		cancelButton=new JButton(Strings.Get("QTAudioToolkit.CancelButton"));
		saveButton=new JButton(Strings.Get("QTAudioToolkit.OKButton"));
		buttonPanel.add(recordButton);
		buttonPanel.add(Box.createHorizontalStrut(12));
		buttonPanel.add(cancelButton);
		saveButtonStrut=Box.createHorizontalStrut(12);
		buttonPanel.add(saveButtonStrut);
		buttonPanel.add(saveButton);
		panel.add(buttonPanel,c);
		// OK and its spacer stay hidden until stopRecording reveals them.
		saveButtonStrut.setVisible(false);
		saveButton.setVisible(false);

		al=new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					if (e.getSource()==recordButton)
					{
						// The first click starts recording. The next click stops it and swaps in
						// the playback controller.
						if (!recordingMode)
						{
							startRecording();
						}
						else
						{
							stopRecording();
							showMovie();
						}
					}
					else if (e.getSource()==cancelButton)
					{
					 	// Any failure while stopping is ignored, so cancel still clears the file
					 	// and hides the dialog.
					 	try{stopRecording();}catch(Exception cre){}
						file=null;
						setVisible(false);
					}   
					else if (e.getSource()==saveButton)
					{
						stopRecording();
						setVisible(false);
					}   
				}   
				catch (Exception ex)
				{
					// A JButton's action command defaults to its label text, which is lowercased
					// here to fit the message.
					System.err.println("The following error occurred while trying to "+e.getActionCommand().toLowerCase()+".");
					ErrorManager.println(ex);
					text.setText(Strings.Get("QTAudioToolkit.ActionError")+" "+e.getActionCommand().toLowerCase()+".");
				}   
			}   
		};

		recordButton.addActionListener(al);
		cancelButton.addActionListener(al);
		saveButton.addActionListener(al);

		setContentPane(panel);

		text.setText(Strings.Get("QTAudioToolkit.InstructionalMessage"));
		text.setFocusable(false);

		pack();
		java.awt.Dimension d=java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog on the screen. For example, a 1920x1080 screen and a 400x300 dialog
		// give a location of (760, 390).
		setLocation(d.width/2-getWidth()/2,d.height/2-getHeight()/2);
		if (SystemConfiguration.getJavaVersion()>1.4)
		{
			Dimension d1=new Dimension(this.getPreferredSize());
			setMaximumSize(d1);
		}

		try
		{
			// If no recorder can be created, the dialog stays open with a message and disabled
			// buttons, and recorder stays null.
			recorder=new JavaAudioRecorder();
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			text.setText(Strings.Get("QTAudioToolkit.NoInputMessage"));
			saveButton.setEnabled(false);
			recordButton.setEnabled(false);
		}
	}

	public File getFile()
	{
		return file;
	}

	protected void stopRecording() throws Exception
	{
		recordingInProgress=false;
		// The interrupt ends the timer's sleep early, and join waits for its loop to exit, so no
		// new timer updates are queued after this point.
		timerThread.interrupt();
		// ensure thread finishes
		timerThread.join();
                recordButton.setText(Strings.Get("QTAudioToolkit.RecordButton"));
		recordingMode=false;
		saveButton.setEnabled(true);

		centerPanel.removeAll();
                spinner.stop();

		saveButtonStrut.setVisible(true);
		saveButton.setVisible(true);
		saveButton.grabFocus();
		pack();

		if (recorder!=null)
		{
			recorder.stopRecording();
			file=null;
				AudioEntry ae=null;
				// A failure here is printed and leaves file null, so showMovie then shows nothing.
				try{ae=recorder.getAudioEntry();}catch(Exception e){e.printStackTrace();}
				if (ae!=null)
				{
					file=ae.getFile();
				}
		}
	}

	/**
	 * Formats a count of seconds as mm:ss. For example, 125 gives minutes 2 and seconds 5, so
	 * "02:05". Minutes are not capped, so 6000 gives "100:00".
	 */
	private String getSecondsString(int seconds)
	{
		int minutes=seconds/60;
		seconds%=60;
		return (minutes<10?"0":"")+minutes+":"+(seconds<10?"0":"")+seconds;
	}

	protected void startRecording() throws Exception
	{
		file=null;
		recordingMode=true;
		// The recorder is started before the buttons and panel are switched to recording mode.
		recorder.startRecording();
                recordButton.setText(Strings.Get("QTAudioToolkit.StopButton"));
		saveButton.setEnabled(false);

		centerPanel.removeAll();
                centerPanel.add(spinner);
		centerPanel.add(Box.createHorizontalStrut(2));
		centerPanel.add(recordingLabel);
                spinner.start();

		text.setText(Strings.Get("QTAudioToolkit.MessageStop"));
		pack();

		Runnable timerRunnable=new Runnable()
		{
			public void run()
			{
				// The first pass shows 00:00 right away. The count then rises by one after each
				// sleep until the flag turns false.
				int seconds=0;
				while(recordingInProgress)
				{
					final int finalSeconds=seconds;
					Runnable updateTimerText=new Runnable()
					{
						public void run()
						{
							String s=getSecondsString(finalSeconds);
							text.setText(Strings.Get("QTAudioToolkit.MessageStop")+"\n\n"+s);
							pack();
						}
					};
					// This code runs on the timer thread, so text and layout changes are posted to
					// the Swing event thread.
					SwingUtilities.invokeLater(updateTimerText);
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
					seconds++;
				}

			}
		};
		timerThread=new Thread(timerRunnable,"Audio recording timer");
		// The flag is set before start, so the loop's first check already sees true.
		recordingInProgress=true;
		timerThread.start();
	}
	
	void showMovie() throws Exception
	{
		if (file!=null)
		{
			AudioController ac=new AudioController(file);

			java.awt.Dimension d=ac.getPreferredSize();
			// The controller is fixed at 200 pixels wide and keeps its own preferred height.
			Dimension d1=new Dimension(200,d.height);
			ac.setMaximumSize(d1);
			ac.setMinimumSize(d1);
			ac.setPreferredSize(d1);

			centerPanel.removeAll();
			centerPanel.add(ac);
			centerPanel.addContainerListener(new ContainerAdapter()
			{
				public void componentRemoved(java.awt.event.ContainerEvent e)
				{
				}
			});
			text.setText(Strings.Get("QTAudioToolkit.MessagePlayback"));
			pack();
		}
	}
	
	/**
	 * Runs the dialog on its own. Because the dialog is modal, setVisible blocks until it is
	 * hidden, and then the chosen file is printed.
	 */
	public static void main(String[] args)
	{
		new Application.StubApplication("SimpleJavaAudioCapture");
		try
		{
			SimpleJavaAudioCaptureDialog d=new SimpleJavaAudioCaptureDialog(new JFrame());
			d.setVisible(true);
			System.err.println("Returned File: "+d.getFile());
		}   
		catch (java.awt.HeadlessException e)
		{
			e.printStackTrace();
		}   
		catch (UnsupportedOperationException e)
		{
			e.printStackTrace();
		}   
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.exit(0);
	}
}
