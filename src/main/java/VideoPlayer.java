/*
 * Embeds a video clip in a scrolling page. The widget reserves a video area and a control strip,
 * and a MediaLoader fetches either clip bytes or a URL. prepare turns that data into an MMAPI
 * Player drawn directly onto the game canvas. setSource parses source descriptors into the loader
 * and wakes waitForReady through a shared monitor; release tears down loader, feeder and player
 * and also wakes that monitor. Player events arrive on the player's thread and are replayed on the
 * UI thread into onPlayerEvent, while scrolling is followed by updateVisibility and the static
 * playing flag steers paint between a placeholder and the live video.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Acts as its own PlayerListener, so every Player created in prepare reports back to playerUpdate.
 */
final class VideoPlayer extends PageItem implements PlayerListener {
    
    /**
     * Static, so it is shared by every instance; onPlayerEvent, prepare and updateVisibility write
     * it, and paint reads it to decide whether to draw the placeholder box.
     */
    public static boolean playing = false;
    private String  lastEvent;
    /**
     * Lock shared by waitForReady, which waits on it, and by setSource and release, which call
     * notifyAll on it.
     */
    private Object monitor   = new Object();
    private boolean hidden   = false;
    /**
     * Set while updateVisibility has muted and hidden the video because the widget is partly off
     * the page; it keeps the mute step from repeating on every scroll.
     */
    boolean muted    = false;
    /**
     * Set when end of media is handed to the feeder; prepare skips its status update while it is
     * set and always clears it in its finally block.
     */
    boolean ending   = false;
    public boolean visible = false;
    /**
     * Re-entry guard for updateVisibility, always reset in its finally block.
     */
    private boolean busy   = false;
    
    String statusText = StringTable.get(147);
    public byte mediaType;


    /**
     * 1 makes prepare play the loader's bytes, 2 makes it read them as a URL, and 0 selects the
     * plain status parsing in setSource; startPlayback overwrites it from Settings.
     */
    byte    sourceType  = 1;

    private String  label;
    private Rect videoBounds;
    private Rect controlBounds;
    public Rect volumeBounds;
    private Player player;
    VideoFeeder   feeder;
    private MediaLoader loader;
    /**
     * The Player reads from this private copy of the loader's bytes, so the loader buffer can be
     * cleared or refilled while playback runs.
     */
    byte[]  mediaData = null;
    public ControlButton menu   = null;
    public ControlButton hud    = null;
    public ControlButton panel  = null;
    public ControlButton dialog = null;
    /**
     * Kept within 0 to 100 by handleKey and passed unchanged to VolumeControl.setLevel.
     */
    private int volume;
    /**
     * Amount one key press changes the volume; paint may double it so the bars fit, then resets it
     * to 100 divided by the bar count.
     */
    private int volumeStep;


    VideoPlayer(int x, int y, int w, int h, String label, Callback frame) {
        setBounds(x, y, w, h);
        this.label   = label;
        // The video area is inset 4 pixels on the left and top, 8 narrower and 30 shorter than the
        // widget; a 176 by 144 widget at 0,0 gets the area 4,4 with size 168 by 114.
        this.videoBounds   = new Rect(x + 4,             y + 4,             w - 8, h - 30);
        // The control strip is 18 tall and ends 4 pixels above the widget's bottom edge; in the
        // 144-high example it starts at y 122, leaving a 4-pixel gap below the video area, which
        // ends at 118.
        this.controlBounds = new Rect(x + 4, (y + h) - 4 - 18,             w - 8,         18);
        this.volumeBounds  = null;
        this.feeder = null;
        this.loader = null;
        this.frame = frame;
        this.lastEvent = "";
        this.mediaType = 0;
        this.volume = 50;
        this.volumeStep = 10;
        this.hidden = false;
        this.muted = false;
        this.mediaData = null;
        this.ending = false;
        this.resources = 1;
    }
    
