/*
 * Shows one song from a list passed in by intent and lets the user prelisten it through
 * MusicPlayService, download it through DownloadMusicIntentService, vote on it, share it, or swipe
 * left and right to open the neighbouring songs. onCreate reads the list, the position and the
 * paging state from intent extras; linkToUI then binds the views and click handlers. onResume
 * registers a broadcast receiver and reads the static player state of MusicPlayService to show or
 * hide the player widget. A Handler timer ticks each second while this song is being prelistened
 * to move the seek cursor, and onPause cancels it. Swiping past the last local song fetches the
 * next page, appends it to infos and reopens the activity at the new position, passing on the
 * whole list and the paging state.
 */
package com.ixdetia.africanmusic;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareLinkContent;
import com.ixdetia.africanmusic.notifications.DownloadMusicIntentService;
import com.ixdetia.africanmusic.notifications.MusicPlayService;
import com.ixdetia.africanmusic.shared.AccountsValidator;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.GetJsonAsync;
import com.ixdetia.africanmusic.shared.IAccountsValidatorAware;
import com.ixdetia.africanmusic.shared.PlaylistSong;
import com.ixdetia.africanmusic.shared.PrelisteningBroadcastReceiver;
import com.ixdetia.africanmusic.shared.Song;
import com.ixdetia.africanmusic.shared.Votes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IAccountsValidatorAware so that an AccountsValidator can be handed in through
 * setAccValidator; that validator is passed to Commun.canDownloadWatchOrListen before each play or
 * download click goes ahead.
 */
public class DownloadAndPreviewActivity extends AppCompatActivity implements IAccountsValidatorAware {

    private ImageView artwork;
    private TextView artist;
    private TextView title;
    private TextView durationSize;
    private Button share;
    private Button listen;
    private Button download;
    private Animation animNewResult;
    /**
     * Songs the user can swipe through, indexed by position. nextSong may append a further page to
     * it, and goPreviousOrNext passes the whole list on to the next instance.
     */
    private ArrayList<Song> infos;
    private Song currentSongInfo;
    private int position;
    /**
     * Mirrors the server's gotNext flag. nextSong fetches another page only when this is true and
     * position is the last index of infos.
     */
    private boolean hasNext;
    private String searchValue = "";
    /**
     * Paging and filter state sent to Commun.nextSongs and copied unchanged to the next instance;
     * parseJSONToSongsInfo overwrites songsNumber and index from each fetched page.
     */
    private int songsNumber = 0, index = 0, country = 0;
    public static final int progress_bar_type = 0;
    /**
     * Banner that is made visible when a download starts and hidden again by the animation end
     * listener, so it only shows while the download animation runs.
     */
    private FrameLayout downloadArray;
    /**
     * Created anew in each onResume and unregistered in onPause, so that each registration has a
     * matching unregistration.
     */
    private PrelisteningBroadcastReceiver receiver;

    //for swipe to change songs
    private float x1 = 0, x2 = 0;

    //music seeker
    private TextView seeker;
    /**
     * Marker that updateCursor positions along the seeker by setting its left margin.
     */
    private ImageView cursor;
    /**
     * currentMusicDuration is the song length in milliseconds taken from MusicPlayService.
     * lenghtToShowCursorOn is the seeker width minus 48dp, the pixel span the cursor travels.
     * cursorTopMargin is 40dp converted to pixels.
     */
    private int currentMusicDuration = 0, lenghtToShowCursorOn = 0, cursorTopMargin;
    /**
     * Used only in precise seek mode, where horizontal scrolls on the seeker shift the play
     * position through GestureListener.onScroll.
     */
    private GestureDetector seekerGesture;
    /**
     * A single layout params object, reused by updateCursor for every cursor placement.
     */
    private RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(10, 10);


    private LoginManager loginManager;
    /**
     * Receives the login results forwarded from onActivityResult, so the callback registered in
     * the share click handler can fire.
     */
    private CallbackManager callbackManager;

    private LinearLayout adContainer;
    /**
     * Set only when the ad response carries a non-empty adActionlink; goToAdLink opens it.
     */
    private String adActionLink;
    private RelativeLayout playerContainer;
    private TextView time, streamOnlyOrGoBuy;
    private ImageView fast, adImage;
    /**
     * True means a touch on the seeker jumps to the matching proportion of the song; false means
     * scrolls nudge the position through seekerGesture. The fast button toggles it.
     */
    private boolean normalSeekMode = true;

    /**
     * Stays null until setAccValidator is called, and is handed as it is to
     * Commun.canDownloadWatchOrListen.
     */
    private AccountsValidator accValidator = null;
    /**
     * Stays 0 when Commun.getIDInTable throws; with 0, setVotes and realVote send nothing.
     */
    private int regid = 0;
    private TextView adMessage;
    /**
     * Shown when a song not already prelistening is requested, and cancelled by the receiver on
     * PLAYING_STARTED.
     */
    private ProgressDialog bufferingProgress;

