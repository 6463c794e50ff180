package com.ubx.usdkplus;

interface INetworkManagerEx {
    void putIni(String key, String value);
    void putAllIni(in Map newMap);
    String getIni(String key);
    Map getAllIni();
    void reopenWifi();
    void resetIni();
}
