import javax.microedition.io.HttpConnection;

/** Device hooks: hands the MIDlet's start on to startPoint(), and the place to adjust URLs and HTTP requests. */
public final class HandlerUI implements Runnable {
    private final HandlerUIIFace midlet;

    /**
     * Made by THJava as its field H1, i.e. when the host constructs the MIDlet; startPoint runs on
     * a thread of its own, so a start it refuses leaves the MIDlet the host made in place.
     */
    public HandlerUI(HandlerUIIFace midlet) {
        this.midlet = midlet;
        new Thread(this).start();
    }

    public void run() {
        midlet.startPoint();
    }

    /** The URL as this device opens it (Connector.open, platformRequest); nothing to change here. */
    public static String QueryTheUrl(String url) {
        return url;
    }

    /** Called before an HTTP request goes out; this device adds nothing to it. */
    public static void Request(HttpConnection hc) {
    }
}