    /**
     * Local vote counts plus the user's own choice in mine: 0 for none, 1 for positive, 2 for
     * negative, as votePositive and voteNegative set it.
     */
    private Votes vote = new Votes();
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage permission
     * answer.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloadandpreview);
        getSupportActionBar().setTitle("  Afrobeat");
        getSupportActionBar().setSubtitle("   " + getApplicationContext().getString(R.string.listenAndDownload));
        Commun.getPermissionToAccessMedia(this, this);

        //get all needed infos
        infos = (ArrayList<Song>) getIntent().getSerializableExtra(Commun.INFOS);
        // All seven extras must be present, as goPreviousOrNext sets them; the casts unbox the int
        // and boolean values directly.
        position =  (int) getIntent().getSerializableExtra(Commun.CURRENT_SONG);
        hasNext =  (boolean) getIntent().getSerializableExtra(Commun.HAS_NEXT);
        searchValue = (String) getIntent().getSerializableExtra(Commun.SEARCH_VALUE);
        songsNumber = (int) getIntent().getSerializableExtra(Commun.SONGS_NUMBER);
        index = (int) getIntent().getSerializableExtra(Commun.INDEX);
        country = (int) getIntent().getSerializableExtra(Commun.COUNTRY);

        // position must be a valid index into infos, because every later step reads
        // currentSongInfo.
        currentSongInfo = infos.get(position);

        //init buffering progress bar
        bufferingProgress = new ProgressDialog(this);

        // Must run after currentSongInfo is set, since it reads the title, artist, duration, size
        // and hasPic.
        linkToUI();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#982415")));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_abs_icon);

        try {
            // Any failure leaves regid at 0, which turns off vote loading and vote sending.
            regid = Commun.getIDInTable(this);
        } catch (Exception e) { }

        // Both calls only start asynchronous requests; their views are filled later in
        // onPostExecute.
        setVotes();
        setAd();

        // check if we need to show the swipes tuto
        if (!this.getSharedPreferences(SwipeMusicLeftRightTutoActivity.class.getSimpleName(), Context.MODE_PRIVATE).getBoolean(Commun.SWIPE_TUTO_SEEN, false)
                && Commun.SDK >= 11) {

            // let's show the swipes tuto
            final View activityRootView = findViewById(android.R.id.content);
            // Waits for the first layout pass so that the decor view has a real height and width
            // to hand to the tutorial. The listener removes itself, so the tutorial opens at most
            // once per creation, and only while the SWIPE_TUTO_SEEN flag is unset and Commun.SDK
            // is at least 11.
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // REMOVE THE LISTENER RIGHT AWAY SO IT NEVER GETS CALLED AGAIN
                    activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // finally start the intent
                    Intent tutoIntent=new Intent(DownloadAndPreviewActivity.this,SwipeMusicLeftRightTutoActivity.class);
                    tutoIntent.putExtra("height", DownloadAndPreviewActivity.this.getWindow().getDecorView().getHeight());
                    tutoIntent.putExtra("width", DownloadAndPreviewActivity.this.getWindow().getDecorView().getWidth());
                    DownloadAndPreviewActivity.this.startActivity(tutoIntent);
                }
            });

        }

        // When the animation ends, the listener hides downloadArray again, so the banner is
        // visible only while actualDownload's animation plays.
        animNewResult = AnimationUtils.loadAnimation(this, R.anim.downloading_anim);
        animNewResult.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                downloadArray.setVisibility(View.GONE);
            }
        });
        //all set to make the download message launch at right time
        cursorTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

        // Facebook SDK setup happens only on supported API levels; linkToUI hides the share button
        // under the opposite condition.
        if (Commun.SDK >= Commun.FACEBOOK_MINIMUM_API_SUPPORTED) {
            //init of facebook sdk
            FacebookSdk.sdkInitialize(getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Forwards activity results to the Facebook callback manager so that the login started by the
     * share button can report success or error.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Commun.activateAppFacebook(this);
        // Resets the label first, because a paid flag on the song changes it to the sample
        // wording.
        listen.setText(getListenType());
        // register application so we can communicate with notification
        receiver = new PrelisteningBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Commun.PLAYING_STARTED)) {
                    // Other songs may start playing in the same service, so the UI changes only
                    // when the playing entry is this song.
                    if (thisSongIsBeingPrelistened()) {

                        // set listen button text
                        listen.setText(getApplicationContext().getString(R.string.pause));
                        listen.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause, 0, 0, 0);

                        // count a listening the first time this song is played
                        String listPlayedMusic = Commun.getListPlayedMusic(DownloadAndPreviewActivity.this);
                        // Played ids are kept in one string with each id wrapped in commas, e.g.
                        // ",12," then ",12,,40,", so searching for ",12," cannot match 112 or 120.
                        // A listening is therefore counted once per id.
                        if (!listPlayedMusic.contains("," + currentSongInfo.id + ",")) {
                            Commun.setListPlayedMusic(DownloadAndPreviewActivity.this, listPlayedMusic + "," + currentSongInfo.id + ",");
                            incrementSongListenings(currentSongInfo.id);
                        }
                        // Playback has begun, so the buffering dialog shown by the play click is
                        // no longer needed.
                        if (bufferingProgress.isShowing()) {
                            bufferingProgress.cancel();
                        }

                        // show player container
                        getBasicMusicInfos();
                        // Starts the once-per-second cursor refresh for the playing song.
                        startTimer();
                        playerContainer.setVisibility(View.VISIBLE);
                    }

                } else if (intent.getAction().equals(Commun.PLAYING_PAUSED)) {
                    // Unlike thisSongIsBeingPrelistened, this check matches only the id, the
                    // playlist id and the pause flag, not the song URL.
                    if (MusicPlayService.songs.get(MusicPlayService.currentMusic).remID == currentSongInfo.id
                            && MusicPlayService.songs.get(MusicPlayService.currentMusic).playlistID == Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING
                            && MusicPlayService.mediaPlayer != null
                            && MusicPlayService.isOnPause) {

                        // set listen button text
                        listen.setText(getListenType());
                        listen.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);
                        cancelTimer();
                    }
                } else if (intent.getAction().equals(Commun.PLAYING_STOPPED_FOR_PLAYLIST)) {
                    // A stop broadcast resets the UI whatever song it concerns.
                    resetListenButtonAndHidePlayerAndCancelTimer();
                }
            }
        };

        // register to receive notifications
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Commun.PLAYING_STARTED);
        intentFilter.addAction(Commun.PLAYING_PAUSED);
        intentFilter.addAction(Commun.PLAYING_STOPPED_FOR_PLAYLIST);
        // Registered in each onResume and unregistered in onPause, so broadcasts are handled only
        // while the activity is in front.
        registerReceiver(receiver, intentFilter);

        // Broadcasts sent while the activity was paused were missed, so the UI is resynchronised
        // here from the service's static state.
        if (thisSongIsBeingPrelistened()) {
            if (!MusicPlayService.isOnPause) {
                listen.setText(getApplicationContext().getString(R.string.pause));
                listen.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause, 0, 0, 0);
            }
            // show player container
            getBasicMusicInfos();
            startTimer();
            playerContainer.setVisibility(View.VISIBLE);
        } else {
            // set listen button text
            listen.setText(getListenType());
            listen.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);
            playerContainer.setVisibility(View.GONE);
        }

        // A song can be both stream-only and paid; paid is checked second, so its buy message wins
        // in that case.
        if (currentSongInfo.playOnly){
            download.setVisibility(View.GONE);
            streamOnlyOrGoBuy.setVisibility(View.VISIBLE);
            streamOnlyOrGoBuy.setText(getApplicationContext().getString(R.string.songForStreamingOnly));
        }

        if (currentSongInfo.paid){
            download.setVisibility(View.GONE);
            streamOnlyOrGoBuy.setVisibility(View.VISIBLE);
            streamOnlyOrGoBuy.setText(getApplicationContext().getString(R.string.updateToBuy));
        }
    }

    /**
     * Returns the sample wording for paid songs and the plain listen wording otherwise; both come
     * from string resources.
     */
    public String getListenType() {
        String listenType = "";
        if (currentSongInfo.paid) {
            listenType = getApplicationContext().getString(R.string.listenSample);
        } else {
            listenType = getApplicationContext().getString(R.string.listen);
        }
        return listenType;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Commun.deactivateAppFacebook(this);
        // Pairs with the registration in onResume; the timer stops too, so nothing touches the
        // views while the activity is paused.
        unregisterReceiver(receiver);
        cancelTimer();
    }

    /**
     * True only when the service's current entry has this song's id and URL, belongs to the
     * prelistening playlist, and its player exists and is playing or paused. The size check keeps
     * the get in range: with currentMusic 0, songs needs at least one entry.
     */
    public boolean thisSongIsBeingPrelistened() {
        return MusicPlayService.songs != null && MusicPlayService.currentMusic != -1 && MusicPlayService.songs.size() >= MusicPlayService.currentMusic + 1
                && MusicPlayService.songs.get(MusicPlayService.currentMusic).remID == currentSongInfo.id
                && MusicPlayService.songs.get(MusicPlayService.currentMusic).link.equals(currentSongInfo.songUrl)
                && MusicPlayService.songs.get(MusicPlayService.currentMusic).playlistID == Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING
                && MusicPlayService.mediaPlayer != null
                && (MusicPlayService.mediaPlayer.isPlaying() || MusicPlayService.isOnPause);
    }

    /**
     * Binds every view field and sets the texts, artwork and click handlers from currentSongInfo;
     * onCreate calls it once.
     */
    public void linkToUI() {
        artwork =  (ImageView) findViewById(R.id.artwork_downloadandpreview);
        artist =  (TextView) findViewById(R.id.artist_downloadandpreview);
        title = (TextView) findViewById(R.id.title_downloadandpreview);
        durationSize = (TextView) findViewById(R.id.durationsize_downloadandpreview);
        share =  (Button) findViewById(R.id.share_downloadandpreview);
        listen =  (Button) findViewById(R.id.prelisten_downloadandpreview);
        download =  (Button) findViewById(R.id.download_downloadandpreview);
        artist.setText(currentSongInfo.artist);
        title.setText(currentSongInfo.title);
        downloadArray = (FrameLayout) findViewById(R.id.downloadarray_downloadandpreview);

        //continue to link
        playerContainer = (RelativeLayout) findViewById(R.id.container_play_widget);
        seeker = (TextView) findViewById(R.id.seeker_downloadandpreview);
        time = (TextView) findViewById(R.id.time_downloadandpreview);
        fast =  (ImageView) findViewById(R.id.fast_downloadandpreview);
        cursor = (ImageView) findViewById(R.id.cursor_downloadandpreview);
        streamOnlyOrGoBuy = (TextView) findViewById(R.id.streamOnlyOrGoBuy_downloadandpreview);

        // Sharing needs the Facebook SDK, which onCreate initialises only at or above this API
        // level.
        if (Commun.SDK < Commun.FACEBOOK_MINIMUM_API_SUPPORTED) share.setVisibility(View.GONE);

        //link to ad views
        adContainer =  (LinearLayout) findViewById(R.id.downloadAndPreview_adContainer);
        adImage = (ImageView) findViewById(R.id.adImage_downloadandpreview);
        adMessage = (TextView) findViewById(R.id.adMessage_downloadandpreview);

        //to resize artwork when landscape
        Display display = getWindowManager().getDefaultDisplay();
        // Width at least height is taken as landscape; the artwork then gets a fixed 250dp square
        // so it does not fill the screen.
        if (display.getWidth() >= display.getHeight()) {
            ViewGroup.LayoutParams layoutParams = artwork.getLayoutParams();
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
            artwork.setLayoutParams(layoutParams);
            artwork.setAdjustViewBounds(false);
        }

        // The listener keeps its own reference to the time view so that onScroll can show the new
        // position.
        seekerGesture = new GestureDetector(DownloadAndPreviewActivity.this, new GestureListener().setTime(time));
        durationSize.setText(
                getApplicationContext().getString(R.string.Duration)
                        + " " + Commun.formatDuration(currentSongInfo.duration)
                        + "  /  " + getApplicationContext().getString(R.string.Size)
                        + " " + currentSongInfo.size
                        + " " + getApplicationContext().getString(R.string.Mb));
        // The artwork URL is built from the song id; without a picture the view is hidden, which
        // also removes it as a play target.
        if(currentSongInfo.hasPic){
            String artworkLink = "http://www.songs-portal.example/images/" + currentSongInfo.id +".jpg";
            // thumbnail(0.1f) shows a tenth-size version of the image while the full one loads.
            Glide.with(this).load(artworkLink).thumbnail(0.1f).into(artwork);
        } else
            artwork.setVisibility(View.GONE);

        //set actions
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                List<String> permissionNeeds = Arrays.asList("publish_actions");
                loginManager = LoginManager.getInstance();
                // Login asks for publish permission; the share itself happens only in onSuccess,
                // once the login flow returns through onActivityResult.
                loginManager.logInWithPublishPermissions(DownloadAndPreviewActivity.this, permissionNeeds);
                loginManager.registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                sharePhotoToFacebook();
                            }

                            @Override
                            public void onCancel() {}

                            @Override
                            public void onError(FacebookException exception) {
                                // Logging out after an error clears the failed session before the
                                // error toast is shown.
                                loginManager.logOut();
                                Toast.makeText(DownloadAndPreviewActivity.this, getString(R.string.errorFacebookSharing), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

        // Tapping the artwork and tapping the listen button run the same play and pause handler.
        setPlayPauseAction(artwork);
        setPlayPauseAction(listen);

        download.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A download runs only after three checks pass: storage permission, account
                // validation, and then whether the file is already there.
                if (!hasWritingPermissions()) {
                    return;
                }
                if (!Commun.canDownloadWatchOrListen(accValidator, DownloadAndPreviewActivity.this, DownloadAndPreviewActivity.this)) {
                    return ;
                }
                // An existing file leads to a confirmation dialog whose yes button downloads with
                // overwriting set to true.
                if (!fileAlreadyExists()){
                    actualDownload(false);
                } else {
                    showFileAlreadyExists();
                }
            }
        });
    }

    /**
     * On Android M and later, a missing permission is requested and false is returned, so the
     * current click is dropped; the answer arrives in onRequestPermissionsResult. Older versions
     * grant it at install, so the method returns true.
     */
    private boolean hasWritingPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasWritingPermissions = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!hasWritingPermissions) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
            }
            return hasWritingPermissions;
        } else {
            return true;
        }
    }

    private void sharePhotoToFacebook() {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setImageUrl(Uri.parse("http://www.songs-portal.example/images/" + currentSongInfo.id + ".jpg"))
                .setContentTitle(currentSongInfo.artist + " - " + currentSongInfo.title)
                .setContentDescription(getApplicationContext().getString(R.string.brandNewMusic))
                .setContentUrl(Uri.parse("www.songs-portal.example/download_" + Commun.getLocale() + ".html"))
                .build();

        // A null callback means the outcome of the share is not observed here.
        ShareApi.share(content, null);

        // Sharing attempts are logged to the server for every user id except the default one.
        if (regid != Commun.DEFAULT_USER_AFROBEAT_ANDROID) {
            try {
                new GetJsonAsync() {
                    @Override
                    protected void onPostExecute(JSONObject jsonObject) {
                    }
                }.ourExecute(Commun.createSharingAttemptJSONObject(currentSongInfo.id, Commun.MEDIA_TYPE_MUSIC), this);
            } catch (JSONException e) { }
        }
    }

    /**
     * Each click sends MusicPlayService a fresh one-song playlist holding the current song at
     * index 0. ACTION_PLAY_AFTER_PAUSE is added only when this same song is paused.
     */
    private void setPlayPauseAction(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!hasWritingPermissions()) {
                    return;
                }
                if (!Commun.canDownloadWatchOrListen(accValidator, DownloadAndPreviewActivity.this, DownloadAndPreviewActivity.this)) {
                    return ;
                }
                Intent intent = new Intent(getApplicationContext(), MusicPlayService.class);

                // build a one-song playlist to pass to play service
                ArrayList<PlaylistSong> musics = new ArrayList<PlaylistSong>();
                PlaylistSong song = new PlaylistSong();
                song.title = currentSongInfo.title;
                song.artist = currentSongInfo.artist;
                song.link = currentSongInfo.songUrl;
                song.remID = currentSongInfo.id;
                // This playlist id is what thisSongIsBeingPrelistened and the receiver compare
                // against to tell prelistening apart from other playback.
                song.playlistID = Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING;
                musics.add(song);

                intent.putExtra(Commun.SONGS_LIST, musics);
                intent.putExtra(Commun.SONG_TO_PLAY, 0);

                // display buffering progressDialog when a new song is started
                if (!thisSongIsBeingPrelistened()) {
                    bufferingProgress.setMessage(getApplicationContext().getString(R.string.buffering));
                    bufferingProgress.show();
                }

                if (MusicPlayService.mediaPlayer != null && MusicPlayService.isOnPause && thisSongIsBeingPrelistened()) {
                    intent.putExtra(Commun.ACTION_PLAY_AFTER_PAUSE, true);
                }

                // From API 26 on, services started from the app must use startForegroundService.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    super.recreate();
                } else {
                    acceptFirstBeforeContinuing();
                }
            }
        }
    }

    /**
     * Explains that storage permission is needed; the dialog is cancelable and has no buttons.
     */
    public void acceptFirstBeforeContinuing() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getApplicationContext().getString(R.string.error));
        alertDialog.setMessage(getApplicationContext().getString(R.string.storagePermissions));
        alertDialog.setCancelable(true);
        alertDialog.show();
        // The message TextView exists only after show(), so the centering must come after it.
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    /**
     * The server download counter is incremented before the service starts, whether or not the
     * download later succeeds.
     */
    private void actualDownload(boolean overwriting) {
        incrementSongDownloads(currentSongInfo.id);

        Intent intent = new Intent(getApplicationContext(), DownloadMusicIntentService.class);
        intent.putExtra(Commun.ARTIST, currentSongInfo.artist);
        intent.putExtra(Commun.TITLE, currentSongInfo.title);
        intent.putExtra(Commun.SONG_ID, currentSongInfo.id);
        intent.putExtra(Commun.SONG_URL, currentSongInfo.songUrl);
        intent.putExtra(Commun.OVERWRITING, overwriting);
        // Passes the song's own country, not the country filter held in the country field.
        intent.putExtra(Commun.COUNTRY, currentSongInfo.country);

        startService(intent);
        downloadArray.setVisibility(View.VISIBLE);
        downloadArray.startAnimation(animNewResult);
        // Runs after the download is handed to the service.
        Commun.attemptToRateApp(this);
    }

    /**
     * Confirmation dialog for an existing file: yes calls actualDownload(true), and no only closes
     * the dialog.
     */
    public void showFileAlreadyExists(){

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setPositiveButton(getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        actualDownload(true);
                    }
                }).setNegativeButton(getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.setTitle(getApplicationContext().getString(R.string.fileAlreadyExists));
        alertDialog.setMessage(Html.fromHtml(getApplicationContext().getString(R.string.fileAlreadyExistsMessage)));
        alertDialog.setIcon(R.drawable.warning);
        alertDialog.show();
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    /**
     * Information dialog that points the user to the notifications, with its message centered
     * after show().
     */
    public void fileDownloadingStarted(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getApplicationContext().getString(R.string.inProgress));
        alertDialog.setMessage(Html.fromHtml(getApplicationContext().getString(R.string.checkNotifications)));
        alertDialog.setIcon(R.drawable.thumbsuccess);
        alertDialog.show();
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    /**
     * Success dialog built in the same way as the other message dialogs.
     */
    public void fileDownloadingSuccess(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getApplicationContext().getString(R.string.success));
        alertDialog.setMessage(Html.fromHtml(getApplicationContext().getString(R.string.successDownload)));
        alertDialog.setIcon(R.drawable.thumbsuccess);
        alertDialog.show();
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    /**
     * Error dialog built in the same way; its message text comes from the somWentWrong resource.
     */
    public void errorDownloadingSuccess(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getApplicationContext().getString(R.string.error));
        alertDialog.setMessage(Html.fromHtml(getApplicationContext().getString(R.string.somWentWrong)));
        alertDialog.setIcon(R.drawable.redthumb);
        alertDialog.show();
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    /**
     * Fire-and-forget request; the response is ignored, and a failure to build the JSON is only
     * printed.
     */
    public void incrementSongListenings(int songID) {
        try {
            new GetJsonAsync() {
                @Override
                protected void onPostExecute(JSONObject jsonObject) {}
            }.ourExecute(Commun.createIncreaseListeningsRequestJSONObject(songID, regid), this);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Fire-and-forget download counter request, built with the same pattern as
     * incrementSongListenings.
     */
    public void incrementSongDownloads(int songID) {
        try {
            new GetJsonAsync() {
                @Override
                protected void onPostExecute(JSONObject jsonObject) {}
            }.ourExecute(Commun.createIncreaseDownloadsRequestJSONObject(songID, regid), this);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's home arrow acts as back and also finishes the activity.
        if (id == android.R.id.home) {
            onBackPressed();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the expected file path, e.g. title "Song" and artist "Band" give <external
     * storage>/afrobeat/Song _ Band _ Afrobeat Android App.mp3.
     */
    public boolean fileAlreadyExists(){
        File file = new File(Environment.getExternalStorageDirectory() + "/afrobeat/"
                +currentSongInfo.title + " _ " +currentSongInfo.artist+ " _ Afrobeat Android App.mp3");
        return fileAlreadyExists(file);
    }

    /**
     * Static overload, so the same existence check can be applied to any File without an activity.
     */
    public static boolean fileAlreadyExists(File file){
        return file.exists();
    }

    /**
     * The vote bar stays hidden until the server answers with data. With regid 0 no request is
     * made at all, so it stays hidden.
     */
    public void setVotes() {
        findViewById(R.id.votes_container_downloadandpreview).setVisibility(View.GONE);
        if (regid != 0) {
            try {
                new GetJsonAsync() {
                    @Override
                    protected void onPostExecute(JSONObject jsonObject) {
                        if (jsonObject != null) {
                            try {
                                findViewById(R.id.votes_container_downloadandpreview).setVisibility(View.VISIBLE);
                                // Commun.setVotes fills the counts and the user's own choice from
                                // the response into the vote object, which renderVoteViews then
                                // draws.
                                vote = Commun.setVotes(jsonObject, vote);
                                renderVoteViews();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.ourExecute(Commun.createGetVotesRequestJSONObject(regid, currentSongInfo.id, Commun.MEDIA_TYPE_MUSIC), this);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The ad container becomes visible only when the response has a non-empty adActionlink. If
     * adImageLink or adMessage is missing, getString throws first and the container stays hidden.
     */
    public void setAd() {
        try {
            new GetJsonAsync() {
                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    try {
                        if (jsonObject != null && jsonObject.has("adActionlink") && !jsonObject.getString("adActionlink").isEmpty()) {
                            Glide.with(DownloadAndPreviewActivity.this).load(jsonObject.getString("adImageLink")).thumbnail(0.1f).into(adImage);
                            adMessage.setText(jsonObject.getString("adMessage"));
                            adActionLink = jsonObject.getString("adActionlink");
                            adContainer.setVisibility(View.VISIBLE);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }.ourExecute(Commun.createGetAdInfosJSONObject(), this);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Local counts change before the server call. Example: mine 2 with 3 positive and 5 negative
     * becomes 4 and 4 with mine 1, and 1 is sent. A second tap takes positive back to 3, sets mine
     * to 0 and sends 0.
     */
    public void votePositive(View view) {
        if (vote.mine != 1) {
            ++vote.positive;
            if (vote.mine == 2) --vote.negative;
            vote.mine = 1;
            renderVoteViews();
            realVote(1);
        } else {
            --vote.positive;
            vote.mine = 0;
            renderVoteViews();
            realVote(0);
        }
    }

    /**
     * Mirror of votePositive: it switches an existing positive vote to negative, or withdraws the
     * negative vote on a second tap and sends 0.
     */
    public void voteNegative(View view) {
        if (vote.mine != 2) {
            ++vote.negative;
            if (vote.mine == 1) --vote.positive;
            vote.mine = 2;
            renderVoteViews();
            realVote(2);
        } else {
            --vote.negative;
            vote.mine = 0;
            renderVoteViews();
            realVote(0);
        }
    }

    /**
     * Both buttons are first reset to neutral colours and icons; then only the side matching
     * vote.mine is highlighted, so a withdrawn vote leaves both neutral.
     */
    public void renderVoteViews() {
        findViewById(R.id.positive_votes_container_downloadandpreview).setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        ((ImageView) findViewById(R.id.positive_imageview_votes_container_downloadandpreview)).setImageResource(R.drawable.plus);
        ((TextView) findViewById(R.id.positive_textview_votes_container_downloadandpreview)).setTextColor(Color.parseColor("#000000"));
        findViewById(R.id.negative_votes_container_downloadandpreview).setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        ((ImageView) findViewById(R.id.negative_imageview_votes_container_downloadandpreview)).setImageResource(R.drawable.minus);
        ((TextView) findViewById(R.id.negative_textview_votes_container_downloadandpreview)).setTextColor(Color.parseColor("#000000"));

        ((TextView) findViewById(R.id.positive_textview_votes_container_downloadandpreview)).setText(String.valueOf(vote.positive));
        ((TextView) findViewById(R.id.negative_textview_votes_container_downloadandpreview)).setText(String.valueOf(vote.negative));

        if (vote.mine == 1) {
            findViewById(R.id.positive_votes_container_downloadandpreview).setBackgroundDrawable(new ColorDrawable(Color.parseColor("#97C30A")));
            ((ImageView) findViewById(R.id.positive_imageview_votes_container_downloadandpreview)).setImageResource(R.drawable.plus_active);
            ((TextView) findViewById(R.id.positive_textview_votes_container_downloadandpreview)).setTextColor(Color.parseColor("#FFFFFF"));
        } else if (vote.mine == 2) {
            findViewById(R.id.negative_votes_container_downloadandpreview).setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FF717E")));
            ((ImageView) findViewById(R.id.negative_imageview_votes_container_downloadandpreview)).setImageResource(R.drawable.minus_active);
            ((TextView) findViewById(R.id.negative_textview_votes_container_downloadandpreview)).setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * The int parameter shadows the vote field and carries the code 0, 1 or 2. Nothing is sent
     * when regid is 0, and the response is ignored.
     */
    public void realVote(int vote) {
        if (regid != 0) {
            try {
                new GetJsonAsync() {
                    @Override
                    protected void onPostExecute(JSONObject jsonObject) {
                    }
                }.ourExecute(Commun.createVotesRequestJSONObject(regid, currentSongInfo.id, Commun.MEDIA_TYPE_MUSIC, vote), this);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Uses the local list when position is not the last index. At the last index it fetches the
     * next page only if hasNext is true; otherwise it does nothing.
     */
    public void nextSong() {
        if (position != infos.size() - 1) {//use local songs
            goPreviousOrNext(false);
        } else if (hasNext){
            try {
                new GetJsonAsync() {
                    // Created in the instance initializer, so the dialog already exists when
                    // onPreExecute shows it.
                    ProgressDialog proDial;
                    {
                        proDial = new ProgressDialog(DownloadAndPreviewActivity.this);
                    }
                    @Override
                    protected void onPreExecute() {
                        proDial.setTitle(DownloadAndPreviewActivity.this.getString(R.string.processing));
                        proDial.setMessage(DownloadAndPreviewActivity.this.getString(R.string.pleaseWait));
                        proDial.setCancelable(false);
                        proDial.setIndeterminate(true);
                        proDial.show();
                    }
                    @Override
                    protected void onPostExecute(JSONObject jsonObject) {
                        try {
                            // The blocking dialog is dismissed before parsing, so any exception
                            // below leaves the screen usable.
                            if (proDial != null) proDial.dismiss();
                            if (jsonObject != null || connectionAvailable) {
                                // parseJSONToSongsInfo appends the new page to infos, and then
                                // position + 1 is opened from the longer list. When nothing was
                                // appended, the user stays on this song.
                                parseJSONToSongsInfo(jsonObject);
                                if (position != infos.size() - 1)
                                    goPreviousOrNext(false);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }.ourExecute(Commun.nextSongs(index, searchValue, country, 0), this);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Does nothing on the first song, since there is no earlier entry in infos.
     */
    public void previousSong() {
        if (position != 0) {
            goPreviousOrNext(true);
        }
    }

    /**
     * Opens a new instance at the neighbouring position with the full list and the paging state,
     * then finishes this one, so swiping replaces the screen and does not stack instances.
     */
    public void goPreviousOrNext(boolean previous) {
        Intent intent = new Intent(getApplicationContext(), DownloadAndPreviewActivity.class);
        intent.putExtra(Commun.INFOS, infos);

        // Example: with position 3, previous gives 2 and next gives 4; callers first make sure
        // that index exists.
        int songPosition = previous?position - 1:position + 1;
        intent.putExtra(Commun.CURRENT_SONG, songPosition);
        intent.putExtra(Commun.HAS_NEXT, hasNext);
        intent.putExtra(Commun.SEARCH_VALUE, searchValue);
        intent.putExtra(Commun.SONGS_NUMBER, songsNumber);
        intent.putExtra(Commun.INDEX, index);
        intent.putExtra(Commun.COUNTRY, country);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Custom slide animations need ActivityOptions, which exists from API 16; earlier versions
        // start the activity without them.
        if (Commun.SDK >= 16) {
            startActivity(intent, previous?ActivityOptions.makeCustomAnimation(
                    getApplicationContext(), R.anim.right_to_left_master, R.anim.right_to_left_slave).toBundle()
                    : ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.left_to_right_master, R.anim.left_to_right_slave).toBundle());
        } else {
            startActivity(intent);
        }
        finish();
    }

    /**
     * Updates songsNumber, index and hasNext from the response and appends each song to infos. A
     * song entry with any missing or mistyped field is skipped by continue, but missing top-level
     * keys throw to the caller. A null response changes nothing.
     */
    public JSONObject parseJSONToSongsInfo(JSONObject response) throws JSONException {
        if (response != null) {
            songsNumber = response.getInt("songsNumber");
            index = response.getInt("index");
            hasNext = response.getBoolean("gotNext");
            JSONArray resultat = response.getJSONArray("songs");

            for (int i = 0; i < resultat.length(); i++) {
                JSONObject songJSON = null;
                try {
                    songJSON = resultat.getJSONObject(i);
                    Song songInfo = new Song();
                    songInfo.id = songJSON.getInt("songID");
                    songInfo.hasPic = songJSON.getBoolean("hasPic");
                    songInfo.isPromo = songJSON.getBoolean("isPromo");
                    songInfo.nbrDownloads = songJSON.getInt("nbrDownloads");
                    songInfo.artist = songJSON.getString("artist");
                    songInfo.genre = songJSON.getString("genre");
                    songInfo.songUrl = songJSON.getString("songUrl");
                    songInfo.title = songJSON.getString("title");
                    songInfo.duration = songJSON.getString("duration");
                    songInfo.size = songJSON.getString("size");
                    songInfo.country = songJSON.getInt("country");
                    songInfo.paid = songJSON.getBoolean("paid");
                    songInfo.playOnly = songJSON.getBoolean("playOnly");
                    infos.add(songInfo);
                } catch (JSONException e) {
                    continue;
                }
            }
        }
        return response;
    }

    /**
     * Children handle the event first; onTouchEvent then sees every event, so a swipe that starts
     * on a button still changes songs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent touchevent)
    {
        super.dispatchTouchEvent(touchevent);
        return onTouchEvent(touchevent);
    }

    /**
     * Compares the x positions of finger down and up. Example: down at 100 and up at 400 gives
     * deltaX 300, a previous song if 300 exceeds the minimum distance; the reverse gives -300 and
     * the next song.
     */
    public boolean onTouchEvent(MotionEvent event){
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN: {
                x1 = event.getX();
                break;
            }
            case MotionEvent.ACTION_UP: {
                x2 = event.getX();
                float deltaX = x2 - x1;
                if (deltaX > 0 && Math.abs(deltaX) > Commun.MIN_DISTANCE_TO_CONSIDER_ACTION_AS_A_SCROLL) {
                    previousSong();
                    return true;
                } else if (deltaX < 0 && Math.abs(deltaX) > Commun.MIN_DISTANCE_TO_CONSIDER_ACTION_AS_A_SCROLL) {
                    nextSong();
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public void getBasicMusicInfos() {
        //we should be on music player
        lenghtToShowCursorOn = seeker.getMeasuredWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        currentMusicDuration = MusicPlayService.currentDuration;

        if (normalSeekMode) {
            seeker.setText("");
            fast.setImageDrawable(getResources().getDrawable(R.drawable.fast));
            cursor.setVisibility(View.VISIBLE);
        } else {
            cursor.setVisibility(View.GONE);
            seeker.setText(getResources().getString(R.string.swipe_to_seek));
            fast.setImageDrawable(getResources().getDrawable(R.drawable.fast_active));
        }

        // The listener is replaced on each call. normalSeekMode flips only after the views match
        // the new mode.
        fast.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (normalSeekMode) {
                    Toast.makeText(DownloadAndPreviewActivity.this, getResources().getString(R.string.precisemodeactivated), Toast.LENGTH_LONG).show();
                    cursor.setVisibility(View.GONE);
                    seeker.setText(getResources().getString(R.string.swipe_to_seek));
                    fast.setImageDrawable(getResources().getDrawable(R.drawable.fast_active));
                } else {
                    Toast.makeText(DownloadAndPreviewActivity.this, getResources().getString(R.string.normalmodeactivated), Toast.LENGTH_LONG).show();
                    cursor.setVisibility(View.VISIBLE);
                    updateCursor();
                    seeker.setText("");
                    fast.setImageDrawable(getResources().getDrawable(R.drawable.fast));
                }
                normalSeekMode = !normalSeekMode;
            }
        });

        seeker.setOnTouchListener(new View.OnTouchListener() {
            // Held per listener instance so that release can restore the playback state that
            // existed before the drag.
            boolean wasPausedBefore= false;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The timer is stopped during the drag so its ticks cannot move the cursor,
                    // and playback is paused unless it already was.
                    cancelTimer();
                    wasPausedBefore = MusicPlayService.isOnPause;
                    if (!wasPausedBefore) {
                        MusicPlayService.mediaPlayer.pause();
                    }
                }
                if (normalSeekMode) {
                    // The milliseconds per pixel are computed first, e.g. a 180000 ms song over a
                    // 600 px span gives 300, so a touch at x 200 seeks to 60000 ms.
                    int seekPosition = (int) event.getX() * (currentMusicDuration / lenghtToShowCursorOn);
                    seekPosition = Math.max(0, seekPosition);
                    // The position is clamped between 0 and one second before the end of the song.
                    seekPosition = Math.min(currentMusicDuration - 1000, seekPosition);
                    MusicPlayService.mediaPlayer.seekTo(seekPosition);
                    time.setText(Commun.getTimeFormat(seekPosition / 1000));
                    updateCursor();
                } else {
                    seekerGesture.onTouchEvent(event);
                }
                // On release, playback resumes only if it had been playing before the drag, and
                // the cursor refresh restarts.
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (wasPausedBefore) {
                        wasPausedBefore = false;
                    } else {
                        MusicPlayService.mediaPlayer.start();
                    }
                    timerHandler.post(timerRunnable);
                }
                return true;
            }
        });
    }

    /**
     * Created with the activity on the main thread, so timerRunnable runs on the UI thread and can
     * touch views.
     */
    private Handler timerHandler = new Handler();
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while this song is prelistening; otherwise it
            // resets the UI and does not repost.
            if (thisSongIsBeingPrelistened()) {
                refreshPointerPositon();
                timerHandler.postDelayed(this, 1000);
            } else {
                resetListenButtonAndHidePlayerAndCancelTimer();
            }
        }
    };

    /**
     * Any exception, such as from a player released between ticks, is swallowed so that the tick
     * does no harm.
     */
    public void refreshPointerPositon() {
        try {
            time.setText(Commun.getTimeFormat(MusicPlayService.mediaPlayer.getCurrentPosition() / 1000));
            updateCursor();
        } catch (Exception e) {
            // player is maybe released just now, so just do nothing
        }


    }

    /**
     * Removes any pending tick, which stops the self-rescheduling chain.
     */
    public void cancelTimer() {
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Posts one tick at once; timerRunnable then reposts itself each second.
     */
    public void startTimer() {
        timerHandler.post(timerRunnable);
    }

    /**
     * leftMargin is position times span over duration in long arithmetic, e.g. 60000 ms times 600
     * px over 180000 ms gives 200 px. Removing and re-adding the cursor applies the new params.
     */
    public void updateCursor() {
        lenghtToShowCursorOn = seeker.getMeasuredWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

        long currentPosition = new Long(MusicPlayService.mediaPlayer.getCurrentPosition());
        params.leftMargin = (int) (currentPosition * new Long(lenghtToShowCursorOn) / new Long(currentMusicDuration));
        params.topMargin = cursorTopMargin;

        playerContainer.removeView(cursor);
        playerContainer.addView(cursor, params);
    }

    /**
     * Opens the ad link in whatever app handles ACTION_VIEW for it; an empty link does nothing.
     */
    public void goToAdLink(View view) {
        if (!adActionLink.isEmpty()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(adActionLink));
            startActivity(i);
        }
    }

    /**
     * Stores the validator that later play and download clicks pass to
     * Commun.canDownloadWatchOrListen.
     */
    @Override
    public void setAccValidator(AccountsValidator accValidator) {
        this.accValidator = accValidator;
    }

    /**
     * Returns false for single and double taps and moves the position only on scrolls, for precise
     * seek mode.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public TextView time;
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
        public GestureListener setTime(TextView time) {
            this.time = time;
            return this;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            // distanceX is the previous x minus the current x, so dragging right gives a negative
            // value and seeks forward. Example: -25 px gives (int)(-2.5) = -2, which adds 2000 ms;
            // moves under 10 px per event change nothing.
            int seekPosition = MusicPlayService.mediaPlayer.getCurrentPosition() - ((int) (distanceX / 10)) * 1000;
            seekPosition = Math.max(0, seekPosition);
            seekPosition = Math.min(currentMusicDuration - 1000, seekPosition);
            MusicPlayService.mediaPlayer.seekTo(seekPosition);
            time.setText(Commun.getTimeFormat(seekPosition / 1000));
            return false;
        }
    }

    /**
     * Shared by the stop broadcast and the timer to return the screen to its idle state: play icon
     * and label, hidden player and stopped timer.
     */
    private void resetListenButtonAndHidePlayerAndCancelTimer() {
        // reset listen button and hide player container
        listen.setText(getListenType());
        listen.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);
        playerContainer.setVisibility(View.GONE);
        cancelTimer();
    }
}
