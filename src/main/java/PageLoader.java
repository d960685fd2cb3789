/*
 * Reads a binary command stream from the shared CachedStream and turns it into the current Page.
 * Each command is a one-byte code followed by fields in a 7-bit variable-length integer coding,
 * and processCommands dispatches on that code to build frames, text, form fields, links, images
 * and shapes, or to update settings, history, bookmarks, fonts and server state. Static fields
 * hold the page being built, the saved page, and the three font-size layouts with their panels, so
 * other classes read them between calls. openReader or setReader must supply the stream before
 * processCommands runs. onExit builds the local browse panel page without reading the stream.
 */
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class PageLoader {

	/**
	 * Shared configuration object created by the constructor; processCommands and onExit add
	 * history entries, bookmarks and list entries to it.
	 */
	public static Config config;
	/**
	 * Page being filled by processCommands or onExit; case 1 replaces it with a fresh type-0 page,
	 * and onExit replaces it with a type-1 browse panel page.
	 */
	public static Page currentPage;
	/**
	 * Page kept by onExit when caching is off, together with the two scroll bars below, so the
	 * previous page can be shown again.
	 */
	public static Page savedPage;
	public static ScrollBar savedLayoutA, savedLayoutB;
	/**
	 * Screen offset and visible region of the page, recomputed by updateOffsets from the canvas
	 * margins, scroll position and view size.
	 */
	static int offsetX = 0, offsetY = 0, regionWidth = 0, regionHeight = 0;
	/**
	 * Collects reply markup; case 82 appends a "<FW ...>" font-width table here.
	 */
	public static StringBuffer outputBuffer = new StringBuffer();
	private static Font smallFont, mediumFont, largeFont;
	public boolean active = false, abortRequested = false;
	// Read by THJava: request sent straight (no home prefix), home request pending, Stop pressed, media caps state
	boolean directMode;
	static boolean homePending, stopRequested;
	static int videoState;
	static boolean dirty = false;
	public static Graphics graphics = null;
	private Hashtable namedItems;
	/**
	 * 1 only when bit 0x10 of Settings.featureFlags is clear and Codec reports support; case 2
	 * sets it to 0 and sets that bit when a font store is still full after a retry, so the choice
	 * is kept.
	 */
	private static int supportFlags = (Settings.featureFlags & 0x10) == 0 && Codec.isSupported(THJava.instance) ? 1 : 0;

	/**
	 * Returns the flag passed to every Codec that this class creates.
	 */
	public static int getSupportFlags() {
		return supportFlags;
	}

	public static Codec currentLayout;
	public static Codec smallLayout, mediumLayout, largeLayout;
	public static Panel smallPanel, mediumPanel, largePanel;
	/**
	 * Three size thresholds read by Codec.readSizes, indexed small, medium, large; case 19
	 * compares a block width against them and initLayouts builds one Codec and one Panel per
	 * entry.
	 */
	public static int layoutSizes[];
	private static CachedStream reader;
	/**
	 * Number of lastTime units between progress updates; case 1 sets it to one fiftieth of the
	 * page length so progress advances about 50 times per page.
	 */
	private int tickInterval;
	long lastTick = 0;
	static long lastTime;
	private static String latestVersion;
	public static String serverText = null;
	private static String downloadUrl;
	private static boolean restartPending = false;
	private static boolean needReload = false;
	public static String pendingTarget = "";
	public static String lastIdentifier = "";
	/**
	 * Colour commands seen on the current page; the second one sets backgroundColor.
	 */
	private static int itemCount = 0;
	public static int backgroundColor = 0xffffff;
	/**
	 * Estimated bytes per pixel from computeBytesPerPixel, used by case 12 to guess the decoded
	 * size of an image.
	 */
	private int bytesPerPixel = 0;
	/**
	 * 0 while the first commands arrive, 1 once enough commands or time have passed to show a
	 * partial page, 2 once an image command has arrived; each step flushes the canvas only once.
	 */
	int loadState = 0;
	/**
	 * Address of the page being left; case 2 falls back to a fixed address when it is null, and
	 * onExit copies it into the browse panel page.
	 */
	private static String lastContent = null;
	/**
	 * View mode saved by onExit; the next root frame in case 28 restores view mode 2 when it is
	 * non-zero and then clears it.
	 */
	static byte pendingFlags = 0;
	/**
	 * Snapshot of Runtime.totalMemory used as the upper bound for decoding images in case 12;
	 * refreshed whenever an estimate reaches it.
	 */
	private static long freeMemory = 0;
	/**
	 * Tab index saved by onExit and passed to RequestSender.flushQueue when a command asks to
	 * close.
	 */
	public static byte exitCode = 2;
	static String errorMessage = null, appVersion = THJava.instance.getAppProperty("MIDlet-Version"), detailText = null;
	static int deviceCode = 0;
	static long startedAt = 0;
	/**
	 * Colour palette for one processCommands call: case 18 appends new colours and later commands
	 * refer to them by index; the finally block empties it.
	 */
	private Vector cachedItems;
	static int pendingState = 0;
	static boolean forceReset = false;
	/**
	 * Clip rectangle stored by saveClip and reapplied by restoreClip.
	 */
	private static int clipX, clipY, clipWidth, clipHeight;

	/**
	 * Creates the three system fonts in small, medium and large sizes used by case 82, then builds
	 * layouts only when Settings.fontSize passes THJava.isCompleteTriple. The bytes-per-pixel
	 * estimate and the memory snapshot are taken once here and used by case 12.
	 */
	public PageLoader() {
		tickInterval = 1;
		// The new table is not kept; namedItems is created lazily by case 89.
		new Hashtable();
		smallFont = Font.getFont(0, 0, 8);
		mediumFont = Font.getFont(0, 0, 0);
		largeFont = Font.getFont(0, 0, 16);
		config = new Config();
		if(THJava.isCompleteTriple(Settings.fontSize)) {
			initLayouts();
		}
		if(THJava.instance.getGameCanvas().getPageBuffer() == null) {
			THJava.repaintAndFlush();
		}
		bytesPerPixel = computeBytesPerPixel();
		freeMemory = Runtime.getRuntime().totalMemory();
		cachedItems = new Vector();
		cachedItems.trimToSize();
	}

	/**
	 * Returns the size of the preset layout for the type (0 small, 1 medium, anything else large);
	 * it needs initLayouts to have run or the preset is null.
	 */
	static int getLayoutHeight(int type) {
		return ((Codec) getLayout(type, false)).getSize();
	}

	/**
	 * With init true a new Codec is built for the given type regardless of the presets; otherwise
	 * 0 and 1 select small and medium and every other value selects large.
	 */
	static Codec getLayout(int type, boolean init) {
		if(init) return new Codec(type, 1, supportFlags);
		if(type == 0) return smallLayout;
		if(type == 1) return mediumLayout;
		return largeLayout;
	}

	/**
	 * Graphics used by saveClip and restoreClip; it must be set before either is called.
	 */
	public static void setGraphics(Graphics graphics) {
		PageLoader.graphics = graphics;
	}

	/**
	 * Flushes the shared reader, and resets it as well when the current page is still active, so a
	 * later read starts from its buffered state.
	 */
	public static void finishReading() {
		if(reader != null) {
			reader.flush();
			if(THJava.currentPage.active) reader.reset();
		}
	}

	/**
	 * Wraps the stream in a CachedStream and makes it the shared reader that every readVarInt call
	 * uses.
	 */
	public static CachedStream openReader(InputStream reader) {
		PageLoader.reader = new CachedStream(reader);
		return PageLoader.reader;
	}

	/**
	 * Builds an "<XY,...>" reply tag from the root frame's offsets plus the canvas margins and the
	 * root's own position; it returns an empty string when there is no page or no root frame.
	 */
	public static final String getPositionTag() {
		if(currentPage != null) {
			Callback root = currentPage.root;
			if(root != null) {
				int xOffset = root.getOffsetX() + THJava.instance.getGameCanvas().marginLeft;
				int yOffset = root.getOffsetY() + THJava.instance.getGameCanvas().marginTop;
				return "<XY," + xOffset + "," + yOffset + "," + root.x + "," + root.y + ",0>\r\n";
			}
		}
		return "";
	}

	/**
	 * Reverse lookup of namedItems, which case 89 fills with link items keyed by their numeric id
	 * as a string; the comparison is by identity. It returns an empty string when the table is
	 * null or holds no such item.
	 */
	public static String findNameOf(Object target) {
		if(THJava.currentPage.namedItems != null) {
			Enumeration keys = THJava.currentPage.namedItems.keys();
			while(keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				if(THJava.currentPage.namedItems.get(key) == target) return key;
			}
		}
		return "";
	}

	// the last byte of a value carries the high bit
	private static int readVarInt() {
		// Each byte adds its low 7 bits below the value read so far, most significant group first;
		// for example bytes 0x01 then 0x85 give 1 << 7 | 5 = 133. A single byte 0x80 gives 0.
		int value = 0;
		for(;;) {
			byte b = reader.readByte();
			value = value << 7 | b & 0x7F;
			if((b & 0x80) != 0) break;
		}
		return value;
	}

	/**
	 * Same coding as readVarInt, but accumulated in a long so values above 31 bits, such as image
	 * ids and timestamps, survive.
	 */
	private static long readVarLong() {
		long value = 0;
		for(;;) {
			byte b = reader.readByte();
			value = value << 7 | b & 0x7F;
			if((b & 0x80) != 0) break;
		}
		return value;
	}

	/**
	 * Returns fonts to size 1, resets settings and codecs, rereads the size table, flushes the
	 * reader and sends the cache dump as a new request. Case 2 calls it when a font cannot be
	 * stored.
	 */
	public static void restartSession() {
		Settings.fontSize = 1;
		Settings.reset();
		Codec.resetAll();
		layoutSizes = Codec.readSizes();
		finishReading();
		THJava.sendMarkupDefault(THJava.buildCacheDump());
	}

	/**
	 * Called by case 2 with the font mode as size and the package id as mode; when Codec reports
	 * that package and size as available, every record of that type still in state 0 moves to
	 * state 1, and the codecs are reset each time one is marked.
	 */
	private static void markRecordLoaded(int size, byte mode) {
		if(Codec.isRecordAvailable(mode, size)) {
			for(int i = 0; i < Config.records.size(); i++) {
				DataRecord record;
				if((record = (DataRecord) Config.records.elementAt(i)).type == mode && record.state == 0) {
					record.state = 1;
					Codec.resetAll();
				}
			}
		}
	}

	/**
	 * Runs the command loop for one response and returns lastTime, or lastTime + 1 for code 44.
	 * Codes 16, 33, 34, 35, 40 and 44 return at once; the loop otherwise stops at a -1 code, when
	 * RequestSender reports the request started at startedAt as stale, at end of stream, or when
	 * memory stays low. Position fields in most element commands are stored doubled and are
	 * halved, rounding up, then shifted by the current frame's origin; at frame level 0 the y
	 * value is also moved down by one cell height.
	 */
	public final long processCommands() {
		try {
			abortRequested = false;
			// Counts commands while loadState is 0 to decide when to show the partial page.
			int itemCounter = 0;
			// Set by code 91; -1 means no list command has arrived, and case 3 updates the page
			// and history only while it is -1, or 2 for the page fields.
			int listKind = -1;
			byte code = 0;
			// Markup collected from several commands and sent by the finally block after the loop
			// ends.
			String errorStr = "";
			// Set by commands whose results belong to a panel rather than a page; the finally
			// block then flushes the request queue instead of finishing the page.
			boolean closeRequested = false;
			try {
				long processStart = Crypto.now();
				// Frame id base for nested frames: case 28 sets it and case 29 hands out
				// consecutive ids from it.
				int nextFrameId = 0;
				int length;
				while((code = reader.readByte()) != -1 && !RequestSender.isStale(startedAt)) {
					if(active && currentPage != null && lastTime - lastTick >= tickInterval) {
						int delta;
						// Progress share is lastTime scaled into the range above progress.base and
						// capped there; with base 20, length 1000 and lastTime 500 the delta is
						// 500 * 80 / 1000 = 40.
						if((delta = (int) (lastTime * (100 - THJava.instance.progress.base) / currentPage.length)) > 100 - THJava.instance.progress.base) delta = 100 - THJava.instance.progress.base;
						THJava.instance.onTick(delta);
						lastTick = lastTime;
					}
					if(loadState == 0) {
						itemCounter++;
						long elapsed = Crypto.now() - processStart;
						// The partial page is shown after 400 commands, or after 100 once 8000
						// Crypto.now units have passed, or after 50 once 16000 have passed, so
						// slow streams show content with fewer commands.
						if(itemCounter >= 400 || itemCounter >= 100 && elapsed > 8000L || itemCounter >= 50 && elapsed > 16000L) {
							// A frozen canvas is left alone, but loadState still advances so this
							// check does not repeat.
							if(!THJava.instance.getGameCanvas().frozen) {
								THJava.instance.getGameCanvas().setRendering(true);
								THJava.instance.getGameCanvas().flushBuffer();
								dirty = false;
							}
							loadState = 1;
						}
					}
					switch(code) {
						// Raw data block: a length, then that many bytes handed to onDataReceived.
						case 0: {
							byte[] chunk = new byte[readVarInt()];
							reader.readFully(chunk);
							THJava.instance.onDataReceived(chunk);
							break;
						}
						// Start of a new page. When caching is on, the scroll bars and on-screen
						// position of the old page are saved in the ViewNode for the current depth
						// before the old page is flushed, unless a pending node replaces that
						// step. Media, focus, overlays and search state are then cleared and the
						// old page is dropped before the new one is created.
						case 1: {
							THJava.currentLink = null;
							namedItems = null;
							if(!Progress.suppressed) THJava.instance.beginLoading();
							if(THJava.useCache) {
								if(ViewNode.pending != null) {
									ViewNode.clearPending();
								} else {
									ViewNode node;
									if((node = ViewNode.find(THJava.currentDepth)) != null) {
										node.hScrollBar = ReaderCanvas.hScroll;
										node.vScrollBar = ReaderCanvas.vScroll;
										if(currentPage != null) {
											Callback root;
											if((root = currentPage.root) != null) {
												int xx = root.getOffsetX() + THJava.instance.getGameCanvas().marginLeft;
												int yy = root.getOffsetY() + THJava.instance.getGameCanvas().marginTop;
												node.left = xx;
												node.top = yy;
												node.right = THJava.instance.getGameCanvas().viewWidth;
												node.bottom = THJava.instance.getGameCanvas().viewHeight;
											}
											currentPage.flush();
										}
									}
								}
							}
							// The media clip gets an empty source before release so playback stops
							// with the page.
							if(THJava.mediaClip != null) {
								THJava.mediaClip.setSource("");
								THJava.mediaClip.release();
								THJava.mediaClip = null;
							}
							THJava.resetPrivateFlag();
							ReaderCanvas.contentHeight = DisplayInfo.cellHeight;
							THJava.instance.getGameCanvas().pendingFlag = true;
							active = true;
							THJava.historyMode = 0;
							THJava.historyCount = 0;
							if(THJava.pageRenderer != null && pendingTarget != null && !"".equals(pendingTarget)) {
								THJava.pageRenderer.render(pendingTarget);
							}
							ReaderCanvas.renderMode = 0;
							ReaderCanvas.currentItem = null;
							if(THJava.searchActive) THJava.instance.onCommand(97);
							if(!THJava.waitingForResponse) {
								InputRouter.softKeys.setKey(StringTable.get(27), 6, 1);
								THJava.instance.getGameCanvas().repaint();
							}
							// Waits up to 20 times 50 ms, about one second, for the canvas to
							// finish a render before switching it to rendering mode.
							int waited = 0;
							while(waited < 20 && THJava.instance.getGameCanvas().isRendering()) {
								Thread.sleep(50);
								waited++;
							}
							THJava.instance.getGameCanvas().setRendering(true);
							if(THJava.busyFlag && TextFieldItem.focused != null) {
								THJava.finishNavigation(TextFieldItem.focused.inputType);
							}
							TextFieldItem.focused = null;
							if(THJava.inMediaMode) {
								if(SettingsForm.current != null) SettingsForm.current = null;
								THJava.inMediaMode = false;
							}
							if(ReaderCanvas.overlay != null && ReaderCanvas.overlay instanceof MenuList && !((MenuList) ReaderCanvas.overlay).fullScreen) {
								ReaderCanvas.inputLocked = false;
								ReaderCanvas.overlay.dismiss();
							}
							if(THJava.inBrowsePanel) {
								EditableItem.activeEditor = null;
								AccountUtil.selectedAccount = null;
								AccountUtil.accountField = null;
								THJava.inBrowsePanel = false;
							} else if(currentPage != null) {
								lastContent = currentPage.getText();
							}
							AlertBox.clear();
							THJava.refreshMenu();
							config.clearPending();
							itemCount = 0;
							// The old page is still referenced until the next lines clear it, so
							// this collection only frees what earlier steps released.
							System.gc();
							currentPage = null;
							if(!THJava.useCache) savedPage = null;
							ReaderCanvas.vScroll = null;
							ReaderCanvas.hScroll = null;
							// page head
							readVarInt();
							int headTotal = readVarInt();
							readVarInt();
							currentPage = new Page((byte) 0);
							if(THJava.suppressOutput && !THJava.panelOpen) currentPage.flags = RequestSender.sendFlag;
							currentPage.length = headTotal;
							// A head total below 50 gives 0, so progress is reported whenever
							// lastTime moves past lastTick.
							tickInterval = headTotal / 50;
							ReaderCanvas.maxPageWidth = THJava.instance.getGameCanvas().pageWidth;
							loadState = 0;
							ReaderCanvas.layoutView();
							RequestSender.done = true;
							THJava.instance.getGameCanvas().resetView();
							TextFieldItem.focused = null;
							ReaderCanvas.currentItem = null;
							THJava.clearSearch();
							break;
						}
						// Font command: mode, package id and font id. A non-zero font id carries
						// font data that replaces any stored copy in a RecordStore named from the
						// package and font ids, and forces a reload at code 90. A zero font id
						// only forces a reload when the mode changes.
						case 2: {
							int fontMode = readVarInt();
							byte packageId = (byte) readVarInt();
							int fontId;
							if((fontId = readVarInt()) != 0) {
								needReload = true;
								int fontLength;
								byte[] fontData = new byte[fontLength = readVarInt()];
								reader.readFully(fontData);
								RecordStore rs = null;
								String rsName;
								if(packageId == 0) {
									rsName = "FontData" + fontId;
								} else {
									rsName = "FontDatalpk" + packageId + "" + fontId;
								}
								try {
									// Deleting first means the new store holds exactly one record,
									// the new data; a missing store raises an exception that is
									// ignored.
									RecordStore.deleteRecordStore(rsName);
								} catch(Exception e) {
								}
								try {
									rs = RecordStore.openRecordStore(rsName, true);
									rs.addRecord(fontData, 0, fontLength);
									if(packageId > 0) markRecordLoaded(fontMode, packageId);
								} catch(RecordStoreFullException e00) {
									try {
										if(rs != null) rs.closeRecordStore();
										rs = null;
									} catch(Exception e2) {
									}
									Codec.clearSlot(fontMode);
									try {
										rs = RecordStore.openRecordStore(rsName, true);
										rs.addRecord(fontData, 0, fontLength);
										if(packageId > 0) markRecordLoaded(fontMode, packageId);
									} catch(Exception e002) {
										if(rs != null) rs.closeRecordStore();
										// A second full store while loading mode 1 with support on
										// turns support off, records that in featureFlags and
										// restarts the session, aborting this load.
										if(e002 instanceof RecordStoreFullException && fontMode == 1 && supportFlags != 0) {
											supportFlags = 0;
											Settings.featureFlags |= 0x10;
											Codec.clearSlot(-1);
											restartSession();
											abortRequested = true;
											active = false;
										}
										// A package font that still could not be stored is removed
										// from the codec slots.
										if(packageId > 0) {
											Codec.removeSlot(packageId);
										}
									}
								} catch(Exception e11) {
									try {
										if(rs != null) rs.closeRecordStore();
									} catch(Exception e3) {
									}
									if(lastContent == null) {
										lastContent = "www.google.com";
									}
									restartSession();
									abortRequested = true;
									active = false;
									break;
								}
								try {
									if(rs != null) rs.closeRecordStore();
								} catch(Exception e2) {
								}
							} else if(Settings.fontSize != fontMode) {
								needReload = true;
							}
							Settings.fontSize = (byte) fontMode;
							break;
						}
						// Page info. When a restart or reload is pending the renderer is rebuilt
						// first. In the browse panel the three strings are read only to keep the
						// stream aligned, and the panel is closed. Otherwise the URL, title and
						// link data go to the current page and, when listKind is -1, to history.
						case 3: {
							if(restartPending || needReload) {
								if(restartPending) {
									Settings.changed = true;
									config.flush();
								}
								restartPending = false;
								needReload = false;
								THJava.pageRenderer = new DisplayInfo(THJava.instance.getGameCanvas().pageWidth);
								ReaderCanvas canvas = THJava.instance.getGameCanvas();
								// Content height starts one cell below the top, adjusted by the
								// scroll offset and top margin.
								ReaderCanvas.contentHeight = DisplayInfo.cellHeight - (-canvas.scrollY + canvas.marginTop);
								Progress.position = 0;
								if(THJava.inBrowsePanel) {
									byte[] skippedUrl = new byte[length = readVarInt()];
									reader.readFully(skippedUrl);
									byte[] skippedTitle = new byte[length = readVarInt()];
									reader.readFully(skippedTitle);
									length = readVarInt();
									if(length > 0) {
										byte[] optData = new byte[length];
										reader.readFully(optData);
									}
									closeRequested = true;
									// The panel page keeps its scroll position and buffer size
									// before the queue is flushed.
									if(currentPage != null) currentPage.setPosition(-canvas.scrollX, -canvas.scrollY, canvas.bufferWidth, canvas.bufferHeight);
									if(!THJava.useCache) {
										savedPage = null;
										savedLayoutA = null;
										savedLayoutB = null;
									}
									break;
								}
							}
							byte[] urlData = new byte[length = readVarInt()];
							reader.readFully(urlData);
							if(currentPage != null && (listKind < 0 || listKind == 2)) currentPage.setUrl(Codec.decode(urlData));
							int altLen;
							byte[] altData;
							// A zero-length title reuses the URL bytes as the title.
							if((altLen = readVarInt()) > 0) {
								altData = new byte[altLen];
								reader.readFully(altData);
							} else {
								altData = urlData;
							}
							if(currentPage != null) {
								if(listKind == 2) currentPage.mode = 2;
								if(listKind < 0 || listKind == 2) currentPage.setTitle(Codec.decode(altData));
							}
							// Books are stored in pairs at 2n and 2n + 1; when the selected pair's
							// second string contains the first, the first is replaced by the new
							// title.
							if(THJava.panelOpen && ((String) Config.books.elementAt((FileTask.selected << 1) + 1)).indexOf((String) Config.books.elementAt((FileTask.selected << 1))) != -1) {
								Config.books.setElementAt(Codec.decode(altData), FileTask.selected << 1);
							}
							length = readVarInt();
							byte[] linkData = null;
							if(length > 0) {
								linkData = new byte[length];
								reader.readFully(linkData);
							}
							if(currentPage != null && (listKind < 0 || listKind == 2)) currentPage.extra = linkData;
							String hrefVal = "";
							if(currentPage != null) hrefVal = currentPage.getText();
							// The pending target is dropped once the page reaches the same site.
							if(InputField.isSameSite(hrefVal, pendingTarget)) pendingTarget = null;
							if(listKind < 0) config.addHistoryEntry(Codec.decode(altData), Codec.decode(urlData), pendingTarget, linkData);
							if(THJava.pageRenderer != null) THJava.pageRenderer.render("");
							break;
						}
						// Text input field: position and size, a key id unless an older panel
						// format applies, a maximum length, and a label. A stored setting under
						// that key with kind 2 or above replaces the label with its name.
						case 4: {
							// The encoded coordinate is halved and rounded up, for example 7 gives
							// 4, and added to the current frame's x.
							int mapX = currentPage.current.x + (readVarInt() + 1 >> 1);
							int mapY = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int shapeW = readVarInt() + 1 >> 1;
							int shapeH = readVarInt() + 1 >> 1;
							int shapeColor = 0;
							if(!THJava.panelOpen || FileTask.version > 21) shapeColor = readVarInt();
							int maxChars = readVarInt();
							if((length = readVarInt()) >= 0) {
								byte[] labelData = new byte[length];
								reader.readFully(labelData);
								TaggedValue entry;
								if(Settings.hasKey("" + shapeColor) && (entry = Settings.getEntry("" + shapeColor)).kind >= 2) {
									labelData = entry.name.getBytes();
								}
								TextFieldItem textField = new TextFieldItem(mapX, mapY, shapeW, shapeH, 4, 2, labelData, currentPage.current, false, maxChars, shapeColor);
								currentPage.addItem(textField);
							}
							break;
						}
						// Masked input field, laid out like code 4; a stored setting under the key
						// with kind 2 or above replaces the content with its value.
						case 5: {
							int pX1 = currentPage.current.x + (readVarInt() + 1 >> 1);
							int pY1 = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int pX2 = readVarInt() + 1 >> 1;
							int pY2 = readVarInt() + 1 >> 1;
							int pRef = 0;
							if(!THJava.panelOpen || FileTask.version > 21) pRef = readVarInt();
							int displayWidth = readVarInt();
							if((length = readVarInt()) >= 0) {
								byte[] maskData = new byte[length];
								reader.readFully(maskData);
								TaggedValue entry;
								if(Settings.hasKey("" + pRef) && (entry = Settings.getEntry("" + pRef)).kind >= 2) {
									maskData = entry.value.getBytes();
								}
								TextFieldItem maskField = new TextFieldItem(pX1, pY1, pX2, pY2, 5, 2, maskData, currentPage.current, false, displayWidth, pRef);
								currentPage.addItem(maskField);
							}
							break;
						}
						// Multi-line text body; the stated length includes two trailing bytes, so
						// length - 2 bytes are read and 2 are skipped. A length below 2 reads no
						// body but still skips 2 bytes.
						case 6: {
							int paX = currentPage.current.x + (readVarInt() + 1 >> 1);
							int paY = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int paW = readVarInt() + 1 >> 1;
							int paH = readVarInt() + 1 >> 1;
							int paOp = readVarInt();
							if((length = readVarInt()) >= 2) {
								byte[] bodyData = new byte[length - 2];
								reader.readFully(bodyData, length - 2);
								TextFieldItem bodyField = new TextFieldItem(paX, paY, paW, paH, 4, 2, bodyData, currentPage.current, false, paOp, 0);
								bodyField.wrap = true;
								currentPage.addItem(bodyField);
							}
							reader.skip(2);
							break;
						}
						// Download item: a path and a name joined with a zero byte, so a 3-byte
						// path and a 2-byte name give 6 bytes with the separator at index 3. The
						// trailing value is read and dropped.
						case 7: {
							int dlX = currentPage.current.x + (readVarInt() + 1 >> 1);
							int dlY = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int dlMode = readVarInt();
							if((length = readVarInt()) != 0) {
								byte[] pathData = new byte[length];
								reader.readFully(pathData);
								int nameLen;
								if((nameLen = readVarInt()) != 0) {
									byte[] nameData = new byte[nameLen];
									reader.readFully(nameData);
									byte[] sourceData = new byte[length + nameLen + 1];
									System.arraycopy(pathData, 0, sourceData, 0, length);
									sourceData[length] = 0;
									System.arraycopy(nameData, 0, sourceData, length + 1, nameLen);
									readVarInt();
									TextItem dlHandler = new TextItem(dlX, dlY, sourceData, currentPage.current, (byte) dlMode);
									dlHandler.kind = 4;
									currentPage.addItem(dlHandler);
								}
							}
							break;
						}
						// Hyperlink item; the extra flag is read only outside the older panel
						// formats.
						case 8: {
							int hX = currentPage.current.x + (readVarInt() + 1 >> 1);
							int hY = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int hPrimaryAlt = 0;
							if(!THJava.panelOpen || FileTask.version > 0) hPrimaryAlt = readVarInt();
							if((length = readVarInt()) != 0) {
								byte[] hrefBytes = new byte[length];
								reader.readFully(hrefBytes);
								TextItem hrefHandler = new TextItem(hX, hY, hrefBytes, currentPage.current, (byte) hPrimaryAlt);
								currentPage.addItem(hrefHandler);
							}
							break;
						}
						// Links: 9 marks the page's main link, 10 an ordinary link, and 89 a link
						// with a numeric id stored in namedItems for findNameOf.
						case 9:
						case 10:
						case 89: {
							int aX = currentPage.current.x + (readVarInt() + 1 >> 1);
							int aY = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							byte aFlag = 0;
							int aAltLink = 0;
							if(code == 89) aAltLink = readVarInt();
							if(!THJava.panelOpen || FileTask.version > 0) aFlag = (byte) readVarInt();
							if((length = readVarInt()) != 0) {
								byte[] aLinkData = new byte[length];
								reader.readFully(aLinkData);
								TextItem aHandler = new TextItem(aX, aY, aLinkData, currentPage.current, aFlag);
								aHandler.flag = (byte) ((aAltLink == 0) ? 0 : 1);
								if(aAltLink != 0) {
									if(namedItems == null) {
										namedItems = new Hashtable();
									}
									namedItems.put("" + aAltLink, aHandler);
								}
								if(code == 10 || code == 89) {
									aHandler.kind = 1;
								} else if(code == 9) {
									THJava.currentLink = aHandler;
									aHandler.kind = 3;
								}
								currentPage.addItem(aHandler);
								// currentLink is cleared by case 1, so after code 9 this check
								// runs for every later link on the same page. If the page address
								// is not ready in config, the main link is blanked and made plain.
								if(THJava.currentLink != null) {
									config.checkUrl(currentPage.getText());
									if(!config.ready) {
										THJava.currentLink.text = Codec.encode("");
										THJava.currentLink.kind = 0;
									}
								}
							}
							break;
						}
						// Hands the reader to its own thread after preparing it; failures are
						// ignored so the loop goes on.
						case 11:
							try {
								reader.prepare();
								new Thread(reader).start();
							} catch(Exception exc9) {
							}
							break;
						// Image data. The first image moves loadState to 2 and shows the partial
						// page. The image is decoded only when the estimated decoded size is below
						// the memory snapshot and exceeds the compressed size by less than 100
						// bytes; otherwise the raw bytes are kept in the ImageSource with their
						// size.
						case 12: {
							if(loadState < 2) {
								loadState = 2;
								if(!THJava.instance.getGameCanvas().frozen) {
									THJava.instance.getGameCanvas().setRendering(true);
									THJava.instance.getGameCanvas().flushBuffer();
									dirty = false;
								}
							}
							int iX = readVarInt();
							int iY = readVarInt();
							short iW = (short) readVarInt();
							short iH = (short) readVarInt();
							long iTime = readVarLong();
							if((length = readVarInt()) > 0) {
								byte[] zData = null;
								try {
									zData = new byte[length];
									reader.readFully(zData);
								} catch(IOException exc9) {
									reader.skip(length);
									throw exc9;
								} catch(OutOfMemoryError oom) {
									THJava.ensureMemory(THJava.memoryThreshold, null);
									reader.skip(length);
									throw oom;
								} catch(Exception e2) {
								}
								Image zImage = null;
								int pixelEst;
								// Estimate example: a 10 by 10 image at 2 bytes per pixel gives
								// 200; with 150 compressed bytes the difference 50 is below 100,
								// so it is decoded now.
								if((pixelEst = iW * iH * bytesPerPixel) < freeMemory) {
									if(pixelEst - length < 100) zImage = ImageItem.decode(zData);
								} else {
									freeMemory = Runtime.getRuntime().totalMemory();
								}
								ImageSource zSource;
								if(zImage != null) {
									// A decoded image more than one pixel off the stated size is
									// scaled when scaling is enabled.
									if((Math.abs(zImage.getWidth() - iW) > 1 || Math.abs(zImage.getHeight() - iH) > 1) && THJava.scaleImages) {
										zImage = THJava.scaleImage(zImage, iX, iY, iW, iH);
									}
									zSource = new ImageSource(zImage, iTime);
								} else {
									zSource = new ImageSource(zData, iTime, iW, iH);
								}
								// Bytes 1 to 3 are compared with fixed values to set isPng; the
								// check needs more than 4 bytes of data.
								if(zData != null && length > 4 && zData[1] == 80 && zData[2] == 78 && zData[3] == 71) {
									zSource.isPng = true;
								}
								currentPage.addItem(zSource);
							}
							break;
						}
						// Image reference by id. Code 15 also reads a frame count when the format
						// allows and a flag that marks the image animated.
						case 13:
						case 15: {
							int frames = 0;
							long imgId = readVarLong();
							int zX = currentPage.current.x + (readVarInt() + 1 >> 1);
							int zY = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							if(code == 15 && (!THJava.panelOpen || FileTask.version > 21)) frames = readVarInt();
							ImageItem imgItem = new ImageItem(zX, zY, imgId, currentPage.current, frames);
							if(code == 15) {
								imgItem.kind = 1;
								if(readVarInt() != 0) imgItem.animated = true;
							}
							currentPage.addItem(imgItem);
							break;
						}
						// Image reference with an explicit size; fixedSize keeps that size.
						case 14: {
							long imgId2 = readVarLong();
							int zX2 = currentPage.current.x + (readVarInt() + 1 >> 1);
							int zY2 = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int zW2 = readVarInt() + 1 >> 1;
							int zH2 = readVarInt() + 1 >> 1;
							ImageItem imgItem2 = new ImageItem(zX2, zY2, imgId2, currentPage.current, 0);
							imgItem2.setWidth(zW2);
							imgItem2.setHeight(zH2);
							imgItem2.fixedSize = true;
							currentPage.addItem(imgItem2);
							break;
						}
						// End of page: the content height gets the standard margin and the loop
						// returns. On RIM or Windows CE devices the canvas is reset when the
						// pending index is 4.
						case 16:
							if(currentPage != null) currentPage.setContentHeight(currentPage.pageHeight + DisplayConstants.pageMargin);
							System.gc();
							if((THJava.hasRimApi || THJava.windowsCeDevice) && THJava.instance.pendingIndex == 4) {
								THJava.instance.getGameCanvas().reset();
							}
							return lastTime;
						case 17:
							THJava.historyMode = readVarInt();
							THJava.historyCount = readVarInt();
							// A history mode other than 1 ends a pending reset and clears
							// pendingState.
							if(THJava.historyMode != 1 && THJava.pendingReset) {
								THJava.pendingReset = false;
								pendingState = 0;
							}
							break;
						// Colour selection. Older panel formats send three 8-bit components, for
						// example 255, 128, 0 give 0xFF8000. Otherwise an index below the palette
						// size reuses that palette entry, and any other index is followed by a new
						// RGB value appended to the palette.
						case 18: {
							ColorItem cItem;
							if(THJava.panelOpen && FileTask.version <= 20) {
								int colRGB = (readVarInt() & 0xFF) << 16 | (readVarInt() & 0xFF) << 8 | (readVarInt() & 0xFF);
								cItem = new ColorItem(colRGB);
							} else {
								int colIdx;
								if((colIdx = readVarInt()) < cachedItems.size()) {
									cItem = (ColorItem) cachedItems.elementAt(colIdx);
								} else {
									int colRGB = readVarInt() & 0xFFFFFF;
									cItem = new ColorItem(colRGB);
									cachedItems.addElement(cItem);
								}
							}
							itemCount++;
							currentPage.addItem(cItem);
							if(itemCount == 2) backgroundColor = cItem.color;
							break;
						}
						// Font size choice by block width: with thresholds 10, 14 and 18 an
						// encoded 27 becomes 14 and selects medium. The matching panel is added so
						// later text uses that size.
						case 19: {
							int layoutW = readVarInt() + 1 >> 1;
							if(!THJava.panelOpen || FileTask.version >= 20) readVarInt();
							if(layoutW >= layoutSizes[2]) {
								currentLayout = largeLayout;
								currentPage.addItem(largePanel);
							} else if(layoutW >= layoutSizes[1]) {
								currentLayout = mediumLayout;
								currentPage.addItem(mediumPanel);
							} else {
								currentLayout = smallLayout;
								currentPage.addItem(smallPanel);
							}
							break;
						}
						// Rectangle: 20 adds it to the page, 86 adds it to the overlays as shape
						// type 2.
						case 20:
						case 86: {
							int rectX = currentPage.current.x + (readVarInt() + 1 >> 1);
							int rectY = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int rectW = readVarInt() + 1 >> 1;
							int rectH = readVarInt() + 1 >> 1;
							ShapeItem shape = new ShapeItem(rectX, rectY, rectW, rectH, currentPage.current);
							if(code == 20)
								currentPage.addItem(shape);
							else {
								shape.shapeType = 2;
								currentPage.overlays.addElement(shape);
							}
							break;
						}
						// Server host: a host different from the stored one closes the open
						// connection first, so the next request reconnects.
						case 21: {
							byte[] versionData = new byte[length = readVarInt()];
							reader.readFully(versionData);
							String lastVersion;
							if((lastVersion = Codec.decode(versionData)) != null && !lastVersion.equals(Settings.serverHost)) {
								try {
									RequestSender.connection.close();
									RequestSender.connection = null;
								} catch(Exception e0) {
								}
							}
							RequestSender.setServer(lastVersion);
							break;
						}
						// Button: coordinates are halved without rounding up, and the label must
						// be non-empty for a button to be created.
						case 23: {
							int bX = currentPage.current.x + (readVarInt() >> 1);
							int bY = currentPage.current.y + (readVarInt() >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int bW = readVarInt() >> 1;
							int bH = readVarInt() >> 1;
							int bKey = 0;
							if(!THJava.panelOpen || FileTask.version > 21) bKey = readVarInt();
							if((length = readVarInt()) != 0) {
								byte[] bLabelData = new byte[length];
								reader.readFully(bLabelData);
								ButtonItem btnItem = new ButtonItem(bX, bY, bW, bH, bLabelData, currentPage.current, bKey);
								currentPage.addItem(btnItem);
							}
							break;
						}
						// Choice list; the value after the size is ignored and the default index
						// is stored one lower than sent.
						case 24: {
							int lX = currentPage.current.x + (readVarInt() + 1 >> 1);
							int lY = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int lW = readVarInt() + 1 >> 1;
							int lH = readVarInt() + 1 >> 1;
							readVarInt();
							short lDefIdx = (short) readVarInt();
							length = readVarInt();
							byte[] lContextData = new byte[length];
							if(length > 0) reader.readFully(lContextData);
							ChoiceListItem listItem = new ChoiceListItem(lX, lY, lW, lH, lContextData, lDefIdx - 1, currentPage.current, false);
							currentPage.addItem(listItem);
							break;
						}
						// Combo box; its default index is used as sent, unlike code 24.
						case 25: {
							int lcX = currentPage.current.x + (readVarInt() + 1 >> 1);
							int lcY = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int lcW = readVarInt() + 1 >> 1;
							int lcH = readVarInt() + 1 >> 1;
							short lcDefIdx = (short) readVarInt();
							byte[] lcLabelData = new byte[length = readVarInt()];
							reader.readFully(lcLabelData);
							ChoiceListItem comboBox = new ChoiceListItem(lcX, lcY, lcW, lcH, lcLabelData, lcDefIdx, currentPage.current, true);
							currentPage.addItem(comboBox);
							break;
						}
						// Checkbox and radio button below are 9 by 9 and drawn 2 pixels above the
						// stated y; a state of 1 means checked.
						case 26: {
							byte[] cbLabelData = new byte[length = readVarInt()];
							reader.readFully(cbLabelData);
							int cbX = currentPage.current.x + (readVarInt() >> 1);
							int cbY = currentPage.current.y + (readVarInt() >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int cbChecked = readVarInt();
							ToggleItem checkBoxItem = new ToggleItem(cbX, cbY - 2, 9, 9, cbLabelData, cbChecked == 1, currentPage.current, true, null, 1);
							currentPage.addItem(checkBoxItem);
							break;
						}
						case 27: {
							byte[] rbLabelData = new byte[length = readVarInt()];
							reader.readFully(rbLabelData);
							int rbX = currentPage.current.x + (readVarInt() >> 1);
							int rbY = currentPage.current.y + (readVarInt() >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int rbSelected = readVarInt();
							ToggleItem radioItem = new ToggleItem(rbX, rbY - 2, 9, 9, rbLabelData, rbSelected == 1, currentPage.current, false, null, 1);
							// Radio buttons are also kept in the page's items vector so a group
							// can be found.
							currentPage.items.addElement(radioItem);
							currentPage.addItem(radioItem);
							break;
						}
						// Frame definition. Frame ids nested below it start at (parentId + 1) <<
						// 16, so parent 0 gives 65536. A frame with parent 0 is the root: it sets
						// the page size, takes the page buffer's size as its own and restores the
						// saved view mode. Other frames are offset by their parent's position plus
						// one cell height.
						case 28: {
							int parentId = readVarInt();
							int fX = (readVarInt() + 1) >> 1;
							int fY = (readVarInt() + 1) >> 1;
							int fW = (readVarInt() + 1) >> 1;
							int fH = (readVarInt() + 1) >> 1;
							int fPageW = (readVarInt() + 1) >> 1;
							int fPageH = (readVarInt() + 1) >> 1;
							int fParentId = readVarInt();
							nextFrameId = (parentId + 1) << 16;
							if(fParentId == 0) {
								if(true == THJava.pageListShown) {
									InputRouter.setFocus((Menu) null);
									InputRouter.softKeys.setKey(StringTable.get(19), 1, 0);
								}
								THJava.clearPendingCallback();
								// Root page height includes one cell height for the header area.
								fPageH += DisplayInfo.cellHeight;
								currentPage.pageWidth = fPageW;
								currentPage.pageHeight = fPageH;
								THJava.instance.getGameCanvas().fitToWidth();
								ReaderCanvas.zoomedPageWidth = fPageW * ReaderCanvas.zoomDenominator / ReaderCanvas.zoomNumerator;
								fW = THJava.instance.getGameCanvas().getPageBuffer().getWidth();
								fH = THJava.instance.getGameCanvas().getPageBuffer().getHeight();
								if(pendingFlags != 0) {
									THJava.instance.getGameCanvas().setViewMode(2);
									pendingFlags = 0;
								}
								if(currentPage != null) {
									currentPage.relayout();
								}
							} else {
								Callback parentCb = currentPage.findById(fParentId);
								if(parentCb != null) {
									fX += parentCb.x;
									fY += parentCb.y + DisplayInfo.cellHeight;
								}
							}
							Callback cb = new Callback(parentId, fX, fY, fW, fH, fPageW, fPageH, fParentId);
							cb.kind = 1;
							currentPage.addItem(cb);
							break;
						}
						// Frame stack: 0 returns to the parent frame; anything else opens a child
						// of the current frame with the next nested id and makes it current.
						case 29: {
							if(readVarInt() == 0) {
								currentPage.current = currentPage.current.getParent();
							} else {
								int newX = currentPage.current.x + (readVarInt() + 1 >> 1);
								int newY = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
								int newW = readVarInt() + 1 >> 1;
								int newH = readVarInt() + 1 >> 1;
								int newPageW = readVarInt() + 1 >> 1;
								int newPageH = readVarInt() + 1 >> 1;
								Callback newCb = new Callback(nextFrameId++, newX, newY, newW, newH, newPageW, newPageH, currentPage.current.level + 1);
								newCb.kind = 1;
								currentPage.current.addChild(newCb);
								currentPage.current.attach(newCb);
								newCb.setParent(currentPage.current);
								currentPage.current = newCb;
							}
							break;
						}
						// Error report: a code and optional detail. An empty code only clears the
						// detail. In output-suppressed mode a menu is activated and command 149
						// issued; otherwise an alert shows the code.
						case 30: {
							byte[] codeData = new byte[length = readVarInt()];
							reader.readFully(codeData);
							String errCode = Codec.decode(codeData);
							length = readVarInt();
							detailText = null;
							if(length > 0) {
								byte[] detailData = new byte[length];
								reader.readFully(detailData);
								detailText = Codec.decode(detailData);
							}
							if(errCode.length() > 0) {
								errorMessage = errCode;
								if(THJava.suppressOutput) {
									new MenuList(new String[]{StringTable.get(51), StringTable.get(61), StringTable.get(5)}, StringTable.get(218), 0, 28).activateItem();
									THJava.instance.onCommand(149);
								} else {
									AlertBox.show(StringTable.get(58), StringTable.get(218) + ": " + errorMessage + "\n" + StringTable.get(100), 3, 109, 0).leftLabel = StringTable.get(222);
								}
							}
							break;
						}
						// Scroll request, honoured only inside the root's maximum size. The y
						// value is clamped so the last screen stays full, for example max height
						// 1000 and canvas height 300 turn 900 into 700.
						case 31: {
							int jX = (readVarInt() + 1) >> 1;
							int jY = (readVarInt() + 1) >> 1;
							if(currentPage.root != null && jX <= currentPage.root.maxWidth && jY <= currentPage.root.maxHeight) {
								if(jY > currentPage.root.maxHeight - THJava.instance.getGameCanvas().canvasHeight) {
									jY = currentPage.root.maxHeight - THJava.instance.getGameCanvas().canvasHeight;
								}
								THJava.instance.getGameCanvas().scrollTo(jX, jY);
							}
							break;
						}
						case 32: {
							byte[] actionData = new byte[length = readVarInt()];
							reader.readFully(actionData);
							Settings.applyText(Codec.decode(actionData));
							break;
						}
						// Status message: codes 0, 1, 5 and 6 show an alert, 5 with an extra
						// suffix and left label; others open a report form, and code 3 carries an
						// extra error state. The loop returns afterwards.
						case 33: {
							int sCode = readVarInt();
							byte[] sbData = new byte[length = readVarInt()];
							reader.readFully(sbData);
							ReaderCanvas.inputLocked = false;
							if(sCode == 0 || sCode == 1 || sCode == 5 || sCode == 6) {
								String txt = Codec.decode(sbData);
								if(sCode == 5) {
									txt = txt + StringTable.get(88);
								}
								AlertBox alertBox = AlertBox.show(StringTable.get(58), txt, sCode == 0 ? 1 : 3, sCode == 6 ? 0 : 114, 115);
								if(sCode == 5) alertBox.leftLabel = StringTable.get(89);
							} else {
								int errorState = 0;
								if(sCode == 3) errorState = readVarInt();
								ReaderCanvas.showForm(new ReportForm(sCode + 6, sbData, null, errorState).getForm());
							}
							return lastTime;
						}
						// With text, an alert is shown unless a request is busy or stale; an empty
						// message triggers command 107 and aborts when no request is busy.
						case 34: {
							if((length = readVarInt()) > 0) {
								byte[] opt6Data = new byte[length];
								reader.readFully(opt6Data);
								if(!RequestSender.busy && !RequestSender.isStale(startedAt)) {
									AlertBox.show(StringTable.get(58), Codec.decode(opt6Data) + StringTable.get(216), 3, 107, 108).leftLabel = StringTable.get(222);
								}
							} else {
								if(!RequestSender.busy) {
									abortRequested = true;
									THJava.instance.onCommand(107);
								}
							}
							return lastTime;
						}
						// Sends a "<NT>" request once, marking the sender busy so a repeat code
						// does not send again.
						case 35:
							if(!RequestSender.busy && !RequestSender.isStale(startedAt)) {
								RequestSender.busy = true;
								abortRequested = true;
								THJava.sendMarkupDefault("<NT>\r\n");
							}
							return lastTime;
						// Reconnect: the URL comes from the command, else from the page text, else
						// from pendingTarget. In connection mode 0 the socket is closed. When the
						// sender is dirty and the URL is 3 bytes or shorter the user is asked
						// first; otherwise the report form restarts.
						case 36: {
							if(THJava.currentPage == null) break;
							int urlLen = -1;
							byte[] urlData = null;
							try {
								if((urlLen = readVarInt()) > 0) {
									urlData = new byte[urlLen];
									reader.readFully(urlData);
								}
							} catch(Exception exc) {
							}
							String url = "";
							if(urlLen > 0)
								url = Codec.decode(urlData);
							else {
								if(currentPage != null) url = currentPage.getText();
							}
							if(url == null) url = pendingTarget;
							RequestSender.pendingHeaders = RequestSender.wrapUrl(url);
							RequestSender.connected = false;
							if(Settings.connectionMode == 0) {
								try {
									RequestSender.connection.close();
									RequestSender.connection = null;
								} catch(Exception e0) {
								}
							}
							ReportForm.errorType = 2;
							if(RequestSender.dirty && (urlData == null || urlData.length <= 3)) {
								AlertBox.show(StringTable.get(126), StringTable.get(134), StringTable.get(19), 118, StringTable.get(20), 120).cancelable = false;
							} else {
								ReportForm.restart();
							}
							break;
						}
						// Latest version and download URL; checkUpdateAvailable compares them with
						// the app version.
						case 37: {
							byte[] verData = new byte[length = readVarInt()];
							reader.readFully(verData);
							byte[] dlUrlData = new byte[length = readVarInt()];
							reader.readFully(dlUrlData);
							latestVersion = Codec.decode(verData);
							downloadUrl = Codec.decode(dlUrlData);
							checkUpdateAvailable();
							break;
						}
						// Depth pair: when a reset is forced and no depth is set, the current
						// depth value is read and ignored.
						case 38:
							if(forceReset && THJava.currentDepth < 0) {
								readVarInt();
							} else {
								THJava.currentDepth = readVarInt();
							}
							THJava.newestDepth = readVarInt();
							break;
						case 39:
							readVarLong();
							break;
						// Mail link opened by the platform; a device that refuses it gets an error
						// message.
						case 40: {
							if((length = readVarInt()) > 0) {
								byte[] mailData = new byte[length];
								reader.readFully(mailData);
								String mailUrl = Codec.decode(mailData);
								try {
									THJava.instance.platformRequest(HandlerUI.QueryTheUrl(mailUrl));
								} catch(Exception exc) {
									RequestSender.showError(StringTable.get(52), "This device does not support the mailto link");
								}
							}
							return lastTime;
						}
						// Drops buffered data and restarts the reader; header version 8 or newer
						// skips 3 bytes, older skips 4, before a file task of type 5 runs in this
						// thread.
						case 41:
							try {
								int headerVersion = reader.headerVersion;
								reader.discard();
								reader.reset();
								if(headerVersion >= 8)
									reader.skip(3);
								else
									reader.skip(4);
								new FileTask(5, (byte) 0).run();
							} catch(Exception e) {
							}
							break;
						// Media: type 1 opens the URL on the platform, type 2 sets the source of
						// the current clip, anything else builds a video player inset by 4 pixels
						// with an 18-pixel control bar near its bottom. Player positions use the
						// root frame's origin, not the current frame's.
						case 42: {
							int mediaType = readVarInt();
							int mediaX = currentPage.root.x + (readVarInt() >> 1) + 4;
							int mediaY = currentPage.root.y + (readVarInt() >> 1) + 4 + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int mediaW = (readVarInt() >> 1) - 8;
							int mediaH = (readVarInt() >> 1) - 8;
							byte[] mediaUrlData = new byte[length = readVarInt()];
							reader.readFully(mediaUrlData);
							String mediaUrl = Codec.decode(mediaUrlData);
							if(mediaType == 1) {
								try {
									THJava.instance.platformRequest(HandlerUI.QueryTheUrl(mediaUrl));
								} catch(Exception exc) {
									RequestSender.showError(StringTable.get(52), "Failed to open media url = " + mediaUrl);
								}
							} else if(mediaType == 2) {
								if(THJava.mediaClip != null) THJava.mediaClip.setSource(mediaUrl);
							} else {
								Rect mediaRect = new Rect(mediaX + 4, mediaY + mediaH - 22, mediaW - 8, 18);
								// Bar split: with x2 - x1 of 100, btnW1 is 25 and btnW2 is (100 -
								// 25) >> 2 = 18; four buttons of width btnW2 + 1 start at 0, 18,
								// 36 and 55, and the volume area starts after four button widths.
								int btnW1 = (mediaRect.x2 - mediaRect.x1) >> 2;
								int btnW2 = (mediaRect.x2 - mediaRect.x1 - btnW1) >> 2;
								Rect playRect = new Rect(mediaRect.x1, mediaRect.y1, btnW2 + 1, mediaRect.y2 - mediaRect.y1 + 1);
								Rect alertRect = new Rect(mediaRect.x1 + btnW2, mediaRect.y1, btnW2 + 1, mediaRect.y2 - mediaRect.y1 + 1);
								Rect infoRect = new Rect(mediaRect.x1 + (btnW2 << 2) + 1, mediaRect.y1, btnW1 + 1 + ((mediaRect.x2 - mediaRect.x1) % 4), mediaRect.y2 - mediaRect.y1 + 1);
								VideoPlayer linkItem = null;
								ControlButton mediaPlay = null;
								ControlButton alertLink = null;
								ControlButton mediaInfo = null;
								ControlButton mediaLink = null;
								Callback saved = currentPage.current;
								// Controls are attached to the root frame; the finally block puts
								// the current frame back even when construction fails.
								currentPage.current = currentPage.root;
								try {
									linkItem = new VideoPlayer(mediaX, mediaY, mediaW, mediaH, mediaUrl, currentPage.current);
									linkItem.volumeBounds = infoRect;
									currentPage.addItem(linkItem);
									mediaPlay = new ControlButton(playRect.x1, playRect.y1, playRect.width(), playRect.height(), linkItem, currentPage.current, (byte) 1);
									currentPage.addItem(mediaPlay);
									alertLink = new ControlButton(alertRect.x1, alertRect.y1, alertRect.width(), alertRect.height(), linkItem, currentPage.current, (byte) 2);
									currentPage.addItem(alertLink);
									Rect mwRect = new Rect(mediaRect.x1 + (btnW2 << 1), mediaRect.y1, btnW2 + 1, mediaRect.y2 - mediaRect.y1 + 1);
									Rect myRect = new Rect(mediaRect.x1 + (btnW2 << 1) + btnW2 + 1, mediaRect.y1, btnW2 + 1, mediaRect.y2 - mediaRect.y1 + 1);
									mediaInfo = new ControlButton(mwRect.x1, mwRect.y1, mwRect.width(), mwRect.height(), linkItem, currentPage.current, (byte) 3);
									currentPage.addItem(mediaInfo);
									mediaLink = new ControlButton(myRect.x1, myRect.y1, myRect.width(), myRect.height(), linkItem, currentPage.current, (byte) 4);
									currentPage.addItem(mediaLink);
								} catch(Exception e0) {
								} finally {
									currentPage.current = saved;
								}
								// Links the player to its four buttons; it needs the player to
								// have been built in the try block.
								linkItem.menu = mediaPlay;
								linkItem.hud = alertLink;
								linkItem.panel = mediaInfo;
								linkItem.dialog = mediaLink;
							}
							break;
						}
						// Bookmark; without a sent title the page title is used, and titles over
						// 25 characters keep 22 plus "...".
						case 43: {
							byte[] bookmarkUrlData = null;
							if((length = readVarInt()) > 0) {
								bookmarkUrlData = new byte[length];
								reader.readFully(bookmarkUrlData);
							}
							int titleLen;
							String title;
							if((titleLen = readVarInt()) > 0) {
								byte[] pageTitleData = new byte[titleLen];
								reader.readFully(pageTitleData);
								title = Codec.decode(pageTitleData);
							} else {
								if((title = currentPage.getTitle()) == null) {
									title = "";
								}
							}
							if(title.length() > 25) title = title.substring(0, 22) + "...";
							config.addBookmark(title, Codec.decode(bookmarkUrlData));
							break;
						}
						// Returns one more than lastTime, which callers can tell apart from the
						// normal return.
						case 44:
							return lastTime + 1L;
						// Fields read only to keep the stream aligned: five values and one
						// length-prefixed block.
						case 47: {
							readVarInt();
							readVarInt();
							readVarInt();
							readVarInt();
							readVarInt();
							int skipLen;
							if((skipLen = readVarInt()) >= 0) {
								byte[] skipData = new byte[skipLen];
								reader.readFully(skipData);
							}
							break;
						}
						case 50: {
							byte[] serverData = new byte[length = readVarInt()];
							reader.readFully(serverData);
							serverText = Codec.decode(serverData);
							break;
						}
						// Sets the media source, then falls through to read the entry fields of
						// code 69.
						case 68: {
							byte[] loaderData = new byte[length = readVarInt()];
							reader.readFully(loaderData);
							if(THJava.mediaClip != null) THJava.mediaClip.setSource(Codec.decode(loaderData));
						}
						// falls through
						case 69: {
							byte[] a0Data = new byte[length = readVarInt()];
							reader.readFully(a0Data);
							byte[] a1Data;
							if((length = readVarInt()) > 0) {
								a1Data = new byte[length];
								reader.readFully(a1Data);
							} else {
								a1Data = a0Data;
							}
							length = readVarInt();
							byte[] a2Data = null;
							if(length > 0) {
								a2Data = new byte[length];
								reader.readFully(a2Data);
							}
							config.addEntry(Codec.decode(a1Data), Codec.decode(a0Data), a2Data);
							restartPending = true;
							break;
						}
						// List entries: a count, then title and index pairs.
						case 70: {
							int sCount = readVarInt();
							while(sCount-- > 0) {
								byte[] lData = new byte[length = readVarInt()];
								reader.readFully(lData);
								int lIdx = readVarInt();
								String lTitle = Codec.decode(lData);
								config.addListEntry(lTitle, lIdx);
							}
							break;
						}
						// Triangle with three points, each offset by the current frame like a
						// single point.
						case 71: {
							int poly1X = currentPage.current.x + (readVarInt() + 1 >> 1);
							int poly1Y = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int poly2X = currentPage.current.x + (readVarInt() + 1 >> 1);
							int poly2Y = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int poly3X = currentPage.current.x + (readVarInt() + 1 >> 1);
							int poly3Y = currentPage.current.y + (readVarInt() + 1 >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							ShapeItem triangleItem = new ShapeItem(poly1X, poly1Y, poly2X, poly2Y, poly3X,
									poly3Y, currentPage.current);
							currentPage.addItem(triangleItem);
							break;
						}
						case 73:
							RequestSender.dirty = true;
							break;
						// Labelled input with a button: the field takes 60 percent of the width,
						// so 100 gives a 60-pixel field and a 39-pixel button at x + 61. The
						// button edits the field.
						case 74: {
							int ntX = currentPage.current.x + (readVarInt() >> 1);
							int ntY = currentPage.current.y + (readVarInt() >> 1) + ((currentPage.current.level == 0) ? DisplayInfo.cellHeight : 0);
							int ntW = readVarInt() >> 1;
							int ntH = readVarInt() >> 1;
							if((length = readVarInt()) > 0) {
								byte[] lbl1 = new byte[length];
								reader.readFully(lbl1);
								length = readVarInt();
								byte[] val1 = null;
								if(length > 0) {
									val1 = new byte[length];
									reader.readFully(val1);
								}
								ShapeItem ntRect = new ShapeItem(ntX, ntY, ntW, ntH, currentPage.current);
								int labelW = ntW * 60 / 100;
								if(val1 == null) val1 = "".getBytes();
								TextFieldItem labelField = new TextFieldItem(ntX, ntY, labelW, ntH, 4, 2, val1, currentPage.current, false, 0, 0);
								labelField.fixed = true;
								ButtonItem ntBtn;
								(ntBtn = new ButtonItem(ntX + labelW + 1, ntY, ntW - (labelW + 1), ntH, lbl1, currentPage.current, 0)).canSelect = true;
								ntBtn.actionHandler = labelField;
								currentPage.addItem(ntRect);
								currentPage.addItem(labelField);
								currentPage.addItem(ntBtn);
							}
							break;
						}
						// Notice alert; queued markup is moved in front of THJava.savedMarkup so
						// it is not sent by the finally block, and any overlay is dismissed first.
						case 75: {
							byte[] extData = new byte[length = readVarInt()];
							reader.readFully(extData);
							if(!RequestSender.isStale(startedAt)) {
								if(ReaderCanvas.overlay != null) {
									ReaderCanvas.inputLocked = false;
									ReaderCanvas.overlay.dismiss();
								}
								if(errorStr.length() > 0) {
									THJava.savedMarkup = errorStr + THJava.savedMarkup;
									errorStr = "";
								}
								AlertBox.show("", Codec.decode(extData), StringTable.get(158), 135, StringTable.get(18), 20);
							}
							break;
						}
						// Record list: a count and a string of "name|type" pairs separated by '|'.
						// Records whose type already exists are skipped, and Config.load runs
						// afterwards.
						case 76: {
							readVarInt();
							Config.flagByte = (byte) readVarInt();
							int rCount = readVarInt();
							byte[] rData = new byte[length = readVarInt()];
							reader.readFully(rData);
							String rRaw = Codec.decode(rData);
							boolean rDup = false;
							for(int recIndex = 0; recIndex < rCount; recIndex++) {
								int idx;
								DataRecord rec;
								(rec = new DataRecord()).name = rRaw.substring(0, idx = rRaw.indexOf('|'));
								rRaw = rRaw.substring(idx + 1);
								if((idx = rRaw.indexOf('|')) == -1) {
									rec.type = Integer.valueOf(rRaw).byteValue();
								} else {
									rec.type = Integer.valueOf(rRaw.substring(0, idx)).byteValue();
									rRaw = rRaw.substring(idx + 1);
								}
								rec.state = 0;
								int sz = Config.records.size();
								for(int existing = 0; existing < sz; existing++) {
									if(((DataRecord) Config.records.elementAt(existing)).type == rec.type) {
										rDup = true;
										break;
									}
								}
								if(!rDup) {
									Config.records.addElement(rec);
								}
								rDup = false;
							}
							Config.load();
							break;
						}
						// Mode 1 stores a string table and may close the panel, adding a request
						// for the device list when none is known. Otherwise a '|' separated device
						// list arrives in name, type, state triples; a newer version of the
						// current language clears feature bit 4.
						case 77: {
							if(readVarInt() == 1) {
								int sId = readVarInt();
								byte sSel = (byte) readVarInt();
								byte[] stData = new byte[length = readVarInt()];
								reader.readFully(stData);
								StringTable.store(stData, sId, sSel);
								if(currentPage == null
										&& (Settings.changed || config.favorites.size() != 0)) {
									closeRequested = true;
								}
								if(Config.devices.size() == 0) errorStr = errorStr + "<LN 0 3 " + Config.deviceMode + ">\r\n";
							} else {
								Config.deviceMode = (byte) readVarInt();
								readVarInt();
								byte[] dicData = new byte[length = readVarInt()];
								reader.readFully(dicData);
								Vector dContents;
								int ccount = (dContents = THJava.splitText(Codec.decode(dicData), "|")).size();
								try {
									Config.devices.removeAllElements();
									for(int entryIndex = 0; entryIndex < ccount; entryIndex += 3) {
										DataRecord rec;
										(rec = new DataRecord()).name = dContents.elementAt(entryIndex).toString();
										rec.type = Integer.valueOf(dContents.elementAt(entryIndex + 1).toString()).byteValue();
										rec.state = Integer.valueOf(dContents.elementAt(entryIndex + 2).toString()).byteValue();
										if(StringTable.languageId == rec.type && StringTable.languageVersion < rec.state) Settings.featureFlags &= ~4;
										Config.devices.addElement(rec);
									}
								} catch(Exception e0) {
								}
								Config.refresh();
							}
							break;
						}
						// Favourites block parsed by loadRecords in mode 0; a type-1 page is
						// closed afterwards.
						case 79: {
							byte[] acctData = new byte[length = readVarInt()];
							reader.readFully(acctData);
							loadRecords(acctData, 0, config.favorites);
							if(currentPage != null && currentPage.type == 1) closeRequested = true;
							break;
						}
						// Item block parsed by loadRecords in mode 1.
						case 80: {
							byte[] itemData = new byte[length = readVarInt()];
							reader.readFully(itemData);
							loadRecords(itemData, 1, Config.items);
							if(currentPage != null && currentPage.type == 1) closeRequested = true;
							break;
						}
						// Device data: type 0 stores the request and answers it, type 1 answers
						// from stored data. A non-empty answer goes into a "<DD code length data>"
						// tag, followed by any pending title, ahead of the queued markup.
						case 81: {
							String devData = null;
							int dType = readVarInt();
							if(dType == 0) {
								byte[] dData = new byte[length = readVarInt()];
								reader.readFully(dData);
								devData = writeDeviceData(dData);
							} else if(dType == 1) {
								devData = readDeviceData();
							}
							if(devData != null) {
								String markup = "";
								if(devData.length() > 0) {
									markup = markup + "<DD " + deviceCode + " " + devData.length() + " " + devData + ">\r\n";
								}
								if(THJava.currentTitle != null) {
									markup = markup + THJava.currentTitle;
									THJava.currentTitle = null;
								}
								errorStr = markup + errorStr;
							}
							break;
						}
						// Font width table for characters sFrom to sTo: each entry is small,
						// medium and large widths joined by ':', and entries are separated by ';'.
						case 82:
							try {
								int sFrom = readVarInt();
								int sTo = readVarInt();
								outputBuffer.append("<FW ");
								for(int charCode = sFrom; charCode <= sTo; charCode++) {
									char ch = (char) charCode;
									if(charCode > sFrom) outputBuffer.append(";");
									outputBuffer.append(smallFont.charWidth(ch)).append(":").append(mediumFont.charWidth(ch)).append(":").append(
											largeFont.charWidth(ch));
								}
								outputBuffer.append(">\r\n");
							} catch(Exception e) {
							}
							break;
						case 85: {
							byte[] imgData = new byte[length = readVarInt()];
							reader.readFully(imgData);
							AddressList.handle(imgData, false);
							break;
						}
						// Sets the pending state count and mode; a count of 1 ends any pending
						// reset.
						case 87: {
							int sMode = readVarInt();
							int sCount = readVarInt();
							Settings.counter = 0;
							pendingState = sCount;
							if(sCount == 1) {
								THJava.pendingReset = false;
							}
							Settings.lastMode = (byte) sMode;
							break;
						}
						case 88:
							readVarInt();
							break;
						// Applies a pending font reload from code 2: settings are reset and
						// layouts rebuilt before later text is laid out.
						case 90:
							if(needReload) {
								Settings.reset();
								initLayouts();
								if(currentPage == null) closeRequested = true;
							}
							break;
						// List data: kinds 0 and 1 read records and sync widgets; kinds 3 and 4
						// read records but sync only when an overlay in a mode other than 36 is
						// shown. Kind 2 reads nothing more and only sets listKind.
						case 91:
							try {
								int lKind = readVarInt();
								readVarInt();
								listKind = lKind;
								if(lKind == 0 || lKind == 1) {
									ListItem.readRecords(reader);
									ListItem.syncWidgets(lKind, false, null);
								} else if(lKind != 2 && (lKind == 3 || lKind == 4)) {
									ListItem.readRecords(reader);
									if(ReaderCanvas.overlay != null && ReaderCanvas.overlay.getMode() != 36) {
										ListItem.syncWidgets(lKind, false, null);
									}
								}
							} catch(Exception e) {
							}
							break;
						case 92: {
							byte[] opt7Data = new byte[length = readVarInt()];
							reader.readFully(opt7Data);
							String navUrl;
							if((navUrl = Codec.decode(opt7Data)) != null) {
								Settings.pendingUrl = navUrl;
							}
							break;
						}
						default:
							break;
					}
					// After each command, low memory trims the page and collects; if memory stays
					// below the threshold the load stops early.
					if(!THJava.hasRimApi && active && THJava.getFreeMemory() < THJava.memoryThreshold / 2) {
						if(currentPage != null) currentPage.trim(THJava.memoryThreshold);
						System.gc();
						if(THJava.getFreeMemory() < THJava.memoryThreshold) return lastTime;
					}
				}
			} catch(IOException jex) {
				// End of stream ends the page normally; other I/O errors are rethrown.
				if(!(jex instanceof EOFException)) {
					throw jex;
				}
			} catch(OutOfMemoryError oom) {
				// Out of memory while reading an image is rethrown after the image handler skipped
				// its data; in other commands memory is recovered and the canvas told.
				if(code == 12) {
					throw oom;
				}
				THJava.ensureMemory(THJava.memoryThreshold, null);
				ReaderCanvas.onMemoryLow();
			} catch(Exception e) {
				return lastTime;
			} finally {
				// The palette belongs to one call, so indices from another response never resolve
				// to these colours.
				if(cachedItems != null) cachedItems.removeAllElements();
				if(closeRequested) {
					RequestSender.flushQueue(exitCode, false);
				} else if(currentPage != null && (currentPage.root == null || currentPage.root.children.size() < 7)) {
					int w = THJava.instance.getGameCanvas().getPageBuffer().getWidth();
					int h = THJava.instance.getGameCanvas().getPageBuffer().getHeight();
					if(currentPage.root == null) {
						currentPage.pageWidth = w;
						currentPage.pageHeight = h;
						Callback frame = new Callback(0, 0, 0, w, h, w, h, 0);
						frame.kind = 1;
						currentPage.addItem(frame);
					}
					int z;
					int pOffset = currentPage.root.children.size();
					for(z = 0; z < pOffset; z++) {
						if(currentPage.root.children.elementAt(z) instanceof ShapeItem) break;
					}
					// pages without any shape get a white background
					if(pOffset == z) {
						currentPage.addItem(new ColorItem(0xFFFFFF));
						currentPage.addItem(new ShapeItem(0, 0, w, h, currentPage.current));
					}
				}
				if(errorStr.length() > 0) {
					THJava.sendMarkupDefault(errorStr);
				}
			}
			return lastTime;
		} catch(Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Version strings are read as one digit, a dot, then a minor number. Server "2.15" against app
	 * "2.9.1" compares 2 with 2 and 15 with 9, so an update exists. A newer version returns true
	 * even when the reminder is skipped.
	 */
	private static boolean checkUpdateAvailable() {
		String aVer = latestVersion;
		String lVer = downloadUrl;
		if(aVer != null && lVer != null) {
			int sMajor = Integer.parseInt(aVer.substring(0, 1));
			int sMinor = Integer.parseInt(aVer.substring(2));
			// The app minor ends at the second dot, or at index 3 when there is none.
			int dotIdx = appVersion.indexOf(".", 2);
			dotIdx = Math.max(dotIdx, 3);
			int cMajor = Integer.parseInt(appVersion.substring(0, 1));
			int cMinor = Integer.parseInt(appVersion.substring(2, dotIdx));
			if(sMajor == cMajor && sMinor > cMinor || sMajor > cMajor) {
				long now = Crypto.now();
				// remind at most once a day
				if(now - Settings.lastUpdate > 86400000L) {
					String msg = StringTable.get(101) + aVer + StringTable.get(102);
					// The download URL is kept in errorMessage for the alert's Download action.
					errorMessage = lVer;
					AlertBox alertBox = AlertBox.show(StringTable.get(58), msg, 3, 110, 111);
					alertBox.leftLabel = "Download";
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the current clip of the graphics set by setGraphics; restoreClip reapplies it.
	 */
	public static void saveClip() {
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
	}

	public static void restoreClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Counts bits by halving the colour and alpha level counts. 65536 colours reach 2 after 15
	 * halvings, giving 16 bits; 256 alpha levels give 8. The 24-bit total gives 3 bytes, and any
	 * total that is not a multiple of 8 rounds up.
	 */
	private static int computeBytesPerPixel() {
		int rbpp = 1, abpp = 1, cc, ca;
		cc = Display.getDisplay(THJava.instance).numColors();
		ca = Display.getDisplay(THJava.instance).numAlphaLevels();
		for(int bits = 1; bits <= 32; bits++) {
			// Halves the count each turn; the assignment to itself changes nothing further.
			cc = cc >>= 1;
			if(cc == 2) {
				bits++;
				rbpp = bits;
				break;
			}
			if(cc < 2) {
				rbpp = bits;
				break;
			}
		}
		for(int bits = 1; bits <= 32; bits++) {
			ca = ca >>= 1;
			if(ca == 2) {
				bits++;
				abpp = bits;
				break;
			}
			if(ca < 2) {
				abpp = bits;
				break;
			}
		}
		if((abpp + rbpp) % 8 == 0)
			return abpp + rbpp >> 3;
		else
			return 1 + (abpp + rbpp >> 3);
	}

	/**
	 * Drops the old layouts and panels and collects before reading the size table, so the new
	 * codecs do not sit beside the old ones in memory. Fonts for menus, alerts and soft keys are
	 * reloaded from the new layouts.
	 */
	public static void initLayouts() {
		layoutSizes = null;
		clearLayouts();
		smallPanel = null;
		mediumPanel = null;
		largePanel = null;
		Codec.resetAll();
		System.gc();
		layoutSizes = Codec.readSizes();
		smallLayout = new Codec(layoutSizes[0], 0, supportFlags);
		mediumLayout = new Codec(layoutSizes[1], 0, supportFlags);
		largeLayout = new Codec(layoutSizes[2], 0, supportFlags);
		currentLayout = smallLayout;
		DisplayConstants.listFont = DisplayConstants.loadFont(0);
		DisplayConstants.altFont = DisplayConstants.loadFont(1);
		if(InputRouter.softKeys != null) {
			InputRouter.softKeys.reloadFonts();
		}
		MenuList.font = DisplayConstants.listFont;
		MenuList.titleFont = DisplayConstants.altFont;
		AlertBox.font = DisplayConstants.listFont;
		AlertBox.altFont = DisplayConstants.altFont;
		smallPanel = new Panel(layoutSizes[0]);
		mediumPanel = new Panel(layoutSizes[1]);
		largePanel = new Panel(layoutSizes[2]);
	}

	/**
	 * Height for the browse panel: rows are the largest of favourites in the default folder plus
	 * pending entries, recent entries, and feeds, plus 10. Five rows with large size 12 give 15 *
	 * 22 + cell height + 30, at least the page buffer height.
	 */
	public static int computeContentHeight() {
		int baseHeight = THJava.instance.getGameCanvas().getPageBuffer().getHeight();
		int clipb = 0;
		int total = config.favorites.size();
		int contactCount = config.recent.size();
		int fav = config.feeds.size();
		int ih = largeLayout.getSize();
		for(int p = 0; p < total; p++) {
			Account account;
			if((account = (Account) config.favorites.elementAt(p)) != null
					&& (account.folder == null || "".equals(account.folder)
							|| account.folder.equals(AccountUtil.defaultAccount))) clipb++;
		}
		int rows = Math.max(Math.max(clipb + config.pending.size(), contactCount), fav);
		rows += 10;
		return Math.max(rows * (ih + 10) + DisplayInfo.cellHeight + 30, baseHeight);
	}

	/**
	 * Builds layouts only when one of the three is missing.
	 */
	static void ensureLayouts() {
		if(smallLayout == null || mediumLayout == null || largeLayout == null) initLayouts();
	}

	/**
	 * View offsets are margins minus scroll positions; outside view mode 0 the region is one cell
	 * taller.
	 */
	public static void updateOffsets() {
		offsetX = THJava.instance.getGameCanvas().marginLeft - THJava.instance.getGameCanvas().scrollX;
		offsetY = THJava.instance.getGameCanvas().marginTop - THJava.instance.getGameCanvas().scrollY;
		regionWidth = THJava.instance.getGameCanvas().viewWidth;
		regionHeight = THJava.instance.getGameCanvas().viewHeight;
		if(THJava.instance.getGameCanvas().viewMode != 0) regionHeight += DisplayInfo.cellHeight;
	}

	final void onExit(final int tabIdx) {
		Page page = PageLoader.currentPage;
		PageLoader.currentPage = null;
		forceReset = false;
		if(THJava.hasFileConnection && THJava.panelOpen) {
			Settings.fontSize = THJava.fontSize;
			initLayouts();
			THJava.currentDepth = THJava.lastTextIndex;
		}
		if(THJava.useCache && !THJava.inBrowsePanel) {
			// History mode 1 keeps the old page in a pending node whose noneId packs mode and
			// count as mode << 16 | count.
			if(THJava.historyMode == 1) {
				ViewNode vNode;
				(vNode = new ViewNode()).view = page;
				vNode.id = THJava.currentDepth;
				ViewNode.pending = vNode;
				ViewNode.noneId = THJava.historyMode << 16 | THJava.historyCount;
				THJava.historyMode = 0;
				System.gc();
			} else {
				ViewNode.noneId = THJava.currentDepth;
			}
		}
		exitCode = (byte) tabIdx;
		if(THJava.mediaClip != null) {
			THJava.mediaClip.setSource("stop");
			THJava.mediaClip.release();
			THJava.mediaClip = null;
		}
		if(!THJava.sessionStartedFlag) THJava.startSession();
		ensureLayouts();
		THJava.pageRenderer = new DisplayInfo(THJava.instance.getGameCanvas().pageWidth);
		ReaderCanvas canvas = THJava.instance.getGameCanvas();
		ReaderCanvas.contentHeight = DisplayInfo.cellHeight - (-canvas.scrollY + canvas.marginTop);
		Progress.position = 0;
		int yy = DisplayInfo.cellHeight;
		active = true;
		if(THJava.useCache && !THJava.inBrowsePanel) {
			if(ViewNode.find(THJava.currentDepth) != null || ViewNode.pending != null) {
				ViewNode node;
				if(ViewNode.pending != null) {
					node = ViewNode.pending;
				} else {
					node = ViewNode.find(THJava.currentDepth);
				}
				node.hScrollBar = ReaderCanvas.hScroll;
				node.vScrollBar = ReaderCanvas.vScroll;
				if(page != null && page.root != null) {
					int xx = page.root.getOffsetX() + THJava.instance.getGameCanvas().marginLeft;
					int yyy = page.root.getOffsetY() + THJava.instance.getGameCanvas().marginTop;
					node.left = xx;
					node.top = yyy;
					node.right = THJava.instance.getGameCanvas().viewWidth;
					node.bottom = THJava.instance.getGameCanvas().viewHeight;
					page.flush();
				}
			}
			ViewNode.select( -1);
		} else {
			THJava.savedHistoryMode = THJava.historyMode;
			THJava.savedHistoryCount = THJava.historyCount;
			THJava.historyMode = 0;
			THJava.historyCount = 0;
		}
		ReaderCanvas.renderMode = 0;
		ReaderCanvas.currentItem = null;
		String label = "";
		byte[] linkRaw = null;
		if(page != null && !THJava.panelOpen) {
			if(!THJava.useCache && savedPage == null && page.type == 0) {
				savedPage = page;
				savedLayoutA = ReaderCanvas.hScroll;
				savedLayoutB = ReaderCanvas.vScroll;
				updateOffsets();
			}
			if(page != null) {
				lastContent = page.url;
				label = page.title;
				linkRaw = page.extra;
			}
		}
		THJava.panelOpen = false;
		itemCount = 0;
		// The view mode is saved only when entering the panel, so a second call does not overwrite
		// it with the panel's mode 0.
		if(!THJava.inBrowsePanel) pendingFlags = (byte) THJava.instance.getGameCanvas().viewMode;
		if(THJava.instance.getGameCanvas().viewMode != 0) THJava.instance.getGameCanvas().setViewMode(0);
		currentLayout = mediumLayout;
		currentPage = new Page((byte) 1);
		THJava.inBrowsePanel = true;
		THJava.inMediaMode = false;
		if(THJava.searchActive) THJava.instance.onCommand(97);
		if(THJava.linkPending) THJava.clearSearch();
		if((ReaderCanvas.lockState & 0x02) < 2) {
			THJava.instance.getGameCanvas().resetView();
		}
		int pageWidth = THJava.instance.getGameCanvas().pageWidth;
		int baseHeight = computeContentHeight();
		int d1 = largeLayout.getSize();
		currentPage.pageWidth = pageWidth;
		currentPage.pageHeight = baseHeight;
		if(lastContent != null) {
			currentPage.url = lastContent;
			currentPage.title = label;
			currentPage.extra = linkRaw;
		}
		int cbw = THJava.instance.getGameCanvas().getPageBuffer().getWidth();
		int cbh = THJava.instance.getGameCanvas().getPageBuffer().getHeight();
		Callback topCb;
		(topCb = new Callback(0, 0, 0, cbw, cbh, pageWidth, baseHeight, 0)).kind = 1;
		currentPage.addItem(topCb);
		ColorItem clr = new ColorItem(0xFFFFFF);
		currentPage.addItem(clr);
		ShapeItem background = new ShapeItem(0, 0, pageWidth, baseHeight, currentPage.current);
		currentPage.addItem(background);
		yy += 14;
		int inputW = THJava.instance.getGameCanvas().pageWidth - 12;
		// Button width is a tenth of the input width, kept within 19 to 25, plus 9 when more than
		// one item exists. At page width 240 this gives inputW 228, button 22, input (228 - 22) /
		// 3 = 68 and prefix 136.
		int btnW = Math.min(Math.max(inputW / 10, 19), 25);
		if(Config.items.size() > 1) btnW += 9;
		inputW = (inputW - btnW) / 3;
		int prefixW = inputW << 1;
		TextFieldItem prefixItem;
		(prefixItem = new TextFieldItem(4, yy, prefixW, 0, 0, 2, Codec.encode("www."), currentPage.current, false, 0, 0)).kind = 1;
		currentPage.addItem(prefixItem);
		AccountUtil.accountField = prefixItem;
		TextFieldItem urlInputField;
		(urlInputField = new TextFieldItem(prefixW + 8, yy, inputW, 0, 6, 2, Codec.encode(""), currentPage.current, false, 0, 0)).kind = 1;
		currentPage.addItem(urlInputField);
		EditableItem urlField;
		(urlField = new EditableItem(prefixW + 8 + inputW, yy, btnW, prefixItem.getHeight(), null, topCb, "", "", THJava.instance.getGameCanvas().searchIcon, false, false)).inputMode = 4;
		urlField.kind = 1;
		urlField.setStyle(2, false);
		urlField.setColor(0xA8DCE8);
		currentPage.addItem(urlField);
		currentPage.currentItem = urlField;
		yy += (prefixItem.getHeight() + 4);
		ColorItem foreground = new ColorItem(0x808080);
		ColorItem bgColor = new ColorItem(0xC0C0C0);
		currentPage.addItem(foreground);

		ShapeItem line = new ShapeItem(0, yy + 4, THJava.instance.getGameCanvas().pageWidth, 1, currentPage.current);
		currentPage.addItem(line);
		currentPage.addItem(bgColor);
		line = new ShapeItem(0, yy + 5, THJava.instance.getGameCanvas().pageWidth, 1, currentPage.current);
		currentPage.addItem(line);
		yy += 10;
		btnW = cbw / 3;
		// Index handed to each tab: three more than the children added so far, which counts the
		// three tabs themselves.
		int pad = currentPage.root.children.size() + 3;
		AccountUtil firstTab;
		(firstTab = new AccountUtil(0, yy, btnW - 2, d1 + 6, (byte) 0, tabIdx == 0, pad, topCb)).kind = 1;
		currentPage.addItem(firstTab);
		AccountUtil secondTab, thirdTab;
		(secondTab = new AccountUtil(btnW, yy, btnW - 2, d1 + 6, (byte) 2, tabIdx == 2, pad, topCb)).kind = 1;
		currentPage.addItem(secondTab);
		(thirdTab = new AccountUtil(btnW + btnW, yy, btnW, d1 + 6, (byte) 1, tabIdx == 1, pad, topCb)).kind = 1;
		currentPage.addItem(thirdTab);
		ReaderCanvas.layoutView();
		THJava.refreshMenu();
		THJava.instance.getGameCanvas().setRendering(false);
	}

	public static void setReader(CachedStream reader) {
		PageLoader.reader = reader;
	}

	public static CachedStream getReader() {
		return reader;
	}

	/**
	 * Same coding as readVarInt but from a plain stream. At end of stream read returns -1, which
	 * as a byte has its high bit set, so the loop ends instead of spinning.
	 */
	static final int readVarIntFromStream(InputStream is) {
		try {
			int value = 0;
			for(;;) {
				byte b = (byte) is.read();
				value = value << 7 | b & 0x7F;
				if((b & 0x80) != 0) return value;
			}
		} catch(Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Parses a block starting with a 4-byte big-endian version token. Mode 0 reads favourites
	 * after removing earlier kind-2 entries, with a config version (0 stops here) and title. Mode
	 * 1 replaces all items. Each record holds a name, in mode 0 a text, then a priority and
	 * payload, and is inserted in order at the front.
	 */
	private static void loadRecords(byte data[], int mode, Vector items) {
		int versionToken = 0;
		try {
			versionToken = data[0] << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
			ByteArrayInputStream dis = new ByteArrayInputStream(data, 4, data.length - 4);
			if(mode == 0) {
				for(int i = items.size() - 1; i >= 0; i--) {
					if(((Account) items.elementAt(i)).kind == 2) items.removeElementAt(i);
				}
				Config.title = "";
				int sLen;
				if((Config.version = readVarIntFromStream(dis)) == 0) return;
				if((sLen = readVarIntFromStream(dis)) > 0) {
					byte[] tData = new byte[sLen];
					dis.read(tData);
					Config.title = Codec.decode(tData);
				} else {
					Config.title = "";
				}
			}
			int count = readVarIntFromStream(dis);
			if(mode == 1) {
				Config.items.removeAllElements();
				if(count > 0)
					Config.selectedIndex = 0;
				else
					Config.selectedIndex = -1;
			}
			for(int index = 0; index < count; index++) {
				Account item = new Account();
				byte[] nameData = new byte[readVarIntFromStream(dis)];
				dis.read(nameData);
				item.name = Codec.decode(nameData);
				if(mode == 0) {
					byte[] textData = new byte[readVarIntFromStream(dis)];
					dis.read(textData);
					item.text = Codec.decode(textData);
					item.kind = 2;
				}
				item.priority = readVarIntFromStream(dis);
				item.payload = new byte[readVarIntFromStream(dis)];
				dis.read(item.payload);
				items.insertElementAt(item, index);
			}
		} catch(Exception e) {
			// a malformed block stores version 0
			versionToken = 0;
		} finally {
			if(mode == 0) {
				Config.lastError = versionToken;
				Config.dirtyFlag = true;
				config.flush();
			}
			if(mode == 1) {
				Config.lastCode = versionToken;
				Config.finish();
			}
		}
	}

	/**
	 * Answers from stored device data: record 1 is the device code, later records are property
	 * names, and the answer is "~" plus each property value and "~". Missing properties and blank
	 * records give empty values, and stores with one record or fewer give an empty answer.
	 */
	static String readDeviceData() {
		String result = "";
		try {
			RecordStore store;
			int recCount;
			if((recCount = (store = RecordStore.openRecordStore("devicedata", true)).getNumRecords()) > 1) {
				result = "~";
				deviceCode = Integer.parseInt(new String(store.getRecord(1)));
				for(int i = 2; i <= recCount; i++) {
					String key;
					if((key = new String(store.getRecord(i)).trim()).length() > 0
							&& ((key = System.getProperty(key)) == null || key.equals("null"))) {
						key = "";
					}
					result += key + "~";
				}
			}
			store.closeRecordStore();
		} catch(Exception exc) {
		}
		if(result == null) return "";
		return result;
	}

	/**
	 * Stores a device data request and answers it. After a 4-byte code, the text must start and
	 * end with '~'. Segments end at '~', and '|' separates fallback property names tried in order:
	 * "~a|b~" with a unset and b set stores "b" and answers "~" plus b's value and "~". A segment
	 * with no value stores a space.
	 */
	private static String writeDeviceData(byte[] reqData) {
		String result = "";
		try {
			int commandToken = reqData[0] << 24 | (reqData[1] & 0xFF) << 16 | (reqData[2] & 0xFF) << 8 | reqData[3] & 0xFF;
			result = "~";
			String readData = new String(reqData, 4, reqData.length - 4);
			boolean wrote = false;
			int remaining = readData.length();
			// Text not framed by '~' at both ends returns null, so case 81 adds no reply.
			if(!(readData.charAt(remaining - 1) == '~' && readData.charAt(0) == '~')) return null;
			int firstIdx = readData.indexOf('~');
			readData = readData.substring(firstIdx + 1);
			try {
				RecordStore.deleteRecordStore("devicedata");
			} catch(Exception e) {
			}
			RecordStore store = RecordStore.openRecordStore("devicedata", true);
			byte[] buf = Integer.toString(commandToken).getBytes();
			store.addRecord(buf, 0, buf.length);
			deviceCode = commandToken;
			while(!wrote) {
				int idx = readData.indexOf('|');
				int idy = readData.indexOf('~');
				if(idx == -1 && idy == -1) break;
				String key;
				String value;
				if(idx != -1 && idx < idy) {
					value = System.getProperty(key = readData.substring(0, idx));
					if(value != null && (value.equals("null") || value.equals(""))) value = null;
				} else if((value = System.getProperty(key = readData.substring(0, idy))) == null || value.equals("null")) {
					value = " ";
				}
				if(value != null) {
					// A missing value stores the space instead of the key, so readDeviceData
					// answers an empty value for it.
					byte[] data = (value.equals(" ")) ? value.getBytes() : key.getBytes();
					store.addRecord(data, 0, data.length);
					result += value.trim() + "~";
					idx = idy;
				}
				if(idx + 1 >= remaining) {
					wrote = true;
				} else {
					remaining -= idx + 1;
					readData = readData.substring(idx + 1);
				}
			}
			store.closeRecordStore();
		} catch(Exception e) {
		}
		return result;
	}

	/**
	 * Clears all four layout references; initLayouts calls this before reading new sizes.
	 */
	public static void clearLayouts() {
		smallLayout = mediumLayout = largeLayout = currentLayout = null;
	}

	/**
	 * Releases spare capacity in the palette vector, which the finally block leaves empty.
	 */
	final void compact() {
		cachedItems.trimToSize();
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
