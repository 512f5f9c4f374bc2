/*
 * Exposes native Android services to a Cordova web page: screen size, app version, network type,
 * launching other apps, opening a WeChat mini program, WeChat Pay, and a phone-keyed list of user
 * records. Every call comes in through execute, which reads the first argument and sends it to one
 * private method that answers on the CallbackContext. WeChat Pay is split in two: wxPay stores its
 * callback in a static field and sends the request, and sendWXPayResult later completes that
 * stored callback with the payment response. The user-record methods all read and write one JSON
 * array string kept in the "LOCAL_DATA" shared preferences.
 */
package cordova.plugin.kkTools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.weldario.kulewu.cordova.CLVersionTools;
import com.weldario.kulewu.cordova.kkApplication;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class kkTools extends CordovaPlugin {
    //微信支付回调
    static CallbackContext wxPayCallback;
    /**
     * Preference key under which the user records are stored as the text of a JSON array of
     * objects, each matched by its "phone" string.
     */
    private static String USER_DATA_KEY = "USER_DATA_KEY";
    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Matches the action name against a fixed list and returns true once a handler has run; for
     * any other name it returns false, which Cordova reports to the page as an unknown action. A
     * missing or mistyped first argument makes args.getString or getJSONArray throw JSONException
     * before any handler runs.
     */
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        LOG.d("FFF", "调用cordova:" + action);
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        } else if (action.equals("getScreenWidth")) {
            this.getScreenWidth(callbackContext);
            return true;
        } else if (action.equals("getScreenHeight")) {
            this.getScreenHeight(callbackContext);
            return true;
        } else if (action.equals("getAppVersion")) { //获取app版本号
            this.getAppVersion(callbackContext);
            return true;
        } else if (action.equals("getNetWorkType")) { //获取网络类型
            this.getNetWorkType(callbackContext);
            return true;
        } else if (action.equals("pushApp")) {
            String message = args.getString(0);
            this.pushApp(message, callbackContext);
            return true;
        } else if (action.equals("pushApplets")) {
            String message = args.getString(0);
            this.pushApplets(message, callbackContext);
            return true;
        } else if (action.equals("wxPay")) {
            String message = args.getString(0);
            this.wxPay(message, callbackContext);
            return true;
        } else if (action.equals("saveUserData")) {
            JSONArray jsonArr = args.getJSONArray(0);
            this.saveUserData(jsonArr, callbackContext);
            return true;
        } else if (action.equals("getThePhoneUserData")) {
            String message = args.getString(0);
            this.getThePhoneUserData(message, callbackContext);
            return true;
        } else if (action.equals("delThePhoneUserData")) {
            JSONArray jsonArr = args.getJSONArray(0);
            this.delThePhoneUserData(jsonArr, callbackContext);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Echoes a non-empty message back as success, so the page can check that the bridge works.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * 获取屏幕宽度
     *
     * @param callbackContext
     */
    private void getScreenWidth(CallbackContext callbackContext) {
        // Reads the default display's metrics through the application context, not through the
        // Cordova activity.
        WindowManager windowManager = (WindowManager)kkApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        // Width is in physical pixels, not density-independent units.
        callbackContext.success(outMetrics.widthPixels); // 获得屏幕宽度
    }

    /**
     * 获取屏幕高度
     *
     * @param callbackContext
     */
    private void getScreenHeight(CallbackContext callbackContext) {
        WindowManager windowManager = (WindowManager)kkApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        // Height is in physical pixels, as reported by the default display.
        callbackContext.success(outMetrics.heightPixels); // 获得屏幕高度
    }

    /**
     * 获取App版本号
     */

    private void getAppVersion(CallbackContext callbackContext) {
        Log.d("FFF", "h5请求获取版本号");
        callbackContext.success(new CLVersionTools().getAppVersion());
    }


    /*
     *获取网络类型
     * @param callbackContext
     * */
    private void getNetWorkType(CallbackContext callbackContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager)kkApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netWorkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (netWorkInfo != null && netWorkInfo.isConnected()) {
                // Sends the ConnectivityManager type constant of the active connected network, for
                // example ConnectivityManager.TYPE_WIFI.
                callbackContext.success(netWorkInfo.getType()); // 获得网络类型
            }
        }
        callbackContext.success(-1); // 网络类型类型
    }

    /*
     *app跳转
     * @param callbackContext
     * */
    private void pushApp(String data, CallbackContext callbackContext) {
        // The intent has no action; the ComponentName chosen below decides which activity opens.
        Intent intent = new Intent();
        if (data != null && data.length() > 0) {
            // Codes "1" and "2" both open the same package and activity; code "3" opens the other
            // one.
            if (data.equals("1")) {
                intent.setComponent(new ComponentName("com.kuke.cordova", "com.kuke.cordova.MainActivity"));
            } else if (data.equals("2")) {
                intent.setComponent(new ComponentName("com.kuke.cordova", "com.kuke.cordova.MainActivity"));
            } else if (data.equals("3")) {
                intent.setComponent(new ComponentName("com.kuke.mall.cordova", "com.kuke.mall.cordova.MainActivity"));
            }
            this.cordova.getActivity().startActivity(intent);
            // Success returns the code that was passed in, not a result from the started activity.
            callbackContext.success(data);
        } else {
            callbackContext.error("Expected one non-empty string argument.");

        }
    }

    /*
     *微信小程序跳转
     * @param callbackContext
     * */
    private void pushApplets(String jsonStr, CallbackContext callbackContext) {
        LOG.d("applets", "jsonStr" + jsonStr);
        if (jsonStr != null && jsonStr.length() > 0) {
            // Expects a JSON object with string keys "g_id" and "path"; if either key is missing,
            // getString throws and the catch reports an error.
            JSONObject jsonObject = new CLVersionTools().getJsonObjWithJSONStr(jsonStr);
            try {
                String g_id = jsonObject.getString("g_id");
                String path = jsonObject.getString("path");
                LOG.d("applets", "g_id" + g_id);
                LOG.d("applets", "path" + path);
                IWXAPI api = WXAPIFactory.createWXAPI(kkApplication.getContext(), WX_APP_ID);
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = g_id; // 填小程序原始id
                req.path = path;                  ////拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                // sendReq only reports whether the request was handed to WeChat; success here does
                // not mean the mini program opened.
                if (api.sendReq(req)) {
                    callbackContext.success(jsonStr);
                } else {
                    callbackContext.error("跳转微信小程序失败");
                }
                LOG.d("FFF", "SDK");
            } catch (Exception e) {
                callbackContext.error("返回的json字符串有问题");
            }
        } else {
            callbackContext.error("返回的json字符串为空");
        }

    }

    /*
     *微信支付
     * @param callbackContext
     * */
    private void wxPay(String jsonStr, CallbackContext callbackContext) {
        if (jsonStr != null && jsonStr.length() > 0) {
            // Stored before parsing so that sendWXPayResult can answer this call; it is kept even
            // when a later step reports an error.
            this.wxPayCallback = callbackContext;

            JSONObject jsonObject = new CLVersionTools().getJsonObjWithJSONStr(jsonStr);
            LOG.d("FFF", "微信支付" + jsonStr);
            try {
                // All seven keys must be present as strings; any missing key throws, and the catch
                // below reports the error.
                String appid = jsonObject.getString("appid");
                String partnerid = jsonObject.getString("partnerid");
                String prepayid = jsonObject.getString("prepayid");
                String packageValue = jsonObject.getString("package");
                String noncestr = jsonObject.getString("noncestr");
                String timestamp = jsonObject.getString("timestamp");
                String sign = jsonObject.getString("sign");

                IWXAPI api = WXAPIFactory.createWXAPI(kkApplication.getContext(), WX_APP_ID);
                PayReq request = new PayReq();
                request.appId = appid;
                request.partnerId = partnerid;
                request.prepayId = prepayid;
                request.packageValue = packageValue;
                request.nonceStr = noncestr;
                request.timeStamp = timestamp;
                request.sign = sign;
                Boolean sent = api.sendReq(request);
                LOG.d("FFF", "跳转微信支付结果");
                LOG.d("FFF", sent.toString());
                // When the request was sent, no answer is given here; the page waits until
                // sendWXPayResult delivers the payment outcome.
                if (!sent) {
                    callbackContext.error("跳转微信支付失败");
                }
            } catch (Exception e) {
                callbackContext.error("111返回的json字符串有问题");
            }
        } else {
            callbackContext.error("返回的json字符串为空");
        }
    }
    /**
     * 支付结果的回调
     * @param resp
     */
    public static void sendWXPayResult(BaseResp resp){
        try {
            JSONObject result = new JSONObject();
            result.put("errCode",resp.errCode);
            result.put("errStr",resp.errStr);
            result.put("transaction",resp.transaction);
            result.put("openId",resp.openId);
            if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
                wxPayCallback.success(result);
            }else {
                wxPayCallback.error(result);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /*
     *  保存登录用户的电话和验证码没有符合format的json字符串也就是本地的电话的数据
     * @param callbackContext
     * */
    private void saveUserData(JSONArray data, CallbackContext callbackContext) {
        if (data.length() == 0) {
            callbackContext.error("啥都没有穿个啥啊");
        } else {
            SharedPreferences mPreferences = kkApplication.getContext().getSharedPreferences("LOCAL_DATA", Context.MODE_PRIVATE);
            // When nothing is stored yet, "[]" is used, so the first save starts from an empty
            // list.
            String currentLoginUser = mPreferences.getString(USER_DATA_KEY, "[]");
            try {
                JSONArray userDatas = new JSONArray(currentLoginUser);
                // Rebuilds the input from its JSON text, so the method works on a separate copy of
                // the argument.
                JSONArray jsonArr = new JSONArray(data.toString());
                JSONArray targetArr = new JSONArray();
                // 先复制已保存的用户数据
                for (int k = 0; k < userDatas.length(); k++) {
                    targetArr.put(userDatas.get(k));
                }
                for (int i=0;i<jsonArr.length();i++){
                    JSONObject jsonArrObj = jsonArr.getJSONObject(i);
                    Boolean isAdd = true;
                    // Input records are matched only against the stored records, so two input
                    // records with the same new phone are both appended.
                    for (int g=0;g<userDatas.length();g++){
                        JSONObject jsonObject = userDatas.getJSONObject(g);
                        // Any record without "phone", input or stored, throws JSONException and
                        // the whole save fails without writing.
                        String argsPhone = jsonArrObj.getString("phone");
                        String oldDataPhone = jsonObject.getString("phone");
                        if(argsPhone.equals(oldDataPhone)){
                            // Uses the same index g as in userDatas; this works because targetArr
                            // begins as an exact copy, so put(g, …) overwrites that slot instead
                            // of appending.
                            targetArr.put(g ,jsonArrObj);
                            //切换过
                            isAdd = false;
                            break;
                        }
                    }
                    if(isAdd){
                        targetArr.put(jsonArrObj);
                    }
                }
                String userDataStr = targetArr.toString();
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString(USER_DATA_KEY, userDataStr);
                // commit writes synchronously, so a read that follows sees the new array.
                editor.commit();
                callbackContext.success(targetArr);
            } catch (JSONException e) {
                callbackContext.error("保存失败.");
            }
        }
    }

    /*
     *  获取登录用户的电话和验证码没有符合format的json字符串也就是本地的电话的数据
     * @param callbackContext
     * @param phoneNumber 电话
     * */
    private void getThePhoneUserData(String phoneNumber, CallbackContext callbackContext) {
        SharedPreferences mPreferences = kkApplication.getContext().getSharedPreferences("LOCAL_DATA", Context.MODE_PRIVATE);
        // Unlike the save and delete methods, this defaults to an empty string, which new
        // JSONArray cannot parse; before any save, the page therefore receives the error instead
        // of an empty list.
        String currentLoginUser = mPreferences.getString(USER_DATA_KEY, "");
        try {
            JSONArray userDatas = new JSONArray(currentLoginUser);
            // Returns the whole stored array.
            callbackContext.success(userDatas);
        } catch (JSONException e) {
            callbackContext.error("获取失败");
        }

    }

    /*
     *  删除登录用户的电话和验证码没有符合format的json字符串也就是本地的电话的数据
     * @param callbackContext
     * */
    private void delThePhoneUserData(JSONArray data, CallbackContext callbackContext) {
        if (data.length() == 0) {
            callbackContext.error("没传入数据，无法操作");
        } else {
            SharedPreferences mPreferences = kkApplication.getContext().getSharedPreferences("LOCAL_DATA", Context.MODE_PRIVATE);
            String currentLoginUser = mPreferences.getString(USER_DATA_KEY, "[]");
            try {
                JSONArray userDatas = new JSONArray(currentLoginUser);
                JSONArray delData = new JSONArray(data.toString());
                for (int i = 0; i < delData.length(); i++) {

                    JSONObject delJsonArrObj = delData.getJSONObject(i);

                    for (int j = 0; j < userDatas.length(); j++) {
                        JSONObject jsonObject = userDatas.getJSONObject(j);
                        //要删除的电话
                        String delPhone = delJsonArrObj.getString("phone");
                        //之前电话
                        String oldDataPhone = jsonObject.getString("phone");
                        //如果之前和要删除的一样。
                        if (delPhone.equals(oldDataPhone)) {
                            userDatas.remove(j);
                            // Stopping after the first match removes at most one stored record for
                            // each input record, and it also stops the loop before the shifted
                            // indices after remove are visited.
                            break;
                        }
                    }
                }
                // The remaining array is written back even when nothing matched, so the stored
                // text is always re-serialized.
                String userDataStr = userDatas.toString();
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString(USER_DATA_KEY, userDataStr);
                editor.commit();
                callbackContext.success(userDatas);
            } catch (JSONException e) {
                callbackContext.error("删除失败.");
            }
        }
    }
}
