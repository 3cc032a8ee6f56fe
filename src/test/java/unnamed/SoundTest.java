package unnamed;

import static org.junit.Assert.*;
import org.junit.Test;

public class SoundTest {
    // Menu frames in real time (the sound thread runs beside them) until sound id is (not) playing.
    static boolean framesUntil(int id, boolean playing) throws Exception {
        for (int i = 0; i < 100; i++) {
            Phone.frames(1);
            // The checks run about 20 ms apart over 100 tries, so this waits roughly two seconds.
            // A false result always takes that long.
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
        MenuTest.mainMenu();
        assertTrue(framesUntil(0, true));
        MenuTest.key(56, 56, 56, 53);   // Settings
        assertEquals(25, MenuTest.state());
        Phone.press(53, 2);    // Sound: Off
        assertFalse(Board.isSoundOn());
        assertFalse(SoundTrack.isPlaying());
        Phone.press(-7, 2);    // back to the main menu, which asks for its music while sound is on
        // Asking for sound 1 directly shows that the switch blocks any request, not only the
        // menu's.
        Board.playSound((short) 1, 1);
        assertFalse(framesUntil(1, true));
        assertFalse(SoundTrack.isPlaying());
    }
}
