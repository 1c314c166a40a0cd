/*
 * Handles one nearby-location request at a time for a MainActivity and reports back through
 * nearbyResult with a status of ok, denied or unavailable and a JSON payload. ask validates the
 * request id and asks for coarse-location permission when it is missing; otherwise it calls
 * locate. After the permission result, the activity must call permission() to resume. locate
 * prefers a recent cached fix, and otherwise listens on every enabled provider for up to nine
 * seconds. finish always goes through cancel, so the listener, the timeout and the request are
 * cleared before the single callback.
 */
package kr.zalvorio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

final class KobeNearby {
    static final int PERMISSION = 461;
    /**
     * The cached-fix pass picks the lowest accuracy value across these providers; on a tie the
     * earlier one in this order is kept.
     */
    private static final String[] PROVIDERS = {
            LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final MainActivity activity;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Id of the request in flight; null means idle, and finish reports only while it is non-null.
     */
    private String request;
    private boolean watching, waitingPermission;
    /**
     * Posted by locate once live updates start; reports unavailable if no acceptable fix arrives
     * in time.
     */
    private final Runnable timeout = () -> finish("unavailable", null);
    private final LocationListener listener = new LocationListener() {
        // Fixes that fail acceptable are ignored, and listening continues until the timeout.
        @Override public void onLocationChanged(Location location) {
            if (acceptable(location)) finish("ok", location);
        }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    KobeNearby(MainActivity activity) {
        this.activity = activity;
        manager = activity.getSystemService(LocationManager.class);
    }

    void ask(String newRequest) {
        // Ids must be 1 to 12 digits with no leading zero, e.g. "42" passes while "042" or "" is
        // dropped with no reply at all.
        if (newRequest == null || !newRequest.matches("[1-9][0-9]{0,11}")
                || activity.isFinishing() || activity.isDestroyed()) return;
        // A second request while one is active is answered unavailable at once and leaves the
        // first one running.
        if (request != null || waitingPermission) {
            activity.nearbyResult(newRequest, "unavailable", "{}");
            return;
        }
        request = newRequest;
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            waitingPermission = true;
            // If the prompt cannot be shown, the request ends as denied right away instead of
            // waiting for a callback.
            try {
                activity.requestPermissions(
                        new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION);
            } catch (RuntimeException e) {
                waitingPermission = false;
                finish("denied", null);
            }
            return;
        }
        locate();
    }

    /**
     * Resumes after the permission dialog; if cancel ran meanwhile, request is null and nothing is
     * reported.
     */
    void permission() {
        waitingPermission = false;
        if (request == null) return;
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) locate();
        else finish("denied", null);
    }

    /**
     * Clears all in-flight state without reporting anything; finish depends on this to stop
     * listening.
     */
    void cancel() {
        request = null;
        handler.removeCallbacks(timeout);
        if (watching && manager != null) {
            try { manager.removeUpdates(listener); } catch (RuntimeException ignored) {}
        }
        watching = false;
    }

    private void locate() {
        // manager is null when the system service was not available.
        if (request == null || manager == null) { finish("unavailable", null); return; }
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                Location location = manager.getLastKnownLocation(provider);
                if (!acceptable(location)) continue;
                // The smaller accuracy radius wins, e.g. 40 m from the network provider beats 900
                // m from passive.
                if (best == null || location.getAccuracy() < best.getAccuracy()) best = location;
            } catch (RuntimeException ignored) {}
        }
        if (best != null) { finish("ok", best); return; }
        // Registers on every enabled provider at once; watching becomes true if any registration
        // succeeds, and the first acceptable fix from any of them ends the request.
        for (String provider : PROVIDERS) {
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                manager.requestLocationUpdates(provider, 0, 0f, listener, Looper.getMainLooper());
                watching = true;
            } catch (RuntimeException ignored) {}
        }
        if (!watching) { finish("unavailable", null); return; }
        handler.postDelayed(timeout, 9_000L);
    }

    /**
     * Accepts fixes with a positive accuracy of at most 6 km and an age under two minutes on the
     * elapsed-realtime clock; a negative age, meaning a timestamp later than now, is rejected.
     */
    private boolean acceptable(Location location) {
        if (location == null || !location.hasAccuracy() || location.getAccuracy() <= 0
                || location.getAccuracy() > 6_000f) return false;
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return age >= 0 && age < 120_000_000_000L;
    }

    private void finish(String status, Location location) {
        // The id is captured before cancel clears it, so the callback still names the right
        // request.
        String current = request;
        cancel();
        if (current == null) return;
        JSONObject payload = new JSONObject();
        if (location != null) {
            try {
                // Coordinates rounded to three decimals, accuracy to the next 100 m
                payload.put("lat", Math.round(location.getLatitude() * 1000d) / 1000d);
                payload.put("lon", Math.round(location.getLongitude() * 1000d) / 1000d);
                // For example, an accuracy of 240 m is reported as 300 and a latitude of 34.69137
                // as 34.691.
                payload.put("accuracy", Math.ceil(location.getAccuracy() / 100d) * 100d);
            } catch (Exception ignored) {}
        }
        // Results without a location, such as denied or unavailable, send an empty JSON object.
        activity.nearbyResult(current, status, payload.toString());
    }
}
