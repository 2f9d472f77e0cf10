/*
 * Checks how the canvas reacts to being hidden and shown. With sound turned on, hiding stops the
 * title music and keeps its track as pending, and no frames run while hidden. Showing the canvas
 * again restarts track 0. During play, a hide and show pair opens the pause menu (11), and so does
 * a frame that the event thread holds up for more than three seconds.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;

public class InterruptTest {
    private static Object get(String name) {
        return EmulatorHarness.get(name);
    }

    @Test
    public void hideStopsTheMusicShowResumesItAndPausesPlay() throws Exception {
        EmulatorHarness.start();
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 2, 20000);
        EmulatorHarness.press(EmulatorHarness.UP); // sound: yes, so the title's track 0 plays on
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 3, 5000);
        EmulatorHarness.press('5');
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 6, 5000);
        // The canvas is fetched from the display so that hideNotify and showNotify can be called
        // on it directly.
        GameCanvas canvas = (GameCanvas) Display.getDisplay(GloftMUM3.instance).getCurrent();
        assertEquals(0, get("midiTrack"));
        assertEquals(Player.STARTED, ((Player) get("bgmPlayer")).getState());

        canvas.hideNotify(); // as the emulator does when the MIDlet is hidden
        // Hiding moves the playing track into pendingTrack and sets midiTrack to -1, so showNotify
        // knows which track to start again.
        assertEquals(0, get("pendingTrack"));
        assertEquals(-1, get("midiTrack"));
        int frames = GameCanvas.frameCounter;
        Thread.sleep(300);
        assertEquals("no frames while hidden", frames, GameCanvas.frameCounter);
        canvas.showNotify();
        EmulatorHarness.frames(2);
        assertEquals(0, get("midiTrack"));
        assertEquals(Player.STARTED, ((Player) get("bgmPlayer")).getState());

        EmulatorHarness.press(EmulatorHarness.FIRE); // new game (no progress yet), normal, into play
        EmulatorHarness.press(EmulatorHarness.FIRE);
        // Screen 5 alone is not awaited here: the hide waits until the bottom-left label id is
        // also 1019.
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 5 && (Integer) get("bottomLeftTextId") == 1019, 20000);
        canvas.hideNotify();
        canvas.showNotify();
        EmulatorHarness.frames(2);
        assertEquals("play opens the pause menu", 11, GameCanvas.screenState);

        EmulatorHarness.press(EmulatorHarness.FIRE); // resume
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 5, 5000);
        // A frame of over 3 s: the emulator's event thread, which paints, is held up.
        Display.getDisplay(GloftMUM3.instance).callSerially(() -> {
            try {
                Thread.sleep(3500);
            } catch (InterruptedException e) {
            }
        });
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 11, 10000);
    }
}
