/*
 * Tests the player's moves in the air on small test levels. It covers jump height against how long
 * up is held, falling off a ledge, the ground pound and its landing effect, riding a slope down,
 * and a one-way platform that the player passes up through, stands on and drops through. Each test
 * loads a level through Scene, drives keys tick by tick and checks Unit.mode and the player's
 * position.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The player in the air; one-way tiles. */
class AirTest {

    @Test
    void jumpRisesOnTheCurveAsLongAsUpIsHeldAndLands() {
        Unit p = Scene.load(50);
        assertEquals(62, jumpTop(p, 1), "a tap hops");
        assertEquals(44, jumpTop(p, 20), "a held up rises the whole curve");
    }

    /**
     * Holds up until the jump arc (mode 3) begins. For the first held ticks of the arc it keeps up
     * held, and on every tick it tracks the smallest posY, which is the peak. It then waits for
     * the landing at y 80. A tap peaks at 62, 18 px above the floor; twenty held ticks reach 44,
     * 36 px up.
     */
    private static int jumpTop(Unit p, int held) {
        Engine.setKey(Scene.UP, true);
        assertTrue(Scene.untilState(3, 4), "the jump arc starts");
        int top = p.posY;
        // The loop runs only while mode stays 3, so its length follows the arc rather than a fixed
        // count.
        for (int i = 0; Unit.mode == 3; i++) {
            Engine.setKey(Scene.UP, i < held);
            top = Math.min(top, p.posY);
            Scene.ticks(1);
        }
        Engine.setKey(Scene.UP, false);
        assertTrue(Scene.untilState(0, 10));
        assertEquals(80, p.posY, "back on the floor");
        return top;
    }

    @Test
    void walkingOffALedgeFallsToTheGroundBelow() {
        Unit p = Scene.load(52);
        Scene.press(Scene.FIRE);
        assertTrue(Scene.untilState(2, 10), "falling");
        // velocity[3] is positive while the player drops; the ground pound below reads the same
        // slot.
        assertTrue(p.velocity[3] > 0);
        assertTrue(Scene.until(() -> Unit.mode == 0, 20));
        assertEquals(112, p.posY);
        assertTrue(p.posX > 80, "off the ledge");
    }

    @Test
    void groundPoundDropsFastAndLandsWithAnEffect() {
        Unit p = Scene.load(52);
        Scene.press(Scene.UP);
        Scene.ticks(5);
        assertEquals(3, Unit.mode);
        Scene.press(Scene.DOWN);
        assertTrue(Scene.untilState(7, 10), "pounding");
        assertEquals(6400, p.velocity[3], "pound speed");
        assertTrue(Scene.until(() -> p.posY == 112, 5), "landed");
        assertTrue(Scene.until(() -> p.attachedEffect != null && p.attachedEffect.animId == 28, 2), "the landing shows the pound effect");
        assertTrue(Scene.untilState(0, 20));
        assertEquals(112, p.posY);
    }

    @Test
    void slopeRideSlidesDownToTheFlat() {
        Unit p = Scene.load(62);
        assertTrue(Scene.untilState(8, 3), "landing on the slope starts the ride");
        assertTrue(p.facingLeft, "rides downhill, to the left");
        int x = p.posX, y = p.posY;
        Scene.ticks(4);
        assertTrue(p.posX < x - 8 && p.posY > y, "moved down the slope");
        assertTrue(Scene.untilState(0, 20), "stops on the flat");
        assertEquals(112, p.posY);
        assertTrue(p.posX < 128, "past the slope foot: " + p.posX);
    }

    @Test
    void oneWayPlatformIsPassedFromBelowLandedOnAndDroppedThrough() {
        Unit p = Scene.load(53);
        Scene.press(Scene.UP);
        assertTrue(Scene.untilState(3, 4));
        // On the way up through the platform, both mode 3 and mode 18 count as the jump not being
        // over yet.
        assertTrue(Scene.until(() -> Unit.mode != 3 && Unit.mode != 18, 30));
        assertTrue(Scene.untilState(0, 10));
        assertEquals(80, p.posY, "stands on the platform it jumped through");
        Scene.press(Scene.DOWN);
        assertTrue(Scene.untilState(4, 15), "crouching on the platform");
        assertEquals(80, p.posY);
        Scene.press(Scene.DOWN);
        // A second down while crouching on the one-way platform switches straight to mode 2. On
        // solid floor the same second down starts a slide (mode 15).
        assertEquals(2, Unit.mode, "drops through");
        assertTrue(Scene.untilState(0, 10));
        assertEquals(112, p.posY, "on the floor below");
    }
}
