package unnamed;

import javax.microedition.media.Player;

// Base of the sound player: caches sound data, keeps the one decoded player, plays, stops and vibrates.
public abstract class ResourceCache {
    private static ResourceCache instance;
    /**
     * There are 32 slots, so idx must be 0..31 or the array index throws.
     */
    private static byte[][] cache = new byte[32][];
    protected boolean wavSupported;
    protected int currentIndex = -1;
    protected Object decoded;
    protected int loopCount = 1;
    private int volume = 100;

    static ResourceCache getInstance() {
        if (instance == null) {
            // The single player is created on first use. Creation is not synchronized.
            instance = new SoundEffectPlayer();
        }
        return instance;
    }

    public Object getDecoded() {
        return decoded;
    }

    // Volume 0-100 for the next start.
    public int getVolume() {
        return volume;
    }

    // Reads the data of sound idx ("/snd/<idx>.mid") into the cache.
    public void preload(int idx) {
        if (cache[idx] == null) {
            // A missing file stays null and is looked up again on the next preload.
            cache[idx] = PackReader.loadResourceBytes("/snd/" + idx + ".mid");
        }
    }

    // Makes decoded the player of sound idx (null when it has no data or cannot be played).
    public void loadEntry(int idx) {
        preload(idx);
        byte[] data = cache[idx];
        // Empty or missing data gives a null player without calling decode.
        decoded = data == null || data.length == 0 ? null : decode(data);
    }

    // Stops the current sound, then starts sound idx; loops -1 = forever.
    public synchronized void play(int idx, int loops, int vol) {
        // The old sound is stopped first, so at most one player exists at a time.
        stop();
        // loops 0 plays once, like 1.
        loopCount = loops == 0 ? 1 : loops;
        volume = vol;
        loadEntry(idx);
        startPlayer(idx);
    }

    // Stops and releases the current sound.
    public synchronized void stop() {
        // currentIndex -1 means decoded was built but never started, so it is closed here instead.
        releasePlayer(currentIndex);
        if (currentIndex == -1 && decoded != null) {
            // a player that never started
            try {
                ((Player) decoded).close();
            } catch (Exception e) {
            }
            decoded = null;
        }
    }

    public void vibrate(int ms) {
        try {
            // Vibration failures are ignored. The game goes on without it.
            vibrateDevice(ms);
        } catch (Exception e) {
        }
    }

    protected abstract Object decode(byte[] data);

    protected abstract void startPlayer(int idx);

    protected abstract void releasePlayer(int idx);

    public abstract void vibrateDevice(int ms);

    protected abstract boolean isStarted();
}
