/*
 * Runs the application as a MIDlet. startPoint checks two descriptor properties and calls launch,
 * which probes the device, shows a ReaderCanvas and starts run on its own thread to load settings
 * and open the server connection. Nearly all state lives in static fields that other classes read
 * and write directly, and the static field instance points at the MIDlet object. Soft keys and
 * menus deliver integer command codes to onCommand. Its cases mostly end in sendMarkup, which
 * assembles a tagged text request and hands it to a new RequestSender thread, or in openPage,
 * which shows a cached ViewNode without network traffic. The remaining methods trim memory against
 * a free-memory threshold, run the in-page text search, manage the idle timer and scale images.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so launch can start run on a separate thread. launch stores this object in
 * the static field instance, which the static helpers dereference.
 */
public final class THJava extends MIDlet implements Runnable, HandlerUIIFace {
    public static boolean hasWirelessMessaging = false;
    public static boolean allowExtra = false;
    public static boolean hasFileConnection = false;
    public static int lastTextIndex = -1;
    public static boolean panelOpen = false;
    public static byte fontSize = 1;
    public static boolean suppressOutput = false;
    public static boolean fitToWidth = true;
    public static boolean expectingFlag = false;
    public static boolean sonyPhone = false;
    /**
     * Free-memory floor in bytes, used by ensureMemory, collectGarbage and the out-of-memory
     * handlers. It is computed at class load as a tenth of total memory above 140000, so a
     * 2,000,000-byte heap gives 186,000. Command 153 moves it by 50000 when zoom is toggled. A
     * heap of 140000 bytes or less gives zero or a negative value, and the free-memory comparisons
     * then do not fire until command 153 raises it.
     */
    public static int memoryThreshold = (int) ((Runtime.getRuntime().totalMemory() - 140000L) / 10L);
    public static boolean p910Phone = false;
    public static int memoryMode = 0;
    public static boolean hasRimApi = false;
    public static boolean intentDevice = false;
    public static boolean windowsCeDevice = false;
    public static boolean sonyDevice = false;
    private static boolean hasSamsungApi = false;
    public static boolean nokiaDevice = false;
    public static boolean fontLoaded = false;
    public static Callback pendingCallback = null;
    public static boolean samsungDevice = false;
    public static boolean nokia6xxx = false;
    public static boolean softKeysVisible = true;
    public static boolean showKeyboard = true;
    public static boolean autoLoad = true;
    public static boolean inBrowsePanel = false;
    public static boolean searchActive = false;
    public static boolean waitingForResponse = false;
    public static boolean busyFlag = false;
    public static boolean inMediaMode = false;
    public static boolean supportsMpeg4 = false;
    private static boolean hasRtspFlag = false;
    private static boolean hasMediaProtocol = false;
    public static boolean settingsChanged = false;
    public static boolean showExtraHelp = true;
    /**
     * Set by launch before the canvas exists. Static methods reach the canvas, the search state
     * and pendingFlag through it, so they must not run before launch.
     */
    public static THJava instance;
    public static InputRouter inputRouter;
    private ReaderCanvas readerCanvas;
    public static boolean sessionStartedFlag = false;
    public String lastResponse;
    public Progress progress;
    /**
     * The loader created once in run; null means start-up has not finished, and onCommand returns
     * at once in that case. It is distinct from PageLoader.currentPage, which holds the page being
     * displayed.
     */
    public static PageLoader currentPage = null;
    /**
     * Id of the ViewNode on screen, or -1 when there is none. sendMarkup turns a back or forward
     * request into currentDepth minus or plus one, and openPage sets it to the node it shows.
     */
    public static int currentDepth = -1;
    /**
     * Sent as the second number of every "<FB ...>" tag. The tools menu offers its forward entry
     * only while currentDepth differs from this value.
     */
    public static int newestDepth = 0;
    /**
     * Copies of historyMode and historyCount that command 113 puts back when a non-cached page is
     * restored from PageLoader.savedPage.
     */
    public static int savedHistoryMode = 0;
    public static int savedHistoryCount = 0;
    /**
     * Selects which history items the main menu and the right soft key offer; modes 1 and 2 are
     * the cases handled. openPage resets this and historyCount to 0, except when restoring, when
     * it unpacks both from ViewNode.noneId.
     */
    public static int historyMode = 0;
    public static int historyCount = 0;
    public static boolean pageListShown = false;
    public static Command softKeyLeft = null;
    private static Command altLeftCommand = null;
    public static Command softKeyRight = null;
    public static Command backCommand = null;
    private static Command homeCommand = null;
    private static Command storeCommand = null;
    public static Command reloadCommand = null;
    public static Command menuCommand = null;
    public static Command helpCommand = null;
    public static VideoPlayer mediaClip;
    /**
     * The item acted on by the link-sending code at the end of onCommand and saved by command 160.
     * Its runtime type picks the branch taken there.
     */
    public static Object selectedObject;
    private static PageItem currentEntry;
    private static ButtonItem currentButton;
    private static ImageItem currentSearch;
    private static ReportForm currentMedia;
    private static TextItem currentPanel;
    public static TypedLogin activeHandler;
    public static String lastUrlPrefix;
    public static boolean suppressOutputFlag;
    /**
     * Set to 1 by command 180 before it copies selected text into a new message editor.
     */
    static byte stateByte;
    /**
     * Session-key handshake state for handleKeyBuffer: 0 means no key has been sent, 1 means a
     * "<KS ...>" command has just been built, and 2 means the key counts as sent and payloads go
     * out alone.
     */
    public byte pendingFlag;
    /**
     * Set when a link request carries lastUrlPrefix. The next sendMarkup that runs while connected
     * consumes it: it forces a request body in connection mode 1, or defers the next request in
     * mode 0.
     */
    public static boolean pendingOutput;
    public static DisplayInfo pageRenderer;
    private static Timer searchTimer;
    private static Timer timerRunner;
    private static TimeoutTask searchTask;
    private static TimeoutTask timerTask2;
    public static TextItem currentLink;
    /**
     * Chooses between two page-history schemes. true keeps visited pages as ViewNodes that
     * openPage can show again; false keeps a single PageLoader.savedPage. Branches in sendMarkup,
     * onCommand and refreshMenu switch on it.
     */
    public static boolean useCache;
    /**
     * Set by the Stop command when the connection mode is not 0. The next sendMarkup consumes it
     * and treats its request as a flush.
     */
    private static boolean skipNextSend;
    public int pendingIndex;
    /**
     * True from command 136 until the link is applied by command 143 or cancelled. While it is
     * set, onCommand cancels it for any command other than 1, 2, 101, 136 and 143.
     */
    public static boolean linkPending;
    public static EditableItem editableTarget;
    /**
     * Markup held back while bit 1 of Settings.featureFlags is clear. sendMarkup sends "<EU>" in
     * its place, and command 135 sets the bit and resends this text.
     */
    public static String savedMarkup;
    public static String currentTitle;
    public static boolean searchBoxVisible;
    public static boolean searchMatched;
    /**
     * Character offset of the current match inside the current result slot, or -1 before the first
     * match. searchNext moves it forward or back.
     */
    public static int searchIndex;
    public static String searchText = "";
    /**
     * TextItems that contain the query, ordered top to bottom and then left to right by
     * searchRecursive. searchCursor indexes the one being highlighted.
     */
    public Vector searchResults = new Vector();
    public int searchCursor;
    String searchQuery;
    HandlerUI H1 = new HandlerUI(this);
    public static TextBoxHandler TBH;
    public static TBHandlerTmplt TBHT;
    // Input and loading flags that InputField and PageLoader read; off unless set
    static boolean inlineInput, fullScreenInput, touchScreen, forceBackground, menuActive, keepRepainting;
    static boolean pairedKeyboard, fullKeyboard, altKeyCodes, hashKeyInput, secureSubmitted, stopBeforeNavigate;
    /**
     * scaleImages is the only flag in this group that starts true.
     */
    static boolean pendingReset, scaleImages = true;
    static InputField backgroundView;

    static {
        // Runs at class load, before launch, so static helpers see these start values even before
        // an instance exists. useCache starts true and the reference fields start null.
        StringTable.get(37);
        mediaClip = null;
        currentButton = null;
        currentSearch = null;
        currentMedia = null;
        currentPanel = null;
        suppressOutputFlag = false;
        stateByte = 0;
        pendingOutput = false;
        pageRenderer = null;
        searchTimer = null;
        timerRunner = null;
        searchTask = null;
        timerTask2 = null;
        currentLink = null;
        useCache = true;
        skipNextSend = false;
        linkPending = false;
        editableTarget = null;
        savedMarkup = null;
        currentTitle = null;
    }

    /**
     * The status text on ReaderCanvas doubles as the copy buffer. Command 36 stores an input
     * field's text there, command 155 fills it through captureText, and command 37 pastes it. Its
     * length decides whether the menus show their paste entries.
     */
    private static void setStatusText(String text) {
        ReaderCanvas.lastStatus = text;
    }

    static String getStatusText() {
        return ReaderCanvas.lastStatus;
    }

    /**
     * Detaches every LCDUI Command this class created from the canvas, then builds new ones from
     * StringTable entries, so stale commands do not stay attached. Types 4 and 2 are Command.OK
     * and Command.BACK, and the last argument is the priority.
     */
    public final void refreshCommands() {
        if (readerCanvas != null) {
            if (softKeyLeft != null) readerCanvas.removeCommand(softKeyLeft);
            if (altLeftCommand != null) readerCanvas.removeCommand(altLeftCommand);
            if (softKeyRight != null) readerCanvas.removeCommand(softKeyRight);
            if (backCommand != null) readerCanvas.removeCommand(backCommand);
            if (homeCommand != null) readerCanvas.removeCommand(homeCommand);
            if (storeCommand != null) readerCanvas.removeCommand(storeCommand);
            if (reloadCommand != null) readerCanvas.removeCommand(reloadCommand);
            if (menuCommand != null) readerCanvas.removeCommand(menuCommand);
            readerCanvas.resetCommands();
        }
        softKeyLeft = new Command(StringTable.get(48), 4, 1);
        altLeftCommand = new Command(StringTable.get(48), 4, 1);
        softKeyRight = new Command(StringTable.get(26), 2, 2);
        backCommand = new Command(StringTable.get(20), 2, 3);
        homeCommand = new Command(StringTable.get(51), 4, 1);
        storeCommand = new Command(new StringBuffer().append(StringTable.get(58)).append(" ").append(StringTable.get(21)).toString(), 4, 5);
        reloadCommand = new Command(new StringBuffer().append(StringTable.get(58)).append(" ").append(StringTable.get(22)).toString(), 4, 6);
        menuCommand = new Command(StringTable.get(99), 4, 4);
        // Normalises the home page to one of two StringTable entries. A page whose first 11
        // characters match entry 104 exactly (case-sensitive) becomes entry 104, any other
        // non-empty page becomes entry 105, and a null or empty page becomes 104. A home page
        // shorter than 11 characters fails regionMatches and therefore becomes 105.
        if (Settings.homePage != null && Settings.homePage.length() != 0) {
            if (Settings.homePage.regionMatches(false, 0, StringTable.get(104), 0, 11))
                Settings.homePage = StringTable.get(104);
            else
                Settings.homePage = StringTable.get(105);
        } else {
            Settings.homePage = StringTable.get(104);
        }
        StringTable.get(37);
        if (windowsCeDevice) new StringBuffer().append(StringTable.get(37)).append("(P)").toString();
        try {
            // A page of type 1 flushes the request queue with the loader's exit code, and a page
            // of type 2 asks an open SettingsForm to close. Any exception in this block, including
            // the soft-key refresh and timer restart, is discarded.
            if (PageLoader.currentPage != null) {
                if (PageLoader.currentPage.type == 1)
                    RequestSender.flushQueue(PageLoader.exitCode, true);
                else if (PageLoader.currentPage.type == 2 && SettingsForm.current != null)
                    SettingsForm.current.requestClose();
            }
            refreshMenu();
            startTimers();
        } catch (Exception ignored) {}
    }

    /**
     * Creates the input router and the default soft keys; run checks sessionStartedFlag so later
     * runs skip this. Besides restarting the idle timer, it schedules TimeoutTask(1) to fire after
     * 2 seconds and then every 30 seconds.
     */
    public static synchronized void startSession() {
        inputRouter = new InputRouter();
        instance.readerCanvas.setOwner(instance);
        InputRouter.softKeys.setKey("", 0, 1);
        InputRouter.softKeys.setKey(StringTable.get(19), 1, 0);
        sessionStartedFlag = true;
        try {
            startTimers();
            timerRunner = new Timer();
            timerTask2 = new TimeoutTask(1);
            timerRunner.schedule(timerTask2, 2000L, 30000L);
        } catch (Exception ignored) {}
    }

    /**
     * Decodes the whole reply into lastResponse. It also keeps everything after the first five
     * bytes, read in the platform's default encoding, as Settings.serverReply: an 8-byte reply
     * gives a 3-character string. A reply of five bytes or fewer leaves serverReply untouched.
     */
    public final void onDataReceived(byte[] data) {
        lastResponse = Codec.decode(data);
        if (data.length > 5) Settings.serverReply = new String(data, 5, data.length - 5);
    }

    /**
     * Shows a cached ViewNode without contacting the server. The outgoing node receives its scroll
     * bars, position and cursor, and its page is flushed. The new node's page is then installed
     * and laid out with painting suppressed, and its saved scroll and cursor are put back. A node
     * in ViewNode.pending takes precedence over nodeId and is treated as a restore.
     */
    private static void openPage(int nodeId) {
        clearPendingCallback();
        ViewNode fromNode = ViewNode.find(currentDepth);
        ViewNode toNode = ViewNode.find(nodeId);
        ReaderCanvas rc = instance.readerCanvas;
        boolean restore = false;
        // When restoring, fromNode is dropped so the outgoing page's position is not saved, and
        // the restore path later skips ViewNode.select.
        if (ViewNode.pending != null) {
            fromNode = null;
            toNode = ViewNode.pending;
            restore = true;
            historyMode = 1;
        }
        // Nothing to show: only the pending callback has been cleared, and the current page stays
        // on screen.
        if (toNode == null) return;
        if (fromNode != null) {
            fromNode.hScrollBar = ReaderCanvas.hScroll;
            fromNode.vScrollBar = ReaderCanvas.vScroll;
            if (PageLoader.currentPage != null) {
                Callback root = PageLoader.currentPage.root;
                if (root != null) {
                    // The node's left and top fields receive the page offset plus the canvas
                    // scroll, and right and bottom receive the cursor. openPage reads them back in
                    // the same roles when the node is shown again.
                    int ox = root.getOffsetX() + rc.scrollX;
                    int oy = root.getOffsetY() + rc.scrollY;
                    fromNode.left = ox;
                    fromNode.top = oy;
                    fromNode.right = rc.cursorX;
                    fromNode.bottom = rc.cursorY;
                }
                PageLoader.currentPage.flush();
            }
        }
        PageLoader.currentPage = toNode.view;
        instance.readerCanvas.onPageChanged();
        // Scaled page width: a 240-pixel root with zoomMultiplier 3 and zoomDivisor 2 gives 360.
        ReaderCanvas.zoomedWidth = PageLoader.currentPage.root.getWidth() * ReaderCanvas.zoomMultiplier / ReaderCanvas.zoomDivisor;
        // A playing clip belongs to the old page, so it is stopped and released before the new
        // page appears.
        if (mediaClip != null) {
            mediaClip.setSource("stop");
            mediaClip.release();
            mediaClip = null;
        }
        if (!restore) ViewNode.select(toNode.id);
        currentDepth = toNode.id;
        historyMode = 0;
        historyCount = 0;
        // On a restore, ViewNode.noneId packs the history state. The high 16 bits become
        // historyMode and the low 16 bits historyCount, so 0x00010003 gives mode 1 and count 3.
        if (restore) {
            historyMode = ViewNode.noneId >> 16 & 0xFFFF;
            historyCount = ViewNode.noneId & 0xFFFF;
        }
        ReaderCanvas.vScroll = toNode.vScrollBar;
        ReaderCanvas.hScroll = toNode.hScrollBar;
        PageLoader.config.clearPending();
        ReaderCanvas.selectedItem = null;
        refreshMenu();
        // Painting is suppressed during the full-redraw layout so the half-built page is not
        // drawn. The flags are put back afterwards in reverse order.
        rc.setFullRedraw(false);
        rc.clearLayout();
        ReaderCanvas.suppressPaint = true;
        rc.setFullRedraw(true);
        rc.layoutPage();
        rc.setFullRedraw(false);
        ReaderCanvas.suppressPaint = false;
        // A non-zero orientation is reset to 0 and then set to 2 again through setOrientation, so
        // the rotated layout is rebuilt for the new page. Otherwise orientation 0 is applied.
        if (rc.orientation != 0) {
            rc.orientation = 0;
            rc.setOrientation(2);
        } else {
            rc.setOrientation(0);
        }
        rc.cursorX = toNode.right;
        rc.cursorY = toNode.bottom;
        rc.scrollTo(toNode.left, toNode.top);
        // After a restore, noneId becomes -2 and the pending node is cleared. After ordinary
        // navigation, noneId records the depth just shown, which sendMarkup and command 113 read
        // later.
        if (restore) {
            ViewNode.noneId = -2;
            ViewNode.clearPending();
        } else {
            ViewNode.noneId = currentDepth;
        }
        // serviceRepaints makes the new page paint before gc runs to reclaim the flushed one.
        repaintAndFlush();
        System.gc();
    }

