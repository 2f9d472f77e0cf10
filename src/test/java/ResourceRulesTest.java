/*
 * Checks GameCanvas's private resource opener, reached through reflection, against the xz
 * library's LZMA encoder and decoder, and checks Sprite's wrapped text layout through a Graphics
 * subclass that records each glyph it is asked to draw. The setup starts the emulator once and
 * waits for screen 2 before any test runs. Compressed inputs are packed by lzma and written by
 * resource to a file at the classpath root, behind an int length prefix, so the game's own
 * resource lookup reads them. The wrapping test runs its drawing on the emulator's event thread
 * and hands results back through an array and a latch.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAInputStream;
import org.tukaani.xz.LZMAOutputStream;

/** GameCanvas's resource reader (int length + LZMA-alone stream) and Sprite's text wrapping. */
public class ResourceRulesTest {
    @BeforeClass
    public static void parkOnSoundQuestion() {
        // Images need the emulator; from screen 2 on, the decoder's statics are free.
        EmulatorHarness.start();
        EmulatorHarness.waitFor(() -> GameCanvas.screenState == 2, 20000);
    }

    static byte[] open(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("openCompressedResource", String.class);
        m.setAccessible(true);
        InputStream in = (InputStream) m.invoke(null, name);
        // A null stream means the opener refused the resource; otherwise the whole decoded output
        // is drained.
        return in == null ? null : in.readAllBytes();
    }

