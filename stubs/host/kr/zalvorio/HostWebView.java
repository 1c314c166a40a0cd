/*
 * Stand-in for the device's WebView engine (Robolectric's WebView runs no script): it keeps every
 * script the app evaluates, with its callback, for HostDevice to print and to answer as the page.
 */
package kr.zalvorio;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /** Each entry is the script and its callback, or null; read and cleared on the main thread. */
    static final List<Object[]> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (evaluated) { evaluated.add(new Object[] {script, callback}); }
    }
}
