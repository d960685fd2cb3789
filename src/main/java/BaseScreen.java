import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * A screen drawn over the page (ReaderCanvas.overlay): a list (MenuList) or a message box
 * (AlertBox). Holds its bounds and the drag state; the canvas hands it paint, keys and pointer.
 */
abstract class BaseScreen {
    short left;
    int top, right, bottom;
    int dragStartY, dragRemainder;
    boolean dragContent;

    abstract int getMode();

    abstract void drawContents(Graphics g);

    abstract boolean handleKey(int keyCode, boolean val);

    abstract void handlePress(int x, int y);

    abstract boolean handleDrag(int x, int y);

    abstract void resetDrag();

    abstract void handleCommand(int command);

    final int width() {
        return right - left;
    }

    final int height() {
        return bottom - top;
    }

    final void setWidth(int w) {
        right = left + w;
    }

    final void setHeight(int h) {
        bottom = top + h;
    }

    final boolean contains(int x, int y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /** Comes in front: an open popup menu closes, and so does a message box (it would keep the soft keys). */
    final void title() {
        InputRouter.showMenu(null);
        if (ReaderCanvas.overlay instanceof AlertBox) AlertBox.clear();
    }

    /** The game action of keyCode (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), else keyCode itself. */
    static int normalizeKey(int keyCode) {
        int action = 0;
        try {
            action = THJava.instance.getGameCanvas().getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        return action != 0 && (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) ? action : keyCode;
    }

    /** Closes the screen and gives the page its keys back. */
    void dismiss() {
        if (ReaderCanvas.overlay == this) ReaderCanvas.overlay = null;
        ReaderCanvas.inputLocked = false;
        THJava.refreshMenu();
        THJava.instance.getGameCanvas().repaint();
    }
}
