/*
 * Drives the game through the Play helpers and GameCanvas statics, then checks the MediaPlayer
 * states, the shared MIDI sequencer and the contents of the record store. The cue tests expect a
 * player state of 400 while a cue plays and 300 once it has stopped or ended. The store test
 * writes records and calls saveAll. It then empties the static stores table by reflection, so the
 * next opens must read the files under temp again, as a fresh run would.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

/**
 * Sound cues through the real MIDI player, and progress kept in the record store across runs.
 */
public class SoundRecordTest {

    @Test
    public void shotQueuesCueTenThatPlaysUntilStopped() throws Exception {
        Play.level(0);
        Play.leader(14, 9).setDirection(2);
        // Holding -5 (the FIRE code used in TextTest) for one step fires the shot that queues cue
        // 10.
        Play.hold(-5, 1);
        assertEquals(10, GameCanvas.pendingCue);
        // Playing the queued cue also resets pendingCue to -1, so the same cue is not started
        // twice.
        GameCanvas.playQueuedCue();
        MediaPlayer cue = GameCanvas.player;
        assertEquals(400, cue.getState());
        assertEquals(-1, GameCanvas.pendingCue);
        GameCanvas.stopSound();
        assertEquals(300, cue.getState());
        assertNull(GameCanvas.player);
    }

    @Test
    public void aCueEndsByItselfAndReleasingTheMusicStopsIt() throws Exception {
        Play.level(0);
        GameCanvas.play("10", false);
        MediaPlayer cue = GameCanvas.player;
        // Polls at most 100 times with 50 ms sleeps, giving the cue about five seconds to finish
        // on its own.
        for (int i = 0; i < 100 && cue.getState() == 400; i++) {
            Thread.sleep(50);
        }
        assertEquals(300, cue.getState());

        // Looping music runs on the shared sequencer, so deallocate is expected to stop that
        // sequencer and not only change the player's state.
        GameCanvas.play("music", true);
        GameCanvas.player.deallocate();
        assertEquals(300, GameCanvas.player.getState());
        assertFalse(MidiSequencer.getInstance().getSequencer().isRunning());
    }

    @Test
    public void factoryRefusesOtherTypesAndNoStream() throws Exception {
        try {
            MediaPlayerFactory.createPlayer(new ByteArrayInputStream(new byte[4]), "audio/x-wav");
            fail();
        } catch (MediaException expected) {
        }
        try {
            MediaPlayerFactory.createPlayer(null, "audio/midi");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void progressSavedBySaveAllIsReadByTheNextRun() throws Exception {
        // Stores are kept as name.rms files under temp; deleting the file first makes the record
        // ids start at 1.
        new File("temp").mkdirs();
        new File("temp/other.rms").delete();
        RecordStore other = RecordStore.open("other", true);
        other.addRecord(new byte[] { 1, 2, 3 }, 0, 3);
        other.addRecord(new byte[] { 9 }, 0, 1);
        GameCanvas.saveProgress(1);
        RecordStore.saveAll();

        // a new run starts with an empty table
        Field stores = RecordStore.class.getDeclaredField("stores");
        stores.setAccessible(true);
        ((Hashtable) stores.get(null)).clear();
        assertEquals(1, GameCanvas.loadProgress());
        RecordStore read = RecordStore.open("other", false);
        assertEquals(2, read.getRecordCount());
        assertArrayEquals(new byte[] { 1, 2, 3 }, read.getRecord(1));
        assertArrayEquals(new byte[] { 9 }, read.getRecord(2));
        // Ids continue after the two loaded records, so the next add returns 3.
        assertEquals(3, read.addRecord(new byte[] { 4 }, 0, 1));

        new File("temp/missing.rms").delete();
        // Opening with create set to false gives null for a missing file, while create set to true
        // gives an empty store.
        assertNull(RecordStore.open("missing", false));
        assertEquals(0, RecordStore.open("missing", true).getRecordCount());
    }
}
