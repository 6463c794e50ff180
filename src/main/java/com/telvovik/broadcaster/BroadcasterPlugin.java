/*
 * Relays barcode scans, which arrive as Android broadcast intents, to a JavaScript callback in a
 * Cordova app. At startup the plugin looks for the android.device.ScanManager class by reflection.
 * If it is present, it creates an instance and switches the output mode. startListening picks the
 * intent action and extra key to watch: from that SDK, from fixed defaults, or from the caller's
 * arguments. It then registers one receiver and keeps the callback open, so every scan is
 * delivered as a {code} object. stopListening and onDestroy unregister the receiver, and all
 * receiver and callback changes run on the UI thread.
 */
package com.telvovik.broadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcasterPlugin extends CordovaPlugin {

    private static final String TAG = "UniversalScanner";
    /**
     * The receiver currently registered, or null; startListening replaces it, so at most one is
     * registered at a time.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Kept-open callback that receives every scan; once stopListening sets it to null, onReceive
     * drops incoming scans.
     */
    private CallbackContext eventCallback;

    /**
     * The receiver reads this field and keyToExtract on each broadcast, so they always hold the
     * values chosen by the latest startListening.
     */
    private String actionToListen;
    private String keyToExtract;

    private Object mScanManagerInstance;
    /**
     * True only when ScanManager loaded and initializeUrovoSdk did not fail; it selects the SDK
     * branch in startListening.
     */
    private boolean isUrovoSdkAvailable = false;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // Whether the class loads decides the mode: ClassNotFoundException means generic mode,
        // where the caller supplies the action and key.
        try {
            Class.forName("android.device.ScanManager");
            isUrovoSdkAvailable = true;
            Log.i(TAG, "Urovo SDK detected. Plugin will operate in SDK mode.");
            // initializeUrovoSdk catches its own exceptions and can reset the flag to false, so a
            // failed setup falls back to generic mode.
            initializeUrovoSdk();
        } catch (ClassNotFoundException e) {
            isUrovoSdkAvailable = false;
            Log.i(TAG, "Urovo SDK not found. This is normal on non-Urovo devices.");
        } catch (Exception e) {
            isUrovoSdkAvailable = false;
            Log.e(TAG, "An unexpected error occurred during Urovo SDK initialization.", e);
        }
    }

    private void initializeUrovoSdk() {
        try {
            Class<?> scanManagerClass = Class.forName("android.device.ScanManager");
            // The instance is kept in mScanManagerInstance so that startListening can later call
            // getParameterString on it.
            mScanManagerInstance = scanManagerClass.getConstructor().newInstance();
            Method switchOutputModeMethod = scanManagerClass.getMethod("switchOutputMode", int.class);
            // 输出模式 0: 广播模式 (Intent Wedge)
            switchOutputModeMethod.invoke(mScanManagerInstance, 0);
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize Urovo SDK via reflection.", e);
            isUrovoSdkAvailable = false;
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("startListening".equals(action)) {
            // optString yields "" for a missing argument, so omitting the action in generic mode
            // leads to the no-listener branch.
            String customAction = args.optString(0);
            String customKey = args.optString(1);
            this.startListening(callbackContext, customAction, customKey);
            return true;
        }
        if ("stopListening".equals(action)) {
            this.stopListening(callbackContext);
            return true;
        }
        return false;
    }

    private void startListening(CallbackContext callbackContext, String customAction, String customKey) {
        cordova.getActivity().runOnUiThread(() -> {
            try {
                // In SDK mode the caller's customAction and customKey are ignored, and the
                // device's configured values are used instead.
                if (isUrovoSdkAvailable) {
                    try {
                        Class<?> scanManagerClass = mScanManagerInstance.getClass();
                        int[] propertyIds = new int[2];
                        Class<?> propertyIdClass = Class.forName("android.device.scanner.configuration.PropertyID");
                        Field actionField = propertyIdClass.getField("WEDGE_INTENT_ACTION_NAME");
                        Field keyField = propertyIdClass.getField("WEDGE_INTENT_DATA_STRING_TAG");

                        // The PropertyID constants are static, which is why getInt is passed null.
                        propertyIds[0] = actionField.getInt(null);
                        propertyIds[1] = keyField.getInt(null);

                        Method getParameterStringMethod = scanManagerClass.getMethod("getParameterString", int[].class);
                        // The int array is cast to Object so it goes to getParameterString as its
                        // single argument.
                        String[] params = (String[]) getParameterStringMethod.invoke(mScanManagerInstance, (Object) propertyIds);

                        // An empty or missing action is treated as a failure, so the catch below
                        // installs the default action and key instead of registering a filter for
                        // nothing.
                        if (params == null || params.length < 2 || params[0] == null || params[0].isEmpty()) {
                            throw new Exception("SDK returned null or empty params.");
                        }
                        this.actionToListen = params[0];
                        this.keyToExtract = params[1];

                    } catch (Exception e) {
                        Log.w(TAG, "Failed to get params via SDK reflection, falling back to defaults.", e);
                        // 替换为常见的广播 action 和 key
                        this.actionToListen = "android.intent.ACTION_DECODE_DATA";
                        this.keyToExtract = "barcode_string";
                    }
                } else {
                    // With no action, any old receiver is removed, but the callback is still
                    // stored and kept open, so stopListening still works.
                    if (customAction == null || customAction.isEmpty()) {
                        Log.i(TAG, "No action provided in generic mode. Assuming standard phone. No listener will be started.");
                        // 标准手机，不启动监听器，只保存回调
                        if (broadcastReceiver != null) {
                            try { cordova.getActivity().unregisterReceiver(broadcastReceiver); } catch (Exception ignored) {}
                            broadcastReceiver = null;
                        }
                        this.eventCallback = callbackContext;
                        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                        return;
                    }
                    this.actionToListen = customAction;
                    this.keyToExtract = customKey;
                }

                // The previous receiver is unregistered first so repeated startListening calls do
                // not stack receivers; errors are ignored because it may already be unregistered.
                if (broadcastReceiver != null) {
                    try { cordova.getActivity().unregisterReceiver(broadcastReceiver); } catch (Exception ignored) {}
                }

                broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        // The action is compared with the field at delivery time, so it matches
                        // whatever startListening last set.
                        if (action != null && action.equals(actionToListen)) {
                            String code = intent.getStringExtra(keyToExtract);
                            // If the configured key has no value, the fallback extras are tried in
                            // order and the first non-null one wins.
                            if (code == null) {
                                if (intent.hasExtra("barcode_string")) code = intent.getStringExtra("barcode_string");
                                if (code == null && intent.hasExtra("scannerdata")) code = intent.getStringExtra("scannerdata");
                                if (code == null && intent.hasExtra("data")) code = intent.getStringExtra("data");
                            }
                            if (code != null && eventCallback != null) {
                                try {
                                    JSONObject jo = new JSONObject();
                                    jo.put("code", code);
                                    PluginResult result = new PluginResult(PluginResult.Status.OK, jo);
                                    result.setKeepCallback(true);
                                    eventCallback.sendPluginResult(result);
                                } catch (JSONException ex) {
                                    Log.e(TAG, "Error creating JSON for scan result.", ex);
                                }
                            }
                        }
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction(this.actionToListen);
                cordova.getActivity().registerReceiver(broadcastReceiver, filter);

                // The callback is stored only after registration succeeds; a failure goes to the
                // outer catch and reports the error on this call.
                this.eventCallback = callbackContext;

                // NO_RESULT with keepCallback keeps the JavaScript callback alive without calling
                // it, so each later scan can use the same callback.
                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            } catch (Exception e) {
                Log.e(TAG, "Fatal error during startListening.", e);
                callbackContext.error(e.getMessage());
            }
        });
    }

    /**
     * Always replies "stopped", even if nothing was listening or unregistering threw an error.
     */
    private void stopListening(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(() -> {
            if (broadcastReceiver != null) {
                try {
                    cordova.getActivity().unregisterReceiver(broadcastReceiver);
                    broadcastReceiver = null;
                    Log.i(TAG, "Broadcast receiver unregistered.");
                } catch (Exception e) {
                    Log.e(TAG, "Error unregistering receiver.", e);
                }
            }
            if (eventCallback != null) {
                eventCallback = null;
            }
            callbackContext.success("stopped");
        });
    }

    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) {
            try {
                cordova.getActivity().unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering receiver on destroy.", e);
            }
        }
    }
}
