/*
 * Tests breakable block grids. Cells are broken by the player's head, by a thrown item and by a
 * hopper's landing. It also checks the drops that level regions put into broken cells, the view
 * lock when an encounter starts, and that loading a level clears what the last level broke or
 * registered. Each cell is read both from the engine's tile state and from the sky-coloured pixels
 * of a painted frame.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

/** Breakable block grids and level registries, and the grid and registry rules they rest on. */
class GridTest {
    /**
     * A cell square that shows mostly this colour is not drawn.
     */
    static final int SKY = 0x5080c0;

    /** Grid cell i of levels 72/73 (x 64 + 16 i, y 32, tile row 2) as the player meets it. */
    static boolean solid(int i) {
        // Cell i is column 4 + i of tile row 2, so cell 1 is column 5, x 80 to 95. The cell counts
        // as solid only while a tile object is there and layer 1 does not hold 31, the tile a
        // broken cell leaves.
        return Engine.tileAt(4 + i, 2, 1) != 31 && Engine.hasTileObject(4 + i, 2);
    }

    /** Sky pixels of cell i on the painted frame (256 = nothing drawn there). */
    static int sky(Image frame, int i) {
        // Counts sky-coloured pixels in the 16-by-16 square of cell i. All 256 means fully sky;
        // under 128 means mostly drawn.
        return Scene.pixels(frame, 64 + 16 * i, 64, 16, 16, SKY);
    }

    @Test
    void jumpingUnderTheGridBreaksTheCellsAboveIntoDebrisAndOpenAir() {
        Scene.load(72);
        Image before = Scene.frame();
        for (int i = 0; i < 4; i++) {
            assertTrue(solid(i));
            assertTrue(sky(before, i) < 128, "cell " + i + " is drawn");
        }
        Scene.hold(Scene.UP, 1);
        // One tick of up makes a jump, and the head has up to 8 ticks to break cell 1.
        assertTrue(Scene.until(() -> !solid(1), 8), "the head breaks the cell above");
        assertTrue(Scene.effectPixels(12) > 0, "debris flies");
        // Sixteen ticks let the debris effect finish and the player land.
        Scene.ticks(16);
        assertEquals(0, Scene.effectPixels(12), "and is gone");
        // Cells 0 and 2 break along with cell 1, while cell 3 further right stays.
        assertFalse(solid(0) || solid(1) || solid(2), "the cells the head touched are open air");
        assertTrue(solid(3), "the far cell still stands");
        Image after = Scene.frame();
        for (int i = 0; i < 3; i++) {
            assertEquals(256, sky(after, i), "cell " + i + " is no longer drawn");
        }
        assertTrue(sky(after, 3) < 128);
        assertEquals(112, Engine.player.posY, "landed again");
    }

    @Test
    void theLevelsRegionChainPutsItsDropsInTheirGridCells() {
        Scene.load(73);
        assertEquals(0, Scene.count(2) + Scene.count(8));
        Scene.hold(Scene.UP, 1);
        assertTrue(Scene.until(() -> !solid(1), 8));
        // The two newest units are the drops: cell 1's comes before cell 2's.
        Unit a = Engine.units[Engine.unitCount - 2], b = Engine.units[Engine.unitCount - 1];
        assertEquals(2, a.kind, "region 11: a type-2 drop");
        // Cell 1 spans x 80 to 95, so 88 is its centre; cell 2 spans 96 to 111, so its centre is
        // 104.
        assertEquals(88, a.posX, "in cell 1");
        assertEquals(8, b.kind, "region 12: a type-8 drop");
        assertEquals(104, b.posX, "in cell 2");
        assertEquals(2, Scene.count(2) + Scene.count(8), "cell 0, in no region, drops nothing");
        assertTrue(Scene.until(() -> Scene.count(2) + Scene.count(8) == 0, 30), "the player's head collects them");
    }

