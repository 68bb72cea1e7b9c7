import java.util.Random;

// This class provides time-related functionality, such as stop-watches.
public final class Stopwatch {
    
    // Elapsed time in milliseconds.
    public int elapsed;
    
    // Time of the last pause.
    private long lastMark;
    
    // The start time.
    private long startTime;
    
    // Total time paused
    private long pausedTotal;
    
    // The state of the stopwatch.
    private int state = 0;
    
    // The parent stopwatch used as time source
    private Stopwatch parent;
	
	
	/**
	 * Shared generator; Projectile uses it for launch spread.
	 */
	public static Random random;
    
    // Static initialization
    static {
        random = new Random();
    }
    
    // Constructor
    public Stopwatch(Stopwatch parent) {
        this.parent = parent;
    }
    
    // Starts stop-watch
    public final void resume() {
        long now = currentTime();
        
        switch (state) {
            case 0: { // RESET
                startTime = now;
                break;
            }
            case 2: { // PAUSED
                // Paused time is accumulated so elapsed leaves out pauses.
                pausedTotal += now - lastMark;
                break;
            }
        }
        
        state = 1; // RUNNING
        // Resuming while running just refreshes elapsed.
        update();
    }
    
    // Pauses stop-watch
    public final void pause() {
        // Updating before pausing freezes elapsed at the pause moment.
        update();
        // A second pause keeps the first mark, so resume leaves out the whole pause.
        if (state != 2) {
            lastMark = currentTime();
        }
        state = 2; // PAUSED
    }
    
    // Reset stop-watch
    public final void reset() {
        elapsed = 0;
        pausedTotal = startTime = lastMark = 0;
        state = 0; // RESET
    }
    
    // Update stop-watch
    public final void update() {
        if (state == 1) { // RUNNING
            // Milliseconds truncated to int, which covers about 24.8 days.
            elapsed = (int)((currentTime() - startTime) - pausedTotal);
        }
    }
    
    // Return current time
    private final long currentTime()
    {
        // With a parent, time is the parent's elapsed, so it only advances when the parent updates
        // and stops while the parent is paused.
        return parent == null ? System.currentTimeMillis() : (long)parent.elapsed;
    }
}
