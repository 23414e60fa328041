/*
 * Shows the songs of one playlist in a reorderable list, with a search field, a seek bar for the
 * track that is playing, and delete actions. On first launch it scans an "afrobeat" folder on
 * external storage for MP3 files and stores them in the database; later launches read only the
 * database. Playback runs in MusicPlayService: this fragment sends it start, pause and resume
 * requests, reads its static fields (songs, currentMusic, mediaPlayer, isOnPause, repeatShuffle)
 * to mark rows, and updates those marks when the service broadcasts. onCreateView must inflate
 * rootView before onActivityCreated wires the views, and onResume and onStop start and stop the
 * one-second refresh of the seek bar. In the background it also sends the local song list to the
 * server in batches of 20 at most once a week, and asks the server in batches of 20 for details of
 * songs found only on disk.
 */
package com.ixdetia.africanmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetia.africanmusic.database.AfrobeatDataSource;
import com.ixdetia.africanmusic.notifications.FirebaseIDService;
import com.ixdetia.africanmusic.notifications.MusicPlayService;
import com.ixdetia.africanmusic.playlist.DynamicListViewHighAPI;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.GetJsonAsync;
import com.ixdetia.africanmusic.shared.MyAsync;
import com.ixdetia.africanmusic.shared.MyBaseFragment;
import com.ixdetia.africanmusic.shared.PlaylistSong;
import com.ixdetia.africanmusic.shared.PlaylistSongArrayAdapter;
import com.ixdetia.africanmusic.shared.Song;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every row shows a playStatus: 0 for idle, 1 for playing and 2 for paused. The handlers below
 * keep at most one row nonzero, matching the song MusicPlayService has loaded, and only while that
 * song belongs to the playlist shown here.
 */
public class PlaylistsFragment extends MyBaseFragment {
	
    /**
     * Set by onCreateView; linkToUI and the refresh code look up every view through it.
     */
    private View rootView = null;
    
    /**
     * Holds the current song list and playlist id; most handlers read the rows through getSongList
     * rather than through a copy kept here.
     */
    private DynamicListViewHighAPI listView;
    
    private PlaylistSongArrayAdapter adapter;
    
    /**
     * Created in onActivityCreated; every query and delete in this fragment goes through it.
     */
    private AfrobeatDataSource dataSource;
    
    private FrameLayout searchContainer;
    
    private EditText keywords;
	private Button cancelSearchField;
	private LinearLayout searchButton;
	
	private TextView results_info;
	
	private RelativeLayout playerContainer;
	private TextView seeker;
	private TextView time;
	private ImageView fast;
    private ImageView cursor;
    private ImageButton repeatShuffle;
	
	private CountDownTimer timer;
	/**
	 * Closes the search field again 5 seconds after the search button is pressed or the last
	 * keystroke, because every text change restarts it.
	 */
	private CountDownTimer searchButtontimer;
	
	private Activity myAc = null;
	
	/**
	 * Row index of the playing or paused song in the shown list, or -1 when none was found; used
	 * to scroll that row into view.
	 */
	private int currentPlaying = -1;
	/**
	 * Never reassigned here, so the list always shows the default playlist; deletions and
	 * refreshes pass this id.
	 */
	private int currentPlaylistID = Commun.DEFAULT_PLAYLIST_ID;
	
	/**
	 * True when a touch on the seek bar jumps straight to the touched spot; false when horizontal
	 * swipes nudge the position through seekerGesture.
	 */
	private boolean normalSeekMode = true;
    /**
     * Track length in milliseconds, copied from MusicPlayService.currentDuration on each cursor
     * update and used to clamp seeks.
     */
    private int currentMusicDuration = 0;
    /**
     * Seek bar width in pixels less 48dp, the distance the cursor can travel; it maps positions to
     * pixels and back.
     */
    private int lenghtToShowCursorOn = 0;
	
    /**
     * Reused for each cursor move; only leftMargin and topMargin change, and re-adding the cursor
     * applies them.
     */
    private RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(10, 10);
    
    /**
     * Vertical offset of the cursor, 40dp turned into pixels in onActivityCreated.
     */
    private int cursorTopMargin;
	
	/**	Gesture detector for the seeker	*/
	private GestureDetector seekerGesture;
    
