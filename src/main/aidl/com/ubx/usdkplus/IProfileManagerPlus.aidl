package com.ubx.usdkplus;

interface IProfileManagerPlus {
    IBinder getDeviceManagerExIBinder();
    IBinder getApplicationManagerExIBinder();
    IBinder getApplicationManagerIBinder();
    IBinder getNetworkManagerExIBinder();
}
