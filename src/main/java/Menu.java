import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A popup menu over the page (InputRouter.currentMenu): entries that fire a command through
 * THJava.onCommand or open a submenu. A menu opens upwards from y (the top of the soft-key bar),
 * a context menu (setContextStyle) downwards from the item it was opened at.
 */
final class Menu {
    Vector items;
    private int x, y, width, rowHeight;
    private int selected, first;
    private boolean contextStyle, compact;
    private Menu parent;
    private Font font = DisplayConstants.listFont;
    private Codec layout;

    /** submenu: opened from another menu's entry, which places it. */
    Menu(int count, int x, int y, boolean submenu) {
        items = new Vector(count > 0 ? count : 8);
        this.x = x;
        this.y = y;
    }

    Menu(int count, int x, int y, Codec layout) {
        this(count, x, y, false);
        this.layout = layout;
    }

    final void addItem(int command, String label, int index, Menu sub) {
        addItem(command, label, (char) 0, index, sub);
    }

    final void addItem(int command, String label, char key, int index, Menu sub) {
        put(new MenuItem(command, label, key, sub), index);
    }

    /** An entry for a favorite, recent page or search provider: its name fires command. */
    final void addAccount(int command, Account account, int index) {
        MenuItem item = new MenuItem(command, account.name, (char) 0, null);
        item.account = account;
        put(item, index);
    }

    /** An entry that shows the list of window titles (command 138). */
    final void addList(String label, int index, Vector titles) {
        if (titles != null) put(new MenuItem(138, label, (char) 0, null), index);
    }

    private void put(MenuItem item, int index) {
        if (index >= items.size()) items.setSize(index + 1);
        items.setElementAt(item, index);
    }

    final void setWidth(int w) {
        width = w;
    }

    final void setContextStyle() {
        contextStyle = true;
    }

    final void setCompact() {
        compact = true;
    }

    final void setSelection(int index) {
        selected = index;
    }

    /** Sizes the menu to its entries (unless a width was set) and drops empty slots. */
    final void layout() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.elementAt(i) == null) items.removeElementAt(i);
        }
        rowHeight = (layout != null ? layout.lineHeight() : font.getHeight()) + (compact ? 2 : 6);
        if (width == 0) {
            for (int i = 0; i < items.size(); i++) {
                width = Math.max(width, textWidth(((MenuItem) items.elementAt(i)).label) + 20);
            }
        }
        width = Math.min(width, THJava.instance.getGameCanvas().getWidth());
        selected = Math.max(0, Math.min(selected, items.size() - 1));
    }

    private int textWidth(String s) {
        return layout != null ? layout.measure(s) : font.stringWidth(s);
    }

    /** Rows that fit between the top of the screen and the soft-key bar. */
    private int rows() {
        return Math.min(items.size(), (DisplayConstants.screenHeight - InputRouter.softKeys.barHeight()) / rowHeight);
    }

    private int top() {
        int h = rowHeight * rows();
        if (contextStyle) return Math.min(y, DisplayConstants.screenHeight - InputRouter.softKeys.barHeight() - h);
        return Math.max(0, y - InputRouter.softKeys.barHeight() - h);
    }

    private int left() {
        return Math.max(0, Math.min(x, THJava.instance.getGameCanvas().getWidth() - width));
    }

    final void paint(Graphics g) {
        if (rowHeight == 0) layout();
        int top = top(), left = left();
        g.setClip(0, 0, THJava.instance.getGameCanvas().getWidth(), DisplayConstants.screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(left, top, width, rowHeight * rows());
        g.setFont(font);
        first = Math.max(Math.min(first, selected), selected - rows() + 1);
        for (int i = first; i < first + rows(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            int rowY = top + (i - first) * rowHeight;
            if (i == selected) {
                g.setColor(0x148FC2);
                g.fillRect(left, rowY, width, rowHeight);
            }
            g.setColor(i == selected ? 0xFFFFFF : 0);
            if (layout != null) layout.draw(g, item.label, left + 4, rowY + rowHeight / 2 + layout.ascent() / 2);
            else g.drawString(item.label, left + 4, rowY + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            if (item.submenu != null) g.drawString(">", left + width - 4, rowY + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(0x808080);
        g.drawRect(left, top, width - 1, rowHeight * rows());
    }

    /** Up and down move, fire or right picks, left goes back to the parent menu; an entry's key picks it. */
    final boolean handleKey(int keyCode) {
        if (rowHeight == 0) layout();
        for (int i = 0; i < items.size(); i++) {
            if (((MenuItem) items.elementAt(i)).key == keyCode && keyCode > 0) {
                choose(i);
                return true;
            }
        }
        switch (BaseScreen.normalizeKey(keyCode)) {
        case Canvas.UP:
        case Canvas.KEY_NUM2:
            selected = selected > 0 ? selected - 1 : items.size() - 1;
            break;
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            selected = selected < items.size() - 1 ? selected + 1 : 0;
            break;
        case Canvas.FIRE:
        case Canvas.RIGHT:
        case Canvas.KEY_NUM5:
            choose(selected);
            break;
        case Canvas.LEFT:
            if (parent != null) InputRouter.showMenu(parent);
            break;
        default:
            return false;
        }
        THJava.instance.getGameCanvas().repaint();
        return true;
    }

    final void handlePress(int px, int py) {
        if (rowHeight == 0) layout();
        int top = top(), left = left();
        if (px >= left && px < left + width && py >= top && py < top + rowHeight * rows()) {
            choose(first + (py - top) / rowHeight);
        }
    }

    private void choose(int i) {
        if (i < 0 || i >= items.size()) return;
        selected = i;
        MenuItem item = (MenuItem) items.elementAt(i);
        if (item.submenu != null) {
            Menu sub = item.submenu;
            sub.parent = this;
            sub.x = left() + width / 2;
            sub.y = top() + (i - first + 1) * rowHeight + InputRouter.softKeys.barHeight();
            sub.layout();
            InputRouter.showMenu(sub);
            return;
        }
        InputRouter.showMenu(null);
        if (item.command == 131) Config.selectedGroup = item.label; // Move to Folder > this folder
        if (item.command == 147) Config.chosenIndex = Config.selectedIndex = Config.items.indexOf(item.account); // the search provider
        THJava.instance.onCommand(item.command);
    }
}
