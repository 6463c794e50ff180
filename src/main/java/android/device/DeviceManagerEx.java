/*
 * Wraps a remote device-management service for reading and writing system config keys, restricting
 * USB to MTP, controlling mounting and the camera, sending system broadcasts and passing custom
 * calls packed in Intents. A connection comes either from a ServiceManager lookup by name, used by
 * the no-argument constructor on API Q and newer, or from bindService after the Context
 * constructor. In the second case the interface fields are filled later in onServiceConnected and
 * the listener is told of success. Each public method calls checkServiceAlive first, then uses
 * deviceManagerEx only if it is set. When the service is missing or fails, a getter returns a
 * fixed fallback and a setter does nothing.
 */
package android.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.ubx.usdkplus.IApplicationManager;
import com.ubx.usdkplus.IDeviceManagerEx;
import com.ubx.usdkplus.IProfileManagerPlus;

import java.lang.reflect.Method;

public class DeviceManagerEx {
    private Context mContext;
    /**
     * Null or dead means not connected; checkServiceAlive reconnects based on this value.
     */
    private IBinder mIBinder;

    private InitListener mListener;
    /**
     * Held so the next bindService can unbind it first.
     */
    private ServiceConnection mConnection;

    private IProfileManagerPlus profileManagerPlus;
    /**
     * Every public operation here goes through this interface.
     */
    private IDeviceManagerEx deviceManagerEx;
    /**
     * Holds the IApplicationManager interface obtained from getApplicationManagerIBinder. None of
     * the methods here call it.
     */
    private IApplicationManager applicationManager;

