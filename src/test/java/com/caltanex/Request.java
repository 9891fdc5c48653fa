package com.caltanex;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A GET of one URL from the main frame, as a WebView hands it to its WebViewClient. */
class Request implements WebResourceRequest
{
    private final Uri url;

    Request(Uri url)
    {
        this.url = url;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
