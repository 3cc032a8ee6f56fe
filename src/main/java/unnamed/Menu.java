package unnamed;

// The gem in one board cell: its type and animation state machine (drawn 18 px per cell).
public final class Menu {
    // States: -1 hidden, 0 idle, 1 selected, 2 cursor, 3 swap in, 4 swap back, 5 fall,
    // 6 leave at the bottom, 7 pop, 8 intro drop, 9 fall away, 10 clear, 11 refill.
    // Frames each timed state runs; 0 = steady state.
    private static final byte[] LENGTH = {0, 0, 0, 4, 8, 3, 4, 6, 4, 6, 6, 4};

    private int row, col;
    private byte gem = -1;
    private int state;
    private int tick;
    private byte swapDir;
    private boolean fresh;

    public Menu() {
    }

    // Grid position, row first.
    public void set(int row, int col) {
        this.row = row;
        this.col = col;
    }

    // Gem and state together (-1 = no gem).
    public void setGem(byte gem, int state) {
        this.gem = gem;
        setState(state);
    }

    // The gem only; the state is kept.
    public void setGem(byte gem) {
        this.gem = gem;
    }

    public byte getGem() {
        return gem;
    }

    // Starts state s from its first frame.
    public void setState(int s) {
        // fresh is cleared here, so markFresh must come after setState or setGem(gem, state).
        state = s;
        tick = 0;
        fresh = false;
    }

    public int getState() {
        return state;
    }

    // Direction of the partner cell for the next swap: 1 up, 2 left, 3 right, 4 down.
    public void setSwapDir(byte dir) {
        swapDir = dir;
    }

    // The falling gem is new from the bag: it is not drawn above the board's top edge.
    public void markFresh() {
        fresh = true;
    }

    // Called when a lock is set (intro, undo) or broken; the lock is the cell's tile, the gem keeps nothing.
    public void setLocked(boolean on) {
    }

    // True while the current state's animation still runs.
    public boolean isBusy() {
        // Only states 3..11 are timed. LENGTH[state] frames, and -1, 0, 1 and 2 are never busy.
        return state > 2 && state < LENGTH.length && tick < LENGTH[state];
    }

    // One frame: timed states end in 0 (swap, fall, intro), 0 with no gem (leave, pop),
    // -1 (fall away) or stay put with isBusy() false (clear 10, refill 11).
    public void update() {
        // tick runs in steady states too: state 1 uses it for its bob.
        tick++;
        // States 10 and 11 are left out, so they stay put once done, and so is -1.
        if (!isBusy() && state > 2 && state < 10) {
            if (state == 6 || state == 7) {
                gem = -1;
            }
            // Fall away (9) ends with the gem hidden (-1). Every other timed state returns to
            // idle.
            setState(state == 9 ? -1 : 0);
        }
    }

    // Draws the gem at its cell plus the animation offset; hide (STAR held) shows the tiles below.
    public void draw(boolean hide) {
        // The gem's image is slot 42 + gem. A gem with no such slot, a hidden cell or a held STAR
        // draws nothing.
        if (gem < 0 || state < 0 || hide || 42 + gem >= Assets.slots.length) {
            return;
        }
        int dx = 0, dy = 0;
        int n = state < LENGTH.length ? LENGTH[state] : 0;
        int left = tick < n ? n - tick : 0;
        switch (state) {
            case 1:
                // Selected bob: it toggles every 4 ticks between dy 0 and -2.
                dy = -((tick >> 2) & 1) * 2;
                break;
            case 3:
            case 4:
                // Swap: in from the partner cell; swap back: out to it and home again.
                int d = state == 3 ? 18 * left / n : 18 * (tick < 4 ? tick : 8 - tick) / 4;
                if (swapDir == 1 || swapDir == 4) {
                    dy = swapDir == 1 ? -d : d;
                } else if (swapDir == 2 || swapDir == 3) {
                    dx = swapDir == 2 ? -d : d;
                }
                break;
            case 5:
            case 8:
            case 11:
                // Fall, intro drop and refill come from one cell above. For fall (n 3), dy goes
                // -18, -12, -6.
                dy = -18 * left / n;
                break;
            case 6:
                // Leave moves down 18 * tick / 4 px, so it is half a cell at tick 2.
                dy = 18 * tick / n;
                break;
            case 7:
            case 10:
                // Blinks out; a finished clear stays hidden.
                if (left == 0 || (tick & 1) != 0) {
                    return;
                }
                break;
            case 9:
                // Accelerates: 2, 8, 18, 32, 50 px at ticks 1..5.
                dy = 2 * tick * tick;
                break;
        }
        int x = BoardScreen.boardOffsetX + col * 18 + dx;
        int y = BoardScreen.boardOffsetY + row * 18 + dy;
        Sprite s = Assets.slots[42 + gem];
        // A fresh gem stays hidden while it is above the board's top row.
        if (s != null && (!fresh || y >= BoardScreen.boardOffsetY)) {
            s.drawFrame(0, x, y, 0);
        }
    }
}
