/* Stand-in for Cloud Firestore's metadata change option; the stand-in has only confirmed snapshots. */
package com.google.firebase.firestore;

public enum MetadataChanges { INCLUDE }
