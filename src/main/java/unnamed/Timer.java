package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A font (MIDP system font plus colour) and the static text system: string table, drawing, wrapping.
public final class Timer {
    private Font font;
    private int color;

    /**
     * With no font set, a small white system font is made on first use.
     */
    private static Timer current, plain;
    // String table of the current language: UTF-16BE units of all texts, byte offset and length per id.
    private static byte[] data;
    private static int[] offsets;
    private static short[] counts;
    private static String[][] langs;   // {code, display name} per language

    private Timer(Font f, int rgb) {
        font = f;
        color = rgb;
    }

    // color: Integer rgb colour (null = white); spec: {face, style, size} as in lcdui Font (null = small system font).
    public static Timer create(Object color, byte[] spec) {
        // Spec bytes go straight to Font.getFont, which throws on values it does not accept.
        Font f = spec == null || spec.length < 3 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) : Font.getFont(spec[0], spec[1], spec[2]);
        // A colour that is not an Integer gives white.
        return new Timer(f, color instanceof Integer ? ((Integer) color).intValue() : 0xFFFFFF);
    }

    public static void setFont(Timer f) {
        current = f;
    }

    private static Timer cur() {
        if (current != null) {
            return current;
        }
        if (plain == null) {
            plain = create(null, null);
        }
        return plain;
    }

    public static int fontHeight() {
        return cur().font.getHeight();
    }

    // No separate screen modes here; kept for the menu's call before the "more games" dialog.
    public static void setScreen(int mode) {
    }

    // ---- languages and the string table ----

    private static String[][] langs() {
        if (langs == null) {
            String[] lines = lines(PackReader.loadResourceBytes("/lang/list.txt"));
            langs = new String[lines.length][];
            for (int i = 0; i < lines.length; i++) {
                // Every line must hold a tab, or substring throws.
                int tab = lines[i].indexOf('\t');
                langs[i] = new String[] {lines[i].substring(0, tab), lines[i].substring(tab + 1)};
            }
        }
        return langs;
    }

    // Number of languages in /lang/list.txt (the value for Board.languageCount).
    public static int languageCount() {
        return langs().length;
    }

    // Display name of language lang.
    public static EncodedText loadLabel(int lang, EncodedText dst) {
        byte[] b = utf16(langs()[lang][1]);
        // The count is in UTF-16 units, half the byte length.
        return point(dst, b, 0, b.length >> 1);
    }

    // Loads the string table /lang/<code>.txt of language lang: one "id<TAB>text" per line.
    public static void setLanguage(byte lang) {
        String[][] l = langs();
        // A language index out of range falls back to the first language.
        String[] lines = lines(PackReader.loadResourceBytes("/lang/" + l[lang < 0 || lang >= l.length ? 0 : lang][0] + ".txt"));
        int max = 0, size = 0;
        int[] ids = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            int tab = lines[i].indexOf('\t');
            // Ids may be sparse and in any order. A line without a tab or a numeric id throws.
            ids[i] = Integer.parseInt(lines[i].substring(0, tab).trim());
            lines[i] = lines[i].substring(tab + 1);
            max = Math.max(max, ids[i]);
            // Size is counted in bytes, 2 per character.
            size += lines[i].length() << 1;
        }
        byte[] d = new byte[size];
        int[] off = new int[max + 1];
        short[] cnt = new short[max + 1];
        for (int i = 0; i <= max; i++) {
            // -1 marks ids with no text, and loadText shows them as "#id".
            off[i] = -1;
        }
        int p = 0;
        for (int i = 0; i < lines.length; i++) {
            byte[] b = utf16(lines[i]);
            System.arraycopy(b, 0, d, p, b.length);
            // For a duplicate id the last line wins, and the earlier bytes stay in d unused.
            off[ids[i]] = p;
            cnt[ids[i]] = (short) (b.length >> 1);
            p += b.length;
        }
        data = d;
        offsets = off;
        counts = cnt;
    }

    // Points dst (a new object if null) at text id of the current language; it shares the table, read-only.
    public static EncodedText loadText(int id, EncodedText dst) {
        // The first lookup loads language 0.
        if (data == null) {
            setLanguage((byte) 0);
        }
        if (id < 0 || id >= offsets.length || offsets[id] < 0) {
            // A missing id shows as "#" and the number, such as "#42".
            byte[] b = utf16("#" + id);
            return point(dst, b, 0, b.length >> 1);
        }
        return point(dst, data, offsets[id], counts[id]);
    }

    private static EncodedText point(EncodedText t, byte[] d, int off, int n) {
        if (t == null) {
            t = new EncodedText();
        }
        t.data = d;
        t.offset = off;
        t.count = (short) n;
        t.mode = 0;
        return t;
    }

    private static byte[] utf16(String s) {
        byte[] b = new byte[s.length() << 1];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // High byte first, so 'A' is 00 41.
            b[i << 1] = (byte) (c >> 8);
            b[(i << 1) + 1] = (byte) c;
        }
        return b;
    }

    // Non-empty lines of a UTF-8 text, without '#' comment lines.
    static String[] lines(byte[] b) {
        if (b == null) {
            return new String[0];
        }
        String s;
        try {
            s = new String(b, "UTF-8");
        } catch (Exception e) {
            // If UTF-8 is not supported, the platform's default encoding is used.
            s = new String(b);
        }
        java.util.Vector v = new java.util.Vector();
        int i = 0;
        while (i < s.length()) {
            int e = s.indexOf('\n', i);
            if (e < 0) {
                e = s.length();
            }
            String l = s.substring(i, e);
            // CRLF line ends are handled too.
            if (l.endsWith("\r")) {
                l = l.substring(0, l.length() - 1);
            }
            // Only lines starting with '#' are dropped, so a line of spaces is kept.
            if (l.length() > 0 && l.charAt(0) != '#') {
                v.addElement(l);
            }
            i = e + 1;
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    // Code page of one-byte texts: ISO 8859-1.
    public static short toUnicode(short u) {
        // One byte maps to the same code point, so 0xE9 is U+00E9.
        return (short) (u & 0xFF);
    }

    public static short fromUnicode(short u) {
        // Characters above 255 become '?' (63).
        return (u & 0xFFFF) < 256 ? u : 63;
    }

    // ---- measuring and drawing ----

    private static int unit(EncodedText t, int i) {
        int u = t.unitAt(i) & 0xFFFF;
        // Units above 127 go through toUnicode only for encodings other than 0.
        return u > 127 && t.getEncoding() != 0 ? toUnicode((short) u) & 0xFFFF : u;
    }

    // Units from..to-1 as a String, without '|' breaks and trailing spaces.
    private static String str(EncodedText t, int from, int to) {
        StringBuffer sb = new StringBuffer(to - from);
        for (int i = from; i < to; i++) {
            int u = unit(t, i);
            // '|' is left out of drawn and measured text.
            if (u != '|') {
                sb.append((char) u);
            }
        }
        int n = sb.length();
        // Trailing spaces are trimmed, so centred and right-aligned lines place their visible
        // text.
        while (n > 0 && sb.charAt(n - 1) == ' ') {
            n--;
        }
        sb.setLength(n);
        return sb.toString();
    }

    public static int textWidth(EncodedText t) {
        return cur().font.stringWidth(str(t, 0, t.count));
    }

    // Anchors as in lcdui (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64).
    public static void drawText(EncodedText t, int x, int y, int anchor) {
        draw(str(t, 0, t.count), x, y, anchor);
    }

    private static void draw(String s, int x, int y, int anchor) {
        Timer f = cur();
        // drawString is always given TOP|LEFT, so the anchor is turned into an offset here. Width
        // 60 centred at x 120 starts at 90.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= f.font.stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f.font.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.font.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.font.getBaselinePosition();
        }
        // The canvas must have set the Unit's graphics before any text is drawn.
        Graphics g = Sprite.getUnit().graphics;
        g.setFont(f.font);
        g.setColor(f.color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Word-wraps t to maxW pixels; breakChar forces a break. Result: [0] = n lines, [1..n] = line
    // starts, [n+1] = end offset, [n+2] = spare (the text boxes keep their scroll line there).
    public static short[] wrapText(EncodedText t, short[] reuse, int maxW, short breakChar) {
        Font f = cur().font;
        // Each line takes at least one unit, so there are never more than count lines.
        short[] starts = new short[t.count + 1];
        int n = 0, pos = 0;
        while (pos < t.count) {
            starts[n++] = (short) pos;
            int space = -1, w = 0, i = pos;
            for (; i < t.count; i++) {
                int u = unit(t, i);
                // The break character is consumed, and the next line starts after it.
                if (u == breakChar) {
                    i++;
                    break;
                }
                if (u == ' ') {
                    space = i;
                }
                w += f.charWidth((char) u);
                // i > pos keeps at least one character per line, even one wider than maxW, so pos
                // always moves on.
                if (w > maxW && i > pos) {
                    if (space >= 0) {
                        // The line breaks after its last space, which str then trims. With no
                        // space it breaks before the overflowing character.
                        i = space + 1;
                    }
                    break;
                }
            }
            pos = i;
        }
        // The array holds the count, n starts, the end offset and the spare slot. Empty text gives
        // n 0.
        short[] lay = new short[n + 3];
        lay[0] = (short) n;
        System.arraycopy(starts, 0, lay, 1, n);
        lay[n + 1] = t.count;
        return lay;
    }

    // Draws lines first..first+n-1 (1-based) of layout lay, one font height apart.
    public static void drawTextLines(EncodedText t, short[] lay, int first, int n, int x, int y, int anchor) {
        int h = fontHeight();
        // Line i runs from lay[i] to lay[i+1], and the last line ends at lay[n+1]. Lines past
        // lay[0] are skipped.
        for (int i = first; i < first + n && i <= lay[0]; i++, y += h) {
            draw(str(t, lay[i], lay[i + 1]), x, y, anchor);
        }
    }
}
