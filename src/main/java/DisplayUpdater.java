/*
 * When run, shows the THJava instance's game canvas on its Display.
 */
import javax.microedition.lcdui.Display;

final class DisplayUpdater implements Runnable {
    public final void run() {
        Display.getDisplay(THJava.instance).setCurrent(
                THJava.instance.getGameCanvas());
    }
}
