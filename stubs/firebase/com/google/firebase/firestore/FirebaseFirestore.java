/*
 * Stand-in for Cloud Firestore (not served by any registry this project reaches; a server): a small
 * in-memory database, one per application, seeded from the JSON file that the system property
 * kobe.seed names (document path to fields). It keeps the access that the app expects: the trip's
 * owner and the e-mails listed under its members may read and write the trip, its events, links
 * and their own readiness; only the owner reads and changes members; anyone else is denied.
 * Snapshot listeners get a first snapshot, then one after each committed change to their
 * collection, on the main thread.
 */
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final Application app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new CopyOnWriteArrayList<>();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    private FirebaseFirestore(Application app) {
        this.app = app;
        String seed = System.getProperty("kobe.seed");
        if (seed == null) return;
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
            for (Iterator<String> paths = all.keys(); paths.hasNext();) {
                String path = paths.next();
                JSONObject fields = all.getJSONObject(path);
                Map<String, Object> data = new HashMap<>();
                for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
                    String key = keys.next();
                    data.put(key, fields.get(key));
                }
                documents.put(path, data);
            }
        } catch (Exception e) {
            throw new IllegalStateException("unreadable seed " + seed, e);
        }
    }

    /** Like the real default instance, it belongs to the running application. */
    public static synchronized FirebaseFirestore getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.app != current) instance = new FirebaseFirestore(current);
        return instance;
    }

    public FirebaseFirestoreSettings getFirestoreSettings() { return settings; }
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) { this.settings = settings; }
    public CollectionReference collection(String path) { return new CollectionReference(this, path); }

    /** Runs the function at once; its writes are committed together, or none when it throws. */
    public synchronized <T> Task<T> runTransaction(Transaction.Function<T> function) {
        try {
            Transaction transaction = new Transaction(this);
            T result = function.apply(transaction);
            commit(transaction.writes);
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private void allow(String path) throws FirebaseFirestoreException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String[] part = path.split("/");
        boolean ok = false;
        if (user != null && part.length >= 2 && part.length <= 4 && part[0].equals("trips")) {
            String trip = "trips/" + part[1];
            Map<String, Object> tripData = documents.get(trip);
            boolean owner = tripData != null && user.getUid().equals(tripData.get("ownerUid"));
            boolean member = tripData != null && user.isEmailVerified() && user.getEmail() != null
                    && documents.containsKey(trip + "/members/" + user.getEmail().toLowerCase(Locale.ROOT));
            String sub = part.length > 2 ? part[2] : "";
            if (sub.equals("members")) ok = owner;
            else if (sub.equals("readiness")) ok = (owner || member) && part.length == 4 && part[3].equals(user.getUid());
            else ok = (owner || member) && (sub.isEmpty() || sub.equals("events") || sub.equals("links"));
        }
        if (!ok) throw new FirebaseFirestoreException("Missing or insufficient permissions.",
                FirebaseFirestoreException.Code.PERMISSION_DENIED);
    }

    synchronized DocumentSnapshot read(String path) throws FirebaseFirestoreException {
        allow(path);
        return new DocumentSnapshot(path, documents.get(path));
    }

    synchronized QuerySnapshot read(String collection, long limit) throws FirebaseFirestoreException {
        allow(collection);
        List<DocumentSnapshot> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.tailMap(collection + "/").entrySet()) {
            String path = entry.getKey();
            if (!path.startsWith(collection + "/") || rows.size() >= limit) break;
            if (inCollection(path, collection)) rows.add(new DocumentSnapshot(path, entry.getValue()));
        }
        return new QuerySnapshot(rows);
    }

    private void commit(Map<String, Map<String, Object>> writes) throws FirebaseFirestoreException {
        for (String path : writes.keySet()) allow(path);
        for (Map.Entry<String, Map<String, Object>> write : writes.entrySet()) {
            if (write.getValue() == null) { documents.remove(write.getKey()); continue; }
            Map<String, Object> data = new HashMap<>();
            for (Map.Entry<String, Object> field : write.getValue().entrySet())
                data.put(field.getKey(), field.getValue() instanceof FieldValue ? new Date() : field.getValue());
            documents.put(write.getKey(), data);
        }
        for (Watch watch : watches)
            for (String path : writes.keySet())
                if (inCollection(path, watch.query.path)) {
                    deliver(watch);
                    break;
                }
    }

    /** Whether the document at path lies directly in the collection, not in one of its subcollections. */
    private static boolean inCollection(String path, String collection) {
        return path.startsWith(collection + "/") && path.indexOf('/', collection.length() + 1) < 0;
    }

    ListenerRegistration watch(Query query, EventListener<QuerySnapshot> listener) {
        Watch watch = new Watch(query, listener);
        watches.add(watch);
        deliver(watch);
        return () -> watches.remove(watch);
    }

    /** Posts one snapshot; a denied read ends the listener with the error, as Firestore does. */
    private void deliver(Watch watch) {
        main.post(() -> {
            if (!watches.contains(watch)) return;
            QuerySnapshot snapshot;
            try {
                snapshot = read(watch.query.path, watch.query.limit);
            } catch (FirebaseFirestoreException e) {
                watches.remove(watch);
                watch.listener.onEvent(null, e);
                return;
            }
            watch.listener.onEvent(snapshot, null);
        });
    }

    private static final class Watch {
        final Query query; final EventListener<QuerySnapshot> listener;
        Watch(Query query, EventListener<QuerySnapshot> listener) { this.query = query; this.listener = listener; }
    }
}
