package com.fenvitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launchLoadsTheAppAndInstallsTheShell() {
        assertEquals("https://localhost", activity.getBridge().getLocalUrl());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        assertNotNull(bridgeObject("FenvitiaNav"));
        assertNotNull(bridgeObject("FenvitiaDownload"));
        assertNotNull(bridgeObject("FenvitiaCamera"));
        assertNotNull(shadowOf(webView).getDownloadListener());

        assertEquals(View.GONE, bar().getVisibility());

        Object client = shadowOf(webView).getWebViewClient();
        assertTrue(client instanceof BridgeWebViewClient);
        // A nested or anonymous class declared in MainActivity reports it as its enclosing class.
        assertEquals(MainActivity.class, client.getClass().getEnclosingClass());

        // The first poll, 800 ms after start, installs the page shims.
        idle(800);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__fenvitiaDlShim"));
    }
}
