/*
 * Turns cached resource bytes into MMAPI Players: decode picks a MIME type from the first byte,
 * loadEntry prefetches the decoded player, startPlayer rewinds and starts it at the stored loop
 * count and volume, and releasePlayer stops, deallocates and closes it. currentIndex is set only
 * after a successful start and is reset to -1 on release, and isStarted relies on it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundEffectPlayer extends ResourceCache {
  SoundEffectPlayer() {
    // The WAV type name used later depends on whether "audio/x-wav" is among the supported
    // types.
    String[] types = Manager.getSupportedContentTypes(null);
    for (int i = 0; i < types.length; i++) {
      if (types[i].equals("audio/x-wav")) {
        wavSupported = true;
        break;
      }
    }
  }
  
  protected final Object decode(byte[] data) {
    String mime = null;
    // ASCII '#', 'M' and 'R' begin AMR, MIDI and RIFF WAV data; any other first byte makes decode
    // return null.
    switch (data[0]) {
      case 35:
        mime = "audio/amr";
        break;
      case 77:
        mime = "audio/midi";
        break;
      case 82:
        mime = wavSupported ? "audio/x-wav" : "audio/wav";
        break;
    }
    if (mime == null) {
      return null;
    }
    Player player = null;
    try {
      ByteArrayInputStream bais;
      player = Manager.createPlayer(
          bais = new ByteArrayInputStream(data),
          mime);
      bais.close();
    } catch (Exception e) {
    }
    return player;
  }
  
  public final void loadEntry(int index) {
    super.loadEntry(index);
    try {
      Player p = (Player)getDecoded();
      try {
        p.prefetch();
      } catch (Exception ignored) {
      }
    } catch (Exception ignored) {
    }
  }
  
  protected final void startPlayer(int index) {
    Player p;
    if ((p = (Player) getDecoded()) == null) {
      return;
    }
    try {
      // The loop count and the volume are those that play was given.
      p.setLoopCount(loopCount);
      p.setMediaTime(0L);
    } catch (Exception ignored) {
    }
    try {
      p.start();
      ((VolumeControl)p.
          getControl("VolumeControl")).setLevel(getVolume());
      // Reached only if start did not throw, so a failed start leaves currentIndex unchanged.
      currentIndex = index;
    } catch (Exception ignored) {
    }
  }
  
  protected final void releasePlayer(int index) {
    if (currentIndex == -1) {
      return;
    }
    Player p;
    if ((p = (Player) getDecoded()) == null) {
      return;
    }
    try {
      // Stopping a STARTED player and deallocating a PREFETCHED one first lets close run from
      // either state.
      if (p.getState() == Player.STARTED) {
        p.stop();
      }
      if (p.getState() == Player.PREFETCHED) {
        p.deallocate();
      }
      p.close();
      decoded = null;
    } catch (Exception ignored) {
      // A failure here returns before currentIndex is cleared, so the index still counts as
      // current.
      return;
    }
    currentIndex = -1;
  }
  
  /**
   * The duration is in milliseconds, as Display.vibrate expects.
   */
  public final void vibrateDevice(int duration) {
    Display.getDisplay(
        Board.midlet).vibrate(duration);
  }
  
  protected final boolean isStarted() {
    return currentIndex != -1 && 
      ((Player)getDecoded()).getState() == Player.STARTED;
  }
}
