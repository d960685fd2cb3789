import java.util.Vector;

/*
 * One page: its frames (root and the frame items are being added to), its address and title,
 * its size and the lists PageLoader keeps for it. type: 0 server page, 1 start panel, 2 form.
 */
final class Page {
    byte type;
    Callback root;
    Callback current;
    String url;
    String title;
    byte[] extra;
    /** Size of the page data (progress denominator). */
    long length;
    int flags;
    int mode;
    int pageWidth;
    int pageHeight;
    /** Radio buttons of the page. */
    Vector items = new Vector();
    /** Shapes drawn over the page. */
    Vector overlays = new Vector();
    PageItem currentItem;

    Page(byte type) {
        this.type = type;
    }

    /** The first frame becomes root and current; later frames and items go into the current frame. */
    void addItem(PageItem item) {
        if (root == null && item instanceof Callback) {
            root = current = (Callback) item;
            return;
        }
        current.addChild(item);
        if (item instanceof Callback) {
            current.attach(item);
            ((Callback) item).setParent(current);
        }
    }

    Callback findById(int id) {
        return findById(root, id);
    }

    private static Callback findById(Callback frame, int id) {
        if (frame == null || frame.id == id) {
            return frame;
        }
        for (int i = 0; i < frame.children.size(); i++) {
            Object o = frame.children.elementAt(i);
            if (o instanceof Callback) {
                Callback found = findById((Callback) o, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void setUrl(String url) {
        this.url = url;
    }

    String getText() {
        return url;
    }

    void setTitle(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    void setContentHeight(int h) {
        pageHeight = h;
        finishLayout();
    }

    /** The root scrolls over the whole page. */
    void finishLayout() {
        if (root != null) {
            root.maxHeight = pageHeight;
        }
    }

    /** A new top frame follows: it becomes the root. */
    void relayout() {
        root = current = null;
    }

    /** Places the root frame on the page buffer. */
    void setPosition(int x, int y, int w, int h) {
        if (root != null) {
            root.setBounds(x, y, w, h);
        }
    }

    /** Draws the whole page again into the page buffer. */
    void refresh() {
        if (root != null && PageLoader.graphics != null) {
            root.paint();
        }
    }

    /** The page is left: frees what its items hold. */
    void flush() {
        flush(root);
    }

    private static void flush(Callback frame) {
        if (frame == null) {
            return;
        }
        for (int i = 0; i < frame.children.size(); i++) {
            PageItem item = (PageItem) frame.children.elementAt(i);
            if (item instanceof Callback) {
                flush((Callback) item);
            } else if (item.resources > 0) {
                frame.release(item);
            }
        }
    }

    /** Drops decoded images while free memory is below threshold. */
    void trim(int threshold) {
        trim(root, threshold);
    }

    private static void trim(Callback frame, int threshold) {
        if (frame == null) {
            return;
        }
        for (int i = 0; i < frame.children.size(); i++) {
            if (Runtime.getRuntime().freeMemory() >= threshold) {
                return;
            }
            Object o = frame.children.elementAt(i);
            if (o instanceof Callback) {
                trim((Callback) o, threshold);
            } else if (o instanceof ImageSource && ((ImageSource) o).image != null) {
                ((ImageSource) o).image = null;
                System.gc();
            }
        }
    }
}
