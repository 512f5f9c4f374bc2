/*
 * Calls each kkTools action through AppBridge after a fresh app start and checks Cordova's encoded
 * replies. A reply holds its length, S or F with a two-digit status, the callback id (kkTools1,
 * kkTools2 and so on, counting calls within one test) and then the payload with a type marker such
 * as s for string or n for number. Where an action needs WeChat, the test installs a fake WeChat
 * package in Robolectric's package manager. It also replays a pay result into WXPayEntryActivity,
 * whose reply reaches the page as JavaScript rather than as the exec return value.
 */
package cordova.plugin.kkTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.weldario.kulewu.cordova.AppBridge;
import com.weldario.kulewu.cordova.CLVersionTools;
import com.weldario.kulewu.cordova.wxapi.WXPayEntryActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

/** Each kkTools action as a page calls it through Cordova's bridge, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class kkToolsTest {
    /**
     * A complete pay request; the last wxPay call renames its sign key to make it incomplete.
     */
    private static final String PAY = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\",\"package\":\"Sign=WXPay\","
            + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}";
    /**
     * A mini-program request; pushApplets fails once path is dropped.
     */
    private static final String APPLET = "{\"g_id\":\"gh_1\",\"path\":\"pages/index\"}";
    private AppBridge app;

    @Before
    public void start() throws Exception {
        // A new app per test keeps callback ids starting at kkTools1 in every test.
        app = AppBridge.start(null);
    }

    /** The JSON array of cordova.exec's args holding one string. */
    private static String arg(String text) {
        return new JSONArray().put(text).toString();
    }

    @Test
    public void coolMethodEchoesText() throws Exception {
        // 16 counts the characters of "S01 kkTools1 shi": S01 is success with status 1, and s
        // marks the string "hi".
        assertEquals("16 S01 kkTools1 shi", app.exec("coolMethod", "[\"hi\"]"));
        // Empty text fails with F09 on the second call, kkTools2; the 53 also counts the error
        // text that follows.
        assertTrue(app.exec("coolMethod", "[\"\"]").startsWith("53 F09 kkTools2 "));
    }

    @Test
    public void screenSizeIsTheDisplaysPixels() throws Exception {
        // Robolectric's default display is 320 by 470 dp at mdpi, where one dp is one pixel.
        assertTrue(app.exec("getScreenWidth", "[]").endsWith(" n320"));
        assertTrue(app.exec("getScreenHeight", "[]").endsWith(" n470"));
        // xhdpi doubles the pixels, so 400 dp becomes 800 and 700 dp becomes 1400.
        RuntimeEnvironment.setQualifiers("w400dp-h700dp-xhdpi");
        assertTrue(app.exec("getScreenWidth", "[]").endsWith(" n800"));
        assertTrue(app.exec("getScreenHeight", "[]").endsWith(" n1400"));
    }

    @Test
    public void appVersionIsTheHigherOfSavedAndInstalled() throws Exception {
        CLVersionTools tools = new CLVersionTools();
        // With nothing saved, the installed version 1.0.55 is reported.
        assertTrue(app.exec("getAppVersion", "[]").endsWith(" s1.0.55"));
        tools.saveAppVersion("1.1.2");
        assertTrue(app.exec("getAppVersion", "[]").endsWith(" s1.1.2"));
        // A saved 1.0.54 is lower than the installed 1.0.55, so the installed version wins.
        tools.saveAppVersion("1.0.54");
        assertTrue(app.exec("getAppVersion", "[]").endsWith(" s1.0.55"));
        tools.saveAppVersion("2.0");
        assertTrue(app.exec("getAppVersion", "[]").endsWith(" s2.0"));
    }

    @Test
    public void netWorkTypeIsTheActiveNetworksType() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The reply is the active network's type constant, 1 for TYPE_WIFI, and -1 when there is
        // no active network.
        assertTrue(app.exec("getNetWorkType", "[]").endsWith(" n1"));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertTrue(app.exec("getNetWorkType", "[]").endsWith(" n-1"));
    }

    @Test
    public void pushAppStartsTheSisterApp() throws Exception {
        // Each call records one started intent, which getNextStartedActivity then reads in order;
        // "1" and "3" map to two different packages.
        assertTrue(app.exec("pushApp", "[\"1\"]").endsWith(" s1"));
        assertEquals(new ComponentName("com.kuke.cordova", "com.kuke.cordova.MainActivity"),
                shadowOf(app.activity).getNextStartedActivity().getComponent());
        app.exec("pushApp", "[\"3\"]");
        assertEquals(new ComponentName("com.kuke.mall.cordova", "com.kuke.mall.cordova.MainActivity"),
                shadowOf(app.activity).getNextStartedActivity().getComponent());
        // An empty app code fails with status 9.
        assertTrue(app.exec("pushApp", "[\"\"]").contains(" F09 "));
    }

    @Test
    public void pushAppletsSendsMiniProgramRequest() throws Exception {
        // Without WeChat installed, the call fails before any request is sent.
        assertTrue(app.exec("pushApplets", arg(APPLET)).contains(" F09 "));
        installWeChat();
        // On success the request JSON is echoed back as the string payload.
        assertTrue(app.exec("pushApplets", arg(APPLET)).endsWith(" s" + APPLET));
        assertTrue(app.exec("pushApplets", arg("")).contains(" F09 "));
        assertTrue(app.exec("pushApplets", arg("not json")).contains(" F09 "));
        assertTrue(app.exec("pushApplets", arg("{\"g_id\":\"gh_1\"}")).contains(" F09 "));
    }

    @Test
    public void wxPayResultAnswersThePayCall() throws Exception {
        assertTrue(app.exec("wxPay", arg(PAY)).contains(" F09 "));
        installWeChat();
        // Nothing is queued yet: the reply waits for the pay result, so exec returns null.
        assertNull(app.exec("wxPay", arg(PAY)));
        // The pay request goes to the fake WeChat package, through the pay entry named in its
        // metadata.
        assertEquals("com.tencent.mm", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        payResult(0);
        // The first wxPay was kkTools1, so this one is kkTools2. true with status 1 means success,
        // the array holds the PayResp fields, and false drops the callback.
        assertEquals("cordova.callbackFromNative('kkTools2',true,1,[{\"errCode\":0,\"errStr\":\"errStr0\","
                + "\"transaction\":\"tr0\",\"openId\":\"open0\"}],false);", app.lastSentToPage());

        assertNull(app.exec("wxPay", arg(PAY)));
        // Discards the intent sent to WeChat so that payResult reads the one the SDK channel
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        payResult(-2);
        // errCode -2 is answered as a failure with status 9, still carrying the response fields.
        assertTrue(app.lastSentToPage().startsWith("cordova.callbackFromNative('kkTools3',false,9,[{\"errCode\":-2,"));

        assertTrue(app.exec("wxPay", arg("")).contains(" F09 "));
        assertTrue(app.exec("wxPay", arg(PAY.replace("\"sign\"", "\"signature\""))).contains(" F09 "));
    }

    /** Plays an installed WeChat: its package with the signature that the SDK checks, and its pay entry. */
    private static void installWeChat() throws Exception {
        // Reads by reflection the signature string the SDK compares, so that the fake package
        // passes the SDK's check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        // Names the pay entry class that the SDK starts inside WeChat's package.
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** Plays WeChat's part: starts the app's pay entry activity with a PayResp, as WeChat's SDK channel sends it. */
    private void payResult(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = "errStr" + errCode;
        resp.transaction = "tr" + errCode;
        resp.openId = "open" + errCode;
        Bundle bundle = new Bundle();
        // Serialises the response the way the SDK's entry activity reads it back.
        resp.toBundle(bundle);
        Context context = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        // Targets this app's own pay entry activity under the app's package.
        args.targetClassName = context.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        args.content = "weixin://";
        // Robolectric records the activity start instead of launching it, and the next line reads
        // it.
        assertTrue(MMessageActV2.send(context, args));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The captured intent gets the SDK's message token extra before the entry activity is
        // built from it.
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // isFinishing holds only if onResp ran, since that is where the activity calls finish.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void userDataIsMergedByPhoneAndDeleted() throws Exception {
        assertTrue(app.exec("getThePhoneUserData", "[\"\"]").contains(" F09 "));
        // An empty phone and an empty list both fail with status 9.
        assertTrue(app.exec("saveUserData", "[[]]").contains(" F09 "));
        app.exec("saveUserData", "[[{\"phone\":\"1\",\"code\":\"a\"},{\"phone\":\"2\",\"code\":\"b\"}]]");
        // Merged by phone: phone 1's code a is replaced by c, phone 2 keeps b, and the new phone 3
        // is appended.
        assertTrue(app.exec("saveUserData", "[[{\"phone\":\"1\",\"code\":\"c\"},{\"phone\":\"3\",\"code\":\"d\"}]]")
                .endsWith(" [{\"phone\":\"1\",\"code\":\"c\"},{\"phone\":\"2\",\"code\":\"b\"},{\"phone\":\"3\",\"code\":\"d\"}]"));
        // Asking for phone 1 returns the whole stored list, not only that phone's entry.
        assertTrue(app.exec("getThePhoneUserData", "[\"1\"]")
                .endsWith(" [{\"phone\":\"1\",\"code\":\"c\"},{\"phone\":\"2\",\"code\":\"b\"},{\"phone\":\"3\",\"code\":\"d\"}]"));
        // Removes every entry whose phone is listed, here 1 and 3, leaving phone 2.
        assertTrue(app.exec("delThePhoneUserData", "[[{\"phone\":\"1\"},{\"phone\":\"3\"}]]")
                .endsWith(" [{\"phone\":\"2\",\"code\":\"b\"}]"));
        // An empty delete list fails and changes nothing, as the read below shows.
        assertTrue(app.exec("delThePhoneUserData", "[[]]").contains(" F09 "));
        assertTrue(app.exec("getThePhoneUserData", "[\"2\"]").endsWith(" [{\"phone\":\"2\",\"code\":\"b\"}]"));
    }
}
