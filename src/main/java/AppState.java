import javax.microedition.lcdui.Font;

/* What the text field reads of the program: its default font and the soft-key bar it sits above. */
final class AppState {
    static Font defaultFont = DisplayConstants.defaultFont;
    /** The soft-key bar (InputRouter.softKeys), set when it is created. */
    static InputRouter commandBar;
}
