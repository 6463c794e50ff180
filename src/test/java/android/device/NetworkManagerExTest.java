/*
 * Robolectric tests that drive NetworkManagerEx against the in-memory profile service. Unlike the
 * other managers, its bindService takes only the listener, so it binds through the context given
 * to its constructor. The tests check country-code and ini round-trips and the Wi-Fi reopen count.
 * They also cover the no-argument constructor, a rebind triggered by a call after the service
 * dies, and the empty results when nothing is bound.
 */
package android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerExTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<InitListener.STATUS> states = new ArrayList<>();

    private NetworkManagerEx bound() {
        NetworkManagerEx manager = new NetworkManagerEx(application);
        // bindService here takes no context; the application passed to the constructor has to be
        // the one that install configures.
        manager.bindService(states::add);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void boundCallsReachTheService() {
        ProfileServicePlus service = ProfileServicePlus.install(application);
        NetworkManagerEx manager = bound();
        assertEquals(List.of(InitListener.STATUS.SUCCESS), states);

        manager.setWifiCountryCode("DE");
        assertEquals("DE", manager.getWifiCountryCode());
        manager.putIni("gChannelBondingMode5GHz", "1");
        // putAllIni merges into the existing keys rather than replacing them, so the three-key map
        // below holds the single put plus both new entries.
        manager.putAllIni(Map.of("gDot11Mode", "0", "gEnableBmps", "1"));
        assertEquals("1", manager.getIni("gChannelBondingMode5GHz"));
        assertEquals(Map.of("gChannelBondingMode5GHz", "1", "gDot11Mode", "0", "gEnableBmps", "1"), manager.getAllIni());
        // After reset, getAllIni gives an empty map rather than null.
        manager.resetIni();
        assertTrue(manager.getAllIni().isEmpty());
        manager.reopenWifi();
        // The service counts reopenings, so a single reopenWifi call reads as 1.
        assertEquals(1, service.wifiReopenings);
    }

    @Test
    public void noArgumentConstructorFindsTheServiceManagerService() {
        ProfileServicePlus service = ProfileServicePlus.install(application);
        new NetworkManagerEx().putIni("gDot11Mode", "0");
        assertEquals("0", service.ini.get("gDot11Mode"));
    }

    @Test
    public void rebindsOnTheNextCallWhenTheServiceIsDead() {
        ProfileServicePlus service = ProfileServicePlus.install(application);
        NetworkManagerEx manager = bound();
        // Unlike the other managers' tests, there is no idle between kill and the call; the second
        // bind is expected to follow from the call itself.
        service.kill();
        manager.getWifiCountryCode();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, states.size());
    }

    @Test
    public void unconnectedCallsReturnDefaults() {
        // Nothing is installed: the country code reads "", a missing ini key reads null, and the
        // full map reads empty.
        NetworkManagerEx manager = new NetworkManagerEx(application);
        manager.putIni("gDot11Mode", "0");
        assertEquals("", manager.getWifiCountryCode());
        assertNull(manager.getIni("gDot11Mode"));
        assertTrue(manager.getAllIni().isEmpty());
    }
}
