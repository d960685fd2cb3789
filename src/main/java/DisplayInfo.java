import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * The address bar at the top of the page (THJava.pageRenderer): the address being loaded, or the
 * page's title once it is shown. The page's top frame starts below it, so its height
 * (cellHeight = lineHeight = headerHeight) is added to top-level item positions. Also the fonts
 * of the widget cards (bodyFont, titleFont).
 */
final class DisplayInfo {
    static int cellHeight = DisplayConstants.defaultFont.getHeight() + 6;
    static int lineHeight = cellHeight;
    static int headerHeight = cellHeight;
    static Font bodyFont = DisplayConstants.defaultFont;
    static Font titleFont = DisplayConstants.boldFont;

    private final int width;
    private final Codec font;
    String text = "";

    /** A bar as wide as width, measured with the current page font. */
    DisplayInfo(int width) {
        this.width = width;
        font = PageLoader.mediumLayout != null ? PageLoader.mediumLayout : new Codec(1, 1, 0);
        cellHeight = lineHeight = headerHeight = font.lineHeight() + 6;
        DisplayConstants.setScreenHeight(THJava.instance.getGameCanvas().getHeight());
    }

    /** Shows text (an address being loaded); "" shows the current page's title, or its address. */
    void render(String text) {
        if (text == null || text.length() == 0) {
            Page page = PageLoader.currentPage;
            text = page == null ? "" : page.getTitle() != null && page.getTitle().length() > 0 ? page.getTitle() : page.getText();
        }
        this.text = text == null ? "" : text;
    }

    /** Draws the bar just above ReaderCanvas.originY, where the page area starts. */
    void paint(Graphics g) {
        int y = ReaderCanvas.originY - headerHeight;
        g.setColor(0xE8E8E8);
        g.fillRect(0, y, width, headerHeight);
        g.setColor(0x808080);
        g.fillRect(0, y + headerHeight - 1, width, 1);
        g.setColor(0x000000);
        font.draw(g, Crypto.truncate(text, width - 8, font, -1), 4, y + 3 + font.ascent());
    }
}
