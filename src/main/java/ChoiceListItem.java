/*
 * Page widget for a choice control. It draws either as an open list with the selected row
 * highlighted, or as a closed drop-down box showing only the selected entry and an arrow button.
 * Entries are split from a byte array at construction. Painting uses PageLoader's shared graphics
 * and clip, offset by the frame's scroll position. Setting font switches text drawing from the
 * layout's drawText to plain Graphics calls. A pointer press inside the bounds opens a MenuList
 * for this item, unless a request is busy or input is locked.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChoiceListItem extends PageItem {
    Vector items = new Vector();
    boolean dropDown;
    short selectedIndex;
    ScreenListener owner;
    byte pendingIndex;
    Codec metrics = PageLoader.currentLayout;
    Font font = null;

    public ChoiceListItem(int x, int y, int w, int h, byte[] itemsData,
                          int selectedIdx, Callback cb, boolean isDropDown) {
        dropDown = isDropDown;
        if (itemsData != null) {
            parseItems(itemsData);
        }
        setBounds(x, y, w, h);
        selectedIndex = (short) selectedIdx;
        frame = cb;
        kind = 1;
        owner = null;
        font = null;
        pendingIndex = -1;
    }

    // entries are UTF-8 strings, each terminated by a -2 byte
    private void parseItems(byte[] data) {
        int start = 0;
        // Only spans that end in a -2 byte become entries, so bytes after the last separator are
        // dropped.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == -2) {
                String item = "";
                // Adjacent separators, or a leading one, add no entry. For example, 'A', -2, -2,
                // 'B', -2 yields two entries. A span that fails UTF-8 decoding is still added, as
                // an empty string.
                if (i > start) {
                    try {
                        item = new String(data, start, i - start, "UTF-8");
                    } catch (Exception e) {
                    }
                    items.addElement(item);
                }
                start = i + 1;
            }
        }
    }

    final void paint() {
        Graphics g = PageLoader.graphics;
        Codec ddf = PageLoader.smallLayout;
        // x and y are page coordinates; subtracting the frame's scroll gives the position on
        // screen.
        int drawX = x - frame.getOffsetX();
        int drawY = y - frame.getOffsetY();
        int w = getWidth();
        int h = getHeight();
        int savedColor = g.getColor();

        if (font != null) {
            g.setFont(font);
        }

        if (!dropDown) {
            g.setColor(0xFFFFFF);
            // Without an explicit font, backgrounds go through ReaderCanvas.fillRectClipped
            // instead of a plain fillRect.
            if (font != null) {
                g.fillRect(drawX, drawY, w, h);
            } else {
                Crypto.fillRectClipped(drawX, drawY, w, h, g);
            }
            g.setColor(0x7F9DB9);
            g.drawRect(drawX, drawY, w - 1, h - 1);
            g.setColor(0xF6F6F6);
            // The clip is saved and narrowed to the box so that rows cannot draw outside it; the
            // restoreClip at the end of this branch must stay paired with this call.
            PageLoader.saveClip();
            g.clipRect(drawX, drawY, w, h);

            int totalItems = items.size();
            int visibleItems = h / ddf.lineHeight();
            int scrollOffset = 0;
            // With visibleItems 4 and selectedIndex 6, the offset is 6 - 4 + 2 + 1 = 5. With 10
            // items it stays at min(5, 10 - 4) = 5, so the selection lands in the second row.
            if (selectedIndex >= visibleItems) {
                scrollOffset = selectedIndex - visibleItems + visibleItems / 2 + 1;
            }
            // The clamp never lets the start go below 0, so short lists always begin at the first
            // entry.
            int startIdx = Math.max(Math.min(scrollOffset, totalItems - visibleItems), 0);
            int displayRow = 0;

            // Rows beyond the box are still iterated over; the clip set above hides them.
            for (int idx = startIdx; idx < totalItems; idx++) {
                String item = (String) items.elementAt(idx);
                int textColor = 0;
                int py = displayRow * ddf.lineHeight();
                if (selectedIndex == idx) {
                    g.setColor(0x316AC5);
                    if (font != null) {
                        g.fillRect(drawX + 1, drawY + 1 + py, w - 3, 9);
                    } else {
                        Crypto.fillRectClipped(drawX + 1, drawY + 1 + py, w - 3, ddf.lineHeight() + 1, g);
                    }
                    textColor = 0xFFFFFF;
                }
                g.setColor(textColor);
                if (font != null) {
                    g.drawString(item, drawX + 3, drawY + 1 + py, Graphics.TOP | Graphics.LEFT);
                } else {
                    ddf.draw(g, item, drawX + 3, drawY + 1 + py + ddf.ascent());
                }
                displayRow++;
            }
            PageLoader.restoreClip();
        } else {
            // An empty list shows a single space instead of indexing into items.
            String selectedItem = items.size() > 0 ? (String) items.elementAt(selectedIndex) : " ";
            g.setColor(0xFFFFFF);
            if (font != null) {
                g.fillRect(drawX, drawY, w, h);
            } else {
                Crypto.fillRectClipped(drawX, drawY, w, h, g);
            }
            g.setColor(0x7F9DB9);
            g.drawRect(drawX, drawY, w - 1, h - 1);
            // The rightmost h-by-h square holds the arrow button; the text clip below excludes it
            // so long entries stop before the button.
            g.drawLine(drawX + w - h, drawY, drawX + w - h, drawY + h - 1);
            Crypto.drawBox(g, drawX + w - h + 1, drawY + 1, h - 2, h - 2, -3947581, -11842738, 0, 0, 0);
            Crypto.drawDropArrow(PageLoader.graphics, drawX + w - h + 1, drawY + 1, h - 2, h - 2);
            PageLoader.saveClip();
            g.clipRect(drawX, drawY, w - h, h);
            g.setColor(0x000000);
            if (font != null) {
                g.drawString(selectedItem, drawX + 2, drawY + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                ddf.draw(g, selectedItem, drawX + 2, drawY + 1 + ddf.ascent());
            }
            PageLoader.restoreClip();
        }

        // In a non-zero view mode with a redraw pending, the canvas is also asked to draw this
        // item.
        if (THJava.instance.getGameCanvas().viewMode != 0 && ReaderCanvas.redrawPending) {
            THJava.instance.getGameCanvas().drawItem(this, 0, null);
        }

        g.setColor(savedColor);
    }

    final boolean handlePointerPressed(int px, int py) {
        // While a request is busy, the press is consumed by returning true, without opening
        // anything.
        if (RequestSender.busy) {
            return true;
        } else if (!ReaderCanvas.inputLocked && isInside(px, py)) {
            MenuList list = new MenuList(this);
            list.activateItem();
            return true;
        }
        return false;
    }

    /**
     * Produces the tag, then "<dm," for a drop-down or "<lm," for a list, then the selected index,
     * ">" and CRLF.
     */
    final String toMarkup() {
        return new StringBuffer().append(getTag()).append(dropDown ? "<dm," : "<lm,")
                .append(selectedIndex).append(">\r\n").toString();
    }
}
