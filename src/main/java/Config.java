import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/*
 * The page index (PageLoader.config): the start panel's lists of Accounts - favorites with
 * their folders (tab 2), visited pages (recent, tab 0), feeds (tab 1) - the addresses
 * and window titles the server sends, and the statics of the lists and folders other screens
 * use. Lists and folders are kept across runs in record stores, one record each.
 */
final class Config {
    Vector favorites, recent, feeds, entries;
    /** Folder names, in the order of their folder entries. */
    Vector folders = new Vector();
    /** The rows the favorites tab shows besides its top-level entries (folders, an open folder). */
    Vector pending = new Vector();
    String[] titles = new String[0], values = new String[0];
    int titleCount;
    /** Set by checkUrl: the page is not among the feeds yet. */
    boolean ready;
    /** The feeds list changed. */
    boolean dirty;

    /** Font packages (opcode 76), languages (opcode 77), search providers (opcode 80, kept with the settings). */
    static Vector records = new Vector(), devices = new Vector(), items = new Vector();
    /** Saved pages: name and path, by turns (kept with the settings, so a rename stays). */
    static Vector books = new Vector();
    static String bookPath = "/", downloadPath = "/";
    /** 1: text is edited inline in the page (the "inline edit" setting), 0: in a text box. */
    static byte renderMode = 1;
    static int requestFlags;
    static String selectedGroup = "";
    static int selectedIndex = -1;
    /** The search provider chosen (command 147), kept with the settings: a new list (opcode 80) selects it again. */
    static int chosenIndex = -1;
    static String title = "";
    static int version, lastError, lastCode;
    static byte flagByte, deviceMode;
    static boolean dirtyFlag, bookmarksDirty, historyDirty, downloadsDirty;

    Config() {
        favorites = readList("favorites");
        recent = readList("recent");
        feeds = readList("feeds");
        entries = readList("entries");
        items = readList("providers");
        for (int i = 0; i < favorites.size(); i++) {
            Account a = (Account) favorites.elementAt(i);
            if (a.kind == 1) {
                folders.addElement(a.name);
            }
        }
        try {
            DataInputStream in = read("config");
            bookPath = in.readUTF();
            Settings.inputStyle = renderMode = in.readByte();
            chosenIndex = selectedIndex = in.readInt();
            Vector kept = new Vector();
            for (int n = in.readInt(); n > 0; n--) kept.addElement(in.readUTF());
            books = kept;
        } catch (Exception e) {
        }
        try {
            downloadPath = read("downloads").readUTF();
        } catch (Exception e) {
        }
    }

