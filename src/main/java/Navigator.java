/* Opening an address typed into the address box. */
final class Navigator {
    /** The user typed the address being loaded (rather than following a link). */
    static boolean userNavigation;

    /** The request for url; the typed address is kept for the address bar and the visited pages. */
    static String buildRequest(String url) {
        PageLoader.pendingTarget = url;
        return RequestSender.wrapUrl(url);
    }
}
