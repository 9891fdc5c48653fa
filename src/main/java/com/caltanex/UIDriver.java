package com.caltanex;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UIDriver
{
    //Native access .so backend
    public static native void onReceiveUiMessage(String jsonString);

    //Runs the given script in the WebView on the main thread
    public static void sendUiMessage(String jsonString)
    {
        // Requires MainActivity.instance to be set.
        if (MainActivity.instance.webview == null)
        {
            Log.e("INTUY", "MainActivity: received UI driver message while OnCreate has not been called yet.");
            return;
        }
        // jsonString is run as script, not parsed as JSON. It is always posted, even from the main
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> MainActivity.instance.webview.evaluateJavascript(jsonString, null));
    }
}
