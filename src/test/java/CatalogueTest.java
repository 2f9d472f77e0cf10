import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The vendor's "more games" catalogue (screen 24), from the main menu and from screen 25, with the stand-in switched on. */
public class CatalogueTest {
    private static void pressAll(int... keys) {
        for (int key : keys)
            EmulatorHarness.press(key);
    }

    private static void catalogueOpensAndFireLeavesIt() {
        assertEquals(24, GameCanvas.screenState);
        assertEquals(((String[]) EmulatorHarness.get("labelTexts"))[29], Launcher.lastText);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 6, 5000);
    }

    @Test
    public void menuEntryAndScreen25OpenTheCatalogueAndAKeyLeavesIt() throws Exception {
        DeviceSupport.enabled = true;
        DeviceSupport.variant = 1;
        Launcher.available = true;
        EmulatorHarness.toMenu();
        // No level reached yet: 1022, 1059, then the entry, labelled 1088 by variant 1.
        short[] menu = (short[]) EmulatorHarness.get("menuItems");
        assertEquals(1088, menu[2]);
        pressAll(EmulatorHarness.DOWN, EmulatorHarness.DOWN, EmulatorHarness.FIRE);
        assertEquals(1, EmulatorHarness.saved()[0]);
        catalogueOpensAndFireLeavesIt();

        // Screen 25 comes after the last level: unlock the levels (37#), level 9, finish it (38#).
        pressAll('#', '3', '7', '#');
        pressAll(EmulatorHarness.UP, EmulatorHarness.UP, EmulatorHarness.FIRE); // level select, now first
        pressAll(EmulatorHarness.UP, EmulatorHarness.FIRE); // level 9
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 5, 20000);
        pressAll('#', '3', '8', '#');
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 15, 10000);
        EmulatorHarness.waitFor(() -> (Integer) EmulatorHarness.get("resultsTimer") >= 20, 10000);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertEquals(23, GameCanvas.screenState);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertEquals(25, GameCanvas.screenState);
        Launcher.lastText = null;
        EmulatorHarness.press(EmulatorHarness.FIRE);
        catalogueOpensAndFireLeavesIt();
    }
}
