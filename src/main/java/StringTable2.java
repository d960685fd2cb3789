/**
 * Fills fixed slots of the shared strings array with interface labels, prompts, error messages and
 * two client identification strings, each passed through Codec.translate before it is stored. The
 * indices are sparse and not in ascending order, and slots not assigned here keep whatever value
 * they already held, so initStrings must run before any of these indices is looked up.
 */
final class StringTable2 extends StringTable {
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
