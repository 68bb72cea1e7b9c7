/*
 * Lazily creates one holder for the system default MIDI sequencer and reports
 * MidiUnavailableException as MediaException. A failed creation leaves instance null, so the next
 * call tries again.
 */
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;

public class MidiSequencer
{
	private Sequencer sequencer;
	private static MidiSequencer instance;

	private MidiSequencer() throws MediaException
	{
		try
		{
			sequencer = MidiSystem.getSequencer();
		}
		catch (MidiUnavailableException e)
		{
			throw new MediaException("Cannot access the MIDI sequencer");
		}
	}

	public static MidiSequencer getInstance() throws MediaException
	{
		if (instance == null)
		{
			instance = new MidiSequencer();
		}
		return instance;
	}

	public Sequencer getSequencer()
	{
		return sequencer;
	}
}
