/*
 * Application subclass that publishes a static application context, tracks the resumed activity
 * and shows one app-wide update dialog that cannot be cancelled. onCreate must run before
 * kkApplication.getContext() is used elsewhere. Its resume callback updates both kkActivityManager
 * and this class's own weak reference. showUpdateDialog builds the dialog on kkActivityManager's
 * activity, and hideUpdatingGlobalDialog closes it, either when called directly or by the timer.
 */
package com.weldario.kulewu.cordova;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * 用于存放全局的activity之类
 */
public class kkApplication extends Application {
    /**
     * Holds the dialog from the latest showUpdateDialog call that created one. The timer compares
     * against it.
     */
    public AlertDialog dialog;

    private static kkApplication instance;
    private WeakReference<Activity> sCurrentActivityWeakRef;
    private Object activityUpdateLock = new Object();
    private static Context context;
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        instance = this;
        // 注册生命周期回调
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume overwrites both references, so the tracked activity is the one last
                // resumed, which is not always the one still in front.
                kkActivityManager.getInstance().setCurrentActivity(activity);
                synchronized (activityUpdateLock) {
                    sCurrentActivityWeakRef = new WeakReference<>(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
    public static Context getContext() {
        return context;
    }
    /**
     * Returns the instance set in onCreate, and constructs one only if onCreate has not yet run.
     */
    public static synchronized kkApplication getInsance() {
        if (instance == null) {
            instance = new kkApplication();
        }
        return instance;
    }
    //把当前activity拿出来
    public Activity getCurrentActivity() {
        Activity currentActivity = null;
        synchronized(activityUpdateLock) {
            if (sCurrentActivityWeakRef != null) {
                currentActivity = sCurrentActivityWeakRef.get();
            }
        }
        return currentActivity;
    }
    public void showUpdateDialog(final String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(kkActivityManager.getInstance().getCurrentActivity());
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setCancelable(false);

        // A call while the dialog is still showing does nothing, so its title and text are not
        // updated.
        if (dialog == null || !dialog.isShowing()) {
            dialog = builder.create();
            dialog.show();
            if (dialog.getListView() != null) {
                dialog.getListView().setOnItemClickListener(null);
            }
            // 1.5分钟后自动隐藏弹窗
            final AlertDialog shown = dialog;
            // The timer closes the dialog only if the field still holds the dialog it was started
            // for, so a newer dialog is not closed early. new Handler() binds to the calling
            // thread's Looper, so this must be called from a thread that has one, such as the main
            // thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog == shown) {
                        hideUpdatingGlobalDialog();
                    }
                }
            }, 90000);
        }
    }
    /**
     * Does nothing when no dialog has been created or it has already been dismissed.
     */
    public void hideUpdatingGlobalDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
