/*
 * Stand-in for the device's profile service, which belongs to the device and is not rebuilt here.
 * It hands out the managers with only the methods that the android.device clients call, keeps
 * their state in memory, and offers itself as the device does: to bindService and as USDKPlus.
 */
package com.ubx.usdk.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.ubx.usdkplus.IApplicationManager;
import com.ubx.usdkplus.IApplicationManagerEx;
import com.ubx.usdkplus.IDeviceManagerEx;
import com.ubx.usdkplus.INetworkManagerEx;
import com.ubx.usdkplus.IProfileManagerPlus;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProfileServicePlus extends IProfileManagerPlus.Stub {
    public final Map<String, Boolean> enabledApps = new HashMap<>();
    public final Map<String, Boolean> modes = new HashMap<>();
    public boolean installFromUnknown;
    public final Set<String> grantedPermissions = new HashSet<>();
    public final Map<String, String> systemConfig = new HashMap<>();
    public boolean usbOnlyMtp;
    public boolean mountEnabled = true;
    public boolean cameraDisabled;
    public final Map<String, Intent> customApis = new HashMap<>();
    public String wifiCountryCode = "";
    public final Map<String, String> ini = new HashMap<>();
    public int wifiReopenings;

    private final Application application;
    private boolean alive = true;

    private ProfileServicePlus(Application application) {
        this.application = application;
    }

    public static ProfileServicePlus install(Application application) {
        ProfileServicePlus service = new ProfileServicePlus(application);
        Intent intent = new Intent("com.ubx.usdkplus.profileserviceplus").setPackage("com.ubx.usdk.profile");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.ubx.usdk.profile", ProfileServicePlus.class.getName()), service);
        ShadowServiceManager.addBinderService("USDKPlus", IProfileManagerPlus.class, service);
        return service;
    }

    /** The service's process dies: its binder is no longer alive and those linked to it hear so. */
    public void kill() {
        alive = false;
        for (DeathRecipient recipient : new ArrayList<>(Shadow.<ShadowBinder>extract(this).getDeathRecipients())) {
            recipient.binderDied();
        }
    }

    @Override
    public boolean isBinderAlive() {
        // Unlike android.os.Binder, where a binder in the caller's own process always reports
        // itself alive, this one reports false once kill has run.
        return alive;
    }

    @Override
    public IBinder getDeviceManagerExIBinder() {
        return deviceManagerEx;
    }

    @Override
    public IBinder getApplicationManagerExIBinder() {
        return applicationManagerEx;
    }

    @Override
    public IBinder getApplicationManagerIBinder() {
        return applicationManager;
    }

    @Override
    public IBinder getNetworkManagerExIBinder() {
        return networkManagerEx;
    }

    private final IApplicationManager.Stub applicationManager = new IApplicationManager.Stub() {
    };

    private final IApplicationManagerEx.Stub applicationManagerEx = new IApplicationManagerEx.Stub() {
        @Override
        public void setApplicationEnabledSetting(String pkgName, boolean enabled) {
            enabledApps.put(pkgName, enabled);
        }

        @Override
        public void setApplicationsEnabledSetting(String[] pkgNames, boolean enabled) {
            for (String pkgName : pkgNames) {
                enabledApps.put(pkgName, enabled);
            }
        }

        @Override
        public boolean getApplicationEnabledSetting(String pkgName) {
            return enabledApps.getOrDefault(pkgName, true);
        }

        @Override
        public boolean setMode(String pkg, int ops, boolean allow) {
            modes.put(pkg + "/" + ops, allow);
            return true;
        }

        @Override
        public void allowInstallFromUnknown(boolean allow) {
            installFromUnknown = allow;
        }

        @Override
        public void enableAllDisabledApps() {
            enabledApps.replaceAll((pkgName, enabled) -> true);
        }
    };

    private final IDeviceManagerEx.Stub deviceManagerEx = new IDeviceManagerEx.Stub() {
        @Override
        public boolean grantRuntimePermission(String pkg, String perm) {
            grantedPermissions.add(pkg + "/" + perm);
            return true;
        }

        @Override
        public String getSystemCongfig(String key) {
            return systemConfig.getOrDefault(key, "");
        }

        @Override
        public void setSystemConfig(String key, String value) {
            systemConfig.put(key, value);
        }

        @Override
        public void controlUSBOnlyMtp(boolean status) {
            usbOnlyMtp = status;
        }

        @Override
        public void enableMount(boolean allowed) {
            mountEnabled = allowed;
        }

        @Override
        public boolean sendSystemBroadcast(Intent intent) {
            application.sendBroadcast(intent);
            return true;
        }

        @Override
        public void controlCamera(boolean disable) {
            cameraDisabled = disable;
        }

        @Override
        public void setCustomApi(Intent intent) {
            customApis.put(intent.getAction(), intent);
        }

        @Override
        public Intent getCustomApi(String method) {
            return customApis.getOrDefault(method, new Intent());
        }

        @Override
        public void setWifiCountryCode(String countryCode) {
            wifiCountryCode = countryCode;
        }

        @Override
        public String getWifiCountryCode() {
            return wifiCountryCode;
        }
    };

    private final INetworkManagerEx.Stub networkManagerEx = new INetworkManagerEx.Stub() {
        @Override
        public void putIni(String key, String value) {
            ini.put(key, value);
        }

        @Override
        public void putAllIni(Map newMap) {
            ini.putAll(newMap);
        }

        @Override
        public String getIni(String key) {
            return ini.get(key);
        }

        @Override
        public Map getAllIni() {
            return new HashMap<>(ini);
        }

        @Override
        public void reopenWifi() {
            wifiReopenings++;
        }

        @Override
        public void resetIni() {
            ini.clear();
        }
    };
}
