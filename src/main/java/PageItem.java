/*
 * Base of everything placed on a page: text runs, fields, buttons, images, choices, media and
 * frames (Callback). Bounds are page coordinates; the frame the item sits in scrolls
 * them onto the screen.
 */
abstract class PageItem {
    int x;
    int y;
    int right;
    int bottom;
    /** The frame that holds this item; its offsets scroll the item onto the screen. */
    Callback frame;
    /** 0 plain, 1 selectable; subclasses give further values their own meaning. */
    int kind;
    ScreenListener listener;
    /** Resources (a media player) the item holds; its frame releases them when it drops the item. */
    int resources;

    final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.right = x + w;
        this.bottom = y + h;
    }

    int getWidth() {
        return right - x;
    }

    int getHeight() {
        return bottom - y;
    }

    boolean isInside(int px, int py) {
        return px >= x && px < right && py >= y && py < bottom;
    }

    void paint() {
    }

    boolean handlePointerPressed(int px, int py) {
        return false;
    }

    /** The markup this item adds when its form is sent; empty for items that send nothing. */
    String toMarkup() {
        return "";
    }

    /** Draws the item again into the page buffer. */
    void invalidate() {
        if (PageLoader.graphics != null) {
            paint();
        }
    }

    /**
     * The click tag of the item: "<mc,cx,cy,frameX,offset,frameId>" with the item's centre
     * relative to its frame; items of level-0 frames sit below the header bar.
     */
    String getTag() {
        int offset = frame.y - (frame.level == 0 ? 0 : DisplayInfo.cellHeight);
        return "<mc," + (((x + right) >> 1) - frame.x) + "," + (((y + bottom) >> 1) - DisplayInfo.cellHeight - offset)
                + "," + frame.x + "," + offset + "," + frame.id + ">\r\n";
    }
}
