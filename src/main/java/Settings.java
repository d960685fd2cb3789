import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/*
 * The user's settings and the session values the server sets, kept in the record store
 * "settings" (load/save). Also the saved form logins: per form id a TaggedValue (name = user,
 * value = password, kind 2 = both saved), kept by Config.saveCookies.
 */
final class Settings {
    /** bit 1: terms accepted, 2: asked to rate, 4: language pack loaded, 0x10: no bitmap fonts. */
    static int featureFlags;
    /** The zoom (font) mode 1..6 whose fonts the page layouts use. */
    static byte fontSize = 1;
    /** The user-agent choice: StringTable slot 104 (desktop) or 105 (handset). */
    static String homePage;
    /** The proxy server; THJava.run sets the default when null. */
    static String serverHost;
    static byte useHttps, imageQuality, mediaLevel = 2, contentMode, defaultSourceType = 1, lastMode;
    static boolean landscape, fitMode, zoomEnabled, autoStart, changed;
    /** 1: text is edited in the page, as Config.renderMode (the "inline edit" setting) says; kept equal to it. */
    static int inputStyle = 1;
    static int editMode, exitMode, connectionMode, networkStatus, startupFlags;
    static int videoLevel, videoVersion, viewState, retryCount, counter;
    static long lastUpdate;
    /** The key the server gave for "<KS ...>" requests (opcode 32). */
    static String sessionKey = "";
    static String serverReply, pendingUrl, privateData;
    static String[] folderChoices;
    static Hashtable logins = new Hashtable();

    static void load() {
        try {
            DataInputStream in = Config.read("settings");
            featureFlags = in.readInt();
            fontSize = in.readByte();
            homePage = in.readUTF();
            serverHost = in.readUTF();
            useHttps = in.readByte();
            imageQuality = in.readByte();
            mediaLevel = in.readByte();
            contentMode = in.readByte();
            landscape = in.readBoolean();
            fitMode = in.readBoolean();
            autoStart = in.readBoolean();
            lastUpdate = in.readLong();
            sessionKey = in.readUTF();
        } catch (Exception e) {
        }
        try {
            DataInputStream in = Config.read("logins");
            for (int n = in.readInt(); n > 0; n--) {
                logins.put(in.readUTF(), new TaggedValue(in.readUTF(), in.readUTF(), in.readByte()));
            }
        } catch (Exception e) {
        }
    }

    static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(featureFlags);
            out.writeByte(fontSize);
            out.writeUTF(homePage == null ? "" : homePage);
            out.writeUTF(serverHost == null ? "" : serverHost);
            out.writeByte(useHttps);
            out.writeByte(imageQuality);
            out.writeByte(mediaLevel);
            out.writeByte(contentMode);
            out.writeBoolean(landscape);
            out.writeBoolean(fitMode);
            out.writeBoolean(autoStart);
            out.writeLong(lastUpdate);
            out.writeUTF(sessionKey);
            Config.write("settings", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** Forgets the per-session values when the server's font setup starts over. */
    static void reset() {
        changed = false;
        counter = 0;
    }

    /** Settings text from the server (opcode 32): the session key. */
    static void applyText(String text) {
        sessionKey = text;
    }

    static void saveEntry(String formId, String user, String password) {
        logins.put(formId, new TaggedValue(user, password, (byte) 2));
    }

    static boolean hasKey(String formId) {
        return logins.containsKey(formId);
    }

    /** The saved login of a form; what was typed into it and not yet sent goes before it (a new layout keeps it). */
    static TaggedValue getEntry(String formId) {
        TaggedValue saved = (TaggedValue) logins.get(formId);
        TypedLogin typed = THJava.activeHandler;
        if (typed == null || !formId.equals("" + typed.form)) return saved;
        return new TaggedValue(typed.key != null ? typed.key : saved.name, typed.value != null ? typed.value : saved.value, (byte) 2);
    }
}
