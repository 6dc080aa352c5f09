import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every data file and placeholder image that the game loads into src/main/resources.
 * Run from the project root:  java tools/MakeData.java
 *
 * All content is placeholder: plain coloured shapes, a few test rooms, plain item names.
 * Layouts follow the readers in src/main/java (big-endian DataInputStream; packed shorts as in
 * GameCanvas.readPackedShort / readPackedUShort).
 * The output is committed, so the build does not run this.
 */
public class MakeData {

    static final Path SRC = Paths.get("src/main/java");
    static final Path OUT = Paths.get("src/main/resources");
    /**
     * Charset.forName throws when the JVM has no GB2312, and the class then fails to initialise.
     */
    static final Charset GB = Charset.forName("GB2312");

    // every string that a data file draws through DialogScreen (the glyph tables must cover them)
    static final Set<String> TEXTS = new LinkedHashSet<>();

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        // Fonts come first, because every later step that draws text uses cjkFont or asciiFont.
        loadFonts();
        collectSourceStrings();
        // Both string sources must be in TEXTS before buildGlyphTable, which numbers only the
        // characters TEXTS holds.
        collectDataStrings();
        buildGlyphTable();

        // writeFont and writeTextRows both read the glyph numbering that buildGlyphTable has just
        // built.
        writeFont();          // fd.hy, fst.hy
        writeMenuLabels();    // mf.hy
        writeTextRows();      // fo.hy
        writeSprites();       // an.hy, gf.hy, ad.hy
        writeItems();         // ed.hy
        writeMusic();         // sd.hy
        writeTiles();         // ti.hy
        writeRooms();         // sc.hy, ai.hy, m/map<N>.hy
        writeImages();        // *.png
        writeScripts();       // SCRIPT_0.XSE, COMMON.XSE (placeholders, see below)
        System.out.println("done: " + glyphChars.size() + " Chinese glyphs");
    }

    // =====================================================================================
    // byte writing
    // =====================================================================================

    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(buf);

        /**
         * u8 and s8 write the same low byte; only the range check differs, and an out-of-range
         * value stops the run with IllegalArgumentException.
         */
        Out u8(int v) { check(v, 0, 255); return raw(v); }
        Out s8(int v) { check(v, -128, 127); return raw(v); }
        Out bool(boolean v) { return raw(v ? 1 : 0); }
        Out s16(int v) { check(v, -32768, 32767); try { d.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out u16(int v) { check(v, 0, 65535); try { d.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        /**
         * s32 and s64 accept any value of their type, so they have no check.
         */
        Out s32(int v) { try { d.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out s64(long v) { try { d.writeLong(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out utf(String s) { try { d.writeUTF(s); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out bytes(byte[] b) { try { d.write(b); } catch (IOException e) { throw new RuntimeException(e); } return this; }

        /** GameCanvas.readPackedShort: -64..63 in one byte, else 0x80|hi7, lo (range -16384..16383). */
        Out ps16(int v) {
            check(v, -16384, 16383);
            // For example, -1 is the one byte 0x7F, 100 is 0x80 0x64, and -100 is 0xFF 0x9C.
            if (v >= -64 && v <= 63) {
                return raw(v & 0x7F);
            }
            raw(0x80 | ((v >> 8) & 0x7F));
            return raw(v & 0xFF);
        }

        /** GameCanvas.readPackedUShort: 0..127 in one byte, else 0x80|hi7, lo (range 0..32767). */
        Out pu16(int v) {
            // Bit 7 of the first byte marks the two-byte form, so the high part must fit in 7
            // bits: 32767 >> 8 is 127.
            check(v, 0, 32767);
            if (v < 128) {
                return raw(v);
            }
            // For example, 300 is 0x81 0x2C, while 127 stays the one byte 0x7F.
            raw(0x80 | (v >> 8));
            return raw(v & 0xFF);
        }

        private Out raw(int v) { try { d.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }

        int size() { return buf.size(); }
        byte[] get() { return buf.toByteArray(); }

        /**
         * Both bounds are inclusive.
         */
        static void check(int v, int lo, int hi) {
            if (v < lo || v > hi) {
                throw new IllegalArgumentException(v + " not in " + lo + ".." + hi);
            }
        }
    }

    static final List<String> written = new ArrayList<>();

    static void write(String name, byte[] data) throws IOException {
        Path p = OUT.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
        written.add(name);
    }

    // =====================================================================================
    // PNG (RGBA, 8 bit, no interlace) and the .hy image record that GameCanvas.readImage rebuilds
    // =====================================================================================

    static byte[] png(BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Every PNG scanline starts with a filter-type byte; 0 means the row bytes follow
            // unchanged.
            raw.write(0); // filter: none
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                // write keeps only the low 8 bits, so these give R, G and B, then alpha last, the
                // order that colour type 6 (RGBA) expects.
                raw.write(argb >> 16);
                raw.write(argb >> 8);
                raw.write(argb);
                raw.write(argb >>> 24);
            }
        }
        Deflater def = new Deflater(9);
        def.setInput(raw.toByteArray());
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        // One deflate call fills at most the 4096-byte buffer, so it repeats until all the output
        // is out.
        while (!def.finished()) {
            z.write(tmp, 0, def.deflate(tmp));
        }
        def.end();

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        // This is the fixed eight-byte PNG signature.
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
        // The 13 IHDR bytes are width, height, bit depth 8, colour type 6 (RGBA), then
        // compression, filter and interlace, all 0.
        Out ihdr = new Out().s32(w).s32(h).u8(8).u8(6).u8(0).u8(0).u8(0);
        chunk(d, "IHDR", ihdr.get());
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        // Chunk layout: the length of the data only, the type, the data, then a CRC-32 over type
        // and data.
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * One record of ad.hy / ti.hy (GameCanvas.readImage, truecolour branch): s32 len, s16 w, s16 h, u8 0,
     * then PNG bytes 28 .. end-12 (interlace byte, IHDR CRC, the IDAT chunk); readImage writes the
     * signature, IHDR head and IEND itself. len counts the bytes after the len field.
     */
    static byte[] hyImage(BufferedImage img) throws IOException {
        byte[] p = png(img);
        // Byte 28 is the interlace byte, the last IHDR data byte (8 signature bytes, 8 of length
        // and type, and 12 data bytes come before it); the last 12 bytes are the IEND chunk.
        byte[] body = java.util.Arrays.copyOfRange(p, 28, p.length - 12);
        Out o = new Out().s32(body.length + 5).s16(img.getWidth()).s16(img.getHeight()).u8(0).bytes(body);
        // After len, the record holds 5 header bytes plus p.length - 40 PNG bytes, which is
        // p.length - 35; a 100-byte PNG gives len 65 and a 69-byte record.
        if (o.size() - 4 != p.length - 35) {
            throw new IllegalStateException("image record size");
        }
        return o.get();
    }

    // =====================================================================================
    // fonts
    // =====================================================================================

    static Font cjkFont;   // a system CJK font (fonts-wqy-zenhei)
    static Font asciiFont; // a monospaced font, 6 px advance at 10 px

    static void loadFonts() throws Exception {
        File ttc = new File("/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc");
        if (ttc.exists()) {
            Font[] fonts = Font.createFonts(ttc);
            cjkFont = fonts[0];
            // The first face of the collection is kept unless some face's name contains "Sharp".
            for (Font f : fonts) {
                if (f.getFontName().contains("Sharp")) {
                    cjkFont = f;
                }
            }
        } else {
            System.err.println("warning: no CJK font at " + ttc + " (apt-get install fonts-wqy-zenhei); Chinese glyphs may be empty");
            // The Dialog fallback may have no CJK glyphs; the run goes on and writes whatever
            // bitmaps it renders.
            cjkFont = new Font("Dialog", Font.PLAIN, 12);
        }
        File mono = new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf");
        asciiFont = mono.exists() ? Font.createFont(Font.TRUETYPE_FONT, mono) : new Font("Monospaced", Font.PLAIN, 10);
    }

    /** Renders one character into a size x size bitmap (true = ink), centred, no antialiasing. */
    static boolean[][] renderChar(char c, Font font, float pt, int cellW, int cellH, int baseline) {
        // White ink on the black of a new TYPE_INT_RGB image; with antialiasing off, every pixel
        // is fully on or off.
        BufferedImage img = new BufferedImage(cellW, cellH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font.deriveFont(pt));
        g.setColor(Color.WHITE);
        int adv = g.getFontMetrics().charWidth(c);
        // A character wider than the cell starts at x 0 and loses its right part.
        g.drawString(String.valueOf(c), Math.max(0, (cellW - adv) / 2), baseline);
        g.dispose();
        boolean[][] bits = new boolean[cellH][cellW];
        for (int y = 0; y < cellH; y++) {
            for (int x = 0; x < cellW; x++) {
                // The low byte is blue: white ink gives 255 and the background gives 0.
                bits[y][x] = (img.getRGB(x, y) & 0xFF) > 127;
            }
        }
        return bits;
    }

    /** Draws a string centred in an image (for the placeholder pictures). */
    static void drawText(Graphics2D g, String s, Font font, float pt, Color c, int cx, int cy) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font.deriveFont(pt));
        g.setColor(c);
        java.awt.FontMetrics fm = g.getFontMetrics();
        // This centres on the middle between ascent and descent, not on the box of the actual
        // glyph.
        g.drawString(s, cx - fm.stringWidth(s) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
    }

    // =====================================================================================
    // text: which characters the glyph tables must hold
    // =====================================================================================

    /** Every string literal in src/main/java (comments skipped, escapes decoded). */
    static void collectSourceStrings() throws IOException {
        List<Path> files = new ArrayList<>();
        try (java.util.stream.Stream<Path> s = Files.list(SRC)) {
            // Sorting keeps the order of TEXTS independent of the directory listing.
            s.filter(p -> p.toString().endsWith(".java")).sorted().forEach(files::add);
        }
        for (Path p : files) {
            String src = new String(Files.readAllBytes(p), "UTF-8");
            int i = 0, n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                // Comments are skipped so that text inside them adds no glyphs.
                if (c == '/' && i + 1 < n && src.charAt(i + 1) == '/') {
                    while (i < n && src.charAt(i) != '\n') i++;
                } else if (c == '/' && i + 1 < n && src.charAt(i + 1) == '*') {
                    i = src.indexOf("*/", i + 2);
                    i = i < 0 ? n : i + 2;
                } else if (c == '"' || c == '\'') {
                    // Char literals are read the same way, so '中' adds a one-character string.
                    char q = c;
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (i < n && src.charAt(i) != q) {
                        char d = src.charAt(i);
                        if (d == '\\') {
                            char e = src.charAt(i + 1);
                            if (e == 'u') {
                                // Java allows several u after the backslash; j skips them all, and
                                // four hex digits follow.
                                int j = i + 1;
                                while (src.charAt(j) == 'u') j++;
                                sb.append((char) Integer.parseInt(src.substring(j, j + 4), 16));
                                i = j + 4;
                                continue;
                            }
                            // Any other escape keeps the character after the backslash, so \"
                            // gives " and \\ gives \.
                            sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                            i += 2;
                            continue;
                        }
                        sb.append(d);
                        i++;
                    }
                    // This steps over the closing quote.
                    i++;
                    TEXTS.add(sb.toString());
                } else {
                    i++;
                }
            }
        }
    }

    static void collectDataStrings() {
        for (String[] cat : ITEM_NAMES) {
            for (String s : cat) TEXTS.add(s);
        }
        for (String[] cat : ITEM_NOTES) {
            for (String s : cat) TEXTS.add(s);
        }
        // The item-name rows enter ROWS only later, in writeTextRows; their text is already in
        // TEXTS through ITEM_NAMES above.
        for (String s : ROWS.values()) TEXTS.add(s);
        for (String s : MENU_LABELS) TEXTS.add(s);
        for (String s : SCRIPT_TEXTS) TEXTS.add(s);
    }

    /** GB2312 characters with lead byte >= 0xB0 (the hanzi); DialogScreen.decodeChar maps every lower lead to glyph 0. */
    static final TreeMap<Integer, Character> glyphChars = new TreeMap<>(); // GB code -> char, in code order
    static final java.util.HashMap<Character, Integer> glyphOf = new java.util.HashMap<>();

    static int gbCode(char c) {
        CharsetEncoder enc = GB.newEncoder();
        if (!enc.canEncode(c)) return -1;
        byte[] b = String.valueOf(c).getBytes(GB);
        // ASCII gives one byte and so -1, as does anything that is not a single two-byte code.
        if (b.length != 2) return -1;
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    static void buildGlyphTable() {
        for (String s : TEXTS) {
            for (char c : s.toCharArray()) {
                int code = gbCode(c);
                // 0xB0A1 is the first code of GB2312's hanzi area; full-width punctuation lies
                // below it, gets no glyph of its own and draws as glyph 0.
                if (code >= 0xB0A1) glyphChars.put(code, c);
            }
        }
        int k = 0;
        for (char c : glyphChars.values()) {
            // Numbering follows GB code order from 98, since 0..95 are ASCII, 96 is TAB and 97 is
            // LF; the third hanzi in code order gets 100.
            glyphOf.put(c, 98 + k++);
        }
    }

    /** The glyph code that DialogScreen.toGlyphs gives a character. */
    static int glyphCode(char c) {
        if (c == '\n') return 0x61;
        if (c == '\t') return 0x60;
        // 'A' (0x41) gives 33; control characters other than TAB and LF give 0.
        if (c < 0x80) return Math.max(0, c - 0x20);
        Integer g = glyphOf.get(c);
        // A character missing from the table gives glyph 0.
        return g == null ? 0 : g;
    }

    // =====================================================================================
    // fd.hy, fst.hy (DialogScreen.loadGlyphData / loadCodeTables)
    // =====================================================================================

    static void writeFont() throws IOException {
        // Each glyph is a 24-byte bitmap: 12 rows of 2 bytes.
        int count = 98 + glyphChars.size();
        Character[] chars = glyphChars.values().toArray(new Character[0]);
        Out fd = new Out().s16(count);
        for (int g = 0; g < count; g++) {
            boolean[][] bits;
            // Glyphs 1..95 are ASCII 0x21..0x7E, drawn in a 6-px cell.
            if (g < 96 && g > 0) {
                bits = renderChar((char) (g + 0x20), asciiFont, 10f, 6, 12, 9);
            } else if (g >= 98) {
                bits = renderChar(chars[g - 98], cjkFont, 12f, 12, 12, 10);
            } else {
                bits = new boolean[12][12]; // space, TAB, LF
            }
            for (int y = 0; y < 12; y++) {
                int b0 = 0, b1 = 0;
                // The leftmost pixel goes in bit 7; pixels 8..11 fill the high nibble of the
                // second byte, which the 6-px ASCII cell leaves at 0.
                for (int x = 0; x < 8 && x < bits[y].length; x++) if (bits[y][x]) b0 |= 0x80 >> x;
                for (int x = 8; x < 12 && x < bits[y].length; x++) if (bits[y][x]) b1 |= 0x80 >> (x - 8);
                fd.u8(b0).u8(b1);
            }
        }
        write("fd.hy", fd.get());

        // charMap[lead] = glyph-98 of each trail in that lead's group; secondByteCodes = trail-0xA1 grouped by lead;
        // leadByteIndex[lead] = start of the group. 80 leads (0xB0..0xFF) so that no lead byte indexes past the table.
        final int LEADS = 80;
        // There are 80 groups, one per lead byte 0xB0..0xFF (0xB0 + 80 = 0x100).
        List<List<int[]>> groups = new ArrayList<>();
        for (int l = 0; l < LEADS; l++) groups.add(new ArrayList<>());
        int k = 0;
        for (int code : glyphChars.keySet()) {
            // For example, 0xB0A1 goes to group 0 with trail index 0 and k 0, which is glyph 98.
            groups.get((code >> 8) - 0xB0).add(new int[] {(code & 0xFF) - 0xA1, k++});
        }
        // First table: for each lead, its entry count, then the glyph - 98 of each entry.
        Out fst = new Out().s16(LEADS);
        for (List<int[]> grp : groups) {
            fst.s16(grp.size());
            for (int[] e : grp) fst.s16(e[1]);
        }
        // Second table: the total count, then each entry's trail - 0xA1 in the same order.
        fst.s16(glyphChars.size());
        for (List<int[]> grp : groups) {
            for (int[] e : grp) fst.s16(e[0]);
        }
        // Third table: each group's start; groups of 3, 2 and 4 start at 0, 3 and 5.
        fst.s16(LEADS);
        int start = 0;
        for (List<int[]> grp : groups) {
            fst.s16(start);
            start += grp.size();
        }
        write("fst.hy", fst.get());
    }

    // =====================================================================================
    // mf.hy (DialogScreen.loadFrameData): the title menu labels, 1-bpp 14x14 glyphs, 2 bytes a row.
    // GameCanvas.drawItemList draws frameData[itemTypes[i]] with drawBitmapColumns (glyphs from byte 0),
    // and type 7 with drawBitmapRows (two 9x9 glyphs in the first 36 bytes, then the 14x14 glyphs).
    // itemTypes (GameCanvas.setupItems): 0 start, 1 settings (ITEM_SETTINGS opens phase 11), 2 help, 3 about,
    // 4 exit, 5..10 the "more games" entries.
    // =====================================================================================

    static final String[] MENU_LABELS = {
        "开始游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏",
        "更多精彩", "更多精彩", "更多精彩", "更多精彩", "更多精彩", "更多精彩"};

    static void writeMenuLabels() throws IOException {
        List<byte[]> blobs = new ArrayList<>();
        for (int t = 0; t < MENU_LABELS.length; t++) {
            Out b = new Out();
            if (t == 7) {
                // 36 bytes is two glyphs of 9 rows at 2 bytes each.
                b.bytes(new byte[36]); // two blank 9x9 glyphs read by drawBitmapRows
            }
            for (char c : MENU_LABELS[t].toCharArray()) {
                boolean[][] bits = renderChar(c, cjkFont, 14f, 14, 14, 12);
                for (int y = 0; y < 14; y++) {
                    int b0 = 0, b1 = 0;
                    // A 14-px row puts 8 pixels in the first byte and 6 in the top of the second.
                    for (int x = 0; x < 8; x++) if (bits[y][x]) b0 |= 0x80 >> x;
                    for (int x = 8; x < 14; x++) if (bits[y][x]) b1 |= 0x80 >> (x - 8);
                    b.u8(b0).u8(b1);
                }
            }
            blobs.add(b.get());
        }
        // Header: the count, then each blob's length, then the blobs in order.
        Out o = new Out().s16(blobs.size());
        for (byte[] b : blobs) o.s16(b.length);
        for (byte[] b : blobs) o.bytes(b);
        write("mf.hy", o.get());
    }

    // =====================================================================================
    // fo.hy (GameCanvas.loadTextRows): pre-encoded text rows, drawn by DialogScreen.drawAlignedText(g, row, ...).
    // Only rows whose meaning the code shows carry text; all others are empty.
    // =====================================================================================

    static final int ROW_COUNT = 96; // ids up to 89 are read (EnhanceScreen status layout)
    static final TreeMap<Integer, String> ROWS = new TreeMap<>();
    static {
        // EnhanceScreen status labels: statusValue(label) shows what each one counts
        ROWS.put(0, "等级");
        ROWS.put(1, "生命");   // player.hp
        ROWS.put(2, "攻击");
        ROWS.put(3, "体力");
        ROWS.put(4, "防御");
        ROWS.put(5, "敏捷");
        ROWS.put(6, "力量");
        ROWS.put(7, "称号");   // followed by the title row getTitleRow() picks (8..16)
        ROWS.put(17, "击破");  // totalKills
        ROWS.put(18, "银两");  // gold
        ROWS.put(21, "+");     // before an item's enhance level in the equipment grid
        for (int d = 0; d <= 9; d++) {
            ROWS.put(22 + d, String.valueOf(d)); // DialogScreen.drawScore: digit d is row d + 22
        }
        ROWS.put(32, "空档");      // save slot picker: an empty slot
        ROWS.put(33, "进入游戏");  // slot action menu: option 0 loads / starts
        ROWS.put(34, "删除存档");  // option 1 deletes
        ROWS.put(35, "确认删除?"); // delete confirm title
        ROWS.put(43, "是");
        // Row 44 is put again below as 取消, and that is the text the file ends up with.
        ROWS.put(44, "否");
        // system menu (EnhanceScreen.menuRows {48,49,50,51,86,52} through Tables.systemMenuItems {0,2,3,4,5,6})
        ROWS.put(48, "商店");
        ROWS.put(49, "存档");
        ROWS.put(50, "地图");
        ROWS.put(51, "音乐");
        ROWS.put(86, "任务提示");
        ROWS.put(52, "退出");
        // character menu tabs (79 + tabIcons[i], Tables.characterTabs {0..4})
        ROWS.put(79, "状态");
        ROWS.put(80, "武器");
        ROWS.put(81, "防具");
        ROWS.put(82, "宝物");
        ROWS.put(83, "商店");
        ROWS.put(84, "副本");
        // character menu: the list after picking an equipment item (EnhanceScreen.actionRows rows 39/45/44,
        // loadActions(1)); 44 is also the "no" of the delete confirm (GameCanvas.paintDeleteConfirm 43/44)
        ROWS.put(39, "装备");
        ROWS.put(45, "强化");
        ROWS.put(44, "取消");
        ROWS.put(36, "请选择宝物栏"); // treasure tab: the four-slot picker's title (paintSlotFrame)
        // status page title: Player2.getTitleRow() = the lower rank of level and kills, rows 8..16
        String[] titles = {"士卒", "伍长", "什长", "百夫长", "校尉", "都尉", "偏将军", "将军", "大将军"};
        for (int i = 0; i < titles.length; i++) ROWS.put(8 + i, titles[i]);
    }

    /**
     * Item-name rows are put here because ITEM_NAMES is declared below the static block, which
     * cannot read it as a forward reference.
     */
    static void writeTextRows() throws IOException {
        // weapons / armour tab headers: row 63 + weapon index, 71 + armour-tab index (armour then accessories)
        for (int i = 0; i < 8; i++) ROWS.put(63 + i, ITEM_NAMES[1][i]);
        // Rows 63..70 are weapons, 71..74 armour and 75..78 accessories, just before the tabs at
        // 79.
        for (int i = 0; i < 4; i++) ROWS.put(71 + i, ITEM_NAMES[2][i]);
        for (int i = 0; i < 4; i++) ROWS.put(75 + i, ITEM_NAMES[3][i]);
        Out body = new Out();
        int[] offs = new int[ROW_COUNT];
        for (int r = 0; r < ROW_COUNT; r++) {
            offs[r] = body.size();
            String s = ROWS.getOrDefault(r, "");
            // An empty row is the single byte 0.
            body.ps16(s.length());
            for (char c : s.toCharArray()) body.ps16(glyphCode(c));
        }
        Out o = new Out().s16(ROW_COUNT);
        // The offsets are u16, so a body past 65535 bytes stops the run.
        for (int off : offs) o.u16(off); // skipped by the reader
        o.bytes(body.get());
        write("fo.hy", o.get());
    }

    // =====================================================================================
    // sprites: an.hy (frames and actions), gf.hy (image parts), ad.hy (one image per sprite)
    // Sprite ids 0..52, imageIndex = id (Sprite2.images has 54 slots, loadMask a 64-bit mask).
    // =====================================================================================

    static final int SPRITES = 53;
    static final int ACTIONS = 64; // actions are anim*4 + facing; the code selects 0..17 directly

    // sprite ids used by the rooms (the sprite column of sc.hy)
    static final int SPR_HERO = 0, SPR_NPC = 1, SPR_ARROW = 2, SPR_SOLDIER = 5, SPR_BOSS = 6, SPR_PICKUP = 7,
            SPR_CHEST = 8, SPR_QUEST_ITEM = 9, SPR_DOOR = 10, SPR_QUEST_NPC = 11, SPR_BOARD = 12, SPR_SPARK = 31,
            SPR_SHADOW = 52;

    enum Kind { CHAR, OBJECT, MARKER, EFFECT }

    static final class Spr {
        Kind kind; int w, h; Color color; String label; boolean talkBox; int[] emptyActions = {};
        Spr(Kind k, int w, int h, Color c, String label) { kind = k; this.w = w; this.h = h; color = c; this.label = label; }
    }

    static Spr spriteSpec(int id) {
        switch (id) {
            case SPR_HERO: return new Spr(Kind.CHAR, 24, 32, new Color(0x2050D0), "我");
            case SPR_NPC: { Spr s = new Spr(Kind.CHAR, 24, 32, new Color(0x20A040), "民"); s.talkBox = true; return s; }
            case SPR_QUEST_NPC: { Spr s = new Spr(Kind.CHAR, 24, 32, new Color(0xE08020), "任"); s.talkBox = true; return s; }
            case SPR_SOLDIER: return new Spr(Kind.CHAR, 24, 32, new Color(0xC02020), "兵");
            case SPR_BOSS: return new Spr(Kind.CHAR, 32, 40, new Color(0x801010), "将");
            case SPR_ARROW: return new Spr(Kind.OBJECT, 12, 4, new Color(0x806030), null);
            case SPR_PICKUP: return new Spr(Kind.OBJECT, 14, 14, new Color(0xE0C020), "物");
            case SPR_CHEST: return new Spr(Kind.OBJECT, 16, 16, new Color(0x905020), "箱");
            case SPR_QUEST_ITEM: { Spr s = new Spr(Kind.OBJECT, 14, 14, new Color(0x9030C0), "令"); s.emptyActions = new int[] {0}; return s; } // taken: action 0
            case SPR_DOOR: return new Spr(Kind.OBJECT, 16, 16, new Color(0x707070), "门");
            case SPR_BOARD: return new Spr(Kind.OBJECT, 16, 20, new Color(0xC0A060), "驿");
            case SPR_SPARK: return new Spr(Kind.EFFECT, 12, 12, new Color(0xFFF080), null);
            case SPR_SHADOW: return new Spr(Kind.EFFECT, 16, 6, new Color(0x000000), null);
            case 44: return new Spr(Kind.MARKER, 8, 12, new Color(0xFFFFFF), "!"); // emote over a sprite
            case 41: { Spr s = new Spr(Kind.MARKER, 8, 8, new Color(0xFFD040), null); s.emptyActions = new int[] {0, 1, 2}; return s; } // title/menu
            case 42: { Spr s = new Spr(Kind.MARKER, 8, 8, new Color(0xFFD040), null); s.emptyActions = new int[] {0}; return s; }       // title
            case 3: case 4: case 45: return new Spr(Kind.MARKER, 8, 8, new Color(0xFFD040), null); // menu/HUD markers, ambientSprite
            // Ids without a case get a grey 8x8 marker.
            default: return new Spr(Kind.MARKER, 8, 8, new Color(0x808080), null);
        }
    }

    static boolean emptyAction(Spr s, int action) {
        for (int e : s.emptyActions) if (e == action) return true;
        return false;
    }

    static BufferedImage spriteImage(Spr s) {
        BufferedImage img = new BufferedImage(s.w, s.h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (s.kind == Kind.CHAR) {
            g.setColor(s.color);
            // The body fills everything below the top third, and a circle above it forms the head.
            g.fillRect(2, s.h / 3, s.w - 4, s.h - s.h / 3);
            g.fillOval(s.w / 2 - s.h / 6, 0, s.h / 3, s.h / 3);
            g.setColor(Color.BLACK);
            g.drawRect(2, s.h / 3, s.w - 5, s.h - s.h / 3 - 1);
            drawText(g, s.label, cjkFont, 12f, Color.WHITE, s.w / 2, s.h / 3 + (s.h - s.h / 3) / 2);
        } else if (s.kind == Kind.EFFECT && s.label == null && s.color.getRGB() == 0xFF000000) {
            // Only the shadow (an EFFECT with no label, pure black) takes this branch and becomes
            // a translucent oval of alpha 96.
            g.setColor(new Color(0, 0, 0, 96));
            g.fillOval(0, 0, s.w, s.h);
        } else if (s.kind == Kind.EFFECT) {
            g.setColor(s.color);
            // The eight points span 0..12, sized for the 12x12 spark.
            g.fillPolygon(new int[] {6, 8, 12, 8, 6, 4, 0, 4}, new int[] {0, 4, 6, 8, 12, 8, 6, 4}, 8);
        } else {
            g.setColor(s.color);
            g.fillRect(0, 0, s.w, s.h);
            g.setColor(Color.BLACK);
            g.drawRect(0, 0, s.w - 1, s.h - 1);
            if (s.label != null) {
                // ASCII labels such as "!" use the 10-pt mono font; all others use the 12-pt CJK
                // font.
                drawText(g, s.label, s.label.charAt(0) < 128 ? asciiFont : cjkFont, s.label.charAt(0) < 128 ? 10f : 12f,
                        s.kind == Kind.MARKER ? Color.BLACK : Color.WHITE, s.w / 2, s.h / 2);
            }
        }
        g.dispose();
        return img;
    }

    /** An an.hy frame: parts (partIdx, dx, dy), then rectA (body) and rectB (attack / talk box). */
    static void frame(Out o, int[][] parts, int[] rectA, int[] rectB) {
        // The u8 count limits a frame to 255 parts.
        o.u8(parts.length);
        for (int[] p : parts) {
            // Each part takes 5 bytes.
            o.u8(p[0]).s8(-1).u8(0).s8(p[1]).s8(p[2]); // part, no link, no flip, dx, dy
        }
        for (int v : rectA) o.s16(v);
        for (int v : rectB) o.s16(v);
    }

    /** A cell: frame index in the low byte, duration in bits 10..15 (ticks = value * 2). */
    static int cell(int frame, int ticks) {
        // For example, cell(1, 2) = 1 | 1 << 10 = 1025; odd ticks round down, so 3 gives 2.
        return frame | ((ticks / 2) << 10);
    }

    static byte[] anRecord(Spr s) {
        Out o = new Out().u8(0); // flags: narrow indices and offsets
        int[] none = {0, 0, 0, 0};
        // The image's top left is at (-w/2, -h), so the sprite's origin sits at the middle of its
        // bottom edge.
        int[][] part = {{0, -s.w / 2, -s.h}};
        if (s.kind == Kind.CHAR) {
            // Sprites wider than 24 px (the boss) get a wider body box.
            int[] body = s.w > 24 ? new int[] {-12, -16, 12, 0} : new int[] {-8, -12, 8, 0};
            int[] talk = {-20, -36, 20, 12};
            int[][] attack = {{-12, -44, 12, -12}, {-12, -8, 12, 24}, {-36, -24, -4, 0}, {4, -24, 36, 0}}; // up, down, left, right
            // Five frames: 0 is standing, and 1..4 carry the attack box for up, down, left and
            // right.
            o.pu16(5);
            frame(o, part, body, s.talkBox ? talk : none);
            for (int f = 0; f < 4; f++) frame(o, part, body, attack[f]);
            o.pu16(ACTIONS);
            for (int a = 0; a < ACTIONS; a++) {
                // For example, action 9 is anim 2 facing 1, which uses the down attack box (frame
                // 2).
                int anim = a >> 2, facing = a & 3;
                if (anim == 2 || anim == 3) { // attack / skill: the hit box of the facing
                    // Two hit cells, then back to the standing frame.
                    o.u8(3).s32(cell(1 + facing, 2)).s32(cell(1 + facing, 2)).s32(cell(0, 2));
                } else {
                    // All other animations show only frame 0, in two cells.
                    o.u8(2).s32(cell(0, 4)).s32(cell(0, 4));
                }
            }
        } else if (s.kind == Kind.OBJECT) {
            // frame 0 the image, frame 1 nothing (the actions of emptyActions)
            o.pu16(2);
            // The body box spans the whole image.
            frame(o, part, new int[] {-s.w / 2, -s.h, s.w / 2, 0}, none);
            frame(o, new int[0][], none, none);
            o.pu16(ACTIONS);
            for (int a = 0; a < ACTIONS; a++) {
                // For example, the quest item's action 0 shows frame 1, which is nothing, while
                // the chest's actions 10 and 11 both show frame 0.
                boolean empty = emptyAction(s, a);
                o.u8(2).s32(cell(empty ? 1 : 0, 4)).s32(cell(empty ? 1 : 0, 4));
            }
        } else {
            // frame 0 draws nothing, frame 1 the image centred (shadow: centred on the feet)
            o.pu16(2);
            // Effects and markers show their image only in actions that are not in emptyActions.
            frame(o, new int[0][], none, none);
            // Centred on the origin, unlike characters and objects.
            frame(o, new int[][] {{0, -s.w / 2, -s.h / 2}}, none, none);
            o.pu16(ACTIONS);
            for (int a = 0; a < ACTIONS; a++) {
                boolean empty = emptyAction(s, a);
                o.u8(2).s32(cell(empty ? 0 : 1, 4)).s32(cell(empty ? 0 : 1, 4));
            }
        }
        return o.get();
    }

    static void writeSprites() throws IOException {
        byte[][] an = new byte[SPRITES][], gf = new byte[SPRITES][], gf2 = new byte[SPRITES][], ad = new byte[SPRITES][];
        for (int id = 0; id < SPRITES; id++) {
            Spr s = spriteSpec(id);
            an[id] = anRecord(s);
            // gf section 1: kind 0, skipped byte, imageIndex, cflags (byte coords), no mask, 1 part = the whole image
            gf[id] = new Out().u8(0).u8(0).u8(id).u8(0).u8(0).pu16(1).u8(0).u8(0).u8(s.w).u8(s.h).get();
            // gf section 2: UTF name (read, unused), one skipped byte
            gf2[id] = new Out().utf("s" + id).u8(0).get();
            ad[id] = hyImage(spriteImage(s));
        }
        Out o = new Out().s8(0).s32(SPRITES); // no linked ids; count and offsets as GameCanvas.readInt
        offsetTable(o, an, false);
        for (byte[] b : an) o.bytes(b);
        write("an.hy", o.get());

        // The gf.hy counts are pu16, while an.hy's count is s32.
        Out g = new Out().pu16(SPRITES);
        offsetTable(g, gf, false);
        for (byte[] b : gf) g.bytes(b);
        g.pu16(SPRITES);
        offsetTable(g, gf2, false);
        for (byte[] b : gf2) g.bytes(b);
        write("gf.hy", g.get());

        Out a = new Out();
        for (byte[] b : ad) a.bytes(b);
        write("ad.hy", a.get());
    }

    /** n+1 s32 offsets (or u16 when short) whose differences are the record sizes. */
    static void offsetTable(Out o, byte[][] recs, boolean u16) {
        // For example, record sizes 10 and 20 give offsets 0, 10 and 30.
        int off = 0;
        for (int i = 0; i <= recs.length; i++) {
            if (u16) o.u16(off); else o.s32(off);
            if (i < recs.length) off += recs[i].length;
        }
    }

    // =====================================================================================
    // ed.hy (ItemData.load): 6 categories; item code = category * 1000 + id.
    // Fields that callers read: requiredLevel = the level needed to equip (EnhanceScreen: player.level >= item.requiredLevel);
    // growth = growth step for computeValue, and for stones the success rate in % (100 = always);
    // iconCol (stored as a byte) = icon column in itemicon_<category>.png (EnhanceScreen.drawShopGrid);
    // price = the price in silver (Player2 price = getPrice); note = the text shown for
    // categories 0 and 5; effects = set bonus pairs; attrs = (EnhanceScreen.attrName id, value).
    // =====================================================================================

    static final String[][] ITEM_NAMES = {
        {"金创药", "烤肉", "酒", "战神之石", "3折卡"},
        {"青铜之刃", "精钢之刃", "战神之刃", "修罗之刃", "暗黑之刃", "黄金之刃", "龙鳞之刃", "天神之刃"},
        {"布甲", "皮甲", "铁甲", "战神之甲"},
        {"护身符", "玉佩", "银戒", "金印"},
        {"和氏璧", "传国玉玺", "青囊书", "孟德新书", "太平要术", "遁甲天书", "七星宝刀", "倚天剑"},
        {"小强化石", "大强化石", "超级强化石"},
    };
    static final String[][] ITEM_NOTES = {
        {"恢复少量生命。", "恢复生命。", "恢复少量体力。", "释放强大技能。", "商店物品三折。"},
        {"", "", "", "", "", "", "", ""},
        {"", "", "", ""},
        {"", "", "", ""},
        {"", "", "", "", "", "", "", ""},
        {"强化装备用。", "强化装备用。", "强化必定成功。"},
    };

    static void writeItems() throws IOException {
        Out o = new Out();
        for (int cat = 0; cat < 6; cat++) {
            String[] names = ITEM_NAMES[cat];
            o.s16(names.length);
            for (int id = 0; id < names.length; id++) {
                o.utf(names[id]);
                String note = ITEM_NOTES[cat][id];
                o.bool(!note.isEmpty());
                if (!note.isEmpty()) o.utf(note);
                int tier = id + 1;
                int equipLevel, growth, price;
                int[][] effects = {}, attrs = {};
                switch (cat) {
                    case 0:
                        // Prices are 20, 50, 80 and 110 for ids 0..3, and the 3折卡 costs 0.
                        equipLevel = 1; growth = 1; price = id == 4 ? 0 : 20 + 30 * id;
                        // what eating one does (Player2.applyEffect): 金创药 +200 HP, 烤肉 +30% HP, 酒 +30% rage
                        attrs = id == 0 ? new int[][] {{24, 200}} : id == 1 ? new int[][] {{26, 30}}
                                : id == 2 ? new int[][] {{27, 30}} : attrs;
                        break;
                    case 1:
                        // Levels are 1, 10, 20 … 70; tier 3 costs 300 * 9 = 2700 silver.
                        equipLevel = id == 0 ? 1 : id * 10; growth = tier; price = 300 * tier * tier;
                        attrs = new int[][] {{1, 10 * tier}};
                        break;
                    case 2:
                        equipLevel = id == 0 ? 1 : id * 10; growth = tier; price = 250 * tier * tier;
                        attrs = new int[][] {{2, 6 * tier}};
                        break;
                    case 3:
                        equipLevel = id == 0 ? 1 : id * 10; growth = tier; price = 250 * tier * tier;
                        attrs = new int[][] {{3, 4 * tier}, {6, 20 * tier}};
                        break;
                    case 4:
                        equipLevel = 1; growth = 1; price = 5000;
                        // Ids 0..7 give attribute ids 1, 2, 3, 4, 5, 1, 2, 3 with values 5..12,
                        // and the same pairs serve as the set bonus.
                        attrs = new int[][] {{1 + id % 5, 5 + id}};
                        effects = attrs;
                        break;
                    default:
                        // These arrays are indexed by id, so the category must keep exactly three
                        // items.
                        equipLevel = 1; growth = new int[] {50, 75, 100}[id]; price = new int[] {100, 300, 1000}[id];
                        break;
                }
                // The id is written a second time here, as the icon column.
                o.s16(equipLevel).s16(growth).s16(id).s32(price).bool(false);
                // The counts are s8, so more than 127 entries would fail the check.
                o.s8(effects.length);
                for (int[] e : effects) o.s16(e[0]).s16(e[1]);
                o.s8(attrs.length);
                // The attribute id takes one byte and the value two.
                for (int[] a : attrs) o.s8(a[0]).s16(a[1]);
            }
        }
        write("ed.hy", o.get());
    }

    // =====================================================================================
    // sd.hy (GameCanvas.loadMidiResources): s16 n, s32 off[n+1], the Standard MIDI Files. 0 title, 1 stage,
    // 2 the other track that warpPoints (5th value) and exits (d5) ask for through enterMap -> requestMusic.
    // =====================================================================================

    static byte[] midi(int program, int tempoUs, int[] notes, int noteTicks) {
        Out t = new Out();
        // Tempo meta event with 3 bytes of microseconds per quarter: 750000 is 80 bpm and 500000
        // is 120.
        t.u8(0).u8(0xFF).u8(0x51).u8(3).u8(tempoUs >> 16).u8((tempoUs >> 8) & 0xFF).u8(tempoUs & 0xFF);
        // Program change on channel 0.
        t.u8(0).u8(0xC0).u8(program);
        for (int n : notes) {
            // Note on at velocity 90, right after the previous event; the note off follows
            // noteTicks later.
            t.u8(0).u8(0x90).u8(n).u8(90);
            vlq(t, noteTicks);
            t.u8(0x80).u8(n).u8(0);
        }
        t.u8(0).u8(0xFF).u8(0x2F).u8(0);
        byte[] trk = t.get();
        Out m = new Out();
        // Format 0 with one track and 96 ticks a quarter, so noteTicks 96 is a quarter note and 48
        // an eighth.
        m.bytes("MThd".getBytes()).s32(6).s16(0).s16(1).s16(96);
        m.bytes("MTrk".getBytes()).s32(trk.length).bytes(trk);
        return m.get();
    }

    /**
     * At most two bytes, enough for 0..16383: 96 is 0x60 and 200 is 0x81 0x48.
     */
    static void vlq(Out o, int v) {
        if (v >= 128) o.u8(0x80 | (v >> 7));
        o.u8(v & 0x7F);
    }

    static void writeMusic() throws IOException {
        byte[][] tracks = {
            midi(48, 750000, new int[] {57, 60, 64, 69, 67, 64, 62, 60, 57, 55, 57, 0}, 96),
            midi(56, 500000, new int[] {60, 60, 67, 67, 65, 64, 62, 60, 62, 64, 60, 0}, 48),
            midi(73, 600000, new int[] {64, 67, 69, 72, 69, 67, 64, 62, 64, 0}, 72),
        };
        Out o = new Out().s16(tracks.length);
        offsetTable(o, tracks, false);
        for (byte[] t : tracks) o.bytes(t);
        write("sd.hy", o.get());
    }

    // =====================================================================================
    // ti.hy (GameCanvas.loadTileSheets via loadImages(file, ids, 18)): image records, no header.
    // Sheet 0 = ground (base layer), sheet 1 = overlay (objects with transparency). Tiles are 16x16.
    // =====================================================================================

    static final int T_GRASS = 0, T_DIRT = 1, T_STONE = 2, T_WALL = 3, T_WATER = 4, T_SAND = 5, T_WOOD = 6, T_DARK = 7;
    static final int O_ROCK = 0, O_TREE = 1, O_FENCE = 2, O_FLAG = 3, O_NONE = 255;

    static void writeTiles() throws IOException {
        int[] ground = {0x3C8C3C, 0xA07840, 0x8C8C8C, 0x404040, 0x3060C0, 0xD8C890, 0xA06830, 0x2C6C2C};
        // Eight 16x16 tiles in one row; a tile's id is its column.
        BufferedImage s0 = new BufferedImage(16 * ground.length, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = s0.createGraphics();
        for (int t = 0; t < ground.length; t++) {
            g.setColor(new Color(ground[t]));
            g.fillRect(t * 16, 0, 16, 16);
            g.setColor(new Color(ground[t]).darker());
            g.drawLine(t * 16 + 3, 4, t * 16 + 5, 4);
            g.drawLine(t * 16 + 10, 11, t * 16 + 12, 11);
            if (t == T_WALL || t == T_STONE) {
                // Walls and stone get a dark frame.
                g.drawRect(t * 16, 0, 15, 15);
            }
        }
        g.dispose();
        // The overlay sheet holds rock, tree, fence and flag in columns 0..3, matching the O_
        // constants; everything else is transparent.
        BufferedImage s1 = new BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB);
        g = s1.createGraphics();
        g.setColor(new Color(0x707068));
        g.fillOval(1, 3, 14, 12);                       // rock
        g.setColor(new Color(0x1E5A1E));
        g.fillOval(16 + 1, 0, 14, 12);                  // tree crown
        g.setColor(new Color(0x604020));
        g.fillRect(16 + 6, 11, 4, 5);                   // trunk
        g.fillRect(32, 5, 16, 2);                       // fence rails
        g.fillRect(32, 10, 16, 2);
        g.fillRect(34, 3, 2, 12);
        g.fillRect(44, 3, 2, 12);
        g.setColor(new Color(0xC02020));
        g.fillRect(48 + 6, 1, 2, 15);                   // flag pole + flag
        g.fillRect(48 + 8, 2, 7, 5);
        g.dispose();
        // ti.hy has no header, just the two image records back to back.
        Out o = new Out().bytes(hyImage(s0)).bytes(hyImage(s1));
        write("ti.hy", o.get());
    }

    // =====================================================================================
    // rooms: sc.hy (Sprite3.loadFromResource(room)), m/map<N>.hy (GameCanvas.loadMap), ai.hy (loadAiTable)
    // Room = levelTable index (GameCanvas.initLevelTable: {name, map id, chapter, grid, type, -1, doors}).
    // =====================================================================================

    // levelTable map ids (column 1) of rooms 0..45
    static final int[] ROOM_MAP = {1, 1, 3, 4, 7, 9, 10, 6, 10, 10, 11, 12, 13, 14, 16, 18, 20, 19, 21, 21, 20, 24, 26, 25, 27,
        29, 30, 31, 32, 34, 35, 36, 38, 40, 39, 39, 41, 42, 43, 44, 45, 46, 48, 48, 45, 50};

    // sc.hy entry flags (Sprite3.readHeader)
    static final int F_SOLID = 0x08, F_DISABLED = 0x20, F_SCRIPT = 0x80;

    // typeIds: 0 hero; 31 chest (processEvents); 43 hit-effect slot (Player2.playerSlot); enemies use ids of
    // StatApplier.TYPE_IDS (7 soldier -> stat row 3, 6 boss -> stat row 2; not 5: GameCanvas.updateUnit leaves a
    // dead typeId-5 unit's sprite enabled, so its death animation would pay the kill again and again); the others
    // are free ids.
    static final int TY_HERO = 0, TY_NPC = 1, TY_SOLDIER = 7, TY_BOSS = 6, TY_CHEST = 31, TY_EFFECT = 43,
            TY_ARROW = 44, TY_EXIT = 50, TY_PICKUP = 51, TY_QUEST_ITEM = 52, TY_BOARD = 54;

    static final class Entry {
        int type, sprite, action, flags, x, y, bl, bt, br, bb; int[] data;
        Entry(int type, int sprite, int action, int flags, int x, int y, int[] bounds, int[] data) {
            this.type = type; this.sprite = sprite; this.action = action; this.flags = flags; this.x = x; this.y = y;
            bl = bounds[0]; bt = bounds[1]; br = bounds[2]; bb = bounds[3]; this.data = data;
        }
    }

    static final int[] B_CHAR = {-12, -32, 12, 0}, B_BOSS = {-16, -40, 16, 0}, B_SMALL = {-8, -16, 8, 0},
            B_EXIT = {-8, -16, 8, 0}, B_FX = {-8, -8, 8, 8};
    // a solid chest: its body (an.hy rectA) stops the hero, so the box FIRE opens it in reaches 4 px further
    static final int[] B_CHEST = {-12, -20, 12, 4};

    static Entry hero(int x, int y) { return new Entry(TY_HERO, SPR_HERO, 5, 0, x, y, B_CHAR, null); }
    /** d0 1 = talk (solid); d1 = Player2.dialogTable row (name, line, portrait h/<n>.png). */
    static Entry talker(int sprite, int who, int x, int y) { return new Entry(TY_NPC, sprite, 5, F_SOLID | F_SCRIPT, x, y, B_CHAR, new int[] {1, who, 0, 0}); }
    /** d0 6 = exit: enterMap(d1 room, d2 x, d3 y, d5) after setFacing(d4); d6 -1 = no quest toggle. */
    static Entry exit(int x, int y, int room, int tx, int ty, int stance) {
        // d5 1 is the music track passed to enterMap, sd.hy track 1.
        return new Entry(TY_EXIT, SPR_DOOR, 5, F_SCRIPT, x, y, B_EXIT, new int[] {6, room, tx, ty, stance, 1, -1});
    }
    /** d0 0 = pickup: d3 item code, d1 event started the first time (Player2.enemyId(d1) = "E" + (d1+1)). */
    static Entry pickup(int x, int y, int event, int item) { return new Entry(TY_PICKUP, SPR_PICKUP, 5, F_SCRIPT, x, y, B_SMALL, new int[] {0, event, 0, item}); }
    /** d0 2 = chest (typeId 31, action 10 closed, 11 opening, solid): d3 item code, d1 event as for pickups. */
    static Entry chest(int x, int y, int event, int item) { return new Entry(TY_CHEST, SPR_CHEST, 10, F_SOLID | F_SCRIPT, x, y, B_CHEST, new int[] {2, event, 0, item}); }
    /** d0 4 = quest item: FIRE adds progress to the task target d1. */
    static Entry questItem(int x, int y, int target) { return new Entry(TY_QUEST_ITEM, SPR_QUEST_ITEM, 5, F_SCRIPT, x, y, B_SMALL, new int[] {4, target, 0, 0}); }
    /** d0 3 = chapter board: stepping on it opens the chapter list (enterChapter -> warpPoints). */
    static Entry board(int x, int y) { return new Entry(TY_BOARD, SPR_BOARD, 5, F_SCRIPT, x, y, B_SMALL, new int[] {3, 0, 0, 0}); }
    /**
     * Enemy (GameCanvas.spawnUnits): d0 mode (2 = plain unit that patrols its ai.hy route: Combatant.wander
     * follows the route only in modes 2, 5, 6, 7 and 9; mode 1 walks at random), d1 stat layer (negative = boss: state 4, layer -d1-1),
     * d2 speed, d3 unused, d4 ai.hy route, d5 moveX (event of a boss kill), d6 moveY.
     */
    static Entry soldier(int x, int y, int route) { return new Entry(TY_SOLDIER, SPR_SOLDIER, 5, 0, x, y, B_CHAR, new int[] {2, 0, 2, -1, route, -1, -1}); }
    /**
     * d1 -1 gives boss layer 0 (-d1-1), and d5 is the event its kill starts.
     */
    static Entry boss(int x, int y, int route, int event) { return new Entry(TY_BOSS, SPR_BOSS, 5, 0, x, y, B_BOSS, new int[] {2, -1, 1, -1, route, event, -1}); }
    /** hidden helpers every room has: the hit spark (typeId 43 -> playerSlot) and the shot template (sprite 2 -> partnerSlot). */
    static Entry effectSlot() { return new Entry(TY_EFFECT, SPR_SPARK, 0, F_DISABLED, 0, 0, B_FX, null); }
    static Entry arrowSlot() { return new Entry(TY_ARROW, SPR_ARROW, 0, F_DISABLED, 0, 0, B_FX, null); }

    // ai.hy routes: node rows of (direction 0 up 1 down 2 left 3 right, distance px, next node) triples
    static final int[][][] ROUTES = {
        {{3, 32, 1}, {2, 32, 0}},                              // 0: left-right patrol
        {{3, 32, 1}, {1, 32, 2}, {2, 32, 3}, {0, 32, 0}},      // 1: square patrol
        {{2, 24, 1, 3, 24, 1}, {3, 24, 0, 2, 24, 0}},          // 2: boss, short random steps
    };

    static final TreeMap<Integer, List<Entry>> ROOMS = new TreeMap<>();
    static {
        // room 0 (营寨, map 1): the start room; warpPoints[0] puts the hero at (80,140)
        List<Entry> r0 = new ArrayList<>();
        r0.add(hero(80, 140));
        r0.add(talker(SPR_NPC, 1, 80, 208));          // 曹操: "按0键能释放无双大招。", portrait h/1.png
        r0.add(talker(SPR_QUEST_NPC, 9, 176, 140));   // quest giver: id 9 = Player2.questGivers[0][3]
        r0.add(talker(SPR_NPC, 22, 48, 336));         // 驿官: after the line, the chapter list (stationOpen)
        r0.add(talker(SPR_NPC, 23, 48, 432));         // 商人: after the line, the shop (merchantOpen)
        r0.add(questItem(256, 208, 1));
        r0.add(board(400, 80));
        r0.add(exit(456, 240, 1, 64, 240, 3));        // east -> room 1
        r0.add(exit(240, 456, 2, 240, 80, 1));        // south -> room 2
        // no enemies: room 0 is a town (levelTable type n), where selectLevel forbids fighting (Player2.fightingAllowed)
        r0.add(effectSlot());
        r0.add(arrowSlot());
        ROOMS.put(0, r0);

        // room 1 (战场, map 1 as room 0)
        List<Entry> r1 = new ArrayList<>();
        r1.add(hero(64, 240));
        r1.add(exit(24, 240, 0, 416, 240, 2));        // west -> room 0
        r1.add(soldier(240, 240, 0));
        r1.add(soldier(304, 304, 1));
        r1.add(effectSlot());
        r1.add(arrowSlot());
        ROOMS.put(1, r1);

        // room 2 (战场, map 3): ItemData.exclusiveTable lets room 2 hold items 0003 and 0001
        List<Entry> r2 = new ArrayList<>();
        r2.add(hero(240, 80));
        r2.add(exit(240, 24, 0, 240, 416, 0));        // north -> room 0
        r2.add(pickup(128, 160, 2, 3));               // 战神之石
        r2.add(chest(352, 160, 3, 1));                // 烤肉
        r2.add(soldier(112, 320, 0));
        r2.add(boss(240, 384, 2, 4));                 // kill -> event 4 (E05)
        r2.add(effectSlot());
        r2.add(arrowSlot());
        ROOMS.put(2, r2);

        // the first room of each chapter (warpPoints: room, x, y): hero, a chapter board to go back
        int[][] warps = {{9, 70, 330}, {18, 250, 280}, {27, 190, 320}, {36, 285, 320}, {45, 250, 280}};
        for (int[] w : warps) {
            List<Entry> r = new ArrayList<>();
            r.add(hero(w[1], w[2]));
            // The board sits 64 px right of and 48 px above the arrival point.
            r.add(board(w[1] + 64, w[2] - 48));
            r.add(effectSlot());
            r.add(arrowSlot());
            ROOMS.put(w[0], r);
        }
    }

    static final int MAP_W = 30, MAP_H = 30;

    static void writeRooms() throws IOException {
        // sc.hy: s32 S, s32 off[S+1], sections; rooms without content get a hero-only section
        int count = ROOMS.lastKey() + 1;
        // count is the last room + 1, which is 46, so every room index through 45 gets a section.
        byte[][] secs = new byte[count][];
        for (int room = 0; room < count; room++) {
            List<Entry> es = ROOMS.get(room);
            if (es == null) {
                es = new ArrayList<>();
                // A room with no list gets only a hero at (80,140).
                es.add(hero(80, 140));
            }
            // s8 = the weapon's sprite row of GameCanvas.weaponBanks, s64 = the sprite banks the room's objects use
            // (GameCanvas.loadMapSprites loads them with Sprite2.loadMask before Sprite3.linkSprites)
            long banks = 0L;
            // One bit per sprite id. Ids must stay below 64: Java takes a long's shift count mod
            // 64, so 1L << 64 would set bit 0.
            for (Entry e : es) banks |= 1L << e.sprite;
            // Weapon row 1, then the bank mask, then the entry count.
            Out o = new Out().s8(1).s64(banks).s16(es.size());
            for (Entry e : es) {
                o.u16(e.type).u16(e.sprite).s16(e.action).s16(e.flags);
                o.ps16(e.x).ps16(e.y).ps16(e.bl).ps16(e.bt).ps16(e.br).ps16(e.bb);
                if (e.data == null) {
                    o.u16(0);
                } else {
                    // The field is twice the value count (7 values give 14), not the packed byte
                    // length, which can be smaller.
                    o.u16(e.data.length * 2);
                    for (int v : e.data) o.ps16(v);
                }
            }
            secs[room] = o.get();
        }
        Out sc = new Out().s32(count);
        offsetTable(sc, secs, false);
        for (byte[] s : secs) sc.bytes(s);
        write("sc.hy", sc.get());

        // ai.hy: s16 n, n x 2 bytes (skipped; here the offsets), then per route: V rows, rows x {V cols, cols x V}
        byte[][] routes = new byte[ROUTES.length][];
        for (int i = 0; i < ROUTES.length; i++) {
            Out r = new Out().ps16(ROUTES[i].length);
            for (int[] node : ROUTES[i]) {
                r.ps16(node.length);
                for (int v : node) r.ps16(v);
            }
            routes[i] = r.get();
        }
        Out ai = new Out().s16(routes.length);
        int off = 0;
        // Each route's u16 offset within the route data.
        for (byte[] r : routes) { ai.u16(off); off += r.length; }
        for (byte[] r : routes) ai.bytes(r);
        write("ai.hy", ai.get());

        // one map per map id that a room with content uses (rooms 0 and 1 share map 1)
        TreeMap<Integer, List<Entry>> byMap = new TreeMap<>();
        for (int room : ROOMS.keySet()) {
            // Rooms that share a map (0 and 1 on map 1) pool their objects, so the obstacles keep
            // clear of all of them.
            byMap.computeIfAbsent(ROOM_MAP[room], k -> new ArrayList<>()).addAll(ROOMS.get(room));
            for (Entry e : ROOMS.get(room)) {
                if (e.type == TY_EXIT) { // the arrival point must be free too
                    // An arrival point goes to the map of its target room, d1.
                    byMap.computeIfAbsent(ROOM_MAP[e.data[1]], k -> new ArrayList<>()).add(hero(e.data[2], e.data[3]));
                }
            }
        }
        for (int map : byMap.keySet()) {
            write("m/map" + map + ".hy", makeMap(map, byMap.get(map)));
        }
    }

    /**
     * s8 propCount (2), s8 base sheet, s8 overlay sheet, s16 W, s16 H, (base, overlay) tile bytes row-major,
     * then one attribute byte a cell: 2 walkable, 1 blocked (tile 255 = none).
     */
    static byte[] makeMap(int map, List<Entry> objects) {
        int[][] base = new int[MAP_H][MAP_W], over = new int[MAP_H][MAP_W], attr = new int[MAP_H][MAP_W];
        // Map 1 is grass; any other map goes by map % 3, where 0 is sand, 1 dark and 2 grass (map
        // 3 sand, map 10 dark).
        int floor = map == 1 ? T_GRASS : (map % 3 == 0 ? T_SAND : map % 3 == 1 ? T_DARK : T_GRASS);
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                boolean border = x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1;
                base[y][x] = border ? T_WALL : floor;
                over[y][x] = O_NONE;
                attr[y][x] = border ? 1 : 2;
            }
        }
        // dirt roads through the middle (row 14 and column 15, where the exits of rooms 0..2 sit)
        for (int i = 1; i < MAP_W - 1; i++) {
            // i indexes rows and columns alike, which relies on MAP_W == MAP_H.
            base[14][i] = T_DIRT;
            base[i][15] = T_DIRT;
        }
        // a few obstacles (trees, rocks, a pond) kept 3 tiles away from every object of the rooms on this map
        int[][] blocks = {{4, 4, O_TREE}, {5, 4, O_TREE}, {4, 5, O_TREE}, {24, 4, O_ROCK}, {25, 4, O_ROCK}, {10, 22, O_TREE},
            {11, 22, O_TREE}, {20, 10, O_ROCK}, {6, 26, O_FENCE}, {7, 26, O_FENCE}, {8, 26, O_FENCE}, {22, 25, -1}, {23, 25, -1},
            {22, 26, -1}, {23, 26, -1}};
        for (int[] b : blocks) {
            boolean near = false;
            for (Entry e : objects) {
                if (e.type == TY_EFFECT || e.type == TY_ARROW) continue;
                // x 80 is tile 5; y - 1 places a foot that sits on a tile line in the tile above,
                // so y 240 is tile 14.
                int tx = e.x >> 4, ty = (e.y - 1) >> 4;
                // Being within 2 tiles on both axes counts as near.
                near |= Math.abs(tx - b[0]) < 3 && Math.abs(ty - b[1]) < 3;
            }
            if (near) continue;
            // -1 marks a pond cell, drawn as water in the base layer instead of an overlay.
            if (b[2] < 0) {
                base[b[1]][b[0]] = T_WATER;
            } else {
                over[b[1]][b[0]] = b[2];
            }
            attr[b[1]][b[0]] = 1;
        }
        for (Entry e : objects) {
            if (e.type == TY_EFFECT || e.type == TY_ARROW) continue;
            int tx = e.x >> 4, ty = (e.y - 1) >> 4;
            // Any object on the border or on an obstacle stops the run; x 456 is tile 28, just
            // inside the wall at 29.
            if (attr[ty][tx] != 2) {
                throw new IllegalStateException("map " + map + ": object at (" + e.x + "," + e.y + ") is on a blocked cell");
            }
            if (e.type == TY_EXIT) {
                // Exit cells get a stone floor.
                base[ty][tx] = T_STONE;
            }
        }
        // Two layers: base from sheet 0 and overlay from sheet 1 of ti.hy.
        Out o = new Out().s8(2).s8(0).s8(1).s16(MAP_W).s16(MAP_H);
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                o.u8(base[y][x]).u8(over[y][x]);
            }
        }
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                o.u8(attr[y][x]);
            }
        }
        return o.get();
    }

    // =====================================================================================
    // PNG files loaded with Image.createImage (sizes from the drawing code)
    // =====================================================================================

    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static BufferedImage box(int w, int h, int rgb, String label) {
        BufferedImage im = img(w, h);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, w - 1, h - 1);
        if (label != null) {
            boolean ascii = label.chars().allMatch(c -> c < 128);
            // At most 12 pt and 2 less than the box height, so a 12-px box gets 10 pt.
            drawText(g, label, ascii ? asciiFont : cjkFont, Math.min(12f, h - 2f), Color.WHITE, w / 2, h / 2);
        }
        g.dispose();
        return im;
    }

    static void png(String name, BufferedImage im) throws IOException {
        write(name, png(im));
    }

    /** DialogScreen number strips: 14 cells of cw x ch: digits 0-9, then '-', '+', '/', '%'. */
    static BufferedImage digits(int cw, int ch, int rgb) {
        BufferedImage im = img(cw * 14, ch);
        Graphics2D g = im.createGraphics();
        String cells = "0123456789-+/%";
        for (int i = 0; i < 14; i++) {
            // The font size is one point over the cell height.
            drawText(g, cells.substring(i, i + 1), asciiFont, ch + 1f, new Color(rgb), i * cw + cw / 2, ch / 2);
        }
        g.dispose();
        return im;
    }

    static final String SPLASH = "splash.png";

    static void writeImages() throws IOException {
        // title: full screen 240x320, drawn centred under the menu labels (x 85..150, y 45..265)
        BufferedImage title = img(240, 320);
        Graphics2D g = title.createGraphics();
        g.setColor(new Color(0x301818));
        g.fillRect(0, 0, 240, 320);
        g.setColor(new Color(0x603020));
        g.fillRect(0, 0, 240, 36);
        g.dispose();
        png("title_logo.png", title);
        png(SPLASH, box(160, 60, 0x303060, "ZhenII"));

        // soft-key icons: two 19x19 cells side by side (GameCanvas.drawSoftKeyIcon)
        BufferedImage cmd = img(38, 19);
        g = cmd.createGraphics();
        g.setColor(new Color(0x40A040));
        g.fillRect(1, 1, 17, 17);
        g.setColor(new Color(0xA04040));
        g.fillRect(20, 1, 17, 17);
        drawText(g, "OK", asciiFont, 9f, Color.WHITE, 9, 9);
        drawText(g, "<", asciiFont, 10f, Color.WHITE, 28, 9);
        g.dispose();
        png("command.png", cmd);

        png("num_small.png", digits(5, 7, 0xFFFFFF));
        png("num_large.png", digits(10, 17, 0xFFE040));
        png("num_mid.png", digits(6, 8, 0xFFFFFF));
        png("num_big.png", digits(18, 26, 0xFF6020));
        png("num_level.png", digits(10, 20, 0x80FF80));

        png("zhan.png", box(36, 18, 0xC02020, "斩"));         // combo label, right-aligned at (238,60)
        png("c1.png", box(30, 16, 0x406080, "菜单"));         // soft-key buttons, bottom corners
        png("c2.png", box(30, 16, 0x406080, "系统"));
        // status icons: 9x9 cells, five to a row
        BufferedImage st = img(45, 18);
        g = st.createGraphics();
        for (int i = 0; i < 10; i++) {
            g.setColor(Color.getHSBColor(i / 10f, 0.8f, 0.9f));
            g.fillRect((i % 5) * 9 + 1, (i / 5) * 9 + 1, 7, 7);
        }
        g.dispose();
        png("status_icon.png", st);
        // HP / MP / third bar fills: 85x9, three 3-px bands
        BufferedImage blood = img(85, 9);
        g = blood.createGraphics();
        g.setColor(new Color(0xE02020));
        g.fillRect(0, 0, 85, 3);
        g.setColor(new Color(0x2040E0));
        g.fillRect(0, 3, 85, 3);
        g.setColor(new Color(0xE0C020));
        g.fillRect(0, 6, 85, 3);
        g.dispose();
        png("blood.png", blood);
        png("mag_0.png", box(32, 12, 0x2060C0, "MISS"));      // damage popups (Fighter), size read at run time
        png("mag_1.png", box(32, 12, 0xC02060, "CRIT"));
        png("zhe.png", box(24, 16, 0xE04000, "3折"));          // enhance/shop badge at (65,166)
        png("qqscore.png", box(12, 12, 0xC0A060, null));      // panel corner ornaments
        // EnhanceScreen.drawBackdropBox draws bord.png mirrored into the four corners of the 174x204 menu panel,
        // so one quarter (87x102, frame on its outer top and left edges) makes the whole panel background
        BufferedImage quarter = box(89, 104, 0xE8D8B0, null);
        // box frames all four edges; cutting 87x102 from the top left keeps only the top and left
        // frame lines.
        png("bord.png", quarter.getSubimage(0, 0, 87, 102));

        // item icons: one 16x16 cell per item id, drawn through a 14x14 clip at +1
        for (int cat = 0; cat < 6; cat++) {
            BufferedImage ic = img(16 * ITEM_NAMES[cat].length, 16);
            g = ic.createGraphics();
            for (int id = 0; id < ITEM_NAMES[cat].length; id++) {
                g.setColor(Color.getHSBColor(cat / 6f, 0.6f, 0.7f));
                g.fillRect(id * 16 + 1, 1, 14, 14);
                // Each cell shows the first character of the item's name.
                drawText(g, ITEM_NAMES[cat][id].substring(0, 1), cjkFont, 12f, Color.WHITE, id * 16 + 8, 8);
            }
            g.dispose();
            png("itemicon_" + cat + ".png", ic);
        }
        for (int i = 0; i < 3; i++) png("mp" + i + ".png", box(20, 20, 0x2040C0, String.valueOf(i)));
        for (int i = 1; i <= 13; i++) png("b/b" + i + ".png", box(24, 24, 0x804020, String.valueOf(i)));
        for (int i = 0; i < 5; i++) png("h/" + i + ".png", box(48, 48, 0x806040, String.valueOf(i)));
        // cutscene backdrops: at least a screen, scrolled with wrap-around
        for (int i = 0; i < 2; i++) {
            BufferedImage mv = img(240, 320);
            g = mv.createGraphics();
            g.setColor(new Color(i == 0 ? 0x202848 : 0x482820));
            g.fillRect(0, 0, 240, 320);
            g.setColor(new Color(i == 0 ? 0x303860 : 0x603830));
            for (int y = 0; y < 320; y += 40) g.fillRect(0, y, 240, 20);
            g.dispose();
            png("move_" + i + ".png", mv);
        }
    }

    // =====================================================================================
    // SCRIPT_0.XSE (slot 0: events E01.., quests Q01..) and COMMON.XSE (slot 1: A01.., the stat rows that
    // StatApplier asks for) in the XSE0 format of VirtualMachine. They call ScriptThread's host functions by
    // name; every string a script shows is in SCRIPT_TEXTS so that the glyph tables cover it.
    // =====================================================================================

    static final String T_PROLOGUE = "东汉末年，董卓专权，天下大乱。各路诸侯起兵讨伐，一段传奇由此开始……";
    static final String T_INTRO1 = "曹操：诸位将军，董卓就在东边的虎牢关。";
    static final String T_INTRO2 = "曹操：营中有人需要帮助，去和他谈谈吧。";
    static final String T_BOSS = "敌将已被击败！获得 银两500";
    static final String T_Q_ASK = "淳于琼：军粮丢了！请帮我把营中的军粮找回来。";
    static final String T_Q_TITLE = "寻找军粮";
    static final String T_Q_TEXT = "找到营中的军粮，交给淳于琼。";
    static final String T_Q_WAIT = "淳于琼：军粮还没有找到吗？";
    static final String T_Q_DONE = "淳于琼：多谢将军！这是你的奖励。";
    static final String[] SCRIPT_TEXTS = {T_PROLOGUE, T_INTRO1, T_INTRO2, T_BOSS, T_Q_ASK, T_Q_TITLE, T_Q_TEXT, T_Q_WAIT, T_Q_DONE};

    static void writeScripts() throws IOException {
        Asm a = new Asm();
        // E01: the new game's prologue (phase 8): a scrolling backdrop and its text, then the game starts
        a.fn("E01").host("SLOT", 0, 0, 0, 0, 0, 0).host("TOAST", T_PROLOGUE, 150).host("OPENMENU").ret();
        // E02: the first event of a new game (enterStage): letterbox, two lines, a camera move, back to play
        a.fn("E02").host("BEGINEVENT").host("SAY", T_INTRO1).host("CAMERA", 240, 80, 4).host("SAY", T_INTRO2)
                .host("ENDEVENT").ret();
        // E03 / E04: the pickup's and the chest's events are done once they are found
        a.fn("E03").host("DONE", 2).ret();
        a.fn("E04").host("DONE", 3).ret();
        // E05: the boss of room 2 is killed (phase 9 is already on; BEGINEVENT waits for the letterbox)
        a.fn("E05").host("BEGINEVENT").host("SAY", T_BOSS).host("GOLD", 500).host("DONE", 4).host("ENDEVENT").ret();
        // Q01: quest 0 of 淳于琼 (Player2.questGivers row 0): give it, wait for it, pay it; in letterbox like the
        // events, since a dialog's wait is served by phase 9 (updateState)
        a.fn("Q01").host("BEGINEVENT").host("TASKLEVEL", 0).ifResult(20, -1, "give").host("TASKDONE", 0)
                .ifResult(20, 1, "pay").host("SAY", T_Q_WAIT).host("ENDEVENT").ret()
                .label("give").host("SAY", T_Q_ASK).host("TASK", 0, T_Q_TITLE, T_Q_TEXT).host("TASKNEED", 1, 1)
                .host("TASKPAY", 500, 100).host("TASKADD", 0).host("ENDEVENT").ret()
                .label("pay").host("SAY", T_Q_DONE).host("TASKEND").host("ENDEVENT").ret();
        write("SCRIPT_0.XSE", a.bytes());

        // COMMON A01 / A02 / A03: the stat rows of StatApplier.TYPE_IDS 5 (unused), 6 (boss) and 7 (soldier), run
        // by runEvent(key + 1)
        Asm c = new Asm();
        int[] soldierRow =
            // 0 ai, 1 ai param, 2 shot, 3 kind (1 = boss), 4 delay (chase: frames between steps), 5 evasion, 6 dodge
            // (critical %), 7 critical damage %, 8 resist, 9 walking speed (px a step), 10 accuracy, 11 attack range, 12 chase
            // range, 13 sight (x16 px: look for / keep chasing a target), 14 respawn (x300 ms, negative: never), 15-16 melee reach
            // (px across / along the facing), 17-20 body box (Sprite3 bounds: the box hero hits land on),
            // 21-22 hp (+ 100 * (level + 1) * [22]), 23-24 attack, 25-26 defence, 27 dir mode, 28 push, 29 ai off
            new int[] {0, 0, -1, 2, 1, 5, 5, 150, 0, 2, 90, 2, 6, 6, 30, 40, 40, -12, -32, 12, 0, 60, 1, 8, 2, 2, 0, 0, 0, 0};
        // Rows 0..2 become A01..A03, and the soldier row serves both A01 and A03.
        int[][] rows = {
            soldierRow,
            {0, 0, -1, 1, 1, 5, 5, 150, 0, 2, 90, 2, 8, 8, -1, 48, 48, -16, -40, 16, 0, 300, 3, 15, 3, 5, 0, 0, 0, 0},
            soldierRow};
        for (int r = 0; r < rows.length; r++) {
            // "A0" + n names only A01..A09, so at most nine rows fit.
            c.fn("A0" + (r + 1));
            // One STAT call per column, which is 30 calls per row.
            for (int i = 0; i < rows[r].length; i++) c.host("STAT", i, rows[r][i]);
            c.ret();
        }
        write("COMMON.XSE", c.bytes());
    }

    /** A small XSE0 assembler (VirtualMachine's format): one function per export, host calls by import name. */
    static final class Asm {
        final List<String> strings = new ArrayList<>(), imports = new ArrayList<>(), exports = new ArrayList<>();
        final List<Integer> entries = new ArrayList<>();
        final List<int[]> code = new ArrayList<>();           // opcode, then (type, data) pairs
        final java.util.Map<String, Integer> labels = new java.util.HashMap<>();
        final List<Object[]> fixups = new ArrayList<>();      // instruction, label

        /**
         * The entry is the index of the function's first instruction; names are uppercased.
         */
        Asm fn(String name) { exports.add(name.toUpperCase()); entries.add(code.size()); return this; }
        Asm label(String l) { labels.put(l, code.size()); return this; }
        /**
         * Opcode 29 has no operands.
         */
        Asm ret() { code.add(new int[] {29}); return this; }

        /** PUSH each argument (int or string), then CALLHOST the import. */
        Asm host(String name, Object... args) {
            for (Object arg : args) {
                if (arg instanceof String) {
                    strings.add((String) arg);
                    // Each string argument gets its own entry, even a repeated one; the PUSH
                    // carries its index with type 2, while ints use type 0.
                    code.add(new int[] {26, 2, strings.size() - 1});
                } else {
                    code.add(new int[] {26, 0, (Integer) arg});
                }
            }
            // Imports are shared, so a later call to the same name reuses its index.
            if (!imports.contains(name)) imports.add(name);
            code.add(new int[] {30, 0, imports.indexOf(name)});
            return this;
        }

        /** Jcc on the last host call's result (the return register) against a literal. */
        Asm ifResult(int opcode, int value, String label) {
            fixups.add(new Object[] {code.size(), label});
            // The last operand is the jump target, filled in by bytes().
            code.add(new int[] {opcode, 8, 0, 0, value, 5, 0});
            return this;
        }

        byte[] bytes() {
            // Jumps are patched here so they can name labels defined later, like Q01's give and
            // pay; a label that is never defined makes labels.get return null, and the unboxing
            // throws.
            for (Object[] f : fixups) {
                int[] ins = code.get((Integer) f[0]);
                ins[ins.length - 1] = labels.get(f[1]);
            }
            // writeUTF puts a two-byte length before XSE0.
            Out o = new Out().utf("XSE0").u8(0).u8(8);
            o.s32(0).s32(0).s8(0).s32(0).s8(0).s32(0); // stack 1024, no globals, no main (function 0 valid), no slicing
            o.s32(code.size());
            for (int[] ins : code) {
                // Each instruction is the opcode as s16, the operand count as s8, then each
                // operand as an s8 type and an s32 value; RET has none.
                o.s16(ins[0]).s8((ins.length - 1) / 2);
                for (int k = 1; k < ins.length; k += 2) o.s8(ins[k]).s32(ins[k + 1]);
            }
            o.s32(strings.size());
            for (String str : strings) o.utf(str);
            o.s32(exports.size());
            // Each export is its entry index, then s8 0 and s32 0, then its name.
            for (int i = 0; i < exports.size(); i++) o.s32(entries.get(i)).s8(0).s32(0).utf(exports.get(i));
            o.s32(imports.size());
            for (String str : imports) o.utf(str.toUpperCase());
            return o.get();
        }
    }
}
