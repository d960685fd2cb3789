import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends request tags to the server (HTTP POST to Settings.serverHost) and hands the answer to PageLoader.
 * Senders run one at a time in the order they started; a newer request makes the page still being read stale.
 * The statics are the session's state.
 */
public final class RequestSender implements Runnable {
    public static boolean busy;            // a navigation is under way
    public static boolean connected;       // the server has answered in this session
    public static boolean deferNext, resumed, dirty, done;
    public static RequestSender current;
    public static String pendingData;      // tags that go out with the next request
    public static String pendingHeaders;   // the address asked for when the session is opened again
    public static HttpConnection connection;
    public static long totalBytes;         // bytes of the last answer
    public static long sessionBytes;       // bytes sent and received in this session
    public static byte sendFlag;
    private static long stamp;
    private static final Vector queue = new Vector();

    public boolean ownsUi, yieldAfterStart, keepAlive, hasBody, cancelled;
    public ViewNode node;
    private String markup;
    private InputStream upload;
    private byte[] uploadHead;
    private long uploadLength;
    private long startedAt;

    public RequestSender() {
    }

    public RequestSender(String markup) {
        this.markup = markup;
        startedAt = touch();
    }

    /** File upload: head ("...<FD length "), then length bytes of the file, then ">\r\n". */
    public RequestSender(InputStream in, byte[] head, long length) {
        upload = in;
        uploadHead = head;
        uploadLength = length;
        startedAt = touch();
    }

    /** Opens the session: device, font and user-agent tags (and the address to ask for again, if any). */
    public void connect(boolean showProgress) {
        if (THJava.pageRenderer == null) THJava.pageRenderer = new DisplayInfo(THJava.instance.getGameCanvas().pageWidth); // a session opened at once (no start panel made it): the title bar
        int[][] fonts = Codec.fontTable();
        StringBuffer sb = new StringBuffer().append("<DFC ").append(PageLoader.readDeviceData()).append(">\r\n")
                .append(THJava.buildFrameCommand(Settings.fontSize, fonts[0])).append(THJava.buildLinkCommands(fonts))
                .append("<UA ").append(Integer.toHexString(Settings.homePage.length())).append(" ")
                .append(Settings.homePage).append(">\r\n");
        if (pendingHeaders != null) {
            sb.append(pendingHeaders);
            pendingHeaders = null;
        }
        THJava.sendMarkup(sb.toString(), showProgress ? 0 : 1);
    }

    public void run() {
        synchronized (queue) {
            queue.addElement(this);
            try {
                while (queue.firstElement() != this) queue.wait();
            } catch (InterruptedException e) {
            }
        }
        try {
            if (!cancelled) exchange();
        } catch (SecurityException e) {
            showError(StringTable.get(52), StringTable.get(54));
        } catch (Exception e) {
            if (!cancelled) showError(StringTable.get(52), StringTable.get(connected ? 56 : 53));
        } finally {
            if (current == this) current = null;
            boolean last;
            synchronized (queue) {
                queue.removeElement(this);
                last = queue.isEmpty();
                queue.notifyAll();
            }
            if (last) {
                busy = false;
                reset();
                THJava.refreshMenu();
            }
            if (markup != null && markup.indexOf("<QT>") >= 0) {
                synchronized (THJava.instance) {
                    THJava.instance.notify();
                }
            }
        }
    }

