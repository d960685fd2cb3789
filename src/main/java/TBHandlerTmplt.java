import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

/** Template text-box handler over TextBoxHandler; a device with its own text input would keep state here. */
public class TBHandlerTmplt {
    TextBox textBox;
    Display display;
    TextBoxHandler handler;
    boolean active;

    public TBHandlerTmplt(TextBox textBox, Display display, TextBoxHandler handler, boolean active) {
        init(textBox, display, handler, active);
    }

    public void init(TextBox textBox, Display display, TextBoxHandler handler, boolean active) {
        this.textBox = textBox;
        this.display = display;
        this.handler = handler;
        this.active = active;
    }

    /** Called at exit; the template keeps nothing in the record store. */
    public void SaveRms() {
    }
}
