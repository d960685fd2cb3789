import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/*
 * A text screen over the canvas: the help texts (kind 5 help topics, 3 about, 0 tips or the
 * low-memory report, 4 contact), and the server's error screens (opcode 33: kind 6 + the server's
 * code, with its text). Its one command goes back to the canvas. The statics are what the
 * low-memory handling keeps: errorType (1 while purging pages, 2 when the connection was lost,
 * 3 for the tips), purge() and restart().
 */
final class ReportForm implements CommandListener {
    static int errorType;
    int id;
    private final Form form;

    ReportForm(int kind, byte[] data, MenuList owner, int state) {
        id = state;
        String title, body;
        if (kind >= 6) {
            title = StringTable.get(52);
            body = Codec.decode(data);
        } else if (kind == 5) {
            title = StringTable.get(71);
            body = StringTable.get(286);
        } else if (kind == 3) {
            title = StringTable.get(152);
            body = new StringBuffer().append(THJava.instance.getAppProperty("MIDlet-Name")).append(' ')
                    .append(THJava.instance.getAppProperty("MIDlet-Version")).toString();
        } else if (kind == 4) {
            title = StringTable.get(157);
            body = StringTable.get(288);
        } else if (errorType == 3) {
            title = StringTable.get(156);
            body = StringTable.get(287);
        } else {
            title = StringTable.get(126);
            body = StringTable.get(57);
        }
        form = new Form(title);
        form.append(body);
        form.addCommand(new Command(StringTable.get(26), Command.BACK, 1));
        form.setCommandListener(this);
    }

    final Form getForm() {
        return form;
    }

    public void commandAction(Command c, Displayable d) {
        ReaderCanvas.show(THJava.instance.getGameCanvas());
    }

    /** Drops the cached pages to free memory. */
    static void purge() {
        ViewNode.removeFrom(-1);
        PageLoader.savedPage = null;
        ReaderCanvas.releaseCaches();
    }

    /** Opens the session again after the connection was dropped. */
    static void restart() {
        ReaderCanvas.show(THJava.instance.getGameCanvas());
        RequestSender.connected = false;
        new RequestSender().connect(true);
    }

    /** Handler1 gives the check in startPoint its strings; it decodes none of them. */
    static String Handler1(byte[] data) {
        return "";
    }
}
