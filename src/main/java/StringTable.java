import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/*
 * The texts the program shows, by slot number. load() fills them from the labels shipped in
 * /labels.txt, then StringTable2's fixed slots, then the language pack the server sent last
 * (store(), kept in the record store "strings"). A pack has the labels' form: lines "N text".
 */
class StringTable {
    static String[] strings = new String[300];
    /** The language of the pack in use (sent in "<LN 1 3 id>"), and that pack's version. */
    static int languageId;
    static int groupLevel;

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
        StringTable2.initStrings();
        try {
            RecordStore rs = RecordStore.openRecordStore("strings", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            languageId = in.readInt();
            groupLevel = in.readByte();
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
        groupLevel = version;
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
}
