package unnamed;

import javax.microedition.lcdui.Graphics;

// Wrapper around the Graphics of the current paint; all game drawing goes through it.
public final class Unit {
    /**
     * Must hold the Graphics of the paint in progress before any call; every method uses it
     * directly, so a null here throws on the first draw.
     */
    public Graphics graphics;

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    // Replaces the clip (no intersection), so a full-screen call restores it.
    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }
}
