/**
 * Checked GameException subtype with no members of its own.
 */
public class ResourceException extends GameException
{
}
