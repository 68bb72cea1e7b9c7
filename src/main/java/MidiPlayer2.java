import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;

public class MidiPlayer2
{
	private Sequencer sequencer;
	private static MidiPlayer2 instance;

	private MidiPlayer2() throws MediaException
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

	/**
	 * Created on first call. If construction throws, instance stays null and the next call tries
	 * again.
	 */
	public static MidiPlayer2 getInstance() throws MediaException
	{
		if (instance == null)
		{
			instance = new MidiPlayer2();
		}
		return instance;
	}

	public Sequencer getSequencer()
	{
		return sequencer;
	}
}
