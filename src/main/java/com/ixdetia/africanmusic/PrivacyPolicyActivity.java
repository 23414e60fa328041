/*
 * Displays a fixed privacy-policy layout under the styled action bar used across the app, and the
 * Up arrow acts like the Back key, returning to whichever screen opened this one.
 */
package com.ixdetia.africanmusic;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Shows the privacy policy text.
 */
public class PrivacyPolicyActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        //set action bar informations
        getSupportActionBar().setTitle("  Afrobeat");
        // The leading spaces put a gap between the icon and the subtitle text.
        getSupportActionBar().setSubtitle("   " + getApplicationContext().getString(R.string.privacy_policy_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_abs_icon);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#982415")));
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The Up arrow enabled in onCreate reports android.R.id.home. Handling it with
            // onBackPressed finishes this activity without starting a parent screen, and returning
            // true marks the item as consumed.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
