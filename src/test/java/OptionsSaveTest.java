/*
 * Writes a 48-byte record into the record store "mum" before the game reads it. The test then
 * checks the settings loaded from it, the confirm that protects saved progress, option changes
 * written back on leaving options, and erasing. record() builds the expected bytes, so whole
 * records can be compared with assertArrayEquals.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsSaveTest {
    private static Object get(String name) {
        return EmulatorHarness.get(name);
    }

    /** Moves down the current list (main menu or options) to the item with this label id and presses fire. */
    private static void choose(int id) {
        for (int i = 0; ((short[]) get("menuItems"))[(Integer) get("menuCursor")] != id; i++) {
            assertTrue("no item " + id, i < 12);
            EmulatorHarness.press(EmulatorHarness.DOWN);
        }
        EmulatorHarness.press(EmulatorHarness.FIRE);
    }

    /** The 48-byte record: 7 setting bytes, 9 little-endian scores, a byte, an int. */
    private static byte[] record(int vibrate, int level, int difficulty, int hard, int reached, int vibration, int score2) {
        // Byte 0 stays 0 and bytes 1 to 6 hold the settings. The second score, slot 1, takes bytes
        // 11 to 14, low byte first: 0x01020304 is stored as 04 03 02 01.
        byte[] r = new byte[48];
        r[1] = (byte) vibrate;
        r[2] = (byte) level;
        r[3] = (byte) difficulty;
        r[4] = (byte) hard;
        r[5] = (byte) reached;
        r[6] = (byte) vibration;
        for (int i = 0; i < 4; i++)
            r[11 + i] = (byte) (score2 >> 8 * i);
        return r;
    }

    @Test
    public void savedSettingsLoadOptionsChangeAndSaveThemAndEraseResetsAll() throws Exception {
        // The emulator must be running before the record can be written, because its record store
        // lives in memory.
        EmulatorHarness.start();
        // A record left by an earlier run, written before the game reads it (on reaching screen 2).
        RecordStore store = RecordStore.openRecordStore("mum", true);
        byte[] earlier = record(1, 3, 2, 1, 4, 0, 0x01020304);
        store.addRecord(earlier, 0, 48);
        store.closeRecordStore();
        EmulatorHarness.toMenu();
        // Byte 2 becomes currentLevel, byte 3 the difficulty, byte 4 the hard-mode flag, byte 5
        // the reached level and byte 1 vibrateOn. Byte 6 set to 0 leaves vibration off.
        assertEquals(3, get("currentLevel"));
        assertEquals(2, GameCanvas.difficultyLevel);
        assertEquals(true, get("hardModeUnlocked"));
        assertEquals(4, get("levelsUnlocked"));
        assertEquals(false, GameCanvas.vibrationEnabled);
        assertEquals(true, get("vibrateOn"));
        assertEquals(0x01020304, ((int[]) get("highScores"))[1]);
        // With progress saved, level select (1037) heads the main menu.
        assertEquals(1037, ((short[]) get("menuItems"))[0]);

        // New game over saved progress asks first; "no" (preselected) keeps everything.
        choose(1022);
        assertEquals(14, GameCanvas.screenState);
        assertEquals(1071, get("confirmTextId"));
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertEquals(6, GameCanvas.screenState);
        assertEquals(3, get("currentLevel"));

        choose(1023);
        assertEquals(16, GameCanvas.screenState);
        // Entries 1055 and 1056 switch audio and vibration on from their loaded off states.
        choose(1055);
        assertEquals(true, get("audioEnabled"));
        choose(1056);
        assertEquals(true, GameCanvas.vibrationEnabled);
        choose(1065); // hard mode unlocked: 2 wraps to 0, then 1
        assertEquals(0, GameCanvas.difficultyLevel);
        choose(1065);
        assertEquals(1, GameCanvas.difficultyLevel);
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
        assertEquals(6, GameCanvas.screenState);
        // Leaving options saves: only the difficulty, now 1, and the vibration byte, now 1, differ
        // from the seeded record.
        assertArrayEquals(record(1, 3, 1, 1, 4, 1, 0x01020304), EmulatorHarness.saved());

        choose(1023);
        choose(1078);
        assertEquals(14, GameCanvas.screenState);
        assertEquals(1079, get("confirmTextId"));
        EmulatorHarness.press(EmulatorHarness.UP); // yes
        // Yes on the erase confirm (1079) opens screen 19, with the level set to -1. Hard mode,
        // the reached level and the score are cleared, while the vibrate, difficulty and vibration
        // bytes are kept.
        EmulatorHarness.press(EmulatorHarness.FIRE);
        assertEquals(19, GameCanvas.screenState);
        assertEquals(-1, get("currentLevel"));
        assertArrayEquals(record(1, -1, 1, 0, 0, 1, 0), EmulatorHarness.saved());
        // Right soft on screen 19 returns to the options list.
        EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
        assertEquals(16, GameCanvas.screenState);
    }
}
