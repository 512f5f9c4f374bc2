package com.weldario.kulewu.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/**
 * Plays Android's and the page's part, no more: starts the manifest's launcher activity under
 * Robolectric, lets its WebView report the launch page as loaded, and sends plugin calls through
 * Cordova's bridge the way cordova.js does.
 */
public class AppBridge {
    public final Activity activity;
    public final ShadowWebView webView;
    private final ExposedJsApi jsApi;
    private final int secret;
    private int callbackId;

    private AppBridge(Activity activity, WebView view) throws Exception {
        this.activity = activity;
        webView = shadowOf(view);
        webView.performSuccessfulPageLoadClientCallbacks();
        jsApi = (ExposedJsApi) webView.getJavascriptInterface("_cordovaNative");
        final String[] answer = new String[1];
        webView.getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", "", "gap_init:3",
                new JsPromptResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                        answer[0] = ((JsPromptResult) result).getStringResult();
                    }
                }));
        secret = Integer.parseInt(answer[0]);
    }

    /** Starts the launcher activity that the manifest names, with the given extras (or none). */
    public static AppBridge start(Intent extras) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        return new AppBridge(activity, find(activity.getWindow().getDecorView()));
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** cordova.exec(ok, fail, "kkTools", action, args): returns the replies queued for the page. */
    public String exec(String action, String argsJson) throws Exception {
        return jsApi.exec(secret, "kkTools", action, "kkTools" + (++callbackId), argsJson);
    }

    /** The JavaScript that the bridge last sent to the page for a later reply. */
    public String lastSentToPage() {
        return webView.getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
