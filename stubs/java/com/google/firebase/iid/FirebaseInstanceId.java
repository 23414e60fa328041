// Stand-in for Firebase Instance ID (firebase-iid, served here only without this API): one push token per
// instance id, made on first request; deleting the id drops both.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String id, token;

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public synchronized String getToken() {
        if (id == null) id = UUID.randomUUID().toString().substring(0, 8);
        if (token == null) token = id + ":" + UUID.randomUUID() + UUID.randomUUID();
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }
}
