/*
 * Gets the events of the items on a form: an item was pressed, changed or its input box closed.
 */
interface ScreenListener {
    void handleEvent(PageItem item, int event);
}
