/*
 * Pickups are tested by loading item levels and reading Engine stats: health, lives, slot bits,
 * the counter, charge and power-up time. Items are found with Scene.unit, which matches a live
 * unit's frameCount against the uid. Tests check the stat change, the item's flags, position or
 * velocity, and when it leaves the live list or comes back.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Items and pickups. */
class ItemTest {

    @Test
    void touchingItemsChangesStatsAndTakesThem() {
        Scene.load(51);
        // The fire press must come in mode 0, after the start tile's single hurt.
        assertTrue(Scene.until(() -> Unit.mode == 0 && Engine.getStat(3) == 5, 20), "hurt once on the start tile");
        Scene.press(Scene.FIRE);
        Scene.ticks(20);
        // Health 5 + 2 = 7 is capped at 6.
        assertEquals(6, Engine.getStat(3), "health +2, capped at the maximum 6");
        assertTrue(Engine.getStat(5) > 3, "a life item adds lives");
        assertEquals(2, Engine.getStat(1), "slot item 1 sets bit 2");
        assertEquals(5, Engine.getStat(0), "counter +5");
        // Null means no live unit carries uid 3 or 4; the unit count is polled separately below.
        assertNull(Scene.unit(3));
        assertNull(Scene.unit(4));
        assertTrue(Scene.until(() -> Engine.unitCount == 1, 40), "picked items vanish after their effect");
    }

    @Test
    void chargeItemMakesThePlayerFlyForItsTime() {
        Unit p = Scene.load(60);
        Scene.ticks(1);
        assertEquals(12, Unit.mode, "flying");
        // 12 ticks per 1000 ms puts a tick at about 83 ms.
        assertEquals(12, Engine.getStat(2), "1000 ms is 12 ticks of charge");
        Scene.ticks(8);
        assertTrue(p.posY < 90, "rising: " + p.posY);
        assertTrue(Scene.untilState(0, 8), "the charge runs out");
        assertEquals(0, Engine.getStat(2));
        // Once the charge is gone, the player drops back to the floor at y 112.
        assertTrue(Scene.until(() -> p.posY == 112, 10), "falls back down");
    }

    @Test
    void aWorthlessCounterItemPopsUpWhileTheCounterIsEmpty() {
        Scene.load(64);
        Unit item = Scene.unit(2);
        Scene.ticks(2);
        assertEquals(0, Engine.getStat(0));
        // Velocity is in 1/256 px: -2560 / 256 = -10 px a tick, so two ticks move the item up 20
        // px, as checked below.
        assertEquals(-2560, item.velocity[3], "pops up at 10 px a tick");
        int y = item.posY;
        Scene.ticks(2);
        assertEquals(y - 20, item.posY);
    }

    @Test
    void aTakenItemStaysGoneUntilItComesBack() {
        Scene.load(66);
        Unit item = Scene.unit(2);
        Scene.ticks(1);
        assertEquals(5, Engine.getStat(2));
        // Bit 0x80 of the flags is cleared while the item is hidden.
        assertEquals(0, item.flags & 0x80, "hidden once taken");
        Scene.ticks(5);
        assertEquals(5, Engine.getStat(2), "a hidden item is not taken again");
        // Stat 2 rises from 5 to 10 when the returning item is taken a second time.
        assertTrue(Scene.until(() -> Engine.getStat(2) == 10, 12), "it comes back and is taken again");
    }

    @Test
    void thePowerUpMakesThePlayerImmuneForItsTimeThenWearsOff() {
        Scene.load(83);
        Scene.ticks(1);
        assertEquals(5, Engine.getStat(3), "hurt once on the start tile");
        // Stat 6 reads 60 after one tick. 58 more ticks leave it near 2, so it reaches 0 within
        // the 2 ticks polled below.
        assertEquals(60, Engine.getStat(6), "the power-up holds 60 ticks");
        Scene.ticks(58);
        assertEquals(5, Engine.getStat(3), "no damage while the power lasts");
        assertTrue(Scene.until(() -> Engine.getStat(6) == 0, 2), "the power wears off");
        assertTrue(Scene.until(() -> Engine.getStat(3) == 4, 3), "then the tile hurts again");
    }
}