    private void exchange() throws IOException {
        current = this;
        Progress.suppressed = !ownsUi;
        if (ownsUi) {
            ProgressView.visible = true;
            THJava.instance.beginLoading();
        }
        String tags = markup == null ? "" : markup;
        if (pendingData != null) {
            tags = pendingData + tags;
            pendingData = null;
        }
        byte[] body = tags.getBytes("UTF-8");
        String url = (Settings.useHttps == 1 ? "https://" : "http://") + Settings.serverHost + "/";
        HttpConnection hc = (HttpConnection) Connector.open(HandlerUI.QueryTheUrl(url));
        connection = hc;
        try {
            hc.setRequestMethod(HttpConnection.POST);
            hc.setRequestProperty("Content-Type", "application/octet-stream");
            HandlerUI.Request(hc);
            OutputStream out = hc.openOutputStream();
            out.write(body);
            long sent = body.length;
            if (upload != null) {
                out.write(uploadHead);
                byte[] chunk = new byte[1024];
                for (long left = uploadLength; left > 0; ) {
                    int n = upload.read(chunk, 0, (int) Math.min(chunk.length, left));
                    if (n < 0) break;
                    out.write(chunk, 0, n);
                    left -= n;
                }
                upload.close();
                out.write(">\r\n".getBytes());
                sent += uploadHead.length + uploadLength + 3;
            }
            out.close();
            int code = Settings.networkStatus = hc.getResponseCode(); // what Status (18) shows
            if (code != HttpConnection.HTTP_OK) throw new IOException("HTTP " + code);
            connected = true;
            InputStream in = hc.openInputStream();
            PageLoader.startedAt = startedAt;
            read(in, hc.getLength());
            sessionBytes += sent + totalBytes;
            if (done && THJava.useCache && !THJava.inBrowsePanel && THJava.currentDepth >= 0 && !isStale(startedAt)) {
                ViewNode n = node != null ? node : new ViewNode();
                n.id = THJava.currentDepth;
                n.view = PageLoader.currentPage;
                ViewNode.insert(n.id, n);
                ViewNode.noneId = n.id;
                ViewNode.select(-1);
            }
            in.close();
        } finally {
            try {
                hc.close();
            } catch (Exception e) {
            }
            if (connection == hc) connection = null;
        }
    }

    /** Reads the 3 header bytes ([version][font mode][0]) and hands the rest to PageLoader. */
    private static void read(InputStream in, long length) {
        CachedStream reader = PageLoader.openReader(in);
        reader.position = length;
        reader.headerVersion = reader.readByte();
        reader.skip(2);
        parse();
    }

    private static void parse() {
        done = false;
        THJava.currentPage.lastTick = 0;
        THJava.currentPage.processCommands();
        totalBytes = PageLoader.lastTime;
    }

    /** A saved page read back (FileTask): the caller has set PageLoader.startedAt and read the file's header. */
    public static void sendStream(DataInputStream in, long length) {
        try {
            PageLoader.openReader(in).position = length;
            parse();
        } finally {
            reset();
            THJava.refreshMenu();
        }
    }

    /** Shows the start panel on the given tab; the loading state ends. */
    public static void flushQueue(int tab, boolean repaint) {
        THJava.currentPage.onExit(tab);
        reset();
        if (repaint) THJava.repaintAndFlush();
    }

    /** Stops the request being read: its page goes stale and its connection is closed. */
    public static void cancel() {
        touch();
        if (current != null) current.cancelled = true;
        try {
            if (connection != null) connection.close();
        } catch (Exception e) {
        }
        connection = null;
    }

    /** Drops the requests waiting their turn. */
    public static void clearQueue() {
        synchronized (queue) {
            for (int i = 1; i < queue.size(); i++) ((RequestSender) queue.elementAt(i)).cancelled = true;
        }
    }

    /** Ends the loading state: progress off and the page shown as far as it came. */
    public static void reset() {
        Progress.loading = false;
        ProgressView.visible = false;
        if (THJava.currentPage != null) THJava.currentPage.active = false;
        ReaderCanvas canvas = THJava.instance.getGameCanvas();
        canvas.setRendering(false);
        canvas.repaint();
    }

    public static void appendPending(String tags) {
        pendingData = pendingData == null ? tags : pendingData + tags;
    }

    /** Removes the queued tag lines that start with prefix. */
    public static void removePending(String prefix) {
        int i;
        while (pendingData != null && (i = pendingData.indexOf(prefix)) >= 0) {
            int end = pendingData.indexOf("\r\n", i);
            pendingData = pendingData.substring(0, i) + (end < 0 ? "" : pendingData.substring(end + 2));
        }
    }

    /** The tag that asks for an address; none for a page without one (the first, empty page). */
    public static String wrapUrl(String url) {
        if (url == null) return "";
        return new StringBuffer().append("<url ").append(url.length()).append(" ").append(url).append(">\r\n").toString();
    }

    public static void setServer(String host) {
        Settings.serverHost = host;
    }

    public static void showError(String title, String text) {
        AlertBox.show(title, text, 1, 0, 0);
    }

    public static boolean isStale(long startedAt) {
        return startedAt != stamp;
    }

    /** Marks the start of a newer request (or saved page) and returns its stamp. */
    public static synchronized long touch() {
        long now = System.currentTimeMillis();
        stamp = now > stamp ? now : stamp + 1;
        return stamp;
    }
}
