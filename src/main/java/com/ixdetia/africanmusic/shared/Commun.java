/*
 * Collects the app's shared constants and static helpers. Most members either build a JSON request
 * whose "action" field names a server operation, or read and write SharedPreferences in one of
 * four stores: one named after MainActivity for account data, one after SlidingMenuActivity for
 * profile and counters, one after RegistrationActivity for phone registration, and the default
 * store for rating and location state. The network flows (enrollment, version check, media
 * permission, location upload, last-connected ping) pass a built request to GetJsonAsync and
 * handle the reply in an overridden onPostExecute. The static userID caches the account id:
 * requestID and persistUserAccountDetails fill it, getIDInTableWithContext reloads it, and
 * addAdditionalInfos stamps it on requests. Dialog helpers show alerts whose OK buttons start the
 * next activity or notify a listener.
 */
package com.ixdetia.africanmusic.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.hbb20.CountryCodePicker;
import com.ixdetia.africanmusic.MainActivity;
import com.ixdetia.africanmusic.PayOrReferActivity;
import com.ixdetia.africanmusic.R;
import com.ixdetia.africanmusic.RegistrationActivity;
import com.ixdetia.africanmusic.SlidingMenuActivity;
import com.ixdetia.africanmusic.notifications.MusicPlayService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. The mutable shared state is userID, countriesMap and the non-final
 * GENERAL_PENDING_REQUEST_CODE key, so callers from any activity or service see the same values.
 */
public class Commun {

    public static final String JSON_QUERY_LINK_PREFIX = "https://www.backend.example/api/JsonQuery";
    public final static String TOPIC_NEW_SONG = "topicNewSong";
    public final static String TOPIC_NEW_VIDEO = "topicNewVideo";
    public final static String TOPIC_NEW_TOP_40 = "topicNewTop40";
    public final static String TOPIC_NEW_RADIO_LIVE = "topicRadioLive";
    public final static String TOPIC_INFO_AFROBEAT = "topicInfoAfrobeat";
    /**
     * Arrays.asList returns a fixed-size list, so add or remove on LIST_OF_TOPICS throws
     * UnsupportedOperationException; set() on an element still works.
     */
    public static final List<String> LIST_OF_TOPICS = Arrays.asList(
            Commun.TOPIC_NEW_SONG,
            Commun.TOPIC_NEW_VIDEO,
            Commun.TOPIC_NEW_TOP_40,
            Commun.TOPIC_NEW_RADIO_LIVE,
            Commun.TOPIC_INFO_AFROBEAT);
    public static final int ERROR_CODE_TOKEN_VALIDATION_WRONG = -10;

    /**
     * The four broadcast ids 0 to 3 are all different. A receiver that switches on the id can only
     * tell the sources apart while that stays true.
     */
    public static final byte VIDEOS_BROADCAST_ID = 1;
    public static final byte MUSIC_PLAY_SERVICE_BROADCAST_ID = 0;
    public static final byte RADIO_SERVICE_BROADCAST_ID = 2;
    public static final byte BROADCAST_ID_TO_KILL_RADIO_ON_PAUSE = 3;

    /**
     * Each action string equals its constant's name, so a value seen in a log points straight to
     * the constant.
     */
    public static final String PLAYING_PAUSED = "PLAYING_PAUSED";
    public static final String PLAYING_STOPPED = "PLAYING_STOPPED";
    public static final String PLAYING_STOPPED_FOR_PLAYLIST = "PLAYING_STOPPED_FOR_PLAYLIST";
    public static final String PLAYING_STARTED = "PLAYING_STARTED";
    public static final String PLAYING_NEXT_OR_PREVIOUS = "PLAYING_NEXT_OR_PREVIOUS";
    public static final String NO_BROADCAST_CURRENTLY = "NO_BROADCAST_CURRENTLY";
    public static final String RADIO_STARTED = "RADIO_STARTED";
    public static final String RADIO_STOPPED = "RADIO_STOPPED";
    public static final String RADIO_STOP = "RADIO_STOP";
    public static final String PRELISTEN_START = "PRELISTEN_START";
    public static final String PRELISTEN_NEXT = "PRELISTEN_NEXT";
    public static final String PRELISTEN_PREVIOUS = "PRELISTEN_PREVIOUS";
    public static final String PRELISTEN_PLAY_PAUSE = "PRELISTEN_PLAY_PAUSE";
    public static final String PRELISTEN_STOP = "PRELISTEN_STOP";
    public static final String RADIO_TITLE_ARTIST_CHANGED = "RADIO_TITLE_ARTIST_CHANGED";
    public static final String NEW_NOTIFICATION_MESSAGE = "NEW_NOTIFICATION_MESSAGE";
    public static final String AFROBEAT_MESSAGE = "AFROBEAT_MESSAGE";
    public static final String AFROBEAT_MESSAGE_IMAGE = "AFROBEAT_MESSAGE_IMAGE";
    public static final String MUSIC_OFF = "MUSIC_OFF";
    /**
     * storeRegistrationId sets this flag to true. getRegistrationId returns "" for every stored id
     * until the flag is set.
     */
    public static final String USING_THE_FIREBASE_WAY = "using_the_firebase_way";
    public final static String HIDE_WHO_REFERRED = "hide_who_referred";
    /**
     * The registration id is stored under this key in the MainActivity-named store, next to
     * ID_IN_TABLE and KEY.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String USE_LINK_BELOW= "USE_LINK_BELOW";
    public static final String ID_IN_TABLE = "idInTable";
    public static final String NEW_SONG_ARRIVED = "NEW_SONG_ARRIVED";
    public static final String SONG_ID = "song_id";
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_DOWNLOAD_LINK = "video_download_link";
    public static final String SONG_URL = "song_url";
    /**
     * The account key is stored under this key. getKey falls back to DEFAULT_USER_AFROBEAT_KEY
     * when nothing is stored, and invalidateKey writes that default back.
     */
    public final static String KEY = "key";
    public static final String LAST_MUSIC_ALERT = "lastmusicalert";
    public final static String LAST_VIDEO_ALERT = "lastvideoalert";
    public static final String CURRENT_SONG = "current_song";
    public static final String HAS_NEXT = "has_next";
    public static final String SONG_TO_PLAY = "song_to_play";
    public static final String PLAYLIST_ID = "playlist_id";
    public static final String IMAGE_UPLOAD_PREFIX = "http://www.media-host.example/images/";
    public static final String ORPHAN_PARENTS_GOT_FROM_SERVER = "orphan_parents_got_from_server";
    public static final String ORPHAN_SONGS_RESOLVED = "orphan_songs_resolved";
    public static final String ACTION_PLAY_AFTER_PAUSE = "action_play_after_pause";
    public static final String COMING_WITH_PREVIOUS_OR_NEXT = "coming_with_previous_or_next";
    public static final String STREAMING_LINK = "streaming_link";
    public static final String STREAMING_LINK_META = "streaming_link_meta";
    public static final String TITLE = "title";
    public static final String ARTIST = "artist";
    public static final String INDEX = "index";
    public static final String PHONE_NUMBER = "phone_number";
    public final static String COUNTRY_CODE = "country_code";
    public final static String COUNTRY_CODE_NAME = "country_code_name";
    public final static String NOTIFICATIONS_ALLOWED = "notifications_allowed";
    public final static String NOTIFICATIONS_NUMBER = "notifications_number";
    public static final String COUNTRY = "country";
    public final static String KEYWORD = "keyword";
    public final static String INFOS = "infos";
    public static final String SEARCH_VALUE = "search_value";
    public static final String VALIDATOR = "validator";
    public static final String SONGS_LIST = "songs_list";
    public static final String SONGS_NUMBER = "songs_number";
    public static final String LIST_MUSIC_DOWNLOAD = "id_list_download";
    public static final String LIST_MUSIC_PLAYED = "id_list_played";
    public final static String REGISTERED = "registered";
    public final static String WHICH_FRAGMENT = "which_fragment";
    public static final String OVERWRITING = "overwriting";
    public static final String INVITATION_CODE = "invitation_code";
    /**
     * Passed as the request code to the Play Services error dialog, which returns its result to
     * the calling activity's onActivityResult under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * The five region codes are the only values isAnAfricaArea accepts; any other int is treated
     * as outside these zones.
     */
    public static final int NORTHERN_AFRICA_CODE = 104000;
    public static final int EAST_AFRICA_CODE = 101000;
    public static final int WEST_AFRICA_CODE = 100000;
    public static final int SOUTHERN_AFRICA_CODE = 102000;
    public static final int CENTRAL_AFRICA_CODE = 103000;
    /**
     * Cached account id. DEFAULT_USER_AFROBEAT_ANDROID is a compile-time constant, so this forward
     * reference reads -3, not 0. It is written by getIDInTableWithContext, requestID and
     * persistUserAccountDetails, and read by addAdditionalInfos.
     */
    private static int userID = Commun.DEFAULT_USER_AFROBEAT_ANDROID;
    public final static byte MEDIA_TYPE_MUSIC = 1;
    public final static byte MEDIA_TYPE_VIDEO = 2;
    public final static int REPEAT_SHUFFLE_NOTHING = 0;
    public final static int REPEAT_SHUFFLE_REPEAT_SONG = 1;
    public final static int REPEAT_SHUFFLE_REPEAT_PLAYLIST = 2;
    public final static int REPEAT_SHUFFLE_SHUFFLE = 3;
    /**
     * Sent as "platform" by addAdditionalInfos and appended to the version string in
     * createValidateVersionJSONObject, so versionName "abc" becomes "abc--4".
     */
    public final static int PLATFORM = 4;
    public final static int MOST_RECENT_ORPHAN_SONG_ID = -10000;
    public final static int NEW_MUSIC_ID = 0;
    /**
     * Sentinel for "no account yet". getIDInTableWithContext returns it when no id is stored,
     * requestID enrolls only while it is current, and invalidateKey writes it back as the string
     * "-3".
     */
    public final static int DEFAULT_USER_AFROBEAT_ANDROID = -3;
    public final static int NBR_ELMT_IN_REPEAT_SHUFFLE = 3;
    public final static int PLAYLIST_ID_FOR_MUSIC_PRELISTENING = -1;
    public final static int NEW_VIDEO_ID = 1;
    public final static int NEW_SIMPLE_MESSAGE_ID = 2;
    public final static int NEW_RADIO_ON_AIR = 3;
    public final static int NEW_REFERRING = 4;
    public final static int DEFAULT_PLAYLIST_ID = 0;
    public final static int NBR_DOWN_SONGS_NEVER_INITIALIZED = -1;
    public final static int EVENT = -5;
    public final static int FACEBOOK_MINIMUM_API_SUPPORTED = 9;
    /**
     * The page indexes 0 to 7 are what selectRightFragment returns. Page 0 is also the fallback
     * for unknown or null names.
     */
    public final static int FRAGMENT_PAGE_PLAYLIST = 0;
    public final static int FRAGMENT_PAGE_MUSICS = 1;
    public final static int FRAGMENT_PAGE_VIDEOS = 2;
    public final static int FRAGMENT_PAGE_TOP40 = 3;
    public final static int FRAGMENT_PAGE_RADIO = 4;
    public final static int FRAGMENT_PAGE_BOOK_DJ = 5;
    public final static int FRAGMENT_PAGE_REFER = 6;
    public final static int FRAGMENT_PAGE_MORE = 7;
    public static final int MIN_DISTANCE_TO_CONSIDER_ACTION_AS_A_SCROLL = 200;
    /**
     * Fallback key used when no key is stored; invalidateKey also writes it when the account is
     * reset.
     */
    public static final String DEFAULT_USER_AFROBEAT_KEY = "aaaaaaaaaa";
    /**
     * Notification ids returned by getRightNotifIDForSlidingMenu. The default 0 covers null and
     * unrecognised names.
     */
    public static final int NOTIF_ID_DEFAULT = 0;
    public static final int NOTIF_ID_PAGE_MUSICS = 1;
    public static final int NOTIF_ID_PAGE_VIDEOS = 2;
    public static final int NOTIF_ID_PAGE_TOP40 = 3;
    public static final int NOTIF_ID_PAGE_RADIO = 4;
    public static final int NOTIF_ID_PAGE_REFER = 6;
    public static final int NOTIF_ID_PAGE_AFROBEAT_MESSAGE = 100;
    /**
     * Preference key for the counter behind getNewPendingRequestCode. It is not final, so
     * reassigning it would move the counter to a new key that starts again at zero.
     */
    public static String GENERAL_PENDING_REQUEST_CODE = "GENERAL_PENDING_REQUEST_CODE";
    /**
     * The two flags are separate bits, so adding them gives the same value as a bitwise OR.
     */
    public static final int SLIDING_ACTIVITY_LAUNCH_MODE = Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP;
    public static final String SWIPE_TUTO_SEEN = "swipe_tuto_seen";
    public static final String GENERAL_NAME = "general_name";
    public static final String GENERAL_EMAIL = "general_email";
    /**
     * Built once when the class is initialised, from the external storage root at that moment plus
     * a fixed cache file name.
     */
    public static final String STREAMING_FILE_PATH = Environment.getExternalStorageDirectory() + "/afrobeat/cache/tmp" +".mp3";
    public static final int SDK = Build.VERSION.SDK_INT;
    public static final String JSON_LOCATION_LINK = "http://ip-api.com/json";
    public static final String LOCATION_INFOS_ALREADY_SENT = "LocationsInfosAlreadySent";
    /**
     * Stays null until code outside this class assigns it; nothing here reads or writes it.
     */
    public static JSONObject countriesMap = null ;

