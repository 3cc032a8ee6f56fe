package unnamed;

import javax.microedition.lcdui.Display;

// The MIDlet: shows the game canvas (Board) and passes pause and quit on to it.
public final class GameMIDlet extends com.ea.sdk.SDKMIDlet {

    protected void startApp() {
        // The canvas is null only on the first start. Later calls, after a pause, just restart it.
        if (Board.canvas == null) {
            Board.midlet = this;
            new Board();
            Display.getDisplay(this).setCurrent(Board.canvas);     // a restart keeps the canvas current
        }
        Board.canvas.start();
    }

    protected void pauseApp() {
        Board.canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        // destroyApp can arrive before startApp has created the canvas.
        if (Board.canvas != null) {
            Board.canvas.stop();
            if (Board.menu != null || Board.board != null) {
                Board.save();   // only once the save was loaded
            }
        }
    }
}
