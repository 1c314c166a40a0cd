/* Stand-in for Cloud Firestore's memory cache settings. */
package com.google.firebase.firestore;

public final class MemoryCacheSettings implements LocalCacheSettings {
    private MemoryCacheSettings() {}

    public static Builder newBuilder() { return new Builder(); }

    /**
     * Unlike Firestore's builder, this one has no garbage-collection setting.
     */
    public static final class Builder {
        public MemoryCacheSettings build() { return new MemoryCacheSettings(); }
    }
}
