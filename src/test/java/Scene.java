import java.io.InputStream;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Plays a test level as the MIDlet runs it: Engine ticks, keys as the Canvas sets them, frames painted. */
final class Scene {
    /**
     * Key codes for Engine.setKey.
     */
    static final int NUM7 = 7, LEFT = 12, RIGHT = 13, UP = 14, DOWN = 15, FIRE = 16;
    private static Engine canvas;

    /** A fresh game on level n: no switch states kept from an earlier game. */
    static Unit load(int n) {
        // Engine.switches is static and survives a level load. Clearing it keeps each test
        // independent of the tests run before it.
        Engine.switches.clear();
        Engine.loadLevel(n);
        return Engine.player;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            Engine.tick();
        }
    }

    /** The key goes down for one tick and is released. */
    static void press(int key) {
        Engine.setKey(key, true);
        Engine.tick();
        Engine.setKey(key, false);
    }

    static void hold(int key, int n) {
        Engine.setKey(key, true);
        ticks(n);
        Engine.setKey(key, false);
    }

    /** Ticks until c holds, at most n ticks; returns whether it holds. */
    static boolean until(BooleanSupplier c, int n) {
        // The condition is checked before each tick, so one that already holds costs no tick, and
        // n = 0 only checks.
        for (int i = 0; i < n && !c.getAsBoolean(); i++) {
            Engine.tick();
        }
        return c.getAsBoolean();
    }

    static boolean untilState(int state, int n) {
        return until(() -> Unit.mode == state, n);
    }

    /** The live unit with this uid, or null. */
    static Unit unit(int uid) {
        for (int i = 0; i < Engine.unitCount; i++) {
            // The uid is read from frameCount.
            if (Engine.units[i].frameCount == uid) {
                return Engine.units[i];
            }
        }
        return null;
    }

    static int count(int kind) {
        int n = 0;
        for (int i = 0; i < Engine.unitCount; i++) {
            n += Engine.units[i].kind == kind ? 1 : 0;
        }
        return n;
    }

    /** Paints the whole frame (map, units, effects, HUD) as the Canvas does. */
    static Image frame() {
        // The emulator device and the Engine Canvas are built on the first frame and reused for
        // every later frame.
        if (canvas == null) {
            final J2SEInputMethod input = new J2SEInputMethod();
            final J2SEFontManager fonts = new J2SEFontManager();
            // The display sits in an array so the context can return it, because the display is
            // created after the context it needs.
            final DeviceDisplay[] display = new DeviceDisplay[1];
            EmulatorContext context = new EmulatorContext() {
                public DisplayComponent getDisplayComponent() { return null; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display[0]; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Scene.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            display[0] = new J2SEDeviceDisplay(context);
            J2SEDevice device = new J2SEDevice();
            // The device is registered before the Engine, a Canvas, is created.
            DeviceFactory.setDevice(device);
            device.init(context);
            canvas = new Engine();
        }
        // 176 x 220 is the screen size used throughout these tests.
        Image im = Image.createImage(176, 220);
        canvas.paint(im.getGraphics());
        return im;
    }

    /** Paints only the effects of one layer, as the frame paints them, on black; returns the lit pixels. */
    static int effectPixels(int layer) {
        // A full frame is painted first so that the Canvas exists and the effects stand as they
        // would after a paint.
        frame();
        Image im = Image.createImage(176, 220);
        Graphics g = im.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // renderLayer draws into Unit.canvas, so it is pointed at the black image.
        Unit.canvas = g;
        Unit.renderLayer(layer);
        return pixels(im, 0, 0, 176, 220, -1);
    }

    /** Pixels of colour rgb in the rectangle; rgb -1 counts every pixel that is not black. */
    static int pixels(Image im, int x, int y, int w, int h, int rgb) {
        int[] px = new int[w * h];
        im.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            // Alpha is masked off so that only the RGB value is compared.
            int c = px[i] & 0xffffff;
            n += (rgb < 0 ? c != 0 : c == rgb) ? 1 : 0;
        }
        return n;
    }
}
