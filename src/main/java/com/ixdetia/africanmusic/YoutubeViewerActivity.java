/*
 * Loads YouTube's embedded player page for one video inside a WebView, building the address from
 * the id passed in the intent. The WebView's lifecycle is tied to the activity's: it pauses and
 * resumes with it and is released when the activity is destroyed.
 */
package com.ixdetia.africanmusic;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdetia.africanmusic.shared.Commun;

/**
 * Plays the YouTube video whose id comes in the "video_id" extra, in YouTube's embedded player.
 */
public class YoutubeViewerActivity extends AppCompatActivity
{
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_viewer);

        //set action bar informations
        getSupportActionBar().setTitle("  Afrobeat");
        getSupportActionBar().setSubtitle("   " + getApplicationContext().getString(R.string.menu_videos));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_abs_icon);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#982415")));

        webView = (WebView) findViewById(R.id.youtube_webview);
        // The embedded player needs JavaScript to run. Setting a WebViewClient makes the WebView
        // load the page's navigations itself instead of handing them to another app.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // If the extra is missing, getStringExtra returns null, and string concatenation then ends
        // the address with the text "null".
        webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra(Commun.VIDEO_ID));
    }

    /**
     * Pausing the page stops the video when the screen is left.
     */
    @Override
    protected void onPause()
    {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Destroy releases the WebView's resources and runs before super.onDestroy. The WebView
        // must not be used after this call.
        webView.destroy();
        super.onDestroy();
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
