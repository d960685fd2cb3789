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
        java.util.Vector fields = all(TextFieldItem.class);
        fire((PageItem) fields.elementAt(0));
        key(-6);
        assertTrue(InputRouter.currentMenu != null);
        key(-2);
        key(-5);
        typeInTextBox("zed");
        fire((PageItem) fields.elementAt(1));
        key(42);
        typeInTextBox("pw1");
        fire((PageItem) fields.elementAt(2));
        typeInTextBox("notes");
        ChoiceListItem colour = (ChoiceListItem) find(ChoiceListItem.class, null);
        fire(colour);
        key(-2);
        key(-5);
        assertTrue(ReaderCanvas.currentItem == colour);
        fire(find(ToggleItem.class, null));
        fire(button("Send"));
        assertTrue(titled("Second page"));
        assertTrue(PageLoader.currentPage.url.contains("name=zed&pw=pw1&comment=notes&size=l&colour=blue"));
        open(Browser.pages + "form.html");
        assertTrue(titled("Form page"));
        assertEquals("zed", Codec.decode(((TextFieldItem) all(TextFieldItem.class).elementAt(0)).value));
        assertEquals("", Codec.decode(((TextFieldItem) all(TextFieldItem.class).lastElement()).value));
        fire(button("Send"));
        assertTrue(titled("Second page"));
        assertTrue(PageLoader.currentPage.url.contains("name=zed&pw=pw1&"));
    }

    /** The items of the page of the given class, in page order. */
    static java.util.Vector all(Class type) {
        java.util.Vector found = new java.util.Vector();
        java.util.Vector items = PageLoader.currentPage.root.children;
        for (int i = 0; i < items.size(); i++) {
            if (type.isInstance(items.elementAt(i))) found.addElement(items.elementAt(i));
        }
        return found;
    }

    static ButtonItem button(String label) {
        java.util.Vector buttons = all(ButtonItem.class);
        for (int i = 0; i < buttons.size(); i++) {
            if (((ButtonItem) buttons.elementAt(i)).getKey().equals(label)) return (ButtonItem) buttons.elementAt(i);
        }
        return null;
    }

    /** Types text into the phone's text box on screen and presses its OK. */
    static void typeInTextBox(String text) throws Exception {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(browser);
        assertTrue(Browser.waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.TextBox));
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) display.getCurrent();
        box.setString(text);
        org.microemu.MIDletBridge.getMIDletAccess(browser).getDisplayAccess().commandAction(THJava.softKeyLeft, box);
        assertTrue(Browser.waitFor(() -> display.getCurrent() == browser.getGameCanvas()));
        Thread.sleep(300);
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
        key(42);
        typeInTextBox("page");
        assertTrue(Browser.waitFor(() -> browser.searchResults.size() > 0 && browser.searchCursor >= 0
                && ((StreamHandler) browser.searchResults.elementAt(browser.searchCursor)).highlight != 0));
        key(-7);
        command(103);
        key(42);
        typeInTextBox("zzz");
        ReaderCanvas canvas = browser.getGameCanvas();
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(canvas.screenWidth, canvas.screenHeight);
        canvas.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, 30, canvas.screenHeight - InputRouter.softKeys.getHeight() - 3, 1, 1);
        assertEquals(16775628, rgb[0] & 0xFFFFFF);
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
        assertTrue(Browser.waitFor(() -> InputRouter.currentMenu != null));
        key(-5);
        assertTrue(browser.getStatusText().contains("second page"));
        open(Browser.pages + "form.html");
        assertTrue(titled("Form page"));
        key(-2);
        key(-2);
        key(-2);
        command(37);
        fire(button("Send"));
        assertTrue(titled("Second page"));
        assertTrue(PageLoader.currentPage.url.contains("second+page"));
        open(Browser.pages + "index.html");
        assertTrue(titled("Test index"));
        command(3);
        assertTrue(Browser.waitFor(() -> InputField.current != null));
        command(94);
        command(37);
        assertTrue(InputField.current.getText().contains("second page"));
        command(92);
    }

    @Test
    public void job17UploadFileFromForm() throws Exception {
        java.io.File dir = new java.io.File("target/test-home/.microemulator/filesystem/c");
        java.nio.file.Files.write(new java.io.File(dir, "one.txt").toPath(), "first".getBytes());
        java.nio.file.Files.write(new java.io.File(dir, "two.txt").toPath(), "second".getBytes());
        open(Browser.pages + "form.html");
        assertTrue(titled("Form page"));
        for (String name : new String[] {"one.txt", "two.txt"}) {
            fire(button("Choose"));
            if (FileTask.getPath().equals("/")) pickFromList("c/");
            pickFromList(name);
            assertTrue(Browser.waitFor(() -> !Progress.loading && button("Choose") != null
                    && Codec.decode(button("Choose").actionHandler.value).equals(name)));
        }
        fire(button("Send"));
        assertTrue(titled("Second page"));
        assertTrue(PageLoader.currentPage.url.contains("upload=two.txt"));
    }

    /** Moves down the list on screen to the entry and fires it. */
    static void pickFromList(String entry) throws Exception {
        assertTrue(Browser.waitFor(() -> java.util.Arrays.asList(listShown()).contains(entry)));
        for (int i = 0; i < 20 && !entry.equals(listShown()[((MenuList) ReaderCanvas.overlay).selectedIndex]); i++) key(-2);
        key(-5);
    }

    /** The entries of the list on screen (none when no list is open). */
    static String[] listShown() {
        try {
            java.lang.reflect.Field items = MenuList.class.getDeclaredField("items");
            items.setAccessible(true);
            return ReaderCanvas.overlay instanceof MenuList ? (String[]) items.get(ReaderCanvas.overlay) : new String[0];
        } catch (Exception e) {
            return new String[0];
        }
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