    /**
     * Builds the first-page song query. With org.json, putting a null value removes the key, so
     * null keywords send no "keywords" field at all.
     */
    public static JSONObject getSongs(String keywords, int countryCode, int idQuery) throws JSONException {
        final JSONObject o = new JSONObject();
        o.put("action", "getSongs");
        o.put("keywords", keywords);
        o.put("country", countryCode);
        o.put("idQuery", idQuery);
        return o;
    }

    /**
     * Same fields as getSongs with action "getVideos", so the server tells the two queries apart
     * only by that action string.
     */
    public static JSONObject getVideos(String keywords, int countryCode, int idQuery) throws JSONException {
        final JSONObject o = new JSONObject();
        o.put("action", "getVideos");
        o.put("keywords", keywords);
        o.put("country", countryCode);
        o.put("idQuery", idQuery);
        return o;
    }

    /**
     * Paging form of getSongs: "index" gives the position to continue from, and the other three
     * fields must match the earlier query for the pages to line up.
     */
    public static JSONObject nextSongs(int index, String keywords, int countryCode, int idQuery) throws JSONException {
        final JSONObject o = new JSONObject();
        o.put("action", "nextSongs");
        o.put("index", index);
        o.put("keywords", keywords);
        o.put("country", countryCode);
        o.put("idQuery", idQuery);
        return o;
    }

    /**
     * Video counterpart of nextSongs, with the same four fields and paging rule.
     */
    public static JSONObject nextVideos(int index, String keywords, int countryCode, int idQuery) throws JSONException {
        final JSONObject o = new JSONObject();
        o.put("action", "nextVideos");
        o.put("index", index);
        o.put("keywords", keywords);
        o.put("country", countryCode);
        o.put("idQuery", idQuery);
        return o;
    }

    /**
     * The smallest request: only an action, nothing else.
     */
    public static JSONObject createPingJSONObject() throws JSONException {
        JSONObject myJson = new JSONObject();
        myJson.put("action", "ping");
        return myJson;
    }

    /**
     * The username goes under "name", the same field name createBookDJJSONObject uses.
     */
    public static JSONObject createContactUsJSONObject(
            String username, String email, String message) throws JSONException {
        JSONObject myJson = new JSONObject();
        myJson.put("action", "contactUs");
        myJson.put("name", username);
        myJson.put("email", email);
        myJson.put("message", message);
        return myJson;
    }

    /**
     * The phone number travels as two separate fields, a country code and a local number, not as
     * one joined string.
     */
    public static JSONObject createUserPINJSONObject(String userphonecountrycode, String userPhoneNumber) throws JSONException {
        JSONObject myJson = new JSONObject();
        myJson.put("action", "createUserPIN");
        myJson.put("userphonecountrycode", userphonecountrycode);
        myJson.put("userphonenumber", userPhoneNumber);
        return myJson;
    }

    /**
     * Repeats the two phone fields from createUserPINJSONObject and adds the PIN under "PIN", so
     * the same pair must be sent in both steps.
     */
    public static JSONObject createValidatePINJSONObject(String userphonecountrycode, String userPhoneNumber,
                                        String PIN) throws JSONException {
        JSONObject myJson = new JSONObject();
        myJson.put("action", "validatePIN");
        myJson.put("userphonecountrycode", userphonecountrycode);
        myJson.put("userphonenumber", userPhoneNumber);
        myJson.put("PIN", PIN);
        return myJson;
    }

