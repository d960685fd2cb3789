import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Shows the page's ImageSource with a given id (the data may arrive after the item); of an image
 * strip of several frames only the first is shown. kind 1 makes it a link. Missing art leaves
 * the area blank.
 */
final class ImageItem extends PageItem {
    long id;
    boolean animated;
    boolean fixedSize;
    private final int frames;
    private ImageSource source;

    ImageItem(int x, int y, long id, Callback cb, int frames) {
        this.id = id;
        this.frames = frames;
        frame = cb;
        setBounds(x, y, 0, 0);
    }

    ImageItem(int x, int y, ImageSource source, Callback cb) {
        this(x, y, source.id, cb, 0);
        this.source = source;
        setBounds(x, y, source.getWidth(), source.getHeight());
    }

    final void setWidth(int w) {
        right = x + w;
    }

    final void setHeight(int h) {
        bottom = y + h;
    }

    final void paint() {
        if (source == null && PageLoader.currentPage != null && PageLoader.currentPage.root != null) {
            source = ImageSource.find(PageLoader.currentPage.root, id);
        }
        Image img = source == null ? null : source.getImage();
        if (img == null) {
            return;
        }
        int w = img.getWidth();
        if (frames > 1) {
            w /= frames;
        }
        if (!fixedSize) {
            setBounds(x, y, w, img.getHeight());
        }
        Graphics g = PageLoader.graphics;
        int dx = x - frame.getOffsetX();
        int dy = y - frame.getOffsetY();
        PageLoader.saveClip();
        g.clipRect(dx, dy, getWidth(), getHeight());
        g.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT);
        PageLoader.restoreClip();
        if (kind == 1 && this == ReaderCanvas.currentItem) {
            int color = g.getColor();
            g.setColor(0x316AC5);
            g.drawRect(dx, dy, getWidth() - 1, getHeight() - 1);
            g.setColor(color);
        }
    }

    final boolean handlePointerPressed(int px, int py) {
        if (kind != 1 || !isInside(px, py)) {
            return false;
        }
        if (!RequestSender.busy) {
            TextItem.fire(this);
        }
        return true;
    }

    /** The click tag of a linked image. */
    final String toMarkup() {
        return kind == 1 ? getTag() : "";
    }

    /** An image from PNG (or other supported) bytes; null when they cannot be decoded. */
    static Image decode(byte[] data) {
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** A resource image, or a blank placeholder when it is missing. */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return Image.createImage(1, 1);
        }
    }
}
