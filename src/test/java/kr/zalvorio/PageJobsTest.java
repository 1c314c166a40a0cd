/*
 * Exercises MainActivity's page jobs through HostDevice: link routing, sharing and copying text,
 * backup export and import through document pickers, the saved state while a picker is open, and
 * Back. Each call returns the effects it caused as text lines, such as intents, toasts, clipboard
 * contents, page loads and JavaScript calls, and the tests compare those lines.
 */
package kr.zalvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Links, share, copy, backup and Back, each through MainActivity's KobeNative and its WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * Gives each test fresh files to act as the documents the picker returns.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final HostDevice device = new HostDevice();

    @Before public void start() throws Exception { device.start(); }

    @Test public void linksOpenOnlyWhatIsListed() throws Exception {
        // A tel: link becomes DIAL. The maps URL is sent to the maps package. The listed host
        // opens a plain VIEW. Anything else gets a toast. The app's own origin loads inside the
        // WebView.
        assertEquals("intent: android.intent.action.DIAL data=tel:+81783211234", device.call("@open", "tel:+81783211234"));
        assertEquals("intent: android.intent.action.VIEW data=https://www.google.com/maps/place?cid=42 package=com.google.android.apps.maps",
                device.call("@open", "https://www.google.com/maps/place?cid=42"));
        assertEquals("intent: android.intent.action.VIEW data=https://tabelog.com/hyogo/", device.call("@open", "https://tabelog.com/hyogo/"));
        assertEquals("toast: 지원하지 않는 링크입니다.", device.call("@open", "https://goo.gl/other"));
        assertEquals("load: https://offline.zalvorio.invalid/index.html", device.call("@open", "https://offline.zalvorio.invalid/index.html"));
    }

    @Test public void sharesAndCopiesText() throws Exception {
        assertEquals("intent: android.intent.action.CHOOSER [android.intent.action.SEND type=text/plain text=Day 1: Kitano]",
                device.call("shareItinerary", "Day 1: Kitano"));
        // Text that is only whitespace shares nothing.
        assertEquals("", device.call("shareItinerary", "   "));
        assertEquals("toast: 복사했습니다\nclipboard: Harborland", device.call("copy", "Harborland"));
    }

    @Test public void exportsABackupAndImportsItBack() throws Exception {
        File file = temp.newFile("backup.json");
        // The export opens a create-document picker for JSON and holds the backup until a file is
        // picked.
        assertEquals("intent: android.intent.action.CREATE_DOCUMENT type=application/json", device.call("exportBackup", "{'days':3}"));
        // An import requested while the export picker is open produces no output, and the next
        // pick still completes the export.
        assertEquals("", device.call("importBackup"));
        assertTrue(device.call("@pick", file.getPath()).contains("kobeBackupNative(\"exported\",\"\")"));
        // The single-quoted input is written back with double quotes, so the backup is stored as
        // rewritten JSON, not as the text it was given.
        assertEquals("{\"days\":3}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        device.call("importBackup");
        assertTrue(device.call("@pick", file.getPath()).contains("kobeBackupNative(\"imported\",\"{\\\"days\\\":3}\")"));
        device.call("importBackup");
        // "@pick" with no path cancels the picker.
        assertTrue(device.call("@pick").contains("kobeBackupNative(\"cancelled\",\"\")"));
    }

    @Test public void keepsAPendingExportOutOfTheSavedState() throws Exception {
        File file = temp.newFile("backup.json");
        // The backup is over 300 KiB, far above the 50 KB limit checked below.
        String backup = "{\"notes\":\"" + "x".repeat(300 * 1024) + "\"}";
        device.call("exportBackup", backup);
        // The binder carries the saved state when the save picker covers the activity; Android asks for under 50 KB.
        Matcher saved = Pattern.compile("saved state: ([0-9]+) bytes").matcher(device.call("@recreate"));
        assertTrue(saved.find());
        // The saved state stays under 50 KB, yet the pick below still writes the whole backup, so
        // the pending text is kept outside the Bundle.
        assertTrue(saved.group(1), Integer.parseInt(saved.group(1)) < 50 * 1024);
        assertTrue(device.call("@pick", file.getPath()).contains("kobeBackupNative(\"exported\",\"\")"));
        assertEquals(backup, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test public void refusesBackupsOver512KB() throws Exception {
        // A backup of 512 KiB plus one byte is refused on export, and a file of that size is
        // refused on import.
        String big = "x".repeat(512 * 1024 + 1);
        assertTrue(device.call("exportBackup", big).contains("kobeBackupNative(\"error\",\"512KB"));
        File file = temp.newFile("big.json");
        Files.write(file.toPath(), big.getBytes(StandardCharsets.UTF_8));
        device.call("importBackup");
        assertTrue(device.call("@pick", file.getPath()).contains("kobeBackupNative(\"error\",\"512KB"));
    }

    @Test public void backClosesUnlessThePageHandledIt() throws Exception {
        // When the page's appBack answers true, the page has handled Back and the activity keeps
        // running. A null answer finishes the activity.
        assertEquals("js: window.appBack && appBack()", device.call("@back", "true"));
        assertFalse(device.activity().isFinishing());
        assertTrue(device.call("@back", "null").endsWith("activity finishing"));
    }
}
