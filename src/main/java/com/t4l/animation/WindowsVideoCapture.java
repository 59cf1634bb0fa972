/*
 * Captures webcam frames through native Windows calls on a background thread, sizing the shared
 * buffers from what the native layer reports. startUpdateThread opens the camera on the new thread
 * and blocks the caller until that attempt finishes. The thread then copies frames into
 * internalImg until mode changes, and closes the camera itself when it exits. getPlaythroughImage
 * copies internalImg into handoutImg while holding the internalImg lock, and changeSettings stops
 * the thread, shows the native source dialog and starts a new thread.
 */
package com.t4l.animation;

import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class WindowsVideoCapture
  extends AbstractVideoCapture
{
    /*------ video capture settings ------*/
    int imageWidth = -1;
    int imageHeight = -1;

    static byte[] frameBuffer = null;

    static volatile BufferedImage internalImg = null;
    static BufferedImage handoutImg = null;

    Thread updateThread = null;

    volatile int mode;

    volatile boolean internalImageEmpty;

    final int READING_WEBCAM = 1;
    final int WEBCAM_PROBABLY_UNPLUGGED = 2;
    int updateMode = READING_WEBCAM;

    /**
     * Handshake between startUpdateThread and its thread: the thread records the result first and
     * then sets this volatile flag, so the waiting caller sees the result once the flag is true.
     */
    volatile boolean webcamInitAttempted = false;
    boolean webcamInitSucceeded = false;

    public WindowsVideoCapture(){
      mode = WEBCAM_PROBABLY_UNPLUGGED;
      internalImageEmpty = true;
    }

    /**
     * Reallocates a buffer only when its size no longer matches the camera; for example, 640x480
     * needs 640 * 480 * 3 = 921600 bytes. Buffers whose size still matches are kept.
     */
    void ensureCorrectBufferSizes() {
      imageWidth = WinJNI.getImageWidth();
      imageHeight = WinJNI.getImageHeight();
      if (frameBuffer == null || frameBuffer.length != (imageWidth * imageHeight * 3)) {
        frameBuffer = new byte[imageWidth * imageHeight * 3];
      }
      if(internalImg == null || internalImg.getWidth() != imageWidth || internalImg.getHeight() != imageHeight) {
        internalImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
      }
      if(handoutImg == null || handoutImg.getWidth() != imageWidth || handoutImg.getHeight() != imageHeight){
        handoutImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
      }
    }
    /**
     * 
     * @return 0 if successful, -1 otherwise.
     */
    int startUpdateThread() {
      // Cleared first so the wait below does not pick up a result from an earlier thread.
      webcamInitAttempted = false;
      webcamInitSucceeded = false;
      Runnable updateRunnable = new Runnable(){
        public void run(){
          int status = WinJNI.openWebcam();
          if(status == -1){
            webcamInitSucceeded = false;
          }else{
            webcamInitSucceeded = true;
          }
          webcamInitAttempted = true;
          if(status == -1){
            return;
          }
          // mode is set only after a successful open; after a failed open the thread has already
          // returned and mode is unchanged.
          mode = READING_WEBCAM;

          ensureCorrectBufferSizes();

          while(mode == READING_WEBCAM){
            if(updateMode == READING_WEBCAM){
              readFrameFromWebcam();
              fireChangeListeners();
            }else if(updateMode == WEBCAM_PROBABLY_UNPLUGGED){
              tryToSleep(50);
              // register camera
              int retVal = WinJNI.openWebcam();
              if(retVal != -1){
                // A reopened camera may report a different size, so the buffers are checked again
                // before reading resumes.
                ensureCorrectBufferSizes();
                updateMode = READING_WEBCAM;
              }
            }
          }
          // The thread closes the camera itself once the loop ends.
          WinJNI.closeWebcam();
        }
      };
      updateThread = new Thread(updateRunnable, "WindowsVideoCapture update thread");
      updateThread.start();

      // Polls every 1 ms until the thread has tried to open the camera.
      while(!webcamInitAttempted){
        tryToSleep(1);
      }
      if(webcamInitSucceeded){
        return 0;
      }
      return -1;
    }

    public String getSetupError(Dimension size){
      int initializeStatus = startUpdateThread();
      if(initializeStatus == -1){
        return "Error initializing webcam";
      }
      return null;
    }

    public void dispose(){
    }

    public BufferedImage getPlaythroughImage(){

      // Waits until a frame or the darkened image exists, then copies it while holding the lock;
      // the same handoutImg object is returned on every call.
      while(internalImageEmpty){
        tryToSleep(1);
      }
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
        // Halves every channel byte, so 200 becomes 100, darkening the last frame.
        for(int i = 0; i < buffer.length; i++){
          int val = (int)(buffer[i] & 0xff);
          val /= 2;
          buffer[i] = (byte)val;
        }
        raster.setDataElements(0, 0, imageWidth, imageHeight, buffer);
      }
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
    int camstatus = WinJNI.readWebcamFrame(frameBuffer);
    // A failed read closes the camera and switches the loop to retrying every 50 ms. It also shows
    // the darkened frame and releases waiting callers.
    if(camstatus != 0){
      WinJNI.closeWebcam();
      updateMode = WEBCAM_PROBABLY_UNPLUGGED;
      showWebcamUnpluggedImage();
      internalImageEmpty = false;
      return;
    }
    // copy webcam image into src img
    synchronized(internalImg){
      WritableRaster raster = internalImg.getRaster();
      raster.setDataElements(0, 0, internalImg.getWidth(), internalImg.getHeight(), frameBuffer);
    }
    internalImageEmpty = false;

  }

    /*------ Preview mode methods ------*/
    public void startPreviewing() throws Exception
    {
      // Only changes mode; it starts no thread.
      mode = READING_WEBCAM;
    }
    public void stopPreviewing() throws Exception
    {
      // Ending the loop makes the thread close the camera, and join waits for that to happen.
      mode = WEBCAM_PROBABLY_UNPLUGGED;
      try {
        updateThread.join();
      } catch (InterruptedException ex) {}
    }

    public void changeSettings(JFrame jFrame)
    {
      mode = WEBCAM_PROBABLY_UNPLUGGED;
      try {
        updateThread.join();
      } catch (InterruptedException ex) {}
      // The native dialog opens only after the old thread has ended and closed the camera.
      WinJNI.showVideoSourceDialog();
      int initializeStatus = startUpdateThread();
      // On failure the user sees a localized message, and the new thread has already returned.
      if(initializeStatus == -1){
        String errMsg = Strings.Get("Frames.changingSettingsError");
        JOptionPane.showMessageDialog(null, errMsg);
      }
    }
}
