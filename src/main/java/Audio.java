import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map: its tiles, the camera over it, the roles that stand on it and its events. A map entry
 * holds its width and height, a tile id per cell and the cells that change while the map's flag
 * is set.
 */
public final class Audio {

    public static int currentMap;               // Id + 1 of the map shown, 0 before any
    public static int cameraX;            // A role's screen x is x + cameraX - cellX * tileWidth
    public static int cameraY;
    public static int cellX;
    public static int cellY;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static byte[] outdoorFlags;      // Per map id + 1: 1 outdoors (riding, weather), 0 indoors
    public static byte[] battleBackdrops;       // Per map id + 1: battle background backdrops 4 + n
    public static byte[] flags;           // Per map id + 1: the map's flag, saved
    public static short[] tiles;          // Per map, saved
    public static Image cache;            // The whole map drawn once
    public static ImageBank tileImages;   // The 'm' bank
    private static byte[] walkable;       // Per tile id: 1 passable

    private GameView game;
    private int width;
    private int height;
    private byte[] base;
    private byte[] changes;               // x, y, tile per cell changed by the flag
    private byte[] cells;
    private int targetX;                  // Where moveCamera glides the camera to
    private int targetY;

    /** The per-map table: a count, then the level flag and battle background of each. */
    public static void loadMapTable(DataInputStream in) throws IOException {
        // All three arrays share one count. flags starts at all zeros, so no map's changes apply
        // until its flag is set.
        int n = in.readUnsignedByte();
        outdoorFlags = new byte[n];
        battleBackdrops = new byte[n];
        flags = new byte[n];
        for (int k = 0; k < n; k++) {
            outdoorFlags[k] = in.readByte();
            battleBackdrops[k] = in.readByte();
        }
    }

    /** The tile table: a count, then whether each tile can be walked on. */
    public static void loadTileTable(DataInputStream in) throws IOException {
        walkable = new byte[in.readUnsignedByte()];
        in.readFully(walkable);
    }

    public Audio(GameView game, DataInputStream in, int mapIdx) throws IOException {
        this.game = game;
        width = in.readUnsignedByte();
        height = in.readUnsignedByte();
        // Cells are row-major: cell (x, y) is at y * width + x.
        base = new byte[width * height];
        in.readFully(base);
        // Each change is three bytes: x, y, tile.
        changes = new byte[in.readUnsignedByte() * 3];
        in.readFully(changes);
        // This must come before refresh, which reads flags[currentMap].
        currentMap = mapIdx + 1;
        refresh();
    }

    /** Puts the camera's top-left on a cell. */
    public final void setOrigin(int cx, int cy) {
        cellX = cx;
        cellY = cy;
        cameraX = 0;
        cameraY = 0;
        clamp();
    }

    /** Shows the cell at once, as setOrigin does. */
    public final void focusTile(int cx, int cy) {
        setOrigin(cx, cy);
    }

    /** The camera glides until the point shows where focusTile would put it, then the script goes on. */
    public final void moveCamera(int px, int py) {
        // The target is the view's top-left in map pixels. The point lands 7 tiles right of and 10
        // tiles below it on the 15 by 20 tile screen. Example: px 200 gives 88.
        targetX = px - 7 * tileWidth;
        targetY = py - 10 * tileHeight;
        game.setState(19);
    }

    public final void scrollLeft(int n) {
        cameraX += n;
        clamp();
    }

    public final void scrollRight(int n) {
        cameraX -= n;
        clamp();
    }

    public final void scrollUp(int n) {
        cameraY += n;
        clamp();
    }

    public final void scrollDown(int n) {
        cameraY -= n;
        clamp();
    }

    /** Keeps the screen inside the map. */
    private void clamp() {
        // The view's left edge in map pixels, cellX * tileWidth - cameraX, is held in 0..mapWidth
        // - 240. A 20-tile map (320 px) allows 0..80. A map narrower than the screen stays at 0.
        cameraX = cellX * tileWidth - Math.max(0, Math.min(cellX * tileWidth - cameraX, width * tileWidth - 240));
        cameraY = cellY * tileHeight - Math.max(0, Math.min(cellY * tileHeight - cameraY, height * tileHeight - 320));
    }

