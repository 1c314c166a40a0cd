/*
 * Tests the location bridge. advisorLocate is called with a request id, may prompt for coarse
 * location, and is answered through kobeAdvisorLocationResult with that id, a status and a JSON
 * fix. "@permission", "@fix" and "@wait" play the permission answer, a location fix and the
 * passing of time.
 */
package kr.zalvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    private static final String OK = "js: window.kobeAdvisorLocationResult && window.kobeAdvisorLocationResult(";
    private final HostDevice device = new HostDevice();

    @Before public void start() throws Exception { device.start(); }

    @Test public void asksPermissionThenAnswersALiveFixRounded() throws Exception {
        // With no permission, the call only prompts, and request 42 stays open until the answer
        // comes.
        assertTrue(device.call("advisorLocate", "42").endsWith("permission request: android.permission.ACCESS_COARSE_LOCATION"));
        // A second request made while the prompt is open is answered unavailable at once.
        assertEquals(OK + "\"43\",\"unavailable\",\"{}\")", device.call("advisorLocate", "43"));
        assertEquals("", device.call("@permission", "grant"));
        // The fix 34.69137, 135.19498 with accuracy 240 answers request 42 as 34.691, 135.195,
        // rounded to three places, with accuracy 300.
        assertEquals(OK + "\"42\",\"ok\",\"{\\\"lat\\\":34.691,\\\"lon\\\":135.195,\\\"accuracy\\\":300}\")",
                device.call("@fix", "34.69137", "135.19498", "240"));
        // A fix under two minutes old is answered at once; an older one waits for a live fix, nine seconds at most.
        assertTrue(device.call("advisorLocate", "44").startsWith(OK + "\"44\",\"ok\""));
        // After 120000 ms the held fix has reached the two-minute limit, so request 45 gets no
        // immediate answer and times out as unavailable 9000 ms later.
        device.call("@wait", "120000");
        assertEquals("", device.call("advisorLocate", "45"));
        assertEquals(OK + "\"45\",\"unavailable\",\"{}\")", device.call("@wait", "9000"));
    }

    @Test public void answersDeniedAndDropsBadOrCancelledRequests() throws Exception {
        // The id "042" gets no answer at all.
        assertEquals("", device.call("advisorLocate", "042"));
        device.call("advisorLocate", "7");
        assertEquals(OK + "\"7\",\"denied\",\"{}\")", device.call("@permission", "deny"));
        // A request after a denial prompts again.
        String again = device.call("advisorLocate", "8");
        assertTrue(again, again.endsWith("permission request: android.permission.ACCESS_COARSE_LOCATION") && !again.contains("denied"));
        device.call("@permission", "grant");
        device.call("advisorCancelLocation");
        // After the cancel, a fix produces no output for request 8.
        assertEquals("", device.call("@fix", "34.69", "135.19", "50"));
    }
}
