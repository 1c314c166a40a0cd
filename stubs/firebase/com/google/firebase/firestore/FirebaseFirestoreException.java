/* Stand-in for Cloud Firestore's failure, with its code. */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public enum Code { ABORTED, DEADLINE_EXCEEDED, PERMISSION_DENIED, UNAUTHENTICATED, UNAVAILABLE }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) { super(message); this.code = code; }

    public Code getCode() { return code; }
}
