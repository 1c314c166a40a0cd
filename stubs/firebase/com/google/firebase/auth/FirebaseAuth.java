/*
 * Stand-in for Firebase Auth (not served by any registry this project reaches; a sign-in service):
 * one instance per application, signing in the user that a Google ID token names and telling its
 * auth state listeners on the main thread. Results come as real play-services-tasks Tasks.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class FirebaseAuth {
    public interface AuthStateListener { void onAuthStateChanged(FirebaseAuth auth); }

    private static FirebaseAuth instance;
    private final Application app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser user;

    private FirebaseAuth(Application app) { this.app = app; }

    /** Like the real default instance, it belongs to the running application. */
    public static synchronized FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.app != current) instance = new FirebaseAuth(current);
        return instance;
    }

    public FirebaseUser getCurrentUser() { return user; }

    /** As in Firebase, a new listener is called once with the current state. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) { listeners.remove(listener); }

    public void signOut() { change(null); }

    /** Reads the token's claims (sub, email, email_verified) and signs that user in. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.idToken.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            change(new FirebaseUser(claims.getString("sub"), claims.optString("email", null), claims.optBoolean("email_verified")));
            return Tasks.forResult(new AuthResult() {});
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private void change(FirebaseUser next) {
        user = next;
        for (AuthStateListener listener : listeners) tell(listener);
    }

    /** Calls the listener on the main thread, unless it has been removed by then. */
    private void tell(AuthStateListener listener) {
        main.post(() -> { if (listeners.contains(listener)) listener.onAuthStateChanged(this); });
    }
}
