/*
 * Drives the family trip feature through HostDevice under Robolectric. Each test sends
 * familyRequest calls and compares the JavaScript lines that come back. A result is a
 * kobeFamilyResult call with the request id, a status and an escaped JSON payload. A change of
 * sign-in state adds a separate kobeFamilySignal line. One counter supplies the ids for a whole
 * test, so any assertion that names an id depends on the order of the calls before it. Signing in
 * means naming an account with "@account" and then sending a login request.
 */
package kr.zalvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Family sign-in and trip data through FamilySync, the Firebase stand-ins and the seed in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    /**
     * Each expected result line starts with this prefix, followed by the quoted id, status and
     * payload and a closing parenthesis.
     */
    private static final String RESULT = "js: window.kobeFamilyResult && window.kobeFamilyResult(";
    /**
     * The session line comes before the result on login and after it on logout.
     */
    private static final String SESSION = "js: window.kobeFamilySignal && window.kobeFamilySignal(\"session\")";
    /**
     * Tests match this with contains, because the error's message text goes on past this prefix.
     */
    private static final String INPUT = "\"error\",\"{\\\"message\\\":\\\"입력값을 확인해 주세요.";
    private final HostDevice device = new HostDevice();
    /**
     * Holds the id of the last request sent; the first family call of a test sends "1".
     */
    private int id;

    @Before public void start() throws Exception { device.start(); }

    /**
     * The pre-increment means that, after the call, id is the id of the request just sent, and
     * signIn relies on this to build its expected ending.
     */
    private String family(String action, String plan) throws Exception {
        return device.call("familyRequest", String.valueOf(++id), action, plan);
    }

    private void signIn(String email) throws Exception {
        device.call("@account", email);
        assertTrue(family("login", "{}").endsWith(SESSION + "\n" + RESULT + "\"" + id + "\",\"ok\",\"{}\")"));
    }

    /**
     * The ids run 1 to 5: signed-out before any login, cancelled for an empty account, then a real
     * login, a logout, and offline once the network is down.
     */
    @Test public void signsInAndOut() throws Exception {
        assertEquals(RESULT + "\"1\",\"signed-out\",\"{}\")", family("load", "{}"));
        device.call("@account", "");
        assertEquals(RESULT + "\"2\",\"cancelled\",\"{}\")", family("login", "{}"));
        device.call("@account", "owner@example.com");
        // On login the signal comes before the result, and on the logout that follows the order is
        // reversed.
        assertEquals(SESSION + "\n" + RESULT + "\"3\",\"ok\",\"{}\")", family("login", "{}"));
        assertEquals(RESULT + "\"4\",\"ok\",\"{}\")\n" + SESSION, family("logout", "{}"));
        device.call("@network", "down");
        assertTrue(family("login", "{}").contains("\"5\",\"offline\""));
    }

    @Test public void ownerSharesTheTripWithAMember() throws Exception {
        signIn("owner@example.com");
        // A new owner's trip has a uid made of "g-" plus the e-mail, owner true, empty events,
        // links and members, and ready false.
        assertTrue(family("load", "{}").contains("\"loaded\",\"{\\\"uid\\\":\\\"g-owner@example.com\\\",\\\"email\\\":\\\"owner@example.com\\\",\\\"owner\\\":true,"
                + "\\\"events\\\":[],\\\"links\\\":[],\\\"members\\\":[],\\\"ready\\\":false}\""));
        // The padded, mixed-case address comes back trimmed and lowercased in the member list
        // checked below.
        assertTrue(family("member-add", "{'email':' Second@Example.com '}").contains("\"ok\""));
        // Adding the owner's own address is refused as an input error.
        assertTrue(family("member-add", "{'email':'owner@example.com'}").contains(INPUT));
        assertTrue(family("link-save", "{'title':'Tickets','link':'https://drive.google.com/file/d/abcdefghij12345/view'}").contains("\"ok\""));
        // Only the first link is accepted; the same kind of link on another host is refused as an
        // input error.
        assertTrue(family("link-save", "{'title':'Other','link':'https://example.com/file'}").contains(INPUT));
        assertTrue(family("ready", "{'ready':true}").contains("\"ok\""));
        String loaded = family("load", "{}");
        assertTrue(loaded, loaded.contains("\\\"title\\\":\\\"Tickets\\\"") && loaded.contains("\\\"members\\\":[\\\"second@example.com\\\"],\\\"ready\\\":true"));
        // familyOpen launches a VIEW intent only for the accepted link shape. The same path on
        // another host, on the next line, produces no output.
        assertEquals("intent: android.intent.action.VIEW data=https://drive.google.com/file/d/abcdefghij12345/view",
                device.call("familyOpen", "https://drive.google.com/file/d/abcdefghij12345/view"));
        assertEquals("", device.call("familyOpen", "https://example.com/file/d/abcdefghij12345/view"));
        family("logout", "{}");
        signIn("second@example.com");
        loaded = family("load", "{}");
        // Seen from the member's account, the trip shows owner false, the saved link, an empty
        // member list and ready false.
        assertTrue(loaded, loaded.contains("\\\"owner\\\":false") && loaded.contains("Tickets") && loaded.contains("\\\"members\\\":[],\\\"ready\\\":false"));
        assertTrue(family("member-add", "{'email':'third@example.com'}").contains("\"denied\""));
        family("logout", "{}");
        signIn("third@example.com");
        // An account that was never added gets pending rather than loaded, and its writes are
        // denied on the next line.
        assertTrue(family("load", "{}").contains("\"pending\",\"{\\\"uid\\\":\\\"g-third@example.com\\\""));
        assertTrue(family("event-save", "{'title':'A','place':'','day':0,'time':'','end':''}").contains("\"denied\""));
    }

    @Test public void editsEventsByRevisionWhileTheAgendaWatches() throws Exception {
        signIn("owner@example.com");
        String watching = family("agenda", "{}");
        // An agenda watch pushes agenda-data under id "0" rather than a request id, so those
        // pushes can be told apart from request results.
        assertTrue(watching, watching.contains("\"agenda-watching\"") && watching.endsWith(RESULT + "\"0\",\"agenda-data\",\"{\\\"uid\\\":\\\"g-owner@example.com\\\",\\\"owner\\\":true,\\\"events\\\":[]}\")"));
        String saved = family("event-save", "{'id':'dinner','title':'Dinner','place':'Sannomiya','day':1,'time':'19:00','end':'20:30'}");
        // The first save of an event gives it rev 1, and the watch pushes the new list before the
        // save's own ok result.
        assertTrue(saved, saved.contains("\"0\",\"agenda-data\"") && saved.contains("\\\"rev\\\":1") && saved.endsWith("\"ok\",\"{}\")"));
        assertTrue(family("event-save", "{'id':'dinner','rev':1,'title':'Dinner','place':'','day':1,'time':'20:00','end':''}").contains("\\\"rev\\\":2"));
        // Saving with rev 1 again, after the save above moved the event to rev 2, is refused as a
        // change from another device.
        assertTrue(family("event-save", "{'id':'dinner','rev':1,'title':'Stale','place':'','day':1,'time':'20:00','end':''}").contains("\"error\",\"{\\\"message\\\":\\\"다른 기기에서"));
        assertTrue(family("event-delete", "{'id':'dinner','rev':1}").contains("다른 기기에서"));
        // A delete goes through only with the current rev 2, and the pushed list is then empty.
        assertTrue(family("event-delete", "{'id':'dinner','rev':2}").contains("\\\"events\\\":[]"));
        assertTrue(family("agenda-stop", "{}").contains("\"ok\""));
        // The expected string is built before family runs, so id + 1 equals the id this request
        // will get. With the watch stopped, the output holds only the result line.
        assertEquals(RESULT + "\"" + (id + 1) + "\",\"ok\",\"{}\")", family("event-save", "{'title':'Harbor','place':'','day':0,'time':'18:00','end':''}"));
    }

    @Test public void importsNewEventsAndValidatesInput() throws Exception {
        signIn("owner@example.com");
        String rows = "{'rows':[{'id':'kitano','title':'Kitano','place':'','day':2,'time':'10:00','end':'11:00'},{'id':'port','title':'Port','place':'','day':2,'time':'','end':''}]}";
        // Importing the same two rows a second time adds 0, because both ids already exist.
        assertTrue(family("event-import", rows).contains("\"ok\",\"{\\\"added\\\":2}\""));
        assertTrue(family("event-import", rows).contains("\"ok\",\"{\\\"added\\\":0}\""));
        // The replace gives both rows the id kitano, and a batch with a repeated id is refused as
        // a whole.
        assertTrue(family("event-import", rows.replace("'port'", "'kitano'")).contains(INPUT));
        // In order, these are refused: day 3, time 24:00, an end equal to the start, an end with
        // no start, a blank title, and an id containing a slash.
        for (String bad : new String[] {"{'title':'A','place':'','day':3,'time':'','end':''}", "{'title':'A','place':'','day':0,'time':'24:00','end':''}",
                "{'title':'A','place':'','day':0,'time':'10:00','end':'10:00'}", "{'title':'A','place':'','day':0,'time':'','end':'10:00'}",
                "{'title':' ','place':'','day':0,'time':'','end':''}", "{'id':'a/b','title':'A','place':'','day':0,'time':'','end':''}"})
            assertTrue(bad, family("event-save", bad).contains(INPUT));
        // A delete that carries no rev is an input error.
        assertTrue(family("event-delete", "{'id':'kitano'}").contains(INPUT));
        device.call("@network", "down");
        assertTrue(family("load", "{}").contains("\"offline\""));
    }

    @Test public void dropsResultsAfterLogout() throws Exception {
        signIn("owner@example.com");
        family("agenda", "{}");
        // A load whose reads are still to be answered when the user logs out is never answered.
        ViewGroup content = device.activity().findViewById(android.R.id.content);
        // The WebView is the first child of the frame inside the content view, and "KobeNative" is
        // the name its JavaScript interface is registered under.
        Object bridge = shadowOf((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getJavascriptInterface("KobeNative");
        // Calling the bridge directly, not through HostDevice, queues both requests before any of
        // their work has run.
        Method request = bridge.getClass().getDeclaredMethod("familyRequest", String.class, String.class, String.class);
        // setAccessible lets the call go through even when the bridge class or method is not
        // public.
        request.setAccessible(true);
        request.invoke(bridge, "8", "load", "{}");
        request.invoke(bridge, "9", "logout", "{}");
        // After the queued work runs, only the logout result and the signal appear, with no line
        // at all for request 8.
        assertEquals(RESULT + "\"9\",\"ok\",\"{}\")\n" + SESSION, device.call("@wait", "0"));
        // After logout, even an empty event-save is answered signed-out.
        assertEquals(RESULT + "\"10\",\"signed-out\",\"{}\")", device.call("familyRequest", "10", "event-save", "{}"));
    }
}
