/*
 * Drives the system back action through three states: with WebView history it calls goBack,
 * without history on a non-hub page it loads the local hub, and on the hub itself it finishes the
 * activity.
 */
package com.fenvitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class BackTest extends AppTest {
    @Test
    public void backGoesThroughHistoryThenHubThenLeaves() {
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        webView.loadUrl("https://localhost/orders");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://localhost/hub", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