    /**
     * Third step of phone registration: the same phone pair plus the tokenID and uid supplied by
     * the caller.
     */
    public static JSONObject createContinueRegistrationJSONObject(String userphonecountrycode,
                                    String userPhoneNumber, String tokenID, String uid) throws JSONException {
        JSONObject myJson = new JSONObject();
        myJson.put("action", "continuePhoneRegistration");
        myJson.put("userphonecountrycode", userphonecountrycode);
        myJson.put("userphonenumber", userPhoneNumber);
        myJson.put("tokenID", tokenID);
        myJson.put("uid", uid);
        return myJson;
    }

    /**
     * Only the action; the server learns nothing about which number hit the quota.
     */
    public static JSONObject createSMSQuotaExceededJSONObject() throws JSONException {
        JSONObject myJson = new JSONObject();
        myJson.put("action", "smsQuotaExceeded");
        return myJson;
    }

    /**
     * Same three payload fields as the contact request, sent under a different action.
     */
    public static JSONObject createBookDJJSONObject(
            String name, String email, String message) throws JSONException {
        JSONObject myJson = new JSONObject();
        myJson.put("action", "bookDJ");
        myJson.put("name", name);
        myJson.put("email", email);
        myJson.put("message", message);
        return myJson;
    }

    /**
     * Only field here whose value is built from two parts, joined with a double dash.
     */
    public static JSONObject createValidateVersionJSONObject(String versionName) throws JSONException {
        JSONObject myJson = new JSONObject();
        myJson.put("action", "validateVersion");
        myJson.put("versionAndPlatform", versionName+"--"+PLATFORM);
        return myJson;
    }

    /**
     * Carries the sender's name, the friend's name and email, and the invite code to pass on.
     */
    public static JSONObject createRecommendToFriendJSONObject(
            String myName, String friendName, String friendEmail, String inviteCode) throws JSONException {
        JSONObject myJson = new JSONObject();
        myJson.put("action", "suggestAFriend");
        myJson.put("myName", myName);
        myJson.put("friendName", friendName);
        myJson.put("friendEmail", friendEmail);
        myJson.put("inviteCode", inviteCode);
        return myJson;
    }

    /**
     * Here deviceid is an int account id, whereas createRegisterDeviceRequestJSONObject sends a
     * String registration id under the same key.
     */
    public static JSONObject createIncreaseListeningsRequestJSONObject(int songID,
                             int deviceID) throws JSONException {

        JSONObject myJson = new JSONObject();
        myJson.put("action", "increaseListenings");
        myJson.put("songID", songID);
        myJson.put("deviceid", deviceID);
        return myJson;
    }

    /**
     * Same shape as the listening counter, with action "increaseDownloads".
     */
    public static JSONObject createIncreaseDownloadsRequestJSONObject(int songID,
                                                                       int deviceID) throws JSONException {

        JSONObject myJson = new JSONObject();
        myJson.put("action", "increaseDownloads");
        myJson.put("songID", songID);
        myJson.put("deviceid", deviceID);
        return myJson;
    }

    /**
     * Uses "videoID" rather than "songID" as the media key.
     */
    public static JSONObject createIncreaseVideosDownloadsRequestJSONObject(int videoID,
                                                                      int deviceID) throws JSONException {

        JSONObject myJson = new JSONObject();
        myJson.put("action", "increaseVideoDownloads");
        myJson.put("videoID", videoID);
        myJson.put("deviceid", deviceID);
        return myJson;
    }


    /**
     * Sends only the video id under action "increaseDownloadsVideos", with no device field.
     */
    public static JSONObject createIncreaseViewsVideosRequestJSONObject(int videoID) throws JSONException {

        JSONObject myJson = new JSONObject();
        myJson.put("action", "increaseDownloadsVideos");
        myJson.put("videoID", videoID);
        return myJson;
    }

    /**
     * The registration id string is sent under "deviceid".
     */
    public static JSONObject createRegisterDeviceRequestJSONObject(String RegID) throws JSONException {

        JSONObject myJson = new JSONObject();
        myJson.put("action", "registerdevice");
        myJson.put("deviceid", RegID);
        return myJson;
    }

    /**
     * The media id key is spelled "songorvideid" exactly as the server expects; "type" separates
     * songs from videos in the reply.
     */
    public static JSONObject createGetVotesRequestJSONObject(int deviceID,
                                 int songorvideid, int type) throws JSONException {

        JSONObject myJson = new JSONObject();
        myJson.put("action", "getvotes");
        myJson.put("deviceid", deviceID);
        myJson.put("songorvideid", songorvideid);
        myJson.put("type", type);
        return myJson;
    }

    /**
     * Only the action; no payload.
     */
    public static JSONObject createGetAdInfosJSONObject() throws JSONException {
        JSONObject myJson = new JSONObject();

        myJson.put("action", "getAdInfos");
        return myJson;
    }

    /**
     * Same fields as the vote lookup plus "note", the value being cast.
     */
    public static JSONObject createVotesRequestJSONObject(int deviceID,
                              int songorvideid, int type, int note) throws JSONException {

        JSONObject myJson = new JSONObject();
        myJson.put("action", "vote");
        myJson.put("deviceid", deviceID);
        myJson.put("songorvideid", songorvideid);
        myJson.put("type", type);
        myJson.put("note", note);
        return myJson;
    }

    /**
     * Sent by iAmConnected with the stored account id; the reply is ignored there.
     */
    public static JSONObject createUpdateLastConnectedJSONObject(int deviceID) throws JSONException {
        JSONObject myJson = new JSONObject();

        myJson.put("action", "updateLastConnected");
        myJson.put("deviceid", deviceID);

        return myJson;
    }
    /**
     * The orphan list is passed through as one pre-built string; this method does not check its
     * format.
     */
    public static JSONObject createGetForOrphans(String orphanList) throws JSONException {
        JSONObject myJson = new JSONObject();

        myJson.put("action", "getForOrphans");
        myJson.put("artistsAndTitles", orphanList);

        return myJson;
    }

    /**
     * The song list string pairs with an index, which can come from
     * getSongsAndCountsinRightFormat's "id-count" output.
     */
    public static JSONObject createUpdateListOfSongsJSONObject(String listOfSongs, int index) throws JSONException {
        JSONObject myJson = new JSONObject();

        myJson.put("action", "updateListOfSongs");
        myJson.put("listOfSongs", listOfSongs);
        myJson.put("index", index);

        return myJson;
    }

    /**
     * notInList is a pre-joined string of songs the server should leave out.
     */
    public static JSONObject createGetNewRandomGoodSongsJSONObject(String notInList) throws JSONException {
        JSONObject myJson = new JSONObject();

        myJson.put("action", "getNewRandomGoodSongs");
        myJson.put("notIn", notInList);

        return myJson;
    }

    /**
     * getAndSendLocationJson passes the whole normalised location object, serialised as a string,
     * in "locationinfos".
     */
    public static JSONObject addMobileLocationInfo(int deviceID, String locationInfos) throws JSONException {
        final JSONObject myJson = new JSONObject();

        myJson.put("action", "addlocationinfos");
        myJson.put("deviceid", deviceID);
        myJson.put("locationinfos", locationInfos);

        return myJson;
    }

