/*
 * Swimming is checked through Unit.mode 13, Unit.inWater, the player's attached effect and
 * position. Levels place water, currents, hazards and walls of an alternate collision layer around
 * the player.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Swimming; the alternate collision layer. */
class SwimTest {

    @Test
    void enterSwimRideTheCurrentDashAndLeaveThroughTheSurface() {
        Unit p = Scene.load(55);
        assertTrue(Scene.untilState(13, 6), "falling into the water starts swimming");
        assertTrue(Unit.inWater);
        // The splash is the player's attachedEffect, with animation 13.
        assertEquals(13, p.attachedEffect.animId, "a splash shows");
        int x = p.posX;
        Scene.ticks(6);
        // At least 40 px in 6 ticks means the current pushes more than 6 px a tick.
        assertTrue(p.posX >= x + 40, "the current carries the player right: " + x + " -> " + p.posX);
        Scene.ticks(4);
        Scene.press(Scene.FIRE);
        assertEquals(14, Unit.mode, "swim dash");
        x = p.posX;
        Scene.ticks(1);
        assertEquals(x + 6, p.posX, "swim dash speed");
        assertTrue(Scene.untilState(13, 14), "back to swimming");
        // Each round presses UP for one tick and idles one more, up to 8 rounds, stopping as soon
        // as the mode leaves swimming.
        for (int i = 0; i < 8 && Unit.mode == 13; i++) {
            Scene.press(Scene.UP);
            Scene.ticks(1);
        }
        assertEquals(3, Unit.mode, "leaves the water with a jump");
        assertFalse(Unit.inWater);
        assertTrue(Scene.until(() -> p.posY < 48, 4), "above the surface");
    }

    @Test
    void aSwimmerHitFromBelowIsPushedUpByTheOverlapAndMore() {
        Unit p = Scene.load(44);
        Scene.ticks(3);
        assertEquals(9, Unit.mode, "the hazard under the sinking swimmer hits");
        assertTrue(Scene.untilState(13, 15));
        // The player ends at y 48, the surface, with x unchanged at 160.
        assertEquals(48, p.posY, "20 px and the 8 px overlap up, to the surface");
        assertEquals(160, p.posX);
    }

    @Test
    void aSwimmerCollidesWithTheAlternateLayer() {
        Unit p = Scene.load(65);
        assertTrue(Scene.untilState(13, 6));
        Scene.ticks(10);
        // The right edge is bounds[2], stopped at the layer-3 wall at x 176.
        assertEquals(176, p.bounds[2], "the current pushes the swimmer against the wall of layer 3");
    }
}
