package unnamed;

import static org.junit.Assert.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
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
        // The board appears some frames after setAll, so it may still be null here; the wait gives
        // up after 400 rounds.
        for (int i = 0; i < 400 && (Board.board == null || state() != 4); i++) {
            // Key 53 is '5', the fire key in these key calls.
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
        // Row 3 is (3, 0, 0, 0, 1) after this; row 4 has a 0 at column 3, but row 5 has a 1 there,
        // so no vertical run of three appears.
        v[3][1] = v[3][2] = v[3][3] = 0;
        assertTrue((Boolean) scan.invoke(b, 1));
        int[] marks = (int[]) Phone.field(b, "dirtyRows");
        // Column c is bit c: 2 + 4 + 8 = 14.
        assertEquals(14, marks[3]);     // columns 1, 2 and 3
        assertEquals(0, marks[2] | marks[4]);
    }

    // Each quick-game board has the shape of its name (a row as a bit mask, column 0 the high
    // bit); on screen, an idle board shows the swap hint's cyan frame, and the time bar's back
    // covers the old bar so it is seen to lose a segment.
    @Test
    public void quickGameBoardsHintAndShrinkingTimeBar() throws Exception {
        // For example, 0x3C is 00111100: columns 2 to 5 hold tiles and the rest are -1.
        int[][] shapes = {{255, 255, 255, 255, 255, 255, 255, 255}, // Square
            {0x18, 0x3C, 0x7E, 255, 255, 0x7E, 0x3C, 0x18},       // Diamond
            {0x3C, 0x3C, 255, 255, 255, 255, 0x3C, 0x3C},         // Cross
            {0x3C, 0x7E, 255, 0xE7, 0xE7, 255, 0x7E, 0x3C}};      // Ring
        for (int b = 0; b < 4; b++) {
            Character[][] cells = (Character[][]) Phone.field(quickGame(0, 0, b), "cells");
            assertEquals(8, cells.length);
            for (int r = 0; r < 8; r++) {
                int m = 0;
                for (int c = 0; c < cells[r].length; c++) {
                    m = m << 1 | (cells[r][c].tile == -1 ? 0 : 1);
                }
                assertEquals("board " + b + " row " + r, shapes[b][r], m);
            }
        }
        int hint = 0;
        for (int i = 0; i < 200 && hint == 0; i++) {
            Phone.frames(1);
            // Cyan is looked for over the whole 240x320 buffer, because the hint frame's place is
            // not fixed.
            hint = count(0, 0, 240, 320, 0x00FFFF);
        }
        assertTrue(hint > 0);
        // the top line of the segments and the bar tip; a segment lasts 26 s on this board
        int bar = count(Config.barX + 10, Config.barY + 3, 100, 1, 0x808080);
        Phone.frames(540);
        // 540 frames of 50 ms are 27 s: past one 26 s segment and short of two, so exactly one
        // segment's 7 grey pixels go from this row.
        assertEquals(bar - 7, count(Config.barX + 10, Config.barY + 3, 100, 1, 0x808080));
    }

    /**
     * Counts the back-buffer pixels that have exactly this RGB, ignoring alpha. The area must lie
     * inside the buffer, or getRGB throws.
     */
    static int count(int x, int y, int w, int h, int rgb) throws Exception {
        int[] px = new int[w * h];
        ((Image) Phone.field(Phone.canvas, "buffer")).getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            n += (px[i] & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    // Chain meter milestones with a banner (every 10th quick clear up to 140): the texts of the
    // reward table (479, 349-355, 480) are in the string table, none reads "#id". A chain of 125
    // that runs out is scored and the meter starts again.
    @Test
    public void chainMilestoneBannersHaveTheirTexts() throws Exception {
        BoardScreen b = quickGame(0, 0, 0);
        Method turn = BoardScreen.class.getDeclaredMethod("advanceTurn");
        Field count = BoardScreen.class.getDeclaredField("clearCounter"), band = BoardScreen.class.getDeclaredField("bonusCheckState");
        turn.setAccessible(true);
        count.setAccessible(true);
        band.setAccessible(true);
        for (int n = 10; n <= 140; n += 10) {
            // One below each milestone, so the single turn played lands on it.
            count.set(b, n - 1);
            // The field is static, hence null as the target; it is reset so each milestone is
            // checked afresh.
            band.set(null, 0);
            turn.invoke(b);
            EncodedText line = (EncodedText) Phone.field(b, "bonusLabel"), info = (EncodedText) Phone.field(b, "infoText");
            // infoText may be null, for a milestone that has no info text.
            assertTrue("chain " + n, line.unitAt(0) != '#' && (info == null || info.unitAt(0) != '#'));
        }
        Method end = BoardScreen.class.getDeclaredMethod("handleEvent", byte.class);
        end.setAccessible(true);
        count.set(b, 125);
        int score = (Integer) Phone.field(b, "totalScore");
        end.invoke(b, (byte) 2);
        assertEquals(0, count.get(b));
        // A chain of 125 adds 320 * 50 = 16 000.
        assertEquals(score + 320 * 50, Phone.field(b, "totalScore"));
    }
}