	private Handler timerHandler = new Handler();
    /**
     * Refreshes the time and the cursor, then posts itself again 1000 ms later, so it runs until
     * cancelTimer removes it. The seek bar's touch handler also removes it on press and posts it
     * again on release.
     */
    private Runnable timerRunnable = new Runnable() {
 
        @Override
        public void run() {
            updatePlayerView();
            timerHandler.postDelayed(this, 1000);
        }
    };
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_playlists, container, false);
        return rootView;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    /**
     * Runs after onCreateView, so rootView exists when linkToUI looks views up; it returns early
     * if the fragment is no longer attached to an activity.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        myAc = getActivity();
        if (myAc == null) {
            return;
        }
        linkToUI();
        registerForContextMenu(listView);
        listView.setContainerParentActivity(myAc);
        // 40dp in pixels; on a screen with density 2.0 this is 80.
        cursorTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()); 
        // Debounce for the search field: each keystroke restarts this 500 ms timer, so the list
        // query runs only after typing pauses. The refresh passes updateKeywords true so the
        // service stores the search text too.
        timer = new CountDownTimer(500, 500) {
		     public void onTick(long millisUntilFinished) {
		     }

		     public void onFinish() {
		    	 setResultsInfo();
				 updateViewBecauseNewSongOrRefresh(currentPlaylistID, true, true);
		     }
		};
		searchButtontimer = new CountDownTimer(5000, 5000) {
		     public void onTick(long millisUntilFinished) {
		     }

		     public void onFinish() {
		    	 searchButton.setVisibility(View.VISIBLE);
		    	 searchContainer.setVisibility(View.GONE);
		     }
		};
		// Any exception while loading, including one from the database constructor, is swallowed
		// and leaves the list unfilled.
		try {
			dataSource = new AfrobeatDataSource(myAc);
			final ProgressDialog proDial = new ProgressDialog(myAc);
			new MyAsync<Void, Void, Void>(){
				
				private ArrayList<PlaylistSong> playlistSongList = new ArrayList<>();
				
				// The search text saved in the service from an earlier visit, so the same filter
				// shows again.
				private String currentKeywords = MusicPlayService.searchField;
				
				@Override
				protected void onPreExecute(){
					proDial.setTitle(myAc.getApplicationContext().getString(R.string.processing));
					proDial.setMessage(myAc.getApplicationContext().getString(R.string.pleaseWait));
		            proDial.setCancelable(false);
		            proDial.setIndeterminate(true);
		            // The progress dialog appears only on the first run, when the folder still has
		            // to be scanned, because that is the slow path.
		            if(!allSongsInDirectoryAreListedInDatabase())
		            	proDial.show();
		            // Puts the saved search text back in the field and in the results line, and
		            // shows the clear button.
		            if(MusicPlayService.searchField != null && MusicPlayService.searchField.length() != 0){
		            	keywords.setText(currentKeywords);
		            	setResultsInfo();
		            	cancelSearchField.setVisibility(View.VISIBLE);
		            }
				}
				
				@Override
				protected Void doInBackground(Void... params) {
					int counter = 0;
					// Once the scan flag is set, the list comes from the database filtered by the
					// saved search. Before that it comes from the scan, which is inserted and then
					// flagged in private preferences so the scan runs only once.
					if(allSongsInDirectoryAreListedInDatabase())
						playlistSongList = dataSource.getAllValidSongsByPlaylistIDAndKeyword(currentPlaylistID, MusicPlayService.searchField);
					else{
						getAllSongsInDirectory(playlistSongList);
			        	saveSongsToDatabase(playlistSongList);
			        	
			        	SharedPreferences prefs = myAc.getSharedPreferences(PlaylistsFragment.class.getSimpleName(), Context.MODE_PRIVATE);
			        	SharedPreferences.Editor editor = prefs.edit();
					    editor.putBoolean(Commun.ORPHAN_SONGS_RESOLVED, true);
					    editor.commit();
					}
					// Finds the loaded song in the new list by both remID and playlistID. It marks
					// that row 1 when playing or 2 when paused and records its index; a loaded
					// song that is neither leaves every row at 0.
					if(MusicPlayService.songs != null && MusicPlayService.mediaPlayer != null)
						for(PlaylistSong song : playlistSongList){
							if(MusicPlayService.songs.get(MusicPlayService.currentMusic).remID == song.remID
				        			&& MusicPlayService.songs.get(MusicPlayService.currentMusic).playlistID == song.playlistID){
								if(MusicPlayService.mediaPlayer.isPlaying()){
				        			currentPlaying = counter;
				        			song.playStatus = 1;
				        		}
				        		else if(MusicPlayService.isOnPause){
				        			currentPlaying = counter;
				        			song.playStatus = 2;
				        		}
				        		break;
							}
							++counter;
						}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void v){
					if(proDial != null){
		        		proDial.dismiss();
		        	}
					// Any touch on the list hides the soft keyboard; returning false lets the list
					// still handle the touch.
					listView.setOnTouchListener(new View.OnTouchListener() {
						@Override
					    public boolean onTouch(View v, MotionEvent event) {
							InputMethodManager imm = (InputMethodManager)myAc.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(keywords.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					    	return false;
					    }
					});
					// The second query, with an empty keyword, tells an empty search result apart
					// from a playlist that truly has no songs. Only the latter swaps the list for
					// the "no songs" view and hides the search button.
					if((playlistSongList == null || playlistSongList.size() == 0) && dataSource.getAllValidSongsByPlaylistIDAndKeyword(currentPlaylistID, "").size() == 0){
						searchButton.setVisibility(View.GONE);
						rootView.findViewById(R.id.player_and_listview_container).setVisibility(View.GONE);
						rootView.findViewById(R.id.playlistnosongs).setVisibility(View.VISIBLE);
					}
					else{
						searchButton.setVisibility(View.VISIBLE);
						cancelSearchField.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								keywords.setText("");		
							}
						});					
						// Only afterTextChanged acts: it shows the clear button for any nonempty
						// text and restarts both timers, one to run the query and one to close the
						// field later.
						keywords.addTextChangedListener(new TextWatcher() {				
							@Override
						    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						             
						    }
						         
						    @Override
						    public void onTextChanged(CharSequence s, int start, int before,int count) {
						        
						    }
						 
						    @Override
						    public void afterTextChanged(Editable s) {
						    	if(s != null && s.length() > 0)
						    		cancelSearchField.setVisibility(View.VISIBLE);
						    	else
						    		cancelSearchField.setVisibility(View.GONE);
						    	timer.cancel();
						        timer.start();
						        searchButtontimer.cancel();
						        searchButtontimer.start();
						    }
						});
					}
					// The adapter and the list view share the same ArrayList, so status changes
					// made through listView.getSongList show up after notifyDataSetChanged.
					adapter = new PlaylistSongArrayAdapter(myAc, playlistSongList);
					adapter.setShowArtworkHandler(showArtworkHandler);
					listView.setContext(myAc);
					
					// attach the adapter
					listView.setSongList(playlistSongList);
					listView.setDataSource(dataSource);
					listView.setPlaylistID(currentPlaylistID);
					listView.setAdapter(adapter);
					
					listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				    
					// The player bar appears only when the playing song belongs to the shown
					// playlist. A paused song keeps the bar hidden.
					if(MusicPlayService.mediaPlayer != null && MusicPlayService.mediaPlayer.isPlaying()){
						if(MusicPlayService.songs.get(MusicPlayService.currentMusic).playlistID == listView.getPlaylistID())
							playerContainer.setVisibility(View.VISIBLE);
					}
					if(currentPlaying != -1){
						listView.clearFocus();
			            // Posted so the selection is applied after the list has laid out its rows
			            // with the new adapter.
			            listView.post(new Runnable() {
			                @Override
			                public void run() {
			                	listView.setSelection(currentPlaying);
			                }
			            });
					}
					// Tells the adapter the scroll state and redraws when scrolling stops or
					// starts under a finger.
					listView.setOnScrollListener(new AbsListView.OnScrollListener() {

					    @Override
					    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
					        adapter.setScrollState(scrollState);
					        if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL) 
					        	adapter.notifyDataSetChanged();
					    }

					    @Override
					    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					    }
					});
					
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
					    	launchFullyPlaylistWithhAllInfos(position);
						}
					});			
					
					// Registers the device and reports its state to the server once the list is on
					// screen.
					Commun.requestID(myAc);
					
					FirebaseIDService.registerFirebaseTokenToServerIfNotYet(myAc);
					
					FirebaseIDService.registerToTopics(myAc);
					
					Commun.iAmConnected(myAc);
					
					Commun.getAndSendLocationJson(myAc);
					
					updateListOfSongsServerSide();
					
					// Asking the server about orphan songs waits until the folder scan has been
					// saved, since orphans come from the database.
					if(allSongsInDirectoryAreListedInDatabase())					    
					    updateOrphanSongsIfNotYet();
				   			
					setRightRepeatShuffle();		    
				}
			}.ourExecute();
		}
		catch (Exception e){
		}
    }
    
    /**
     * Sends the whole shown list, the tapped position and the current search text to
     * MusicPlayService. A tap on the playing row (status 1) adds a pause flag, on a paused row
     * (status 2) a resume flag; otherwise the service plays the row. The row is reset to 0 right
     * away, and the service broadcasts handled in onReceive mark it again.
     */
    public void launchFullyPlaylistWithhAllInfos(final int position){
    	Intent i = new Intent(myAc, MusicPlayService.class);
		i.putExtra(Commun.SONGS_LIST, listView.getSongList());
    	i.putExtra(Commun.SONG_TO_PLAY, position);
    	i.putExtra(Commun.KEYWORD, keywords.getText().toString());
    	if(listView.getSongList().get(position).playStatus == 1)
    		i.putExtra(Commun.ACTION_PAUSE, true);
    	else if(listView.getSongList().get(position).playStatus == 2)
    		i.putExtra(Commun.ACTION_PLAY_AFTER_PAUSE, true);
    	listView.getSongList().get(position).playStatus = 0;
		((PlaylistSongArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
		
		// From Android 8.0 (API 26) a service started from the app must be started with
		// startForegroundService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		    myAc.startForegroundService(i);
		else
			myAc.startService(i);
    }
    
    /**
     * Must run after onCreateView, since every lookup goes through rootView; it also builds the
     * gesture detector used by precise seek mode.
     */
    public void linkToUI() {
		searchContainer = (FrameLayout) rootView.findViewById(R.id.searchcontainer_playlists);
    	keywords = (EditText) rootView.findViewById(R.id.keywords_playlists);
		cancelSearchField = (Button) rootView.findViewById(R.id.cancel_button_playlists);
		searchButton = (LinearLayout) rootView.findViewById(R.id.search_button_playlist);
		searchButton.setVisibility(View.VISIBLE);
		listView = (DynamicListViewHighAPI) rootView.findViewById(R.id.listview_high_playlists);
		listView.setVisibility(View.VISIBLE);
		results_info = (TextView) rootView.findViewById(R.id.results_infos_playlist);
		results_info.setVisibility(View.GONE);		
		playerContainer = (RelativeLayout) rootView.findViewById(R.id.player_container);
		seeker = (TextView) rootView.findViewById(R.id.general_seeker_playlist);
		time =(TextView) rootView.findViewById(R.id.general_time_playlist);
		fast = (ImageView) rootView.findViewById(R.id.general_fast_playlist);
		cursor = (ImageView) rootView.findViewById(R.id.general_cursor_playlist);
		repeatShuffle = (ImageButton) rootView.findViewById(R.id.repeat_shuffle_playlists);
		seekerGesture = new GestureDetector(myAc, new GestureListener().setTime(time));
		
		repeatShuffle.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Cycles the shared repeat mode through Commun.NBR_ELMT_IN_REPEAT_SHUFFLE values;
				// the last one wraps to 0. The mode is stored in MusicPlayService, so the service
				// sees the change without a message.
				MusicPlayService.repeatShuffle = (MusicPlayService.repeatShuffle + 1) % Commun.NBR_ELMT_IN_REPEAT_SHUFFLE;
				setRightRepeatShuffle();
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				searchButton.setVisibility(View.GONE);
				searchContainer.setVisibility(View.VISIBLE);
				// Starts the 5-second countdown that folds the field back into the button if
				// nothing is typed.
				searchButtontimer.start();
			}
		});
	}
    
    /**
     * The adapter sends a message whose arg1 is the row position; the handler looks up that row's
     * remID to open its full artwork.
     */
    private Handler showArtworkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Commun.showFullArtwork(myAc, listView.getSongList().get(msg.arg1).remID);
        }
    };
    
    /**
     * Synchronized so overlapping refreshes do not replace the adapter at the same time. It acts
     * only when playlistID matches the shown playlist and is not -1, so a NEW_SONG_ARRIVED
     * broadcast without an id is ignored.
     */
    public synchronized void updateViewBecauseNewSongOrRefresh(int playlistID, boolean updateKeywords, boolean keepSearchVisible){
		ArrayList<PlaylistSong> songList;
		if(listView != null && listView.getPlaylistID() == playlistID && playlistID != -1){
			// Requeries with the text now in the search field, so the search filter stays in
			// effect.
			songList = dataSource.getAllValidSongsByPlaylistIDAndKeyword(playlistID, keywords.getText().toString());
			// With keepSearchVisible false, an empty result shows the "no songs" view; with true,
			// as after a search, the list container is left as it is. A nonempty result always
			// brings the list back.
			if(!keepSearchVisible && songList.isEmpty()){
				searchButton.setVisibility(View.GONE);
				rootView.findViewById(R.id.player_and_listview_container).setVisibility(View.GONE);
				rootView.findViewById(R.id.playlistnosongs).setVisibility(View.VISIBLE);
			}
			else if(!songList.isEmpty()){
				rootView.findViewById(R.id.player_and_listview_container).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.playlistnosongs).setVisibility(View.GONE);
			}
			// While a song is playing or paused, the new list gets its matching row marked before
			// it is shown.
			if(MusicPlayService.mediaPlayer != null && (MusicPlayService.mediaPlayer.isPlaying() || MusicPlayService.isOnPause)){
				int newStatus = 0;
				if(MusicPlayService.mediaPlayer != null && MusicPlayService.mediaPlayer.isPlaying())
					newStatus = 1;
				else if(MusicPlayService.mediaPlayer != null && MusicPlayService.isOnPause)
					newStatus = 2;
				// Only a search-triggered refresh stores the search text in the service and flags
				// that the playlist changed through a search.
				if(updateKeywords){
					MusicPlayService.searchField = keywords.getText().toString();
					MusicPlayService.playlistChangedWithSearch = true;
				}
				PlaylistSong playingSong = MusicPlayService.songs.get(MusicPlayService.currentMusic);
				for(int i = 0; i < songList.size(); ++i){
					// Here the playing song is matched by title, artist and playlist id, not by
					// remID as elsewhere in this fragment. Only the first match is marked. The
					// service is then told the playlist may have changed, and the method returns
					// so the unmarked rebuild below is skipped.
					if(playingSong.title.equals(songList.get(i).title) && playingSong.artist.equals(songList.get(i).artist)
							&& playingSong.playlistID == playlistID){
						songList.get(i).playStatus = newStatus;
						adapter = new PlaylistSongArrayAdapter(myAc, songList);
						adapter.setShowArtworkHandler(showArtworkHandler);
						listView.setAdapter(adapter);						
						listView.setSongList(songList);
						MusicPlayService.playlistChangedWithSearch = false;
						MusicPlayService.potentialNewFileInPlaylistOrPlaylistOrderChanged(myAc, playlistID);
						return;
					}
				}
			}
			// Reached when no song is active or the active song is not in the filtered list; the
			// rows keep the status 0 the query gave them.
			adapter = new PlaylistSongArrayAdapter(myAc, songList);
			adapter.setShowArtworkHandler(showArtworkHandler);
			listView.setAdapter(adapter);
			listView.setSongList(songList);
		}
	}
	
    /// when coming back to activity
	@Override
	public void onResume(){
		super.onResume();
		try{
			// Reads the seek bar width and wires the seek controls each time the fragment returns;
			// failures are ignored so the timer still starts.
			getBasicMusicInfos();
		}
		catch(Exception e){
		}
		startTimer();
	}
	@Override
	public void onStop() {
		// Stops the once-a-second refresh while the fragment is not visible.
		cancelTimer();
		super.onStop();
	}
	@Override
	public void onReceive(Context context, Intent intent){
		boolean needsToReposition = false;
		if (intent.getAction().equals(Commun.PLAYING_STARTED)){
			// After a previous/next jump, the new song is found by remID. Its row becomes 1 and
			// every other row 0, and its index is saved for scrolling.
			if(intent.getBooleanExtra(Commun.COMING_WITH_PREVIOUS_OR_NEXT, false) 
					&& MusicPlayService.currentMusic != -1 && MusicPlayService.songs.get(MusicPlayService.currentMusic).playlistID == listView.getPlaylistID()){
				int remID = MusicPlayService.songs.get(MusicPlayService.currentMusic).remID;
				playerContainer.setVisibility(View.VISIBLE);
				int i = 0;
				for (PlaylistSong musicToChange : listView.getSongList()){
					if (musicToChange.remID == remID){
						musicToChange.playStatus = 1;
						currentPlaying = i;
						needsToReposition = true;
					}
					else
						musicToChange.playStatus = 0;
					++i;
				}
			}
			else if(MusicPlayService.currentMusic != -1 && MusicPlayService.songs != null
					&& MusicPlayService.songs.get(MusicPlayService.currentMusic).playlistID == listView.getPlaylistID()
					&& MusicPlayService.currentMusic < listView.getSongList().size()
					&& MusicPlayService.songs.get(MusicPlayService.currentMusic).remID == listView.getSongList().get(MusicPlayService.currentMusic).remID
					&& MusicPlayService.mediaPlayer != null && MusicPlayService.mediaPlayer.isPlaying()){
				playerContainer.setVisibility(View.VISIBLE);
				int remID = MusicPlayService.songs.get(MusicPlayService.currentMusic).remID;
				for (PlaylistSong musicToChange : listView.getSongList()){
					if (musicToChange.remID == remID)
						musicToChange.playStatus = 1;
					else
						musicToChange.playStatus = 0;
				}
			}
			setRightRepeatShuffle();
		}
		else if(intent.getAction().equals(Commun.PLAYING_PAUSED)){
			// A pause marks the loaded row 2 and hides the player bar, but only when the paused
			// song belongs to this playlist and the service reports isOnPause.
			if(MusicPlayService.currentMusic != -1 && MusicPlayService.songs != null
					&& MusicPlayService.songs.get(MusicPlayService.currentMusic).playlistID == listView.getPlaylistID()
					&& MusicPlayService.mediaPlayer != null && MusicPlayService.isOnPause){
				playerContainer.setVisibility(View.GONE);
				int remID = MusicPlayService.songs.get(MusicPlayService.currentMusic).remID;
				for (PlaylistSong musicToChange : listView.getSongList()){
					if (musicToChange.remID == remID)
						musicToChange.playStatus = 2;
					else
						musicToChange.playStatus = 0;
				}
				setRightRepeatShuffle();
			}
		}
		else if(intent.getAction().equals(Commun.PLAYING_STOPPED_FOR_PLAYLIST)){
			// Stopping hides both the player bar and the repeat button and clears every row's
			// status.
			playerContainer.setVisibility(View.GONE);
			repeatShuffle.setVisibility(View.GONE);
			Iterator<PlaylistSong> iterator = listView.getSongList().iterator();
			while (iterator.hasNext()){
				iterator.next().playStatus = 0;
			}
		}
		else if(intent.getAction().equals(Commun.NEW_SONG_ARRIVED)){
			updateViewBecauseNewSongOrRefresh(intent.getIntExtra(Commun.PLAYLIST_ID, -1), false, false);
		}
		((PlaylistSongArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
		if (needsToReposition && currentPlaying != -1)
            listView.setSelection(currentPlaying);
	}
	
	/**
	 * Reads the flag set once the folder scan has been saved; it is false until then, including on
	 * a fresh install.
	 */
	public boolean allSongsInDirectoryAreListedInDatabase(){
		SharedPreferences prefs = myAc.getSharedPreferences(PlaylistsFragment.class.getSimpleName(), Context.MODE_PRIVATE);
		return prefs.getBoolean(Commun.ORPHAN_SONGS_RESOLVED, false);
	}
	
	/**
	 * Set true by actualGetOrphansParents once every batch of orphan songs has been answered by
	 * the server.
	 */
	public boolean allOrphansParentsKnown(){
		SharedPreferences prefs = myAc.getSharedPreferences(PlaylistsFragment.class.getSimpleName(), Context.MODE_PRIVATE);
		return prefs.getBoolean(Commun.ORPHAN_PARENTS_GOT_FROM_SERVER, false);
	}
	
	public void setOrphansParentsKnown(boolean set){
		SharedPreferences prefs = myAc.getSharedPreferences(PlaylistsFragment.class.getSimpleName(), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(Commun.ORPHAN_PARENTS_GOT_FROM_SERVER, set);
	    editor.commit();
	}
	
	/**
	 * Lists the MP3 files in the "afrobeat" folder, matching the extension in any letter case, and
	 * adds one row per file. Files are sorted newest first by modification time. File names are
	 * split on " _ ", with the first piece as title and the second as artist.
	 */
	public void getAllSongsInDirectory(ArrayList<PlaylistSong> songList){
		FilenameFilter mp3Filter = new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.endsWith(".mp3") || name.endsWith(".MP3") || name.endsWith(".Mp3") || name.endsWith(".mP3");
			}
		};
		File songsFolder = new File(Environment.getExternalStorageDirectory(), "afrobeat");
		File[] files = songsFolder.listFiles(mp3Filter);
		
		// listFiles returns null when the folder does not exist or cannot be read; then nothing is
		// added.
		if(files != null)
			Arrays.sort(files, new Comparator<File>(){
				public int compare(File f1, File f2){
					return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				}
			});
		if(files !=  null && files.length != 0){ //put date order
			PlaylistSong song;
			// The newest file gets the highest order number and the highest id. With three files,
			// newest to oldest, orderIDInPlaylist is 3, 2, 1 and remID is
			// MOST_RECENT_ORPHAN_SONG_ID, then one less, then two less.
			int i = files.length;
			int remID = Commun.MOST_RECENT_ORPHAN_SONG_ID;
			for (File f : files){			
				try{
					String [] separatedFileName = f.getName().split(" _ ");
					song = new PlaylistSong();
					song.localID = 0;
					song.title = separatedFileName[0];
					song.artist = separatedFileName[1];
					song.link = f.getPath();
					song.musicIsLocal = true;
					song.remID = remID;
					song.countPlay = 0;
					song.country = 0;
					song.playlistID = Commun.DEFAULT_PLAYLIST_ID;
					song.orderIDInPlaylist = i;
					songList.add(song);
					--i;
					--remID;
				}
				catch(Exception e){
				}
			}
		}
	}
	
	/**
	 * Skips the insert when the scan found no files.
	 */
	public void saveSongsToDatabase(ArrayList<PlaylistSong> songList){
		if(songList.size() != 0)
			dataSource.insertFirstTimeIntoPlaylist(songList);
	}
	
	/**
	 * Runs once across launches: the flag is only set after the last batch is answered, so an
	 * interrupted chain starts over from the first orphan next time.
	 */
	private void updateOrphanSongsIfNotYet(){
		if(!allOrphansParentsKnown()){
			ArrayList<PlaylistSong> orphans = dataSource.getOrphanSongs();
			actualGetOrphansParents(orphans, 0);
		}
	}
	
	
	/**
	 * Sends orphan songs to the server 20 at a time as "###artist---title" pairs, and asks for the
	 * next batch only after this one's reply is parsed. With 45 orphans, batches start at 0, 20
	 * and 40, then index 60 sets the done flag. An empty list sets the flag at once.
	 */
	private void actualGetOrphansParents(final ArrayList<PlaylistSong> songs, final int index){
		if(index < songs.size()){
			String keywords = "";
			for(int i = index; i < Math.min(index + 20, songs.size()); ++i){
				keywords += "###" + songs.get(i).artist + "---" + songs.get(i).title;
			}
			try{
				new GetJsonAsync() {
					@Override
					protected void onPostExecute(JSONObject json){
						try{
							parseJSONToSongsInfoAndUpdateSongs(json);
							actualGetOrphansParents(songs, index + 20);
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e){
						}
					}
				}.ourExecute(Commun.createGetForOrphans(keywords.substring(3)), myAc);
			}catch (JSONException e){
			} 
		}
		else{
			setOrphansParentsKnown(true);
		}
	}
	
	/**
	 * Turns the "songs" array of the server reply into Song objects and passes them all to the
	 * database to fill in the orphan rows. Entries missing any field are skipped one by one. A
	 * null reply does nothing, and a reply without "songs" throws to the caller.
	 */
	public void parseJSONToSongsInfoAndUpdateSongs(JSONObject json) throws JSONException {
		ArrayList<Song> songsFromServer = new ArrayList<>();
		if(json != null){
			JSONArray resultSet = json.getJSONArray("songs");
			for(int i = 0; i < resultSet.length(); ++i){
				try{
					JSONObject result = resultSet.getJSONObject(i);
					Song song = new Song();
					song.id = result.getInt("songID");
					song.hasPic = result.getBoolean("hasPic");
					song.isPromo = result.getBoolean("isPromo");
					song.nbrDownloads = result.getInt("nbrDownloads");
					song.artist = result.getString("artist");
					song.genre = result.getString("genre");
					song.songUrl = result.getString("songUrl");
					song.title = result.getString("title");
					song.duration = result.getString("duration");
					song.size = result.getString("size");
					song.hot = result.getBoolean("hot");
					song.country = result.getInt("country");
					song.paid = result.getBoolean("paid");
					song.playOnly = result.getBoolean("playOnly");
					song.inTheTop = result.getInt("inTheTop");
					songsFromServer.add(song);
				} catch (JSONException e) { 
				}
			}
			dataSource.updateOrphanFromServer(songsFromServer);
		}
		
	}
	
	/**
	 * Posts the refresh without removing an earlier post, so it is paired with cancelTimer in
	 * onStop.
	 */
	public void startTimer(){
	    timerHandler.post(timerRunnable);
	}
	 
	public void cancelTimer(){
	    timerHandler.removeCallbacks(timerRunnable);
	}
	
	/**
	 * Shows the playback time in seconds and moves the cursor; errors such as a missing player are
	 * ignored so the repeating refresh keeps going.
	 */
	public void updatePlayerView(){
		try{
			time.setText(Commun.getTimeFormat(MusicPlayService.mediaPlayer.getCurrentPosition()/1000));
			updateCursor();
		} catch (Exception e){
		}
	}
	
	public void updateCursor(){
		currentMusicDuration = MusicPlayService.currentDuration;
		lenghtToShowCursorOn = seeker.getMeasuredWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		// The cursor offset is position times travel width divided by duration, done in long
		// arithmetic so the product does not overflow int. For example, 60000 ms into a 240000 ms
		// track on an 800 px travel width gives 200 px.
		Long toStartAt = (new Long(MusicPlayService.mediaPlayer.getCurrentPosition()) * new Long(lenghtToShowCursorOn)) / new Long(currentMusicDuration);
		params.leftMargin = toStartAt.intValue(); 
		params.topMargin = cursorTopMargin;
		if(normalSeekMode)
			cursor.setVisibility(View.VISIBLE);
		// Removing and re-adding the cursor with the shared params is how the new margins take
		// effect.
		playerContainer.removeView(cursor);
		playerContainer.addView(cursor, params);
	}
	
	/**
	 * Measures the seek bar, sets the mode button, hint and cursor for the current mode, and
	 * installs the mode and seek listeners. It needs seeker to have been measured, which is why
	 * onResume calls it.
	 */
	public void getBasicMusicInfos(){
		lenghtToShowCursorOn = seeker.getMeasuredWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

		if(normalSeekMode){			
			seeker.setText("");
			fast.setImageDrawable(getResources().getDrawable(R.drawable.precision_deactivated));
			cursor.setVisibility(View.VISIBLE);
		}
		else{
			cursor.setVisibility(View.GONE);
			seeker.setText(this.getResources().getString(R.string.swipe_to_seek));
			fast.setImageDrawable(getResources().getDrawable(R.drawable.precision_activated));
		}
		// Toggles between normal seeking, with a visible cursor, and precise swiping, with a hint
		// text; normalSeekMode flips only after the views are updated.
		fast.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(normalSeekMode){
					Toast.makeText(myAc, getResources().getString(R.string.precisemodeactivated) , 
							Toast.LENGTH_LONG).show();
					cursor.setVisibility(View.GONE);
					seeker.setText(getResources().getString(R.string.swipe_to_seek));
					fast.setImageDrawable(getResources().getDrawable(R.drawable.precision_activated));
				}
				else{
					Toast.makeText(myAc, getResources().getString(R.string.normalmodeactivated) , 
							Toast.LENGTH_LONG).show();
					cursor.setVisibility(View.VISIBLE);
					updateCursor();
					seeker.setText("");
					fast.setImageDrawable(getResources().getDrawable(R.drawable.precision_deactivated));
				}
				normalSeekMode = !normalSeekMode;
			}
		});
		
		seeker.setOnTouchListener(new View.OnTouchListener(){    
			// Remembers across the events of one touch whether playback was already paused, so
			// releasing the finger resumes only what the touch itself paused.
			boolean wasPausedBefore = false;
			public boolean onTouch(View vObj, MotionEvent event){
				// On press, the refresh timer stops and playback pauses, so the position does not
				// move under the finger.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        	//pause the seeker
		    		cancelTimer();
        			wasPausedBefore = MusicPlayService.isOnPause;
					if(!wasPausedBefore)
        				MusicPlayService.mediaPlayer.pause();
		        }
				if(normalSeekMode){
					// Maps the touch x to milliseconds. The milliseconds per pixel are computed
					// first in integer arithmetic: with a 200000 ms track and 800 px, 250 ms per
					// pixel, so x = 400 seeks to 100000 ms. The result is held between 0 and one
					// second before the end.
					int beginning = Math.max(0, (((int)event.getX()) * (currentMusicDuration / lenghtToShowCursorOn)));
					beginning = Math.min(currentMusicDuration - 1000, beginning);
					MusicPlayService.mediaPlayer.seekTo(beginning);
					time.setText(Commun.getTimeFormat(beginning/1000));
					updateCursor();
				}
				else{
					seekerGesture.onTouchEvent(event);
				}
				// On release, cancel or a touch outside, playback restarts unless it was paused
				// before the press, and the once-a-second refresh is posted again.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE){
		        	//continue playing the seeker
		        	if(wasPausedBefore){
		        		wasPausedBefore = false;
        			}
		    		else{
		    			MusicPlayService.mediaPlayer.start();
		    		}
					timerHandler.post(timerRunnable);
		        }
	        	// Returning true keeps the rest of the touch sequence coming to this listener.
	        	return true;
	        }
	    });
	}

	/**
	 * Gesture callbacks for precise seek mode; only scrolling moves playback, and taps are left
	 * unhandled.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
		public TextView time;
		
		public GestureListener setTime(TextView v){
			time = v;
			return this;
		}
		
	  @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
	    // Each scroll event moves playback by whole seconds, one per 10 px of horizontal travel
	    // since the last event, the fraction dropped. distanceX is the previous x minus the
	    // current x, so a finger moving 25 px to the right gives -25, then -2, and seeks 2000 ms
	    // forward. A move under 10 px seeks to the current spot. The result is held between 0 and
	    // one second before the end.
	    int beginning = Math.max(0, MusicPlayService.mediaPlayer.getCurrentPosition() - ((int) (distanceX / 10) * 1000));
		beginning = Math.min(currentMusicDuration - 1000, beginning);
		MusicPlayService.mediaPlayer.seekTo(beginning);
		time.setText(Commun.getTimeFormat(beginning/1000));
        return false;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
    	  return false;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
    	  return false;
      }
    }
	
	/**
	 * The add-music button switches the host activity to the music page; the host must be a
	 * SlidingMenuActivity for the cast to work.
	 */
	public void onClick(View v){
		if (v.getId() == R.id.playlistaddmusic){
			((SlidingMenuActivity)myAc).displayView(Commun.FRAGMENT_PAGE_MUSICS);
		}
	}
	
	/**
	 * Sends the local song list with play counts to the server at most once per week number, which
	 * is stored after the last batch succeeds.
	 */
	private void updateListOfSongsServerSide(){
		int currentWeek = Commun.getWeekOfTheYear();
		try{
			if(currentWeek == PreferenceManager.getDefaultSharedPreferences(myAc).getInt("previousWeekListOfSongsWasUpdated", -1)){
				return;
			}
			// only goes on once the user has an id on the server
			Integer serverCurrentUserID = Integer.valueOf(Commun.getIdInTable(Commun.getGCMPreferences(Commun.getRightContextProgressDialog(myAc)), Commun.getRightContextProgressDialog(myAc)));
		}
		catch(Exception e){
			return;
		}
		ArrayList<PlaylistSong> songsFromDb = dataSource.getAllValidSongsByPlaylistIDAndKeyword(Commun.DEFAULT_PLAYLIST_ID, "");
		if (songsFromDb.size() != 0)
			actualUpdateListOfSongsServerSide(songsFromDb, 0, currentWeek);
	}
	
	/**
	 * Uploads 20 songs per request and sends the next batch only when the reply's "result" maps to
	 * "1". Any other reply or an error stops the chain, and the week is not stored, so the next
	 * launch starts over. With 45 songs, batches start at 0, 20 and 40.
	 */
	private void actualUpdateListOfSongsServerSide(final ArrayList<PlaylistSong> songs, final int index, final int currentWeek){
		if(index < songs.size()){
			ArrayList<PlaylistSong> arrayForSend = new ArrayList<>();
			for(int j = index; j < Math.min(index + 20, songs.size()); ++j)
				arrayForSend.add(songs.get(j));
			String listInfos = Commun.getSongsAndCountsinRightFormat(arrayForSend);
			try{
				new GetJsonAsync() {
					@Override
					protected void onPostExecute(JSONObject json){
						try {
							if(json != null){
								if(Commun.booltoString(json.getBoolean("result")).equals("1")){
									actualUpdateListOfSongsServerSide(songs, index + 20, currentWeek);
								}
							}
						} catch (ParseException | JSONException e) {
						}
					}
				}.ourExecute(Commun.createUpdateListOfSongsJSONObject(listInfos, index), myAc);
			}catch (JSONException e){
			} 
		}
		else{
			// After the last batch, records in the GCM preferences that location info was sent,
			// and stores this week so the upload is skipped until the week number changes.
			Commun.setLocationInfosSent(Commun.getGCMPreferences(Commun.getRightContextProgressDialog(myAc)), Commun.getRightContextProgressDialog(myAc));
			PreferenceManager.getDefaultSharedPreferences(myAc).edit().putInt("previousWeekListOfSongsWasUpdated", currentWeek).commit();
		}
	}
	
	/**
	 * The selected row index is read before the dialog opens, since the list's selection can
	 * change while it is showing. Only the default playlist asks for confirmation; other playlists
	 * delete at once.
	 */
	public void deleteMusic(){
		final int currentSelectedItemForMenu = listView.getCurrentSelectedItemForMenu();
		if(listView.getPlaylistID() == Commun.DEFAULT_PLAYLIST_ID){
			AlertDialog.Builder builder = new AlertDialog.Builder(myAc);
			builder.setTitle(myAc.getApplicationContext().getString(R.string.confDelete));
			builder.setMessage(myAc.getApplicationContext().getString(R.string.areYouSureToDelete));
			builder.setIcon(R.drawable.trash);
			builder.setPositiveButton(myAc.getApplicationContext().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					continueDelete(currentSelectedItemForMenu);
				}
			});
			builder.setNegativeButton(myAc.getApplicationContext().getString(R.string.no),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		}
		else
			continueDelete(currentSelectedItemForMenu);
	}
	
	/**
	 * Deleting the song the service has loaded depends on its state. While it plays, the song that
	 * moved into the same index is started. If the deleted song was last, playback wraps to the
	 * first row under playlist repeat and stops otherwise. For example, with 5 rows and row 4
	 * playing, the list shrinks to 4, so 4 equals the size and the last-row rule applies.
	 */
	public void continueDelete(int selectedItem){
		if(MusicPlayService.songs != null && MusicPlayService.mediaPlayer != null
				&& MusicPlayService.currentMusic != -1 && MusicPlayService.songs.get(MusicPlayService.currentMusic).playlistID == listView.getPlaylistID()
				&& MusicPlayService.songs.get(MusicPlayService.currentMusic).remID == listView.getSongList().get(selectedItem).remID){
			if(MusicPlayService.mediaPlayer.isPlaying()){
				actualDelete(selectedItem);
				if(listView.getSongList().size() != 0){
					if(listView.getSongList().size() != selectedItem)
						launchFullyPlaylistWithhAllInfos(selectedItem);
					else if(listView.getSongList().size() == selectedItem && MusicPlayService.repeatShuffle == Commun.REPEAT_SHUFFLE_REPEAT_PLAYLIST){
						launchFullyPlaylistWithhAllInfos(0);
						listView.setSelection(0);
					}
					else{
						Intent i = new Intent();
						i.setAction(Commun.PRELISTEN_STOP);
						myAc.sendBroadcast(i);
						MusicPlayService.potentialNewFileInPlaylistOrPlaylistOrderChanged(myAc, currentPlaylistID);
					}
				}
				else{
					Intent i = new Intent();
					i.setAction(Commun.PRELISTEN_STOP);
					myAc.sendBroadcast(i);
					MusicPlayService.potentialNewFileInPlaylistOrPlaylistOrderChanged(myAc, currentPlaylistID);
				}
			}
			else if(MusicPlayService.isOnPause){
				actualDelete(selectedItem);
				MusicPlayService.potentialNewFileInPlaylistOrPlaylistOrderChanged(myAc, currentPlaylistID);
			}
		}
		else{
			// Any other row, including when nothing is playing, is simply deleted.
			actualDelete(selectedItem);
		}
	}
	
	/**
	 * Removes the file from storage when the song is local, then its database row in this
	 * playlist. It then refreshes with keepSearchVisible false, so deleting the last song shows
	 * the "no songs" view, and selects the row above: index 3 selects 2, index 0 stays at 0.
	 */
	public void actualDelete(int index){
		if (listView.getSongList().get(index).musicIsLocal){
			File toDelete = new File(listView.getSongList().get(index).link);
			Commun.deleteFile(toDelete);
		}
		dataSource.deleteMusic(listView.getSongList().get(index).remID, currentPlaylistID);
		updateViewBecauseNewSongOrRefresh(currentPlaylistID, false, false);
		listView.setSelection(index != 0 ? index - 1 : 0);
	}
	
	/**
	 * Shows the repeat button with the icon for the service's repeat mode, only while a song of
	 * this playlist is playing or paused; otherwise the button's visibility is left unchanged.
	 */
	private void setRightRepeatShuffle(){
		if(MusicPlayService.mediaPlayer != null && (MusicPlayService.mediaPlayer.isPlaying() || MusicPlayService.isOnPause)
				&& MusicPlayService.songs.get(MusicPlayService.currentMusic).playlistID == listView.getPlaylistID()){
			if(MusicPlayService.repeatShuffle == Commun.REPEAT_SHUFFLE_NOTHING)
				repeatShuffle.setImageResource(R.drawable.repeat_disabled);
			else if(MusicPlayService.repeatShuffle == Commun.REPEAT_SHUFFLE_REPEAT_SONG)
				repeatShuffle.setImageResource(R.drawable.repeat_one_enabled);
			else if(MusicPlayService.repeatShuffle == Commun.REPEAT_SHUFFLE_REPEAT_PLAYLIST)
				repeatShuffle.setImageResource(R.drawable.repeat_enabled);
			repeatShuffle.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the search text in upper case after the localized "keywords" label, or hides the line
	 * when the field is empty.
	 */
	private void setResultsInfo(){
		if(keywords.getText().toString().length() != 0){
			String info = " " + myAc.getString(R.string.keywords)
					 + " : " + keywords.getText().toString().toUpperCase();
			results_info.setText(info);
			results_info.setVisibility(View.VISIBLE);
		}
		else
			results_info.setVisibility(View.GONE);
	}
}
