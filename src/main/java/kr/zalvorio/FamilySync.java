/*
 * Bridges the activity to one shared Firestore trip document, running the activity's string-keyed
 * requests (login, logout, load, agenda watch, member, readiness, event and link edits) and
 * sending each outcome back through familyResult as an id, a state and JSON. Every asynchronous
 * result is checked against an epoch counter and the signed-in uid before it is delivered, so
 * answers meant for an earlier user, or arriving after close, are dropped. A live agenda listener
 * has its own counter so that replacing or stopping it also silences its pending reads. Network
 * and auth changes are pushed to the activity as familySignal events.
 */
package kr.zalvorio;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MemoryCacheSettings;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class FamilySync {
    /**
     * Allowed event and link document ids: 1 to 90 letters, digits, underscores or hyphens. A
     * generated "new-" plus UUID id is 40 characters, so it passes.
     */
    private static final String ID = "[A-Za-z0-9_-]{1,90}";

    /**
     * Full-match pattern for a Drive file-view link with a 10 to 150 character file id and an
     * optional resource key; used when saving links, when filtering loaded links and in open.
     */
    private static final String DRIVE = "https://drive\\.google\\.com/file/d/[A-Za-z0-9_-]{10,150}/view(?:\\?resourcekey=[A-Za-z0-9_-]{1,150})?";

    private final MainActivity activity;

    private final FirebaseAuth auth;

    private final FirebaseFirestore db;

    /**
     * The single trip document; every collection read or written here lives under it.
     */
    private final DocumentReference trip;

    private final CredentialManager credentials;

    /**
     * Shared by all login attempts and cancelled only in close, so an open credential prompt is
     * abandoned when the bridge shuts down.
     */
    private final CancellationSignal loginSignal = new CancellationSignal();
    /**
     * Removed in close; until then it bumps epoch and stops the agenda whenever the signed-in uid
     * really changes.
     */
    private final FirebaseAuth.AuthStateListener authListener;

    private final ConnectivityManager network;

    /**
     * Registered in the constructor and unregistered in close; both callbacks only trigger a fresh
     * online check.
     */
    private final ConnectivityManager.NetworkCallback callback;

    // Bumped on sign-in changes and close so that stale async results are dropped.
    private int epoch = 0;

    // Bumped whenever the agenda listener is stopped or replaced.
    private int agendaEpoch = 0;

    /**
     * At most one live agenda listener; stopAgenda removes it and clears the field.
     */
    private ListenerRegistration agendaListener;

    /**
     * Last uid seen by the auth listener, "" when signed out, so only a real change of user bumps
     * epoch.
     */
    private String observedUid;

    /**
     * Set once by close and never reset; after that reply and announceNetwork send nothing.
     */
    private boolean closed = false;

    /**
     * True while a credential prompt is open; blocks a second login and any logout until the
     * prompt's callback resets it.
     */
    private boolean signing = false;

    /**
     * Static and guarded by the class lock, so only the first instance in the process changes the
     * shared Firestore instance's settings.
     */
    private static boolean settingsApplied;

    /**
     * The activity must outlive this object until close is called, since callbacks reach it
     * directly.
     */
    FamilySync(MainActivity activity) {
        this.activity = activity;
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        synchronized (FamilySync.class) {
            if (!settingsApplied) {
                // Copies the current settings and swaps in a memory-only cache, so nothing is kept
                // in a disk cache.
                db.setFirestoreSettings(new FirebaseFirestoreSettings.Builder(db.getFirestoreSettings())
                        .setLocalCacheSettings(MemoryCacheSettings.newBuilder().build())
                        .build());
                settingsApplied = true;
            }
        }
        trip = db.collection("trips").document("kobe-2026");
        credentials = CredentialManager.create(activity);
        // Seeded before the listener is added so that the listener's first call with the same user
        // does not bump epoch.
        observedUid = uid();
        authListener = firebaseAuth -> {
            String current = uid();
            if (!current.equals(observedUid)) {
                observedUid = current;
                epoch++;
                // Stopping the agenda here means a listener owned by the previous user never
                // reports data to the next one.
                stopAgenda();
                this.activity.familySignal("session");
            }
        };
        auth.addAuthStateListener(authListener);
        network = activity.getSystemService(ConnectivityManager.class);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onLost(Network n) { announceNetwork(); }
            @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) { announceNetwork(); }
        };
        if (network != null) {
            // A registration failure is swallowed; requests still work because online() is polled
            // on each one, but no network signals are sent.
            try { network.registerDefaultNetworkCallback(callback); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Posts to the UI thread and evaluates online() there, so the signal reflects the state at
     * delivery, not at callback time.
     */
    private void announceNetwork() {
        activity.runOnUiThread(() -> {
            if (!closed) activity.familySignal(online() ? "network-ok" : "network-down");
        });
    }

    /**
     * Order matters: closed and epoch change first so any result arriving during teardown is
     * discarded, then listeners and the prompt are released.
     */
    void close() {
        closed = true;
        epoch++;
        stopAgenda();
        loginSignal.cancel();
        auth.removeAuthStateListener(authListener);
        if (network != null) {
            try { network.unregisterNetworkCallback(callback); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Counts as online only when the active network is validated, not merely connected; no
     * ConnectivityManager means offline.
     */
    private boolean online() {
        if (network == null) return false;
        Network active = network.getActiveNetwork();
        NetworkCapabilities caps = active == null ? null : network.getNetworkCapabilities(active);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Returns "" when signed out, which never equals a real uid, so current() fails for stale
     * results after sign-out.
     */
    private String uid() {
        FirebaseUser user = auth.getCurrentUser();
        return user == null ? "" : user.getUid();
    }

    /**
     * A result is delivered only if nothing closed, no sign-in change or logout bumped epoch since
     * the request, and the same user is still signed in. Example: request at epoch 3 for uid "u1";
     * a logout makes epoch 4, so the late result compares 3 with 4 and is dropped.
     */
    private boolean current(int generation, String expected) {
        return !closed && generation == epoch && expected.equals(uid());
    }

    /**
     * Builds JSON from alternating key and value arguments, e.g. obj("uid", "a", "owner", true)
     * gives {"uid":"a","owner":true}; a non-string key or a missing value is rethrown as
     * IllegalArgumentException.
     */
    private static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        }
        return json;
    }

    /**
     * Single exit for every answer; after close nothing reaches the activity.
     */
    private void reply(String id, String state, JSONObject data) {
        if (!closed) activity.familyResult(id, state, data.toString());
    }

    /**
     * Maps Firestore failure codes to reply states: permission or authentication problems give
     * "denied", ABORTED (also raised by the revision check below) gives a conflict "error",
     * unavailable or timeout gives "offline", and anything else a generic "error".
     */
    private void fail(String id, Exception exception) {
        if (exception instanceof FirebaseFirestoreException) {
            FirebaseFirestoreException.Code code = ((FirebaseFirestoreException) exception).getCode();
            if (code == FirebaseFirestoreException.Code.PERMISSION_DENIED
                    || code == FirebaseFirestoreException.Code.UNAUTHENTICATED) {
                reply(id, "denied", obj("message", "가족 접근 권한이 없거나 만료됐습니다."));
                return;
            }
            if (code == FirebaseFirestoreException.Code.ABORTED) {
                reply(id, "error", obj("message", "다른 기기에서 먼저 변경했습니다. 새로고침한 뒤 다시 시도해 주세요."));
                return;
            }
            if (code == FirebaseFirestoreException.Code.UNAVAILABLE
                    || code == FirebaseFirestoreException.Code.DEADLINE_EXCEEDED) {
                reply(id, "offline", obj("message", "서버에서 결과를 확인하지 못했습니다. 다시 연결한 뒤 최신 상태를 확인해 주세요."));
                return;
            }
        }
        reply(id, "error", obj("message", "작업이 완료되지 않았습니다. 입력 또는 Firebase 설정을 확인해 주세요."));
    }

    void request(String id, String action, String payload) {
        // Malformed calls are ignored with no reply at all: the id must be 1 to 12 digits, and
        // payload is capped at 34000 characters before any parsing.
        if (closed || id == null || !id.matches("[0-9]{1,12}") || action == null || payload == null || payload.length() > 34000) return;
        // Handled before the sign-in and network checks, so stopping the agenda always works.
        if (action.equals("agenda-stop")) {
            stopAgenda();
            reply(id, "ok", obj());
            return;
        }
        if (action.equals("logout")) {
            // Refused while a prompt is open, since a sign-in finishing after the sign-out would
            // log the user back in.
            if (signing) {
                reply(id, "error", obj("message", "로그인 화면을 닫은 뒤 다시 시도해 주세요."));
                return;
            }
            stopAgenda();
            auth.signOut();
            // Bumped here as well as by the auth listener so results in flight for the old session
            // are dropped even if the listener has not run yet.
            epoch++;
            // Clearing stored credential state is fire-and-forget; its result and errors are
            // ignored and the reply does not wait for it.
            credentials.clearCredentialStateAsync(new ClearCredentialStateRequest(), new CancellationSignal(),
                    activity::runOnUiThread, new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override public void onResult(Void result) { }
                        @Override public void onError(ClearCredentialException error) { }
                    });
            reply(id, "ok", obj());
            return;
        }
        if (action.equals("login")) {
            if (!online()) {
                reply(id, "offline", obj("message", "인터넷 연결을 확인해 주세요."));
                return;
            }
            login(id);
            return;
        }
        // Everything below needs a signed-in user and a validated network.
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            reply(id, "signed-out", obj());
            return;
        }
        if (!online()) {
            reply(id, "offline", obj("message", "인터넷에 연결하면 가족 공유를 사용할 수 있습니다."));
            return;
        }
        // Captured now so callbacks can tell, through current(), whether they still belong to this
        // session.
        int generation = epoch;
        String uid = user.getUid();
        if (action.equals("load")) {
            load(id, user, generation);
            return;
        }
        if (action.equals("agenda")) {
            watchAgenda(id, user, generation);
            return;
        }
        // Parsing or validation errors thrown synchronously land in the catch below; Firestore
        // failures arrive later through the failure listener instead.
        try {
            JSONObject data = new JSONObject(payload);
            Task<?> task;
            switch (action) {
                case "member-add":
                case "member-delete": {
                    // Lowercased and trimmed so each address maps to one member document; the
                    // caller's own address is rejected, so no one can add or remove themselves.
                    String email = data.getString("email").trim().toLowerCase(Locale.ROOT);
                    if (email.length() > 150
                            || !email.matches("[a-z0-9._+%!-]+@[a-z0-9.-]+[.][a-z]{2,}")
                            || email.equalsIgnoreCase(user.getEmail())) {
                        throw new IllegalArgumentException();
                    }
                    DocumentReference member = trip.collection("members").document(email);
                    // Idempotent: adding an existing member keeps its original addedAt, and
                    // deleting a missing member does nothing; both still reply "ok".
                    task = db.runTransaction(transaction -> {
                        DocumentSnapshot current = transaction.get(member);
                        if (action.equals("member-add") && !current.exists()) {
                            transaction.set(member, map("addedAt", FieldValue.serverTimestamp()));
                        }
                        if (action.equals("member-delete") && current.exists()) {
                            transaction.delete(member);
                        }
                        return null;
                    });
                    break;
                }
                case "ready": {
                    boolean ready = data.getBoolean("ready");
                    DocumentReference status = trip.collection("readiness").document(uid);
                    task = db.runTransaction(transaction -> {
                        // Overwrites the caller's whole readiness document, keyed by uid.
                        transaction.set(status, map("ready", ready, "updatedAt", FieldValue.serverTimestamp()));
                        return null;
                    });
                    break;
                }
                case "event-save":
                case "link-save":
                case "event-delete":
                case "link-delete": {
                    boolean event = action.startsWith("event");
                    boolean delete = action.endsWith("delete");
                    String itemId = data.optString("id", "");
                    // An empty id means a new item and gets a generated one; a delete must name an
                    // existing id, so an empty id there fails the ID check.
                    if (itemId.isEmpty() && !delete) itemId = "new-" + UUID.randomUUID().toString();
                    if (!itemId.matches(ID)) throw new IllegalArgumentException();
                    // base is the revision the client last saw; 0 means the item is new. A delete
                    // needs base above 0, and Integer.MAX_VALUE is refused so base + 1 cannot
                    // overflow.
                    int base = data.optInt("rev", 0);
                    if (base < 0 || base == Integer.MAX_VALUE || delete && base == 0) {
                        throw new IllegalArgumentException();
                    }
                    Map<String, Object> value = null;
                    // Built and validated before the transaction starts, so bad input is reported
                    // through the catch rather than as a Firestore failure.
                    if (!delete) value = event ? event(data, uid, base + 1)
                            : map("title", str(data, "title", 1, 90),
                            "link", drive(data.getString("link")),
                            "rev", base + 1,
                            "updatedAt", FieldValue.serverTimestamp(),
                            "updatedBy", uid);
                    DocumentReference item = trip.collection(event ? "events" : "links").document(itemId);
                    // Copied into an effectively final local so the transaction lambda can capture
                    // it.
                    Map<String, Object> stored = value;
                    task = db.runTransaction(transaction -> {
                        DocumentSnapshot current = transaction.get(item);
                        Long revision = current.getLong("rev");
                        // A missing document counts as revision 0; an existing one without a revision never matches.
                        long actual = current.exists() ? (revision == null ? -1 : revision) : 0;
                        // Optimistic concurrency: with base 3 but stored rev 4 another device
                        // saved first, so ABORTED makes fail send the conflict message. A new item
                        // sends base 0, finds no document, and is written with rev 1.
                        if (actual != base) throw new FirebaseFirestoreException("revision mismatch",
                                FirebaseFirestoreException.Code.ABORTED);
                        if (delete) transaction.delete(item);
                        else transaction.set(item, stored);
                        return null;
                    });
                    break;
                }
                case "event-import": {
                    JSONArray rows = data.getJSONArray("rows");
                    // Between 1 and 35 rows; every row is validated up front and a duplicate id
                    // rejects the whole import.
                    if (rows.length() == 0 || rows.length() > 35) throw new IllegalArgumentException();
                    LinkedHashMap<String, Map<String, Object>> imported = new LinkedHashMap<>();
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        String importedId = row.getString("id");
                        if (!importedId.matches(ID) || imported.containsKey(importedId)) {
                            throw new IllegalArgumentException();
                        }
                        imported.put(importedId, event(row, uid, 1));
                    }
                    // Only events that do not exist yet are written; existing ones are left
                    // untouched, and the count of new documents is returned.
                    task = db.runTransaction(transaction -> {
                        // All reads must happen before any write inside a transaction.
                        LinkedHashMap<DocumentReference, Map<String, Object>> pending = new LinkedHashMap<>();
                        for (Map.Entry<String, Map<String, Object>> row : imported.entrySet()) {
                            DocumentReference ref = trip.collection("events").document(row.getKey());
                            if (!transaction.get(ref).exists()) pending.put(ref, row.getValue());
                        }
                        for (Map.Entry<DocumentReference, Map<String, Object>> row : pending.entrySet()) {
                            transaction.set(row.getKey(), row.getValue());
                        }
                        return pending.size();
                    });
                    break;
                }
                default:
                    throw new IllegalArgumentException();
            }
            task.addOnSuccessListener(activity, value -> {
                // Only the import returns an Integer, so only it replies with an "added" count;
                // every other action replies with an empty object.
                if (current(generation, uid)) reply(id, "ok",
                        value instanceof Integer ? obj("added", value) : obj());
            }).addOnFailureListener(activity, exception -> {
                if (current(generation, uid)) fail(id, exception);
            });
        } catch (Exception exception) {
            // Covers missing fields, bad formats and unknown actions with one input error message.
            reply(id, "error", obj("message", "입력값을 확인해 주세요. 문서는 Drive의 파일 링크만 등록할 수 있습니다."));
        }
    }

    private void login(String id) {
        if (signing) {
            reply(id, "error", obj("message", "로그인 화면이 이미 열려 있습니다."));
            return;
        }
        // Set before the prompt opens; every outcome path below resets it.
        signing = true;
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetSignInWithGoogleOption.Builder(
                        activity.getString(R.string.default_web_client_id)).build())
                .build();
        credentials.getCredentialAsync(activity, request, loginSignal, activity::runOnUiThread,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        if (closed) return;
                        try {
                            // Only a Google ID-token custom credential is accepted; anything else
                            // goes to the catch as an account error.
                            if (!(result.getCredential() instanceof CustomCredential)
                                    || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                    .equals(result.getCredential().getType())) {
                                throw new IllegalArgumentException();
                            }
                            GoogleIdTokenCredential google = GoogleIdTokenCredential
                                    .createFrom(result.getCredential().getData());
                            // The Firebase sign-in changes the uid, so the auth listener then
                            // bumps epoch and signals "session".
                            auth.signInWithCredential(GoogleAuthProvider.getCredential(google.getIdToken(), null))
                                    .addOnCompleteListener(task -> {
                                signing = false;
                                // signing is reset before the closed check so the flag never stays
                                // stuck.
                                if (closed) return;
                                if (task.isSuccessful()) reply(id, "ok", obj());
                                else reply(id, "error", obj("message",
                                        "Google 로그인에 실패했습니다. 같은 앱 서명과 Firebase Google 로그인 설정을 확인해 주세요."));
                            });
                        } catch (RuntimeException exception) {
                            signing = false;
                            reply(id, "error", obj("message", "Google 계정을 확인하지 못했습니다."));
                        }
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        signing = false;
                        // A user dismissing the prompt gets "cancelled" rather than an error.
                        if (error instanceof GetCredentialCancellationException) {
                            reply(id, "cancelled", obj());
                            return;
                        }
                        reply(id, "error", obj("message",
                                "Google 계정 선택을 열지 못했습니다. 기기의 Google 계정과 Play 서비스를 확인해 주세요."));
                    }
                });
    }

    /**
     * Bumps agendaEpoch even when no listener exists, so a watchAgenda whose first read has not
     * returned is also silenced.
     */
    private void stopAgenda() {
        agendaEpoch++;
        if (agendaListener != null) {
            agendaListener.remove();
            agendaListener = null;
        }
    }

    /**
     * Skips malformed events: day must be 0 to 2, rev positive, and time, end and title present;
     * place is passed as stored and may be null.
     */
    private static JSONArray agendaRows(QuerySnapshot snapshot) {
        JSONArray rows = new JSONArray();
        for (DocumentSnapshot document : snapshot) {
            Long day = document.getLong("day");
            Long rev = document.getLong("rev");
            String time = document.getString("time");
            String end = document.getString("end");
            String title = document.getString("title");
            if (day == null || day < 0 || day > 2 || rev == null || rev <= 0
                    || time == null || end == null || title == null) continue;
            rows.put(obj("id", document.getId(), "title", title, "day", day,
                    "time", time, "end", end, "place", document.getString("place"), "rev", rev));
        }
        return rows;
    }

    /**
     * Any previous listener is stopped first. The trip document is read from the server to confirm
     * access, one reply goes to the caller's id, then every later update is sent with id "0".
     */
    private void watchAgenda(String id, FirebaseUser user, int generation) {
        stopAgenda();
        // Captured after stopAgenda so any later stop or replacement makes this watch's callbacks
        // return early.
        int agendaGeneration = agendaEpoch;
        String uid = user.getUid();
        // An unverified email is answered with "pending" and no read is attempted.
        if (!user.isEmailVerified()) {
            reply(id, "pending", obj());
            return;
        }
        trip.get(Source.SERVER).addOnSuccessListener(activity, snapshot -> {
            if (!current(generation, uid) || agendaEpoch != agendaGeneration) return;
            if (!snapshot.exists()) {
                reply(id, "pending", obj());
                return;
            }
            boolean owner = uid.equals(snapshot.getString("ownerUid"));
            reply(id, "agenda-watching", obj("uid", uid, "owner", owner));
            agendaListener = trip.collection("events").limit(150)
                    .addSnapshotListener(MetadataChanges.INCLUDE, (value, error) -> {
                        if (!current(generation, uid) || agendaEpoch != agendaGeneration) return;
                        if (error != null) {
                            stopAgenda();
                            // After an error the listener is removed and the activity is told
                            // whether access was denied or the connection failed.
                            reply("0", error.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED
                                    ? "agenda-denied" : "agenda-offline", obj("uid", uid));
                            return;
                        }
                        // Snapshots that carry the device's own unconfirmed writes are skipped;
                        // the confirmed snapshot follows.
                        if (value == null || value.getMetadata().hasPendingWrites()) return;
                        // Cached data or a lost network is reported as offline instead of being
                        // shown as current.
                        if (value.getMetadata().isFromCache() || !online()) {
                            reply("0", "agenda-offline", obj("uid", uid));
                        } else reply("0", "agenda-data", obj("uid", uid, "owner", owner,
                                "events", agendaRows(value)));
                    });
        }).addOnFailureListener(activity, exception -> {
            // Permission denied on the trip document is treated as not yet admitted, so the reply
            // is "pending" rather than "denied".
            if (current(generation, uid) && agendaEpoch == agendaGeneration) {
                if (exception instanceof FirebaseFirestoreException
                        && ((FirebaseFirestoreException) exception).getCode()
                        == FirebaseFirestoreException.Code.PERMISSION_DENIED) reply(id, "pending", obj());
                else fail(id, exception);
            }
        });
    }

    /**
     * Reads the trip from the server to check access, then fetches events, links, the caller's
     * readiness and, for the owner only, members in parallel, replying once with all of them.
     */
    private void load(String id, FirebaseUser user, int generation) {
        String uid = user.getUid();
        JSONObject identity = obj("uid", uid, "email", user.getEmail());
        if (!user.isEmailVerified()) {
            reply(id, "pending", identity);
            return;
        }
        trip.get(Source.SERVER).addOnSuccessListener(activity, snapshot -> {
            if (!current(generation, uid)) return;
            if (!snapshot.exists()) {
                reply(id, "pending", identity);
                return;
            }
            boolean owner = uid.equals(snapshot.getString("ownerUid"));
            // Limits cap each read: 150 events, 60 links, 30 members.
            Task<QuerySnapshot> events = trip.collection("events").limit(150).get(Source.SERVER);
            Task<QuerySnapshot> links = trip.collection("links").limit(60).get(Source.SERVER);
            Task<DocumentSnapshot> ready = trip.collection("readiness").document(uid).get(Source.SERVER);
            // Non-owners get an already completed null task, which the member loop below treats as
            // an empty list.
            Task<QuerySnapshot> members = owner
                    ? trip.collection("members").limit(30).get(Source.SERVER)
                    : Tasks.forResult(null);
            // whenAll fails if any single read fails, so the reply is either complete or a single
            // failure.
            Tasks.whenAll(events, links, ready, members).addOnSuccessListener(activity, ignored -> {
                if (!current(generation, uid)) return;
                // Checked again because the network may have dropped while the reads ran.
                if (!online()) {
                    reply(id, "offline", obj("message", "인터넷에 다시 연결해 주세요."));
                    return;
                }
                JSONArray eventRows = agendaRows(events.getResult());
                JSONArray linkRows = new JSONArray();
                JSONArray memberRows = new JSONArray();
                QuerySnapshot linkSnapshot = links.getResult();
                for (DocumentSnapshot document : linkSnapshot) {
                    Long rev = document.getLong("rev");
                    String link = document.getString("link");
                    // Stored links that no longer match the Drive pattern, or lack a positive rev,
                    // are left out.
                    if (rev == null || rev <= 0 || link == null || !link.matches(DRIVE)) continue;
                    linkRows.put(obj("id", document.getId(),
                            "title", document.getString("title"), "link", link, "rev", rev));
                }
                QuerySnapshot memberSnapshot = members.getResult();
                if (memberSnapshot != null) {
                    for (DocumentSnapshot document : memberSnapshot) memberRows.put(document.getId());
                }
                reply(id, "loaded", obj("uid", uid, "email", user.getEmail(), "owner", owner,
                        "events", eventRows, "links", linkRows, "members", memberRows,
                        "ready", Boolean.TRUE.equals(ready.getResult().getBoolean("ready"))));
            }).addOnFailureListener(activity, exception -> {
                if (current(generation, uid)) fail(id, exception);
            });
        }).addOnFailureListener(activity, exception -> {
            if (!current(generation, uid)) return;
            if (exception instanceof FirebaseFirestoreException
                    && ((FirebaseFirestoreException) exception).getCode()
                    == FirebaseFirestoreException.Code.PERMISSION_DENIED) reply(id, "pending", identity);
            else fail(id, exception);
        });
    }

    void open(String link) {
        // Silently ignored unless the link matches the Drive pattern, a user is signed in and the
        // network is validated.
        if (link == null || !link.matches(DRIVE) || uid().isEmpty() || !online()) return;
        activity.openFamilyDrive(link);
    }

    /**
     * Trims the field, then requires a length between min and max and no line breaks; a missing
     * field throws from getString.
     */
    private static String str(JSONObject data, String name, int min, int max) throws Exception {
        String value = data.getString(name).trim();
        if (value.length() < min || value.length() > max
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    private static String drive(String value) {
        if (!value.matches(DRIVE)) throw new IllegalArgumentException();
        return value;
    }

    /**
     * Accepts an empty string or a 24-hour "HH:MM" time such as "23:59"; "24:00" and "9:00" fail.
     */
    private static boolean clock(String value) {
        return value.isEmpty() || value.matches("([01][0-9]|2[0-3]):[0-5][0-9]");
    }

    /**
     * Validates one event and returns its stored fields. An end time needs a start time and must
     * be later; zero-padded times compare correctly as strings, so "09:00" to "10:30" passes while
     * "09:00" to "09:00" is rejected.
     */
    private static Map<String, Object> event(JSONObject data, String uid, int revision) throws Exception {
        String title = str(data, "title", 1, 90);
        String place = str(data, "place", 0, 120);
        String time = data.getString("time");
        String end = data.getString("end");
        int day = data.getInt("day");
        if (day < 0 || day > 2 || !clock(time) || !clock(end)
                || (!end.isEmpty() && (time.isEmpty() || end.compareTo(time) <= 0))) {
            throw new IllegalArgumentException();
        }
        return map("title", title, "place", place, "day", day, "time", time,
                "end", end, "rev", revision, "updatedAt", FieldValue.serverTimestamp(),
                "updatedBy", uid);
    }

    /**
     * Same alternating key and value layout as obj, but producing a map for Firestore writes,
     * where FieldValue timestamps can be stored.
     */
    private static Map<String, Object> map(Object... pairs) {
        HashMap<String, Object> value = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
        return value;
    }

}
