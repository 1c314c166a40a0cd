/* Stand-in for Cloud Firestore's snapshot listener: a snapshot, or the error that ended the listener. */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
