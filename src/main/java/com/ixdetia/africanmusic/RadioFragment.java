/*
 * Drives the radio screen: a play/stop button, the current title and artist, and a link to the
 * station's web page. Playback runs in RadioPlayService. The fragment starts that service with the
 * stream and metadata links fetched from the server, asks it to stop through a RADIO_STOP
 * broadcast, and updates the views from the broadcasts handled in onReceive. Before the link is
 * fetched at creation, the app version must be valid. If it is not yet valid,
 * Commun.validateVersion is called with this fragment as the callback, which leads to
 * validationSucceded or connectionError. The onAir flag decides what a button tap does.
 */
package com.ixdetia.africanmusic;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetia.africanmusic.notifications.FirebaseIDService;
import com.ixdetia.africanmusic.notifications.GcmIntentService;
import com.ixdetia.africanmusic.notifications.RadioPlayService;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.GetJsonAsync;
import com.ixdetia.africanmusic.shared.IFragmentActivityValidation;
import com.ixdetia.africanmusic.shared.MyBaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioFragment extends MyBaseFragment implements IFragmentActivityValidation
{
    private View rootView;
    /**
     * Host activity, cast to SlidingMenuActivity wherever its version flag or page switching is
     * used.
     */
    private Activity myAc;
    private ImageView playStop;
    private TextView  goToWebPage,loading;
    private TextView  title,artist;
    /**
     * Filled asynchronously by prepareStreamingLink or getStreamingLinkAndStream. A null or empty
     * value means the next play tap must first ask the server.
     */
    private String streamingLink=null,streamingLinkMeta=null;
    /**
     * True while the stop icon is shown. It changes only in linkToUI, radioStarted and
     * radioStopped.
     */
    private boolean onAir=false;
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_radio, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        myAc=getActivity();
        // Nothing below can run without the activity, which every server call and cast needs.
        if(myAc==null) return;

        try{
            linkToUI(rootView);
            // The version flag is stored on the activity, so once validationSucceded sets it,
            // later creations of this fragment fetch the link directly.
            if(((SlidingMenuActivity)myAc).isVersionValid==false) //Validate version
                Commun.validateVersion(myAc,this);//validate the app version
            else{
                prepareStreamingLink();
            }
            // These two server calls run whether or not validation is still pending.
            Commun.iAmConnected(myAc); //Claim to the server that i am currently connected
            //synchronise location to the server
            Commun.getAndSendLocationJson(myAc);
        }catch (Exception e){}
    }
    
    @Override
    public void validationSucceded()
    {
        // Runs once the version check passes. It fetches the link and sets the flag so the check
        // is skipped next time, then registers the Firebase token and topics.
        prepareStreamingLink();
        ((SlidingMenuActivity)myAc).isVersionValid=true;
        FirebaseIDService.registerFirebaseTokenToServerIfNotYet(myAc);
        FirebaseIDService.registerToTopics(myAc);
    }

    @Override
    public void connectionError() {
        //redirect to playlist fragment
        goToPlaylist();
    }

    /**
     * To be used in negative case to go to playlist fragment
     */
    public void goToPlaylist()
    {
        ((SlidingMenuActivity)myAc).displayView(Commun.FRAGMENT_PAGE_PLAYLIST);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Title and artist are read from RadioPlayService's static fields, not from the intent.
        // Any other action is ignored.
        if(intent.getAction().equals(Commun.RADIO_STARTED))
            radioStarted();
        else if(intent.getAction().equals(Commun.RADIO_STOPPED))
            radioStopped();
        else if(intent.getAction().equals(Commun.RADIO_TITLE_ARTIST_CHANGED))
            updateTitleArtist(RadioPlayService.title,RadioPlayService.artist);
        else if(intent.getAction().equals(Commun.NO_BROADCAST_CURRENTLY))
            noBroadcastCurrently();
    }

    /**
     * TO set the connection between the global fields of this class and the real UI
     * @param rootView the main view of the XML
     */
    private void linkToUI(View rootView)
    {
        playStop=(ImageView)rootView.findViewById(R.id.play_stop_radio);
        title=(TextView) rootView.findViewById(R.id.title_radio);
        artist=(TextView) rootView.findViewById(R.id.artist_radio);
        loading =(TextView) rootView.findViewById(R.id.loading_radio);
        goToWebPage=(TextView)rootView.findViewById(R.id.link_to_webpage_radio);

        //in case a radio is playing render that :
        if(RadioPlayService.mediaPlayer!=null && RadioPlayService.mediaPlayer.isPlaying())
        {
            // Restores the playing state from the service's static player, so reopening the screen
            // mid-stream shows the stop icon and current track instead of the play icon.
            onAir=true;
            playStop.setImageDrawable(getResources().getDrawable(R.drawable.radiostop));
            // A null or empty title or artist keeps its view hidden.
            if(RadioPlayService.title!=null  && !RadioPlayService.title.equals(""))
            {
                title.setVisibility(View.VISIBLE);
                title.setText(RadioPlayService.title);
            }
            if(RadioPlayService.artist!=null  && !RadioPlayService.artist.equals(""))
            {
                artist.setVisibility(View.VISIBLE);
                artist.setText(RadioPlayService.artist);
            }

        }

        playStop.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // The loading text replaces the button until a started or stopped broadcast
                // arrives, or until a failed fetch in getStreamingLinkAndStream shows the button
                // again.
                if(onAir==false) {
                    playStop.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                    // The link fetched at creation may still be pending or may have failed, so a
                    // fresh request is made and playback starts from its reply.
                    if(streamingLink==null|| streamingLink.equals("")) {
                        // we have no streaming link, send a request to Server
                        getStreamingLinkAndStream();
                    }
                    else
                    {//play the radio directly
                        Intent service = new Intent(myAc,RadioPlayService.class);
                        service.putExtra(Commun.STREAMING_LINK, streamingLink);
                        service.putExtra(Commun.STREAMING_LINK_META,streamingLinkMeta);
                        myAc.startService(service);
                    }
                }
                else
                    stopRadioPlayingService();
            }
        });

        goToWebPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Claim user streaming to server
                try {
                    // The reply is ignored, and the web page opens whether or not the report could
                    // be built.
                    new GetJsonAsync(){
                        @Override
                        protected void onPostExecute(JSONObject json) {}
                    }.ourExecute(
                        Commun.createUserStreamingJSONObject(), myAc);
                } catch (JSONException e) {}

                Intent goToStreamingStation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.radio-site.example/Live"));
                startActivity(goToStreamingStation);
            }
        });

    }

    public void updateTitleArtist(String title_arg,String artist_arg)
    {
        title.setText(title_arg);
        artist.setText(artist_arg);
        title.setVisibility(View.VISIBLE);
        artist.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches both links before the first tap, so playback can start without waiting. It clears
     * any radio notification first.
     */
    private void prepareStreamingLink()
    {
        removeNotificationIfExists();

        try
        {
            new GetJsonAsync()
            {
                protected void onPostExecute(JSONObject json)
                {
                    try
                    {
                        // Both keys are read with getString. A reply lacking streamLinkMeta still
                        // stores streamingLink before the JSONException, leaving the previous meta
                        // value in place. A null reply sets both fields to null.
                        streamingLink =proceedJSONStreamingLinkResult(json);
                        streamingLinkMeta =proceedJSONStreamingLinkMetaResult(json);
                    }
                    catch (JSONException e){}
                }
            }.ourExecute(Commun.createStreamingLinkJSONObject(), myAc);
        } catch (JSONException e) {}
    }

    /**
     * Send a request just to the server to get the streaming link
     * and stream when receives the streaming link
     */
    private void getStreamingLinkAndStream()
    {
        try
        {
            new GetJsonAsync()
            {
                protected void onPostExecute(JSONObject json)
                {
                    try
                    {
                        streamingLink =proceedJSONStreamingLinkResult(json);
                        streamingLinkMeta =proceedJSONStreamingLinkMetaResult(json);

                        // Example: a reply with an empty streamLink restores the button and shows
                        // the no-broadcast toast. A reply with streamLink but no streamLinkMeta
                        // throws after storing the link, so the catch restores the button and the
                        // next tap plays directly.
                        if(streamingLink!=null && !streamingLink.equals("")) {
                            //play the radio directly
                            Intent service = new Intent(myAc,RadioPlayService.class);
                            service.putExtra(Commun.STREAMING_LINK, streamingLink);
                            service.putExtra(Commun.STREAMING_LINK_META, streamingLinkMeta);
                            myAc.startService(service);
                        }else{
                            //display no broadcasting
                            playStop.setVisibility(View.VISIBLE);
                            loading.setVisibility(View.GONE);
                            Toast.makeText(myAc,myAc.getString(R.string.NoBroadcastingCurrently), Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException e){
                        //no link in the reply: let the user try again
                        playStop.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                    }
                }
            }.ourExecute(Commun.createStreamingLinkJSONObject(), myAc);
        } catch (JSONException e) {}
    }

    /**
     * Handles RADIO_STARTED: hides the loading text, switches to the stop icon, sets onAir, and
     * reports the listening to the server while ignoring the reply.
     */
    private void radioStarted()
    {
        loading.setVisibility(View.GONE);
        playStop.setVisibility(View.VISIBLE);
        playStop.setImageDrawable(getResources().getDrawable(R.drawable.radiostop));
        onAir=true;
        title.setVisibility(View.VISIBLE);
        artist.setVisibility(View.VISIBLE);
        //Claim user streaming to server
        try {
            new GetJsonAsync(){
                @Override
                protected void onPostExecute(JSONObject json) {}
            }.ourExecute(
                    Commun.createUserStreamingJSONObject(),myAc);
        } catch (JSONException e) {}
    }

    /**
     * Handles RADIO_STOPPED: returns to the play icon and clears title and artist, so a later
     * start shows no stale track.
     */
    private void radioStopped()
    {
        loading.setVisibility(View.GONE);
        playStop.setVisibility(View.VISIBLE);
        playStop.setImageDrawable(getResources().getDrawable(R.drawable.radioplay));
        onAir=false;
        title.setText("");
        artist.setText("");
        title.setVisibility(View.GONE);
        artist.setVisibility(View.GONE);
    }

    /**
     * Only asks the service to stop. onAir and the icon change later, when RADIO_STOPPED reaches
     * onReceive.
     */
    private void stopRadioPlayingService()
    {
        Intent stopRadio = new Intent();
        stopRadio.setAction(Commun.RADIO_STOP);
        myAc.sendBroadcast(stopRadio);
        title.setVisibility(View.GONE);
        artist.setVisibility(View.GONE);
    }

    /**
     * Handles NO_BROADCAST_CURRENTLY by showing a toast only. The button and loading views are not
     * touched here.
     */
    private void noBroadcastCurrently()
    {
        Toast.makeText(myAc,myAc.getString(R.string.NoBroadcastingCurrently), Toast.LENGTH_LONG).show();
    }

    /**
     * Remove the radio notification if exists
     */
    public void removeNotificationIfExists()
    {
        //reset the stored notifications number to 0
        SharedPreferences.Editor editor =myAc.getSharedPreferences(RadioFragment.class.getSimpleName(), 0).edit();
        // The preferences file is named after this class and opened in mode 0, which is private.
        // commit writes synchronously before the notification is cancelled.
        editor.putInt(Commun.NOTIFICATIONS_NUMBER, 0);
        editor.commit();

        // get an instance of NotificationManager
        NotificationManager nMgr = (NotificationManager)myAc.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel the radio notification
        nMgr.cancel(Commun.NEW_RADIO_ON_AIR);//it's the notification id of the RadioFragment
        // Runs last, after the stored count is zeroed and the notification is cancelled.
        GcmIntentService.setTotalBadge(myAc);
    }

    public String proceedJSONStreamingLinkResult(JSONObject jsonObject) throws JSONException
    {
        if(jsonObject!=null) {
            // getString throws JSONException when streamLink is missing. A null object returns
            // null, which callers treat as having no link.
            return jsonObject.getString("streamLink");
        }
        else
            return null;
    }

    public String proceedJSONStreamingLinkMetaResult(JSONObject jsonObject) throws JSONException
    {
        if(jsonObject!=null) {
            // Same rule for streamLinkMeta. Callers read it second, so the stream link is already
            // stored when this throws.
            return jsonObject.getString("streamLinkMeta");
        }
        else
            return null;
    }


}
