/** What the session keeps cached between requests; dropped at exit before the last request. */
public final class SessionCache {
    public static Object current;
}
