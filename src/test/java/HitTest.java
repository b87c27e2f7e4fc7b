/*
 * Hits, health, death and restart are exercised by running levels through the Scene helpers, which
 * tick the Engine and read its static state: stats, Unit.mode and unit positions. Each test begins
 * with Scene.load, which clears switch states and loads a fresh level, because Engine and Unit
 * keep their state in static fields shared by every test.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Hits, health, death and restart. */
class HitTest {

    @Test
    void enemyTouchKnocksBackAndHurtsAndAtZeroThePlayerRestartsWithALifeLess() {
        Unit p = Scene.load(56);
        Scene.press(Scene.FIRE);
        // The until helper ticks at most 10 times and returns whether the condition holds. Stat 3
        // starts at 6 here, so 4 damage leaves the 2 asserted next.
        assertTrue(Scene.until(() -> Engine.getStat(3) < 6, 10), "the dash runs into the hazard");
        assertEquals(2, Engine.getStat(3), "4 damage");
        assertEquals(9, Unit.mode, "knocked back");
        // The x at the moment of the hit is kept so the push can be measured once mode returns to
        // 0: it must end at least 10 px left of it.
        int hitX = p.posX;
        assertTrue(Scene.untilState(0, 20));
        assertTrue(p.posX <= hitX - 10, "pushed away from the hazard: " + hitX + " -> " + p.posX);
        Scene.ticks(20);
        Scene.press(Scene.FIRE);
        assertTrue(Scene.until(() -> Engine.getStat(3) <= 0, 10), "hit again");
        // Both conditions are polled together, for up to 20 ticks after health reaches 0 or below.
        assertTrue(Scene.until(() -> Unit.mode == 18 && p.animId == 7, 20), "the death animation plays");
        // Stat 5 still holds 3 lives during the death animation; it only drops to 2 at the
        // restart.
        assertEquals(3, Engine.getStat(5));
        Scene.press(Scene.FIRE);
        // Fire from a free state gives mode 5, as the press below shows, so not reaching mode 5
        // proves the key was ignored.
        assertNotEquals(5, Unit.mode, "keys are ignored while dying");
        assertTrue(Scene.until(() -> Engine.getStat(5) == 2, 80), "a life is lost");
        assertEquals(0, Unit.mode);
        assertEquals(6, Engine.getStat(3), "health is full again");
        assertEquals(64, p.posX, "back at the start");
        assertEquals(80, p.posY);
        Scene.press(Scene.FIRE);
        assertEquals(5, Unit.mode, "keys work again");
    }

    @Test
    void hurtTileHurtsOnceEachInvulnerableSpell() {
        Scene.load(51);
        // One tick on the start tile takes health from 6 to 5.
        Scene.ticks(1);
        assertEquals(5, Engine.getStat(3));
        // After 1 + 28 = 29 ticks there is still no second hit, and by 33 ticks there is, so the
        // invulnerable spell ends between those ticks.
        Scene.ticks(28);
        assertEquals(5, Engine.getStat(3), "no damage while invulnerable");
        Scene.ticks(4);
        assertEquals(4, Engine.getStat(3));
    }

    @Test
    void killTileKillsAtOnceAndTheLastLifeEndsInGameOver() {
        Scene.load(63);
        Scene.ticks(2);
        assertEquals(0, Engine.getStat(3));
        assertEquals(18, Unit.mode);
        // Every restart puts the player back on the kill tile, so lives fall from 3 to 0 within
        // 200 ticks.
        assertTrue(Scene.until(() -> Engine.getStat(5) == 0, 200), "each death costs a life");
        assertTrue(Scene.until(() -> "GAME OVER".equals(Engine.message), 100), "game over");
        assertTrue(Scene.until(() -> Engine.getStat(5) == 3, 60), "the level starts over with 3 lives");
        assertTrue(Scene.until(() -> Engine.player.posY == 80, 3), "the new player falls onto the floor");
        assertEquals(18, Unit.mode, "and dies there again");
    }
}