    /**
     * Mutates and returns the same object. userID is reloaded from preferences only while the
     * cached value is still the default -3.
     */
    public static JSONObject addAdditionalInfos(JSONObject json, Context context) throws JSONException
    {
        // The time is read once, so the encrypted queryID and the plain "time" field come from the
        // same string.
        final String currentTimeInGMT = Crypto.getCurrenTimeInGMT();
        // Once a real id is cached, later calls skip the preferences read. After that, the cache
        // changes only through requestID, persistUserAccountDetails or getIDInTableWithContext.
        if(userID == DEFAULT_USER_AFROBEAT_ANDROID)
            userID= getIDInTableWithContext(context);

        // One try block wraps every put, so the first exception skips the rest. If getPackageInfo
        // fails, the json keeps "queryID" but gets no version, time, platform, userID, key, lang
        // or ip, and is still returned.
        try {
            json.put("queryID", Crypto.encryptString(currentTimeInGMT));
            json.put("version", context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName);
            json.put("time", currentTimeInGMT);
            json.put("platform", Commun.PLATFORM);
            json.put("userID", userID);
            // Goes through getKey(Object). The Context is not an Activity here, so the
            // plain-Context branch reads the MainActivity-named store.
            json.put("key", getKey(context));
            json.put("lang", getLocale());
            // getLocalIpAddress can return null. org.json then removes "ip" rather than storing a
            // null.
            json.put("ip", getLocalIpAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Only the action; the common fields come from addAdditionalInfos.
     */
    public static JSONObject createUserStreamingJSONObject() throws JSONException
    {
        final JSONObject o = new JSONObject();
        o.put("action", "userStreaming");
        return o;
    }

    public static JSONObject createCountriesJSONObject() throws JSONException
    {
        final JSONObject o = new JSONObject();
        o.put("action", "getCountries");
        return o;
    }

    public static JSONObject createStreamingLinkJSONObject() throws JSONException
    {
        final JSONObject o = new JSONObject();
        o.put("action", "getStreamingLinks");
        return o;
    }

    /**
     * mediaId and type together identify the shared item, as in the vote requests.
     */
    public static JSONObject createSharingAttemptJSONObject(int mediaId, int type) throws JSONException
    {
        final JSONObject o = new JSONObject();
        o.put("action", "sharingAttempt");
        o.put("mediaID", mediaId);
        o.put("type", type);
        return o;
    }

    /**
     * The referrer name chosen by the user is sent under "code".
     */
    public static JSONObject createCreateReferrerJSONObject(String name) throws JSONException
    {
        final JSONObject o = new JSONObject();
        o.put("action", "createReferrer");
        o.put("code", name);
        return o;
    }

    public static JSONObject createUse10PointsJSONObject() throws JSONException
    {
        final JSONObject o = new JSONObject();
        o.put("action", "use10Points");
        return o;
    }

    /**
     * referredID is the new user's account id; referrerCode is the code they entered.
     */
    public static JSONObject createMyFriendReferredMeJSONObject(int referred, String referrerCode) throws JSONException
    {
        final JSONObject o = new JSONObject();
        o.put("action", "myFriendReferredMe");
        o.put("referredID", referred);
        o.put("referrerCode", referrerCode);
        return o;
    }

    public static JSONObject createGetNumberOfReferredJSONObject(int referrer) throws JSONException
    {
        final JSONObject o = new JSONObject();
        o.put("action", "getNumberOfReferred");
        o.put("referrerID", referrer);
        return o;
    }

    public static JSONObject getTop40() throws JSONException {
        final JSONObject o = new JSONObject();
        o.put("action", "getTop40");
        return o;
    }

    public static JSONObject createPingBackJSONObject() throws JSONException
    {
        final JSONObject o = new JSONObject();
        o.put("action", "pingBack");
        return o;
    }

    public static JSONObject createRequestIDJSONObject() throws JSONException
    {
        final JSONObject o = new JSONObject();
        o.put("action", "requestID");
        return o;
    }

    /**
     * The reply is what transformJSONToAfrobeatAccountsValidator reads: subExpired,
     * tooMuchSongsFree, nbrDownSongs, expirationDate, points and nbrPplReferred.
     */
    public static JSONObject createGetExpirationDateAndNbrDownloadsJSONObject() throws JSONException
    {
        final JSONObject o = new JSONObject();
        o.put("action", "getExpirationDateAndNbrDownloads");
        return o;
    }

    /**
     * Matches "fr" anywhere in the default locale's string form. For example, "fr_CA" and "fr"
     * give "fr", while "en_US" and "de_DE" give "en"; every non-matching locale falls back to
     * English.
     */
    public static String getLocale() {
        String lang  = Locale.getDefault().toString();
        if(lang.contains("fr"))
            return "fr";
        else
            return "en";
    }

    /**
     * Same rule as getLocale, returning the picker's enum instead of a code.
     */
    public static CountryCodePicker.Language getLocaleForCountryPicker() {
        String lang  = Locale.getDefault().toString();
        if(lang.contains("fr"))
            return CountryCodePicker.Language.FRENCH;
        else
            return CountryCodePicker.Language.ENGLISH;
    }

    /**
     * Returns the first non-loopback address of the first interface that has one, in enumeration
     * order. It can be IPv4 or IPv6, and it is null when every address is loopback or the
     * enumeration throws SocketException.
     */
    public static String getLocalIpAddress()
    {
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException e)
        {
            return null;
        }

        return null;
    }

    /**
     * Returns false for a null context or no active network, and otherwise reports isConnected().
     * This reflects a local link, not whether a server is reachable.
     */
    public static boolean isInternetAvailable(Context context) {
        if(context == null)
            return false;

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if (networkInfo == null)
            return false;
        if (networkInfo.isConnected())
            return true;
        else
            return false;
    }

    /**
     * Only the exact string "1" gives true; "true", "01" and "" give false. A null argument throws
     * NullPointerException at equals.
     */
    public static boolean getBoolean(String v) {
        if (v.equals("1"))
            return true;
        else
            return false;
    }

    /**
     * Inside an activity that has a parent, the parent is returned. Dialogs and preference reads
     * then use the outer activity, while a top-level activity returns itself.
     */
    public static Context getRightContextProgressDialog(
            Activity ctxt) {
        if (ctxt.getParent() != null)
            return ctxt.getParent();
        else
            return ctxt;
    }

    /**
     * Returns "" until storeRegistrationId has set the flag. After invalidateKey stores "" with
     * the flag set, this still returns "", because the empty-string check catches it.
     */
    public static String getRegistrationId(SharedPreferences prefs, Context context) {
        final boolean firebaseWay = prefs.getBoolean(USING_THE_FIREBASE_WAY, false);

        String registrationId;

        if (!firebaseWay) {
            return "";
        }

        registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null || registrationId.length() == 0) {
            return "";
        }
        return registrationId;
    }

    /**
     * Resolves the MainActivity-named store itself, so callers need only a Context.
     */
    public static String getRegistrationIdReducedParams(Context context)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        return getRegistrationId(prefs, context);
    }

    /**
     * Returns "" when no id is stored. getIDInTableWithContext turns that "" into -3, while
     * iAmConnected and getAndSendLocationJson fail to parse it and return early.
     */
    public static String getIdInTable(SharedPreferences prefs, Context context) {
        return prefs.getString(ID_IN_TABLE, "");
    }

    /**
     * This and the other setters in this file use commit(), which writes synchronously and returns
     * a success flag; every caller here ignores that flag.
     */
    public static String getKey(SharedPreferences prefs, Context context) {
        return prefs.getString(KEY, Commun.DEFAULT_USER_AFROBEAT_KEY);
    }

