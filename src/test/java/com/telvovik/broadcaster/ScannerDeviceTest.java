/*
 * A Robolectric test of the Broadcaster plugin when the vendor ScanManager and PropertyID classes
 * are on the class path. It sets the scanner settings table so that a wedge action and data key
 * are named, then checks that startListening switches the scanner's output mode. It also checks
 * that broadcasts on the scanner's configured action and key reach the callback, instead of the
 * action passed from JavaScript. Finally it clears the action setting and checks delivery on
 * android.intent.ACTION_DECODE_DATA.
 */
package com.telvovik.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.telvovik.cashier.CordovaJs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A scanner device: runs alone with the stand-in of android.device.ScanManager (stubs/scanner). */
@RunWith(RobolectricTestRunner.class)
public class ScannerDeviceTest {
    @Test
    public void scannerSwitchesToBroadcastsAndItsSettingsNameTheAction() throws Exception {
        // The settings table is a static map, so the values written here are what the plugin reads
        // during the next startListening.
        Map<Integer, String> settings = getStaticField(Class.forName("android.device.ScanManager"), "PARAMETERS");
        Class<?> propertyId = Class.forName("android.device.scanner.configuration.PropertyID");
        int actionId = getStaticField(propertyId, "WEDGE_INTENT_ACTION_NAME");
        int keyId = getStaticField(propertyId, "WEDGE_INTENT_DATA_STRING_TAG");
        settings.put(actionId, "com.device.SCAN");
        settings.put(keyId, "scan_data");

        CordovaJs cordova = new CordovaJs();
        cordova.exec("Broadcaster", "startListening", "com.shop.SCAN", "barcode");
        // The plugin keeps its scanner in mScanManagerInstance; an outputMode of 0 shows that
        // switchOutputMode was called with 0.
        Object scanner = getField(cordova.appView.getPluginManager().getPlugin("Broadcaster"), "mScanManagerInstance");
        assertEquals(0, (int) getField(scanner, "outputMode"));
        // The code arrives through the scanner's action and key, although startListening asked for
        // com.shop.SCAN and barcode.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.device.SCAN").putExtra("scan_data", "42"));
        assertTrue(cordova.poll().endsWith("S11 Broadcaster1 {\"code\":\"42\"}"));

        // With the action setting empty, a second startListening is expected to listen on
        // android.intent.ACTION_DECODE_DATA instead, with results moving to Broadcaster2.
        settings.put(actionId, "");
        cordova.exec("Broadcaster", "startListening", "com.shop.SCAN", "barcode");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "43"));
        assertTrue(cordova.poll().endsWith("S11 Broadcaster2 {\"code\":\"43\"}"));
    }
}
