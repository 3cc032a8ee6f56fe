package unnamed;

// Plays one animation of a Sprite tick by tick, honouring each frame's duration.
public final class Animator {
    public boolean playing;
    private Sprite sprite;
    private int anim, frame, tick;
    private boolean loop;

    public Animator() {
    }

    // Without restart, the same animation already running goes on undisturbed.
    public void play(Sprite s, int a, boolean restart, boolean lp) {
        // Set before the early return, so a repeat call can switch looping on or off without
        // restarting the animation.
        loop = lp;
        if (!restart && playing && s == sprite && a == anim) {
            return;
        }
        sprite = s;
        anim = a;
        frame = 0;
        tick = 0;
        // Only plays with a sprite whose animation has at least one frame; advance reads the
        // sprite only while playing.
        playing = s != null && s.getAnimFrameCount(a) > 0;
    }

    // One tick; at the end the animation loops or stops on its last frame.
    public void advance() {
        // A frame with time 3 moves on at the third call; a time of 0 or 1 moves on every call.
        if (!playing || ++tick < sprite.getAnimFrameTime(anim, frame)) {
            return;
        }
        tick = 0;
        if (++frame >= sprite.getAnimFrameCount(anim)) {
            if (loop) {
                frame = 0;
            } else {
                // Stepping back keeps frame a valid index, so render goes on drawing the last
                // frame.
                frame--;
                playing = false;
            }
        }
    }

    // Draws the current animation frame at (x,y).
    public void render(int x, int y) {
        if (sprite != null) {
            sprite.drawAnimFrame(anim, frame, x, y);
        }
    }
}
