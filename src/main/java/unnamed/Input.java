package unnamed;

import javax.microedition.lcdui.Canvas;

// Key state as bit masks: the canvas gathers key events, latch() hands them to one frame.
public final class Input {

    // bit 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft, 6 right soft, 7..16 keys 0..9,
    // 17 '*', 18 '#', 19 clear
    public static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, SOFT_LEFT = 32, SOFT_RIGHT = 64;
    /**
     * KEY_0 is bit 7, and digit n is KEY_0 << n, so key 5 is 1 << 12.
     */
    public static final int KEY_0 = 128, STAR = 1 << 17, POUND = 1 << 18, CLEAR = 1 << 19;

    private static int down, pressed, repeated, newPressed, newRepeated, heldFrames;
    static boolean autoRepeat;          // repeat held keys in software (the platform sends none)

    // Bit of a raw MIDP key code; 0 for keys the game does not use.
    static int bits(Canvas c, int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // The digit codes KEY_NUM0..KEY_NUM9 are consecutive in MIDP, so the offset is the
            // digit itself.
            return KEY_0 << key - Canvas.KEY_NUM0;
        }
        switch (key) {
            case Canvas.KEY_STAR: return STAR;
            case Canvas.KEY_POUND: return POUND;
            // The soft and clear codes are checked before game actions, so they never map to a
            // direction or fire.
            case -6: return SOFT_LEFT;
            case -7: return SOFT_RIGHT;
            case -8: return CLEAR;
        }
        int a = 0;
        try {
            // getGameAction throws for codes it does not know. Such a key is treated as no action
            // and yields 0.
            a = c.getGameAction(key);
        } catch (Exception e) {
        }
        switch (a) {
            case Canvas.UP: return UP;
            case Canvas.DOWN: return DOWN;
            case Canvas.LEFT: return LEFT;
            case Canvas.RIGHT: return RIGHT;
            case Canvas.FIRE: return FIRE;
        }
        return 0;
    }

    static synchronized void keyPressed(int b) {
        down |= b;
        // A press also counts as a repeat, so isRepeated is true on the first frame too.
        newPressed |= b;
        newRepeated |= b;
        // Each new press restarts the software repeat delay.
        heldFrames = 0;
    }

    static synchronized void keyRepeated(int b) {
        newRepeated |= b;
    }

    static synchronized void keyReleased(int b) {
        // Only down is cleared. A press and release within one frame still reaches pressed at the
        // next latch.
        down &= ~b;
    }

    // Forget every key (the canvas was hidden, releases may be lost).
    static synchronized void clear() {
        // pressed and repeated keep this frame's values until the next latch.
        down = newPressed = newRepeated = 0;
    }

    // Start of a frame: the keys gathered since the last latch become this frame's keys.
    static synchronized void latch() {
        // Synchronized with the key callbacks, so an event arriving during the swap is neither
        // lost nor counted twice.
        pressed = newPressed;
        repeated = newRepeated;
        newPressed = newRepeated = 0;
        // software repeat: after 8 frames held, every 3rd frame
        if (autoRepeat && down != 0 && ++heldFrames >= 8 && heldFrames % 3 == 2) {
            repeated |= down;
        }
    }

    // A key in mask went down since the last frame.
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    // A key in mask went down or auto-repeated since the last frame.
    public static boolean isRepeated(int mask) {
        return (repeated & mask) != 0;
    }

    // A key in mask is down now.
    public static boolean isHeld(int mask) {
        return (down & mask) != 0;
    }
}
