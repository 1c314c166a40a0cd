/*
 * Checks start-up. The first test inspects the activity's layout and first page load. The second
 * uses HostDevice to check which assets are served and when the launch splash closes.
 */
package kr.zalvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void startsWithTheSplashOverThePageItLoads() {
        // setup() takes the activity through create, start and resume, so the layout exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view holds a FrameLayout with the WebView as child 0 and the splash as child
        // 1.
        FrameLayout frame = (FrameLayout) content.getChildAt(0);
        WebView web = (WebView) frame.getChildAt(0);
        assertEquals("https://offline.zalvorio.invalid/index.html", shadowOf(web).getLastLoadedUrl());
        KobeLaunchSplash splash = (KobeLaunchSplash) frame.getChildAt(1);
        assertNotNull(((ImageView) splash.getChildAt(0)).getDrawable());
    }

    @Test public void servesListedAssetsAndClosesTheSplashOnceThePageHasShownTwoSeconds() throws Exception {
        HostDevice device = new HostDevice();
        String started = String.join("\n", device.start());
        // The first line of start output is the response to the page load: status 0, html, UTF-8.
        assertTrue(started, started.startsWith("response: 0 text/html UTF-8 "));
        // An asset path that is not listed gets an empty 404.
        assertEquals("response: 404 text/plain UTF-8 0 bytes", device.call("@get", "https://offline.zalvorio.invalid/foo.js"));
        assertFalse(device.call("@wait", "1500").contains("splash closed"));
        // 1500 ms is too soon, but after 2100 ms in total the splash has closed.
        assertTrue(device.call("@wait", "600").contains("splash closed"));
    }
}
