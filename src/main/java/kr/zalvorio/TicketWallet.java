/*
 * Keeps ticket documents that the user picks (PDF, JPEG, PNG or WEBP) as local copies in a
 * no-backup folder, with their metadata held as one JSON array in private SharedPreferences. A
 * pick call opens the system document picker, and onActivityResult must then receive the result;
 * saveState carries the pending title and event across activity recreation in between. Copying,
 * checking, listing, deleting and rendering all run in order on one background executor, and each
 * outcome goes back to the activity through walletResult as a type string plus a JSON list or a
 * message. Stored files can be opened in a full-screen viewer with paging and zoom, or handed to
 * the Drive app.
 */
package kr.zalvorio;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class TicketWallet {
    /**
     * PICK is the request code matched in onActivityResult. The limits are 12 MiB per file, 80 MiB
     * in total and 24 documents, and save enforces them.
     */
    private static final int PICK = 453, MAX_BYTES = 12 * 1024 * 1024, MAX_TOTAL = 80 * 1024 * 1024, MAX_DOCS = 24;
    /**
     * A single thread runs every metadata and file task in submission order, so a save, delete or
     * list never interleaves with another. Being static, it is shared by every instance, so a
     * recreated activity's wallet queues behind the tasks of the one before it.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final File folder;
    /**
     * pendingName is non-null only while a picker is open. pick relies on that to refuse a second
     * picker, and pendingEvent travels with it.
     */
    private String pendingName, pendingEvent;

    TicketWallet(MainActivity activity, Bundle saved) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("wallet-meta-private-v17", Context.MODE_PRIVATE);
        // getNoBackupFilesDir keeps the copies out of automatic backup.
        folder = new File(activity.getNoBackupFilesDir(), "reservation-wallet");
        if (saved != null) {
            pendingName = saved.getString("wallet-name");
            pendingEvent = saved.getString("wallet-event");
        }
        // Queued first, the orphan sweep runs before any later task from this instance.
        IO.execute(this::removeOrphans);
    }

    void saveState(Bundle b) {
        if (pendingName != null) {
            b.putString("wallet-name", pendingName);
            b.putString("wallet-event", pendingEvent);
        }
    }

    /**
     * A missing or unparsable value reads as an empty list, so callers never see an exception from
     * here.
     */
    private JSONArray rows() {
        try {
            return new JSONArray(prefs.getString("documents", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private boolean write(JSONArray rows) {
        // commit writes synchronously and reports success, and save and delete treat a false
        // result as failure.
        return prefs.edit().putString("documents", rows.toString()).commit();
    }

    // Replaces control and bidi override characters, then trims and caps the length.
    private static String clean(String s, int max) {
        // Null becomes an empty string. The cap counts UTF-16 chars after trimming, so an 85-char
        // name cut at 80 keeps its first 80.
        if (s == null) return "";
        String t = s.replaceAll("[\\p{Cc}\\u202A-\\u202E\\u2066-\\u2069]", " ").trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    private static boolean validId(String id) {
        // Accepts only lowercase hex in the 8-4-4-4-12 form that UUID.toString produces. Because
        // the id becomes a file name, an id holding '/' or '.' never reaches file().
        return id != null && id.matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    }

    private File file(String id) {
        return new File(folder, id + ".local");
    }

    // Deletes stored files that no longer have a metadata row.
    private void removeOrphans() {
        // listFiles returns null when the folder does not exist yet, in which case there is
        // nothing to sweep.
        File[] files = folder.listFiles();
        if (files == null) return;
        HashSet<String> keep = new HashSet<>();
        JSONArray rows = rows();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && validId(row.optString("id")))
                keep.add(row.optString("id") + ".local");
        }
        for (File file : files) {
            String name = file.getName();
            // The 6 is the length of ".local". Files whose names are not UUID-shaped are never
            // touched.
            if (name.endsWith(".local") && validId(name.substring(0, name.length() - 6)) && !keep.contains(name))
                file.delete();
        }
    }

    /**
     * No thread switch happens here, so the result is delivered on whichever thread calls it,
     * which for most results is the IO thread.
     */
    private void reply(String type, String rows) {
        activity.walletResult(type, rows);
    }

    /**
     * Rows that are malformed or whose file is gone are left out of the result but are not removed
     * from storage. Every list sent to the activity passes through this filter.
     */
    private JSONArray available() {
        JSONArray out = new JSONArray();
        JSONArray rows = rows();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || !validId(row.optString("id"))) continue;
            if (file(row.optString("id")).isFile()) out.put(row);
        }
        return out;
    }

    void list() {
        IO.execute(() -> reply("ready", available().toString()));
    }

    void pick(String displayName, String eventText) {
        // A second call while the picker is still pending is refused.
        if (pendingName != null) {
            reply("error", "이미 파일 선택 화면이 열려 있습니다.");
            return;
        }
        pendingName = clean(displayName, 80);
        pendingEvent = clean(eventText, 120);
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*").putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                            "application/pdf", "image/jpeg", "image/png", "image/webp"});
            activity.startActivityForResult(i, PICK);
        } catch (Exception e) {
            // Clearing the pending state here lets a later pick try again.
            pendingEvent = pendingName = null;
            reply("error", "파일 선택 화면을 열 수 없습니다.");
        }
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller hand other request codes to other handlers.
        if (requestCode != PICK) return false;
        final String name = pendingName, event = pendingEvent;
        // The pending state is cleared before any check, so every outcome, including cancel,
        // allows the next pick.
        pendingEvent = pendingName = null;
        final Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            reply("cancelled", "");
            return true;
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            reply("error", "파일 선택 화면에서 PDF 또는 이미지를 선택해 주세요.");
            return true;
        }
        // The "saving" notice goes out first, and save later reports "saved" or "error".
        reply("saving", "선택한 문서를 이 기기에 복사하는 중입니다.");
        IO.execute(() -> save(uri, name, event));
        return true;
    }

    private void save(Uri uri, String name, String event) {
        File target = null;
        try {
            JSONArray current = available();
            // Counts and sizes are taken from available(), so rows without a file use no quota.
            if (current.length() >= MAX_DOCS) throw new TicketError("문서를 최대 24개까지 보관할 수 있습니다.");
            long remaining = MAX_TOTAL;
            // The quota left is 80 MiB minus the real lengths of the stored files. For example, 70
            // MiB stored leaves 10 MiB.
            for (int i = 0; i < current.length(); i++)
                remaining -= file(current.getJSONObject(i).getString("id")).length();
            if (remaining <= 0) throw new TicketError("이 기기의 티켓 보관 용량 80MB를 사용했습니다.");
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException();
            String id = UUID.randomUUID() + "";
            target = file(id);
            long copied = 0;
            // Streams in 16 KB chunks and stops at the first chunk that crosses a limit. With 10
            // MiB left, an 11 MiB file fails on the quota check, while a 13 MiB file trips the 12
            // MiB per-file check first. Either way, the finally block deletes the partial copy.
            try (InputStream in = readSource(uri); FileOutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[16384];
                int got;
                while ((got = in.read(buf)) != -1) {
                    copied += got;
                    if (copied > MAX_BYTES) throw new TicketError("파일은 1개당 12MB 이하만 보관할 수 있습니다.");
                    if (copied > remaining) throw new TicketError("이 기기의 티켓 보관 용량은 80MB입니다.");
                    out.write(buf, 0, got);
                }
            }
            if (copied == 0) throw new TicketError("빈 파일은 보관할 수 없습니다. 원본 파일을 확인해 주세요.");
            // The type comes from the copied bytes, not from the picker's MIME type.
            boolean pdf = isPdf(target);
            if (!pdf) {
                BitmapFactory.Options o = options(target);
                String type = o.outMimeType;
                // Image bounds are read without decoding pixels. Sizes up to 20000 px a side and
                // 120 million pixels pass, so 12000 x 12000 (144 million) is rejected while 10000
                // x 12000 passes.
                if (!("image/jpeg".equals(type) || "image/png".equals(type) || "image/webp".equals(type))
                        || o.outWidth < 1 || o.outHeight < 1 || o.outWidth > 20000 || o.outHeight > 20000
                        || (long) o.outWidth * o.outHeight > 120_000_000L)
                    throw new TicketError("PDF, JPG, PNG 또는 WEBP 파일을 선택해 주세요.");
            } else {
                // A document PdfRenderer cannot open, such as one with a password, or one with no
                // pages, is turned into the user-facing PDF error.
                try (ParcelFileDescriptor p = ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer r = new PdfRenderer(p)) {
                    if (r.getPageCount() < 1) throw new IllegalArgumentException();
                } catch (Exception e) {
                    throw new TicketError("PDF를 열 수 없습니다. 잠금이 설정됐거나 손상된 파일인지 확인해 주세요.");
                }
            }
            // An empty cleaned name falls back to a default label chosen by kind. event was
            // already cleaned in pick, so it is stored as given.
            JSONObject row = new JSONObject().put("id", id).put("title", clean(name, 80).isEmpty() ? (pdf ? "PDF 문서" : "티켓 이미지") : clean(name, 80))
                    .put("event", event == null ? "" : event).put("kind", pdf ? "PDF" : "이미지").put("bytes", copied);
            // The new row goes first, so lists come out newest first.
            JSONArray updated = new JSONArray().put(row);
            for (int i = 0; i < current.length(); i++) updated.put(current.get(i));
            if (!write(updated)) throw new IllegalStateException();
            // The document is stored now; keep the file even if reporting fails.
            target = null;
            reply("saved", updated.toString());
        } catch (TicketError e) {
            reply("error", e.getMessage());
        } catch (Exception e) {
            reply("error", "파일을 저장하지 못했습니다. 기기의 여유 공간과 파일을 확인해 주세요.");
        } finally {
            // Any failure before the metadata write removes the copied file, so a file never
            // exists without its row.
            if (target != null) target.delete();
        }
    }

    private InputStream readSource(Uri uri) throws TicketError {
        try {
            // openInputStream can return null as well as throw. FileNotFoundException,
            // SecurityException and null all become the same user message, while other exceptions
            // fall through to save's generic handler.
            InputStream input = activity.getContentResolver().openInputStream(uri);
            if (input != null) return input;
        } catch (FileNotFoundException | SecurityException ignored) {
        }
        throw new TicketError("원본 파일을 읽지 못했습니다. 기기에 다운로드한 파일을 다시 선택해 주세요.");
    }

    // Checks for the "%PDF-" header.
    private static boolean isPdf(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // A file shorter than five bytes yields -1 from read and fails the comparison.
            return in.read() == '%' && in.read() == 'P' && in.read() == 'D' && in.read() == 'F' && in.read() == '-';
        }
    }

    private static BitmapFactory.Options options(File file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile returns no bitmap but fills outWidth, outHeight
        // and outMimeType. For data it cannot decode, outMimeType stays null, so save's type check
        // rejects it.
        BitmapFactory.decodeFile(file.getPath(), o);
        return o;
    }

    void delete(String id) {
        if (!validId(id)) return;
        IO.execute(() -> {
            // Rebuilds the list without the matching row. An unknown id still replies "deleted"
            // with the current list.
            JSONArray current = available(), updated = new JSONArray();
            JSONObject deleted = null;
            for (int i = 0; i < current.length(); i++) {
                JSONObject row = current.optJSONObject(i);
                if (id.equals(row.optString("id"))) deleted = row;
                else updated.put(row);
            }
            if (deleted != null) {
                try {
                    // The file is deleted before the rows are written. If the write then fails,
                    // available() already hides the row, so the document does not reappear.
                    if (file(id).exists() && !file(id).delete()) throw new IllegalStateException();
                    if (!write(updated)) throw new IllegalStateException();
                } catch (Exception e) {
                    reply("error", "문서를 삭제하지 못했습니다.");
                    return;
                }
            }
            reply("deleted", updated.toString());
        });
    }

    void driveUpload(String id) {
        if (!validId(id)) return;
        IO.execute(() -> {
            // The lookup and URI come from WalletDriveProvider. The intent is then built on the UI
            // thread because activity calls must run there.
            WalletDriveProvider.Doc doc = WalletDriveProvider.find(activity, id);
            if (doc == null) { reply("drive-error", "이 기기에서 문서를 찾지 못했습니다."); return; }
            Uri contentUri = WalletDriveProvider.uri(activity, id);
            activity.runOnUiThread(() -> {
                // The activity may have closed while the lookup ran on the IO thread.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // The intent targets the Drive app package by name. The read grant covers URIs in
                // the intent's ClipData, which is why the same URI is set there too.
                Intent i = new Intent(Intent.ACTION_SEND).setPackage(WalletDriveProvider.DRIVE_PACKAGE)
                        .setType(doc.mime).putExtra(Intent.EXTRA_STREAM, contentUri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setClipData(ClipData.newRawUri(doc.filename(), contentUri));
                try {
                    activity.startActivity(i);
                    reply("drive-opened", "Drive에서 가족 전용 폴더를 선택해 저장하세요. 저장한 파일의 링크를 복사한 뒤 이 화면에서 등록하세요.");
                } catch (ActivityNotFoundException e) {
                    reply("drive-error", "Google Drive 앱을 설치하거나 활성화한 뒤 다시 시도해 주세요. 이미 올린 파일은 Drive 링크만 등록할 수 있습니다.");
                } catch (RuntimeException e) {
                    reply("drive-error", "Drive를 열지 못했습니다. 문서 파일과 Drive 앱을 확인해 주세요.");
                }
            });
        });
    }

    void open(String id) {
        if (!validId(id)) return;
        IO.execute(() -> {
            // Only documents whose file still exists can be opened. For an unknown id, "missing"
            // returns the current list.
            JSONArray rows = available();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (id.equals(row.optString("id"))) {
                    activity.runOnUiThread(() -> {
                        if (!activity.isFinishing() && !activity.isDestroyed()) new Viewer(row).show();
                    });
                    return;
                }
            }
            reply("missing", rows.toString());
        });
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds. At density 2.75, dp(12) gives 33 + 0.5, which
        // truncates to 33.
        return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    // Decodes a downsampled bitmap and applies the EXIF orientation.
    private static Bitmap decode(File file) throws Exception {
        BitmapFactory.Options o = options(file);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 2600) o.inSampleSize *= 2;
        Bitmap b = BitmapFactory.decodeFile(file.getPath(), o);
        if (b == null) return null;
        Matrix m = new Matrix();
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            // A file with no readable EXIF keeps the normal orientation.
            orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) {
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.setRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.setRotate(-90);
                m.postScale(-1, 1);
                break;
            default:
                // Normal or unknown orientation returns the bitmap unchanged, with no copy.
                return b;
        }
        Bitmap oriented = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        // createBitmap can return its input unchanged, so the source is recycled only when a new
        // bitmap was made.
        if (oriented != b) b.recycle();
        return oriented;
    }

    /**
     * Each open builds one full-screen dialog over one stored file. token is bumped by every load
     * and by dismiss, so only the newest render is shown. count stays 1 until a PDF load reports
     * its page count.
     */
    private final class Viewer {
        final Dialog dialog;
        final ZoomView image;
        final Button prev, next, zoom;
        final TextView pageText;
        final File file;
        final boolean pdf;
        int index, count = 1, token;

        Viewer(JSONObject row) {
            file = TicketWallet.this.file(row.optString("id"));
            pdf = "PDF".equals(row.optString("kind"));
            dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
            // FLAG_SECURE blocks screenshots and display on non-secure screens while the ticket is
            // shown.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.rgb(16, 34, 63));
            LinearLayout top = new LinearLayout(activity);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setPadding(dp(12), dp(5), dp(8), dp(5));
            TextView title = new TextView(activity);
            title.setTextColor(Color.WHITE);
            title.setTextSize(18);
            title.setMaxLines(2);
            title.setText(row.optString("title"));
            top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button close = button("닫기");
            top.addView(close);
            close.setOnClickListener(v -> dialog.dismiss());
            root.addView(top);
            image = new ZoomView();
            image.setContentDescription("보관한 티켓 이미지");
            root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout bottom = new LinearLayout(activity);
            bottom.setGravity(Gravity.CENTER);
            bottom.setPadding(dp(4), 0, dp(4), dp(4));
            prev = button("이전");
            next = button("다음");
            zoom = button("확대");
            pageText = new TextView(activity);
            pageText.setTextColor(Color.WHITE);
            pageText.setGravity(Gravity.CENTER);
            bottom.addView(prev);
            bottom.addView(pageText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bottom.addView(next);
            bottom.addView(zoom);
            // Images have a single page, so paging controls are hidden for them.
            if (!pdf) {
                prev.setVisibility(View.GONE);
                next.setVisibility(View.GONE);
            }
            prev.setOnClickListener(v -> {
                if (index > 0) {
                    index--;
                    load();
                }
            });
            next.setOnClickListener(v -> {
                if (index < count - 1) {
                    index++;
                    load();
                }
            });
            zoom.setOnClickListener(v -> image.toggleZoom());
            root.addView(bottom);
            dialog.setContentView(root);
            dialog.setOnDismissListener(x -> {
                // Bumping token on dismiss makes a render still in flight recycle its bitmap
                // instead of showing it.
                token++;
                image.setImageDrawable(null);
            });
        }

        private Button button(String text) {
            Button b = new Button(activity);
            b.setText(text);
            b.setMinWidth(dp(52));
            b.setMinimumWidth(dp(52));
            b.setTextSize(13);
            return b;
        }

        void show() {
            dialog.show();
            load();
        }

        // Renders the current image or PDF page off the UI thread; stale results are dropped by token.
        void load() {
            // index is captured now because the user may page again before the task runs. All
            // buttons stay disabled until the result arrives.
            final int current = index, my = ++token;
            prev.setEnabled(false);
            next.setEnabled(false);
            zoom.setEnabled(false);
            pageText.setText("불러오는 중…");
            image.setImageDrawable(null);
            // Rendering waits on the shared executor, so it queues behind any save or delete
            // already submitted.
            IO.execute(() -> {
                Bitmap bitmap = null;
                int pages = 1;
                try {
                    if (!pdf) bitmap = decode(file);
                    else try (ParcelFileDescriptor p = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                              PdfRenderer r = new PdfRenderer(p);
                              PdfRenderer.Page page = r.openPage(current)) {
                        pages = r.getPageCount();
                        // The page is scaled so its long side is 2048 px. A 595 x 842 pt page
                        // gives s of about 2.432 and a bitmap of about 1447 x 2048.
                        float s = 2048f / Math.max(page.getWidth(), page.getHeight());
                        bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * s)),
                                Math.max(1, Math.round(page.getHeight() * s)), Bitmap.Config.ARGB_8888);
                        // The bitmap is filled white first so the rendered page has a white
                        // background.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    } catch (OutOfMemoryError | Exception e) {
                        // A bitmap made before a render failure is recycled here so it does not
                        // leak.
                        if (bitmap != null) bitmap.recycle();
                        bitmap = null;
                    }
                } catch (OutOfMemoryError | Exception e) {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                final int total = pages;
                activity.runOnUiThread(() -> {
                    // A newer load or a dismiss means this result is stale, so it is dropped.
                    if (my != token || !dialog.isShowing()) {
                        if (result != null) result.recycle();
                        return;
                    }
                    if (result == null) {
                        pageText.setText("문서를 읽을 수 없습니다");
                        // On failure count keeps its previous value, paging stays possible for
                        // PDFs, and zoom stays disabled.
                        prev.setEnabled(pdf && index > 0);
                        next.setEnabled(pdf && index < count - 1);
                        return;
                    }
                    count = total;
                    image.see(result);
                    pageText.setText(pdf ? String.format(Locale.ROOT, "%d / %d", index + 1, count) : "이 기기에 저장됨");
                    prev.setEnabled(index > 0);
                    next.setEnabled(index < count - 1);
                    zoom.setEnabled(true);
                });
            });
        }
    }

    /**
     * Displays the bitmap through an image matrix: fit() sizes it to the view and multiplies by
     * scale, then applies the pan offset tx and ty. lx and ly hold the last touch point for
     * computing pan deltas.
     */
    private final class ZoomView extends ImageView {
        final ScaleGestureDetector pinch;
        final Matrix m = new Matrix();
        float scale = 1, tx, ty, lx, ly;

        ZoomView() {
            super(activity);
            setBackgroundColor(Color.rgb(232, 237, 246));
            setScaleType(ScaleType.MATRIX);
            pinch = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Pinch zoom is kept between 1x (fit to view) and 5x.
                    scale = Math.max(1f, Math.min(5f, scale * detector.getScaleFactor()));
                    fit();
                    return true;
                }
            });
        }

        void see(Bitmap bitmap) {
            setImageBitmap(bitmap);
            scale = 1;
            ty = 0;
            tx = 0;
            fit();
        }

        void toggleZoom() {
            // Anything above about 1x returns to fit, otherwise it zooms to 2.5x. Both cases
            // re-centre the image.
            scale = scale > 1.05f ? 1f : 2.5f;
            ty = 0;
            tx = 0;
            fit();
        }

        // Fits the drawable to the view, applies zoom and clamps the pan offset.
        private void fit() {
            // Returns early before layout. onSizeChanged runs it again once the view has a size.
            if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return;
            int dw = getDrawable().getIntrinsicWidth(), dh = getDrawable().getIntrinsicHeight();
            if (dw < 1 || dh < 1) return;
            float fit = Math.min(getWidth() / (float) dw, getHeight() / (float) dh) * scale;
            float width = dw * fit, height = dh * fit;
            // Panning is limited to the part of the image that overflows the view. With a 1080 x
            // 1800 view, a 1447 x 2048 image and scale 2.5, fit is about 1.866, giving 2700 x
            // 3822, so tx is clamped to ±810 and ty to ±1011. A dimension that fits gets a limit
            // of 0 and stays centred.
            float maxX = Math.max(0, (width - getWidth()) / 2);
            float maxY = Math.max(0, (height - getHeight()) / 2);
            tx = Math.max(-maxX, Math.min(maxX, tx));
            ty = Math.max(-maxY, Math.min(maxY, ty));
            m.setScale(fit, fit);
            m.postTranslate((getWidth() - width) / 2 + tx, (getHeight() - height) / 2 + ty);
            setImageMatrix(m);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            fit();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Every event goes to the pinch detector first. A one-finger move pans only when no
            // pinch is in progress.
            pinch.onTouchEvent(e);
            float x = e.getX(), y = e.getY();
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1 && !pinch.isInProgress()) {
                tx += x - lx;
                ty += y - ly;
                fit();
            }
            // A finger lift is reported as a click so accessibility click handling still runs.
            if (e.getActionMasked() == MotionEvent.ACTION_UP) performClick();
            // The last point is stored on every event, including down, so the first move measures
            // from where the finger landed.
            lx = x;
            ly = y;
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }

    /**
     * Carries a message that save shows to the user as it stands. Any other exception gets save's
     * generic message instead.
     */
    private static class TicketError extends Exception {
        TicketError(String message) {
            super(message);
        }
    }
}
