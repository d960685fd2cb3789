/*
 * The thread that plays an inline VideoPlayer part by part: it builds and starts the player
 * (prepare, which waits for the MediaLoader), then waits until the part has ended (finished, set
 * with pump) to play the next one. release stops it (running false).
 */
final class VideoFeeder implements Runnable {
    private VideoPlayer player;
    boolean running = true;
    boolean finished;
    final Object lock = new Object();

    VideoFeeder(VideoPlayer player) {
        this.player = player;
    }

    void pump() {
        synchronized (lock) {
            lock.notify();
        }
    }

    public void run() {
        while (running && player.feeder == this) {
            finished = false;
            player.prepare();
            synchronized (lock) {
                if (running && !finished && player.feeder == this) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }
}
