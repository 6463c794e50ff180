/*
 * Robolectric tests that drive DeviceManagerEx against the in-memory profile service, following
 * the same pattern as the application-manager tests. bound() binds and idles the main looper so
 * that the STATUS arrives in states. Calls are then checked against the service's fields, against
 * the round-trips of getters, or against a real broadcast delivery. Further tests cover the
 * no-argument constructor, rebinding after a service death, and the fallback values when no
 * service exists.
 */
package android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ubx.usdk.profile.ProfileServicePlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerExTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<InitListener.STATUS> states = new ArrayList<>();

    private DeviceManagerEx bound() {
        // The manager binds through the context passed to bindService, the same Robolectric
        // application that install configures.
        DeviceManagerEx manager = new DeviceManagerEx(application);
        manager.bindService(application, states::add);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void boundCallsReachTheService() {
        ProfileServicePlus service = ProfileServicePlus.install(application);
        DeviceManagerEx manager = bound();
        assertEquals(List.of(InitListener.STATUS.SUCCESS), states);

        manager.setSystemConfig("persist.shop.till", "3");
        // getSystemCongfig is the service's spelling; the value set two lines above comes back
        // unchanged from the service's systemConfig map.
        assertEquals("3", manager.getSystemCongfig("persist.shop.till"));
        manager.controlUSBOnlyMtp(true);
        manager.enableMount(false);
        // The argument means disable, so true here makes the service record cameraDisabled as
        // true.
        manager.controlCamera(true);
        assertTrue(service.usbOnlyMtp);
        assertFalse(service.mountEnabled);
        assertTrue(service.cameraDisabled);

        // The service stores a custom API under the intent's action, so
        // getCustomApi("setKioskMode") returns this same intent with its extra.
        manager.setCustomApi(new Intent("setKioskMode").putExtra("enabled", true));
        assertTrue(manager.getCustomApi("setKioskMode").getBooleanExtra("enabled", false));

        List<Intent> received = new ArrayList<>();
        // The receiver must be registered before the send, or the broadcast would reach no one.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.shop.SYSTEM"));
        // The service resends the intent through the application, but delivery waits for the
        // looper; received stays empty until the idle below.
        assertTrue(manager.sendSystemBroadcast(new Intent("com.shop.SYSTEM")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void noArgumentConstructorFindsTheServiceManagerService() {
        ProfileServicePlus service = ProfileServicePlus.install(application);
        // There is no bind step; the call still reaches the service that install registered as
        // USDKPlus, and the test checks its systemConfig directly.
        new DeviceManagerEx().setSystemConfig("persist.shop.till", "4");
        assertEquals("4", service.systemConfig.get("persist.shop.till"));
    }

    @Test
    public void rebindsWhenTheServiceDies() {
        ProfileServicePlus service = ProfileServicePlus.install(application);
        DeviceManagerEx manager = bound();
        // The death notice leads to a rebind, whose STATUS arrives only after idling, for two
        // entries in total.
        service.kill();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, states.size());

        // Calling after the death binds once more, giving a third STATUS.
        manager.getSystemCongfig("persist.shop.till");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, states.size());
    }

    @Test
    public void unconnectedCallsReturnDefaults() {
        // Nothing is installed, so the set is lost; the config read gives "" rather than "3", and
        // the broadcast reports false.
        DeviceManagerEx manager = new DeviceManagerEx(application);
        manager.setSystemConfig("persist.shop.till", "3");
        assertEquals("", manager.getSystemCongfig("persist.shop.till"));
        assertFalse(manager.sendSystemBroadcast(new Intent("com.shop.SYSTEM")));
        // Even unconnected, getCustomApi returns an Intent, not null, only one without an action.
        assertNull(manager.getCustomApi("setKioskMode").getAction());
    }
}
