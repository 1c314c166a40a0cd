/*
 * Tests the reservation wallet. Documents picked through walletAdd and "@pick" are copied into app
 * storage, listed newest first, viewed page by page and handed to another app through a read-only
 * content URI. Type, pixel bounds, size and count are all limited. Results arrive as
 * kobeWalletNative calls with a status and a payload. A PDFBox helper builds PDFs with a chosen
 * page count, and the sample ticket PDF and PNG come from start-example.
 */
package kr.zalvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * The same error covers a text file and a PNG whose header bounds are too large.
     */
    private static final String TYPE_ERROR = "\"error\",\"PDF, JPG, PNG 또는 WEBP 파일을 선택해 주세요.\"";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final HostDevice device = new HostDevice();

    @Before public void start() throws Exception { device.start(); }

    private String add(String title, String path) throws Exception {
        device.call("walletAdd", title, "Day 1");
        return device.call("@pick", path);
    }

    /**
     * Writes a temp PDF of blank A4 pages; with zero pages it gives the file that the open check
     * refuses.
     */
    private String pdf(int pages) throws Exception {
        File file = temp.newFile();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) document.addPage(new PDPage(PDRectangle.A4));
            document.save(file);
        }
        return file.getPath();
    }

    @Test public void addsListsAndDeletesNewestFirst() throws Exception {
        String saved = add("Hotel", "start-example/ticket.pdf");
        // A save reports saving first and then saved, with the updated list.
        assertTrue(saved, saved.startsWith("js: window.kobeWalletNative && window.kobeWalletNative(\"saving\""));
        assertTrue(saved, saved.contains("(\"saved\",\"[{\\\"id\\\""));
        // The second document appears before the first, so the newest entry is listed first.
        assertTrue(add("Boarding pass", "start-example/ticket.png").matches("(?s).*saved.*Boarding pass.*Hotel.*"));
        assertTrue(device.call("walletList").matches("(?s).*\"ready\".*Boarding pass.*kind.*이미지.*Hotel.*PDF.*"));
        // Here ticket:0 names the newest entry, Boarding pass, so only Hotel remains.
        String deleted = device.call("walletDelete", "ticket:0");
        assertTrue(deleted, deleted.contains("\"deleted\"") && deleted.contains("Hotel") && !deleted.contains("Boarding"));
    }

    @Test public void picksOneAtATimeAndAnswersCancel() throws Exception {
        device.call("walletAdd", "Hotel", "");
        // Only one picker may be open at a time, so a second walletAdd is refused.
        assertTrue(device.call("walletAdd", "Other", "").contains("\"error\",\"이미 파일 선택 화면이 열려 있습니다.\""));
        assertTrue(device.call("@pick").contains("\"cancelled\""));
    }

    @Test public void viewsPdfPagesAndImages() throws Exception {
        add("Hotel", "start-example/ticket.pdf");
        add("Boarding pass", "start-example/ticket.png");
        // ticket:1 is Hotel, the sample PDF, which shows three pages rendered at 1447x2048.
        assertTrue(device.call("walletView", "ticket:1").endsWith("viewer: Hotel | 1 / 3 | image 1447x2048"));
        assertTrue(device.call("@viewer", "next").endsWith("viewer: Hotel | 2 / 3 | image 1447x2048"));
        device.call("@viewer", "next");
        // On the last page, next produces no output, and prev then goes back to page 2.
        assertEquals("", device.call("@viewer", "next"));
        assertTrue(device.call("@viewer", "prev").endsWith("viewer: Hotel | 2 / 3 | image 1447x2048"));
        device.call("@viewer", "zoom");
        assertEquals("viewer: closed", device.call("@viewer", "close"));
        // An image shows a fixed label instead of a page count, and its own 40x24 size.
        assertTrue(device.call("walletView", "ticket:0").endsWith("viewer: Boarding pass | 이 기기에 저장됨 | image 40x24"));
        device.call("@viewer", "close");
        // An id that is well formed but matches nothing is answered missing.
        assertTrue(device.call("walletView", "01234567-89ab-cdef-0123-456789abcdef").contains("(\"missing\""));
    }

    @Test public void handsTheDocumentToDriveReadOnly() throws Exception {
        // The slash in the title becomes a space in the shared file name, Hotel Booking.pdf.
        add("Hotel/Booking", "start-example/ticket.pdf");
        String shared = device.call("walletDriveUpload", "ticket:0");
        assertTrue(shared, shared.contains("\"drive-opened\"") && shared.contains("intent: android.intent.action.SEND type=application/pdf "
                + "package=com.google.android.apps.docs stream=content://kr.zalvorio.family.walletdrive/doc/"));
        long size = new File("start-example/ticket.pdf").length();
        // "@drive" reports what the receiving app reads: the name, type and size, and a byte count
        // equal to the file's length.
        assertEquals("drive: name=Hotel Booking.pdf size=" + size + " type=application/pdf bytes=" + size, device.call("@drive"));
        Uri uri = Uri.parse(shared.substring(shared.indexOf("content://")));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A URI with an extra query parameter, a trailing slash or /docs/ has no type and no rows,
        // so only the exact URI is served.
        for (Uri other : new Uri[] {uri.buildUpon().appendQueryParameter("x", "1").build(), Uri.parse(uri + "/"),
                Uri.parse(uri.toString().replace("/doc/", "/docs/"))}) {
            assertEquals(null, resolver.getType(other));
            assertEquals(0, resolver.query(other, null, null, null, null).getCount());
        }
        try {
            // Opening the URI for writing must throw FileNotFoundException; reaching the next line
            // fails the test.
            resolver.openFileDescriptor(uri, "w");
            throw new AssertionError("opened for writing");
        } catch (FileNotFoundException expected) { }
    }

    @Test public void checksTypeBoundsAndPages() throws Exception {
        File text = temp.newFile("notes.txt");
        Files.writeString(text.toPath(), "not a ticket");
        assertTrue(add("Notes", text.getPath()).contains(TYPE_ERROR));
        // A PNG header claiming 30000 x 10 pixels is refused from its bounds alone.
        byte[] png = Files.readAllBytes(new File("start-example/ticket.png").toPath());
        // Offsets 16 and 20 hold the IHDR width and height. The CRC over the 17 bytes from offset
        // 12 (the chunk type plus 13 data bytes) is rewritten at offset 29, so the header stays
        // valid and only its bounds can cause the refusal.
        ByteBuffer header = ByteBuffer.wrap(png).putInt(16, 30000).putInt(20, 10);
        CRC32 crc = new CRC32();
        crc.update(png, 12, 17);
        header.putInt(29, (int) crc.getValue());
        File wide = temp.newFile("wide.png");
        Files.write(wide.toPath(), png);
        assertTrue(add("Wide", wide.getPath()).contains(TYPE_ERROR));
        assertTrue(add("Empty PDF", pdf(0)).contains("\"error\",\"PDF를 열 수 없습니다."));
        // A zero-byte file is refused with its own error, separate from the type check.
        assertTrue(add("Empty", temp.newFile().getPath()).contains("\"error\",\"빈 파일은 보관할 수 없습니다."));
        // None of the refused files left an entry behind.
        assertTrue(device.call("walletList").contains("(\"ready\",\"[]\")"));
    }

    @Test public void keepsAtMost24DocumentsOf12MiB() throws Exception {
        File big = temp.newFile("big.pdf");
        // The file starts with "%PDF-" and is padded with zeros to 12 MiB plus one byte, so it is
        // refused only for its size.
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) { file.write("%PDF-".getBytes()); file.setLength(12 * 1024 * 1024 + 1); }
        assertTrue(add("Big", big.getPath()).contains("\"error\",\"파일은 1개당 12MB 이하만 보관할 수 있습니다.\""));
        String one = pdf(1);
        // The same file is saved 24 times and each is accepted; the 25th save is refused.
        for (int i = 0; i < 24; i++) assertTrue(add("Ticket " + i, one).contains("\"saved\""));
        assertTrue(add("One more", one).contains("\"error\",\"문서를 최대 24개까지 보관할 수 있습니다.\""));
    }

    @Test public void sweepsOrphanCopiesAtStart() throws Exception {
        add("Hotel", "start-example/ticket.pdf");
        File folder = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "reservation-wallet");
        File orphan = new File(folder, "01234567-89ab-cdef-0123-456789abcdef.local"), other = new File(folder, "notes.local");
        assertTrue(orphan.createNewFile() && other.createNewFile());
        // Starting a new HostDevice runs the sweep. It removes the file whose name has the UUID
        // form with ".local" and keeps "notes.local".
        new HostDevice().start();
        assertFalse(orphan.exists());
        assertTrue(other.exists());
        assertEquals(2, folder.list().length);
    }
}
