/*
 * Each test reloads level 0 with Play.level and then probes GameCanvas and Unit directly. Tiles
 * are addressed by x and y, positions are fixed point with 65536 per tile, and tileCentre gives a
 * tile's middle. Play.step advances frames and Play.hold keeps a key code pressed for that many
 * steps, so many assertions depend on exact step counts. Tile values and overlays are checked
 * against the fixed numbers of level 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The world of level 0: the object chain, the movement rules, paths and the mechanisms.
 */
public class WorldTest {

    @Test
    public void chainTracksSpritesAndKeepsTheTerrainUnderThem() {
        Play.level(0);
        assertNull(GameCanvas.getObjectAt(6, 13));
        // Both units share tile (6, 13). getObjectAt returns the one spawned last, and the earlier
        // one hangs off it through getSlotSprite.
        Unit first = Unit.spawn((byte) 5, 6, 13, 6, 13);
        Unit second = Unit.spawn((byte) 5, 6, 13, 6, 13);
        assertSame(second, GameCanvas.getObjectAt(6, 13));
        assertSame(first, second.getSlotSprite());
        assertEquals(0, GameCanvas.getTileValue(6, 13));

        // Writing a tile under a unit also updates that unit's slot kind, so the terrain beneath
        // the chain stays readable.
        GameCanvas.writeTile(6, 13, (byte) 1, true);
        assertEquals(1, GameCanvas.getTileValue(6, 13));
        assertEquals(1, second.getSlotKind());
        GameCanvas.writeTile(6, 13, (byte) 0, true);

        // Moving a unit unlinks it from the old tile's chain, which leaves second with no slot
        // sprite.
        first.moveTo(GameCanvas.packCoords(7, 13));
        assertEquals(7, first.tileX);
        assertSame(first, GameCanvas.getObjectAt(7, 13));
        assertSame(second, GameCanvas.getObjectAt(6, 13));
        assertNull(second.getSlotSprite());

        second.remove();
        first.remove();
        assertNull(GameCanvas.getObjectAt(6, 13));
        assertNull(GameCanvas.getObjectAt(7, 13));
        assertEquals(0, GameCanvas.getTileValue(7, 13));
        // Outside the map, tile reads give 2 and object reads give null.
        assertEquals(2, GameCanvas.getTileValue(-1, 3));
        assertNull(GameCanvas.getObjectAt(40, 3));
    }

    @Test
    public void moveIsBlockedByHeightStepsWaterWallsTheEdgeAndBlockingUnits() {
        Play.level(0);
        Unit u = GameCanvas.selectedUnit;
        int x = GameCanvas.tileCentre(3);
        // Arguments: the unit, tile x and y, the fixed-point position, a height, then two flags. A
        // height of 4096 clears the one-level platform that 0 cannot, and 12288 still fails at the
        // high wall.
        assertFalse(GameCanvas.isMoveBlocked(u, 3, 15, x, GameCanvas.tileCentre(15), 0, true, false));
        // platform: one level up
        assertTrue(GameCanvas.isMoveBlocked(u, 3, 11, x, GameCanvas.tileCentre(11), 0, true, false));
        assertFalse(GameCanvas.isMoveBlocked(u, 3, 11, x, GameCanvas.tileCentre(11), 4096, true, false));
        // slope rising toward -y: low at its bottom edge, high at its top edge
        int slopeX = GameCanvas.tileCentre(4);
        // 64000 of 65536 is near the tile's bottom edge, where the slope is low, while 1000 is
        // near the top edge, where it is high.
        assertFalse(GameCanvas.isMoveBlocked(u, 4, 12, slopeX, (12 << 16) + 64000, 0, true, false));
        assertTrue(GameCanvas.isMoveBlocked(u, 4, 12, slopeX, (12 << 16) + 1000, 0, true, false));
        // water, high wall, off the map
        assertTrue(GameCanvas.isMoveBlocked(u, 11, 9, GameCanvas.tileCentre(11), GameCanvas.tileCentre(9), 0, true, false));
        assertTrue(GameCanvas.isMoveBlocked(u, 0, 5, GameCanvas.tileCentre(0), GameCanvas.tileCentre(5), 12288, true, false));
        // -32768 is half a tile left of column 0.
        assertTrue(GameCanvas.isMoveBlocked(u, -1, 5, -32768, GameCanvas.tileCentre(5), 0, true, false));
        // the block (sub-kind 6) stands on (7, 10)
        int blockX = GameCanvas.tileCentre(7), blockY = GameCanvas.tileCentre(10);
        assertTrue(GameCanvas.isMoveBlocked(u, 7, 10, blockX, blockY, 0, true, false));
        // With false as the seventh argument the same move passes, so the block only counts while
        // that flag is set.
        assertFalse(GameCanvas.isMoveBlocked(u, 7, 10, blockX, blockY, 0, false, false));
    }

