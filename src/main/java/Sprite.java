import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet (modules, frames, animations, palettes) that draws itself; the bitmap font is a
 * sheet whose module c is the glyph of character code c.
 *
 * Sheet layout, as load and read take it (u = unsigned, s = signed, 16 and 32 bit values
 * little-endian):
 *
 * <pre>
 * u16 M                                  module count
 * M x { s8 dx, s8 dy, u8 w, u8 h }       = moduleData, 4 bytes per module; dx, dy: where
 *                                          drawModule with anchor 0 puts the module's top-left,
 *                                          relative to (x, y)
 * u16 F                                  frame count
 * F x { u8 n; n x { u16 module, s16 dx, s16 dy, u8 flip } }
 *                                        parts of a frame, offsets from the frame origin; flip 1
 *                                        mirrors horizontally, 2 vertically
 * u16 A                                  animation count
 * A x { u8 n; n x { u16 frame, u8 ticks } }
 *                                        frames of an animation (ticks: display time, not used
 *                                        by the sheet itself)
 * u8 P, u8 C                             palettes, colours per palette
 * P x C x s32                            ARGB colours = paletteColours[P][C]; alpha 0 is transparent
 * M x (w x h bytes)                      pixels of each module, row-major, colour indexes
 * </pre>
 *
 * Images are built from paletteColours (one per module and palette) when first drawn or in prepare, so
 * palette edits made right after loading show.
 */
class Sprite {
    // Top y of the last line drawn by drawString or drawWrapped.
    static int lastTextY;
    // Width from the last measure.
    static int lastWidth;
    // Height from the last wrappedHeight.
    static int textHeight;

    // Registered sheets and their count; each sheet keeps its group in group.
    private static Sprite[] registry = new Sprite[16];
    private static int registryCount;

    // 0 until loaded.
    int loaded;
    byte[] moduleData;
    int[][] paletteColours;

    private byte[][] pixels;
    private short[][] frames;
    private short[][] animations;
    private Image[][] images;
    private int selectedPalette;
    private int group = -1;
    private int firstModule;
    private int firstPalette;
    private int lastModule = -1;
    private int lastPalette = -1;

    Sprite() {
    }

    private static int u8(DataInputStream in) throws IOException {
        return in.readUnsignedByte();
    }

    private static int u16(DataInputStream in) throws IOException {
        int low = in.readUnsignedByte();
        return low | in.readUnsignedByte() << 8;
    }

