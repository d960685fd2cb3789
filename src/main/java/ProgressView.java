/** Whether the progress bar stands in the status bar's place while a request runs. */
public final class ProgressView {
    public static boolean visible;
}
