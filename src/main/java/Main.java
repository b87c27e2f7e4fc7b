/*
 * Runs the game as a MIDlet: the first startApp binds the shared display, builds the Engine, loads
 * level 1, shows it and starts its loop on a new thread. destroyApp stops the Engine.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    static Display display;
    private Engine engine;

    protected void startApp() {
        if (engine == null) {
            display = Display.getDisplay(this);
            engine = new Engine();
            Engine.loadLevel(1);
            display.setCurrent(engine);
            new Thread(engine).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.stop();
        }
    }
}