    static byte[] lzma(byte[] data, LZMA2Options options, long size) throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // The stream must be closed before toByteArray, or the last encoded bytes are missing from
        // the result.
        try (LZMAOutputStream out = new LZMAOutputStream(packed, options, size)) {
            out.write(data);
        }
        return packed.toByteArray();
    }

    /** Resource "/lzma" beside the test classes: int length, bytes. */
    static String resource(int length, byte[] bytes) throws Exception {
        // Every call overwrites the same file, so each open must follow its own resource call.
        File f = new File(new File(ResourceRulesTest.class.getResource("/").toURI()), "lzma");
        f.deleteOnExit();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(length);
            out.write(bytes);
        }
        return "/lzma";
    }

    /** Literals from a few letters, then a copy from 30000 bytes back: matches, reps, far distances. */
    static byte[] sample() {
        byte[] data = new byte[40000];
        // A linear congruential sequence; >>> keeps the index non-negative, so (seed >>> 16) % 11
        // picks one of the 11 letters. The first 20 bytes of every 1000 stay plain letters, while
        // the rest add the seed's top 4 bits (0 to 15).
        for (int i = 0, seed = 1; i < 30000; i++) {
            seed = seed * 1103515245 + 12345;
            data[i] = (byte) ("abcdefgh  \n".charAt((seed >>> 16) % 11) + (i % 1000 < 20 ? 0 : seed >>> 28));
        }
        // The final 1000 bytes stay zero.
        System.arraycopy(data, 0, data, 30000, 9000);
        return data;
    }

    @Test
    public void realResourceAndAStreamOfOtherPropertyBytesDecodeExactly() throws Exception {
        DataInputStream file = new DataInputStream(GameCanvas.class.getResourceAsStream("/cm"));
        byte[] cm = new byte[file.readInt()];
        file.readFully(cm);
        assertArrayEquals(new LZMAInputStream(new ByteArrayInputStream(cm)).readAllBytes(), open("/cm"));
        byte[] data = sample();
        LZMA2Options options = new LZMA2Options();
        // These differ from the default lc 3, lp 0, pb 2, so the header's properties byte takes
        // another value.
        options.setLcLp(1, 3);
        options.setPb(4);
        byte[] packed = lzma(data, options, data.length);
        assertArrayEquals("lc 1 lp 3 pb 4", data, open(resource(packed.length, packed)));
    }

    @Test
    public void lengthIntBoundsTheStreamAndHeaderSizeEndsTheOutput() throws Exception {
        byte[] data = sample();
        byte[] packed = lzma(data, new LZMA2Options(), data.length);
        // Only the first length bytes belong to the stream; the 7 extra bytes must be ignored.
        assertArrayEquals("bytes after the length", data, open(resource(packed.length, Arrays.copyOf(packed, packed.length + 7))));
        assertNull("length past the end", open(resource(packed.length + 1, packed)));
        assertNull("no such resource", open("/no-such-resource"));
        byte[] smaller = packed.clone(); // header bytes 5..8: unpacked size, little-endian
        // 0x753C is 30012, with bytes 7 and 8 already zero because 40000 needs only two bytes.
        // Output stops there, 12 bytes into the copied region.
        smaller[5] = (byte) 0x3C;
        smaller[6] = (byte) 0x75;
        assertArrayEquals("ends inside a match", Arrays.copyOf(data, 30012), open(resource(packed.length, smaller)));
        // Size -1 makes the encoder write an end marker and an all-ones size, which the opener
        // rejects.
        byte[] unknown = lzma(data, new LZMA2Options(), -1);
        assertNull("size -1 with end marker", open(resource(unknown.length, unknown)));
    }

    /** Records the glyphs drawn per line as "y:x+n" (left x, glyph count). */
    static final class Lines extends Graphics {
        /**
         * Keyed by y, so toString lists lines from top to bottom.
         */
        final TreeMap<Integer, int[]> lines = new TreeMap<>();

        public void drawImage(Image img, int x, int y, int anchor) {
            // The first glyph at a y opens the line; later glyphs lower its left x if they lie
            // further left.
            int[] line = lines.computeIfAbsent(y, k -> new int[]{x, 0});
            line[0] = Math.min(line[0], x);
            line[1]++;
        }

        public String toString() {
            StringBuilder s = new StringBuilder();
            lines.forEach((y, l) -> s.append(" " + y + ":" + l[0] + "+" + l[1]));
            return s.toString().trim();
        }
    }

    /** drawWrapped at (x, y); wrappedHeight must measure the lines it laid out. */
    static String wrap(Sprite font, String s, int x, int y, int anchor) {
        Lines g = new Lines();
        font.drawWrapped(g, s, x, y, 30, anchor);
        // Read at once, before any other Sprite drawing replaces the static.
        int lastTop = Sprite.lastTextY;
        if (anchor == 20)
            assertEquals(s, lastTop - y + (s == null ? 0 : 10), font.wrappedHeight(s, 30));
        return g.toString();
    }

    @Test
    public void wrappingBreaksAtSpacesNewlinesAndInsideLongWordsAsMeasured() throws Exception {
        // A font of 6 x 10 glyphs for codes 32..127; lines of width 30 hold five.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{(byte) 128, 0});
        for (int c = 0; c < 128; c++)
            b.write(c < 32 ? new byte[4] : new byte[]{0, 0, 6, 10});
        b.write(new byte[]{0, 0, 0, 0, 1, 2, 0, 0, 0, 0, -1, -1, -1, -1});
        b.write(new byte[96 * 60]);
        Sprite font = new Sprite();
        font.load(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        String[] seen = new String[7];
        // Sprite's statics are also set by the game's paint: run on the emulator's event thread.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GloftMUM3.instance).callSerially(() -> {
            try {
                seen[0] = wrap(font, "ab cdef", 0, 0, 20);
                seen[1] = wrap(font, "abcdefgh", 0, 0, 20);
                seen[2] = wrap(font, "abcde fg\n\nh", 0, 0, 20);
                seen[3] = wrap(font, "ab cd ef", 100, 100, Graphics.HCENTER | Graphics.VCENTER);
                seen[4] = wrap(font, "ab cd ef", 100, 100, Graphics.RIGHT | Graphics.BOTTOM);
                seen[5] = wrap(font, null, 0, 0, 20);
            } catch (Throwable t) {
                // Catching everything here reports failures on the test thread instead of losing
                // them on the event thread.
                seen[6] = t.toString();
            }
            done.countDown();
        });
        // On timeout the results stay null and the assertions below fail.
        done.await(10, TimeUnit.SECONDS);
        assertNull(seen[6]);
        // "ab cdef" gives "ab" (2 glyphs) at y 0 and "cdef" (4 glyphs) at y 10; the breaking space
        // is not drawn.
        assertEquals("0:0+2 10:0+4", seen[0]);
        assertEquals("0:0+5 10:0+3", seen[1]);
        // The empty line at y 20 draws nothing, so it has no entry.
        assertEquals("0:0+5 10:0+2 30:0+1", seen[2]);
        // The lines are 30 and 12 px wide, centered on 100 at x 85 and 94. Their 20 px of height
        // centered on 100 puts the tops at 90 and 100.
        assertEquals("90:85+5 100:94+2", seen[3]);
        // Right-aligned at 100, the lines start at 70 and 88; with the bottom at 100, the tops are
        // 80 and 90.
        assertEquals("80:70+5 90:88+2", seen[4]);
        assertEquals("", seen[5]);
    }
}
