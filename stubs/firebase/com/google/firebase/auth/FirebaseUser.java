/* Stand-in for Firebase Auth's signed-in user: the uid, e-mail and verification that the ID token named. */
package com.google.firebase.auth;

public final class FirebaseUser {
    private final String uid, email;
    private final boolean verified;

    FirebaseUser(String uid, String email, boolean verified) { this.uid = uid; this.email = email; this.verified = verified; }

    public String getUid() { return uid; }
    public String getEmail() { return email; }
    public boolean isEmailVerified() { return verified; }
}
