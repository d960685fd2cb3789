import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Fetches what an inline VideoPlayer plays, on its own thread. For each part it asks the server
 * for the source (VideoPlayer.waitForReady sends "<GV ...>", setSource fills url, status and
 * extra), then fetches the clip bytes (source type 1) or hands over the URL, sets ready and waits
 * until the player takes the data (fetchNext). While the server reports "started", part number
 * index is fetched once extra lists it. state: 0 fetching, 1 paused (stopRequested), 2 done.
 */
final class MediaLoader implements Runnable {
    private VideoPlayer player;
    int state;
    boolean ready;
    boolean stopRequested;
    boolean cancelled;
    /** An HTTP connection is open. */
    boolean enabled;
    byte[] data;
    HttpConnection connection;
    DataInputStream stream;
    String url;
    String status = "unknown";
    String extra = "";
    int index;

    MediaLoader(VideoPlayer player) {
        this.player = player;
    }

    void start() {
        new Thread(this).start();
    }

    /** The player has taken the data: go on with the next part. */
    synchronized void fetchNext() {
        ready = false;
        data = null;
        notifyAll();
    }

    public void run() {
        try {
            while (!cancelled) {
                status = "unknown";
                player.waitForReady();
                if (cancelled || url == null) {
                    break;
                }
                if ("started".equals(status) && extra.indexOf(index + ",") < 0) {
                    continue;
                }
                data = player.sourceType == 1 ? fetch(url) : url.getBytes();
                index++;
                synchronized (this) {
                    ready = true;
                    notifyAll();
                    while (ready && !cancelled) {
                        wait();
                    }
                }
                if (!"started".equals(status)) {
                    break;
                }
                synchronized (this) {
                    if (stopRequested) {
                        state = 1;
                        while (stopRequested && !cancelled) {
                            wait();
                        }
                        state = 0;
                    }
                }
            }
        } catch (Exception e) {
        }
        synchronized (this) {
            state = 2;
            ready = true;
            notifyAll();
        }
    }

    private byte[] fetch(String address) throws Exception {
        // connection is set only once its stream is open: release closes the connection it finds
        HttpConnection c = (HttpConnection) Connector.open(address);
        stream = c.openDataInputStream();
        connection = c;
        enabled = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while (!cancelled && (n = stream.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        stream.close();
        connection.close();
        enabled = false;
        stream = null;
        connection = null;
        return out.toByteArray();
    }
}
