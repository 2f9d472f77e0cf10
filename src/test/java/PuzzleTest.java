import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The timed pipe-puzzle challenge from the main menu (item 1059), played through the real MIDlet.
 * Boards are solved by putting the laid path's cells back in place (the top-left one a turn short)
 * and turning that cell with 5, as a player's last move would. Both tests start and end on the menu.
 */
public class PuzzleTest extends EmulatorHarness {
    @Test
    public void challengeRunsRoundsTenToSeventeenAndShowsTheFinalTime() throws Exception {
        enterChallenge();
        assertEquals(2004, get("boardTextId"));
        assertEquals(16, ((byte[]) get("boardCells")).length);
        for (int n = 0; n < 10 && stage() == 0; n++)
            press(FIRE); // intro pages, then the second text; its last page starts the clock
        assertEquals(1, stage());
        for (int round = 10; round <= 17; round++) {
            solveWithOneTurn();
            waitFor(() -> stage() == 7 || stage() == 8, 30000);
            assertEquals(round + 1, get("puzzleRound"));
            if (round == 10) {
                set("puzzleTimeMillis", 40000L);
            }
            if (round < 17) {
                Object old = get("boardCells");
                press(SOFT_LEFT); // go on
                waitFor(() -> stage() == 1 && get("boardCells") != old, 5000);
                if (round == 10) {
                    long clock = (Long) get("puzzleTimeMillis");
                    assertTrue("15 s off the clock: " + clock, clock >= 25000 && clock < 27000);
                    assertEquals(20, ((byte[]) get("boardCells")).length);
                }
            }
        }
        assertEquals(8, stage());
        assertEquals((int) (((Long) get("puzzleTimeMillis") + 105000) / 1000), get("finalTimeSeconds"));
        press(SOFT_LEFT);
        waitFor(() -> GameCanvas.screenState == 6, 5000);
    }

    @Test
    public void timeOutFloodsTheBoardAndRetryStartsAgainFromRoundTen() throws Exception {
        enterChallenge();
        while (stage() == 0)
            press(FIRE);
        solveWithOneTurn();
        waitFor(() -> stage() == 7, 30000);
        press(SOFT_LEFT);
        waitFor(() -> stage() == 1 && (Integer) get("puzzleRound") == 11, 5000);
        set("puzzleTimeMillis", 49990L);
        waitFor(() -> stage() == 3, 5000);
        assertEquals(false, get("puzzleSolved"));
        waitFor(() -> stage() == 6, 10000); // the water has filled the screen: the lose text
        press(SOFT_LEFT); // retry
        waitFor(() -> stage() == 1, 5000);
        assertEquals(10, get("puzzleRound"));
        assertTrue((Long) get("puzzleTimeMillis") < 5000);
        press(SOFT_LEFT); // the puzzle's pause menu
        waitFor(() -> GameCanvas.screenState == 18, 5000);
        press(FIRE); // resume
        waitFor(() -> GameCanvas.screenState == 9 && stage() == 1, 5000);
        press(SOFT_LEFT);
        waitFor(() -> GameCanvas.screenState == 18, 5000);
        press(DOWN);
        press(DOWN);
        press(DOWN); // main menu
        press(FIRE);
        waitFor(() -> GameCanvas.screenState == 14, 5000);
        press(UP); // yes
        press(FIRE);
        waitFor(() -> GameCanvas.screenState == 6, 5000);
        assertEquals(false, get("timedChallenge"));
    }

    @Test
    public void aLevelTaskOpensThePuzzleAndSolvingItReturnsToPlay() throws Exception {
        if (GloftMUM3.instance == null)
            toMenu();
        waitFor(() -> GameCanvas.screenState == 6, 5000);
        for (char c : "#37#".toCharArray())
            press(c);
        menuItem(1037); // level select
        waitFor(() -> GameCanvas.screenState == 12, 5000);
        press(DOWN);
        press(DOWN);
        press(FIRE); // level 3
        waitFor(() -> GameCanvas.screenState == 5 && Sprite2.player != null, 20000);
        PlayRulesTest.place(200, 220); // past the first trigger: its task runs to the end
        waitFor(() -> !(Boolean) get("taskRunning") && GameStats.enabledKeys != 0, 15000);
        PlayRulesTest.place(30 * 22 + 10, 220); // past the second trigger: task 1, the puzzle
        waitFor(() -> GameCanvas.screenState == 9 && stage() == 0, 20000);
        assertEquals(10, get("puzzleRound"));
        while (stage() == 0)
            press(FIRE);
        solveWithOneTurn();
        for (int n = 0; n < 20 && GameCanvas.screenState != 5; n++)
            press(FIRE);
        assertEquals(5, GameCanvas.screenState);
        waitFor(() -> GameStats.enabledKeys != 0, 5000); // the task's last step: keys on
        press(SOFT_LEFT);
        waitFor(() -> GameCanvas.screenState == 11, 5000);
        menuItem(1015); // main menu, confirmed
        press(UP);
        press(FIRE);
        waitFor(() -> GameCanvas.screenState == 6, 5000);
    }

    private static void menuItem(int id) {
        short[] items = (short[]) get(GameCanvas.screenState == 6 ? "menuItems" : "subMenuIds");
        int target = 0;
        while (items[target] != id)
            target++;
        while ((Integer) get("menuCursor") != target)
            press(DOWN);
        press(FIRE);
    }

    private static void enterChallenge() {
        if (GloftMUM3.instance == null)
            toMenu();
        waitFor(() -> GameCanvas.screenState == 6, 5000);
        short[] items = (short[]) get("menuItems");
        int target = 0;
        while (items[target] != 1059)
            target++;
        while ((Integer) get("menuCursor") != target)
            press(DOWN);
        press(FIRE);
        waitFor(() -> GameCanvas.screenState == 9 && stage() == 0, 10000);
        assertEquals(10, get("puzzleRound"));
    }

    private static int stage() {
        return (Integer) get("puzzleState");
    }

    /** Lays the path back as buildBoard laid it, the top-left cell one turn short, then presses 5 on it. */
    private static void solveWithOneTurn() {
        int w = (Integer) get("boardWidth");
        byte[] cells = (byte[]) get("boardCells");
        byte[] steps = (byte[]) get("pathSteps");
        int length = (Integer) get("pathLength");
        int x = 0, y = 0;
        for (int k = 1; k < length; k++) {
            int laid = (steps[k - 1] << 2 | steps[k - 1] >> 2) & 15 | steps[k];
            cells[y * w + x] = (byte) (k == 1 ? (laid >> 1 | laid << 3) & 15 : laid);
            x += steps[k] == 8 ? 1 : steps[k] == 2 ? -1 : 0;
            y += steps[k] == 1 ? 1 : steps[k] == 4 ? -1 : 0;
        }
        assertEquals(0, get("selectedCol"));
        assertEquals(0, get("selectedRow"));
        press('5');
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
