package unnamed;

import static org.junit.Assert.*;
import java.lang.reflect.Field;
import org.junit.Test;

// Quick game and quest levels from the real data, played through the canvas frames with the keys
// (digits: 5 fire, 2 up, 8 down, 4 left, 6 right; -7 right soft key = back/pause).
public class QuestTest {
    static int menuState() throws Exception {
        return ((Byte) Phone.field(Board.menu, "state")).intValue();
    }

    static int get(String name) throws Exception {
        return ((Number) Phone.field(Board.board, name)).intValue();
    }

    /**
     * Only fields declared on BoardScreen itself can be set. The boxed value must fit the field's
     * type: an Integer cannot go into a byte field.
     */
    static void set(String name, Object v) throws Exception {
        Field f = BoardScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(Board.board, v);
    }

    static String seen;

    static void note() throws Exception {
        // A board state is recorded as a number, a menu state as "m" plus its number. Repeats are
        // dropped, so seen reads like " 11 9 m8".
        String s = Board.board == null ? "m" + menuState() : "" + get("state");
        if (!seen.endsWith(" " + s)) seen += " " + s;
    }

    // Frames (with fire every 25th while the board or a menu waits) until the board is in play.
    static void toPlay() throws Exception {
        // This gives up after 1000 frames. The assert below then reports it.
        for (int i = 0; i < 1000 && (Board.board == null || get("state") != 4 || get("phase") != 1); i++) {
            note();
            if (i % 25 == 24) Phone.press(53, 1); else Phone.frames(1);
        }
        assertEquals(1, get("phase"));
    }

    // A cold start with the given save, to the main menu, then the keys given, then on into play.
    static void start(int... keys) throws Exception {
        // The current progress is stored first, so the boot loads it.
        Board.save();
        Board.language = 0;
        Phone.boot();
        for (int i = 0; i < 600 && menuState() != 7; i++) {
            int s = menuState();
            // States 1, 3 and 6 wait for fire; 53 is the code of '5'.
            if (s == 1 || s == 3 || s == 6) Phone.press(53, 5); else Phone.frames(1);
        }
        seen = "";
        for (int k : keys) Phone.press(k, 25);
        toPlay();
    }

    // As the menu's level select does, after a cold start with the given save.
    static void direct(int kind, int row, int slot, int opt) throws Exception {
        Board.save();
        Phone.boot();
        Phone.frames(5);
        Board.startGame((byte) kind, (byte) row, (byte) slot, (byte) opt);
        seen = "";
        toPlay();
    }

    static void clean() {
        Phone.store.deleteStores();
        Board.reset();
    }

    // Runs frames, firing every 10th, until the menu is back and has settled; returns its state.
    static int backToMenu() throws Exception {
        for (int i = 0; i < 2000 && Board.board != null; i++) {
            note();
            // Fire is held back in state 4 so that it passes waiting screens without making moves
            // in play.
            if (get("state") != 4 && i % 10 == 9) Phone.press(53, 1); else Phone.frames(1);
        }
        // Menu states 2 and 20 are passed through before the settled state is read.
        for (int i = 0; i < 300 && (menuState() == 2 || menuState() == 20); i++) Phone.frames(1);
        note();
        return menuState();
    }

    // Every tile done but three, gems without runs, then the match of those three made with the keys.
    static void lastMatch(int r0) throws Exception {
        byte[][] v = (byte[][]) Phone.field(Board.board, "cellValues");
        Character[][] cells = (Character[][]) Phone.field(Board.board, "cells");
        for (int r = 0; r < v.length; r++)
            for (int c = 0; c < v[r].length; c++) {
                if (cells[r][c].tile != -1) cells[r][c].tile = 6;
                // Each row repeats every value twice and the next row shifts it by one, so there
                // are no three-in-a-rows. Row 0 reads 0,0,1,1,2,2 and row 1 reads 1,1,2,2,0,0. Gem
                // 3 never occurs in this pattern.
                v[r][c] = (byte) (((c >> 1) + r) % 3);
            }
        // Swapping the gem at (r0-1, 3) down puts three 3s at columns 1 to 3 of row r0. So r0 must
        // be at least 1, and rows need at least four columns.
        v[r0][1] = v[r0][2] = v[r0 - 1][3] = 3;
        cells[r0][1].tile = cells[r0][2].tile = cells[r0][3].tile = 0;
        for (int r = 0; r < v.length; r++)
            for (int c = 0; c < v[r].length; c++) cells[r][c].animation.setGem(v[r][c]);
        set("cursorX", r0 - 1);
        set("cursorY", 3);
        Phone.press(53, 1);     // select
        Phone.press(56, 1);     // swap down
    }

    static void timeUp() throws Exception {
        set("startTime", (Long) Phone.field(Board.board, "timeLimit") - 100);
    }

    // Quick game from the main menu (goal 2, whose HUD shows the gem of slot 49): the last match wins,
    // the results hand back to the picker with the rank stored.
    @Test
    public void quickGameWonReturnsToThePicker() throws Exception {
        clean();
        // With -1 stored first, the check below proves that this run stored a rank.
        Board.lastRank = -1;
        start(53, 54, 54);
        assertEquals(6, get("cellState"));
        lastMatch(3);
        assertEquals(8, backToMenu());
        assertTrue(seen, seen.contains(" 11 9 m"));
        assertEquals(8, Board.cursorMode);
        assertTrue(Board.lastRank >= 0);
    }

    // Time runs out: the fail banner waits; back leaves through the fail outro to the picker.
    @Test
    public void quickGameLostByTimeout() throws Exception {
        clean();
        start(53, 53);
        timeUp();
        for (int i = 0; i < 100 && get("state") != 17; i++) Phone.frames(1);
        assertEquals(17, get("state"));
        Phone.press(-7, 1);
        assertEquals(8, backToMenu());
        assertTrue(seen, seen.contains(" 17 10 m"));
    }

