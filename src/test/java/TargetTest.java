/*
 * Targeting is tested through Unit.mode 11 (combo) and 18 (grab), the static choice in
 * Unit.bestCost and Unit.mainBody, and enemy health in animData[2]. Fire picks the adjacent
 * target, steps up to it and runs the combo or grab.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Targets, combo, grab and throw. */
class TargetTest {

    @Test
    void fireNextToAnEnemyRunsAThreeHitCombo() {
        Unit p = Scene.load(57);
        Unit enemy = Scene.unit(2);
        Scene.ticks(3);
        // The enemy's health sits in animData[2]; 3 points match the three combo steps.
        assertEquals(3, enemy.animData[2]);
        Scene.press(Scene.FIRE);
        assertEquals(11, Unit.mode, "combo");
        // The player's right edge, bounds[2], meets the enemy's left edge, bounds[0].
        assertEquals(enemy.bounds[0], p.bounds[2], "stepped up to the enemy");
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 40 && Unit.mode == 11; i++) {
            if (p.animId >= 25 && p.animId <= 27) {
                seen[p.animId - 25] = true;
            }
            // Fire is pressed on every third round (i = 0, 3, 6…) and right on the others. The
            // loop ends when the combo mode ends or after 40 presses.
            Scene.press(i % 3 == 0 ? Scene.FIRE : Scene.RIGHT);
        }
        assertTrue(seen[0] && seen[1] && seen[2], "three combo steps");
        assertEquals(0, enemy.animData[2], "each step took one health");
        assertEquals(1, enemy.phase, "defeated");
        Unit second = Scene.unit(3);
        assertTrue(Scene.until(() -> Unit.mode == 0, 20));
        Engine.setKey(Scene.RIGHT, true);
        // Targeting is static on Unit: the walk stops once bestCost is 1 and mainBody is the
        // second enemy.
        assertTrue(Scene.until(() -> Unit.bestCost == 1 && Unit.mainBody == second, 60), "next to the second enemy");
        Engine.setKey(Scene.RIGHT, false);
        assertTrue(Scene.untilState(0, 20));
        Scene.press(Scene.FIRE);
        assertEquals(11, Unit.mode, "fire aims at the second enemy, the first one's body still there");
        // The defeated first enemy stays live under uid 2, yet fire passes it by.
        assertSame(enemy, Scene.unit(2));
        assertTrue(Scene.until(() -> second.animData[2] < 3, 20), "the second combo hits");
    }

    @Test
    void grabAnItemCarryItAndThrowIt() {
        Unit p = Scene.load(58);
        Unit item = Scene.unit(2);
        Scene.ticks(2);
        Scene.press(Scene.FIRE);
        assertEquals(18, Unit.mode, "the grab animation");
        assertTrue(Scene.untilState(0, 10));
        assertEquals(31, p.animId, "standing with the item");
        assertEquals(p.posX, item.posX, "the item is held");
        Scene.press(Scene.FIRE);
        int x = item.posX;
        Scene.ticks(1);
        // The thrown item moves 20 px a tick: x + 20, then x + 40.
        assertEquals(x + 20, item.posX, "thrown forward at 20 px a tick");
        Scene.ticks(1);
        assertEquals(x + 40, item.posX);
        // The throw count is read straight from Engine.stats[0].
        assertEquals(1, Engine.stats[0], "one throw counted");
    }
}
