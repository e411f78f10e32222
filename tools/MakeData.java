/*
 * MakeData: the program that writes the game's data files, so they can be made again.
 *
 *   javac -d /tmp/md tools/MakeData.java && java -cp /tmp/md MakeData src/main/resources
 *
 * It writes into the folder given: the image banks p h m b u (blank placeholders: plain
 * solid-colour PNGs), the data banks r (tables, texts, scripts), s (animations), d (maps) and the
 * silent music level0.mid. A bank is: short count, then per entry an int length and its bytes.
 * Every number is big-endian (DataOutputStream), every text writeUTF. The field order of each
 * table is the order in which Role, BattleScene, ScriptRunner, GameView and Audio read it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class MakeData {

    static File dir;

    /**
     * A failed check throws partway through, and the files written before it stay in place.
     */
    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        writeImages();
        writeBank("s", animations());
        writeBank("d", maps());
        writeBank("r", tables());
        writeFile("level0.mid", midi());
    }

    // ---------------------------------------------------------------- helpers

    interface Body { void write(DataOutputStream o) throws IOException; }

    /** The bytes that body writes. */
    static byte[] data(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        body.write(o);
        // Flushed before toByteArray so the copy holds every byte written.
        o.flush();
        return b.toByteArray();
    }

    /** A StringTable: short count, then each text in UTF. */
    static byte[] strings(String... texts) throws IOException {
        return data(o -> {
            // The count is a short, and writeShort keeps only the low 16 bits. writeUTF throws on
            // a text over 65535 encoded bytes.
            o.writeShort(texts.length);
            for (String t : texts)
                o.writeUTF(t);
        });
    }

    /** A bank file: short count, then each entry as int length and bytes. */
    static void writeBank(String kind, List<byte[]> entries) throws IOException {
        writeFile(kind + ".bin", data(o -> {
            o.writeShort(entries.size());
            for (byte[] e : entries) {
                // Each entry carries its int length, so an empty entry (the unused animations) is
                // just a zero length.
                o.writeInt(e.length);
                o.write(e);
            }
        }));
    }

    static void writeFile(String name, byte[] bytes) throws IOException {
        // try-with-resources closes the file even when the write fails.
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(bytes);
        }
        System.out.printf("%-11s %7d bytes%n", name, bytes.length);
    }

    /** A blank PNG: one colour, or equal stripes of several (across the longer side). */
    static byte[] png(int w, int h, int... colors) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int n = colors.length;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, colors[(w >= h ? x * n / w : y * n / h)]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** count solid PNGs of one size, taking the colours in turn. */
    static void add(List<byte[]> bank, int count, int w, int h, int... colors) throws IOException {
        for (int k = 0; k < count; k++)
            bank.add(png(w, h, colors[k % colors.length]));
    }

    /** A colour three quarters as bright (the second frame of a walk). */
    static int shade(int c) {
        // Each channel is multiplied by 3/4 and rounded down: 0x2060E0 gives 0x1848A8.
        return ((c >> 16 & 255) * 3 / 4) << 16 | ((c >> 8 & 255) * 3 / 4) << 8 | (c & 255) * 3 / 4;
    }

    static void check(boolean ok, String what) {
        if (!ok)
            throw new IllegalStateException(what);
    }

    // ---------------------------------------------------------------- images (p h m b u)

    // Heroes 0..7: body, face and portrait colour.
    static final int[] HERO = {0x2060E0, 0xE04080, 0x806020, 0x20A060, 0xF0F0F0, 0x602080, 0xE0A020, 0x20A0C0};
    // Other map bodies: elder, smith, apothecary, guard, fox, ending figure.
    static final int[] NPC = {0x904010, 0x404040, 0x40C040, 0xA02020, 0xFF8C00, 0xFFFFC0};

    // Map tiles, 'm' bank index = tile id: the letter used in the maps below, colour, walkable.
    static final String TILE_CHARS = ".,T~_#D\"=hHCSAsLB*";
    /**
     * A tile's position in TILE_CHARS is its tile id, and map() writes indexOf(c). So the letters
     * must stay in step with these rows.
     */
    static final int[][] TILES = {
        {0x5DAA45, 1},  // 0  .  grass
        {0xC8A46A, 1},  // 1  ,  road
        {0x1E5A1E, 0},  // 2  T  tree (wall)
        {0x3060D0, 0},  // 3  ~  water
        {0xB07840, 1},  // 4  _  wooden floor
        {0x5A3A28, 0},  // 5  #  inner wall
        {0xE0B030, 1},  // 6  D  door
        {0x88CC44, 1},  // 7  "  tall grass
        {0xA0522D, 1},  // 8  =  bridge (map 0's change list)
        {0x704020, 0},  // 9  h  table, cupboard
        {0x909090, 0},  // 10 H  house wall
        {0x202020, 0},  // 11 C  cave
        {0xB0B0B0, 0},  // 12 S  stone, tablet
        {0xE0E0FF, 0},  // 13 A  altar
        {0xFFD700, 0},  // 14 s  shop sign
        {0xFF4040, 0},  // 15 L  lever
        {0x8B5A2B, 0},  // 16 B  boat
        {0xFF88CC, 1},  // 17 *  flowers
    };

    static void writeImages() throws IOException {
        // 'p' (83): panels, icons, portraits (GameScreen.panelSprite = GameView.imageBank)
        List<byte[]> p = new ArrayList<>();
        add(p, 1, 9, 6, 0xC00000);                                      // 0 arrow
        add(p, 2, 24, 12, 0xF0F0F0, 0xD0D0D0);                          // 1,2 weather cloud
        add(p, 1, 120, 60, 0xC03030);                                   // 3 title logo
        add(p, 2, 60, 80, 0x3050C0, 0x4060D0);                          // 4,5 title hero
        add(p, 1, 100, 20, 0xD0A040);                                   // 6 title banner
        add(p, 2, 20, 20, 0xFFFF00, 0xFFA000);                          // 7,8 title prompt marks
        add(p, 7, 30, 16, 0xE0E0F0);                                    // 9..15 title clouds
        add(p, 1, 40, 40, 0xB02020);                                    // 16 title seal
        add(p, 4, 18, 18, 0xE04040, 0x4060E0, 0x40C040, 0xE0C040);      // 17..20 battle commands
        add(p, 2, 22, 22, 0x806040, 0xFFE080);                          // 21,22 command button
        add(p, 1, 6, 6, 0x5D3A1A);                                      // 23 panel corner
        add(p, 8, 24, 24, HERO);                                        // 24..31 small portraits
        add(p, 1, 80, 24, 0xC04020);                                    // 32 battle-start banner
        add(p, 1, 120, 40, 0x800000);                                   // 33 game over
        add(p, 4, 40, 30, 0x4080C0, 0x40A040, 0xC08040, 0x808080);      // 34..37 main menu icons
        add(p, 1, 44, 34, 0xFFFF80);                                    // 38 main menu highlight
        add(p, 4, 40, 12, 0x204060, 0x205020, 0x604020, 0x404040);      // 39..42 main menu labels
        add(p, 8, 60, 70, HERO);                                        // 43..50 large portraits
        add(p, 1, 12, 10, 0xE02020);                                    // 51 HP icon
        add(p, 3, 28, 16, 0xFFD060);                                    // 52..54 tabs, highlighted
        add(p, 3, 28, 16, 0xA08050);                                    // 55..57 tabs
        add(p, 2, 4, 10, 0x80A0FF, 0xB0C8FF);                           // 58,59 rain drops
        add(p, 1, 8, 8, 0x808080);                                      // 60 unused
        add(p, 1, 168, 20, 0x8B5A2B);                                   // 61 inventory header
        add(p, 1, 192, 16, 0xA07040);                                   // 62 inventory frame
        add(p, 1, 12, 10, 0x2040E0);                                    // 63 MP icon
        add(p, 1, 40, 40, 0x304060);                                    // 64 background tile
        add(p, 1, 14, 14, 0xC0C0C0);                                    // 65 silver icon
        p.add(png(78, 10, 0xFFFFFF, 0xFF8080, 0xFFC080, 0xFFFF80, 0x80FF80, 0x80FFFF,
                0x8080FF, 0xFF80FF, 0xC0C0C0, 0xFFE0C0, 0x404040, 0x00C000, 0xC00000)); // 66 digit strip: 0..9 / + -, 6 px each
        add(p, 1, 20, 20, 0x5D3A1A);                                    // 67 panel corner
        add(p, 1, 20, 10, 0x7D5A3A);                                    // 68 panel edge
        add(p, 2, 6, 6, 0xFFFFFF, 0xE0F0FF);                            // 69,70 snowflakes
        add(p, 1, 10, 10, 0xFF2020);                                    // 71 target marker
        add(p, 2, 8, 15, 0xFFD040);                                     // 72,73 volume arrows
        p.add(png(29, 90, 0x303030, 0x305030, 0x307030, 0x309030, 0x30B030, 0x30E030)); // 74 volume bars, rows 0..5
        add(p, 1, 220, 40, 0x505078);                                   // 75 info box
        add(p, 1, 240, 80, 0x3A2A1A);                                   // 76 bottom bar
        add(p, 1, 8, 8, 0x808080);                                      // 77 unused
        add(p, 4, 60, 60, 0xFFE0A0, 0xA0E0FF, 0xFFA0C0, 0xC0FFA0);      // 78..81 ending transition pictures
        add(p, 1, 8, 8, 0x808080);                                      // 82 unused
        // This check guards the index comments above: one image added or dropped shifts every
        // later index.
        check(p.size() == 83, "p bank");
        writeBank("p", p);

        // 'h' (11): full-screen backgrounds
        List<byte[]> h = new ArrayList<>();
        add(h, 2, 8, 8, 0x808080);                                      // 0,1 unused
        add(h, 1, 240, 320, 0x102040);                                  // 2 title background
        add(h, 1, 240, 320, 0xE8DCB8);                                  // 3 menu background
        add(h, 6, 240, 320, 0x4A7A3A, 0x5A4A3A, 0x3A5A7A, 0x6A3A3A, 0x3A6A6A, 0x5A5A5A); // 4..9 battle backgrounds
        add(h, 1, 240, 160, 0x203050);                                  // 10 ending scroll background
        writeBank("h", h);

        // 'm' (32): map tiles 16x16, tile ids 18..31 unused
        List<byte[]> m = new ArrayList<>();
        // One 16x16 tile per TILES row, so the 'm' index equals the tile id. The bank is padded to
        // 32 to match the 32 walkable flags in table 11.
        for (int[] t : TILES)
            add(m, 1, 16, 16, t[0]);
        add(m, 32 - TILES.length, 16, 16, 0x808080);
        writeBank("m", m);

        // 'b' (132): actor frames. 0..27 map bodies 16x24, two frames each (heroes 0..7, then the
        // NPC bodies); 28,29 horse; 30..45 hero faces 24x32, two each; 46..49 effects 32x32;
        // 50,51 ending figure 32x48; 52..131 unused.
        List<byte[]> b = new ArrayList<>();
        // Actor k gets frames 2k and 2k+1, as body(k) expects. Heroes 0..7 take 0..15, and the
        // NPCs (k 8..13) take 16..27.
        for (int c : HERO) { add(b, 1, 16, 24, c); add(b, 1, 16, 24, shade(c)); }
        for (int c : NPC) { add(b, 1, 16, 24, c); add(b, 1, 16, 24, shade(c)); }
        // Every riding action in body() uses these two frames, whatever the rider.
        add(b, 2, 16, 24, 0x8B4513, shade(0x8B4513));                   // 28,29 riding
        for (int c : HERO) { add(b, 1, 24, 32, c); add(b, 1, 24, 32, shade(c)); }
        add(b, 4, 32, 32, 0xFF4000, 0x4080FF, 0xFFFF40, 0xFFFFFF);      // 46..49 effects
        add(b, 2, 32, 48, 0xFFFFC0, 0xE0E0A0);                          // 50,51 ending figure
        add(b, 132 - b.size(), 8, 8, 0x808080);
        writeBank("b", b);

        // 'u' (59): battle figures, drawn as 'u' index 38 - Role battleFigure
        List<byte[]> u = new ArrayList<>();
        // Figure f is drawn as 'u' index 38 - f, so battleFigure 8 is 30 and 5 is 33. The 30
        // unused images keep those positions.
        add(u, 30, 40, 48, 0x707070);                                   // 0..29 unused
        add(u, 1, 40, 48, 0x8B5A2B);                                    // 30 wild dog   (battleFigure 8)
        add(u, 1, 40, 48, 0x6B8E23);                                    // 31 snake      (battleFigure 7)
        add(u, 1, 40, 48, 0x8B0000);                                    // 32 bandit boss(battleFigure 6)
        add(u, 1, 24, 32, 0xFF8C00);                                    // 33 fox partner(battleFigure 5)
        add(u, 59 - u.size(), 40, 48, 0x707070);                        // 34..58 unused
        writeBank("u", u);
    }

    // ---------------------------------------------------------------- animations ('s')

    /** An animation: byte actionCount; per action byte frameCount; per frame image, dx, dy. */
    static byte[] anim(int[][]... actions) throws IOException {
        return data(o -> {
            // Counts and values are single bytes; negative offsets such as -8 go in as their low
            // byte.
            o.writeByte(actions.length);
            for (int[][] frames : actions) {
                o.writeByte(frames.length);
                for (int[] f : frames)
                    for (int v : f)
                        o.writeByte(v);
            }
        });
    }

    /** A map body: actions 0..3 walking (up, right, down, left), 4..7 riding; frames 16x24 at dy -8. */
    static byte[] body(int k) throws IOException {
        int[][] walk = {{2 * k, 0, -8}, {2 * k + 1, 0, -8}};
        int[][] ride = {{28, 0, -8}, {29, 0, -8}};
        return anim(walk, walk, walk, walk, ride, ride, ride, ride);
    }

    static List<byte[]> animations() throws IOException {
        List<byte[]> s = new ArrayList<>();
        for (int i = 0; i < 8; i++)                                     // 0..7 hero bodies
            s.add(body(i));
        for (int i = 0; i < 8; i++) {                                   // 8..15 hero faces (battle)
            // Face frames start at 'b' 30: hero i uses 30 + 2i and 31 + 2i.
            int f = 30 + 2 * i;
            s.add(anim(new int[][] {{f, -12, -32}, {f + 1, -12, -32}, {f, -12, -32}}));
        }
        // k 8..13 picks the NPC frames 16..27. These animations land at 16..21, the body column of
        // ROLES rows 8..13.
        for (int k = 8; k < 14; k++)                                    // 16..21 elder, smith, apothecary,
            s.add(body(k));                                             //        guard, fox, ending figure
        // Empty entries pad the bank to 37, so effects land on 37 and the ending figure on 38.
        while (s.size() < 37)                                           // 22..36 unused
            s.add(new byte[0]);
        int[][][] effects = new int[8][][];                             // 37 effects: action = effect id
        for (int e = 0; e < 8; e++)
            effects[e] = new int[][] {{46 + e % 4, -16, -32}, {46 + (e + 1) % 4, -16, -32}, {46 + e % 4, -16, -32}};
        s.add(anim(effects));
        s.add(anim(new int[][] {{50, -16, -48}, {51, -16, -48}}));     // 38 the endings' figure
        return s;
    }

    // ---------------------------------------------------------------- maps ('d')

    // Map 0, outdoor village 30x30. Letters: TILE_CHARS. Hero starts at (14,15).
    static final String[] MAP0 = {
        "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT", // 0
        "T..................~.........T", // 1
        "T..................~.........T", // 2
        "T..TT..............~.....TT..T", // 3
        "T..T...............~.........T", // 4
        "T..................~.........T", // 5
        "T..................~.........T", // 6
        "T..................~.........T", // 7
        "T.......HHHHH......~.........T", // 8
        "T.......HHHHH......~.........T", // 9
        "T....**.HHHHH......~......T..T", // 10
        "T.......HHDHH......~.........T", // 11
        "T.T.......,.......s~.........T", // 12
        "T.........,.S......~.........T", // 13
        "T.........,.......L~..A...~~~T", // 14
        "T,,,,,,,,,,,,,,,,,,~,,,,,,B~~T", // 15
        "T...............T..~......~~~T", // 16
        "T..............TST.~.........T", // 17
        "T............\"\"\"...~.***.....T", // 18
        "T............\"\"\"TCT~.*.......T", // 19
        "T...............TTT~.........T", // 20
        "T..................~.........T", // 21
        "T....TT............~.........T", // 22
        "T....T.............~.........T", // 23
        "T..................~....TT...T", // 24
        "T..................~.........T", // 25
        "T..................~.........T", // 26
        "T..................~.........T", // 27
        "T..................~.........T", // 28
        "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTT", // 29
    };
    // While map 0's flag is 1 (script command 47 0 1): a bridge at (19,15).
    static final int[][] MAP0_CHANGES = {{19, 15, 8}};

    // Map 1, indoor house 15x20 (fits the screen). Door at (7,19).
    static final String[] MAP1 = {
        "###############", // 0
        "#_____________#", // 1
        "#_hh_______hh_#", // 2
        "#_____________#", // 3
        "#_____________#", // 4
        "#_____________#", // 5
        "#_____________#", // 6
        "#_____________#", // 7
        "#_____________#", // 8
        "#_____________#", // 9
        "#_________h___#", // 10
        "#_____________#", // 11
        "#_____________#", // 12
        "#_____________#", // 13
        "#_____________#", // 14
        "#_____________#", // 15
        "#_____________#", // 16
        "#_____________#", // 17
        "#_____________#", // 18
        "#######D#######", // 19
    };

    /** A map: byte width, byte height, tile ids row by row, byte changeCount, {x, y, tile}. */
    static byte[] map(String[] rows, int[][] changes) throws IOException {
        return data(o -> {
            // Width and height are one byte each; writeByte keeps only the low 8 bits.
            o.writeByte(rows[0].length());
            o.writeByte(rows.length);
            for (String r : rows) {
                // A shorter or longer row would shift every later tile out of its row.
                check(r.length() == rows[0].length(), "map row " + r);
                for (char c : r.toCharArray()) {
                    check(TILE_CHARS.indexOf(c) >= 0, "tile " + c);
                    o.writeByte(TILE_CHARS.indexOf(c));
                }
            }
            o.writeByte(changes.length);
            for (int[] c : changes)
                for (int v : c)
                    o.writeByte(v);
        });
    }

    static List<byte[]> maps() throws IOException {
        List<byte[]> d = new ArrayList<>();
        // The list index is the map id: 0 is the village, 1 the house.
        d.add(map(MAP0, MAP0_CHANGES));
        d.add(map(MAP1, new int[0][]));
        return d;
    }

    // ---------------------------------------------------------------- the 'r' bank

    // Equipment (BattleScene.loadItems, first table), id = row. Categories: 0..4 weapons (0 sword:
    // heroes 0,3,4,5; 1 blade: hero 2; 2 whip: hero 1; 3 fan: hero 7; 4 zither: hero 6), 5 clothes,
    // 6 shoes, 7 ornament, 8 special. dropLevels = shop tier / drop level (multiple of 5).
    // name, category, attack, defense, crit, root, hp, mp, dropLevels, tier, critBonus
    static final Object[][] EQUIPMENT = {
        {"空", 0, 0, 0, 0, 0, 0, 0, 99, 0, 0},   // 0 placeholder, lists start at 1
        {"木剑", 0, 3, 0, 0, 0, 0, 0, 0, 1, 0},    // 1 hero 0 starts with it
        {"铁剑", 0, 8, 0, 0, 0, 0, 0, 0, 3, 0},
        {"青锋剑", 0, 15, 0, 5, 0, 0, 0, 5, 6, 0},
        {"柴刀", 1, 5, 0, 0, 0, 0, 0, 0, 2, 0},
        {"长鞭", 2, 4, 0, 3, 0, 0, 0, 0, 2, 0},
        {"铁扇", 3, 4, 0, 0, 0, 0, 10, 0, 2, 0},
        {"木琴", 4, 3, 0, 0, 0, 0, 15, 0, 2, 0},
        {"布衣", 5, 0, 3, 0, 0, 10, 0, 0, 1, 0},
        {"皮甲", 5, 0, 7, 0, 0, 25, 0, 5, 4, 0},
        {"草鞋", 6, 0, 0, 0, 2, 0, 0, 0, 1, 0},
        {"快靴", 6, 0, 0, 0, 5, 0, 0, 5, 4, 0},
        {"玉佩", 7, 0, 0, 3, 0, 0, 10, 0, 2, 0},
        {"护身符", 7, 0, 0, 0, 2, 30, 0, 5, 4, 0},
        {"村长令牌", 8, 0, 0, 0, 0, 0, 0, 0, 1, 0}, // special item (inventory's third tab)
    };

    // Potions / items (BattleScene.loadItems, second table), id = row. 0..3 are not sold (a new
    // game gives 0 and 2); 4.. are sold in the potion shops. Price = effect^2 / 2, at least 8.
    // targetsAll 0 heals one, 1 heals all. The last one is what the revive purchase (14) gives.
    // name, kind (unused), hp, mp, targetsAll, effect, attack (unused)
    static final Object[][] POTIONS = {
        {"止血草", 0, 30, 0, 0, 6, 0},
        {"清心露", 0, 0, 20, 0, 6, 0},
        {"金创药", 0, 60, 0, 0, 8, 0},
        {"百草丹", 0, 40, 0, 1, 10, 0},
        {"小还丹", 0, 30, 0, 0, 4, 0},
        {"大还丹", 0, 80, 0, 0, 8, 0},
        {"回气散", 0, 0, 15, 0, 5, 0},
        {"凝神丹", 0, 0, 40, 0, 9, 0},
        {"百花露", 0, 35, 0, 1, 10, 0},
        {"九转丹", 0, 100, 50, 1, 14, 0},
    };

    static final String[] HERO_NAMES = {"林风", "苏小妹", "石头", "柳青", "白衣", "唐三", "琴儿", "扇公子"};

    // Role rows (Role.loadRoleTable, 19 fields). For heroes: hp, mp, attack, defense (shown),
    // crit %, root (defence against enemies). For enemies the same columns give their hp, attack,
    // defence; "root" is the silver they drop; startLevel is added to the battle's level.
    // equipMask = the categories a hero may equip (weapon bit | 32 clothes | 64 shoes | 128 ornament).
    // battleFigure: 'u' index 38 - battleFigure. drop = potion id, range 0 one / 1 all,
    // effect = action of animation 37, style 0 at the target / 1 flying / 2 over the screen.
    //  hp  mp atk def crit root body face tile cost lvl exp skill style s2 s3 drop range effect
    static final int[][] ROLES = {
        {60, 20, 10, 5, 5, 3, 0, 8, 0, 1 | 224, 1, 0, 5, 0, 0, 0, 0, 0, 0},    // 0 林风 (sword)
        {50, 24, 9, 4, 8, 3, 1, 9, 0, 4 | 224, 1, 0, 5, 0, 0, 0, 0, 0, 0},     // 1 苏小妹 (whip)
        {80, 12, 12, 7, 3, 5, 2, 10, 0, 2 | 224, 1, 0, 4, 0, 0, 0, 0, 0, 0},   // 2 石头 (blade)
        {65, 18, 11, 5, 10, 4, 3, 11, 0, 1 | 224, 1, 0, 5, 0, 0, 0, 0, 0, 0},  // 3 柳青 (sword)
        {70, 22, 12, 6, 6, 4, 4, 12, 0, 1 | 224, 1, 0, 6, 0, 0, 0, 0, 0, 0},   // 4 白衣 (sword)
        {55, 20, 10, 4, 15, 3, 5, 13, 0, 1 | 224, 1, 0, 6, 0, 0, 0, 0, 0, 0},  // 5 唐三 (sword)
        {45, 30, 8, 3, 5, 2, 6, 14, 0, 16 | 224, 1, 0, 7, 0, 0, 0, 0, 0, 0},   // 6 琴儿 (zither)
        {55, 26, 9, 4, 8, 3, 7, 15, 0, 8 | 224, 1, 0, 6, 0, 0, 0, 0, 0, 0},    // 7 扇公子 (fan)
        {1, 0, 0, 0, 0, 0, 16, -1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0},           // 8 NPC 村长 (elder)
        {1, 0, 0, 0, 0, 0, 17, -1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0},           // 9 NPC 铁匠 (smith)
        {1, 0, 0, 0, 0, 0, 18, -1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0},           // 10 NPC 药师 (apothecary)
        {1, 0, 0, 0, 0, 0, 19, -1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0},           // 11 NPC 守卫 (guard)
        {53, 0, 8, 3, 5, 0, 20, -1, 5, 0, 1, 0, 3, 0, 0, 0, 0, 0, 1},          // 12 灵狐: NPC on map 0, then battle partner
        {1, 0, 0, 0, 0, 0, 21, -1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0},           // 13 仙人: ending 0's figure (heroes[8])
        {20, 0, 7, 5, 3, 20, -1, -1, 8, 0, 0, 30, 0, 0, 0, 0, 4, 0, 0},        // 14 enemy 野狗 (weak)
        {30, 0, 10, 6, 5, 30, -1, -1, 7, 0, 0, 30, 0, 1, 0, 0, 6, 0, 2},       // 15 enemy 毒蛇
        {200, 0, 30, 30, 10, 120, -1, -1, 6, 0, 4, 200, 0, 2, 0, 0, 5, 1, 5},  // 16 enemy 山贼头目 (strong)
        {0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},           // 17..23 spare
        {0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    // Skills (Role.loadSkillTable), id = row; MP cost = power / 2. A new game after the ending
    // gives hero j (1..7) skill j + 1; hero 0 learns skill 0 from the book in the house.
    // name, effect (action of animation 37), type 0 one / 1 all, style (0..2), power
    static final Object[][] SKILLS = {
        {"破风剑", 1, 0, 0, 16},
        {"连环剑", 3, 0, 1, 24},
        {"柳叶鞭", 2, 1, 2, 14},
        {"开山刀", 3, 0, 0, 20},
        {"飞燕剑", 4, 0, 1, 18},
        {"白虹贯日", 5, 1, 2, 22},
        {"漫天花雨", 6, 1, 0, 16},
        {"天籁琴音", 7, 1, 2, 20},
        {"清风扇", 4, 0, 1, 18},
    };

    // Speakers (speakerNames), id = row: name, portrait (large portrait 43 + p) or -1.
    static final Object[][] SPEAKERS = {
        {"林风", 0}, {"苏小妹", 1}, {"村长", -1}, {"铁匠", -1}, {"药师", -1}, {"守卫", -1},
        {"仙人", -1}, {"山贼头目", -1}, {"灵狐", -1}, {"当铺掌柜", -1}, {"提示", -1},
    };

    // Scenes (GameView.readSceneData), scene = row: its entries {speaker, text}. Dialogues
    // (command 1) show every entry, three lines a page; messages (command 19) show the first
    // entry's text only. Letters A..D switch a colour on and off in dialogues.
    static final Object[][][] SCENES = {
        {{0, "A青石村A的早晨真安静。听说村长在找我，先去问问吧。"},
         {10, "方向键走动，对着人物按确定键交谈。"}},                                    // 0 new game
        {{2, "林风，你来得正好。最近村外的B野狗B越来越多，南边的山洞里还住进了一伙C山贼C，"
             + "村里人都不敢出门了。你先去南边的草丛看看吧。"},
         {0, "村长放心，我这就去把野狗赶走！"},
         {1, "我也去！别小看我的鞭子。"},
         {2, "好，你们两个一起去，千万小心。"}},                                        // 1 elder, first talk
        {{2, "南边草丛里常有野狗出没。受了伤就去屋里找药师买药。"}},                    // 2 elder, second talk
        {{3, "要买兵器吗？好铁打好刀，价钱公道。"}},                                    // 3 smith
        {{0, "咦，路边有只受伤的小狐狸。"},
         {8, "呜……（小狐狸蹭了蹭你的手，跟在了你身后。）"}},                            // 4 fox
        {{6, "天地之间，正邪相依。你能明白吗？"}, {0, "弟子明白了。"}},                  // 5 ending 0, first
        {{6, "去吧，你的路还很长。"}},                                                  // 6 ending 0, second
        {{0, "野狗赶走了，仙人也见过了，该回家了。"}, {1, "大家一起走吧！"}},           // 7 ending 1, first
        {{2, "从此以后，A青石村A太平无事。"}},                                          // 8 ending 1, second
        {{4, "受了伤就来买药吧，小还丹最便宜。"}},                                      // 9 apothecary
        {{10, "苏小妹加入了队伍。"}},                                                   // 10 message
        {{10, "村长：路上小心，早去早回。"}},                                           // 11 message
        {{9, "旧装备卖给我吧，价钱好商量。"}},                                          // 12 pawn shop
        {{10, "咔嚓一声，河上出现了一座木桥。"}},                                       // 13 message
        {{10, "灵狐成为了伙伴。"}},                                                     // 14 message
        {{5, "此路不通！想让我让开，先交过路钱。"}},                                    // 15 guard
        {{10, "守卫让开了，柳青加入了队伍。"}},                                         // 16 message
        {{0, "石碑上写着：河的对岸住着一位D仙人D。"},
         {0, "河上没有桥，也许附近有什么机关。"}},                                      // 17 tablet
        {{0, "草丛里窜出两条B野狗B！"}},                                                // 18 tall grass
        {{10, "赶走了野狗。"}},                                                         // 19 message
        {{7, "哪来的毛头小子，敢闯我的山洞！"}},                                        // 20 cave
        {{10, "山贼头目退回了山洞深处。"}},                                             // 21 message
        {{6, "少年，你终于来了。"}, {0, "您就是石碑上说的仙人？"}},                      // 22 altar
        {{10, "仙人化作一阵清风而去。"}},                                               // 23 message
        {{10, "船夫：先去拜见仙人再回来吧。"}},                                         // 24 message
        {{10, "天空下起了大雨。"}},                                                     // 25 message
        {{10, "雨停了。"}},                                                             // 26 message
    };

    // Map events (BattleScene.loadEvents): event g runs script segment g when the hero presses fire
    // facing or standing on its cell, while eventFlags[g] == 1. Listed map by map.
    //  map, x, y
    static final int[][] EVENTS = {
        {0, 14, 12},  // 0  村长 elder (NPC)
        {0, 16, 12},  // 1  铁匠 smith (NPC)
        {0, 17, 12},  // 2  当铺 pawn shop sign
        {0, 12, 13},  // 3  求雨石 rain stone
        {0, 18, 14},  // 4  lever
        {0, 10, 11},  // 5  house door
        {0, 11, 15},  // 6  灵狐 fox (NPC)
        {0, 12, 17},  // 7  守卫 guard (NPC)
        {0, 16, 17},  // 8  stone tablet
        {0, 14, 18},  // 9  tall grass
        {0, 17, 19},  // 10 cave
        {0, 22, 14},  // 11 altar (across the river)
        {0, 26, 15},  // 12 boat (across the river)
        {1, 7, 19},   // 13 house door, inside
        {1, 4, 10},   // 14 药师 apothecary (NPC)
        {1, 10, 10},  // 15 book on the table
    };

    // Scripts (ScriptRunner.loadScript): segment -> commands {opcode, args...}. Segments 0..15
    // are the events above, 100..104 are called by command 12, 131 starts a new game; the rest
    // are empty. heroes[8 + x] are the map's other roles (command 17 with 5 args: x, role row,
    // cell x, cell y, direction): heroes[8] ending figure, 9 elder, 10 smith, 11 apothecary,
    // 12 guard, 13 fox. vars: 0 times the elder was asked, 1 rain on, 2 ending 0 seen, 3 the fox left,
    // 4 the guard left. A door hides the roles of the map it leaves, so every shown role stands on
    // the map shown (a save keeps which roles are shown, not their map).
    //
    // Event -> cell -> what it does (the hero starts on map 0 at (14,15), facing down):
    //  0  map 0 (14,12) elder: dialogue by vars[0] (44/45): first talk scene 1 (4 entries,
    //     2 pages) and 苏小妹 (hero 1) joins with skill 2 (call 100: 42, 21, message);
    //     second talk scene 2; later talks a message (call 101); vars[0] += 1 (13/14, 24)
    //  1  map 0 (16,12) smith: dialogue, equipment shop (35 0 0 0: tier 0)
    //  2  map 0 (17,12) pawn sign: dialogue, sell equipment (35 2)
    //  3  map 0 (12,13) rain stone: rain on / off by vars[1] (44/45, calls 103 / 104: 48, 24, 19)
    //  4  map 0 (18,14) lever: map 0's flag on (47 0 1: bridge at (19,15)), event off (15), message
    //  5  map 0 (10,11) house door: load map 1 at (7,18) (3, 17), village roles hidden (18),
    //     apothecary shown (17), fade (4)
    //  6  map 0 (11,15) fox: dialogue, partner (43 0 12), fox hidden (18), event off, message
    //  7  map 0 (12,17) guard: dialogue, paid gate 46 1; paid: guard hidden, event off, 柳青
    //     (hero 3) joins (42 3 1), message; unpaid: the script stops
    //  8  map 0 (16,17) tablet (reached from (16,18)): letterbox (4 0), camera glides to the
    //     altar (7) and waits (9), focus back (8), hero walks 2 cells right (0), dialogue, fade (4 1)
    //  9  map 0 (14,18) tall grass: dialogue, battle with 2 wild dogs (2), message after the win
    //  10 map 0 (17,19) cave: dialogue, battle with the bandit boss and 2 snakes (defeat), message
    //  11 map 0 (22,14) altar (cross the bridge): ending figure shown (17, heroes[8] = row 13),
    //     dialogue, ending 0 (40 0), figure hidden (18), vars[2] += 1, event off, message
    //  12 map 0 (26,15) boat: before ending 0 a message (call 102); after it ending 1 (40 1)
    //  13 map 1 (7,19) door: load map 0 at (10,12), hero shown, apothecary hidden, the village
    //     roles shown again (the guard and the fox by vars 4 and 3: 13/14), fade
    //  14 map 1 (4,10) apothecary: dialogue, potion shop (35 1)
    //  15 map 1 (10,10) book: event off, hero 0 learns skill 0 with a message (21 0 0 1)
    static final int SEGMENTS = 132;
    static final Map<Integer, int[][]> SCRIPTS = new TreeMap<>();
    static {
        SCRIPTS.put(0, new int[][] {                 // elder
            {44, 0, 2}, {1, 1}, {1, 2}, {45},        //   dialogue by vars[0]
            {13, 0, 1, 0}, {12, 100}, {14}, {6},     //   vars[0] == 0: 苏小妹 joins
            {13, 0, 0, 1}, {12, 101}, {14}, {6},     //   vars[0] > 1: message
            {13, 0, 2, 9}, {24, 0, 1}, {14}, {6}});  //   vars[0] < 9: vars[0] += 1
        SCRIPTS.put(1, new int[][] {{1, 3}, {35, 0, 0, 0}});             // smith: equipment shop
        SCRIPTS.put(2, new int[][] {{1, 12}, {35, 2}});                  // pawn: sell
        SCRIPTS.put(3, new int[][] {{44, 1, 2}, {12, 103}, {12, 104}, {45}}); // rain on / off
        SCRIPTS.put(4, new int[][] {{47, 0, 1}, {15, 4}, {19, 13, 1}});  // lever: bridge
        SCRIPTS.put(5, new int[][] {{3, 1, 7, 18}, {17, 0, 7, 18, 0}, {18, 9}, {18, 10}, {18, 12}, {18, 13}, // into the house:
            {17, 3, 10, 4, 10, 2}, {4, 1}});                   //   only this map's roles stay shown
        SCRIPTS.put(6, new int[][] {{1, 4}, {43, 0, 12}, {18, 13}, {15, 6}, {24, 3, 1}, {19, 14, 1}}); // fox: partner
        SCRIPTS.put(7, new int[][] {{1, 15}, {46, 1}, {18, 12}, {15, 7}, {24, 4, 1}, {42, 3, 1}, {19, 16, 1}}); // guard: paid gate
        SCRIPTS.put(8, new int[][] {{4, 0}, {7, 22, 13}, {9, 20}, {8, 16, 17}, {0, 0, 1, 2}, {1, 17}, {4, 1}}); // tablet
        SCRIPTS.put(9, new int[][] {{1, 18}, {2, 14, 2, 0, 1}, {19, 19, 1}});         // 2 wild dogs, level 1
        SCRIPTS.put(10, new int[][] {{1, 20}, {2, 16, 1, 15, 2, 1}, {19, 21, 1}});    // boss + 2 snakes
        SCRIPTS.put(11, new int[][] {{17, 0, 13, 22, 13, 2}, {1, 22}, {40, 0}, {18, 8}, {24, 2, 1}, {15, 11}, {19, 23, 1}});
        SCRIPTS.put(12, new int[][] {{13, 2, 2, 1}, {12, 102}, {14}, {40, 1}});      // boat
        SCRIPTS.put(13, new int[][] {{3, 0, 10, 12}, {17, 0, 10, 12, 2}, {18, 11},     // out of the house:
            {17, 9, 14, 12, 2}, {17, 10, 16, 12, 2},                                  //   the village's roles again,
            {13, 4, 1, 0}, {17, 12, 12, 17, 2}, {14}, {6},                           //   the guard unless he left
            {13, 3, 1, 0}, {17, 13, 11, 15, 1}, {14}, {6}, {4, 1}});                 //   and the fox unless it left
        SCRIPTS.put(14, new int[][] {{1, 9}, {35, 1}});                               // apothecary: potions
        SCRIPTS.put(15, new int[][] {{15, 15}, {21, 0, 0, 1}});                       // book: skill 0
        SCRIPTS.put(100, new int[][] {{42, 1, 1}, {21, 1, 2, 0}, {19, 10, 1}});      // 苏小妹 joins, knows skill 2
        SCRIPTS.put(101, new int[][] {{19, 11, 1}});                                  // elder: message
        SCRIPTS.put(102, new int[][] {{19, 24, 1}});                                  // boatman: message
        SCRIPTS.put(103, new int[][] {{48, 3}, {24, 1, 1}, {19, 25, 1}});            // rain on
        // 255 goes in as a byte and adds to a byte var, so vars[1] goes from 1 back to 0.
        SCRIPTS.put(104, new int[][] {{48, 0}, {24, 1, 255}, {19, 26, 1}});          // rain off
        SCRIPTS.put(131, new int[][] {                                                // new game
            {3, 0, 14, 15}, {17, 0, 14, 15, 2},
            {17, 1, 8, 14, 12, 2}, {17, 2, 9, 16, 12, 2}, {17, 4, 11, 12, 17, 2}, {17, 5, 12, 11, 15, 1},
            {4, 1}, {1, 0}});
    }

    // Purchase offers for items 1..14 (GameScreen.applyReward), then the two title pages.
    static final String[] CAMERA = {
        "开启剧情：守卫让路，剑客柳青加入队伍。",
        "开启剧情：继续后面的故事。",
        "千两白银：立即得到一千两银子。",
        "全员升级：队伍中所有人提升一级。",
        "双倍经验：击败敌人得到的经验加倍。",
        "金钱四倍：敌人掉落的金钱增加到四倍。",
        "掉宝四倍：宝物掉落的几率增加到四倍。",
        "骑马：在室外按9键召唤马匹，走得更快。",
        "存档：开启保存进度的功能。",
        "存档位二：开启第二个存档位置。",
        "存档位三：开启第三个存档位置。",
        "突破十五级：等级上限提高到三十级。",
        "突破三十级：等级上限提高到四十九级。",
        "原地复活：战斗失败后全员复活，再得三颗九转丹。",
        "青石村传说，一个小小的角色扮演游戏。画面都是空白的占位图。按任意键返回。",
        "青石村是群山中的一个小村子。村民们种田打猎，日子过得平平安安。"
            + "可是这一年，村外的野狗越来越多，南边的山洞里又住进了一伙山贼，"
            + "村里人都不敢出门了。少年林风从小跟着村长练剑，他决定去把野狗赶走。"
            + "村长说，河的对岸住着一位仙人，只有见过仙人的人，才能真正保护村子。"
            + "可是河上没有桥，对岸谁也没有去过。林风和伙伴们能找到过河的办法吗？"
            + "他们能打败山贼，见到仙人吗？故事就从这个安静的早晨开始。"
            + "【人物】林风：青石村的少年，从小跟村长学剑。苏小妹：村长的孙女，一条长鞭使得虎虎生风。"
            + "石头：铁匠的徒弟，力气大，用一把柴刀。柳青：游历四方的剑客。白衣：来历不明的白衣剑客。"
            + "唐三：唐门弟子，擅长暗器。琴儿：爱弹琴的姑娘，琴声也能伤人。扇公子：手摇铁扇的富家公子。"
            + "按任意键返回。",
    };

    static final String[] HELP = {
        "【操作】",
        "方向键：行走、选择",
        "确定键：交谈、调查、确认",
        "左软键：商城",
        "右软键：主菜单",
        "数字键9：在室外骑马",
        "",
        "【主菜单】",
        "状态：查看属性、更换装备",
        "物品：药品、装备、特殊物品",
        "装备可以花500两打造",
        "队伍：选择出战的成员",
        "系统：存档、音量、休息",
        "",
        "【战斗】",
        "攻击：选一个敌人攻击",
        "招式：消耗法力施展招式",
        "物品：使用药品",
        "商店：在战斗中买药",
        "胜利后得到经验、银两和宝物",
        "全员倒下则战斗失败",
        "",
        "【提示】",
        "对着人物或物品按确定键",
        "村长家门口的石头可以求雨",
    };

    static final String[] MENU = {
        "开始游戏", "读取进度", "游戏帮助", "音量设置", "关于游戏", "故事背景",  // 0..5 title menu
        "",                                                                      // 6 unused
        "保存进度", "音量设置", "休息一下",                                      // 7..9 system menu
        "千两白银", "全员升级", "双倍经验", "金钱四倍", "掉宝四倍", "召唤马匹",  // 10..15 extras store
    };

    static List<byte[]> tables() throws IOException {
        // Each entry's place in this list is its number in the 'r' bank, so entries are appended
        // strictly in order. The placeholder at 6 keeps the later entries in place.
        List<byte[]> r = new ArrayList<>();
        // 0 Camera: purchase offers 1..14, title pages 4 and 5
        r.add(strings(CAMERA));
        // 1 equipment names
        r.add(strings(column(EQUIPMENT, 0)));
        // 2 equipment table, then potion table
        r.add(data(o -> {
            // Row counts are single bytes; writeByte keeps only the low 8 bits.
            o.writeByte(EQUIPMENT.length);
            for (Object[] e : EQUIPMENT) {
                o.writeByte(n(e[1]));               // category
                o.writeShort(n(e[2]));              // attack bonus
                o.writeShort(n(e[3]));              // defense bonus
                o.writeByte(n(e[4]));               // crit (critRateBonus)
                o.writeByte(n(e[5]));               // root bonus
                o.writeShort(n(e[6]));              // hp bonus
                o.writeShort(n(e[7]));              // mp bonus
                o.writeByte(n(e[8]));               // dropLevels: shop tier / drop level
                o.writeByte(n(e[9]));               // tier
                o.writeShort(n(e[10]));             // critBonus (unused)
            }
            o.writeByte(POTIONS.length);
            for (Object[] p : POTIONS) {
                o.writeByte(n(p[1]));               // kind (unused)
                o.writeShort(n(p[2]));              // hp gain
                o.writeShort(n(p[3]));              // mp gain
                o.writeByte(n(p[4]));               // targetsAll
                o.writeByte(n(p[5]));               // effect type: price base
                o.writeShort(n(p[6]));              // attack gain (unused)
            }
        }));
        // 3 potion names
        r.add(strings(column(POTIONS, 0)));
        // 4 hero names
        r.add(strings(HERO_NAMES));
        // 5 role table
        r.add(data(o -> {
            o.writeByte(ROLES.length);
            // Every row must hold 19 values, since v[0]..v[18] are all written.
            for (int[] v : ROLES) {
                o.writeInt(v[0]);                   // baseHp
                o.writeShort(v[1]);                 // baseMp
                o.writeShort(v[2]);                 // baseAttack
                o.writeShort(v[3]);                 // baseDefense
                o.writeByte(v[4]);                  // baseCrit
                o.writeByte(v[5]);                  // baseRoot = root / silver
                o.writeByte(v[6]);                  // bodyAnim
                o.writeByte(v[7]);                  // faceAnim
                o.writeByte(v[8]);                  // battleFigure
                // Bit 1 << category allows that category. 林风's 1 | 224 = 225 allows swords plus
                // clothes (32), shoes (64) and ornaments (128); 苏小妹's 4 | 224 allows the whip.
                o.writeInt(v[9]);                   // equipMask = equipment categories
                o.writeByte(v[10]);                 // startLevel
                o.writeShort(v[11]);                // baseExp
                o.writeShort(v[12]);                // baseSkill
                for (int k = 13; k < 19; k++)       // style, -, -, drop, range, effect
                    o.writeByte(v[k]);
            }
        }));
        // 6 read and discarded
        r.add(strings("备用"));
        // 7 skill names
        r.add(strings(column(SKILLS, 0)));
        // 8 skill table: effect, type, range, target, pose, style, power, cost, timer
        r.add(data(o -> {
            o.writeByte(SKILLS.length);
            for (Object[] s : SKILLS) {
                o.writeShort(n(s[1]));
                o.writeByte(n(s[2]));
                o.writeByte(0);
                o.writeByte(0);
                o.writeByte(2);                     // pose (Role state while casting)
                o.writeByte(n(s[3]));
                o.writeByte(n(s[4]));
                // The cost is power / 2, rounded down: 柳叶鞭's power 14 costs 7.
                o.writeByte(n(s[4]) / 2);
                o.writeByte(0);
            }
        }));
        // 9 map events: byte maps; per map byte count; per event byte x, byte y
        r.add(data(o -> {
            // The map count comes from the last row's map, and positions follow in row order after
            // the per-map counts. So EVENTS must stay grouped by map, in ascending order.
            int maps = EVENTS[EVENTS.length - 1][0] + 1;
            o.writeByte(maps);
            for (int m = 0; m < maps; m++) {
                int count = 0;
                for (int[] e : EVENTS)
                    count += e[0] == m ? 1 : 0;
                o.writeByte(count);
            }
            for (int[] e : EVENTS) {
                o.writeByte(e[1]);
                o.writeByte(e[2]);
            }
        }));
        // 10 per map id + 1 (row 0: no map): level flag (1 outdoor), battle background 4 + n
        r.add(data(o -> {
            // Three rows of (level flag, background). Row 0 is no map; row 1 is map 0, outdoor,
            // background 4; row 2 is map 1, indoor, background 5.
            o.writeByte(3);
            o.write(new byte[] {0, 0, 1, 0, 0, 1});
        }));
        // 11 tile table: walkable per tile id
        r.add(data(o -> {
            o.writeByte(32);
            for (int t = 0; t < 32; t++)
                o.writeByte(t < TILES.length ? TILES[t][1] : 1);
        }));
        // 12 scripts
        r.add(scripts());
        // 13 dialogue texts (entry by entry), 14 speaker names, 15 scene data
        List<String> texts = new ArrayList<>();
        for (Object[][] scene : SCENES)
            for (Object[] e : scene) {
                // A..D toggle a colour, so each text needs an even count of them: "A青石村A" is one
                // pair.
                check(((String) e[1]).replaceAll("[^A-D]", "").length() % 2 == 0, "unpaired colour switch: " + e[1]);
                texts.add((String) e[1]);
            }
        r.add(strings(texts.toArray(new String[0])));
        r.add(strings(column(SPEAKERS, 0)));
        r.add(data(o -> {
            o.writeByte(SPEAKERS.length);
            for (Object[] s : SPEAKERS)
                o.writeByte(n(s[1]));               // portrait
            o.writeShort(SCENES.length);
            o.writeShort(texts.size());
            int offset = 0;
            for (Object[][] scene : SCENES) {
                // Offsets are running totals of entry counts: scene 0 has 2 entries, so scene 1
                // starts at 2, and scene 2 at 6.
                o.writeShort(offset);               // first entry
                offset += scene.length;
            }
            for (Object[][] scene : SCENES)
                o.writeByte(scene.length);          // entry count
            for (Object[][] scene : SCENES)
                for (Object[] e : scene) {
                    o.writeByte(n(e[0]));           // speaker
                    o.writeByte(0);                 // type (unused)
                }
        }));
        // 16 help lines, 17 menus
        r.add(strings(HELP));
        r.add(strings(MENU));
        return r;
    }

    /** Segment offsets are command indexes; each command is an arg count, then opcode and args. */
    static byte[] scripts() throws IOException {
        List<int[]> commands = new ArrayList<>();
        // start[s] is the index of the segment's first command. An empty segment gets the same
        // start as the next one that has commands: segments 16..99 all start where 100 does.
        short[] start = new short[SEGMENTS];
        for (int s = 0; s < SEGMENTS; s++) {
            // Cast to short, so more than 32767 commands would wrap.
            start[s] = (short) commands.size();
            if (SCRIPTS.containsKey(s))
                for (int[] c : SCRIPTS.get(s))
                    commands.add(c);
        }
        for (int g = 0; g < EVENTS.length; g++)
            check(SCRIPTS.containsKey(g), "event " + g + " has no script");
        // Only the first entry is checked, the one a message shows.
        for (int[] c : commands)                   // messages are drawn as plain text
            if (c[0] == 19)
                check(!((String) SCENES[c[1]][0][1]).matches(".*[A-D].*"), "colour letter in message " + c[1]);
        return data(o -> {
            // Layout: command count, segment count, the starts, then all arg counts, then all
            // commands.
            o.writeShort(commands.size());
            o.writeShort(SEGMENTS);
            for (short v : start)
                o.writeShort(v);
            for (int[] c : commands)
                o.writeByte(c.length - 1);
            for (int[] c : commands)
                for (int v : c)
                    o.writeByte(v);
        });
    }

    static int n(Object o) {
        // Anything but an Integer throws ClassCastException, which stops the run on a misplaced
        // value.
        return (Integer) o;
    }

    static String[] column(Object[][] rows, int k) {
        String[] out = new String[rows.length];
        for (int i = 0; i < rows.length; i++)
            out[i] = (String) rows[i][k];
        return out;
    }

    // ---------------------------------------------------------------- music

    /** A silent standard MIDI file: one track holding only end-of-track after a short delta. */
    static byte[] midi() throws IOException {
        return data(o -> {
            // writeBytes writes the low byte of each char, giving the ASCII chunk tag.
            o.writeBytes("MThd");
            // The header chunk length is always 6: format, track count, division.
            o.writeInt(6);
            o.writeShort(0);                        // format 0
            o.writeShort(1);                        // one track
            o.writeShort(96);                       // ticks per quarter note
            o.writeBytes("MTrk");
            // The track length 4 matches the four event bytes. They are delta 0x60 (96 ticks, one
            // quarter note at the division above), then meta event FF 2F 00, end of track.
            o.writeInt(4);
            o.write(new byte[] {0x60, (byte) 0xFF, 0x2F, 0x00});
        });
    }
}
