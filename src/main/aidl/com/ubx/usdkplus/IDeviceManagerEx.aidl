package com.ubx.usdkplus;

import android.content.Intent;

interface IDeviceManagerEx {
    boolean grantRuntimePermission(String pkg, String perm);
    String getSystemCongfig(String key);
    void setSystemConfig(String key, String value);
    void controlUSBOnlyMtp(boolean status);
    void enableMount(boolean allowed);
    boolean sendSystemBroadcast(in Intent intent);
    void controlCamera(boolean disable);
    void setCustomApi(in Intent intent);
    Intent getCustomApi(String method);
    void setWifiCountryCode(String countryCode);
    String getWifiCountryCode();
}