    /**
     * Feeder and loader are created lazily and kept across calls, but each call starts the feeder
     * on a new thread.
     */
    final void startPlayback() {
        if (feeder == null) {
            feeder = new VideoFeeder(this);
        }
        if (loader == null) {
            loader = new MediaLoader(this);
        }
        // The source type is re-read from Settings on every call, replacing any earlier value.
        sourceType  = Settings.defaultSourceType;
        new Thread(feeder).start();
        loader.start();
    }
    
    /**
     * Only a started player is stopped, and a failing stop is ignored; loader, feeder and player
     * stay allocated so prepare or release can follow.
     */
    final void stopPlayer() {
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch(Exception e) {}
        }
    }
    
    /**
     * Builds and starts a Player from what the loader delivered, blocking the calling thread until
     * the loader is ready or told to stop. It does nothing in a non-zero view mode or while a
     * player is already started. Every failure, including those rethrown from the inner block,
     * reaches the outer catch, which shows an error status, clears playing and calls release.
     */
    final void prepare() {
        try {
            if (THJava.instance.getGameCanvas().getViewMode() != 0) {
                return;
            }
            if (player == null || player.getState() != Player.STARTED) {
                // A missing loader, or one in state 2, is replaced by a fresh one.
                if (loader == null || loader.state == 2) {
                    loader = new MediaLoader(this);
                    loader.start();
                }
                // A loader in state 1 is resumed: its stop request is cleared and one thread
                // waiting on it is woken.
                if (loader.state == 1) {
                    loader.stopRequested = false;
                    synchronized(loader) {
                        loader.notify();
                    }
                }
                // Only one widget holds THJava.currentLoader at a time; the previous holder is
                // released before this widget takes over.
                if (THJava.mediaClip != null && THJava.mediaClip != this) {
                    THJava.mediaClip.release();
                }
                THJava.mediaClip = this;
                if (lastEvent != "stopped" && lastEvent != "started" && !muted && !ending) {
                    statusText = StringTable.get(241);
                }
                // Repaints before blocking, so the loading status is already on screen during the
                // wait below.
                THJava.repaintAndFlush();
                // Waits on the loader's own monitor, so the loader must notify it when it becomes
                // ready; release sets stopRequested and calls notifyAll, which also ends this
                // loop.
                if (!loader.ready) {
                    MediaLoader pending = loader;
                    synchronized (pending) {
                        while (!pending.ready && !pending.stopRequested) {
                            try {
                                pending.wait();
                            } catch (InterruptedException e) {}
                        }
                    }
                }
                if (sourceType == 1 || sourceType == 2) {
                    if (loader.data != null) {
                        boolean createError = false;
                        Exception createException = null;
                        try {
                            if (loader != null) {
                                if (sourceType == 1) {
                                    // Byte sources are copied into mediaData, and a garbage
                                    // collection is requested before the player is built from that
                                    // copy as 3GPP video.
                                    mediaData = new byte[loader.data.length];
                                    System.arraycopy(loader.data, 0, mediaData, 0, loader.data.length);
                                    System.gc();
                                    player = Manager.createPlayer(new ByteArrayInputStream(mediaData), "video/3gpp");
                                } else {
                                    // URL sources carry the address as the loader's bytes, decoded
                                    // with the platform default charset.
                                    String url = new String(loader.data);
                                    new StringBuffer().append("Robin>>>").append(url).toString();
                                    try {
                                        player = Manager.createPlayer(url);
                                    } catch (Exception e) {
                                        throw e;
                                    }
                                }
                                player.addPlayerListener(this);
                                player.realize();
                                player.prefetch();
                                VideoControl videoControl;
                                // A player without a VideoControl counts as a creation failure and
                                // ends in the exception thrown from the finally block.
                                if ((videoControl = (VideoControl) player.getControl("VideoControl")) == null) {
                                    createError = true;
                                    createException = new Exception("Could not create video control");
                                } else {
                                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, THJava.instance.getGameCanvas());
                                    videoControl.setDisplayFullScreen(false);
                                    videoControl.setVisible(false);
                                    // The screen position is the video area's page position minus
                                    // the scroll offset and the canvas origin, the same conversion
                                    // used by isPartiallyClipped and updateVisibility.
                                    videoControl.setDisplayLocation(videoBounds.x1 - frame.getOffsetX() - THJava.instance.getGameCanvas().originX, videoBounds.y1 - frame.getOffsetY() - THJava.instance.getGameCanvas().originY);
                                    videoControl.setDisplaySize(videoBounds.width(), videoBounds.height());
                                    // The video starts hidden and is shown here only when the
                                    // widget is not partly clipped; a partly visible widget is
                                    // left to updateVisibility.
                                    if (!isPartiallyClipped()) {
                                        videoControl.setVisible(true);
                                    }
                                }
                                try {
                                    player.getControl("VolumeControl");
                                    applyVolume();
                                } catch (Exception e) {}
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw e;
                        } catch (OutOfMemoryError e) {
                            createError = true;
                            // Out of memory marks creation as failed and asks THJava to free
                            // memory; the failure is then thrown from the finally block.
                            THJava.ensureMemory(THJava.memoryThreshold, null);
                        } finally {
                            if (createError) {
                                if (createException == null) {
                                    createException = new Exception("Unknown Exception");
                                }
                                createException.printStackTrace();
                                throw createException;
                            }
                        }
                        // Byte sources let the loader move on straight away, because the player
                        // already holds its own copy of the data.
                        if (sourceType == 1) {
                            loader.fetchNext();
                        } else {
                            // Streaming source: stop the loader before handing over
                            loader.stopRequested = true;
                            if (loader.connection != null) {
                                try {
                                    loader.connection.close();
                                } catch (IOException e) {}
                            }
                            if (!loader.enabled) {
                                synchronized(loader) {
                                    loader.notifyAll();
                                }
                            }
                            loader.fetchNext();
                        }
                        // Brings a player left unrealized, realized or closed forward before
                        // start; start itself completes any remaining prefetch.
                        int playerState;
                        if ((playerState = player.getState()) == Player.CLOSED) {
                            player.prefetch();
                        } else if (playerState == Player.UNREALIZED) {
                            player.realize();
                        } else if (playerState == Player.REALIZED) {
                            player.prefetch();
                        }
                        // The static flag is set before start, so paint stops drawing the
                        // placeholder even before the STARTED event arrives.
                        playing = true;
                        player.start();
                        return;
                    } else {
                        // No data from the loader means there is nothing to play, so everything is
                        // torn down.
                        release();
                        return;
                    }
                } else {
                    // Any other source type is reported as an error: the loader's URL becomes the
                    // screen error message, and a message box is shown unless the browse panel or
                    // media mode is active.
                    loader.fetchNext();
                    PageLoader.errorMessage = loader.url;
                    if (!THJava.inBrowsePanel && !THJava.inMediaMode) {
                        AlertBox.show(StringTable.get(58), StringTable.get(100), 3, 109, 0).leftLabel = StringTable.get(222);
                    }
                    release();
                    return;
                }
            } else {
                return;
            }
        } catch (Exception e) {
            e.toString();
            release();
            // Status 243 is the text paint shows once playing is false.
            statusText = StringTable.get(243);
            playing = false;
            THJava.instance.getGameCanvas().repaint();
        } finally {
            // Runs on every exit, including the early returns, so an end-of-media state never
            // outlives one prepare call.
            ending = false;
        }
    }
    
    /**
     * Tears down everything playback holds and returns the widget to idle. Waiters on the monitor
     * and on the loader are woken so no thread stays blocked on a loader being dropped, and the
     * loader's flags tell its thread to stop. Failures during teardown are swallowed, and the last
     * block always resets the status and nulls player, feeder and loader, so a second call only
     * repaints.
     */
    final void release() {
        try {
            if (monitor != null) {
                synchronized(monitor) {
                    monitor.notifyAll();
                }
            }
            if (loader != null) {
                loader.data = null;
                loader.stopRequested = true;
                loader.cancelled = true;
                if (loader.connection != null) {
                    try {
                        loader.connection.close();
                    } catch (IOException e) {}
                }
                // Stream and connection are closed only when the loader's config is enabled; a
                // failing close is ignored separately for each.
                if (loader.enabled) {
                    try {
                        loader.stream.close();
                        loader.stream = null;
                    } catch (Exception e) {}
                    try {
                        loader.connection.close();
                        loader.connection = null;
                    } catch (Exception e) {}
                }
                synchronized(loader) {
                    loader.notifyAll();
                }
            }
            // The video is hidden and muted before close, and the feeder thread is told to stop
            // and woken from its wait on the lock.
            if (player != null) {
                try { // a player without these controls is closed all the same
                    ((VideoControl)player.getControl("VideoControl")).setVisible(false);
                    ((VolumeControl)player.getControl("VolumeControl")).setMute(true);
                } catch (Exception e) {}
                feeder.running = false;
                synchronized(feeder.lock) {
                    feeder.lock.notify();
                }
                player.close();
                player.deallocate();
            }
        } catch (Exception e) {}
        try {
            statusText = StringTable.get(147);
            THJava.repaintAndFlush();
        } catch (Exception e) {}
        // Nulling these even after a failure above makes the next prepare or startPlayback build
        // fresh objects.
        player   = null;
        feeder      = null;
        loader       = null;
        lastEvent  = "";
    }

    /**
     * True only when a player exists and is in the STARTED state.
     */
    public final boolean isPlaying() {
        if (player == null || player.getState() != Player.STARTED) {
            return false;
        }
        return true;
    }
    
    private void applyVolume() {
        ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
    }
    
    /**
     * Runs on the player's event thread; the event is replayed on the UI thread through
     * callSerially, so onPlayerEvent is serialized with the display's paint and input callbacks.
     */
    public final void playerUpdate(Player player, String event, Object obj) {
        Display.getDisplay(THJava.instance).callSerially(new DeferredCall(this, event));
    }
    
    /**
     * For each player event it updates the status text, the playing flag and the menu button
     * state, comparing events by reference against the literals and PlayerListener constants.
     * Every branch ends with a repaint.
     */
    final void onPlayerEvent(String event) {
        if (event == "endOfMedia") {
            lastEvent = event;
            playing = false;
            // With the loader in state 2 the clip is over and playback is released. Otherwise, for
            // media types other than 2 and 4, the feeder is marked finished and pumped, and ending
            // keeps prepare from overwriting the status.
            if (loader != null && loader.state == 2) {
                if (menu != null) {
                    menu.state = 1;
                }
                release();
                THJava.mediaClip = null;
            }
            else if (mediaType != 4 && mediaType != 2) {
                ending = true;
                if (menu != null) {
                    menu.state = 1;
                }
                if (feeder != null) {
                    feeder.finished = true;
                    feeder.pump();
                }
            }
        } else if (event == PlayerListener.VOLUME_CHANGED) {
            statusText = "";
        } else if (event == "sizeChanged") {
            statusText = "";
        } else if (event == PlayerListener.CLOSED) {
            playing = false;
            lastEvent = event;
            statusText = StringTable.get(147);
            if (menu != null) {
                menu.state = 1;
            }
        } else if (event == PlayerListener.STARTED) {
            // The first STARTED after a stop clears the status and paints once directly; the
            // queued RefreshTask runs for every STARTED event.
            if (!playing) {
                statusText = "";
                paint();
            }
            lastEvent = event;
            playing = true;
            if (menu != null) {
                menu.state = 0;
            }
            Display.getDisplay(THJava.instance).callSerially(new DisplayUpdater());
        } else if (event == PlayerListener.STOPPED) {
            lastEvent = event;
            playing = false;
            statusText = StringTable.get(242);
            if (menu != null) {
                menu.state = 1;
            }
        } else if (event == PlayerListener.ERROR) {
            lastEvent = event;
            playing = false;
            release();
            THJava.mediaClip = null;
        }
        THJava.repaintAndFlush();
    }
    
    /**
     * Hides the video once per hide and show pair, tracked by hidden; a partly visible widget is
     * skipped because updateVisibility controls it, and failures are ignored.
     */
    public final void hideVideo() {
        if (!isPartiallyClipped() && !hidden && feeder != null) {
            try {
                if (player != null) {
                    ((VideoControl)player.getControl("VideoControl")).setVisible(false);
                    hidden = true;
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * Counterpart of hideVideo; it also keeps the video hidden while THJava waits for a response,
     * after end of media, and for media types 2 and 4.
     */
    public final void showVideo() {
        if (!isPartiallyClipped() && hidden && !THJava.waitingForResponse && feeder != null) {
            try {
                if (player != null && lastEvent != "endOfMedia" && mediaType != 2 && mediaType != 4) {
                    ((VideoControl)player.getControl("VideoControl")).setVisible(true);
                    hidden = false;
                }
            } catch (Exception e) {}
        }
    }
    
    // True when the widget is only partly inside the visible page
    public final boolean isPartiallyClipped() {
        Rect screen = new Rect(0, 0, THJava.instance.getGameCanvas().pageWidth, THJava.instance.getGameCanvas().canvasHeight);
        // Widget rectangle converted to screen coordinates with the same scroll and origin offsets
        // used for the video location.
        Rect widget = new Rect(x - frame.getOffsetX() - THJava.instance.getGameCanvas().originX, y - frame.getOffsetY() - THJava.instance.getGameCanvas().originY, getWidth(), getHeight());
        int intersectArea = screen.intersectArea(widget);
        int screenArea = screen.width() * screen.height();
        int ownArea = widget.width() * widget.height();
        // Example: a 240 by 320 page and a 240 by 100 widget starting at screen y 280 overlap by
        // 240 times 40, which is 9600. That equals neither 76800 nor 24000, so the result is true.
        // A widget wholly on the page overlaps by its own area and one wholly off by 0, and both
        // give false, as does one covering the whole page.
        if (intersectArea > 0 && intersectArea != screenArea && intersectArea != ownArea) {
            return true;
        }
        return false;
    }
    
    /**
     * Called as the page scrolls. While the widget straddles the page edge, the video is muted and
     * hidden and playing is cleared, once per straddle because muted is checked. Otherwise the
     * video is unmuted, moved to its new screen position and shown, and playing is set. It returns
     * early without a feeder, during a call already running, or in a non-zero view mode;
     * exceptions are swallowed.
     */
    public final void updateVisibility() {
        try {
            if (feeder == null || busy) {
                return;
            }
            if (THJava.instance.getGameCanvas().getViewMode() != 0) {
                return;
            }
            busy = true;
            VideoControl videoControl = (VideoControl)player.getControl("VideoControl");
            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if (this.isPartiallyClipped()) {
                if (!muted) {
                    if (lastEvent == "started") {
                        // Status 244 replaces the text only when the player last reported started.
                        statusText = StringTable.get(244);
                    }
                    muted = true;
                    volumeControl.setMute(true);
                    videoControl.setVisible(false);
                    playing = false;
                }
            } else {
                if (muted) {
                    volumeControl.setMute(false);
                }
                videoControl.setVisible(false);
                videoControl.setDisplayLocation(videoBounds.x1 - frame.getOffsetX() - THJava.instance.getGameCanvas().originX, videoBounds.y1 - frame.getOffsetY() - THJava.instance.getGameCanvas().originY);
                playing = true;
                videoControl.setVisible(true);
                muted = false;
            }
        } catch (Exception e) {}
        finally {
            busy = false;
        }
    }
    
    /**
     * Asks the host for this label's source and blocks until setSource or release notifies the
     * monitor; for label "clip" the request is "<GV 4 clip>" followed by CR LF. After that first
     * wake it waits up to 5 more seconds, unless the loader status is known and either not
     * "started" or its extra list contains the index plus a comma, such as index 3 in "1,3,".
     * Interruption or any other exception ends the wait silently.
     */
    public final void waitForReady() {
        THJava.sendMarkupWithFlag2(new StringBuffer().append("<GV ").append(label.length()).append(" ").append(label).append(">\r\n").toString());
        try {
            synchronized (this.monitor) {
                this.monitor.wait();
                boolean notifyAgain = false;
                MediaLoader loader;
                if (!(loader = this.loader).status.equals("unknown")) {
                    if (!loader.status.equals("started") || loader.extra.indexOf(new StringBuffer().append(loader.index).append(",").toString()) >= 0) {
                        notifyAgain = true;
                    }
                }
                if (!notifyAgain) {
                    this.monitor.wait(5000L);
                }
            }
        } catch (InterruptedException e) {
        } catch (Exception e) {
        }
    }
    
    /**
     * Parses a source descriptor into the loader and always wakes waitForReady afterwards, even
     * when parsing fails. The whole text is lowercased first, so the stored URL, status and extra
     * are lower case too.
     */
    public final void setSource(String source) {
        try {
            if (sourceType == 0) {
                loader.extra = "";
                String lower = source.toLowerCase();
                if (lower.indexOf("rtsp://") != -1) {
                    // rtsp links are fetched over http instead
                    String rest = lower.substring("rtsp://".length());
                    String host = rest.substring(0, rest.indexOf("/"));
                    String path = rest.substring(rest.indexOf("/") + 1);
                    loader.url = new StringBuffer().append("http://").append(host).append("/video/").append(path).toString();
                    loader.status = "finished";
                } else {
                    loader.status = source.toLowerCase();
                }
            } else {
                String lower = source.toLowerCase();
                String afterFirst = lower.substring(lower.indexOf("|") + 1);
                loader.url = afterFirst.substring(0, afterFirst.indexOf("|"));
                if (sourceType == 2) {
                    // For source type 2, ":554" is inserted into the url after its host, before the first
                    // occurrence of character 47 past the "://".
                    int hostEnd = loader.url.indexOf(47, loader.url.indexOf("://") + 3);
                    String withPort = new StringBuffer().append(loader.url.substring(0, hostEnd)).append(":554").append(loader.url.substring(hostEnd)).toString();
                    loader.url = withPort;
                }
                String afterSecond = afterFirst.substring(afterFirst.indexOf("|") + 1);
                loader.status = afterSecond.substring(0, afterSecond.indexOf("|"));
                String afterThird = afterSecond.substring(afterSecond.indexOf("|") + 1);
                loader.extra = afterThird;
            }
        } catch (Exception e) {}
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }


    
    /**
     * Synchronized on the widget. While not playing it draws a placeholder made of the widget
     * background, the video area filled with color 0, the centred status text and the control
     * strip. The volume bar and the attached buttons are drawn in every case.
     */
    public final synchronized void paint() {
        Graphics graphics = PageLoader.graphics;
        int left = x - frame.getOffsetX();
        int top = y - frame.getOffsetY();
        int boxWidth = getWidth();
        int boxHeight = getHeight();
        // Local copy, so truncation never changes the field.
        String statusText = this.statusText;
        if (!playing) {
            graphics.setColor(12632256);
            Crypto.fillRectClipped(left, top, boxWidth, boxHeight, graphics);
            graphics.setColor(0);
            Crypto.fillRectClipped(videoBounds.x1 - frame.getOffsetX(), videoBounds.y1 - frame.getOffsetY(), videoBounds.width(), videoBounds.height(), graphics);
            Font font;
            int stringWidth;
            // Text too wide for the video area in the first font is truncated in a second font; if
            // it still does not fit, it is not drawn.
            if (videoBounds.width() < (stringWidth = (font = Font.getFont(0, 1, 8)).stringWidth(statusText))) {
                font = Font.getFont(0, 0, 8);
                statusText = Crypto.truncate(this.statusText, videoBounds.width(), font, -1);
                stringWidth = font.stringWidth(statusText);
            }
            if (videoBounds.width() >= stringWidth) {
                // The text is centred by halving the spare space: in a 100-wide area, 60-wide text
                // starts 20 pixels in.
                int textX = videoBounds.x1 - frame.getOffsetX() + (videoBounds.width() - stringWidth >> 1);
                int textY = videoBounds.y1 - frame.getOffsetY() + (videoBounds.height() - font.getHeight() >> 1);
                graphics.setFont(font);
                graphics.setColor(16777215);
                graphics.drawString(statusText, textX, textY, 20);
            }
            graphics.setColor(65535);
            Crypto.fillRectClipped(controlBounds.x1 - frame.getOffsetX(), controlBounds.y1 - frame.getOffsetY(), controlBounds.width(), controlBounds.height(), graphics);
        }
        final VideoPlayer videoPlayer = this;
        final Graphics graphics2 = PageLoader.graphics;
        if (videoPlayer.volumeBounds != null) {
            if (graphics2 != null) {
                final int barLeft = videoPlayer.volumeBounds.x1 - videoPlayer.frame.getOffsetX();
                final int barTop = videoPlayer.volumeBounds.y1 - videoPlayer.frame.getOffsetY();
                final int barWidth = videoPlayer.volumeBounds.width();
                final int height = videoPlayer.volumeBounds.height();
                graphics2.setColor(16053488);
                Crypto.fillRectClipped(barLeft, barTop, barWidth, height, graphics2);
                if (videoPlayer.volumeStep == 0) {
                    videoPlayer.volumeStep = 10;
                }
                // With step 10 and a 30-wide box, 10 bars need 40 pixels, which is more than 26,
                // so the step doubles to 20 and 5 bars need 20 pixels, centred 5 pixels in. Bar i
                // is height minus bars minus 2 plus i tall, with bottoms aligned 2 pixels above
                // the box bottom, so in an 18-high box the bars grow from 11 to 15.
                int steps;
                int totalWidth;
                // Double the step until all bars fit into the box
                while ((totalWidth = (steps = 100 / videoPlayer.volumeStep) << 2) > barWidth - 4) {
                    videoPlayer.volumeStep <<= 1;
                }
                final int startX = barLeft + (barWidth - totalWidth >> 1);
                graphics2.setColor(14078149);
                for (int i = 0; i < steps; ++i) {
                    graphics2.drawRect(startX + (i << 2), barTop + height - (height - steps - 2 + i) - 2, 3, height - steps - 2 + i);
                }
                graphics2.setColor(0);
                // Filled bars round the volume to the nearest step. Volume 50 with step 20 gives
                // 2, plus 1 because the remainder of 10 is at least half a step, so 3 bars.
                for (int filled = videoPlayer.volume / videoPlayer.volumeStep + ((videoPlayer.volume % videoPlayer.volumeStep < videoPlayer.volumeStep / 2) ? 0 : 1), j = 0; j < filled; ++j) {
                    Crypto.fillRectClipped(startX + (j << 2), barTop + height - (height - steps - 2 + j) - 2, 3, height - steps - 2 + j, graphics2);
                }
                // The step is reset from the bar count, so a step of 30 becomes 33 and later key
                // presses move one drawn bar at a time.
                videoPlayer.volumeStep = 100 / steps;
            }
        }
        if (menu != null) {
            menu.paint();
        }
        if (hud != null) {
            hud.paint();
        }
        if (panel != null) {
            panel.paint();
        }
        if (dialog != null) {
            dialog.paint();
        }
    }
    
    /**
     * Keys act only while a player is started and the media type is neither 2 nor 4. Key code 49
     * raises and 48 lowers the volume by one step, clamped at 100 and 0; for example, 95 plus 10
     * gives 100. A handled key repaints and returns true.
     */
    final boolean handleKey(int keyCode) {
        boolean handled = false;
        if (isPlaying() && mediaType != 4 && mediaType != 2) {
            if (49 == keyCode) {
                if (volume + volumeStep <= 100) {
                    volume += volumeStep;
                }
                else {
                    volume = 100;
                }
                applyVolume();
                handled = true;
            }
            else if (48 == keyCode) {
                if (volume - volumeStep >= 0) {
                    volume -= volumeStep;
                }
                else {
                    volume = 0;
                }
                applyVolume();
                handled = true;
            }
        }
        if (handled) {
            THJava.repaintAndFlush();
        }
        return handled;
    }

    /**
     * Static accessors give other classes the private player and lastEvent; clearPlayer drops the
     * reference without closing the player and always returns null.
     */
    static Player getPlayer(VideoPlayer videoPlayer) {
        return videoPlayer.player;
    }

    static Player clearPlayer(VideoPlayer videoPlayer) {
        videoPlayer.player = null;
        return null;
    }

    static String getLastEvent(VideoPlayer videoPlayer) {
        return videoPlayer.lastEvent;
    }
}
