package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    static int state() throws Exception {
        return ((Byte) Phone.field(Board.menu, "state")).intValue();
    }

    // Cold start with no save: loading, language list, sound prompt, two splashes, title, main menu,
    // passed with the fire key (key 5) where a screen waits for one.
    @Test
    public void coldStartReachesTheMainMenu() throws Exception {
        Phone.store.deleteStores();
        Board.reset();
        // With -1, no language is chosen, so the language list (state 1) appears.
        Board.language = -1;
        Phone.boot();
        StringBuilder seen = new StringBuilder(" ");
        for (int i = 0; i < 600 && state() != 7; i++) {
            int s = state();
            // State 20 and repeats are left out, so each screen is listed once in order.
            if (s != 20 && !seen.toString().endsWith(" " + s + " ")) {
                seen.append(s).append(' ');
            }
            if (s == 1 || s == 3 || s == 6) {
                Phone.press(53, 5);
            } else {
                Phone.frames(1);
            }
        }
        assertEquals(" 2 1 3 4 5 6 ", seen.toString());
        assertEquals(7, state());
        assertEquals(0, Board.getLanguage());  // the language picked in the list
    }
}