    public static void setIdInTable(SharedPreferences prefs, Context context, String id) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ID_IN_TABLE, id);
        editor.commit();
    }

    public static void setKey(SharedPreferences prefs, Context context, String key) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY, key);
        editor.commit();
    }

    /**
     * Returns a boxed Boolean, so unboxing at the call site is safe only because the default false
     * keeps it from being null.
     */
    public static Boolean locationInfosSent(SharedPreferences prefs, @SuppressWarnings("unused") Context context)
    {
        return prefs.getBoolean(Commun.LOCATION_INFOS_ALREADY_SENT, false);
    }

    /**
     * Always sets the flag to true, even for an empty id, which is how invalidateKey clears the id
     * while leaving the flag on.
     */
    public static void storeRegistrationId (SharedPreferences prefs, Context context,
                                            String regId) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putBoolean(USING_THE_FIREBASE_WAY, true);
        editor.commit();
    }

    public static void storeRegistrationIdReducedParams(Context context, String registrationId)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        storeRegistrationId(prefs, context, registrationId);
    }


    /**
     * Paired with locationInfosSent; getAndSendLocationJson sets it only after the server confirms
     * the upload.
     */
    public static void setLocationInfosSent(SharedPreferences prefs, @SuppressWarnings("unused") Context context)
    {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Commun.LOCATION_INFOS_ALREADY_SENT, true);
        editor.commit();
    }

    /**
     * A null object gives null. A present object without "registerresult" throws JSONException to
     * the caller.
     */
    public static String proceedJSONRegisterResult(JSONObject jObj) throws JSONException {
        if (jObj != null)
            return jObj.getString("registerresult");
        else
            return null;
    }

    /**
     * Three outcomes. Available returns true. A recoverable error shows the system dialog and
     * returns false. Any other error finishes the activity and returns false, so callers must not
     * touch the activity afterwards.
     */
    public static boolean checkPlayServices(Activity myAc) {
        int playServicesResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(myAc);
        if (playServicesResult != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(playServicesResult)) {
                GooglePlayServicesUtil.getErrorDialog(playServicesResult, myAc,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                myAc.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Expects "day time" separated by a space, with a colon-separated time. If the day differs
     * from today, only the day token is returned. Otherwise the hour goes to 12-hour form: "D
     * 13:05:00" gives "1:05 PM", hour 0 gives "12:05 AM", and hour 12 gives "12:05 PM".
     */
    public static String getTime(String today, String date) {
        final String[] temp = date.split(" ");
        if (!today.equals(temp[0])) {
            return temp[0];
        }
        final String[] time = temp[1].split(":");

        return (Integer.valueOf(time[0]) % 12 == 0 ? "12" : Integer
                .valueOf(Integer.valueOf(time[0]) % 12)) + ":" + time[1]
                + (Integer.valueOf(time[0]) >= 12 ? " PM" : " AM");
    }

    /**
     * The store named after MainActivity holds the registration id and flag, the account id, the
     * key and the location-sent flag. Every account helper reads through this method so they all
     * share one file.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * The SlidingMenuActivity-named store holds name, email, downloaded and played lists, and the
     * pending-request counter; each setter commits one key.
     */
    public static void setEmail(Context context, String email) {
        final SharedPreferences prefs = context.getSharedPreferences(
                SlidingMenuActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GENERAL_EMAIL, email);
        editor.commit();
    }
    public static void setName(Context context, String name) {
        final SharedPreferences prefs = context.getSharedPreferences(
                SlidingMenuActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GENERAL_NAME, name);
        editor.commit();
    }
    public static void setListDownloadMusic(Context context, String listId) {
        final SharedPreferences prefs = context.getSharedPreferences(
                SlidingMenuActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LIST_MUSIC_DOWNLOAD, listId);
        editor.commit();
    }

    public static void setListPlayedMusic(Context context, String listId) {
        final SharedPreferences prefs = context.getSharedPreferences(
                SlidingMenuActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LIST_MUSIC_PLAYED, listId);
        editor.commit();
    }

    /**
     * Name and email both default to "" when never set.
     */
    public static String getName(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                SlidingMenuActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return prefs.getString(GENERAL_NAME, "");
    }
    public static String getEmail(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                SlidingMenuActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return prefs.getString(GENERAL_EMAIL, "");
    }
    public static String getListPlayedMusic(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                SlidingMenuActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return prefs.getString(LIST_MUSIC_PLAYED, "");
    }

    /**
     * Removes a leading "00:" hours part only. "00:03:15" gives "03:15", "01:03:15" is unchanged,
     * and "00:00:09" gives "00:09".
     */
    public static String formatDuration(String dur) {
        if (dur.startsWith("00:")) {
            return dur.substring(3);
        } else
            return dur;
    }

    /**
     * Splits on every "v=". For a link ending in "?v=abc&t=5" the second element is "abc&t=5", and
     * a string without "v=" yields a one-element array.
     */
    public static String[] videoParser(String url) {
        return url.split("v=");
    }

    /**
     * Fills the given object in place and returns it. A missing key stops at that point, so if
     * only "mine" is absent, positive and negative are updated and mine keeps its old value.
     */
    public static Votes setVotes(JSONObject json, Votes votes)
    {
        try {
            votes.positive = json.getInt("positive");
            votes.negative = json.getInt("negative");
            votes.mine = json.getInt("mine");
        }catch (JSONException e){
        }

        return votes;
    }

    /**
     * Sorts a fresh copy by natural order and leaves the input collection untouched. A null
     * element makes the sort throw NullPointerException.
     */
    public static <T extends Comparable<? super T>> List<T> asSortedList(
            Collection<T> c) {
        List<T> list = new ArrayList<T>(c);
        Collections.sort(list);
        return list;
    }

    /**
     * A null context leaves the spinner unchanged; otherwise the list is shown with the platform's
     * simple item and dropdown layouts.
     */
    public static void addCustomSpinner(List<String> list, Spinner spinner,
                                        Context myAc) {
        if (myAc != null) {
            final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                    myAc, android.R.layout.simple_spinner_item, list);
            dataAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
        }
    }

    /**
     * Copies the app database file from the data directory to the root of external storage,
     * replacing any file already there. The toast appears only after a full copy. The finally
     * block closes the channels again, which is a no-op for channels already closed.
     */
    public static void exportDB(Context context) {
        final File sd = Environment.getExternalStorageDirectory();
        final File data = Environment.getDataDirectory();
        FileChannel source = null;
        FileChannel destination = null;
        final String  currentDBPath = "/data/com.ixdetia.africanmusic/databases/" + "afrobeat.db";
        final String backupDBPath = "afrobeat.db";
        final File currentDB = new File(data, currentDBPath);
        final File backupDB = new File(sd, backupDBPath);
        try {
            source = new FileInputStream(currentDB).getChannel();
            destination = new FileOutputStream(backupDB).getChannel();
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();
            Toast.makeText(context, "DB Exported!", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (source != null)
                    source.close();
                if (destination != null)
                    destination.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     *
     * @param seconds a long number of seconds
     * @return the duration formatted as "hh : mm : ss", without the hours when they are zero
     */
    public static String getTimeFormat(long seconds){
        // Hours are dropped only when zero. 3725 seconds gives "01 : 02 : 05", 125 gives "02 :
        // 05", and 36000 gives "10 : 00 : 00"; minutes and seconds are always zero-padded to two
        // digits.
        final long hours = seconds / 3600;
        String res = hours<10 ? "0"+hours+ " : " : ""+hours+ " : ";
        if(res.equals("00 : ")){
            res = "";
        }
        seconds -= hours * 3600;
        final long min = seconds / 60;
        res += min<10 ? "0"+min + " : " : ""+min + " : ";
        seconds -= min * 60;
        res += seconds < 10 ? "0"+seconds : ""+seconds;

        return res;
    }

    /**
     * Joins "remID-countPlay" pairs with commas, skipping songs whose remID is zero or negative.
     * For example, ids 12, 0 and 7 with counts 3, 1 and 5 give "12-3,7-5".
     */
    public static String getSongsAndCountsinRightFormat(ArrayList<PlaylistSong> listToLookAt){
        String result = "";

        for(final PlaylistSong pS : listToLookAt){
            if(pS.remID > 0){
                result += pS.remID + "-" + pS.countPlay + ",";
            }
        }
        // Drops the trailing comma left by the loop. When no song qualifies the result stays ""
        // and is returned as is.
        if(result.length() != 0){
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * Integer division of the day of the year by 7, so days 1 to 6 give 0, day 7 gives 1, and day
     * 365 gives 52.
     */
    public static int getWeekOfTheYear(){
        final Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.DAY_OF_YEAR)/7;
    }

    /**
     * Returns null for null input, for a reply containing a failed status, or for text that no
     * longer parses. Otherwise it renames the location service's keys to the names the server side
     * reads.
     */
    public static JSONObject ipApiResponseToNormal(String s){
        if(s == null){
            return null;
        }
        else if (s.contains("\"status\":\"fail\"")){
            // invalid query
            return null;
        } else {
            // Each pattern includes the quotes, so replacing "country" first does not touch
            // "countryCode", which is renamed next. The replacement is plain text, so an identical
            // quoted token inside a value is renamed too.
            String newString = s.replace("\"country\"","\"country_name\"");
            newString = newString.replace("\"countryCode\"","\"country_code\"");
            newString = newString.replace("\"region\"","\"region_code\"");
            newString = newString.replace("\"regionName\"","\"region_name\"");
            newString = newString.replace("\"zip\"","\"zip_code\"");
            newString = newString.replace("\"lat\"","\"latitude\"");
            newString = newString.replace("\"lon\"","\"longitude\"");
            newString = newString.replace("\"query\"","\"ip\"");


            try {
                return new JSONObject(newString);
            } catch (JSONException e ){
                return null;
            }
        }
    }

    /**
     * Facebook not available on api lower than 9
     * @param myAc the calling Activity
     */
    public static void activateAppFacebook(Context myAc){
        // The app-events logger is called only on API levels at or above
        // FACEBOOK_MINIMUM_API_SUPPORTED; on lower levels this does nothing.
        if(SDK >= FACEBOOK_MINIMUM_API_SUPPORTED){
            AppEventsLogger.activateApp(myAc);
        }
    }

    /**
     * Facebook not available on api lower than 9
     * @param myAc the calling Activity
     */
    public static void deactivateAppFacebook(Context myAc){
        // Same API guard as activateAppFacebook, so calls stay balanced on every device.
        if(SDK >= FACEBOOK_MINIMUM_API_SUPPORTED) {
            AppEventsLogger.deactivateApp(myAc);
        }
    }

    /**
     * @param file the file to delete
     */
    public static boolean deleteFile(File file){
        // Returns File.delete's result: false when nothing was removed, including when the file
        // does not exist.
        return file.delete();
    }

    /**
     * Reads, increments and commits under the class lock. The first call ever returns 1 and each
     * later call returns one more, across restarts, because the value is kept in preferences.
     */
    public static synchronized int getNewPendingRequestCode(Context myAc){
        int pendingRequestCode = myAc.getSharedPreferences(
                SlidingMenuActivity.class.getSimpleName(), Context.MODE_PRIVATE).getInt(
                Commun.GENERAL_PENDING_REQUEST_CODE, 0);
        pendingRequestCode++;
        myAc.getSharedPreferences(SlidingMenuActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putInt(Commun.GENERAL_PENDING_REQUEST_CODE,pendingRequestCode).commit();

        return pendingRequestCode;
    }

    /**
     *
     * @return true if the music player is playing and false otherwise
     */
    public static boolean anAudioSourceIsPlaying(){
        // Reads the player service's static field directly. With no player created yet the result
        // is false, not an exception.
        return MusicPlayService.mediaPlayer != null && MusicPlayService.mediaPlayer.isPlaying();
    }

    /**
     * Sends the last-connected update with the stored account id. An empty or non-numeric stored
     * id makes parsing throw, and the method returns silently with nothing sent.
     */
    public static void iAmConnected(final Activity myAc){
            int remID;
            try {
                remID = Integer.valueOf(getIdInTable(getGCMPreferences(Commun.getRightContextProgressDialog(myAc)), getRightContextProgressDialog(myAc)));
            } catch (Exception e) {
                return;
            }

            try {

                // The reply is not used, so a failed request goes unnoticed here.
                new GetJsonAsync() {
                    protected void onPostExecute(JSONObject result) {

                    }

                }.ourExecute(Commun.createUpdateLastConnectedJSONObject(remID), myAc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }


    public static void getAndSendLocationJson(final Activity myAc){
        // Date.getDate gives the day of the month, 1 to 31, which is the value compared and stored
        // as the last upload day.
        final int currentDate = new Date().getDate();

        int finalRegistrationID;

        try {
            // if already sent today, don't proceed further
            final int previousDate = PreferenceManager.getDefaultSharedPreferences(myAc).getInt("previousDateLocationWasCaught", -1);

            if (currentDate == previousDate) {
                return;
            }

            // Parsing the account id inside the same try means an unregistered device with an
            // empty id stops here, before any location lookup starts.
            finalRegistrationID = Integer.valueOf(getIdInTable(getGCMPreferences(Commun.getRightContextProgressDialog(myAc)), getRightContextProgressDialog(myAc)));
        } catch (Exception e){
            return;
        }

        // The location lookup runs first. Only a non-null reply triggers the upload, so a failed
        // lookup leaves both stored markers unchanged and the next call tries again.
        new GetLocationAsync(){

            @Override
            protected void onPostExecute(JSONObject jsonObject){

                if(jsonObject != null){

                    try {
                        new GetJsonAsync(){
                            protected void onPostExecute(JSONObject result) {

                                try {
                                    // Only a reply with "result" true sets the sent flag and
                                    // records today's day. A reply without "result" throws
                                    // JSONException, which is caught, and nothing is stored.
                                    if (result != null && Commun.booltoString(result.getBoolean("result")).equals("1")) {
                                        Commun.setLocationInfosSent(Commun.getGCMPreferences(getRightContextProgressDialog(myAc)), Commun.getRightContextProgressDialog(myAc));
                                        PreferenceManager.getDefaultSharedPreferences(myAc).edit().putInt("previousDateLocationWasCaught", currentDate).commit();
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        }.ourExecute(Commun.addMobileLocationInfo(finalRegistrationID, jsonObject.toString()), myAc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                }

            }
        }.ourExecute("",myAc);
    }

    /**
     * @param myAc the calling activity
     * @return the ID of the user in the database as an int, following his/her Registration : -3 otherwise
     */
    public static int getIDInTable(Activity myAc){
        // Resolves the parent activity if there is one, then reads and caches the stored id.
        return getIDInTableWithContext(getRightContextProgressDialog(myAc));
    }

    /**
     * Overwrites the cached userID on every call. An empty or missing id gives -3, while a
     * non-numeric stored value throws NumberFormatException to the caller.
     */
    public static int getIDInTableWithContext(Context ctxt){
        final String idAsString = getIdInTable(getGCMPreferences(ctxt), ctxt);
        if(idAsString != null && !idAsString.equals("")){
            userID = Integer.valueOf(idAsString);
        }
        else {
            userID = Commun.DEFAULT_USER_AFROBEAT_ANDROID;
        }

        return userID;
    }

    /* made to avoid high coupling between inner classes and their top-level Android classes
        @param : either a context or an Activity
        @return : the key
     */
    public static String getKey(Object whoIsAsking)
    {
        // The argument must be a Context: an Activity takes the first branch and anything else is
        // cast. Any other type fails with ClassCastException, and null reaches getGCMPreferences
        // and fails there.
        if(whoIsAsking instanceof Activity){
            final Activity ctxt = (Activity)whoIsAsking ;
            return getKey(getGCMPreferences(getRightContextProgressDialog(ctxt)), getRightContextProgressDialog(ctxt));
        } else {
            // in this case we know it is a context, either directly or through an inheritance relationship
            final Context ctxt = (Context) whoIsAsking ;
            return getKey(getGCMPreferences(ctxt), ctxt);
        }
    }

    public static void requestID(Activity myAc)
    {
        // Reloads the cache from storage first, so an id saved earlier stops a second enrollment
        // request.
        userID = getIDInTable(myAc);
        if(userID != Commun.DEFAULT_USER_AFROBEAT_ANDROID) // avoid re-enrolling as it was already done
            return;

        try {
            new GetJsonAsync() {

                protected void onPostExecute(JSONObject result) {
                    try{
                        final UserAccount myResult = Commun.proceedJSONrequestIDResult(result);
                        // A null reply yields an empty UserAccount from
                        // proceedJSONrequestIDResult. Nothing is stored unless the returned id
                        // differs from -3.
                        if (myResult.userID != Commun.DEFAULT_USER_AFROBEAT_ANDROID) {
                            persistUserAccountDetails(myResult, myAc);
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }.ourExecute(Commun.createRequestIDJSONObject(), myAc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the cache before the stored values, so addAdditionalInfos sees the new id even
     * before the commits complete.
     */
    public static void persistUserAccountDetails(UserAccount userAcc, Activity myAc){
        // store userID and key in shared preferences
        userID = userAcc.userID;
        Commun.setIdInTable(Commun.getGCMPreferences(getRightContextProgressDialog(myAc)), myAc, String.valueOf(userID));
        Commun.setKey(Commun.getGCMPreferences(getRightContextProgressDialog(myAc)), myAc, userAcc.key);
    }

    /**
     * Builds an UserAccount from the server's JSONObject
     * @param jObj the JSONObject, may be null
     * @return the UserAccount, left empty when jObj is null
     * @throws JSONException when a field is missing
     */
    public static UserAccount proceedJSONrequestIDResult (JSONObject jObj)
            throws JSONException{
        // A null reply leaves the UserAccount as its constructor made it. A reply missing
        // "requestedID" or "key" throws before either field is used.
        UserAccount myResult = new UserAccount();

        if (jObj != null){
            myResult.userID = jObj.getInt("requestedID");
            myResult.key = jObj.getString("key");
        }

        return myResult;
    }

    /**
     * Asks the server whether this version of the app is still allowed.
     * @param myAc the calling Activity
     */
    public static void validateVersion(final Activity myAc,
                                                       final IFragmentActivityValidation fragmentToNotify)
    {
        // If the version cannot be read it stays "", and the request then carries just "--4".
        String versionName = "";

        try {
            versionName = (myAc.getPackageManager().getPackageInfo(
                    myAc.getPackageName(), 0)).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        } catch (Exception e){}

        try {
            // The dialog is shown in onPreExecute and dismissed at the start of onPostExecute.
            // onCancelled routes to onPostExecute(null), so a cancelled request also dismisses it
            // and shows the error dialog.
            final ProgressDialog proDial = new ProgressDialog(myAc);
            new GetJsonAsync(){

                protected void onPreExecute()
                {
                    proDial.setTitle(myAc.getApplicationContext().
                            getString(R.string.processing));
                    proDial
                            .setMessage(myAc.getApplicationContext().
                                    getString(R.string.pleaseWait));
                    proDial.setCancelable(false);
                    proDial.setIndeterminate(true);
                    proDial.show();
                }

                protected void onCancelled() {

                    onPostExecute(null);
                }

                protected void onPostExecute(JSONObject myJsonObj) {

                    try {
                        // dismissing progress dialog
                        if (proDial != null) {
                            proDial.dismiss();
                        }


                        // Reply codes: null, "-2" and "-1" show the error dialog; "0" forces an
                        // upgrade; "1" notifies success; "2" resets the account. Any other value
                        // only dismisses the progress dialog.
                        final String res = proceedJSONVersionValidationResult(myJsonObj);
                        if (res == null) {
                            somethingWeirdHappened(myAc, fragmentToNotify);
                        } else if (res.equals("-2")){
                            somethingWeirdHappened(myAc, fragmentToNotify);
                        } else if (res.equals("-1")){
                            somethingWeirdHappened(myAc, fragmentToNotify);
                        }else if(res.equals("0")){
                            final  AlertDialog alertDialog = new AlertDialog.Builder(
                                    myAc).create();
                            alertDialog.setTitle(myAc.getApplicationContext().getString(
                                    R.string.accessDenied));
                            alertDialog.setMessage(myAc.getApplicationContext().getString(
                                    R.string.upgradeVersion));
                            alertDialog.setIcon(R.drawable.accessdenied);
                            // The dialog cannot be cancelled, so OK is the only way out. It opens
                            // the store page for this package and finishes the activity.
                            alertDialog.setButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            final String appPackageName = myAc.getPackageName();
                                            final Intent intent = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id="
                                                            + appPackageName));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                                    + Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                                    + Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                            myAc.startActivity(intent);
                                            myAc.finish();
                                        }
                                    });
                            alertDialog.setCancelable(false);
                            alertDialog.show();

                            // An AlertDialog builds its message view only during show(), so this
                            // lookup must come after show() to find it.
                            final TextView textView = (TextView) alertDialog
                                    .findViewById(android.R.id.message);
                            textView.setGravity(Gravity.CENTER_HORIZONTAL
                                    | Gravity.CENTER_VERTICAL);
                        } else if (res.equals("1")){
                            // Every exception in this handler is caught, including one from a null
                            // listener, so the activity stays on screen.
                            fragmentToNotify.validationSucceded();
                        } else if (res.equals("2")){
                            Commun.invalidateKey(myAc);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                    }
                }

            }.ourExecute(createValidateVersionJSONObject(versionName), myAc);
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    /**
     * Shows an error dialog; the listener is notified when it is closed.
     * @param myAc the calling Activity
     */
    public static void somethingWeirdHappened(final Activity myAc, IFragmentActivityValidation fragmentToNotify)
    {
        // Delegates with empty details, so the message ends with a single trailing space.
        somethingWeirdHappened(myAc, fragmentToNotify, "");

    }

    /**
     * Shows an error dialog with details; the listener is notified when it is closed.
     * @param myAc the calling Activity
     */
    public static void somethingWeirdHappened(final Activity myAc,
                              final IFragmentActivityValidation fragmentToNotify, String details)
    {
        final  AlertDialog alertDialog = new AlertDialog.Builder(
                myAc).create();
        alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
        // The details are appended after a space to the localised error text; for example, details
        // "E1" give the standard message followed by " E1".
        alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.somWentWrong)+" "+details);
        alertDialog.setIcon(R.drawable.redthumb);
        alertDialog.setButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // A null listener is allowed; closing the dialog then does nothing else.
                        if(fragmentToNotify != null){
                            fragmentToNotify.connectionError();
                        }
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();

        final TextView textView = (TextView) alertDialog
                .findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
    }

    /**
     * Resets the stored account and tells the user it was deactivated.
     * @param myAc the calling Activity
     */
    public static void invalidateKey(final Activity myAc)
    {
        // The id is reset to the string "-3", not cleared, so getIDInTableWithContext still reads
        // it as the default and requestID will enroll again. The cached userID field is not
        // touched here.
        Commun.setIdInTable(Commun.getGCMPreferences(getRightContextProgressDialog(myAc)), myAc, String.valueOf(DEFAULT_USER_AFROBEAT_ANDROID));
        Commun.setKey(Commun.getGCMPreferences(getRightContextProgressDialog(myAc)), myAc, DEFAULT_USER_AFROBEAT_KEY);

        // An empty id with the flag set makes getRegistrationId return "" from now on.
        storeRegistrationId(getGCMPreferences(myAc),
                myAc, "");
        setPhoneNumberRegistered(getRightContextProgressDialog(myAc), false);
        final AlertDialog alertDialog = new AlertDialog.Builder(
                myAc).create();
        alertDialog.setTitle(myAc.getApplicationContext().getString(
                R.string.yourAccount));
        alertDialog.setMessage(myAc.getApplicationContext().getString(
                R.string.accountWillBeDeactivated));
        alertDialog.setIcon(R.drawable.accessdenied);

        alertDialog.setButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        // OK restarts MainActivity from the application context and finishes the
                        // current activity.
                        Intent in = new Intent(myAc.getApplicationContext(), MainActivity.class);
                        myAc.startActivity(in);
                        myAc.finish();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();

        final TextView textView = (TextView) alertDialog
                .findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
    }

    /**
     * Same null rule as proceedJSONRegisterResult, reading "resultNew" instead.
     */
    public static String proceedJSONVersionValidationResult(JSONObject jObj) throws JSONException{
        if (jObj != null){
            return jObj.getString("resultNew");
        } else {
            return null;
        }

    }

    /**
     * Gets the permission to access something like a Song, a Video
     * @param myAc the object to notify with the account validator
     */
    public static void getPermissionToAccessMedia(final IAccountsValidatorAware myAc, Context myAc2)
    {

        // A null reply leaves the holder's current validator unchanged; only a non-null reply
        // replaces it.
        try {
            new GetJsonAsync()
            {
                @Override
                protected void onPostExecute(JSONObject res)
                {
                    if(res != null) {
                        myAc.setAccValidator(transformJSONToAfrobeatAccountsValidator(res));
                    }
                }
            }.ourExecute(Commun.createGetExpirationDateAndNbrDownloadsJSONObject(), myAc2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
        JSONObject is guaranteed not to be null
     */
    private static AccountsValidator transformJSONToAfrobeatAccountsValidator(JSONObject json) {
        // The validator is built before the first read, so a missing key returns a partly filled
        // object, not null. For example, with no "points" key, only subExpired, tooMuchSongsFree,
        // nbrDownSongs and expirationDate are set.
        AccountsValidator res = null;
        try {
            res = new AccountsValidator();
            res.subExpired = json.getBoolean("subExpired");
            res.tooMuchSongsFree = json.getBoolean("tooMuchSongsFree");
            res.nbrDownSongs = json.getInt("nbrDownSongs");
            res.expirationDate = json.getString("expirationDate");
            res.nbrPts = json.getInt("points");
            res.nbrPplReferred = json.getInt("nbrPplReferred");
        } catch (JSONException e){
        }
        return res;
    }

    /**
     * Checks the stored account validator before giving access to media.
     * @param myAv the Afrobeat account validator
     * @param iTool the tool to notify for validation
     * @param myAc The context
     * @return true if the media may be downloaded, watched or listened to
     */
    public static boolean canDownloadWatchOrListen(AccountsValidator myAv,
                       IAccountsValidatorAware iTool, final Activity myAc) {

        // With no validator yet, a fresh one is requested in the background and the user is asked
        // to retry; the action is refused this time.
        if(myAv == null) { // the action is like it was not validated
            getPermissionToAccessMedia(iTool, myAc);
            final AlertDialog alertDialog = new AlertDialog.Builder(
                    myAc).create();
            alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
            alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.justRetry));
            alertDialog.setIcon(R.drawable.redthumb);
            alertDialog.setButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            //Nothing really to do...
                        }
                    });
            alertDialog.setCancelable(false);
            alertDialog.show();

            final TextView textView = (TextView) alertDialog
                    .findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            return false;
        }

        // Access is denied only when too many songs were taken for free and the subscription expired
        if (!myAv.tooMuchSongsFree)
        {
            return true;
        } else if(!myAv.subExpired){
            return true;
        } else {
            directToSubscriptionPage(myAc, myAv);
            return false;
        }
    }

    /**
     * Normal Alert That Will explain and direct to Subscription page, PayOrReferActivity, with the validator
     * @param myAc the Context
     */
    public static void directToSubscriptionPage(
            final Activity myAc, AccountsValidator accValidator) {
        // OK starts PayOrReferActivity with the validator under VALIDATOR; the current activity is
        // not finished.
        final AlertDialog alertDialog = new AlertDialog.Builder(
                myAc).create();
        alertDialog.setTitle(myAc.getApplicationContext().getString(
                R.string.accessDeniedUpdate));
        alertDialog.setMessage(myAc.getApplicationContext()
                .getString(R.string.upgradeVersionForMedia));
        alertDialog.setIcon(R.drawable.accessdenied);
        alertDialog.setButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        final Intent intent = new Intent(myAc, PayOrReferActivity.class);
                        intent.putExtra(VALIDATOR, accValidator);
                        myAc.startActivity(intent);
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();

        final TextView textView = (TextView) alertDialog
                .findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
    }

    /**
     * A positive remID selects that song's image, so 42 gives the upload prefix plus "42.jpg" and
     * the name "m42". Zero or negative ids use the default cover.
     */
    public static void showFullArtwork(final Context ctxt, int remID) {
        String sURL = "http://www.media-host.example/images/others/def_cover.png";
        String filePathToSaveFile = "others_def_cover";
        if (remID > 0) {
            sURL = IMAGE_UPLOAD_PREFIX + remID + ".jpg";
            filePathToSaveFile = "m" + remID;
        }
        showImage(ctxt, sURL, filePathToSaveFile);
    }

    public static void showImage(final Context ctxt, String sURL, String filePathToSaveFile)
    {
        // The context is cast to Activity to reach the display, so a non-Activity context throws
        // ClassCastException.
        final Dialog dialog = new Dialog(ctxt);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        ImageView image = new ImageView(ctxt);
        // The thumbnail request loads a copy at one tenth of the size first, then the full image
        // replaces it in the same view.
        Glide.with(ctxt)
                .load(sURL)
                .thumbnail(0.1f)
                .into(image);

        Display display = ((Activity) ctxt).getWindowManager().getDefaultDisplay();

        // The image is a square 50 pixels smaller than the shorter screen side: 1080x1920 and
        // 1920x1080 both give 1030.
        int w = display.getWidth()-50;

        if(display.getWidth()>display.getHeight()) {
            w = display.getHeight()-50;
        }

        dialog.addContentView(image, new RelativeLayout.LayoutParams(w, w));
        dialog.show();
    }

    /**
     * The RegistrationActivity-named store holds the registered flag, country code, country code
     * name and phone number. Registration defaults to false and each string getter to null.
     */
    public static boolean isPhoneNumberRegistered(Context context)
    {
        final SharedPreferences preferences = context.getSharedPreferences(
                RegistrationActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return preferences.getBoolean(REGISTERED, false);
    }

    public static void setPhoneNumberRegistered(Context context, boolean value) {
        final SharedPreferences preferences = context.getSharedPreferences(
                RegistrationActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(REGISTERED, value);
        editor.commit();
    }

    public static String getCountryCode(Context context)
    {
        final SharedPreferences preferences = context.getSharedPreferences(
                RegistrationActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return preferences.getString(COUNTRY_CODE, null);
    }

    public static void setCountryCode(Context context, String countryCode) {
        final SharedPreferences preferences = context.getSharedPreferences(
                RegistrationActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(COUNTRY_CODE, countryCode);
        editor.commit();
    }

    public static String getCountryCodeName(Context context)
    {
        final SharedPreferences preferences = context.getSharedPreferences(
                RegistrationActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return preferences.getString(COUNTRY_CODE_NAME, null);
    }

    public static void setCountryCodeName(Context context, String countryCode) {
        final SharedPreferences preferences = context.getSharedPreferences(
                RegistrationActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(COUNTRY_CODE_NAME, countryCode);
        editor.commit();
    }

    public static String getPhoneNumber(Context context)
    {
        final SharedPreferences preferences = context.getSharedPreferences(
                RegistrationActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        return preferences.getString(PHONE_NUMBER, null);
    }

    public static void setPhoneNumber(Context context, String phoneNumber)
    {
        final SharedPreferences preferences = context.getSharedPreferences(
                RegistrationActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PHONE_NUMBER, phoneNumber);
        editor.commit();
    }

    /**
     * Counts down the rating counter and shows the rating dialog once it runs out
     * @param context The context
     */
    public static void attemptToRateApp(Context context){
        // The counter starts at 1 when absent and is decremented before the check. The first call
        // ever therefore shows the dialog, and after a reset to 5 the fifth following call shows
        // it again.
        int nbr = PreferenceManager.getDefaultSharedPreferences(context).getInt("ratingCounter", 1);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ratingCounter", nbr-1).commit();
        if(nbr <= 1){
            rateApp(context);
        }
    }

    /**
     * The dialog cannot be cancelled. Rate now sets the voted flag and a counter of 10; Later and
     * an image tap set 10 after an earlier vote and 5 otherwise.
     */
    private static void rateApp(Context context){
        ImageView image = new ImageView(context);
        image.setImageResource(R.drawable.stars);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(context.getApplicationContext().getString(R.string.takeASecondToRate));
        dialogBuilder.setInverseBackgroundForced(true);

        dialogBuilder.setPositiveButton(context.getApplicationContext().getString(R.string.rateNow),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,int which) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("kindOfVotedBefore", true).commit();
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ratingCounter", 10).commit();
                        dialog.dismiss();
                        // Rating opens the store after the counter is reset. An image tap also
                        // opens the store but leaves the voted flag unset.
                        actualRate(context);
                    }
                });

        dialogBuilder.setNegativeButton(context.getApplicationContext().getString(R.string.later),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("kindOfVotedBefore", false)) {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ratingCounter", 10).commit();
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ratingCounter", 5).commit();
                        }
                    }
                });

        dialogBuilder.setView(image);
        final AlertDialog alert = dialogBuilder.create();
        alert.show();

        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("kindOfVotedBefore", false)) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ratingCounter", 10).commit();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ratingCounter", 5).commit();
                }

                alert.dismiss();
                actualRate(context);
            }
        });
    }

    private static void actualRate(Context context) {

        final String appPackageName = context.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // The three flags are distinct bits, so their sum equals a bitwise OR.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                + Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                + Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Maps notification names to pages. Null or any unlisted name, including
     * "simpleInfoFromAfrobeat", gives the playlist page 0.
     */
    public static int selectRightFragment(String whichFragment) {
        if(whichFragment != null && whichFragment.equals("newSong")) {
            return Commun.FRAGMENT_PAGE_MUSICS;
        }
        else if(whichFragment != null && whichFragment.equals("newVideo")) {
            return Commun.FRAGMENT_PAGE_VIDEOS;
        }
        else if(whichFragment != null && whichFragment.equals("newTop40")) {
            return Commun.FRAGMENT_PAGE_TOP40;
        }
        else if(whichFragment != null && whichFragment.equals("newRadioLive")) {
            return Commun.FRAGMENT_PAGE_RADIO;
        }
        else if(whichFragment != null && whichFragment.equals("thankYouForReferring")) {
            return Commun.FRAGMENT_PAGE_REFER;
        } else {
            return Commun.FRAGMENT_PAGE_PLAYLIST;
        }
    }

    /**
     * Same names as selectRightFragment plus "simpleInfoFromAfrobeat", which maps to 100. Null or
     * unknown names give 0.
     */
    public static int getRightNotifIDForSlidingMenu(String whichNotifID) {
        if(whichNotifID != null && whichNotifID.equals("newSong")) {
            return Commun.NOTIF_ID_PAGE_MUSICS;
        }
        else if(whichNotifID != null && whichNotifID.equals("newVideo")) {
            return Commun.NOTIF_ID_PAGE_VIDEOS;
        }
        else if(whichNotifID != null && whichNotifID.equals("newTop40")) {
            return Commun.NOTIF_ID_PAGE_TOP40;
        }
        else if(whichNotifID != null && whichNotifID.equals("newRadioLive")) {
            return Commun.NOTIF_ID_PAGE_RADIO;
        }
        else if(whichNotifID != null && whichNotifID.equals("thankYouForReferring")) {
            return Commun.NOTIF_ID_PAGE_REFER;
        } else if(whichNotifID != null && whichNotifID.equals("simpleInfoFromAfrobeat")) {
            return Commun.NOTIF_ID_PAGE_AFROBEAT_MESSAGE;
        }
        else {
            return Commun.NOTIF_ID_DEFAULT;
        }
    }

    public static int booltoInt(boolean myBool){
        if(myBool){
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * getAndSendLocationJson compares this result with "1", so "1" stands for true there.
     */
    public static String booltoString(boolean myBool){
        if(myBool){
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * Exact match against the five region codes. A country-level code, or any value between them,
     * returns false.
     */
    public static boolean isAnAfricaArea(int currentZone){
        return ((currentZone == Commun.WEST_AFRICA_CODE)  ||
                (currentZone == Commun.EAST_AFRICA_CODE)  ||
                (currentZone == Commun.SOUTHERN_AFRICA_CODE)  ||
                (currentZone == Commun.NORTHERN_AFRICA_CODE) ||
                (currentZone == Commun.CENTRAL_AFRICA_CODE));
    }
}