    public DeviceManagerEx() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // On older API levels the exception only prints a stack trace; construction succeeds,
            // and the first operation still attempts getService via checkServiceAlive, which is
            // not version-gated.
            getService();
        } else {
            try {
                throw new Exception("Android 9.0 and below can only be initialized using the DeviceManagerEx(Context context) method");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public DeviceManagerEx(Context context){
        // No connection yet; the stored context steers checkServiceAlive towards bindService
        // rather than the lookup.
        this.mContext = context;
    }

    public void bindService(Context context, InitListener listener){
        // Returns without storing the listener when the context is null.
        if(context == null){
            return;
        }
        if (mConnection != null) {
            // Uses the old context to release the old connection before both are replaced.
            mContext.unbindService(mConnection);
        }
        this.mContext = context;
        this.mListener = listener;

        Intent intent = new Intent("com.ubx.usdkplus.profileserviceplus");
        intent.setPackage("com.ubx.usdk.profile");

        mContext.bindService(intent, mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mIBinder = service;
                try {
                    LogUtil.d("bindService linkToDeath");
                    // Registers the death recipient so the service dying triggers a rebind; a
                    // failure is logged and otherwise ignored.
                    mIBinder.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    LogUtil.e("Unable to linkToDeath" + e);
                }

                try {
                    if (mIBinder == null) {
                        LogUtil.e("DeviceManager USDKProfileServicePlus is null");
                        return;
                    }
                    profileManagerPlus = IProfileManagerPlus.Stub.asInterface(mIBinder);
                    if (profileManagerPlus == null) {
                        LogUtil.e("DeviceManager IProfileManagerPlus is null");
                        return;
                    }
                    // Sub-binders are passed straight to asInterface here, so deviceManagerEx can
                    // be null even though SUCCESS follows.
                    deviceManagerEx = IDeviceManagerEx.Stub.asInterface(profileManagerPlus.getDeviceManagerExIBinder());

                    applicationManager = IApplicationManager.Stub.asInterface(profileManagerPlus.getApplicationManagerIBinder());
                    // Reached only if every step above succeeded; otherwise the listener is never
                    // called.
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
            // The hidden ServiceManager is reached by reflection, and its static getService makes
            // the invoke receiver irrelevant.
            Class<?> serviceManagerClz = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClz.getMethod("getService", String.class);
            mIBinder = (IBinder)getServiceMethod.invoke(serviceManagerClz, "USDKPlus");
            // A null result leaves mIBinder null, so the lookup is retried on the next operation.
            if (mIBinder == null) {
                return;
            }

            profileManagerPlus = IProfileManagerPlus.Stub.asInterface(mIBinder);
            if (profileManagerPlus == null) {
                return;
            }

            // Null-checked separately so a missing sub-binder leaves its field unchanged instead
            // of failing the whole lookup; this route links no death recipient.
            IBinder deviceManagerExBinder = profileManagerPlus.getDeviceManagerExIBinder();
            if (deviceManagerExBinder != null) {
                deviceManagerEx = IDeviceManagerEx.Stub.asInterface(deviceManagerExBinder);
            }

            IBinder applicationManagerBinder = profileManagerPlus.getApplicationManagerIBinder();
            if (applicationManagerBinder != null) {
                applicationManager = IApplicationManager.Stub.asInterface(applicationManagerBinder);
            }
        } catch (Exception e) {
            // Failures are printed only, which can leave the fields partly updated.
            e.printStackTrace();
        }
    }

    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // No profile interface means nothing to unlink or rebind.
            if (profileManagerPlus == null) {
                LogUtil.e("profileManagerPlus is null");
                return;
            }
            profileManagerPlus.asBinder().unlinkToDeath(mDeathRecipient, 0);
            // Clears the field once the dead binder is unlinked; the rebind that follows reuses
            // the context and listener stored by the last bindService, and the new connection
            // links its own death recipient.
            profileManagerPlus = null;
            LogUtil.d("binderDied");

            //从新绑定服务
            bindService(mContext, mListener);
        }
    };

    private void checkServiceAlive(){
        // Reconnects only for a null or dead binder: a synchronous lookup with no context, or an
        // asynchronous rebind with context and listener, whose result the current call does not
        // see. With neither, it only prints a stack trace.
        if(!((mIBinder != null) && mIBinder.isBinderAlive())){
            if(mContext == null){
                LogUtil.e("checkServiceAlive mContext is null getService");
                getService();
            } else if (mListener != null) {
                LogUtil.e("checkServiceAlive bindService");
                bindService(mContext, mListener);
            } else {
                try {
                    throw new Exception("The 'bindService' method must be called first");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getSystemCongfig(String key) {
        // Each operation below checks the interface after reconnecting and prints RemoteException
        // instead of propagating it.
        checkServiceAlive();
        if (deviceManagerEx != null) {
            try {
                return deviceManagerEx.getSystemCongfig(key);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The empty string is returned both when the service is unavailable and when the remote
        // call fails.
        return "";
    }

    public void setSystemConfig(String key, String value) {
        checkServiceAlive();
        if (deviceManagerEx != null) {
            try {
                deviceManagerEx.setSystemConfig(key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void controlUSBOnlyMtp(boolean status) {
        checkServiceAlive();
        // Returns early, so with no interface the requested USB mode is silently not applied.
        if (deviceManagerEx == null) {
            return;
        }

        try {
            deviceManagerEx.controlUSBOnlyMtp(status);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void enableMount(boolean allowed){
        checkServiceAlive();
        if (deviceManagerEx != null) {
            try {
                deviceManagerEx.enableMount(allowed);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean sendSystemBroadcast(Intent intent){
        checkServiceAlive();
        if (deviceManagerEx != null) {
            try {
                return deviceManagerEx.sendSystemBroadcast(intent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // False covers a refused broadcast, no service and a remote failure alike.
        return false;
    }

    public void controlCamera(boolean disable) {
        checkServiceAlive();
        if (deviceManagerEx == null) {
            return;
        }

        try {
            deviceManagerEx.controlCamera(disable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setCustomApi(Intent intent) {
        checkServiceAlive();
        if (deviceManagerEx == null) {
            return;
        }
        try {
            deviceManagerEx.setCustomApi(intent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public Intent getCustomApi(String method){
        checkServiceAlive();
        if (deviceManagerEx != null) {
            try {
                return deviceManagerEx.getCustomApi(method);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Falls back to a new empty Intent rather than null, so callers can read extras without a
        // null check.
        return new Intent();
    }

}
