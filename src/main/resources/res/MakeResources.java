// MakeResources: writes the placeholder resources of the card game into src/main/resources/res/:
// M_3D.spg (resource pack: flat-colour PNGs, bitmap font, card values), cUItext_{en,fr,it,de,es}.bin
// (162 UI texts), card.JPG (30 card faces) and silent 0..7.wav, 23.wav.
// Run from the project root (JDK 17): java src/main/resources/res/MakeResources.java
import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;
import javax.sound.sampled.*;

/**
 * Writes the placeholder resource pack, five UI text files, a card sheet and short silent sounds,
 * each from fixed tables, then checks and logs the pack layout.
 */
public class MakeResources {
    static final Path DIR = Paths.get("src/main/resources/res");
    /**
     * Total size of the pack; the last block runs up to this offset.
     */
    static final int PACK = 84701;
    /**
     * Start offsets of the pack's blocks, in ascending order as the binary search in put needs;
     * each block ends where the next one begins.
     */
    static final int[] OFFS = {4, 1572, 3955, 5478, 6999, 10448, 14594, 30196, 37977, 44136, 44523, 44885, 45227, 45582,
        46014, 46377, 51074, 52549, 54034, 54588, 54828, 55375, 55615, 56169, 56409, 56921, 57609, 59733, 68292, 71101,
        78182, 81240, 82146, 84482};
    /**
     * Shared by every call of col, so the colours depend on the order of all image building,
     * card.JPG included.
     */
    static int hue = 0;

    /** Next clearly different flat colour (opaque ARGB). */
    static int col() { return 0xFF000000 | Color.HSBtoRGB((hue++ * 0.618034f) % 1f, 0.55f + 0.15f * (hue % 3), 0.95f - 0.2f * (hue % 2)); }

