/* Stand-in for Cloud Firestore's snapshot metadata: the stand-in has no local cache or pending writes. */
package com.google.firebase.firestore;

public final class SnapshotMetadata {
    SnapshotMetadata() {}

    public boolean hasPendingWrites() { return false; }
    public boolean isFromCache() { return false; }
}
