package unnamed;

import static org.junit.Assert.*;
import java.lang.reflect.Method;
import java.util.Random;
import org.junit.Test;

public class PuzzleSpeedTest {
    // Puzzle 0's solution as its author wrote it: moves "r1c1r2c2" (gem at r1,c1 goes to r2,c2), rows 0-4 x 6.
    static final String[] SOLUTIONS = {"4454 5152"};

    static int get(String name) throws Exception {
        return ((Number) Phone.field(Board.board, name)).intValue();
    }

    // The menu's state once its loader and slide are over.
    static int menuState() throws Exception {
        // s starts at 2, so at least one frame runs; the wait goes on while the menu shows its
        // loader (2) or its slide (20), for at most 300 frames.
        int s = 2;
        for (int i = 0; i < 300 && (s == 2 || s == 20); i++) {
            Phone.frames(1);
            s = ((Byte) Phone.field(Board.menu, "state")).intValue();
        }
        return s;
    }

    // From the menu's call to the board in play; the goal panel waits for a key.
    static void start(int kind, int row, int slot) throws Exception {
        Phone.store.deleteStores();
        Board.reset();
        // A seeded generator set before boot gives the same board on every run.
        Board.random = new Random(1);
        Phone.boot();
        Phone.frames(5);
        Board.startGame((byte) kind, (byte) row, (byte) slot, (byte) -1);
        toPlay();
    }

    static void toPlay() throws Exception {
        // Phase 1 is also required, so the board is idle and ready for a move, not just in state
        // 4.
        for (int i = 0; i < 600 && (Board.board == null || get("state") != 4 || get("phase") != 1); i++) {
            if (i % 20 == 19) {
                Phone.press(53, 0);
            } else {
                Phone.frames(1);
            }
        }
        assertEquals(4, get("state"));
    }

    // Cursor to (r,c) (it wraps, and a wrap locks it while it slides), select, then the key towards (r2,c2).
    static void move(int r, int c, int r2, int c2) throws Exception {
        // At most 9 presses each, since the cursor wraps; the 6 frames after each press outlast
        // the slide lock of a wrap.
        for (int i = 0; i < 9 && get("cursorX") != r; i++) Phone.press(56, 6);
        for (int i = 0; i < 9 && get("cursorY") != c; i++) Phone.press(54, 6);
        Phone.press(53, 1);
        // A vertical target is checked first; only a neighbouring cell is expected, so a single
        // key is enough.
        Phone.press(r2 > r ? 56 : r2 < r ? 50 : c2 > c ? 54 : 52, 1);
        BoardScreen b = Board.board;
        // Waits until the move settles (phase 1), the board is replaced, or play ends (state
        // leaves 4), for at most 300 frames.
        for (int i = 0; i < 300 && Board.board == b && get("state") == 4 && get("phase") != 1; i++) Phone.frames(1);
        Phone.frames(2);
    }

    static void play(String solution) throws Exception {
        for (String m : solution.split(" ")) {
            // Each move is four digits, read as numbers by subtracting '0'.
            move(m.charAt(0) - '0', m.charAt(1) - '0', m.charAt(2) - '0', m.charAt(3) - '0');
        }
    }

    /**
     * True when the cell lies in a horizontal or vertical run of at least three equal values;
     * empty cells (negative values) never count.
     */
    static boolean inRun(byte[][] v, int r, int c) {
        int x = v[r][c], h = 1, w = 1;
        for (int k = c - 1; k >= 0 && v[r][k] == x; k--) w++;
        for (int k = c + 1; k < v[r].length && v[r][k] == x; k++) w++;
        for (int k = r - 1; k >= 0 && v[k][c] == x; k--) h++;
        for (int k = r + 1; k < v.length && v[k][c] == x; k++) h++;
        return x >= 0 && (w >= 3 || h >= 3);
    }

    // A swap that makes a run, found on the board and played with the keys.
    static void swapForRun() throws Exception {
        byte[][] v = (byte[][]) Phone.field(Board.board, "cellValues");
        for (int r = 0; r < v.length; r++)
            for (int c = 0; c < v[r].length; c++)
                for (int d = 0; d < 2; d++) {
                    // d 0 pairs the cell with its right neighbour and d 1 with the cell below, so
                    // each adjacent pair is tried once.
                    int r2 = r + d, c2 = c + 1 - d;
                    if (r2 >= v.length || c2 >= v[r].length) continue;
                    byte t = v[r][c];
                    v[r][c] = v[r2][c2];
                    v[r2][c2] = t;
                    boolean run = inRun(v, r, c) || inRun(v, r2, c2);
                    // The swap is undone before the move is played, so the keys act on the board
                    // as it was.
                    v[r2][c2] = v[r][c];
                    v[r][c] = t;
                    if (run) {
                        move(r, c, r2, c2);
                        return;
                    }
                }
        fail("no move");
    }

