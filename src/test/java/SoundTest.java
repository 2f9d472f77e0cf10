import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Music through the sound question and the options toggle (no audio device here); hide/show is InterruptTest's. */
public class SoundTest {
    private static int track() {
        return (Integer) EmulatorHarness.get("midiTrack");
    }

    @Test
    public void soundYesPlaysMenuMusicAndTheOptionsToggleSilencesIt() {
        EmulatorHarness.start();
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 2, 20000);
        EmulatorHarness.press(EmulatorHarness.UP); // "yes"
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 3, 5000);
        assertEquals(0, track());
        EmulatorHarness.press('5');
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 6, 5000);

        // Options (third item without level select), "Sound": off stops the music; then nothing plays.
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertEquals(16, GameCanvas.screenState);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertEquals(false, EmulatorHarness.get("audioEnabled"));
        assertEquals(-1, track());
        assertNull(EmulatorHarness.get("bgmPlayer"));
        // The puzzle challenge (second item): its loader asks for track 2, which now plays nothing.
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
        EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 9, 10000);
        assertEquals(-1, track());
        assertNull(EmulatorHarness.get("bgmPlayer"));
    }
}
