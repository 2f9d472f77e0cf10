import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless emulator, as the start command
 * does (in process, no window), and drives it: keys go through the emulator's display, state is
 * read from GameCanvas's statics. All of GameCanvas's state is static, so every test class runs in
 * a JVM of its own (surefire reuseForks false) and shares the one running game with its tests.
 */
class EmulatorHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet on the first call; Headless.main returns once startApp has run (same thread). */
    static synchronized void start() {
        if (GloftMUM3.instance != null)
            return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "320", "240",
                "--propertiesjad", System.getProperty("jad", "GloftMUM3.jad"), "GloftMUM3"});
        if (GloftMUM3.instance == null)
            throw new AssertionError("the MIDlet did not start");
        // setCurrent is queued on the emulator's event thread: wait until the canvas is shown.
        waitFor(() -> Display.getDisplay(GloftMUM3.instance).getCurrent() instanceof GameCanvas, 10000);
    }

    /** Starts the game and takes it to the main menu (6) as a player would, with sound off. */
    static void toMenu() {
        start();
        waitFor(() -> GameCanvas.screenState == 2, 20000);
        press(FIRE);
        waitFor(() -> GameCanvas.screenState == 3, 5000);
        press('5');
        waitFor(() -> GameCanvas.screenState == 6, 5000);
    }

    /** Presses and releases a key (MIDP key code) through the emulator, each seen by frames. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        settle();
        display().keyReleased(keyCode);
        settle();
    }

    /** Waits until the key event is dispatched to the canvas, then two more game frames. */
    private static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GloftMUM3.instance).callSerially(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS))
                throw new AssertionError("the emulator's event queue is stuck");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        frames(2);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GloftMUM3.instance).getDisplayAccess();
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) {
        int end = GameCanvas.frameCounter + n;
        waitFor(() -> GameCanvas.frameCounter - end >= 0, 10000);
    }

    static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; screenState = " + GameCanvas.screenState);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A static field of GameCanvas by name, private ones too. */
    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Record 1 of the game's record store "mum", or null while nothing is saved. */
    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("mum", true);
        try {
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } finally {
            store.closeRecordStore();
        }
    }
}
