/*
 * Wraps a remote application-management service so callers can enable or disable packages, change
 * app-op modes, allow unknown-source installs and grant runtime permissions. There are two ways to
 * connect. The no-argument constructor looks the binder up by name through the hidden
 * ServiceManager on API Q and newer. The Context constructor instead needs a later bindService
 * call, whose callback fills the interface fields asynchronously. Every public operation first
 * runs checkServiceAlive, which reconnects by the route that matches the stored state, and then
 * calls the remote interface only if it is set.
 */
package android.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.ubx.usdkplus.IApplicationManagerEx;
import com.ubx.usdkplus.IDeviceManagerEx;
import com.ubx.usdkplus.IProfileManagerPlus;

import java.lang.reflect.Method;

public class ApplicationManagerEx {
    private Context mContext;
    /**
     * Binder of the profile service, set by either connection route; checkServiceAlive treats a
     * null or dead value as a lost connection.
     */
    private IBinder mIBinder;

    private InitListener mListener;
    /**
     * Kept so that a repeated bindService can unbind the old connection before binding again.
     */
    private ServiceConnection mConnection;

    /**
     * Entry interface; the two interfaces below are fetched from it and stay null whenever it
     * could not be obtained.
     */
    private IProfileManagerPlus profileManagerPlus;
    private IApplicationManagerEx applicationManagerEx;
    private IDeviceManagerEx deviceManagerEx;

    public ApplicationManagerEx() {
        // Below API Q the exception is thrown and caught only to print a stack trace, so the
        // object is still built without a service. The first operation still tries getService
        // through checkServiceAlive, because that path has no version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            getService();
        } else {
            try {
                throw new Exception("Android 9.0 and below can only be initialized using the ApplicationManagerEx(Context context) method");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ApplicationManagerEx(Context context){
        // Only stores the context; nothing connects until bindService, and a non-null context
        // makes checkServiceAlive rebind instead of using the ServiceManager lookup.
        this.mContext = context;
    }

    public void bindService(Context context, InitListener listener){
        // A null context is ignored entirely, so the listener is not stored either.
        if(context == null){
            return;
        }
        if (mConnection != null) {
            // Unbinds with the previous context so only one connection is held at a time; this
            // also runs when the death recipient or checkServiceAlive rebinds.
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
                    // Linking the death recipient lets a crash of the service trigger an automatic
                    // rebind; if linking fails it is only logged and the connection is used
                    // without that notification.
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

                    // These sub-binders are not null-checked, so either interface may end up null
                    // while SUCCESS is still reported; each public method checks its field before
                    // use.
                    deviceManagerEx = IDeviceManagerEx.Stub.asInterface(profileManagerPlus.getDeviceManagerExIBinder());
                    applicationManagerEx = IApplicationManagerEx.Stub.asInterface(profileManagerPlus.getApplicationManagerExIBinder());
                    // The listener hears only of success; any failure before this point leaves it
                    // uncalled.
                    mListener.onState(InitListener.STATUS.SUCCESS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Nothing is cleared here: the stale fields stay set, and checkServiceAlive detects
            // the dead binder through isBinderAlive instead.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void getService() {
        try {
            Class<?> serviceManagerClz = Class.forName("android.os.ServiceManager");
            // getService is static, so the class object passed to invoke below is ignored as the
            // receiver.
            Method getServiceMethod = serviceManagerClz.getMethod("getService", String.class);
            mIBinder = (IBinder)getServiceMethod.invoke(serviceManagerClz, "USDKPlus");
            // With no service registered under that name mIBinder stays null, so the next
            // checkServiceAlive runs this lookup again.
            if (mIBinder == null) {
                return;
            }

            profileManagerPlus = IProfileManagerPlus.Stub.asInterface(mIBinder);
            if (profileManagerPlus == null) {
                return;
            }

            // Each sub-binder is checked on its own, so one absent sub-service still leaves the
            // other usable. No death recipient is linked on this path.
            IBinder deviceManagerExBinder = profileManagerPlus.getDeviceManagerExIBinder();
            if (deviceManagerExBinder != null) {
                deviceManagerEx = IDeviceManagerEx.Stub.asInterface(deviceManagerExBinder);
            }

            IBinder applicationManagerExBinder = profileManagerPlus.getApplicationManagerExIBinder();
            if (applicationManagerExBinder != null) {
                applicationManagerEx = IApplicationManagerEx.Stub.asInterface(applicationManagerExBinder);
            }
        } catch (Exception e) {
            // Any reflection or remote failure is only printed and may leave some fields set by
            // this attempt and others from before.
            e.printStackTrace();
        }
    }

    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // Returns early when no profile interface is set, so nothing is unlinked or rebound.
            if (profileManagerPlus == null) {
                LogUtil.e("profileManagerPlus is null");
                return;
            }
            // For a remote proxy, asBinder returns the same binder that was linked in
            // onServiceConnected, so this undoes that registration before the new connection makes
            // its own.
            profileManagerPlus.asBinder().unlinkToDeath(mDeathRecipient, 0);
            profileManagerPlus = null;
            LogUtil.d("binderDied");

            //从新绑定服务
            // Rebinds with the context and listener saved by the last bindService call.
            bindService(mContext, mListener);
        }
    };

    private void checkServiceAlive(){
        // Acts only when the binder is missing or dead. With no context it retries the synchronous
        // ServiceManager lookup. With a context and listener it rebinds, which completes later on
        // the callback, so the triggering call still uses whatever interface fields are already
        // set. Otherwise it only prints a stack trace.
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

    public void setApplicationEnabledSetting(String pkgName, boolean enabled) {
        // As in every operation below, a null interface makes the call a silent no-op, and a
        // RemoteException is printed rather than thrown.
        checkServiceAlive();
        if (applicationManagerEx != null) {
            try {
                applicationManagerEx.setApplicationEnabledSetting(pkgName, enabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setApplicationsEnabledSetting(String[] pkgNames, boolean enabled) {
        checkServiceAlive();
        if (applicationManagerEx != null) {
            try {
                applicationManagerEx.setApplicationsEnabledSetting(pkgNames, enabled);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * False means disabled, but also no service or a failed call; the caller cannot tell these
     * apart.
     */
    public boolean getApplicationEnabledSetting(String pkgName) {
        checkServiceAlive();
        if (applicationManagerEx != null) {
            try {
                return applicationManagerEx.getApplicationEnabledSetting(pkgName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * ops is passed through unchanged; false likewise covers a refused change, a missing service
     * and a remote failure.
     */
    public boolean  setMode(String pkg, int ops, boolean allow) {
        checkServiceAlive();
        if (applicationManagerEx != null) {
            try {
                return applicationManagerEx.setMode(pkg, ops, allow);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public void allowInstallFromUnknown(boolean allow) {
        checkServiceAlive();
        if (applicationManagerEx != null) {
            try {
                applicationManagerEx.allowInstallFromUnknown(allow);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void enableAllDisabledApps() {
        checkServiceAlive();
        if (applicationManagerEx != null) {
            try {
                applicationManagerEx.enableAllDisabledApps();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the device interface rather than the application one, so it works whenever
     * deviceManagerEx was obtained, even if the application sub-binder was null.
     */
    public boolean grantRuntimePermission(String pkg, String perm){
        checkServiceAlive();
        if (deviceManagerEx != null) {
            try {
                return deviceManagerEx.grantRuntimePermission(pkg, perm);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

}
