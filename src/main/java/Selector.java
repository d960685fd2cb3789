/*
 * The page entries of the main menu: page info and the rotated view.
 */
final class Selector {
    /** Adds the entries at index on and returns how many were added. */
    static int addItems(Menu menu, int index) {
        menu.addItem(31, StringTable.get(172), index, null);
        menu.addItem(153, StringTable.get(Settings.zoomEnabled ? 35 : 34), index + 1, null);
        return 2;
    }
}
