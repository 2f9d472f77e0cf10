import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletShowsGameCanvasAndItsFrameLoopRuns() {
        EmulatorHarness.start();
        assertTrue(Display.getDisplay(GloftMUM3.instance).getCurrent() instanceof GameCanvas);
        assertEquals("1.0.0", GloftMUM3.instance.getAppProperty("MIDlet-Version"));
        int before = GameCanvas.frameCounter;
        EmulatorHarness.frames(5);
        assertTrue(GameCanvas.frameCounter >= before + 5);
    }
}
