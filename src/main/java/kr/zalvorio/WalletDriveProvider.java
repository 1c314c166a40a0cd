package kr.zalvorio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WalletDriveProvider extends ContentProvider {
    static final String DRIVE_PACKAGE = "com.google.android.apps.docs";
    private static final String FOLDER = "reservation-wallet";

    static Uri uri(Context context, String id) {
        return new Uri.Builder().scheme("content")
            .authority(context.getPackageName() + ".walletdrive").appendPath("doc").appendPath(id).build();
    }

    static Doc find(Context context, String id) {
        // The id must be lowercase hex in 8-4-4-4-12 form, which also keeps slashes and dots out
        // of the file name built below.
        if (context == null || id == null || !id.matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")) return null;
        try {
            JSONArray documents = new JSONArray(context.getSharedPreferences("wallet-meta-private-v17", Context.MODE_PRIVATE)
                .getString("documents", "[]"));
            File folder = new File(context.getNoBackupFilesDir(), FOLDER);
            File file = new File(folder, id + ".local");
            // The file must exist, be non-empty and be at most 12,582,912 bytes (12 MiB).
            if (!file.isFile() || file.length() < 1 || file.length() > 12_582_912L) return null;
            // The first entry whose id matches decides the result. An image entry whose header is
            // none of the three types falls through to later entries and finally to null.
            for (int i = 0; i < documents.length(); i++) {
                JSONObject document = documents.optJSONObject(i);
                if (document == null || !id.equals(document.optString("id"))) continue;
                String title = document.optString("title", "Kobe Trip");
                if ("PDF".equals(document.optString("kind"))) {
                    return new Doc(file, title, "application/pdf", ".pdf");
                }
                // Detect the image type from the file header only
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the header is parsed, filling outMimeType without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if ("image/jpeg".equals(options.outMimeType)) return new Doc(file, title, "image/jpeg", ".jpg");
                if ("image/png".equals(options.outMimeType)) return new Doc(file, title, "image/png", ".png");
                if ("image/webp".equals(options.outMimeType)) return new Doc(file, title, "image/webp", ".webp");
            }
        } catch (Exception ignored) {}
        return null;
    }

    private Doc doc(Uri uri) {
        Context context = getContext();
        if (context == null || uri == null || !"content".equals(uri.getScheme())
            || !(context.getPackageName() + ".walletdrive").equals(uri.getAuthority())
            || uri.getQuery() != null || uri.getFragment() != null
            || uri.getPathSegments().size() != 2 || !"doc".equals(uri.getPathSegments().get(0))) return null;
        String id = uri.getLastPathSegment();
        // Rebuilding the URI from the decoded id and comparing it rejects any incoming URI whose
        // form differs from the canonical one.
        if (!uri(context, id).equals(uri)) return null;
        return find(context, id);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { Doc d = doc(uri); return d == null ? null : d.mime; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Default columns when the caller asks for none.
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection);
        Doc doc = doc(uri);
        if (doc != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Requested columns other than display name and size stay null in the row.
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = doc.filename();
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = doc.file.length();
            }
            cursor.addRow(row);
        }
        // For an unknown or invalid URI the cursor has the requested columns but no rows.
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Doc doc = doc(uri);
        // Only mode "r" is accepted; "w", "rw" and others throw as if the document were missing.
        if (doc == null || !"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(doc.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }

    static final class Doc {
        final File file; final String title; final String mime; final String extension;
        Doc(File file, String title, String mime, String extension) {
            this.file = file; this.title = title; this.mime = mime; this.extension = extension;
        }
        String filename() {
            // Every character except letters, digits, space, dot, underscore, parentheses and
            // hyphen becomes a space; e.g. a PDF titled "Hotel/Booking" becomes "Hotel
            // Booking.pdf".
            String safe = title.replaceAll("[^\\p{L}\\p{N} ._()\\-]", " ").trim();
            if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) safe = "Kobe Trip";
            // The extension check ignores case, so a PDF titled "scan.PDF" keeps its name without
            // a second extension.
            return safe.toLowerCase(Locale.ROOT).endsWith(extension) ? safe : safe + extension;
        }
    }
}
