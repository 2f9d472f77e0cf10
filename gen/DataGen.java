import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Writes the game's data files into the directory given as the first argument
 * (mvn -q test-compile exec:java@gen writes src/main/resources): "/cm", "/sp" and "/minigame"
 * here, the levels in LevelGen and "/sound" in SoundGen.
 *
 * Every file is a big-endian int length N, then N bytes of an LZMA-alone stream whose header
 * holds the unpacked size. Sheets follow the layout documented at the top of Sprite.java. The art
 * is a placeholder: filled rectangles, one colour per sheet; the font's glyphs are drawn from the
 * JDK's own font.
 */
public class DataGen {
    static File outDir;

    public static void main(String[] args) throws Exception {
        outDir = new File(args.length > 0 ? args[0] : "src/main/resources");
        outDir.mkdirs();
        writeCm();
        writeSp();
        writeMinigame();
        LevelGen.write();
        SoundGen.write();
    }

    // ---- helpers for the other generators ----

    /** Writes resource name ("/lv0" -> file lv0 in the output directory), wrapped and compressed. */
    static void put(String name, byte[] raw) {
        try {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            LZMAOutputStream lzma = new LZMAOutputStream(packed, new LZMA2Options(), raw.length);
            lzma.write(raw);
            lzma.finish();
            lzma.close();
            byte[] data = packed.toByteArray();
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(outDir, name.substring(1))));
            out.writeInt(data.length);
            out.write(data);
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * count modules w x h filled with argb (1-pixel darker border); frame i = module i with its
     * origin at the bottom centre; animation i = frame i; 9 palettes x 5 colours (palette p a
     * little lighter or darker; colours 3 and 4 equal 0 and 1, so the blood edit changes nothing).
     */
    static byte[] rectSheet(int argb, int count, int w, int h) {
        Sheet s = new Sheet();
        for (int i = 0; i < count; i++) {
            s.rect(-w / 2, -h, w, h, 1, 2);
            s.frame(new int[]{i, -w / 2, -h, 0});
            s.anim(new int[]{i, 1});
        }
        s.palettes = new int[9][];
        for (int p = 0; p < 9; p++) {
            int c = shade(argb, 100 + (p % 2 == 0 ? p : -p) * 4);
            s.palettes[p] = new int[]{0, c, shade(c, 60), 0, c};
        }
        return s.bytes();
    }

    /**
     * 22 x 22 tiles, frames 0..count-1 with the origin at the top-left; tile i is drawn in one of
     * four shades of argb (i % 4) with a darker border; 4 palettes (base, darker, lighter, greyer).
     */
    static byte[] tileSheet(int argb, int count) {
        Sheet s = new Sheet();
        int modules = count < 4 ? count : 4;
        for (int m = 0; m < modules; m++) {
            s.rect(0, 0, 22, 22, 1 + m, 5);
        }
        for (int i = 0; i < count; i++) {
            s.frame(new int[]{i % 4, 0, 0, 0});
        }
        s.anim(new int[]{0, 1});
        int[] bases = {argb, shade(argb, 70), shade(argb, 130), mix(argb, 0xFF808080)};
        s.palettes = new int[4][];
        for (int p = 0; p < 4; p++) {
            int b = bases[p];
            s.palettes[p] = new int[]{0, b, shade(b, 85), shade(b, 115), shade(b, 70), shade(b, 50)};
        }
        return s.bytes();
    }

    // ---- the resources of this file ----

