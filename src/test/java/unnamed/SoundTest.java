package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class SoundTest {
    static int state() throws Exception {
        return ((Byte) Phone.field(Board.menu, "state")).intValue();
    }

    // Menu frames in real time (the sound thread runs beside them) until sound id is (not) playing.
    static boolean framesUntil(int id, boolean playing) throws Exception {
        for (int i = 0; i < 100; i++) {
            Phone.frames(1);
            Thread.sleep(20);
            if (Board.isSoundPlaying(id) == playing) {
                return true;
            }
        }
        return false;
    }

    // Cold start with sound on: the title music is requested through the SoundTrack and its thread
    // starts the player; the first Settings entry switches it off and the menu does not bring it back.
    @Test
    public void titleMusicPlaysAndTheSettingsSwitchStopsIt() throws Exception {
        Phone.store.deleteStores();
        Board.reset();
        Board.language = -1;
        Phone.boot();
        for (int i = 0; i < 600 && state() != 7; i++) {
            int s = state();
            if (s == 1 || s == 3 || s == 6) {
                Phone.press(53, 5);
            } else {
                Phone.frames(1);
            }
        }
        assertTrue(framesUntil(0, true));
        Phone.press(56, 2);
        Phone.press(56, 2);
        Phone.press(56, 2);
        Phone.press(53, 1);    // Settings
        for (int i = 0; i < 100 && state() != 25; i++) {
            Phone.frames(1);
        }
        Phone.press(53, 2);    // Sound: Off
        assertFalse(Board.isSoundOn());
        assertFalse(SoundTrack.isPlaying());
        Phone.press(-7, 2);    // back to the main menu, which asks for its music while sound is on
        Board.playSound((short) 1, 1);
        assertFalse(framesUntil(1, true));
        assertFalse(SoundTrack.isPlaying());
    }
}
