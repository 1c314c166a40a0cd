/* Stand-in for Cloud Firestore's document snapshot; a missing document has no fields. */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String path; private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) { this.path = path; this.data = data; }

    public boolean exists() { return data != null; }
    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
    public String getString(String field) { return data == null ? null : (String) data.get(field); }
    public Boolean getBoolean(String field) { return data == null ? null : (Boolean) data.get(field); }

    /** Firestore keeps whole numbers as 64-bit integers. */
    public Long getLong(String field) {
        Object value = data == null ? null : data.get(field);
        return value == null ? null : ((Number) value).longValue();
    }
}
