/*
 * Robolectric tests that launch the app from its launcher intent and drive the CarePermissions
 * Capacitor plugin as the web page would: a test posts a plugin message through the WebView's
 * androidBridge interface, waits for Capacitor's plugin thread, then idles the main looper and
 * reads the JavaScript the bridge evaluated back into the page. launch() runs before each test and
 * is also called mid-test to build a fresh activity and WebView shadow, while app-level state such
 * as granted permissions carries over.
 */
package cloud.zalrimex.mengji;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.FutureTask;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowWebView webView;

    @Before
    public void launch() {
        var launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cloud.zalrimex.mengji");
        // Checks that the launcher intent points at MainActivity before the activity is built from
        // it.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    @Test
    public void startsTheBridgeWithThePluginAndPageTwice() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("CarePermissions"));
        assertEquals("http://localhost", webView.getLastLoadedUrl());
        // The proxy returns the root URL for getUrl and an empty map for any other method called
        // on it.
        var page = activity.getBridge().getLocalServer().shouldInterceptRequest((WebResourceRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { WebResourceRequest.class },
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("http://localhost/") : Map.of()));
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").matches("(?s).*<script.*<title>萌记</title>.*"));
        // Building a second activity in the same test checks that the bridge and page start again.
        launch();
    }

    @Test
    public void microphoneStatusTellsTheState() throws Exception {
        call("microphoneStatus", "{}", "prompt");
    }

    @Test
    public void requestMicrophoneResolvesWithTheState() throws Exception {
        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED, and each answer is followed by a
        // relaunch so the next request starts on a fresh activity.
        answerRequest(-1, "denied");
        launch();
        answerRequest(0, "granted");
        launch();
        call("requestMicrophone", "{}", "granted");
        // The permission is already granted, so the call resolves without asking and the fresh
        // activity records no request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void openSettingsOpensTheAppsSettingsPage() throws Exception {
        call("openSettings", "{\"kind\":\"notifications\"}", "\"success\":true");
        assertEquals("#Intent;action=android.settings.APP_NOTIFICATION_SETTINGS;S.android.provider.extra.APP_PACKAGE=cloud.zalrimex.mengji;end",
            shadowOf(activity).getNextStartedActivity().toUri(0));
        call("openSettings", "{}", "\"success\":true");
        assertEquals("package:cloud.zalrimex.mengji#Intent;action=android.settings.APPLICATION_DETAILS_SETTINGS;end",
            shadowOf(activity).getNextStartedActivity().toUri(0));
        // With checkActivities(true), starting an activity that nothing resolves fails, which
        // drives the plugin's error answer.
        shadowOf(activity.getApplication()).checkActivities(true);
        call("openSettings", "{}", "\"success\":false,\"error\":{\"message\":\"无法打开系统设置，请手动前往设置中的萌记权限页。");
    }

    private void answerRequest(int result, String state) throws Exception {
        // Passing null skips the answer check, because the call stays pending until the permission
        // result arrives.
        call("requestMicrophone", "{}", null);
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RECORD_AUDIO, request.requestedPermissions[0]);
        if (result == 0) {
            shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
        assertAnswer(state);
    }

    private void call(String method, String options, String expected) throws Exception {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"CarePermissions\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Plugin calls run in turn on Capacitor's own thread.
        var done = new FutureTask<>(() -> null);
        // Queued behind the posted call, so get() returns only after the plugin method has run.
        activity.getBridge().execute(done);
        done.get();
        if (expected != null) {
            assertAnswer(expected);
        }
    }

    private void assertAnswer(String expected) {
        // Runs the main-thread posts that evaluate the callback script, so the last evaluated
        // JavaScript is this call's answer.
        shadowOf(Looper.getMainLooper()).idle();
        var answer = webView.getLastEvaluatedJavascript();
        // Matches a substring because the answer is embedded in the evaluated script, which the
        // failure message shows.
        assertTrue(answer, answer.contains(expected));
    }
}
