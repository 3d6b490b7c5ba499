/*
 * Ties the MIDlet lifecycle to one shared GameCanvas: the first startApp builds it on this
 * MIDlet's display and starts its loop, each startApp resumes it, and destroy sets exitCode to -1
 * once it exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTDKM
extends MIDlet {
    private static GameCanvas engine;
    public static GloftTDKM instance;

    public GloftTDKM() {
        GloftTDKM.instance = this;
    }

    public final void startApp() {
        // The engine is static, so starting again after pauseApp resumes the existing canvas
        // instead of rebuilding it.
        if (GloftTDKM.engine == null) {
            GloftTDKM.engine = new GameCanvas(this, Display.getDisplay(this));
            GloftTDKM.engine.startLoop();
        }
        GloftTDKM.engine.resume();
    }

    public final void pauseApp() {
        GameCanvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (GloftTDKM.engine != null) {
            GameCanvas.exitCode = -1;
        }
    }
}
