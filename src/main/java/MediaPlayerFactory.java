/*
 * Creates media players from a stream and type. A null stream throws IllegalArgumentException,
 * "audio/midi" yields a MidiPlayer, and any other type, null included, throws MediaException.
 */
import java.io.IOException;
import java.io.InputStream;

public class MediaPlayerFactory {
    private static final FactoryBase factory;

    static {
        factory = new InputHandler();
    }

    public static MediaPlayer createPlayer(InputStream input, String type) throws IOException, MediaException {
        if (input == null) {
            throw new IllegalArgumentException("stream was null");
        } else if ("audio/midi".equals(type)) {
            return new MidiPlayer(input);
        } else {
            throw new MediaException(new StringBuffer().append("Unsupported media type: ").append(type).toString());
        }
    }
}
