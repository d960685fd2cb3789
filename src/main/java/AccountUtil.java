import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * A tab of the start panel (tab 0 visited pages, 1 feeds, 2 favorites; PageLoader.onExit makes
 * the three) and the static handling of those lists. The selected tab (screen) puts one
 * EditableItem per entry into its frame from child index pad on, anew whenever a list or the
 * open folder (expandedId) changed; store(op) applies the start panel's and the bookmark
 * form's edits to the lists.
 */
final class AccountUtil extends PageItem {
    static AccountUtil screen;
    /** The start panel's address field. */
    static TextFieldItem accountField;
    static Account selectedAccount, linkSource, linkTarget;
    static String defaultAccount = "", expandedId = "", linkLabel = "", searchText = "";
    static boolean listChanged, needsRepaint, reloadBookmarks, reloadHistory;

    byte tab;
    private final boolean selected;
    private final int pad;
    private String shownFolder;

    AccountUtil(int x, int y, int w, int h, byte tab, boolean selected, int pad, Callback frame) {
        setBounds(x, y, w, h);
        this.tab = tab;
        this.selected = selected;
        this.pad = pad;
        this.frame = frame;
        if (selected) {
            screen = this;
            needsRepaint = true;
        }
    }

    final void paint() {
        Graphics g = PageLoader.graphics;
        int dx = x - frame.getOffsetX();
        int dy = y - frame.getOffsetY();
        g.setColor(selected ? 0x316AC5 : 0xD6E4F2);
        g.fillRoundRect(dx, dy, getWidth(), getHeight() + 8, 8, 8);
        if (this == ReaderCanvas.currentItem) { // the focused tab, as fields and rows show theirs
            g.setColor(selected ? 0xFFFFFF : 0x316AC5);
            g.drawRoundRect(dx + 1, dy + 1, getWidth() - 3, getHeight() + 5, 8, 8);
        }
        String label = StringTable.get(tab == 0 ? 80 : tab == 1 ? 110 : 30);
        Codec f = PageLoader.mediumLayout;
        g.setColor(selected ? 0xFFFFFF : 0);
        f.draw(g, label, dx + (getWidth() - f.measure(label)) / 2, dy + (getHeight() - f.lineHeight()) / 2 + f.ascent());
        if (selected && stale()) {
            build();
        }
    }

    /** The start panel shows the shown tab's rows as they were before a list or the open folder changed. */
    static boolean stale() {
        return THJava.inBrowsePanel && !THJava.inMediaMode && screen != null && (needsRepaint || listChanged
                || reloadBookmarks || reloadHistory || !expandedId.equals(screen.shownFolder));
    }

    final boolean handlePointerPressed(int px, int py) {
        if (!isInside(px, py)) {
            return false;
        }
        if (!selected) {
            THJava.instance.onCommand(tab == 0 ? 24 : tab == 1 ? 102 : 8);
        }
        return true;
    }

    // one row per entry; in the favorites the top level and the entries of the open folder. The
    // selected entry's new row keeps the focus.
    private void build() {
        needsRepaint = listChanged = reloadBookmarks = reloadHistory = false;
        EditableItem was = EditableItem.selected;
        if (was != null) {
            ReaderCanvas.currentItem = EditableItem.selected = null;
        }
        shownFolder = expandedId;
        Config c = PageLoader.config;
        Vector rows = frame.children;
        while (rows.size() > pad) {
            rows.removeElementAt(pad);
        }
        c.clearPending();
        Vector list = tab == 0 ? c.recent : tab == 1 ? c.feeds : c.favorites;
        int rowY = bottom + 6;
        int w = frame.getWidth() - 8;
        for (int i = 0; i < list.size(); i++) {
            Account a = (Account) list.elementAt(i);
            if (tab != 2) {
                rowY = addRow(a, 4, rowY, w, tab == 0 ? 3 : 0, was);
            } else if (a.kind == 1) {
                rowY = addRow(a, 4, rowY, w, 1, was);
                c.pending.addElement(a);
                for (int j = 0; a.name.equals(expandedId) && j < list.size(); j++) {
                    Account b = (Account) list.elementAt(j);
                    if (b.kind != 1 && a.name.equals(b.folder)) {
                        rowY = addRow(b, 16, rowY, w - 12, b.kind, was);
                        c.pending.addElement(b);
                    }
                }
            } else if (orEmpty(a.folder).length() == 0) {
                rowY = addRow(a, 4, rowY, w, a.kind, was);
            }
        }
    }

