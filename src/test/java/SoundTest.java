import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Music through the sound question, hideNotify/showNotify and the options toggle (no audio device here). */
public class SoundTest {
    private static int track() {
        return (Integer) EmulatorHarness.get("midiTrack");
    }

    @Test
    public void soundYesPlaysMenuMusicWhichPausesAndResumesAndTheOptionsToggleSilencesIt() {
        EmulatorHarness.start();
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 2, 20000);
        assertEquals(19, ((byte[][]) EmulatorHarness.get("sampleBuffers")).length);
        EmulatorHarness.press(EmulatorHarness.UP); // "yes"
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 3, 5000);
        assertEquals(0, track());
        EmulatorHarness.press('5');
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 6, 5000);

        // Another displayable hides the canvas: the music stops and is kept; showing it resumes it.
        Display display = Display.getDisplay(GloftMUM3.instance);
        Canvas canvas = (Canvas) display.getCurrent();
        display.setCurrent(new Form("call"));
        EmulatorHarness.waitFor(() -> track() == -1, 5000);
        assertEquals(0, EmulatorHarness.get("pendingTrack"));
        display.setCurrent(canvas);
        EmulatorHarness.waitFor(() -> track() == 0, 5000);
        assertEquals(-1, EmulatorHarness.get("pendingTrack"));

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
