package com.weldario.kulewu.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command, not a test (its name keeps it out of `mvn test`): starts the app
 * under Robolectric, prints what the screen shows, then sends each call of -Dcalls
 * ("ACTION:JSON_ARGS;ACTION:JSON_ARGS", args default to []) through Cordova's bridge and prints the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppBridge app = AppBridge.start(null);
        System.out.println("Started " + app.activity.getClass().getName() + " in " + app.activity.getApplication().getClass().getName()
                + ", page " + app.webView.getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " | " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                    + " [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
        String calls = System.getProperty("calls", "");
        for (String call : calls.split(";")) {
            if (call.trim().isEmpty()) {
                continue;
            }
            int colon = call.indexOf(':');
            String action = (colon < 0 ? call : call.substring(0, colon)).trim();
            String args = colon < 0 ? "[]" : call.substring(colon + 1).trim();
            System.out.println("kkTools." + action + " " + args + " -> " + app.exec(action, args));
        }
    }
}
