import javax.microedition.lcdui.Graphics;

/*
 * A run of page text in one font: plain text (kind 0), a link (kind 1, or 3 for the page's
 * special link THJava.currentLink) or a two-part text whose parts are split by a 0 byte (kind 4;
 * only the first part is shown). The text stays in bytes; find in page searches it and marks the
 * match with highlight.
 */
final class TextItem extends PageItem {
    byte[] text;
    byte flag;
    int id;
    int highlight;
    private final Codec font = PageLoader.currentLayout;

    TextItem(int x, int y, byte[] text, Callback cb, byte style) {
        this.text = text;
        frame = cb;
        setBounds(x, y, font.measure(shown()), font.lineHeight());
    }

    private String shown() {
        String s = Codec.decode(text);
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }

    final void paint() {
        Graphics g = PageLoader.graphics;
        int dx = x - frame.getOffsetX();
        int dy = y - frame.getOffsetY();
        int color = g.getColor();
        boolean link = kind == 1 || kind == 3;
        if (highlight == 1 || link && this == ReaderCanvas.currentItem) {
            g.setColor(highlight == 1 ? 0xFFFF00 : 0x316AC5);
            g.fillRect(dx, dy, getWidth(), getHeight());
            g.setColor(highlight == 1 ? 0 : 0xFFFFFF);
        }
        String s = shown();
        font.draw(g, s, dx, dy + font.ascent());
        if (link) {
            g.drawLine(dx, dy + getHeight() - 1, dx + getWidth() - 1, dy + getHeight() - 1);
        }
        g.setColor(color);
    }

    final boolean handlePointerPressed(int px, int py) {
        if ((kind != 1 && kind != 3) || !isInside(px, py)) {
            return false;
        }
        if (!RequestSender.busy) {
            fire(this);
        }
        return true;
    }

    /** The click tag of a link. */
    final String toMarkup() {
        return kind == 1 || kind == 3 ? getTag() : "";
    }

    /** Sends the click of a link, button or image as THJava does for the selected item. */
    static void fire(PageItem item) {
        THJava.lastUrlPrefix = PageLoader.getPositionTag();
        THJava.selectedObject = item;
        THJava.instance.onCommand(160);
    }
}
