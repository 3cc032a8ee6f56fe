/*
 * Wraps the shared ResourceCache instance in a static field and, on construction, starts an
 * UpdateThread with running already true. isTrackPlaying also needs trackId to match, while stop
 * clears currentTrack but leaves trackId.
 */
package unnamed;

public final class SoundTrack {
  public static ResourceCache player;
  int trackId;
  public int currentTrack;
  public int loopCount;
  private Thread thread;
  boolean running;
  
  public SoundTrack(Board ctx) {
    trackId = -1;
    currentTrack = -1;
    thread = null;
    running = false;
    player = ResourceCache.getInstance();
    running = true;
    thread = new UpdateThread(this);
    thread.start();
  }
  
  public static boolean isPlaying() {
    return player.isStarted();
  }
  
  public final boolean isTrackPlaying(int track) {
    return track == trackId && 
      player.isStarted();
  }
  
  public final void stop() {
    player.stop();
    currentTrack = -1;
  }
}