    /** Encodes palette indices px (w*h) with palette pal (ARGB) as a compact indexed PNG. */
    static byte[] png(int w, int h, int[] pal, int[] px) throws IOException {
        // The fewest bits that hold the palette: 3 colours need 2 bits and n = 4 entries, 5
        // colours need 4 bits and 16 entries.
        int bits = pal.length <= 2 ? 1 : pal.length <= 4 ? 2 : pal.length <= 16 ? 4 : 8, n = 1 << bits;
        byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
        // Entries past the palette repeat its last colour, so n entries are always filled; alpha
        // comes from the top byte.
        for (int i = 0; i < n; i++) { int c = pal[Math.min(i, pal.length - 1)]; r[i] = (byte) (c >> 16); g[i] = (byte) (c >> 8); b[i] = (byte) c; a[i] = (byte) (c >>> 24); }
        IndexColorModel cm = new IndexColorModel(bits, n, r, g, b, a);
        // Below 8 bits the packed binary type stores 1, 2 or 4 bits per pixel with this colour
        // model.
        BufferedImage im = new BufferedImage(w, h, bits < 8 ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_BYTE_INDEXED, cm);
        im.getRaster().setSamples(0, 0, w, h, 0, px);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (!ImageIO.write(im, "png", o)) throw new IllegalStateException("no png writer");
        byte[] d = o.toByteArray();
        // Decodes the written bytes again and checks the size and every pixel before the PNG is
        // returned.
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(d));
        if (back == null || back.getWidth() != w || back.getHeight() != h) throw new IllegalStateException("png does not decode");
        // An opaque entry must decode to its exact ARGB; for a transparent entry the pixel is
        // compared with itself with alpha cleared, which matches only when its alpha is 0, so its
        // RGB may be anything.
        for (int i = 0; i < w * h; i++)
            if (back.getRGB(i % w, i / w) != (pal[px[i]] >>> 24 == 0 ? back.getRGB(i % w, i / w) & 0xFFFFFF : pal[px[i]]))
                throw new IllegalStateException("png pixel mismatch");
        return d;
    }

    /** Sheet of `cells` side-by-side cells, each its own flat colour. */
    static byte[] cells(int w, int h, int cells) throws IOException {
        int[] pal = new int[cells], px = new int[w * h];
        for (int i = 0; i < cells; i++) pal[i] = col();
        // Splits the width evenly: for w 192 and 4 cells, x 0..47 gives index 0 and 48..95 gives
        // 1.
        for (int i = 0; i < w * h; i++) px[i] = (i % w) * cells / w;
        return png(w, h, pal, px);
    }

    /**
     * One colour in the palette, so the PNG is 1 bit per pixel.
     */
    static byte[] flat(int w, int h) throws IOException { return cells(w, h, 1); }

    /** Overlay frames side by side: transparent with an outline of thickness t[k] in its own colour. */
    static byte[] overlay(int fw, int h, int... t) throws IOException {
        int w = fw * t.length;
        // Entry 0 stays 0, fully transparent, and serves as the background of every frame.
        int[] pal = new int[t.length + 1], px = new int[w * h];
        for (int k = 0; k < t.length; k++) pal[k + 1] = col();
        for (int i = 0; i < w * h; i++) {
            // d is the distance to the nearest edge of frame k; with fw 72, x 1 and y 40, d is 1,
            // inside a 3 pixel outline but outside a 1 pixel one.
            int k = (i % w) / fw, x = i % w - k * fw, y = i / w, d = Math.min(Math.min(x, fw - 1 - x), Math.min(y, h - 1 - y));
            px[i] = d < t[k] ? k + 1 : 0;
        }
        return png(w, h, pal, px);
    }

    /** Font: returns {metrics data, glyph image PNG}. */
    static byte[][] font() throws IOException {
        Font f = new Font("SansSerif", Font.BOLD, 11);
        BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = tmp.createGraphics().getFontMetrics(f);
        // Covers the 95 printable ASCII characters from 32; the height is clamped to 13 or 14, and
        // the baseline sits at least 2 rows above the bottom.
        int n = 95, hgt = Math.max(13, Math.min(14, fm.getAscent() + fm.getDescent())), asc = Math.min(fm.getAscent(), hgt - 2);
        byte[] meta = new byte[3 + n];
        meta[0] = 32; meta[1] = (byte) n; meta[2] = (byte) hgt;
        int[] xs = new int[n + 1];
        // xs holds running sums of the widths, so widths 3 and 4 give starts 0, 3, 7; the space is
        // at least 3 wide and every other glyph at least 1.
        for (int i = 0; i < n; i++) { int cw = Math.max(i == 0 ? 3 : 1, fm.charWidth((char) (32 + i))); meta[3 + i] = (byte) cw; xs[i + 1] = xs[i] + cw; }
        // The glyph image is twice as tall: one copy above the other.
        int w = xs[n], h = 2 * hgt;
        BufferedImage im = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        // With antialiasing off, drawn pixels are either fully set or untouched, which the alpha
        // test below relies on.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f); g.setColor(Color.WHITE);
        // The clip keeps each glyph inside its own column.
        for (int i = 0; i < n; i++) { g.setClip(xs[i], 0, xs[i + 1] - xs[i], hgt); g.drawString(String.valueOf((char) (32 + i)), xs[i], asc); }
        int[] px = new int[w * h];
        for (int y = 0; y < hgt; y++) for (int x = 0; x < w; x++)
            if ((im.getRGB(x, y) >>> 24) != 0) { px[y * w + x] = 1; px[(y + hgt) * w + x] = 2; }
        // The palette is transparent, then 0xFFFFE080, then opaque white, so the two copies differ
        // only in colour.
        return new byte[][] {meta, png(w, h, new int[] {0, 0xFFFFE080, 0xFFFFFFFF}, px)};
    }

    /** 30 cards x (s16 height as major<<8|minor, 4 signed bytes 1..120; the last, the score, may be -1: no value). */
    static byte[] cards() {
        byte[] d = new byte[180];
        for (int i = 0; i < 30; i++) {
            // Height hc lies in 120..249 and is stored as hundreds << 8 | rest: for i 1, hc is
            // 157, v is 1 << 8 | 57, and the two bytes are 1 and 57.
            int hc = 120 + (i * 37) % 130, v = (hc / 100) << 8 | hc % 100, p = 6 * i;
            d[p] = (byte) (v >> 8); d[p + 1] = (byte) v;
            d[p + 2] = (byte) (1 + (i * 41 + 7) % 120);
            d[p + 3] = (byte) (1 + (i * 53 + 19) % 120);
            d[p + 4] = (byte) (1 + (i * 67 + 31) % 120);
            // The score is -1 for cards 5, 14 and 23, the only i below 30 with i % 9 == 5.
            d[p + 5] = (byte) (i % 9 == 5 ? -1 : 1 + (i * 29 + 60) % 120);
        }
        return d;
    }

    /**
     * 78 texts, indices 0..77; text builds the rest up to 161.
     */
    static final String[] T = {
        "text 0 (unused)", "Yes", "No", "Quit", "the game?", "Quit", "Resume", "Paused", "Play", "About",
        "Level bonus", "Turns", "Powers used", "Result: ", " wins!", "Time", "Pairs found", "Attempts", "Right answers", "Wrong answers",
        "Correct!", "Wrong!", "Best streak", "Total score", "Round score", "Results", "High scores", "Reset data", "Enter name", "Clear deletes a letter",
        "2 players", "3 players", "4 players", "CPU", "Continue", "New game", "Game over", "Level cleared", "Options", "Music",
        "Sounds", "On", "Off", "text 43 (unused)", "text 44 (unused)", "text 45 (unused)", "Vibration", "Difficulty", "Hard", "Medium",
        "Easy", "Level", "text 52 (unused)", "text 53 (unused)", "More games", "Help", "Arcade", "Quick game", "Campaign", "Multiplayer",
        "Credits", "Choose a power", "text 62 (unused)", "Memory", "Higher or lower", "Quiz",
        "Memory help: placeholder. Turn two cards at a time and find the matching pairs. Fewer misses give more points.",
        "Higher or lower help: placeholder. Guess whether the next card value is higher or lower. Right guesses score points.",
        "Quiz help: placeholder. Pick the card that matches the shown value. Quick right answers build a streak bonus.",
        "Score over ", " points to unlock this mode", "Well done!", "You unlocked ", " mode!", "Cards", "New cards found:|",
        "Without powers", "With powers"};

    /**
     * Past the table: 78..87 and 88..97 count levels 1..10, 98..127 name cards 01..30, 128..132
     * are categories, 135..152 are powers 1..9 and their descriptions, and 153..161 index the last
     * array from 0.
     */
    static String text(int i) {
        if (i < T.length) return T[i];
        if (i < 88) return "Level " + (i - 77) + " of 10";
        if (i < 98) return "Level " + (i - 87) + " opponent:";
        if (i < 128) return String.format("CARD %02d", i - 97);
        if (i < 133) return new String[] {"Height", "Power", "Speed", "Tally", "Score"}[i - 128];
        if (i < 135) return i == 133 ? "n/a" : "Powers";
        if (i < 144) return "Power " + (i - 134);
        if (i < 153) return "Placeholder description of power " + (i - 143) + ".";
        return new String[] {"Name: #|Version: #|Vendor: #|Placeholder about text.",
            "Credits page placeholder text.|Graphics, sound and texts are placeholders.", "text 155 (unused)", "How to play",
            "How to play placeholder. Each player holds cards. Pick a category: the highest value wins all cards of the round. Collect every card to win.",
            "Powers help placeholder. Before a round you may choose a power. Each power can be used once; greyed powers cannot be chosen.",
            "Cards help placeholder. Winning levels and modes adds new cards to your collection. Select a card to view its values.",
            "Controls", "Controls placeholder. Up/down or 2/8 move, fire or 5 selects, soft keys confirm or go back."}[i - 153];
    }

    static byte[] uiText(String lang) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < 162; i++) {
            // Text 5 gets a language tag so that the five files differ; characters outside
            // US-ASCII are replaced.
            byte[] s = ((i == 5 ? "[" + lang.toUpperCase() + "] " : "") + text(i)).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            // Each entry is a little-endian 2-byte length followed by its bytes.
            o.write(s.length); o.write(s.length >> 8); o.write(s, 0, s.length);
        }
        if (o.size() >= 15000) throw new IllegalStateException("text file too big");
        return o.toByteArray();
    }

    /**
     * Smallest free space left in any block, and the id of that block, for the summary line.
     */
    static int minFree = Integer.MAX_VALUE;
    static String tight = "";

    static void put(byte[] pack, long id, int type, byte[] pay) {
        // The high 32 bits of the id give the block's offset, which must be one of OFFS.
        int off = (int) (id >> 32), idx = Arrays.binarySearch(OFFS, off);
        if (idx < 0) throw new IllegalStateException("unknown offset " + off);
        // For the block at 4 the next offset is 1572, so 1568 bytes minus the 9-byte header leave
        // room for up to 1559 payload bytes.
        int end = idx + 1 < OFFS.length ? OFFS[idx + 1] : PACK, free = end - off - 9 - pay.length;
        if (free < 0) throw new IllegalStateException("block " + id + "L needs " + (9 + pay.length) + " bytes, has " + (end - off));
        // Header: payload length and the low 32 bits of the id, both big-endian, then one type
        // byte; the payload follows at off + 9.
        for (int i = 0; i < 4; i++) { pack[off + i] = (byte) (pay.length >> 24 - 8 * i); pack[off + 4 + i] = (byte) ((int) id >> 24 - 8 * i); }
        pack[off + 8] = (byte) type;
        System.arraycopy(pay, 0, pack, off + 9, pay.length);
        System.out.printf("%8d %18dL type %d payload %5d free %5d%n", off, id, type, pay.length, free);
        if (free < minFree) { minFree = free; tight = id + "L"; }
    }

    public static void main(String[] a) throws Exception {
        // Set before any AWT use, so that fonts and images work without a display.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(DIR);
        byte[] p = new byte[PACK];
        // Built once, so the metrics and the glyph image come from the same font measurements.
        byte[][] fnt = font();
        put(p, 20777458788L, 1, flat(200, 120));
        put(p, 6753880462840L, 1, flat(200, 120));
        put(p, 16988435117601L, 1, flat(200, 120));
        put(p, 23529184102925L, 2, fnt[0]);
        put(p, 30064453449463L, 1, flat(240, 320));
        put(p, 44873908265242L, 1, fnt[1]);
        put(p, 62683559055248L, 1, flat(240, 120));
        put(p, 129694795120442L, 1, cells(192, 48, 4));
        put(p, 163112481437568L, 1, cells(288, 32, 9));
        put(p, 189563845471843L, 1, flat(64, 64));
        put(p, 191226659793823L, 1, overlay(32, 32, 2));
        put(p, 192782889502657L, 1, cells(144, 24, 6));
        put(p, 194251678236069L, 1, flat(16, 32));
        put(p, 195773475024208L, 1, flat(24, 16));
        put(p, 197631576637224L, 1, flat(16, 16));
        put(p, 199187950125626L, 1, flat(72, 72));
        put(p, 219364077554307L, 1, flat(70, 70));
        put(p, 225697405234193L, 1, overlay(70, 70, 2));
        // Three blocks each receive their own image of the same size.
        for (long id : new long[] {232077775457069L, 235486658856633L, 238865214086825L}) put(p, id, 1, flat(200, 16));
        for (long id : new long[] {234456234566516L, 237836474034248L, 241244125008333L}) put(p, id, 1, flat(12, 16));
        put(p, 242278109167022L, 1, cells(48, 20, 2));
        put(p, 244474738451917L, 1, flat(30, 20));
        put(p, 247429469727036L, 1, flat(100, 50));
        put(p, 256554721534829L, 1, flat(240, 320));
        put(p, 293315594589952L, 1, flat(170, 36));
        put(p, 305376711440305L, 1, flat(170, 36));
        put(p, 335792498631924L, 1, flat(240, 40));
        put(p, 348924321461615L, 1, overlay(72, 72, 1, 3));
        put(p, 352817813775271L, 1, overlay(72, 72, 2));
        put(p, 362848031733318L, 2, cards());
        // Bytes not written by put, such as the first four and the tail of each block, stay zero.
        Files.write(DIR.resolve("M_3D.spg"), p);
        System.out.println("tightest gap: " + minFree + " free bytes at " + tight);

        // The same texts are written for every language, apart from the tag on text 5.
        for (String l : new String[] {"en", "fr", "it", "de", "es"}) Files.write(DIR.resolve("cUItext_" + l + ".bin"), uiText(l));

        // 6 columns by 5 rows of 72-pixel squares gives the 30 card faces.
        BufferedImage c = new BufferedImage(432, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = c.createGraphics();
        for (int i = 0; i < 30; i++) { g.setColor(new Color(col())); g.fillRect(i % 6 * 72, i / 6 * 72, 72, 72); }
        if (!ImageIO.write(c, "jpg", DIR.resolve("card.JPG").toFile())) throw new IllegalStateException("no jpg writer");

        // Unsigned 8-bit mono at 8000 Hz, where 128 is the midpoint, so every sample is silence;
        // 800 samples last 0.1 s.
        AudioFormat af = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 8000, 8, 1, 1, 8000, false);
        byte[] silence = new byte[800];
        Arrays.fill(silence, (byte) 128);
        for (int s : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 23})
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), af, silence.length), AudioFileFormat.Type.WAVE, DIR.resolve(s + ".wav").toFile());
        System.out.println("done");
    }
}
