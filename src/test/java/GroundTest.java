import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 3: the player on the ground; tile collision and slopes. */
class GroundTest {

    @Test
    void walkTurnAndStop() {
        Unit p = Play.load(50);
        Engine.setKey(Play.RIGHT, true);
        assertTrue(Play.untilState(1, 3), "holding right walks");
        Play.ticks(10);
        Engine.setKey(Play.RIGHT, false);
        assertFalse(p.facingLeft);
        assertTrue(p.posX > 70, "walked right: " + p.posX);
        Play.ticks(4);
        int x = p.posX;
        Play.ticks(3);
        assertEquals(0, Unit.mode, "stopped");
        assertEquals(x, p.posX);
        Play.hold(Play.LEFT, 8);
        assertTrue(p.facingLeft, "turned left");
        assertTrue(p.posX < x, "walked left");
    }

    @Test
    void dashRunsFastThenSkidsToIdle() {
        Unit p = Play.load(53);
        Play.press(Play.FIRE);
        assertEquals(5, Unit.mode);
        Play.ticks(3);
        int x = p.posX;
        Play.ticks(1);
        assertEquals(x + 12, p.posX, "a dash covers 12 px a tick");
        assertTrue(Play.untilState(6, 20), "the dash ends in a skid");
        assertTrue(Play.untilState(0, 20), "the skid ends at rest");
        x = p.posX;
        Play.ticks(2);
        assertEquals(x, p.posX);
        assertEquals(112, p.posY);
    }

    @Test
    void crouchLowersThePlayerAndDownAgainSlides() {
        Unit p = Play.load(50);
        Play.press(Play.DOWN);
        assertTrue(Play.untilState(4, 15), "crouching");
        assertEquals(30, p.bounds[3] - p.bounds[1], "crouched height");
        Play.press(Play.DOWN);
        assertEquals(15, Unit.mode, "sliding");
        assertEquals(30, p.bounds[3] - p.bounds[1]);
        assertTrue(Play.untilState(0, 30), "the slide slows to a stop");
        assertTrue(p.posX > 120, "slid forward: " + p.posX);
        assertEquals(47, p.bounds[3] - p.bounds[1], "standing height again");
        assertEquals(80, p.posY);
    }

    @Test
    void wallsStopThePlayerOnEitherSide() {
        Unit p = Play.load(50);
        Play.hold(Play.RIGHT, 100);
        assertEquals(192, p.bounds[2], "walked up to the wall at x 192");
        p = Play.load(59);
        Play.ticks(8);
        assertEquals(104, p.posY, "a half block's floor lies 8 px into its tile");
        int right = 0;
        Play.press(Play.FIRE);
        for (int i = 0; i < 12 && Unit.mode != 10; i++) {
            right = Math.max(right, p.bounds[2]);
            Play.ticks(1);
        }
        assertEquals(10, Unit.mode, "a dash into a half-block wall bounces back");
        assertTrue(Math.max(right, p.bounds[2]) <= 160, "never inside the wall at x 160");
    }

    @Test
    void slopesCarryThePlayerDownTheirSurfaceAndBackUp() {
        Unit p = Play.load(54);
        Play.press(Play.FIRE);
        int checked = 0;
        while (Unit.mode == 5 && p.posX < 192) {
            Play.ticks(1);
            int col = p.posX >> 4, xo = p.posX & 15;
            if (col >= 4 && col < 8) {
                assertEquals(96 + ((col - 4) * 16 + xo) / 4, p.posY, "quarter slope at x " + p.posX);
                checked++;
            } else if (col >= 8 && col < 12) {
                assertEquals(96 + ((col & 1) * 16 + xo) / 2, p.posY, "half slope at x " + p.posX);
                checked++;
            }
        }
        assertTrue(checked >= 6, "crossed the slopes: " + checked);
        assertTrue(Play.untilState(0, 20));
        Play.press(Play.LEFT);
        assertTrue(Play.untilState(0, 10));
        Play.press(Play.FIRE);
        assertTrue(Play.until(() -> Unit.mode == 0 && p.posY == 96, 30), "back up the slopes");
        assertTrue(p.posX < 64, "onto the plateau over its tile-8 edge: " + p.posX);
    }
}
