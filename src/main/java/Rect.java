/*
 * A rectangle given by its corners; x2 and y2 are inclusive.
 */
final class Rect {
    int x1;
    int y1;
    int x2;
    int y2;

    Rect(int x, int y, int w, int h) {
        x1 = x;
        y1 = y;
        x2 = x + w - 1;
        y2 = y + h - 1;
    }

    int width() {
        return x2 - x1 + 1;
    }

    int height() {
        return y2 - y1 + 1;
    }

    /** Area shared with r; 0 when they do not overlap. */
    int intersectArea(Rect r) {
        int w = Math.min(x2, r.x2) - Math.max(x1, r.x1) + 1;
        int h = Math.min(y2, r.y2) - Math.max(y1, r.y1) + 1;
        return w > 0 && h > 0 ? w * h : 0;
    }
}
