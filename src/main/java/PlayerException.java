/**
 * Checked exception that the start, pause and destroy hooks of AppWindow may throw.
 */
public class PlayerException extends Exception
{
}
