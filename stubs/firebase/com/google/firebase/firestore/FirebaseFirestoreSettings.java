/* Stand-in for Cloud Firestore's settings: the local cache to use (the stand-in keeps none). */
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    private final LocalCacheSettings cache;

    private FirebaseFirestoreSettings(LocalCacheSettings cache) { this.cache = cache; }

    public static final class Builder {
        private LocalCacheSettings cache;

        public Builder() {}
        public Builder(FirebaseFirestoreSettings settings) { cache = settings.cache; }
        public Builder setLocalCacheSettings(LocalCacheSettings cache) { this.cache = cache; return this; }
        public FirebaseFirestoreSettings build() { return new FirebaseFirestoreSettings(cache); }
    }
}
