import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation of a role or an effect: actions (directions 0..3, riding 4..7, poses), each a run of
 * frames; a frame is an image of the 'b' bank and where it sits relative to (x, y).
 */
public final class Actor {

    public int x;
    public int y;
    public int action;
    public int frame;
    public int offset;      // Frames advanced since the effect started
    public int startPos;    // Position of the action's first frame among all frames
    private GameView game;
    private short[] actionStart;
    private byte[][] frames;  // Per action, three bytes a frame: 'b' image, dx, dy

    /**
     * Each action is a frame count byte followed by three bytes per frame. actionStart holds the
     * running total, so actions of 4 and 2 frames start at 0 and 4.
     */
    public Actor(DataInputStream in, int id, GameView game) throws IOException {
        this.game = game;
        int actions = in.readUnsignedByte();
        actionStart = new short[actions];
        frames = new byte[actions][];
        int total = 0;
        for (int a = 0; a < actions; a++) {
            actionStart[a] = (short) total;
            // The count is an unsigned byte, so an action holds at most 255 frames, which is 765
            // bytes.
            frames[a] = new byte[in.readUnsignedByte() * 3];
            in.readFully(frames[a]);
            total += frames[a].length / 3;
        }
    }

    /** Changes the action; the frame restarts only when the action changes. */
    public final void setAction(int a) {
        if (a != action) {
            action = a;
            frame = 0;
        }
        // startPos is set even when the action is unchanged, so it always matches the current
        // action.
        startPos = actionStart[action];
    }

    /** Plays action n from its first frame. */
    public final void start(int n) {
        action = n;
        frame = 0;
        offset = 0;
        startPos = actionStart[n];
    }

    /** One frame on, looping. */
    public final void nextFrame() {
        if (++frame >= frameCount())
            frame = 0;
    }

    /** One frame on; true once the action has played through (it then starts again). */
    public final boolean advance() {
        // offset counts every call and keeps counting across loops. Only start resets it.
        offset++;
        if (++frame >= frameCount()) {
            frame = 0;
            return true;
        }
        return false;
    }

    public final int currentFrame() {
        return actionStart[action] + frame;
    }

    public final int frameCount() {
        return frames[action].length / 3;
    }

    public final int getStatus() {
        return action;
    }

    /** Draws the frame at (x, y): in map pixels when inMap, else on the screen; mirrored if asked. */
    public final void draw(Graphics g, boolean inMap, boolean mirrored) {
        drawOffset(g, inMap, 0, 0, mirrored ? 2 : 0);
    }

    public final void drawOffset(Graphics g, boolean inMap, int ox, int oy) {
        drawOffset(g, inMap, ox, oy, 0);
    }

    public final void drawAt(Graphics g, int x, int y, boolean inMap, boolean mirrored) {
        drawAt(g, x, y, inMap, mirrored, mirrored ? 2 : 0);
    }

    public final void drawAt(Graphics g, int x, int y, boolean inMap, boolean mirrored, int transform) {
        this.x = x;
        this.y = y;
        drawOffset(g, inMap, 0, 0, transform);
    }

    private void drawOffset(Graphics g, boolean inMap, int ox, int oy, int transform) {
        // After release, or on an action with no frames, nothing is drawn.
        if (frames == null || frameCount() == 0)
            return;
        byte[] f = frames[action];
        int sx = x + ox;
        int sy = y + oy;
        if (inMap) {
            sx += Audio.cameraX - Audio.cellX * Audio.tileWidth;
            sy += Audio.cameraY - Audio.cellY * Audio.tileHeight;
        }
        // The mask reads the image byte as 0..255.
        Image img = game.frameImages.get(f[frame * 3] & 0xff);
        // A mirrored frame sits where the plain one would, reflected about the point (x, y).
        int left = transform == 2 ? -f[frame * 3 + 1] - img.getWidth() : f[frame * 3 + 1];
        // Example: dx 3 on a 10-pixel-wide image plain covers x+3..x+13 and mirrored covers
        // x-13..x-3. Anchor 20 is TOP | LEFT.
        DataTable.drawSprite(img, sx + left, sy + f[frame * 3 + 2], 20, transform);
    }

    public final void release() {
        frames = null;
    }
}
