package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class MenuTest {
    static int state() throws Exception {
        return ((Byte) Phone.field(Board.menu, "state")).intValue();
    }

    // A key, then time for the menu's slide or fade (state 20) to end.
    static void key(int... codes) throws Exception {
        for (int c : codes) {
            Phone.press(c, 5);
            // Waits for the slide or fade (state 20) to end, for at most 100 frames, then allows
            // 10 more frames so that the next key is not lost.
            for (int i = 0; i < 100 && state() == 20; i++) {
                Phone.frames(1);
            }
            Phone.frames(10);
        }
    }

    // Empty save, cold start, fire through the start screens to the main menu.
    static void mainMenu() throws Exception {
        Phone.store.deleteStores();
        Board.reset();
        // No language is chosen, so the start path includes the language list (state 1).
        Board.language = -1;
        Phone.boot();
        for (int i = 0; i < 600 && state() != 7; i++) {
            // Fire is pressed only on the screens that wait for a key; the other states are
            // loaders and transitions that need frames.
            if (state() == 1 || state() == 3 || state() == 6) {
                Phone.press(53, 5);
            } else {
                Phone.frames(1);
            }
        }
        Phone.frames(15);
        assertEquals(7, state());
    }

    // A finished level and a switched option, saved, come back with the next start's load.
    @Test
    public void saveIsReadBackByLoad() throws Exception {
        mainMenu();
        Board.updateProgress(1, 3, 2);
        Board.solvePuzzle(0, 0);       // a solved puzzle saves
        Board.setVibrationOn(false);
        Board.save();
        // Vibration is set on after the reset, so a false after load can only come from the save.
        Board.reset();
        Board.setVibrationOn(true);
        Board.load();
        assertTrue(Board.isLevelDone(1, 3, 2));
        assertFalse(Board.isLevelDone(1, 3, 0));
        assertTrue(Board.isPuzzleSolved(0, 0));
        assertFalse(Board.isVibrationOn());
    }

    // Settings (main-menu entry 4): fire on the second switch turns vibration off; back saves it.
    @Test
    public void settingsSwitchChangesTheStoredOption() throws Exception {
        mainMenu();
        Board.setVibrationOn(true);
        // Three presses of '8' from the first entry, then fire, open Settings (state 25).
        key(56, 56, 56, 53);
        assertEquals(25, state());
        key(56, 53);
        assertFalse(Board.isVibrationOn());
        key(-7);
        assertEquals(7, state());
        // The setting is switched back on in memory, so the load must bring back the saved off.
        Board.setVibrationOn(true);
        Board.load();
        assertFalse(Board.isVibrationOn());
    }

    // '*' '*' '6' '3' '6' '8' '*' on the main menu opens the cheat menu; its first entry completes
    // silver everywhere, so Play - Continue quest reaches the level map of the last area.
    @Test
    public void cheatUnlockMakesEveryAreaSelectable() throws Exception {
        mainMenu();
        key(42, 42, 54, 51, 54, 56, 42);
        assertEquals(23, state());
        key(53, 56, 53, 53);
        assertEquals(14, state());
        // Four presses of '6' move the cursor to the fifth area (row 4); fire opens its level map
        // only if that area is unlocked.
        key(54, 54, 54, 54, 53);
        assertEquals(15, state());
        assertEquals(4, ((Byte) Phone.field(Board.menu, "selectedRow")).intValue());
    }

    static int menuInt(String name) throws Exception {
        return ((Number) Phone.field(Board.menu, name)).intValue();
    }

    // The level map of each area (cheat unlock, then Play - Continue quest): every key that moves
    // the cursor moves it towards its side, by at least as much as across it.
    @Test
    public void mapKeysMoveTheCursorTowardsTheirSide() throws Exception {
        mainMenu();
        key(42, 42, 54, 51, 54, 56, 42);
        key(53, 56, 53, 53);
        java.lang.reflect.Field popup = GameMenuScreen.class.getDeclaredField("showPopup"),
            index = GameMenuScreen.class.getDeclaredField("selectedIndex");
        popup.setAccessible(true);
        index.setAccessible(true);
        // Keys '2', '8', '4' and '6' with their directions: up, down, left, right; y grows
        // downwards.
        int[] keys = {50, 56, 52, 54}, dx = {0, 0, -1, 1}, dy = {-1, 1, 0, 0};
        for (int r = 0; r < 5; r++) {
            key(53);
            assertEquals(15, state());
            assertEquals(r, menuInt("selectedRow"));
            // The popup is closed so the keys reach the map cursor.
            popup.set(Board.menu, false);
            int n = Board.countOf(r, 1);
            int[][] to = new int[n][4], at = new int[n][];
            for (int i = 0; i < n; i++)
                for (int k = 0; k < 4; k++) {
                    // Every start index is combined with every key; each result is recorded as a
                    // target index, along with the cursor position at that target.
                    index.set(Board.menu, (byte) i);
                    Phone.press(keys[k], 0);
                    to[i][k] = menuInt("selectedIndex");
                    // Positions are recorded only for targets, so every level must be reached by
                    // some key from some level, or at[i] stays null.
                    at[to[i][k]] = new int[] {menuInt("cursorX"), menuInt("cursorY")};
                }
            for (int i = 0; i < n; i++)
                for (int k = 0; k < 4; k++) {
                    int[] a = at[i], b = at[to[i][k]];
                    // along is the move projected on the key's direction; across is the part at
                    // right angles to it. For example, '6' from (10, 20) to (30, 25) gives along
                    // 20 and across 5, which passes.
                    int along = (b[0] - a[0]) * dx[k] + (b[1] - a[1]) * dy[k];
                    int across = Math.abs((b[0] - a[0]) * dy[k] + (b[1] - a[1]) * dx[k]);
                    // A key that leaves the cursor in place also passes.
                    assertTrue("area " + r + " from " + i + " key " + keys[k], to[i][k] == i || along > 0 && across <= along);
                }
            // Back to the area list, then '6' to the next area.
            key(-7, 54);
        }
    }

    // Each quest completion (an area in silver, hidden or gold) wins the reward whose text names
    // that area and that medal or quest.
    @Test
    public void questRewardsNameWhatWinsThem() throws Exception {
        mainMenu();
        int[][] rewards = (int[][]) Phone.field(Board.menu, "rewardTable");
        int[] areas = (int[]) Phone.field(Board.menu, "levelMenuIds");
        String[] tiers = {"silver", "hidden", "gold"};
        for (int r = 0; r < 5; r++)
            for (int o = 0; o < 3; o++) {
                Board.updateProgress(r, -1, o);
                // getNewReward is a row of rewardTable; column 2 holds that reward's text id.
                String text = Timer.loadText(rewards[Board.getNewReward()][2], null).toString();
                assertTrue(text, text.contains(Timer.loadText(areas[r], null).toString()) && text.contains(tiers[o]));
            }
    }

    // The canvas hidden during a level: the game thread sends the board to its pause menu.
    @Test
    public void hidingTheCanvasPausesTheBoard() throws Exception {
        BoardTest.quickGame(0, 0, 0);
        // Hidden before the thread runs, so the pause must come from the game thread's own check.
        Phone.canvas.hideNotify();
        java.lang.reflect.Field f = Board.class.getDeclaredField("running");
        f.setAccessible(true);
        // running is set directly so the canvas's run loop works on a plain Thread; clearing it
        // ends the loop, and join waits for it.
        f.set(Phone.canvas, true);
        Thread t = new Thread(Phone.canvas);
        t.start();
        // Waits up to 5 s (250 x 20 ms) for the pause menu (state 6).
        for (int i = 0; i < 250 && BoardTest.state() != 6; i++) {
            Thread.sleep(20);
        }
        f.set(Phone.canvas, false);
        t.join();
        assertEquals(6, BoardTest.state());
    }

    // The host's pause and restore (pauseApp, then startApp with the canvas still current): the
    // board's pause menu takes keys, and Resume returns to play.
    @Test
    public void restoredMidletTakesKeysOnItsPauseMenu() throws Exception {
        BoardTest.quickGame(0, 0, 0);
        GameMIDlet m = new GameMIDlet();
        // The canvas is made current, so startApp after pauseApp finds it still on screen.
        javax.microedition.lcdui.Display.getDisplay(m).setCurrent(Phone.canvas);
        m.startApp();
        m.pauseApp();
        m.startApp();
        for (int i = 0; i < 100 && BoardTest.state() != 6; i++) {
            Thread.sleep(20);
        }
        Phone.canvas.keyPressed(53);    // Resume
        // The key is held for 300 ms, so the game thread sees the press before the release.
        Thread.sleep(300);
        Phone.canvas.keyReleased(53);
        for (int i = 0; i < 100 && BoardTest.state() != 4; i++) {
            Thread.sleep(20);
        }
        // The canvas thread is stopped and joined before the assert, so no thread outlives this
        // check.
        Phone.canvas.stop();
        ((Thread) Phone.field(Phone.canvas, "thread")).join();
        assertEquals(4, BoardTest.state());
    }

    // Back from a level that completed area 0 in silver: the medal blinks, the result slides in,
    // and fire leaves it with the notice "Next area: " plus the next area's name.
    @Test
    public void areaResultAnnouncesTheNextArea() throws Exception {
        mainMenu();
        for (int i = 0; i < 6; i++) {
            Board.markLevelDone(0, i, 0);
        }
        Board.markRowDone(0, 5, 0);
        Board.setPlayKind((byte) 1);
        Board.setQuestRow((byte) 0);
        Board.setQuestOption((byte) 0);
        // These are the hand-over values a finished level leaves; boot resets them to -1.
        Board.cursorMode = 14;
        Board.hintState = 9;
        Board.returnToMenu();
        for (int i = 0; i < 200 && state() != 21; i++) {
            Phone.frames(1);
        }
        Phone.frames(10);
        key(53);
        assertEquals(14, state());
        EncodedText t = (EncodedText) Phone.field(Board.menu, "extraText");
        // The notice is text 478 followed by text 29, the next area's name, so its length is the
        // sum of the two.
        assertEquals(Timer.loadText(478, null).count + Timer.loadText(29, null).count, t.count);
    }

    // The language list opened from the settings returns there, and a level briefing opened later
    // still has the briefing title (313), not the hint title.
    @Test
    public void languageFromSettingsLeavesTheBriefingTitle() throws Exception {
        mainMenu();
        Board.markLevelDone(0, 0, 0);      // progress: Play starts with Continue quest
        // Settings, then three presses of '8' and fire, open the language list (state 1).
        key(56, 56, 56, 53, 56, 56, 56, 53);
        assertEquals(1, state());
        // Picking a language returns to the settings (25), not to the start path.
        key(53);
        assertEquals(25, state());
        // Back to the main menu, '8' to Play, then fire through Continue quest to the level map
        // (15).
        key(-7, 56, 53, 53, 53);
        assertEquals(15, state());
        key(53, 53);                    // close the area description, pick the level
        assertEquals(16, state());
        assertEquals(-1, ((Byte) Phone.field(Board.menu, "returnState")).intValue());
    }

    // Each main-menu entry opens its screen, and back (right soft key) returns to the main menu.
    @Test
    public void mainMenuScreensOpenAndGoBack() throws Exception {
        mainMenu();
        new GameMIDlet();               // About reads the MIDlet-Version property
        // The state that each main-menu entry opens, in menu order.
        int[] opened = {8, 13, 22, 25, 10, 11};
        for (int i = 0; i < opened.length; i++) {
            for (int d = 0; d < i; d++) {
                key(56);
            }
            key(53);
            assertEquals(opened[i], state());
            key(-7);
            assertEquals(7, state());
        }
    }

    // Exit asks first; yes saves and quits the MIDlet.
    @Test
    public void exitConfirmedQuitsTheMidlet() throws Exception {
        mainMenu();
        GameMIDlet m = new GameMIDlet();
        // MIDlet's private field destroyed is read directly, because it is the only sign here that
        // the MIDlet quit.
        java.lang.reflect.Field quit = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        quit.setAccessible(true);
        // Tips are off before the exit, so the load at the end shows that the exit saved.
        Board.setTipsEnabled(false);
        key(-7);
        assertFalse((Boolean) quit.get(m));
        // subMode 1 is the exit question; the MIDlet is still alive at this point.
        assertEquals(1, ((Byte) Phone.field(Board.menu, "subMode")).intValue());
        key(53);
        assertTrue((Boolean) quit.get(m));
        Board.setTipsEnabled(true);
        Board.load();
        assertFalse(Board.areTipsEnabled());
    }
}
