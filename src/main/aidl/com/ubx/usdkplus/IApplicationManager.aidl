package com.ubx.usdkplus;

interface IApplicationManager {
}
