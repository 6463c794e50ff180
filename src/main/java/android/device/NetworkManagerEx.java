/*
 * Wraps a remote network service for the Wi-Fi country code, key-value ini settings, resetting
 * those settings and restarting Wi-Fi. A connection comes either from the no-argument constructor,
 * which on API R and newer looks the binder up by name through ServiceManager, or from
 * bindService, which relies on the context given to the Context constructor. The Wi-Fi country
 * code goes through the device interface, and the ini and Wi-Fi calls go through the network
 * interface. Each public method runs checkServiceAlive first and skips the call when its interface
 * is null. Unlike the two sibling wrappers, no death recipient is linked here, so a lost service
 * is found only by the liveness check.
 */
package android.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.ubx.usdkplus.IDeviceManagerEx;
import com.ubx.usdkplus.INetworkManagerEx;
import com.ubx.usdkplus.IProfileManagerPlus;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class NetworkManagerEx {
    private Context mContext;
    /**
     * Null or dead binder makes checkServiceAlive reconnect before each operation.
     */
    private IBinder mIBinder;

    private InitListener mListener;
    private ServiceConnection mConnection;

    private IProfileManagerPlus profileManagerPlus;
    private IDeviceManagerEx deviceManagerEx;
    private INetworkManagerEx networkManagerEx;

    public NetworkManagerEx() {
        // The version threshold here is API R; below it construction still succeeds, and the first
        // operation still runs getService through checkServiceAlive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            getService();
        } else {
            try {
                throw new Exception("Android 9.0 and below can only be initialized using the NetworkManagerEx(Context context) method");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public NetworkManagerEx(Context context){
        // The context must be set here, since bindService takes no context of its own.
        this.mContext = context;
    }

    public void bindService(InitListener listener){
        // Unbinds with mContext, which must be non-null: the object has to have been built with
        // the Context constructor before bindService is used.
        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }
        this.mListener = listener;

        Intent intent = new Intent("com.ubx.usdkplus.profileserviceplus");
        intent.setPackage("com.ubx.usdk.profile");

        mContext.bindService(intent, mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mIBinder = service;
                try {
                    // No linkToDeath is done on this binder, so its death is noticed only when
                    // isBinderAlive fails at the next call.
                    if (mIBinder == null) {
                        LogUtil.e("DeviceManager USDKProfileServicePlus is null");
                        return;
                    }
                    profileManagerPlus = IProfileManagerPlus.Stub.asInterface(mIBinder);
                    if (profileManagerPlus == null) {
                        LogUtil.e("DeviceManager IProfileManagerPlus is null");
                        return;
                    }

                    // asInterface receives the sub-binders unchecked, so either field may be null
                    // even though SUCCESS is reported.
                    deviceManagerEx = IDeviceManagerEx.Stub.asInterface(profileManagerPlus.getDeviceManagerExIBinder());
                    networkManagerEx = INetworkManagerEx.Stub.asInterface(profileManagerPlus.getNetworkManagerExIBinder());

                    // Only reached when every lookup above succeeded; any exception skips this
                    // call.
                    mListener.onState(InitListener.STATUS.SUCCESS);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void getService() {
        try {
            Class<?> serviceManagerClz = Class.forName("android.os.ServiceManager");
            // Reflection on the hidden ServiceManager; the receiver passed to invoke is ignored
            // because getService is static.
            Method getServiceMethod = serviceManagerClz.getMethod("getService", String.class);
            mIBinder = (IBinder)getServiceMethod.invoke(serviceManagerClz, "USDKPlus");
            // A null binder is left in mIBinder, so the lookup repeats on the next operation.
            if (mIBinder == null) {
                return;
            }

            profileManagerPlus = IProfileManagerPlus.Stub.asInterface(mIBinder);
            if (profileManagerPlus == null) {
                return;
            }

            // Checked one by one so a missing network sub-binder does not prevent the device
            // interface from being set.
            IBinder deviceManagerExBinder = profileManagerPlus.getDeviceManagerExIBinder();
            if (deviceManagerExBinder != null) {
                deviceManagerEx = IDeviceManagerEx.Stub.asInterface(deviceManagerExBinder);
            }

            IBinder networkManagerExBinder = profileManagerPlus.getNetworkManagerExIBinder();
            if (networkManagerExBinder != null) {
                networkManagerEx = INetworkManagerEx.Stub.asInterface(networkManagerExBinder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkServiceAlive(){
        // Unlike its siblings this logs nothing: with no context it retries the lookup, with a
        // listener it rebinds asynchronously, and the current call keeps whatever fields are
        // already set.
        if(!((mIBinder != null) && mIBinder.isBinderAlive())){
            if(mContext == null){
                getService();
            } else if (mListener != null) {
                bindService(mListener);
            } else {
                try {
                    throw new Exception("The 'bindService' method must be called first");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setWifiCountryCode(String countryCode) {
        checkServiceAlive();
        // The country code is handled by the device interface, not the network one.
        if (deviceManagerEx == null) {
            return;
        }

        try {
            deviceManagerEx.setWifiCountryCode(countryCode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String getWifiCountryCode(){
        checkServiceAlive();
        if (deviceManagerEx != null) {
            try {
                return deviceManagerEx.getWifiCountryCode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // An empty string is returned for no service and for a remote failure alike.
        return "";
    }

    /**写入单条ini配置*/
    public void putIni(String key, String value) {
        checkServiceAlive();

        if (networkManagerEx == null) {
            return;
        }

        try {
            networkManagerEx.putIni(key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**写入多条ini配置文件*/
    public void putAllIni(Map<String, String> newMap){
        checkServiceAlive();

        if (networkManagerEx ==null) {
            return;
        }

        try {
            // The whole map goes over in one remote call.
            networkManagerEx.putAllIni(newMap);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**获取单条ini文件配置*/
    public String getIni(String key) {
        checkServiceAlive();

        if (networkManagerEx == null) {
            // Null, not an empty string, when the service is unavailable or fails, so callers must
            // null-check.
            return null;
        }

        try {
            return networkManagerEx.getIni(key);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**获取全部ini文件配置*/
    public Map<String, String> getAllIni() {
        checkServiceAlive();

        if (networkManagerEx == null) {
            // A new empty map is returned for both failure paths, so an empty result can mean no
            // settings or no service.
            return new HashMap<String, String>();
        }

        try {
            return networkManagerEx.getAllIni();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return new HashMap<String, String>();
    }

    public void reopenWifi(){
        checkServiceAlive();

        if (networkManagerEx == null) {
            return;
        }

        try {
            networkManagerEx.reopenWifi();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void resetIni(){
        checkServiceAlive();

        // Skipped silently, like reopenWifi, when the network interface is null.
        if (networkManagerEx == null) {
            return;
        }

        try {
            networkManagerEx.resetIni();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
