/*
 * Builds the settings screen and routes every button click, dispatched by view id in onClick, to a
 * handler that opens another activity, shows a dialog, clears caches or flips the notification
 * setting. That setting is a boolean under Commun.NOTIFICATIONS_ALLOWED in a preference file named
 * "SettingsFragment", read by isNotificationAllowed and written by
 * realNotificationAllowerDisallower. onCreateView uses it to decide which of the two notification
 * buttons to show. myAc is filled in onActivityCreated and is what deleteCache hands to the cache
 * cleanup, so that button relies on the fragment having reached that step.
 */
package com.ixdetia.africanmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.MyBaseFragment;

import java.io.File;

public class SettingsFragment extends MyBaseFragment {
    /**
     * Exactly one of these two buttons is visible after onCreateView, and the activate and disable
     * handlers swap them in the same step that writes the preference, keeping the screen and the
     * stored value in agreement.
     */
    private Button actNotifications;
    private Button deActNotifications;

    /**
     * Stays null until onActivityCreated runs; deleteCache passes it straight to
     * actualDeleteCache, which calls Glide.get on it.
     */
    private Activity myAc = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_more, container, false);

        //Set the two buttons invisible or not depending on the setting 
        actNotifications = (Button) v.findViewById(R.id.activateNotifications_settings);
        deActNotifications = (Button) v.findViewById(R.id.deactivateNotifications_settings);
        // The stored value defaults to true, so on a first run the deactivate button shows and the
        // activate button is hidden.
        if(isNotificationAllowed()){
            actNotifications.setVisibility(View.GONE);
        } else {
            deActNotifications.setVisibility(View.GONE);
        }
        
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        myAc = getActivity();
        if(myAc == null){
            return;
        }
        
     }

    public void directToPrivacyPolicy(View v){
        Intent myIntent = new Intent(getActivity().getApplicationContext(), PrivacyPolicyActivity.class);
        startActivity(myIntent);
    }
    
    public void deleteCache(View v){
        actualDeleteCache(myAc);
    }

    /**
     * Static so it can be called with any Context, not only from this fragment. Glide's memory
     * cache is cleared here on the calling thread, while the disk cache is cleared on a worker
     * thread because Glide requires clearDiskCache to run off the main thread.
     */
    public static void actualDeleteCache(final Context context) {
        Glide.get(context).clearMemory();

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] voids) {
                Glide.get(context).clearDiskCache();
                return null;
            }
        }.execute();

        //And also we should delete the files that are in the Afrobeat folder
        File myCache = new File(Environment.getExternalStorageDirectory()
                + "/afrobeat", "cache");

        // listFiles returns null when the folder does not exist or cannot be read, hence the
        // guard. Only the folder's direct entries are deleted, and the .nomedia marker is kept so
        // media scanners go on skipping the folder.
        File[] children = myCache.listFiles();
        if (children != null) {
            for (File child: children)
            {
                if(!child.getName().equals(".nomedia")){
                    child.delete();
                }
            }
        }

        // The streaming file is removed as well; the result of delete is ignored, so a missing
        // file is not an error.
        new File(Commun.STREAMING_FILE_PATH).delete();
    }
    
    public void directToOtherAppsPage(View v){
        Intent myIntent = new Intent(getActivity().getApplicationContext(), OtherAppsActivity.class);
        startActivity(myIntent);
    }
    
    public void directToContactPage(View v){
        Intent myIntent = new Intent(getActivity().getApplicationContext(), ContactUsActivity.class);
        startActivity(myIntent);
    }
    
    public void directToRecommendPage(View v){
        Intent myIntent = new Intent(getActivity().getApplicationContext(), RecommendToFriendActivity.class);
        startActivity(myIntent);
    }
    
    public void about(View v){
        // The message TextView can only be found after show(), because the dialog builds its views
        // then, so centering comes after show().
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        alertDialog.setTitle(getActivity().getApplicationContext().getString(R.string.about));
        // Stays empty if the package lookup fails, in which case the dialog reads just "Version "
        // with nothing after it.
        String versionName = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        alertDialog.setMessage(Html.fromHtml("<b>Afrobeat Android App</b>" + ", " +
                getActivity().getApplicationContext().getString(R.string.allRights) + "<br><br>" + "Version " + versionName));
        alertDialog.setIcon(R.drawable.about);
        alertDialog.setCanceledOnTouchOutside(true);

        /* To center the message */
        alertDialog.show();
        ((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }
    
    public void directToSocialNetworkPage(View v){
        Intent myIntent = new Intent(getActivity().getApplicationContext(), SocialMediaActivity.class);
        startActivity(myIntent);
    }
    
    public void credits(View v){
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getActivity().getApplicationContext().getString(R.string.credits));
        alertDialog.setMessage(Html.fromHtml("<b>Design & Conception :</b><br><br>Jane Doe   <i>@JaneDoe</i>"));
        alertDialog.setIcon(R.drawable.credits);
        alertDialog.setCanceledOnTouchOutside(true);

        /* To center the message */
        alertDialog.show();
        ((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }
    
    public void disableNotifications(View v){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getActivity().getApplicationContext().getString(R.string.confDisable));
        alertDialogBuilder
                .setMessage(getActivity().getApplicationContext().getString(R.string.areYouSureToDisable))
                .setIcon(R.drawable.warning)
                .setPositiveButton(getActivity().getApplicationContext().getString(R.string.yes),new DialogInterface.OnClickListener() {
                    // Confirming writes false first, then swaps the buttons so that activate
                    // becomes the visible one; answering no only closes the dialog and changes
                    // nothing.
                    public void onClick(DialogInterface dialog,int id) {
                        // Process of disabling Notifications
                        realNotificationAllowerDisallower(false);
                        deActNotifications.setVisibility(View.GONE);
                        actNotifications.setVisibility(View.VISIBLE);
                    }
                })
                .setNegativeButton(getActivity().getApplicationContext().getString(R.string.no),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    /**
     * Unlike disabling, turning notifications back on takes effect at once, with no confirmation
     * dialog.
     */
    public void activateNotifications(View v){
        //Activate the notifications
        realNotificationAllowerDisallower(true);
        actNotifications.setVisibility(View.GONE);
        deActNotifications.setVisibility(View.VISIBLE);
    }
    
    /**
     * commit writes synchronously, so a later isNotificationAllowed call sees the new value
     * immediately. Like isNotificationAllowed, this needs getActivity() to be non-null.
     */
    public void realNotificationAllowerDisallower(boolean allowed){
        Context context = getActivity();
        final SharedPreferences prefs = context.getSharedPreferences(
                SettingsFragment.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(Commun.NOTIFICATIONS_ALLOWED, allowed);
        edit.commit();
    }
    
    public boolean isNotificationAllowed(){
        Context context = getActivity();
        final SharedPreferences prefs = context.getSharedPreferences(
                SettingsFragment.class.getSimpleName(), Context.MODE_PRIVATE);
        return prefs.getBoolean(Commun.NOTIFICATIONS_ALLOWED, true);
    }

    @Override
    public void onClick(View v) {
        // Ids not matched by any case fall through with no action.
        switch (v.getId()){
            case R.id.activateNotifications_settings :
                activateNotifications(v);
                break;
            case R.id.deactivateNotifications_settings :
                disableNotifications(v);
                break;
            case R.id.recommend_settings :
                directToRecommendPage(v);
                break;
            case R.id.contactus_settings :
                directToContactPage(v);
                break;
            case R.id.social_settings :
                directToSocialNetworkPage(v);
                break;
            case R.id.otherapps_settings :
                directToOtherAppsPage(v);
                break;
            case R.id.clearCache_settings :
                deleteCache(v);
                break;
            case R.id.about_version_settings :
                about(v);
                break;
            case R.id.privacyPolicy_settings :
                directToPrivacyPolicy(v);
                break;
            case R.id.credits_settings :
                credits(v);
                break;
        }
    }
}
