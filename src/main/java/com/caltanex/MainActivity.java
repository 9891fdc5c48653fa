/*
 * Hosts the app's whole interface in one WebView that loads bundled assets through
 * WebViewAssetLoader, and bridges that page to native code. JavaScript calls onReceiveUiMessage on
 * the "interOp" object; each call is re-posted to the main thread and either handled here (camera
 * capture) or passed to UIDriver's native handler. onCreate stores the activity in the static
 * instance field, and the driver classes read it and the webview from there, so they depend on
 * onCreate having run. Camera capture asks for permission with request code 100, and
 * onRequestPermissionsResult opens the camera once it is granted. Back presses go to OSDriver's
 * native handler, and each resume dispatches a synthetic horizontal drag.
 */
package com.caltanex;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Read by UIDriver.sendUiMessage to run scripts in the page; null until onCreate creates it.
     */
    public WebView webview = null;
    /**
     * Static handle to the most recently created activity, read by OSDriver and UIDriver.
     */
    public static MainActivity instance = null;
    private Bundle webViewState;


    /**
     * Loads the native library when the class is first initialised, so the native methods declared
     * in the driver classes can be bound.
     */
    static
    {
        try
        {
            System.loadLibrary("ilapp");
        }
        catch (Exception e)
        {
            Log.e("INTUY", "Exception loading ISC backend lib.");
        }
    }

    /**
     * The camera request (100) opens the camera once granted. Every other result goes to
     * BTDriver, where an empty grantResults counts as all granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (requestCode == 100) {
            // The length check stops an empty result, as when the request is cancelled, from
            // opening the camera.
            if (allGranted && grantResults.length > 0) {
                openCamera();
            }
            // Returns so that the camera result is never forwarded to BTDriver.
            return;
        }
        BTDriver.onLocationPermissionGranted(allGranted);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Disable landscape orientation
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        //Expose this activity to the static drivers
        instance = this;

        //App theme
        setTaskDescription(new ActivityManager.TaskDescription(null, R.mipmap.ic_launcher, Color.WHITE));

        //WebView initial load
        FrameLayout layout = new FrameLayout(this);
        webview = new WebView(this);

        // Pads the container by the system bar and display cutout insets so the page is not drawn
        // under them; returning CONSUMED stops the insets from reaching the WebView as well.
        ViewCompat.setOnApplyWindowInsetsListener(layout, (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        webview.setOverScrollMode(View.OVER_SCROLL_NEVER); // Disable over scroll

        // Methods marked @JavascriptInterface run on a WebView background thread, so each message
        // is posted to the main looper before it touches the activity or UIDriver.
        webview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onReceiveUiMessage(String message)
            {
                new Handler(MainActivity.this.getMainLooper()).post(() -> {
                    try
                    {
                        JSONObject jsonMessage = new JSONObject(message);
                        // The message must be a JSON object with a string "command"; for example
                        // {"command":"openCamera"} triggers the permission check. Any other
                        // command passes the raw string on unchanged, while unparsable JSON or a
                        // missing command is only logged and never forwarded.
                        String command = jsonMessage.getString("command");

                        if ("openCamera".equals(command))
                        {
                            // Check for camera permission
                            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                            {
                                // Request camera permission
                                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 100);
                            }
                            else
                            {
                                // Permission already granted, open the camera
                                openCamera();
                            }
                        }
                        else
                        {
                            // Forward the message to UIDriver for other commands
                            UIDriver.onReceiveUiMessage(message);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("WebView", "Error parsing message: " + e.getMessage());
                    }
                });
            }
        }, "interOp");

        //Configure asset-hosting WebViewAssetLoader
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                final WebResourceResponse response = assetLoader.shouldInterceptRequest(request.getUrl());
                // Forces the JavaScript MIME type on asset URLs ending in "js". The null check is
                // needed because non-asset URLs have no response to change.
                if (request.getUrl().toString().endsWith("js") && response != null)
                {
                    response.setMimeType("text/javascript");
                }
                return response;
            }
        });

        //Configure WebView
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        // File and file-URL access stay off because the page reaches its assets through the https
        // loader domain and not through file URLs.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDatabaseEnabled(false);
        settings.setDomStorageEnabled(true);
        // With no cache, assets are fetched through the loader again on every load.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Lets media in the page play without a tap first.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowContentAccess(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);

        // Remote debugging of the page is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // The /assets/ path handler maps this URL to assets/ui/index.html.
        webview.loadUrl("https://appassets.androidplatform.net/assets/ui/index.html");

        layout.addView(webview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);

    }

    /**
     * Content URI of the file the last camera capture writes to; set by openCamera.
     */
    private Uri imageUri;

    /**
     * Does nothing if no app handles image capture or if the temporary file cannot be created.
     * Otherwise the photo goes to a new IMG_*.jpg file in app-specific external storage, exposed
     * through the "com.caltanex.provider" FileProvider authority, which a declared provider must
     * use or getUriForFile throws.
     */
    private void openCamera()
    {
        // Intent to open the camera
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure there is a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            File photoFile = null;
            try
            {
                // Create a temporary file to save the image
                photoFile = File.createTempFile("IMG_", ".jpg", getExternalFilesDir(null));
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }

            if (photoFile != null)
            {
                // Content URI the camera app writes the photo to
                imageUri = FileProvider.getUriForFile(this, "com.caltanex.provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(takePictureIntent, 1); // Start the activity (request code 1 for camera)
            }
        }
    }


    // Simulate a horizontal drag by touch
    private void simulateHorizontalScroll() {
        // The drag runs from the centre to 80% of the width at mid-height; on a 1080x2400 decor
        // view that is (540,1200) to (864,1200). Before the first layout pass the sizes are 0,
        // which puts every event at (0,0).
        int startX = (int)(getWindow().getDecorView().getWidth() * 0.5); // 50% of screen width
        int startY = (int)(getWindow().getDecorView().getHeight() * 0.5); // 50% of screen height
        int endX = (int)(getWindow().getDecorView().getWidth() * 0.8); // End position on screen (80% of width)

        // Create touch events to simulate a horizontal drag
        long downTime = SystemClock.uptimeMillis();
        long eventTime = downTime;

        // All three events share one timestamp and a meta state of 0, so they arrive as an
        // instantaneous down, move and up.
        MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, startX, startY, 0);
        MotionEvent moveEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, endX, startY, 0);
        MotionEvent upEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, endX, startY, 0);

        // Dispatch events to trigger a horizontal scroll
        dispatchTouchEvent(downEvent);
        dispatchTouchEvent(moveEvent);
        dispatchTouchEvent(upEvent);

        // Returns the events to MotionEvent's pool; they must not be used after this.
        downEvent.recycle();
        moveEvent.recycle();
        upEvent.recycle();
    }


    @Override
    protected void onResume() {
        super.onResume();
            // Runs on every resume, including the first one right after onCreate.
            simulateHorizontalScroll();
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so the activity is not finished by default; the
        // native handler decides what back does.
        OSDriver.onBackButtonPress();
    }
}
