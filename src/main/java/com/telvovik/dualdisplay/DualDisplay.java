/*
 * Shows a WebView on a secondary display through an Android Presentation and passes messages both
 * ways. execute runs every action on the UI thread. start picks the first non-default display and
 * shows a DisplayPresentation that loads a URL. postMessage calls window.onReceiveMessage inside
 * that WebView. The page answers through DualDisplayBridge.postMessage, which returns to the UI
 * thread, reaches onMessageFromPresentation and is sent to the callback registered by onMessage.
 * The presentation field links start, postMessage and stop.
 */
package com.telvovik.dualdisplay;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DualDisplay extends CordovaPlugin {
    private static final String TAG = "DualDisplayPlugin";
    /**
     * Non-null from a successful start until stop; postMessage uses its webView.
     */
    private DisplayPresentation presentation;
    /**
     * Set by the onMessage action and kept open; a new registration replaces the old one.
     */
    private CallbackContext messageCallback;
    private boolean isAvailable = false;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returns true at once, and each action sends its result later from the UI thread, where
        // the presentation views are created and used.
        cordova.getActivity().runOnUiThread(() -> {
            try {
                switch (action) {
                    case "isAvailable":
                        checkDualDisplay(callbackContext);
                        break;
                    case "start":
                        startPresentation(args.optJSONObject(0), callbackContext);
                        break;
                    case "postMessage":
                        sendMessageToSecondary(args.optJSONObject(0), callbackContext);
                        break;
                    case "stop":
                        stopPresentation(callbackContext);
                        break;
                    case "onMessage":
                        registerMessageListener(callbackContext);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Plugin action '" + action + "' failed with exception.", e);
                callbackContext.error("Plugin action failed: " + e.getMessage());
            }
        });
        return true;
    }

    /**
     * 检查副屏是否可用
     */
    private void checkDualDisplay(CallbackContext callbackContext) {
        DisplayManager displayManager = (DisplayManager) cordova.getActivity().getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        // Any display besides the built-in one counts: one built-in screen plus one external
        // screen gives a length of 2, so the result is true.
        isAvailable = displays.length > 1;

        PluginResult result = new PluginResult(PluginResult.Status.OK, isAvailable);
        callbackContext.sendPluginResult(result);
    }

    /**
     * 在第一个非默认显示器上启动副屏展示
     */
    private void startPresentation(JSONObject options, CallbackContext callbackContext) {
        try {
            // A second start while the presentation is showing is refused; a presentation that
            // exists but is not showing gets replaced.
            if (presentation != null && presentation.isShowing()) {
                callbackContext.error("Presentation is already running.");
                return;
            }

            DisplayManager displayManager = (DisplayManager) cordova.getActivity().getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = displayManager.getDisplays();

            Display presentationDisplay = null;
            if (displays.length > 1) {
                for (Display display : displays) {
                    if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                        presentationDisplay = display;
                        break;
                    }
                }
            }

            // A missing secondary display is reported as success, not as an error, so callers can
            // run the same flow on single-screen devices.
            if (presentationDisplay == null) {
                Log.w(TAG, "未检测到副屏，静默运行模式");
                isAvailable = false;
                callbackContext.success("no secondary display, silent mode");
                return;
            }

            String url = options != null ? options.optString("url", "file:///android_asset/www/customer.html") : "file:///android_asset/www/customer.html";
            // Fullscreen defaults to true when options are given without the key, but is false
            // when options is null: {} gives true, null gives false.
            boolean fullscreen = options != null && options.optBoolean("fullscreen", true);

            presentation = new DisplayPresentation(cordova.getActivity(), presentationDisplay, url, fullscreen, this);
            presentation.show();

            isAvailable = true;
            callbackContext.success("dual display started");
        } catch (Exception e) {
            Log.e(TAG, "启动副屏失败", e);
            callbackContext.error("failed to start dual display: " + e.getMessage());
        }
    }

    private void sendMessageToSecondary(JSONObject message, CallbackContext callbackContext) {
        if (presentation != null && presentation.webView != null) {
            // 以合法的 JS 字符串字面量传递 JSON 文本
            String escapedMessage = JSONObject.quote(message.toString());
            String js = String.format("javascript:window.onReceiveMessage(%s);", escapedMessage);
            presentation.webView.evaluateJavascript(js, null);
            callbackContext.success("message sent");
        } else {
            callbackContext.error("secondary display not active");
        }
    }

    private void stopPresentation(CallbackContext callbackContext) {
        if (presentation != null) {
            // The dialog is dismissed before its WebView is destroyed, and clearing the field lets
            // a later start create a new presentation.
            presentation.dismiss();
            if (presentation.webView != null) {
                presentation.webView.destroy();
            }
            presentation = null;
            isAvailable = false;
        }
        callbackContext.success("dual display stopped");
    }

    private void registerMessageListener(CallbackContext callbackContext) {
        // No result is sent now; the callback waits until onMessageFromPresentation sends results
        // with keepCallback.
        this.messageCallback = callbackContext;
    }

    /**
     * Text that parses as JSON is sent as an object and anything else as a plain string:
     * "{\"x\":1}" becomes an object, while "hello" stays a string.
     */
    public void onMessageFromPresentation(String message) {
        if (messageCallback != null) {
            try {
                JSONObject jsonMessage = new JSONObject(message);
                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonMessage);
                result.setKeepCallback(true);
                messageCallback.sendPluginResult(result);
            } catch (JSONException e) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, message);
                result.setKeepCallback(true);
                messageCallback.sendPluginResult(result);
            }
        }
    }

    /**
     * webView stays null until show triggers onCreate, which is why sendMessageToSecondary checks
     * it.
     */
    private class DisplayPresentation extends Presentation {
        public WebView webView;
        private String url;
        private boolean fullscreen;

        DisplayPresentation(Context context, Display display, String url, boolean fullscreen, DualDisplay plugin) {
            super(context, display);
            this.url = url;
            this.fullscreen = fullscreen;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Using FLAG_FULLSCREEN as the mask sets or clears only that one window flag.
            getWindow().setFlags(fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            webView = new WebView(getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            // The bridge appears to the page as window.DualDisplayBridge.
            webView.addJavascriptInterface(new JSBridge(), "DualDisplayBridge");

            setContentView(webView);
            webView.loadUrl(url);
        }

        @Override
        public void show() {
            super.show();
        }

        /**
         * JavascriptInterface methods run on a WebView background thread, so postMessage moves
         * back to the UI thread before calling the plugin.
         */
        public class JSBridge {
            @JavascriptInterface
            public void postMessage(String message) {
                Log.d(TAG, "副屏发回消息: " + message);
                cordova.getActivity().runOnUiThread(() -> onMessageFromPresentation(message));
            }
        }
    }
}
