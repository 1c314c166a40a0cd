/* Stand-in for Cloud Firestore's local cache settings. */
package com.google.firebase.firestore;

public interface LocalCacheSettings {}
