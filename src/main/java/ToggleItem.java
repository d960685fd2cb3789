import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A check box (checkBox), or a radio button (checkBox false) that clears the other radios of the
 * same name on the page; ticked is its state. key is the control's name; label, when given, is
 * drawn to its right. A change is told to the listener, or else sent at once with the control's
 * click tag and "<cb,0|1>".
 */
final class ToggleItem extends PageItem {
    private final byte[] key;
    boolean ticked;
    final boolean checkBox;
    private final String label;

    ToggleItem(int x, int y, int w, int h, byte[] key, boolean ticked, Callback cb, boolean checkBox,
               String label, int kind) {
        this.key = key;
        this.ticked = ticked;
        this.checkBox = checkBox;
        this.label = label;
        this.kind = kind;
        frame = cb;
        setBounds(x, y, w, h);
    }

    /** The control's name. */
    final String getKey() {
        return Codec.decode(key);
    }

    final void paint() {
        Graphics g = PageLoader.graphics;
        int dx = x - frame.getOffsetX();
        int dy = y - frame.getOffsetY();
        int w = getWidth();
        int h = getHeight();
        int color = g.getColor();
        g.setColor(0xFFFFFF);
        if (checkBox) {
            g.fillRect(dx, dy, w, h);
        } else {
            g.fillArc(dx, dy, w, h, 0, 360);
        }
        g.setColor(this == ReaderCanvas.currentItem ? 0x316AC5 : 0x7F9DB9);
        if (checkBox) {
            g.drawRect(dx, dy, w - 1, h - 1);
        } else {
            g.drawArc(dx, dy, w - 1, h - 1, 0, 360);
        }
        g.setColor(0);
        if (ticked && checkBox) {
            g.drawLine(dx + 2, dy + h / 2, dx + w / 2 - 1, dy + h - 3);
            g.drawLine(dx + w / 2 - 1, dy + h - 3, dx + w - 3, dy + 2);
        } else if (ticked) {
            g.fillArc(dx + 2, dy + 2, w - 4, h - 4, 0, 360);
        }
        if (label != null) {
            Font font = DisplayConstants.getFont(0);
            g.setFont(font);
            g.drawString(label, dx + w + 4, dy + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
    }

    final boolean handlePointerPressed(int px, int py) {
        if (kind == 0 || !isInside(px, py)) {
            return false;
        }
        if (RequestSender.busy) {
            return true;
        }
        if (checkBox) {
            ticked = !ticked;
        } else {
            String name = getKey();
            for (int i = 0; i < PageLoader.currentPage.items.size(); i++) {
                ToggleItem radio = (ToggleItem) PageLoader.currentPage.items.elementAt(i);
                if (radio != this && radio.ticked && name.equals(radio.getKey())) {
                    radio.ticked = false;
                    radio.frame.beginUpdate();
                    radio.invalidate();
                    radio.frame.endUpdate();
                }
            }
            ticked = true;
        }
        frame.beginUpdate();
        invalidate();
        frame.endUpdate();
        if (listener != null) {
            listener.handleEvent(this, 0);
        } else {
            RequestSender.busy = true;
            THJava.sendMarkupWithFlag2(toMarkup());
        }
        return true;
    }

    /** The click tag and the ticked state. */
    final String toMarkup() {
        return new StringBuffer().append(getTag()).append("<cb,").append(ticked ? 1 : 0).append(">\r\n").toString();
    }
}
