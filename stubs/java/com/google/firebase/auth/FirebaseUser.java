// Stand-in for Firebase Authentication (firebase-auth): a user signed in by phone, one uid per number.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private String idToken;

    FirebaseUser(String phoneNumber) {
        uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes()).toString().replace("-", "").substring(0, 28);
    }

    public String getUid() { return uid; }

    /** Issues a new token when forced or when none was issued yet. */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh || idToken == null) idToken = uid + "." + System.currentTimeMillis() + "." + UUID.randomUUID();
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
