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
        key(42);
        typeInTextBox(address);
        key(-5);
    }


    static void key(final int keyCode) throws Exception {
        javax.microedition.lcdui.Display.getDisplay(browser).callSerially(new Runnable() {
            public void run() {
                browser.getGameCanvas().keyPressed(keyCode);
            }
        });
        Thread.sleep(300);
    }

    /** A tap on the screen at x, y. */
    static void tap(final int x, final int y) throws Exception {
        javax.microedition.lcdui.Display.getDisplay(browser).callSerially(new Runnable() {
            public void run() {
                browser.getGameCanvas().pointerPressed(x, y);
                browser.getGameCanvas().pointerReleased(x, y);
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
                if (type.isInstance(o) && (part == null || !(o instanceof TextItem)
                        || Codec.decode(((TextItem) o).text).contains(part))) return (PageItem) o;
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

    /** In the open menu: Down to the entry that fires command (or opens the submenu labelled label), then Fire. */
    static void pick(int command, String label) throws Exception {
        java.util.Vector items = InputRouter.currentMenu.items;
        int i = 0;
        while (label == null ? ((MenuItem) items.elementAt(i)).command != command : !label.equals(((MenuItem) items.elementAt(i)).label)) i++;
        for (int n = 0; n < i; n++) key(-2);
        key(-5);
    }

    /** Down until the focused item is the one wanted (a form's check box or button by its name, or of a class). */
    static PageItem focusDown(Object wanted) throws Exception {
        for (int i = 0; i < 30; i++) {
            PageItem it = ReaderCanvas.currentItem;
            if (it != null && (wanted instanceof Class ? ((Class) wanted).isInstance(it)
                    : it instanceof ToggleItem && ((ToggleItem) it).getKey().equals(wanted)
                    || it instanceof ButtonItem && ((ButtonItem) it).getKey().equals(wanted))) return it;
            key(-2);
        }
        return null;
    }

    /** What the canvas shows: its paint into an image, as pixels row by row. */
    static int[] screen() {
        ReaderCanvas c = browser.getGameCanvas();
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(c.screenWidth, c.screenHeight);
        c.paint(shot.getGraphics());
        int[] px = new int[c.screenWidth * c.screenHeight];
        shot.getRGB(px, 0, c.screenWidth, 0, 0, c.screenWidth, c.screenHeight);
        for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
        return px;
    }

    /** The colour of a page item's top left pixel in the page buffer. */
    static int drawnAt(PageItem item) {
        int[] px = new int[1];
        browser.getGameCanvas().getBuffer().getRGB(px, 0, 1, item.x - item.frame.getOffsetX(), item.y - item.frame.getOffsetY(), 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void job01StartAcceptsTermsAndConnects() throws Exception {
        assertTrue(Browser.waitFor(() -> AlertBox.current != null));
        command(9001);
        assertTrue(Browser.waitFor(() -> (Settings.featureFlags & 1) == 1 && RequestSender.connected));
        assertTrue(titled("Test index") && THJava.pageRenderer != null && "Test index".equals(THJava.pageRenderer.text)); // the session start names no address: the web server's start page, named in the title bar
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
        for (int i = 9; i >= 0; i--) { // ten in a row, typed in the phone's text box; none leaves loading (Stop) on
            open(Browser.pages + (i % 2 == 0 ? "index.html" : "second.html"));
            final boolean[] keyDone = {false};
            javax.microedition.lcdui.Display.getDisplay(browser).callSerially(() -> keyDone[0] = true);
            assertTrue(Browser.waitFor(() -> keyDone[0]) && titled(i % 2 == 0 ? "Test index" : "Second page"));
        }
    }

    @Test
    public void job05FollowLink() throws Exception {
        PageItem link = find(TextItem.class, "second page"), before = null;
        for (int i = 0; i < 9 && ReaderCanvas.currentItem != link; i++) {
            before = ReaderCanvas.currentItem;
            key(-2);
        }
        assertTrue(before instanceof TextItem && drawnAt(before) != 0x316AC5); // the link left keeps no highlight
        key(-5);
        assertTrue(titled("Second page"));
    }

    @Test
    public void job05LinksBelowTheScreenReachedByDown() throws Exception {
        open(Browser.pages + "index.html");
        assertTrue(titled("Test index"));
        PageItem mail = find(TextItem.class, "Write a mail");
        for (int i = 0, y = 0; i < 20 && ReaderCanvas.currentItem != mail; i++) {
            key(-2);
            assertTrue(ReaderCanvas.currentItem == null || ReaderCanvas.currentItem.y >= y); // never back to the top
            if (ReaderCanvas.currentItem != null) y = ReaderCanvas.currentItem.y;
        }
        assertTrue(ReaderCanvas.currentItem == mail);
    }

    @Test
    public void job06SendForm() throws Exception {
        open(Browser.pages + "form.html");
        assertTrue(titled("Form page"));
        fire((PageItem) all(TextFieldItem.class).elementAt(2)); // the text area's own box, left by Back
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(browser);
        assertTrue(Browser.waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.TextBox));
        org.microemu.MIDletBridge.getMIDletAccess(browser).getDisplayAccess().commandAction(THJava.softKeyRight, display.getCurrent());
        assertEquals(5, InputRouter.softKeys.getCommand(1)); // the page keeps Back, and the address box opens the address
        Page shown = PageLoader.currentPage;
        open(Browser.pages + "form.html");
        assertTrue(Browser.waitFor(() -> PageLoader.currentPage != shown) && titled("Form page"));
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
        ChoiceListItem fruit = (ChoiceListItem) all(ChoiceListItem.class).elementAt(1); // an open list: its last entry chosen
        focusDown("Choose");
        fire(fruit);
        while (((MenuList) ReaderCanvas.overlay).selectedIndex < fruit.items.size() - 1) key(-2);
        key(-5);
        int[] column = new int[fruit.getHeight() - 2];
        int fruitRows = 0;
        browser.getGameCanvas().getBuffer().getRGB(column, 0, 1, fruit.x + 2 - fruit.frame.getOffsetX(), fruit.y + 1 - fruit.frame.getOffsetY(), 1, column.length);
        for (int px : column) if ((px & 0xFFFFFF) == 0x316AC5) fruitRows++;
        assertEquals(PageLoader.smallLayout.lineHeight() + 1, fruitRows); // its highlighted row stands whole inside the box
        for (int i = 0, y = 0; i < 20 && ReaderCanvas.currentItem != button("Send"); i++) { // Down goes on down, below the screen
            key(-2);
            PageItem at = ReaderCanvas.currentItem;
            assertTrue(at == null || at.y >= y);
            y = at == null ? y : at.y;
        }
        key(-5);
        assertTrue(titled("Second page"));
        assertTrue(PageLoader.currentPage.url.contains("name=zed&pw=pw1&comment=notes&size=l&colour=blue"));
        open(Browser.pages + "form.html");
        assertTrue(titled("Form page"));
        assertEquals("zed", Codec.decode(((TextFieldItem) all(TextFieldItem.class).elementAt(0)).value));
        assertEquals("", Codec.decode(((TextFieldItem) all(TextFieldItem.class).lastElement()).value));
        PageItem last = find(TextItem.class, "Back to the index");
        for (int i = 0; i < 30 && ReaderCanvas.currentItem != last; i++) key(-2);
        assertTrue(last.bottom - last.frame.getOffsetY() <= browser.getGameCanvas().screenHeight - InputRouter.softKeys.barHeight()); // the page's last link, whole above the soft-key bar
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
        press(box);
        assertTrue(Browser.waitFor(() -> display.getCurrent() == browser.getGameCanvas()));
        Thread.sleep(300);
    }

    /** Presses the first command of a screen of the phone's own (a text box's OK, an error form's Back). */
    static void press(javax.microedition.lcdui.Displayable screen) throws Exception {
        press(screen, 0);
    }

    static void press(javax.microedition.lcdui.Displayable screen, int command) throws Exception {
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        org.microemu.MIDletBridge.getMIDletAccess(browser).getDisplayAccess().commandAction(
                (javax.microedition.lcdui.Command) ((java.util.Vector) commands.invoke(screen)).elementAt(command), screen);
    }

    @Test
    public void job07BackAndForward() throws Exception {
        assertEquals(5, InputRouter.softKeys.getCommand(1));
        key(-7);
        assertTrue(titled("Form page") && "Form page".equals(THJava.pageRenderer.text)); // the title bar names the page shown
        assertTrue(THJava.currentDepth < THJava.newestDepth); // Tools offers Forward
        command(4);
        assertTrue(titled("Second page"));
        key(-7);
        assertTrue(titled("Form page"));
        fire(button("Send")); // the server lays out the page the client went back to
        assertTrue(titled("Second page"));
        for (int round = 0; round < 2; round++) { // the user agent switched drops the pages kept: Back and Forward ask the server; then switched back
            key(-6);
            pick(191, null);
            assertTrue(Browser.waitFor(() -> SettingsForm.current != null));
            focusDown("mdlayout");
            key(-5);
            key(-6);
            assertTrue(Browser.waitFor(() -> SettingsForm.current == null) && titled("Second page"));
            if (round == 1) break;
            key(-7);
            assertTrue(titled("Form page"));
            command(4);
            assertTrue(titled("Second page") && PageLoader.lastIdentifier.indexOf("<GF>") > 0
                    && PageLoader.lastIdentifier.indexOf("<XY") == PageLoader.lastIdentifier.lastIndexOf("<XY"));
        }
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
        focusPanelRow("Test index");
        key(-5);
        assertTrue(titled("Test index"));
        command(24);
        command(106);
        key(-6);
        assertTrue(PageLoader.config.recent.isEmpty() && panelRows() == 0);
    }

    @Test
    public void job12SettingsSavedFromAPageAndTheStartPanel() throws Exception {
        Page shown = PageLoader.currentPage;
        key(-6);
        pick(191, null);
        assertTrue(Browser.waitFor(() -> SettingsForm.current != null));
        assertEquals(0x7F9DB9, drawnAt(find(ToggleItem.class, null)));
        assertTrue(ReaderCanvas.currentItem instanceof ChoiceListItem); // the zoom list, not the label under it
        key(-5);
        key(-2);
        key(-2); // Large
        key(-5);
        for (String box : new String[] {"iedit", "split", "mdlayout", "lsorient"}) {
            focusDown(box);
            key(-5);
        }
        String agent = Settings.homePage;
        key(-6);
        assertTrue(Browser.waitFor(() -> SettingsForm.current == null && Settings.zoomEnabled && PageLoader.currentPage != shown));
        assertTrue(titled("Second page"));
        assertEquals(PageLoader.largeLayout.lineHeight(), find(TextItem.class, null).getHeight()); // the text drawn at that zoom
        assertEquals(0, Config.renderMode);
        assertTrue(!agent.equals(Settings.homePage) && Settings.landscape);
        java.io.DataInputStream kept = Config.read("settings"); // kept for the next run
        kept.readInt();
        kept.readByte();
        assertEquals(Settings.homePage, kept.readUTF());
        ReaderCanvas canvas = browser.getGameCanvas(); // turned with split view: the soft-key bar and the whole Tools menu
        assertEquals(0x303030, screen()[(canvas.screenHeight - 2) * canvas.screenWidth + canvas.screenWidth / 2]);
        key(-6);
        pick(-1, StringTable.get(36));
        assertEquals(103, ((MenuItem) InputRouter.currentMenu.items.elementAt(0)).command);
        assertEquals(156, ((MenuItem) InputRouter.currentMenu.items.elementAt(1)).command);
        key(-7);
        key(-6); // Settings > Clear Private Data > Delete: the page's links still open, laid out at the zoom
        pick(191, null);
        assertTrue(Browser.waitFor(() -> SettingsForm.current != null));
        focusDown(StringTable.get(257));
        key(-5);
        key(-6);
        fire(find(TextItem.class, "to the form")); // inline edit off: a field is edited in its own text box, with its value
        assertTrue(titled("Form page"));
        assertEquals(PageLoader.largeLayout.lineHeight(), find(TextItem.class, null).getHeight());
        fire((PageItem) all(TextFieldItem.class).elementAt(0));
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(browser);
        assertTrue(Browser.waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.TextBox)
                && "zed".equals(((javax.microedition.lcdui.TextBox) display.getCurrent()).getString()));
        typeInTextBox("amy");
        assertTrue(PageLoader.lastIdentifier.endsWith(",amy>\r\n"));
        key(-6);
        pick(-1, StringTable.get(149));
        pick(24, null);
        assertTrue(Browser.waitFor(() -> THJava.inBrowsePanel));
        for (int run = 0; run < 2; run++) {
            key(-6);
            pick(191, null);
            assertTrue(Browser.waitFor(() -> SettingsForm.current != null));
            assertEquals(2, ((ChoiceListItem) ReaderCanvas.currentItem).selectedIndex); // Large kept
            if (run == 1) for (int k : new int[] {-5, -1, -1, -5}) key(k); // Small again, for the jobs after
            if (run == 0) { // https on and off: the notice's OK gives the form its Save back
                focusDown("https");
                key(-5);
                key(-5);
                key(-5);
                assertEquals(100, InputRouter.softKeys.getCommand(0));
            }
            focusDown("iedit");
            for (int k : new int[] {-5, -2, -2, -5, -2, -5}) key(k); // iedit, mdlayout, lsorient: a Down each on as the view scrolls
            key(run == 0 ? -7 : -6);
            assertTrue(Browser.waitFor(() -> SettingsForm.current == null));
            assertEquals(run == 0, Settings.zoomEnabled);
        }
        assertTrue(PageLoader.currentPage.root.maxWidth <= browser.getGameCanvas().getBuffer().getWidth()); // made again upright
        assertEquals(1, Config.renderMode);
        assertEquals(agent, Settings.homePage);
        open(Browser.pages + "second.html");
        assertTrue(titled("Second page"));
        assertEquals(PageLoader.smallLayout.lineHeight(), find(TextItem.class, null).getHeight());
    }

    @Test
    public void job13FindInPage() throws Exception {
        command(103);
        assertTrue(Browser.waitFor(() -> InputField.current != null));
        key(42);
        typeInTextBox("page");
        assertTrue(Browser.waitFor(() -> browser.searchResults.size() > 0 && browser.searchCursor >= 0
                && ((TextItem) browser.searchResults.elementAt(browser.searchCursor)).highlight != 0));
        ReaderCanvas canvas = browser.getGameCanvas();
        int w = canvas.screenWidth, bar = canvas.screenHeight - InputRouter.softKeys.barHeight(), frame = 0;
        int[] px = screen();
        for (int y = 0; y < bar; y++) {
            int x = 4;
            while (x < w && px[y * w + x] == 0) x++;
            if (x == w) frame++;
        }
        assertEquals(2, frame); // the row's frame, top and bottom, stands above the soft-key bar
        key(-7);
        open(Browser.pages + "index.html"); // Next to the match at the page's end: it stands whole above the find row
        assertTrue(titled("Test index"));
        command(103);
        key(42);
        typeInTextBox("End");
        key(56);
        TextItem match = (TextItem) browser.searchResults.elementAt(browser.searchCursor);
        assertTrue(Codec.decode(match.text).startsWith("End") && match.bottom - match.frame.getOffsetY() <= canvas.screenHeight - InputRouter.softKeys.getHeight() - 10);
        key(-7);
        command(103);
        key(42);
        typeInTextBox("zzz");
        assertEquals(0xFFF9CC, screen()[(bar - 3) * w + 30]);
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
        key(-2);
        key(-2);
        key(-5);
        assertTrue(Browser.waitFor(() -> InputField.current != null && InputField.current.mode == 6));
        key(-2); // Down in the field opens the server's providers: the second one takes the search
        assertTrue(Browser.waitFor(() -> InputRouter.currentMenu != null));
        pick(147, "Second");
        key(42);
        typeInTextBox("blue sky");
        key(-5);
        assertTrue(titled("Second page") && PageLoader.currentPage.getText().endsWith("second.html?q=blue+sky"));
        command(24); // an address goes there
        key(-2);
        key(-2);
        key(-5);
        key(42);
        typeInTextBox(Browser.pages + "index.html");
        key(-5);
        assertTrue(titled("Test index"));
    }

    /** Presses Down until the start panel row titled title has the focus, which makes it the selected entry. */
    static void focusPanelRow(String title) throws Exception {
        for (int i = 0; i < 12 && !(ReaderCanvas.currentItem instanceof EditableItem
                && title.equals(((EditableItem) ReaderCanvas.currentItem).title)); i++) key(-2);
        assertTrue(ReaderCanvas.currentItem == EditableItem.selected && title.equals(EditableItem.selected.title));
    }

    /** The rows the start panel shows. */
    static int panelRows() {
        int n = 0;
        for (Object o : PageLoader.currentPage.root.children) if (o instanceof EditableItem && ((EditableItem) o).folder != null) n++;
        return n;
    }

    @Test
    public void job09Favorites() throws Exception {
        command(8);
        command(106);
        key(-6); // Delete all favorites? Yes
        assertTrue(PageLoader.config.favorites.isEmpty() && panelRows() == 0);
        command(98);
        key(-6); // Save: the page seen last
        command(130);
        key(-6); // Save with no name typed: asked for one
        assertTrue(Browser.waitFor(() -> AlertBox.current != null) && PageLoader.config.folders.isEmpty());
        key(-6); // OK
        key(-2);
        key(-5); // the name field
        key(42);
        typeInTextBox("Kept");
        key(-6); // Save the new folder
        assertTrue(panelRows() == 2);
        focusPanelRow("Second page");
        key(-6);
        pick(0, StringTable.get(123));
        pick(0, "Kept"); // Move to Folder > Kept
        focusPanelRow("Kept");
        key(-5); // opens the folder
        focusPanelRow("Second page");
        key(-5);
        assertTrue(titled("Second page"));
        open(Browser.pages + "index.html");
        assertTrue(titled("Test index"));
        command(98);
        key(-6); // a new favorite, not the one last selected in the panel
        assertTrue(AccountUtil.find(PageLoader.config.favorites, "Second page", "Kept").url.startsWith(Browser.pages + "second.html"));
        command(8);
        focusPanelRow("Kept");
        key(-5);
        focusPanelRow("Second page");
        command(136);
        focusPanelRow("Test index");
        key(-5); // Move: out of the folder, to where Test index stands
        assertTrue(AccountUtil.find(PageLoader.config.favorites, "Second page", "") != null);
        command(105);
        key(-6); // Delete this favorite (Test index)? Yes
        assertTrue(PageLoader.config.favorites.size() == 2 && panelRows() == 2);
        focusPanelRow("Second page");
        command(96); // Edit Favorite, the last page seen being Test index
        focusDown(TextFieldItem.class);
        key(-5);
        key(42);
        typeInTextBox("S2");
        TextFieldItem name = (TextFieldItem) find(TextFieldItem.class, null);
        int w = name.getWidth() - 42, h = name.getHeight() - 4;
        int[] px = new int[w * h];
        browser.getGameCanvas().getBuffer().getRGB(px, 0, w, name.x + 40 - name.frame.getOffsetX(), name.y + 2 - name.frame.getOffsetY(), w, h);
        for (int i = 0; i < px.length; i++) assertEquals(0xFFFFFF, px[i] & 0xFFFFFF); // no trace of the old name
        key(-6);
        assertTrue(AccountUtil.find(PageLoader.config.favorites, "S2", "").url.startsWith(Browser.pages + "second.html")
                && PageLoader.config.favorites.size() == 2);
        open(Browser.pages + "index.html");
        assertTrue(titled("Test index"));
        command(98);
        focusDown(ChoiceListItem.class);
        key(-5);
        key(-1);
        key(-5); // Save in Folder: Kept
        key(-6);
        assertTrue(SettingsForm.current == null && AccountUtil.find(PageLoader.config.favorites, "Test index", "Kept") != null);
        command(8);
        focusPanelRow("S2");
        command(96); // Edit Favorite: a new address and a folder
        focusDown(TextFieldItem.class);
        key(-2);
        key(-5);
        key(42);
        typeInTextBox(Browser.pages + "form.html");
        focusDown(ChoiceListItem.class);
        key(-5);
        key(-1);
        key(-5);
        key(-6);
        assertTrue(SettingsForm.current == null && AccountUtil.find(PageLoader.config.favorites, "S2", "Kept").url.equals(Browser.pages + "form.html")
                && PageLoader.config.favorites.size() == 3);
        focusPanelRow("Kept");
        key(-5); // the folder holds both
        focusPanelRow("Test index");
        focusPanelRow("S2");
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

    /** Waits for a list of the given mode over the page. */
    static boolean listShown(int mode) throws Exception {
        return Browser.waitFor(() -> ReaderCanvas.overlay instanceof MenuList && ReaderCanvas.overlay.getMode() == mode);
    }

    @Test
    public void job15SavePageToFile() throws Exception {
        command(139); // no page saved yet: Saved Pages.. asks for the folder first
        assertTrue(listShown(20));
        key(-5);
        assertTrue(Browser.waitFor(() -> FileTask.getPath().equals("/c/") && ReaderCanvas.overlay instanceof MenuList));
        key(-5);
        assertTrue(listShown(21));
        key(-7);
        for (String file : new String[] {"kept.blt", "kept-1.blt"}) { // the same name twice: a new file, and the saved-pages list keeps that one
            command(123);
            assertTrue(listShown(20));
            key(-5);
            assertTrue(Browser.waitFor(() -> FileTask.getPath().equals("/c/") && ReaderCanvas.overlay instanceof MenuList));
            key(-5);
            typeInTextBox("kept");
            java.io.File saved = new java.io.File("target/test-home/.microemulator/filesystem/c/" + file);
            assertTrue(Browser.waitFor(() -> saved.length() > 10));
        }
        assertEquals("/c/kept-1.blt", Config.books.lastElement());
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
    public void job18EmbeddedVideoShowsItsStatus() throws Exception {
        open(Browser.pages + "video.html");
        assertTrue(titled("Video page"));
        PageItem play = focusDown(ControlButton.class);
        assertEquals(0x316AC5, drawnAt(play));
        key(-5);
        VideoPlayer video = (VideoPlayer) find(VideoPlayer.class, null);
        assertTrue(Browser.waitFor(() -> StringTable.get(243).equals(video.statusText)));
        Thread.sleep(500);
        assertEquals(StringTable.get(243), video.statusText);
        int[] shown = screen();
        browser.getGameCanvas().refresh();
        assertTrue(java.util.Arrays.equals(screen(), shown));
        key(-5); // Play again, then stop while the clip's server has not answered: the stop returns at once
        assertTrue(Browser.waitFor(() -> StringTable.get(241).equals(video.statusText)));
        key(-2);
        key(-5);
        assertTrue(!StringTable.get(241).equals(video.statusText));
        PageItem link = focusDown(TextItem.class);
        key(-1);
        assertTrue(drawnAt(link) != 0x316AC5); // its focus went with the key
    }

    @Test
    public void job19WidgetsList() throws Exception {
        command(173);
        assertTrue(listShown(34));
        key(-6);
        key(-5);
        assertTrue(listShown(35) && Browser.waitFor(() -> ListItem.widgetCount > 0));
        MenuList catalogue = (MenuList) ReaderCanvas.overlay;
        tap(20, catalogue.top + ListItem.widgets[0].height + 2 + 4); // the second row, tapped near its top
        assertEquals(1, catalogue.selectedIndex);
        tap(20, catalogue.top + 4);
        key(-6);
        key(-5);
        assertTrue(Browser.waitFor(() -> ListItem.widgets[0].installed));
        key(-6);
        assertEquals(StringTable.get(284), ((MenuItem) InputRouter.currentMenu.items.elementAt(0)).label);
        key(-5);
        assertTrue(Browser.waitFor(() -> !ListItem.widgets[0].installed));
        command(2);
        assertTrue(listShown(34));
        key(-6); // three installed, then one taken off in the installed list: the list that fits keeps no scroll bar to drag
        key(-5);
        assertTrue(listShown(35));
        for (int i = 0; i < 3; i++) {
            final int n = i;
            key(-6);
            key(-5);
            assertTrue(Browser.waitFor(() -> ListItem.widgets[n].installed));
            key(-2);
        }
        command(2);
        assertTrue(listShown(34) && Browser.waitFor(() -> listShown().length == 3));
        screen();
        java.lang.reflect.Field barField = MenuList.class.getDeclaredField("scrollBar");
        barField.setAccessible(true);
        ScrollBar bar = (ScrollBar) barField.get(ReaderCanvas.overlay);
        key(-6);
        pick(178, null);
        assertTrue(Browser.waitFor(() -> listShown().length == 2));
        Throwable[] thrown = {null};
        javax.microedition.lcdui.Display.getDisplay(browser).callSerially(() -> {
            try {
                for (int dy = 0; dy < 40; dy += 20) browser.getGameCanvas().pointerDragged(bar.left + 2, (bar.thumb.start + bar.thumb.end) / 2 + dy);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        Thread.sleep(300);
        assertEquals(null, thrown[0]);
        command(2);
        assertTrue(Browser.waitFor(() -> ReaderCanvas.overlay == null));
    }

    @Test
    public void job23ViewToggleRotatedViewAndStatus() throws Exception {
        ReaderCanvas c = browser.getGameCanvas();
        int w = c.screenWidth, h = c.screenHeight, softKeyBar = (h - 2) * w + w / 2;
        assertEquals(0x303030, screen()[softKeyBar]);
        key(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertTrue(screen()[softKeyBar] != 0x303030);
        key(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertEquals(0x303030, screen()[softKeyBar]);
        key(-6);
        pick(153, null);
        assertTrue(Browser.waitFor(() -> Settings.zoomEnabled) && InputRouter.softKeys.getCommand(1) != 2); // the menu's Cancel is gone
        int[] turned = screen(), row = new int[h - 40];
        boolean seen = false;
        for (int y = 0; !seen; y++) {
            ReaderCanvas.zoomImage.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length && !seen; x++) {
                if (seen = (row[x] & 0xFFFFFF) != 0xFFFFFF) assertEquals(row[x] & 0xFFFFFF, turned[x * w + w - 1 - y]);
            }
        }
        key(-6);
        pick(153, null);
        assertTrue(Browser.waitFor(() -> !Settings.zoomEnabled && c.getBuffer().getWidth() == w));
        key(-6);
        pick(-1, StringTable.get(36));
        pick(18, null);
        assertTrue(Browser.waitFor(() -> AlertBox.current != null));
        key(-5);
        assertTrue(Browser.waitFor(() -> AlertBox.current == null));
    }

    @Test
    public void job23WindowsOpenedByLinks() throws Exception {
        open(Browser.pages + "index.html");
        assertTrue(titled("Test index"));
        fire(find(TextItem.class, "in a new"));
        assertTrue(titled("Second page") && THJava.historyMode == 1);
        assertEquals(27, InputRouter.softKeys.getCommand(1)); // Close
        command(138); // Navigate > Windows
        assertTrue(Browser.waitFor(() -> ReaderCanvas.overlay instanceof MenuList && PageLoader.config.titleCount == 2));
        key(-5);
        assertTrue(titled("Test index") && THJava.historyMode == 2);
        command(29); // Navigate > Previous Window
        assertTrue(titled("Second page"));
        key(-7);
        assertTrue(titled("Test index") && THJava.historyMode == 0 && PageLoader.config.titleCount == 0);
    }

    @Test
    public void job12LanguageAndFontPacksFromSettings() throws Exception {
        String[] labels = {"Zurück", "Back"};
        for (int i = 0; i < 3; i++) { // Language: Deutsch, then English; then Font Packs
            command(191);
            assertTrue(Browser.waitFor(() -> SettingsForm.current != null));
            PageItem button = null;
            for (Object o : PageLoader.currentPage.root.children)
                if (o instanceof ButtonItem && ((ButtonItem) o).getKey().equals(StringTable.get(i < 2 ? 181 : 169))) button = (PageItem) o;
            fire(button);
            assertTrue(Browser.waitFor(() -> ReaderCanvas.overlay instanceof MenuList));
            if (i == 2) break;
            key(i == 0 ? -2 : -1);
            key(-5);
            String label = labels[i];
            assertTrue(Browser.waitFor(() -> label.equals(StringTable.get(26))));
        }
        assertTrue(((MenuList) ReaderCanvas.overlay).mode == 25 && Config.records.size() == 2);
        key(-7);
    }

    @Test
    public void job14CopyLinkTextAndPaste() throws Exception {
        if (InputField.current != null) command(97);
        open(Browser.pages + "index.html");
        assertTrue(titled("Test index"));
        command(156);
        fire(find(TextItem.class, "second page"));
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
        fire((PageItem) all(TextFieldItem.class).elementAt(0)); // a user name typed anew stays through the uploads' new layouts
        key(42);
        typeInTextBox("kim");
        for (String name : new String[] {"one.txt", "two.txt"}) {
            fire(button("Choose"));
            if (FileTask.getPath().equals("/")) pickFromList("c/");
            pickFromList(name);
            assertTrue(Browser.waitFor(() -> !Progress.loading && button("Choose") != null
                    && Codec.decode(button("Choose").actionHandler.value).equals(name)));
        }
        fire(button("Send"));
        assertTrue(titled("Second page"));
        assertTrue(PageLoader.currentPage.url.contains("name=kim&") && PageLoader.currentPage.url.contains("upload=two.txt"));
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
        assertTrue(titled("Test index"));
        fire(find(TextItem.class, "plain text"));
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
    public void job01UpgradeOfferAndServerSwitchAtSessionStart() throws Exception {
        assertTrue(Browser.waitFor(() -> AlertBox.current != null && (Browser.pages + "THJava.jad").equals(PageLoader.errorMessage)));
        key(-7);
        assertTrue(Settings.lastUpdate > 0);
        assertEquals("127.0.0.1:" + System.getProperty("http.proxyPort"), Settings.serverHost);
    }

    @Test
    public void job21ServerMessages() throws Exception {
        if (ReaderCanvas.overlay != null) ReaderCanvas.overlay.dismiss();
        open(Browser.pages + "index.html");
        assertTrue(titled("Test index"));
        fire(find(TextItem.class, "not there"));
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(browser);
        assertTrue(Browser.waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.Form));
        assertEquals(null, AlertBox.current);
        press(display.getCurrent());
        assertTrue(Browser.waitFor(() -> display.getCurrent() == browser.getGameCanvas()));
        java.util.List<String> asked = new java.util.Vector<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked.add(text));
        fire(find(TextItem.class, "Sounds"));
        assertTrue(titled("Sounds"));
        assertEquals(2, ReportForm.errorType); // the redirect (36) came to the client, which asked for its target
        assertTrue(Browser.waitFor(() -> asked.toString().contains("sound/tone.wav")));
    }

    @Test
    public void job24LowMemoryReport() throws Exception {
        // The server marks the session (73) and asks to reconnect with no address (36): the stand-in
        // does so only with its lowmem option, so the answer is read here as the program reads one.
        PageLoader.startedAt = RequestSender.touch();
        RequestSender.sendStream(new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[] {73, 36, (byte) 0x80, -1})), 4);
        assertTrue(Browser.waitFor(() -> AlertBox.current != null));
        key(-6);
        assertTrue(Browser.waitFor(() -> InputRouter.currentMenu != null));
        pick(121, null);
        assertTrue(Browser.waitFor(() -> javax.microedition.lcdui.Display.getDisplay(browser).getCurrent()
                instanceof javax.microedition.lcdui.Form));
        ReaderCanvas.show(browser.getGameCanvas());
        key(-7);
        assertTrue(Browser.waitFor(() -> AlertBox.current == null && RequestSender.connected));
    }

    @Test
    public void job25ExitSaysGoodbyeAndSaves() throws Exception {
        command(104);
        assertTrue(Browser.waitFor(() -> PageLoader.currentPage == null));
    }

    @Test
    public void job22ComposeMessage() throws Exception {
        open(Browser.pages + "index.html");
        assertTrue(titled("Test index"));
        command(156); // Tools > Select Text, a link, Fire, Send Message: the box holds the link's text
        fire(find(TextItem.class, "second page"));
        assertTrue(Browser.waitFor(() -> InputRouter.currentMenu != null));
        pick(180, null);
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(browser);
        assertTrue(Browser.waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.TextBox
                && ((javax.microedition.lcdui.TextBox) display.getCurrent()).getString().contains("second page")));
        press(display.getCurrent());
        assertTrue(Browser.waitFor(() -> AlertBox.current != null));
        command(9001);
        String shown = PageLoader.currentPage.title;
        key(-6); // Menu > Tools > Send Message, left by the box's Back: the right soft key is Back at once
        pick(-1, StringTable.get(36));
        pick(180, null);
        assertTrue(Browser.waitFor(() -> display.getCurrent() instanceof javax.microedition.lcdui.TextBox));
        press(display.getCurrent(), 1);
        assertTrue(Browser.waitFor(() -> display.getCurrent() == browser.getGameCanvas()));
        assertEquals(5, InputRouter.softKeys.getCommand(1));
        command(180);
        typeInTextBox("See you at noon");
        assertTrue(Browser.waitFor(() -> AlertBox.current != null));
        command(9001);
        for (int round = 0; round < 2; round++) { // Feedback, Back, Back; Feedback again, zooms, Back: each time the page it was opened from
            key(-6);
            pick(191, null); // Settings > Feedback: the messages kept, on a page of their own
            assertTrue(Browser.waitFor(() -> SettingsForm.current != null));
            focusDown(StringTable.get(283));
            key(-5);
            assertTrue(titled("Messages") && find(TextItem.class, "See you at noon") != null);
            for (int zoom : round == 0 ? new int[0] : new int[] {-2, -1}) { // Zoom Medium, then Small again: the messages again, in their place
                Page before = PageLoader.currentPage;
                key(-6);
                pick(191, null);
                assertTrue(Browser.waitFor(() -> SettingsForm.current != null));
                for (int k : new int[] {-5, zoom, -5, -6}) key(k);
                assertTrue(Browser.waitFor(() -> PageLoader.currentPage != before) && titled("Messages"));
            }
            key(-7);
            assertTrue(titled(shown));
            if (round == 0) key(-7);
            assertTrue(Browser.waitFor(() -> !Progress.loading));
            shown = PageLoader.currentPage.title;
        }
    }
}
