import java.util.Vector;

/**
 * A list the server hands over (opcode 85): its lines are kept, shown as a MenuList (mode 148) when asked,
 * and the chosen line is opened as an address.
 */
public final class AddressList {
    static AddressList last;
    String[] lines;

    AddressList(String[] lines) {
        this.lines = lines;
    }

    static void handle(byte[] data, boolean show) {
        Vector v = THJava.splitText(Codec.decode(data), "\n");
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        last = new AddressList(lines);
        if (show) {
            MenuList list = new MenuList(lines, "", 0, 148);
            list.payload = last;
            list.activateItem();
        }
    }

    void onSelect(int index, Object item) {
        if (index >= 0 && index < lines.length)
            THJava.sendMarkupDefault(RequestSender.wrapUrl(lines[index]));
    }
}
