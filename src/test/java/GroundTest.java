/*
 * Tests the player on solid ground: walking, turning, skidding and stopping, the dash, crouch and
 * slide, and wall stops on full and half blocks. It also checks the y the player keeps while
 * dashing over quarter and half slopes and back up. Each test loads a level, holds keys through
 * Scene, and checks Unit.mode with the player's position, velocity and bounds.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The player on the ground; tile collision and slopes. */
class GroundTest {

    @Test
    void walkTurnSkidAndStop() {
        Unit p = Scene.load(50);
        Engine.setKey(Scene.RIGHT, true);
        assertTrue(Scene.untilState(1, 3), "holding right walks");
        Scene.ticks(8);
        // After eight held ticks, velocity[2] has reached 2304, the top walking speed.
        assertEquals(2304, p.velocity[2], "a held direction keeps walking up to top speed");
        Engine.setKey(Scene.RIGHT, false);
        assertFalse(p.facingLeft);
        assertTrue(p.posX > 100, "walked right: " + p.posX);
        // Releasing at top speed goes to mode 6, the skid, before mode 0.
        assertTrue(Scene.untilState(6, 3), "letting go at speed skids");
        assertTrue(Scene.untilState(0, 20), "the skid ends at rest");
        int x = p.posX;
        Scene.ticks(3);
        assertEquals(x, p.posX);
        Scene.hold(Scene.LEFT, 8);
        assertTrue(p.facingLeft, "turned left");
        assertTrue(p.posX < x, "walked left");
    }

    @Test
    void dashRunsFastThenSkidsToIdle() {
        Unit p = Scene.load(53);
        Scene.press(Scene.FIRE);
        assertEquals(5, Unit.mode);
        Scene.ticks(3);
        int x = p.posX;
        Scene.ticks(1);
        // After three ticks of dash, one more tick moves x by exactly 12.
        assertEquals(x + 12, p.posX, "a dash covers 12 px a tick");
        assertTrue(Scene.untilState(6, 20), "the dash ends in a skid");
        assertTrue(Scene.untilState(0, 20), "the skid ends at rest");
        x = p.posX;
        Scene.ticks(2);
        assertEquals(x, p.posX);
        assertEquals(112, p.posY);
    }

    @Test
    void crouchLowersThePlayerAndDownAgainSlides() {
        Unit p = Scene.load(50);
        Scene.press(Scene.DOWN);
        assertTrue(Scene.untilState(4, 15), "crouching");
        // bounds[1] and bounds[3] give the height: 30 crouched, against 47 standing.
        assertEquals(30, p.bounds[3] - p.bounds[1], "crouched height");
        Scene.press(Scene.DOWN);
        assertEquals(15, Unit.mode, "sliding");
        assertEquals(30, p.bounds[3] - p.bounds[1]);
        assertTrue(Scene.untilState(0, 30), "the slide slows to a stop");
        assertTrue(p.posX > 120, "slid forward: " + p.posX);
        assertEquals(47, p.bounds[3] - p.bounds[1], "standing height again");
        assertEquals(80, p.posY);
    }

    @Test
    void wallsStopThePlayerOnEitherSide() {
        Unit p = Scene.load(50);
        Scene.hold(Scene.RIGHT, 100);
        // bounds[2] is the right edge; a hundred ticks of right end flush with the wall at 192.
        assertEquals(192, p.bounds[2], "walked up to the wall at x 192");
        p = Scene.load(59);
        Scene.ticks(8);
        // The full-block floors here put the player at y 112, so 104 is 8 px higher on the half
        // block.
        assertEquals(104, p.posY, "a half block's floor lies 8 px into its tile");
        int right = 0;
        Scene.press(Scene.FIRE);
        // Records the largest right edge each tick until bounce mode 10 begins, for at most 12
        // ticks. Taking the max with the final bounds covers the tick that entered mode 10.
        for (int i = 0; i < 12 && Unit.mode != 10; i++) {
            right = Math.max(right, p.bounds[2]);
            Scene.ticks(1);
        }
        assertEquals(10, Unit.mode, "a dash into a half-block wall bounces back");
        assertTrue(Math.max(right, p.bounds[2]) <= 160, "never inside the wall at x 160");
    }

    @Test
    void slopesCarryThePlayerDownTheirSurfaceAndBackUp() {
        Unit p = Scene.load(54);
        Scene.press(Scene.FIRE);
        int checked = 0;
        while (Unit.mode == 5 && p.posX < 192) {
            Scene.ticks(1);
            int col = p.posX >> 4, xo = p.posX & 15;
            if (col >= 4 && col < 8) {
                // Over columns 4 to 7 the quarter slope drops 1 px per 4 px of x. At x 84 (column
                // 5, offset 4), y is 96 + (16 + 4) / 4 = 101.
                assertEquals(96 + ((col - 4) * 16 + xo) / 4, p.posY, "quarter slope at x " + p.posX);
                checked++;
            } else if (col >= 8 && col < 12) {
                // In columns 8 to 11 the half slope drops 1 px per 2 px, and the formula restarts
                // at each even column. At x 156 (column 9, offset 12), y is 96 + (16 + 12) / 2 =
                // 110.
                assertEquals(96 + ((col & 1) * 16 + xo) / 2, p.posY, "half slope at x " + p.posX);
                checked++;
            }
        }
        // At least six checked ticks show the dash really ran over the slopes.
        assertTrue(checked >= 6, "crossed the slopes: " + checked);
        assertTrue(Scene.untilState(0, 20));
        // Left turns the player round, so the next dash runs back up the slopes.
        Scene.press(Scene.LEFT);
        assertTrue(Scene.untilState(0, 10));
        Scene.press(Scene.FIRE);
        assertTrue(Scene.until(() -> Unit.mode == 0 && p.posY == 96, 30), "back up the slopes");
        // Ends at rest at y 96, left of x 64, above the top of the slopes.
        assertTrue(p.posX < 64, "onto the plateau over its tile-8 edge: " + p.posX);
    }
}
