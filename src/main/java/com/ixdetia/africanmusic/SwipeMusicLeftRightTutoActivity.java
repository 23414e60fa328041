/*
 * Shows the swipe tutorial as a window sized from the caller's screen, whose height and width must
 * arrive as int extras "height" and "width". Once the first layout has happened, the window is
 * shrunk to 50 px less than those dimensions in each direction and the tutorial image is
 * requested. goBack finishes the activity, first recording that the tutorial was seen if the
 * checkbox is ticked. Neither the back key nor a touch outside the window closes it.
 */
package com.ixdetia.africanmusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.DownloadImagesTask;

public class SwipeMusicLeftRightTutoActivity extends AppCompatActivity {
    //Layout variables
    private CheckBox check;
    private ImageView tutoPic;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting feature of no title on action bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_swipeleftorrighttuto);
        this.setFinishOnTouchOutside(false);

        this.getSupportActionBar().hide();

        // getExtras() is dereferenced directly, so launching without extras fails here; a missing
        // key reads as 0.
        final int parentScreenHeight = getIntent().getExtras().getInt("height");
        final int parentScreenWidth = getIntent().getExtras().getInt("width");

        this.check = (CheckBox) findViewById(R.id.checkbox_swipeleftorrighttuto);

        float scale = getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels and rounds to nearest: at density 2.0 this gives 10*2.0+0.5 =
        // 20.5, truncated to 20 px.
        int dpAsPixels = (int) (10*scale + 0.5f);
        this.check.setPadding(this.check.getPaddingLeft() + dpAsPixels,
                this.check.getPaddingTop(),
                this.check.getPaddingRight(),
                this.check.getPaddingBottom());

        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the resize runs only once; setAttributes causes another layout
                // pass, which would otherwise call this listener again.
                content.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                WindowManager.LayoutParams windowParams = getWindow().getAttributes();
                windowParams.x = 0;
                // For a parent of 1920 by 1080 the window becomes 1870 high and 1030 wide, placed
                // at offset 0,0.
                windowParams.height = parentScreenHeight - 50;
                windowParams.width = parentScreenWidth - 50;
                windowParams.y = 0;
                getWindow().setAttributes(windowParams);

                tutoPic = (ImageView) findViewById(R.id.image_swipeleftorrighttuto);

                //Load the images using AsyncTask, we will put that in the Tag field of the image to be load
                tutoPic.setTag(R.string.imageTagOne,
                        "http://www.music-app.example/images/others/swipe_tuto.jpg");
                tutoPic.setTag(R.string.imageTagTwo, "others_swipe_tuto");

                new DownloadImagesTask().checkIfImageInCache().
                        ourExecute(new ImageView[]{tutoPic});
            }
        });
    }

    /**
     * The flag is stored under Commun.SWIPE_TUTO_SEEN in a preference file named after this class.
     * Leaving the box unticked writes nothing, so a true value saved earlier is kept.
     */
    public void goBack(View v){
        //we save the fact it doesn't want to see the swipe tuto anymore
        if(check.isChecked()){
            final SharedPreferences prefs = getSharedPreferences(
                    SwipeMusicLeftRightTutoActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(Commun.SWIPE_TUTO_SEEN, true);
            edit.commit();
        }

        finish();
    }

    //The back button is disabled
    @Override
    public void onBackPressed() {
    }
}
