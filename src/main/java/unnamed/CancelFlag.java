package unnamed;

/** Tells a running save or load of the audio cache to stop; the one who runs it checks the flag. */
public class CancelFlag {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
