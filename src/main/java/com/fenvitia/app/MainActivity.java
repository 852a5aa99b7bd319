/*
 * Hosts the web app inside a Capacitor bridge WebView and adds native features around it: a bottom
 * tab bar the page configures, Base64-chunked saving of page-generated files, camera capture
 * streamed back to the page, redirection of the Portal's root page to the local login, and custom
 * Back handling. A 400 ms poll on the main thread reads the WebView's current URL and drives most
 * of the state. It reinjects per-page JavaScript shims, applies or removes the bottom-space CSS,
 * and recolours the active tab. Page JavaScript reaches native code through three
 * JavascriptInterface objects, each gated on the URL loaded at call time. Tab state is mirrored
 * into a cached JSON string that the page can read without touching any views.
 */
package com.fenvitia.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything that touches views or the WebView is either posted through runOnUiThread or handler,
 * or already runs on the main thread. The JavascriptInterface methods in the inner classes run on
 * WebView binder threads.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Colour of the active tab's icon and label; INK is the inactive colour, and ACTIVE_BG is the
     * active tab's rounded background.
     */
    private static final String BRAND = "#C05621";
    private static final String INK = "#8A8F99";
    private static final String ACTIVE_BG = "#FFF2E8";
    /**
     * Height of the tab row itself. The inset listener in installBottomNav adds the system-bar
     * inset on top of it.
     */
    private static final int NAV_BAR_HEIGHT_DP = 62;

    /**
     * Bound to the main looper, so the watchUrl poll runs on the UI thread, where WebView.getUrl
     * and evaluateJavascript are called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Current tabs in display order, replaced as a whole by applyNavConfig. When this list is
     * empty, setBottomNavVisible keeps the bar GONE and renderNavActive only resets the state
     * JSON.
     */
    private final List<NavItem> navItems = new ArrayList<>();
    /**
     * Kept as fields so the instances registered with addJavascriptInterface stay referenced by
     * the activity.
     */
    private DownloadBridge downloadBridge;
    private CameraBridge cameraBridge;

    // Adds the native bar's height to html/body padding-bottom (idempotent <style>
    // hook) so the last rows of long pages scroll clear of the fixed bar.
    private static final String BOTTOM_SPACE_JS = "(function(){var d=document.documentElement;if(!d)return 'retry';if(document.getElementById('fenvitia-shell-bottom-space'))return 'ok';var b=document.body;var c=b?getComputedStyle(b).backgroundColor:'';if(!c||c==='rgba(0, 0, 0, 0)'||c==='transparent')c=getComputedStyle(d).backgroundColor;if(!c||c==='rgba(0, 0, 0, 0)'||c==='transparent')c='#f4f6f9';var s=document.createElement('style');s.id='fenvitia-shell-bottom-space';s.textContent='html,body{padding-bottom:__SPACE__px!important;box-sizing:border-box!important;}'+'html{background-color:'+c+'!important;}';d.appendChild(s);return 'ok';})()";
    /**
     * Removes the style element that BOTTOM_SPACE_JS adds. It does nothing if the element is
     * absent, so calling it twice is harmless.
     */
    private static final String BOTTOM_SPACE_REMOVE_JS = "(function(){var s=document.getElementById('fenvitia-shell-bottom-space');if(s)s.remove();})()";
    // Dedupe apply of the bottom-space patch per top-level URL (cleared on hide/
    // logout). watchUrl polls every 400ms; without dedupe it would re-run
    // evaluateJavascript every tick. __SPACE__ is filled per-inject.
    private String lastBottomSpaceUrl = null;
    // Set when Portal logs out; the next local /login finish clears the local
    // bearer + WebView back stack before the user can re-enter cached pages.
    private volatile boolean portalLogoutResetPending = false;
    /**
     * Stays null until installBottomNav runs; every reader checks for null first.
     */
    private LinearLayout bottomNav;
    // Chunk-based blob download shim: streams anchor-click blobs to FenvitiaDownload
    // as Base64 chunks.
    private static final String SHIM_JS = "(function(){if(window.__fenvitiaDlShim)return;window.__fenvitiaDlShim=1;var oc=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){try{var href=String(this.href||''),name=this.download||'';if(href.indexOf('blob:')===0&&window.FenvitiaDownload&&name){var x=new XMLHttpRequest();x.open('GET',href,true);x.responseType='blob';x.onload=function(){send(name,x.response)};x.onerror=function(){window.FenvitiaDownload.fail(name,'READ_FAIL')};x.send();return;}}catch(e){}return oc.apply(this,arguments)};function send(name,blob){var CH=196608,off=0,seq=0,total=blob.size;try{window.FenvitiaDownload.begin(name,total,blob.type||'')}catch(e){}(function next(){if(off>=total){try{window.FenvitiaDownload.end(name)}catch(e){}return}var slice=blob.slice(off,Math.min(off+CH,total));var fr=new FileReader();fr.onload=function(){var s=String(fr.result||''),i=s.indexOf(',');try{window.FenvitiaDownload.chunk(name,seq++,i>=0?s.slice(i+1):'')}catch(e){}off+=CH;next()};fr.onerror=function(){try{window.FenvitiaDownload.fail(name,'READ_FAIL')}catch(e){}};fr.readAsDataURL(slice)})()}})()";
    /**
     * Last URL the blob-download shim was sent to. It is set before the script runs, so each URL
     * gets one attempt whatever the outcome.
     */
    private String lastShimUrl = null;

    // Ensures window.Capacitor.triggerEvent exists (as a no-op) so pages that
    // call it do not throw; added once per page.
    private static final String CAPACITOR_EVENT_SHIM_JS = "(function(){var c=window.Capacitor||(window.Capacitor={});if(typeof c.triggerEvent!=='function')c.triggerEvent=function(){};})()";
    /**
     * Same once-per-URL rule as lastShimUrl, applied to the Capacitor event shim.
     */
    private String lastCapacitorEventShimUrl = null;

    /**
     * One tab. id selects the icon and is matched when marking the active tab, and target is the
     * absolute URL loaded on tap. view, icon and text are filled in by applyNavConfig so that
     * renderNavActive can recolour them later.
     */
    private static class NavItem {
        String id;
        String label;
        String target;
        LinearLayout view;
        ImageView icon;
        TextView text;
    }

    // ---------- camera-capture bridge ----------
    private static final int REQ_CAMERA = 8801;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * decide whether to open the camera.
     */
    private static final int REQ_PERM_CAMERA = 8802;
    /**
     * FileProvider content URI handed to the camera app as EXTRA_OUTPUT; the matching file below
     * is read back in onActivityResult.
     */
    private Uri cameraOutputUri = null;
    private File cameraOutputFile = null;
    /**
     * Set when capture() has to ask for permission first. onRequestPermissionsResult consumes it,
     * so a grant opens the camera only once.
     */
    private boolean pendingCameraCapture = false;

    /**
     * super.onCreate runs first because the install steps read getBridge() and its WebView, and
     * each one returns early if either is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleBack gets the first chance at Back. If it declines, the callback disables itself
        // and re-dispatches so the next handler or the default (finishing the activity) runs, then
        // re-enables itself. Without the disable step, the re-dispatch would land back in this
        // same callback.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (handleBack()) return;
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
        installBottomNav();
        installDownloadBridge();
        // Replaces the WebView's client, so it must run after the bridge exists. Capacitor's own
        // handling is kept through the super calls.
        installPortalLogoutGuard();
        // The first poll fires 800 ms from now and reschedules itself every 400 ms after that.
        watchUrl();
    }

    @Override
    public void onDestroy() {
        // Stops the watchUrl poll, so a destroyed activity is neither kept nor polled.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // Native shell guard for Portal logout: intercepts the Portal root/index URL
    // and sends the WebView to the local login page instead.
    private void installPortalLogoutGuard() {
        Bridge bridge = getBridge();
        if (bridge == null || bridge.getWebView() == null) return;
        // Subclassing BridgeWebViewClient instead of WebViewClient keeps Capacitor's request
        // routing; each override defers to super for anything that is not a Portal logout URL.
        bridge.getWebView().setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the Portal navigation, and handlePortalLogout loads the
                // local login page in its place.
                if (request != null && isPortalLogoutUrl(request.getUrl())) {
                    handlePortalLogout(view);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Older WebView builds call only this String overload, so the same check is repeated
            // here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && isPortalLogoutUrl(Uri.parse(url))) {
                    handlePortalLogout(view);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the first local /login page to finish after a Portal logout triggers the
                // reset. The flag is cleared before the script runs, so reloading /login later
                // does not clear storage again.
                if (portalLogoutResetPending && url != null && url.startsWith(localBase() + "/login")) {
                    portalLogoutResetPending = false;
                    try {
                        view.evaluateJavascript(CLEAR_AUTH_JS, null);
                        // clearHistory runs after the login page has loaded, so Back cannot return
                        // to pages cached from the signed-in session. handleBack then finds no
                        // history and, because the URL is under /login, falls through to the
                        // system default.
                        view.clearHistory();
                        Log.i("FenvitiaHarmony", "portal logout -> local login, auth cleared");
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * True only for https on the two listed hosts with a root-like path. getPath excludes the
     * query, so "/?x=1" and "/index.html#a" both match, while "/home" or an http URL on the same
     * host does not.
     */
    private boolean isPortalLogoutUrl(Uri uri) {
        if (uri == null) {
            return false;
        }
        // Scheme and host are lowercased so an upper-case URL still matches; a null scheme or host
        // becomes "" and fails the check.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        if (!"https".equals(scheme)
                || (!"vendor.example".equals(host) && !"www.vendor.example".equals(host))) {
            return false;
        }
        // A null path is treated as "/", so a bare host with no path counts as the root.
        String path = uri.getPath() == null ? "/" : uri.getPath();
        return path.isEmpty() || "/".equals(path) || "/index.html".equals(path);
    }

    private void handlePortalLogout(WebView view) {
        if (view == null) {
            return;
        }
        // The flag is set before loadUrl so that onPageFinished for the login page sees it. Hiding
        // the bar also removes the bottom-space CSS and clears lastBottomSpaceUrl.
        portalLogoutResetPending = true;
        setBottomNavVisible(false);
        view.loadUrl(localBase() + "/login");
    }

    private void installBottomNav() {
        // The bar is added as an overlay on the activity's content FrameLayout, pinned to the
        // bottom above the WebView. It starts GONE until configure supplies tabs.
        FrameLayout root = findViewById(android.R.id.content);
        bottomNav = new LinearLayout(this);
        bottomNav.setOrientation(LinearLayout.HORIZONTAL);
        bottomNav.setGravity(Gravity.CENTER_VERTICAL);
        bottomNav.setBackgroundResource(R.drawable.nav_bg);
        bottomNav.setElevation(dp(10));
        bottomNav.setVisibility(View.GONE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(NAV_BAR_HEIGHT_DP));
        params.gravity = Gravity.BOTTOM;
        root.addView(bottomNav, params);

        // Pads the bar by the bottom system-bar inset and grows its height by the same amount, so
        // the 62 dp row sits above the navigation or gesture bar. The layout is only changed when
        // the padding actually differs, which avoids relayout on every inset dispatch.
        // injectBottomSpace reads this padding to size the page's CSS spacing.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav, (view, insets) -> {
            int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            if (view.getPaddingBottom() != bottom) {
                view.setPadding(0, 0, 0, bottom);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                lp.height = dp(NAV_BAR_HEIGHT_DP) + bottom;
                view.setLayoutParams(lp);
            }
            return insets;
        });
    }

    private String localBase() {
        Bridge bridge = getBridge();
        if (bridge == null || bridge.getLocalUrl() == null) return "http://localhost";
        String base = bridge.getLocalUrl();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * A target needs an explicit scheme. It is accepted if isTrustedOrigin accepts it, or if it is
     * plain http to one fixed LAN host on port 3100, 3200 or 3300. Uri.getPort returns -1 when no
     * port is written, so that LAN host only passes with one of those ports spelled out.
     */
    private boolean isAllowedNavTarget(String target) {
        if (target == null || target.length() == 0) return false;
        Uri uri = Uri.parse(target);
        if (uri.getScheme() == null) return false;
        if (isTrustedOrigin(target)) return true;
        String scheme = uri.getScheme().toLowerCase();
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        int port = uri.getPort();
        if ("http".equals(scheme)
                && "192.168.0.222".equals(host)
                && (port == 3100 || port == 3200 || port == 3300)) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the UI thread (configure posts it there). It rebuilds every cell from scratch rather
     * than diffing, so the old views and their click listeners are dropped.
     */
    private void applyNavConfig(List<NavItem> items) {
        if (bottomNav == null) return;
        navItems.clear();
        navItems.addAll(items);
        bottomNav.removeAllViews();
        for (NavItem item : navItems) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(4), dp(5), dp(4), dp(4));
            cell.setMinimumHeight(dp(52));
            cell.setContentDescription(item.label);
            // Zero width with weight 1 makes all tabs share the bar's width equally, whatever the
            // labels are.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            cell.setLayoutParams(params);

            ImageView icon = new ImageView(this);
            icon.setImageResource(navIcon(item.id));
            icon.setColorFilter(Color.parseColor(INK));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(22), dp(22));
            cell.addView(icon, iconParams);

            TextView text = new TextView(this);
            text.setText(item.label);
            text.setTextSize(11);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.parseColor(INK));
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cell.addView(text, textParams);

            item.view = cell;
            item.icon = icon;
            item.text = text;
            // A tap loads the tab's target and marks that tab active at once. The next poll
            // recomputes the active tab from the resulting URL through updateBottomNavState.
            cell.setOnClickListener(v -> {
                if (item.target == null || item.target.length() == 0) return;
                Bridge bridge = getBridge();
                if (bridge == null || bridge.getWebView() == null) return;
                bridge.getWebView().loadUrl(item.target);
                renderNavActive(item.id);
            });
            bottomNav.addView(cell);
        }
        // The bar is shown only when at least one tab survived validation, so an empty configure
        // hides it.
        boolean any = !navItems.isEmpty();
        setBottomNavVisible(any);
        if (any) {
            Bridge bridge = getBridge();
            if (bridge != null && bridge.getWebView() != null) {
                // Goes through injectBottomSpace, which skips a URL that already has the style
                // applied.
                injectBottomSpace(bridge.getWebView(), bridge.getWebView().getUrl());
                updateBottomNavState(bridge.getWebView().getUrl());
            }
        }
    }

    /**
     * Any id other than the three listed, including "hub", gets the generic apps icon.
     */
    private int navIcon(String id) {
        if ("meet".equals(id)) return R.drawable.ic_nav_meet;
        if ("whm".equals(id)) return R.drawable.ic_nav_whm;
        if ("me".equals(id)) return R.drawable.ic_nav_me;
        return R.drawable.ic_nav_apps;
    }

    private void setBottomNavVisible(boolean visible) {
        if (bottomNav == null) return;
        // A request to show the bar still yields GONE when there are no tabs. Either branch of the
        // refreshNavState call records an empty active id, because null is stored as "".
        bottomNav.setVisibility(visible && !navItems.isEmpty() ? View.VISIBLE : View.GONE);
        // Mirror the bar state for NavBridge.getState().
        refreshNavState(visible ? null : "");
        Bridge bridge = getBridge();
        if (bridge != null && bridge.getWebView() != null) {
            // The page padding follows the bar: it is added when the bar is shown and removed when
            // it is hidden, so hidden pages do not keep empty space at the bottom.
            if (visible) {
                injectBottomSpace(bridge.getWebView(), bridge.getWebView().getUrl());
            } else {
                removeBottomSpace(bridge.getWebView());
            }
        }
    }

    /**
     * Recolours every tab: the one whose id equals the argument gets BRAND and bold text, all
     * others get INK. A null or unmatched id leaves every tab inactive. Each cell gets a fresh
     * rounded background drawable instead of mutating a shared one.
     */
    private void renderNavActive(String id) {
        if (navItems.isEmpty()) { refreshNavState(""); return; }
        for (NavItem item : navItems) {
            boolean active = item.id != null && item.id.equals(id);
            int color = Color.parseColor(active ? BRAND : INK);
            if (item.icon != null) item.icon.setColorFilter(color);
            if (item.text != null) {
                item.text.setTextColor(color);
                item.text.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            }
            if (item.view != null) {
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(dp(12));
                bg.setColor(Color.parseColor(active ? ACTIVE_BG : "#FFFFFF"));
                item.view.setBackground(bg);
            }
        }
        // Publishes the same id to the cached state, so getState reports the highlighted tab.
        refreshNavState(id);
    }

    /**
     * Builds a snapshot such as {"visible":true,"active":"me","tabs":[{"id":"me","label":"..."}]}.
     * Visibility is read from the live view, so callers update visibility before calling this. If
     * a JSON error occurs, a fixed hidden, empty snapshot is stored instead.
     */
    private void refreshNavState(String active) {
        try {
            JSONObject o = new JSONObject();
            o.put("visible", bottomNav != null && bottomNav.getVisibility() == View.VISIBLE);
            o.put("active", active == null ? "" : active);
            JSONArray arr = new JSONArray();
            for (NavItem item : navItems) {
                JSONObject t = new JSONObject();
                t.put("id", item.id == null ? "" : item.id);
                t.put("label", item.label == null ? "" : item.label);
                arr.put(t);
            }
            o.put("tabs", arr);
            // Written on the UI thread and read by getState on a binder thread; the field is
            // volatile so the reader sees the latest string.
            navStateJson = o.toString();
        } catch (Exception e) {
            navStateJson = "{\"visible\":false,\"active\":\"\",\"tabs\":[]}";
        }
    }

    /**
     * Does nothing while the bar is hidden, so a hidden bar's state is not overwritten by polling.
     */
    private void updateBottomNavState(String url) {
        if (navItems.isEmpty() || bottomNav == null || bottomNav.getVisibility() != View.VISIBLE) return;
        String base = localBase();
        String active = null;
        // Any local page other than login maps to one of two fixed ids. For example,
        // ".../hub/list" gives "hub" and ".../orders" gives "whm", even if no tab has those ids.
        if (url != null && isUnderBase(url, base) && !url.contains("/login")) {
            active = url.contains("/hub") ? "hub" : "whm";
        }
        // Remote URLs are matched to the first tab, other than hub or whm, whose target has the
        // same host and port.
        if (active == null && url != null) {
            for (NavItem item : navItems) {
                if ("hub".equals(item.id) || "whm".equals(item.id)) continue;
                try {
                    Uri a = Uri.parse(url);
                    Uri b = Uri.parse(item.target);
                    if (a.getHost() != null && b.getHost() != null
                            && a.getHost().equalsIgnoreCase(b.getHost())
                            && a.getPort() == b.getPort()) {
                        // The "me" tab additionally needs the path to be "/me" or to start with
                        // "/me/". Other pages on the same host keep looking, so they can match a
                        // later tab or end up with no active tab.
                        if ("me".equals(item.id)
                                && !(a.getPath() == null ? "" : a.getPath()).equals("/me")
                                && !(a.getPath() == null ? "" : a.getPath()).startsWith("/me/")) {
                            continue;
                        }
                        active = item.id;
                        break;
                    }
                } catch (Exception ignored) {}
            }
        }
        // Always renders, even when no tab matched. A null id clears the highlight and records ""
        // as active.
        renderNavActive(active);
    }

    /**
     * Converts the bar's inset padding from physical pixels to CSS pixels and adds 72. For
     * example, 63 px of padding at density 2.625 gives 24, and 24 + 72 = 96 px of bottom padding.
     */
    private void injectBottomSpace(WebView webView, String url) {
        if (webView == null || url == null) return;
        if (url.equals(lastBottomSpaceUrl)) return; // already applied for this page
        int cssPx;
        if (bottomNav == null) {
            cssPx = 0;
        } else {
            cssPx = Math.round(bottomNav.getPaddingBottom()
                    / getResources().getDisplayMetrics().density);
        }
        cssPx += 72;
        String js = BOTTOM_SPACE_JS.replace("__SPACE__", String.valueOf(cssPx));
        try {
            webView.evaluateJavascript(js, result -> {
                // evaluateJavascript returns the script's value JSON-encoded ("\"ok\""), hence
                // contains rather than equals. When the document is not ready the script returns
                // 'retry', the URL is not recorded, and the next poll tries again.
                if (result != null && result.contains("ok")) lastBottomSpaceUrl = url;
            });
        } catch (Exception ignored) {}
    }

    private void removeBottomSpace(WebView webView) {
        // Forgetting the URL lets the next injectBottomSpace reapply the style, even on the same
        // page.
        lastBottomSpaceUrl = null;
        try { webView.evaluateJavascript(BOTTOM_SPACE_REMOVE_JS, null); } catch (Exception ignored) {}
    }

    private void installDownloadBridge() {
        // Registers the interface names FenvitiaDownload, FenvitiaCamera and FenvitiaNav that the
        // injected scripts and page code call. Non-blob downloads go through the system
        // DownloadManager.
        Bridge bridge = getBridge();
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();
        downloadBridge = new DownloadBridge();
        cameraBridge = new CameraBridge();
        webView.addJavascriptInterface(downloadBridge, "FenvitiaDownload");
        webView.addJavascriptInterface(cameraBridge, "FenvitiaCamera");
        webView.addJavascriptInterface(new NavBridge(), "FenvitiaNav");
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if (url == null) return;
                // A blob: URL exists only inside the page, so DownloadManager cannot fetch it. The
                // shim is installed instead, and it intercepts the user's next anchor click, reads
                // the blob and sends it through FenvitiaDownload.
                if (url.startsWith("blob:")) {
                    // Install the shim so the user's next tap routes through it.
                    webView.evaluateJavascript(SHIM_JS, null);
                    toast("正在准备文件，请再点一次下载");
                    return;
                }
                try {
                    // The name comes from Content-Disposition or the URL and is cleaned by
                    // safeName before it becomes a file name in the public Downloads directory.
                    String fileName = safeName(guessName(contentDisposition, url));
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    if (mimeType != null && mimeType.length() > 0) req.setMimeType(mimeType);
                    // Attaches the WebView's User-Agent to the request that DownloadManager sends.
                    if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // A missing service becomes an exception so that the catch below shows the
                    // same failure toast as any other error.
                    if (manager == null) throw new IOException("系统下载服务不可用");
                    manager.enqueue(req);
                    toast("已开始下载：" + fileName);
                } catch (Exception e) {
                    toast("下载失败：" + e.getMessage());
                }
            }
        });
    }

    /** True when url is the bundled app origin or a first-party HTTPS host.
     * Used to gate the native JS bridges. */
    private boolean isTrustedOrigin(String url) {
        // Accepts a URL under the bridge's raw local URL (see isUnderBase), or an https URL whose
        // host is the listed domain or any subdomain of it at any depth. http on those hosts is
        // rejected.
        // Any parsing exception yields false.
        if (url == null || url.length() == 0) return false;
        try {
            Bridge bridge = getBridge();
            String localBase = bridge == null ? null : bridge.getLocalUrl();
            if (localBase != null && localBase.length() > 0 && isUnderBase(url, localBase)) return true;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            if (!"https".equals(scheme)) return false;
            if ("vendor.example".equals(host)) return true;
            return host.endsWith(".vendor.example");
        } catch (Exception ignored) {}
        return false;
    }

    /** True when url is base itself or goes on past it with '/', '?' or '#', so that a host such as
     * "localhost.other.example" does not count as under "https://localhost". */
    private static boolean isUnderBase(String url, String base) {
        if (!url.startsWith(base)) return false;
        return base.endsWith("/") || url.length() == base.length()
                || "/?#".indexOf(url.charAt(base.length())) >= 0;
    }

    /**
     * Bridge call gate. Returns true only when the current WebView URL is a
     * trusted origin (see isTrustedOrigin()).
     *
     * On the UI thread the URL is read inline; otherwise it is read on the UI
     * thread via runOnUiThread(), waiting up to 1.5s. If the wait times out the
     * URL stays null and the call is denied.
     */
    private boolean bridgeCallAllowed() {
        // JavascriptInterface methods run on binder threads, while WebView.getUrl must be called
        // on the UI thread; hence the latch. A one-element array lets the runnable hand back its
        // result. If the runnable runs after the wait has ended, its value is ignored and the call
        // stays denied.
        final String[] out = new String[1];
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Bridge bridge = getBridge();
            out[0] = (bridge != null && bridge.getWebView() != null) ? bridge.getWebView().getUrl() : null;
        } else {
            final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Bridge bridge = getBridge();
                        out[0] = (bridge != null && bridge.getWebView() != null) ? bridge.getWebView().getUrl() : null;
                    } finally {
                        latch.countDown();
                    }
                }
            });
            try { latch.await(1500, java.util.concurrent.TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
        }
        return isTrustedOrigin(out[0]);
    }

    /** Install the blob-download shim once per top-level URL; window.__fenvitiaDlShim
     * keeps it from being installed twice on the same page. */
    private void injectShim(WebView webView, String url) {
        // The per-URL memo stops the 400 ms poll from resending the script every tick; the
        // page-side flag covers the case where the same page is seen again under a new URL.
        if (webView == null || url == null) return;
        if (url.equals(lastShimUrl)) return;
        lastShimUrl = url;
        try { webView.evaluateJavascript(SHIM_JS, null); } catch (Exception ignored) {}
    }

    /**
     * Called from watchUrl for every page, whether isTrustedOrigin accepts it or not, because the
     * shim only defines an empty triggerEvent.
     */
    private void injectCapacitorEventShim(WebView webView, String url) {
        if (webView == null || url == null) return;
        if (url.equals(lastCapacitorEventShimUrl)) return;
        lastCapacitorEventShimUrl = url;
        try { webView.evaluateJavascript(CAPACITOR_EVENT_SHIM_JS, null); } catch (Exception ignored) {}
    }

    /** Starts the system camera, writing to a cache temp file shared through FileProvider. */
    private void launchCamera() {
        // Each call creates a new cache file. The authority must equal the FileProvider declared
        // for packageName + ".fileprovider", otherwise getUriForFile throws and the toast reports
        // it. The write grant lets the camera app write to the content URI. The result arrives in
        // onActivityResult under REQ_CAMERA.
        try {
            cameraOutputFile = File.createTempFile("fenvitia_photo_", ".jpg", getCacheDir());
            cameraOutputUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraOutputFile);
            Log.i("FenvitiaCamera", "launchCamera uri=" + cameraOutputUri);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, REQ_CAMERA);
        } catch (Exception e) {
            toast("相机不可用：" + e.getMessage());
        }
    }

    /**
     * The page receives either one failure call, __fenvitiaPhoto(-1,'',true,'',''), for cancel, an
     * empty file or a read error, or a series of (seq, base64, last, name, mime) calls. For
     * example, a 61440-byte photo is sent as 24576, 24576 and 12288 bytes with seq 0, 1 and 2, and
     * last is true only on seq 2.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes pass through to super, which handles them for Capacitor.
        if (requestCode != REQ_CAMERA) return;
        Log.i("FenvitiaCamera", "onActivityResult resultCode=" + resultCode + " file=" + (cameraOutputFile == null ? "null" : cameraOutputFile.getAbsolutePath()) + " len=" + (cameraOutputFile == null ? -1 : cameraOutputFile.length()));
        Bridge bridge = getBridge();
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (resultCode != Activity.RESULT_OK) {
            if (webView != null) webView.evaluateJavascript("window.__fenvitiaPhoto&&window.__fenvitiaPhoto(-1,'',true,'','')", null);
            return;
        }
        try {
            if (cameraOutputFile == null || !cameraOutputFile.exists() || cameraOutputFile.length() == 0) {
                if (webView != null) webView.evaluateJavascript("window.__fenvitiaPhoto&&window.__fenvitiaPhoto(-1,'',true,'','')", null);
                return;
            }
            // The whole photo is read into memory. The loop is needed because a single read may
            // return fewer bytes than asked.
            byte[] bytes = new byte[(int) cameraOutputFile.length()];
            try (InputStream in = new FileInputStream(cameraOutputFile)) {
                int off = 0, n;
                while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) off += n;
            }
            final int total = bytes.length;
            // The file name is a fixed prefix plus a yyyyMMdd_HHmmss timestamp of the device's
            // current time, and it is the same for every chunk.
            final String fileName = "照片_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg";
            Log.i("FenvitiaCamera", "photo bytes=" + total + " name=" + fileName);
            // 后台线程分块发送：每块 24KB 的 Base64，块间停顿 60ms。
            new Thread(() -> {
                final int CHUNK = 24 * 1024;
                for (int off = 0; off < total; off += CHUNK) {
                    int len = Math.min(CHUNK, total - off);
                    // NO_WRAP Base64 contains only letters, digits, '+', '/' and '=', so it can be
                    // placed inside the single-quoted JS literal without escaping.
                    final String b64 = Base64.encodeToString(bytes, off, len, Base64.NO_WRAP);
                    final boolean last = (off + len) >= total;
                    // Chunk offsets are multiples of CHUNK, so seq counts 0, 1, 2, ... in sending
                    // order.
                    final int seq = off / CHUNK;
                    final String js = "window.__fenvitiaPhoto&&window.__fenvitiaPhoto(" + seq + ",'" + b64 + "'," + last + ",'" + fileName + "','image/jpeg')";
                    if (webView != null) {
                        if (off == 0 || last) Log.i("FenvitiaCamera", "post chunk seq=" + seq + " last=" + last);
                        // evaluateJavascript has to run on the UI thread, so each chunk is posted
                        // there. The 60 ms sleep spaces the posts out instead of queueing them all
                        // at once.
                        webView.post(() -> webView.evaluateJavascript(js, null));
                        try { Thread.sleep(60); } catch (InterruptedException ignored) {}
                    }
                }
            }).start();
            // The sender thread reads only the in-memory bytes array, so deleting the cache file
            // here does not affect it.
            if (cameraOutputFile != null) cameraOutputFile.delete();
        } catch (Exception e) {
            toast("读取照片失败：" + e.getMessage());
            if (webView != null) webView.evaluateJavascript("window.__fenvitiaPhoto&&window.__fenvitiaPhoto(-1,'',true,'','')", null);
        }
    }

    /** JS ↔ native bridge. Page posts each saved file here as Base64 chunks;
     * the native side streams them to a cache temp file, then copies the temp
     * file (never the whole file in one JS string) into public Downloads. Chunk
     * calls run on background binder threads, so File I/O never blocks the UI. */
    private class DownloadBridge {
        /**
         * All three maps are keyed by the name after safeName. A second begin with the same name
         * replaces the earlier entries. ConcurrentHashMap is used because calls arrive on binder
         * threads.
         */
        private final Map<String, File> tmpFiles = new ConcurrentHashMap<>();
        private final Map<String, OutputStream> streams = new ConcurrentHashMap<>();
        private final Map<String, String> mimes = new ConcurrentHashMap<>();

        /**
         * Opens a new cache file named dl_<millis>_<name> and registers its stream. If this fails,
         * a toast is shown and no stream is registered, so later chunk calls for the name are
         * ignored.
         */
        @JavascriptInterface
        public void begin(String fileName, int totalSize, String mimeType) {
            if (!bridgeCallAllowed()) {
                Log.w("FenvitiaDownload", "begin() denied: untrusted origin");
                return;
            }
            try {
                String safeName = safeName(fileName);
                File tmp = new File(getCacheDir(), "dl_" + System.currentTimeMillis() + "_" + safeName);
                FileOutputStream fos = new FileOutputStream(tmp);
                tmpFiles.put(safeName, tmp);
                streams.put(safeName, fos);
                mimes.put(safeName, mimeType == null ? "" : mimeType);
            } catch (Exception e) {
                toast("保存失败：" + e.getMessage());
            }
        }

        /**
         * Decodes one Base64 piece and appends it to the open stream. seq is not checked: order
         * comes from the shim, which starts the next slice only after the previous call returns.
         * Chunks for a name with no open stream are dropped.
         */
        @JavascriptInterface
        public void chunk(String fileName, int seq, String base64) {
            if (!bridgeCallAllowed()) return; // drop writes from a denied origin
            String safeName = safeName(fileName);
            try {
                OutputStream fos = streams.get(safeName);
                if (fos == null) return;
                byte[] buf = Base64.decode(base64, Base64.DEFAULT);
                fos.write(buf);
            } catch (Exception e) {
                // On a write or decode error everything for the name is released, so any later
                // chunks for it are ignored and end publishes nothing.
                discard(safeName);
                toast("保存失败：" + e.getMessage());
            }
        }

        /**
         * Flushes and closes the stream, publishes the temp file, then deletes it. If delete
         * fails, deleteOnExit is requested. A name with no temp file returns quietly.
         */
        @JavascriptInterface
        public void end(String fileName) {
            if (!bridgeCallAllowed()) return; // drop publish from a denied origin
            String safeName = safeName(fileName);
            try {
                OutputStream fos = streams.remove(safeName);
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                File tmp = tmpFiles.remove(safeName);
                String mime = mimes.remove(safeName);
                if (tmp == null) return;
                publish(tmp, safeName, mime);
                // publish 异常时 tmp 留在 cacheDir，此处不做清理。
                if (!tmp.delete()) tmp.deleteOnExit();
            } catch (Exception e) {
                toast("保存失败：" + e.getMessage());
            }
        }

        /** 页面读取 Blob 失败时调用，清掉中间产物。 */
        @JavascriptInterface
        public void fail(String fileName, String reason) {
            // Releases the stream, temp file and MIME entry for the name, then shows the reason
            // string the page passed.
            if (!bridgeCallAllowed()) return;
            discard(safeName(fileName));
            toast("文件读取失败（" + reason + "）");
        }

        /** Closes and drops the name's stream, deletes its temp file and forgets its MIME type. */
        private void discard(String safeName) {
            try {
                OutputStream fos = streams.remove(safeName);
                if (fos != null) fos.close();
            } catch (Exception ignored) {}
            File tmp = tmpFiles.remove(safeName);
            mimes.remove(safeName);
            if (tmp != null) tmp.delete();
        }

        /**
         * On API 29+ the file is inserted into MediaStore Downloads with IS_PENDING=1 while
         * writing and cleared to 0 afterwards, so other apps do not see a half-written entry.
         * Older versions write to the app's external Downloads directory, or to the internal files
         * directory when external storage is unavailable.
         */
        private void publish(File tmp, String safeName, String mimeType) throws IOException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, safeName);
                if (mimeType != null && mimeType.length() > 0) values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("系统媒体库拒绝写入");
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) throw new IOException("无法打开输出流");
                    copy(tmp, os);
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(uri, done, null, null);
                toast("已保存到「下载」：" + safeName);
            } else {
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) dir = getFilesDir();
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法创建目录");
                // On this path FileOutputStream truncates an existing file, so a second save with
                // the same name replaces the first.
                File dest = new File(dir, safeName);
                try (OutputStream os = new FileOutputStream(dest)) {
                    copy(tmp, os);
                }
                toast("已保存：" + dest.getAbsolutePath());
            }
        }

        /**
         * Streams the file in 32 KB blocks, so large downloads never have to be held in memory.
         * The loop stops when read returns -1 at end of file.
         */
        private void copy(File src, OutputStream os) throws IOException {
            try (InputStream in = new FileInputStream(src)) {
                byte[] buf = new byte[32768];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }
            os.flush();
        }
    }

    /** Page JS → native bottom-nav control. Calls are gated by bridgeCallAllowed();
     * each target is resolved against localBase() when relative and then checked
     * by isAllowedNavTarget(). At most five tabs are kept. */
    private class NavBridge {
        /**
         * configure expects a JSON array of {id, label, target} objects. Entries that are not
         * objects, have any empty field, or fail isAllowedNavTarget are skipped. For example, a
         * target of "/hub" becomes localBase() + "/hub" before it is checked. Invalid JSON is
         * logged and the current tabs stay as they are.
         */
        @JavascriptInterface
        public void configure(final String json) {
            if (!bridgeCallAllowed()) { Log.w("FenvitiaNav", "configure denied: untrusted origin"); return; }
            try {
                JSONArray arr = new JSONArray(json == null ? "[]" : json);
                final List<NavItem> items = new ArrayList<>();
                // The size check counts accepted tabs, so rejected entries do not use up the five
                // slots.
                for (int idx = 0; idx < arr.length() && items.size() < 5; idx++) {
                    JSONObject o = arr.optJSONObject(idx);
                    if (o == null) continue;
                    String id = o.optString("id", "").trim();
                    String label = o.optString("label", "").trim();
                    String target = o.optString("target", "").trim();
                    if (id.length() == 0 || label.length() == 0 || target.length() == 0) continue;
                    if (target.startsWith("/")) target = localBase() + target;
                    if (!isAllowedNavTarget(target)) continue;
                    NavItem it = new NavItem();
                    it.id = id;
                    it.label = label;
                    it.target = target;
                    items.add(it);
                }
                // The list is built on the binder thread and handed over complete, so the UI
                // thread never sees a half-filled list.
                runOnUiThread(() -> applyNavConfig(items));
            } catch (Exception e) {
                Log.w("FenvitiaNav", "configure failed: " + e.getMessage());
            }
        }
        /**
         * Hides the bar and removes the page spacing but keeps the tabs. Only applyNavConfig shows
         * the bar again, so the page has to call configure to bring it back.
         */
        @JavascriptInterface
        public void hide() {
            if (!bridgeCallAllowed()) return;
            runOnUiThread(() -> setBottomNavVisible(false));
        }
        /** Page JS → native nav-state query. Pure query (no side effects). */
        @JavascriptInterface
        public String getState() { return navStateJson; }
    }
    // Cached nav-state JSON, recomputed by refreshNavState() and read by getState().
    private volatile String navStateJson = "{\"visible\":false,\"active\":\"\",\"tabs\":[]}";

    private class CameraBridge {
        /**
         * Opens the camera directly when permission is already granted. Otherwise it records a
         * pending capture and asks for permission on the UI thread, and onRequestPermissionsResult
         * then continues the flow.
         */
        @JavascriptInterface
        public void capture() {
            // Only trusted origins may open the camera.
            if (!bridgeCallAllowed()) {
                Log.w("FenvitiaCamera", "capture() denied: untrusted origin");
                return;
            }
            Log.i("FenvitiaCamera", "capture() called");
            try {
                // 相机是运行期权限：未授予时先向用户申请，授予后在 onRequestPermissionsResult 中拉起相机。
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingCameraCapture = true;
                    runOnUiThread(() -> ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.CAMERA}, REQ_PERM_CAMERA));
                    return;
                }
                launchCamera();
            } catch (Exception e) {
                toast("相机不可用：" + e.getMessage());
            }
        }
    }

    /**
     * Any camera denial in any request clears the pending capture and shows a toast, which also
     * stops the launch branch below. super runs last so Capacitor plugins still receive the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 无论哪次权限请求，只要相机权限被拒就用 toast 提示用户。
        boolean cameraAsked = false, cameraDenied = false;
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.CAMERA.equals(permissions[i])) {
                    cameraAsked = true;
                    // A missing or short grant array is counted as a denial for the camera entry.
                    if (grantResults == null || grantResults.length <= i || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        cameraDenied = true;
                    }
                }
            }
        }
        if (cameraAsked && cameraDenied) {
            pendingCameraCapture = false;
            toast("未授予相机权限 —— 可在「设置 → 应用 → 本应用 → 权限」里开启，或改用「📎 选文件」");
        }
        if (requestCode == REQ_PERM_CAMERA && pendingCameraCapture) {
            pendingCameraCapture = false;
            // Only the first grant result is checked, which matches the single CAMERA permission
            // requested under REQ_PERM_CAMERA.
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * WebView history is tried first. With no history, a page that insideApp accepts is sent to
     * local /hub; otherwise false is returned and the system handles Back. For example, a local
     * "/orders" page with no history goes to /hub, and pressing Back on /hub leaves the app.
     */
    private boolean handleBack() {
        Bridge bridge = getBridge();
        if (bridge == null) return false;
        WebView webView = bridge.getWebView();
        if (webView == null) return false;
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        String localUrl = bridge.getLocalUrl();
        String currentUrl = webView.getUrl();
        if (insideApp(currentUrl, localUrl)) {
            webView.loadUrl(localUrl + "/hub");
            return true;
        }
        return false;
    }

    /**
     * Any URL outside the local origin, such as a Portal page, counts as inside, so Back returns
     * to the hub instead of exiting. Local /hub and /login pages count as outside. A null URL on
     * either side returns false.
     */
    private boolean insideApp(String currentUrl, String localUrl) {
        if (currentUrl == null || localUrl == null) return false;
        if (!currentUrl.startsWith(localUrl)) return true;
        String path = currentUrl.substring(localUrl.length());
        return !path.startsWith("/hub") && !path.startsWith("/login");
    }

    /**
     * Takes the file name from filename= or filename*=UTF-8'' and percent-decodes it. For example,
     * "attachment; filename*=UTF-8''a%20b.xlsx" gives "a b.xlsx". If both forms appear, find
     * returns whichever comes first. Otherwise the URL's last path segment is used, and finally
     * the literal "download".
     */
    private String guessName(String contentDisposition, String url) {
        if (contentDisposition != null) {
            try {
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("filename\\*?=(?:UTF-8'')?[\"']?([^\"';]+)")
                        .matcher(contentDisposition);
                if (m.find()) return Uri.decode(m.group(1));
            } catch (Exception ignored) {
            }
        }
        try {
            String last = Uri.parse(url).getLastPathSegment();
            if (last != null && last.length() > 0) return last;
        } catch (Exception ignored) {
        }
        return "download";
    }

    /**
     * Keeps only the part after the last '/' or '\', strips control characters and turns ".." into
     * "_". For example, "../../x\n.pdf" becomes "x.pdf". Names that end up empty become
     * "download".
     */
    private String safeName(String name) {
        String fileName = name == null ? "" : name.trim();
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if (slash >= 0) fileName = fileName.substring(slash + 1);
        fileName = fileName.replaceAll("[\\x00-\\x1f]", "").replace("..", "_");
        if (fileName.length() == 0) fileName = "download";
        // The length is capped at 120 while keeping the extension. A 130-character name ending in
        // ".pdf" keeps its first 116 characters plus ".pdf". A name whose only dot is at index 0
        // is treated as having no extension.
        if (fileName.length() > 120) {
            int dot = fileName.lastIndexOf('.');
            String ext = dot > 0 ? fileName.substring(dot) : "";
            fileName = fileName.substring(0, Math.max(1, 120 - ext.length())) + ext;
        }
        return fileName;
    }

    /**
     * Posts to the UI thread so it can be called from binder threads and the camera sender thread.
     */
    private void toast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Each tick, in order: adds the Capacitor event shim, recomputes the active tab, applies
     * bottom spacing if the bar is visible, and adds the blob-download shim on pages
     * isTrustedOrigin accepts. Per-URL memos keep repeated ticks from rerunning scripts.
     */
    private void watchUrl() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Bridge bridge = getBridge();
                    if (bridge != null && bridge.getWebView() != null) {
                        String currentUrl = bridge.getWebView().getUrl();
                        injectCapacitorEventShim(bridge.getWebView(), currentUrl);
                        boolean trustedOrigin = isTrustedOrigin(currentUrl);
                        updateBottomNavState(currentUrl);
                        if (bottomNav != null && bottomNav.getVisibility() == View.VISIBLE) {
                            injectBottomSpace(bridge.getWebView(), currentUrl);
                        }
                        if (trustedOrigin) {
                            // Install the blob-download shim on trusted pages only.
                            injectShim(bridge.getWebView(), currentUrl);
                        }
                    }
                } catch (Exception ignored) {
                }
                // Rescheduling sits after the try/catch, so an exception in one tick does not stop
                // the loop.
                handler.postDelayed(this, 400);
            }
        }, 800);
    }

    /**
     * Converts dp to pixels, rounding half up with +0.5. For example, 62 dp at density 2.625 is
     * 162.75 + 0.5, which gives 163 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5F);
    }

    // Removes the auth keys from both localStorage and sessionStorage.
    private static final String CLEAR_AUTH_JS = "(function(){try{['token','refreshToken','mustChangePwd','pf_token','pf_from_url','pf_me'].forEach(function(k){localStorage.removeItem(k);sessionStorage.removeItem(k)})}catch(e){}})()";

}
