import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// STAND-IN for the device part of a phone vendor's store / "more games" catalogue SDK, an outside
// ad and billing service that is not part of this game. It only tells the game whether the main
// menu offers the catalogue entry (it does not, unless a test sets enabled) and paints a plain page
// on screen 24. Nothing is sold and nothing leaves the program.
class DeviceSupport {
    // Set only by a test: offer the "more games" entry in the main menu, and its label variant.
    static boolean enabled = false;
    static int variant = 0;
    private static int width = 320;
    private static int height = 240;

    static void setup(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    static boolean altModeEnabled() {
        return enabled;
    }

    // 1 and 2 pick another label for the entry (1088, 1087); anything else keeps 1027.
    static int getVariant() {
        return variant;
    }

    // Paints the whole of screen 24.
    static void draw(Graphics g) {
        g.setColor(0x202040);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString("More games catalogue (stand-in)", width / 2, height / 2 - 10, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Press 5 to go back", width / 2, height / 2 + 10, Graphics.TOP | Graphics.HCENTER);
    }
}
