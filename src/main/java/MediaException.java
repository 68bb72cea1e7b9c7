/**
 * Checked exception signalling a media player failure, with optional message.
 */
public class MediaException extends Exception {
    public MediaException() {
    }

    public MediaException(String message) {
        super(message);
    }
}
