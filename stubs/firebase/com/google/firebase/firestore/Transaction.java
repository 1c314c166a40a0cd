/* Stand-in for Cloud Firestore's transaction: reads come before writes, and the writes commit together. */
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Transaction {
    public interface Function<TResult> { TResult apply(Transaction transaction) throws FirebaseFirestoreException; }

    private final FirebaseFirestore db;
    /** Path to the fields to store; null deletes. */
    final LinkedHashMap<String, Map<String, Object>> writes = new LinkedHashMap<>();

    Transaction(FirebaseFirestore db) { this.db = db; }

    public DocumentSnapshot get(DocumentReference document) throws FirebaseFirestoreException {
        if (!writes.isEmpty()) throw new IllegalStateException("Every read in a transaction must come before its writes.");
        return db.read(document.path);
    }

    public Transaction set(DocumentReference document, Map<String, Object> data) { writes.put(document.path, data); return this; }
    public Transaction delete(DocumentReference document) { writes.put(document.path, null); return this; }
}
