import java.util.function.BooleanSupplier;

/** Runs the game as the MIDlet does, without a display: a level, keys as the Canvas sets them, ticks. */
final class Play {
    static final int NUM7 = 7, LEFT = 12, RIGHT = 13, UP = 14, DOWN = 15, FIRE = 16;

    static Unit load(int level) {
        Engine.loadLevel(level);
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

    /** Ticks until the condition holds, at most n ticks; returns whether it came true. */
    static boolean until(BooleanSupplier c, int n) {
        for (int i = 0; i < n && !c.getAsBoolean(); i++) {
            Engine.tick();
        }
        return c.getAsBoolean();
    }

    static boolean untilState(int state, int n) {
        return until(() -> Unit.mode == state, n);
    }

    /** The live level unit with this uid, or null once it is gone. */
    static Unit unit(int uid) {
        for (int i = 0; i < Engine.unitCount; i++) {
            if (Engine.units[i].frameCount == uid) {
                return Engine.units[i];
            }
        }
        return null;
    }
}
