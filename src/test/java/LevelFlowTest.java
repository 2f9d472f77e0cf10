/*
 * Plays levels through the harness. play() unlocks every level with the 37# code and loads one
 * through level select. hopRight and kill steer the player by holding keys while pressing fire,
 * and complete() ends a level with 38#. All tests share one running game per JVM and run in no
 * fixed order, so each returns to the main menu (6), and tests whose result depends on earlier
 * deaths or scores first clear them by completing the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Pause menu, death and continue, results, level select, the last level, level 6, difficulty. Each test starts and ends on the main menu. */
public class LevelFlowTest {
    /**
     * In these tests, left soft opens the pause menu and right soft backs out of the current
     * screen or declines.
     */
    private static final int UP = EmulatorHarness.UP, DOWN = EmulatorHarness.DOWN, FIRE = EmulatorHarness.FIRE,
            LEFT_SOFT = EmulatorHarness.SOFT_LEFT, RIGHT_SOFT = EmulatorHarness.SOFT_RIGHT;

    private static Object get(String name) {
        return EmulatorHarness.get(name);
    }

    private static int state() {
        return GameCanvas.screenState;
    }

    private static void press(int... keys) {
        for (int key : keys)
            EmulatorHarness.press(key);
    }

    private static void type(String keys) {
        for (char c : keys.toCharArray())
            EmulatorHarness.press(c);
    }

    /**
     * Sends only the press or only the release, with no settle, so the key stays down over many
     * frames while other keys are pressed through the harness.
     */
    private static void hold(int key, boolean down) {
        if (down)
            EmulatorHarness.display().keyPressed(key);
        else
            EmulatorHarness.display().keyReleased(key);
    }

    /** On a list (menu 6, difficulty 21, level select 12), moves up to the entry at this cursor. */
    private static void cursorTo(int cursor) {
        // Moves only upward and relies on the lists wrapping. The bound of 12 presses makes a
        // cursor that never arrives fail the test instead of looping.
        for (int i = 0; (Integer) get("menuCursor") != cursor; i++) {
            assertTrue(i < 12);
            press(UP);
        }
    }

    private static void menuItem(int id) {
        short[] items = (short[]) get("menuItems");
        // If the id is absent, the cursor stays put and fire selects whatever entry it is on.
        for (int i = 0; i < items.length; i++)
            if (items[i] == id)
                cursorTo(i);
        press(FIRE);
    }

    /** The main menu, the game started first. */
    private static void menu() {
        // The game starts only once per JVM, so only the first test to run walks it to the menu.
        if (GloftMUM3.instance == null)
            EmulatorHarness.toMenu();
        assertEquals(6, state());
    }

    /** From the main menu: unlock every level (37#), then load this one through level select. */
    private static void play(int level) {
        menu();
        type("#37#");
        menuItem(1037);
        // Cursor i on level select loads level i + 1: cursor 1 loads level 2, as the level-select
        // test checks.
        cursorTo(level - 1);
        press(FIRE);
        EmulatorHarness.waitFor(() -> state() == 5, 20000);
    }

    /** Walks right hopping (up held) and attacking until the condition holds. */
    private static void hopRight(BooleanSupplier until) {
        hold(EmulatorHarness.RIGHT, true);
        hold(UP, true);
        // At most 300 fire presses, each followed by the harness's settling frames, while right
        // and up stay held.
        for (int i = 0; i < 300 && !until.getAsBoolean(); i++)
            press(FIRE);
        hold(UP, false);
        hold(EmulatorHarness.RIGHT, false);
        // Checked again after the loop, so running out of presses fails the test.
        assertTrue(until.getAsBoolean());
    }

    /** Over the step, then attacks the first enemy as it comes back (two hits). */
    private static void kill() {
        hopRight(() -> x() > 340);
        // Presses fire until the player's params[44] leaves 0, at most 200 times; it must then be
        // exactly 1.
        for (int i = 0; i < 200 && Sprite2.player.params[44] == 0; i++)
            press(FIRE);
        assertEquals(1, Sprite2.player.params[44]);
    }

    private static int x() {
        // Positions carry 8 fraction bits: an x of 10240 gives 10240 >> 8 = 40 pixels.
        return Sprite2.player.x >> 8;
    }

    private static int savedInt(int at) throws Exception {
        byte[] r = EmulatorHarness.saved();
        // Reads four bytes little-endian: the bytes 04 03 02 01 give 0x01020304. Only the top byte
        // is not masked, because its shift to bit 24 sets the sign either way.
        return r[at] & 255 | (r[at + 1] & 255) << 8 | (r[at + 2] & 255) << 16 | r[at + 3] << 24;
    }

