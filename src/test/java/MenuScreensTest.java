/*
 * Walks the screens reached from start-up and from the main menu. The start-up sequence goes
 * through screens 0, 26, 27 and the sound question (2) to the title (3) and the menu (6). Help
 * (22), credits (13) and high scores (20) are then opened through open() and left with the back
 * key. The methods run in name order so the start test sees a fresh game.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start and the help, credits and high-score pages; the start test runs first (fresh game). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    static int v(String name) {
        return (Integer) EmulatorHarness.get(name);
    }

    /**
     * Each press is a full press and release through the harness, which waits for the frames that
     * follow.
     */
    static void press(int key, int times) {
        for (int i = 0; i < times; i++)
            EmulatorHarness.press(key);
    }

    static void assertScreen(int screen) {
        assertEquals(screen, GameCanvas.screenState);
    }

    /** From the main menu, moves onto the item with label id and selects it. */
    static void open(int id) {
        if (GloftMUM3.instance == null)
            EmulatorHarness.toMenu();
        assertScreen(6);
        short[] items = (short[]) EmulatorHarness.get("menuItems");
        // At most one press per menu entry; if the id is never found, fire selects whatever entry
        // is under the cursor.
        for (int i = 0; i < items.length && items[v("menuCursor")] != id; i++)
            press(DOWN, 1);
        press(FIRE, 1);
    }

    /**
     * Holds the key until listOffset reaches end, releases it, then checks three frames later that
     * the offset has stayed at its limit.
     */
    static void hold(int key, int end) {
        EmulatorHarness.display().keyPressed(key);
        EmulatorHarness.waitFor(() -> v("listOffset") == end, 5000);
        EmulatorHarness.display().keyReleased(key);
        EmulatorHarness.frames(3);
        assertEquals(end, v("listOffset"));
    }

    @Test
    public void aStartGoesSplashLogosNoticeSoundQuestionTitleThenMenu() {
        EmulatorHarness.start();
        for (int screen : new int[]{0, 26, 27, 2})
            EmulatorHarness.waitFor(() -> GameCanvas.screenState == screen, 20000);
        // The question opens on cursor 1, and down toggles between 1 and 0. Fire on 1 leaves
        // audioEnabled false, so 1 answers no.
        assertEquals(1, v("yesNoCursor"));
        press(DOWN, 1);
        assertEquals(0, v("yesNoCursor"));
        press(DOWN, 1);
        assertEquals(1, v("yesNoCursor"));
        press(FIRE, 1);
        assertScreen(3);
        assertFalse((Boolean) EmulatorHarness.get("audioEnabled"));
        press('5', 1);
        assertScreen(6);
        assertEquals(0, v("menuCursor"));
    }

    @Test
    public void helpPagesTurnAndWrapAndBackGoesToMenu() {
        open(1024);
        assertScreen(22);
        assertEquals(0, v("menuCursor"));
        press(RIGHT, 1);
        assertEquals(1, v("menuCursor"));
        // Two lefts from page 1 go to 0 and then wrap to 3, so the help has four pages.
        press(LEFT, 2);
        assertEquals(3, v("menuCursor"));
        press(BACK, 1);
        assertScreen(6);
    }

    @Test
    public void creditsShowVersionScrollAndChangeSpeed() {
        open(1025);
        assertScreen(13);
        String text = (String) EmulatorHarness.get("creditsText");
        // The credits text must carry the version 1.0.0 and no longer contain X.X.X.
        assertTrue(text, text.contains("1.0.0") && !text.contains("X.X.X"));
        assertTrue(v("creditsLimit") > 0);
        int y = v("creditsY");
        EmulatorHarness.frames(5);
        assertTrue(v("creditsY") > y);
        // The speed starts at 2. Four downs would reach 6, so 5 is the upper limit; five ups from
        // 5 would reach 0, so 1 is the lower limit.
        assertEquals(2, v("creditsSpeed"));
        press(DOWN, 4);
        assertEquals(5, v("creditsSpeed"));
        press(UP, 5);
        assertEquals(1, v("creditsSpeed"));
        press(BACK, 1);
        assertScreen(6);
        // Leaving the credits resets their scroll position to 0.
        assertEquals(0, v("creditsY"));
    }

    @Test
    public void highScoresScrollWithinTheirEndsAndBackGoesToMenu() {
        open(1038);
        assertScreen(20);
        // The list opens at offset 45. The two holds reach its lower end at 8 and its upper end at
        // 45 again.
        assertEquals(45, v("listOffset"));
        hold(DOWN, 8); // 45 - 4k never is 8: only the clamp stops there
        hold(UP, 45);
        press(BACK, 1);
        assertScreen(6);
    }
}
