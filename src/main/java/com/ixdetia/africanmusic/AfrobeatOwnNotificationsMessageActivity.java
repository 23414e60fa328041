/*
 * Shows a pushed text message with an optional illustration, and clears its notification from the
 * status bar. onCreate sets up the layout and action bar, then passes the launching intent to
 * onNewIntent. That way a first launch and a later intent delivered to the running instance go
 * through the same code that reads the image and message extras. quit returns to
 * SlidingMenuActivity.
 */
package com.ixdetia.africanmusic;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.DownloadImagesTask;

public class AfrobeatOwnNotificationsMessageActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afrobeatownnotificationsview);

        // Le custom action bar
        getSupportActionBar().setTitle("Afrobeat");
        getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.afrobeatsmessage));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#982415")));

        // Get param
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Eventually get photo
        String photo = (String) intent.getSerializableExtra(Commun.AFROBEAT_MESSAGE_IMAGE);
        // The illustration keeps its layout visibility unless the image extra is non-null and
        // non-empty; only then is the view made visible and loaded.
        if (photo != null && !photo.equals(""))
        {
            ImageView iv = (ImageView) findViewById(R.id.afrobeatOwnNotificationsIllustration);
            iv.setVisibility(View.VISIBLE);
            // The photo string is attached to the view under the R.string.imageTagOne key, and the
            // view is wrapped in a one-element array for DownloadImagesTask.ourExecute.
            iv.setTag(R.string.imageTagOne, photo);
            ImageView[] ivs = {iv};
            new DownloadImagesTask().ourExecute(ivs);
        }
        // Message
        TextView message = (TextView) findViewById(R.id.afrobeatOwnNotificationsMessage);
        message.setText((String) intent.getSerializableExtra(Commun.AFROBEAT_MESSAGE));

        // Delete notification bar
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(Commun.NEW_SIMPLE_MESSAGE_ID);

        // Cancel the notification if still shown
        removeNotificationIfExists();
    }

    public void quit(View view)
    {
        Intent i = new Intent(this, SlidingMenuActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing SlidingMenuActivity in the task and drops
        // the activities above it instead of stacking a new copy; finish() then removes this
        // screen.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }


    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }


    public void removeNotificationIfExists()
    {
        // Cancel the notification if still shown
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(Commun.NEW_SIMPLE_MESSAGE_ID);
    }
}
