/** What HandlerUI needs of the MIDlet: the start of the program. */
public interface HandlerUIIFace {
    void startPoint();
}
