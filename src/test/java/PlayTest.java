/*
 * Runs the real game classes frame by frame through the Play helper and checks GameCanvas's static
 * fields after each scripted move. Every test starts with Play.level(0), which must come before
 * any step, hold or leader call, because all game state is static and would otherwise carry over
 * from the previous test. Play.step advances the test clock by one frame delay per call, and
 * Play.hold presses a key, steps, then releases it. Assertions then read tiles, units, pages,
 * counters and the saved record.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Play through the real classes: GameCanvas stepped with the key codes the emulator sends.
 */
public class PlayTest {
    /**
     * Negative codes as passed to GameCanvas.handleKeyPress and handleKeyRelease by Play.hold.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, GAME_A = -8;

    /**
     * Counts only projectiles still in the actor list and not yet exploded, so the result can be
     * checked against Projectile.activeCount.
     */
    private static int shots() {
        int n = 0;
        for (Sprite s = GameCanvas.actors; s != null; s = s.findNext()) {
            if (s instanceof Projectile && !((Projectile) s).exploded) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void worldRunsOnlyWhilePlayingAndPauseWaitsForFire() {
        Play.level(0);
        long ticks = GameCanvas.frameTicks;
        // Five steps give five ticks and an animTime of 400, so each playing step adds 80.
        Play.step(5);
        assertEquals(ticks + 5, GameCanvas.frameTicks);
        assertEquals(400, GameCanvas.animTime);
        GameCanvas.pauseGame();
        assertEquals(2, GameCanvas.gameState);
        assertEquals(GameCanvas.PAGE_PAUSED, GameCanvas.pageKind);
        // While gameState is 2 the tick count stays put, and the soft key reads "OK" until FIRE
        // resumes play.
        Play.step(5);
        assertEquals(ticks + 5, GameCanvas.frameTicks);
        assertEquals("OK", GameCanvas.softLabel);
        Play.hold(FIRE, 1);
        assertEquals(1, GameCanvas.gameState);
        Play.step(2);
        // Seven playing steps in all: 7 × 80 = 560.
        assertEquals(ticks + 7, GameCanvas.frameTicks);
        assertEquals(560, GameCanvas.animTime);

        // hidden while a page shows: the game clock loses none of that time either
        GameCanvas.openPage(GameCanvas.PAGE_MESSAGE, "59", 2);
        Play.step(3);
        GameCanvas.pauseGame();
        Play.step(5);
        Play.hold(DOWN, 1);
        Play.hold(FIRE, 1);
        Play.step(1);
        // After a page, a pause and two key presses, animTime is only 80 above 560, one step's
        // worth.
        assertEquals(640, GameCanvas.animTime);
    }

    @Test
    public void arrowsWalkTheLeaderWhoJoinsAFriendThatBThenSelects() {
        Play.level(0);
        Unit leader = GameCanvas.selectedUnit;
        // The leader begins with order 18; walking right ends it at order 1 on tile 4.
        assertEquals(18, leader.order);
        Unit friend = Play.unit(1);
        Play.hold(RIGHT, 24);
        assertEquals(1, leader.order);
        assertEquals(4, leader.tileX);
        assertSame(friend, GameCanvas.actorSlots[1]);
        assertEquals(GameCanvas.PAGE_MESSAGE, GameCanvas.pageKind);
        assertEquals(GameCanvas.text("59"), LyricLine.text);
        // Two FIRE presses are needed before gameState is back to 1.
        Play.hold(FIRE, 1);
        Play.hold(FIRE, 1);
        assertEquals(1, GameCanvas.gameState);
        // Each GAME_A press moves selection to the other party member, so two presses return to
        // the leader.
        Play.hold(GAME_A, 1);
        assertSame(friend, GameCanvas.selectedUnit);
        Play.hold(GAME_A, 1);
        assertSame(leader, GameCanvas.selectedUnit);
    }

    @Test
    public void shotsBreakWallsAndFlyersAndFiveAreTheMostInFlight() {
        Play.level(0);
        Play.leader(4, 7);
        Play.hold(FIRE, 1);
        Play.step(6);
        // A shot fired from (4,7) clears the tile above within six steps.
        assertEquals(0, GameCanvas.getTileValue(4, 6));

        Unit flyer = Play.unit(4);
        // Order 0 keeps the flyer in place on the leader's line of fire at row 9.
        flyer.setOrder((byte) 0);
        flyer.moveTo(GameCanvas.packCoords(17, 9));
        Play.leader(14, 9).setDirection(2);
        Play.step(10);
        Play.hold(FIRE, 1);
        Play.step(10);
        assertFalse(flyer.inList);

        Play.step(10);
        // Six presses but only five live shots, so a sixth is refused while five are in flight.
        for (int i = 0; i < 6; i++) {
            Play.hold(FIRE, 1);
        }
        assertEquals(5, shots());
        assertEquals(5, Projectile.activeCount);
    }

    @Test
    public void pushedBlockMovesOneTileAlongXAndAlongY() {
        Play.level(0);
        Unit block = Play.unit(6);
        Unit leader = Play.leader(6, 10);
        Play.hold(RIGHT, 8);
        // Block order 6 marks the push in progress; at order 0 it has settled two tiles on, with
        // the leader one tile behind.
        assertEquals(6, block.order);
        // the arrow stays held: the pusher waits behind the moving block, then follows it
        Play.hold(RIGHT, 20);
        assertEquals(0, block.order);
        assertEquals(GameCanvas.packCoords(8, 10), block.position);
        assertTrue(leader.inList);
        assertFalse(GameCanvas.gameOver);
        assertEquals(7, leader.tileX);

        Play.leader(8, 9);
        Play.hold(DOWN, 6);
        // Pushing along y gives the block order 21 instead of 6.
        assertEquals(21, block.order);
        Play.step(20);
        assertEquals(GameCanvas.packCoords(8, 11), block.position);
    }

    @Test
    public void energyRaisesTheCounterAndAnItemOnItsSpotShowsItsText() {
        Play.level(0);
        Play.leader(2, 14);
        Play.hold(UP, 6);
        // Walking onto (2,13) takes the energy pickup: energy reaches 6 and the overlay tile there
        // becomes 0.
        assertEquals(6, GameCanvas.energy);
        assertEquals(0, Play.overlay(2, 13));

        // the item stands on the raised block, where the lift leaves the leader
        Play.leader(16, 5).size = 8192;
        Play.hold(RIGHT, 8);
        assertNull(Play.unit(5));
        assertEquals(0, Play.overlay(17, 5));
        assertEquals(GameCanvas.PAGE_MESSAGE, GameCanvas.pageKind);
        assertEquals(GameCanvas.text("61"), LyricLine.text);
    }

    @Test
    public void captureDrainsEnergyUntilTheCaptorIsGone() {
        Play.level(0);
        Play.unit(4).remove();
        Unit friend = Play.unit(1);
        // Putting the friend in slot 1 gives the party a second member, which keeps the capture
        // from ending the game.
        GameCanvas.actorSlots[1] = friend;
        Unit flyer = Unit.spawn((byte) 3, 16, 12, 16, 12);
        flyer.setOrder((byte) 0);
        Unit leader = Play.leader(14, 12);
        Play.hold(RIGHT, 10);
        assertEquals(17, leader.order);
        Play.step(41);
        // Forty-one steps held by the captor drain energy below 5; removing the captor frees the
        // leader back to order 1 after one step.
        assertTrue(GameCanvas.energy < 5);
        assertFalse(GameCanvas.gameOver);
        Play.hold(GAME_A, 1);
        assertSame(friend, GameCanvas.selectedUnit);
        flyer.remove();
        Play.step(1);
        assertEquals(1, leader.order);
    }

    @Test
    public void gameOverComesFromHeldPartyEmptyEnergyOrADeathAndFireRestarts() {
        Play.level(0);
        Play.unit(4).remove();
        Unit flyer = Unit.spawn((byte) 3, 16, 12, 16, 12);
        flyer.setOrder((byte) 0);
        Play.leader(14, 12);
        Play.hold(RIGHT, 10);
        // Without a friend in slot 1, the same capture ends the game on the next step.
        Play.step(1);
        assertTrue(GameCanvas.gameOver);

        Play.level(0);
        Play.unit(4).remove();
        flyer = Unit.spawn((byte) 3, 16, 12, 16, 12);
        flyer.setOrder((byte) 0);
        flyer.setDirection(8);
        Play.leader(13, 12);
        GameCanvas.energy = 1;
        // Energy is set to 1, so one hit from the flyer's shot brings it to 0 and ends the game.
        Projectile.launch(flyer, flyer.getShotOrigin(), 180, 28672, false, false);
        Play.step(10);
        assertEquals(0, GameCanvas.energy);
        assertTrue(GameCanvas.gameOver);
        long ticks = GameCanvas.frameTicks;
        Play.step(25);
        // After 25 more steps the game-over page shows and play stops; two FIRE presses restore
        // energy 5 and show the level page.
        assertEquals(GameCanvas.PAGE_GAMEOVER, GameCanvas.pageKind);
        assertEquals(2, GameCanvas.gameState);
        Play.hold(FIRE, 1);
        Play.hold(FIRE, 1);
        assertFalse(GameCanvas.gameOver);
        assertEquals(5, GameCanvas.energy);
        assertEquals(GameCanvas.PAGE_LEVEL, GameCanvas.pageKind);

        Play.level(0);
        GameCanvas.selectedUnit.kill(true);
        Play.step(25);
        assertTrue(GameCanvas.gameOver);
        // Killing the selected unit also ends the game, and hudY then reads 75.
        assertEquals(75, GameCanvas.hudY);
    }

    @Test
    public void doorEndsTheLevelAndTheLastLevelEndsTheGame() throws Exception {
        Play.level(0);
        Play.leader(20, 3);
        Play.hold(UP, 6);
        Play.step(30);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(16, GameCanvas.mapWidth);
        assertEquals(GameCanvas.PAGE_LEVEL, GameCanvas.pageKind);
        // Reaching the door saves the next level number as the first byte of record 1.
        assertEquals(1, RecordStore.open("game", false).getRecord(1)[0]);

        // gameState is set to 1 directly to skip the level page before the next walk.
        GameCanvas.gameState = 1;
        Play.leader(14, 2);
        Play.hold(UP, 6);
        Play.step(30);
        assertEquals(GameCanvas.PAGE_END, GameCanvas.pageKind);
        assertEquals(1, GameCanvas.page.mode);
        // Finishing the last level shows the end page in mode 1, resets the saved level to 0, and
        // FIRE goes back to level 0.
        assertEquals(0, RecordStore.open("game", false).getRecord(1)[0]);
        Play.hold(FIRE, 1);
        assertEquals(0, GameCanvas.currentLevel);
    }

    @Test
    public void bossGateSpawnsTheBossOnceAndGivesBackControl() {
        Play.level(0);
        Unit leader = Play.leader(14, 7);
        Play.hold(UP, 10);
        Play.step(25);
        assertTrue(GameCanvas.bossSpawned);
        assertEquals(1, leader.order);
        Unit boss = Play.unit(3);
        assertNotNull(boss);
        // Five more steps with bossSpawned set must still leave exactly one unit of sub-kind 3.
        Play.step(5);
        int bosses = 0;
        for (Sprite s = GameCanvas.actors; s != null; s = s.findNext()) {
            bosses += s.kind == 9 && s.subKind == 3 ? 1 : 0;
        }
        assertEquals(1, bosses);
    }

    @Test
    public void frameShowsTheMapAroundTheLeaderAndTheStatusBar() {
        Play.level(0);
        // 176 × 208 screen; pixels are read at the leader's cell minus the camera offset, and row
        // 200 lies in the status bar.
        BufferedImage image = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
        Painter g = new Painter(image.getGraphics());
        GameCanvas.renderFrame(g, 176, 208);
        Unit leader = GameCanvas.selectedUnit;
        // the leader's circle, the floor beside it and the black status bar
        assertEquals(0x4080FF, image.getRGB(leader.cellX - GameCanvas.camX, leader.cellY - GameCanvas.camY + 4) & 0xFFFFFF);
        assertEquals(0x3A5A2A, image.getRGB(leader.cellX - GameCanvas.camX + 12, leader.cellY - GameCanvas.camY) & 0xFFFFFF);
        assertEquals(0, image.getRGB(1, 200) & 0xFFFFFF);
        assertFalse(GameCanvas.fullRedraw);
    }
}
