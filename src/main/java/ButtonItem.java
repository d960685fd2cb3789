import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A form button with a centred label. Pressing it sends its click (or tells the listener); the
 * browse button of a file-upload field (canSelect) opens the file list instead and the chosen
 * name is shown in its actionHandler field. id is the form id under which a login is saved.
 */
final class ButtonItem extends PageItem {
    private final byte[] label;
    int id;
    boolean canSelect;
    TextFieldItem actionHandler;
    Font font;
    private final Codec metrics = PageLoader.currentLayout;

    ButtonItem(int x, int y, int w, int h, byte[] label, Callback cb, int id) {
        this.label = label;
        this.id = id;
        frame = cb;
        kind = 1;
        setBounds(x, y, w, h);
    }

    /** The label text. */
    final String getKey() {
        return Codec.decode(label);
    }

    final void paint() {
        Graphics g = PageLoader.graphics;
        int dx = x - frame.getOffsetX();
        int dy = y - frame.getOffsetY();
        int w = getWidth();
        int h = getHeight();
        int color = g.getColor();
        Crypto.drawBox(g, dx, dy, w, h, -3947581, -11842738, 0, 0, 0);
        g.setColor(this == ReaderCanvas.currentItem ? 0x316AC5 : 0x7F9DB9);
        g.drawRect(dx, dy, w - 1, h - 1);
        g.setColor(0);
        String text = getKey();
        PageLoader.saveClip();
        g.clipRect(dx, dy, w, h);
        if (font != null) {
            g.setFont(font);
            g.drawString(text, dx + (w - font.stringWidth(text)) / 2, dy + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            metrics.draw(g, text, dx + (w - metrics.measure(text)) / 2, dy + (h - metrics.lineHeight()) / 2 + metrics.ascent());
        }
        PageLoader.restoreClip();
        g.setColor(color);
    }

    final boolean handlePointerPressed(int px, int py) {
        if (kind == 0 || !isInside(px, py)) {
            return false;
        }
        if (RequestSender.busy) {
            return true;
        }
        if (canSelect) {
            // the list opens on the folder of the file chosen last (FileTask leaves its path on the file)
            FileTask.setPath(FileTask.getPath().substring(0, FileTask.getPath().lastIndexOf('/') + 1));
            FileTask.editor = this;
            FileTask.startTask((byte) 1);
        } else if (listener != null) {
            listener.handleEvent(this, 0);
        } else {
            TextItem.fire(this);
        }
        return true;
    }

    /**
     * The click tag of the button. A form with a saved login sends its login fields' values with
     * it (InputField.finish holds them back); the login typed is then no longer kept for saving.
     */
    final String toMarkup() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; id != 0 && Settings.hasKey("" + id) && i < frame.children.size(); i++) {
            Object o = frame.children.elementAt(i);
            if (o instanceof TextFieldItem && ((TextFieldItem) o).fieldId == id) b.append(((TextFieldItem) o).toMarkup());
        }
        THJava.activeHandler = null;
        return b.append(getTag()).toString();
    }
}
