/**
 * Receiver type that MediaPlayer accepts in addListener and removeListener.
 */
public interface Listener
{
}
