package unnamed;

import static org.junit.Assert.*;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class DrawTest {
    static int state() throws Exception {
        return ((Byte) Phone.field(Board.menu, "state")).intValue();
    }

    static String str(EncodedText t, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) {
            s.append((char) t.unitAt(i));
        }
        return s.toString();
    }

    // Help from the main menu: text 59 from the table, its templates filled, wrapped into the
    // panel it is drawn in (Config.infoPanelWidth - 8, text 2 px in) and drawn in the font's colour.
    @Test
    public void helpTextIsFilledWrappedAndDrawnInItsPanel() throws Exception {
        Phone.store.deleteStores();
        Board.reset();
        // A fixed language is set before boot, so the English strings asserted below are the ones
        // loaded.
        Board.language = 0;
        Phone.boot();
        // Fire is pressed until the main menu (state 7), for at most 600 presses.
        for (int i = 0; i < 600 && state() != 7; i++) {
            Phone.press(53, 5);
        }
        // Four presses of '8' (down) reach the fifth entry, which is Help.
        for (int i = 0; i < 4; i++) {
            Phone.press(56, 3);
        }
        Phone.press(53, 30);
        assertEquals(10, state());
        EncodedText t = (EncodedText) Phone.field(Board.menu, "textBuffer");
        short[] lay = (short[]) Phone.field(Board.menu, "textLayout");
        String all = str(t, 0, t.count);
        assertTrue(all, all.startsWith("Swap two neighbouring gems") && all.contains("press 5 to pick"));
        // Proportional face (64), bold style (1), small size (8): the MIDP constants.
        Font f = Font.getFont(64, 1, 8);
        // textLayout: [0] holds the line count, then the line starts; [count + 1] is the end of
        // the last line, so lay[i + 1] is always in range.
        assertTrue(lay[0] > 4);
        for (int i = 1; i <= lay[0]; i++) {
            String line = str(t, lay[i], lay[i + 1]).replace("|", "").trim();
            // The panel is infoPanelWidth - 8 wide, and the text sits 2 px in on each side, hence
            // the further 4.
            assertTrue(line, f.stringWidth(line) <= Config.infoPanelWidth - 8 - 4);
            // a forced break '|' only ever ends a line
            assertTrue(line, lay[i] == 0 || t.unitAt(lay[i] - 1) == '|' || t.unitAt(lay[i] - 1) == ' ');
        }
        assertEquals('|', t.unitAt(lay[4] - 1));    // "Move with ..." starts line 4
        int[] px = new int[240 * 320];
        ((Image) Phone.field(Phone.canvas, "buffer")).getRGB(px, 0, 240, 0, 0, 240, 320);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            n += (px[i] & 0xFFFFFF) == 0xFFE080 ? 1 : 0;
        }
        // 0xFFE080 is the font's colour; more than 500 such pixels means a lot of text was drawn,
        // not a few stray pixels.
        assertTrue(n > 500);
    }

    // Slot 42 (gem 0) and slot 43 ("c 42") from sprites.txt: frame sizes and marker, and drawn as a
    // plain rectangle in each slot's own colour with the grey outline.
    @Test
    public void spriteSlotFromTheTable() {
        // Unloaded first, so the slots are read again from the table and not left over from an
        // earlier load.
        Assets.unloadSlot(42);
        Assets.unloadSlot(43);
        Assets.loadSlot(42);
        Assets.loadSlot(43);
        Sprite a = Assets.slots[42], b = Assets.slots[43];
        assertEquals(10, a.frameWidths.length);
        assertEquals(18, a.getFrameWidth(8));
        assertEquals(12, b.getFrameWidth(9));
        assertEquals(12, b.getFrameHeight(9, 0));
        // Frame 9's point from (100, 100) is (106, 96): an offset of +6 across and -4 down.
        assertArrayEquals(new int[] {106, 96}, b.getFramePoint(9, 100, 100, 0));
        Image img = Image.createImage(40, 20);
        Sprite.getUnit().graphics = img.getGraphics();
        // Slot 42 is drawn at x 0 and slot 43 at x 20, so the pixels sampled at x 9 and x 29 are
        // the same point in each frame.
        a.drawFrame(0, 0, 0, 0);
        b.drawFrame(0, 20, 0, 0);
        int[] px = new int[40 * 20];
        img.getRGB(px, 0, 40, 0, 0, 40, 20);
        assertEquals(0xE02020, px[9 * 40 + 9] & 0xFFFFFF);
        assertEquals(0x20B020, px[9 * 40 + 29] & 0xFFFFFF);
        assertEquals(0x808080, px[9 * 40 + 17] & 0xFFFFFF);
        // A new mutable image starts all white, so white at x 18 means nothing was drawn there;
        // with the outline at x 17, frame 0 is 18 wide.
        assertEquals(0xFFFFFF, px[9 * 40 + 18] & 0xFFFFFF);    // nothing beyond the frame
    }
}
