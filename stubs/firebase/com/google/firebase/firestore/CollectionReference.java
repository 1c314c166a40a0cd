/* Stand-in for Cloud Firestore's collection reference. */
package com.google.firebase.firestore;

public final class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) { super(db, path, Long.MAX_VALUE); }

    /**
     * Firestore throws for an empty id or one that gives an odd number of path segments; this stub
     * appends any id unchecked.
     */
    public DocumentReference document(String id) { return new DocumentReference(db, path + "/" + id); }
}
