package com.t4l.ds;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.plaf.PrefToolTipUI;
import com.t4l.util.Strings;

import de.humatic.dsj.DSCapture;
import de.humatic.dsj.DSFilterInfo;
import de.humatic.dsj.DSGraph;
import de.humatic.dsj.JavaSourceGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * DSTest is for isolated tests.
 */
public class DSTest extends JFrame {

    /**
     * Queried once when the class loads; testCap reads the first entry of the second group.
     */
    static DSFilterInfo[][] devices = DSCapture.queryDevices();

    private void test() {
        JButton record = new JButton("Record");
        record.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                testCap(5);
                System.exit(0);
            }
        });
        getContentPane().add(record);
        pack();
        setVisible(true);
    }

    public static void main(String[] args) {
        testWriting();
        
        System.err.println("Finished");
        System.exit(0);
    }

    /**
     * Records from devices[1][0] into C:\temp.wav for about length seconds, one second per loop
     * pass; a zero or negative length stops right after recording starts.
     */
    public static void testCap(int length)
    {
        File tempFile = new File("C:\\temp.wav");
        System.out.println("Default device=:" + devices[1][0].getName());
        System.out.println("    " + devices[1][0].getCLSID());
        DSCapture c = new DSCapture(4, DSFilterInfo.doNotRender(), false, devices[1][0], null);
        c.setCaptureFile(tempFile.getAbsolutePath(), DSFilterInfo.doNotRender(), DSFilterInfo.doNotRender(), false);

        c.record();

       if (length > 0) {
           for (int i = 0; i < length; i++)  {
               System.out.println("..." + i);
               try {
                   // An interrupted sleep only yields and moves on, so that second may be cut
                   // short.
                   Thread.sleep(1000);
               } catch (Exception ex) {
                   Thread.yield();
               }
           }
       }
        c.stop();
        c.dispose();
    }

    protected static void setLookAndFeel() {
        // change the look and feel to the default for this platform

        // attempt quaqua first if necessary
        boolean set = false;
        if (OSTricks.usingMac) {
            try {
                UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
                set = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // attempt system default l&f, just in case quaqua could not initialize
        if (!set) {
            try {
                // Set System Look and Feel
                String lf = UIManager.getSystemLookAndFeelClassName();
                System.out.println("Setting UIManager look and feel to "+lf);
                UIManager.setLookAndFeel(lf);
                
            } catch (Throwable ex) {
                System.err.println("Application: Couldn't use the system look and feel: " + ex);
            }
        }

        // localize option pane buttons
        UIManager.put("OptionPane.okButtonText", Strings.Get("okButton"));

        // initialize tool tips
        try {
            PrefToolTipUI.initialize();
        } catch (Throwable t) {
            ErrorManager.println(t);
        }


    }

    /**
     * Simple test for JavaSourceGraph encoding.
     *
     */
    public static void testWriting() {
        // Picks the first free name: test.avi, then "test 1.avi", "test 2.avi" and so on, since
        // ctr is read before it is incremented.
        File destFile = new File("test.avi");
        int ctr = 1;
        while (destFile.exists()) {
            destFile = new File("test " + ctr++ + ".avi");
        }
        testWriting(destFile);
    }

    /**
     * Simple test for JavaSourceGraph encoding.
     * @param destFile where should the output be saved?
     */
    public static void testWriting(File destFile) {
        // Notifications from the graph are received and ignored.
        PropertyChangeListener pcl = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
            }
        };

        DSFilterInfo filterInfo = DSFilterInfo.createFileInfo(destFile.getAbsolutePath());

        // create a new graph
        JavaSourceGraph sourceGraph = DSGraph.createJavaSourceGraph(8,
            1,
            320, 240, // size
            25.0f, // desired rate
            destFile.getAbsolutePath(), // output file
            filterInfo, // filterinfo for target setup
            true,
            pcl// where to send notifications
            );

        // get the actual framerate (which might have been adjusted...)
        float frameRate = sourceGraph.getFrameRate();
        System.err.println("Framerate = " + frameRate);


        // get a surface to draw to
        for (int i = 0; i < 360; i++) {
            // One hue per outer pass, going once round the color wheel: i=90 gives hue 0.25.
            Color c = Color.getHSBColor(i / 360.0f, 1.0f, 1.0f);
            Graphics2D srcg2 = sourceGraph.getDrawingSurface();
            srcg2.setColor(c);
            srcg2.fillRect(0, 0, 320, 240);

            // f is compared with the float rate, so each hue is held for the rate rounded up: 25.0
            // gives 25 frames, one second per hue and 9000 frames in all; 29.97 would give 30.
            for (int f = 0; f < frameRate; f++) {
                sourceGraph.submitFrame(); // push the current frame into the buffer
                sourceGraph.step(1);
            }
        }

        // Stopped only after every hue has been submitted, and disposed last.
        sourceGraph.stop();
        sourceGraph.dispose();

    }

}
