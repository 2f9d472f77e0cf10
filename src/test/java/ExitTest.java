/*
 * Drives the main menu's exit item through its confirm screen (14) twice. The first time the
 * preselected answer returns to the main menu with no quit requested. The second time the test
 * moves to the other answer, and the MIDlet's context must disappear and the frame loop must stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    private static void chooseExit() {
        // Moves up, wrapping from the top entry to the last, until the entry under the cursor
        // carries label id 1026.
        while (((short[]) EmulatorHarness.get("menuItems"))[(Integer) EmulatorHarness.get("menuCursor")] != 1026)
            EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertEquals(14, GameCanvas.screenState);
        assertEquals(1067, EmulatorHarness.get("confirmTextId"));
    }

    @Test
    public void exitAsksNoReturnsYesEndsTheMidlet() throws Exception {
        EmulatorHarness.toMenu();
        chooseExit();
        EmulatorHarness.press(EmulatorHarness.FIRE); // "no" is preselected
        assertEquals(6, GameCanvas.screenState);
        assertFalse((Boolean) EmulatorHarness.get("quitRequested"));

        chooseExit();
        EmulatorHarness.press(EmulatorHarness.UP); // "yes"
        // The context exists before the answer, so the later null check shows that this answer
        // removed it.
        assertNotNull(MIDletBridge.getMIDletContext(GloftMUM3.instance));
        // Not press(): once the MIDlet is gone its display no longer runs callSerially.
        EmulatorHarness.display().keyPressed(EmulatorHarness.FIRE);
        EmulatorHarness.display().keyReleased(EmulatorHarness.FIRE);
        // destroyApp -> notifyDestroyed: the emulator drops the MIDlet's context.
        EmulatorHarness.waitFor(() -> MIDletBridge.getMIDletContext(GloftMUM3.instance) == null, 5000);
        // The frame counter is sampled, then checked again after 300 ms: an unchanged value shows
        // the loop no longer advances after destroyApp.
        int frames = GameCanvas.frameCounter;
        Thread.sleep(300);
        assertEquals("the frame loop has stopped", frames, GameCanvas.frameCounter);
        assertNull(MIDletBridge.getMIDletContext(GloftMUM3.instance));
    }
}
