import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 4: the player in the air; one-way tiles. */
class AirTest {

    @Test
    void jumpRisesOnTheCurveAndLands() {
        Unit p = Play.load(50);
        Play.press(Play.UP);
        assertTrue(Play.untilState(3, 4), "the jump arc starts");
        int top = p.posY;
        while (Unit.mode == 3) {
            top = Math.min(top, p.posY);
            Play.ticks(1);
        }
        assertTrue(top <= 65, "rose at least 15 px: " + top);
        assertTrue(Play.untilState(0, 10));
        assertEquals(80, p.posY, "back on the floor");
    }

    @Test
    void walkingOffALedgeFallsToTheGroundBelow() {
        Unit p = Play.load(52);
        Play.press(Play.FIRE);
        assertTrue(Play.untilState(2, 10), "falling");
        assertTrue(p.velocity[3] > 0);
        assertTrue(Play.until(() -> Unit.mode == 0, 20));
        assertEquals(112, p.posY);
        assertTrue(p.posX > 80, "off the ledge");
    }

    @Test
    void groundPoundDropsFastAndLandsWithAnEffect() {
        Unit p = Play.load(52);
        Play.press(Play.UP);
        Play.ticks(5);
        assertEquals(3, Unit.mode);
        Play.press(Play.DOWN);
        assertTrue(Play.untilState(7, 10), "pounding");
        assertEquals(6400, p.velocity[3], "pound speed");
        assertTrue(Play.until(() -> p.posY == 112, 5), "landed");
        assertTrue(Play.until(() -> p.anchor != null && p.anchor.animId == 28, 2), "the landing shows the pound effect");
        assertTrue(Play.untilState(0, 20));
        assertEquals(112, p.posY);
    }

    @Test
    void slopeRideSlidesDownToTheFlat() {
        Unit p = Play.load(62);
        assertTrue(Play.untilState(8, 3), "landing on the slope starts the ride");
        assertTrue(p.facingLeft, "rides downhill, to the left");
        int x = p.posX, y = p.posY;
        Play.ticks(4);
        assertTrue(p.posX < x - 8 && p.posY > y, "moved down the slope");
        assertTrue(Play.untilState(0, 20), "stops on the flat");
        assertEquals(112, p.posY);
        assertTrue(p.posX < 128, "past the slope foot: " + p.posX);
    }

    @Test
    void oneWayPlatformIsPassedFromBelowLandedOnAndDroppedThrough() {
        Unit p = Play.load(53);
        Play.press(Play.UP);
        assertTrue(Play.untilState(3, 4));
        assertTrue(Play.until(() -> Unit.mode != 3 && Unit.mode != 18, 30));
        assertTrue(Play.untilState(0, 10));
        assertEquals(80, p.posY, "stands on the platform it jumped through");
        Play.press(Play.DOWN);
        assertTrue(Play.untilState(4, 15), "crouching on the platform");
        assertEquals(80, p.posY);
        Play.press(Play.DOWN);
        assertEquals(2, Unit.mode, "drops through");
        assertTrue(Play.untilState(0, 10));
        assertEquals(112, p.posY, "on the floor below");
    }
}
