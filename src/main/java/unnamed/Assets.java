package unnamed;

// Sprite slot cache: slots 0..87 and the logo, built from the table in /sprites.txt.
public final class Assets {
    /**
     * Indices 0..87; the table has one more entry, LOGO, for the logo sprite.
     */
    public static Sprite[] slots = new Sprite[88];
    public static Sprite logo;
    private static final int LOGO = 88;
    // table lines per slot and plain fill colours (0 none), read once
    private static String[] defs;
    private static int[] fills;

    public static void loadSlot(int i) {
        // Built once; repeat calls keep the existing sprite until unloadSlot clears it.
        if (slots[i] == null) {
            slots[i] = make(i);
        }
    }

    public static void unloadSlot(int i) {
        slots[i] = null;
    }

    // Fonts 0 and 1 (grey, for locked and unselected entries) when missing: the menu's
    // releaseResources drops font 1 for the game.
    public static void loadFonts() {
        for (int i = 0; i < 2; i++) {
            if (Board.fonts[i] == null) {
                // Font 0 takes its colour from pack entry 5; font 1 is always the fixed grey
                // 0xA0A0A0.
                Board.fonts[i] = Timer.create(i == 0 ? PackReader.readLeadingInt(5) : Integer.valueOf(0xA0A0A0), PackReader.readEntry(6));
            }
        }
    }

    // Boot loading steps 1-3 (first start only): splash art, fonts, title screen.
    public static void loadPrimary() {
        logo = make(LOGO);
        loadSlot(82);
    }

    public static void loadCore() {
        loadFonts();
    }

    public static void loadSecondaryGroup() {
        for (int i = 83; i <= 85; i++) {
            loadSlot(i);
        }
    }

    // On each entry to the main menu: release the boot-only art, rebuild dropped fonts.
    public static void unloadPrimary() {
        logo = null;
        unloadSlot(82);
    }

    public static void reloadCore() {
        loadFonts();
    }

    public static void unloadSecondaryGroup() {
        for (int i = 83; i <= 85; i++) {
            unloadSlot(i);
        }
    }

    private static Sprite make(int i) {
        if (defs == null) {
            defs = readTable();
        }
        // a slot missing from the table gets one 16x16 frame and a one-frame animation
        Sprite s = new Sprite(defs[i] != null ? defs[i] : "f 16x16\na 0");
        // fills is filled by readTable together with defs, so it is never read before it exists.
        s.fill = fills[i];
        return s;
    }

    // Splits the table into per-slot text; "c N" takes slot N's lines, "=N #RRGGBB" gives a fill,
    // "=N !RRGGBB" an outline colour.
    private static String[] readTable() {
        // LOGO + 1 entries: the 88 slots plus the logo.
        String[] d = new String[LOGO + 1];
        fills = new int[LOGO + 1];
        String[] lines = Timer.lines(PackReader.loadResourceBytes("/sprites.txt"));
        int slot = -1;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("=")) {
                int s = line.indexOf(' ');
                // The slot number runs to the first space, or to the end of a line that has none.
                slot = Integer.parseInt(line.substring(1, s < 0 ? line.length() : s));
                // A repeated "=N" starts slot N's text again from empty.
                d[slot] = "";
                // k is 0 for '#' and 1 for '!', so the top byte becomes 1 for a fill and 2 for an
                // outline; "=5 #FF0000" gives 0x01FF0000.
                int k = s < 0 ? -1 : "#!".indexOf(line.charAt(s + 1));
                fills[slot] = k < 0 ? 0 : k + 1 << 24 | Integer.parseInt(line.substring(s + 2, s + 8), 16);
            } else if (line.startsWith("c ")) {
                // Copies the text slot N has at this point, so N must appear earlier in the file;
                // lines after "c N" are appended to the copy.
                d[slot] = d[Integer.parseInt(line.substring(2).trim())];
            } else if (slot >= 0 && line.length() > 0) {
                // Lines before the first "=" are skipped because slot is still -1.
                d[slot] = d[slot] + line + "\n";
            }
        }
        return d;
    }
}
