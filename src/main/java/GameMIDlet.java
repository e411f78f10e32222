import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas, which loads and runs the game.
 */
public final class GameMIDlet extends MIDlet {

    static DataTable display;

    protected void startApp() {
        // startApp runs again after a pause. The canvas, and with it the frame loop, is made only
        // once.
        if (display == null)
            display = new DataTable();
        Display.getDisplay(this).setCurrent(display);
    }

    protected void pauseApp() {
        GameScreen.requestState(6);
    }

    protected void destroyApp(boolean unconditional) {
        display.stop();
    }
}
