import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * The main screen of the browser. The page is drawn into a page buffer (PageLoader.graphics draws
 * into it); the root frame of the page has the buffer's size and its offsets are the page scroll.
 * paint() shows the buffer, then the header, input box, progress, the open dialog (overlay), the
 * popup menu and the soft-key bar. Keys go to the menu, the dialog, the input box, then the page.
 */
public final class ReaderCanvas extends Canvas implements CommandListener {
    // Dialog/list over the page; while a list is open the page takes no keys
    static BaseScreen overlay;
    static boolean inputLocked;
    static Object activeHandler;
    static Object popup;
    static int x;
    // Focused link (drawn highlighted) and the selected page item
    static PageItem currentItem;
    static PageItem selectedItem;
    static String lastStatus = "";
    // Scroll bars of the page (kept per page by ViewNode / LayoutHost)
    static ScrollBar hScroll;
    static ScrollBar vScroll;
    // Screen y where the page content starts below the header band
    static int contentHeight;
    static int originX;
    static int originY;
    static int offsetY;
    static boolean suppressPaint, pendingKeyboard, backPressed, adjusting, menuShown, redrawPending;
    static int lockState, storageFlags, taskFlags, renderMode, maxPageWidth;
    static int zoomedWidth, zoomedPageWidth, zoomedPageHeight;
    static int zoomMultiplier = 1, zoomDivisor = 1, zoomNumerator = 1, zoomDenominator = 1;
    static Image backBuffer, zoomImage;
    static Sprite zoomSprite;

    // Sizes
    int screenWidth, screenHeight, viewWidth, viewHeight, pageWidth, canvasHeight, bufferWidth, bufferHeight;
    int visibleHeight, displayWidth, topBarHeight, statusBarHeight, toolbarHeight;
    // Extra offsets (0 here: the root frame holds the page scroll)
    int scrollX, scrollY, marginLeft, marginTop, marginX, marginY, offsetX, offsetTop;
    int cursorX, cursorY;
    int orientation, viewMode, splitMode, layoutMode, zoomLevel, loadState, inputMode;
    boolean animate, smoothScroll, overlayActive, dragActive, editing, frozen, pendingFlag, committing, redrawSplit;
    String overlayText;
    Image overlayImage, bookmarkIcon, defaultIcon, titleIcon, searchIcon;
    Object activePopup;
    Vector titleList = new Vector();
    private THJava owner;
    private Image pageBuffer;
    private boolean rendering, fullRedraw;
    private int scrollAmount, dragX, dragY;

    ReaderCanvas() {
        setFullScreenMode(true);
        setSize(getWidth(), getHeight(), false);
    }

    /** Takes the screen size: view, page width and the page buffer (turned in the rotated view). */
    void setSize(int w, int h, boolean redraw) {
        screenWidth = w;
        screenHeight = h;
        if (owner != null) Settings.landscape = Settings.zoomEnabled;
        if (Settings.zoomEnabled) orientation = viewMode = splitMode = 0; // a split view set before the turn ends with it
        displayWidth = viewWidth = pageWidth = bufferWidth = viewWidth();
        viewHeight = canvasHeight = bufferHeight = visibleHeight = topBarHeight = viewHeight();
        DisplayConstants.screenHeight = h;
        pageBuffer = Image.createImage(bufferWidth, bufferHeight);
        layoutView();
        if (redraw) {
            if (THJava.inBrowsePanel && !THJava.inMediaMode) RequestSender.flushQueue(PageLoader.exitCode, false); // made again across the new width
            else if (PageLoader.currentPage != null) PageLoader.currentPage.setPosition(0, 0, bufferWidth, bufferHeight);
            layoutPage();
            if (InputRouter.softKeys != null) THJava.refreshMenu(); // the menu that turned the view has closed
            repaint();
        }
    }

    protected void sizeChanged(int w, int h) {
        if (w != screenWidth || h != screenHeight) setSize(w, h, true);
    }

    /** Sizes are read again after the settings are loaded; placeholder icons. */
    void initDisplay() {
        setSize(getWidth(), getHeight(), false);
        bookmarkIcon = Image.createImage(12, 12);
        defaultIcon = Image.createImage(12, 12);
        searchIcon = Image.createImage(12, 12);
    }

