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
    }

    @Test
    public void job03OpenAddressShowsPage() throws Exception {
        open(Browser.pages + "index.html");
        assertTrue(titled("Test index"));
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
    public void job10HistoryKeepsVisitedPages() throws Exception {
        assertEquals(Browser.pages + "second.html", ((Account) PageLoader.config.recent.elementAt(0)).url.substring(0, Browser.pages.length() + 11));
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

    @Test
    public void job09AddFavorite() throws Exception {
        int before = PageLoader.config.favorites.size();
        command(98);
        assertTrue(Browser.waitFor(() -> SettingsForm.current != null));
        command(100);
        assertTrue(Browser.waitFor(() -> PageLoader.config.favorites.size() == before + 1));
    }

    @Test
    public void job11PageInfoForm() throws Exception {
        command(31);
        assertTrue(Browser.waitFor(() -> SettingsForm.current != null));
        command(97);
        assertTrue(Browser.waitFor(() -> SettingsForm.current == null));
    }

    /** Waits for a list of the given mode over the page. */
    static boolean listShown(int mode) throws Exception {
        return Browser.waitFor(() -> ReaderCanvas.overlay instanceof MenuList && ReaderCanvas.overlay.getMode() == mode);
    }

    /** Presses OK in the phone's own text box after typing text. */
    static void typeInTextBox(String text) throws Exception {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(browser);
        assertTrue(Browser.waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.TextBox));
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) display.getCurrent();
        box.setString(text);
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        javax.microedition.lcdui.Command ok = (javax.microedition.lcdui.Command) ((java.util.Vector) commands.invoke(box)).elementAt(0);
        org.microemu.MIDletBridge.getMIDletAccess(browser).getDisplayAccess().commandAction(ok, box);
    }

    @Test
    public void job15SavePageToFile() throws Exception {
        command(123);
        assertTrue(listShown(20));
        key(-5);
        assertTrue(Browser.waitFor(() -> FileTask.getPath().equals("/c/") && ReaderCanvas.overlay instanceof MenuList));
        key(-5);
        typeInTextBox("kept");
        java.io.File saved = new java.io.File("target/test-home/.microemulator/filesystem/c/kept.blt");
        assertTrue(Browser.waitFor(() -> saved.length() > 10));
        command(139);
        assertTrue(listShown(21));
        key(-5);
        assertTrue(Browser.waitFor(() -> THJava.panelOpen) && titled("Test index"));
        open(Browser.pages + "index.html");
        assertTrue(Browser.waitFor(() -> AlertBox.current != null));
        command(9001);
        assertTrue(Browser.waitFor(() -> !THJava.panelOpen) && titled("Test index"));
    }

    @Test
    public void job19WidgetsList() throws Exception {
        command(173);
        assertTrue(listShown(34));
        key(-6);
        key(-5);
        assertTrue(listShown(35) && Browser.waitFor(() -> ListItem.widgetCount > 0));
        key(-6);
        key(-5);
        assertTrue(Browser.waitFor(() -> ListItem.widgets[0].installed));
        key(-6);
        assertEquals(StringTable.get(284), ((MenuItem) InputRouter.currentMenu.items.elementAt(0)).label);
        key(-5);
        assertTrue(Browser.waitFor(() -> !ListItem.widgets[0].installed));
        command(2);
        assertTrue(listShown(34));
        command(2);
        assertTrue(Browser.waitFor(() -> ReaderCanvas.overlay == null));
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
        assertTrue(titled("Test index"));
        fire(find(StreamHandler.class, "plain text"));
        assertTrue(listShown(28));
        key(-5);
        assertTrue(listShown(29));
        key(-5);
        assertTrue(Browser.waitFor(() -> FileTask.getPath().equals("/c/") && ReaderCanvas.overlay instanceof MenuList && !RequestSender.busy));
        key(-5);
        java.io.File file = new java.io.File("target/test-home/.microemulator/filesystem/c/notes.txt");
        assertTrue(Browser.waitFor(() -> file.length() == new java.io.File("stubs/pages/notes.txt").length()));
        command(9002);
        command(167);
        assertTrue(listShown(32) && FileTask.tasks.size() == 1);
        key(-6);
        key(-2);
        key(-5);
        assertTrue(Browser.waitFor(() -> FileTask.tasks.size() == 0));
        command(2);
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
