import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * The message box over the page (ReaderCanvas.overlay, AlertBox.current): a title, the message
 * wrapped to the box and up to two buttons on the soft keys. The left soft key (command 9001)
 * fires the box's first command, the right one (9002) its second; either closes the box.
 * Types: 1 a notice with OK, 2 a notice without buttons, 3 a question with Yes and No.
 */
final class AlertBox extends BaseScreen {
    static AlertBox current;
    static Font font = DisplayConstants.listFont, altFont = DisplayConstants.altFont;

    String leftLabel, rightLabel;
    boolean cancelable = true;
    Object payload;
    private String heading, text;
    private int leftCommand, rightCommand;
    private int type, kind;
    private Vector lines;
    /** The labels on the soft keys: a caller may set others after show(...), the next paint puts them there. */
    private String shownLeft, shownRight;

    /** A box of the given type (1 OK, 2 no buttons, 3 Yes/No). */
    static AlertBox show(String title, String msg, int type, int cmd1, int cmd2) {
        return show(title, msg, type == 2 ? "" : StringTable.get(type == 3 ? 145 : 48), cmd1,
                type == 3 ? StringTable.get(146) : "", cmd2).setKind(type);
    }

    /** The same, holding payload for the command it fires. */
    static AlertBox show(String title, String msg, int type, int cmd1, int cmd2, Object payload) {
        AlertBox box = show(title, msg, type, cmd1, cmd2);
        box.payload = payload;
        return box;
    }

    /** A box with the given button labels ("" for none). */
    static AlertBox show(String title, String msg, String left, int cmd1, String right, int cmd2) {
        AlertBox box = new AlertBox();
        box.heading = title;
        box.leftLabel = left;
        box.rightLabel = right;
        box.leftCommand = cmd1;
        box.rightCommand = cmd2;
        box.setText(msg, false);
        clear();
        current = box;
        THJava.stopTimers();
        box.open();
        return box;
    }

    /** A progress box (downloads): the left button only closes (hides) it, the right one fires cmd. */
    static AlertBox showDialog(String title, String msg, String left, String right, int cmd) {
        return show(title, msg, left, 0, right, cmd);
    }

    static AlertBox showPrompt(String title, String msg, String left, int cmd1, String right, int cmd2) {
        return show(title, msg, left, cmd1, right, cmd2);
    }

    /** Closes the open box. */
    static void clear() {
        if (current != null) {
            AlertBox box = current;
            current = null;
            if (ReaderCanvas.overlay == box) box.dismiss();
        }
    }

    private void open() {
        shownLeft = leftLabel;
        shownRight = rightLabel;
        ReaderCanvas.overlay = null;
        InputRouter.softKeys.setKey(leftLabel, 9001, 0);
        InputRouter.softKeys.setKey(rightLabel, 9002, 1);
        ReaderCanvas.overlay = this;
        ReaderCanvas.inputLocked = true;
        THJava.instance.getGameCanvas().repaint();
    }

    final AlertBox setKind(int kind) {
        this.kind = kind;
        return this;
    }

    final int getKind() {
        return kind;
    }

    final void setType(int type) {
        this.type = type;
    }

    final int getType() {
        return type;
    }

    final int getMode() {
        return type;
    }

    /** New labels whose keys only close the box (a finished download's "Done"). */
    final void setCommands(String left, String right) {
        leftLabel = left;
        rightLabel = right;
        leftCommand = rightCommand = 0;
        if (current == this && ReaderCanvas.overlay == this) open();
    }

    /** New message text; relayout as the text asks. */
    final void setText(String msg, boolean relayout) {
        text = msg == null ? "" : msg;
        lines = null;
        if (relayout || current == this) THJava.instance.getGameCanvas().repaint();
    }

    final void drawContents(Graphics g) {
        if (current == this && ReaderCanvas.overlay == this && (leftLabel != shownLeft || rightLabel != shownRight)) open();
        ReaderCanvas canvas = THJava.instance.getGameCanvas();
        int w = canvas.getWidth() - 16;
        Vector lines = this.lines;
        if (lines == null) this.lines = lines = Crypto.wrapText(text, w - 8, font, new Vector());
        int lineH = font.getHeight();
        int h = (lines.size() + (heading.length() > 0 ? 1 : 0)) * lineH + 10;
        int maxH = DisplayConstants.screenHeight - InputRouter.softKeys.barHeight() - 8;
        h = Math.min(h, maxH);
        left = 8;
        top = Math.max(4, (maxH - h) / 2);
        setWidth(w);
        setHeight(h);
        g.setClip(left, top, w + 1, h + 1);
        g.setColor(0xFFFFFF);
        g.fillRect(left, top, w, h);
        g.setColor(0x148FC2);
        g.drawRect(left, top, w, h);
        int y = top + 4;
        if (heading.length() > 0) {
            g.setFont(altFont);
            g.drawString(heading, left + 4, y, Graphics.TOP | Graphics.LEFT);
            y += lineH;
        }
        g.setColor(0);
        g.setFont(font);
        for (int i = 0; i < lines.size() && y + lineH <= top + h; i++, y += lineH) {
            g.drawString((String) lines.elementAt(i), left + 4, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, canvas.getWidth(), DisplayConstants.screenHeight);
    }

    /** Fire is the left button. */
    final boolean handleKey(int keyCode, boolean val) {
        if (normalizeKey(keyCode) == Canvas.FIRE && leftLabel != null && leftLabel.length() > 0) {
            THJava.instance.onCommand(9001);
        }
        return true;
    }

    final void handlePress(int x, int y) {
    }

    final boolean handleDrag(int x, int y) {
        return false;
    }

    final void resetDrag() {
    }

    /**
     * 9001 and 9002 (the soft keys while the box is open) close it and fire its command, which
     * still finds the box in current; it stays current only if the command put it back up (118).
     */
    final void handleCommand(int command) {
        if (command != 9001 && command != 9002) return;
        if (command == 9002 && !cancelable && rightCommand == 0) return;
        int cmd = command == 9001 ? leftCommand : rightCommand;
        dismiss();
        if (cmd != 0) THJava.instance.onCommand(cmd);
        if (current == this && ReaderCanvas.overlay != this) current = null;
    }
}
