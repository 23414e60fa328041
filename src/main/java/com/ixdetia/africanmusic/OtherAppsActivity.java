/*
 * Shows a screen promoting another app: it sets up the action bar with an up arrow, loads a
 * localized banner into one image view, and sends the user to the store listing when the button is
 * tapped. The banner address and a short name are attached to the view as tags before the download
 * task is started with that view. An exact "en" locale picks the en pair, and every other locale
 * picks the fr pair. The up arrow is handled in onOptionsItemSelected by acting like Back.
 */
package com.ixdetia.africanmusic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.DownloadImagesTask;

public class OtherAppsActivity extends AppCompatActivity
{
    private ImageView iloolooImage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moreapps);

        //set action bar informations
        getSupportActionBar().setTitle("  Afrobeat");
        getSupportActionBar().setSubtitle("   "+getApplicationContext().getString(R.string.ourOtherApps));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_abs_icon);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#982415")));

        iloolooImage = (ImageView) findViewById(R.id.moreapp_ilooloo);
        // Only an exact "en" selects the English image. Any other locale value, not just French,
        // falls to the fr pair.
        if(Commun.getLocale().equals("en")) {
            iloolooImage.setTag(R.string.imageTagOne, "http://www.media-host.example/images/others/ilooloo_en.png");
            iloolooImage.setTag(R.string.imageTagTwo,"others_ilooloo_en");
        }else{
            iloolooImage.setTag(R.string.imageTagOne, "http://www.media-host.example/images/others/ilooloo_fr.png");
            iloolooImage.setTag(R.string.imageTagTwo,"others_ilooloo_fr");
        }
        //load the image
        new DownloadImagesTask().checkIfImageInCache().ourExecute(new ImageView[]{iloolooImage});
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow enabled in onCreate arrives with this id, and it closes the screen the
            // same way Back does.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void goToMarketForIlooloo(View button)
    {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ilooloo.android"));
        // NO_HISTORY keeps the store screen out of the back stack. NEW_DOCUMENT with MULTIPLE_TASK
        // opens it as a separate task.
        goToMarket .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The market scheme needs a store app. When none is installed, startActivity throws
        // ActivityNotFoundException, and the same listing opens as a web page instead, without the
        // extra flags.
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ilooloo.android")));
        }
    }

}
