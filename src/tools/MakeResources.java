/*
 * Builds every game resource from code. Colours come from hashes of entry names, and each level's
 * layout comes from a Random seeded with its number. main writes each MIDI track as its own file,
 * then calls the builders, which all add named entries to the shared pack map, and finally writes
 * that map as res_1.pak. pieces must run before level, because lay reads the OFFSETS that pieces
 * fills in. All multi-byte values go through DataOutputStream and so are big-endian.
 */
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resources into the given folder (the build's target/classes):
 * the seven MIDI tracks and res_1.pak, which holds the placeholder art (one flat colour per
 * file or per cell, in the sizes the code slices), the bitmap font, the palettes, the tables,
 * the tile maps, the slide pieces, the rider poses and the nine levels.
 * Run by the Maven build: java src/tools/MakeResources.java target/classes
 */
public class MakeResources {
    /**
     * Maps entry name to contents; the LinkedHashMap keeps insertion order, which becomes the
     * order in res_1.pak, and a second put under one name would replace the first.
     */
    static final Map<String, byte[]> pack = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        String[] tracks = {"splash.mid", "e1.mid", "e2.mid", "e3.mid", "Win.mid", "Lose.mid", "wingame.mid"};
        for (int i = 0; i < tracks.length; i++) {
            write(new File(out, tracks[i]), midi(i));
        }
        sprites();
        indexedImages();
        font();
        tables();
        pieces();
        poses();
        for (int key = 0; key < 9; key++) {
            pack.put("l" + (key + 1) + ".dat", level(key));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // res_1.pak layout: an int entry count, then for each entry its name by writeUTF (a
        // two-byte length and modified UTF-8), an int byte length and the raw bytes.
        data.writeInt(pack.size());
        for (Map.Entry<String, byte[]> entry : pack.entrySet()) {
            data.writeUTF(entry.getKey());
            data.writeInt(entry.getValue().length);
            data.write(entry.getValue());
        }
        write(new File(out, "res_1.pak"), bytes.toByteArray());
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }

    // ---------------------------------------------------------------- sound

    /** A short format-0 MIDI file: a few notes of one instrument, different for each track. */
    static byte[] midi(int track) throws IOException {
        // Events, each led by a zero delta time: a program change on channel 0 to instrument track
        // * 9, so track 6 uses 54, then four notes.
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        events.write(new byte[]{0, (byte) 0xC0, (byte) (track * 9)});
        for (int i = 0; i < 4; i++) {
            // Notes climb by 4 from 60 + 2 * track: track 0 plays 60, 64, 68, 72 and track 6 plays
            // 72, 76, 80, 84.
            int note = 60 + track * 2 + i * 4;
            // Note-on at velocity 100, then a note-off 0x60 = 96 ticks later; with the header's
            // division of 96 ticks per quarter note, each note lasts one quarter note.
            events.write(new byte[]{0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0});
        }
        events.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("MThd");
        // Six-byte header body: format 0, one track, 96 ticks per quarter note.
        data.writeInt(6);
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(96);
        data.writeBytes("MTrk");
        data.writeInt(events.size());
        data.write(events.toByteArray());
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- art

    static int color(String name, int cell) {
        // Multiplying the string hash spreads similar names over the whole int. The mask and OR
        // set bit 6 of every channel and clear the top byte, so each channel lies in 0x40..0x7F or
        // 0xC0..0xFF and no colour comes out near black.
        int hash = (name + "#" + cell).hashCode() * 0x9E3779B1;
        return 0x404040 | (hash & 0xBFBFBF);
    }

    /** A strip of flat-colour cells: columns x rows cells of the given size, one colour each. */
    static void cells(String name, int cellW, int cellH, int columns, int rows, int alpha, int... colors) throws IOException {
        int w = cellW * columns;
        int h = cellH * rows;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major cell index: with 16-pixel cells in 4 columns, pixel (40, 5) is in cell
                // 2. Cells past the given colours fall back to color(name, cell).
                int cell = y / cellH * columns + x / cellW;
                int rgb = cell < colors.length ? colors[cell] : color(name, cell);
                argb[y * w + x] = alpha << 24 | rgb;
            }
        }
        pack.put(name + ".png", png(w, h, argb, null));
    }

    static void sprites() throws IOException {
        cells("cam_splash", 16, 16, 4, 1, 0xC0, 0xE0F8FF, 0xB0E0FF, 0xE0F8FF, 0xB0E0FF);
        cells("cam_view", 24, 24, 1, 1, 0x60, 0xFFFFFF);
        cells("clock", 8, 8, 1, 1, 0xFF, 0xFFE040);
        cells("dist_blue", 91, 6, 1, 1, 0xFF, 0x2060F0);
        cells("dist_red", 91, 6, 1, 1, 0xFF, 0xE03030);
        cells("dist_icon", 8, 8, 3, 1, 0xFF);
        // frame dir * 2 + (with number); directions up, right, down, left, fire each have a colour
        int[] arrows = {0xF04040, 0xF07070, 0x40C040, 0x70E070, 0x4060F0, 0x7090F0, 0xF0C020, 0xF0E060, 0xE040E0, 0xF080F0};
        cells("gauge_arrows", 14, 14, 10, 1, 0xFF, arrows);
        cells("gauge_cross", 14, 14, 1, 1, 0xFF, 0x202020);
        cells("gauge_numbers", 6, 8, 10, 1, 0xFF);
        cells("gauge_splash", 16, 16, 3, 1, 0xC0, 0xD0F0FF, 0xA0D8FF, 0x80C0FF);
        cells("girlfeet", 8, 6, 3, 1, 0xFF, 0xF0C090, 0xE0B080, 0xF0C090);
        for (int i = 0; i < 3; i++) {
            cells("p" + i, 28, 28, 1, 1, 0xFF);
        }
        cells("panel", 8, 8, 5, 1, 0xFF, 0xFFFFFF, 0x808080, 0xFFFFFF, 0x808080, 0xFFFFFF);
        cells("spiral", 48, 48, 4, 1, 0x90, 0x60C0F0, 0x50B0E0, 0x40A0D0, 0x50B0E0);
        cells("splash1", 16, 16, 3, 1, 0xC0, 0xFFFFFF, 0xD0F0FF, 0xA0E0FF);
        for (int i = 0; i < 3; i++) {
            cells("t" + i, 18, 18, 14, 1, 0xFF);
        }
        cells("wet_blue", 10, 40, 1, 1, 0xFF, 0x3080F0);
        cells("wet_yellow", 10, 40, 1, 1, 0xFF, 0xF0E060);
        cells("wet_drip", 6, 6, 4, 1, 0xFF, 0x3080F0, 0x3080F0, 0x3080F0, 0x60A0FF);
        cells("wet_top", 6, 4, 3, 1, 0xFF, 0x60A0FF, 0x80B0FF, 0x60A0FF);
        cells("obj0", 16, 16, 1, 1, 0xFF, 0x202020);
        for (int i = 1; i <= 5; i++) {
            cells("obj" + i, 20, 20, 1, 1, 0xFF);
        }
        cells("obj6", 16, 88, 3, 1, 0xFF);
        cells("obj7", 20, 20, 1, 1, 0xFF);
        cells("obj8", 12, 12, 8, 1, 0xFF);
        cells("obj9", 20, 40, 1, 1, 0xFF);
        // the soft-key icons: OK, menu, skip, back
        cells("buttons", 12, 8, 4, 1, 0xFF, 0x40C040, 0x4060F0, 0xF0C020, 0xF04040);
    }

    // ---------------------------------------------------------------- indexed images and palettes

    static final int PALETTE_SIZE = 4;

    static int[] palette(String name) {
        int[] colors = new int[PALETTE_SIZE];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = color(name, i);
        }
        return colors;
    }

    /** An indexed PNG of columns cells; cell c uses palette entry c % 4. */
    static void indexed(String name, int cellW, int cellH, int columns, int rows) throws IOException {
        int w = cellW * columns;
        int h = cellH * rows;
        int[] index = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Cells cycle through the four palette entries: in girl0.png, 8 columns wide, the
                // cell at row 1, column 2 is cell 10 and uses entry 2.
                index[y * w + x] = (y / cellH * columns + x / cellW) % PALETTE_SIZE;
            }
        }
        pack.put(name, png(w, h, index, palette(name)));
    }

    static void indexedImages() throws IOException {
        indexed("close_boob.png", 40, 30, 3, 1);
        indexed("girl0.png", 16, 22, 8, 4);
        indexed("girl1.png", 16, 24, 9, 1);
        indexed("girl2.png", 20, 24, 2, 1);
        indexed("0_1.png", 40, 20, 1, 1);
        indexed("0_2.png", 34, 20, 1, 1);
        for (int stage = 1; stage <= 3; stage++) {
            for (int outfit = 1; outfit <= 3; outfit++) {
                indexed("0_3_" + stage + "_" + outfit + ".png", 44, 16, 1, 1);
                indexed("0_4_" + stage + "_" + outfit + ".png", 42, 16, 1, 1);
            }
        }
        for (int world = 0; world < 3; world++) {
            cells(world + "_0", 36, 30, 1, 1, 0xFF);
            if (world > 0) {
                // Palette entries are bare PLTE chunks from plte, length and CRC included, not
                // whole PNGs; world 0 gets no world palette.
                pack.put(world + ".plte", plte(palette(world + ".plte")));
            }
            for (int stage = 1; stage <= 3; stage++) {
                // Every world and stage gets a close and a ! palette except world 0, stage 1,
                // which gives eight pairs.
                if (world != 0 || stage != 1) {
                    pack.put("close_" + world + "_" + stage + ".plte", plte(palette("close" + world + stage)));
                    pack.put("!_" + world + "_" + stage + ".plte", plte(palette("girl" + world + stage)));
                }
            }
        }
    }

    // ---------------------------------------------------------------- font

    /** The bitmap font _gf: a strip of glyphs rendered from the system's sans-serif font. */
    static void font() throws IOException {
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 127; c++) {
            chars.append(c);
        }
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D measure = probe.createGraphics();
        measure.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        java.awt.FontMetrics metrics = measure.getFontMetrics();
        // Each glyph cell is its advance width plus one blank column, and every glyph is as tall
        // as ascent plus descent.
        int height = metrics.getAscent() + metrics.getDescent();
        int width = 0;
        for (int i = 0; i < chars.length(); i++) {
            width += metrics.charWidth(chars.charAt(i)) + 1;
        }
        BufferedImage strip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setFont(measure.getFont());
        g.setColor(java.awt.Color.WHITE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // _gf.bft layout: the character string by writeUTF, one height byte, then for each
        // character in that order a short x offset into _gf.png and a byte width.
        data.writeUTF(chars.toString());
        data.writeByte(height);
        int x = 0;
        for (int i = 0; i < chars.length(); i++) {
            int w = metrics.charWidth(chars.charAt(i)) + 1;
            // Using the ascent as the baseline keeps the glyphs between row 0 and the strip's
            // height.
            g.drawString(String.valueOf(chars.charAt(i)), x, metrics.getAscent());
            data.writeShort(x);
            data.writeByte(w);
            x += w;
        }
        int[] argb = strip.getRGB(0, 0, width, height, null, 0, width);
        for (int i = 0; i < argb.length; i++) {
            // Thresholds anti-aliased edges: alpha above 0x60 becomes opaque white and anything
            // else becomes fully transparent, leaving a two-colour strip.
            argb[i] = (argb[i] >>> 24) > 0x60 ? 0xFFFFFFFF : 0;
        }
        pack.put("_gf.bft", bytes.toByteArray());
        pack.put("_gf.png", png(width, height, argb, null));
    }

    // ---------------------------------------------------------------- tables and maps

    static void tables() {
        byte[] atan = new byte[100];
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                // Entry i * 10 + j is atan2(i, j) in whole degrees, from 0 at i = 0 up to 90 at j
                // = 0, so every value fits a signed byte.
                atan[i * 10 + j] = (byte) Math.round(Math.toDegrees(Math.atan2(i, j)));
            }
        }
        pack.put("!tan", atan);
        for (int table = 0; table < 3; table++) {
            byte[] map = new byte[26 * 38];
            for (int i = 0; i < map.length; i++) {
                int hash = (table * 1000 + i) * 0x9E3779B1 >>> 24;
                // The hash is the top 8 bits of the wrapped product, 0..255; values 0..223 give 2,
                // 224..245 give hash % 12 (230 gives 2 and 235 gives 7), and 246..255 give 12.
                map[i] = (byte) (hash < 224 ? 2 : hash < 246 ? hash % 12 : 12);
            }
            pack.put(table + ".map", map);
        }
    }

    // ---------------------------------------------------------------- slide pieces

    /** Per piece type the three legs of its path (entry, waypoint, waypoint, exit), in world units. */
    static final int[][] LEGS = {
            {0, 16, 0, 16, 0, 16},        // 0 straight down
            {12, 12, 12, 12, 12, 12},     // 1 down right
            {-12, 12, -12, 12, -12, 12},  // 2 down left
            {16, 0, 16, 0, 16, 0},        // 3 flat to the right (laid reversed: to the left)
            {16, 8, 16, 8, 16, 8},        // 4 gentle down right
            {-16, 8, -16, 8, -16, 8},     // 5 gentle down left
            {8, 16, 8, 16, 8, 16},        // 6 steep down right
            {-8, 16, -8, 16, -8, 16},     // 7 steep down left
            {0, 20, 10, 10, 20, 0},       // 8 down, turning right
            {0, 20, -10, 10, -20, 0},     // 9 down, turning left
            {20, 0, 10, 10, 0, 20},       // 10 right, turning down
            {-20, 0, -10, 10, 0, 20},     // 11 left, turning down
            {0, 24, 0, 24, 0, 24},        // 12 booster
            {0, 48, 0, 0, 0, 48},         // 13 spiral
    };
    static final int MARGIN = 9;
    static final int SPIRAL = 96;
    /** Per type: entry x, y, exit x, y, waypoints, in world units from the piece's top-left. */
    static final int[][] OFFSETS = new int[LEGS.length][];

    static void pieces() throws IOException {
        int[][] sizes = new int[LEGS.length][];
        int stripWidth = 0;
        for (int type = 0; type < LEGS.length; type++) {
            int[] points = new int[8];
            int minX = 0, minY = 0, maxX = 0, maxY = 0, x = 0, y = 0;
            // Walks the legs from the entry at (0, 0); points[0..1] stay 0 and the bounds start at
            // 0, so the entry always lies inside them.
            for (int leg = 0; leg < 3; leg++) {
                x += LEGS[type][leg * 2];
                y += LEGS[type][leg * 2 + 1];
                points[leg * 2 + 2] = x;
                points[leg * 2 + 3] = y;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
            int left = minX - MARGIN, top = minY - MARGIN;
            // Example, type 8: points (0, 20), (10, 30), (30, 30) give left = top = -9 and w = h =
            // 48, so the entry is at (9, 9), the waypoints at (9, 29) and (19, 39), and the exit
            // at (39, 39).
            int w = maxX - minX + 2 * MARGIN, h = maxY - minY + 2 * MARGIN;
            if (type == 13) {
                // The spiral's fixed box is centred on the entry horizontally, with the entry on
                // its top edge, so its entry is (48, 0) and its exit (48, 96).
                left = -SPIRAL / 2;
                top = 0;
                w = h = SPIRAL;
            }
            // entry, exit, waypoint (4, 5), waypoint (6, 7)
            OFFSETS[type] = new int[]{-left, -top, points[6] - left, points[7] - top,
                    points[2] - left, points[3] - top, points[4] - left, points[5] - top};
            // Each piece's image is three quarters of its world box, rounded down (48 becomes 36),
            // while OFFSETS stay in world units; the pieces sit side by side in pipe.png.
            sizes[type] = new int[]{stripWidth, w * 3 / 4, h * 3 / 4};
            stripWidth += w * 3 / 4;
        }
        int stripHeight = 0;
        for (int[] size : sizes) {
            stripHeight = Math.max(stripHeight, size[2]);
        }
        int[] argb = new int[stripWidth * stripHeight];
        for (int type = 0; type < sizes.length; type++) {
            // Ordinary pieces differ by 4 in green and 2 in blue per type, so type 11 is 0x28BCEE
            // and no channel carries into the next.
            int rgb = type == 12 ? 0xF0F040 : type == 13 ? 0x2060E0 : 0x2890D8 + type * 0x000402;
            for (int y = 0; y < sizes[type][2]; y++) {
                for (int x = 0; x < sizes[type][1]; x++) {
                    argb[y * stripWidth + sizes[type][0] + x] = 0xFF000000 | rgb;
                }
            }
        }
        pack.put("pipe.png", png(stripWidth, stripHeight, argb, null));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // pipe.dat layout: an int image count and the image's name, an int piece count, then for
        // each piece the ints 0, x in the strip, 0, width and height, its eight offsets, and a
        // closing zero byte.
        data.writeInt(1);
        data.writeUTF("pipe.png");
        data.writeInt(LEGS.length);
        for (int type = 0; type < LEGS.length; type++) {
            data.writeInt(0);
            data.writeInt(sizes[type][0]);
            data.writeInt(0);
            data.writeInt(sizes[type][1]);
            data.writeInt(sizes[type][2]);
            for (int value : OFFSETS[type]) {
                data.writeInt(value);
            }
            data.writeByte(0);
        }
        pack.put("pipe.dat", bytes.toByteArray());
    }

    /** The 41 rider poses: 0..31 sliding (girl0, 8 x 4 cells), 32..40 walking and idle (girl1). */
    static void poses() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(41);
        // Sliding pose p sits in girl0's 8-column grid at column p % 8, row p / 8, so pose 10 is
        // at (32, 22) with centre (40, 33); pose 35 is girl1's cell 3, at (48, 0) with centre (56,
        // 12).
        for (int pose = 0; pose < 41; pose++) {
            boolean sliding = pose < 32;
            int w = 16, h = sliding ? 22 : 24;
            int x = sliding ? pose % 8 * w : (pose - 32) * w;
            int y = sliding ? pose / 8 * h : 0;
            // For each pose: a byte that is 0 for sliding and 1 for the others, then x, y, width,
            // height and the centre as shorts, then a zero byte.
            data.writeByte(sliding ? 0 : 1);
            data.writeShort(x);
            data.writeShort(y);
            data.writeShort(w);
            data.writeShort(h);
            data.writeShort(x + w / 2);
            data.writeShort(y + h / 2);
            data.writeByte(0);
        }
        pack.put("_objs.dat", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- levels

    /** Slide length in pieces for each level, so that each ride fits its time and target, and one with no key runs out of time. */
    static final int[] LENGTHS = {138, 148, 158, 118, 128, 148, 128, 128, 158};

    /** The straight pieces at the start, the end and around the booster and the spiral. */
    static boolean plain(int i, int count, int booster, int spiral) {
        // For 138 pieces with the booster at 41 and the spiral at 82, pieces 0, 1, 40, 42, 81, 83
        // and 135 onward are plain.
        return i < 2 || i >= count - 3 || Math.abs(i - spiral) == 1 || Math.abs(i - booster) == 1;
    }

    /** Adds a piece at the end of the slide and moves the end on to the piece's way out. */
    static void lay(List<int[]> nodes, List<int[]> positions, int[] end, int type, boolean reversed) {
        nodes.add(new int[]{type, reversed ? 1 : 0});
        positions.add(end.clone());
        int[] o = OFFSETS[type];
        int sign = reversed ? -1 : 1;
        // end moves by exit minus entry, and reversed negates that, so a reversed flat piece 3
        // moves end 48 units left instead of right.
        end[0] += sign * (o[2] - o[0]);
        end[1] += sign * (o[3] - o[1]);
    }

    static byte[] level(int key) throws IOException {
        // A fixed seed per level makes java.util.Random give the same layout on every build.
        java.util.Random random = new java.util.Random(key * 7919L + 17);
        int count = LENGTHS[key];
        // Special pieces sit at fixed fractions of the length: for 138 pieces the booster is at
        // 41, the jet at 55, the spiral at 82 and the cameras at 103 and 120.
        int booster = count * 3 / 10, jet = count * 4 / 10, spiral = count * 6 / 10;
        int[] cameras = {count * 3 / 4, count * 7 / 8};
        List<int[]> nodes = new ArrayList<>();
        List<int[]> positions = new ArrayList<>();
        int[] end = {0, 0};
        for (int i = 0; i < count; i++) {
            int type;
            boolean reversed = false;
            if (plain(i, count, booster, spiral)) {
                type = 0;
            } else if (i == booster) {
                type = 12;
            } else if (i == spiral) {
                type = 13;
            } else {
                int[] right = {1, 4, 6, 8, 10, 3};
                int[] left = {2, 5, 7, 9, 11, 3};
                // The end's x steers the choice: above 90 the slide must go left, at -90 or below
                // it must go right, and in between a coin flip decides.
                boolean goLeft = end[0] > 90 || (end[0] > -90 && random.nextBoolean());
                type = (goLeft ? left : right)[random.nextInt(6)];
                // Both lists end with the flat piece 3, which is laid reversed when heading left.
                reversed = type == 3 && goLeft;
                boolean turn = type == 8 || type == 9 || type == 3;
                // A turn needs the next index for its follow-up piece; when that index is plain,
                // the booster or the spiral, a diagonal 2 or 1 is laid instead.
                if (turn && (plain(i + 1, count, booster, spiral) || i + 1 == booster || i + 1 == spiral)) {
                    type = goLeft ? 2 : 1;
                    reversed = false;
                } else if (turn) {
                    // a turn into a flat piece goes on down at once
                    lay(nodes, positions, end, type, reversed);
                    // The turn takes index i, and the lay after this block puts its follow-up at i
                    // + 1 (6 after 8, 7 after 9, straight 0 after 3), so each index still gets
                    // exactly one piece.
                    i++;
                    type = type == 8 ? 6 : type == 9 ? 7 : 0;
                    reversed = false;
                }
            }
            lay(nodes, positions, end, type, reversed);
        }
        count = nodes.size();
        List<int[]> triggers = new ArrayList<>();
        // the jet beside the slide, pointing at it (direction 4: to the right), first among types 2..4
        int[] at = positions.get(jet + 1);
        // Each trigger holds a type byte, a second byte, x, y, and two piece indexes that are -1
        // when unused. The jet sits 64 units left of and 24 below the entry of piece jet + 1, with
        // indexes jet and jet + 4.
        triggers.add(new int[]{3, 4, at[0] - 64, at[1] + 24, jet, jet + 4});
        for (int camera : cameras) {
            at = positions.get(camera);
            triggers.add(new int[]{2, 0, at[0] + 36, at[1], camera, -1});
        }
        for (int i = 4; i < count - 4; i += 9) {
            at = positions.get(i);
            // Every ninth piece from 4 gets a type-4 trigger, 80 units right on even indexes and
            // left on odd ones. Its second value cycles through 0, 1, 2, 3, 4, 8 by (i + key) % 6,
            // so for key 0, piece 4 gets 4 and piece 13 gets 1.
            triggers.add(new int[]{4, new int[]{0, 1, 2, 3, 4, 8}[(i + key) % 6], at[0] + (i % 2 == 0 ? 80 : -80), at[1], -1, -1});
        }
        int prompts = 0;
        for (int i = 3; i < count - 4; i += 4) {
            boolean busy = false;
            for (int near = i - 1; near <= i + 2; near++) {
                // && binds before ||, so each range test stays whole: a prompt is skipped when any
                // of pieces i - 1 to i + 2 lies near the jet or the spiral, or is a camera or the
                // booster.
                busy |= near >= jet - 1 && near <= jet + 5 || near >= spiral - 2 && near <= spiral + 1
                        || near == cameras[0] || near == cameras[1] || near == booster;
            }
            if (busy) {
                continue;
            }
            at = positions.get(i + 2);
            // Placed 28 units right of the entry of piece i + 2, with piece i + 1 as its index;
            // the second value cycles 0..3 over the prompts kept, offset by the level key.
            triggers.add(new int[]{1, (prompts + key) & 3, at[0] + 28, at[1], i + 1, -1});
            prompts++;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Level layout: a short piece count; for each piece a type byte and a reversed flag; four
        // bytes (1, the camera count, 1, the prompt count); a short trigger count; then each
        // trigger as byte, byte, int, int, short, short.
        data.writeShort(count);
        for (int[] node : nodes) {
            data.writeByte(node[0]);
            data.writeBoolean(node[1] != 0);
        }
        data.writeByte(1);
        data.writeByte(cameras.length);
        data.writeByte(1);
        data.writeByte(prompts);
        data.writeShort(triggers.size());
        for (int[] trigger : triggers) {
            data.writeByte(trigger[0]);
            data.writeByte(trigger[1]);
            data.writeInt(trigger[2]);
            data.writeInt(trigger[3]);
            data.writeShort(trigger[4]);
            data.writeShort(trigger[5]);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- PNG

    static byte[] plte(int[] colors) throws IOException {
        byte[] rgb = new byte[colors.length * 3];
        for (int i = 0; i < colors.length; i++) {
            // Writes each colour's red, green and blue bytes in that order; the casts keep only
            // the low 8 bits.
            rgb[i * 3] = (byte) (colors[i] >> 16);
            rgb[i * 3 + 1] = (byte) (colors[i] >> 8);
            rgb[i * 3 + 2] = (byte) colors[i];
        }
        return chunk("PLTE", rgb);
    }

    static byte[] chunk(String type, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // A PNG chunk: body length, four-letter type, body, then a CRC-32 over the type and body
        // but not the length.
        data.writeInt(body.length);
        data.writeBytes(type);
        data.write(body);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        data.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    /** A PNG: 8-bit RGBA from argb, or 8-bit indexed when a palette is given (pixels are indexes). */
    static byte[] png(int w, int h, int[] pixels, int[] palette) throws IOException {
        int channels = palette == null ? 4 : 1;
        byte[] raw = new byte[h * (1 + w * channels)];
        int at = 0;
        for (int y = 0; y < h; y++) {
            // Each scanline starts with filter type 0, so its bytes are stored unfiltered; a
            // 16-pixel RGBA row takes 1 + 64 = 65 bytes.
            raw[at++] = 0;
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                if (palette != null) {
                    raw[at++] = (byte) p;
                } else {
                    raw[at++] = (byte) (p >> 16);
                    raw[at++] = (byte) (p >> 8);
                    raw[at++] = (byte) p;
                    raw[at++] = (byte) (p >>> 24);
                }
            }
        }
        // Deflater's default output is a zlib stream, the form IDAT data must take; the loop
        // drains it in 4 KB pieces until it is finished.
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            zipped.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        // Bit depth 8, colour type 6 (RGBA) or 3 (palette), then compression, filter and interlace
        // methods 0.
        ihdr.write(new byte[]{8, (byte) (palette == null ? 6 : 3), 0, 0, 0});
        data.write(chunk("IHDR", header.toByteArray()));
        if (palette != null) {
            data.write(plte(palette));
        }
        data.write(chunk("IDAT", zipped.toByteArray()));
        data.write(chunk("IEND", new byte[0]));
        return bytes.toByteArray();
    }
}
