/*
 * Draws one control-strip button at its position, shifted by its frame's scroll offset, and on a
 * tap inside it drives the VideoPlayer. Play/pause chooses between starting, stopping or resuming
 * from the media Player's current state, stop releases the player, and the volume buttons pass
 * number keys to the player's own key handling.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/*
 * A button in an inline video's control strip. role 1 plays and pauses (state 1: stopped, shows
 * play; 0: playing, shows pause), 2 stops, 3 lowers and 4 raises the volume.
 */
final class ControlButton extends PageItem {
    VideoPlayer player;
    byte role;
    int state = 1;

    ControlButton(int x, int y, int w, int h, VideoPlayer player, Callback cb, byte role) {
        setBounds(x, y, w, h);
        this.player = player;
        this.frame = cb;
        this.role = role;
        kind = 1;
    }

    void paint() {
        Graphics g = PageLoader.graphics;
        int dx = x - frame.getOffsetX();
        int dy = y - frame.getOffsetY();
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xD0D0D0);
        g.fillRect(dx, dy, w, h);
        g.setColor(this == ReaderCanvas.currentItem ? 0x316AC5 : 0x808080);
        g.drawRect(dx, dy, w - 1, h - 1);
        g.setColor(0);
        int cx = dx + w / 2;
        int cy = dy + h / 2;
        // The glyph spans about half the shorter side; a 20 by 16 button gives s = 4, so the glyph
        // is 9 pixels across.
        int s = Math.min(w, h) / 4;
        if (role == 1 && state == 1) {
            g.fillTriangle(cx - s, cy - s, cx - s, cy + s, cx + s, cy);
        } else if (role == 1) {
            // Each pause bar is two thirds of s plus one pixel wide; with s = 6 the bars are 5
            // pixels wide, at cx - 6 and cx + 2.
            g.fillRect(cx - s, cy - s, s * 2 / 3 + 1, 2 * s + 1);
            g.fillRect(cx + s / 3, cy - s, s * 2 / 3 + 1, 2 * s + 1);
        } else if (role == 2) {
            g.fillRect(cx - s, cy - s, 2 * s + 1, 2 * s + 1);
        } else {
            g.drawLine(cx - s, cy, cx + s, cy);
            if (role == 4) {
                g.drawLine(cx, cy - s, cx, cy + s);
            }
        }
    }

    boolean handlePointerPressed(int px, int py) {
        if (!isInside(px, py)) {
            return false;
        }
        if (role == 1) {
            Player p = VideoPlayer.getPlayer(player);
            // No Player yet means playback has not begun, so it is set up and started rather than
            // resumed.
            if (p == null) {
                player.startPlayback();
            } else if (p.getState() == Player.STARTED) {
                player.stopPlayer();
            } else {
                try {
                    p.start();
                } catch (Exception e) {
                }
            }
        } else if (role == 2) {
            player.release();
        } else {
            // Role 3 sends KEY_NUM0 and role 4 sends KEY_NUM1.
            player.handleKey(role == 3 ? Canvas.KEY_NUM0 : Canvas.KEY_NUM1);
        }
        // Any tap inside the bounds counts as handled, even when starting the player failed.
        return true;
    }
}
