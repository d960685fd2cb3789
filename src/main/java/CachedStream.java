import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The answer stream PageLoader reads: every byte taken from the input is kept, so reset() can replay the
 * answer from its start (opcode 41, saving a page). run() reads ahead in the background (opcode 11).
 */
public final class CachedStream implements Runnable {
    private InputStream in;
    private byte[] buf = new byte[8192];
    private int count;          // bytes cached
    private int pos;            // read position in the cache
    private boolean ended;      // the input has no more bytes
    private boolean reading;    // the read-ahead may go on
    private boolean threadActive;
    public int headerVersion;   // first header byte of the answer
    public long position;       // bytes of the answer still to be read (set to its length by the caller)

    public CachedStream(InputStream in) {
        this.in = in;
    }

    /** Next byte, or -1 at the end. */
    public byte readByte() {
        if (!fill(1)) return -1;
        byte b = buf[pos];
        moved(1);
        return b;
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, b.length);
    }

    public void readFully(byte[] b, int len) throws IOException {
        if (!fill(len)) throw new EOFException();
        System.arraycopy(buf, pos, b, 0, len);
        moved(len);
    }

    public void skip(int n) {
        fill(n);
        moved(Math.min(n, count - pos));
    }

    /** Stops the read-ahead and closes the input: what is cached stays readable. */
    public synchronized void flush() {
        reading = false;
        ended = true;
        try {
            in.close();
        } catch (Exception e) {
        }
        notifyAll();
    }

    /** Back to the start of what was cached. */
    public synchronized void reset() {
        position += pos;
        pos = 0;
        PageLoader.lastTime = 0;
    }

    /** Drops the read-ahead (the reader takes the input itself again once the thread is out) and what was read. */
    public synchronized void discard() {
        reading = false;
        System.arraycopy(buf, pos, buf, 0, count - pos);
        count -= pos;
        pos = 0;
    }

    /** Called before the read-ahead thread is started. */
    public synchronized void prepare() {
        reading = true;
        threadActive = true;
    }

    public void run() {
        byte[] chunk = new byte[1024];
        try {
            while (reading && !ended) {
                int n = in.read(chunk);
                synchronized (this) {
                    if (n < 0) ended = true;
                    else if (!ended) append(chunk, n);
                    notifyAll();
                }
            }
        } catch (Exception e) {
            ended = true;
        } finally {
            synchronized (this) {
                threadActive = false;
                notifyAll();
            }
        }
    }

    private void moved(int n) {
        pos += n;
        position -= n;
        PageLoader.lastTime = pos;
    }

    private void append(byte[] b, int n) {
        if (count + n > buf.length) {
            byte[] nb = new byte[Math.max(buf.length << 1, count + n)];
            System.arraycopy(buf, 0, nb, 0, count);
            buf = nb;
        }
        System.arraycopy(b, 0, buf, count, n);
        count += n;
    }

    /** Makes n bytes available at pos if the input has them. */
    private synchronized boolean fill(int n) {
        while (count - pos < n && !ended) {
            if (threadActive) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return false;
                }
            } else {
                if (count == buf.length) {
                    byte[] nb = new byte[buf.length << 1];
                    System.arraycopy(buf, 0, nb, 0, count);
                    buf = nb;
                }
                int r;
                try {
                    r = in.read(buf, count, buf.length - count);
                } catch (IOException e) {
                    r = -1;
                }
                if (r < 0) ended = true;
                else count += r;
            }
        }
        return count - pos >= n;
    }
}
