/*
 * Drawing is tested with Scene.frame, which paints the whole 176 × 220 canvas, and
 * Scene.effectPixels, which paints one effect layer on black and counts lit pixels. Scene.pixels
 * counts pixels of one colour in a rectangle, so bar lengths become pixel counts. The tests cover
 * effect lifetimes, spawning and sleep by distance to the player, pool overflow, the HUD health
 * bars and culling of effects placed on the screen.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

/** Effects, visibility and detail, HUD and bars, and the effect pool and culling rules. */
class ViewTest {
    static final int RED = 0xff0000;

    @Test
    void aJumpRaisesDustThatPlaysOnceAndLandingRaisesMore() {
        Scene.load(76);
        // With one layer painted on black, 0 means no layer-11 effect is drawn.
        assertEquals(0, Scene.effectPixels(11));
        Scene.hold(Scene.UP, 1);
        assertTrue(Scene.effectPixels(11) > 0, "dust at the take-off");
        assertTrue(Scene.until(() -> Scene.effectPixels(11) == 0, 10), "it plays once and vanishes");
        assertTrue(Engine.player.posY < 80, "still in the air");
        assertTrue(Scene.until(() -> Scene.effectPixels(11) > 0, 20), "dust at the landing");
        assertEquals(80, Engine.player.posY);
        assertTrue(Scene.until(() -> Scene.effectPixels(11) == 0, 10));
    }

    @Test
    void nearUnitsRunFarOnesAreMadeOnlyInRangeAndSleepUntilThePlayerComes() {
        Scene.load(76);
        Unit near = Scene.unit(2);
        Scene.ticks(20);
        assertTrue(near.posX > 140, "the near enemy patrols");
        assertNull(Scene.unit(3), "the far one is not made yet");
        Engine.setKey(Scene.RIGHT, true);
        assertTrue(Scene.until(() -> Scene.unit(3) != null, 200), "it is made as it comes into range");
        Unit far = Scene.unit(3);
        // culled marks a unit that is not drawn; a unit made just in range is still off-screen.
        assertTrue(far.culled, "still off-screen: not drawn");
        Scene.ticks(2);
        assertEquals(520, far.posX, "asleep at its start");
        // The far unit's depth settles at 1 while it still sleeps at x 520.
        assertTrue(Scene.until(() -> far.depth == 1, 20), "ranked within its animation's range");
        assertEquals(520, far.posX, "still asleep");
        assertTrue(Scene.until(() -> far.posX != 520, 100), "it wakes when the player comes near");
        Engine.setKey(Scene.RIGHT, false);
        assertFalse(far.culled);
        assertTrue(near.culled);
        int x = near.posX;
        Scene.ticks(20);
        assertEquals(x, near.posX, "the one left behind sleeps");
        Scene.load(84);
        // The depth of level 84's unit 2 is read straight after loading.
        assertEquals(1, Scene.unit(2).depth, "an animation taller than the near range counts its height");
    }

    @Test
    void moreLiveEffectsThanThePoolHasSlotsAllShow() {
        Scene.load(76);
        Unit[] made = new Unit[40];
        for (int i = 0; i < made.length; i++) {
            // Forty effects at x = 4 × i. The last must sit at 4 × 39 = 156 and be a different
            // object from the first, so no slot was reused.
            made[i] = Unit.create(Engine.getAnimation(10, 2), 11, 4 * i, 60, 13);
        }
        Scene.ticks(1);
        assertEquals(4 * 39, made[39].posX);
        assertNotSame(made[0], made[39]);
        assertTrue(Scene.effectPixels(13) > 0);
    }

    @Test
    void hudAndEnemyHealthBarsFollowTheGame() {
        Scene.load(77);
        Image full = Scene.frame();
        // The HUD bar is 60 × 8 px at (22, 6). Full health fills all 480 red pixels, 10 px per
        // point, so 5 of 6 gives 50 × 8 = 400.
        assertEquals(60 * 8, Scene.pixels(full, 22, 6, 60, 8, RED), "full health: 6 of 6");
        // The enemy bar is 10 px high at 5 px per point: 3 points make 15 × 10 = 150 pixels, and 2
        // make 10 × 10 = 100.
        assertEquals(15 * 10, Scene.pixels(full, 0, 32, 176, 188, RED), "the enemy's bar: 3 of 10");
        assertTrue(Scene.until(() -> Engine.getStat(3) == 5, 60), "the enemy's shot hits");
        assertEquals(50 * 8, Scene.pixels(Scene.frame(), 22, 6, 60, 8, RED), "5 of 6");
        // The level is reloaded so the second half starts from full health and a fresh enemy.
        Scene.load(77);
        Scene.ticks(5);
        Scene.hold(Scene.FIRE, 1);
        assertTrue(Scene.until(() -> Scene.unit(2).animData[2] < 3, 10));
        Image hit = Scene.frame();
        assertEquals(10 * 10, Scene.pixels(hit, 0, 32, 176, 188, RED), "2 of 10 after a hit");
    }

    @Test
    void effectsLastOnceForATimeOrWhileTheirOwnerLivesAndALevelLoadClearsThem() {
        Scene.load(71);
        // Kind 46 is the shot the level fires; effects are checked one tick after it appears.
        assertTrue(Scene.until(() -> Scene.count(46) == 1, 10));
        Scene.ticks(1);
        assertTrue(Scene.effectPixels(12) > 0, "the lane marker (24 ticks)");
        assertTrue(Scene.effectPixels(13) > 0, "the shot's ground mark");
        // Counting from the shot's tick: visible at 1 + 20 = 21 ticks, gone at 26, which fits a
        // 24-tick marker.
        Scene.ticks(20);
        assertTrue(Scene.effectPixels(12) > 0);
        Scene.ticks(5);
        assertEquals(0, Scene.effectPixels(12), "the marker's time is up");
        assertTrue(Scene.until(() -> Scene.count(46) == 0, 30));
        Scene.ticks(1);
        assertEquals(0, Scene.effectPixels(13), "gone with its shot");
        assertTrue(Scene.until(() -> Scene.count(46) == 1, 400), "the next volley");
        Scene.ticks(1);
        assertTrue(Scene.effectPixels(13) > 0);
        // Loading another level must clear every effect layer, 10 to 13.
        Scene.load(76);
        for (int layer = 10; layer <= 13; layer++) {
            assertEquals(0, Scene.effectPixels(layer), "nothing left of level 71 on layer " + layer);
        }
    }

    @Test
    void screenPlacedEffectsAreCulledInScreenCoordinates() {
        Scene.load(81);
        assertTrue(Scene.until(() -> Scene.count(46) == 1, 10));
        Scene.ticks(1);
        assertTrue(Scene.effectPixels(13) > 0, "the ground mark, placed in the world");
        // Layer 12 still counts the marker even though it is placed by screen coordinates, not
        // world ones.
        assertTrue(Scene.effectPixels(12) > 0, "the lane marker, placed on the screen, is shown too");
    }
}
