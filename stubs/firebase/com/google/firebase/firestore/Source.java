/* Stand-in for Cloud Firestore's read source; the stand-in always reads the server. */
package com.google.firebase.firestore;

public enum Source { SERVER }
