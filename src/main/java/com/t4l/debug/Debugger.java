/*
 * Keeps process-wide debug switches as single bits of one static long mask, plus a separate
 * debugging flag, and notifies every registered ChangeListener whenever setMask or setDebugging
 * changes them. Listeners sit in one Vector, either held directly or wrapped in a
 * WeakReferenceKey, and each change walks that list in order. A static initializer loads the saved
 * mask from preferences and registers listeners. One of those listeners pushes or pops a timing
 * EventQueue and installs a logging RepaintManager according to VERBOSE_EVENT_QUEUE_MASK. The
 * image helpers do nothing unless DEBUG_MASK is set.
 */
package com.t4l.debug;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.WeakReferenceKey;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;

public class Debugger{
    private static boolean isDebugging = false;

    /**
     * Starts at 1 and is doubled once per constant below, in declaration order, so DEBUG_MASK is
     * 2, BMP_MASK 4, REPAINT_MASK 8 and so on. Each mask is a distinct single bit. Inserting a
     * constant in the middle shifts every later value, which changes the meaning of masks already
     * saved under "debugger.flags".
     */
    private static long maskCtr = 1;
    public static final long DEBUG_MASK = (maskCtr*=2);
    public static final long BMP_MASK = (maskCtr*=2);
    public static final long REPAINT_MASK = (maskCtr*=2);
    public static final long WINDOW_MANAGER_MASK = (maskCtr*=2);
    public static final long REPAINT_SLOWLY_MASK = (maskCtr*=2);
    public static final long CLIPBOARD_MASK = (maskCtr*=2);
    public static final long UNREGISTER_MASK = (maskCtr*=2);
    public static final long MEMORY_MASK = (maskCtr*=2);
    public static final long ZIP_MASK = (maskCtr*=2);
    public static final long ENLARGE_AND_CROP_MASK = (maskCtr*=2);
    public static final long IMAGE_OUTPUT_MASK = (maskCtr*=2);
    public static final long AWT_BLOCKED_MASK = (maskCtr*=2);
    public static final long SHUTDOWN_CHECKOUT_IMAGE_MASK = (maskCtr*=2);
    public static final long CLOSET_TIMER_DISABLED_MASK = (maskCtr*=2);
    public static final long ACTION_LOG_MASK = (maskCtr*=2);
    public static final long SELECTION_MASK = (maskCtr*=2);
    public static final long WARP_IMAGE_MASK = (maskCtr*=2);
    public static final long ROBOT_MASK = (maskCtr*=2);
    public static final long LOCALIZATION_MASK = (maskCtr*=2);
    public static final long VERBOSE_EVENT_QUEUE_MASK = (maskCtr*=2);
    public static final long VCP_FPS_MASK = (maskCtr*=2);
    public static final long SLIDESHOW_FPS_MASK = (maskCtr*=2);
    public static final long RASTERIZE_PRINTING_MASK = (maskCtr*=2);
    public static final long EDITING_PANEL_OVERHANG_MASK = (maskCtr*=2);




    /**
     * Call counter and time of the previous report for countFPS. Both are static, so they are
     * shared across instances.
     */
    static int count = 1;
    static long lastTime;
    /**
     * Reports once every 100 calls, timing those 100 calls together; for example, a delta of 2000
     * ms gives a frametime of 20 ms and 50 fps.
     */
    private void countFPS(){
        if(count++ % 100 == 0){
            long now = System.currentTimeMillis();
            long delta = now - lastTime;
            lastTime = now;
            float frametime = delta / 100.0F;
            float fps = (1000.0F) / frametime;
            System.out.println(delta + " ms = "+fps+" fps");

        }
    }
    /**
     * Bit set of the *_MASK flags that are currently on; zero means none are on.
     */
    private static long mask = 0;

    /**
     * Fires listeners only when the value actually changes, so setting the same mask twice
     * notifies nobody.
     */
    public static void setMask(long newMask) {
    	if(newMask == mask)
    		return;
        mask = newMask;
    	// Only ever turns debugging on: a nonzero mask sets the flag, but clearing the mask to
    	// zero leaves it as it was.
    	isDebugging = isDebugging || mask > 0;
    	fireChangeListeners();
    }

    public static void addDebugBorders(final JComponent c){
    	addDebugBorders(c, 0);
    }

