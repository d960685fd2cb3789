import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

/** Keeps the native TextBox being edited, its Display and its owner (the TextEditor). */
public class TextBoxHandler {
    TextBox textBox;
    Display display;
    Object owner;
    boolean active;

    public TextBoxHandler(TextBox textBox, Display display, Object owner, boolean active) {
        init(textBox, display, owner, active);
    }

    public void init(TextBox textBox, Display display, Object owner, boolean active) {
        this.textBox = textBox;
        this.display = display;
        this.owner = owner;
        this.active = active;
    }
}
