/*
 * An entry of the start panel's lists (favorites, folders, visited pages, feeds) or of a list
 * the server sends (addresses, search providers). kind: 0 an entry, 1 a folder (its folder is
 * its own name), 2 an entry the server put at the top of the favorites.
 */
final class Account {
    String name;
    String url;
    /** The folder the entry is in; "" or null at the top level. */
    String folder = "";
    int kind;
    byte[] icon;
    long timestamp;
    String text;
    int priority;
    byte[] payload;

    final Account copy() {
        Account a = new Account();
        a.name = name;
        a.url = url;
        a.folder = folder;
        a.kind = kind;
        a.icon = icon;
        a.timestamp = timestamp;
        a.text = text;
        a.priority = priority;
        a.payload = payload;
        return a;
    }
}
