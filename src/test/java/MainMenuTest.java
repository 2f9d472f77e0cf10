import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    private static short[] items() {
        return (short[]) EmulatorHarness.get("menuItems");
    }

    private static int cursor() {
        return (Integer) EmulatorHarness.get("menuCursor");
    }

    /** From the main menu, moves down to the item with this label id and presses fire. */
    private static void choose(int id) {
        for (int i = 0; items()[cursor()] != id; i++) {
            assertTrue("no item " + id, i < items().length);
            EmulatorHarness.press(EmulatorHarness.DOWN);
        }
        EmulatorHarness.press(EmulatorHarness.FIRE);
    }

    @Test
    public void cursorWrapsAndEachItemOpensItsScreen() {
        EmulatorHarness.toMenu();
        int last = items().length - 1;
        assertEquals(0, cursor());
        EmulatorHarness.press(EmulatorHarness.UP);
        assertEquals(last, cursor());
        EmulatorHarness.press(EmulatorHarness.DOWN);
        assertEquals(0, cursor());
        // No progress yet: level select (1037) is not offered and new game skips the confirm.
        for (short id : items())
            assertTrue(id != 1037);
        int[][] opens = {{1022, 21}, {1023, 16}, {1024, 22}, {1025, 13}, {1038, 20}, {1026, 14}};
        for (int[] item : opens) {
            choose(item[0]);
            assertEquals("item " + item[0], item[1], GameCanvas.screenState);
            EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
            assertEquals("back from " + item[1], 6, GameCanvas.screenState);
        }
        choose(1059); // the timed puzzle: its loader (1) for screen 9, from round 10
        assertEquals(1, GameCanvas.screenState);
        assertEquals(9, EmulatorHarness.get("loadTargetScreen"));
        assertEquals(10, EmulatorHarness.get("puzzleRound"));
    }
}
