/* Stand-in for Firebase Auth's sign-in result; the app reads only whether the sign-in succeeded. */
package com.google.firebase.auth;

public interface AuthResult {}
