/*
 * Lets the user either refer a friend or spend points to activate one month of subscription.
 * onCreate reads an AccountsValidator passed as the serializable extra "validator" and shows one
 * of two panels according to its nbrPts count. With zero points it shows the no-points panel and
 * three localized tutorial images; otherwise it shows the panel stating the point count. The refer
 * button returns to SlidingMenuActivity on the referral page. The activate button hides itself,
 * sends the use-points request through GetJsonAsync, and shows a dialog chosen by the "result"
 * code in the reply.
 */
package com.ixdetia.africanmusic;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdetia.africanmusic.shared.AccountsValidator;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.DownloadImagesTask;
import com.ixdetia.africanmusic.shared.GetJsonAsync;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class PayOrReferActivity extends AppCompatActivity
{
    /**
     * Tutorial image slots, found by linkToUI and loaded only when the user has no points.
     */
    private ImageView image1,image2,image3;
    /**
     * Account data taken from the launching intent. onCreate needs the extra to be present,
     * because nbrPts is read right away.
     */
    private AccountsValidator validator;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pay_or_refer);
        //action Bare informations
        getSupportActionBar().setTitle("  Afrobeat");
        getSupportActionBar().setSubtitle("   "+getApplicationContext().getString(R.string.referOrPay));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#982415")));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_abs_icon);

        // Must run before getImages, which sets tags on these three views.
        linkToUI();
        //get the accountsValidator
        validator = (AccountsValidator) getIntent().getSerializableExtra("validator");
        // Zero points selects the tutorial panel. Any other count, including a negative one, shows
        // the points panel with the count formatted into haveXPoints.
        if(validator.nbrPts==0)//display accordingly
        {
            findViewById(R.id.refer_or_pay_has_no_points).setVisibility(View.VISIBLE);
            getImages();
        }
        else
        {
            ((TextView) findViewById(R.id.refer_or_pay_your_points)).setText(getString(R.string.haveXPoints,validator.nbrPts));
            findViewById(R.id.refer_or_pay_has_points).setVisibility(View.VISIBLE);
        }
    }

    public void linkToUI()
    {
        image1= (ImageView)findViewById(R.id.refer_or_pay_image1);
        image2= (ImageView)findViewById(R.id.refer_or_pay_image2);
        image3= (ImageView)findViewById(R.id.refer_or_pay_image3);
    }

    /**
     * get the Images needed
     */
    public void getImages()
    {
        // Each view gets its image address and a short name as two tags. The English set is used
        // only for an exact "en"; any other locale gets the French set.
        if(Commun.getLocale().equals("en")) {
            image1.setTag(R.string.imageTagOne, "http://www.media-host.example/images/others/refer_tuto_en_1.png");
            image1.setTag(R.string.imageTagTwo, "refer_tuto_en_1");
            image2.setTag(R.string.imageTagOne, "http://www.media-host.example/images/others/refer_tuto_en_2.png");
            image2.setTag(R.string.imageTagTwo, "refer_tuto_en_2");
            image3.setTag(R.string.imageTagOne, "http://www.media-host.example/images/others/refer_tuto_en_3.png");
            image3.setTag(R.string.imageTagTwo, "refer_tuto_en_3");
        }else{
            image1.setTag(R.string.imageTagOne, "http://www.media-host.example/images/others/refer_tuto_fr_1.png");
            image1.setTag(R.string.imageTagTwo, "refer_tuto_fr_1");
            image2.setTag(R.string.imageTagOne, "http://www.media-host.example/images/others/refer_tuto_fr_2.png");
            image2.setTag(R.string.imageTagTwo, "refer_tuto_fr_2");
            image3.setTag(R.string.imageTagOne, "http://www.media-host.example/images/others/refer_tuto_fr_3.png");
            image3.setTag(R.string.imageTagTwo, "refer_tuto_fr_3");
        }
        // One task per view, so each image is looked up and loaded on its own.
        new DownloadImagesTask().checkIfImageInCache().ourExecute(new ImageView[]{image1});
        new DownloadImagesTask().checkIfImageInCache().ourExecute(new ImageView[]{image2});
        new DownloadImagesTask().checkIfImageInCache().ourExecute(new ImageView[]{image3});
    }

    /**
     * Go to refer a friend Fragment
     * @param view the button
     */
    public void referAfriend(View view)
    {
        Intent toMain=new Intent(PayOrReferActivity.this,SlidingMenuActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing SlidingMenuActivity and closes the
        // screens above it, so it receives this intent instead of a second copy being stacked. The
        // extra tells it which page to show.
        toMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        toMain.putExtra(Commun.WHICH_FRAGMENT, Commun.FRAGMENT_PAGE_REFER);
        startActivity(toMain);
    }

    /**
     * Ask for activating one month from the account
     * using the number of points
     * @param view the button
     */
    public void activateMonth(View view)
    {
        // Hidden at once, so the request cannot be sent again while it runs. Only a missing or
        // unknown result shows the button again; codes 1, 2 and 3 leave it hidden.
        view.setVisibility(View.GONE);
        try
        {
            new GetJsonAsync()
            {
                // Built when the task object is created, on the UI thread, with this activity as
                // its context. It is shown only from onPostExecute.
                AlertDialog alertDialog = new AlertDialog.Builder(PayOrReferActivity.this).create();
                protected void onPostExecute(JSONObject json)
                {
                    try
                    {
                        // A null reply, or one without "result", yields null, which the next
                        // branch treats as a failure.
                        String result =proceedJSONResult(json);
                        if(result==null)
                        {
                            view.setVisibility(View.VISIBLE);
                            alertDialog.setTitle(getApplicationContext().getString(R.string.error));
                            alertDialog.setMessage(getApplicationContext().getString(R.string.somWentWrong));
                            alertDialog.setIcon(R.drawable.redthumb);
                            alertDialog.show();
                            ((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                        }
                        else if(result.equals("1"))
                        {
                            // Code 1: the month was activated, and the button stays hidden.
                            alertDialog.setTitle(getApplicationContext().getString(R.string.success));
                            alertDialog.setMessage(getApplicationContext().getString(R.string.now1Month));
                            alertDialog.setIcon(R.drawable.thumbsuccess);
                            alertDialog.show();
                            ((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                        }else if(result.equals("2"))
                        {
                            // Code 2: the account already has a subscription, so activating again
                            // is not offered.
                            alertDialog.setTitle(getApplicationContext().getString(R.string.error));
                            alertDialog.setMessage(getApplicationContext().getString(R.string.alreadyHaveSubscription));
                            alertDialog.setIcon(R.drawable.redthumb);
                            alertDialog.show();
                            ((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);

                        }else if(result.equals("3"))
                        {
                            // Code 3: there are not enough points for the month.
                            alertDialog.setTitle(getApplicationContext().getString(R.string.error));
                            alertDialog.setMessage(getApplicationContext().getString(R.string.notEnoughPoints));
                            alertDialog.setIcon(R.drawable.redthumb);
                            alertDialog.show();
                            ((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);

                        }else
                        {
                            // Any other code is shown as a retryable error, and the button comes
                            // back so the user can try again.
                            view.setVisibility(View.VISIBLE);
                            alertDialog.setTitle(getApplicationContext().getString(R.string.error));
                            alertDialog.setMessage(getApplicationContext().getString(R.string.errorOccuredRetry));
                            alertDialog.setIcon(R.drawable.redthumb);
                            alertDialog.show();
                            ((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                        }
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }.ourExecute(Commun.createUse10PointsJSONObject(),PayOrReferActivity.this);
        }
        catch (JSONException e)
        {
            // Building the request object can fail before anything is sent. In that case the
            // button stays hidden and no dialog appears.
            e.printStackTrace();
        }
    }

    /**
     * to read data ,used in the above method
     * @param jsonObject the server answer
     * @return data
     * @throws JSONException
     */
    public String proceedJSONResult(JSONObject jsonObject) throws JSONException
    {
        // optString with a null fallback returns null when the key is absent. For example,
        // {"result":"3"} gives "3", while {} gives null and becomes the failure case.
        if (jsonObject != null) {
            return jsonObject.optString("result", null);
        } else
            return null;
    }
}
