/*
 * Captures webcam frames through native Linux calls on a background thread and hands copies to
 * callers. getSetupError opens a camera, allocates the shared static buffers and starts the
 * thread. The thread copies each frame into internalImg, and getPlaythroughImage copies
 * internalImg into handoutImg while holding the internalImg lock. mode decides whether the thread
 * keeps running, and updateMode decides whether it reads frames or keeps trying to reopen a lost
 * camera. changeSettings stops the thread, lets the user pick a camera and restarts the thread.
 */
package com.t4l.animation;

import com.t4l.util.Strings;
import com.t4l.util.jni.LinuxJNI;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class LinuxVideoCapture
  extends AbstractVideoCapture
{
    /*------ video capture settings ------*/
    int imageWidth = 320;
    int imageHeight = 240;

    /**
     * Static, so the buffers and the chosen camera index are shared by every instance; frameBuffer
     * holds width * height * 3 bytes, one byte per color channel.
     */
    static byte[] frameBuffer = null;
    static int selectedWebcam = 0;

    static volatile BufferedImage internalImg = null;
    static BufferedImage handoutImg = null;

    Thread updateThread = null;

    /**
     * Starts as WEBCAM_PROBABLY_UNPLUGGED, meaning no update thread is running; startPreviewing
     * and stopPreviewing check it so that repeating either call does nothing.
     */
    volatile int mode;

    volatile boolean internalImageEmpty;

    final int READING_WEBCAM = 1;
    final int WEBCAM_PROBABLY_UNPLUGGED = 2;
    int updateMode = READING_WEBCAM;

    public LinuxVideoCapture(){
      mode = WEBCAM_PROBABLY_UNPLUGGED;
      internalImageEmpty = true;
    }

    public void dispose(){
      try{
        stopPreviewing();
      }catch(Exception ex){
        ex.printStackTrace();
      }
    }

    public BufferedImage getPlaythroughImage(){
    
      // Polls every 1 ms until the update thread has written a frame or the darkened image, so the
      // first call does not hand back an unfilled image.
      while(internalImageEmpty){
        tryToSleep(1);
      }
      // Holding the internalImg lock stops the update thread from writing into the raster during
      // the copy; the same handoutImg object is returned each time, so its contents change on
      // later calls.
      synchronized(internalImg){
        Graphics2D g = handoutImg.createGraphics();
        g.drawImage(internalImg, 0, 0, null);
        g.dispose();
      }
      return handoutImg;
     }

    private void tryToSleep(long millis){
      try{
        Thread.sleep(millis);
      }catch(InterruptedException ie){}
    }

    private void showWebcamUnpluggedImage(){
      synchronized(internalImg){
        byte[] buffer = new byte[imageWidth * imageHeight * 3];
        WritableRaster raster = internalImg.getRaster();
        raster.getDataElements(0, 0, imageWidth, imageHeight, buffer);
        // Halves every channel byte, so 200 becomes 100, darkening the last frame to show the
        // camera was lost; the & 0xff reads each byte as 0..255 before dividing.
        for(int i = 0; i < buffer.length; i++){
          int val = (int)(buffer[i] & 0xff);
          val /= 2;
          buffer[i] = (byte)val;
        }
        raster.setDataElements(0, 0, imageWidth, imageHeight, buffer);
      }
    }

    public String getSetupError(Dimension size){
      // register camera
      int retVal = LinuxJNI.openWebcam(selectedWebcam);
      // If the remembered camera fails to open, indices 0 through 9 are tried in order, and the
      // first one that opens becomes selectedWebcam.
      if(retVal == -1){
        boolean foundAWorkingCamera = false;
        for(int i = 0; i < 10; i++){
          int result = LinuxJNI.openWebcam(i);
          if(result == 0){
            foundAWorkingCamera = true;
            selectedWebcam = i;
            break;
          }
        }

        if(!foundAWorkingCamera){
          return "could not initialize webcam";
        }
      }

      // The buffers are created only once, at 320x240 (320 * 240 * 3 = 230400 bytes), and later
      // setups reuse them.
      if(frameBuffer == null){
        frameBuffer = new byte[imageWidth * imageHeight * 3];
        internalImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
        handoutImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
      }

      try{
        startPreviewing();
      }catch(Exception ex){
        return "error activating update thread";
      }
      return null;
    }

  private void centerText(Graphics2D g, String s, int centerX, int baselineY)
  {
    FontRenderContext frc = g.getFontRenderContext();
    Rectangle2D bounds = g.getFont().getStringBounds(s, frc);
    int width = (int)bounds.getWidth();
    g.drawString(s, centerX - (width / 2), baselineY);
  }


  //========================  private helper methods  ==========================
  private void readFrameFromWebcam(){

    // read image from camera
    int camstatus = LinuxJNI.readWebcamFrame(frameBuffer);
    // A failed read closes the camera and switches the thread to its reopen branch. It also
    // darkens the last frame and clears internalImageEmpty so that waiting callers return.
    if(camstatus != 0){      
      LinuxJNI.closeWebcam();
      updateMode = WEBCAM_PROBABLY_UNPLUGGED;
      showWebcamUnpluggedImage();
      internalImageEmpty = false;
      fireChangeListeners();
      return;
    }
    // copy webcam image into src img
    synchronized(internalImg){
      WritableRaster raster = internalImg.getRaster();
      // The bytes are written directly into the TYPE_3BYTE_BGR raster, so they are read in that
      // raster's blue-green-red order.
      raster.setDataElements(0, 0, internalImg.getWidth(), internalImg.getHeight(), frameBuffer);
    }
    internalImageEmpty = false;
     
  }

    /*------ Preview mode methods ------*/
    public void startPreviewing() throws Exception
    {
      // The thread is already running, so no second thread is started.
      if(mode == READING_WEBCAM){
        return;
      }
      mode = READING_WEBCAM;

      Runnable updateRunnable = new Runnable(){
        public void run(){
          // Loops until stopPreviewing changes mode. While the camera is lost, it retries
          // openWebcam every 50 ms and goes back to reading once the call no longer returns -1.
          while(mode == READING_WEBCAM){
            if(updateMode == READING_WEBCAM){
              readFrameFromWebcam();
              fireChangeListeners();
            }else if(updateMode == WEBCAM_PROBABLY_UNPLUGGED){
              tryToSleep(50);
              // register camera
              int retVal = LinuxJNI.openWebcam(selectedWebcam);
              if(retVal != -1){
                updateMode = READING_WEBCAM;
              }
            }
          }
        }
      };
      updateThread = new Thread(updateRunnable, "LinuxVideoCapture update thread");
      updateThread.start();
    }
    public void stopPreviewing() throws Exception
    {
      if(mode == WEBCAM_PROBABLY_UNPLUGGED){
        return;
      }
      mode = WEBCAM_PROBABLY_UNPLUGGED;
      // Waits for the loop to finish its current pass before closing the camera, so the thread is
      // no longer using it when it closes.
      updateThread.join();
      LinuxJNI.closeWebcam();
    }

    public void changeSettings(JFrame jFrame)
    {
      // pause update thread
      try{
        stopPreviewing();
      }catch(Exception ex){
        ex.printStackTrace();
      }
      
      // pick camera
      String webcams[] = LinuxJNI.getWebcamList();
      HashSet names = new HashSet();
      // Reads the first ten entries of the native list and skips empty names. A repeat of an
      // earlier name gets a numbered suffix: a second and third "Cam" become "Cam (2)" and "Cam
      // (3)", so every choice in the dialog is distinct.
      for(int i = 0; i < 10; i++){
        String originalName = webcams[i];
        if(originalName.equals("")){
          continue;
        }
        if(!names.contains(originalName)){
          names.add(originalName);
          continue;
        }
        int num = 2;
        String newName;
        do{
          newName = originalName + " (" + num + ")";
          num++;
        }
        while(names.contains(newName));
        names.add(newName);

        webcams[i] = newName;
      }
      Vector choiceVector = new Vector();
      for(int i = 0; i < 10; i++){
        if(webcams[i].equals("")){
          continue;
        }
        choiceVector.addElement(webcams[i]);
      }
      Object[] choices = choiceVector.toArray();
      // The current camera's label, possibly renamed, is preselected; cancelling the dialog
      // returns null and leaves selectedWebcam unchanged.
      String userChoice = (String)JOptionPane.showInputDialog(jFrame, Strings.Get("DIALOG_TITLE"), Strings.Get("INPUT_LABEL"), JOptionPane.PLAIN_MESSAGE, null, choices, webcams[selectedWebcam]);
      if(userChoice != null){
        // Because the labels are unique, the matching index maps the chosen label back to its
        // native camera index.
        for(int i = 0; i < webcams.length; i++){
          if(userChoice.equals(webcams[i])){
            selectedWebcam = i;
          }
        }
      }
      
      // open the selected camera; if that fails, show it as unplugged
      int retVal = LinuxJNI.openWebcam(selectedWebcam);
      if(retVal == -1){
        updateMode = WEBCAM_PROBABLY_UNPLUGGED;
        showWebcamUnpluggedImage();
        internalImageEmpty = false;
      }

      // resume update thread
      try{
        // The thread restarts even after a failed open, so it keeps retrying the selected camera.
        startPreviewing();
      }catch(Exception ex){
        ex.printStackTrace();
      }
    }
}
