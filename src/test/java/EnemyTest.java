/*
 * Tests enemies and bosses run by level scripts. It covers an enemy that throws shots and falls to
 * three hits, a boss that drops shots on lanes and leaps away, a meter boss with a fire-mash duel,
 * a floor panel that owns tiles, stomping, an encounter box with its banner, an off-screen volley,
 * and a boss that sleeps. Scene loads each level and holds keys. The checks read unit counts by
 * kind through Scene.count, health as Engine.getStat(3), animation ids and phases. Health is 6 at
 * the start of these levels, and each hit in them takes 1.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Rule-driven enemies, bosses and encounters, and the script rules they run on. */
class EnemyTest {

    @Test
    void enemySeesThePlayerThrowsAtItAndFallsToThreeHitsLeavingRemains() {
        Scene.load(70);
        Unit e = Scene.unit(2);
        assertTrue(Scene.until(() -> Scene.count(46) == 1, 30), "the enemy throws a shot");
        assertEquals(160, e.posX, "it stands to throw");
        // Stat 3 dropping from 6 to 5 is the single shot landing.
        assertTrue(Scene.until(() -> Engine.getStat(3) == 5, 30), "the shot hits the player");
        // Reloading gives a fresh enemy and full health for the three hits, which is why health is
        // still 6 at the end.
        Scene.load(70);
        Unit foe = Scene.unit(2);
        Scene.ticks(5);
        // Each hit is one tick of fire followed by five idle ticks. Three of these bring on defeat
        // animation 33.
        for (int i = 0; i < 3; i++) {
            Scene.hold(Scene.FIRE, 1);
            Scene.ticks(5);
        }
        assertTrue(Scene.until(() -> foe.animId == 33, 30), "the enemy plays its defeat");
        assertTrue(Scene.until(() -> Scene.effectPixels(10) > 0, 30), "its remains are shown");
        Scene.ticks(60);
        // Sixty more ticks with no kind-46 unit, and health still 6, show the defeated enemy stops
        // throwing.
        assertEquals(0, Scene.count(46), "a defeated enemy throws no more");
        assertEquals(6, Engine.getStat(3));
    }

    @Test
    void bossDropsShotsOnTheLanesThatHurtThenMovesToTheFarSideOfTheArena() {
        Unit p = Scene.load(71);
        Unit boss = Scene.unit(2);
        assertTrue(Scene.until(() -> Scene.count(46) == 1, 10), "a shot appears");
        // The newest unit is at the end of Engine.units, so index unitCount - 1 is the shot just
        // made.
        Unit shot = Engine.units[Engine.unitCount - 1];
        assertEquals(40, shot.posX, "over the player's lane");
        int y = shot.posY;
        Scene.ticks(3);
        assertTrue(shot.posY > y, "it falls");
        assertTrue(Scene.until(() -> Scene.count(46) == 2, 10), "the second lane's shot");
        assertTrue(Scene.until(() -> Engine.getStat(3) == 5, 20), "the first shot hits the player");
        assertTrue(Scene.until(() -> Scene.count(46) == 0, 30), "the shots are gone");
        // Health stays at 5 after both shots are gone, so only the shot on the player's lane hit.
        assertEquals(5, Engine.getStat(3), "the other lane missed");
        // The boss settles 30 px inside arenaBounds[2], on the far side from a player left of x
        // 88.
        assertTrue(Scene.until(() -> boss.posX == Engine.arenaBounds[2] - 30, 30), "the boss jumps to the side away from the player");
        assertTrue(p.posX < 88);
    }

    @Test
    void theMeterBossThrowsBackAPlayerWhoWalksIntoItAndMashingFireWinsItsDuel() {
        Scene.load(98);
        Unit boss = Scene.unit(2);
        Engine.setKey(Scene.RIGHT, true);
        assertTrue(Scene.untilState(10, 30), "thrown by the boss");
        Engine.setKey(Scene.RIGHT, false);
        assertTrue(Scene.untilState(0, 20), "and lands away from it");
        // The duel can start only once the static Unit.bestCost reaches 0.
        assertTrue(Scene.until(() -> Unit.bestCost == 0, 40), "in front of the meter");
        Scene.press(Scene.FIRE);
        assertEquals(16, Unit.mode, "the mash starts");
        // Up to 20 presses, one tick apart; the loop stops as soon as the boss reaches phase 8.
        for (int i = 0; i < 20 && boss.phase != 8; i++) {
            Scene.press(Scene.FIRE);
            Scene.ticks(1);
        }
        assertEquals(8, boss.phase, "won: the boss is down");
    }

    @Test
    void aFloorPanelOwnsItsCellsSoAGroundPoundOnItReachesIt() {
        Scene.load(96);
        Unit panel = Scene.unit(2);
        Scene.ticks(2);
        // After two ticks the panel owns row 7 from column 3 through column 7, ending before
        // column 8.
        assertTrue(Engine.hasTileObject(3, 7) && Engine.hasTileObject(7, 7) && !Engine.hasTileObject(8, 7), "its cells");
        Scene.hold(Scene.UP, 3);
        // Three ticks of up and then one of down make a pound that lands on the panel.
        Scene.hold(Scene.DOWN, 1);
        assertTrue(Scene.until(() -> panel.animId == 2, 10), "a pound on its right half");
    }

