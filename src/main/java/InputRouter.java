import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * The soft-key bar at the bottom of the canvas (softKeys: a label and a command for the left
 * and the right soft key) and the popup menu that is open over the page (currentMenu), which
 * gets the keys before the page does.
 */
final class InputRouter {
    static InputRouter softKeys;
    static Menu currentMenu;
    /** A widget that keeps the right soft key for itself; null when none. */
    static Object activeWidget;

    private final String[] labels = { "", "" };
    private final int[] commands = new int[2];
    private Font font;

    /** Created when the session starts: becomes the soft-key bar. */
    InputRouter() {
        softKeys = this;
        AppState.commandBar = this;
        reloadFonts();
        DisplayConstants.setScreenHeight(THJava.instance.getGameCanvas().getHeight());
    }

    /** slot 0 left, 1 right; an empty label leaves the key blank. The screen open over the page keeps its keys. */
    final void setKey(String label, int command, int slot) {
        if (ReaderCanvas.overlay != null) return;
        labels[slot] = label == null ? "" : label;
        commands[slot] = command;
    }

    /** The command the soft key of slot fires (0: none). */
    final int getCommand(int slot) {
        return commands[slot];
    }

    final void reloadFonts() {
        font = DisplayConstants.listFont;
    }

    /** The bar's own height. */
    final int barHeight() {
        return font.getHeight() + 4;
    }

    /** The height the text field rows stand 10 pixels above (THJava, InputField): the bar and what a row, font height + 5 tall and framed, needs past those 10. */
    final int getHeight() {
        return barHeight() + AppState.defaultFont.getHeight() + 6 - 10;
    }

    /** Draws the bar along the bottom edge with the left label on the left and the right one on the right. */
    final void paint(Graphics g) {
        int w = THJava.instance.getGameCanvas().getWidth();
        int h = barHeight();
        int y = DisplayConstants.screenHeight - h;
        g.setClip(0, y, w, h);
        g.setColor(0x303030);
        g.fillRect(0, y, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(labels[0], 3, y + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(labels[1], w - 3, y + 2, Graphics.TOP | Graphics.RIGHT);
    }

    /** Opens menu over the page (null closes the open one). */
    static void showMenu(Menu menu) {
        currentMenu = menu;
        THJava.instance.getGameCanvas().repaint();
    }

    static void setFocus(Menu menu) {
        showMenu(menu);
    }

    /** Presses the key of gameAction in the open menu (command 101: the Select soft key). */
    static void focus(int gameAction, Canvas canvas) {
        if (currentMenu != null) {
            currentMenu.handleKey(canvas.getKeyCode(gameAction));
            canvas.repaint();
        }
    }
}
