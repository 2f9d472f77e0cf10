import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the level data: "/lv0" ... "/lv9", "/phy", "/spr" and the layer tile sheets the level
 * files name ("/tsA", "/bgA" for levels 0-3, B for 4-6, C for 7-9).
 *
 * A level file, as the loader (processLoadStep 5) and loadObjects/startTask read it:
 * <pre>
 * string table                      level texts 0.. (little-endian u16 count, then writeUTF each)
 * u8 map type                       0: layers 0, 2 and 3
 * layer 0 and layer 2               LE16 columns, LE16 rows, BE int L, L tile frames (255 empty),
 *                                   BE int K, K bytes of flip bits (2 bits a cell), UTF sheet name
 * layer 3                           LE16 columns, LE16 rows, BE int L, L physics classes
 * BE int S, S bytes of records      per record u8 n, n LE16 values: type, layer, x, y, attribute,
 *                                   params...
 * BE int T, T bytes of tasks        one skipped byte, then per task a LE u16 length and its opcodes
 * </pre>
 * Cells are 22 px; physics class 0 is air and 1 solid ("/phy" maps class to value, and
 * Sprite2.isSolid takes value 1 as solid). Object records used: 0 the player (5 params), 8 the
 * walking enemy (ActorSprite), 26 a pickup, 28 a checkpoint, 45 the level's end (param: task to
 * start, 0 = complete the level), 101 a trigger that starts task param 0 when the player passes
 * its x, 115 the backdrop rectangle of the bonus levels 4 and 5. Positions are the objects' feet.
 */
final class LevelGen {
    static final int ROWS = 12;
    static final int FLOOR_ROW = 10;
    static final int FLOOR_Y = FLOOR_ROW * 22;

    // Tile frames of the layer sheets.
    static final int EMPTY = 255;
    static final int GROUND = 0;
    static final int GROUND_TOP = 1;
    static final int BLOCK = 2;

    static final String[][] TEXTS = {
        {"Walk with 4 and 6, jump with 2, attack with 5. Reach the flag!"},
        {"Level 1: the first steps. Reach the flag."},
        {"Level 2: mind the gaps in the floor."},
        {"Level 3: more of them ahead."},
        {"Level 4: bonus ground. Pick up all you can."},
        {"Level 5: bonus ground again."},
        {"Level 6: fly in any direction to the flag."},
        {"Level 7: the long way."},
        {"Level 8: almost there."},
        {"Level 9: the last stretch."},
    };

    static void write() throws IOException {
        for (int g = 0; g < 10; g++) {
            DataGen.put("/lv" + g, level(g));
        }
        DataGen.put("/phy", physics());
        DataGen.put("/spr", sheets());
        int[] groundColours = {0xFF8A5A2B, 0xFF4F7F3A, 0xFF5A5A78};
        int[] skyColours = {0xFF9CC8F0, 0xFFF0D89C, 0xFFB8A8D8};
        String[] groups = {"A", "B", "C"};
        for (int k = 0; k < 3; k++) {
            DataGen.put("/ts" + groups[k], DataGen.tileSheet(groundColours[k], 3));
            DataGen.put("/bg" + groups[k], DataGen.tileSheet(skyColours[k], 4));
        }
    }

    static String group(int g) {
        return g <= 3 ? "A" : g <= 6 ? "B" : "C";
    }

    // ---- one level ----

