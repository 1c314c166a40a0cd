/*
 * Checks the release feed on a background thread and shows a dialog on the UI thread when a newer
 * version exists. The host activity drives it through ready, resume, pause and close. Automatic
 * checks run only when ready and in the foreground, and at most once per fifteen minutes. Manual
 * checks bypass that interval and the stored dismissal, and report each outcome in a toast. A
 * found release is parked in pending and shown by showPending, either at once or on the next
 * resume. Closing the dialog in any way stores its version code, so automatic checks stop offering
 * that release.
 */
package kr.zalvorio;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

final class KobeUpdateNotice {
    private static final long RECHECK_MS = 15L * 60L * 1000L;

    private final MainActivity host;
    private final SharedPreferences prefs;
    private final long installedCode;
    private final String installedName;
    private boolean ready, foreground, closed, working, manualPending;
    /**
     * Starts one interval in the past so the first automatic check is not throttled.
     */
    private long lastCheck = -RECHECK_MS;
    /**
     * pendingManual records whether the parked release came from a manual check, which lets it
     * skip the dismissal filter.
     */
    private KobeUpdateFeed.Release pending; private boolean pendingManual;
    private AlertDialog notice;

    KobeUpdateNotice(MainActivity host) {
        this.host = host;
        prefs = host.getSharedPreferences("kobe-release-notice", MainActivity.MODE_PRIVATE);
        long code = 0; String name = "";
        try {
            PackageInfo info = host.getPackageManager().getPackageInfo(host.getPackageName(), 0);
            // On failure code stays 0, and check refuses to run while the installed code is below
            // 1.
            code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            name = info.versionName == null ? "" : info.versionName;
        } catch (Exception ignored) {}
        installedCode = code; installedName = name;
    }

    String version() { return installedName; }
    void ready() { ready = true; if (foreground) check(false); }
    /**
     * A release found while paused is shown here first; a new check starts only when no dialog is
     * open, and the interval still applies.
     */
    void resume() { foreground = true; showPending(); if (ready && notice == null) check(false); }
    void pause() { foreground = false; }
    void close() { closed = true; if (notice != null) notice.dismiss(); }
    private void toast(String text) { if (foreground && !closed) Toast.makeText(host, text, Toast.LENGTH_SHORT).show(); }

    void check(boolean manual) {
        if (closed || !foreground || !ready || installedCode < 1 || notice != null) return;
        // Only one fetch runs at a time; a manual request during an automatic one sets
        // manualPending, so the running fetch reports its outcome to the user.
        if (working) {
            if (manual) { manualPending = true; toast("업데이트를 확인하고 있습니다."); }
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (!manual && now - lastCheck < RECHECK_MS) return;
        lastCheck = now; manualPending = manual; working = true;
        if (manual) toast("업데이트를 확인하고 있습니다.");
        // The network call runs on a plain thread, and its outcome is applied through
        // runOnUiThread, where working, manualPending and pending are updated.
        Thread thread = new Thread(() -> {
            KobeUpdateFeed.Release release = null;
            try { release = KobeUpdateFeed.fetch(); } catch (Exception ignored) {}
            final KobeUpdateFeed.Release found = release;
            host.runOnUiThread(() -> {
                boolean wasManual = manualPending;
                working = false; manualPending = false;
                if (closed) return;
                if (found == null) { if (wasManual) toast("업데이트를 확인하지 못했습니다. 인터넷 연결을 확인해 주세요."); return; }
                if (!KobeUpdateFeed.newer(found, installedCode)) { if (wasManual) toast("최신 버전을 사용하고 있습니다."); return; }
                // Automatic checks skip versions at or below the last dismissed code, e.g. a
                // dismissed 12 hides 12 but still offers 13.
                if (!wasManual && found.code <= prefs.getInt("dismissed", 0)) return;
                pending = found; pendingManual = wasManual; showPending();
            });
        }, "kobe-version-check");
        thread.start();
    }

    private void showPending() {
        if (closed || !foreground || !ready || notice != null || pending == null
                || host.isFinishing() || host.isDestroyed()) return;
        // pending is cleared before the dismissal test, so a skipped release is not retried on the
        // next resume.
        KobeUpdateFeed.Release release = pending; pending = null;
        // Tested again here because a dismissal can be stored between finding a release and
        // showing it.
        if (!pendingManual && release.code <= prefs.getInt("dismissed", 0)) return;
        String message = "현재 버전 " + installedName + "  ·  새 버전 " + release.version
                + (release.notes.isEmpty() ? "" : "\n\n" + release.notes)
                + "\n\n기존 앱을 삭제하지 말고 덮어 설치해 주세요. 설치는 Android에서 직접 확인합니다.";
        // Every way out of the dialog, whether later, update or cancel, stores this code.
        Runnable dismiss = () -> prefs.edit().putInt("dismissed", release.code).apply();
        notice = new AlertDialog.Builder(host).setTitle("새 버전이 있습니다").setMessage(message)
                .setNegativeButton("나중에", (dialog, which) -> dismiss.run())
                .setPositiveButton("업데이트 받기", (dialog, which) -> {
                    dismiss.run();
                    try { host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(KobeUpdateFeed.SITE))); }
                    catch (Exception e) { toast("웹 브라우저를 열 수 없습니다."); }
                }).setOnCancelListener(dialog -> dismiss.run()).create();
        // Clearing notice on dismiss lets later checks and showPending proceed, since both return
        // while it is non-null.
        notice.setOnDismissListener(dialog -> notice = null);
        notice.show();
    }
}
