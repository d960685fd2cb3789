import javax.microedition.lcdui.Font;

/*
 * Screen size, colours and the native fonts of the program's own screens (menus, lists, forms,
 * soft-key bar). The page itself is drawn with the Codec page fonts.
 */
final class DisplayConstants {
    /** Canvas height; set when the canvas, the soft-key bar or the title bar is (re)created. */
    static int screenHeight = 320;
    /** Bottom edge of the main popup menus: the screen bottom (the menu opens above the soft-key bar). */
    static int menuTop = 320;
    /** The same edge for the popups that MenuList opens. */
    static int popupBottom = 320;
    /** Space added below the last item of a page. */
    static int pageMargin = 6;
    /** Game action that ends an edit in the text field itself (8 = FIRE) rather than through the canvas. */
    static int keyMode;
    /** Colour of page text; swapped for inputTextColor while a field's background view is drawn. */
    static int textColor = 0x000000;
    static int inputTextColor = 0x000080;

    static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font listFont = defaultFont, altFont = boldFont;
    /** Line pitch of the forms. */
    static int lineHeight = defaultFont.getHeight();

    /** 0 plain, 1 bold, 2 small. */
    static Font getFont(int style) {
        return style == 1 ? boldFont : style == 2 ? smallFont : defaultFont;
    }

    /** The list (0) or title (1) font of the menus and lists, read again after a font change. */
    static Font loadFont(int kind) {
        lineHeight = defaultFont.getHeight();
        return kind == 1 ? boldFont : defaultFont;
    }

    /** The canvas got a new size: the bottom edges follow it. */
    static void setScreenHeight(int h) {
        screenHeight = menuTop = popupBottom = h;
    }
}
