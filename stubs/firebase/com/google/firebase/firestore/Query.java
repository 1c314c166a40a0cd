/* Stand-in for Cloud Firestore's query: the documents of one collection, ordered by id, up to a limit. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Query {
    final FirebaseFirestore db; final String path; final long limit;

    Query(FirebaseFirestore db, String path, long limit) { this.db = db; this.path = path; this.limit = limit; }

    public Query limit(long limit) { return new Query(db, path, limit); }

    public Task<QuerySnapshot> get(Source source) {
        try { return Tasks.forResult(db.read(path, limit)); } catch (FirebaseFirestoreException e) { return Tasks.forException(e); }
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<QuerySnapshot> listener) {
        return db.watch(this, listener);
    }
}
