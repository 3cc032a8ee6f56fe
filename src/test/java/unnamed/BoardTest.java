package unnamed;

import static org.junit.Assert.*;
import java.lang.reflect.Method;
import org.junit.Test;

public class BoardTest {
    static int state() throws Exception {
        return (Integer) Phone.field(Board.board, "state");
    }

    // Starts a quick game the way the menu's picker does, and plays frames until the board is in play.
    static BoardScreen quickGame(int goal, int difficulty, int boardId) throws Exception {
        Phone.boot();
        Phone.frames(5);
        Board.setAll((byte) goal, (byte) difficulty, (byte) boardId);
        for (int i = 0; i < 400 && (Board.board == null || state() != 4); i++) {
            if (Board.board != null && i % 20 == 19) {
                Phone.press(53, 1);     // the goal panel waits for a key
            } else {
                Phone.frames(1);
            }
        }
        assertEquals(4, state());
        return Board.board;
    }

    // The match scan of the merged board on a loaded level: only a run of three is marked.
    @Test
    public void matchScanMarksOnlyRunsOfThree() throws Exception {
        BoardScreen b = quickGame(0, 0, 0);
        byte[][] v = (byte[][]) Phone.field(b, "cellValues");
        for (int r = 0; r < v.length; r++) {
            for (int c = 0; c < v[r].length; c++) {
                v[r][c] = (byte) ((r + 2 * c) % 5);     // no two equal neighbours
            }
        }
        Method scan = BoardScreen.class.getDeclaredMethod("findMatches", int.class);
        scan.setAccessible(true);
        assertFalse((Boolean) scan.invoke(b, 1));
        v[3][1] = v[3][2] = v[3][3] = 0;
        assertTrue((Boolean) scan.invoke(b, 1));
        int[] marks = (int[]) Phone.field(b, "dirtyRows");
        assertEquals(14, marks[3]);     // columns 1, 2 and 3
        assertEquals(0, marks[2] | marks[4]);
    }
}
