/* Whether the program is busy loading a page: the text field's caret then stops blinking. */
final class SystemMonitor {
    static boolean isBusy() {
        return Progress.loading;
    }
}
