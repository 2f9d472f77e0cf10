import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    private static void type(String keys) {
        for (char c : keys.toCharArray())
            EmulatorHarness.press(c);
    }

    private static short[] items() {
        return (short[]) EmulatorHarness.get("menuItems");
    }

    @Test
    public void codesUnlockLevelsShowReadoutsAndCompleteTheLevel() throws Exception {
        EmulatorHarness.toMenu();
        // The first '#' ends whatever keys came before; a code that is not in cheatCodes does nothing.
        type("#12#");
        assertEquals(0, GameCanvas.cheatFlags);
        assertEquals(-1, EmulatorHarness.get("currentLevel"));
        assertTrue(items()[0] != 1037);

        type("37#"); // unlock all levels: acts once, the menu gains level select
        assertEquals(0, GameCanvas.cheatFlags);
        assertEquals(1, EmulatorHarness.get("currentLevel"));
        assertEquals(1037, items()[0]);
        while ((Integer) EmulatorHarness.get("menuCursor") != 0)
            EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertEquals(12, GameCanvas.screenState);
        assertEquals(items().length, EmulatorHarness.get("levelsUnlocked")); // every level is listed

        type("#79#78#"); // fps and memory readouts stay on
        assertEquals(1 << 5 | 1 << 6, GameCanvas.cheatFlags);

        EmulatorHarness.press(EmulatorHarness.FIRE); // level 1
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 5, 20000);
        type("#38#"); // complete the level
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 15, 5000);
        assertEquals(1 << 5 | 1 << 6, GameCanvas.cheatFlags);
        byte[] saved = EmulatorHarness.saved();
        assertEquals(EmulatorHarness.get("currentLevel"), (int) saved[2]); // the level played ('8' moved the cursor)
        assertEquals(items().length, saved[5]); // reached level, as unlocked
    }
}