    @Test
    public void projectilesAreBlockedByWhatRisesAboveThem() {
        Play.level(0);
        int y = GameCanvas.tileCentre(6);
        // With the same last argument of 1843, tile (4, 6) blocks while (4, 7) and (11, 7) do not.
        // The off-map value 2 also blocks.
        assertTrue(GameCanvas.isPathBlocked(GameCanvas.getTileValue(4, 6), 4, 6, GameCanvas.tileCentre(4), y, 1843));
        assertFalse(GameCanvas.isPathBlocked(GameCanvas.getTileValue(4, 7), 4, 7, GameCanvas.tileCentre(4), y + 65536, 1843));
        assertFalse(GameCanvas.isPathBlocked(GameCanvas.getTileValue(11, 7), 11, 7, GameCanvas.tileCentre(11), y + 65536, 1843));
        assertTrue(GameCanvas.isPathBlocked((byte) 2, -1, 7, -65536, y, 1843));
    }

    @Test
    public void findPathGoesAroundWallsAndAnswersOneTwoOrZero() {
        Play.level(0);
        Unit flyer = Unit.spawn((byte) 3, 17, 3, 17, 3);
        // out of the boss room through its one gap, around the lift platform
        assertEquals(1, Unit.findPath(flyer, 19, 8));
        // Steps are packed as x << 8 | y: path[0] is the goal ((19 << 8) | 8 = 4872) and pathIndex
        // 12 is the first step. The loop below therefore walks from index 12 down to 0, checking
        // that each step moves one tile orthogonally and is not blocked.
        assertEquals((19 << 8) | 8, flyer.path[0]);
        assertEquals(12, flyer.pathIndex);
        int x = 17, y = 3;
        for (int i = flyer.pathIndex; i >= 0; i--) {
            int nx = flyer.path[i] >> 8, ny = flyer.path[i] & 255;
            assertEquals(1, Math.abs(nx - x) + Math.abs(ny - y));
            assertFalse(GameCanvas.isMoveBlocked(flyer, nx, ny, GameCanvas.tileCentre(nx), GameCanvas.tileCentre(ny), 0, true, false));
            x = nx;
            y = ny;
        }
        // the river cannot be crossed: the nearest bank instead
        assertEquals(2, Unit.findPath(flyer, 11, 9));
        assertEquals((13 << 8) | 9, flyer.path[0]);
        // walled in behind the breakable walls
        Unit shut = Unit.spawn((byte) 4, 8, 15, 8, 15);
        // With no route at all, the result is 0 and pathIndex is left at -1.
        assertEquals(0, Unit.findPath(shut, 2, 2));
        assertEquals(-1, shut.pathIndex);
    }

