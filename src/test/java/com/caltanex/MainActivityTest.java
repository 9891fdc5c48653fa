/*
 * Tests MainActivity as the host of the web UI. Each test builds the activity, then drives its
 * WebView, its JavaScript interface, key and touch events, and permission results. The page side
 * is played by calling the interOp object and the WebViewClient directly. What reaches the native
 * backend is read back with Backend.calls(), the ilapp log lines in order. Camera URIs come from
 * the com.caltanex.provider FileProvider, whose static cache is cleared first.
 */
package com.caltanex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The asset host the page loads from; the WebViewClient serves requests under /assets/ and
     * leaves other paths on the same host alone.
     */
    private static final String ASSETS = "https://appassets.androidplatform.net/assets/";

    private MainActivity start()
    {
        // setup() runs create, start and resume, which also makes this the activity that
        // MainActivity.instance refers to.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls window.interOp.onReceiveUiMessage as a page script does, then runs the main looper. */
    private static void sendFromPage(MainActivity activity, String message) throws Exception
    {
        Object interOp = shadowOf(activity.webview).getJavascriptInterface("interOp");
        // The method is looked up on the object's own class and called with the raw string, the
        // way the WebView bridge would pass it.
        interOp.getClass().getMethod("onReceiveUiMessage", String.class).invoke(interOp, message);
        shadowOf(getMainLooper()).idle();
    }

    private static WebResourceResponse request(WebView webview, String url)
    {
        WebViewClient client = shadowOf(webview).getWebViewClient();
        // A null response from shouldInterceptRequest leaves the URL for the WebView to load
        // itself.
        return client.shouldInterceptRequest(webview, new Request(Uri.parse(url)));
    }

    /**
     * Also checks portrait orientation and that the page is the ui/index.html asset on the asset
     * host.
     */
    @Test
    public void startLoadsTheWebUiWithInterOp()
    {
        MainActivity activity = start();
        assertSame(activity, MainActivity.instance);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(ASSETS + "ui/index.html", shadowOf(activity.webview).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.webview).getJavascriptInterface("interOp"));
    }

    /**
     * The .html and .js assets are served as text/html and text/javascript, and a path outside
     * /assets/ gets null.
     */
    @Test
    public void clientServesAssetsAndLeavesOtherUrls() throws IOException
    {
        WebView webview = start().webview;
        WebResourceResponse page = request(webview, ASSETS + "ui/index.html");
        assertEquals("text/html", page.getMimeType());
        try (InputStream in = page.getData())
        {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>"));
        }
        assertEquals("text/javascript", request(webview, ASSETS + "ui/index.js").getMimeType());
        assertNull(request(webview, "https://appassets.androidplatform.net/other/index.html"));
    }

    /**
     * Only well-formed JSON with a command field is passed on, as its raw text; "not json" and an
     * object with just an id are dropped with no log line.
     */
    @Test
    public void pageMessagesReachTheBackendAndBadOnesAreDropped() throws Exception
    {
        MainActivity activity = start();
        sendFromPage(activity, "{\"command\":\"getProperties\"}");
        sendFromPage(activity, "not json");
        sendFromPage(activity, "{\"id\":3}");
        sendFromPage(activity, "{\"command\":\"connect\",\"id\":2}");
        assertEquals(List.of("onReceiveUiMessage {\"command\":\"getProperties\"}",
                "onReceiveUiMessage {\"command\":\"connect\",\"id\":2}"), Backend.calls());
    }

    /**
     * The camera permission is asked with request code 100. Only a granted result then starts
     * ACTION_IMAGE_CAPTURE with request code 1, and a denied result starts nothing.
     */
    @Test
    public void openCameraAsksForThePermissionThenStartsTheCamera() throws Exception
    {
        MainActivity activity = start();
        // A resolvable camera activity, so the package manager finds a handler for the capture
        // intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Cleared so the provider builds its URIs against this test's data folders.
        Backend.clearFileProviderCache();
        sendFromPage(activity, "{\"command\":\"openCamera\"}");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(activity).getNextStartedActivityForResult(); // Robolectric's own permission intent

        activity.onRequestPermissionsResult(100, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        sendFromPage(activity, "{\"command\":\"openCamera\"}"); // already granted
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The photo target is a content URI from the app's provider, named IMG_ followed by
        // anything and .jpg; none of this flow writes a backend log line.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.caltanex.provider", output.getAuthority());
        assertTrue(output.getLastPathSegment().matches("IMG_.*\\.jpg"));
        assertTrue(Backend.calls().isEmpty());
    }

    /**
     * Scripts run on the WebView of the current MainActivity.instance. Once instance is swapped
     * for an activity whose onCreate has not run, the late script is not evaluated on the old
     * WebView, and the whole test logs exactly one INTUY line.
     */
    @Test
    public void sendUiMessageRunsTheScriptOnceTheWebViewExists()
    {
        MainActivity activity = start();
        UIDriver.sendUiMessage("window.onBackend({\"ok\":true})");
        shadowOf(getMainLooper()).idle();
        assertEquals("window.onBackend({\"ok\":true})", shadowOf(activity.webview).getLastEvaluatedJavascript());

        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get(); // before onCreate
        UIDriver.sendUiMessage("late()");
        shadowOf(getMainLooper()).idle();
        assertEquals("window.onBackend({\"ok\":true})", shadowOf(activity.webview).getLastEvaluatedJavascript());
        assertEquals(1, ShadowLog.getLogsForTag("INTUY").size());
    }

    /**
     * The back key's down and up give one onBackButtonPress in all, and the activity is not
     * finishing afterwards.
     */
    @Test
    public void backGoesToTheBackendAndDoesNotFinish()
    {
        MainActivity activity = start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("onBackButtonPress"), Backend.calls());
        assertFalse(activity.isFinishing());
    }

    /**
     * Only create and start run first, so the touch listener is in place before resume dispatches
     * its events. Each resume sends down, move and up, so a pause and second resume bring the
     * count to six.
     */
    @Test
    public void everyResumeDispatchesAHorizontalDrag()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        List<Integer> actions = new ArrayList<>();
        controller.get().getWindow().getDecorView().setOnTouchListener((view, event) -> actions.add(event.getActionMasked()));
        controller.resume();
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), actions);
        controller.pause().resume();
        assertEquals(6, actions.size());
    }

    /**
     * 123456 is the request code BTDriver asks with; with location on, all-granted results report
     * true and a single denial reports false.
     */
    @Test
    public void permissionResultsTellTheBackendWhetherLocationIsOn()
    {
        MainActivity activity = start();
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN};
        activity.onRequestPermissionsResult(123456, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(123456, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("cbRequestLocationPermission true", "cbRequestLocationPermission false"), Backend.calls());
    }
}
