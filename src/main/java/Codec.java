import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*
 * The page format's text codec (UTF-8) and the page fonts. A page font has a size (its line
 * height) and draws with the phone's font of that size (small, medium or large). Font data the
 * server sends stays in the record stores "FontData<id>" / "FontDatalpk<pkg><id>"; no bitmap
 * fonts are drawn here, so every zoom mode uses the three native sizes, and those heights are
 * the font codes sent in "<FZ ...>".
 */
final class Codec {
    private static final int[] NATIVE = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    private static Font[] natives;
    private final Font font;
    private final int size;

    /** size: a line height (byIndex 0) or 0, 1, 2 for small, medium, large (byIndex 1). */
    Codec(int size, int byIndex, int flags) {
        int k = byIndex == 1 ? size : 0;
        if (byIndex != 1) {
            for (int i = 1; i < 3; i++) {
                if (font(i).getHeight() <= size) {
                    k = i;
                }
            }
        }
        font = font(Math.max(0, Math.min(k, 2)));
        this.size = byIndex == 1 ? font.getHeight() : size;
    }

    private static Font font(int k) {
        if (natives == null) {
            natives = new Font[3];
            for (int i = 0; i < 3; i++) {
                natives[i] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, NATIVE[i]);
            }
        }
        return natives[k];
    }

    final int getSize() {
        return size;
    }

    final int lineHeight() {
        return font.getHeight();
    }

    final int ascent() {
        return font.getBaselinePosition();
    }

    final int measure(String s) {
        return font.stringWidth(s);
    }

    final int measure(byte[] text) {
        return font.stringWidth(decode(text));
    }

    final int charWidth(char c) {
        return font.charWidth(c);
    }

    /** Draws s with its baseline at y. */
    final void draw(Graphics g, String s, int x, int y) {
        g.setFont(font);
        g.drawString(s, x, y, Graphics.BASELINE | Graphics.LEFT);
    }

    static String decode(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }

    static byte[] encode(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    /** Maps a built-in text into the font's characters; the native fonts take it as it is. */
    static String translate(String s) {
        return s;
    }

    /** Line heights of the small, medium and large page fonts. */
    static int[] readSizes() {
        return new int[] { font(0).getHeight(), font(1).getHeight(), font(2).getHeight() };
    }

    /** The code of font k (0 small, 1 medium, 2 large) of a zoom mode: its line height. */
    static int fontCode(int mode, int k) {
        return font(k).getHeight();
    }

    /** Per font set (the main one, then each stored package) the codes of its fonts. */
    static int[][] fontTable() {
        int sets = 1;
        for (int i = 0; i < Config.records.size(); i++) {
            if (((DataRecord) Config.records.elementAt(i)).state == 1) {
                sets++;
            }
        }
        int[][] table = new int[sets][];
        for (int i = 0; i < sets; i++) {
            table[i] = readSizes();
        }
        return table;
    }

    /** Bitmap fonts are not drawn here. */
    static boolean isSupported(MIDlet midlet) {
        return false;
    }

    /** Drops the cached fonts. */
    static void resetAll() {
        natives = null;
    }

    /** A font package was chosen: the layouts are made anew. */
    static void load(byte pkg) {
        PageLoader.initLayouts();
    }

    /** Deletes stored font data to make room: all of it (-1), else the packages' fonts. */
    static void clearSlot(int mode) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith("FontData") && (mode == -1 || names[i].startsWith("FontDatalpk"))) {
                try {
                    RecordStore.deleteRecordStore(names[i]);
                } catch (Exception e) {
                }
            }
        }
    }

    /** Deletes a font package's stored fonts and marks it not loaded. */
    static void removeSlot(byte pkg) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith("FontDatalpk" + pkg)) {
                try {
                    RecordStore.deleteRecordStore(names[i]);
                } catch (Exception e) {
                }
            }
        }
        for (int i = 0; i < Config.records.size(); i++) {
            DataRecord r = (DataRecord) Config.records.elementAt(i);
            if (r.type == pkg) {
                r.state = 0;
            }
        }
    }

    /** Whether font data of the package is stored. */
    static boolean isRecordAvailable(byte pkg, int mode) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith("FontDatalpk" + pkg)) {
                return true;
            }
        }
        return false;
    }
}