    // Quest from the menu (Play, New quest, area, level, briefing): a timeout, retry, then a win;
    // the level select shows the level done and the save keeps it.
    @Test
    public void questLevelLostRetriedAndWon() throws Exception {
        clean();
        start(56, 53);
        timeUp();
        for (int i = 0; i < 100 && get("state") != 17; i++) Phone.frames(1);
        Phone.press(53, 1);     // retry
        toPlay();
        assertTrue(seen, seen.contains(" 17 10 2"));
        lastMatch(3);
        assertEquals(15, backToMenu());
        assertTrue(seen, seen.endsWith(" 11 9 m15"));
        // Progress is dropped and read back, so the asserts test what was saved.
        Board.reset();
        Board.load();
        assertTrue(Board.isLevelDone(0, 0, 0));
        assertFalse(Board.isRowDone(0, 0));
    }

    // The last level of an area: the area is done, its reward granted, and the menu shows the result panel.
    @Test
    public void lastLevelOfAnAreaOpensTheResultPanel() throws Exception {
        clean();
        // Five levels are done, so slot 5 is the one left in the area.
        for (int i = 0; i < 5; i++) Board.markLevelDone(0, i, 0);
        direct(1, 0, 5, 0);
        lastMatch(3);
        backToMenu();
        for (int i = 0; i < 100 && menuState() != 21; i++) Phone.frames(1);
        assertEquals(21, menuState());
        assertTrue(Board.isRowDone(0, 0));
        assertTrue(Board.hasReward(4));
    }

    // Silver row 0: a group of five finds the Hidden quest; in the Hidden level running out of time is
    // no failure and leads back to the area screen.
    @Test
    public void hiddenQuestFoundThenTimeoutEndsIt() throws Exception {
        clean();
        direct(1, 0, 0, 0);
        byte[][] v = (byte[][]) Phone.field(Board.board, "cellValues");
        Character[][] cells = (Character[][]) Phone.field(Board.board, "cells");
        for (int r = 0; r < v.length; r++)
            for (int c = 0; c < v[r].length; c++) cells[r][c].animation.setGem(v[r][c] = (byte) (((c >> 1) + r) % 3));
        // Moving (2,2) down fills row 3 with five 3s.
        for (int c : new int[] {0, 1, 3, 4}) cells[3][c].animation.setGem(v[3][c] = 3);
        cells[2][2].animation.setGem(v[2][2] = 3);
        set("cursorX", 2);
        set("cursorY", 2);
        Phone.press(53, 1);
        Phone.press(56, 1);
        for (int i = 0; i < 100 && !Board.isRowDone(0, 1); i++) if (get("state") == 5) Phone.press(53, 1); else Phone.frames(1);
        assertTrue(Board.isRowDone(0, 1));

        direct(1, 0, 0, 1);
        timeUp();
        assertEquals(14, backToMenu());
        assertFalse(seen, seen.contains(" 17"));
    }

    // Row 2 plays against the computer: after the player's move the computer takes its turn and,
    // once its cells reach the target, wins.
    @Test
    public void versusComputerCanBeatThePlayer() throws Exception {
        clean();
        direct(1, 2, 0, 0);
        int[] h = (int[]) Phone.field(Board.board, "hintCells");
        // Each hint is packed with the column in bits 0 to 3, the row in bits 4 to 7 and the
        // direction flags from bit 8 up. For example, 0x123 gives row 2, column 3 and flag 1,
        // which is key 50 (up).
        int d = h[0] >> 8;
        set("cursorX", (h[0] & 0xFF) >> 4);
        set("cursorY", h[0] & 15);
        Phone.press(53, 1);
        Phone.press((d & 1) != 0 ? 50 : (d & 2) != 0 ? 56 : (d & 4) != 0 ? 54 : 52, 1);
        for (int i = 0; i < 600 && !BoardScreen.autoPlay; i++) Phone.frames(1);
        assertEquals(0, get("lineCountB"));
        set("bestScore", 1);
        for (int i = 0; i < 600 && get("state") != 17; i++) Phone.frames(1);
        assertEquals(17, get("state"));
        assertTrue(get("lineCountB") >= 1);
    }

    // Items (a row done in silver gives one, coins pay): the hammer clears the gem under the cursor.
    @Test
    public void hammerItemClearsAGem() throws Exception {
        clean();
        Board.rowsDone = 1;
        Board.coins = 5;
        direct(1, 1, 0, 0);
        for (int i = 0; i < 50; i++) if (get("state") == 5) Phone.press(53, 1); else Phone.frames(1);
        Phone.press(-6, 2);     // items
        assertEquals(7, get("state"));
        Phone.press(53, 2);     // hammer
        assertEquals(6, get("phase"));
        Phone.press(53, 1);     // on the cursor's gem
        Phone.frames(3);
        // 5 coins down to 2 means the hammer cost 3.
        assertEquals(2, get("coins"));
        assertEquals(3, get("phase"));
    }

    // Pause, resume, pause again and leave for the main menu.
    @Test
    public void pauseResumeAndQuit() throws Exception {
        clean();
        start(53, 53);
        Phone.press(-7, 2);
        assertEquals(6, get("state"));
        Phone.press(53, 2);     // Resume
        assertEquals(4, get("state"));
        Phone.press(-7, 2);
        Phone.press(50, 2);     // Main menu
        Phone.press(53, 2);
        assertEquals(12, get("state"));
        Phone.press(53, 2);     // confirm
        assertEquals(7, backToMenu());
    }
}