    /**
     * Assembles one request from the markup and the flag bits and starts it on a new RequestSender
     * thread. Bits: 1 clear gives the sender the UI, 2 clear yields after starting, 4 keeps the
     * connection alive, 8 tries cached back or forward navigation first, 16 marks a body, 32 sets
     * RequestSender.busy, and 64 attaches a ViewNode. Flags 40, for example, mean cached
     * navigation plus busy. Exceptions drop the request, and an out-of-memory error trims memory
     * instead.
     */
    public static void sendMarkup(String markup, int flags) {
        try {
            boolean navigate = (flags & 8) != 0;
            int targetDepth = -1;
            // With bit 8, "<GB" targets currentDepth - 1 and "<GF" targets currentDepth + 1. If
            // that node is cached, openPage shows it and no request is sent: from depth 3, "<GB>"
            // opens node 2 when it exists. Any other markup, or a missing node, falls through to a
            // normal request.
            if (navigate) {
                if (markup.indexOf("<GB") >= 0) {
                    targetDepth = currentDepth - 1;
                } else if (markup.indexOf("<GF") >= 0) {
                    targetDepth = currentDepth + 1;
                } else {
                    navigate = false;
                }
                if (targetDepth >= 0 && ViewNode.find(targetDepth) == null) {
                    navigate = false;
                }
                if (navigate) {
                    openPage(targetDepth);
                    return;
                }
            }
            // Kept so that the retry command 140 can resend the same markup.
            PageLoader.lastIdentifier = markup;
            // A flush request gets an "<FB ...>" prefix below. It is chosen when the browse panel
            // has a stored node and nothing is pending, when Stop was pressed, when a node is
            // selected, after all nodes were cleared, or after a skipped send. Direct mode or a
            // "<DR" tag cancels it.
            boolean flush = false;
            if ((inBrowsePanel && ViewNode.noneId >= 0 && ViewNode.pending == null) ||
                    PageLoader.stopRequested || ViewNode.findSelected() != null)
                flush = true;
            if (ViewNode.clearedAll || skipNextSend) {
                skipNextSend = false;
                flush = true;
            }
            if (currentPage.directMode || markup.indexOf("<DR") >= 0) flush = false;
            // The media capability tag goes in front of the markup when extras are allowed, or
            // when the loader asked for it with videoState 1. In the second case this happens
            // once, and videoState returns to 0.
            if (allowExtra) {
                if (PageLoader.videoState == 0 && markup.indexOf("<url") >= 0) Settings.videoVersion = 1;
                markup = new StringBuffer().append(buildMediaCapsTag()).append(markup).toString();
            } else if (PageLoader.videoState == 1) {
                markup = new StringBuffer().append(buildMediaCapsTag()).append(markup).toString();
                PageLoader.videoState = 0;
            }
            // Requests made from the browse panel, or while the home page is pending, get an
            // "<HP>" prefix and have flush cleared. This does not apply to requests carrying a
            // "<mc", "<url" or "<BS" tag, and the prefix is not added in direct mode.
            if ((inBrowsePanel || PageLoader.homePending) && markup.indexOf("<mc") < 0 && markup.indexOf("<url") < 0 && markup.indexOf("<BS") < 0) {
                flush = false;
                if (!currentPage.directMode) markup = new StringBuffer().append("<HP>\r\n").append(markup).toString();
            }
            // Until bit 1 of Settings.featureFlags is set, any request other than "<QT>" or "<EU>"
            // is replaced by "<EU>" and kept in savedMarkup for command 135 to resend. The tag
            // check is case-insensitive.
            if ((Settings.featureFlags & 1) != 1 && markup.toUpperCase().indexOf("<QT>") == -1 && markup.toUpperCase().indexOf("<EU>") == -1) {
                savedMarkup = markup;
                markup = "<EU>\r\n";
            } else if (flush && useCache) {
                // The prefix names the depth to refresh and the newest depth, for example "<FB 2
                // 5>" for depth 2 with newest depth 5. For a "<mc" request, the root's state
                // markup follows the prefix. The panel's stored node id is used instead when the
                // browse panel holds one.
                String rootState = "";
                if (flush && PageLoader.currentPage != null && PageLoader.currentPage.root != null && markup.indexOf("<mc") >= 0)
                    rootState = PageLoader.currentPage.root.stateMarkup();
                if (inBrowsePanel && ViewNode.noneId >= 0)
                    markup = new StringBuffer().append("<FB ").append(ViewNode.noneId).append(" ").append(newestDepth).append(">\r\n").append(rootState).append(markup).toString();
                else if (currentDepth >= 0)
                    markup = new StringBuffer().append("<FB ").append(currentDepth).append(" ").append(newestDepth).append(">\r\n").append(rootState).append(markup).toString();
            } else if (PageLoader.stopRequested && !useCache && markup.indexOf("<HP") < 0 && currentDepth >= 0) {
                // Without the cache, a request sent after Stop still gets the "<FB ...>" prefix,
                // unless it is a home request or no page depth exists.
                markup = new StringBuffer().append("<FB ").append(currentDepth).append(" ").append(newestDepth).append(">\r\n").append(markup).toString();
            }
            // Until bit 4 of the feature flags is set, a language line is appended: with
            // languageId 7 it reads "<LN 1 3 7>".
            if ((Settings.featureFlags & 4) != 4 && markup.indexOf("<LN 1") == -1)
                markup = new StringBuffer().append(markup).append("<LN 1 ").append(3).append(" ").append(StringTable.languageId).append(">\r\n").toString();
            // Output the loader collected goes out with this request, and the buffer is emptied so
            // it is sent only once.
            if (PageLoader.outputBuffer.length() > 0) {
                markup = new StringBuffer().append(markup).append(PageLoader.outputBuffer.toString()).toString();
                PageLoader.outputBuffer.delete(0, PageLoader.outputBuffer.length());
            }
            RequestSender sender = new RequestSender(markup);
            // While the font panel is open on a device with file access, the request is not
            // started. Busy is cleared and an alert is shown instead.
            if (hasFileConnection && panelOpen) {
                RequestSender.busy = false;
                AlertBox.show(StringTable.get(58), StringTable.get(8), StringTable.get(48), 128, StringTable.get(20), 0);
                return;
            }
            // Bits 1 and 2 are read inverted: a clear bit turns the feature on, so flags 0 give
            // the sender the UI and a yield.
            sender.ownsUi = (flags & 1) == 0;
            sender.yieldAfterStart = (flags & 2) == 0;
            sender.keepAlive = (flags & 4) == 4;
            sender.hasBody = (flags & 16) == 16;
            if ((flags & 32) == 32) RequestSender.busy = true;
            // Bit 64 reuses the node of the request in progress, so both results attach to the
            // same history entry; a new ViewNode is used when there is none.
            if ((flags & 64) != 0) {
                if (RequestSender.current != null && RequestSender.current.node != null)
                    sender.node = RequestSender.current.node;
                else
                    sender.node = new ViewNode();
            }
            // A pending link output forces a request body in connection mode 1, or defers the next
            // request in mode 0 when this one has no body.
            if (pendingOutput && RequestSender.connected) {
                if (Settings.connectionMode == 1) {
                    sender.hasBody = true;
                } else if (Settings.connectionMode == 0 && !sender.hasBody) {
                    RequestSender.deferNext = true;
                }
                pendingOutput = false;
            }
            (new Thread(sender)).start();
            // Yielding gives the sender thread a chance to start before the caller continues.
            if (sender.yieldAfterStart) Thread.yield();
        } catch (Exception ignored) {
        } catch (OutOfMemoryError oom) {
            ensureMemory(memoryThreshold, null);
        }
    }

    /**
     * Puts the loader's position tag ahead of the markup.
     */
    public static void sendPrefixedMarkup(String markup, int flags) {
        sendMarkup(new StringBuffer().append(PageLoader.getPositionTag()).append(markup).toString(), flags);
    }

    /**
     * Flags 0 give the sender the UI and a yield. A "<NT" request with the cache on uses bit 64
     * instead, so it shares the current history node.
     */
    public static void sendMarkupDefault(String markup) {
        int flags = 0;
        if (markup.indexOf("<NT") >= 0 && useCache) flags = 64;
        sendMarkup(markup, flags);
    }

    /**
     * Flag 2 alone: the sender owns the UI but the caller does not yield. Used for "<KD>" and the
     * quit request.
     */
    public static void sendMarkupWithFlag2(String markup) { sendMarkup(markup, 2); }

    public final ReaderCanvas getGameCanvas() { return readerCanvas; }

    /**
     * Recovery after an out-of-memory error in run. It trims the page to 45000, frees memory down
     * to the threshold, drops the canvas caches, then lays the page out again with a full redraw.
     */
    public static void showTimeoutScreen() {
        PageLoader.currentPage.trim(45000);
        ensureMemory(memoryThreshold, null);
        ReaderCanvas.releaseCaches();
        instance.readerCanvas.setFullRedraw(true);
        instance.readerCanvas.layoutPage();
        instance.readerCanvas.setFullRedraw(false);
        instance.readerCanvas.repaint();
        System.gc();
    }

    /**
     * Tests for an optional API class; any exception, including ClassNotFoundException, counts as
     * absent.
     */
    private static boolean classExists(String name) {
        try { Class.forName(name); return true; } catch (Exception e) { return false; }
    }

    /**
     * Does no work; start-up runs through startPoint and launch, and run is the thread body.
     */
    protected final void startApp() {}

    /**
     * Thread body started by launch. The first pass loads settings, strings and the loader and
     * fills in defaults. The session is then set up, unless the auto-start path below returns
     * first, and a new RequestSender connects. Exceptions are dropped, and an out-of-memory error
     * shows the recovery screen.
     */
    public final void run() {
        try {
            if (currentPage == null) {
                Settings.load();
                if (hasFileConnection) fontSize = Settings.fontSize;
                instance.readerCanvas.initDisplay();
                StringTable.load();
                if (hasFileConnection) FileTask.setPath(Config.downloadPath);
                currentPage = new PageLoader();
                // With start-up bit 1 set, every record store whose name contains "FontData" is
                // deleted; a failure on one store does not stop the loop.
                if ((Settings.startupFlags & 1) == 1) {
                    String[] stores = RecordStore.listRecordStores();
                    for (int i = 0; i < stores.length; i++) {
                        try {
                            if (stores[i].indexOf("FontData") != -1)
                                RecordStore.deleteRecordStore(stores[i]);
                        } catch (Exception ignored) {}
                    }
                }
                if (Settings.homePage == null || Settings.homePage.length() == 0)
                    Settings.homePage = StringTable.get(104);
                if (Settings.serverHost == null || Settings.serverHost.length() <= 0)
                    Settings.serverHost = "us.browser.example";
            }
            // Auto-start path. It is taken only when no request has resumed, start-up bit 1 is
            // clear and feature bit 4 is set, and auto-start or saved favourites apply. It flushes
            // queued work and returns before a session or connection is opened.
            if (!RequestSender.resumed && (Settings.autoStart || PageLoader.config.favorites.size() != 0) &&
                    (Settings.startupFlags & 1) == 0 && (Settings.featureFlags & 4) != 0) {
                RequestSender.flushQueue(PageLoader.exitCode, true);
                return;
            }
            if (!sessionStartedFlag) startSession();
            RequestSender sender = new RequestSender();
            // Devices flagged by hasSamsungApi switch to connection mode 1 before connecting.
            if (hasSamsungApi) Settings.connectionMode = 1;
            sender.connect(true);
        } catch (Exception ignored) {
        } catch (OutOfMemoryError oom) {
            showTimeoutScreen();
        }
    }

    /**
     * Persists settings, cookies, bookmarks, feeds, history and, with file access, downloads, then
     * flushes the config. Does nothing before the loader's config exists. Called on pause and at
     * the end of destroyApp.
     */
    public static final void pauseAll() {
        if (PageLoader.config != null) {
            Config.saveSettings();
            Config.saveCookies();
            Config.saveBookmarks();
            PageLoader.config.saveFeeds();
            PageLoader.config.saveHistory();
            if (hasFileConnection) Config.saveDownloads();
            PageLoader.config.flush();
        }
    }

    protected final void pauseApp() { pauseAll(); }

    /**
     * Shuts down in steps inside the labelled block. An unfinished download shows an alert of kind
     * 37 and leaves the block, which skips every save except TBHT's. A live connection sends a
     * quit request and waits; then settings and state are saved. The exit commands check for the
     * kind-37 alert to decide whether to call notifyDestroyed.
     */
    protected final void destroyApp(boolean unconditional) {
        shutdown: {
            if (suppressOutput) {
                // A task counts as finished only in state 3; the first unfinished task stops the
                // shutdown.
                for (int i = 0; i < FileTask.tasks.size(); i++) {
                    if (((FileTask) FileTask.tasks.elementAt(i)).state != 3) {
                        AlertBox.show(StringTable.get(58), StringTable.get(265), 3, 172, 0).setKind(37);
                        break shutdown;
                    }
                }
            }
            // Page data is dropped before the quit request goes out, and this thread then waits on
            // instance until notified. TimeoutTask(9) is scheduled 5 seconds out, and the timer is
            // cancelled once the wait returns.
            if (RequestSender.connected) {
                if (hasFileConnection) panelOpen = false;
                SessionCache.current = null;
                PageLoader.layoutSizes = null;
                PageLoader.clearLayouts();
                PageLoader.smallPanel = null;
                PageLoader.mediumPanel = null;
                PageLoader.largePanel = null;
                PageLoader.currentPage = null;
                Codec.resetAll();
                sendMarkup("<QT>\r\n", 2);
                Timer timer = new Timer();
                timer.schedule(new TimeoutTask(9), 5000L);
                synchronized (instance) {
                    try { instance.wait(); } catch (InterruptedException ignored) {}
                }
                timer.cancel();
            }
            // Exit mode 5 leaves the dirty flags as they were, so pauseAll writes only what is
            // already marked dirty.
            if (Settings.exitMode != 5) {
                Config.downloadsDirty = true;
                Config.bookmarksDirty = true;
                Config.historyDirty = true;
            }
            Settings.save();
            pauseAll();
            RequestSender.resumed = false;
        }
        Object unused = null;
        // TBHT's SaveRms runs even when the shutdown block was left early.
        if (TBHT != null) TBHT.SaveRms();
    }

    /**
     * Acts only on the change into the loading state. Progress above 20 percent is reset to a zero
     * base. When the font table is complete and auto-start or favourites apply, the right soft key
     * becomes command 6 and the idle timer stops.
     */
    public final void beginLoading() {
        if (!Progress.loading) {
            Progress.loading = true;
            if (progress.percent > 20) {
                progress.base = 0;
                onTick(0);
            }
            if (isCompleteTriple(Settings.fontSize) && (Settings.autoStart || PageLoader.config.favorites.size() > 0)) {
                InputRouter.softKeys.setKey(StringTable.get(27), 6, 1);
                stopTimers();
            }
        }
    }

    /**
     * Sets progress to base plus delta and throttles repaints. While the canvas is shown, it
     * repaints when delta is 0, at 90 percent or more, or after 2 points since the last paint;
     * when hidden, only after 15 points. At 47 percent with 45 last painted, a shown canvas
     * repaints.
     */
    public final void onTick(int delta) {
        progress.setValue(delta + progress.base);
        if (readerCanvas.isShown()) {
            if (delta == 0 || progress.percent >= 90 || progress.percent - progress.lastPainted >= 2)
                readerCanvas.repaint();
        } else if (progress.percent - progress.lastPainted >= 15) {
            readerCanvas.repaint();
        }
    }

    /**
     * Moves target to just after the last kind-0 account whose folder equals the selected group,
     * or after the account AccountUtil.findByGroup returns when none matches. Removing the target
     * shifts later indexes, so a target that was before the anchor is inserted at the anchor's old
     * index. In [A,B,C,D], target A with anchor C gives [B,C,A,D]; target D with anchor B gives
     * [A,B,D,C].
     */
    public static void moveToPosition(Vector accounts, Account target) {
        int footerIdx = -1;
        Account footerAccount = null;
        int count = accounts.size();
        for (int i = 0; i < count; i++) {
            Account acct;
            if ((acct = (Account) accounts.elementAt(i)).folder != null &&
                    acct.kind == 0 && !"".equals(acct.folder) && Config.selectedGroup.equals(acct.folder)) {
                footerAccount = acct;
                footerIdx = i;
            }
        }
        if (footerAccount == null)
            footerIdx = accounts.indexOf(AccountUtil.findByGroup(Config.selectedGroup, accounts, 1));
        int targetIdx = accounts.indexOf(target);
        accounts.removeElement(target);
        if (targetIdx < footerIdx) accounts.insertElementAt(target, footerIdx);
        else accounts.insertElementAt(target, footerIdx + 1);
    }

    /**
     * After a reorder, marks the favourites list changed and history dirty, requests a redraw and
     * collapses any expanded entry.
     */
    private static void resetAccountState() {
        refreshMenu();
        AccountUtil.listChanged = true;
        AccountUtil.needsRepaint = true;
        Config.historyDirty = true;
        AccountUtil.expandedId = "";
    }

    /**
     * Splits on each occurrence of delimiter and trims every piece. Empty pieces between adjacent
     * delimiters are kept, but a trailing empty piece is dropped, so "a, b,,c," with "," gives [a,
     * b, "", c]. Empty text gives an empty vector.
     */
    public static Vector splitText(String text, String delimiter) {
        Vector v = new Vector();
        int pos = 0;
        int delLen = delimiter.length();
        int len = text.length();
        int idx;
        while ((idx = text.indexOf(delimiter, pos)) != -1) {
            v.addElement(text.substring(pos, idx).trim());
            pos = idx + delLen;
        }
        if (pos < len) v.addElement(text.substring(pos).trim());
        return v;
    }

