/*
 * Robolectric tests that drive ApplicationManagerEx against the in-memory profile service. Most
 * tests install the service first, then call bound(), which binds and idles the main looper so
 * that the connection's STATUS lands in states. The tests then check what the service recorded.
 * They cover call forwarding, the no-argument constructor that finds the service registered as
 * USDKPlus, rebinding after the service dies, and the results given when nothing is connected.
 */
package android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ubx.usdk.profile.ProfileServicePlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerExTest {
    /**
     * The Robolectric application that both binds the manager and receives the service install.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Every STATUS the manager reports, in order; its size counts the binds in the rebind tests.
     */
    private final List<InitListener.STATUS> states = new ArrayList<>();

    private ApplicationManagerEx bound() {
        ApplicationManagerEx manager = new ApplicationManagerEx(application);
        manager.bindService(application, states::add);
        // Robolectric delivers the service connection on the main looper, so without this idle
        // states would still be empty when the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void boundCallsReachTheService() {
        // Install must come before bound(), because the bind intent is resolved against the
        // component that install registers.
        ProfileServicePlus service = ProfileServicePlus.install(application);
        ApplicationManagerEx manager = bound();
        assertEquals(List.of(InitListener.STATUS.SUCCESS), states);

        manager.setApplicationEnabledSetting("com.shop.a", false);
        manager.setApplicationsEnabledSetting(new String[] {"com.shop.b", "com.shop.c"}, false);
        // This re-enables only com.shop.c, so com.shop.b stays disabled from the array call and
        // com.shop.a from the single-package call.
        manager.setApplicationsEnabledSetting(new String[] {"com.shop.c"}, true);
        assertFalse(manager.getApplicationEnabledSetting("com.shop.a"));
        assertFalse(manager.getApplicationEnabledSetting("com.shop.b"));
        assertTrue(manager.getApplicationEnabledSetting("com.shop.c"));
        // The service sets every recorded package back to true; packages it never recorded already
        // read as true by default.
        manager.enableAllDisabledApps();
        assertTrue(manager.getApplicationEnabledSetting("com.shop.a"));
        assertTrue(manager.getApplicationEnabledSetting("com.shop.b"));

        assertTrue(manager.setMode("com.shop.a", 24, true));
        // The service keys modes as package/op, so op 24 for com.shop.a is stored under
        // com.shop.a/24.
        assertEquals(Boolean.TRUE, service.modes.get("com.shop.a/24"));
        manager.allowInstallFromUnknown(true);
        assertTrue(service.installFromUnknown);
        assertTrue(manager.grantRuntimePermission("com.shop.a", "android.permission.CAMERA"));
        assertTrue(service.grantedPermissions.contains("com.shop.a/android.permission.CAMERA"));
    }

    @Test
    public void noArgumentConstructorFindsTheServiceManagerService() {
        ProfileServicePlus service = ProfileServicePlus.install(application);
        // There is no bindService and no looper idle here; the call still reaches the service,
        // which install also added to ServiceManager as USDKPlus.
        new ApplicationManagerEx().setApplicationEnabledSetting("com.shop.a", false);
        assertEquals(Boolean.FALSE, service.enabledApps.get("com.shop.a"));
    }

    @Test
    public void rebindsWhenTheServiceDies() {
        ProfileServicePlus service = ProfileServicePlus.install(application);
        ApplicationManagerEx manager = bound();
        // kill marks the binder dead and calls its death recipients; after idling, the rebind that
        // follows adds a second STATUS.
        service.kill();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, states.size());

        // A call made after the death triggers one more bind, so states grows to three once the
        // looper runs.
        manager.getApplicationEnabledSetting("com.shop.a");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, states.size());
    }

    @Test
    public void unconnectedCallsReturnDefaults() {
        // No service is installed, so nothing answers the bind: the getter reports false even
        // after a set to true, and both boolean calls give false.
        ApplicationManagerEx manager = new ApplicationManagerEx(application);
        manager.setApplicationEnabledSetting("com.shop.a", true);
        assertFalse(manager.getApplicationEnabledSetting("com.shop.a"));
        assertFalse(manager.setMode("com.shop.a", 24, true));
        assertFalse(manager.grantRuntimePermission("com.shop.a", "android.permission.CAMERA"));
    }
}
