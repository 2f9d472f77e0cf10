import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing a level from a new game: keys in through the emulator, the player and GameCanvas read. */
public class PlayLevelTest {
    static final int RIGHT = EmulatorHarness.RIGHT, FIRE = EmulatorHarness.FIRE;

    static Object get(String name) {
        return EmulatorHarness.get(name);
    }

    /** The current level from its start: a new game first, then the pause menu's confirmed restart. */
    static GameStats restart() {
        if (GloftMUM3.instance == null) {
            EmulatorHarness.toMenu();
            EmulatorHarness.press(FIRE); // new game
        } else {
            EmulatorHarness.waitFor(() -> GameCanvas.screenState == 5, 20000);
            EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
            while ((Integer) get("menuCursor") != 1)
                EmulatorHarness.press(EmulatorHarness.DOWN);
            EmulatorHarness.press(FIRE); // restart
            EmulatorHarness.press(EmulatorHarness.UP); // yes
        }
        EmulatorHarness.press(FIRE);
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 5, 20000);
        return Sprite2.player;
    }

    static void hold(int key, int frames) {
        EmulatorHarness.display().keyPressed(key);
        EmulatorHarness.frames(frames);
        EmulatorHarness.display().keyReleased(key);
        EmulatorHarness.frames(1);
    }

    /** Puts the player on the floor at x px (retried: the game thread moves it at the same time). */
    static void place(int x) {
        GameStats p = Sprite2.player;
        EmulatorHarness.waitFor(() -> {
            p.x = x << 8;
            p.y = 220 << 8;
            EmulatorHarness.frames(1);
            return Math.abs((p.x >> 8) - x) < 6;
        }, 3000);
    }

    /** Holds right until the trigger's task (at x 100) takes the keys, then waits for its end. */
    static void throughTheTask() {
        EmulatorHarness.display().keyPressed(RIGHT);
        EmulatorHarness.waitFor(() -> GameStats.enabledKeys == 0, 5000);
        EmulatorHarness.display().keyReleased(RIGHT);
        assertTrue((Boolean) get("taskRunning"));
        EmulatorHarness.waitFor(() -> GameCanvas.cameraX == GameCanvas.mapColumns * 22 - 320, 3000); // to the end
        assertEquals("caption", 0, get("messageMode"));
        assertEquals(21, get("captionLayout"));
        assertEquals("level text 0", 0, get("messageTextId"));
        EmulatorHarness.waitFor(() -> !(Boolean) get("taskRunning"), 10000);
        assertEquals("keys on", 0x47fff, GameStats.enabledKeys);
    }

    @Test
    public void newGameReachesPlayWhereThePlayerWalksJumpsAndPauses() {
        GameStats p = restart();
        int x = p.x, y = p.y;
        hold(RIGHT, 5);
        assertTrue(p.x > x);
        assertEquals("faces right", 0, p.flags & 1);
        hold(EmulatorHarness.LEFT, 2);
        assertEquals("faces left", 1, p.flags & 1);
        EmulatorHarness.press(EmulatorHarness.UP);
        assertTrue(p.isAirborne() && p.y < y);
        EmulatorHarness.waitFor(() -> p.isOnGround(), 3000);
        assertEquals("lands on the floor", y, p.y);
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        assertEquals("pause menu", 11, GameCanvas.screenState);
        EmulatorHarness.press(FIRE); // resume
        assertEquals(5, GameCanvas.screenState);
    }

    @Test
    public void theTaskMovesTheCameraShowsItsTextAndAPickupCounts() {
        GameStats p = restart();
        assertEquals(0, p.params[20]);
        throughTheTask();
        EmulatorHarness.waitFor(() -> GameCanvas.cameraX == 0, 3000); // back on the player
        hold(RIGHT, 35); // over the pickup at x 220
        assertEquals(1, p.params[20]);
    }

    @Test
    public void anEnemyWalksHurtsAndFallsToTwoAttacks() {
        GameStats p = restart();
        throughTheTask();
        ActorSprite e = GameCanvas.enemies[0];
        int ex = e.x;
        EmulatorHarness.frames(3);
        assertNotEquals("walks", ex, e.x);
        place(e.x >> 8);
        EmulatorHarness.waitFor(() -> p.coolDown > 0, 2000);
        assertEquals(GameStats.maxHealth - 25, p.health);
        for (int hit = 1; hit <= 2; hit++) { // the player faces right, toward it
            EmulatorHarness.waitFor(() -> e.state == 0, 2000);
            place((e.x >> 8) - 14);
            EmulatorHarness.press(FIRE);
            assertEquals(2 - hit, e.health);
        }
        EmulatorHarness.waitFor(() -> !e.isAlive(), 2000);
        assertEquals("defeated", 1, p.params[44]);
    }

    /** Puts the player before the level's end flag, lets the trigger's task run, walks into the flag. */
    static void walkIntoTheEnd() {
        place(37 * 22 - 30);
        EmulatorHarness.waitFor(() -> !(Boolean) get("taskRunning"), 10000);
        EmulatorHarness.display().keyPressed(RIGHT);
        EmulatorHarness.waitFor(() -> GameCanvas.screenState != 5, 10000);
        EmulatorHarness.display().keyReleased(RIGHT);
    }

    @Test
    public void theEndLeavesLevel0ByTheNextLevelAndLevel1ByTheResults() throws Exception {
        restart();
        assertEquals(0, get("currentLevel"));
        walkIntoTheEnd();
        assertEquals("the loader, no results", 1, GameCanvas.screenState);
        assertEquals(1, get("currentLevel"));
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 5, 20000);
        walkIntoTheEnd();
        assertEquals(7, GameCanvas.screenState);
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 15, 5000);
        assertEquals("level 2 reached, saved", 2, EmulatorHarness.saved()[5]);
        EmulatorHarness.press(FIRE); // skips the tally
        EmulatorHarness.press(FIRE); // on to level 2
        assertEquals(2, get("currentLevel"));
    }
}