    void load(DataInputStream in) throws IOException {
        int count = u16(in);
        byte[] data = new byte[count * 4];
        in.readFully(data);
        short[][] frameList = new short[u16(in)][];
        for (int i = 0; i < frameList.length; i++) {
            short[] parts = new short[u8(in) * 4];
            for (int k = 0; k < parts.length; k += 4) {
                parts[k] = (short) u16(in);
                parts[k + 1] = (short) u16(in);
                parts[k + 2] = (short) u16(in);
                parts[k + 3] = (short) u8(in);
            }
            frameList[i] = parts;
        }
        short[][] animList = new short[u16(in)][];
        for (int i = 0; i < animList.length; i++) {
            short[] list = new short[u8(in)];
            for (int k = 0; k < list.length; k++) {
                list[k] = (short) u16(in);
                u8(in);
            }
            animList[i] = list;
        }
        int paletteCount = u8(in);
        int colourCount = u8(in);
        int[][] palettes = new int[paletteCount][colourCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colourCount; c++) {
                palettes[p][c] = u16(in) | u16(in) << 16;
            }
        }
        byte[][] pixelList = new byte[count][];
        for (int m = 0; m < count; m++) {
            pixelList[m] = new byte[(data[m * 4 + 2] & 0xFF) * (data[m * 4 + 3] & 0xFF)];
            in.readFully(pixelList[m]);
        }
        moduleData = data;
        frames = frameList;
        animations = animList;
        paletteColours = palettes;
        pixels = pixelList;
        images = null;
        loaded = 1;
    }

    // A layer tile sheet, alone in its stream; same layout as load.
    void read(DataInputStream in) throws IOException {
        load(in);
    }

    // Tags this sheet with a cache group and registers it there.
    void setGroup(int groupId) {
        if (group < 0) {
            if (registryCount == registry.length) {
                Sprite[] bigger = new Sprite[registryCount * 2];
                System.arraycopy(registry, 0, bigger, 0, registryCount);
                registry = bigger;
            }
            registry[registryCount++] = this;
        }
        group = groupId;
    }

    // Prepares every sheet of the group; n is not used.
    static void prepareGroup(int groupId, int n) {
        for (int i = 0; i < registryCount; i++) {
            if (registry[i].group == groupId) {
                registry[i].prepare();
            }
        }
    }

    // Frees the images of every sheet of the group and empties the group.
    static void releaseGroup(int groupId) {
        int kept = 0;
        for (int i = 0; i < registryCount; i++) {
            Sprite s = registry[i];
            if (s.group == groupId) {
                s.release();
                s.group = -1;
            } else {
                registry[kept++] = s;
            }
        }
        for (int i = kept; i < registryCount; i++) {
            registry[i] = null;
        }
        registryCount = kept;
    }

    void release() {
        images = null;
    }

    // Drops the data and takes the sheet out of its group.
    void dispose() {
        release();
        if (group >= 0) {
            int kept = 0;
            for (int i = 0; i < registryCount; i++) {
                if (registry[i] != this) {
                    registry[kept++] = registry[i];
                }
            }
            for (int i = kept; i < registryCount; i++) {
                registry[i] = null;
            }
            registryCount = kept;
            group = -1;
        }
        loaded = 0;
        pixels = null;
        frames = null;
        animations = null;
    }

    // What prepare builds: modules fromModule..toModule and palettes fromPalette..toPalette; -1
    // means up to the last.
    void setPrepareRange(int fromModule, int fromPalette, int toModule, int toPalette) {
        firstModule = fromModule;
        firstPalette = fromPalette;
        lastModule = toModule;
        lastPalette = toPalette;
    }

    void prepare() {
        if (loaded == 0) {
            return;
        }
        int modules = moduleData.length / 4;
        int lastM = lastModule < 0 || lastModule >= modules ? modules - 1 : lastModule;
        int lastP = lastPalette < 0 || lastPalette >= paletteColours.length ? paletteColours.length - 1 : lastPalette;
        for (int p = firstPalette; p <= lastP; p++) {
            for (int m = firstModule; m <= lastM; m++) {
                image(p, m);
            }
        }
    }

    // The image of module m in palette p, built on first use; null when empty.
    private Image image(int p, int m) {
        Image[][] cache = images;
        if (cache == null) {
            cache = new Image[paletteColours.length][];
            images = cache;
        }
        Image[] row = cache[p];
        if (row == null) {
            row = new Image[moduleData.length / 4];
            cache[p] = row;
        }
        Image img = row[m];
        if (img == null) {
            int w = moduleData[m * 4 + 2] & 0xFF;
            int h = moduleData[m * 4 + 3] & 0xFF;
            if (w == 0 || h == 0) {
                return null;
            }
            byte[] src = pixels[m];
            int[] palette = paletteColours[p];
            int[] argb = new int[w * h];
            for (int k = 0; k < argb.length; k++) {
                int c = src[k] & 0xFF;
                if (c < palette.length) {
                    argb[k] = palette[c];
                }
            }
            img = Image.createRGBImage(argb, w, h, true);
            row[m] = img;
        }
        return img;
    }

    // The palette to draw with: the selected one, or 0 when the sheet has fewer.
    private int palette() {
        return selectedPalette >= 0 && selectedPalette < paletteColours.length ? selectedPalette : 0;
    }

    // Draws module m with its top-left at (x, y); flip 1 horizontal, 2 vertical.
    private void put(Graphics g, int m, int x, int y, int flip) {
        if (m < 0 || m >= moduleData.length / 4 || paletteColours.length == 0) {
            return;
        }
        Image img = image(palette(), m);
        if (img == null) {
            return;
        }
        if (flip == 0) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int transform = flip == 1 ? 2 : flip == 2 ? 1 : 3;
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Frame origin at (x, y); flip mirrors about the origin.
    void drawFrame(Graphics g, int frame, int x, int y, int flip) {
        if (loaded == 0 || frame < 0 || frame >= frames.length) {
            return;
        }
        short[] parts = frames[frame];
        for (int k = 0; k < parts.length; k += 4) {
            int m = parts[k];
            if (m < 0 || m >= moduleData.length / 4) {
                continue;
            }
            int w = moduleData[m * 4 + 2] & 0xFF;
            int h = moduleData[m * 4 + 3] & 0xFF;
            int px = (flip & 1) != 0 ? x - parts[k + 1] - w : x + parts[k + 1];
            int py = (flip & 2) != 0 ? y - parts[k + 2] - h : y + parts[k + 2];
            put(g, m, px, py, (parts[k + 3] ^ flip) & 3);
        }
    }

    // Frame number frame (wrapping) of animation anim, origin at (x + dx, y + dy).
    void drawAnimation(Graphics g, int anim, int frame, int x, int y, int flip, int dx, int dy) {
        if (loaded == 0 || anim < 0 || anim >= animations.length) {
            return;
        }
        short[] list = animations[anim];
        if (list.length == 0) {
            return;
        }
        frame %= list.length;
        if (frame < 0) {
            frame += list.length;
        }
        drawFrame(g, list[frame], x + dx, y + dy, flip);
    }

    int frameCount(int anim) {
        if (loaded == 0 || anim < 0 || anim >= animations.length || animations[anim].length == 0) {
            return 1;
        }
        return animations[anim].length;
    }

    // Anchor 0 uses the module's own offset; other anchors are MIDP anchors.
    void drawModule(Graphics g, int module, int x, int y, int anchor) {
        if (loaded == 0 || module < 0 || module >= moduleData.length / 4) {
            return;
        }
        int w = moduleData[module * 4 + 2] & 0xFF;
        int h = moduleData[module * 4 + 3] & 0xFF;
        if (anchor == 0) {
            x += moduleData[module * 4];
            y += moduleData[module * 4 + 1];
        } else {
            x = alignX(x, w, anchor);
            y = alignY(y, h, anchor);
        }
        put(g, module, x, y, 0);
    }

    // The left x of something w wide placed at x by the anchor's horizontal bits.
    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    // The top y of something h high placed at y by the anchor's vertical bits.
    private static int alignY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    int moduleWidth(int module) {
        if (loaded == 0 || module < 0 || module >= moduleData.length / 4) {
            return 0;
        }
        return moduleData[module * 4 + 2] & 0xFF;
    }

    void setPalette(int palette) {
        selectedPalette = palette;
    }

    int getPalette() {
        return selectedPalette;
    }

    // Whether charCode has a glyph module.
    private boolean hasGlyph(int charCode) {
        return charCode < moduleData.length / 4 && (moduleData[charCode * 4 + 2] & 0xFF) != 0;
    }

    // Advance of charCode: its glyph width, or the width of module 32 for a character without a glyph.
    private int charWidth(int charCode) {
        return hasGlyph(charCode) ? moduleData[charCode * 4 + 2] & 0xFF : moduleWidth(32);
    }

    private int lineHeight() {
        return moduleData.length / 4 > 32 ? moduleData[32 * 4 + 3] & 0xFF : 0;
    }

    private int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    // Draws s[from, to) as one line with its top-left at (x, y).
    private void drawChars(Graphics g, String s, int from, int to, int x, int y) {
        for (int i = from; i < to; i++) {
            int c = s.charAt(i);
            if (hasGlyph(c)) {
                put(g, c, x, y, 0);
            }
            x += charWidth(c);
        }
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (loaded == 0) {
            return;
        }
        if (s == null) {
            s = "";
        }
        x = alignX(x, width(s, 0, s.length()), anchor);
        y = alignY(y, lineHeight(), anchor);
        lastTextY = y;
        drawChars(g, s, 0, s.length(), x, y);
    }

    // End (exclusive) of the line starting at start: breaks at '\n', else at the last space that
    // keeps the line within width, else inside a word too long for a line.
    private int lineEnd(String s, int start, int width) {
        int w = 0;
        int lastSpace = -1;
        for (int i = start; i < s.length(); i++) {
            int c = s.charAt(i);
            if (c == '\n') {
                return i;
            }
            int cw = charWidth(c);
            if (w + cw > width && i > start) {
                if (c == ' ') {
                    return i;
                }
                return lastSpace > start ? lastSpace : i;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            w += cw;
        }
        return s.length();
    }

    // Lays s out in lines; draws them when g is not null. Returns the line count.
    private int layout(Graphics g, String s, int x, int y, int width, int anchor) {
        int lines = 0;
        int h = lineHeight();
        int start = 0;
        if (s.length() == 0) {
            return 0;
        }
        while (true) {
            int end = lineEnd(s, start, width);
            if (g != null) {
                lastTextY = y + lines * h;
                drawChars(g, s, start, end, alignX(x, width(s, start, end), anchor), lastTextY);
            }
            lines++;
            if (end >= s.length()) {
                return lines;
            }
            int c = s.charAt(end);
            start = c == ' ' || c == '\n' ? end + 1 : end;
        }
    }

    void drawWrapped(Graphics g, String s, int x, int y, int width, int anchor) {
        if (loaded == 0) {
            return;
        }
        if (s == null) {
            s = "";
        }
        if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
            y = alignY(y, layout(null, s, 0, 0, width, 0) * lineHeight(), anchor);
        }
        lastTextY = y;
        layout(g, s, x, y, width, anchor);
    }

    int wrappedHeight(String s, int width) {
        if (loaded == 0) {
            textHeight = 0;
            return 0;
        }
        textHeight = layout(null, s == null ? "" : s, 0, 0, width, 0) * lineHeight();
        return textHeight;
    }

    void measure(String s) {
        if (loaded == 0) {
            lastWidth = 0;
            return;
        }
        lastWidth = s == null ? 0 : width(s, 0, s.length());
    }
}
