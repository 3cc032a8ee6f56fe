package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.util.MemoryRecordStoreManager;

// Test helper: MicroEmulator's 240x320 device and an in-memory record store without a window,
// and the game's own canvas driven frame by frame as its thread does.
class Phone {
    /**
     * One in-memory store is shared by all tests; tests that need an empty save call deleteStores.
     */
    static RecordStoreManager store = new MemoryRecordStoreManager();
    static Board canvas;

    static {
        final J2SEFontManager fonts = new J2SEFontManager();
        // The display is held in an array because the lambda needs an effectively final reference,
        // and the display can only be built with the context it serves.
        final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
        // The context answers only these four methods and returns null for the rest; a method with
        // a primitive result would throw on that null.
        EmulatorContext ctx = (EmulatorContext) Proxy.newProxyInstance(Phone.class.getClassLoader(),
            new Class[] {EmulatorContext.class}, (p, m, a) ->
                m.getName().equals("getDeviceFontManager") ? fonts
                : m.getName().equals("getDeviceDisplay") ? display[0]
                : m.getName().equals("getDisplayComponent") ? Proxy.newProxyInstance(Phone.class.getClassLoader(),
                    new Class[] {DisplayComponent.class}, (q, n, b) -> null)    // no window: repaints are dropped
                : m.getName().equals("getResourceAsStream") ? Phone.class.getResourceAsStream((String) a[0]) : null);
        // Built after the context; the proxy reads display[0] only when it is called, so the order
        // is safe.
        display[0] = new J2SEDeviceDisplay(ctx);
        try {
            DeviceImpl d = DeviceImpl.create(ctx, Phone.class.getClassLoader(),
                "org/microemu/device/resizable/device.xml", J2SEDevice.class);
            DeviceFactory.setDevice(d);
            // 240x320 is the screen size that the tests' buffer reads assume.
            display[0].setDisplayRectangle(new Rectangle(0, 0, 240, 320));
            display[0].setDisplayPaintable(new Rectangle(0, 0, 240, 320));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The record store and resources are answered; MIDlet-Version is given for About, and
        // every other property is null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, (p, m, a) ->
                m.getName().equals("getRecordStoreManager") ? store
                : m.getName().equals("getAppProperty") ? ("MIDlet-Version".equals(a[0]) ? "1.0.0" : null)
                : m.getName().equals("getResourceAsStream") ? Phone.class.getResourceAsStream((String) a[0]) : null));
    }

    // A cold start of the canvas: the save is loaded and the menu created, as the game thread does.
    static Board boot() {
        if (canvas != null) {
            canvas.stop();      // another test's sound thread
        }
        Board.board = null;     // a board and a hand-over left by another test
        Board.cursorMode = Board.hintState = Board.selectionKind = -1;
        canvas = new Board();
        canvas.init();
        return canvas;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Frames run on the calling thread, one per call, and not on the canvas's own thread.
            canvas.frame(50);
        }
    }

    // One key press and release, then the frames that follow it.
    static void press(int keyCode, int after) {
        canvas.keyPressed(keyCode);
        // One frame passes between press and release, so the press is seen by a frame.
        frames(1);
        canvas.keyReleased(keyCode);
        frames(after);
    }

    static Object field(Object o, String name) throws Exception {
        // Only fields declared in the object's own class are found; a field inherited from a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
