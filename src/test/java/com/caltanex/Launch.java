package com.caltanex;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on the Robolectric host (mvn -B test -Dtest=Launch): MainActivity is created,
 * started and resumed, and the page it loads is asked of its own WebViewClient, as a WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void launch() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webview = activity.webview;
        String url = shadowOf(webview).getLastLoadedUrl();
        WebResourceResponse response = shadowOf(webview).getWebViewClient()
                .shouldInterceptRequest(webview, new Request(Uri.parse(url)));
        String page;
        try (InputStream in = response.getData())
        {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(page);
        System.out.println(url);
        System.out.println(response.getMimeType());
        System.out.println(title.find() ? title.group(1) : "");
    }
}
