/*
 * Test driver that speaks Cordova's prompt-bridge protocol. A startup handshake obtains the bridge
 * secret, and every exec and poll prompt after it must carry that secret. Field initializers run
 * top to bottom, and each field needs the one before it: the activity, then its web view, then the
 * engine's bridge, then the secret.
 */
package com.telvovik.cashier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Starts MainActivity and calls its plugins as cordova.js does, through the engine's CordovaBridge.
 * Results come back as cordova.js reads them: "S01 DualDisplay1 f" is a success (S, F for an
 * error) that releases (0, 1 keeps) callback DualDisplay1 with status OK (1) and the payload false
 * (t/f a boolean, s a string, JSON text an object).
 */
public class CordovaJs {
    private static final String ORIGIN = "https://localhost/";

    /**
     * setup() runs create, start and resume, so the plugins exist before the bridge is read.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final CordovaWebView appView = ReflectionHelpers.getField(controller.get(), "appView");
    private final CordovaBridge bridge = ReflectionHelpers.getField(appView.getEngine(), "bridge");
    /**
     * The gap_init handshake returns the secret that every later gap and gap_poll prompt must
     * carry.
     */
    private final String secret = bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0");
    /**
     * Shared by all services: the first exec gets id 1 and the next gets 2, whatever the service.
     */
    private int callbackIds;

    /** cordova.exec(service, action, args) as callback service + n: what reaches JavaScript. */
    public String exec(String service, String action, Object... args) {
        // The pre-increment makes the first call's callback, for example, DualDisplay1.
        String gap = new JSONArray(Arrays.asList(secret, service, action, service + ++callbackIds)).toString();
        // The prompt's own answer is followed by whatever the plugin queued once the looper ran,
        // so asynchronous results show up in the same string.
        return bridge.promptOnJsPrompt(ORIGIN, new JSONArray(Arrays.asList(args)).toString(), "gap:" + gap) + poll();
    }

    /** What reaches JavaScript once the main looper is idle. */
    public String poll() {
        shadowOf(Looper.getMainLooper()).idle();
        String messages = bridge.promptOnJsPrompt(ORIGIN, "", "gap_poll:" + secret);
        // A poll with nothing queued can give null, which becomes "" so that callers can use
        // equals and endsWith.
        return messages == null ? "" : messages;
    }
}