    /**
     * Recursively borders the whole JComponent tree, cycling colours by depth: level 0 green, 1
     * blue, 2 dark gray, 3 green again. Any existing borders are replaced. If setBorder throws,
     * that component's children are not visited.
     */
    private static void addDebugBorders(JComponent c, int level){
        try{
	        if(level%3 == 0)
	            c.setBorder(new LineBorder(Color.green));
	        else if(level%3 == 1)
	            c.setBorder(new LineBorder(Color.blue));
	        else if(level%3 == 2)
	            c.setBorder(new LineBorder(Color.darkGray));
        }catch(RuntimeException e){
            // the component won't take anymore border. so just return.
            return;
        }
        for(int i = 0; i < c.getComponentCount(); i++){
            if(c.getComponent(i) instanceof JComponent){
                JComponent jc = (JComponent)c.getComponent(i);
                addDebugBorders(jc, level+1);
            }
        }
    }

    /**
     * Turns one flag on or off, and returns early when it is already in the requested state, so
     * nothing is fired. With a single-bit modifier such as REPAINT_MASK (8), adding 8 sets that
     * bit and subtracting 8 clears it.
     */
    public static void setMask(long modifier, boolean state) {
    	if((mask & modifier) > 0){
    	    if(state)
    	        return;
    	    setMask(mask - modifier);
    	}else{
    	    if(!state)
    	        return;
    	    setMask(mask + modifier);
    	}
	}

    /**
     * Prints each entry with the runtime class names of both key and value, which helps when
     * equal-looking keys differ in type.
     */
    public static void println(Map map){
        Iterator i =  map.keySet().iterator();
        while(i.hasNext()){
            Object key = i.next();
            System.out.println(key+" ("+key.getClass().getName()+") -> "+map.get(key)+" ("+map.get(key).getClass().getName()+")");
        }
    }

	/**
	 * True when any bit of modifier is set in the current mask.
	 */
	public static boolean getMask(long modifier){
		if((mask & modifier) > 0)
			return true;
		else
			return false;
	}

    public static long getMask() {
        return mask;
    }

	public static boolean isDebugging(){
		return isDebugging;
	}

	/**
	 * show() blocks until the modal dialog hides itself. If the user cancels, the password is
	 * still the empty string, so that path also ends in the error dialog.
	 */
	public static void askPassword(JFrame host){
		PasswordDialog dialog = new PasswordDialog(host);
		dialog.show();
		String password = dialog.getPassword();
		if(password.equalsIgnoreCase("xanadu") ){
			setDebugging(true);
		}else{
			MessageDialog.showErrorDialog(host, "The password you entered was incorrect.");
		}
	}

	/**
	 * Unlike setMask, this fires listeners even when the value does not change.
	 */
	public static void setDebugging(boolean b){
		isDebugging = b;
		fireChangeListeners();
	}

	/**
	 * Created lazily on the first add; it stays null, and firing does nothing, until some listener
	 * has been registered.
	 */
	private static Vector listeners;

	public static void addStaticChangeListener(ChangeListener l){
		addChangeListener(l, true);
	}

	public static void addInstanceChangeListener(ChangeListener l){
		addChangeListener(l, false);
	}

	/**
	 * Permanent listeners are stored as is; the others are wrapped in a WeakReferenceKey, so
	 * registration alone does not keep them alive.
	 */
	private static void addChangeListener(ChangeListener l, boolean permanent){
		if(listeners == null)
			listeners = new Vector();
		if(permanent)
			listeners.add(l);
		else
			listeners.add((new WeakReferenceKey(l)));
	}

	/**
	 * Tries both stored forms, because the caller may not know which add method registered the
	 * listener.
	 */
	public static void removeChangeListener(ChangeListener l){
		if(listeners == null)
			return;
		listeners.remove(l);
		listeners.remove( new WeakReferenceKey(l));
	}

	/**
	 * Indexes by position rather than using an iterator. An entry whose reference has been cleared
	 * yields null and is skipped, but it stays in the list. An exception from one listener is
	 * printed and does not stop the remaining listeners from being notified.
	 */
	private static void fireChangeListeners(){
		if(listeners == null)
			return;
		for(int i = 0; i < listeners.size(); i++){
		    Object element = listeners.get(i);
			ChangeListener l = null;
			if(element instanceof ChangeListener)
				l = (ChangeListener)element;
			else
				l = (ChangeListener)((Reference)element).get();
			if(l != null)
				try{
					l.stateChanged(new ChangeEvent(new Object()));
				}catch(Exception e){
					e.printStackTrace();
				}
		}
	}

