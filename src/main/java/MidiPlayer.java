/*
 * Puts a Java Sound sequencer behind the MediaPlayer interface. The constructor opens the
 * sequencer from MidiSequencer and parses the stream, turning each Java Sound failure into a
 * MediaException. start loads the sequence and registers this player for meta events. At end of
 * track, meta then either rewinds and restarts or unregisters, depending on the loop count.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

/**
 * Plays a whole MIDI sequence on a shared sequencer. State is 100 after creation, 400 while
 * playing and 300 after stop, deallocate or the end of a single play.
 */
class MidiPlayer implements MediaPlayer, MetaEventListener {
    private Sequence sequence;
    private Sequencer sequencer;
    private int loopCount;
    private int state = 100;

    MidiPlayer(InputStream stream) throws MediaException {
        try {
            if (sequencer == null) {
                sequencer = MidiSequencer.getInstance().getSequencer();
                sequencer.open();
            }
            sequence = MidiSystem.getSequence(stream);
        } catch (MidiUnavailableException e) {
            throw new MediaException("Cannot access the MIDI sequencer");
        } catch (InvalidMidiDataException e) {
            throw new MediaException("Invalid MIDI data");
        } catch (IOException e) {
            throw new MediaException("Cannot read the MIDI sequence");
        }
    }

    public int getState() {
        return state;
    }

    public void deallocate() throws MediaException {
        // A playing player is stopped first, so releasing it ends its sound.
        if (state == 400) {
            stop();
        }
        // Deallocating only changes the state; the sequencer is left open.
        state = 300;
    }

    public void setLoopCount(int count) {
        loopCount = count;
    }

    public long setMediaTime(long time) throws MediaException {
        return 0L;
    }

    public void start() throws MediaException {
        try {
            sequencer.setSequence(sequence);
            sequencer.start();
            state = 400;
            // The listener is registered only after playback has begun; stop and a final end of
            // track remove it again.
            sequencer.addMetaEventListener(this);
        } catch (InvalidMidiDataException e) {
            throw new MediaException("Invalid MIDI data");
        }
    }

    public void stop() throws MediaException {
        sequencer.stop();
        state = 300;
        // Removing the listener keeps a later end-of-track event from restarting a stopped
        // sequence.
        sequencer.removeMetaEventListener(this);
    }

    public void meta(MetaMessage message) {
        // 47 is the end-of-track meta event; a loop count of -1 repeats forever
        if (message.getType() == 47) {
            // Any loop count other than -1 plays once: the end of track unregisters the listener
            // and sets state 300.
            if (loopCount == -1) {
                sequencer.setTickPosition(0L);
                sequencer.start();
            } else {
                sequencer.removeMetaEventListener(this);
                state = 300;
            }
        }
    }

    public void addListener(Listener listener) {
    }

    public void removeListener(Listener listener) {
    }
}
