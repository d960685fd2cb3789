/*
 * When run, shows the THJava instance's game canvas on its Display.
 */
import javax.microedition.lcdui.Display;

final class DisplayUpdater implements Runnable {
    public final void run() {
        Display.getDisplay(THJava.INSTANCE).setCurrent(
                THJava.INSTANCE.getGameCanvas());
    }
}
