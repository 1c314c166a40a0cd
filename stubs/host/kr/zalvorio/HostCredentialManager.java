/*
 * Stand-in for the device's Google account sign-in, the credential service that androidx.credentials
 * calls (Robolectric's answers nothing): the prompt is answered with a Google ID token credential
 * for the account chosen for the run (the system property kobe.account, or the start's @account),
 * or cancelled when none is chosen. The token is an unsigned JWT naming the account: sub "g-" plus
 * the e-mail, the e-mail, verified.
 */
package kr.zalvorio;

import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.content.Context;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class HostCredentialManager {
    static volatile String account = System.getProperty("kobe.account", "");

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String email = account;
        if (email.isEmpty()) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "no account chosen")));
            return;
        }
        try {
            String claims = new JSONObject().put("sub", "g-" + email).put("email", email).put("email_verified", true).toString();
            String token = part("{\"alg\":\"none\"}") + "." + part(claims) + ".";
            Credential credential = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                    new GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build().getData());
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
