/*
 * Tests MainActivity's WebViewClient on portal-root navigation. A main-frame load of the vendor
 * root, or of its www index page, is taken over and sent to the local login page, and the bottom
 * bar is hidden. When that login page finishes, a script removing localStorage items runs and
 * history is cleared, only on the first finish after the redirect. Other URLs are left to
 * Capacitor's client.
 */
package com.fenvitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@Config(shadows = RecordingWebView.class)
public class LogoutTest extends AppTest {
    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, so the request-taking overload of
        // shouldOverrideUrlLoading can be called directly.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private long authClears() {
        // Counts recorded scripts that call localStorage.removeItem, taken as the sign that auth
        // was cleared.
        return ((RecordingWebView) Shadow.extract(webView)).scripts.stream()
                .filter(s -> s.contains("localStorage.removeItem")).count();
    }

    @Test
    public void portalRootGoesToLocalLoginThatClearsAuthOnce() throws Exception {
        // Configuring tabs first makes the bar visible, so its GONE state after the redirect shows
        // the redirect hid it.
        call("FenvitiaNav", "configure", "[{\"id\":\"hub\",\"label\":\"Hub\",\"target\":\"/hub\"}]");
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://vendor.example/")));
        assertEquals("https://localhost/login", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, bar().getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.vendor.example/index.html"));

        client.onPageFinished(webView, "https://localhost/login");
        assertEquals(1, authClears());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        // A second finish of the login page must not clear again.
        client.onPageFinished(webView, "https://localhost/login");
        assertEquals(1, authClears());
    }

    @Test
    public void otherUrlsAreLeftToCapacitor() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Plain http, a non-root path and another host are not taken over, so the last loaded URL
        // stays the start URL. A login finish with no prior redirect clears nothing.
        client.shouldOverrideUrlLoading(webView, request("http://vendor.example/"));
        client.shouldOverrideUrlLoading(webView, request("https://vendor.example/home"));
        client.shouldOverrideUrlLoading(webView, "https://other.example/");
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, "https://localhost/login");
        assertEquals(0, authClears());
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
    }
}