    // Puzzle row 0 level 0 from its data, solved with the keys: recorded and saved, the next puzzle
    // starts; its pause menu's level select leads back to the puzzle list.
    @Test
    public void solvedPuzzleIsRecordedAndTheNextStarts() throws Exception {
        start(2, 0, 0);
        play(SOLUTIONS[0]);
        // colPos goes from 0 to 1 once the next puzzle has started.
        for (int i = 0; i < 200 && get("colPos") == 0; i++) Phone.frames(1);
        assertEquals(1, get("colPos"));
        // Cleared so that the solved mark can only come from the load.
        Board.puzzlesDone = 0;
        Board.load();
        assertTrue(Board.isPuzzleSolved(0, 0));
        assertFalse(Board.isPuzzleSolved(0, 1));
        toPlay();
        // The right soft key (-7) opens the pause menu.
        Phone.press(-7, 2);
        for (int i = 0; i < 5; i++) Phone.press(56, 1);    // Level select
        Phone.press(53, 2);
        Phone.press(53, 2);
        Phone.frames(100);
        assertNull(Board.board);
        assertEquals(15, menuState());
    }

    // Undo takes a move back; the move limit ends the puzzle and fire retries it.
    @Test
    public void undoAndTheMoveLimit() throws Exception {
        start(2, 0, 0);
        byte[][] v = (byte[][]) Phone.field(Board.board, "cellValues");
        move(4, 4, 4, 5);   // a slide into the empty cell
        assertEquals(3, v[4][5]);
        // cellHeight counts the moves made: 1 after one move, and 0 again after undo.
        assertEquals(1, get("cellHeight"));
        // The left soft key (-6) is undo.
        Phone.press(-6, 2);
        assertEquals(3, v[4][4]);
        assertEquals(-1, v[4][5]);
        assertEquals(0, get("cellHeight"));
        // Three more moves reach the move limit, and the puzzle ends (state 17).
        move(4, 4, 4, 5);
        move(4, 5, 4, 4);
        move(4, 4, 4, 5);
        Phone.frames(20);
        assertEquals(17, get("state"));
        // Fire retries: a fresh board with no moves counted and nothing solved.
        Phone.press(53, 20);
        toPlay();
        assertEquals(0, get("cellHeight"));
        assertEquals(3, ((byte[][]) Phone.field(Board.board, "cellValues"))[4][4]);
        assertFalse(Board.isPuzzleSolved(0, 0));
        // A goal of gems of one colour (cellState 11), two short: three of it left play on, two lose.
        QuestTest.set("cellState", (byte) 11);
        QuestTest.set("cellCode", (byte) 9);
        QuestTest.set("bestScore", 2);
        v = (byte[][]) Phone.field(Board.board, "cellValues");
        v[0][0] = v[0][1] = v[0][2] = 9;
        Method next = BoardScreen.class.getDeclaredMethod("computeNextAction");
        next.setAccessible(true);
        assertEquals(1, next.invoke(Board.board));
        v[0][2] = 0;
        assertEquals(4, next.invoke(Board.board));
    }

    // Speed level 0 from its data, won with matches: ranked, level 1 unlocked; the results' back
    // key and confirm lead to the speed list.
    @Test
    public void speedWinRanksAndUnlocksTheNextLevel() throws Exception {
        start(3, -1, 0);
        // Up to 30 swaps while play lasts; each one must make a run.
        for (int i = 0; i < 30 && get("state") == 4; i++) swapForRun();
        for (int i = 0; i < 200 && get("state") != 9; i++) Phone.frames(1);
        assertEquals(9, get("state"));
        // One speed level ranked, with 5 stars.
        assertEquals(1, Board.getSpeedCount());
        assertEquals(5, Board.getSpeedStars(0));
        Phone.frames(40);
        Phone.press(-7, 2);
        Phone.press(53, 100);
        assertNull(Board.board);
        assertEquals(17, menuState());
    }

    // The pause menu holds the clock; with no match the time runs out, and back leaves for the menu.
    @Test
    public void speedPauseHoldsTheClockAndTimeRunsOut() throws Exception {
        start(3, -1, 0);
        Phone.press(-7, 2);
        assertEquals(6, get("state"));
        // The deadline is read while paused and must be unchanged after 100 frames.
        int left = get("deadline");
        Phone.frames(100);
        assertEquals(left, get("deadline"));
        Phone.press(53, 2);     // Resume
        assertEquals(4, get("state"));
        // With no moves made, time runs out within 400 frames, and play ends (state 17).
        for (int i = 0; i < 400 && get("state") == 4; i++) Phone.frames(1);
        assertEquals(17, get("state"));
        Phone.frames(30);
        Phone.press(-7, 100);
        assertNull(Board.board);
        // A lost speed level ranks nothing.
        assertEquals(0, Board.getSpeedCount());
        assertEquals(13, menuState());
    }
}