    @Test
    void droppingOnAnEnemyDefeatsItAndBouncesButWalkingIntoOneHurts() {
        Unit p = Scene.load(79);
        Unit below = Scene.unit(2), ahead = Scene.unit(3);
        // animId 26 is the stomped enemy's defeat; the enemy ahead is later checked to show
        // neither 26 nor 31.
        assertTrue(Scene.until(() -> below.animId == 26, 5), "landed on: the defeat plays");
        int y = p.posY;
        Scene.ticks(3);
        assertTrue(p.posY < y, "the player bounces off");
        assertTrue(Scene.until(() -> Unit.mode == 0, 30));
        // Health still 6 after the bounce means a stomp does not hurt the player.
        assertEquals(6, Engine.getStat(3), "a stomp costs nothing");
        Engine.setKey(Scene.RIGHT, true);
        assertTrue(Scene.until(() -> Engine.getStat(3) == 5, 80), "walking into the other one hurts");
        Engine.setKey(Scene.RIGHT, false);
        int x = p.posX;
        Scene.ticks(8);
        // posX falling after the hit is the knockback to the left.
        assertTrue(p.posX < x, "and knocks the player back");
        assertTrue(ahead.animId != 26 && ahead.animId != 31, "that enemy stands");
    }

    @Test
    void aBossEncounterStartsInItsBoxAndEndsWhenThePlayerLeaves() {
        Unit p = Scene.load(80);
        Engine.setKey(Scene.RIGHT, true);
        // encounterState is 99 until an encounter starts. It becomes 1 with the boss to the
        // player's right, and 66 once the player leaves the box.
        assertTrue(Scene.until(() -> Engine.encounterState != 99, 80), "the encounter starts");
        Engine.setKey(Scene.RIGHT, false);
        assertEquals(1, Engine.encounterState, "the boss is right of the player");
        assertTrue(p.bounds[2] >= 120, "inside the boss's box");
        // 176 * 18 means every pixel of the 176-by-18 strip at y 32 has the banner colour
        // 0x202020. Afterwards, fewer than 176 such pixels is less than one row's worth.
        assertEquals(176 * 18, Scene.pixels(Scene.frame(), 0, 32, 176, 18, 0x202020), "the encounter banner");
        assertTrue(Scene.until(() -> Scene.count(44) == 1, 10), "the boss sends its partner");
        Engine.setKey(Scene.LEFT, true);
        assertTrue(Scene.until(() -> Engine.encounterState == 66, 40), "leaving the box ends it");
        Engine.setKey(Scene.LEFT, false);
        assertTrue(Scene.pixels(Scene.frame(), 0, 32, 176, 18, 0x202020) < 176, "no banner");
    }

    @Test
    void anOutOfViewBossSendsItsWholeVolleyThenWalksInAndLinksItsPartner() {
        Scene.load(90);
        Unit boss = Scene.unit(2);
        // Kind 69 is the volley shot; all three exist while the boss is still out of view.
        assertTrue(Scene.until(() -> Scene.count(69) == 3, 40), "a volley of three shots, made out of view");
        assertTrue(Scene.until(() -> Engine.getStat(3) < 6, 150), "they fly in and hit the player");
        assertTrue(Scene.until(() -> boss.phase == 10, 300), "after the volley the boss walks in and stops");
        // The boss's children[0] must be the very unit in slot 4, compared by identity.
        assertSame(Scene.unit(4), boss.children[0], "its partner is linked (command 26)");
        assertTrue(Scene.until(() -> Scene.unit(4).phase == 6, 40), "the partner drops and lands");
    }

    @Test
    void aWokenType20BossSleepsOnceThePlayerIsFarAndNoLongerHitsIt() {
        Unit p = Scene.load(40);
        Unit boss = Scene.unit(2);
        assertTrue(Scene.until(() -> boss.phase != 0, 5), "the boss wakes");
        Engine.setKey(Scene.RIGHT, true);
        assertTrue(Scene.until(() -> p.posX > 600, 120), "the player runs far right");
        Engine.setKey(Scene.RIGHT, false);
        Scene.ticks(10);
        // Health, boss x, phase and alpha are recorded once the player has stopped, and the next
        // 150 ticks must leave every one unchanged.
        int hp = Engine.getStat(3), x = boss.posX, phase = boss.phase, alpha = boss.alpha;
        Scene.ticks(150);
        assertEquals(hp, Engine.getStat(3), "no strike or shot reaches the far player");
        assertEquals(0, Scene.count(46), "no shots");
        assertTrue(boss.posX == x && boss.phase == phase && boss.alpha == alpha, "the boss sleeps");
    }
}
