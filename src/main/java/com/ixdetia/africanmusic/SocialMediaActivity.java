/*
 * Shows a one-column list of network names. A tap on row n builds a VIEW intent for the address at
 * index n of a parallel array, so whichever installed app handles that address displays the page.
 * The action bar is styled as on the app's other screens, and Up behaves like Back.
 */
package com.ixdetia.africanmusic;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the app's pages on the social networks; a tap opens the page in the browser or the
 * network's app.
 */
public class SocialMediaActivity extends AppCompatActivity
{
    /**
     * NETWORKS and PAGES must keep the same length and order, since a tap on row 2 opens PAGES[2].
     */
    private static final String[] NETWORKS = {"Facebook", "Twitter", "Instagram", "YouTube"};
    private static final String[] PAGES = {"https://www.facebook.example/afrobeatandroidapp",
            "https://www.twitter.example/afrobeatandroidapp", "https://www.instagram.example/afrobeatandroidapp",
            "https://www.youtube.example/afrobeatandroidapp"};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socialmedia);

        //set action bar informations
        getSupportActionBar().setTitle("  Afrobeat");
        getSupportActionBar().setSubtitle("   " + getApplicationContext().getString(R.string.social_media_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_abs_icon);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#982415")));

        ListView list = (ListView) findViewById(R.id.socialmedia_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, NETWORKS));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position can index PAGES directly because the adapter is built from NETWORKS
                // with no rows added or filtered. If no installed app can handle the address,
                // startActivity throws ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGES[position])));
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
