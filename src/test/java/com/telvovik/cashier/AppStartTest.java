/*
 * Starts MainActivity through CordovaJs and checks that the launch URL loaded and that both
 * DualDisplay and Broadcaster answer over the bridge.
 */
package com.telvovik.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityStartsWithBothPluginsOnTheBridge() {
        CordovaJs cordova = new CordovaJs();
        assertEquals("https://localhost/index.html", cordova.appView.getUrl());

        assertTrue(cordova.exec("DualDisplay", "isAvailable").endsWith("S01 DualDisplay1 f"));
        // Callback ids count across services, so this second exec uses Broadcaster2.
        assertTrue(cordova.exec("Broadcaster", "stopListening").endsWith("S01 Broadcaster2 sstopped"));
    }
}