    static DataInputStream read(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static void write(String store, byte[] data) {
        try {
            try {
                RecordStore.deleteRecordStore(store);
            } catch (Exception e) {
            }
            RecordStore rs = RecordStore.openRecordStore(store, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static Vector readList(String store) {
        Vector list = new Vector();
        try {
            DataInputStream in = read(store);
            for (int n = in.readInt(); n > 0; n--) {
                Account a = new Account();
                a.name = in.readUTF();
                a.url = in.readUTF();
                a.folder = in.readUTF();
                a.kind = in.readInt();
                a.timestamp = in.readLong();
                a.text = in.readUTF();
                a.priority = in.readInt();
                a.payload = readBytes(in);
                a.icon = readBytes(in);
                list.addElement(a);
            }
        } catch (Exception e) {
        }
        return list;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static void writeList(String store, Vector list) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                Account a = (Account) list.elementAt(i);
                out.writeUTF(a.name == null ? "" : a.name);
                out.writeUTF(a.url == null ? "" : a.url);
                out.writeUTF(a.folder == null ? "" : a.folder);
                out.writeInt(a.kind);
                out.writeLong(a.timestamp);
                out.writeUTF(a.text == null ? "" : a.text);
                out.writeInt(a.priority);
                writeBytes(out, a.payload);
                writeBytes(out, a.icon);
            }
            write(store, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b == null ? -1 : b.length);
        if (b != null) {
            out.write(b);
        }
    }

    /** A page was shown (opcode 3): it goes to the top of the visited pages. */
    final void addHistoryEntry(String title, String url, String target, byte[] extra) {
        Account a = AccountUtil.findByUrl(url, recent, 0);
        if (a != null) {
            recent.removeElement(a);
        }
        a = new Account();
        a.name = title;
        a.url = url;
        a.text = target;
        a.payload = extra;
        a.timestamp = Crypto.now();
        recent.insertElementAt(a, 0);
        if (recent.size() > 30) {
            recent.removeElementAt(30);
        }
        historyDirty = true;
    }

    /** The server adds a favorite (opcode 43); an empty url means the page shown. */
    final void addBookmark(String title, String url) {
        if (url.length() == 0 && PageLoader.currentPage != null) {
            url = PageLoader.currentPage.getText();
        }
        if (AccountUtil.findByUrl(url, favorites, 0) == null) {
            Account a = new Account();
            a.name = title;
            a.url = url;
            a.timestamp = Crypto.now();
            favorites.addElement(a);
            bookmarksDirty = true;
            AccountUtil.needsRepaint = true;
        }
    }

    /** An address the server offers for the address box (opcode 69). */
    final void addEntry(String name, String url, byte[] extra) {
        Account a = new Account();
        a.name = name;
        a.url = url;
        a.payload = extra;
        entries.addElement(a);
    }

    /** A window's title (opcode 70), at its index in the windows list. */
    final void addListEntry(String title, int index) {
        if (index >= titles.length) {
            String[] t = new String[index + 1];
            String[] v = new String[index + 1];
            System.arraycopy(titles, 0, t, 0, titles.length);
            System.arraycopy(values, 0, v, 0, values.length);
            titles = t;
            values = v;
        }
        titles[index] = title;
        values[index] = title;
        titleCount = index + 1;
    }

    final void checkUrl(String url) {
        ready = AccountUtil.findByUrl(url, feeds, 0) == null;
    }

    final void clearPending() {
        pending.removeAllElements();
        titleCount = 0;
    }

    /** Writes the server-sent lists and the favorites now. */
    final void flush() {
        writeList("entries", entries);
        saveBookmarks();
    }

    static void saveBookmarks() {
        if (bookmarksDirty || historyDirty || dirtyFlag) {
            writeList("favorites", PageLoader.config.favorites);
            bookmarksDirty = false;
            dirtyFlag = false;
        }
    }

    final void saveFeeds() {
        if (dirty) {
            writeList("feeds", feeds);
            dirty = false;
        }
    }

    final void saveHistory() {
        if (historyDirty) {
            writeList("recent", recent);
            historyDirty = false;
        }
    }

    static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(bookPath);
            out.writeByte(renderMode);
            out.writeInt(selectedIndex);
            out.writeInt(books.size());
            for (int i = 0; i < books.size(); i++) out.writeUTF(books.elementAt(i).toString());
            write("config", bytes.toByteArray());
            writeList("providers", items);
        } catch (Exception e) {
        }
    }

    static void saveCookies() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(Settings.logins.size());
            Enumeration keys = Settings.logins.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                TaggedValue login = (TaggedValue) Settings.logins.get(key);
                out.writeUTF(key);
                out.writeUTF(login.name);
                out.writeUTF(login.value);
                out.writeByte(login.kind);
            }
            write("logins", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    static void saveDownloads() {
        if (downloadsDirty) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new DataOutputStream(bytes).writeUTF(downloadPath);
                write("downloads", bytes.toByteArray());
                downloadsDirty = false;
            } catch (Exception e) {
            }
        }
    }

    /** After the font packages list (opcode 76): packages whose fonts are stored are marked. */
    static void load() {
        for (int i = 0; i < records.size(); i++) {
            DataRecord r = (DataRecord) records.elementAt(i);
            if (r.state == 0 && Codec.isRecordAvailable(r.type, Settings.fontSize)) {
                r.state = 1;
            }
        }
    }

    /** After the languages list (opcode 77): the menus show the language choice. */
    static void refresh() {
        THJava.refreshMenu();
    }

    /** After the search providers list (opcode 80): the start panel is drawn anew. */
    static void finish() {
        if (chosenIndex >= 0 && chosenIndex < items.size()) selectedIndex = chosenIndex;
        AccountUtil.needsRepaint = true;
    }
}
