/*
 * Drives the whole app under Robolectric through AppBridge, starting the launcher activity afresh
 * in each test. The tests cover the application and activity registry, the first-launch privacy
 * dialog with its buttons, link and back key, and how CLVersionTools stores a version when no
 * server answers. They also run SimpleHttpGetRequest against a local server and exercise
 * kkApplication's update dialog. Robolectric gives every test a new application, so a stored
 * privacy choice carries over only between starts within one test.
 */
package com.weldario.kulewu.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The app's start, its privacy dialog, the server version and the global update dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsAndAnswersPluginCalls() throws Exception {
        AppBridge app = AppBridge.start(null);
        // The application class comes from the manifest, and by the end of setup() the static
        // context and the manager's current activity must point at the live objects.
        assertTrue(RuntimeEnvironment.getApplication() instanceof kkApplication);
        assertSame(RuntimeEnvironment.getApplication(), kkApplication.getContext());
        assertSame(app.activity, kkActivityManager.getInstance().getCurrentActivity());
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
        // A reply looks like "16 S01 kkTools1 shi", so the trailing " shi" is the string marker s
        // followed by the echoed "hi".
        assertTrue(app.exec("coolMethod", "[\"hi\"]").endsWith(" shi"));
    }

    @Test
    public void startsInBackgroundOnRequest() throws Exception {
        // The extra is merged into the launch intent before setup(), so the start-up code already
        // sees it.
        AppBridge app = AppBridge.start(new Intent().putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void privacyDialogAgreeShowsNoneOnNextLaunch() throws Exception {
        AppBridge.start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("欢迎使用库乐屋", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main looper before the next start.
        shadowOf(Looper.getMainLooper()).idle();

        AppBridge.start(null);
        // The second start creates no dialog, so the latest one is still the dialog from the first
        // start.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void privacyDialogDisagreeEndsProcessAndBackClosesActivity() throws Exception {
        AppBridge app = AppBridge.start(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowProcess only records the kill, so the test keeps running and can start the app
        // again.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Disagreeing stores nothing, so this start shows the dialog again.
        app = AppBridge.start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A touch outside must leave the dialog open, while the back key below finishes the whole
        // activity.
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void privacyLinkOpensPrivacyPolicy() throws Exception {
        AppBridge app = AppBridge.start(null);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Calling the span's onClick directly records the started intent in the activity's shadow,
        // read next.
        links[0].onClick(message);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.vendor.example/app_privacy/", started.getDataString());
    }

    @Test
    public void unreachableVersionServerSavesInstalledVersion() throws Exception {
        AppBridge.start(null);
        final CLVersionTools tools = new CLVersionTools();
        // The version check launched at start fails because no server answers. The loop idles the
        // main looper for at most five seconds until some version has been saved.
        AppBridge.idleUntil(() -> !tools.getSnapAppVersion().isEmpty());
        assertEquals("1.0.55", tools.getSnapAppVersion());
        assertEquals("1.2.3", tools.getVersionWithJSON("{\"app_version\":\"1.2.3\"}"));
        // Input that is not JSON gives an empty string rather than an exception.
        assertEquals("", tools.getVersionWithJSON("not json"));
    }

    @Test
    public void simpleHttpGetRequestGivesBodyOrNull() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"app_version\":\"1.0.60\"}".getBytes(StandardCharsets.UTF_8);
            // Only /version answers 200, so the same body sent with 404 on other paths must still
            // come back as null.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/version") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int closedPort;
        // The socket is closed when this block ends, so nothing listens on closedPort and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("{\"app_version\":\"1.0.60\"}", get(base + "/version"));
            assertNull(get(base + "/missing"));
            assertNull(get("http://127.0.0.1:" + closedPort + "/version"));
        } finally {
            server.stop(0);
        }
    }

    private static String get(String url) throws InterruptedException {
        // The "pending" sentinel tells a listener that has not run yet apart from one that
        // delivered null.
        final String[] result = {"pending"};
        SimpleHttpGetRequest request = new SimpleHttpGetRequest();
        request.setOnRequestCompleteListener(body -> result[0] = body);
        request.execute(url);
        // onPostExecute runs on the main looper, so it must be idled. After five seconds the
        // sentinel is returned and the assertion fails.
        AppBridge.idleUntil(() -> !"pending".equals(result[0]));
        return result[0];
    }

    @Test
    public void updateDialogShowsOnceAndHides() throws Exception {
        AppBridge.start(null);
        kkApplication app = (kkApplication) RuntimeEnvironment.getApplication();
        app.showUpdateDialog("更新中", "正在更新");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新中", shadowOf(dialog).getTitle().toString());
        assertEquals("正在更新", shadowOf(dialog).getMessage().toString());
        dialog.onBackPressed();
        // The back key leaves the update dialog showing.
        assertTrue(dialog.isShowing());
        app.showUpdateDialog("其他", "其他");
        // Showing again while a dialog is up keeps the same dialog and ignores the new title and
        // message.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        app.hideUpdatingGlobalDialog();
        assertFalse(dialog.isShowing());

        app.showUpdateDialog("更新中", "正在更新");
        assertTrue(app.dialog.isShowing());
        // Ninety seconds of looper time pass, within which the dialog hides itself without a hide
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertFalse(app.dialog.isShowing());
    }
}
