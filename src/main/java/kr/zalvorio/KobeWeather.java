/*
 * Fetches an hourly forecast over HTTPS on a background thread, checks and filters it, and reports
 * to the activity through weatherResult with the status "rateLimit", "ok" or "error". refresh
 * guards against overlapping requests with the synchronized running flag and spaces request starts
 * at least 30 seconds apart. The worker thread clears running in its finally block, which lets the
 * next call go ahead. On success the payload is a JSON array of rows [time, temperature,
 * precipitation probability, wind speed], where any value outside its plausible range becomes JSON
 * null.
 */
package kr.zalvorio;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class KobeWeather {
    private static final String ENDPOINT = "https://api.open-meteo.com/v1/forecast?"
        + "latitude=34.6901&longitude=135.1955&timezone=Asia%2FTokyo&forecast_days=16"
        + "&hourly=temperature_2m,precipitation_probability,wind_speed_10m&wind_speed_unit=kmh";
    /**
     * Upper bound in bytes for the response body; reading fails once the buffered size would pass
     * it.
     */
    private static final int MAX = 65_536;
    private final MainActivity activity;
    private boolean running;
    /**
     * Starts 60 seconds in the past so the first refresh passes the spacing check even soon after
     * boot, e.g. now 5,000 gives 5,000 + 60,000 = 65,000, which is at least 30,000.
     */
    private long lastStart = -60_000L;

    KobeWeather(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * While a request is in flight this returns with no callback at all; the rate limit is checked
     * only when nothing is running.
     */
    synchronized void refresh() {
        if (running) return;
        long now = SystemClock.elapsedRealtime();
        // At most one request every 30 seconds
        if (now - lastStart < 30_000L) {
            activity.weatherResult("rateLimit", "");
            return;
        }
        // Recorded before the request starts, so failed requests also count toward the 30-second
        // spacing.
        lastStart = now;
        running = true;
        // weatherResult is called from this worker thread, not from the main thread.
        new Thread(() -> {
            HttpsURLConnection c = null;
            try {
                c = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
                c.setConnectTimeout(5_000);
                c.setReadTimeout(5_000);
                // Redirects are not followed, so a 3xx response fails the 200 check and is
                // reported as an error.
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("User-Agent", "ZalvoRio/2.0");
                if (c.getResponseCode() != 200) throw new IOException();
                try (InputStream in = c.getInputStream(); ByteArrayOutputStream d = new ByteArrayOutputStream()) {
                    byte[] b = new byte[4_096];
                    int n;
                    // Overall 10-second deadline for the body, on top of the per-read timeout; it
                    // is checked only after each read returns.
                    long until = SystemClock.elapsedRealtime() + 10_000L;
                    while ((n = in.read(b)) != -1) {
                        // e.g. with 63,488 bytes buffered, a 4,096-byte read makes 67,584, which
                        // is over 65,536 and throws.
                        if (d.size() + n > MAX || SystemClock.elapsedRealtime() > until) throw new IOException();
                        d.write(b, 0, n);
                    }
                    JSONObject o = new JSONObject(new String(d.toByteArray(), StandardCharsets.UTF_8));
                    // Rejects a response in any other timezone, because the time pattern below
                    // assumes local Tokyo times.
                    if (!"Asia/Tokyo".equals(o.optString("timezone"))) throw new IOException();
                    JSONObject h = o.getJSONObject("hourly");
                    JSONArray t = h.getJSONArray("time"), temp = h.getJSONArray("temperature_2m"),
                        rain = h.getJSONArray("precipitation_probability"), wind = h.getJSONArray("wind_speed_10m");
                    int total = t.length();
                    // All four arrays must have the same length so that index i refers to the same
                    // hour in each one.
                    if (total == 0 || total > 400
                        || temp.length() != total || rain.length() != total || wind.length() != total) throw new IOException();
                    JSONArray out = new JSONArray();
                    for (int i = 0; i < total; i++) {
                        String time = t.getString(i);
                        // Keep only the full hours of the trip days
                        if (!time.matches("2026-12-(?:23|24|25)T(?:[01][0-9]|2[0-3]):00")) continue;
                        Object temperature = number(temp, i, -90, 65);
                        Object precipitation = number(rain, i, 0, 100);
                        Object wind10 = number(wind, i, 0, 500);
                        // A row is dropped only when all three values are null; otherwise the
                        // rejected values stay in place as nulls.
                        if (temperature != JSONObject.NULL || precipitation != JSONObject.NULL || wind10 != JSONObject.NULL) {
                            out.put(new JSONArray().put(time).put(temperature).put(precipitation).put(wind10));
                        }
                    }
                    activity.weatherResult("ok", out.toString());
                }
            } catch (Exception error) {
                // Non-200 status, size or time limits, timezone mismatch and JSON errors all end
                // here, with an empty payload.
                activity.weatherResult("error", "");
            } finally {
                if (c != null) c.disconnect();
                // Inside the lambda, this is the enclosing KobeWeather, so this is the same
                // monitor that refresh synchronizes on.
                synchronized (this) { running = false; }
            }
        }, "kobe-weather").start();
    }

    /**
     * Returns the stored Number unchanged if it is finite and within the inclusive range,
     * otherwise JSONObject.NULL; e.g. a precipitation value of 101, a string, or a missing index
     * all give NULL.
     */
    private static Object number(JSONArray values, int index, double minimum, double maximum) {
        Object value = values.opt(index);
        if (!(value instanceof Number) || Double.isNaN(((Number) value).doubleValue())
            || Double.isInfinite(((Number) value).doubleValue())
            || ((Number) value).doubleValue() < minimum || ((Number) value).doubleValue() > maximum) return JSONObject.NULL;
        return value;
    }
}
