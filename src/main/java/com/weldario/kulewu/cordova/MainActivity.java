/*
 * Starts the Cordova web app, records the version the server reports, and on first launch shows a
 * privacy consent dialog. onCreate loads the start page, asks CLVersionTools for the latest
 * version and stores whatever comes back as the snapshot version. It then checks a flag in
 * "MyPrefsFile". showCustomDialog clears that flag only when the user taps agree, so the dialog
 * comes back on every launch until then.
 */
package com.weldario.kulewu.cordova;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    private static final String IS_FIRST_OPEN_APP = "IsFirstOpenAPP";
    private static final String PREFS_FILE = "MyPrefsFile";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 支持后台启动app
        Bundle extras = getIntent().getExtras();
        // The cdvStartInBackground extra sends the task to the back at once, but the page below
        // still loads.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        loadUrl(launchUrl);
        //获取版本号
        final CLVersionTools tools = new  CLVersionTools();

        //请求到数据后将回调给转存方法
        tools.setOnRequestCompleteListener(new SimpleHttpGetRequest.OnRequestCompleteListener() {
            @Override
            public void onRequestComplete(String result) {
                // Stores the server version. If the request failed it stores the installed
                // version, and if the response could not be parsed it stores an empty string.
                tools.saveSnapAppVersion(result);
            }
        });
        tools.getServerVersion();

        // 弹出提示框提示用户
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        // The default of true means a fresh install with no saved flag shows the dialog.
        boolean isFirstOpenApp = settings.getBoolean(IS_FIRST_OPEN_APP, true);

        if (isFirstOpenApp) {
            showCustomDialog();
        }

    }
    private void showCustomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("欢迎使用库乐屋");
        SpannableStringBuilder messageText = new SpannableStringBuilder("欢迎使用库乐屋！为了更好保障您的个人权益，在使用本前，请您审慎阅读以下库乐屋《隐私政策》如您同意以上内容，请点击“同意”，开始使用我们的产品和服务！");
        // The span covers characters 38 to 43 of the message, which is the 《隐私政策》 title. Any
        // change to the text before it means moving these offsets.
        messageText.setSpan(new ClickableSpan(){

            @Override
            public void onClick(View widget){
                // 跳转到指定的url
                String url = "https://www.vendor.example/app_privacy/";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

        }, 38, 44, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setMessage(messageText);
        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 点击同意按钮时的操作
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_FILE, MODE_PRIVATE).edit();
                editor.putBoolean(IS_FIRST_OPEN_APP, false);
                editor.apply();
            }
        });
        // Declining ends the process without saving the flag, so the dialog is shown again on the
        // next launch.
        builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 点击不同意按钮时的操作
                android.os.Process.killProcess(android.os.Process.myPid());
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        // Touching outside cannot close the dialog, which leaves the two buttons and the back key
        // as the only ways out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled only on key release and closes the activity without saving
                // consent. Returning true stops the dialog from handling the key itself.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        // The message view is looked up after show(), once the dialog has built its views. Without
        // LinkMovementMethod, taps on the span would not open the link.
        TextView messageTextView = dialog.findViewById(android.R.id.message);
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