    /** Pause menu, main menu, yes. */
    private static void quit() {
        // From the pause menu's first entry, two ups wrap past exit to the main-menu entry. In the
        // confirm that follows, up moves from the preselected no to yes.
        press(LEFT_SOFT, UP, UP, FIRE, UP, FIRE);
        assertEquals(6, state());
    }

    /** Past the checkpoint of level 2 (x 407), then into the gap at 594. */
    private static void dieInTheGap() {
        // Waits for checkpointLevel to read 2, so the checkpoint is recorded before the fall.
        hopRight(() -> x() > 480 && (Integer) get("checkpointLevel") == 2);
        hold(EmulatorHarness.RIGHT, true);
        // Keeps moving right until the death screen (8) appears, at most 100 presses.
        for (int i = 0; i < 100 && state() != 8; i++)
            press(FIRE);
        hold(EmulatorHarness.RIGHT, false);
        assertEquals(8, state());
    }

    /** Completes the level (38#) and waits for the results to finish counting. */
    private static void complete() {
        type("#38#");
        // A resultsTimer of 20 or more marks the count-up as finished; a fire press during the
        // count-up jumps it there.
        EmulatorHarness.waitFor(() -> state() == 15 && (Integer) get("resultsTimer") >= 20, 10000);
    }

    @Test
    public void pauseMenuResumesRestartsShowsOptionsAndHelpAndLeaves() {
        play(1);
        hopRight(() -> x() > 120);
        // Restarting counts as a death, so the count is taken before the pause menu is opened.
        int deaths = (Integer) get("deathCount");
        press(LEFT_SOFT);
        assertEquals(11, state());
        press(UP);
        assertEquals(5, get("menuCursor")); // wraps to exit
        press(DOWN, FIRE); // resume
        assertEquals(5, state());
        // Right soft closes the pause menu straight back into play.
        press(LEFT_SOFT, RIGHT_SOFT);
        assertEquals(5, state());
        press(LEFT_SOFT, DOWN, DOWN, FIRE);
        assertEquals(16, state());
        // After each return to the pause menu, the down presses count from its first entry:
        // restart is at 1, options at 2 and help at 3.
        press(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
        assertEquals(22, state());
        press(RIGHT_SOFT);
        assertEquals(11, state());
        press(DOWN, FIRE);
        assertEquals(14, state());
        assertEquals(1081, get("confirmTextId"));
        press(UP, FIRE); // yes: the level starts again
        assertEquals(5, state());
        // A restart puts the player back at the level's start, x 40.
        assertEquals(40, x());
        assertEquals(deaths + 1, get("deathCount"));
        press(LEFT_SOFT, UP, UP, FIRE);
        assertEquals(1068, get("confirmTextId"));
        press(UP, FIRE);
        assertEquals(6, state());
    }

    @Test
    public void deathContinuesFromTheCheckpointOrGoesToTheMenu() {
        play(2);
        hopRight(() -> x() > 480 && (Integer) get("checkpointLevel") == 2);
        // The removed-sprite count and the player's params[20] are taken at the checkpoint; a
        // continue must restore both.
        int removed = (Integer) get("removedCount");
        int items = Sprite2.player.params[20];
        dieInTheGap();
        int deaths = (Integer) get("deathCount");
        press(FIRE);
        assertEquals(5, state());
        assertEquals(deaths + 1, get("deathCount"));
        assertEquals(removed, get("removedCount"));
        assertEquals(items, Sprite2.player.params[20]);
        // The respawn lies near the checkpoint at x 407, so the position must fall between 400 and
        // 500.
        assertTrue(x() > 400 && x() < 500);
        short[] ids = (short[]) get("removedIds");
        // Each sprite recorded as removed before the checkpoint must still be missing or dead
        // after the continue.
        for (int i = 0; i < removed; i++) {
            Sprite2 gone = GameCanvas.findSprite(ids[i]);
            assertTrue(gone == null || !gone.isAlive());
        }
        dieInTheGap();
        // Right soft on the death screen declines the continue and goes to the main menu.
        press(RIGHT_SOFT);
        assertEquals(6, state());
        play(2); // a new attempt: the results count none of the last one's deaths
        complete();
        assertEquals(0, get("deathCount"));
        press(RIGHT_SOFT);
        assertEquals(6, state());
    }

    @Test
    public void resultsCountUpKeepTheBestAndGoOn() throws Exception {
        play(3);
        complete(); // clears the deaths other tests left
        press(RIGHT_SOFT);
        assertEquals(6, state());
        play(3);
        kill();
        type("#38#");
        EmulatorHarness.waitFor(() -> state() == 15, 5000);
        // Just after 38#, the count-up has not yet passed 10.
        assertTrue((Integer) get("resultsTimer") < 10);
        press(FIRE); // skips the count-up, stays
        assertEquals(15, state());
        assertTrue((Integer) get("resultsTimer") >= 20);
        int score = (Integer) get("levelScore");
        assertTrue(score > 0);
        assertEquals(true, get("newRecord"));
        // Scores live at index level - 1 and in four-byte slots from byte 7, so level 3 uses index
        // 2 and bytes 15 to 18.
        assertEquals(score, ((int[]) get("highScores"))[2]);
        assertEquals(score, savedInt(7 + 2 * 4));
        // Fire on the finished results loads the next level, here 4.
        press(FIRE);
        EmulatorHarness.waitFor(() -> state() == 5, 20000);
        assertEquals(4, get("currentLevel"));
        quit();
        play(3); // a lower score keeps the best
        complete();
        assertEquals(false, get("newRecord"));
        assertEquals(score, ((int[]) get("highScores"))[2]);
        assertEquals(score, savedInt(7 + 2 * 4));
        press(RIGHT_SOFT);
    }

    @Test
    public void levelSelectListsReachedLevelsWrapsLoadsAndGoesBack() {
        menu();
        type("#37#");
        menuItem(1037);
        assertEquals(12, state());
        // assertEquals compares arrays by reference, so level select must show the same array
        // object as DataTables.levelNameIds.
        assertEquals(DataTables.levelNameIds, get("menuItems"));
        press(UP);
        // Up from entry 0 wraps to the last reached level.
        assertEquals((Integer) get("levelsUnlocked") - 1, get("menuCursor"));
        press(DOWN);
        assertEquals(0, get("menuCursor"));
        press(RIGHT_SOFT);
        assertEquals(6, state());
        menuItem(1037);
        press(DOWN, FIRE);
        EmulatorHarness.waitFor(() -> state() == 5, 20000);
        assertEquals(2, get("currentLevel"));
        quit();
    }

    @Test
    public void lastLevelUnlocksHardModeOnceThenTheMenu() throws Exception {
        for (int run = 0; run < 2; run++) {
            play(9);
            // The flag is read on each run, so the test passes whether or not an earlier test
            // already unlocked hard mode; the second run must find it set.
            boolean first = !(Boolean) get("hardModeUnlocked");
            complete();
            press(FIRE);
            if (first) {
                assertEquals(23, state());
                // The first unlock raises the difficulty to 2 and saves it in byte 3, with the
                // hard-mode flag in byte 4.
                assertEquals(2, GameCanvas.difficultyLevel);
                byte[] saved = EmulatorHarness.saved();
                assertEquals(2, saved[3]);
                assertEquals(1, saved[4]);
                press(FIRE);
            }
            assertEquals(25, state());
            press(FIRE); // no catalogue: the menu
            assertEquals(6, state());
        }
    }

    @Test
    public void levelSixMovesFreely() {
        play(6);
        EmulatorHarness.frames(30);
        // A smaller y is higher up: holding up must raise the player, and y must not change in the
        // ten frames after release.
        int y = Sprite2.player.y;
        hold(UP, true);
        EmulatorHarness.frames(10);
        hold(UP, false);
        EmulatorHarness.frames(20);
        assertTrue(Sprite2.player.y < y);
        y = Sprite2.player.y;
        EmulatorHarness.frames(10);
        assertEquals(y, Sprite2.player.y); // no falling
        quit();
    }

    @Test
    public void difficultyChosenForANewGameScalesTheScore() {
        play(1);
        complete(); // clears the deaths other tests left
        press(RIGHT_SOFT);
        menuItem(1022);
        // Up moves the confirm from the preselected no to yes, so existing progress is replaced
        // and the difficulty list (21) opens.
        press(UP, FIRE); // yes over the saved progress
        assertEquals(21, state());
        cursorTo(0); // easy
        press(FIRE);
        EmulatorHarness.waitFor(() -> state() == 5, 20000);
        assertEquals(0, GameCanvas.difficultyLevel);
        // level 0 ends through its task (event 20): straight into level 1
        hopRight(() -> state() != 5);
        EmulatorHarness.waitFor(() -> state() == 5, 20000);
        assertEquals(1, get("currentLevel"));
        kill();
        complete();
        // The score is params[44] * 100 minus playSeconds, halved on easy: one kill in 30 s gives
        // 70 and a score of 35. raw must exceed 1 so that the halved score stays above 0.
        int raw = Sprite2.player.params[44] * 100 - (Integer) get("playSeconds"); // no deaths, no bonus
        assertTrue(raw > 1);
        assertEquals(raw >> 1, get("levelScore"));
        press(RIGHT_SOFT);
    }
}
