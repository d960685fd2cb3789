import javax.microedition.lcdui.Graphics;

/** The loading progress bar (THJava.progress): percent done, painted as a strip at the top of the screen. */
public final class Progress {
    public static boolean loading;      // a page is being loaded
    public static boolean suppressed;   // the running request shows no progress
    public static int position;         // top of the strip; reset when the header height changes
    public int percent;
    public int base;                    // where this load's bar starts
    public int lastPainted;

    public void setValue(int value) {
        percent = value < 0 ? 0 : value > 100 ? 100 : value;
    }

    public void paint(Graphics g) {
        int w = THJava.instance.getGameCanvas().getWidth();
        g.setColor(0xD0D0D0);
        g.fillRect(0, position, w, 3);
        g.setColor(0x2060C0);
        g.fillRect(0, position, w * percent / 100, 3);
        lastPainted = percent;
    }
}