    /**
     * Completes link mode on the favourites tab (tab 2). The source is the linked account, or the
     * selected account found by title and folder. The target is found by title in the selected
     * group, where entry 159 means no folder.
     */
    private static void applyLinkSelection() {
        if (AccountUtil.screen != null && AccountUtil.screen.tab == 2 &&
                EditableItem.selected != null) {
            Vector accounts = PageLoader.config.favorites;
            Account item1 = linkPending && AccountUtil.linkSource != null ?
                    AccountUtil.linkSource : AccountUtil.find(PageLoader.config.favorites, EditableItem.selected.title, EditableItem.selected.folder);
            Account item2 = linkPending && AccountUtil.linkTarget != null ?
                    AccountUtil.linkTarget : AccountUtil.find(PageLoader.config.favorites, EditableItem.selected.title,
                    Config.selectedGroup.equals(StringTable.get(159)) ? "" : Config.selectedGroup);
            // The source takes the target's folder and index, and the target is removed: [X,S,T]
            // with source S and target T becomes [X,S]. The target's index is read after the
            // source has been removed.
            if (item1 != null && item2 != null) {
                int idx1 = accounts.indexOf(item1);
                accounts.removeElement(item1);
                int idx2 = accounts.indexOf(item2);
                item1.folder = item2.folder;
                if (idx2 != -1) {
                    accounts.removeElement(item2);
                    accounts.insertElementAt(item1, idx2);
                }
                if (idx2 == -1) accounts.insertElementAt(item1, idx1); // no target in the list: it keeps its place
                if (linkPending) {
                    linkPending = false;
                    editableTarget = null;
                }
                resetAccountState();
            }
        }
    }

    /**
     * Moves the selected favourite into Config.selectedGroup; the group submenu reaches it through
     * command 131. If the account also exists in that group as a different entry, an alert is
     * shown instead: entry 230 when that entry has kind 2, otherwise a confirmation leading to
     * command 143. When both lookups return the same entry, only the menu is refreshed.
     */
    public static void applyFilter() {
        if (AccountUtil.screen != null && AccountUtil.screen.tab == 2 &&
                EditableItem.selected != null) {
            Account sel = AccountUtil.find(PageLoader.config.favorites, EditableItem.selected.title, EditableItem.selected.folder);
            Account linked = AccountUtil.find(PageLoader.config.favorites, EditableItem.selected.title,
                    Config.selectedGroup.equals(StringTable.get(159)) ? "" : Config.selectedGroup);
            if (sel != null && linked != null) {
                if (sel != linked) {
                    if (linked.kind == 2) {
                        AlertBox.show(StringTable.get(58), StringTable.get(230), 2, 0, 0);
                        return;
                    }
                    AlertBox.show(StringTable.get(58), StringTable.get(194), 3, 143, 0);
                    return;
                }
                if (sel == linked) refreshMenu();
            } else {
                Vector accounts = PageLoader.config.favorites;
                if (sel != null) {
                    // For the entry-159 group, the account goes straight after the leading run of
                    // kind-2 accounts: with kinds [2,2,0] it lands at index 2. Other groups use
                    // moveToPosition.
                    if (Config.selectedGroup.equals(StringTable.get(159))) {
                        accounts.removeElement(sel);
                        int sz = accounts.size();
                        int i = 0;
                        for (; i < sz && ((Account) accounts.elementAt(i)).kind == 2; i++);
                        accounts.insertElementAt(sel, i);
                    } else {
                        moveToPosition(accounts, sel);
                    }
                    if (Config.selectedGroup.equals(StringTable.get(159))) {
                        sel.folder = "";
                    } else {
                        sel.folder = Config.selectedGroup;
                    }
                }
                resetAccountState();
            }
        }
    }

    /**
     * Leaves link mode: clears the pending flag, the target and the label, restores the soft keys
     * and redraws the list.
     */
    public static void clearSearch() {
        linkPending = false;
        editableTarget = null;
        AccountUtil.linkLabel = "";
        refreshMenu();
        AccountUtil.needsRepaint = true;
        instance.readerCanvas.repaint();
    }

    /**
     * Opens the account context menu at the item's bottom-right corner in screen coordinates: the
     * page position minus the frame offset and canvas scroll, plus the canvas origin. The menu is
     * two fifths of the view wide (96 pixels on a 240-pixel view) and starts on
     * Config.selectedIndex.
     */
    final void openMenu(PageItem item) {
        Menu menu;
        int count = Config.items.size();
        int i = 0;
        int menuX = item.right - item.frame.getOffsetX() - readerCanvas.scrollX + readerCanvas.originX;
        int menuY = item.bottom - item.frame.getOffsetY() - readerCanvas.scrollY + readerCanvas.originY;
        stopTimers();
        InputRouter.softKeys.setKey(StringTable.get(45), 101, 0);
        InputRouter.softKeys.setKey(StringTable.get(20), 2, 1);
        (menu = new Menu(count, menuX, menuY, PageLoader.mediumLayout)).setWidth((readerCanvas.viewWidth() << 1) / 5);
        menu.setContextStyle();
        menu.setCompact();
        for (; i < count; i++) {
            Account acct;
            if ((acct = (Account) Config.items.elementAt(i)).name != null)
                menu.addAccount(147, acct, i);
        }
        menu.setSelection(Config.selectedIndex);
        InputRouter.showMenu(menu);
        readerCanvas.repaint();
    }

