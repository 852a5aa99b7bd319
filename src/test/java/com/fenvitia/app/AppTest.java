package com.fenvitia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as the device would, with a current WebView package set in its place. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    protected WebView webView;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Lets the main looper run what is due within the given time, the URL poll included. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Object bridgeObject(String name) {
        return shadowOf(webView).getJavascriptInterface(name);
    }

    /** Calls a method of a registered JavaScript interface, as the page does. */
    protected Object call(String name, String method, Object... args) throws Exception {
        Object target = bridgeObject(name);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The bottom bar: installBottomNav adds it last to the content view. */
    protected LinearLayout bar() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (LinearLayout) content.getChildAt(content.getChildCount() - 1);
    }
}
