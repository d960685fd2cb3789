/*
 * The page entries of the main menu: page info, the rotated view and, where the phone has files,
 * the saved pages (command 139).
 */
final class Selector {
    /** Adds the entries at index on and returns how many were added. */
    static int addItems(Menu menu, int index) {
        menu.addItem(31, StringTable.get(172), index, null);
        menu.addItem(153, StringTable.get(Settings.zoomEnabled ? 35 : 34), index + 1, null);
        if (THJava.hasFileConnection) menu.addItem(139, StringTable.get(6), index + 2, null);
        return THJava.hasFileConnection ? 3 : 2;
    }
}
