import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/*
 * Test launcher: starts THJava in MicroEmulator (the window, or headless with "--headless" first),
 * where startPoint's descriptor check refuses it, then runs the part of startPoint that the check
 * guards (THJava.launch) on the MIDlet instance that the emulator made. All other arguments go to
 * MicroEmulator as they are.
 */
public final class StartBehindCheck {
    public static void main(String[] args) throws Exception {
        boolean headless = args.length > 0 && "--headless".equals(args[0]);
        String[] rest = new String[headless ? args.length - 1 : args.length];
        System.arraycopy(args, headless ? 1 : 0, rest, 0, rest.length);
        launch(headless, rest);
    }

    static THJava launch(boolean headless, String[] args) throws Exception {
        if (headless) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(args);
        } else {
            org.microemu.app.Main.main(args);
        }
        MIDlet midlet = null;
        for (int i = 0; i < 300 && !((midlet = MIDletBridge.getCurrentMIDlet()) instanceof THJava); i++) {
            Thread.sleep(100);
        }
        THJava browser = (THJava) midlet;
        browser.launch();
        return browser;
    }
}
