/*
 * Fetches a small JSON release descriptor over HTTPS and checks it. The result is a Release with
 * an integer version code, a dotted version name and up to five bulleted notes. fetch opens the
 * fixed feed address with no caching and no redirects. It reads at most MAX_BYTES within time
 * limits and passes the text to parse. Any HTTP, size or format problem ends as an IOException.
 * newer compares a parsed release against the installed version code.
 */
package kr.zalvorio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class KobeUpdateFeed {
    static final String SITE = "https://updates.example/";
    static final String FEED = SITE + "update.json";
    static final String PKG = "kr.zalvorio.family";
    /**
     * Cap applied to the declared content length, to the bytes actually read and to the string
     * handed to parse.
     */
    static final int MAX_BYTES = 8192;
    static final class Release {
        final int code; final String version, notes;
        Release(int code, String version, String notes){this.code=code;this.version=version;this.notes=notes;}
    }
    /**
     * A null release is never newer; e.g. code 12 against installed 11 is newer, 12 against 12 is
     * not.
     */
    static boolean newer(Release release, long installed) { return release != null && release.code > installed; }
    static Release parse(String raw) throws Exception {
        if (raw == null || raw.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IOException("feed-size");
        JSONObject json = new JSONObject(raw);
        Object schema = json.opt("schema"), code = json.opt("versionCode"), name = json.opt("versionName");
        // Requires schema to be exactly the integer 1, a positive integer versionCode and the
        // expected packageName. versionName must be two to four dot-separated groups of up to five
        // digits, e.g. "1.4" or "2.10.3", but not "1" or "1.2.3.4.5".
        if (!Integer.valueOf(1).equals(schema) || !(code instanceof Integer)
                || ((Integer) code) < 1 || !PKG.equals(json.opt("packageName"))
                || !(name instanceof String) || !((String) name).matches("[0-9]{1,5}(\\.[0-9]{1,5}){1,3}"))
            throw new IOException("feed-format");
        JSONArray rawNotes = json.optJSONArray("notes");
        StringBuilder notes = new StringBuilder();
        // Only the first five array slots are examined; skipped non-strings and blank notes do not
        // pull in later entries, so fewer than five bullets can result.
        if (rawNotes != null) for (int i = 0; i < Math.min(5, rawNotes.length()); i++) {
            Object item = rawNotes.opt(i); if (!(item instanceof String)) continue;
            // Control characters become spaces and whitespace runs collapse to one space, so each
            // note stays on a single line.
            String note = ((String) item).replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
            if (note.isEmpty()) continue;
            if (notes.length() > 0) notes.append('\n');
            // Notes longer than 160 characters are cut at 160, and bullets are joined with
            // newlines.
            notes.append("• ").append(note, 0, Math.min(note.length(), 160));
        }
        return new Release((Integer) code, (String) name, notes.toString());
    }
    static Release fetch() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(FEED).openConnection();
        try {
            connection.setConnectTimeout(3_500); connection.setReadTimeout(4_500);
            // Redirects are not followed, so any 3xx response fails the 200 check below.
            connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // getContentLength returns -1 when the length is unknown, which passes this check; the
            // read loop then enforces the cap.
            if (connection.getResponseCode() != 200 || connection.getContentLength() > MAX_BYTES)
                throw new IOException("feed-http");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                long started = System.nanoTime(); byte[] buffer = new byte[1024];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // Stops when the total would exceed the cap, or when reading has run longer
                    // than six seconds overall on top of the per-read timeout.
                    if (output.size() + count > MAX_BYTES || System.nanoTime() - started > 6_000_000_000L)
                        throw new IOException("feed-read");
                    output.write(buffer, 0, count);
                }
                return parse(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }
}
