package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

// Stand-in for the vendor's base MIDlet class, which can't be had: only the two calls the game makes.
public abstract class SDKMIDlet extends MIDlet {

    private static SDKMIDlet running;

    protected SDKMIDlet() {
        running = this;
    }

    // Application property (JAD / manifest) of the running MIDlet.
    public static String a(String key) {
        return running.getAppProperty(key);
    }

    // Quits the application.
    public static void c() {
        try {
            running.destroyApp(true);
        } catch (Exception e) {
        }
        running.notifyDestroyed();
    }
}
