/*
 * Font switch: makes the page layout font of its size the current one for the items painted
 * after it.
 */
final class Panel extends PageItem {
    private final int size;

    Panel(int size) {
        this.size = size;
    }

    final void paint() {
        if (size == PageLoader.layoutSizes[2]) {
            PageLoader.currentLayout = PageLoader.largeLayout;
        } else if (size == PageLoader.layoutSizes[1]) {
            PageLoader.currentLayout = PageLoader.mediumLayout;
        } else {
            PageLoader.currentLayout = PageLoader.smallLayout;
        }
    }
}
