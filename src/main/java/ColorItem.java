/*
 * Sets the paint colour for the page items that follow it.
 */
final class ColorItem extends PageItem {
    int color;

    ColorItem(int rgb) {
        color = rgb;
    }

    final void paint() {
        PageLoader.graphics.setColor(color);
    }
}
