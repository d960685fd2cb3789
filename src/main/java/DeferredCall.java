/**
 * Captures a VideoPlayer and a message so that onPlayerEvent(message) runs later, on whichever
 * thread executes it.
 */
final class DeferredCall implements Runnable {
    private final String message;
    private final VideoPlayer target;

    DeferredCall(VideoPlayer target, String message) {
        this.target = target;
        this.message = message;
    }

    public final void run() {
        target.onPlayerEvent(message);
    }
}
