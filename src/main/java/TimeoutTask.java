import java.util.TimerTask;

/**
 * Timer jobs by code: 0 the idle timer after a command (armed while flags bit 1 is set), 1 the periodic
 * status refresh, 9 ends the wait for the last request at exit, 10 finishes the exit after downloads were stopped
 * (the stopped ones leave the list first, so that the exit saves as any other).
 */
public final class TimeoutTask extends TimerTask {
    public static int flags;
    private final int code;

    public TimeoutTask(int code) {
        this.code = code;
    }

    public void run() {
        try {
            switch (code) {
                case 0:
                    if ((flags & 1) == 0) return;
                    flags &= ~1;
                    THJava.instance.getGameCanvas().repaint();
                    break;
                case 1:
                    THJava.instance.getGameCanvas().repaint();
                    break;
                case 9:
                    synchronized (THJava.instance) {
                        THJava.instance.notify();
                    }
                    break;
                case 10:
                    FileTask.tasks.removeAllElements();
                    THJava.instance.destroyApp(true);
                    THJava.instance.notifyDestroyed();
                    break;
            }
        } catch (Exception e) {
        }
    }
}
