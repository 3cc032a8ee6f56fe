package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// Sprite sheet from the table in /sprites.txt: frames with sizes and anchors, frame markers and
// animations. The art is missing, so every frame draws as an outline of its size, filled with
// the slot's plain colour or outlined in it if the table gives one.
public final class Sprite {
    /**
     * One Unit is shared by all sprites and by Timer's text drawing.
     */
    private static final Unit unit = new Unit();
    private static final int OUTLINE = 0x808080;

    public byte[] frameWidths;
    /**
     * The top byte picks the mode, so fill >> 24 is 1 for a filled rectangle and 2 for a coloured
     * outline.
     */
    int fill;   // 0x1RRGGBB fill, 0x2RRGGBB outline colour, 0 = none
    private short[] w, h, ax, ay;
    private short[][] points;
    // per animation: frame, duration, frame, duration, ...
    private short[][] anims;

    // The shared Unit; the canvas sets its graphics before each paint.
    public static Unit getUnit() {
        return unit;
    }

    // def: the table lines of one slot (f, p and a lines, see sprites.txt).
    Sprite(String def) {
        Vector fr = new Vector(), an = new Vector(), pt = new Vector();
        int p = 0;
        while (p < def.length()) {
            int e = def.indexOf('\n', p);
            if (e < 0) {
                e = def.length();
            }
            Vector t = tokens(def.substring(p, e));
            p = e + 1;
            if (t.size() == 0) {
                continue;
            }
            String k = (String) t.elementAt(0);
            if (k.equals("f")) {
                for (int i = 1; i < t.size(); i++) {
                    String s = (String) t.elementAt(i);
                    // c > 0, so a '*' at the very start is not read as a count.
                    int n = 1, c = s.indexOf('*');
                    if (c > 0) {
                        n = Integer.parseInt(s.substring(c + 1));
                        s = s.substring(0, c);
                    }
                    // The f token is WxH, optional @ax,ay, optional *n. For example, "16x16@8,8*3"
                    // gives three 16x16 frames anchored at (8,8).
                    short[] f = new short[4];
                    if ((c = s.indexOf('@')) > 0) {
                        int m = s.indexOf(',', c);
                        f[2] = (short) Integer.parseInt(s.substring(c + 1, m));
                        f[3] = (short) Integer.parseInt(s.substring(m + 1));
                        s = s.substring(0, c);
                    }
                    c = s.indexOf('x');
                    f[0] = (short) Integer.parseInt(s.substring(0, c));
                    f[1] = (short) Integer.parseInt(s.substring(c + 1));
                    while (n-- > 0) {
                        // Repeated frames share one array.
                        fr.addElement(f);
                    }
                }
            } else if (k.equals("p")) {
                // A p line is "p frame x,y x,y ...", so "p 2 3,4 5,6" gives xy = {2,3,4,5,6}. The
                // frame index must be present.
                short[] xy = new short[(t.size() - 2) * 2 + 1];
                xy[0] = (short) Integer.parseInt((String) t.elementAt(1));
                for (int i = 2; i < t.size(); i++) {
                    String s = (String) t.elementAt(i);
                    int c = s.indexOf(',');
                    // Token i fills xy[2i-3] and xy[2i-2]: token 2 goes to 1 and 2, token 3 to 3
                    // and 4.
                    xy[i * 2 - 3] = (short) Integer.parseInt(s.substring(0, c));
                    xy[i * 2 - 2] = (short) Integer.parseInt(s.substring(c + 1));
                }
                pt.addElement(xy);
            } else if (k.startsWith("a")) {
                Vector seq = new Vector();
                for (int i = 1; i < t.size(); i++) {
                    String s = (String) t.elementAt(i);
                    int d = 1, c = s.indexOf(':');
                    if (c > 0) {
                        d = Integer.parseInt(s.substring(c + 1));
                        s = s.substring(0, c);
                    }
                    int a, b;
                    if ((c = s.indexOf('-')) > 0) {
                        a = Integer.parseInt(s.substring(0, c));
                        b = Integer.parseInt(s.substring(c + 1));
                    } else {
                        a = b = Integer.parseInt(s);
                    }
                    // A range whose end is below its start adds nothing.
                    for (; a <= b; a++) {
                        seq.addElement(new int[] {a, d});
                    }
                }
                short[] q = new short[seq.size() * 2];
                for (int i = 0; i < seq.size(); i++) {
                    int[] fd = (int[]) seq.elementAt(i);
                    q[i * 2] = (short) fd[0];
                    q[i * 2 + 1] = (short) fd[1];
                }
                // A key longer than two characters gives a count from its third character on, and
                // the same sequence is added that many times.
                int n = k.length() > 2 ? Integer.parseInt(k.substring(2)) : 1;
                while (n-- > 0) {
                    an.addElement(q);
                }
            }
        }
        int n = fr.size();
        w = new short[n];
        h = new short[n];
        ax = new short[n];
        ay = new short[n];
        frameWidths = new byte[n];
        points = new short[n][];
        for (int i = 0; i < n; i++) {
            short[] f = (short[]) fr.elementAt(i);
            w[i] = f[0];
            h[i] = f[1];
            ax[i] = f[2];
            ay[i] = f[3];
            // Widths above 127 wrap to negative in this byte array.
            frameWidths[i] = (byte) f[0];
        }
        for (int i = 0; i < pt.size(); i++) {
            short[] xy = (short[]) pt.elementAt(i);
            short[] q = new short[xy.length - 1];
            System.arraycopy(xy, 1, q, 0, q.length);
            // The frame index must be below the frame count. A later p line for the same frame
            // replaces the earlier one.
            points[xy[0]] = q;
        }
        anims = new short[an.size()][];
        an.copyInto(anims);
    }

