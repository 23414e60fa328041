// Stand-in for the Facebook SDK: hands an activity result to the callback registered for its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public void registerCallback(int requestCode, Callback callback) { callbacks.put(requestCode, callback); }

    /** True when a registered callback took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback != null) callback.onActivityResult(resultCode, data);
        return callback != null;
    }

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }
}