    @Test
    void anEncounterLocksTheViewOnTheSnapshotThePlayerEnters() {
        Scene.load(97);
        Engine.setKey(Scene.RIGHT, true);
        assertTrue(Scene.until(() -> Engine.encounterState == 1, 40));
        Engine.setKey(Scene.RIGHT, false);
        assertEquals(200, Engine.arenaBounds[0]);
        // The player walks from snapshot 1 into snapshot 2, and the lock takes the bounds of the
        // snapshot entered, 200 to 376.
        assertEquals(376, Engine.arenaBounds[2], "snapshot 2, not 1 that the player leaves");
        assertEquals(288, Engine.cameraX, "the view is locked on it");
    }

    @Test
    void aLoadedLevelForgetsTheRegionsAndBrokenCellsOfTheLastOne() {
        Scene.load(73);
        Scene.load(72);
        Scene.hold(Scene.UP, 1);
        assertTrue(Scene.until(() -> !solid(1), 8));
        Scene.ticks(12);
        // Breaking the cell in level 72 after level 73 spawns no drops, so the regions of 73 did
        // not carry over.
        assertEquals(0, Scene.count(2) + Scene.count(8), "level 72 has no region 11");
        // Reloading the same level restores every cell the previous run broke.
        Scene.load(72);
        for (int i = 0; i < 4; i++) {
            assertTrue(solid(i), "cell " + i + " is whole again");
        }
        assertTrue(sky(Scene.frame(), 1) < 128);
    }

    @Test
    void aThrownItemBreaksTheCellsItHitsButWalkingOverAGridDoesNot() {
        Unit p = Scene.load(78);
        Scene.ticks(2);
        // The first fire picks up the item; the second, after the walk, throws it.
        Scene.hold(Scene.FIRE, 1);
        Scene.ticks(10);
        Engine.setKey(Scene.RIGHT, true);
        assertTrue(Scene.until(() -> p.posX >= 90, 80), "carrying the item across the floor grid");
        Engine.setKey(Scene.RIGHT, false);
        Scene.ticks(5);
        assertEquals(112, p.posY, "it held");
        // Walking over the floor grid on row 7 leaves it whole. The wall at column 8, rows 5 and
        // 6, still stands before the throw.
        assertTrue(Engine.hasTileObject(3, 7) && Engine.hasTileObject(4, 7), "and is whole");
        assertTrue(Engine.hasTileObject(8, 5) && Engine.hasTileObject(8, 6));
        Scene.hold(Scene.FIRE, 1);
        assertTrue(Scene.until(() -> !Engine.hasTileObject(8, 5) && !Engine.hasTileObject(8, 6), 10), "the throw breaks the wall");
        // A broken cell's layer-1 tile becomes 31.
        assertEquals(31, Engine.tileAt(8, 6, 1));
        assertTrue(Scene.effectPixels(12) > 0, "debris");
    }

    @Test
    void aHopperKnockedIntoItsGridBreaksACellAndTheBreakSpreadsToAllTheCells() {
        Scene.load(82);
        Unit hopper = Scene.unit(4);
        Scene.ticks(2);
        Scene.hold(Scene.FIRE, 1);
        Scene.ticks(12);
        Scene.hold(Scene.FIRE, 1);
        // animId 1 marks the hopper after the thrown item knocks it up.
        assertTrue(Scene.until(() -> hopper.animId == 1, 10), "the thrown item knocks the hopper up");
        for (int c = 5; c <= 10; c++) {
            assertTrue(Engine.hasTileObject(c, 7) && Engine.hasTileObject(c, 10), "whole before it lands");
        }
        assertTrue(Scene.until(() -> !Engine.hasTileObject(7, 7), 30), "its landing breaks the cell under it");
        // Right after the cell under the hopper breaks, some other cell still stands, so the break
        // spreads over later ticks rather than all at once.
        assertTrue(Engine.hasTileObject(5, 7) || Engine.hasTileObject(9, 10), "the others go after it");
        Scene.ticks(3);
        for (int c = 5; c <= 10; c++) {
            assertFalse(Engine.hasTileObject(c, 7) || Engine.hasTileObject(c, 10), "column " + c + " broke");
            assertEquals(31, Engine.tileAt(c, 10, 1));
        }
        assertTrue(Scene.effectPixels(10) > 0, "debris");
    }
}
