import javax.microedition.lcdui.Graphics;

/*
 * A filled rectangle (shapeType 0) or triangle (1) in the current colour; shapeType 2 is a
 * rectangle kept among the page's overlays and drawn as an outline.
 */
final class ShapeItem extends PageItem {
    int shapeType;
    private int[] points;

    ShapeItem(int x, int y, int w, int h, Callback cb) {
        frame = cb;
        setBounds(x, y, w, h);
    }

    ShapeItem(int x1, int y1, int x2, int y2, int x3, int y3, Callback cb) {
        frame = cb;
        shapeType = 1;
        points = new int[]{x1, y1, x2, y2, x3, y3};
        int left = Math.min(x1, Math.min(x2, x3));
        int top = Math.min(y1, Math.min(y2, y3));
        setBounds(left, top, Math.max(x1, Math.max(x2, x3)) - left + 1, Math.max(y1, Math.max(y2, y3)) - top + 1);
    }

    final void paint() {
        Graphics g = PageLoader.graphics;
        int ox = frame.getOffsetX();
        int oy = frame.getOffsetY();
        if (shapeType == 1) {
            g.fillTriangle(points[0] - ox, points[1] - oy, points[2] - ox, points[3] - oy, points[4] - ox, points[5] - oy);
        } else if (shapeType == 2) {
            g.drawRect(x - ox, y - oy, getWidth() - 1, getHeight() - 1);
        } else {
            g.fillRect(x - ox, y - oy, getWidth(), getHeight());
        }
    }
}
