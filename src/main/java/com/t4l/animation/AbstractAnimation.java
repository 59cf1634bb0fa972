/*
 * Supplies default behavior for an Animation: a renameable name with a localized fallback, a fixed
 * playback rate, and no frames, audio tracks or images unless a subclass overrides them. The audio
 * file list and the total length in seconds are built only from the overridable getters, so
 * overriding getFrameCount, getFrameLength or the audio track methods changes them too. Subclasses
 * must supply paint, getWidth and getHeight.
 */
package com.t4l.animation;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

public  abstract class AbstractAnimation
  implements Animation
{
  protected Vector audioEntries = new Vector();

  LocalizedString defaultName = new LocalizedString.Basic(Strings.getDefaultStrings(), "Animation.defaultName");
  String name = null;

  public String getName()
  {
    // A name set by setName takes priority; until one is set, the localized default text is
    // fetched on each call.
    if (name != null) return name;
    return defaultName.getLocalizedText();
  }

  public boolean canAdjustFps() {
    return false;
  }

  /**
   * Always throws, which matches canAdjustFps reporting false.
   */
  public void setFps(int fps) {
    throw new RuntimeException("The program attempted to change the playback rate of an animation.  This particular animation did not support the ability to change the playback rate.");
  }

  public File[] getAudioFiles()
  {
    Vector files = new Vector();
    // Collects the entries of every track into one array, in track order and then entry order;
    // with the default of zero tracks the result is an empty array.
    for (int trackIndex = 0; trackIndex < getAudioTrackCount(); trackIndex++)
    {
      AudioTrack track = getAudioTrack(trackIndex);
      for (int entryIndex = 0; entryIndex < track.getAudioEntryCount(); entryIndex++)
      {
        AudioEntry entry = track.getAudioEntry(entryIndex);
        files.add(entry.getFile());
      }
    }
    return (File[])files.toArray(new File[files.size()]);
  }
  public abstract Rectangle[] paint(Graphics2D g, float ticksPerSecond);

  public int getAudioTrackCount()
  {
    return 0;
  }

  public AudioTrack getAudioTrack(int index)
  {
    return null;
  }
  public boolean isFrameAlphaEnabled(int frame) {
    return false;
  }
  public Object getFrame(int frame) {
    return null;
  }

  public BufferedImage getBufferedImage(int i)
  {
    return null;
  }

  public int getFrameCount()
  {
    return 0;
  }

  public int getFrameLength(int i, int timeScale)
  {
    return 0;
  }

  public abstract int getWidth();

  public abstract int getHeight();

  public int getPreferredTimeScale()
  {
    return 1000;
  }

  public double getLength() {
    double length = 0;
    for (int frame = 0; frame < getFrameCount(); frame++) {
      length += getFrameLength(frame, getPreferredTimeScale());
    }
    // Frame lengths are summed in preferred time-scale units and divided once at the end; for
    // example, three frames of 100 at scale 1000 give 300 / 1000 = 0.3 seconds.
    length /= getPreferredTimeScale();
    return length;
  }

  /**
   * Renames this animation.
   *
   * @return true if the old name and the new name were equal
   */
  public boolean setName(String s){
    if(s == null)throw new NullPointerException();
    // Before any name is set, equals(null) is false, so the first rename reports false.
    boolean same = s.equals(this.name);
    this.name = s;
    return same;
  }

  /**
   * @return true if setName() can be correctly invoked in this environment
   */
  public boolean isRenameable(){
    return true;
  }
}
