/*
 * Works out which app version string to use by combining the installed package version, a version
 * stored in the "kkmw" SharedPreferences file and one fetched from a remote endpoint.
 * getServerVersion sends the request and turns the response into a version with
 * getVersionWithJSON. When the result is null it uses the installed version instead, and it hands
 * the version to the registered listener. getAppVersion compares the stored and installed versions
 * with getMaxVersion and returns the higher one. Every preferences and package lookup goes through
 * kkApplication.getContext(), so these methods work only after the application's onCreate has set
 * that context.
 */
package com.weldario.kulewu.cordova;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 *
 * 管理app版本号
 *
 */
public class CLVersionTools {

    private static final String GET_LAST_VERSION_URL = "https://" + "hotdev.vendor.example/v0.1" + "/public/codepush/get_last_version_by_deployment_key?deploymentKey=";
    static final int connectTimeout = 5000;
    static final int readTimeout = 10000;
    /**
     * Receives the version resolved by getServerVersion. Set it before calling getServerVersion,
     * because while it is null the result is dropped.
     */
    private SimpleHttpGetRequest.OnRequestCompleteListener listener;
    private String APP_VERSION_KEY = "APP_VERSION_KEY";
    private String APP_VERSION_SNAP_KEY = "APP_VERSION_SNAP_KEY";
    private CordovaWebView mainWebView;

    public void setOnRequestCompleteListener(SimpleHttpGetRequest.OnRequestCompleteListener onRequestCompleteListener){
        this.listener = onRequestCompleteListener;
    }
    //异步获取codePush上的版本号
    public void getServerVersion(){
        Log.d("dino", "请求地址 https://"+"hotdev.vendor.example/v0.1"+"/public/codepush/get_last_version_by_deployment_key?deploymentKey=YOUR_DEPLOYMENT_KEY");
        SimpleHttpGetRequest getRequest = new SimpleHttpGetRequest();
        getRequest.setOnRequestCompleteListener(new SimpleHttpGetRequest.OnRequestCompleteListener() {
            @Override
            public void onRequestComplete(String result) {
                String lastVersion;
                //如果返回值为null（请求失败）就返回本地的版本号
                if (result == null){
                    lastVersion = getAppSystemVersion();
                } else {
                    // An empty string here means the body was not JSON or had no app_version
                    // field.
                    lastVersion = getVersionWithJSON(result);
                }

                if (listener != null) {
                    listener.onRequestComplete(lastVersion);
                }
            }
        });
        getRequest.execute("https://"+"hotdev.vendor.example/v0.1"+"/public/codepush/get_last_version_by_deployment_key?deploymentKey=YOUR_DEPLOYMENT_KEY");

    }
    //接受回调 解析json数据
    public String getVersionWithJSON(String JSONStr) {
        // Returns the app_version string field, so {"app_version":"1.0.60"} gives "1.0.60". On a
        // parse error or a missing key it logs and returns an empty string instead of throwing.
        try {
            return new JSONObject(JSONStr).getString("app_version");
        }catch (Exception e){
            e.printStackTrace();
            Log.e("dino", "json解析失败:" + e.getMessage());
            return "";
        }


    }

    /**
     * Parses the whole body into a JSONObject, returning null rather than throwing when the text
     * is not valid JSON.
     */
    public JSONObject getJsonObjWithJSONStr(String JSONStr){
        try {
            return new JSONObject(JSONStr);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
//获取本地保存的app版本号
    public String getAppVersion(){
        SharedPreferences sp = kkApplication.getContext().getSharedPreferences("kkmw", Context.MODE_PRIVATE);

        // The installed version is the default, so with nothing saved yet the installed version is
        // compared against itself.
        String lastLocalVersion = sp.getString(APP_VERSION_KEY, getAppSystemVersion());
        String systemVersion = getAppSystemVersion();
        return getMaxVersion(lastLocalVersion,systemVersion);
    }

    //保存app版本号
    public void saveAppVersion(String version){
        SharedPreferences sp = kkApplication.getContext().getSharedPreferences("kkmw", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(APP_VERSION_KEY, version);
        Log.d("dino", "成功保存版本号" + version + "到本地");
        // apply() updates the in-memory preferences at once and writes the file in the background.
        editor.apply();

    }
    /**
     * Reads the version saved by saveSnapAppVersion, or an empty string if none was saved.
     */
    public String getSnapAppVersion(){
        SharedPreferences sp = kkApplication.getContext().getSharedPreferences("kkmw", Context.MODE_PRIVATE);
        return sp.getString(APP_VERSION_SNAP_KEY, "");
    }
    public void saveSnapAppVersion(String version){
        SharedPreferences sp = kkApplication.getContext().getSharedPreferences("kkmw", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(APP_VERSION_SNAP_KEY, version);
        Log.d("dino", "成功保存临时版本号" + version + "到本地");
        editor.apply();

    }

    //获取app的版本号
    public String getAppSystemVersion(){
        // Stays empty if the package lookup fails, and getMaxVersion then treats it as a wrongly
        // formatted version and keeps the other value.
        String version = "";
        try {
        PackageManager manager = kkApplication.getContext().getPackageManager();
        PackageInfo info = manager.getPackageInfo(kkApplication.getContext().getPackageName(), 0);
            version = info.versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return version;
    }

    //比对版本号
    public String getMaxVersion(String localVersion, String systemVersion){
        // Compares two dotted three-part versions numerically, part by part, and returns the
        // higher one. For example, "1.2.10" against "1.2.9" returns "1.2.10" because 10 > 9, where
        // a string compare would pick "1.2.9". If either does not split into exactly three parts,
        // localVersion is returned unchanged. A non-numeric part makes Integer.parseInt throw
        // NumberFormatException to the caller.
        String[] localArray = localVersion.split("\\.");
        String[] updateArray = systemVersion.split("\\.");

        //确保两个版本号都是三位
        if (localArray.length == updateArray.length && localArray.length == 3) {
            int localVerFirst = Integer.parseInt( localArray[0]);
            int localVerSecond = Integer.parseInt( localArray[1]);
            int localVerThird = Integer.parseInt( localArray[2]);

            int updateVerFirst = Integer.parseInt( updateArray[0]);
            int updateVerSecond = Integer.parseInt( updateArray[1]);
            int updateVerThird = Integer.parseInt( updateArray[2]);

            //本地版本高于系统本身版本
            if (localVerFirst > updateVerFirst){
                return localVersion;
            //本地的第一级版本与系统的一致，根据第二级进行判断
            } else if (localVerFirst == updateVerFirst) {
                if (localVerSecond > updateVerSecond) {
                    return localVersion;
                //第一级版本与系统的一致，第二级版本也一致，根据第三级进行判断
                } else if (localVerSecond == updateVerSecond) {
                    // Equal third parts also keep localVersion, so "1.0.55" against "1.0.55"
                    // returns the local string.
                    if (localVerThird >= updateVerThird) {
                        return localVersion;

                    }}}
            // Reached when localVersion is lower in the first part that differs.
            return systemVersion;
        }else {
            Log.d("dino", "服务器返回的版本号格式不对");
            return localVersion;
        }
    }

    public interface OnRequestCompleteListener{
        void onRequestComplete(String result);
    }


}
