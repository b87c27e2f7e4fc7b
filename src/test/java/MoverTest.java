/*
 * Checkpoints, moving platforms and trigger zones are driven by holding or pressing keys through
 * Engine.setKey and the Scene helpers. Positions and the chaser's phase are sampled each tick. A
 * held key stays down across every tick until it is set false again.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Checkpoints, switches and zones; platforms and other movers. */
class MoverTest {

    @Test
    void afterTouchingTheCheckpointADeathRestartsThePlayerThere() {
        Unit p = Scene.load(74);
        // Right stays held through all the polls below until it is released.
        Engine.setKey(Scene.RIGHT, true);
        assertTrue(Scene.until(() -> Engine.message != null, 40), "passing the checkpoint is announced");
        assertEquals("CHECKPOINT", Engine.message);
        int touchX = p.posX;
        assertTrue(touchX > 40 && touchX < 104);
        assertTrue(Scene.until(() -> Engine.getStat(3) <= 0, 60), "the kill tiles of the pit");
        Engine.setKey(Scene.RIGHT, false);
        // The player died in the pit, well past the checkpoint range of 40 to 104.
        assertTrue(p.posX >= 160);
        assertTrue(Scene.until(() -> Engine.getStat(5) == 2, 60), "restart with a life less");
        // The restart restores the exact x recorded when the checkpoint was announced.
        assertEquals(touchX, p.posX, "at the checkpoint, not at the level start");
        assertEquals(112, p.posY);
        assertEquals(6, Engine.getStat(3));
        Scene.ticks(40);
        assertNotEquals("CHECKPOINT", Engine.message, "a taken checkpoint is not announced again");
    }

    @Test
    void thePlayerRidesThePlatformToTheFarWaypointWaitsAndRidesBack() {
        Unit p = Scene.load(75);
        Unit platform = Scene.unit(2);
        int maxX = 0;
        // The test calls Engine.tick directly, so the carry can be asserted on every single tick.
        for (int i = 0; i < 60; i++) {
            Engine.tick();
            assertEquals(platform.posX, p.posX, "carried along, tick " + i);
            assertEquals(88, p.posY, "on its top");
            maxX = Math.max(maxX, p.posX);
            // On reaching x 120 the loop counts the ticks spent there, at most 20. At 12 ticks per
            // 1000 ms, 500 ms needs at least 6.
            if (p.posX == 120) {
                int wait = 0;
                while (p.posX == 120 && wait < 20) {
                    Engine.tick();
                    wait++;
                }
                assertTrue(wait >= 6, "waits 500 ms at waypoint 2: " + wait);
            }
        }
        assertEquals(120, maxX, "reached waypoint 2");
        // After 60 ticks the platform has turned back past x 90.
        assertTrue(p.posX < 90, "and came back toward waypoint 1");
    }

    @Test
    void downTwiceOnARidingPlatformDropsThroughIt() {
        Unit p = Scene.load(75);
        Scene.ticks(2);
        Scene.press(Scene.DOWN);
        assertTrue(Scene.untilState(4, 15), "crouching on the platform");
        assertEquals(88, p.posY);
        // The second DOWN, given while crouching in mode 4, switches to mode 2 on that same tick.
        Scene.press(Scene.DOWN);
        assertEquals(2, Unit.mode, "drops through");
        // The player falls from the platform top at y 88 to the floor at 112.
        assertTrue(Scene.until(() -> p.posY == 112, 10), "onto the floor below");
    }

    @Test
    void triggersStartTheChaserShootItOffAndStopIt() {
        Scene.load(85);
        Unit chaser = Scene.unit(2);
        Engine.setKey(Scene.RIGHT, true);
        // Walking right meets the triggers in order; each one shows as a new chaser phase: 7, then
        // 31, then 7 again, then 2.
        assertTrue(Scene.until(() -> chaser.phase == 7, 10), "the first trigger starts the chase");
        assertTrue(Scene.until(() -> chaser.phase == 31, 20), "the second shoots it off");
        assertTrue(Scene.until(() -> chaser.phase == 7, 10), "then it chases again");
        assertTrue(chaser.velocity[2] > 0 && chaser.posX > 180, "it flew ahead: " + chaser.posX);
        assertTrue(Scene.until(() -> chaser.phase == 2, 20), "the third stops it");
        Engine.setKey(Scene.RIGHT, false);
        // The position is recorded after the key is released, and 10 more ticks must not change
        // it.
        int x = chaser.posX, y = chaser.posY;
        Scene.ticks(10);
        assertEquals(x, chaser.posX, "it stays");
        assertEquals(y, chaser.posY);
    }
}
