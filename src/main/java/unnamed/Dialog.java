package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// Stand-in for the vendor "more games" catalogue dialog, a service not rebuilt: it lists the
// text lines of /moregames in a box and closes on back.
public final class Dialog {

    private int width, height;
    private Vector entries = new Vector();
    private Object[] fonts;
    private boolean open;
    /**
     * keys collects key bits between updates, and update() clears it each time.
     */
    private int selected, keys;

    public Dialog(int w, int h) {
        width = w;
        height = h;
    }

    // One entry per line of UTF-8 text (Timer.lines); null data leaves the dialog empty.
    public void load(byte[] data) {
        entries.removeAllElements();
        String[] lines = Timer.lines(data);
        for (int i = 0; i < lines.length; i++) {
            // Each line is trimmed, so indentation in the file does not shift the entries.
            entries.addElement(new EncodedText(lines[i].trim()));
        }
    }

    // Fonts for the dialog: [0] entries, [1] title.
    public void setFonts(Object[] f) {
        fonts = f;
    }

    // True when there is something to show.
    public boolean isReady() {
        return entries.size() > 0;
    }

    // Opens the catalogue; the section name is not used by this stand-in.
    public void open(String section) {
        open = true;
        selected = 0;
        keys = 0;
    }

    public boolean isOpen() {
        return open;
    }

    // Raw key code from the canvas; acted on in update().
    public void handleKey(int keyCode) {
        // Bits are OR'd in, so every key since the last update is kept until update() acts on one
        // of them.
        keys |= Input.bits(Board.canvas, keyCode);
    }

    public void update() {
        int k = keys;
        keys = 0;
        // Closing wins over movement when both keys came in the same frame.
        if ((k & (Input.SOFT_RIGHT | Input.CLEAR)) != 0) {
            open = false;
        } else if ((k & Input.UP) != 0 && selected > 0) {
            selected--;
        } else if ((k & Input.DOWN) != 0 && selected < entries.size() - 1) {
            selected++;
        }
    }

    public void render(Unit u) {
        // setFonts must have been called first: fonts[1] is the title font and fonts[0] is the
        // entry font.
        Timer.setFont((Timer) fonts[1]);
        // Row height is the font height plus 4 px of spacing.
        int lh = Timer.fontHeight() + 4;
        int x = 10, w = width - 20, top = 30, h = height - 60;
        u.setColor(0);
        u.fillRect(0, 0, width, height);
        u.setColor(0x2a1806);
        u.fillRect(x, top, w, h);
        u.setColor(0xb3951f);
        u.drawRect(x, top, w - 1, h - 1);
        Timer.drawText(new EncodedText("More games (stand-in)"), width >> 1, top + 4, Graphics.TOP | Graphics.HCENTER);
        u.drawLine(x, top + lh + 4, x + w - 1, top + lh + 4);
        Timer.setFont((Timer) fonts[0]);
        // Visible rows after the title. For example, height 320 gives h = 260, and with lh = 16
        // that is (260 - 16 - 10) / 16 = 14 rows.
        int rows = (h - lh - 10) / lh;
        // Scrolls so the selection is the last visible row once it passes the first page. For
        // example, rows 14 and selected 20 give first 7.
        int first = Math.max(0, selected - rows + 1);
        for (int i = first; i < entries.size() && i < first + rows; i++) {
            // The +1 skips the title line, so the first entry is drawn one row below the
            // separator.
            int y = top + 8 + (i - first + 1) * lh;
            if (i == selected) {
                u.setColor(0x6a3a10);
                u.fillRect(x + 2, y - 2, w - 4, lh);
            }
            Timer.drawText((EncodedText) entries.elementAt(i), x + 8, y, Graphics.TOP | Graphics.LEFT);
        }
        Timer.drawText(new EncodedText("Back: close"), width >> 1, top + h + 4, Graphics.TOP | Graphics.HCENTER);
    }
}
