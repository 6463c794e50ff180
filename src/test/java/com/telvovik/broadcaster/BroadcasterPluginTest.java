/*
 * Robolectric tests for the Broadcaster plugin on a device without a vendor scanner, driven
 * through CordovaJs as page JavaScript would be. startListening keeps its callback and registers a
 * receiver for the requested action; each matching broadcast then sends the code back as a kept
 * S11 result. The tests check which extras keys are accepted, that a new startListening replaces
 * the old receiver, and that stopListening or activity destruction unregisters it.
 */
package com.telvovik.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.telvovik.cashier.CordovaJs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A generic device: no android.device.ScanManager on the class path. */
@RunWith(RobolectricTestRunner.class)
public class BroadcasterPluginTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private CordovaJs cordova;

    @Before
    public void startApp() {
        // A fresh CordovaJs per test starts a new activity, and its callback counter restarts at
        // 1.
        cordova = new CordovaJs();
    }

    /**
     * poll idles the main looper, which runs the receiver, and then collects whatever the plugin
     * sent to JavaScript; "" means nothing arrived.
     */
    private String scan(String action, String key, String code) {
        application.sendBroadcast(new Intent(action).putExtra(key, code));
        return cordova.poll();
    }

    /**
     * Counts only receivers whose class is nested in BroadcasterPlugin, ignoring any that Cordova
     * itself registered.
     */
    private long pluginReceivers() {
        return shadowOf(application).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == BroadcasterPlugin.class)
                .count();
    }

    @Test
    public void matchingBroadcastsReachTheKeptCallback() {
        // startListening answers nothing at once; it keeps callback Broadcaster1 for later scans.
        assertEquals("", cordova.exec("Broadcaster", "startListening", "com.shop.SCAN", "barcode"));
        // S11 is a success that keeps the callback, with status OK, carrying the code as a JSON
        // object.
        assertTrue(scan("com.shop.SCAN", "barcode", "4006381333931").endsWith("S11 Broadcaster1 {\"code\":\"4006381333931\"}"));
        // Besides the requested key barcode, the extras barcode_string, scannerdata and data are
        // also read as the code.
        assertTrue(scan("com.shop.SCAN", "barcode_string", "111").endsWith("{\"code\":\"111\"}"));
        assertTrue(scan("com.shop.SCAN", "scannerdata", "222").endsWith("{\"code\":\"222\"}"));
        assertTrue(scan("com.shop.SCAN", "data", "333").endsWith("{\"code\":\"333\"}"));
        // An unknown key or a different action sends nothing back.
        assertEquals("", scan("com.shop.SCAN", "other", "444"));
        assertEquals("", scan("com.shop.OTHER", "barcode", "555"));

        // A second startListening leaves exactly one plugin receiver: the old action goes silent
        // and results move to callback Broadcaster2.
        cordova.exec("Broadcaster", "startListening", "com.shop.SCAN2", "barcode");
        assertEquals(1, pluginReceivers());
        assertEquals("", scan("com.shop.SCAN", "barcode", "666"));
        assertTrue(scan("com.shop.SCAN2", "barcode", "777").endsWith("S11 Broadcaster2 {\"code\":\"777\"}"));
    }

    @Test
    public void emptyActionKeepsTheCallbackWithNoReceiver() {
        // An empty action gives no immediate result and registers no receiver at all.
        assertEquals("", cordova.exec("Broadcaster", "startListening", "", ""));
        assertEquals(0, pluginReceivers());
    }

    @Test
    public void stopListeningAndDestroyReleaseTheReceiver() {
        cordova.exec("Broadcaster", "startListening", "com.shop.SCAN", "barcode");
        // stopListening releases its callback (S01) with the string "stopped"; the s prefix marks
        // a string payload.
        assertTrue(cordova.exec("Broadcaster", "stopListening").endsWith("S01 Broadcaster2 sstopped"));
        assertEquals("", scan("com.shop.SCAN", "barcode", "123"));
        assertEquals(0, pluginReceivers());

        cordova.exec("Broadcaster", "startListening", "com.shop.SCAN", "barcode");
        // Running the activity through pause, stop and destroy unregisters a receiver that is
        // still listening.
        cordova.controller.pause().stop().destroy();
        assertEquals(0, pluginReceivers());
    }
}
