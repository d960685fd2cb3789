/*
 * Represents one entry of a widget list: an icon, a title and a body laid out into wrapped lines
 * and painted as a gradient card, with an optional selection frame. Two static lists are kept,
 * widgets and savedWidgets. Each is an array that grows by three, with its own count. readRecords
 * fills both lists from a tagged byte stream, and savedWidgets is mirrored to the
 * "installedwidget" record store through toBytes and fromBytes. syncWidgets reloads from the
 * store, hands the lists to an open MenuList overlay or opens a new one, and logWidget sends a
 * markup line describing the action. layout must run before paint, because paint uses the lines,
 * lineInfo, width and height that layout sets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

final class ListItem {
    /**
     * Set by layout to the computed card height, which replaces the height passed in.
     */
    int height;
    Image icon;
    /**
     * Written to the store by toBytes and changed by updateInstalled; in list modes 35 and 36 it
     * also makes paint draw an extra status line.
     */
    boolean installed;
    private byte[] iconBytes;

    private String title;
    private String body;

    private int revision;
    /**
     * Acts as the identity key: addWidget skips duplicates and updateInstalled finds entries by
     * comparing this value alone.
     */
    private int widgetId;

    private Vector lines;
    // low byte: number of title lines; next byte: number of body lines; bit 16: text was cut off
    private int lineInfo;
    /**
     * Holds the style passed to layout, 0, 1 or 2; paint reads it to place the icon and text.
     */
    private byte layoutMode = 0;
    /**
     * Shared by all items and computed once, on the first layout, as (min(viewWidth, viewHeight) -
     * 80) / 2; a 240-pixel side gives 80. It serves both as the width of the icon column and as
     * the height of the icon area.
     */
    private static int textWidth = -1;
    /**
     * Loaded once at class initialisation and drawn, rotated, into each corner of the selection
     * frame.
     */
    private static Image cornerImage = ImageItem.loadImage("/corner.png");
    private int width;

    /**
     * Reverses toBytes. It reads the id, the revision, the installed flag, then the title and body
     * as modified UTF-8, then an icon length followed by that many bytes. It returns null for null
     * input, for any read error, or when the declared icon length is larger than the bytes
     * remaining. An icon that fails to decode leaves icon null but keeps iconBytes, so layout can
     * try again.
     */
    private static ListItem fromBytes(byte[] data) {
        if (data == null) return null;
        ListItem item = new ListItem();
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            item.widgetId = dis.readInt();
            item.revision = dis.readInt();
            item.installed = dis.readBoolean();

            item.title = dis.readUTF();
            item.body = dis.readUTF();

            int imgLen = dis.readInt();
            if (imgLen > dis.available()) {
                return null;
            }
            if (imgLen > 0) {
                item.iconBytes = new byte[imgLen];
                dis.read(item.iconBytes);
                try {
                    item.icon = Image.createImage(item.iconBytes, 0, imgLen);
                } catch (Exception e) {
                }
            }
            dis.close();
        } catch (Exception e) {
            return null;
        }
        return item;
    }

    /**
     * Field order must stay in step with fromBytes. A missing icon is written as length 0, which
     * fromBytes reads back as no icon. Any exception, including writeUTF rejecting a null title or
     * body, makes the method return null.
     */
    private byte[] toBytes() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(widgetId);
            dos.writeInt(revision);
            dos.writeBoolean(installed);

            dos.writeUTF(title);
            dos.writeUTF(body);

            if (iconBytes == null) {
                dos.writeInt(0);
            }
            else {
                dos.writeInt(iconBytes.length);
                dos.write(iconBytes);
            }
            dos.flush();
            data = bos.toByteArray();
            dos.close();
        } catch (Exception e) {
        }
        return data;
    }

    public ListItem() {
    }

    /**
     * Builds the text lines and the final card height for one of three styles. Style 0 puts the
     * text below the icon area, wrapped to textWidth. Style 2 does the same but wraps to the card
     * width minus 26. Style 1 places the text beside the icon, with one truncated title line and
     * the body cut down to what fits in a textWidth-high area. The widgetHeight argument only
     * seeds height and is always overwritten.
     */
    final void layout(int widgetWidth, int widgetHeight, byte style, int widgetItemId) {
        if (textWidth == -1) {
            int canvasW = Math.min(THJava.instance.getGameCanvas().viewHeight,
                    THJava.instance.getGameCanvas().viewWidth);
            textWidth = (canvasW - 80) >> 1;
        }

        // Icon bytes that failed to decode earlier, in fromBytes or readRecords, are decoded again
        // here on every layout until one attempt succeeds.
        if (icon == null && iconBytes != null) {
            try {
                icon = Image.createImage(iconBytes, 0, iconBytes.length);
            } catch (Exception e) {
            }
        }

        width = widgetWidth;
        height = widgetHeight;
        // The 26 matches the 13-pixel margin that paint leaves on each side of the text and icon.
        int contentWidth = widgetWidth - 26;

        int cellWidth = textWidth;
        // Starts as the height of the icon area; styles 0 and 2 then add the text height to it.
        int availableHeight = textWidth;
        layoutMode = style;
        lines = null;

        if (layoutMode == 0 || layoutMode == 2) {
            int wrapWidth = cellWidth;
            if (layoutMode == 2) {
                wrapWidth = contentWidth;
            }
            lines = Crypto.wrapText(title, wrapWidth,
                    DisplayInfo.bodyFont, lines);
            lineInfo = lines.size();
            lines = Crypto.wrapText(body, wrapWidth,
                    DisplayInfo.bodyFont, lines);
            // For a 2-line title and a 3-line body, lineInfo becomes 2 | (3 << 8) = 770.
            lineInfo |= (lines.size() - lineInfo) << 8;

            // An installed item shown in list mode 35 or 36 reserves one extra line for the status
            // string that paint draws after the text; mode 36 also the 10 pixels paint adds.
            if (installed && (widgetItemId == 35 || widgetItemId == 36)) {
                availableHeight += DisplayInfo.bodyFont.getHeight();
            }
            if (widgetItemId == 36) {
                availableHeight += 10;
            }
            availableHeight += DisplayInfo.bodyFont.getHeight() * lines.size();
        }
        else if (layoutMode == 1) {
            // With textWidth 80 and a 16-pixel font this gives 5 lines, or 4 for an installed item
            // in mode 35. The result is never allowed below 1.
            int maxLines = availableHeight / DisplayInfo.bodyFont.getHeight();
            if (installed && widgetItemId == 35) {
                --maxLines;
            }
            if (maxLines <= 0) {
                maxLines = 1;
            }

            lines = new Vector();
            // The width left beside the icon is the content width minus the icon column and the
            // 10-pixel gap that paint adds to cursorX.
            lines.addElement(Crypto.truncate(title, contentWidth - textWidth - 10,
                    DisplayInfo.bodyFont, -1));
            lineInfo = lines.size();
            lines = Crypto.wrapText(body, contentWidth - textWidth - 10,
                    DisplayInfo.bodyFont, lines);
            lineInfo |= (lines.size() - lineInfo) << 8;

            // With 1 title line, 6 body lines and maxLines 4, the vector is cut to 4 lines. Title
            // count stays min(4, 1) = 1, body count becomes 3, and bit 16 is set so that paint
            // draws the continuation string.
            if (lines.size() > maxLines) {
                lines.setSize(maxLines);
                lineInfo = Math.min(maxLines, lineInfo & 255);
                lineInfo |= (lines.size() - lineInfo) << 8;
                lineInfo |= 65536;
            }
        }

        lines.trimToSize();
        // In style 1 the height is just textWidth plus margins, because the text sits beside the
        // icon and is already capped to that height. In styles 0 and 2 it also includes every text
        // line.
        availableHeight += 26;
        height = availableHeight;
    }

    /**
     * Draws the card at yPos, across the full page buffer width, using the size set by layout.
     * Mode 36 splits the background into two halves with opposite gradients; other modes use a
     * single gradient. When selected, it draws a frame with four 10-pixel gradient edges, the
     * corner image rotated into each corner, a filled centre and a glyph. It then draws the text
     * lines, followed by a status or continuation string, and restores the original colour.
     */
    final void paint(Graphics g, int yPos, boolean selected, int widgetItemId) {
        int widgetWidth = width;
        int widgetHeight = height;

        int savedColor = g.getColor();

        if (widgetItemId == 36) {
            Crypto.drawBox(g, 0, yPos,
                    THJava.instance.getGameCanvas().getPageBuffer().getWidth(),
                    widgetHeight >> 1,
                    13619151, 11053224, 0, 0, 0);
            Crypto.drawBox(g, 0, yPos + (widgetHeight >> 1),
                    THJava.instance.getGameCanvas().getPageBuffer().getWidth(),
                    widgetHeight >> 1,
                    11053224, 13619151, 0, 0, 0);
        }
        else {
            Crypto.drawBox(g, 0, yPos,
                    THJava.instance.getGameCanvas().getPageBuffer().getWidth(),
                    widgetHeight,
                    13619151, 11053224, 0, 0, 0);
        }

        if (selected) {
            int selX = 3;
            int selY = yPos + 3;
            int selW = widgetWidth - 6;
            int selH = widgetHeight - 6;

            int borderLight = 8825563;
            int borderDark = 3893453;

            Crypto.drawBox(g, selX + 10, selY, selW - 20, 10, borderLight, borderDark, 0, 0, 0);
            Crypto.drawBox(g, selX, selY + 10, 10, selH - 20, borderLight, borderDark, 0, 0, 1);
            Crypto.drawBox(g, selX + selW - 10, selY + 10, 10, selH - 20, borderDark, borderLight, 0, 0, 1);
            Crypto.drawBox(g, selX + 10, selY + selH - 10, selW - 20, 10, borderDark, borderLight, 0, 0, 0);

            int cw = cornerImage.getWidth();
            int ch = cornerImage.getHeight();
            // Transforms 0, 5, 3 and 6 are the Sprite constants for no rotation and rotations of
            // 90, 180 and 270 degrees. Anchor 20 is TOP | LEFT, so each corner image sits flush
            // inside the frame.
            g.drawRegion(cornerImage, 0, 0, cw, ch, 0, selX, selY, 20);
            g.drawRegion(cornerImage, 0, 0, cw, ch, 5, selX + selW - 10, selY, 20);
            g.drawRegion(cornerImage, 0, 0, cw, ch, 3, selX + selW - 10, selY + selH - 10, 20);
            g.drawRegion(cornerImage, 0, 0, cw, ch, 6, selX, selY + selH - 10, 20);

            g.setColor(borderDark);
            g.fillRect(selX + 10, selY + 10, selW - 20, selH - 20);

            Crypto.drawGlyph(g, selX + 4, selY + 4, selW - 4, selH - 4);
        }

        int cursorX = 13;
        int cursorY = yPos + 13;

        if (icon != null) {
            if (layoutMode == 2) {
                int iconX = 13 + (widgetWidth - icon.getWidth()) >> 1;
                g.drawImage(icon, iconX, cursorY, 20);
            }
            else {
                g.drawImage(icon, cursorX, cursorY, 20);
            }
        }

        // Style 1 moves the text to the right of the icon column; styles 0 and 2 move it below the
        // icon area, which is textWidth high.
        if (layoutMode == 1) {
            cursorX += textWidth + 10;
        }
        else {
            cursorY += textWidth;
        }

        // Mode 36 adds 10 pixels here, matching the extra room it uses for its split background.
        if (widgetItemId == 36) {
            cursorY += 10;
        }

        g.setColor(0);
        g.setFont(DisplayInfo.titleFont);
        int lineHeight = DisplayInfo.titleFont.getHeight();

        // Title lines use titleFont. The font switches to bodyFont when the index reaches the
        // title line count stored in the low byte of lineInfo.
        for (int i = 0; i < lines.size(); ++i) {
            if (i == (lineInfo & 255)) {
                g.setFont(DisplayInfo.bodyFont);
                lineHeight = DisplayInfo.bodyFont.getHeight();
            }
            g.drawString((String) lines.elementAt(i), cursorX, cursorY, 0);
            cursorY += lineHeight;
        }

        g.setFont(DisplayInfo.bodyFont);

        // Installed items in modes 35 and 36 show string 279 in white after the text. If the text
        // was cut off, string 278 is right-aligned at widgetWidth - 10 (anchor 24 is TOP | RIGHT).
        // This happens only when widgetWidth - 13 exceeds cursorX plus the combined width of both
        // strings, so the two never overlap.
        if (installed && (widgetItemId == 35 || widgetItemId == 36)) {
            g.setColor(16777215);
            g.drawString(StringTable.get(279), cursorX, cursorY, 0);

            if ((lineInfo & 65536) == 65536) {
                int textW = g.getFont().stringWidth(
                        new StringBuffer().append(StringTable.get(279))
                                .append(StringTable.get(278)).toString());
                int rightX = 0 + (widgetWidth - 3 - 10);
                if (rightX > cursorX + textW) {
                    g.setColor(0);
                    g.drawString(StringTable.get(278),
                            0 + widgetWidth - 10, cursorY, 24);
                }
            }
        }
        else if ((lineInfo & 65536) == 65536) {
            // In every other case, cut-off text gets string 278 in black on the line after the
            // text.
            g.setColor(0);
            g.drawString(StringTable.get(278), cursorX, cursorY, 0);
        }

        g.setColor(savedColor);
    }

    /**
     * Set by saveToStore to the item whose append failed because the record store was full.
     */
    static ListItem pendingWidget = null;

    /**
     * Live list, addressed as target 0; entries past widgetCount may be null.
     */
    static ListItem[] widgets;
    static int widgetCount;
    /**
     * Persisted list, addressed as target 1 and mirrored to the record store; entries past
     * savedCount are null or unused.
     */
    private static ListItem[] savedWidgets;
    private static int savedCount;

    /**
     * In mode 34 it logs action 2 for this item; in mode 35 it forwards command 177 to the list.
     * It always reports the command as handled.
     */
    final boolean handleCommand(MenuList menuList) {
        if (menuList.mode == 34) {
            logWidget(this, 2);
        }
        else if (menuList.mode == 35) {
            menuList.handleCommand(177);
        }
        return true;
    }

    /**
     * Finds the entry with the given id by linear search over the first count items; if there is
     * no match, nothing changes. Setting installed to true appends the item to the store and
     * reverts the flag if that write fails. Setting it to false on a list other than widgets first
     * applies the same change to widgets, then removes the item from savedWidgets and rewrites the
     * whole store.
     */
    private static void updateInstalled(int widgetItemId, boolean installed_, ListItem[] items, int count) {
        int idx;
        for (idx = 0; idx < count && widgetItemId != items[idx].widgetId; ++idx) {
        }
        if (idx < count) {
            items[idx].installed = installed_;
            if (installed_) {
                if (!saveToStore(items[idx])) {
                    items[idx].installed = false;
                }
            }
            else if (items != widgets) {
                if (widgets != null) {
                    // The recursion stops after one level, because it passes widgets itself and so
                    // fails the items != widgets test.
                    updateInstalled(widgetItemId, installed_, widgets, widgetCount);
                }
                ListItem removed;
                if ((removed = items[idx]) != null) {
                    int i;
                    for (i = 0; i < savedCount; ++i) {
                        if (removed == savedWidgets[i]) {
                            // Later entries move down one slot; removing index 1 of [A, B, C]
                            // leaves [A, C] with savedCount 2.
                            for (++i; i < savedCount; ++i) {
                                savedWidgets[i - 1] = savedWidgets[i];
                            }
                            --savedCount;
                            // Clears the freed slot so the array no longer references the removed
                            // item.
                            savedWidgets[savedCount] = null;
                            break;
                        }
                    }
                }
                saveToStore(null);
            }
        }
    }

    // null rewrites the whole store from savedWidgets; otherwise appends the given item
    private static boolean saveToStore(ListItem newItem) {
        boolean success = true;
        if (newItem == null) {
            try {
                // Deleting first means the rewrite starts from an empty store. A failure here,
                // such as the store not existing, is ignored.
                RecordStore.deleteRecordStore("installedwidget");
            } catch (Exception e) {
            }
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("installedwidget", true);

            if (newItem == null) {
                int count = savedCount;
                // Record 1 is a header holding the text "1"; loadFromStore parses it and reads
                // items from record 2 onward.
                byte[] header = String.valueOf(1).getBytes();
                store.addRecord(header, 0, header.length);
                for (int i = 0; i < count; ++i) {
                    byte[] itemData = savedWidgets[i].toBytes();
                    store.addRecord(itemData, 0, itemData.length);
                }
            }
            else {
                // A new store gets its header first, as a rewrite does.
                if (store.getNumRecords() == 0) {
                    byte[] header = String.valueOf(1).getBytes();
                    store.addRecord(header, 0, header.length);
                }
                byte[] itemData = newItem.toBytes();
                store.addRecord(itemData, 0, itemData.length);
            }
        } catch (RecordStoreFullException rsfe) {
            AlertBox.show(StringTable.get(58), StringTable.get(57), 1, 182, 0);
            pendingWidget = newItem;
            success = false;
        } catch (Exception e) {
            success = false;
        }
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Opens the store without creating it, so a missing store returns false. Record 1 must parse
     * as an integer, or the whole load fails. Records 2 through count are decoded and appended to
     * savedWidgets; records that cannot be decoded, and ids already present, are skipped.
     */
    private static boolean loadFromStore() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("installedwidget", false);
            int count = store.getNumRecords();
            int i = 0;
            // i starts at 1 because record IDs begin at 1 and the first record is the header. The
            // pre-increment in the loop therefore reads records 2 through count.
            ++i;
            Integer.parseInt(new String(store.getRecord(1)));
            while (i < count) {
                byte[] data = store.getRecord(++i);
                ListItem restored;
                if ((restored = fromBytes(data)) != null) {
                    addWidget(restored, 1);
                }
            }
        } catch (Exception e) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e2) {
            }
            return false;
        }
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Target 0 selects widgets and any other value selects savedWidgets. An item whose id is
     * already present is ignored. The array is created with three slots and grows by three when
     * full, so a full array of 6 becomes 9, with the existing entries copied across.
     */
    private static void addWidget(ListItem widget, int target) {
        ListItem[] list;
        int count;
        if (target == 0) {
            list = widgets;
            count = widgetCount;
        }
        else {
            list = savedWidgets;
            count = savedCount;
        }

        int i = 0;
        while (i < count) {
            if (widget.widgetId == list[i].widgetId) {
                return;
            }
            ++i;
        }

        if (list == null) {
            list = new ListItem[3];
        }
        else if (count == list.length) {
            ListItem[] newList = new ListItem[count + 3];
            for (i = 0; i < count; ++i) {
                newList[i] = list[i];
            }
            list = newList;
        }

        list[count++] = widget;

        if (target == 0) {
            widgets = list;
            widgetCount = count;
        }
        else {
            savedWidgets = list;
            savedCount = count;
        }
    }

    // 7 bits per byte, most significant first; a byte with the high bit set ends the value
    private static int readVarInt(CachedStream stream) {
        int result = 0;
        byte b;
        do {
            b = stream.readByte();
            // Bytes 0x01, 0x85 decode to (1 << 7) | 5 = 133. The second byte reads as -123 when
            // signed, but masking with 127 and 128 still yields 5 and the end bit.
            result = result << 7 | b & 127;
        } while ((b & 128) == 0);
        return result;
    }

    // a length may not exceed the bytes still left in the stream
    private static int readLength(CachedStream stream) {
        // A negative length is rejected as well. The exception propagates to readRecords, whose
        // catch abandons the rest of the batch.
        int len = readVarInt(stream);
        if (len < 0 || len > stream.position) {
            throw new IllegalArgumentException();
        }
        return len;
    }

    /**
     * Reads one batch whose first byte chooses the target. Types 0 and 1 clear widgets or
     * savedWidgets and append each new item. Types 3 and 4 build standalone items whose installed
     * value updates the matching entry in widgets or savedWidgets. Tagged fields follow: 0 starts
     * an item with its id, then 1 is revision, 2 title, 3 icon, 4 installed flag and 5 body. A tag
     * of -1 ends the batch, and other unknown tags are skipped. A type-1 batch is written through
     * to the store. Any exception silently abandons the remainder.
     */
    static void readRecords(CachedStream stream) {
        try {
            ListItem currentItem = null;
            byte progress = 0;
            byte recordType;
            if ((recordType = stream.readByte()) == 1) {
                savedWidgets = null;
                savedCount = 0;
            }
            else if (recordType == 0) {
                widgets = null;
                widgetCount = 0;
            }

            // Captured once, so each progress value measures how far position has moved from its
            // starting value.
            long streamSize = stream.position;
            while (progress != -1) {
                switch (progress = stream.readByte()) {
                    case 0:
                        currentItem = new ListItem();
                        // The item joins the list before its fields are read, so later tags fill
                        // in an object that is already visible in the list.
                        if (recordType == 1 || recordType == 0) {
                            addWidget(currentItem, recordType);
                        }
                        currentItem.widgetId = readVarInt(stream);
                        try {
                            // With streamSize 1000 and position 750, this gives 25 plus the timer
                            // task's offset. Values of 100 or more are not reported, and any
                            // failure here is ignored so parsing can continue.
                            int percent = (int) ((streamSize - stream.position) * 100L / streamSize);
                            percent += THJava.instance.progress.base;
                            if (percent < 100) {
                                THJava.instance.onTick(percent);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case 1:
                        // Tags 1 to 5 need a preceding tag 0; otherwise currentItem is null, the
                        // resulting exception is caught, and the batch stops.
                        currentItem.revision = readVarInt(stream);
                        break;
                    case 2:
                        int titleLen = readLength(stream);
                        byte[] titleBytes = new byte[titleLen];
                        stream.readFully(titleBytes);
                        currentItem.title = Codec.decode(titleBytes);
                        break;
                    case 3:
                        int imgLen = readLength(stream);
                        byte[] imgBytes = new byte[imgLen];
                        stream.readFully(imgBytes);
                        currentItem.iconBytes = imgBytes;
                        try {
                            currentItem.icon = Image.createImage(imgBytes, 0, imgLen);
                        } catch (Exception e) {
                        }
                        break;
                    case 4:
                        // Only a value of exactly 1 counts as installed.
                        currentItem.installed = readVarInt(stream) == 1;
                        if (recordType == 3) {
                            updateInstalled(currentItem.widgetId, currentItem.installed, widgets, widgetCount);
                        }
                        else if (recordType == 4) {
                            updateInstalled(currentItem.widgetId, currentItem.installed, savedWidgets, savedCount);
                        }
                        break;
                    case 5:
                        int bodyLen = readLength(stream);
                        byte[] bodyBytes = new byte[bodyLen];
                        stream.readFully(bodyBytes);
                        currentItem.body = Codec.decode(bodyBytes);
                }

            }
            // Only a full savedWidgets batch rewrites the store; type 4 updates have already saved
            // or rewritten it inside updateInstalled.
            if (recordType == 1) {
                saveToStore(null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Action 5 opens a mode-36 menu showing only the given item. Action 1 always reloads
     * savedWidgets from the store, and action 3 does so while a widget list (34 to 36) is open;
     * action 0 uses widgets as it stands. An open overlay in mode 34 or 35 has its items replaced.
     * With no overlay, action 0 opens a mode-35 menu of widgets and action 1 opens a mode-34 menu
     * of savedWidgets. With notify set, actions 0 and 1 send a log line only when the relevant
     * list holds no entries.
     */
    static void syncWidgets(int action, boolean notify, ListItem item) {
        if (action == 5) {
            ListItem[] arr = new ListItem[]{item};
            (new MenuList(arr, 1, 36)).openMenu();
        }
        else {
            int oldCount = 0;

            if (action == 1 || action == 3) {
                if (action == 1 || MenuList.isListScreenActive()) {
                    savedWidgets = null;
                    savedCount = 0;
                    loadFromStore();
                    // Taken after the reload, so it reflects what the store actually contained.
                    oldCount = savedCount;
                }
            }
            else if (action == 0) {
                oldCount = widgetCount;
            }

            if (ReaderCanvas.overlay != null) {
                if (ReaderCanvas.overlay.getMode() == 34) {
                    ((MenuList) ReaderCanvas.overlay).setItems(savedWidgets, savedCount);
                }
                else if (ReaderCanvas.overlay.getMode() == 35) {
                    ((MenuList) ReaderCanvas.overlay).setItems(widgets, widgetCount);
                }
            }
            else if (action == 0) {
                (new MenuList(widgets, widgetCount, 35)).openMenu();
            }
            else if (action == 1) {
                (new MenuList(savedWidgets, savedCount, 34)).openMenu();
            }

            if (notify && (action == 1 || action == 0)) {
                if (oldCount == 0) {
                    logWidget(null, action);
                }
            }
        }
    }

    /**
     * Builds a line starting "<WG action". Actions 0 and 1 add the view width and the view height
     * minus the screen inset. Actions 3 and 4 add the widget id. Action 2 adds the width, height,
     * id and revision. The line is closed with ">" and CRLF and passed to THJava.sendMarkup. For
     * example, action 0 on a 240 by 320 view with inset 20 gives "<WG 0 240 300>". Actions 2 to 4
     * with a null widget send only the action number.
     */
    static void logWidget(ListItem widget, int action) {
        String msg = new StringBuffer().append("<WG ").append(action).toString();
        if (action == 0 || action == 1) {
            msg = new StringBuffer().append(msg).append(" ")
                    .append(THJava.instance.getGameCanvas().getViewWidth())
                    .append(" ")
                    .append(THJava.instance.getGameCanvas().getViewHeight() - DisplayInfo.cellHeight).toString();
        }

        if ((action == 3 || action == 4) && widget != null) {
            msg = new StringBuffer().append(msg).append(" ").append(widget.widgetId).toString();
        }

        if (action == 2 && widget != null) {
            msg = new StringBuffer().append(msg).append(" ")
                    .append(THJava.instance.getGameCanvas().getViewWidth())
                    .append(" ")
                    .append(THJava.instance.getGameCanvas().getViewHeight() - DisplayInfo.cellHeight).append(" ").append(widget.widgetId).append(" ").append(widget.revision).toString();
        }

        THJava.sendMarkup(new StringBuffer().append(msg).append(">\r\n").toString(), 0);
    }
}