    public final void drawMap(Graphics g) {
        if (cache == null) {
            // Built once, and rebuilt only after refresh or close clears it.
            cache = Image.createImage(width * tileWidth, height * tileHeight);
            Graphics c = cache.getGraphics();
            for (int i = 0; i < cells.length; i++)
                c.drawImage(tileImages.get(cells[i]), i % width * tileWidth, i / width * tileHeight, 20);
        }
        g.drawImage(cache, cameraX - cellX * tileWidth, cameraY - cellY * tileHeight, 20);
        for (int i = 0; i < game.heroes.length; i++)
            game.heroes[i].drawHero(g);
    }

    /** The roles standing on this map play their frames. */
    public final void animate() {
        for (int i = 0; i < game.heroes.length; i++) {
            Role r = game.heroes[i];
            if (r.active && r.mapIndex == currentMap && r.body != null && i != game.currentHero)
                r.body.nextFrame();
        }
    }

    /** One frame of moveCamera's glide, 8 pixels a frame. */
    public final void drawFrame(Graphics g) {
        int x = cellX * tileWidth - cameraX;
        int y = cellY * tileHeight - cameraY;
        // Each axis moves at most 8 pixels a frame. A gap of 20 takes 8, 8, 4.
        cameraX -= Math.max(-8, Math.min(8, targetX - x));
        cameraY -= Math.max(-8, Math.min(8, targetY - y));
        clamp();
        drawMap(g);
        // The glide ends on the first frame that moves nothing: either the target was reached or
        // clamp held the view. A target past the map edge therefore still ends the glide.
        if (x == cellX * tileWidth - cameraX && y == cellY * tileHeight - cameraY) {
            game.setState(0);
            game.sequencer.step();
        }
    }

    /** Takes the cells anew after the map's flag changed. */
    public final void refresh() {
        // Changes go onto a copy, so base is untouched and clearing the flag restores the plain
        // map.
        cells = new byte[base.length];
        System.arraycopy(base, 0, cells, 0, base.length);
        if (flags[currentMap] == 1)
            for (int i = 0; i < changes.length; i += 3)
                cells[changes[i + 1] * width + changes[i]] = changes[i + 2];
        cache = null;
    }

    public final boolean isWalkable(int tx, int ty, Actor actor) {
        // The bounds are checked before indexing, so a cell off the map is never walkable.
        return tx >= 0 && ty >= 0 && tx < width && ty < height && walkable[cells[ty * width + tx]] == 1;
    }

    /** True where another role shown on this map stands. */
    public final boolean isBlocked(int tx, int ty, Actor actor) {
        for (int i = 0; i < game.heroes.length; i++) {
            Role r = game.heroes[i];
            // The >> 4 shift turns pixels into cells of 16 pixels.
            if (r.active && r.mapIndex == currentMap && r.body != null && r.body != actor
                    && r.body.x >> 4 == tx && r.body.y >> 4 == ty)
                return true;
        }
        return false;
    }

    /** On fire, runs the enabled event of the cell the role faces, or else of its own cell. */
    public final void fireEvent(Actor actor) {
        // 53 is Canvas.KEY_NUM5. Any other key does nothing here.
        if (DataTable.keyState != -5 && DataTable.keyState != 53)
            return;
        // Only the low two bits give the facing (0 up, 1 right, 2 down, 3 left), so riding actions
        // 4..7 face the same ways.
        int dir = actor.action & 3;
        int tx = actor.x >> 4;
        int ty = actor.y >> 4;
        if (!runEvent(tx + (dir == 1 ? 1 : dir == 3 ? -1 : 0), ty + (dir == 0 ? -1 : dir == 2 ? 1 : 0)))
            runEvent(tx, ty);
    }

    private boolean runEvent(int tx, int ty) {
        BattleScene party = game.party;
        // A map's events are a run starting at mapOffsets, mapEventCounts long. eventCells holds
        // x, y pairs. currentMap is id + 1, and the first enabled match wins.
        for (int g = party.mapOffsets[currentMap - 1]; g < party.mapOffsets[currentMap - 1] + party.mapEventCounts[currentMap - 1]; g++) {
            if (party.eventFlags[g] == 1 && party.eventCells[g << 1] == tx && party.eventCells[(g << 1) + 1] == ty) {
                // Cleared so the fire press does not also act inside the started segment.
                DataTable.resetInput();
                game.sequencer.startSegment(g);
                return true;
            }
        }
        return false;
    }

    public final void close() {
        cache = null;
    }
}
