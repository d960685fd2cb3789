import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The rules the jobs rest on: the answer cache that saving a page replays, the page format's text, and
 * where a form field is edited.
 */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Browser.start();
    }

    @Test
    public void discardThenResetReplaysFromWhereTheReaderStood() throws Exception {
        CachedStream in = new CachedStream(new ByteArrayInputStream(new byte[] {21, 1, 0, 41, 21, 1, 0, 7, 8}));
        in.position = 9;
        for (int i = 0; i < 4; i++) in.readByte();
        in.discard();
        in.reset();
        in.skip(3);
        assertEquals(2, in.position);
        assertEquals(7, in.readByte());
        assertEquals(8, in.readByte());
        assertEquals(-1, in.readByte());
    }

    @Test
    public void pageTextIsUtf8BothWays() throws Exception {
        String text = "Grüße, 東京 — ok";
        assertEquals(text, Codec.decode(Codec.encode(text)));
        assertEquals(text.getBytes("UTF-8").length, Codec.encode(text).length);
    }

    @Test
    public void favoritesAndVisitedPagesAreKeptAcrossRuns() throws Exception {
        assertEquals(true, Browser.waitFor(() -> PageLoader.config != null));
        PageLoader.config.addBookmark("Kept", "http://kept.example/");
        PageLoader.config.addHistoryEntry("Seen", "http://seen.example/", null, null);
        THJava.pauseAll();
        Config again = new Config();
        assertEquals("http://kept.example/", ((Account) again.favorites.lastElement()).url);
        assertEquals("http://seen.example/", ((Account) again.recent.firstElement()).url);
    }

    @Test
    public void aSavedPageKeepsItsNewNameAcrossRuns() throws Exception {
        assertEquals(true, Browser.waitFor(() -> PageLoader.config != null));
        Config.books.addElement("Renamed");
        Config.books.addElement("/c/first name.blt");
        THJava.pauseAll();
        Config.books = new java.util.Vector();
        new Config();
        assertEquals("Renamed", Config.books.elementAt(Config.books.size() - 2));
        Config.books.setSize(Config.books.size() - 2);
    }
}