    /**
     * The MIDlet gets the canvas's commands and makes the ones its screens share; a rotated view
     * kept from the last run comes back.
     */
    void setOwner(THJava midlet) {
        owner = midlet;
        setCommandListener(this);
        midlet.refreshCommands();
        if (Settings.landscape) midlet.onCommand(153);
    }

    static void show(Displayable d) {
        Display.getDisplay(THJava.instance).setCurrent(d);
    }

    static void setScreen(Displayable d) { show(d); }

    static void display(Displayable d) { show(d); }

    static void showForm(Displayable d) { show(d); }

    /** The page buffer becomes where PageLoader draws. */
    static void layoutView() {
        ReaderCanvas rc = THJava.instance.getGameCanvas();
        if (rc == null || rc.pageBuffer == null) return;
        Graphics g = rc.pageBuffer.getGraphics();
        PageLoader.setGraphics(g);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, rc.bufferWidth, rc.bufferHeight);
    }

    Image getPageBuffer() { return pageBuffer; }

    Image getBuffer() { return pageBuffer; }

    /** The page's view: the screen, or across it in the rotated view (Settings.zoomEnabled). */
    int viewWidth() { return Settings.zoomEnabled ? screenHeight : screenWidth; }

    int viewHeight() { return Settings.zoomEnabled ? screenWidth : screenHeight; }

    int getViewWidth() { return viewWidth; }

    int getViewHeight() { return viewHeight; }

    int screenWidth() { return viewWidth(); }

    int screenHeight() { return viewHeight(); }

    int getViewMode() { return viewMode; }

    private static Callback root() {
        return PageLoader.currentPage == null ? null : PageLoader.currentPage.root;
    }

    /** Draws the whole page again into the page buffer. */
    private void redrawPage() {
        Graphics g = PageLoader.graphics;
        if (g == null || frozen) return;
        g.setClip(0, 0, bufferWidth, bufferHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, bufferWidth, bufferHeight);
        g.setColor(0);
        if (PageLoader.currentPage != null) PageLoader.currentPage.refresh();
        g.setClip(0, 0, bufferWidth, bufferHeight);
    }

    void setFullRedraw(boolean full) { fullRedraw = full; }

    /** Lays the page out on the buffer and draws it. */
    void layoutPage() {
        Callback root = root();
        if (root != null) root.layout();
        redrawPage();
    }

    void layoutPage(Page page, int w, int h) {
        page.setPosition(0, 0, w, h);
        layoutPage();
    }

    void clearLayout() {
        currentItem = null;
        Graphics g = PageLoader.graphics;
        if (g != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, bufferWidth, bufferHeight);
        }
    }

    void beginLayout() { frozen = true; }

    void endLayout() {
        frozen = false;
        layoutPage();
        repaint();
    }

    /** A page brought back from the page cache (THJava.openPage): the title bar names it. */
    void onPageChanged() {
        currentItem = null;
        layoutView();
        if (THJava.pageRenderer != null) THJava.pageRenderer.render("");
    }

    /** Shows the current page (a form just put in place) from its top. */
    void resetScroll() {
        scrollX = scrollY = cursorX = cursorY = 0;
        scrollTo(0, 0);
    }

    void resetSelection() {
        currentItem = null;
        selectedItem = null;
    }

    /** A new page: nothing focused, no start panel entry selected. */
    void resetView() {
        resetScroll();
        resetSelection();
        EditableItem.selected = null;
        contentHeight = DisplayInfo.cellHeight;
    }

    void reset() {
        resetView();
        layoutPage();
        repaint();
    }

    void setRendering(boolean on) {
        rendering = on;
        if (!on) {
            layoutPage();
            repaint();
        }
    }

    boolean isRendering() { return rendering; }

    boolean isBusy() { return rendering; }

    /** Shows what the loader has drawn so far. */
    void flushBuffer() {
        redrawPage();
        repaint();
    }

    void refresh() {
        redrawPage();
        repaint();
    }

    void refreshPage() { refresh(); }

    void drawItem(PageItem item, int mode, Graphics g) {
        item.paint();
        repaint();
    }

    /** Scrolls the page so that page point (x, y) is at the top left; with no page, the screen is cleared. */
    void scrollTo(int x, int y) {
        Callback root = root();
        if (root == null) {
            refresh();
            return;
        }
        root.offsetX = x;
        root.offsetY = y;
        root.layout();
        if (THJava.mediaClip != null) THJava.mediaClip.updateVisibility();
        contentHeight = DisplayInfo.cellHeight - root.offsetY;
        if (vScroll != null && root.maxHeight > 0) vScroll.setPosition(root.offsetY * (vScroll.bottom - vScroll.top) / root.maxHeight);
        if (hScroll != null && root.maxWidth > 0) hScroll.setPosition(root.offsetX * (hScroll.right - hScroll.left) / root.maxWidth);
        redrawPage();
        repaint();
    }

    void setScrollAmount(int amount) { scrollAmount = amount; }

    /** Scrolls by the set amount (or a step) in the direction of a game action. */
    void scroll(int action) {
        Callback root = root();
        if (root == null) return;
        int step = scrollAmount > 0 ? scrollAmount : viewHeight / 3;
        scrollAmount = 0;
        int sx = root.offsetX;
        int sy = root.offsetY;
        if (action == UP) sy -= step;
        else if (action == DOWN) sy += step;
        else if (action == LEFT) sx -= viewWidth / 3;
        else if (action == RIGHT) sx += viewWidth / 3;
        scrollTo(sx, sy);
    }

    void setOrientation(int mode) {
        orientation = viewMode = splitMode = Settings.zoomEnabled ? 0 : mode; // the turned view is single: it keeps the soft-key bar, Find and Select
        layoutPage();
        repaint();
    }

    void setViewMode(int mode) { setOrientation(mode); }

    void setSplitMode(int mode) { setOrientation(mode); }

    void toggleView() { setOrientation(orientation == 0 ? 2 : 0); }

    void fitToWidth() {
        zoomNumerator = zoomDenominator = 1;
    }

    void initZoom() { zoomLevel = 1; }

    void setInputMode(int mode) {
        inputMode = mode;
        repaint();
    }

    /**
     * On the start panel the focused row is the selected entry that the menu acts on. An item that
     * takes no focus (a form's first label) hands it to the page's first item that does.
     */
    void focusItem(PageItem item, int dx, int dy) {
        PageItem old = currentItem;
        if (item != null && !focusable(item)) {
            Vector items = new Vector();
            collect(root(), items);
            item = items.isEmpty() ? null : (PageItem) items.elementAt(0);
        }
        if (THJava.inBrowsePanel && !THJava.inMediaMode) {
            EditableItem.selected = item instanceof EditableItem && ((EditableItem) item).folder != null ? (EditableItem) item : null;
        }
        currentItem = selectedItem = item;
        if (old != null) redrawPage(); // the old focus's highlight goes with what lies under it
        if (item == null) return;
        Callback root = root();
        int top = item.y - item.frame.getOffsetY();
        int bottom = item.bottom - item.frame.getOffsetY();
        if (root != null && (top < DisplayInfo.cellHeight || bottom > pageBottom())) {
            scrollTo(root.offsetX, root.offsetY + (top < DisplayInfo.cellHeight ? top - DisplayInfo.cellHeight : bottom - pageBottom() + 4));
        } else {
            item.invalidate();
            repaint();
        }
    }

    void selectItem(Object item, int dx, int dy) {
        if (item instanceof PageItem) focusItem((PageItem) item, dx, dy);
    }

    /** Select mode (THJava's pendingKeyboard, ended by command 2): Fire takes the focused link's text. */
    void startSelection(int px, int py) {
        pendingKeyboard = true;
    }

    /** The text of the focused link (or nothing) becomes the status text. */
    void captureText() {
        lastStatus = currentItem instanceof TextItem ? Codec.decode(((TextItem) currentItem).text) : "";
    }

    void showStatus() {
        AlertBox.show(StringTable.get(58), new StringBuffer().append(StringTable.get(42)).append(": ")
                .append(Settings.networkStatus).toString(), 1, 0, 0);
    }

    /** Action 13: back. */
    void runAction(int action) {
        if (action == 13) owner.onCommand(113);
    }

    void refreshCommands() {
        owner.refreshCommands();
        updateSoftKeys();
    }

    /** Nothing is held besides the commands the caller removed. */
    void resetCommands() {}

    /** Phones without a drawn soft-key bar get the two soft keys as commands. */
    void updateSoftKeys() {
        removeCommand(THJava.softKeyLeft);
        removeCommand(THJava.softKeyRight);
        if (InputRouter.softKeys.getCommand(0) != 0) addCommand(THJava.softKeyLeft);
        if (InputRouter.softKeys.getCommand(1) != 0) addCommand(THJava.softKeyRight);
    }

    public void commandAction(Command c, Displayable d) {
        fireSoftKey(c == THJava.softKeyRight || c.getCommandType() == Command.BACK ? 1 : 0);
    }

    private void fireSoftKey(int slot) {
        int cmd = InputRouter.softKeys.getCommand(slot);
        if (cmd != 0) THJava.instance.onCommand(cmd);
        repaint();
    }

    static void releaseCaches() {
        backBuffer = null;
        zoomImage = null;
        zoomSprite = null;
        System.gc();
    }

    static void onMemoryLow() { releaseCaches(); }

    /** After running out of memory in the text box: back to the page. */
    static void recover() {
        releaseCaches();
        show(THJava.instance.getGameCanvas());
    }

    /**
     * The page (with the inline video's status drawn again), its scroll bars and, in the view of
     * orientation 0 only, the address bar; in the rotated view they go into zoomImage, which
     * zoomSprite shows turned a quarter. Then what is open over the page, and the soft-key bar,
     * which the full-screen view (orientation 2) shows only while a menu or box is open.
     */
    protected void paint(Graphics g) {
        if (suppressPaint) return;
        if (!rendering && InputField.current == null && AccountUtil.stale()) redrawPage();
        g.setClip(0, 0, screenWidth, screenHeight);
        Graphics pg = Settings.zoomEnabled && zoomSprite != null ? zoomImage.getGraphics() : g;
        if (THJava.mediaClip != null && THJava.mediaClip.frame == root()) THJava.mediaClip.invalidate();
        if (pageBuffer != null) {
            pg.drawImage(pageBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            pg.setColor(0xFFFFFF);
            pg.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (hScroll != null) hScroll.paint(pg, 0, 0);
        if (vScroll != null) vScroll.paint(pg, 0, 0);
        if (THJava.pageRenderer != null && orientation == 0) {
            Callback root = root();
            int saved = originY;
            originY = DisplayInfo.headerHeight - (root == null ? 0 : root.offsetY);
            THJava.pageRenderer.paint(pg);
            originY = saved;
        }
        if (pg != g) {
            zoomSprite.setPosition(0, 0);
            zoomSprite.paint(g);
        }
        if (InputField.current != null) InputField.current.paint(g);
        // the find box's "not found" message goes over the box, above the soft-key bar
        int bar = InputRouter.softKeys == null ? 0 : InputRouter.softKeys.barHeight();
        g.translate(0, -bar);
        THJava.instance.paintSearchBox(g);
        g.translate(0, bar);
        if (Progress.loading && THJava.instance.progress != null) THJava.instance.progress.paint(g);
        if (overlay != null) overlay.drawContents(g);
        if (InputRouter.currentMenu != null) InputRouter.currentMenu.paint(g);
        if (InputRouter.softKeys != null && (orientation == 0 || overlay != null || InputRouter.currentMenu != null)) {
            InputRouter.softKeys.paint(g);
        }
    }

    /** Soft keys fire their command; otherwise the menu, the dialog, the input box, then the page. */
    public void keyPressed(int keyCode) {
        if (InputRouter.softKeys != null && (keyCode == -6 || keyCode == -21 || keyCode == -7 || keyCode == -22)) {
            fireSoftKey(keyCode == -6 || keyCode == -21 ? 0 : 1);
            return;
        }
        if (InputRouter.currentMenu != null) {
            InputRouter.currentMenu.handleKey(keyCode);
        } else if (overlay != null) {
            overlay.handleKey(keyCode, true);
        } else if (InputField.current != null) {
            InputField.current.handleKeyPress(keyCode);
        } else if (!inputLocked) {
            onKey(keyCode);
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        int action = gameAction(keyCode);
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT) keyPressed(keyCode);
    }

    private int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Page keys: up/down move between links (scrolling when none is near), left/right scroll, fire opens. */
    void onKey(int keyCode) {
        if (keyCode == KEY_NUM5) {
            if (!THJava.inBrowsePanel) toggleView();
            return;
        }
        Callback frame = currentItem == null ? null : currentItem.frame;
        while (frame != null && frame.frame != null) frame = frame.frame;
        if (frame != root()) currentItem = null; // an item of a form that has closed
        int action = gameAction(keyCode);
        if (action == FIRE) {
            if (pendingKeyboard) {
                captureText();
                owner.onCommand(164);
            } else if (currentItem != null) {
                PageItem item = currentItem;
                int cx = (item.x + item.right) >> 1;
                int cy = (item.y + item.bottom) >> 1;
                item.handlePointerPressed(cx, cy);
            }
        } else if (action == UP || action == DOWN) {
            moveFocus(action == DOWN);
        } else if (action == LEFT || action == RIGHT) {
            scroll(action);
        }
    }

    private static void collect(Callback frame, Vector out) {
        for (int i = 0; i < frame.children.size(); i++) {
            PageItem item = (PageItem) frame.children.elementAt(i);
            if (item instanceof Callback) collect((Callback) item, out);
            else if (focusable(item)) out.addElement(item);
        }
    }

    private static boolean focusable(PageItem item) {
        return (item.kind != 0 || item instanceof EditableItem && ((EditableItem) item).folder != null) && item.frame != null;
    }

    /** Where the page is hidden by the soft-key bar (which lies along its side in the rotated view), or by the find row while it is open. */
    int pageBottom() {
        if (InputRouter.softKeys == null || Settings.zoomEnabled) return viewHeight;
        return viewHeight - (InputField.current != null && InputField.current.mode == 2 ? InputRouter.softKeys.getHeight() + 10 : InputRouter.softKeys.barHeight());
    }

    private boolean onScreen(PageItem item) {
        int oy = item.frame.getOffsetY();
        return item.y - oy < pageBottom() && item.bottom - oy > DisplayInfo.cellHeight;
    }

    /** Focuses the next link in the direction if it is on screen, else scrolls a step and focuses it if it has come on screen (or keeps the focus while its link is). */
    private void moveFocus(boolean down) {
        Callback root = root();
        if (root == null) return;
        Vector items = new Vector();
        collect(root, items);
        int i = currentItem == null ? -1 : items.indexOf(currentItem);
        PageItem next = null;
        if (down) {
            for (int j = i + 1; j < items.size() && next == null; j++) {
                PageItem it = (PageItem) items.elementAt(j);
                if (it.bottom - it.frame.getOffsetY() > DisplayInfo.cellHeight) next = it;
            }
        } else {
            for (int j = (i < 0 ? items.size() : i) - 1; j >= 0 && next == null; j--) {
                PageItem it = (PageItem) items.elementAt(j);
                if (it.y - it.frame.getOffsetY() < pageBottom()) next = it;
            }
        }
        boolean canScroll = down ? root.offsetY < root.maxOffsetY() : root.offsetY > 0;
        if (next != null && (onScreen(next) || !canScroll)) {
            focusItem(next, 0, 0);
        } else if (canScroll) {
            PageItem old = currentItem;
            scroll(down ? DOWN : UP);
            if (next != null && onScreen(next)) {
                focusItem(next, 0, 0);
            } else if (old != null && !onScreen(old)) {
                currentItem = null;
                if (old == EditableItem.selected) EditableItem.selected = null;
                redrawPage();
            }
        }
    }

    protected void pointerPressed(int px, int py) {
        dragX = px;
        dragY = py;
        if (InputRouter.softKeys != null && py >= screenHeight - InputRouter.softKeys.barHeight()) {
            fireSoftKey(px < screenWidth / 2 ? 0 : 1);
            return;
        }
        if (InputRouter.currentMenu != null) {
            InputRouter.currentMenu.handlePress(px, py);
        } else if (overlay != null) {
            overlay.handlePress(px, py);
        } else if (InputField.current != null) {
            InputField.current.handleTap(px, py);
        } else if (!inputLocked) {
            Callback root = root();
            if (root != null) root.handlePointerPressed(px + root.offsetX, py + root.offsetY);
        }
        repaint();
    }

    protected void pointerDragged(int px, int py) {
        if (overlay != null) {
            overlay.handleDrag(px, py);
        } else if (InputRouter.currentMenu == null && InputField.current == null) {
            Callback root = root();
            if (root != null) scrollTo(root.offsetX + dragX - px, root.offsetY + dragY - py);
        }
        dragX = px;
        dragY = py;
        repaint();
    }

    protected void pointerReleased(int px, int py) {
        if (overlay != null) overlay.resetDrag();
        else if (InputField.current != null) InputField.current.handlePointerReleased(px, py);
        repaint();
    }
}