    /**
     * Dispatches every command code. Cases that end with break handled skip to the soft-key
     * restore at the bottom, and break openUrl runs the platform request. The plain breaks of 160
     * and 161 leave the switch into the link-sending code, and return skips the restore.
     * restoreKeys stays true unless a case has put up its own keys or menu.
     */
    public final void onCommand(int cmd) {
        try {
            if (THJava.currentPage == null) return;
            boolean restoreKeys = true;
            // An overlay such as an alert sees each command first, and the idle timer is cancelled
            // on every command.
            if (ReaderCanvas.overlay != null) ReaderCanvas.overlay.handleCommand(cmd);
            cancelTimers();
            if (linkPending && cmd != 1 && cmd != 2 && cmd != 136 && cmd != 143 && cmd != 101)
                clearSearch();
            handled: {
                openUrl: {
                    switch (cmd) {
                        // Code 0 is an empty command that keeps the current soft keys.
                        case 0:
                            restoreKeys = false;
                            break handled;
                        // Builds the main menu unless a popup is showing. It has three shapes: the
                        // browse-panel menu, the page menu, and a text-entry menu when an input
                        // session is active and inputStyle is 1. itemIndex counts entries so that
                        // later items get consecutive positions. The menu takes over the soft
                        // keys, so restoreKeys is cleared.
                        case 1: {
                            if (instance.getGameCanvas().activePopup == null) {
                                stopTimers();
                                if (mediaClip != null) mediaClip.hideVideo();
                                InputRouter.softKeys.setKey(StringTable.get(45), 101, 0);
                                int itemIndex = 0;
                                Menu menu = null;
                                InputRouter.softKeys.setKey(StringTable.get(20), 2, 1);
                                if (!waitingForResponse && !busyFlag) {
                                    menu = new Menu(-1, 0, DisplayConstants.menuTop, false);
                                    if (inBrowsePanel) {
                                        String reloadName = StringTable.get(59);
                                        itemIndex++;
                                        menu.addItem(3, reloadName, '3', 0, null);
                                        // Entries for the selected item on the favourites or feeds
                                        // tab. They are an edit entry whose command depends on the
                                        // item's kind and the tab, a group submenu for kind 0 on
                                        // favourites, and link and delete entries for kinds 0 and
                                        // 1.
                                        if (EditableItem.selected != null && (AccountUtil.screen.tab == 2 || AccountUtil.screen.tab == 1)) {
                                            if (EditableItem.selected.kind == 0 && AccountUtil.screen.tab == 2) {
                                                String searchName = StringTable.get(124);
                                                itemIndex++;
                                                menu.addItem(98, searchName, 1, null);
                                            } else if (EditableItem.selected.kind == 1) {
                                                String searchName = StringTable.get(151);
                                                itemIndex++;
                                                menu.addItem(132, searchName, 1, null);
                                            } else {
                                                String searchName = StringTable.get(125);
                                                itemIndex++;
                                                menu.addItem(98, searchName, 1, null);
                                            }
                                            if (AccountUtil.screen.tab == 2) {
                                                if (EditableItem.selected.kind == 0) {
                                                    int groupCount = PageLoader.config.folders.size();
                                                    boolean hasGroup = false;
                                                    Account acct;
                                                    if ((acct = AccountUtil.find(PageLoader.config.favorites, EditableItem.selected.title, EditableItem.selected.folder)) != null &&
                                                            acct.folder != null && !"".equals(acct.folder))
                                                        hasGroup = true;
                                                    Menu groupMenu = new Menu(-1, 0, 0, true);
                                                    String apply = StringTable.get(123);
                                                    itemIndex++;
                                                    menu.addItem(-1, apply, 2, groupMenu);
                                                    int j;
                                                    // One submenu item per folder: the folder named by
                                                    // entry 0 uses command 130, the rest use 131. Entry
                                                    // 159 appears only when the account is already in a
                                                    // group, and entry 0's own item follows it. With 3
                                                    // folders that item gets index 4 when grouped and 3
                                                    // otherwise, and index 0 when there are no folders.
                                                    for (j = 0; j < groupCount; j++) {
                                                        String name = PageLoader.config.folders.elementAt(j).toString();
                                                        groupMenu.addItem(name.equals(StringTable.get(0)) ? 130 : 131, name, j, null);
                                                    }
                                                    if (hasGroup)
                                                        groupMenu.addItem(131, StringTable.get(159), j, null);
                                                    groupMenu.addItem(130, StringTable.get(0), j == 0 ? 0 : (hasGroup ? j + 1 : j), null);
                                                } else if (EditableItem.selected.kind == 5) {
                                                    String openLabel = StringTable.get(0);
                                                    itemIndex++;
                                                    menu.addItem(130, openLabel, 2, null);
                                                }
                                            }
                                            if (EditableItem.selected.kind == 0 || EditableItem.selected.kind == 1) {
                                                menu.addItem(136, StringTable.get(165), itemIndex++, null);
                                                menu.addItem(105, StringTable.get(46), itemIndex++, null);
                                            }
                                        } else {
                                            if (ReaderCanvas.selectedItem != null && getStatusText().length() > 0 &&
                                                    ReaderCanvas.selectedItem instanceof TextFieldItem) {
                                                String setName = StringTable.get(22);
                                                itemIndex++;
                                                menu.addItem(37, setName, 1, null);
                                            }
                                            menu.addItem(98, StringTable.get(125), itemIndex++, null);
                                            if (AccountUtil.screen.tab == 2) {
                                                menu.addItem(130, StringTable.get(0), itemIndex++, null);
                                            }
                                        }
                                        // The clear-all entry appears only when the current tab's
                                        // list is non-empty; on favourites, the last account must
                                        // also not be of kind 2.
                                        if (AccountUtil.screen.tab == 0 && PageLoader.config.recent.size() > 0
                                                || AccountUtil.screen.tab == 1 && PageLoader.config.feeds.size() > 0
                                                || AccountUtil.screen.tab == 2 && PageLoader.config.favorites.size() > 0
                                                && ((Account) PageLoader.config.favorites.elementAt(PageLoader.config.favorites.size() - 1)).kind != 2) {
                                            menu.addItem(106, StringTable.get(47), itemIndex++, null);
                                        }
                                        menu.addItem(173, StringTable.get(275), itemIndex++, null);
                                    } else {
                                        // With no history and no stored titles, the reload item
                                        // stands alone. Otherwise it goes into a history submenu
                                        // with back or forward items for history modes 2 and 1 and
                                        // a list of stored titles.
                                        if (historyMode <= 0 && PageLoader.config.titleCount <= 0) {
                                            String reloadName = StringTable.get(59);
                                            itemIndex++;
                                            menu.addItem(28, reloadName, '3', 0, null);
                                        } else {
                                            int subIndex = 0;
                                            Menu historyMenu = new Menu(-1, 0, 0, true);
                                            String histLabel = StringTable.get(24);
                                            itemIndex++;
                                            menu.addItem(-1, histLabel, 0, historyMenu);
                                            String reloadName = StringTable.get(59);
                                            subIndex++;
                                            historyMenu.addItem(28, reloadName, '3', 0, null);
                                            if (historyMode == 2) {
                                                String backName = StringTable.get(91);
                                                subIndex++;
                                                historyMenu.addItem(29, backName, 1, null);
                                            } else if (historyMode == 1) {
                                                String fwdName = StringTable.get(90);
                                                subIndex++;
                                                historyMenu.addItem(30, fwdName, 1, null);
                                                if (historyCount > 1) {
                                                    String backName = StringTable.get(91);
                                                    subIndex++;
                                                    historyMenu.addItem(29, backName, 2, null);
                                                }
                                            }
                                            if (PageLoader.config.titleCount > 0)
                                                historyMenu.addList(StringTable.get(166), subIndex, instance.getGameCanvas().titleList);
                                        }
                                        if (ReaderCanvas.selectedItem != null && getStatusText().length() > 0 &&
                                                ReaderCanvas.selectedItem instanceof TextFieldItem) {
                                            String setName = StringTable.get(22);
                                            itemIndex++;
                                            menu.addItem(37, setName, 1, null);
                                        }
                                        if (!THJava.currentPage.active && (PageLoader.currentPage == null || PageLoader.currentPage.type != 2)) {
                                            menu.addItem(98, StringTable.get(125), itemIndex++, null);
                                        }
                                        // The preset submenu binds commands 24, 8 and 102 to the
                                        // keys '*', '0' and '#'.
                                        Menu presetMenu;
                                        (presetMenu = new Menu(-1, 0, DisplayConstants.menuTop, true)).addItem(24, StringTable.get(80), '*', 0, null);
                                        presetMenu.addItem(8, StringTable.get(30), '0', 1, null);
                                        presetMenu.addItem(102, StringTable.get(110), '#', 2, null);
                                        menu.addItem(-1, StringTable.get(149), '1', itemIndex++, presetMenu);
                                        Menu tools = new Menu(-1, 0, 0, true);
                                        menu.addItem(-1, StringTable.get(36), itemIndex++, tools);
                                        int toolIdx = 0;
                                        // Tools submenu. Screenshot appears only when not loading
                                        // and not in orientation 2, and the selection entry only
                                        // when no keyboard, overlay or drag is active in
                                        // orientation 0. The navigation items differ while the
                                        // font panel is open.
                                        if (!Progress.loading && this.readerCanvas.orientation != 2) {
                                            String screenshotName = StringTable.get(136);
                                            toolIdx++;
                                            tools.addItem(103, screenshotName, '7', 0, null);
                                        }
                                        if (!ReaderCanvas.pendingKeyboard && !instance.getGameCanvas().overlayActive &&
                                                !instance.getGameCanvas().dragActive && instance.getGameCanvas().orientation == 0) {
                                            tools.addItem(156, StringTable.get(23), toolIdx++, null);
                                        }
                                        tools.addItem(180, StringTable.get(281), toolIdx++, null);
                                        if (panelOpen) {
                                            tools.addItem(5, StringTable.get(26), toolIdx, null);
                                        } else {
                                            tools.addItem(7, StringTable.get(28), toolIdx++, null);
                                            if (currentDepth != newestDepth) {
                                                tools.addItem(4, StringTable.get(25), '9', toolIdx++, null);
                                            }
                                            if (historyMode == 1) {
                                                tools.addItem(27, StringTable.get(29), toolIdx++, null);
                                            } else if (currentDepth >= 0) {
                                                tools.addItem(5, StringTable.get(26), toolIdx++, null);
                                            }
                                            if (THJava.hasFileConnection) {
                                                tools.addItem(123, StringTable.get(4), toolIdx++, null);
                                            }
                                            if (Settings.networkStatus != 0) {
                                                tools.addItem(18, StringTable.get(42), toolIdx, null);
                                            }
                                        }
                                        menu.addItem(173, StringTable.get(275), itemIndex++, null);
                                    }
                                    // Selector.addItems returns how many items it added, so the
                                    // closing entries are numbered after them.
                                    int next = itemIndex + Selector.addItems(menu, itemIndex);
                                    menu.addItem(191, StringTable.get(31), next++, null);
                                    if (suppressOutput) {
                                        menu.addItem(167, StringTable.get(263), next++, null);
                                    }
                                    menu.addItem(17, StringTable.get(39), next++, null);
                                    menu.addItem(104, StringTable.get(18), next, null);
                                } else if (Settings.inputStyle == 1) {
                                    menu = new Menu(-1, 0, DisplayConstants.menuTop, false);
                                    String name;
                                    if (waitingForResponse) {
                                        if (InputField.current != null && InputField.current.mode == 6)
                                            name = StringTable.get(115);
                                        else
                                            name = StringTable.get(103);
                                    } else {
                                        name = StringTable.get(48);
                                    }
                                    itemIndex++;
                                    menu.addItem(90, name, 0, null);
                                    String sendName = StringTable.get(62);
                                    itemIndex++;
                                    menu.addItem(91, sendName, 1, null);
                                    if (InputField.current != null && InputField.current.uppercaseMode) {
                                        String maskName = StringTable.get(64);
                                        itemIndex++;
                                        menu.addItem(198, maskName, 2, null);
                                    } else {
                                        String maskName = StringTable.get(63);
                                        itemIndex++;
                                        menu.addItem(198, maskName, 2, null);
                                    }
                                    if (getStatusText().length() > 0) {
                                        String setName = StringTable.get(22);
                                        itemIndex++;
                                        menu.addItem(37, setName, 3, null);
                                    }
                                    menu.addItem(94, StringTable.get(79), itemIndex++, null);
                                    menu.addItem(92, StringTable.get(122), itemIndex, null);
                                }
                                menu.layout();
                                InputRouter.showMenu(menu);
                                restoreKeys = false;
                            }
                            break handled;
                        }
                        // Closes the current menu or keyboard overlay. Outside text entry, the
                        // alert in AlertBox.current is put back with its own soft keys, unless
                        // lockState has both bits 4 and 8 or both bits 2 and 8 set. lockState 12,
                        // for example, skips the alert and restarts the idle timer.
                        case 2:
                            ReaderCanvas.pendingKeyboard = false;
                            instance.getGameCanvas().overlayText = null;
                            instance.getGameCanvas().overlayImage = null;
                            instance.getGameCanvas().repaint();
                            if (!busyFlag && !waitingForResponse) {
                                if (AlertBox.current != null && (ReaderCanvas.lockState & 0xC) != 12 &&
                                        (ReaderCanvas.lockState & 0xA) != 10) {
                                    ReaderCanvas.overlay = null;
                                    InputRouter.softKeys.setKey(AlertBox.current.leftLabel, 9001, 0);
                                    InputRouter.softKeys.setKey(AlertBox.current.rightLabel, 9002, 1);
                                    ReaderCanvas.overlay = AlertBox.current;
                                } else {
                                    startTimers();
                                }
                            } else if (InputField.current != null) {
                                // During text entry, the editor for the current field's mode is
                                // opened again through navigateByCode.
                                navigateByCode(InputField.current.mode);
                            }
                            pageListShown = false;
                            InputRouter.showMenu((Menu) null);
                            refreshMenu();
                            restoreKeys = false;
                            break handled;
                        // Opens full-screen text entry (code 0); in the browse panel, the account
                        // field is focused first so the editor opens on it.
                        case 3:
                        case 28:
                            if (inBrowsePanel && !inMediaMode)
                                TextFieldItem.focused = AccountUtil.accountField;
                            instance.getGameCanvas().editing = true;
                            navigateByCode(0);
                            restoreKeys = false;
                            break handled;
                        // Forward request. With the cache on, flags 40 try the cached next page
                        // first and mark the sender busy.
                        case 4: {
                            String markup = new StringBuffer().append(PageLoader.getPositionTag()).append("<GF>\r\n").toString();
                            if (useCache) {
                                sendMarkup(markup, 40);
                                break handled;
                            }
                            sendMarkupDefault(markup);
                            break handled;
                        }
                        // Back key. In media mode it closes the settings form, and on a page it
                        // passes action 13 to the canvas. In the browse panel, or with hasRimApi
                        // set, it runs the back logic of command 113.
                        case 5:
                            ReaderCanvas.pendingKeyboard = false;
                            instance.getGameCanvas().overlayText = null;
                            instance.getGameCanvas().overlayImage = null;
                            if (inMediaMode) {
                                if (SettingsForm.current != null) SettingsForm.current.requestClose();
                                break handled;
                            }
                            if (!inBrowsePanel && !hasRimApi) {
                                ReaderCanvas.backPressed = true;
                                this.readerCanvas.runAction(13);
                                break handled;
                            }
                            instance.onCommand(113);
                            break handled;
                        // Stop. It marks the stop, then cancels the live request in connection
                        // mode 0, or makes the next send a flush in other modes. It also clears
                        // the queue, direct mode and the busy state, and ends loading. The idle
                        // timer restarts only if no menu is open.
                        case 6:
                            PageLoader.stopRequested = true;
                            if (PageLoader.currentPage != null && PageLoader.currentPage.type == 1)
                                PageLoader.homePending = false;
                            if (Settings.connectionMode == 0) {
                                try {
                                    RequestSender.cancel();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                skipNextSend = true;
                            }
                            RequestSender.clearQueue();
                            if (THJava.currentPage.directMode) THJava.currentPage.directMode = false;
                            RequestSender.busy = false;
                            Progress.loading = false;
                            RequestSender.reset();
                            refreshMenu();
                            restoreKeys = false;
                            if (InputRouter.currentMenu == null) startTimers();
                            PageLoader.stopRequested = true;
                            break handled;
                        case 7:
                            sendMarkupDefault("<RF>\r\n");
                            break handled;
                        case 8:
                            if (!Progress.loading) RequestSender.flushQueue(2, true);
                            break handled;
                        case 14:
                            this.readerCanvas.toggleView();
                            break handled;
                        // In the browse panel, pendingFlags becomes 2 minus its own value, so 0
                        // and 2 swap; on a page it becomes 2 minus the canvas orientation. Key 53,
                        // the '5' key, then applies it.
                        case 15:
                        case 16:
                            if (inBrowsePanel)
                                PageLoader.pendingFlags = (byte) (2 - PageLoader.pendingFlags);
                            else
                                PageLoader.pendingFlags = (byte) (2 - instance.getGameCanvas().orientation);
                            if (inBrowsePanel) refreshMenu();
                            this.readerCanvas.keyPressed(53);
                            break handled;
                        case 17: {
                            // Outside the browse panel, with extra help enabled, the help list has
                            // an eighth entry.
                            if (!inBrowsePanel && showExtraHelp) {
                                String[] helpItems = {StringTable.get(71), StringTable.get(152), StringTable.get(153),
                                        StringTable.get(154), StringTable.get(155), StringTable.get(156),
                                        StringTable.get(157), StringTable.get(172)};
                                new MenuList(helpItems, StringTable.get(39), 0, 19).activateItem();
                                break handled;
                            }
                            String[] helpItems = {StringTable.get(71), StringTable.get(152), StringTable.get(153),
                                    StringTable.get(154), StringTable.get(155), StringTable.get(156),
                                    StringTable.get(157)};
                            new MenuList(helpItems, StringTable.get(39), 0, 19).activateItem();
                            break handled;
                        }
                        case 18:
                            if (RequestSender.connected) this.readerCanvas.showStatus();
                            break handled;
                        // Exit commands. When downloads are tracked, 172 starts FileTask(7) on a
                        // thread instead. Otherwise destroyApp runs, and if it left the kind-37
                        // alert about an unfinished download, the application stays alive.
                        case 20:
                        case 104:
                        case 172:
                            if (suppressOutput && cmd == 172) {
                                FileTask task = new FileTask(7, (byte) 2);
                                new Thread(task).start();
                                break handled;
                            }
                            destroyApp(true);
                            if (AlertBox.current != null && AlertBox.current.getKind() == 37) {
                                break handled;
                            }
                            notifyDestroyed();
                            break handled;
                        case 24:
                            if (!Progress.loading) RequestSender.flushQueue(0, true);
                            AccountUtil.expandedId = "";
                            break handled;
                        // Acts only in history mode 1 when no request is busy. It dismisses the
                        // keyboard overlay and sends "<CN 0>", followed by the media capability
                        // tag when extras are allowed or videoState is 1. allowExtra and
                        // videoState are cleared here, so sendMarkup does not add the tag again. A
                        // pending home page first flushes the queue and clears the pending node.
                        case 27:
                            if (ReaderCanvas.pendingKeyboard) {
                                ReaderCanvas.pendingKeyboard = false;
                                instance.getGameCanvas().overlayText = null;
                                instance.getGameCanvas().overlayImage = null;
                            }
                            if (historyMode == 1 && !RequestSender.busy) {
                                String url = "";
                                boolean navigate = true;
                                if (url.indexOf("<url") < 0) url = "<CN 0>\r\n";
                                if (allowExtra) {
                                    navigate = false;
                                    if (PageLoader.videoState == 0) Settings.videoVersion = 1;
                                    allowExtra = false;
                                    url = new StringBuffer().append(url).append(buildMediaCapsTag()).toString();
                                }
                                if (PageLoader.videoState == 1) {
                                    url = new StringBuffer().append(url).append(buildMediaCapsTag()).toString();
                                    PageLoader.videoState = 0;
                                }
                                if (PageLoader.homePending) {
                                    PageLoader.homePending = false;
                                    RequestSender.flushQueue(PageLoader.exitCode, navigate);
                                    ViewNode.clearPending();
                                }
                                RequestSender.busy = true;
                                sendMarkupDefault(url);
                            }
                            break handled;
                        // Back through history: mode 2 sends "<CN 1>", and mode 1 with a count
                        // above zero sends "<CN 3>". Setting busy makes repeated presses do
                        // nothing until the sender clears it.
                        case 29:
                            if (historyMode > 0 && !RequestSender.busy) {
                                if (historyMode == 2) {
                                    RequestSender.busy = true;
                                    sendMarkupDefault("<CN 1>\r\n");
                                } else if (historyMode == 1 && historyCount > 0) {
                                    RequestSender.busy = true;
                                    sendMarkupDefault("<CN 3>\r\n");
                                }
                            }
                            break handled;
                        // Forward through history with "<CN 2>", under the same busy guard.
                        case 30:
                            if (historyMode > 0 && !RequestSender.busy) {
                                RequestSender.busy = true;
                                sendMarkupDefault("<CN 2>\r\n");
                            }
                            break handled;
                        case 31:
                            new SettingsForm(3).show();
                            break handled;
                        // Lists recent pages in a menu placed a third of the screen in and two
                        // thirds wide. One extra entry with no payload follows; it runs command
                        // 24.
                        case 34: {
                            stopTimers();
                            if (mediaClip != null) mediaClip.hideVideo();
                            InputRouter.softKeys.setKey(StringTable.get(45), 101, 0);
                            InputRouter.softKeys.setKey(StringTable.get(20), 2, 1);
                            int pageCount = PageLoader.config.recent.size();
                            int k = 0;
                            Menu pageMenu;
                            (pageMenu = new Menu(pageCount + 1, this.readerCanvas.screenWidth / 3,
                                    DisplayConstants.menuTop, false)).setWidth((this.readerCanvas.screenWidth << 1) / 3);
                            for (; k < pageCount; k++) {
                                Account acct;
                                if ((acct = (Account) PageLoader.config.recent.elementAt(k)).name != null)
                                    pageMenu.addAccount(35, acct, k);
                            }
                            Account panelAccount;
                            (panelAccount = new Account()).name = StringTable.get(148);
                            panelAccount.payload = null;
                            pageMenu.addAccount(24, panelAccount, k);
                            InputRouter.showMenu(pageMenu);
                            restoreKeys = false;
                            pageListShown = true;
                            this.readerCanvas.repaint();
                            break handled;
                        }
                        case 35:
                            pageListShown = false;
                            break handled;
                        // Copy. Outside text entry it clears focus on the pending callback, or on
                        // the page root, and then closes like command 2. During entry it stores
                        // the field's text as the copy buffer.
                        case 36:
                            if (!waitingForResponse && !busyFlag) {
                                if (fontLoaded && THJava.pendingCallback != null)
                                    THJava.pendingCallback.setFocus((byte) 0);
                                else
                                    PageLoader.currentPage.root.setFocus((byte) 0);
                                onCommand(2);
                            } else if (waitingForResponse || busyFlag) {
                                if (InputField.current != null && InputField.current.getText().length() > 0)
                                    setStatusText(InputField.current.getText());
                                refreshMenu();
                            }
                            instance.getGameCanvas().repaint();
                            break handled;
                        // Paste. In an input field the buffer goes in at the caret: "hello" with
                        // the caret at 5 and buffer " world" becomes "hello world". With a
                        // selection, the text from selStart up to the caret is replaced.
                        case 37:
                            if (getStatusText().length() > 0) {
                                if (InputField.current != null) {
                                    String currentText = InputField.current.getText();
                                    int cursorPos = InputField.current.getCaretPos();
                                    StringBuffer buffer;
                                    String head;
                                    if (InputField.current.hasSelection && InputField.current.selStart >= 0) {
                                        buffer = new StringBuffer();
                                        head = currentText.substring(0, InputField.current.selStart);
                                    } else {
                                        buffer = new StringBuffer();
                                        head = cursorPos > 0 ? currentText.substring(0, cursorPos) : "";
                                    }
                                    String merged = buffer.append(head).append(getStatusText()).append(currentText.substring(cursorPos)).toString();
                                    // During a search, the pasted text also becomes the new query,
                                    // after the old results are cleared.
                                    if (searchActive) {
                                        clearSearchState();
                                        searchQuery = merged;
                                        searchText = merged;
                                    }
                                    InputField.current.setText(merged);
                                    instance.getGameCanvas().editing = true;
                                    instance.getGameCanvas().repaint();
                                } else if (ReaderCanvas.selectedItem != null && ReaderCanvas.selectedItem instanceof TextFieldItem) {
                                    // In a page text field, the buffer is appended to the decoded
                                    // value and the result re-encoded. An open settings form
                                    // receives the new text as the entry's name, or as its URL
                                    // when the form is in modes 1 to 3 and the field holds a URL.
                                    TextFieldItem field = (TextFieldItem) ReaderCanvas.selectedItem;
                                    String merged = new StringBuffer().append(Codec.decode(field.value)).append(getStatusText()).toString();
                                    field.value = Codec.encode(merged);
                                    if (field.inputType == 4 || field.inputType == 5) field.setText(merged);
                                    field.frame.beginUpdate();
                                    field.invalidate();
                                    field.frame.endUpdate();
                                    if (SettingsForm.current != null) {
                                        if (1 != SettingsForm.mode && 2 != SettingsForm.mode && 3 != SettingsForm.mode) {
                                            if (4 == SettingsForm.mode || 5 == SettingsForm.mode) {
                                                SettingsForm.current.context.entry.name = merged;
                                            }
                                        } else if (field.isUrlField) {
                                            SettingsForm.current.context.entry.url = merged;
                                        } else {
                                            SettingsForm.current.context.entry.name = merged;
                                        }
                                    }
                                    instance.getGameCanvas().repaint();
                                }
                            }
                            break handled;
                        // Ends the input field: finish when no response is awaited, commit
                        // otherwise.
                        case 90:
                            if (InputField.current != null) {
                                if (!waitingForResponse)
                                    InputField.current.finish(true);
                                else
                                    InputField.current.commit();
                            }
                            break handled;
                        // Opens the text editor in the current field's mode plus one.
                        case 91: {
                            if (InputField.current != null)
                                TextEditor.inputMode = (byte) (InputField.current.mode + 1);
                            TextEditor editor = new TextEditor();
                            instance.getGameCanvas().editing = true;
                            editor.start();
                            refreshMenu();
                            restoreKeys = false;
                            break handled;
                        }
                        case 92:
                            instance.getGameCanvas().editing = true;
                            if (InputField.current != null) finishNavigation(InputField.current.mode);
                            break handled;
                        // Backspace through key code 8, sent to the canvas unless key mode 8
                        // routes it to the field directly; exceptions are dropped.
                        case 93:
                            if (Settings.inputStyle == 1 && InputField.current != null) {
                                try {
                                    if (DisplayConstants.keyMode != 8)
                                        instance.getGameCanvas().keyPressed(8);
                                    else
                                        InputField.current.handleKeyPress(8);
                                } catch (Exception ignored) {}
                                refreshMenu();
                                restoreKeys = false;
                            }
                            break handled;
                        case 94:
                            if (InputField.current != null) {
                                instance.getGameCanvas().editing = true;
                                InputField.current.setText("");
                            }
                            break handled;
                        // In search entry, mode 2 steps to the next match and mode 3 finishes. On
                        // a kind-0 item in the browse panel, it also opens the edit form for
                        // replacement.
                        case 96:
                            if ((busyFlag || searchActive) && InputField.current != null) {
                                if (InputField.current.mode == 3)
                                    InputField.current.finish(true);
                                else if (InputField.current.mode == 2)
                                    showFoundResults();
                            }
                            if (inBrowsePanel && EditableItem.selected != null && EditableItem.selected.kind == 0) {
                                SettingsForm form;
                                (form = new SettingsForm(1)).replacing = true;
                                form.show();
                            }
                            break handled;
                        // Toggles the expanded entry. It then ends the input session or, when
                        // there is none, lets a media-mode form handle event 2 and shows Stop
                        // while loading.
                        case 97:
                            if (EditableItem.selected != null && !AccountUtil.expandedId.equals(EditableItem.selected.title))
                                AccountUtil.expandedId = EditableItem.selected.title;
                            else
                                AccountUtil.expandedId = "";
                            if (!busyFlag && !searchActive || InputField.current == null) {
                                if (inMediaMode && SettingsForm.current != null) {
                                    settingsChanged = false;
                                    SettingsForm.current.handleEvent(null, 2);
                                    if (SettingsForm.current != null) restoreKeys = true;
                                    if (THJava.currentPage.active || Progress.loading) {
                                        InputRouter.softKeys.setKey(StringTable.get(27), 6, 1);
                                        stopTimers();
                                    }
                                }
                                break handled;
                            }
                            finishNavigation(InputField.current.mode);
                            break handled;
                        // Opens settings form 1 unless a popup is up; any clip is released and the
                        // page offsets are recorded first.
                        case 98:
                            if (instance.getGameCanvas().activePopup == null) {
                                if (mediaClip != null) {
                                    mediaClip.release();
                                    mediaClip = null;
                                }
                                PageLoader.updateOffsets();
                                new SettingsForm(1).show();
                                restoreKeys = false;
                            }
                            break handled;
                        case 99:
                            new SettingsForm(3).show();
                            break handled;
                        case 100:
                            if (inMediaMode && SettingsForm.current != null) {
                                if (EditableItem.selected != null && !AccountUtil.expandedId.equals(EditableItem.selected.title))
                                    AccountUtil.expandedId = EditableItem.selected.title;
                                else
                                    AccountUtil.expandedId = "";
                                SettingsForm.current.handleEvent(null, 1);
                            }
                            break handled;
                        case 101:
                            InputRouter.focus(8, getGameCanvas());
                            restoreKeys = false;
                            break handled;
                        case 102:
                            if (!Progress.loading) RequestSender.flushQueue(1, true);
                            AccountUtil.expandedId = "";
                            break handled;
                        // Find. Unless a page is loading, it starts a search box (code 2) with the
                        // previous query selected, so typing replaces it.
                        case 103:
                            if (!THJava.currentPage.active) {
                                searchActive = true;
                                InputRouter.showMenu((Menu) null);
                                navigateByCode(2);
                                if (searchText != null && searchText.length() > 0)
                                    InputField.current.selectRange(0, searchText.length());
                                restoreKeys = false;
                            }
                            break handled;
                        // Delete confirmation. The message depends on the exit code and, for exit
                        // code 2, on whether the item is of kind 1. The alert leads to command 151
                        // for EditableItem.selected.
                        case 105: {
                            String msg = "";
                            if (2 == PageLoader.exitCode) {
                                if (EditableItem.selected.kind == 1) msg = StringTable.get(232);
                                else msg = StringTable.get(233);
                            } else if (1 == PageLoader.exitCode) {
                                msg = StringTable.get(234);
                            }
                            AlertBox.show(StringTable.get(58), msg, 3, 151, 0, EditableItem.selected).leftLabel = StringTable.get(46);
                            break handled;
                        }
                        // Clear-all confirmation leading to command 152, or the alert with entry
                        // 214 when the current tab's list is empty.
                        case 106:
                            if (AccountUtil.screen != null) {
                                String msg = "";
                                if (2 == PageLoader.exitCode) msg = StringTable.get(142);
                                else if (PageLoader.exitCode == 0) msg = StringTable.get(143);
                                else if (1 == PageLoader.exitCode) msg = StringTable.get(144);
                                if (AccountUtil.screen.tab == 0 && (PageLoader.config.recent == null || PageLoader.config.recent.size() <= 0)
                                        || AccountUtil.screen.tab == 1 && (PageLoader.config.favorites == null || PageLoader.config.feeds.size() <= 0))
                                    AlertBox.show(StringTable.get(58), StringTable.get(214), 1, 0, 0);
                                else
                                    AlertBox.show(StringTable.get(58), msg, 3, 152, 0).leftLabel = StringTable.get(47);
                            }
                            break handled;
                        // Sends "<SR 1>" with flags 112 (node, busy, body) when caching, or 48
                        // (busy, body) otherwise. The current sender is dropped first so its node
                        // is not reused.
                        case 107:
                            RequestSender.current = null;
                            if (useCache) {
                                sendMarkup("<SR 1>\r\n", 112);
                                break handled;
                            }
                            sendMarkup("<SR 1>\r\n", 48);
                            break handled;
                        case 108:
                            sendMarkupDefault("<SR 0>\r\n");
                            break handled;
                        case 109:
                            // Codes 109 and 110 open the URL built from PageLoader.errorMessage;
                            // 110 also resets the last-update time and exits after the request.
                            break openUrl;
                        case 110:
                            Settings.lastUpdate = 0L;
                            Settings.save();
                            break openUrl;
                        case 111:
                            Settings.lastUpdate = Crypto.now();
                            Settings.save();
                            break handled;
                        // Sends "<KD>" while connected and closes a media form in mode 0; command
                        // 162 does the same after clearing private data.
                        case 112:
                            if (RequestSender.connected) {
                                if (inMediaMode && SettingsForm.current != null && SettingsForm.mode == 0) {
                                    sendMarkupWithFlag2("<KD>\r\n");
                                    SettingsForm.current.requestClose();
                                } else {
                                    sendMarkupWithFlag2("<KD>\r\n");
                                }
                            } else if (inMediaMode && SettingsForm.current != null && SettingsForm.mode == 0) {
                                SettingsForm.current.requestClose();
                            }
                            settingsChanged = false;
                            break handled;
                        // Back. In the browse panel without the cache, the saved page, scroll
                        // bars, history state and offsets come back. With the cache, the stored
                        // node is reopened; otherwise the page's own text is requested as a URL.
                        // On a page, depth above 0 sends "<GB>" with busy set, plus cached
                        // navigation when caching, unless a request is busy; a lower depth flushes
                        // the queue.
                        case 113:
                            if (inBrowsePanel) {
                                if (PageLoader.savedPage != null && this.readerCanvas != null && !useCache) {
                                    ReaderCanvas rc = instance.getGameCanvas();
                                    PageLoader.currentPage = PageLoader.savedPage;
                                    ReaderCanvas.hScroll = PageLoader.savedLayoutA;
                                    ReaderCanvas.vScroll = PageLoader.savedLayoutB;
                                    resetNavigationState();
                                    PageLoader.savedPage = null;
                                    PageLoader.savedLayoutA = null;
                                    PageLoader.savedLayoutB = null;
                                    historyMode = savedHistoryMode;
                                    historyCount = savedHistoryCount;
                                    refreshMenu();
                                    rc.setFullRedraw(false);
                                    rc.scrollTo(PageLoader.offsetX, PageLoader.offsetY);
                                    // With an orientation change pending and the saved offset past
                                    // the last full screen, scrollY is set directly to
                                    // min(pageHeight, offsetY) plus the origin after scrollTo.
                                    if (PageLoader.pendingFlags != 0 && PageLoader.offsetY > PageLoader.currentPage.pageHeight - rc.visibleHeight)
                                        rc.scrollY = Math.min(PageLoader.currentPage.pageHeight, PageLoader.offsetY) + rc.originY;
                                    // The cursor goes back to the saved region's bottom-right
                                    // corner in screen coordinates.
                                    rc.cursorX = PageLoader.offsetX + PageLoader.regionWidth - rc.scrollX + rc.originX;
                                    rc.cursorY = PageLoader.offsetY + PageLoader.regionHeight - rc.scrollY + rc.originY;
                                    if (PageLoader.pendingFlags != 0) {
                                        rc.animate = false;
                                        rc.setOrientation(PageLoader.pendingFlags);
                                        PageLoader.pendingFlags = 0;
                                    } else {
                                        rc.setOrientation(PageLoader.pendingFlags);
                                    }
                                    repaintAndFlush();
                                    break handled;
                                }
                                if (useCache && (ViewNode.noneId >= 0 && ViewNode.find(ViewNode.noneId) != null || ViewNode.pending != null)) {
                                    resetNavigationState();
                                    instance.getGameCanvas().orientation = PageLoader.pendingFlags;
                                    PageLoader.pendingFlags = 0;
                                    openPage(ViewNode.noneId);
                                    break handled;
                                }
                                sendMarkupDefault(RequestSender.wrapUrl(PageLoader.currentPage.getText()));
                                break handled;
                            }
                            if (currentDepth > 0) {
                                if (!RequestSender.busy) {
                                    int backFlags = 32;
                                    if (useCache) backFlags = 40;
                                    sendPrefixedMarkup("<GB>\r\n", backFlags);
                                }
                                break handled;
                            }
                            RequestSender.flushQueue(PageLoader.exitCode, true);
                            break handled;
                        case 114:
                            sendMarkupDefault("<DR 1>\r\n");
                            break handled;
                        case 115:
                            sendMarkupDefault("<DR 0>\r\n");
                            break handled;
                        case 116:
                            if (InputField.current != null) {
                                try {
                                    if (DisplayConstants.keyMode != 8)
                                        instance.getGameCanvas().keyPressed(8);
                                    else
                                        InputField.current.handleKeyPress(8);
                                } catch (Exception ignored) {}
                                restoreKeys = false;
                            }
                            break handled;
                        // Shows the confirmation menu for the alert, chosen by
                        // ReportForm.errorType, and keeps the alert as the overlay; the return
                        // skips the soft-key restore.
                        case 118:
                            if (AlertBox.current != null) {
                                Menu confirmMenu = null;
                                if (ReportForm.errorType == 2) {
                                    (confirmMenu = new Menu(2, 0, DisplayConstants.menuTop, false)).addItem(119, StringTable.get(128), 0, null);
                                    confirmMenu.addItem(121, StringTable.get(127), 1, null);
                                } else if (ReportForm.errorType == 1) {
                                    (confirmMenu = new Menu(2, 0, DisplayConstants.menuTop, false)).addItem(119, StringTable.get(107), 0, null);
                                    confirmMenu.addItem(121, StringTable.get(127), 1, null);
                                }
                                ReaderCanvas.overlay = null;
                                InputRouter.softKeys.setKey(StringTable.get(45), 101, 0);
                                InputRouter.softKeys.setKey(StringTable.get(20), 2, 1);
                                ReaderCanvas.overlay = AlertBox.current;
                                InputRouter.showMenu(confirmMenu);
                            }
                            return;
                        // 119 clears the alert, purges reports and restarts; 120 restarts without
                        // purging; 122 purges without restarting.
                        case 119:
                            AlertBox.clear();
                            ReportForm.purge();
                            ReportForm.restart();
                            break handled;
                        case 120:
                            AlertBox.clear();
                            ReportForm.restart();
                            break handled;
                        // Closes the overlay through command 2, then shows a new report form.
                        case 121:
                            onCommand(2);
                            ReaderCanvas.show(new ReportForm(0, null, null, 0).getForm());
                            break handled;
                        case 122:
                            AlertBox.clear();
                            ReportForm.purge();
                            break handled;
                        // Download location. With the root path "/" the picker task starts at
                        // once; otherwise a text editor opens for the path, unless a request is
                        // busy.
                        case 123:
                            if (THJava.hasFileConnection && (ReaderCanvas.storageFlags & 2) != 2) {
                                FileTask.setPath(Config.downloadPath);
                                if (Config.downloadPath.equals("/")) {
                                    FileTask.busy = false;
                                    FileTask.startTask((byte) 0);
                                } else if (!RequestSender.busy) {
                                    new TextEditor(2).start();
                                }
                            }
                            break handled;
                        // Applies a pending font size, then requests the page's text again as a
                        // URL.
                        case 128:
                            if (THJava.hasFileConnection) {
                                if (panelOpen) applyFontSize();
                                sendMarkup(RequestSender.wrapUrl(PageLoader.currentPage.getText()), 0);
                            }
                            break handled;
                        case 130:
                        case 132:
                            if (mediaClip != null) {
                                mediaClip.release();
                                mediaClip = null;
                            }
                            PageLoader.updateOffsets();
                            (cmd == 130 ? new SettingsForm(4) : new SettingsForm(5)).show();
                            break handled;
                        case 131:
                            applyFilter();
                            break handled;
                        case 133:
                            Settings.counter = 0;
                            Settings.featureFlags |= 2;
                            AccountUtil.reloadBookmarks = true;
                            break handled;
                        // Sets bit 1 of the feature flags, saves the settings, and resends the
                        // markup that sendMarkup held back.
                        case 135:
                            Settings.featureFlags |= 1;
                            Settings.save();
                            sendMarkupDefault(savedMarkup);
                            break handled;
                        // Enters link mode with the selected item as the target; command 143
                        // completes it later.
                        case 136:
                            linkPending = true;
                            editableTarget = EditableItem.selected;
                            refreshMenu();
                            AccountUtil.needsRepaint = true;
                            break handled;
                        case 137:
                            if (linkPending) clearSearch();
                            break handled;
                        // Copies the stored titles into a list of kind 24.
                        case 138: {
                            String[] titles = new String[PageLoader.config.titleCount];
                            for (int i = 0; i < PageLoader.config.titleCount; i++) {
                                titles[i] = PageLoader.config.titles[i];
                            }
                            new MenuList(titles, StringTable.get(166), 0, 24).activateItem();
                            break handled;
                        }
                        // Reading list. The root path "/" starts the picker task directly; other
                        // paths run FileTask(1) on a thread.
                        case 139:
                            FileTask.busy = true;
                            FileTask.setPath(Config.bookPath);
                            if (Config.bookPath.equals("/")) FileTask.startTask((byte) 0);
                            else new Thread(new FileTask(1, (byte) 0)).start();
                            break handled;
                        // Retry. It resends the last markup once and clears it, or sends a refresh
                        // when there is nothing to resend.
                        case 140:
                            Settings.retryCount = 0;
                            if (PageLoader.lastIdentifier != "") {
                                String request = PageLoader.lastIdentifier;
                                PageLoader.lastIdentifier = "";
                                sendMarkupDefault(request);
                                break handled;
                            }
                            sendMarkupDefault("<RF>\r\n");
                            break handled;
                        case 141:
                            new TextEditor(2).start();
                            break handled;
                        case 142:
                            new TextEditor(3).start();
                            break handled;
                        case 143:
                            applyLinkSelection();
                            break handled;
                        // Acts on a download in the downloads list, by the selected task's state.
                        // State 3 passes command 127 to the list, and state 1 starts a cancel
                        // task. Any other state is set to 4 and then removed through command 169,
                        // or reset to zero bytes. Outside the list, the newest task is set to 4
                        // and removed.
                        case 145:
                            if (suppressOutput) {
                                if (ReaderCanvas.overlay != null && ReaderCanvas.overlay.getMode() == 32) {
                                    FileTask task;
                                    if ((task = (FileTask) FileTask.tasks.elementAt(((MenuList) ReaderCanvas.overlay).selectedIndex)) != null) {
                                        if (task.state == 3) {
                                            ReaderCanvas.overlay.handleCommand(127);
                                        } else if (task.state == 1) {
                                            FileTask cancelTask = new FileTask(4, (byte) 2);
                                            new Thread(cancelTask).start();
                                        } else {
                                            task.state = 4;
                                            if (task.sizeLabel == null) {
                                                ((MenuList) ReaderCanvas.overlay).handleCommand(169);
                                            } else {
                                                task.bytesDone = 0L;
                                            }
                                            ReaderCanvas.overlay.handleCommand(127);
                                            instance.getGameCanvas().repaint();
                                        }
                                    }
                                } else {
                                    FileTask.tasks.size();
                                    FileTask task;
                                    (task = (FileTask) FileTask.tasks.elementAt(FileTask.tasks.size() - 1)).state = 4;
                                    task.bytesDone = 0L;
                                    FileTask.tasks.removeElement(task);
                                }
                            }
                            break handled;
                        // allowExtra makes sendMarkup put the media capability tag in front of
                        // this request.
                        case 149:
                            allowExtra = true;
                            sendMarkupDefault("<VW>\r\n");
                            break handled;
                        // 151 and 152 store with 0 and 1, and 150 stores with 2 and then with 0;
                        // the form then closes and the list collapses.
                        case 150:
                        case 151:
                        case 152:
                            AccountUtil.store(cmd == 151 ? 0 : (cmd == 152 ? 1 : 2));
                            if (cmd != 151 && cmd != 152)
                                AccountUtil.store(0);
                            if (SettingsForm.current != null) SettingsForm.current.requestClose();
                            AccountUtil.expandedId = "";
                            refreshMenu();
                            break handled;
                        // Toggles the zoom view when at least 32768 bytes are free. Turning zoom
                        // on raises the memory threshold by 50000 and builds a view-width image
                        // whose height is the view height shifted right by zoomLevel / 2, so 300
                        // at zoom level 2 gives 150. The sprite uses transform 5,
                        // Sprite.TRANS_ROT90. Turning zoom off lowers the threshold and drops
                        // both. An out-of-memory error leaves zoom off and shows the error.
                        case 153:
                            try {
                                if (getFreeMemory() >= 32768L) {
                                    if (instance.getGameCanvas().zoomLevel == 0)
                                        instance.getGameCanvas().initZoom();
                                    instance.getGameCanvas().backBuffer = null;
                                    System.gc();
                                    if (Settings.zoomEnabled) {
                                        memoryThreshold -= 50000;
                                        Settings.zoomEnabled = false;
                                        instance.getGameCanvas().zoomImage = null;
                                        instance.getGameCanvas().zoomSprite = null;
                                    } else {
                                        memoryThreshold += 50000;
                                        Settings.zoomEnabled = true;
                                        int imgH = instance.getGameCanvas().viewHeight() >> (instance.getGameCanvas().zoomLevel >> 1);
                                        instance.getGameCanvas().zoomImage = Image.createImage(instance.getGameCanvas().viewWidth(), imgH);
                                        instance.getGameCanvas().zoomSprite = new Sprite(instance.getGameCanvas().zoomImage,
                                                instance.getGameCanvas().viewWidth(), imgH);
                                        instance.getGameCanvas().zoomSprite.setTransform(5);
                                    }
                                    instance.getGameCanvas().setSize(instance.getGameCanvas().screenWidth, instance.getGameCanvas().screenHeight, true);
                                    break handled;
                                }
                                RequestSender.showError(StringTable.get(52), StringTable.get(57));
                                break handled;
                            } catch (OutOfMemoryError oom) {
                                ensureMemory(memoryThreshold, null);
                                Settings.zoomEnabled = false;
                                RequestSender.showError(StringTable.get(52), StringTable.get(57));
                                break handled;
                            }
                        // Captures page text into the copy buffer through captureText, then
                        // restores the old buffer. It opens a capture editor (code 6) prefilled
                        // with the captured text.
                        case 155: {
                            String savedStatus = getStatusText();
                            onCommand(36);
                            this.readerCanvas.captureText();
                            String captured = getStatusText();
                            setStatusText(savedStatus);
                            instance.getGameCanvas().editing = true;
                            TextEditor.pendingText = captured;
                            navigateByCode(6);
                            TextEditor.pendingText = "";
                            if (InputField.current != null)
                                InputField.current.setText(captured);
                            restoreKeys = false;
                            break handled;
                        }
                        case 156:
                            instance.getGameCanvas().startSelection(-1, -1);
                            return;
                        // When the handler's count is at least 2, saves its key and value under
                        // the selected item's id. The plain break then leaves the switch, and the
                        // selected item's link is sent below.
                        case 160:
                            if (activeHandler != null && activeHandler.count >= 2) {
                                if (selectedObject instanceof ImageItem) {
                                    currentSearch = (ImageItem) selectedObject;
                                    Settings.saveEntry(new StringBuffer().append("").append(currentSearch.id).toString(), activeHandler.key, activeHandler.value);
                                    break;
                                }
                                if (selectedObject instanceof ButtonItem) {
                                    currentButton = (ButtonItem) selectedObject;
                                    Settings.saveEntry(new StringBuffer().append("").append(currentButton.id).toString(), activeHandler.key, activeHandler.value);
                                    break;
                                }
                                if (selectedObject instanceof ReportForm) {
                                    currentMedia = (ReportForm) selectedObject;
                                    Settings.saveEntry(new StringBuffer().append("").append(currentMedia.id).toString(), activeHandler.key, activeHandler.value);
                                    break;
                                }
                                if (selectedObject instanceof TextItem) {
                                    currentPanel = (TextItem) selectedObject;
                                    Settings.saveEntry(new StringBuffer().append("").append(currentPanel.id).toString(), activeHandler.key, activeHandler.value);
                                }
                            }
                            break;
                        case 161:
                            break;
                        // Clears the stored private data, then behaves like command 112.
                        case 162:
                            System.out.println("Inside Manage Private Data Delete text ID");
                            Settings.privateData = null;
                            if (RequestSender.connected) {
                                if (inMediaMode && SettingsForm.current != null && SettingsForm.mode == 0) {
                                    sendMarkupWithFlag2("<KD>\r\n");
                                    SettingsForm.current.requestClose();
                                } else {
                                    sendMarkupWithFlag2("<KD>\r\n");
                                }
                            } else if (inMediaMode && SettingsForm.current != null && SettingsForm.mode == 0) {
                                SettingsForm.current.requestClose();
                            }
                            settingsChanged = false;
                            break handled;
                        case 164: {
                            Menu textMenu;
                            (textMenu = new Menu(3, 0, DisplayConstants.menuTop, false)).addItem(36, StringTable.get(21), 0, null);
                            textMenu.addItem(155, StringTable.get(115), 1, null);
                            textMenu.addItem(180, StringTable.get(281), 2, null);
                            InputRouter.softKeys.setKey(StringTable.get(45), 101, 0);
                            InputRouter.showMenu(textMenu);
                            restoreKeys = false;
                            break handled;
                        }
                        // Opens the downloads list (kind 32) when downloads are tracked.
                        case 167:
                            allowExtra = true;
                            if (suppressOutput)
                                new MenuList(FileTask.getTaskNames(), StringTable.get(263), 0, 32).openMenu();
                            break handled;
                        case 173:
                            ListItem.syncWidgets(cmd == 173 ? 1 : 0, true, null);
                            break handled;
                        // With the selection keyboard up, the selection is copied first so the new
                        // message starts with it; then editor mode 11 opens.
                        case 180:
                            if (ReaderCanvas.pendingKeyboard) {
                                stateByte = 1; // the message starts with the selected text
                                onCommand(36);
                            }
                            new TextEditor(11).start();
                            break handled;
                        case 181:
                            handleKeyBuffer("<BS>\r\n");
                            break handled;
                        // Logs the pending widget with code 4, dismisses its overlay and syncs the
                        // widgets.
                        case 182:
                            if (ListItem.pendingWidget != null) {
                                ListItem.logWidget(ListItem.pendingWidget, 4);
                                if (ReaderCanvas.overlay != null) ReaderCanvas.overlay.dismiss();
                                ListItem.syncWidgets(1, false, null);
                                ListItem.pendingWidget = null;
                            }
                            break handled;
                        case 191:
                            if (instance.getGameCanvas().activePopup == null) {
                                if (mediaClip != null) {
                                    mediaClip.release();
                                    mediaClip = null;
                                }
                                PageLoader.updateOffsets();
                                clearPendingCallback();
                                new SettingsForm(0).show();
                            }
                            break handled;
                        // Toggles upper-case entry for the current field and refreshes the soft
                        // keys.
                        case 198:
                            instance.getGameCanvas().editing = true;
                            if (InputField.current != null)
                                InputField.current.uppercaseMode = !InputField.current.uppercaseMode;
                            refreshMenu();
                            restoreKeys = false;
                            break handled;
                        default:
                            break handled;
                    }
                    // Reached only through the plain breaks of 160 and 161; sends the selected
                    // item's link markup after lastUrlPrefix. A selected ReportForm sends the
                    // prefix alone. With suppressOutputFlag set, the link goes out without the
                    // prefix and without marking pending output; the flag is cleared either way.
                    RequestSender.busy = true;
                    String linkMarkup = "";
                    if (selectedObject instanceof ReportForm) {
                        sendMarkupDefault(new StringBuffer().append(lastUrlPrefix).append(linkMarkup).toString());
                        break handled;
                    }
                    if ((currentEntry = (PageItem) selectedObject) != null) {
                        linkMarkup = currentEntry.toMarkup();
                    }
                    pendingOutput = true;
                    if (!suppressOutputFlag) {
                        sendMarkupDefault(new StringBuffer().append(lastUrlPrefix).append(linkMarkup).toString());
                    } else {
                        pendingOutput = false;
                        sendMarkupDefault(linkMarkup);
                    }
                    suppressOutputFlag = false;
                    break handled;
                }
                try {
                    // platformRequest returns true when the MIDlet must exit before the platform
                    // can handle the request, so the application exits in that case, and also for
                    // command 110.
                    if (instance.platformRequest(HandlerUI.QueryTheUrl(PageLoader.errorMessage)) || cmd == 110) {
                        instance.destroyApp(true);
                        instance.notifyDestroyed();
                    }
                    PageLoader.errorMessage = null;
                } catch (Exception ignored) {}
            }
            // Restores the default left soft key, shows a hidden clip and restarts the idle timer,
            // but only when no search, edit, overlay or media form owns the screen.
            if (restoreKeys && !searchActive && !busyFlag && ReaderCanvas.overlay == null && !inMediaMode) {
                InputRouter.softKeys.setKey(StringTable.get(19), 1, 0);
                if (mediaClip != null) mediaClip.showVideo();
                startTimers();
            }
        } catch (Exception ignored) {
        } catch (OutOfMemoryError oom) {
            ensureMemory(memoryThreshold, null);
            ReaderCanvas.releaseCaches();
        }
    }

    /**
     * Applies the size chosen in the font panel. When it differs from the stored size, the layouts
     * and page renderer are rebuilt, and contentHeight becomes the header height minus the scroll
     * past the origin: header 20, scrollY 50 and originY 10 give -20. The panel is marked closed
     * in every case.
     */
    final void applyFontSize() {
        if (fontSize != Settings.fontSize) {
            Settings.fontSize = fontSize;
            PageLoader.initLayouts();
            pageRenderer = new DisplayInfo(instance.readerCanvas.screenWidth);
            ReaderCanvas.contentHeight = DisplayInfo.headerHeight - (-readerCanvas.originY + readerCanvas.scrollY);
            Progress.position = 0;
        }
        panelOpen = false;
    }

    /** Returns the size of the named record store and then deletes it. */
    private static int getRecordStoreSize(String name) {
        // Any failure, including a missing store, returns 0. A store that opened is closed and
        // then deleted once its size has been read.
        int size = 0;
        try {
            RecordStore rs;
            size = (rs = RecordStore.openRecordStore(name, false)).getSize();
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(name);
        } catch (Exception ignored) {}
        return size;
    }

    public static final void checkHistory(int mode) {
        // The store size is read, and the store deleted, before the mode is compared, even when
        // mode is -1. A mode above the size (5000 against 4000, say) or -1 clears slot -1, resets
        // the font size to 1 and queues the cache dump for the next request.
        if (mode > 0 + getRecordStoreSize("History") || mode == -1) {
            Codec.clearSlot(-1);
            Settings.fontSize = 1;
            RequestSender.appendPending(buildCacheDump());
        }
    }

    static long getFreeMemory() { return Runtime.getRuntime().freeMemory(); }

    /**
     * Frees memory until free memory reaches the threshold. It drops cached view nodes first, then
     * trims the source page, then removes children of cb from the end. Child containers are
     * handled recursively and removed only once they are empty. With cb null, the root of the
     * settings form's page or of the current page is used; the current page's root keeps its first
     * 10 children.
     */
    public static final void ensureMemory(int threshold, Callback cb) {
        if (PageLoader.currentPage == null) return;
        System.gc();
        try {
            if (useCache && Runtime.getRuntime().freeMemory() < threshold) {
                ViewNode.removeFrom(-1);
                System.gc();
            }
            if (cb == null) {
                Page source;
                if (PageLoader.currentPage.type == 2 && SettingsForm.current != null)
                    source = SettingsForm.current.context.page;
                else
                    source = PageLoader.currentPage;
                cb = source.root;
                if (Runtime.getRuntime().freeMemory() < threshold)
                    source.trim(threshold);
            }
            if (Runtime.getRuntime().freeMemory() < threshold) {
                if (cb != null) {
                    try {
                        int i = cb.children.size();
                        int minCount = 0;
                        if (cb == PageLoader.currentPage.root) minCount = 10;
                        while (Runtime.getRuntime().freeMemory() < threshold && i > minCount) {
                            // gc runs at every 20th index so freed children can be reclaimed
                            // before the next memory check.
                            if (i % 20 == 0) System.gc();
                            PageItem child;
                            if ((child = (PageItem) cb.children.elementAt(--i)) instanceof Callback) {
                                ensureMemory(threshold, (Callback) child);
                                if (((Callback) child).children.size() == 0)
                                    cb.children.removeElementAt(i);
                                continue;
                            }
                            cb.children.removeElementAt(i);
                            // A leaf child that holds resources is released through its parent
                            // after removal.
                            if (child.resources > 0) cb.release(child);
                        }
                    } catch (Exception e) {
                        // A failure while pruning shows a non-cancelable error alert with
                        // errorType 1, whose buttons run commands 118 and 120.
                        ReportForm.errorType = 1;
                        AlertBox.show(StringTable.get(126), StringTable.get(134), StringTable.get(19),
                                118, StringTable.get(20), 120).cancelable = false;
                    } catch (OutOfMemoryError ignored) {}
                }
                System.gc();
            }
        } catch (Exception ignored) {
        } catch (OutOfMemoryError ignored) {}
    }

    /**
     * Routine cleanup. It drops cached view nodes when memory is below the threshold and trims the
     * page to 25000. It then compacts the loader if free memory is above the threshold. An
     * out-of-memory error falls back to ensureMemory, and a NullPointerException is ignored.
     */
    public static final void collectGarbage() {
        if (PageLoader.currentPage == null) return;
        try {
            System.gc();
            if (useCache && Runtime.getRuntime().freeMemory() < memoryThreshold) {
                ViewNode.removeFrom(-1);
                System.gc();
            }
            PageLoader.currentPage.trim(25000);
            System.gc();
            if (memoryThreshold < Runtime.getRuntime().freeMemory()) {
                currentPage.compact();
                System.gc();
            }
        } catch (OutOfMemoryError ignored) {
            PageLoader.currentPage.trim(25000);
            ensureMemory(memoryThreshold, null);
            System.gc();
        } catch (NullPointerException ignored) {}
    }

    /**
     * True when the three font codes for this setting together match exactly three entries per row
     * of Codec.fontTable, reading each row up to its first 0. With two rows [a,b,c,0] and matching
     * codes, the count is 6, which equals 3 × 2. The test compares a total over all rows, not each
     * row separately.
     */
    public static boolean isCompleteTriple(int settingIndex) {
        int firstCode = Codec.fontCode(settingIndex, 0);
        int secondCode = Codec.fontCode(settingIndex, 1);
        int thirdCode = Codec.fontCode(settingIndex, 2);
        int matchCount = 0;
        int[][] triples = Codec.fontTable();
        for (int t = 0; t < triples.length; t++) {
            for (int j = 0; j < triples[t].length && triples[t][j] != 0; j++) {
                if (triples[t][j] == firstCode || triples[t][j] == secondCode ||
                        triples[t][j] == thirdCode)
                    matchCount++;
            }
        }
        if (matchCount == 3 * triples.length) return true;
        return false;
    }

    /**
     * The caps text is prefixed by its own length: rtsp 0, mpeg4 1, level 2 and version 1 give
     * "<VP 41 rtsp=0 -P mpeg4=1 -P level=2 -P version=1>".
     */
    public static String buildMediaCapsTag() {
        String caps = new StringBuffer().append("rtsp=").append(hasRtspFlag ? "1" : "0")
                .append(" -P mpeg4=").append(supportsMpeg4 ? "1" : "0")
                .append(" -P level=").append(Settings.videoLevel)
                .append(" -P version=").append(Settings.videoVersion).toString();
        return new StringBuffer().append("<VP ").append(caps.length()).append(" ").append(caps).append(">\r\n").toString();
    }

    /**
     * Builds "<FZ,mode,fit" followed by the array's codes up to the first 0: mode 2, fit on and
     * {11,12,0} give "<FZ,2,1,11,12>". Any "<FZ," command already pending is removed, so only this
     * one goes out.
     */
    public static String buildFrameCommand(int mode, int[] settingArr) {
        String cmd = new StringBuffer().append("<FZ,").append(mode).append(",").append(Settings.fitMode ? 1 : 0).toString();
        for (int i = 0; i < settingArr.length && settingArr[i] != 0; i++)
            cmd = new StringBuffer().append(cmd).append(",").append(settingArr[i]).toString();
        String result = new StringBuffer().append(cmd).append(">\r\n").toString();
        RequestSender.removePending("<FZ,");
        return result;
    }

    /**
     * Full state dump: device data, a frame command for the stored font size with row 0 of the
     * font table, and the link commands from the remaining rows. It ends with "<FO,null>" in the
     * browse panel, or with the current page's wrapped URL elsewhere.
     */
    public static String buildCacheDump() {
        int[][] triples = Codec.fontTable();
        return new StringBuffer().append("<DFC ").append(PageLoader.readDeviceData()).append(">\r\n")
                .append(buildFrameCommand(Settings.fontSize, triples[0])).append(buildLinkCommands(triples))
                .append(inBrowsePanel ? "<FO,null>\r\n" : RequestSender.wrapUrl(PageLoader.currentPage.url)).toString();
    }

    /**
     * Emits one "<LP 1 type count codes>" line per record in state 1, taking rows from index 1 of
     * entries in order. A type-3 record with row [7,8,0] gives "<LP 1 3 2 7 8>". Once the rows run
     * out, a record gets count 0 and no codes. Pending "<LP " commands are removed, so only this
     * set goes out.
     */
    public static String buildLinkCommands(int[][] entries) {
        String str = "";
        int idx = 1;
        for (int i = 0; i < Config.records.size(); i++) {
            if (((DataRecord) Config.records.elementAt(i)).state == 1) {
                int count = 0;
                String codes = "";
                String head = new StringBuffer().append(str).append("<LP 1 ").append(((DataRecord) Config.records.elementAt(i)).type).toString();
                for (int j = 0; idx < entries.length && j < entries[idx].length && entries[idx][j] != 0; j++) {
                    codes = new StringBuffer().append(codes).append(" ").append(entries[idx][j]).toString();
                    count++;
                }
                str = new StringBuffer().append(head).append(" ").append(count).append(codes).append(">\r\n").toString();
                idx++;
            }
        }
        RequestSender.removePending("<LP ");
        return str;
    }

    /**
     * Changes the zoom step and requests the page again. Cached pages are dropped first, and
     * nothing happens while the canvas is busy or no page is shown. In the browse panel the
     * request ends with "<FO,null>"; elsewhere it ends with the current page's URL. An open
     * settings form collects the request in pendingText instead of sending it.
     */
    public final void sendZoomRequest(String prefix, int frameMode) {
        if (useCache) ViewNode.removeFrom(-1);
        if (!readerCanvas.isBusy() && PageLoader.currentPage != null) {
            // Modes 0 to 4 step up by one and turn fit mode on, so 2 becomes 3. Mode 5 also steps
            // to 6 when fitting to width; otherwise it becomes 3 on screens wider than 176 pixels
            // and 1 on narrower ones. Mode 6 changes the same way, but only when fitting to width.
            switch (frameMode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    Settings.fitMode = true;
                    if (frameMode == 5 && !fitToWidth) {
                        if (instance.readerCanvas.screenWidth > 176) {
                            frameMode = 3;
                            break;
                        }
                        frameMode = 1;
                        break;
                    }
                    frameMode++;
                    break;
                case 6:
                    if (fitToWidth) {
                        if (instance.readerCanvas.screenWidth > 176)
                            frameMode = 3;
                        else
                            frameMode = 1;
                        Settings.fitMode = true;
                    }
                    break;
                default:
                    break;
            }
            if (inBrowsePanel) {
                // With fit mode off, the browse panel uses mode 1.
                if (!Settings.fitMode) frameMode = 1;
                int[][] triples = Codec.fontTable();
                String fzCmd = buildFrameCommand(frameMode, triples[0]);
                // Without a live connection, the device data goes ahead of the frame command.
                if (!RequestSender.connected)
                    fzCmd = new StringBuffer().append("<DFC ").append(PageLoader.readDeviceData()).append(">\r\n").append(fzCmd).toString();
                String linkCmds = buildLinkCommands(triples);
                String request = new StringBuffer().append(prefix).append(fzCmd).append(linkCmds).toString();
                // When the font table is incomplete for the new mode, the request is sent, or
                // added to the form's pending text, with "<FO,null>", and the local size stays as
                // it is. When the table is complete, the size and layouts change at once and the
                // request is only queued for the next send.
                if (!isCompleteTriple(frameMode)) {
                    if (SettingsForm.current != null) {
                        SettingsForm.pendingText = new StringBuffer().append(SettingsForm.pendingText).append(request).append("<FO,null>\r\n").toString();
                    } else {
                        sendMarkupDefault(new StringBuffer().append(request).append("<FO,null>\r\n").toString());
                    }
                } else {
                    Settings.fontSize = (byte) frameMode;
                    PageLoader.initLayouts();
                    RequestSender.appendPending(request);
                    if (!inMediaMode) {
                        if (SettingsForm.current != null)
                            SettingsForm.current.refreshNeeded = true;
                        else
                            RequestSender.flushQueue(PageLoader.exitCode, true);
                    } else {
                        pageRenderer = new DisplayInfo(instance.readerCanvas.screenWidth);
                        ReaderCanvas.contentHeight = DisplayInfo.headerHeight - (-readerCanvas.originY + readerCanvas.scrollY);
                        Progress.position = 0;
                    }
                    if (inMediaMode && SettingsForm.current != null && SettingsForm.mode == 0)
                        SettingsForm.current.refreshNeeded = true;
                }
                // Without the cache, the saved page from before the change is dropped.
                if (!useCache) {
                    PageLoader.savedPage = null;
                    PageLoader.savedLayoutA = null;
                    PageLoader.savedLayoutB = null;
                }
                return;
            }
            int[][] triples = Codec.fontTable();
            String fzCmd = buildFrameCommand(frameMode, triples[0]);
            String linkCmds = buildLinkCommands(triples);
            if (SettingsForm.current != null) {
                SettingsForm.pendingText = new StringBuffer().append(SettingsForm.pendingText).append(prefix).append(fzCmd).append(linkCmds)
                        .append(RequestSender.wrapUrl(PageLoader.currentPage.url)).toString();
                return;
            }
            sendMarkupDefault(new StringBuffer().append(prefix).append(fzCmd).append(linkCmds)
                    .append(RequestSender.wrapUrl(PageLoader.currentPage.url)).toString());
        }
    }

    /** Enlarges a quarter-reduced region by 4/3, duplicating every middle pixel of three. */
    static Image scaleImage(Image source, int startX, int startY, int areaW, int areaH) {
        // Returns source unchanged when it is null, when the crop overshoots the image by more
        // than 2 pixels, or when the pixel buffer cannot be allocated. Coordinates and sizes are
        // first reduced to three quarters: startX 40 becomes 30, and a width of 100 becomes 75,
        // which scales back to 100.
        if (source == null) return source;
        int cropL = startX - (startX >> 2);
        int cropT = startY - (startY >> 2);
        int cropW = areaW - (areaW >> 2);
        int cropH = areaH - (areaH >> 2);
        if (cropL + cropW > source.getWidth() || cropT + cropH > source.getHeight()) {
            if (cropL + cropW - source.getWidth() > 2) return source;
            if (cropT + cropH - source.getHeight() > 2) return source;
            // An overshoot of 1 or 2 pixels is absorbed by shrinking the crop to fit.
            cropW -= cropL + cropW - source.getWidth();
            cropH -= cropT + cropH - source.getHeight();
        }
        // The output is 4/3 of the crop plus the crop's remainder modulo 3: a 76-pixel crop gives
        // 101 + 1 = 102 columns.
        int outW = (cropW << 2) / 3;
        int outH = (cropH << 2) / 3;
        int srcY = cropT;
        int dstW = outW + cropW % 3;
        int dstH = outH + cropH % 3;
        int[] row = new int[cropW];
        int[] pixels;
        int pIdx;
        int dstY;
        try {
            pixels = new int[dstW * dstH];
            pIdx = 0;
            dstY = 0;
        } catch (OutOfMemoryError oom) {
            ensureMemory(memoryThreshold, null);
            return source;
        }
        // A new source row is read for each output row except when dstY mod 4 is 2, which repeats
        // the previous row, so output rows 0 to 3 use source rows 0, 1, 1 and 2. Once the last
        // crop row is reached, it is reread without advancing and fills any remaining output rows.
        for (; dstY < dstH; dstY++) {
            if (srcY + 1 == cropT + cropH) {
                source.getRGB(row, 0, cropW, cropL, srcY, cropW, 1);
            } else if ((dstY & 3) != 2) {
                source.getRGB(row, 0, cropW, cropL, srcY, cropW, 1);
                srcY++;
            }
            int rowStart = pIdx;
            int x = 0;
            // Each group of three source pixels becomes four, with the middle one doubled.
            // Leftover pixels are copied, then the last pixel is repeated until the row reaches
            // dstW. 76 columns give 25 groups (100 pixels), one copied pixel and one repeated
            // pixel.
            while (x < cropW) {
                if (cropW - x >= 3) {
                    pixels[pIdx] = row[x];
                    int duplicate = row[x + 1];
                    pixels[pIdx + 1] = duplicate;
                    pixels[pIdx + 2] = duplicate;
                    pixels[pIdx + 3] = row[x + 2];
                    pIdx += 4;
                    x += 3;
                    continue;
                }
                for (int x2 = x; x2 < cropW; x2++)
                    pixels[pIdx++] = row[x2];
                if (pIdx - rowStart < dstW) {
                    while (pIdx - rowStart < dstW) {
                        pixels[pIdx] = pixels[pIdx - 1];
                        pIdx++;
                    }
                }
                break;
            }
        }
        // Created with alpha processing on, so transparent source pixels stay transparent.
        return Image.createRGBImage(pixels, dstW, dstH, true);
    }

    /**
     * While a field is being edited and the focused field has input type 4 or 5, moves the active
     * editor's left edge to the field's position within its frame. The adjusting flag brackets the
     * change.
     */
    static void adjustScrollAnchor() {
        if (busyFlag && TextFieldItem.focused != null) {
            int inputType;
            if ((inputType = TextFieldItem.focused.inputType) != 4 && inputType != 5) return;
            int adj = TextFieldItem.focused.x;
            if (TextFieldItem.focused.frame != null)
                adj -= TextFieldItem.focused.frame.getOffsetX();
            if (EditableItem.activeEditor != null) {
                ReaderCanvas.adjusting = true;
                EditableItem.activeEditor.left = adj;
                EditableItem.activeEditor.left = adj;
                ReaderCanvas.adjusting = false;
            }
        }
    }

    /**
     * Opens an inline editor for the given code: 0 is full text entry, 6 the capture editor, 2 the
     * search box, and any other code an edit over the focused field. The matching state flag is
     * set first. A focused field is then scrolled into view and an InputField placed on it;
     * without a focused field, a search box or a full-screen box is created. Exceptions are
     * dropped, and an out-of-memory error frees memory.
     */
    static void navigateByCode(int navCode) {
        try {
            stopTimers();
            if (navCode != 0 && navCode != 6) {
                if (navCode == 2) {
                    searchActive = true;
                    RequestSender.busy = true;
                } else {
                    busyFlag = true;
                }
            } else {
                // Full entry in the browse panel clears the list layout and the selection first,
                // so the editor covers a clean screen.
                if (inBrowsePanel) {
                    instance.readerCanvas.clearLayout();
                    ReaderCanvas.selectedItem = null;
                    ReaderCanvas.hScroll = null;
                    AccountUtil.needsRepaint = true;
                }
                waitingForResponse = true;
            }
            if (InputField.current == null) {
                if (TextFieldItem.focused != null) {
                    int scrollH = -instance.readerCanvas.originY + instance.readerCanvas.scrollY;
                    int kind = 0;
                    int amt = 0;
                    // Scrolls the field fully into view. With origin 0, a field at y 40 under a
                    // scroll of 100 scrolls up by 60 (kind 1), and a field ending below the view
                    // scrolls down by the overflow (kind 6).
                    if (TextFieldItem.focused.y - scrollH < 0) {
                        kind = 1;
                        amt = scrollH - TextFieldItem.focused.y;
                    } else if (TextFieldItem.focused.bottom - scrollH > instance.readerCanvas.viewHeight()) {
                        kind = 6;
                        amt = TextFieldItem.focused.bottom - scrollH - instance.readerCanvas.viewHeight();
                    }
                    if (kind != 0) {
                        instance.readerCanvas.smoothScroll = false;
                        instance.readerCanvas.setScrollAmount(amt);
                        instance.readerCanvas.scroll(kind);
                    }
                    int fieldWidth = TextFieldItem.focused.getWidth();
                    // Full entry uses the view height minus 60 for the box; other codes use the
                    // field's own height.
                    int boxHeight = navCode == 0 ? instance.readerCanvas.viewHeight() - 60 : TextFieldItem.focused.getHeight();
                    int fieldX = TextFieldItem.focused.x;
                    int fieldY = TextFieldItem.focused.y;
                    if (TextFieldItem.focused.frame != null) {
                        fieldX -= TextFieldItem.focused.frame.getOffsetX();
                        fieldY -= TextFieldItem.focused.frame.getOffsetY();
                    }
                    // For codes 4 and 5 with inputStyle 1, a field starting left of the view is
                    // scrolled to 20 pixels from the left edge, or to x 0 when it starts within 20
                    // pixels, and its position is recomputed.
                    if (fieldX < 0 && (navCode == 4 || navCode == 5) && Settings.inputStyle == 1) {
                        int scrollY = -instance.readerCanvas.originY + instance.readerCanvas.scrollY;
                        instance.readerCanvas.scrollTo(TextFieldItem.focused.x - Math.min(TextFieldItem.focused.x, 20), scrollY);
                        fieldX = TextFieldItem.focused.x;
                        fieldY = TextFieldItem.focused.y;
                        if (TextFieldItem.focused.frame != null) {
                            fieldX -= TextFieldItem.focused.frame.getOffsetX();
                            fieldY -= TextFieldItem.focused.frame.getOffsetY();
                        }
                    }
                    int boxY = fieldY - instance.readerCanvas.scrollY;
                    // In orientation 2, those editors sit below the status bar.
                    if (Settings.inputStyle == 1 && (navCode == 4 || navCode == 5) && instance.readerCanvas.orientation == 2)
                        boxY += instance.readerCanvas.statusBarHeight;
                    // waitingForResponse was set above for code 0, so full entry over a field gets
                    // a box the view width less 8. The capture editor starts 4 pixels in and
                    // reaches the field's right edge less 3.
                    if (waitingForResponse && navCode == 0) {
                        EditableItem.activeEditor = new InputField(fieldX, boxY, instance.readerCanvas.viewWidth() - 8, boxHeight, navCode);
                    } else if (navCode == 6) {
                        EditableItem.activeEditor = new InputField(4, boxY, TextFieldItem.focused.right - 3, boxHeight, navCode);
                    } else {
                        EditableItem.activeEditor = new InputField(fieldX, boxY, fieldWidth, boxHeight, navCode);
                    }
                } else if (navCode != 0 && navCode != 6) {
                    // The search box runs across the bottom, 10 pixels above the command bar. The
                    // full-screen box sits under the header, 14 pixels lower in the browse panel.
                    if (navCode == 2) {
                        new InputField(5, DisplayConstants.screenHeight - AppState.commandBar.getHeight() - 10,
                                instance.readerCanvas.viewWidth(), 10, navCode);
                    }
                } else {
                    new InputField(2, DisplayInfo.headerHeight + (inBrowsePanel ? 14 : 0),
                            instance.readerCanvas.viewWidth() - 5, instance.readerCanvas.viewHeight() - 60, navCode);
                }
            }
            InputRouter.softKeys.setKey(StringTable.get(19), 1, 0);
            refreshMenu();
        } catch (Exception ignored) {
        } catch (OutOfMemoryError oom) {
            ensureMemory(memoryThreshold, null);
            ReaderCanvas.releaseCaches();
        }
    }

    /**
     * Closes the session navigateByCode opened with the same code, clearing the flags it set. For
     * a search, the highlighted result is unmarked and redrawn and the result list emptied. The
     * field is disposed, and the default soft key, input mode 0 and the idle timer are restored.
     */
    static void finishNavigation(int sessionRef) {
        try {
            if (sessionRef != 0 && sessionRef != 6) {
                if (sessionRef == 2) {
                    searchMatched = false;
                    searchBoxVisible = false;
                    searchActive = false;
                    RequestSender.busy = false;
                } else {
                    busyFlag = false;
                }
            } else {
                waitingForResponse = false;
            }
            if (InputField.current != null) {
                if (sessionRef == 2 && instance.searchResults.size() > 0 && instance.searchCursor >= 0) {
                    TextItem slot;
                    (slot = (TextItem) instance.searchResults.elementAt(instance.searchCursor)).highlight = 0;
                    slot.invalidate();
                    PageLoader.currentPage.refresh();
                    repaintAndFlush();
                    instance.searchResults.removeAllElements();
                    searchIndex = -1;
                }
                InputField.current.dispose();
            }
            InputRouter.softKeys.setKey(StringTable.get(19), 1, 0);
            instance.readerCanvas.setInputMode(0);
            refreshMenu();
            startTimers();
            instance.readerCanvas.repaint();
        } catch (Exception ignored) {
        } catch (OutOfMemoryError oom) {
            ensureMemory(memoryThreshold, null);
            ReaderCanvas.releaseCaches();
        }
    }

    /** A new page has started: a Stop pressed for the old one no longer applies. */
    static void resetPrivateFlag() {
        skipNextSend = false;
        PageLoader.stopRequested = false;
    }

    /**
     * Drops the pending callback only if a font load left one.
     */
    static void clearPendingCallback() {
        if (fontLoaded) {
            fontLoaded = false;
            pendingCallback = null;
        }
    }

    /**
     * Leaves the browse panel and clears every focus and selection that pointed into it.
     */
    private static void resetNavigationState() {
        inBrowsePanel = false;
        AccountUtil.screen = null;
        AccountUtil.accountField = null;
        TextFieldItem.focused = null;
        EditableItem.selected = null;
        ReaderCanvas.selectedItem = null;
    }

    /**
     * Chooses the right soft key for the current state and closes any open menu. Search entry puts
     * next-match on the left, and backspace on the right when text is typed with inputStyle 1 and
     * no hasRimApi, close otherwise. A page view shows Stop while loading, or else history
     * forward, back or the default key. The browse panel shows back when cached pages exist past
     * depth 0, cancel in link mode, or a blank key.
     */
    static void refreshMenu() {
        InputRouter.softKeys.setKey(StringTable.get(19), 1, 0);
        int sessionType = InputField.current != null ? InputField.current.mode : -1;
        if (searchActive && sessionType == 2) {
            String curText = InputField.current == null ? "" : InputField.current.getText();
            InputRouter.softKeys.setKey(StringTable.get(115), 96, 0);
            if (showKeyboard && Settings.inputStyle == 1 && curText != null && curText.length() > 0 &&
                    !hasRimApi) {
                InputRouter.softKeys.setKey(StringTable.get(99), 116, 1);
            } else {
                InputRouter.softKeys.setKey(StringTable.get(20), 97, 1);
            }
        } else if (!waitingForResponse && !busyFlag) {
            if (!inMediaMode && !inBrowsePanel) {
                // While loading, the Stop key takes the right soft key and the idle timer is
                // halted.
                if (!currentPage.active && !Progress.loading) {
                    if (historyMode == 1) {
                        InputRouter.softKeys.setKey(StringTable.get(29), 27, 1);
                    } else if (currentDepth >= 0) {
                        InputRouter.softKeys.setKey(StringTable.get(26), 5, 1);
                    } else {
                        InputRouter.softKeys.setKey(StringTable.get(40), 0, 1);
                    }
                } else {
                    InputRouter.softKeys.setKey(StringTable.get(27), 6, 1);
                    stopTimers();
                }
            } else if (inMediaMode) {
                // A media form gets its own pair of keys, commands 100 and 97.
                InputRouter.softKeys.setKey(StringTable.get(51), 100, 0);
                InputRouter.softKeys.setKey(StringTable.get(20), 97, 1);
            } else {
                boolean hasCache = PageLoader.savedPage != null;
                // With the cache on, a stored node 0 counts as cached history; otherwise only a
                // saved page does.
                if (useCache) hasCache = ViewNode.find(0) != null;
                if (hasCache && newestDepth > 0) {
                    InputRouter.softKeys.setKey(StringTable.get(26), 5, 1);
                } else if (linkPending) {
                    InputRouter.softKeys.setKey(StringTable.get(20), 137, 1);
                } else {
                    InputRouter.softKeys.setKey("", 0, 1);
                }
            }
        } else {
            // Other editing sessions get backspace on the right when the field holds text, with
            // inputStyle 1 and no hasRimApi, and a blank key otherwise.
            String curText;
            if ((curText = InputField.current == null ? "" : InputField.current.getText()) != null &&
                    curText.length() > 0 && !hasRimApi && Settings.inputStyle == 1) {
                InputRouter.softKeys.setKey(StringTable.get(46), 93, 1);
            } else {
                InputRouter.softKeys.setKey("", 0, 1);
            }
        }
        InputRouter.showMenu((Menu) null);
        if (hasRimApi) instance.readerCanvas.updateSoftKeys();
    }

    /**
     * Shows a two-entry list of kind 30, titled from entry 248, that carries the decoded data as
     * its payload.
     */
    static void showTextChoice(byte[] data) {
        MenuList list;
        (list = new MenuList(new String[]{StringTable.get(118), StringTable.get(117)},
                new StringBuffer().append(StringTable.get(248)).append(":").toString(), 0, 30)).payload = Codec.decode(data);
        list.activateItem();
    }

    /**
     * Stops the idle timer and moves menuTop to the screen height, the bottom edge of the screen.
     */
    public static void stopTimers() {
        cancelTimers();
        DisplayConstants.menuTop = DisplayConstants.screenHeight;
    }

    /**
     * A cancelled java.util.Timer cannot be reused, so each start creates a new Timer that runs
     * TimeoutTask(0) once after 2 seconds. Bit 1 of TimeoutTask.flags marks the task as armed.
     */
    public static void startTimers() {
        cancelTimers();
        TimeoutTask.flags |= 1;
        searchTimer = new Timer();
        searchTask = new TimeoutTask(0);
        searchTimer.schedule(searchTask, 2000L);
    }

    public static void cancelTimers() {
        // Clearing bit 1 disarms the task; the Timer is cancelled only when one exists.
        TimeoutTask.flags &= ~1;
        if (searchTimer != null && searchTask != null)
            searchTimer.cancel();
    }

    /**
     * serviceRepaints blocks until the pending paint is done, so callers see the new frame before
     * continuing; devices with hasRimApi set only request the repaint.
     */
    static void repaintAndFlush() {
        instance.readerCanvas.repaint();
        if (!hasRimApi) instance.readerCanvas.serviceRepaints();
    }

    /** Collects text slots containing the query, kept sorted by position (top, then left). */
    private synchronized void searchRecursive(Callback root) {
        // Lower-cases the query and walks the tree depth first, comparing it with each TextItem's
        // decoded, lower-cased text. A null or empty query finds nothing and only shows the
        // not-found bar.
        if (searchQuery != null && !searchQuery.equals("")) {
            searchQuery = searchQuery.toLowerCase();
            int childCount = root.children.size();
            for (int i = 0; i < childCount; i++) {
                PageItem child;
                if ((child = (PageItem) root.children.elementAt(i)) instanceof Callback) {
                    searchRecursive((Callback) child);
                } else if (child instanceof TextItem) {
                    TextItem slot = (TextItem) child;
                    int low = 0;
                    int mid = -1;
                    if (Codec.decode(slot.text).toLowerCase().indexOf(searchQuery) >= 0) {
                        if (searchResults.isEmpty()) {
                            searchResults.addElement(slot);
                        } else {
                            // Binary search for the insertion point, which follows the last result
                            // at or before the slot's position. With results at y 10, 30 and 50, a
                            // slot at y 40 goes in at index 2 and one at y 5 at index 0. A slot at
                            // the same position as an existing result goes after it.
                            if (searchResults.size() != 1) {
                                int high = searchResults.size() - 1;
                                while (low != high) {
                                    mid = low + (high - low + 1) / 2;
                                    TextItem midSlot = (TextItem) searchResults.elementAt(mid);
                                    if (slot.y >= midSlot.y && (slot.y != midSlot.y || slot.x >= midSlot.x)) {
                                        low = mid;
                                        continue;
                                    }
                                    if (low + 1 != high) {
                                        high = mid;
                                        continue;
                                    }
                                    if (mid == high) {
                                        mid = low;
                                        TextItem lowSlot = (TextItem) searchResults.elementAt(mid);
                                        if (slot.y < lowSlot.y || slot.y == lowSlot.y && slot.x < lowSlot.x) {
                                            mid--;
                                        }
                                    } else {
                                        mid = high;
                                    }
                                    break;
                                }
                                searchResults.insertElementAt(slot, mid + 1);
                                continue;
                            }
                            // With a single result, the new slot goes before or after it by the
                            // same top-then-left comparison.
                            TextItem singleSlot = (TextItem) searchResults.firstElement();
                            if (slot.y >= singleSlot.y && (slot.y != singleSlot.y || slot.x >= singleSlot.x)) {
                                searchResults.insertElementAt(slot, 1);
                            } else {
                                searchResults.insertElementAt(slot, 0);
                            }
                        }
                    }
                }
            }
            return;
        }
        searchBoxVisible = true;
    }

    /**
     * Moves to the next match in either direction. searchIndex is the match offset inside the slot
     * at searchCursor. When that slot has no further match, its highlight is removed and the loop
     * moves to the next or previous slot, wrapping at either end. The caller must have at least
     * one result.
     */
    final int searchNext(boolean forward) {
        TextItem slot;
        while (true) {
            instance.searchQuery = instance.searchQuery.toLowerCase();
            String text = Codec.decode((slot = (TextItem) searchResults.elementAt(searchCursor)).text).toLowerCase();
            if (forward) {
                if (searchIndex < 0) {
                    searchIndex = text.indexOf(searchQuery);
                } else {
                    int p;
                    // The next match is searched for after the current offset: in "abcab" with
                    // query "ab", offset 0 finds the match at 3.
                    if ((p = text.substring(searchIndex + 1).indexOf(searchQuery)) >= 0) {
                        searchIndex += p + 1;
                    } else {
                        searchIndex = -1;
                    }
                }
                if (searchIndex < 0) {
                    searchCursor++;
                    if (searchCursor >= searchResults.size()) searchCursor = 0;
                    slot.highlight = 0;
                    slot.invalidate();
                    forward = true;
                    continue;
                }
                slot.highlight = 1;
            } else {
                if (searchIndex < 0) {
                    // Backward uses the last match in the whole text, or the last match that fits
                    // before the current offset.
                    searchIndex = countMatches(text);
                } else {
                    searchIndex = countMatches(text.substring(0, searchIndex));
                }
                if (searchIndex < 0) {
                    searchCursor--;
                    if (searchCursor < 0) searchCursor = searchResults.size() - 1;
                    slot.highlight = 0;
                    slot.invalidate();
                    forward = false;
                    continue;
                }
                slot.highlight = 1;
            }
            break;
        }
        // The found slot is redrawn and scrolled to 50 pixels left of and 75 above its position,
        // or to 0 when within 100: a slot at (240, 60) scrolls to (190, 0).
        if (slot.highlight == 1) {
            slot.invalidate();
            instance.readerCanvas.repaint();
            searchMatched = true;
            int x = slot.x;
            int y = slot.y;
            if (x > 100)
                x -= 50;
            else
                x = 0;
            if (y > 100)
                y -= 75;
            else
                y = 0;
            instance.readerCanvas.scrollTo(x, y);
        }
        return 1;
    }

    /**
     * Returns the start of the last occurrence of the query in str, or -1 when there is none. Each
     * pass adds the match offset plus one to count, on a string cut at the previous match. For
     * "abcab" with "ab" that adds 1 and then 3, and 4 - 1 gives 3.
     */
    private static int countMatches(String str) {
        int count = 0;
        String lower;
        for (int pos = (lower = str.toLowerCase()).indexOf(instance.searchQuery); pos >= 0;
             pos = (lower = lower.substring(pos)).indexOf(instance.searchQuery)) {
            pos++;
            count += pos;
        }
        count--;
        return count;
    }

    /**
     * Draws the not-found bar above the command bar: a pale yellow (0xFFF9CC) fill with red text
     * from entry 164 at x 65.
     */
    final void paintSearchBox(Graphics g) {
        if (searchBoxVisible) {
            int top = DisplayConstants.screenHeight - AppState.commandBar.getHeight() - 10;
            // The colour saved and restored is the one on PageLoader.graphics, not on g.
            int savedColor = PageLoader.graphics.getColor();
            g.setColor(16775628);
            g.fillRect(0, top, readerCanvas.viewWidth(), readerCanvas.viewHeight() - top);
            g.setColor(16711680);
            PageLoader.mediumLayout.draw(g, StringTable.get(164), 65, top + 2 + PageLoader.mediumLayout.ascent());
            PageLoader.graphics.setColor(savedColor);
        }
    }

    /**
     * Resets search for a new query taken from searchText; searchCursor -1 means there is no
     * current result.
     */
    static void clearSearchState() {
        instance.searchQuery = searchText;
        searchBoxVisible = false;
        searchMatched = false;
        instance.searchResults = new Vector();
        instance.searchCursor = -1;
        if (searchText == null) searchText = "";
    }

    /**
     * The first press builds the result list and starts before the first match. Once a match has
     * been shown, later presses only step to the next one. With no results, the not-found bar is
     * shown.
     */
    private void showFoundResults() {
        if (!searchMatched) {
            searchRecursive(PageLoader.currentPage.root);
            searchCursor = 0;
            searchIndex = -1;
        }
        if (searchResults.size() > 0) {
            searchNext(true);
            InputRouter.softKeys.setKey(StringTable.get(20), 97, 1);
            return;
        }
        searchBoxVisible = true;
        if (!showKeyboard)
            InputRouter.softKeys.setKey(StringTable.get(40), 96, 0);
    }

    /**
     * Probes the device once at launch. Optional API classes, system properties, the platform
     * string and the media manager's content types and protocols set the capability flags read
     * across the application.
     */
    private static void detectPlatform() {
        String platform = System.getProperty("microedition.platform");
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            hasWirelessMessaging = true;
        } catch (Exception e) {
            hasWirelessMessaging = false;
        }
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            THJava.hasFileConnection = true;
        } else {
            THJava.hasFileConnection = false;
        }
        // suppressOutput mirrors file-connection support. It enables the downloads menu entries
        // and the unfinished-download check on exit.
        suppressOutput = THJava.hasFileConnection;
        if (platform != null) {
            if (platform.indexOf("P910") != -1) p910Phone = true;
        } else {
            p910Phone = false;
        }
        try {
            Class.forName("net.rim.device.api.system.DeviceInfo");
            hasRimApi = true;
        } catch (ClassNotFoundException e) {
            hasRimApi = false;
        }
        if (platform != null) {
            String pLow;
            // Certain lower-cased platform substrings set windowsCeDevice; a different one sets
            // intentDevice and clears windowsCeDevice.
            if ((pLow = platform.toLowerCase()).indexOf("windows ce") < 0 && pLow.indexOf("moto_q") < 0) {
                if (pLow.indexOf("intent jte") >= 0) {
                    intentDevice = true;
                    windowsCeDevice = false;
                }
            } else {
                windowsCeDevice = true;
            }
        }
        sonyDevice = platform != null && platform.indexOf("Sony") != -1;
        // hasSamsungApi holds when any of the probed vendor classes exists or the upper-cased
        // platform string contains a given marker.
        hasSamsungApi = classExists("com.samsung.util.AudioClip") ||
                classExists("com.samsung.util.LCDLight") ||
                classExists("com.samsung.util.SM") || classExists("com.samsung.util.SMS") ||
                classExists("com.samsung.util.Vibration") ||
                platform != null && platform.toUpperCase().indexOf("SGH") >= 0;
        // nokiaDevice is set when hasRimApi holds, or when the platform string names one of three
        // listed models.
        if (hasRimApi) {
            nokiaDevice = true;
        } else if (platform != null) {
            if (platform.indexOf("P910") != -1 || platform.indexOf("P900") != -1 || platform.indexOf("P990") != -1)
                nokiaDevice = true;
        } else {
            nokiaDevice = false;
        }
        String[] capTypes = {"Nokia6101", "Nokia6020", "Nokia6070"};
        if (platform != null) {
            for (int i = 0; i < capTypes.length; i++) {
                if (platform.indexOf(capTypes[i]) != -1)
                    nokia6xxx = true;
            }
        } else {
            nokia6xxx = false;
        }
        // supportsMpeg4 needs an RTSP content type of video/mpeg4 or video/mp4. hasRtspFlag also
        // needs an "rtsp" protocol and a protocol containing "3gp".
        String[] rtspTypes = Manager.getSupportedContentTypes("rtsp");
        try {
            for (int i = 0; i < rtspTypes.length; i++) {
                if (rtspTypes[i].toLowerCase().equals("video/mpeg4") ||
                        rtspTypes[i].toLowerCase().equals("video/mp4")) {
                    supportsMpeg4 = true;
                    break;
                }
            }
        } catch (Exception ignored) {}
        String[] protocols = Manager.getSupportedProtocols(null);
        try {
            for (int i = 0; i < protocols.length; i++) {
                if (protocols[i].toLowerCase().indexOf("3gp") >= 0)
                    hasMediaProtocol = true;
            }
        } catch (Exception ignored) {}
        try {
            for (int i = 0; i < protocols.length; i++) {
                if (protocols[i].toLowerCase().equals("rtsp"))
                    hasRtspFlag = hasMediaProtocol && supportsMpeg4;
            }
        } catch (Exception ignored) {}
        // memoryMode is 1 only when the bundled "/jtest.jpg" image loads and the platform string
        // lacks "j2me"; a failed load leaves it at 0.
        try {
            Image.createImage("/jtest.jpg");
            memoryMode = platform != null && platform.toLowerCase().indexOf("j2me") != -1 ? 0 : 1;
        } catch (Exception e) {
            memoryMode = 0;
        }
    }

    /**
     * Sends payload behind the session key. Without a key, the payload is queued in
     * RequestSender.pendingData and start-up bit 4 is set. Then "<KS 0>" goes out and the key
     * counts as sent when connected; otherwise a bare line goes out with bit 8 set. With a key,
     * the first call prefixes "<KS hexlength key>", so a 26-character key gives length "1a"; later
     * calls send the payload alone.
     */
    static void handleKeyBuffer(String payload) {
        String cmd = null;
        int keyLen;
        if ((keyLen = Settings.sessionKey.length()) <= 0) {
            Settings.startupFlags |= 4;
            if (RequestSender.pendingData != null)
                RequestSender.pendingData = new StringBuffer().append(RequestSender.pendingData).append(payload).toString();
            else
                RequestSender.pendingData = payload;
            String term;
            if (RequestSender.connected) {
                term = "<KS 0>\r\n";
                instance.pendingFlag = 2;
            } else {
                term = "\r\n";
                Settings.startupFlags |= 8;
            }
            sendMarkup(term, 0);
            return;
        }
        if (instance.pendingFlag == 0) {
            instance.pendingFlag = 1;
            cmd = new StringBuffer().append("<KS ").append(Integer.toHexString(keyLen))
                    .append(" ").append(Settings.sessionKey).append(">\r\n").append(payload).toString();
        } else if (instance.pendingFlag == 2) {
            cmd = payload;
            sendMarkup(payload, 0);
        }
        // When connected, the key command goes out with a body (flag 16). Otherwise it is queued
        // behind pendingData, and a bare line is sent in its place.
        if (instance.pendingFlag == 1) {
            instance.pendingFlag = 2;
            if (RequestSender.connected) {
                sendMarkup(cmd, 16);
                return;
            }
            Settings.startupFlags |= 4;
            if (RequestSender.pendingData != null)
                RequestSender.pendingData = new StringBuffer().append(RequestSender.pendingData).append(cmd).toString();
            else
                RequestSender.pendingData = cmd;
            sendMarkup("\r\n", 0);
        }
    }

    /**
     * Reads two application descriptor properties and compares both with a string
     * ReportForm.Handler1 builds from the first byte array. The second property's value is cut to
     * the array's length, 16 characters, before the comparison. launch runs only when both match;
     * otherwise a message is printed and launch is not called.
     */
    public void startPoint() {
        byte[] key1 = {14, 28, 22, 88, 124, 53, 92, 54, 38, 93, 91, 105, 20, 28, 7, 28};
        byte[] key2 = {77, 60, 60, 89, 101, 98, 25, 61, 73, 109, 88};
        String id1 = ReportForm.Handler1(key1);
        String id2 = ReportForm.Handler1(key2);
        String propertyValue = ((MIDlet) this).getAppProperty(id2);
        String prefixValue = ((MIDlet) this).getAppProperty(new StringBuffer().append(ReportForm.Handler1("M<<Yeb".getBytes())).append("-1").toString()).substring(0, key1.length);
        if (id1.equals(propertyValue) && id1.equals(prefixValue)) {
            launch();
            return;
        }
        System.out.println(ReportForm.Handler1("P\\jNcg".getBytes()));
    }

    /** What startPoint runs once the descriptor check has passed. */
    final void launch() {
        // Resets the instance fields, then detects the platform and stores instance before
        // creating the canvas, since the canvas and the static helpers reach this object through
        // it. The canvas is shown and painted, Progress is created, and run starts last on a new
        // thread. Any exception or out-of-memory error abandons start-up without a message.
        readerCanvas = null;
        pendingFlag = 0;
        pendingIndex = -1;
        currentPage = null;
        THJava midlet = this;
        try {
            detectPlatform();
            instance = midlet;
            midlet.readerCanvas = new ReaderCanvas();
            ReaderCanvas.show(midlet.readerCanvas);
            repaintAndFlush();
            midlet.progress = new Progress();
            new Thread(instance).start();
            return;
        } catch (Exception e) {
            return;
        } catch (OutOfMemoryError oom) {
            return;
        }
    }
}
