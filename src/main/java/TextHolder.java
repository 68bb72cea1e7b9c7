/**
 * Holds a text string exposed through a read-only getter.
 */
public class TextHolder {
    private String text;

    public String getText() {
        return text;
    }
}
