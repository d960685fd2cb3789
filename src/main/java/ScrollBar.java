import javax.microedition.lcdui.Graphics;

/*
 * A scroll bar: the bar's rectangle and the thumb's extent along it. A page scroll bar belongs
 * to a frame (owner), whose visible part of its content sizes the thumb.
 */
final class ScrollBar {
    /** Extent of the thumb along the bar (y values for a vertical bar, x values otherwise). */
    static final class Span {
        int start;
        int end;
    }

    int left;
    int top;
    int right;
    int bottom;
    Callback owner;
    boolean vertical;
    boolean visible;
    Span thumb = new Span();

    ScrollBar(int x, int y, int w, int h) {
        this(x, y, w, h, null, true, true);
    }

    ScrollBar(int x, int y, int w, int h, Callback owner, boolean vertical, boolean visible) {
        this.owner = owner;
        this.vertical = vertical;
        this.visible = visible;
        setBounds(x, y, w, h);
    }

    /** Sets the bar; the thumb fills it. */
    void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        right = x + w;
        bottom = y + h;
        thumb.start = vertical ? top : left;
        thumb.end = vertical ? bottom : right;
    }

    /** Puts the thumb pos pixels from the bar's start, sized by the owner's visible part. */
    void setPosition(int pos) {
        int len = vertical ? bottom - top : right - left;
        int size = len;
        if (owner != null) {
            int total = vertical ? owner.maxHeight : owner.maxWidth;
            int view = vertical ? owner.getHeight() : owner.getWidth();
            if (total > view) {
                size = len * view / total;
            }
        }
        thumb.start = (vertical ? top : left) + pos;
        thumb.end = thumb.start + size;
    }

    void paint(Graphics g, int dx, int dy) {
        if (!visible) {
            return;
        }
        if (owner != null) {
            g.setColor(0xE0E0E0);
            g.fillRect(left + dx, top + dy, right - left, bottom - top);
        }
        g.setColor(0x808080);
        if (vertical) {
            g.fillRect(left + dx, thumb.start + dy, right - left, thumb.end - thumb.start);
        } else {
            g.fillRect(thumb.start + dx, top + dy, thumb.end - thumb.start, bottom - top);
        }
    }
}
