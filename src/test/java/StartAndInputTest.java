/*
 * Level start, the per-tick update of units and the path from keys to player actions are checked.
 * Unit.blockActions and unblockAllActions gate which actions keys may start.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Start and frame loop; input to actions. */
class StartAndInputTest {

    @Test
    void levelLoadsItsUnitsAndTheyMoveEachTick() {
        Unit p = Scene.load(61);
        Unit mover = Scene.unit(2);
        assertEquals(2, Engine.unitCount);
        assertEquals(40, p.posX);
        assertEquals(40, p.posY);
        assertEquals(150, mover.posX);
        // Two ticks first, then three measured ticks: 3 × 2 px gives the +6.
        Scene.ticks(2);
        int x = mover.posX;
        Scene.ticks(3);
        assertEquals(x + 6, mover.posX, "the patrol moves 2 px a tick");
        assertTrue(Scene.until(() -> Unit.mode == 0 && p.posY == 112, 20), "the player falls onto the floor");
    }

    @Test
    void keysBecomeActionsAndBlockedActionsAreIgnored() {
        Unit p = Scene.load(50);
        // Mask 0x80 blocks the fire action. The all-bits mask MAX_VALUE counts as an input lock,
        // and unblockAllActions lifts it.
        Unit.blockActions(0x80);
        Scene.press(Scene.FIRE);
        Scene.ticks(3);
        assertEquals(0, Unit.mode, "a blocked fire action does nothing");
        assertEquals(64, p.posX);
        Unit.blockActions(Integer.MAX_VALUE);
        assertTrue(Unit.isInputLocked());
        Unit.unblockAllActions();
        assertFalse(Unit.isInputLocked());
        Scene.press(Scene.FIRE);
        Scene.ticks(2);
        assertEquals(5, Unit.mode, "fire with no target dashes");
        assertTrue(p.posX > 64);
    }
}