    // "/cm": logo sheet, font sheet, UI sheet (each after a big-endian int length), labels.
    static void writeCm() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        block(out, logoSheet());
        block(out, fontSheet());
        block(out, uiSheet());
        strings(out, labels());
        put("/cm", bytes.toByteArray());
    }

    // "/sp": title and menu background sheet, loading-screen sheet.
    static void writeSp() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        block(out, titleSheet());
        block(out, loadingSheet());
        put("/sp", bytes.toByteArray());
    }

    // "/minigame": puzzle sheet, puzzle texts 2000-2016.
    static void writeMinigame() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        block(out, puzzleSheet());
        strings(out, puzzleTexts());
        put("/minigame", bytes.toByteArray());
    }

    static void block(DataOutputStream out, byte[] sheet) throws IOException {
        out.writeInt(sheet.length);
        out.write(sheet);
    }

    // A string table: little-endian 16-bit count, then each string as writeUTF.
    static void strings(DataOutputStream out, String[] table) throws IOException {
        out.writeByte(table.length & 0xFF);
        out.writeByte(table.length >> 8);
        for (int i = 0; i < table.length; i++) {
            out.writeUTF(table[i] == null ? "" : table[i]);
        }
    }

    // Logo: animation 1 grows a rectangle (played first), 0 is the full logo, 2 the second logo.
    static byte[] logoSheet() {
        Sheet s = new Sheet();
        s.rect(-80, -30, 160, 60, 1, 2);
        s.rect(-40, -15, 80, 30, 1, 2);
        s.rect(-60, -22, 120, 45, 1, 2);
        s.rect(-80, -30, 160, 60, 3, 2);
        s.frame(new int[]{0, -80, -30, 0});
        s.frame(new int[]{1, -40, -15, 0});
        s.frame(new int[]{2, -60, -22, 0});
        s.frame(new int[]{3, -80, -30, 0});
        s.anim(new int[]{0, 1});
        s.anim(new int[]{1, 4, 2, 4, 0, 4});
        s.anim(new int[]{3, 1});
        s.palettes = new int[][]{{0, 0xFF2060C0, 0xFF102860, 0xFFC03030}};
        return s.bytes();
    }

    /**
     * Font: module c is the glyph of char code c (0..255), drawn from the JDK's sans-serif font;
     * colour 1 the letter, colour 2 a one-pixel outline around it (so light text reads on light
     * screens too). Codes below 32 and 127..159 have no glyph (width 0). Palettes: 0 white, 1 light
     * grey, 2 yellow, 3 orange, 4 light blue, 5 dark text without outline for white screens,
     * 6/7/8 grey shades for the caption fade-in (8 darkest).
     */
    static byte[] fontSheet() {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
        FontMetrics fm = pg.getFontMetrics(font);
        pg.dispose();
        // The rows the ASCII glyphs ink, relative to the baseline, set the line: one outline row
        // above and below.
        int top = 0;
        int bottom = 0;
        BufferedImage ink = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        for (char c = 33; c < 127; c++) {
            Graphics2D g = ink.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 5, 20);
            g.dispose();
            for (int y = 0; y < 40; y++) {
                for (int x = 0; x < 40; x++) {
                    if ((ink.getRGB(x, y) >>> 24) > 0) {
                        top = Math.min(top, y - 20);
                        bottom = Math.max(bottom, y - 20);
                    }
                }
            }
        }
        int ascent = -top + 1;
        int height = bottom - top + 3;
        Sheet s = new Sheet();
        for (int c = 0; c < 256; c++) {
            if (c < 32 || (c >= 127 && c < 160) || !font.canDisplay((char) c)) {
                s.module(0, 0, 0, 0, new byte[0]);
                continue;
            }
            int w = fm.charWidth((char) c) + 1;
            BufferedImage img = new BufferedImage(w, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) c), 1, ascent);
            g.dispose();
            byte[] px = new byte[w * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < w; x++) {
                    if ((img.getRGB(x, y) >>> 24) > 0) {
                        px[y * w + x] = 1;
                    }
                }
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < w; x++) {
                    if (px[y * w + x] != 0) {
                        continue;
                    }
                    for (int k = 0; k < 9; k++) {
                        int nx = x + k % 3 - 1;
                        int ny = y + k / 3 - 1;
                        if (nx >= 0 && ny >= 0 && nx < w && ny < height && px[ny * w + nx] == 1) {
                            px[y * w + x] = 2;
                        }
                    }
                }
            }
            s.module(0, 0, w, height, px);
        }
        int edge = 0xFF000000;
        s.palettes = new int[][]{
            {0, 0xFFFFFFFF, edge},
            {0, 0xFFC0C0C0, edge},
            {0, 0xFFFFE040, edge},
            {0, 0xFFFF8020, edge},
            {0, 0xFF80C0FF, edge},
            {0, 0xFF202020, 0},
            {0, 0xFFB0B0B0, edge},
            {0, 0xFF707070, edge},
            {0, 0xFF383838, edge},
        };
        return s.bytes();
    }

    /**
     * UI sheet. Modules 0..94 are the ones GameCanvas draws directly: 0 charge-meter frame, 2
     * pause icon, 3..12 digits 0..9 (hung above their point), 91..93 speaker portraits (above
     * their point), 94 dialog-box corner; the others are small squares. Modules from 95 on are
     * parts of the 32 animations: 3/4 prompt icon (4 also the level-up flash of hero level 0), 4 + 2h level-up flash, 5 + 2h hero portrait,
     * 25 + 2h hurt portrait, 12 boss icon, 13 item icon, 14 help-page arrows, 16 lock, 17/18 down
     * and up arrows, 23/24 gauge markers.
     */
    static byte[] uiSheet() {
        Sheet s = new Sheet();
        // colours: 1 frame grey, 2 dark, 3 yellow, 4 white, 5 blue, 6 red, 7 green, 8 digit shadow
        s.palettes = new int[][]{{0, 0xFFA0A0B0, 0xFF303040, 0xFFFFD020, 0xFFFFFFFF, 0xFF3070E0,
            0xFFE03030, 0xFF40C040, 0xFF000000}};
        for (int m = 0; m < 95; m++) {
            if (m == 0) {
                s.frameRect(-2, 0, 12, 100, 1);
            } else if (m == 2) {
                s.rect(0, 0, 14, 12, 3, 2);
            } else if (m >= 3 && m <= 12) {
                s.glyph((char) ('0' + m - 3), 0, -11, 4, 8);
            } else if (m >= 91 && m <= 93) {
                s.rect(0, -50, 80, 50, m == 91 ? 5 : m == 92 ? 7 : 6, 2);
            } else if (m == 94) {
                s.rect(-20, -20, 20, 20, 1, 2);
            } else {
                s.rect(0, 0, 8, 8, 1, 2);
            }
        }
        // animation parts (modules 95..)
        int portrait = s.rect(0, 0, 40, 38, 5, 2);
        int flash = s.rect(0, 0, 40, 38, 4, 2);
        int hurt = s.rect(0, 0, 40, 38, 6, 2);
        int prompt = s.rect(0, 0, 10, 10, 3, 2);
        int promptSmall = s.rect(0, 0, 6, 6, 3, 2);
        int square = s.rect(0, 0, 14, 14, 6, 2);
        int item = s.rect(0, 0, 12, 12, 7, 2);
        int arrow = s.rect(0, 0, 6, 8, 3, 2);
        int lock = s.rect(0, 0, 8, 10, 3, 2);
        int bar = s.rect(0, 0, 12, 6, 4, 2);
        int marker = s.rect(0, 0, 16, 2, 4, 4);
        int moving = s.rect(0, 0, 10, 6, 3, 2);
        int small = s.rect(0, 0, 8, 8, 1, 2);
        for (int a = 0; a < 32; a++) {
            if (a == 3) {
                s.anim(s.frame(new int[]{prompt, -14, -16, 0}), 4, s.frame(new int[]{promptSmall, -12, -14, 0}), 4);
            } else if (a == 4) {
                s.anim(s.frame(new int[]{prompt, -14, -16, 0}), 2, s.frame(new int[]{promptSmall, -12, -18, 0}), 2);
            } else if (a == 6 || a == 8 || a == 10) {
                s.anim(s.frame(new int[]{flash, -20, -44, 0}), 3, s.frame(new int[]{portrait, -20, -44, 0}), 3,
                    s.frame(new int[]{flash, -20, -44, 0}), 3);
            } else if (a >= 5 && a <= 11) {
                s.anim(s.frame(new int[]{portrait, -20, -44, 0}), 1);
            } else if (a >= 25 && a <= 31 && a % 2 == 1) {
                s.anim(s.frame(new int[]{hurt, -20, -44, 0}), 1);
            } else if (a == 12) {
                s.anim(s.frame(new int[]{square, -7, -14, 0}), 1);
            } else if (a == 13) {
                s.anim(s.frame(new int[]{item, -6, -12, 0}), 1);
            } else if (a == 14) {
                s.anim(s.frame(new int[]{arrow, -50, -4, 0, arrow, 44, -4, 1}), 4,
                    s.frame(new int[]{arrow, -52, -4, 0, arrow, 46, -4, 1}), 4);
            } else if (a == 16) {
                s.anim(s.frame(new int[]{lock, -10, -10, 0}), 1);
            } else if (a == 17 || a == 18) {
                int d = a == 17 ? 2 : -2;
                s.anim(s.frame(new int[]{bar, -6, -3, 0}), 4, s.frame(new int[]{bar, -6, -3 + d, 0}), 4);
            } else if (a == 23) {
                s.anim(s.frame(new int[]{marker, -8, -1, 0}), 1);
            } else if (a == 24) {
                s.anim(s.frame(new int[]{moving, -5, -3, 0}), 1);
            } else {
                s.anim(s.frame(new int[]{small, -4, -8, 0}), 1);
            }
        }
        return s.bytes();
    }

    // /sp entry A: animation 0 title art (origin 160, 118), 1 full-screen menu background (160, 108).
    static byte[] titleSheet() {
        Sheet s = new Sheet();
        s.palettes = new int[][]{{0, 0xFF1C2A48, 0xFF101828, 0xFFC08030, 0xFF604018}};
        int title = s.rect(-120, -60, 240, 100, 3, 4);
        int half = s.module(0, 0, 160, 240, filled(160, 240, 1));
        s.anim(s.frame(new int[]{title, -120, -60, 0}), 1);
        s.anim(s.frame(new int[]{half, -160, -108, 0, half, 0, -108, 0}), 1);
        return s.bytes();
    }

    /**
     * /sp entry B, the loading screen: animation 0 the progress strip (34 frames, frame k shows
     * k + 1 segments, origin 160, 110); for level g animation 2g + 1 a growing picture played once
     * and 2g + 2 its loop (origin 160, 89), one colour per level.
     */
    static byte[] loadingSheet() {
        Sheet s = new Sheet();
        int[] pal = new int[14];
        pal[1] = 0xFFFFD020;
        pal[2] = 0xFF303040;
        for (int g = 0; g < 10; g++) {
            pal[3 + g] = 0xFF000000 | hsb(g / 10f);
        }
        pal[13] = 0xFFFFFFFF;
        s.palettes = new int[][]{pal};
        int segment = s.module(0, 0, 8, 4, filled(8, 4, 1));
        int[] strip = new int[0];
        int[] stripFrames = new int[68];
        for (int k = 0; k < 34; k++) {
            int[] next = new int[strip.length + 4];
            System.arraycopy(strip, 0, next, 0, strip.length);
            next[strip.length] = segment;
            next[strip.length + 1] = -136 + 8 * k;
            next[strip.length + 2] = -6;
            strip = next;
            stripFrames[k * 2] = s.frame(strip);
            stripFrames[k * 2 + 1] = 1;
        }
        s.anim(stripFrames);
        for (int g = 0; g < 10; g++) {
            int a = s.rect(0, 0, 140, 20, 3 + g, 2);
            int b = s.rect(0, 0, 140, 40, 3 + g, 2);
            int c = s.rect(0, 0, 140, 60, 3 + g, 2);
            int dot = s.rect(0, 0, 8, 8, 13, 2);
            s.anim(s.frame(new int[]{a, -70, -20, 0}), 3, s.frame(new int[]{b, -70, -40, 0}), 3,
                s.frame(new int[]{c, -70, -60, 0}), 3);
            s.anim(s.frame(new int[]{c, -70, -60, 0, dot, -60, -52, 0}), 6,
                s.frame(new int[]{c, -70, -60, 0, dot, 52, -52, 0}), 6);
        }
        return s.bytes();
    }

    /**
     * Puzzle sheet, 26-px cells. A piece is drawn with its origin at the top-left of its cell and
     * covers (0, 13)..(26, 39) from it, where the board background is filled. Side bits of a
     * cell: 1 bottom, 2 left, 4 up, 8 right. Animations: 4k piece k (masks 5, 10, 3, 9, 12, 6),
     * 4k + 1 the same piece, 4k + 2 / 4k + 3 its clear effects (played once), 24 cursor, 25 the
     * screen behind the board, 26 + 4k the piece filled with water; 50 the start piece (above the
     * top-left cell) and 51 its effect, 52 the end piece (below the bottom-right cell) and 53 its
     * effect.
     */
    static byte[] puzzleSheet() {
        Sheet s = new Sheet();
        // colours: 1 board, 2 dark edge, 3 pipe, 4 water, 5 cursor yellow, 6 white, 7 green
        s.palettes = new int[][]{{0, 0xFF886D3B, 0xFF4A3A1E, 0xFFB0B0B0, 0xFF4580F5, 0xFFFFE000,
            0xFFFFFFFF, 0xFF40C040}};
        int[] masks = {5, 10, 3, 9, 12, 6};
        int[] pieces = new int[6];
        int[] water = new int[6];
        int[] light = new int[6];
        for (int k = 0; k < 6; k++) {
            pieces[k] = s.module(0, 13, 26, 26, pipe(masks[k], 3));
            water[k] = s.module(0, 13, 26, 26, pipe(masks[k], 4));
            light[k] = s.module(0, 13, 26, 26, pipe(masks[k], 6));
        }
        int hline = s.module(0, 0, 26, 2, filled(26, 2, 5));
        int vline = s.module(0, 0, 2, 22, filled(2, 22, 5));
        int half = s.module(0, 0, 160, 225, filled(160, 225, 1));
        int start = s.module(0, 0, 26, 26, pipe(5, 7));
        int startLit = s.module(0, 0, 26, 26, pipe(5, 6));
        int blank = s.module(0, 0, 8, 8, filled(8, 8, 2));
        int[] cursor = {hline, 0, 13, 0, hline, 0, 37, 0, vline, 0, 15, 0, vline, 24, 15, 0};
        for (int a = 0; a < 54; a++) {
            if (a < 24) {
                int k = a / 4;
                if (a % 4 < 2) {
                    s.anim(s.frame(new int[]{pieces[k], 0, 13, 0}), 1);
                } else {
                    s.anim(s.frame(new int[]{light[k], 0, 13, 0}), 2, s.frame(new int[]{water[k], 0, 13, 0}), 2);
                }
            } else if (a == 24) {
                s.anim(s.frame(cursor), 1);
            } else if (a == 25) {
                s.anim(s.frame(new int[]{half, -161, -105, 0, half, -1, -105, 0}), 1);
            } else if (a >= 26 && a < 50 && (a - 26) % 4 == 0) {
                s.anim(s.frame(new int[]{water[(a - 26) / 4], 0, 13, 0}), 1);
            } else if (a == 50) {
                s.anim(s.frame(new int[]{start, -79, -33, 0}), 1);
            } else if (a == 51) {
                s.anim(s.frame(new int[]{startLit, -79, -33, 0}), 3, s.frame(new int[]{start, -79, -33, 0}), 3);
            } else if (a == 52) {
                s.anim(s.frame(new int[]{start, 51, 97, 0}), 1);
            } else if (a == 53) {
                s.anim(s.frame(new int[]{startLit, 51, 97, 0}), 3, s.frame(new int[]{start, 51, 97, 0}), 3);
            } else {
                s.anim(s.frame(new int[]{blank, 9, 22, 0}), 1);
            }
        }
        return s.bytes();
    }

    // A 26 x 26 cell: board colour 1 with a dark edge, and a pipe in colour c from the centre to
    // each side in mask (1 bottom, 2 left, 4 up, 8 right).
    static byte[] pipe(int mask, int c) {
        byte[] px = new byte[26 * 26];
        for (int y = 0; y < 26; y++) {
            for (int x = 0; x < 26; x++) {
                int v = x == 0 || y == 0 || x == 25 || y == 25 ? 2 : 1;
                boolean mid = x >= 9 && x < 17 && y >= 9 && y < 17;
                boolean down = (mask & 1) != 0 && x >= 9 && x < 17 && y >= 9;
                boolean left = (mask & 2) != 0 && y >= 9 && y < 17 && x < 17;
                boolean up = (mask & 4) != 0 && x >= 9 && x < 17 && y < 17;
                boolean right = (mask & 8) != 0 && y >= 9 && y < 17 && x >= 9;
                if (mid || down || left || up || right) {
                    v = c;
                }
                px[y * 26 + x] = (byte) v;
            }
        }
        return px;
    }

    // ---- texts ----

    static String[] labels() {
        String[] t = new String[98];
        t[13] = "Back";
        t[14] = "Restart";
        t[15] = "Main menu";
        t[17] = "Level complete";
        t[18] = "Resume";
        t[19] = "Pause";
        t[20] = "Checkpoint saved";
        t[21] = "Press 5";
        t[22] = "New game";
        t[23] = "Options";
        t[24] = "Help";
        t[25] = "Credits";
        t[26] = "Exit";
        t[27] = "  More games";
        t[28] = "Paused";
        t[29] = "Loading...";
        t[30] = "Credits\n\nGame version X.X.X\n\nProgramming\nThe team\n\nArt\nThe team\n\n"
            + "Sound\nThe team\n\nThank you for playing!";
        t[31] = "Yes";
        t[32] = "No";
        t[33] = "Enable sound?";
        t[35] = "Select";
        t[36] = "Skip";
        t[37] = "Continue";
        t[38] = "High scores";
        t[40] = "Time";
        t[41] = "Secrets found";
        t[43] = "Total";
        t[44] = "New record!";
        for (int g = 0; g < 10; g++) {
            t[45 + g] = "Level " + (g + 1) + ". The road goes on, and the hero walks on to the next place. "
                + "Danger waits there, and so does the way home.";
        }
        t[55] = "Sound";
        t[56] = "Vibration";
        t[57] = "on";
        t[58] = "off";
        t[59] = "Puzzle challenge";
        t[60] = "Extras";
        t[62] = "Easy";
        t[63] = "Normal";
        t[64] = "Hard";
        t[65] = "Difficulty";
        t[66] = "Choose difficulty";
        t[67] = "Quit the game?";
        t[68] = "Go back to the main menu? Progress since the last checkpoint is lost.";
        t[69] = "Well done! Hard mode is now unlocked.";
        t[70] = "The end. Thank you for playing!";
        t[71] = "Start a new game? Your saved progress will be lost.";
        t[72] = "Move with 4 and 6 or left and right. Jump with 2 or up.";
        t[73] = "Attack with 5 or fire. Pause with the left soft key.";
        t[74] = "Collect items and reach the end of each level.";
        t[75] = "Pipe puzzle: move the cursor and press 5 to turn a piece. "
            + "Join the start to the end before the time runs out.";
        t[77] = "Enemies defeated";
        t[78] = "Erase saved data";
        t[79] = "Erase all saved data?";
        t[80] = "Saved data erased";
        t[81] = "Restart the level?";
        t[82] = "Continue?";
        t[83] = "Continues used";
        t[84] = "Level";
        t[85] = "All characters and events in this game are fictional.";
        t[87] = "  More games";
        t[88] = "  Get more games";
        for (int g = 0; g < 9; g++) {
            t[89 + g] = "Level " + (g + 1);
        }
        for (int i = 0; i < t.length; i++) {
            if (t[i] == null) {
                t[i] = "";
            }
        }
        return t;
    }

    static String[] puzzleTexts() {
        String[] t = new String[17];
        t[0] = "";
        t[1] = "";
        t[2] = "";
        t[3] = "";
        t[4] = "The pipes are broken. Turn the pieces to join the start to the end.";
        t[5] = "Move with the arrows, turn a piece with 5. Hurry up!";
        t[6] = "Keep going!";
        t[7] = "Almost there.";
        t[8] = "Watch the time.";
        t[9] = "Try another piece.";
        t[10] = "Good move.";
        t[11] = "The water flows. Well done!";
        t[12] = "Too late. The water did not get through.";
        t[13] = "Round won! Go on to the next one?";
        t[14] = "Time is up. The challenge is over.";
        t[15] = "Challenge complete! Your time:";
        t[16] = "Time";
        return t;
    }

    // ---- small pixel and colour helpers ----

    static byte[] filled(int w, int h, int c) {
        byte[] px = new byte[w * h];
        java.util.Arrays.fill(px, (byte) c);
        return px;
    }

    // argb with its red, green and blue scaled by percent (clamped).
    static int shade(int argb, int percent) {
        int r = Math.min(255, ((argb >> 16) & 0xFF) * percent / 100);
        int g = Math.min(255, ((argb >> 8) & 0xFF) * percent / 100);
        int b = Math.min(255, (argb & 0xFF) * percent / 100);
        return (argb & 0xFF000000) | r << 16 | g << 8 | b;
    }

    static int mix(int a, int b) {
        int r = (((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2;
        int g = (((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2;
        int bl = ((a & 0xFF) + (b & 0xFF)) / 2;
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    static int hsb(float hue) {
        return Color.HSBtoRGB(hue, 0.6f, 0.85f) & 0xFFFFFF;
    }

    /** A sheet being built, written in the layout of Sprite.java. */
    static final class Sheet {
        final ArrayList<int[]> modules = new ArrayList<>();
        final ArrayList<byte[]> pixels = new ArrayList<>();
        final ArrayList<int[]> frames = new ArrayList<>();
        final ArrayList<int[]> anims = new ArrayList<>();
        int[][] palettes = {{0}};

        int module(int dx, int dy, int w, int h, byte[] px) {
            modules.add(new int[]{dx, dy, w, h});
            pixels.add(px);
            return modules.size() - 1;
        }

        // A filled rectangle of colour fill with a 1-pixel border of colour edge.
        int rect(int dx, int dy, int w, int h, int fill, int edge) {
            byte[] px = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    px[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? edge : fill);
                }
            }
            return module(dx, dy, w, h, px);
        }

        // A 2-pixel outline of colour c, transparent inside.
        int frameRect(int dx, int dy, int w, int h, int c) {
            byte[] px = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (x < 2 || y < 2 || x >= w - 2 || y >= h - 2) {
                        px[y * w + x] = (byte) c;
                    }
                }
            }
            return module(dx, dy, w, h, px);
        }

        // A character drawn from the JDK font in colour c with a shadow of colour shadow.
        int glyph(char ch, int dx, int dy, int c, int shadow) {
            Font font = new Font(Font.SANS_SERIF, Font.BOLD, 11);
            int w = 8;
            int h = 11;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(ch), 0, 10);
            g.dispose();
            byte[] px = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if ((img.getRGB(x, y) >>> 24) > 0) {
                        px[y * w + x] = (byte) c;
                    } else if (x > 0 && y > 0 && (img.getRGB(x - 1, y - 1) >>> 24) > 0) {
                        px[y * w + x] = (byte) shadow;
                    }
                }
            }
            return module(dx, dy, w, h, px);
        }

        // parts: module, dx, dy, flip per part.
        int frame(int[] parts) {
            frames.add(parts);
            return frames.size() - 1;
        }

        // frameAndTicks: frame, ticks per entry.
        int anim(int... frameAndTicks) {
            anims.add(frameAndTicks);
            return anims.size() - 1;
        }

        byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            u16(out, modules.size());
            for (int[] m : modules) {
                out.write(m[0]);
                out.write(m[1]);
                out.write(m[2]);
                out.write(m[3]);
            }
            u16(out, frames.size());
            for (int[] f : frames) {
                out.write(f.length / 4);
                for (int k = 0; k < f.length; k += 4) {
                    u16(out, f[k]);
                    u16(out, f[k + 1]);
                    u16(out, f[k + 2]);
                    out.write(f[k + 3]);
                }
            }
            u16(out, anims.size());
            for (int[] a : anims) {
                out.write(a.length / 2);
                for (int k = 0; k < a.length; k += 2) {
                    u16(out, a[k]);
                    out.write(a[k + 1]);
                }
            }
            int colours = 0;
            for (int[] p : palettes) {
                colours = Math.max(colours, p.length);
            }
            out.write(palettes.length);
            out.write(colours);
            for (int[] p : palettes) {
                for (int c = 0; c < colours; c++) {
                    int v = c < p.length ? p[c] : 0;
                    u16(out, v & 0xFFFF);
                    u16(out, v >>> 16);
                }
            }
            for (byte[] px : pixels) {
                out.write(px, 0, px.length);
            }
            return out.toByteArray();
        }

        static void u16(ByteArrayOutputStream out, int v) {
            out.write(v & 0xFF);
            out.write((v >> 8) & 0xFF);
        }
    }
}