    @Test
    public void plateLaysTheBridgeTileByTileAndTheReleaseLiftsIt() {
        Play.level(0);
        Unit u = Play.leader(8, 9);
        // Standing on the plate at (8, 8) sets overlay 60. The bridge tiles then turn from 75 to
        // 66 one column every two steps, from x 10 up to 12, and the far end gets overlay 63.
        Play.hold(-1, 4);
        assertEquals(60, Play.overlay(8, 8));
        assertEquals(75, GameCanvas.getTileValue(10, 9));
        Play.step(2);
        assertEquals(66, GameCanvas.getTileValue(10, 9));
        assertEquals(75, GameCanvas.getTileValue(11, 9));
        Play.step(4);
        assertEquals(66, GameCanvas.getTileValue(12, 9));
        assertEquals(63, Play.overlay(12, 9));
        // Stepping back off sets the plate to 33, and within 12 steps every bridge tile is 75
        // again and the end overlay is cleared.
        Play.hold(-2, 4);
        assertEquals(9, u.tileY);
        assertEquals(33, Play.overlay(8, 8));
        Play.step(12);
        assertEquals(75, GameCanvas.getTileValue(10, 9));
        assertEquals(75, GameCanvas.getTileValue(12, 9));
        assertEquals(0, Play.overlay(12, 9));

        // a release that reaches the map's edge ends there
        GameCanvas.writeTile(21, 9, (byte) 75, true);
        Sprite edge = Sprite.create((byte) 12, GameCanvas.packCoords(21, 9), 0);
        edge.flags = 2;
        Play.step(4);
        assertFalse(edge.inList);
    }

    @Test
    public void bombTriggerBreaksTheWallsAroundIt() {
        Play.level(0);
        Play.leader(7, 13);
        // Stepping down onto the trigger clears overlay (7, 14). After 30 steps the walls at (8,
        // 14) and (7, 15) are 0, while (8, 16) reads 2.
        Play.hold(-2, 6);
        assertEquals(0, Play.overlay(7, 14));
        assertEquals(13, GameCanvas.getTileValue(8, 14));
        Play.step(30);
        assertEquals(0, GameCanvas.getTileValue(8, 14));
        assertEquals(0, GameCanvas.getTileValue(7, 15));
        assertEquals(2, GameCanvas.getTileValue(8, 16));
    }

    @Test
    public void nestHatchesAFlyerAndIsArmedAgainWhenItDies() {
        Play.level(0);
        Play.unit(4).remove();
        assertNotNull(GameCanvas.findNest(17, 13));
        // Within 110 steps the nest at (17, 13) hatches a kind-3 unit, and the tile becomes 69
        // with no nest found there. Killing the hatchling sets the tile to 46 and makes the nest
        // findable again.
        Play.step(110);
        Unit hatched = Play.unit(3);
        assertNotNull(hatched);
        assertEquals(69, GameCanvas.getTileValue(17, 13));
        assertNull(GameCanvas.findNest(17, 13));
        hatched.kill(true);
        assertEquals(46, GameCanvas.getTileValue(17, 13));
        assertNotNull(GameCanvas.findNest(17, 13));
    }

    @Test
    public void liftCarriesTheLeaderUpTwoLevelsAndComesBack() {
        Play.level(0);
        Play.unit(4).remove();
        Unit u = Play.leader(15, 9);
        // Holding up for four steps at (15, 9) brings the kind-7 car. The size of 8192 after 40
        // steps is two of the 4096 height levels, and tile (15, 8) becomes 22.
        Play.hold(-1, 4);
        Unit car = Play.unit(7);
        assertNotNull(car);
        Play.step(40);
        assertEquals(8192, u.size);
        assertEquals(22, GameCanvas.getTileValue(15, 8));
        assertEquals(1, u.order);
        Play.hold(-1, 10);
        assertEquals(7, u.tileY);
        assertEquals(8192, u.size);
        // Once the leader has stepped off to y 7, the car leaves the list within 30 steps and tile
        // (15, 8) returns to 20.
        Play.step(30);
        assertFalse(car.inList);
        assertEquals(20, GameCanvas.getTileValue(15, 8));
    }
}
