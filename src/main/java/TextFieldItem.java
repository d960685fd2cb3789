import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A text field of a page or form: inputType 4 text (a text area when wrap is set), 5 password,
 * 6 the start panel's search field, 0 its address field, 3 an editable line of a SettingsForm.
 * Pressing it opens the inline InputField in mode inputType over it (THJava.navigateByCode), or
 * TextEditor's TextBox for a text area and, with inline edit off, for any field of a page form;
 * the value comes back through focused.value and update() or onTextChanged(). fieldId is the id of the form, under which logins are saved. A fixed field
 * only shows the file chosen for an upload.
 */
final class TextFieldItem extends PageItem {
    /** The field being edited. */
    static TextFieldItem focused;

    int inputType;
    byte[] value;
    boolean wrap;
    boolean fixed;
    boolean isUrlField;
    int maxLength;
    int fieldId;
    Font fieldFont;
    Codec pageFont = PageLoader.currentLayout;
    private final int padding;

    TextFieldItem(int x, int y, int w, int h, int inputType, int padding, byte[] value, Callback cb,
                  boolean wrap, int maxLength, int fieldId) {
        this.inputType = inputType;
        this.padding = padding;
        this.value = value;
        this.wrap = wrap;
        this.maxLength = maxLength;
        this.fieldId = fieldId;
        frame = cb;
        kind = 1;
        if (h == 0) {
            int lines = wrap ? lines(shown(), w - 2 * padding - 2).size() : 1;
            h = Math.max(lines, 1) * pageFont.lineHeight() + 2 * padding + 2;
        }
        setBounds(x, y, w, h);
    }

    private String shown() {
        String s = Codec.decode(value);
        if (inputType != 5) {
            return s;
        }
        StringBuffer stars = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            stars.append('*');
        }
        return stars.toString();
    }

    // breaks the text at line ends, and at spaces (or anywhere) where it gets wider than width
    private Vector lines(String s, int width) {
        Vector v = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int space = -1;
            while (end < s.length() && s.charAt(end) != '\n'
                    && (end == start || pageFont.measure(s.substring(start, end + 1)) <= width)) {
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            if (end < s.length() && s.charAt(end) != '\n' && space > start) {
                end = space + 1;
            }
            v.addElement(s.substring(start, end));
            start = end < s.length() && s.charAt(end) == '\n' ? end + 1 : end;
        }
        return v;
    }

    final void paint() {
        Graphics g = PageLoader.graphics;
        int dx = x - frame.getOffsetX();
        int dy = y - frame.getOffsetY();
        int w = getWidth();
        int h = getHeight();
        int color = g.getColor();
        g.setColor(fixed ? 0xEEEEEE : 0xFFFFFF);
        g.fillRect(dx, dy, w, h);
        if (padding > 0 || this == ReaderCanvas.currentItem) {
            g.setColor(this == ReaderCanvas.currentItem ? 0x316AC5 : 0x7F9DB9);
            g.drawRect(dx, dy, w - 1, h - 1);
        }
        g.setColor(0);
        PageLoader.saveClip();
        g.clipRect(dx + 1, dy + 1, w - 2, h - 2);
        int tx = dx + padding + 1;
        int ty = dy + padding + 1 + pageFont.ascent();
        if (wrap) {
            Vector v = lines(shown(), w - 2 * padding - 2);
            for (int i = 0; i < v.size(); i++) {
                pageFont.draw(g, (String) v.elementAt(i), tx, ty + i * pageFont.lineHeight());
            }
        } else {
            pageFont.draw(g, shown(), tx, ty);
        }
        PageLoader.restoreClip();
        g.setColor(color);
    }

    final boolean handlePointerPressed(int px, int py) {
        if (kind == 0 || fixed || !isInside(px, py)) {
            return false;
        }
        if (RequestSender.busy) {
            return true;
        }
        if (wrap && inputType == 4 || Config.renderMode != 1 && (inputType == 4 || inputType == 5)) {
            new TextEditor(this).start();
        } else {
            focused = this; // until the inline box is disposed; the text box keeps its field itself
            InputField.defaultText = Codec.decode(value);
            THJava.navigateByCode(inputType);
        }
        return true;
    }

    /** Takes a pasted value (THJava, command 37) as the TextBox's: kept, and sent or told. */
    final void setText(String s) {
        onTextChanged(s);
    }

    /** Takes a new value; the values of login fields (not a text area) are kept for saving the login (command 160). */
    private void keep(String s) {
        value = Codec.encode(s);
        if (inputType == 5 || inputType == 4 && !wrap) {
            if (THJava.activeHandler == null) {
                THJava.activeHandler = new TypedLogin();
            }
            TypedLogin login = THJava.activeHandler;
            login.form = fieldId;
            if (inputType == 5) {
                if (login.value == null) {
                    login.count++;
                }
                login.value = s;
            } else {
                if (login.key == null) {
                    login.count++;
                }
                login.key = s;
            }
        }
    }

    /** Redraws the field after InputField stored a new value in it. */
    final void update() {
        keep(Codec.decode(value));
        frame.beginUpdate();
        invalidate();
        frame.endUpdate();
    }

    /** The TextBox of TextEditor closed with new text: tell the listener, or send the value. */
    final void onTextChanged(String text) {
        keep(text);
        if (listener != null) {
            listener.handleEvent(this, 0);
        } else {
            THJava.sendMarkup(toMarkup(), 6);
        }
    }

    /** The field's click tag and value: "<tf,hex length,value>". */
    final String toMarkup() {
        String s = Codec.decode(value);
        return new StringBuffer().append(getTag()).append("<tf,").append(Integer.toHexString(s.length()))
                .append(",").append(s).append(">\r\n").toString();
    }
}
