/*
 * Stand-in for the device and the page's script, for the start and the tests: it builds MainActivity
 * under Robolectric as Android would, then plays one JSON array per line, either a KobeNative call
 * (made on a bridge thread, as the WebView makes it) or a host event ("@open", "@get", "@pick",
 * "@permission", "@fix", "@account", "@network", "@dialog", "@viewer", "@drive", "@back", "@wait",
 * "@recreate"). After each line it lets background work and the main looper settle and returns, one
 * line each, what the app handed back: scripts, intents, toasts, dialogs, the viewer, the clipboard,
 * the splash closing and the activity finishing. Picked files are served to the app as content URIs.
 */
package kr.zalvorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

public final class HostDevice {
    private final List<String> out = new ArrayList<>();
    private final Map<Dialog, String> dialogs = new IdentityHashMap<>();
    private final List<ShadowActivity.IntentForResult> prompts = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private Object bridge;
    private ConnectivityManager connectivity;
    private Network network;
    private NetworkInfo networkInfo;
    private NetworkCapabilities validated;
    private Intent lastDrive;
    private ShadowActivity.PermissionsRequest askedSeen;
    private JSONArray tickets = new JSONArray();
    private String backAnswer = "null", clip;
    private int toasts;
    private boolean splash = true, finished;

    /** Builds the activity, requests index.html through its WebViewClient and reports the page visible. */
    public List<String> start() throws Exception {
        HostHttps.serve(Paths.get(System.getProperty("kobe.web", "stubs/web")).toAbsolutePath());
        HostCredentialManager.account = System.getProperty("kobe.account", "");
        Context app = RuntimeEnvironment.getApplication();
        connectivity = app.getSystemService(ConnectivityManager.class);
        network = connectivity.getActiveNetwork();
        networkInfo = connectivity.getActiveNetworkInfo();
        validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, validated);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        show();
        settle();
        return drain();
    }

    /** Takes the activity's WebView and bridge, requests its page through its WebViewClient and reports it visible. */
    private void show() throws Exception {
        activity = controller.get();
        web = find(activity.getWindow().getDecorView(), WebView.class);
        client = shadowOf(web).getWebViewClient();
        bridge = shadowOf(web).getJavascriptInterface("KobeNative");
        // A WebView would request the page and its resources and report it visible by itself; here
        // the client is called by hand, once, for the main page only, and subresources are never
        // requested.
        out.add(describe(client.shouldInterceptRequest(web, request(shadowOf(web).getLastLoadedUrl(), true))));
        client.onPageCommitVisible(web, shadowOf(web).getLastLoadedUrl());
        out.add("page visible: " + shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The system stops the activity under an open prompt, carries its saved state in a Parcel as the binder does,
     * and recreates it from that state; the prompts stay open for the new activity.
     */
    private void recreate() throws Exception {
        prompt();
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        out.add("saved state: " + parcel.dataSize() + " bytes");
        parcel.setDataPosition(0);
        state = parcel.readBundle(MainActivity.class.getClassLoader());
        parcel.recycle();
        controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        show();
    }

    public MainActivity activity() { return activity; }

    /** Plays one line and returns what the app handed back. */
    public List<String> play(String line) throws Exception {
        JSONArray call = new JSONArray(line);
        String name = call.getString(0);
        switch (name) {
            case "@open":
                // When the client lets the navigation through, nothing is loaded; the URL is only
                // reported.
                if (!client.shouldOverrideUrlLoading(web, request(call.getString(1), true))) out.add("load: " + call.getString(1));
                break;
            case "@get": out.add(describe(client.shouldInterceptRequest(web, request(call.getString(1), false)))); break;
            case "@pick": pick(call.optString(1, "")); break;
            case "@permission": permission("grant".equals(call.getString(1))); break;
            case "@fix": fix(call.getDouble(1), call.getDouble(2), (float) call.getDouble(3)); break;
            case "@account": HostCredentialManager.account = call.getString(1); break;
            case "@network": network("up".equals(call.getString(1))); break;
            case "@dialog": dialog(call.getString(1)); break;
            case "@viewer": viewer(call.getString(1)); break;
            case "@drive": drive(); break;
            case "@back": backAnswer = call.getString(1); activity.onBackPressed(); break;
            case "@wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(call.getLong(1))); break;
            case "@recreate": recreate(); break;
            default: bridge(name, call);
        }
        settle();
        return drain();
    }

    /** Plays one line given as its parts, with ' for " so that tests can write JSON plans plainly. */
    public String call(String... parts) throws Exception {
        JSONArray line = new JSONArray();
        for (String part : parts) line.put(part.replace('\'', '"'));
        return String.join("\n", play(line.toString()));
    }

    private void bridge(String name, JSONArray call) throws Exception {
        Method method = null;
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == call.length() - 1) method = m;
        if (method == null) { out.add("no KobeNative." + name + " with " + (call.length() - 1) + " arguments"); return; }
        String[] args = new String[call.length() - 1];
        for (int i = 0; i < args.length; i++) {
            args[i] = call.isNull(i + 1) ? null : call.get(i + 1).toString();
            // "ticket:N" stands for the id of the page's N-th listed ticket, newest first.
            if (args[i] != null && args[i].matches("ticket:[0-9]+")) {
                JSONObject row = tickets.optJSONObject(Integer.parseInt(args[i].substring(7)));
                args[i] = row == null ? "" : row.optString("id");
            }
        }
        method.setAccessible(true);
        Method target = method;
        Object[] result = new Object[1];
        Throwable[] failure = new Throwable[1];
        // A WebView makes its bridge calls on its own background thread; here each call gets a new
        // thread given that name, and the host blocks until it returns, so the result or failure
        // is known before settling.
        Thread thread = new Thread(() -> {
            try { result[0] = target.invoke(bridge, (Object[]) args); } catch (Throwable t) { failure[0] = t; }
        }, "JavaBridge");
        thread.start();
        thread.join();
        if (failure[0] != null) throw new IllegalStateException(failure[0]);
        if (method.getReturnType() != void.class) out.add("returned: " + result[0]);
    }

    /** Takes the newest open prompt (a start that asked for a result and has none yet) with one of these actions. */
    private ShadowActivity.IntentForResult prompt(String... actions) {
        List<ShadowActivity.IntentForResult> newer = new ArrayList<>();
        // Newest first; every start is listed, a prompt is one that asked for a result.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null;)
            if (next.requestCode >= 0) newer.add(next);
        prompts.addAll(0, newer);
        for (ShadowActivity.IntentForResult prompt : prompts)
            if (Arrays.asList(actions).contains(prompt.intent.getAction())) { prompts.remove(prompt); return prompt; }
        return null;
    }

    private void pick(String path) {
        ShadowActivity.IntentForResult open = prompt(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT);
        if (open == null) { out.add("no picker is open"); return; }
        if (path.isEmpty()) { shadowOf(activity).receiveResult(open.intent, android.app.Activity.RESULT_CANCELED, null); return; }
        File file = new File(path).getAbsoluteFile();
        Uri uri = new Uri.Builder().scheme("content").authority("host.documents").path(file.getPath()).build();
        ContentResolver resolver = activity.getContentResolver();
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (FileNotFoundException e) { throw new UncheckedIOException(e); }
        });
        shadowOf(resolver).registerOutputStreamSupplier(uri, () -> {
            try { return new FileOutputStream(file); } catch (FileNotFoundException e) { throw new UncheckedIOException(e); }
        });
        shadowOf(activity).receiveResult(open.intent, android.app.Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Grants or denies, then answers the prompt as the permission controller does, which lets the activity ask again. */
    private void permission(boolean grant) {
        ShadowActivity.IntentForResult asked = prompt(PackageManager.ACTION_REQUEST_PERMISSIONS);
        if (asked == null) { out.add("no permission was requested"); return; }
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        int[] results = new int[names.length];
        // Every requested permission gets the same answer, whereas a user could grant some and
        // deny others.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private void fix(double lat, double lon, float accuracy) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat); fix.setLongitude(lon); fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Every fix is reported as coming from the network provider, stamped with the current
        // wall-clock and elapsed time.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Down drops the active network and reports it lost; up restores it validated, which Robolectric reports. */
    private void network(boolean up) {
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        shadow.setActiveNetworkInfo(up ? networkInfo : null);
        // On down, every registered callback hears onLost whatever request it was registered with,
        // whereas Android notifies only callbacks whose request the lost network satisfied.
        if (up) shadow.setNetworkCapabilities(network, validated);
        else for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) callback.onLost(network);
    }

    private void dialog(String button) {
        // Only the latest dialog shown is answered, not an older one still open.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        if (button.equals("cancel")) alert.cancel();
        else alert.getButton(button.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    private void viewer(String action) {
        String label = action.equals("next") ? "다음" : action.equals("prev") ? "이전" : action.equals("zoom") ? "확대" : "닫기";
        Dialog viewer = ShadowDialog.getLatestDialog();
        if (viewer == null || viewer instanceof AlertDialog || !viewer.isShowing()) { out.add("no viewer is open"); return; }
        for (Button button : all(viewer.getWindow().getDecorView(), Button.class))
            if (label.contentEquals(button.getText())) { button.performClick(); return; }
    }

    /** The Drive app reads the shared document through the URI it was handed. */
    private void drive() throws Exception {
        // The Drive app is played only as far as reading the name, size, type and bytes of the
        // newest share; nothing is stored.
        if (lastDrive == null) { out.add("drive: nothing was shared"); return; }
        Uri uri = lastDrive.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        ContentResolver resolver = activity.getContentResolver();
        StringBuilder line = new StringBuilder("drive:");
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor.moveToFirst()) line.append(" name=").append(cursor.getString(0)).append(" size=").append(cursor.getLong(1));
        }
        line.append(" type=").append(resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) { line.append(" bytes=").append(in.readAllBytes().length); }
        out.add(line.toString());
    }

    /** Lets background work and the main looper settle: no app code running elsewhere and nothing new, five rounds running. */
    private void settle() throws Exception {
        for (int quiet = 0; quiet < 5; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            int before = out.size();
            collect();
            quiet = out.size() > before || busy() ? 0 : quiet + 1;
        }
    }

    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                String owner = frame.getClassName();
                if ((owner.startsWith("kr.zalvorio.") && !owner.startsWith("kr.zalvorio.Host")) || owner.startsWith("com.google.firebase.")) return true;
            }
        }
        return false;
    }

    private void collect() throws Exception {
        // The splash closes before what its closing starts (the release check) can show.
        if (splash && find(activity.getWindow().getDecorView(), KobeLaunchSplash.class) == null) { splash = false; out.add("splash closed"); }
        List<Object[]> scripts;
        synchronized (HostWebView.evaluated) { scripts = new ArrayList<>(HostWebView.evaluated); HostWebView.evaluated.clear(); }
        for (Object[] script : scripts) {
            String js = (String) script[0];
            out.add("js: " + js);
            if (js.startsWith("window.kobeWalletNative && ")) {
                JSONArray answer = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]");
                if (answer.getString(1).startsWith("[")) tickets = new JSONArray(answer.getString(1));
            }
            // A WebView passes each callback the script's own result as JSON; here the answer is
            // set by the host, not computed from the script.
            @SuppressWarnings("unchecked") ValueCallback<String> callback = (ValueCallback<String>) script[1];
            // The page defines every callback the app calls; appBack answers as the line said.
            if (callback != null) callback.onReceiveValue(js.contains("appBack") ? backAnswer : "true");
        }
        Intent intent;
        // Started activities are only recorded, never launched; the Drive one is kept so that
        // @drive can play the app reading the shared document.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (WalletDriveProvider.DRIVE_PACKAGE.equals(intent.getPackage())) lastDrive = intent;
            out.add("intent: " + describe(intent));
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) out.add("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String text = !dialog.isShowing() ? "closed" : dialog instanceof AlertDialog
                    ? shadowOf((AlertDialog) dialog).getTitle() + " | " + shadowOf((AlertDialog) dialog).getMessage() : viewerText(dialog);
            if (text.equals(dialogs.getOrDefault(dialog, "closed"))) continue;
            dialogs.put(dialog, text);
            out.add((dialog instanceof AlertDialog ? "dialog: " : "viewer: ") + text);
        }
        ClipData data = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        String copied = data == null ? null : String.valueOf(data.getItemAt(0).getText());
        if (!Objects.equals(copied, clip)) out.add("clipboard: " + (clip = copied));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != askedSeen) {
            askedSeen = asked;
            out.add("permission request: " + String.join(",", asked.requestedPermissions));
        }
        if (!finished && activity.isFinishing()) { finished = true; out.add("activity finishing"); }
    }

    private static String viewerText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        for (TextView view : all(dialog.getWindow().getDecorView(), TextView.class))
            if (!(view instanceof Button)) text.append(text.length() == 0 ? "" : " | ").append(view.getText());
        for (ImageView image : all(dialog.getWindow().getDecorView(), ImageView.class))
            if (image.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
                text.append(" | image ").append(shown.getBitmap().getWidth()).append('x').append(shown.getBitmap().getHeight());
            }
        return text.toString();
    }

    private static String describe(Intent intent) {
        StringBuilder line = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) line.append(" data=").append(intent.getData());
        if (intent.getType() != null) line.append(" type=").append(intent.getType());
        if (intent.getPackage() != null) line.append(" package=").append(intent.getPackage());
        if (intent.getCharSequenceExtra(Intent.EXTRA_TEXT) != null) line.append(" text=").append(intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
        if (intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class) != null) line.append(" stream=").append(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (inner != null) line.append(" [").append(describe(inner)).append(']');
        return line.toString();
    }

    private static String describe(WebResourceResponse response) throws Exception {
        int length = response.getData() == null ? 0 : response.getData().readAllBytes().length;
        return "response: " + response.getStatusCode() + " " + response.getMimeType() + " " + response.getEncoding() + " " + length + " bytes";
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A WebView's request carries the page's real method, headers, redirect and gesture state;
        // these are fixed to a GET with no headers, not a redirect, with a user gesture.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<T> found = all(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    private List<String> drain() {
        List<String> lines = new ArrayList<>();
        for (String line : out) lines.add(line.replace("\n", "\\n"));
        out.clear();
        return lines;
    }
}
