import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the pause menu ends the MIDlet, so it runs in a game of its own. */
public class PauseExitTest {
    @Test
    public void exitFromThePauseMenuAsksThenEndsTheMidlet() {
        EmulatorHarness.toMenu();
        EmulatorHarness.press(EmulatorHarness.FIRE); // new game: difficulty
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 5, 20000);
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        EmulatorHarness.press(EmulatorHarness.UP); // wraps to exit
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertEquals(14, GameCanvas.screenState);
        assertEquals(1067, EmulatorHarness.get("confirmTextId"));
        EmulatorHarness.press(EmulatorHarness.UP); // yes
        EmulatorHarness.display().keyPressed(EmulatorHarness.FIRE);
        EmulatorHarness.display().keyReleased(EmulatorHarness.FIRE);
        EmulatorHarness.waitFor(() -> MIDletBridge.getMIDletContext(GloftMUM3.instance) == null, 5000);
    }
}
