import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/*
 * The texts the program shows, by slot number. load() fills them from the labels shipped in
 * /labels.txt, then the fixed slots of initStrings, then the language pack the server sent last
 * (store(), kept in the record store "strings"). A pack has the labels' form: lines "N text".
 */
class StringTable {
    static String[] strings = new String[300];
    /** The language of the pack in use (sent in "<LN 1 3 id>"), and that pack's version. */
    static int languageId;
    static int languageVersion;

    static String get(int index) {
        String s = strings[index];
        return s == null ? "" : s;
    }

    static void load() {
        try {
            InputStream in = StringTable.class.getResourceAsStream("/labels.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            apply(out.toByteArray());
        } catch (Exception e) {
        }
        initStrings();
        try {
            RecordStore rs = RecordStore.openRecordStore("strings", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            languageId = in.readInt();
            languageVersion = in.readByte();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            apply(data);
        } catch (Exception e) {
        }
    }

    /** A language pack from the server (opcode 77): used at once and kept for later runs. */
    static void store(byte[] data, int id, byte version) {
        apply(data);
        languageId = id;
        languageVersion = version;
        Settings.featureFlags |= 4;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(id);
            out.writeByte(version);
            out.writeInt(data.length);
            out.write(data);
            try {
                RecordStore.deleteRecordStore("strings");
            } catch (Exception e) {
            }
            RecordStore rs = RecordStore.openRecordStore("strings", true);
            byte[] record = bytes.toByteArray();
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
            Settings.save();
        } catch (Exception e) {
        }
    }

    // lines "N text" (UTF-8); "\n" in a text stands for a line break
    private static void apply(byte[] data) {
        String text = Codec.decode(data);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int space = line.indexOf(' ');
            if (space > 0) {
                try {
                    StringBuffer value = new StringBuffer(line.substring(space + 1));
                    for (int i = 0; i < value.length() - 1; i++) {
                        if (value.charAt(i) == '\\' && value.charAt(i + 1) == 'n') {
                            value.deleteCharAt(i);
                            value.setCharAt(i, '\n');
                        }
                    }
                    strings[Integer.parseInt(line.substring(0, space))] = value.toString();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Fills fixed slots of the shared strings array with interface labels, prompts, error messages and
     * two client identification strings, each passed through Codec.translate before it is stored. The
     * indices are sparse and not in ascending order, and slots not assigned here keep whatever value
     * they already held, so initStrings must run before any of these indices is looked up.
     */
    public static void initStrings() {
        strings[6] = Codec.translate("Saved Pages..");
        strings[18] = Codec.translate("Exit");
        strings[19] = Codec.translate("Menu");
        strings[20] = Codec.translate("Cancel");
        strings[26] = Codec.translate("Back");
        strings[27] = Codec.translate("Stop");
        strings[29] = Codec.translate("Close");
        strings[30] = Codec.translate("Favorites");
        strings[45] = Codec.translate("Select");
        strings[46] = Codec.translate("Delete");
        strings[47] = Codec.translate("Delete All");
        strings[48] = Codec.translate("OK");
        strings[51] = Codec.translate("Save");
        strings[52] = Codec.translate("Error");
        strings[53] = Codec.translate("Internet not available. Check network services.");
        strings[54] = Codec.translate("Network access is disabled. Check security settings.");
        strings[55] = Codec.translate("BOLT is not connected. Select Ok to establish your BOLT session.");
        strings[56] = Codec.translate("Sorry, due to connectivity problems, the last command could not be completed. ");
        strings[58] = Codec.translate("BOLT");
        strings[59] = Codec.translate("Enter URL");
        strings[62] = Codec.translate("Edit ");
        strings[79] = Codec.translate("Clear All");
        strings[80] = Codec.translate("History");
        strings[99] = Codec.translate("Clear");
        // Slots 104 and 105 hold browser-style identification strings rather than labels, but they
        // are stored the same way as every other entry.
        strings[104] = Codec.translate("Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.5) Gecko/20060719");
        strings[105] = Codec.translate("Nokia3250/2.0 (3.21) SymbianOS/9.1 Series60/3.0 Profile/MIDP-2.0 Configuration/CLDC-1.1");
        strings[110] = Codec.translate("Feeds");
        strings[115] = Codec.translate("Search");
        strings[116] = Codec.translate("Tell a Friend");
        strings[127] = Codec.translate("Add Info");
        strings[128] = Codec.translate("Send");
        strings[136] = Codec.translate("Find in Page");
        strings[145] = Codec.translate("Yes");
        strings[146] = Codec.translate("No");
        // Slot 240 is written before slot 150; each statement targets a different index, so the
        // order of these lines has no effect on the result.
        strings[240] = Codec.translate("Loading");
        strings[150] = Codec.translate("Loading...");
        strings[158] = Codec.translate("Accept");
        // Slot 40 is assigned explicitly here, so it does not keep an earlier value.
        strings[40] = Codec.translate("");
        strings[202] = Codec.translate("Today");
        strings[203] = Codec.translate("Older");
    }
}