    static byte[] level(int g) throws IOException {
        boolean flying = g == 6;
        int cols = 40 + 2 * g;
        int rows = flying ? 20 : ROWS;
        byte[] tiles = new byte[cols * rows];
        byte[] phys = new byte[cols * rows];
        java.util.Arrays.fill(tiles, (byte) EMPTY);

        Records rec = new Records();
        int endX = (cols - 3) * 22;
        if (flying) {
            // No physics on this level: a few blocks to see the movement against.
            for (int c = 4; c < cols; c += 5) {
                int r = 3 + (c * 7) % (rows - 6);
                tiles[c + r * cols] = (byte) BLOCK;
            }
            rec.add(0, 2, 40, 120, 1, 0, 0, 0, 0, 0);
            rec.add(101, 0, 132, 0, 1, 0);
            for (int i = 0; i < 6; i++) {
                rec.add(26, 0, 200 + i * 110, 80 + (i * 70) % 300, 1);
            }
            for (int i = 0; i < 3; i++) {
                rec.add(8, 1, 330 + i * 200, 120 + i * 90, 1);
            }
            rec.add(28, 0, cols * 11, 200, 1);
            rec.add(45, 0, endX, 240, 1, 0);
        } else {
            // the floor
            for (int c = 0; c < cols; c++) {
                setSolid(tiles, phys, cols, c, FLOOR_ROW, GROUND_TOP);
                setSolid(tiles, phys, cols, c, FLOOR_ROW + 1, GROUND);
            }
            // a step to jump on, a platform to climb
            setSolid(tiles, phys, cols, 14, FLOOR_ROW - 1, BLOCK);
            for (int c = 20; c < 24; c++) {
                setSolid(tiles, phys, cols, c, FLOOR_ROW - 2, BLOCK);
            }
            // a wall of two blocks near the end
            setSolid(tiles, phys, cols, cols - 8, FLOOR_ROW - 1, BLOCK);
            setSolid(tiles, phys, cols, cols - 8, FLOOR_ROW - 2, BLOCK);
            // from level 2 on, a gap in the floor
            if (g >= 2) {
                for (int c = 27; c < 29; c++) {
                    clear(tiles, phys, cols, c, FLOOR_ROW);
                    clear(tiles, phys, cols, c, FLOOR_ROW + 1);
                }
            }
            rec.add(0, 2, 40, FLOOR_Y, 1, 0, 0, 0, 0, 0);
            rec.add(101, 0, 100, FLOOR_Y, 1, 0);
            // pickups on the floor, on the platform (but for the checkpoint's cell) and over the step
            rec.add(26, 0, 220, FLOOR_Y - 10, 1);
            rec.add(26, 0, 14 * 22 + 11, FLOOR_Y - 40, 1);
            for (int c = 20; c < 24; c++) {
                if (c != 21) {
                    rec.add(26, 0, c * 22 + 11, (FLOOR_ROW - 2) * 22 - 10, 1);
                }
            }
            rec.add(26, 0, 32 * 22, FLOOR_Y - 10, 1);
            // enemies: two, and one more every three levels
            rec.add(8, 1, 16 * 22, FLOOR_Y, 1);
            rec.add(8, 1, 26 * 22, FLOOR_Y, 1);
            for (int i = 0; i < g / 3; i++) {
                rec.add(8, 1, (31 + 3 * i) * 22, FLOOR_Y, 1);
            }
            // the checkpoint stands on the platform, out of the enemies' reach
            rec.add(28, 0, 21 * 22 + 11, (FLOOR_ROW - 2) * 22, 1);
            // on level 3 a second trigger past the gap starts task 1, the pipe puzzle
            if (g == 3) {
                rec.add(101, 0, 30 * 22, FLOOR_Y, 1, 1);
            }
            // level 0 ends through its task 1 (script event 20), the others complete the level
            rec.add(45, 0, endX, FLOOR_Y, 1, g == 0 ? 1 : 0);
        }
        if (g == 4 || g == 5) {
            // bonus levels draw the backdrop only inside these rectangles
            rec.add(115, 0, 0, 0, 0, cols * 22, rows * 22);
        }

        // backdrop: sky with a band of hills
        int backCols = 20;
        byte[] back = new byte[backCols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < backCols; c++) {
                int frame = 0;
                if (r >= rows - 4) {
                    frame = 1 + (r - (rows - 4) + (c % 3 == 0 ? 1 : 0)) % 2;
                } else if (r < 2) {
                    frame = 3;
                }
                back[c + r * backCols] = (byte) frame;
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        DataGen.strings(out, TEXTS[g]);
        out.writeByte(0);
        layer(out, cols, rows, tiles, "/ts" + group(g));
        layer(out, backCols, rows, back, "/bg" + group(g));
        le16(out, cols);
        le16(out, rows);
        out.writeInt(phys.length);
        out.write(phys);
        byte[] script = rec.bytes();
        out.writeInt(script.length);
        out.write(script);
        byte[] tasks = tasks(g, cols, rows, endX);
        out.writeInt(tasks.length);
        out.write(tasks);
        return bytes.toByteArray();
    }

    static void setSolid(byte[] tiles, byte[] phys, int cols, int c, int r, int frame) {
        tiles[c + r * cols] = (byte) frame;
        phys[c + r * cols] = 1;
    }

    static void clear(byte[] tiles, byte[] phys, int cols, int c, int r) {
        tiles[c + r * cols] = (byte) EMPTY;
        phys[c + r * cols] = 0;
    }

    // A tile layer: size, frames, flip bits (none set), the name of its tile sheet.
    static void layer(DataOutputStream out, int cols, int rows, byte[] frames, String sheet) throws IOException {
        le16(out, cols);
        le16(out, rows);
        out.writeInt(frames.length);
        out.write(frames);
        out.writeInt((frames.length + 3) / 4);
        out.write(new byte[(frames.length + 3) / 4]);
        out.writeUTF(sheet);
    }

    // Task 0, started by the trigger: keys off, the camera moves to the end and back while the
    // caption (level text 0) shows, then the camera follows the player again and the keys come
    // back. Task 1 (level 0 only, started by its end): script event 20, the next level. Task 1 of
    // level 3 (started by its second trigger): keys off, the pipe puzzle (event 30, board 0), and
    // once it is solved and play is back, keys on.
    static byte[] tasks(int g, int cols, int rows, int endX) {
        ByteArrayOutputStream t0 = new ByteArrayOutputStream();
        op(t0, 43, 0, 0);
        op(t0, 43, 2, 1);
        t0.write(11);
        u16(t0, Math.max(0, endX - 200));
        u16(t0, Math.max(0, rows * 22 - 240));
        t0.write(20);
        op(t0, 43, 21, 0);
        op(t0, 42, 25);
        op(t0, 43, 26, 0);
        t0.write(11);
        u16(t0, 0);
        u16(t0, Math.max(0, rows * 22 - 240));
        t0.write(15);
        op(t0, 42, 15);
        op(t0, 43, 2, 0);
        op(t0, 43, 0, 1);

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(0);
        task(all, t0.toByteArray());
        if (g == 0) {
            ByteArrayOutputStream t1 = new ByteArrayOutputStream();
            op(t1, 43, 20, 0);
            task(all, t1.toByteArray());
        }
        if (g == 3) {
            ByteArrayOutputStream t1 = new ByteArrayOutputStream();
            op(t1, 43, 0, 0);
            op(t1, 43, 30, 0);
            op(t1, 42, 1);
            op(t1, 43, 0, 1);
            task(all, t1.toByteArray());
        }
        return all.toByteArray();
    }

    static void task(ByteArrayOutputStream out, byte[] body) {
        u16(out, body.length);
        out.write(body, 0, body.length);
    }

    static void op(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    static void u16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    static void le16(DataOutputStream out, int v) throws IOException {
        out.writeByte(v & 0xFF);
        out.writeByte((v >> 8) & 0xFF);
    }

    /** Level records: per record a count byte and that many little-endian shorts. */
    static final class Records {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void add(int... values) {
            out.write(values.length);
            for (int v : values) {
                out.write(v & 0xFF);
                out.write((v >> 8) & 0xFF);
            }
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    // ---- "/phy" ----

    // The physics value of each class: class 0 air (0), class 1 solid (1).
    static byte[] physics() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.write(new byte[]{0, 1});
        return bytes.toByteArray();
    }

    // ---- "/spr" ----

    // The level sheets, by record type: 0 player, 8 enemy, 26 pickup, 28 checkpoint, 45 end, and
    // the always-loaded ids 5, 6, 14, 22 (placeholders no level uses). Then the end marker -1.
    static byte[] sheets() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        entry(out, 0, playerSheet());
        entry(out, 8, enemySheet());
        entry(out, 26, DataGen.rectSheet(0xFFF0D020, 1, 14, 14));
        entry(out, 28, checkpointSheet());
        entry(out, 45, DataGen.rectSheet(0xFF20C040, 1, 22, 44));
        entry(out, 5, DataGen.rectSheet(0xFF808080, 1, 16, 16));
        entry(out, 6, DataGen.rectSheet(0xFF808080, 1, 16, 16));
        entry(out, 14, DataGen.rectSheet(0xFF808080, 1, 16, 16));
        entry(out, 22, DataGen.rectSheet(0xFF808080, 1, 16, 16));
        out.writeByte(-1);
        return bytes.toByteArray();
    }

    static void entry(DataOutputStream out, int id, byte[] sheet) throws IOException {
        out.writeByte(id);
        out.writeInt(sheet.length);
        out.write(sheet);
    }

    // Palettes for the actor sheets: colours 3 and 4 equal 0 and 1, so the blood edit of sheets
    // 0 and 8 changes nothing; 5 the blade, 6 hurt, 7 defeated.
    static int[][] palettes(int body) {
        int[][] p = new int[9][];
        for (int i = 0; i < 9; i++) {
            int c = DataGen.shade(body, 100 + (i % 2 == 0 ? i : -i) * 4);
            p[i] = new int[]{0, c, DataGen.shade(c, 60), 0, c, 0xFFF8F8F8, 0xFFE04040, DataGen.shade(c, 45)};
        }
        return p;
    }

    // Player, 16 x 30, origin at the feet: 0 stand, 1 walk, 2 jump, 3 attack (a blade in front),
    // 4 hurt, 5 defeated.
    static byte[] playerSheet() {
        DataGen.Sheet s = new DataGen.Sheet();
        int body = s.rect(0, 0, 16, 30, 1, 2);
        int blade = s.rect(0, 0, 20, 6, 5, 2);
        int hurt = s.rect(0, 0, 16, 30, 6, 2);
        int down = s.rect(0, 0, 30, 10, 7, 2);
        int stand = s.frame(new int[]{body, -8, -30, 0});
        int walk = s.frame(new int[]{body, -8, -31, 0});
        int jump = s.frame(new int[]{body, -8, -28, 0});
        int attack = s.frame(new int[]{body, -8, -30, 0, blade, 8, -22, 0});
        int hit = s.frame(new int[]{hurt, -8, -30, 0});
        int lying = s.frame(new int[]{down, -15, -10, 0});
        s.anim(stand, 1);
        s.anim(stand, 1, walk, 1);
        s.anim(jump, 1);
        s.anim(attack, 1);
        s.anim(hit, 1);
        s.anim(lying, 1);
        s.palettes = palettes(0xFF3070E0);
        return s.bytes();
    }

    // Enemy, 20 x 24: 0 walk, 1 hit, 2 defeated.
    static byte[] enemySheet() {
        DataGen.Sheet s = new DataGen.Sheet();
        int body = s.rect(0, 0, 20, 24, 1, 2);
        int hurt = s.rect(0, 0, 20, 24, 6, 2);
        int down = s.rect(0, 0, 24, 8, 7, 2);
        int a = s.frame(new int[]{body, -10, -24, 0});
        int b = s.frame(new int[]{body, -10, -23, 0});
        int hit = s.frame(new int[]{hurt, -10, -24, 0});
        int lying = s.frame(new int[]{down, -12, -8, 0});
        s.anim(a, 1, b, 1);
        s.anim(hit, 1);
        s.anim(lying, 1);
        s.palettes = palettes(0xFFC03070);
        return s.bytes();
    }

    // Checkpoint, a 44 px pole with a flag: 0 grey flag (not reached), 1 coloured flag (saved).
    static byte[] checkpointSheet() {
        DataGen.Sheet s = new DataGen.Sheet();
        int pole = s.rect(0, 0, 4, 44, 2, 2);
        int off = s.rect(0, 0, 14, 10, 3, 2);
        int on = s.rect(0, 0, 14, 10, 1, 2);
        int a = s.frame(new int[]{pole, -2, -44, 0, off, 2, -44, 0});
        int b = s.frame(new int[]{pole, -2, -44, 0, on, 2, -44, 0});
        s.anim(a, 1);
        s.anim(b, 1);
        s.palettes = new int[9][];
        for (int i = 0; i < 9; i++) {
            s.palettes[i] = new int[]{0, 0xFFF08020, 0xFF404040, 0xFFA0A0A0};
        }
        return s.bytes();
    }
}
