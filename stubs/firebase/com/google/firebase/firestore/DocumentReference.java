/* Stand-in for Cloud Firestore's document reference, equal by path. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DocumentReference {
    private final FirebaseFirestore db; final String path;

    DocumentReference(FirebaseFirestore db, String path) { this.db = db; this.path = path; }

    public CollectionReference collection(String name) { return new CollectionReference(db, path + "/" + name); }

    /**
     * Ignores the source; the task is already finished, unlike Firestore's, which completes later.
     */
    public Task<DocumentSnapshot> get(Source source) {
        try { return Tasks.forResult(db.read(path)); } catch (FirebaseFirestoreException e) { return Tasks.forException(e); }
    }

    @Override public boolean equals(Object other) { return other instanceof DocumentReference && ((DocumentReference) other).path.equals(path); }
    @Override public int hashCode() { return path.hashCode(); }
}
