import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Small helpers: the clock, text fitting (truncate, wrapText), sizes and dates as text, request
 * tokens, and the drawing of gradient boxes, the focus ring, the drop-down arrow and clipped fills.
 */
final class Crypto {
    static final String ellipsis = "...";
    private static final Random random = new Random();

    static long now() {
        return System.currentTimeMillis();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private static int width(Object font, String s) {
        return font instanceof Codec ? ((Codec) font).measure(s) : ((Font) font).stringWidth(s);
    }

    /** Cuts text to width (font: a Font or a Codec), ending it with "..."; dotsWidth -1 measures it. */
    static String truncate(String text, int width, Object font, int dotsWidth) {
        if (text == null || width(font, text) <= width) {
            return text;
        }
        if (dotsWidth < 0) {
            dotsWidth = width(font, ellipsis);
        }
        int n = text.length();
        while (n > 0 && width(font, text.substring(0, n)) + dotsWidth > width) {
            n--;
        }
        return text.substring(0, n) + ellipsis;
    }

    /** Adds the lines of text that fit width, broken at spaces and line ends, to lines (or a new Vector). */
    static Vector wrapText(String text, int width, Font font, Vector lines) {
        if (lines == null) {
            lines = new Vector();
        }
        if (text == null) {
            return lines;
        }
        int start = 0;
        int len = text.length();
        while (start < len) {
            int end = start;
            int lastSpace = -1;
            while (end < len && text.charAt(end) != '\n'
                    && (end == start || font.substringWidth(text, start, end - start + 1) <= width)) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < len && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            lines.addElement(text.substring(start, end));
            start = end < len && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
        }
        return lines;
    }

    static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return (bytes >> 10) + " KB";
        }
        return (bytes >> 20) + "." + ((bytes & 0xFFFFF) * 10 >> 20) + " MB";
    }

    /** style 1: day.month.year; 3: with the time of day. */
    static String formatDate(long time, int style) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        String s = c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
        if (style == 3) {
            int m = c.get(Calendar.MINUTE);
            s = s + " " + c.get(Calendar.HOUR_OF_DAY) + (m < 10 ? ":0" : ":") + m;
        }
        return s;
    }

    /** A fresh random token for a request. */
    static String nextToken() {
        return String.valueOf(random.nextInt() & 0x7FFFFFFF);
    }

    /** Fills the box with a gradient from color1 to color2: downwards (vertical 0) or rightwards (1). */
    static void drawBox(Graphics g, int x, int y, int w, int h, int color1, int color2,
                        int unused1, int unused2, int vertical) {
        int steps = vertical == 0 ? h : w;
        for (int i = 0; i < steps; i++) {
            int r = mix(color1 >> 16 & 0xFF, color2 >> 16 & 0xFF, i, steps);
            int gr = mix(color1 >> 8 & 0xFF, color2 >> 8 & 0xFF, i, steps);
            int b = mix(color1 & 0xFF, color2 & 0xFF, i, steps);
            g.setColor(r << 16 | gr << 8 | b);
            if (vertical == 0) {
                g.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    private static int mix(int a, int b, int i, int n) {
        return n <= 1 ? a : a + (b - a) * i / (n - 1);
    }

    /** The light ring inside a selected widget's frame. */
    static void drawGlyph(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFFFFF);
        g.drawRoundRect(x, y, w - 5, h - 5, 10, 10);
    }

    /** The downward arrow of a drop-down button. */
    static void drawDropArrow(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        int cx = x + w / 2;
        int cy = y + h / 2;
        int d = Math.max(w / 4, 2);
        g.fillTriangle(cx - d, cy - d / 2, cx + d, cy - d / 2, cx, cy + d / 2);
    }

    /** Fills only the part of the rectangle inside the clip. */
    static void fillRectClipped(int x, int y, int w, int h, Graphics g) {
        int x1 = Math.max(x, g.getClipX());
        int y1 = Math.max(y, g.getClipY());
        int x2 = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int y2 = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (x2 > x1 && y2 > y1) {
            g.fillRect(x1, y1, x2 - x1, y2 - y1);
        }
    }
}
