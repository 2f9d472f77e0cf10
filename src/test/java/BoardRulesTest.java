/*
 * Checks the pipe puzzle's board rules by reaching GameCanvas's private static methods and fields
 * through reflection. Side masks use 1 for down, 2 for left, 4 for up and 8 for right, matching
 * how the path steps move the cell position. One test builds boards for every round. It checks
 * that each cell has two sides, that turning cells back yields the laid path, and that the path
 * can be walked from either end. The other tests check how masks turn and where a walk stops.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The pipe puzzle's board rules, called directly through GameCanvas's own private statics. */
public class BoardRulesTest {
    @Test
    public void everyBuiltBoardHasTwoSidedCellsAndHoldsTheLaidPathOnceItsCellsAreTurnedBack() throws Exception {
        for (int round = 10; round <= 17; round++) {
            for (int n = 0; n < 2000; n++) {
                set("puzzleRound", round);
                call("buildBoard");
                int w = (Integer) get("boardWidth"), h = (Integer) get("boardHeight");
                byte[] cells = (byte[]) get("boardCells");
                byte[] steps = (byte[]) get("pathSteps");
                int length = (Integer) get("pathLength");
                for (int i = 0; i < cells.length; i++)
                    assertEquals("cell " + i + " of round " + round + " has two sides", 2, Integer.bitCount(cells[i] & 255));
                int x = 0, y = 0;
                for (int k = 1; k < length; k++) {
                    // The laid piece joins two sides: the side the path came in by, which faces
                    // the previous step, and the side of the next step. A rightward step 8
                    // followed by a downward step 1 gives 2 | 1 = 3.
                    int laid = mix(steps[k - 1], 2) | steps[k];
                    int turns = 0;
                    // Four quarter turns bring any mask back, so at most four turns are tried
                    // before the assertion decides.
                    while (cells[y * w + x] != laid && turns++ < 4)
                        cells[y * w + x] = mix(cells[y * w + x], 1);
                    assertEquals("cell " + x + "," + y + " of round " + round + " is a turned laid piece", laid, cells[y * w + x]);
                    x += steps[k] == 8 ? 1 : steps[k] == 2 ? -1 : 0;
                    y += steps[k] == 1 ? 1 : steps[k] == 4 ? -1 : 0;
                }
                assertEquals("the path leaves below the bottom-right cell", h, y);
                // A walk marks cells as visited and stops at a visited cell, so the marks are
                // cleared before each walk.
                call("clearVisited");
                // Enters the bottom-right cell by its lower side and expects to reach the top-left
                // cell at its upper side; the next walk goes the other way.
                assertTrue(walk(w - 1, h - 1, 1, 0, 0, 4));
                call("clearVisited");
                assertTrue(walk(0, 0, 4, w - 1, h - 1, 1));
            }
        }
    }

    @Test
    public void mixNibblesTurnsACellsSides() throws Exception {
        // one turn: down -> left -> up -> right -> down; two turns give the facing side
        int[] masks = {5, 10, 3, 9, 12, 6};
        int[] turned = {10, 5, 6, 3, 9, 12};
        for (int i = 0; i < masks.length; i++) {
            assertEquals(turned[i], mix(masks[i], 1));
            // Three more turns after one make a full turn and give the starting mask back.
            assertEquals(masks[i], mix(mix(mix(turned[i], 1), 1), 1));
        }
        assertArrayEquals(new int[]{4, 8, 1, 2}, new int[]{mix(1, 2), mix(2, 2), mix(4, 2), mix(8, 2)});
    }

    @Test
    public void stepCursorEndsAtAnEdgeADeadEndAndALoop() throws Exception {
        // edge: two straight pieces across; the walk stops on the right cell, side 8 unturned
        board(2, 1, 10, 10);
        assertTrue(walk(0, 0, 2, 1, 0, 8));
        // dead end: the right cell has no left side; the walk stops there with the entry side
        board(2, 1, 10, 5);
        assertTrue(walk(0, 0, 2, 1, 0, 2));
        // loop: a closed ring of corners; the walk stops when it comes back to a visited cell
        board(2, 2, 9, 3, 12, 6);
        assertFalse(walk(0, 0, 1, 1, 1, 1));
        assertEquals(0, get("cursorX"));
        assertEquals(0, get("cursorY"));
        assertEquals(8, get("cursorMask"));
        assertArrayEquals(new boolean[]{true, true, true, true}, (boolean[]) get("visited"));
    }

    /**
     * Lays the cells out row by row and gives a fresh visited array of the same size, so a walk
     * starts with no cell visited.
     */
    private static void board(int w, int h, int... cells) throws Exception {
        byte[] b = new byte[cells.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) cells[i];
        set("boardWidth", w);
        set("boardHeight", h);
        set("boardCells", b);
        set("visited", new boolean[b.length]);
    }

    private static boolean walk(int... a) throws Exception {
        return (Boolean) call("walkPathTo", a[0], a[1], a[2], a[3], a[4], a[5]);
    }

    private static byte mix(int mask, int shift) throws Exception {
        return (Byte) call("rotateMask", mask, shift);
    }

    /**
     * Takes the first declared method with that name and argument count and invokes it with no
     * receiver, so only static methods fit; boxed arguments are unboxed for int parameters.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