	static{
	    // Construction alone is expected to register this listener; the reference is not kept
	    // here.
	    new AWTBlockChangeListener();	// hook up a listener
	    addChangeListener(new RobotChangeListener(), true);
	    // Applying the saved flags fires the listeners registered so far. The verbose-queue
	    // listener is added afterwards, so a saved VERBOSE_EVENT_QUEUE_MASK has no effect until
	    // the mask next changes.
	    if(PreferenceManager.roaming != null)
	        setMask(PreferenceManager.roaming.getLong("debugger.flags", 0));

	    // Add a listener that will start/stop an event queue/repaint manager based on the debug mask flag.
	    verboseEventQueue = null;
	    // Runs on every mask or debugging change. While the flag is set, each change re-runs
	    // startVerboseEventQueue(1), which keeps the same queue but installs a new repaint
	    // manager.
	    addStaticChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                try{
                    if(Debugger.getMask(Debugger.VERBOSE_EVENT_QUEUE_MASK)){
                        startVerboseEventQueue(1);
                    }
                    else{
                        stopVerboseEventQueue();
                    }
                }catch(Exception ex){
                    System.out.println(ex);
                }
            }
	    });

	}

    public static void printImage(BufferedImage image) {
        printImage(image, 0, 0, image.getWidth(), image.getHeight());
    }
    public static void printImage(BufferedImage image, Rectangle rectangle) {
        printImage(image, rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }
    /**
     * Print out an image.
     *
     * @param image
     */
    public static void printImage(BufferedImage image, int x, int y, int w, int h) {

        if(!getMask(Debugger.DEBUG_MASK))
            return;

        System.out.println("Printing image: "+image+" -- "+x+","+y+" "+w+"x"+h);
        System.out.println("is premultiplied? "+image.isAlphaPremultiplied());
        // Pixels are decoded as default ARGB whatever the image's own colour model, so an opaque
        // red int prints as 255,255,0,0.
        ColorModel colorModel = ColorModel.getRGBdefault();
        for(int print_y = y; print_y < y+h; print_y++){
            for(int print_x=x; print_x < x+w; print_x++){
                int [] pixels = (int[])image.getRaster().getDataElements(print_x, print_y, null);
                int pixel = pixels[0];
                int alpha = colorModel.getAlpha(pixel);
                int red = colorModel.getRed(pixel);
                int green = colorModel.getGreen(pixel);
                int blue = colorModel.getBlue(pixel);

                String pstring = ""+alpha+","+red+","+green+","+blue;
                // Pads each pixel to 16 characters so the columns line up across rows.
                pstring = StringUtils.leftPad(pstring, 16);
                System.out.print(pstring);
            }
            System.out.println();
        }
        System.out.println();
    }

    public static void showImage(BufferedImage image) {
        showImage(image, "Image");
    }
    /**
     * Show an image in a frame.
     * @param image
     */
    public static void showImage(BufferedImage image, final String labelText) {

        if(!getMask(Debugger.DEBUG_MASK))
            return;

        final BufferedImage iconImage = ImageUtilities.createScaledImage(image, 500, 500, true, false); // scale here, outside the event dispatch thread

        MiscAWT.runInEventDispatchThread(true, false, new Runnable(){
            public void run(){
                JFrame frame = new JFrame();
                JLabel label = new JLabel();
                label.setPreferredSize(new Dimension(600, 600));
                // Disposing on close lets each call open its own throwaway frame without keeping
                // it alive.
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.setTitle(labelText);
                label.setText(labelText);
                ImageIcon icon = new ImageIcon(iconImage);
                label.setIcon(icon);
                // Places the label text above the image, centred over it.
                label.setVerticalTextPosition(SwingConstants.TOP);
                label.setHorizontalTextPosition(SwingConstants.CENTER);
                frame.getContentPane().add(label);
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    /**
     * Before each paint pass, logs the contents of RepaintManager's private dirty,
     * heavyweight-dirty and invalid component collections, which it reads by reflection.
     */
    private static class VerboseRepaintManager extends RepaintManager {

        private VerboseRepaintManager() {
            super();

            try{
                final Class c;
                // Caches the RepaintManager Class in a static field, so the lookup by name happens
                // only once.
                if (repaintManagerClass != null) {
                    c = repaintManagerClass;
                } else {
                    try {
                        c = Class.forName("javax.swing.RepaintManager");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                    repaintManagerClass = c;
                }
                final Class repaintClass = c;
                // These are private fields looked up by name; if any of them is missing, the catch
                // below turns logging off.
                dirtyComponentsField = repaintClass.getDeclaredField("dirtyComponents");
                dirtyHWComponentsField = repaintClass.getDeclaredField("hwDirtyComponents");
                invalidComponentsField = repaintClass.getDeclaredField("invalidComponents");
                dirtyComponentsField.setAccessible(true);
                dirtyHWComponentsField.setAccessible(true);
                invalidComponentsField.setAccessible(true);
            }catch(Exception e){
                e.printStackTrace();
                // Nulling only this field is enough, because paintDirtyRegions checks just this
                // one before reading all three.
                dirtyComponentsField = null;
            }
        }

        Field dirtyComponentsField = null;
        Field dirtyHWComponentsField = null;
        Field invalidComponentsField = null;

        public void paintDirtyRegions() {
            if(dirtyComponentsField != null){
                try{
                    System.out.println("repainting (dispatch time below):");
                    {
	                    Map dc = (Map)dirtyComponentsField.get(this);
	                    if(dc != null){
	    	                Iterator iter = dc.entrySet().iterator();
		                    while(iter.hasNext()){
		                        Map.Entry e = (Map.Entry)iter.next();
		                        System.out.println("   d:"+e.getKey()+" -- "+e.getValue());
		                    }
	                    }
                    }
                    {
	                    Map hwc = (Map)dirtyHWComponentsField.get(this);
	                    if(hwc != null){
        	                Iterator iter = hwc.entrySet().iterator();
	                        while(iter.hasNext()){
	                            Map.Entry e = (Map.Entry)iter.next();
		                        System.out.println("  hw:"+e.getKey()+" -- "+e.getValue());
		                    }
	                    }
                    }
                    {
	                    List ic = (List)invalidComponentsField.get(this);
	                    if(ic != null){
	        	                Iterator iter = ic.iterator();
	    	                    while(iter.hasNext()){
	                                System.out.println("   i:"+iter.next());
	    	                    }
	    	                }
                    }
                }catch(Exception e){
                    System.out.println(e);
                }
            }
            // Always delegates, whether or not logging ran or failed, so painting itself is never
            // skipped.
            super.paintDirtyRegions();
        }
    }



    /**
	 * An event queue that prints out the amount of time each event dispatch takes.
	 *
	 */

    private static class VerboseEventQueue extends EventQueue {

        /**
         * Dispatches shorter than this many milliseconds are not printed; zero prints every
         * dispatch.
         */
        long minimumTime = 0;

        protected void dispatchEvent(AWTEvent event) {
            long startTime = System.currentTimeMillis();
            super.dispatchEvent(event);
            long elapsedTime = System.currentTimeMillis() - startTime;
            // With a threshold of 1, dispatches measured at 0 ms are filtered out.
            if(elapsedTime >= minimumTime)
                System.out.println("dispatch: "+(System.currentTimeMillis()-startTime)+" "+event);
        }

        /**
         * Widens EventQueue's protected pop to public so stopVerboseEventQueue, which is in
         * another package from EventQueue, can call it.
         */
        public void pop(){
            super.pop();
        }

        public void setMinimumTime(long minimumTime){
            this.minimumTime = minimumTime;
        }
    }

    /**
     * The static initializer above runs before this initializer in textual order, so this null
     * replaces whatever the block assigned.
     */
    static VerboseEventQueue verboseEventQueue = null;
    static Class repaintManagerClass = null;

    static void startVerboseEventQueue(){
        startVerboseEventQueue(0);
    }

    /**
     * Reuses the pushed queue instance until it is stopped; only the threshold changes between calls. Each call also installs
     * a fresh logging repaint manager.
     */
    static void startVerboseEventQueue(long minimumTime) {
        // Pushing makes this queue dispatch all later events; the null check keeps it from being
        // pushed a second time.
        if(verboseEventQueue == null){
            verboseEventQueue = new VerboseEventQueue();
            Toolkit.getDefaultToolkit().getSystemEventQueue().push(verboseEventQueue);
        }
        verboseEventQueue.setMinimumTime(minimumTime);
        RepaintManager.setCurrentManager(new VerboseRepaintManager());
    }
    static void stopVerboseEventQueue(){
        if(verboseEventQueue != null){
            // pop hands dispatching back to the queue that was current before the push.
            verboseEventQueue.pop();
            verboseEventQueue = null;
        }
        // Always installs a plain RepaintManager, even if no verbose queue was running.
        RepaintManager.setCurrentManager(new RepaintManager());
    }

}
