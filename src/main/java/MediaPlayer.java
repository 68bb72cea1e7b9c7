/**
 * Contract for controlling media playback: state, listeners, looping, seeking, starting, stopping
 * and releasing.
 */
public interface MediaPlayer {
    int getState();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void deallocate() throws MediaException;

    void setLoopCount(int loopCount);

    long setMediaTime(long time) throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;
}
