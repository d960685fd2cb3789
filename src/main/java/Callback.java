import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * A frame of a page: a rectangle that holds items (children) and scrolls over a content area of
 * maxWidth by maxHeight. The root frame of a page has level 0.
 */
class Callback extends PageItem {
    int id;
    int level;
    int maxWidth;
    int maxHeight;
    Vector children = new Vector();
    Callback parentFrame;
    /** How far this frame's content is scrolled. */
    int offsetX;
    int offsetY;
    byte focus;
    private int clipX, clipY, clipW, clipH;

    Callback(int id, int x, int y, int w, int h, int maxW, int maxH, int level) {
        setBounds(x, y, w, h);
        this.id = id;
        this.maxWidth = maxW;
        this.maxHeight = maxH;
        this.level = level;
    }

    /** Scroll offset of the items in this frame: its own plus that of the frame it sits in. */
    int getOffsetX() {
        return frame == null ? offsetX : offsetX + frame.getOffsetX();
    }

    int getOffsetY() {
        return frame == null ? offsetY : offsetY + frame.getOffsetY();
    }

    void addChild(PageItem item) {
        children.addElement(item);
    }

    /** The item scrolls with this frame. */
    void attach(PageItem item) {
        item.frame = this;
    }

    void setParent(Callback parent) {
        parentFrame = parent;
    }

    Callback getParent() {
        return parentFrame;
    }

    void setFocus(byte focus) {
        this.focus = focus;
    }

    void setWidth(int w) {
        right = x + w;
    }

    void setHeight(int h) {
        bottom = y + h;
    }

    /** Keeps the scroll offsets inside the content after a resize. */
    void layout() {
        offsetX = Math.max(0, Math.min(offsetX, maxWidth - getWidth()));
        offsetY = Math.max(0, Math.min(offsetY, maxOffsetY()));
    }

    /** How far the content scrolls down: a page's root frame until its end stands above the soft-key bar (or the find row). */
    int maxOffsetY() {
        ReaderCanvas rc = level == 0 && THJava.instance != null ? THJava.instance.getGameCanvas() : null;
        return maxHeight - getHeight() + (rc == null ? 0 : rc.getViewHeight() - rc.pageBottom());
    }

    /** Frees what a dropped item holds (an inline player). */
    void release(PageItem item) {
        if (item instanceof VideoPlayer) {
            ((VideoPlayer) item).release();
        }
        item.resources = 0;
    }

    /** Scroll positions of the sub-frames, one "<XY,offsetX,offsetY,x,y,id>" tag each. */
    String stateMarkup() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < children.size(); i++) {
            Object o = children.elementAt(i);
            if (o instanceof Callback) {
                Callback f = (Callback) o;
                if (f.offsetX != 0 || f.offsetY != 0) {
                    sb.append("<XY,").append(f.offsetX).append(",").append(f.offsetY).append(",").append(f.x)
                            .append(",").append(f.y).append(",").append(f.id).append(">\r\n");
                }
                sb.append(f.stateMarkup());
            }
        }
        return sb.toString();
    }

    /** Narrows the page buffer's clip to this frame before an item is drawn again. */
    void beginUpdate() {
        Graphics g = PageLoader.graphics;
        if (g == null) {
            return;
        }
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        clip(g);
    }

    void endUpdate() {
        Graphics g = PageLoader.graphics;
        if (g == null) {
            return;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        THJava.instance.getGameCanvas().repaint();
    }

    private void clip(Graphics g) {
        int ox = frame == null ? 0 : frame.getOffsetX();
        int oy = frame == null ? 0 : frame.getOffsetY();
        g.clipRect(x - ox, y - oy, getWidth(), getHeight());
    }

    /** Paints the children, clipped to the frame. */
    void paint() {
        Graphics g = PageLoader.graphics;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        clip(g);
        for (int i = 0; i < children.size(); i++) {
            ((PageItem) children.elementAt(i)).paint();
        }
        g.setClip(cx, cy, cw, ch);
    }

    boolean handlePointerPressed(int px, int py) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (((PageItem) children.elementAt(i)).handlePointerPressed(px, py)) {
                return true;
            }
        }
        return false;
    }
}
