/*
 * The page a SettingsForm lays its items on (type 2, one root frame), with what it replaces:
 * the page shown before and the canvas scroll bars, restored when the form closes. entry is the
 * bookmark the form edits, taken from the page shown before (on the start panel, the address of
 * the selected row), whose address the form's page keeps (a zoom change asks for it again).
 */
final class LayoutHost {
    Page page;
    Page previousPage;
    ScrollBar savedPrimary;
    ScrollBar savedSecondary;
    Account entry;

    LayoutHost(int pageWidth, int height) {
        previousPage = PageLoader.currentPage;
        savedPrimary = ReaderCanvas.hScroll;
        savedSecondary = ReaderCanvas.vScroll;
        page = new Page((byte) 2);
        page.pageWidth = pageWidth;
        page.pageHeight = height;
        Callback frame = new Callback(0, 0, 0, pageWidth, height, pageWidth, height, 0);
        frame.kind = 1;
        page.addItem(frame);
        entry = new Account();
        if (previousPage != null) {
            entry.name = previousPage.title;
            entry.url = page.url = previousPage.url;
        }
        if (SettingsForm.mode == 4) entry.name = ""; // a new folder's name starts empty
        if (THJava.inBrowsePanel && EditableItem.selected != null) entry.url = EditableItem.selected.url; // the row the form shows
        entry.timestamp = Crypto.now();
    }

    /** The frame items go into; null once the form has closed. */
    Callback getContainer() {
        return page == null ? null : page.root;
    }

    Page getPage() {
        return page;
    }

    void addItem(PageItem item) {
        page.addItem(item);
    }
}
