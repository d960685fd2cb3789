import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * An entry of the start panel (a favorite, folder or history entry: title, url, folder, kind) or
 * a line of text or a button of a form, with an optional icon. Pressing it makes it the selected
 * entry and tells the listener, or opens its url. activeEditor is the InputField open over a
 * field of the page or form.
 */
final class EditableItem extends PageItem {
    static EditableItem selected;
    static InputField activeEditor;

    String url;
    String title;
    /** A start panel row's folder ("" at the top level); null for an item of a form or page. */
    String folder;
    int inputMode;
    private Image icon;
    private int style;
    private boolean bold;
    private int color = 0xFFFFFF;
    private Vector lines;

    /** iconData (encoded image bytes) is shown, else icon; the two flags are not used by these callers. */
    EditableItem(int x, int y, int w, int h, byte[] iconData, Callback cb, String url, String title, Image icon,
                 boolean flagA, boolean flagB) {
        this.url = url;
        this.title = title;
        this.icon = iconData != null ? ImageItem.decode(iconData) : icon;
        frame = cb;
        setBounds(x, y, w, h);
    }

    /** style 2 draws a button in the colour set by setColor; bold draws the text bold. */
    final void setStyle(int style, boolean bold) {
        this.style = style;
        this.bold = bold;
    }

    final void setColor(int rgb) {
        color = rgb;
    }

    /** A fixed label of a form: drawn bold. */
    final void markStatic() {
        bold = true;
    }

    private Font font() {
        Font f = DisplayConstants.getFont(0);
        return bold ? Font.getFont(f.getFace(), Font.STYLE_BOLD, f.getSize()) : f;
    }

    /** Sizes the item to its icon and one line of its title. */
    final void prepare() {
        Font f = font();
        int iconW = icon == null ? 0 : icon.getWidth() + 2;
        int h = Math.max(f.getHeight(), icon == null ? 0 : icon.getHeight());
        setBounds(x, y, iconW + f.stringWidth(title), h);
    }

    /** Breaks the title into lines that fit the page width and makes the item as tall as they are. */
    final void wrapLines() {
        Font f = font();
        int width = THJava.instance.getGameCanvas().pageWidth - x - 4 - (icon == null ? 0 : icon.getWidth() + 2);
        lines = Crypto.wrapText(title, width, f, null);
        bottom = y + Math.max(lines.size() * f.getHeight(), icon == null ? 0 : icon.getHeight());
    }

    final void setWidth(int w) {
        right = x + w;
    }

    final void paint() {
        Graphics g = PageLoader.graphics;
        int dx = x - frame.getOffsetX();
        int dy = y - frame.getOffsetY();
        int w = getWidth();
        int h = getHeight();
        int saved = g.getColor();
        boolean current = this == ReaderCanvas.currentItem || this == selected;
        if (style == 2) {
            g.setColor(current ? 0x316AC5 : color);
            g.fillRect(dx, dy, w, h);
            g.setColor(0x7F9DB9);
            g.drawRect(dx, dy, w - 1, h - 1);
        } else if (current || folder != null) {
            g.setColor(current ? 0x316AC5 : 0xFFFFFF);
            g.fillRect(dx, dy, w, h);
        }
        int tx = dx;
        if (icon != null) {
            int ix = title == null || title.length() == 0 ? dx + (w - icon.getWidth()) / 2 : dx;
            g.drawImage(icon, ix, dy + (h - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            tx += icon.getWidth() + 2;
        }
        if (title != null && title.length() > 0) {
            Font f = font();
            g.setFont(f);
            g.setColor(current ? 0xFFFFFF : 0);
            PageLoader.saveClip();
            g.clipRect(dx, dy, w, h);
            if (lines == null) {
                g.drawString(title, tx, dy + (h - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                for (int i = 0; i < lines.size(); i++) {
                    g.drawString((String) lines.elementAt(i), tx, dy + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
            PageLoader.restoreClip();
        }
        g.setColor(saved);
    }

    /** A folder row opens or closes its folder; while a Move is pending a favorites row is where it goes. */
    final boolean handlePointerPressed(int px, int py) {
        if (!isInside(px, py) || listener == null && folder == null && (url == null || url.length() == 0)) {
            return false;
        }
        selected = this;
        if (listener != null) {
            listener.handleEvent(this, 0);
        } else if (THJava.linkPending && folder != null) {
            AccountUtil.moveTo(this);
        } else if (kind == 1 && folder != null) {
            AccountUtil.expandedId = title.equals(AccountUtil.expandedId) ? "" : title;
        } else {
            THJava.sendMarkupDefault(RequestSender.wrapUrl(url));
        }
        return true;
    }
}
