/*
 * Full-screen launch cover that stacks a cropped photo, a vertical shade, title text and a credit
 * line, then calls the supplied close callback. Closing needs both the first drawn frame and a
 * call to ready(). Once both have happened, the splash stays up until two seconds have passed
 * since that first frame. A fallback timer started in the constructor closes it if that never
 * happens. The done flag makes sure onClose runs at most once, whichever path gets there first.
 */
package kr.zalvorio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class KobeLaunchSplash extends FrameLayout {
    /**
     * Fallback delay posted in the constructor; maybeRelease cancels and reposts it, so once both
     * conditions hold the close can land later than this, e.g. a first draw at 2.5 s with ready
     * already set closes near 4.5 s.
     */
    static final long MAX_WAIT_MS = 3000L;
    static final long MIN_VISIBLE_MS = 2000L;

    private final Runnable onClose;
    /**
     * pageReady is set only by ready(); done blocks any further release once the splash has closed
     * or been disposed.
     */
    private boolean pageReady, done;
    /**
     * Uptime of the first pre-draw pass; -1 means not drawn yet, and maybeRelease waits while it
     * stays negative.
     */
    private long visibleAt = -1L;
    /**
     * Kept in a field so the same instance can be removed with removeCallbacks before each repost.
     */
    private final Runnable release = this::finishSplash;

    KobeLaunchSplash(Context context, Runnable onClose) {
        super(context);
        this.onClose = onClose;
        setBackgroundColor(Color.rgb(8, 18, 29));
        // Clickable and focusable so touches and focus stop here instead of reaching the views it
        // covers.
        setClickable(true); setFocusable(true);
        setContentDescription("고베 여행 앱 시작 화면, 메리켄 파크 야경");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        ImageView photo = new ImageView(context);
        photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setImageResource(R.drawable.kobe_splash_meriken);
        addView(photo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        View contrast = new View(context);
        GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xA8051220, 0x09051220, 0x05051220, 0xD7051220});
        contrast.setBackground(shade);
        addView(contrast, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout copy = new LinearLayout(context);
        copy.setOrientation(LinearLayout.VERTICAL);
        // The text is hidden from accessibility so screen readers announce only the container's
        // description.
        copy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        copy.addView(label(context, "FIELD GUIDE  /  HYŌGO, JAPAN", 12, 0xFFF0CDA5, true, .15f));
        copy.addView(label(context, "KOBE TRIP", 38, Color.WHITE, true, .035f));
        copy.addView(label(context, "고베 여행", 17, 0xFFF0F4F4, false, .02f));
        LayoutParams copyParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
        copyParams.setMargins(dp(24), dp(42), dp(24), 0);
        addView(copy, copyParams);

        TextView credit = label(context, "메리켄 파크 · Sora Example · CC BY-SA 4.0", 12, 0xFFEEF2F4, false, .015f);
        credit.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams creditParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        creditParams.setMargins(dp(24), 0, dp(24), dp(20));
        addView(credit, creditParams);

        // One-shot listener: it removes itself on the first pre-draw, records when the splash
        // became visible and tries to schedule the release; returning true lets that frame draw.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(this);
                visibleAt = SystemClock.uptimeMillis();
                maybeRelease();
                return true;
            }
        });
        // Upper bound for the case where ready() never comes or no frame is ever drawn.
        postDelayed(release, MAX_WAIT_MS);
    }

    private TextView label(Context context, String text, int sp, int color, boolean bold, float spacing) {
        TextView view = new TextView(context);
        view.setText(text); view.setTextColor(color); view.setTextSize(sp);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setLetterSpacing(spacing);
        return view;
    }

    /**
     * Converts dp to pixels with rounding, e.g. 24 at density 2.75 gives 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void ready() {
        pageReady = true;
        maybeRelease();
    }

    /**
     * Replaces any pending release with one timed to fill out MIN_VISIBLE_MS, e.g. drawn at t=0
     * and ready at t=1200 posts 800 ms, and a negative remainder is clamped to 0. Both ready() and
     * the pre-draw listener call this, so whichever arrives later schedules the close.
     */
    private void maybeRelease() {
        if (done || !pageReady || visibleAt < 0) return;
        removeCallbacks(release);
        long remaining = MIN_VISIBLE_MS - (SystemClock.uptimeMillis() - visibleAt);
        postDelayed(release, Math.max(0L, remaining));
    }

    /**
     * The flag is set and the timer removed before onClose runs, so any later call or timer
     * returns immediately.
     */
    void finishSplash() {
        if (done) return;
        done = true;
        removeCallbacks(release);
        onClose.run();
    }

    /**
     * Stops the splash without calling onClose, for when the owner removes it by other means.
     */
    void dispose() { done = true; removeCallbacks(release); }
}
