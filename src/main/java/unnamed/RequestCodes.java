package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that are unique in the process, so that PendingIntents never collide. */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
