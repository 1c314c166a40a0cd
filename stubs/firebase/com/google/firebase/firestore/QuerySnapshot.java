/* Stand-in for Cloud Firestore's query snapshot, always confirmed by the server. */
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

public final class QuerySnapshot implements Iterable<DocumentSnapshot> {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) { this.documents = documents; }

    @Override public Iterator<DocumentSnapshot> iterator() { return documents.iterator(); }
    public SnapshotMetadata getMetadata() { return new SnapshotMetadata(); }
}