    private int addRow(Account a, int rowX, int rowY, int w, int kind, EditableItem was) {
        int h = PageLoader.mediumLayout.lineHeight() + 6;
        EditableItem row = new EditableItem(rowX, rowY, w, h, a.icon, frame, a.url, a.name, null, false, false);
        row.folder = a.folder;
        row.kind = kind;
        if (was != null && orEmpty(a.name).equals(orEmpty(was.title)) && orEmpty(a.folder).equals(orEmpty(was.folder))) {
            ReaderCanvas.currentItem = EditableItem.selected = row;
        }
        frame.children.addElement(row);
        return rowY + h + 2;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Move (136), then a row chosen: the entry chosen before takes the row's place (and folder,
     * unless it is a folder itself) through 143, which puts it where linkTarget stands.
     */
    static void moveTo(EditableItem row) {
        Vector list = PageLoader.config.favorites;
        linkSource = find(list, THJava.editableTarget.title, THJava.editableTarget.folder);
        Account at = find(list, row.title, row.folder);
        if (linkSource != null && at != null) {
            linkTarget = new Account();
            linkTarget.folder = (linkSource.kind == 1 ? linkSource : at).folder;
            list.insertElementAt(linkTarget, list.indexOf(at) + (list.indexOf(linkSource) < list.indexOf(at) ? 1 : 0));
            THJava.instance.onCommand(143);
            list.removeElement(linkTarget);
        }
    }

    static Account find(Vector list, String name, String folder) {
        for (int i = 0; i < list.size(); i++) {
            Account a = (Account) list.elementAt(i);
            if (orEmpty(a.name).equals(orEmpty(name)) && orEmpty(a.folder).equals(orEmpty(folder))) {
                return a;
            }
        }
        return null;
    }

    static Account findByUrl(String url, Vector list, int kind) {
        for (int i = 0; i < list.size(); i++) {
            Account a = (Account) list.elementAt(i);
            if (a.kind == kind && orEmpty(a.url).equals(orEmpty(url))) {
                return a;
            }
        }
        return null;
    }

    static Account findByGroup(String folder, Vector list, int kind) {
        for (int i = 0; i < list.size(); i++) {
            Account a = (Account) list.elementAt(i);
            if (a.kind == kind && orEmpty(a.folder).equals(orEmpty(folder))) {
                return a;
            }
        }
        return null;
    }

    /**
     * op 0: deletes the selected entry (a folder with its entries) - from the favorites while the
     * bookmark form is open, else from the shown tab's list; 1: clears the shown tab's list (the
     * server's favorites stay); 2, 3: saves the form's entry into the favorites, 4, 5: into the
     * feeds, in place of the one with its name or address, else at the end.
     */
    static void store(int op) {
        Config c = PageLoader.config;
        int t = SettingsForm.current != null || screen == null ? 2 : screen.tab;
        if (op >= 4) {
            t = 1;
        }
        Vector list = t == 0 ? c.recent : t == 1 ? c.feeds : c.favorites;
        EditableItem sel = EditableItem.selected;
        if (op == 0 && sel != null && THJava.inBrowsePanel) {
            Account a = find(list, sel.title, sel.folder);
            if (a != null) {
                list.removeElement(a);
                for (int i = list.size() - 1; a.kind == 1 && i >= 0; i--) {
                    if (a.name.equals(((Account) list.elementAt(i)).folder)) {
                        list.removeElementAt(i);
                    }
                }
                c.folders.removeElement(a.name);
                EditableItem.selected = null;
            }
        } else if (op == 1) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (((Account) list.elementAt(i)).kind != 2) {
                    list.removeElementAt(i);
                }
            }
            if (t == 2) {
                c.folders.removeAllElements();
            }
        } else if (op >= 2 && SettingsForm.current != null) {
            Account e = SettingsForm.current.context.entry;
            if (t == 1) {
                e = e.copy();
                e.folder = "";
            } else if (SettingsForm.mode == 1) {
                e.folder = Config.selectedGroup;
            }
            e.kind = 0;
            Account old = find(list, e.name, e.folder);
            if (old == null) {
                old = findByUrl(e.url, list, 0);
            }
            if (old != null) {
                list.setElementAt(e, list.indexOf(old));
            } else {
                list.addElement(e);
                if (t == 2 && orEmpty(e.folder).length() > 0) {
                    String folder = e.folder;
                    e.folder = ""; // moved as THJava.applyFilter moves one: not yet a member of the folder
                    THJava.moveToPosition(list, e);
                    e.folder = folder;
                }
            }
        }
        if (t == 0) {
            Config.historyDirty = true;
        } else if (t == 1) {
            c.dirty = true;
        } else {
            Config.bookmarksDirty = true;
        }
        needsRepaint = true;
    }
}
