// Stand-in for the Facebook SDK's login screen, started by LoginManager for a result: "Continue"
// (android.R.id.button1) returns RESULT_OK with loginData, "Cancel" (button2) RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.UUID;

public class FacebookActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions", EXTRA_ACCESS_TOKEN = "com.facebook.access_token",
            EXTRA_ERROR = "com.facebook.error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        for (final int id : new int[]{android.R.id.button1, android.R.id.button2}) {
            final boolean ok = id == android.R.id.button1;
            Button button = new Button(this);
            button.setId(id);
            button.setText(ok ? "Continue" : "Cancel");
            button.setOnClickListener(v -> {
                setResult(ok ? RESULT_OK : RESULT_CANCELED, ok ? loginData(getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS)) : null);
                finish();
            });
            layout.addView(button);
        }
        setContentView(layout);
    }

    /** The result data of a login granting these permissions, with a new access token. */
    public static Intent loginData(ArrayList<String> permissions) {
        return new Intent().putExtra(EXTRA_ACCESS_TOKEN, "EAA" + UUID.randomUUID().toString().replace("-", ""))
                .putStringArrayListExtra(EXTRA_PERMISSIONS, permissions);
    }
}
