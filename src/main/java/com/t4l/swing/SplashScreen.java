/*
 * Shows a borderless startup window with an image and, once text has been set, a one-line status
 * message drawn near the bottom edge of the image. Static factories build and show it through
 * MiscAWT.runInEventDispatchThread, and each new instance becomes the target of the static
 * setDisplayText. While the window is shown, JobManager.background is paused; hiding it resumes
 * those jobs and prints how long the window was visible. The URL factory starts from a blank ARGB
 * buffer of the given size and paints the loaded image, scaled to fit, over the background color.
 */
package com.t4l.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.job.JobManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.UIManager;

public class SplashScreen extends JWindow {
	ImagePanel imagePanel;
	
	/**
	 * Does nothing until a splash screen has been built; after that it updates the most recently
	 * constructed instance.
	 */
	public static void setDisplayText(final String t){
		if(runtimeInstance != null){
			runtimeInstance.setText(t);
		}
	}

	String currentText = null;
	JIdler idler;
	long startTime = System.currentTimeMillis();
	
	JFrame frame;
	private static SplashScreen runtimeInstance = null;
	URL imagesrc;
	Color background = Color.white;
	/**
	 * Cleared while loadImageRunnable is drawing and set again when it finishes.
	 */
	boolean imageloaded = true;
	Runnable loadImageRunnable = new Runnable(){
		public void run(){
			imageloaded = false;
			BufferedImage image = null;
			// The check is case-sensitive and matches ".png" anywhere in the path, so
			// "/splash.png" goes to Utilities.loadImage while "/splash.PNG" is read through
			// MiscAWT.uncache.
			if(imagesrc.getFile().indexOf(".png") != -1){
				image = Utilities.loadImage(imagesrc);
			} else {
				try {
					InputStream in = imagesrc.openStream();
					image = MiscAWT.uncache(null, in, null);
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			// The image is drawn into the panel's existing buffer rather than replacing it, so the
			// window keeps the size it was packed to.
			BufferedImage target = imagePanel.getImage();
			Graphics2D g2 = target.createGraphics();
			g2.setPaint(background);
			g2.fillRect(0, 0, target.getWidth(), target.getHeight());
			g2.drawImage(image, 0, 0, target.getWidth(), target.getHeight(), null);
			g2.dispose();
			imagePanel.repaint();
			imageloaded = true;
		}
	};

	/**
	 * The buffer is created empty so the other constructor can size and center the window before
	 * any image is read; background must be assigned before the run because the buffer is filled
	 * with it first.
	 */
	private SplashScreen(final URL imagesrc, int width, int height, Color background) {
		this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
		this.imagesrc = imagesrc;
		this.background = background;
		loadImageRunnable.run();
	}
	
	private SplashScreen(final BufferedImage image) {
		// An invisible JFrame is created to own this window and is recovered through getParent.
		super(new JFrame());
		// Each construction replaces the static instance, so setDisplayText only reaches the
		// newest splash screen.
		runtimeInstance = this;
		frame = (JFrame)getParent();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	
		Toolkit toolkit = Toolkit.getDefaultToolkit();

		imagePanel = new ImagePanel(image){
			volatile SimpleTextBox simpleTextBox;
			boolean loadingTextBox = false;
			public Cursor getCursor(){
				return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			}
			public void paintComponent(Graphics g){
				super.paintComponent(g);
				// Nothing is drawn over the image until setText has been called at least once.
				if(currentText != null){
					if(simpleTextBox != null){
						simpleTextBox.setText(currentText);
						simpleTextBox.draw((Graphics2D)g, false, false);
					} else {
						// Paints can arrive repeatedly before the box exists; this flag keeps it
						// to a single builder thread, and the volatile field lets this paint code
						// see the box that thread stores.
						if(!loadingTextBox){
							loadingTextBox = true;
							// the text box is built on a separate thread, then the panel repaints
							Runnable r = new Runnable(){
								public void run(){
									long s = System.currentTimeMillis();
									Font f = UIManager.getFont("Panel.font");
									SimpleTextBox box = new SimpleTextBox(f, "Loading...", Color.black, true);
									int i = 10;
									i = Math.max(i, Application.SPLASH_SCREEN_TEXT_LEFT_INSET);
									// For a 400x300 image and an inset of 10, the bounds are x=10,
									// y=280, width=390, height=300.
									box.bounds = new Rectangle(i, image.getHeight(null) - 20, image.getWidth(null) - i, image.getHeight(null));
									// An alignment of 0.5 centers the text; 0 places it flush with
									// the left inset.
									if(Application.SPLASH_SCREEN_CENTER_TEXT) box.setHorizontalAlignment(0.5f);
									else box.setHorizontalAlignment(0f);
									simpleTextBox = box;
									imagePanel.repaint();
									if(Debugger.isDebugging()) System.out.println("Splash Text Box: " + (System.currentTimeMillis() - s) + "ms");
								}
							};
							Thread t = new Thread(r, "Splash Screen Text Box Creation");
							t.start();
						}
					}
				}
			}
		};
		setContentPane(imagePanel);
		if(OSTricks.usingWindows){
			imagePanel.setBorderThickness(1);
			imagePanel.borderColor = Color.gray;
		}
		pack();
		// Centers the window: on a 1920x1080 screen a 400x300 window goes to (760, 390).
		Dimension d = toolkit.getScreenSize();
		setLocation((int)(d.getWidth()/2d - getWidth()/2), 
				(int)(d.getHeight()/2d - getHeight()/2));
	}

	public static SplashScreen createAndShowSplashScreen(final BufferedImage image){
		if((Debugger.isDebugging())){
			// Only a debugging warning; the call still goes ahead from any thread.
			if((Thread.currentThread().getName().indexOf("main") == -1) && (!EventQueue.isDispatchThread())){
				System.out.println("Calling createAndShowSplashScreen from other than the main or EDT thread");
				Thread.dumpStack();
			}
		}
		// The one-element array carries the instance out of the runnable; it is read right after
		// the call, so it only holds a value if that call has finished the runnable by then.
		final SplashScreen[] returnValue = new SplashScreen[1];
		MiscAWT.runInEventDispatchThread(true, new Runnable(){
			public void run(){
				returnValue[0] = new SplashScreen(image);
				returnValue[0].show();
			}
		});
		return returnValue[0];
	}

	public static SplashScreen createAndShowSplashScreen(final URL imageSource, final int width, final int height, final Color backgroundColor){
		if((Debugger.isDebugging())){
			if((Thread.currentThread().getName().indexOf("main") == -1) && (!EventQueue.isDispatchThread())){
				System.out.println("Calling createAndShowSplashScreen from other than the main or EDT thread");
				Thread.dumpStack();
			}
		}
		final SplashScreen[] returnValue = new SplashScreen[1];
		MiscAWT.runInEventDispatchThread(true, new Runnable(){
			public void run(){
				returnValue[0] = new SplashScreen(imageSource, width, height, backgroundColor);
				returnValue[0].show();
			}
		});
		return returnValue[0];
	}
	
	long shownTime;
	
	public void show(){
		// Background jobs stay paused until hide is called.
		JobManager.background.setActive(false);
		shownTime = System.currentTimeMillis();
		super.show();
	}
	
	public void setText(final String _s){
		String s = _s;
		// Null or empty text becomes a single space, so currentText stays non-null and the text
		// box keeps being drawn, just blank.
		if((s == null) || (s.length() == 0)) s = " ";
		currentText = s;
		imagePanel.repaint();
	}
	
	
	public void hide(){
		super.hide();
		// Elapsed milliseconds divided by 1000, so 2500 ms prints as 2.5 seconds.
		float s = (System.currentTimeMillis() - shownTime)/1000f;
		System.out.println("Splash Screen displayed for " + s + " seconds");
		JobManager.background.setActive(true);
	}
	
	/**
	 * Routed through show and hide so the job pausing and timing run whichever method hides or
	 * shows the window.
	 */
	public void setVisible(boolean b){
		if(b){
			show();
		} else {
			hide();
		}
	}

}
