/*
 * Tests the bottom bar driven through the FenvitiaNav interface. Configure takes a JSON array of
 * tabs with id, label and target. It builds one bar child per kept tab and injects padding into
 * the page. GetState reports visibility, the active id and the tabs as JSON. Hide removes the bar
 * and the padding style. A URL poll on the main looper sets the active tab from the current URL.
 */
package com.fenvitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NavTest extends AppTest {
    /**
     * One relative target, which loads on the local app, and one absolute target on the vendor
     * host.
     */
    private static final String TWO_TABS = "[{\"id\":\"hub\",\"label\":\"Hub\",\"target\":\"/hub\"},"
            + "{\"id\":\"me\",\"label\":\"Me\",\"target\":\"https://vendor.example/me\"}]";

    private JSONObject state() throws Exception {
        return new JSONObject((String) call("FenvitiaNav", "getState"));
    }

    @Test
    public void pageConfiguresTapsAndHidesTheBar() throws Exception {
        webView.loadUrl("https://localhost/hub");
        call("FenvitiaNav", "configure", TWO_TABS);

        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals(2, bar().getChildCount());
        // Each tab is a LinearLayout whose first child is its icon; the icon for id "me" must be
        // ic_nav_me.
        ImageView meIcon = (ImageView) ((LinearLayout) bar().getChildAt(1)).getChildAt(0);
        assertEquals(R.drawable.ic_nav_me, shadowOf(meIcon.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("padding-bottom:72px"));
        JSONObject state = state();
        assertTrue(state.getBoolean("visible"));
        assertEquals("hub", state.getString("active"));
        assertEquals("Me", state.getJSONArray("tabs").getJSONObject(1).getString("label"));

        // A tap loads the tab's target and makes that tab active at once, without waiting for the
        // poll.
        bar().getChildAt(1).performClick();
        assertEquals("https://vendor.example/me", shadowOf(webView).getLastLoadedUrl());
        assertEquals("me", state().getString("active"));

        call("FenvitiaNav", "hide");
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(false, state().getBoolean("visible"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("s.remove()"));
    }

    @Test
    public void configureKeepsFiveValidTabsAndIgnoresBadInput() throws Exception {
        // Nine entries in all: a has an empty label and b an http target on the vendor host, so
        // both are dropped, while the http LAN address is kept. That leaves lan and t0 to t5, and
        // the first five (lan, t0, t1, t2, t3) remain.
        JSONArray tabs = new JSONArray()
                .put(new JSONObject().put("id", "a").put("label", "").put("target", "/a"))
                .put(new JSONObject().put("id", "b").put("label", "B").put("target", "http://vendor.example/b"))
                .put(new JSONObject().put("id", "lan").put("label", "LAN").put("target", "http://192.168.0.222:3100/"));
        for (int i = 0; i < 6; i++) {
            tabs.put(new JSONObject().put("id", "t" + i).put("label", "T").put("target", "/t" + i));
        }
        call("FenvitiaNav", "configure", tabs.toString());
        JSONArray kept = state().getJSONArray("tabs");
        assertEquals(5, kept.length());
        assertEquals("lan", kept.getJSONObject(0).getString("id"));
        assertEquals("t3", kept.getJSONObject(4).getString("id"));

        // Input that is not JSON leaves the five existing tabs.
        call("FenvitiaNav", "configure", "{not json");
        assertEquals(5, bar().getChildCount());

        webView.loadUrl("https://evil.example/");
        call("FenvitiaNav", "configure", TWO_TABS);
        assertEquals(5, bar().getChildCount());

        // A host that only begins with "localhost" counts as another host, so the whole host name
        // is compared.
        webView.loadUrl("https://localhost.evil.example/");
        call("FenvitiaNav", "configure", TWO_TABS);
        assertEquals(5, bar().getChildCount());
    }

    @Test
    public void pollHighlightsTheTabOfTheCurrentUrl() throws Exception {
        call("FenvitiaNav", "configure", TWO_TABS);
        webView.loadUrl("https://localhost/hub/list");
        // The first poll is due 800 ms after start, later ones within 400 ms. "/hub/list" falls
        // under the hub target and "/me/profile" under the me target. A URL under no target leaves
        // active empty.
        idle(800);
        assertEquals("hub", state().getString("active"));

        webView.loadUrl("https://vendor.example/me/profile");
        idle(400);
        assertEquals("me", state().getString("active"));

        webView.loadUrl("https://vendor.example/other");
        idle(400);
        assertEquals("", state().getString("active"));
    }
}
