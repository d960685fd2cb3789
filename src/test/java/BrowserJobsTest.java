import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * One test a job, run in order on the one browser of the test JVM (Browser), through the
 * program's own commands (THJava.onCommand), keys (ReaderCanvas.keyPressed) and boxes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserJobsTest {
    static THJava browser;

    @BeforeClass
    public static void start() throws Exception {
        browser = Browser.start();
    }

    static void command(final int cmd) throws Exception {
        javax.microedition.lcdui.Display.getDisplay(browser).callSerially(new Runnable() {
            public void run() {
                browser.onCommand(cmd);
            }
        });
        Thread.sleep(300);
    }

    static boolean titled(final String title) throws Exception {
        return Browser.waitFor(() -> PageLoader.currentPage != null && title.equals(PageLoader.currentPage.title)
                && !Progress.loading);
    }

    static void open(String address) throws Exception {
        command(3);
        assertTrue(Browser.waitFor(() -> InputField.current != null));
        InputField.current.setText(address);
        command(90);
    }


    static void key(final int keyCode) throws Exception {
        javax.microedition.lcdui.Display.getDisplay(browser).callSerially(new Runnable() {
            public void run() {
                browser.getGameCanvas().keyPressed(keyCode);
            }
        });
        Thread.sleep(300);
    }

    /** The first item of the page of the given class whose text holds part (any text when part is null). */
    static PageItem find(Class type, String part) {
        java.util.Vector frames = new java.util.Vector();
        frames.addElement(PageLoader.currentPage.root);
        for (int f = 0; f < frames.size(); f++) {
            java.util.Vector children = ((Callback) frames.elementAt(f)).children;
            for (int i = 0; i < children.size(); i++) {
                Object o = children.elementAt(i);
                if (o instanceof Callback) frames.addElement(o);
                if (type.isInstance(o) && (part == null || !(o instanceof StreamHandler)
                        || Codec.decode(((StreamHandler) o).text).contains(part))) return (PageItem) o;
            }
        }
        return null;
    }

    /** Focuses item and presses Fire on it. */
    static void fire(PageItem item) throws Exception {
        assertNotNull(item);
        ReaderCanvas.currentItem = item;
        key(-5);
    }

    @Test
    public void job01StartAcceptsTermsAndConnects() throws Exception {
        assertTrue(Browser.waitFor(() -> AlertBox.current != null));
        command(9001);
        assertTrue(Browser.waitFor(() -> (Settings.featureFlags & 1) == 1 && RequestSender.connected));
    }

    @Test
    public void job02StartPanelShowsTabs() throws Exception {
        command(24);
        assertTrue(Browser.waitFor(() -> THJava.inBrowsePanel && AccountUtil.screen != null));
        key(-2);
        key(-2);
        key(-5);
        key(-5); // an empty search: the panel is drawn again, not left blank
        int[] pixel = new int[1];
        browser.getGameCanvas().getPageBuffer().getRGB(pixel, 0, 1, AccountUtil.screen.x + 4, AccountUtil.screen.y + 4, 1, 1);
        assertTrue(InputField.current == null && (pixel[0] & 0xFFFFFF) == 0x316AC5);
    }

    @Test
    public void job03OpenAddressShowsPage() throws Exception {
        for (int i = 9; i >= 0; i--) { // ten in a row, Fire in the address box; none leaves loading (Stop) on
            command(3);
            assertTrue(Browser.waitFor(() -> InputField.current != null));
            InputField.current.setText(Browser.pages + (i % 2 == 0 ? "index.html" : "second.html"));
            key(-5);
            final boolean[] keyDone = {false};
            javax.microedition.lcdui.Display.getDisplay(browser).callSerially(() -> keyDone[0] = true);
            assertTrue(Browser.waitFor(() -> keyDone[0]) && titled(i % 2 == 0 ? "Test index" : "Second page"));
        }
    }

    @Test
    public void job05FollowLink() throws Exception {
        fire(find(StreamHandler.class, "second page"));
        assertTrue(titled("Second page"));
    }

    @Test
    public void job06SendForm() throws Exception {
        open(Browser.pages + "form.html");
        assertTrue(titled("Form page"));
        ToggleItem tips = (ToggleItem) find(ToggleItem.class, null);
        fire(tips);
        fire(find(ButtonItem.class, null));
        assertTrue(titled("Second page"));
    }

    @Test
    public void job07BackAndForward() throws Exception {
        command(5);
        assertTrue(titled("Form page"));
        command(4);
        assertTrue(titled("Second page"));
    }

    @Test
    public void job08RefreshAndStop() throws Exception {
        command(7);
        assertTrue(titled("Second page"));
        command(6);
        assertTrue(Browser.waitFor(() -> !Progress.loading));
    }

    @Test
    public void job10HistoryListedOpenedCleared() throws Exception {
        command(24);
        job09Focus("Test index");
        key(-5);
        assertTrue(titled("Test index"));
        command(24);
        command(106);
        key(-6);
        assertTrue(PageLoader.config.recent.isEmpty() && job09Rows() == 0);
    }

    @Test
    public void job12SettingsFormOpens() throws Exception {
        command(191);
        assertTrue(Browser.waitFor(() -> SettingsForm.current != null));
        command(97);
        assertTrue(Browser.waitFor(() -> SettingsForm.current == null));
    }

    @Test
    public void job13FindInPage() throws Exception {
        command(103);
        assertTrue(Browser.waitFor(() -> InputField.current != null));
        InputField.current.setText("page");
        browser.searchQuery = "page";
        command(96);
        assertTrue(Browser.waitFor(() -> browser.searchResults.size() > 0 && browser.searchCursor >= 0
                && ((StreamHandler) browser.searchResults.elementAt(browser.searchCursor)).highlight != 0));
    }

    @Test
    public void job20HelpMenuShowsAbout() throws Exception {
        command(17);
        assertTrue(Browser.waitFor(() -> ReaderCanvas.overlay instanceof MenuList));
        key(-2);
        key(-5);
        assertTrue(Browser.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(browser).getCurrent()
                instanceof javax.microedition.lcdui.Form));
        ReaderCanvas.show(browser.getGameCanvas());
    }

    @Test
    public void job04SearchFromSearchField() throws Exception {
        command(24);
        assertTrue(Browser.waitFor(() -> THJava.inBrowsePanel));
        browser.navigateByCode(6);
        assertTrue(Browser.waitFor(() -> InputField.current != null && InputField.current.mode == 6));
        InputField.current.setText(Browser.pages + "index.html");
        command(90);
        assertTrue(titled("Test index"));
    }

    /** Presses Down until the start panel row titled title has the focus, which makes it the selected entry. */
    static void job09Focus(String title) throws Exception {
        for (int i = 0; i < 12 && !(ReaderCanvas.currentItem instanceof EditableItem
                && title.equals(((EditableItem) ReaderCanvas.currentItem).title)); i++) key(-2);
        assertTrue(ReaderCanvas.currentItem == EditableItem.selected && title.equals(EditableItem.selected.title));
    }

    /** The rows the start panel shows. */
    static int job09Rows() {
        int n = 0;
        for (Object o : PageLoader.currentPage.root.children) if (o instanceof EditableItem && ((EditableItem) o).folder != null) n++;
        return n;
    }

    /** Picks the open menu's entry labelled label by keys. */
    static void job09Pick(String label) throws Exception {
        int i = 0;
        while (!label.equals(((MenuItem) InputRouter.currentMenu.items.elementAt(i)).label)) i++;
        for (; i > 0; i--) key(-2);
        key(-5);
    }

    @Test
    public void job09Favorites() throws Exception {
        command(8);
        command(106);
        key(-6); // Delete all favorites? Yes
        assertTrue(PageLoader.config.favorites.isEmpty() && job09Rows() == 0);
        command(98);
        key(-6); // Save: the page seen last
        command(130);
        key(-2);
        key(-5); // the name field
        InputField.current.setText("Kept");
        key(-5);
        key(-6); // Save the new folder
        assertTrue(job09Rows() == 2);
        job09Focus("Second page");
        key(-6);
        job09Pick(StringTable.get(123));
        job09Pick("Kept"); // Move to Folder > Kept
        job09Focus("Kept");
        key(-5); // opens the folder
        job09Focus("Second page");
        key(-5);
        assertTrue(titled("Second page"));
        open(Browser.pages + "index.html");
        assertTrue(titled("Test index"));
        command(98);
        key(-6); // a new favorite, not the one last selected in the panel
        assertTrue(AccountUtil.find(PageLoader.config.favorites, "Second page", "Kept").url.startsWith(Browser.pages + "second.html"));
        command(8);
        job09Focus("Kept");
        key(-5);
        job09Focus("Second page");
        command(136);
        job09Focus("Test index");
        key(-5); // Move: out of the folder, to where Test index stands
        assertTrue(AccountUtil.find(PageLoader.config.favorites, "Second page", "") != null);
        command(105);
        key(-6); // Delete this favorite (Test index)? Yes
        assertTrue(PageLoader.config.favorites.size() == 2 && job09Rows() == 2);
    }

    @Test
    public void job11PageInfoSavesAsFavorite() throws Exception {
        open(Browser.pages + "second.html");
        assertTrue(titled("Second page"));
        command(31);
        ToggleItem box = (ToggleItem) find(ToggleItem.class, null);
        for (int i = 0; i < 5 && ReaderCanvas.currentItem != box; i++) key(-2);
        key(-5);
        key(-6); // Save with "Add to Favorites" ticked
        assertTrue(titled("Second page") && AccountUtil.findByUrl(PageLoader.currentPage.url, PageLoader.config.favorites, 0) != null);
        key(-2); // the next key draws no check box on the page
        int[] pixel = new int[1];
        browser.getGameCanvas().getPageBuffer().getRGB(pixel, 0, 1, box.x, box.y, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) != 0x7F9DB9);
    }

    @Test
    public void job15SavePageToFile() throws Exception {
        FileTask.setPath("/c/");
        FileTask.currentFileName = "kept";
        FileTask.sendStop();
        java.io.File saved = new java.io.File("target/test-home/.microemulator/filesystem/c/kept.blt");
        assertTrue(Browser.waitFor(() -> saved.length() > 10));
    }

    @Test
    public void job19WidgetsList() throws Exception {
        if (ReaderCanvas.overlay != null) ReaderCanvas.overlay.dismiss();
        command(173);
        assertTrue(Browser.waitFor(() -> ReaderCanvas.overlay instanceof MenuList));
        ReaderCanvas.overlay.dismiss();
    }

    @Test
    public void job23RotatedView() throws Exception {
        int before = browser.getGameCanvas().orientation;
        command(14);
        assertTrue(Browser.waitFor(() -> browser.getGameCanvas().orientation != before));
        command(14);
    }

    @Test
    public void job14CopyLinkTextAndPaste() throws Exception {
        if (InputField.current != null) command(97);
        open(Browser.pages + "index.html");
        assertTrue(titled("Test index"));
        command(156);
        fire(find(StreamHandler.class, "second page"));
        assertTrue(Browser.waitFor(() -> browser.getStatusText().contains("second page")));
        command(3);
        assertTrue(Browser.waitFor(() -> InputField.current != null));
        InputField.current.setText("");
        command(37);
        assertTrue(InputField.current.getText().contains("second page"));
        THJava.finishNavigation(InputField.current.mode);
    }

    @Test
    public void job16DownloadOfferedFile() throws Exception {
        Config.downloadPath = "/c/";
        command(149);
        assertTrue(titled("Test index"));
        fire(find(StreamHandler.class, "plain text"));
        assertTrue(Browser.waitFor(() -> ReaderCanvas.overlay instanceof MenuList));
        key(-5);
        java.io.File file = new java.io.File("target/test-home/.microemulator/filesystem/c/notes.txt");
        assertTrue(Browser.waitFor(() -> file.length() == new java.io.File("stubs/pages/notes.txt").length()));
    }

    @Test
    public void job21ServerErrorMessage() throws Exception {
        if (ReaderCanvas.overlay != null) ReaderCanvas.overlay.dismiss();
        open(Browser.pages + "index.html");
        assertTrue(titled("Test index"));
        fire(find(StreamHandler.class, "not there"));
        assertTrue(Browser.waitFor(() -> AlertBox.current != null));
        command(9002);
        assertTrue(Browser.waitFor(() -> AlertBox.current == null));
    }

    @Test
    public void job24LowMemoryReport() throws Exception {
        command(121);
        assertTrue(Browser.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(browser).getCurrent()
                instanceof javax.microedition.lcdui.Form));
        ReaderCanvas.show(browser.getGameCanvas());
    }

    @Test
    public void job25ExitSaysGoodbyeAndSaves() throws Exception {
        command(104);
        assertTrue(Browser.waitFor(() -> PageLoader.currentPage == null));
    }

    @Test
    public void job22ComposeMessage() throws Exception {
        command(180);
        assertTrue(Browser.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(browser).getCurrent()
                instanceof javax.microedition.lcdui.TextBox));
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox)
                javax.microedition.lcdui.Display.getDisplay(browser).getCurrent();
        box.setString("See you at noon");
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        javax.microedition.lcdui.Command ok = (javax.microedition.lcdui.Command) ((java.util.Vector) commands.invoke(box)).elementAt(0);
        org.microemu.MIDletBridge.getMIDletAccess(browser).getDisplayAccess().commandAction(ok, box);
        assertTrue(Browser.waitFor(() -> AlertBox.current != null));
        command(9001);
    }
}
