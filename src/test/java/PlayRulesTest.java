import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on, in level 0 of a new game after its task: map, camera, tasks, checkpoint. */
public class PlayRulesTest {
    static Object get(String name) {
        return EmulatorHarness.get(name);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @BeforeClass
    public static void play() {
        EmulatorHarness.toMenu();
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 5, 20000);
        EmulatorHarness.display().keyPressed(EmulatorHarness.RIGHT); // past the trigger at x 100
        EmulatorHarness.waitFor(() -> GameStats.enabledKeys == 0, 5000);
        EmulatorHarness.display().keyReleased(EmulatorHarness.RIGHT);
        EmulatorHarness.waitFor(() -> !(Boolean) get("taskRunning"), 10000);
    }

    /** Puts the player at (x, y) px (retried: the game thread moves it at the same time). */
    static void place(int x, int y) {
        GameStats p = Sprite2.player;
        EmulatorHarness.waitFor(() -> {
            p.x = x << 8;
            p.y = y << 8;
            EmulatorHarness.frames(1);
            return Math.abs((p.x >> 8) - x) < 6;
        }, 3000);
    }

    /** The live level object of this kind standing at x px, or null. */
    static Sprite2 object(int kind, int x) {
        Sprite2[] all = (Sprite2[]) get("sprites");
        for (int i = 0; i < (Integer) get("spriteCount"); i++)
            if (all[i].kind == kind && all[i].x >> 8 == x && all[i].isAlive())
                return all[i];
        return null;
    }

    @Test
    public void physicsCellsStopThePlayer() {
        assertEquals("floor", 1, GameCanvas.getTile(5, 10));
        assertEquals("air", 0, GameCanvas.getTile(5, 9));
        assertEquals("outside", -1, GameCanvas.getTile(-1, 9));
        assertTrue(Sprite2.isSolid(1));
        assertFalse(Sprite2.isSolid(0) || Sprite2.isSolid(-1));
        GameStats p = Sprite2.player;
        place(270, 200); // falls onto the floor, then walks into the step at column 14
        EmulatorHarness.display().keyPressed(EmulatorHarness.RIGHT);
        EmulatorHarness.frames(12);
        EmulatorHarness.display().keyReleased(EmulatorHarness.RIGHT);
        assertEquals(14 * 22 - 8, p.x >> 8);
        assertEquals(220, p.y >> 8);
        assertTrue(p.isOnGround() && p.isOnGroundOrWall());
    }

    @Test
    public void theCameraStaysInsideTheMap() {
        place(30, 220);
        EmulatorHarness.waitFor(() -> GameCanvas.cameraX == 0, 3000);
        assertEquals("12 rows of 22 px", 12 * 22 - 240, GameCanvas.cameraY);
        place(40 * 22 - 20, 220);
        EmulatorHarness.waitFor(() -> GameCanvas.cameraX == 40 * 22 - 320, 5000);
        place(30, 220);
    }

    @Test
    public void taskOpcodesMoveTheCameraWaitAndTurnTheKeysOff() throws Exception {
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT); // the pause menu steps no task
        byte[] level = (byte[]) get("taskScript");
        // task 0: camera to (300, 0) over 2 steps (11), wait 2 (42), keys off (43 0 0)
        set("taskScript", new byte[]{0, 11, 0, 11, 44, 1, 0, 0, 2, 42, 2, 43, 0, 0});
        Method step = GameCanvas.class.getDeclaredMethod("stepTask");
        step.setAccessible(true);
        assertTrue(GameCanvas.startTask(0));
        int from = (Integer) get("camX");
        step.invoke(null); // sets the move, then the wait takes the rest of this step
        assertEquals(from, get("camX"));
        step.invoke(null);
        assertEquals((300 * 256 + from) / 2, get("camX"));
        assertEquals(0x47fff, GameStats.enabledKeys);
        step.invoke(null); // the camera lands, the wait is over: keys off
        assertEquals(300 * 256, get("camX"));
        assertEquals(0, GameStats.enabledKeys);
        step.invoke(null); // the end of the task
        assertFalse((Boolean) get("taskRunning"));
        set("taskScript", level);
        GameStats.enabledKeys = 0x47fff;
        EmulatorHarness.press(EmulatorHarness.FIRE); // resume
    }

    @Test
    public void aContinueRestoresTheCheckpoint() throws Exception {
        GameStats p = Sprite2.player;
        int count = p.params[20];
        int before = object(36, 220).id;
        Sprite2 after = object(36, 22 * 22 + 11);
        place(220, 220);
        assertEquals(count + 1, p.params[20]);
        place(21 * 22 + 11, 176); // the checkpoint on the platform
        assertEquals(0, get("checkpointLevel"));
        place(22 * 22 + 11, 176);
        assertEquals(count + 2, p.params[20]);
        dieAndContinue();
        p = Sprite2.player;
        assertEquals(21 * 22 + 11, p.x >> 8);
        assertEquals(count + 1, p.params[20]);
        assertNull("taken before the save", object(36, 220));
        assertEquals("taken after it: back", after.id, object(36, 22 * 22 + 11).id);
        // a restart drops the checkpoint; what the next life takes before it dies is not kept
        EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
        EmulatorHarness.press(EmulatorHarness.DOWN);
        EmulatorHarness.press(EmulatorHarness.FIRE);
        EmulatorHarness.press(EmulatorHarness.UP);
        EmulatorHarness.press(EmulatorHarness.FIRE); // restart, yes
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 5, 5000);
        place(220, 220);
        assertNull(object(36, 220));
        EmulatorHarness.waitFor(() -> !(Boolean) get("taskRunning"), 15000); // the trigger's task
        dieAndContinue();
        place(21 * 22 + 11, 176); // the checkpoint, the pickup at 220 left alone
        assertEquals(0, get("checkpointLevel"));
        EmulatorHarness.waitFor(() -> !(Boolean) get("taskRunning"), 15000);
        dieAndContinue();
        assertEquals(21 * 22 + 11, Sprite2.player.x >> 8);
        assertEquals("taken only in a life before the save: back", before, object(36, 220).id);
    }

    private static void dieAndContinue() {
        EmulatorHarness.waitFor(() -> {
            Sprite2.player.y = 400 << 8; // out of the map
            return Sprite2.player.isDying();
        }, 2000);
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 8, 5000);
        EmulatorHarness.press(EmulatorHarness.FIRE); // continue
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 5, 5000);
    }

    @Test
    public void eachTextBoxOfATaskTypesItsTextFromTheStart() throws Exception {
        byte[] level = (byte[]) get("taskScript");
        // task 0: text box (event 31) with level text 0, wait 40, the same box again, wait 40
        set("taskScript", new byte[]{0, 10, 0, 43, 31, 0, 42, 40, 43, 31, 0, 42, 40});
        assertTrue(GameCanvas.startTask(0));
        EmulatorHarness.waitFor(() -> (Integer) get("taskCursor") == 13, 10000); // the second box is open
        EmulatorHarness.frames(2);
        assertEquals("still typing", 2, get("messageMode"));
        Method text = GameCanvas.class.getDeclaredMethod("getString", int.class);
        text.setAccessible(true);
        assertTrue((Integer) get("textRevealEnd") < ((String) text.invoke(null, 0)).length() - 1);
        EmulatorHarness.waitFor(() -> !(Boolean) get("taskRunning"), 10000);
        set("taskScript", level);
    }
}
