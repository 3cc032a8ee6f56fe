package unnamed;

// Sound thread of a SoundTrack: starts the requested sound and restarts looping music that stopped by itself.
// Request: currentTrack = id, loopCount (-1 = forever), trackId = -1 (set by Board.playSound).
final class UpdateThread extends Thread {
    private final SoundTrack track;

    UpdateThread(SoundTrack track) {
        this.track = track;
    }

    public void run() {
        SoundTrack t = track;
        while (t.running) {
            try {
                ResourceCache p = SoundTrack.player;
                int id, loops;
                // Lock order is the track, then the player; the player is only locked inside the
                // track lock here.
                synchronized (t) {
                    id = t.currentTrack;
                    loops = t.loopCount;
                    boolean restart;
                    synchronized (p) {
                        // a looping sound that the player still holds but that is no longer started
                        restart = loops < 0 && t.trackId == id && p.currentIndex == id && !p.isStarted();
                    }
                    // Nothing is played when there is no request, or when a sound is already
                    // started and needs no restart.
                    if (id < 0 || t.trackId >= 0 && !restart) {
                        id = -1;
                    } else {
                        t.trackId = -2; // starting
                    }
                }
                if (id >= 0) {
                    try {
                        p.play(id, loops, 100);
                    } finally {
                        synchronized (t) {
                            if (t.currentTrack != id) {
                                p.stop(); // stopped or replaced meanwhile
                            } else if (t.trackId == -2) {
                                t.trackId = id;
                            }
                        }
                    }
                }
                // Exceptions, interrupts included, are swallowed, so only running turning false
                // ends the loop.
                Thread.sleep(40);
            } catch (Exception e) {
            }
        }
    }
}
