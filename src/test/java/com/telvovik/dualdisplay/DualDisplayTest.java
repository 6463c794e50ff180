/*
 * Robolectric tests for the DualDisplay plugin, driven through CordovaJs, that use
 * ShadowDisplayManager to add and remove a second display. The plugin shows a Presentation holding
 * a customer WebView; the tests read both by reflection to check the display, the window flags,
 * the settings, the loaded URL and the JavaScript bridge. The tests cover availability, the start
 * options and their defaults, a second start while one is running, message passing in both
 * directions, stop, and a restart after the display is removed.
 */
package com.telvovik.dualdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Presentation;
import android.view.WindowManager;
import android.webkit.WebView;

import com.telvovik.cashier.CordovaJs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DualDisplayTest {
    private CordovaJs cordova;

    @Before
    public void startApp() {
        // Each test gets a new activity, so no display added by an earlier test is in view and
        // callback ids restart at 1.
        cordova = new CordovaJs();
    }

    private Presentation presentation() {
        // The plugin holds its Presentation in the field presentation; this reads it by
        // reflection.
        return getField(cordova.appView.getPluginManager().getPlugin("DualDisplay"), "presentation");
    }

    /**
     * The customer WebView is the presentation's webView field.
     */
    private WebView customerView() {
        return getField(presentation(), "webView");
    }

    @Test
    public void isAvailableOnlyWithASecondDisplay() {
        assertTrue(cordova.exec("DualDisplay", "isAvailable").endsWith("S01 DualDisplay1 f"));
        ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        // Once a second display exists, isAvailable answers true, and the second exec's callback
        // is DualDisplay2.
        assertTrue(cordova.exec("DualDisplay", "isAvailable").endsWith("S01 DualDisplay2 t"));
    }

    @Test
    public void startShowsThePageOnTheSecondDisplay() throws Exception {
        // Without a second display, start still succeeds (S01) and returns a notice instead of an
        // error.
        assertTrue(cordova.exec("DualDisplay", "start", new JSONObject())
                .endsWith("S01 DualDisplay1 sno secondary display, silent mode"));

        ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        JSONObject options = new JSONObject().put("url", "file:///android_asset/www/menu.html").put("fullscreen", false);
        assertTrue(cordova.exec("DualDisplay", "start", options).endsWith("S01 DualDisplay2 sdual display started"));
        assertTrue(presentation().isShowing());
        // The default display is 0, so the single added display is 1, and the presentation must be
        // on it.
        assertEquals(1, presentation().getDisplay().getDisplayId());
        // With fullscreen set to false, the FLAG_FULLSCREEN bit is clear.
        assertEquals(0, presentation().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WebView webView = customerView();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The customer page gets a JavaScript interface named DualDisplayBridge, used below for
        // page-to-app messages.
        assertNotNull(shadowOf(webView).getJavascriptInterface("DualDisplayBridge"));
        assertEquals("file:///android_asset/www/menu.html", shadowOf(webView).getLastLoadedUrl());
        // A second start while one is showing fails with F09: an error that releases the callback,
        // Cordova status 9 being ERROR.
        assertTrue(cordova.exec("DualDisplay", "start", options)
                .endsWith("F09 DualDisplay3 sPresentation is already running."));

        cordova.exec("DualDisplay", "stop");
        // Empty options mean the defaults: www/customer.html is loaded, and the window is
        // fullscreen.
        assertTrue(cordova.exec("DualDisplay", "start", new JSONObject()).endsWith("sdual display started"));
        assertEquals("file:///android_asset/www/customer.html", shadowOf(customerView()).getLastLoadedUrl());
        assertTrue((presentation().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Opening the asset throws if www/customer.html is not packaged, so the default URL would
        // have nothing to load.
        cordova.appView.getContext().getAssets().open("www/customer.html").close();
    }

    @Test
    public void postMessageReachesTheCustomerPage() throws Exception {
        JSONObject message = new JSONObject().put("total", 12.5);
        // Before start there is no presentation, so postMessage fails with an error.
        assertTrue(cordova.exec("DualDisplay", "postMessage", message)
                .endsWith("F09 DualDisplay1 ssecondary display not active"));

        ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        cordova.exec("DualDisplay", "start", new JSONObject());
        assertTrue(cordova.exec("DualDisplay", "postMessage", message).endsWith("S01 DualDisplay3 smessage sent"));
        // The message is turned into JSON text and then quoted as a JavaScript string literal:
        // {"total":12.5} becomes "{\"total\":12.5}" passed to window.onReceiveMessage.
        assertEquals("javascript:window.onReceiveMessage(\"{\\\"total\\\":12.5}\");",
                shadowOf(customerView()).getLastEvaluatedJavascript());
    }

    @Test
    public void customerPageMessagesReachTheListener() {
        ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        cordova.exec("DualDisplay", "start", new JSONObject());
        // onMessage gives no immediate result; it keeps callback DualDisplay2 for messages from
        // the page.
        assertEquals("", cordova.exec("DualDisplay", "onMessage"));
        Object bridge = shadowOf(customerView()).getJavascriptInterface("DualDisplayBridge");

        // The bridge's postMessage is called as the page would call it. Text that parses as JSON
        // arrives as an object on the kept callback (S11).
        callInstanceMethod(bridge, "postMessage", ClassParameter.from(String.class, "{\"paid\":true}"));
        assertTrue(cordova.poll().endsWith("S11 DualDisplay2 {\"paid\":true}"));
        // Text that is not JSON arrives as a string payload, marked by the s prefix.
        callInstanceMethod(bridge, "postMessage", ClassParameter.from(String.class, "thank you"));
        assertTrue(cordova.poll().endsWith("S11 DualDisplay2 sthank you"));
    }

    @Test
    public void stopDismissesThePresentation() {
        ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        cordova.exec("DualDisplay", "start", new JSONObject());
        Presentation shown = presentation();
        // stop releases its callback with a string and dismisses the presentation that start
        // created.
        assertTrue(cordova.exec("DualDisplay", "stop").endsWith("S01 DualDisplay2 sdual display stopped"));
        assertFalse(shown.isShowing());
        // After stop, postMessage reports the display as inactive, just as it does before any
        // start.
        assertTrue(cordova.exec("DualDisplay", "postMessage", new JSONObject()).contains("secondary display not active"));
    }

    @Test
    public void startAgainAfterTheDisplayWasDisconnected() {
        int displayId = ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        cordova.exec("DualDisplay", "start", new JSONObject());
        Presentation dismissed = presentation();
        // Removing the display dismisses the presentation; poll only idles the looper so that the
        // removal is processed.
        ShadowDisplayManager.removeDisplay(displayId);
        cordova.poll();
        assertFalse(dismissed.isShowing());

        ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        // A new start after a disconnect succeeds instead of reporting that a presentation is
        // already running, and it shows a new one.
        assertTrue(cordova.exec("DualDisplay", "start", new JSONObject()).endsWith("sdual display started"));
        assertTrue(presentation().isShowing());
    }
}
