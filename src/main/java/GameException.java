/**
 * Checked exception base with no message or fields of its own.
 */
public class GameException extends Exception
{
}
