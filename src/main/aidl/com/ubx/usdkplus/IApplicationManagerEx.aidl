package com.ubx.usdkplus;

interface IApplicationManagerEx {
    void setApplicationEnabledSetting(String pkgName, boolean enabled);
    void setApplicationsEnabledSetting(in String[] pkgNames, boolean enabled);
    boolean getApplicationEnabledSetting(String pkgName);
    boolean setMode(String pkg, int ops, boolean allow);
    void allowInstallFromUnknown(boolean allow);
    void enableAllDisabledApps();
}
