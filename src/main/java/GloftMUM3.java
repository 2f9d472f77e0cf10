import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the one GameCanvas, shows it and ends the application.
public class GloftMUM3 extends MIDlet {
    // The running MIDlet; set before the canvas exists, because the canvas's thread reads it first.
    static GloftMUM3 instance;
    private GameCanvas canvas;

    protected void startApp() {
        // All of GameCanvas's state is static and each instance starts its own thread, so it is
        // created only once; a later startApp (after a pause) only shows it again.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
