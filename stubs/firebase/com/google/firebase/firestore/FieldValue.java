/* Stand-in for Cloud Firestore's field value sentinel: a server timestamp, set when the write commits. */
package com.google.firebase.firestore;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {}

    public static FieldValue serverTimestamp() { return SERVER_TIMESTAMP; }
}
