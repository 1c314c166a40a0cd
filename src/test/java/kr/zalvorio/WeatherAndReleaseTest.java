package kr.zalvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Weather and the release check, against the HTTPS stand-in serving a folder of this test's own. */
@RunWith(RobolectricTestRunner.class)
public class WeatherAndReleaseTest {
    private static final String WEATHER = "js: window.kobeWeatherResult && window.kobeWeatherResult(";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final HostDevice device = new HostDevice();

    private void serve(String path, String body) throws Exception {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), body.replace('\'', '"'));
        HostHttps.serve(temp.getRoot().toPath());
    }

    private static String forecast(String zone) {
        return "{'timezone':'" + zone + "','hourly':{'time':['2026-12-22T23:00','2026-12-23T00:00','2026-12-24T09:30','2026-12-25T23:00','2026-12-26T00:00'],"
                + "'temperature_2m':[1,5.5,3,-91,4],'precipitation_probability':[0,101,5,'x',0],'wind_speed_10m':[1,7.5,2,null,3]}}";
    }

    private static String feed(int code, String packageName) {
        return "{'schema':1,'packageName':'" + packageName + "','versionCode':" + code + ",'versionName':'1.1','notes':['Faster  viewer',' ',7,'Weather\\u0007']}";
    }

    @Test public void answersTheTripDaysHourlyThenRateLimits() throws Exception {
        device.start();
        serve("v1/forecast", forecast("Asia/Tokyo"));
        assertEquals(WEATHER + "\"ok\",\"[[\\\"2026-12-23T00:00\\\",5.5,null,7.5]]\")", device.call("weatherRefresh"));
        assertEquals(WEATHER + "\"rateLimit\",\"\")", device.call("weatherRefresh"));
        device.call("@wait", "30000");
        serve("v1/forecast", forecast("Europe/Paris"));
        assertEquals(WEATHER + "\"error\",\"\")", device.call("weatherRefresh"));
    }

    @Test public void offersANewerReleaseOnceAfterTheSplash() throws Exception {
        device.start();
        serve("update.json", feed(2, "kr.zalvorio.family"));
        assertEquals("returned: 1.0", device.call("releaseVersion"));
        String shown = device.call("@wait", "2500");
        assertTrue(shown, shown.endsWith("dialog: 새 버전이 있습니다 | 현재 버전 1.0  ·  새 버전 1.1\\n\\n• Faster viewer\\n• Weather"
                + "\\n\\n기존 앱을 삭제하지 말고 덮어 설치해 주세요. 설치는 Android에서 직접 확인합니다."));
        assertEquals("intent: android.intent.action.VIEW data=https://updates.example/\ndialog: closed", device.call("@dialog", "positive"));
        HostDevice again = new HostDevice();
        again.start();
        serve("update.json", feed(2, "kr.zalvorio.family"));
        assertFalse(again.call("@wait", "2500").contains("dialog:"));
        assertTrue(again.call("checkRelease").contains("dialog: 새 버전이 있습니다"));
    }

    @Test public void checkReportsUpToDateOrFailure() throws Exception {
        device.start();
        serve("update.json", feed(1, "kr.zalvorio.family"));
        device.call("@wait", "2500");
        assertEquals("toast: 업데이트를 확인하고 있습니다.\ntoast: 최신 버전을 사용하고 있습니다.", device.call("checkRelease"));
        serve("update.json", feed(3, "kr.zalvorio.other"));
        assertTrue(device.call("checkRelease").endsWith("toast: 업데이트를 확인하지 못했습니다. 인터넷 연결을 확인해 주세요."));
    }

    @Test public void feedParseRules() throws Exception {
        for (String bad : new String[] {"{'schema':2,'packageName':'kr.zalvorio.family','versionCode':2,'versionName':'1.1'}",
                "{'schema':1,'packageName':'kr.zalvorio.family','versionCode':0,'versionName':'1.1'}",
                "{'schema':1,'packageName':'kr.zalvorio.family','versionCode':2,'versionName':'1'}",
                "{'schema':1,'packageName':'kr.zalvorio.family','versionCode':2,'versionName':'1.2.3.4.5'}"}) {
            try {
                KobeUpdateFeed.parse(bad.replace('\'', '"'));
                throw new AssertionError(bad);
            } catch (IOException expected) { }
        }
        String many = "{'schema':1,'packageName':'kr.zalvorio.family','versionCode':2,'versionName':'2.10.3','notes':['a','b','c','d','" + "e".repeat(200) + "','f']}";
        KobeUpdateFeed.Release release = KobeUpdateFeed.parse(many.replace('\'', '"'));
        assertEquals("• a\n• b\n• c\n• d\n• " + "e".repeat(160), release.notes);
        assertTrue(KobeUpdateFeed.newer(release, 1));
        assertFalse(KobeUpdateFeed.newer(release, 2));
    }
}