    private static Vector tokens(String line) {
        Vector v = new Vector();
        int i = 0, n = line.length();
        while (i < n) {
            // Any character up to ' ' separates tokens, tab and CR included.
            while (i < n && line.charAt(i) <= ' ') {
                i++;
            }
            int s = i;
            while (i < n && line.charAt(i) > ' ') {
                i++;
            }
            if (i > s) {
                v.addElement(line.substring(s, i));
            }
        }
        return v;
    }

    // Draws frame f with its anchor at (x,y); flags bit 0 mirrors it horizontally.
    public void drawFrame(int f, int x, int y, int flags) {
        Graphics g = unit.graphics;
        // Nothing is drawn before the first paint sets graphics, or for a frame with no area.
        if (g == null || f < 0 || f >= w.length || w[f] <= 0 || h[f] <= 0) {
            return;
        }
        // Mirroring measures the anchor from the right edge. For w 20, ax 5, x 100: normal left is
        // 95, mirrored left is 85.
        int left = (flags & 1) != 0 ? x - w[f] + ax[f] : x - ax[f];
        // The caller's colour is restored afterwards.
        int c = g.getColor();
        if (fill >> 24 == 1) {
            g.setColor(fill);
            g.fillRect(left, y - ay[f], w[f], h[f]);
        }
        g.setColor(fill >> 24 == 2 ? fill & 0xFFFFFF : OUTLINE);
        g.drawRect(left, y - ay[f], w[f] - 1, h[f] - 1);
        g.setColor(c);
    }

    // Draws frame aframe (clamped to the animation) of animation anim at (x,y).
    public void drawAnimFrame(int anim, int aframe, int x, int y) {
        if (anim < 0 || anim >= anims.length || anims[anim].length == 0) {
            return;
        }
        short[] q = anims[anim];
        // Past the end the last frame holds, and a negative frame shows the first.
        int i = aframe < 0 ? 0 : Math.min(aframe, q.length / 2 - 1);
        drawFrame(q[i * 2], x, y, 0);
    }

    public int getAnimFrameCount(int anim) {
        return anim < 0 || anim >= anims.length ? 0 : anims[anim].length / 2;
    }

    // Ticks that frame aframe of animation anim stays on screen.
    int getAnimFrameTime(int anim, int aframe) {
        // There is no range check: anim and aframe must be valid.
        return anims[anim][aframe * 2 + 1];
    }

    public int getFrameWidth(int f) {
        return w[f];
    }

    // sub 0: height of frame f; sub 1: its anchor's y offset.
    public int getFrameHeight(int f, int sub) {
        return sub == 0 ? h[f] : ay[f];
    }

    // Screen position {x,y} of marker idx of frame f when the frame is drawn at (x,y).
    public int[] getFramePoint(int f, int x, int y, int idx) {
        short[] q = points[f];
        // An unknown marker gives the drawn position itself.
        if (q != null && idx * 2 + 1 < q.length) {
            x += q[idx * 2];
            y += q[idx * 2 + 1];
        }
        return new int[] {x, y};
    }
}
