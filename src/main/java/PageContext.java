/*
 * Masking of password text as input fields show it.
 */
final class PageContext {
    /** n mask characters. */
    static String mask(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append('*');
        }
        return sb.toString();
    }
}
