/*
 * Shows a list of songs fetched as JSON and, when a row is tapped, opens either a registration
 * screen or a download-and-preview screen. onCreateView inflates the layout, and onActivityCreated
 * wires the list, its adapter and its listeners. It then either starts a version check or loads
 * the songs at once; validationSucceded loads them after a passing check, and connectionError
 * switches the host to the playlist page. initialSearch runs GetJsonAsync, whose onPostExecute
 * clears the shared infos list, refills it through parseJSONToSongsInfo and refreshes the adapter
 * that displays that same list.
 */
package com.ixdetia.africanmusic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdetia.africanmusic.notifications.FirebaseIDService;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.GetJsonAsync;
import com.ixdetia.africanmusic.shared.IFragmentActivityValidation;
import com.ixdetia.africanmusic.shared.MyBaseFragment;
import com.ixdetia.africanmusic.shared.Song;
import com.ixdetia.africanmusic.shared.SongsArrayAdapter;

import java.util.ArrayList;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Top40Fragment extends MyBaseFragment implements IFragmentActivityValidation {

	private SongsArrayAdapter adapter;
	/**
	 * Sent unchanged to the preview screen as HAS_NEXT; nothing in this class assigns it.
	 */
	private boolean hasNext = false;
	private ListView listView;
	/**
	 * Backs the adapter and is read by position in the click listener and the artwork handler, so
	 * it is cleared and refilled in place rather than replaced, keeping the adapter's reference
	 * valid.
	 */
	private ArrayList<Song> infos = new ArrayList<Song>();
	/**
	 * Set in onAttach and used as the progress dialog's context, while myAc is only set later in
	 * onActivityCreated.
	 */
	private Activity mActivity;
	private TextView noconnexionSongs;
	private Animation animNewResult;
	private View rootView;
	private Activity myAc = null;
	/**
	 * The message's arg1 is a list position, which is looked up in infos to get the song id whose
	 * artwork is shown.
	 */
	private Handler showArtworkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Commun.showFullArtwork(myAc, infos.get(msg.arg1).id);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		
		rootView = inflater.inflate(R.layout.fragment_topforty, container,
				false);

		return rootView;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		myAc = getActivity();
		
		// Without an activity, nothing is wired and no load starts.
		if (myAc == null) return;
		
		// Any exception during setup is swallowed, so a failure here can leave the list partly
		// wired and no load started.
		try {
			
			linkToUI();
			
			adapter = new SongsArrayAdapter(myAc,
					infos, true);
			
			adapter.setShowArtworkHandler(showArtworkHandler);

			listView.setAdapter(adapter);

			registerForContextMenu(listView);

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView listView,
						int scrollState) {
					// The adapter gets every state, but it is refreshed only on idle or
					// touch-scroll, not while the list is flinging.
					adapter.setScrollState(scrollState);
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						adapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});

			listView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((InputMethodManager) myAc.getSystemService(
							Activity.INPUT_METHOD_SERVICE)).
							hideSoftInputFromWindow(
									listView.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
					// Returning false leaves the event to the list, so scrolling and clicks still
					// work after the keyboard is hidden.
					return false;
				}
			});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Rows whose id equals Commun.EVENT do nothing when tapped.
					if (infos.get(position).id != Commun.EVENT) {
						Intent intent = null;
						// An unregistered phone goes to registration, and no song extras are
						// attached to that intent.
						if (!Commun.isPhoneNumberRegistered(myAc)) {
							intent = new Intent(myAc
									.getApplicationContext(),
									RegistrationActivity.class);
						} else {
							
							intent = new Intent(myAc
									.getApplicationContext(),
									DownloadAndPreviewActivity.class);

							// The whole list and the tapped position are passed, so the preview
							// screen can move between songs; the search, count, index and country
							// extras are fixed at empty or zero.
							intent.putExtra(Commun.INFOS, infos);
							intent.putExtra(Commun.CURRENT_SONG, position);
							intent.putExtra(Commun.HAS_NEXT, hasNext);
							intent.putExtra(Commun.SEARCH_VALUE, "");
							intent.putExtra(Commun.SONGS_NUMBER, 0);
							intent.putExtra(Commun.INDEX, 0);
							intent.putExtra(Commun.COUNTRY, 0);
						}
						myAc.startActivity(intent);

					}
				}
			});
			
			//Validation Version
			if (!((SlidingMenuActivity) myAc).isVersionValid) {
				// The host is cast to SlidingMenuActivity; the check reports back through
				// validationSucceded or connectionError on this fragment.
				Commun.validateVersion(myAc, this);
			} else {
				initialSearch();			
			}
			
			// Runs after either branch, whether or not a check was started.
			Commun.iAmConnected(myAc);
			Commun.getAndSendLocationJson(myAc);
		} catch (Exception ex) {
		}
		
	}

	@Override
	public void validationSucceded() {
		// The flag is stored on the activity, so a later onActivityCreated skips validation and
		// loads directly.
		initialSearch();
		((SlidingMenuActivity) myAc).isVersionValid = true;
		FirebaseIDService.registerFirebaseTokenToServerIfNotYet(myAc);
		FirebaseIDService.registerToTopics(myAc);
	}

	@Override
	public void connectionError() {
		goToPlaylist();

	}

	public void goToPlaylist() {
		((SlidingMenuActivity) myAc).displayView(Commun.FRAGMENT_PAGE_PLAYLIST);
	}

	private void linkToUI() {
		noconnexionSongs = ((TextView) rootView
				.findViewById(R.id.noconnexionSongs_topforty));
		// Hidden at start; onPostExecute shows it only after a failed load.
		noconnexionSongs.setVisibility(View.GONE);

		listView = (ListView) rootView.findViewById(R.id.listview_topforty);
		this.animNewResult = AnimationUtils.loadAnimation(myAc,
				R.anim.listview_new_result_anim);
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = activity;
	}

	public void initialSearch() {

		try {
			new GetJsonAsync() {

				// Built when the task object is created, using mActivity from onAttach.
				final ProgressDialog proDial = new ProgressDialog(
						Commun.getRightContextProgressDialog(mActivity));

				@Override
				protected void onPreExecute() {
					noconnexionSongs.setVisibility(View.GONE);
					proDial.setTitle(getString(R.string.processing));
					proDial.setMessage(getString(R.string.pleaseWait));
					proDial.setCancelable(true);
					proDial.setIndeterminate(true);
					proDial.show();
				}

				@Override
				protected void onPostExecute(JSONObject json) {
					try {
						if (proDial != null) {
							proDial.dismiss();
						}
						// Clearing first makes the result replace the old rows. If "songs" is
						// missing, the parse throws, the list stays empty and the adapter is not
						// notified.
						infos.clear();
						parseJSONToSongsInfo(json);
						adapter.notifyDataSetChanged();
						listView.startAnimation(animNewResult);
						// The no-connection text appears only when no JSON came back and the
						// task's connectionAvailable flag is false.
						if (json == null && !connectionAvailable) {
							noconnexionSongs.setVisibility(View.VISIBLE);
						}
						
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (org.json.JSONException e) {
						e.printStackTrace();
					}
					catch (Exception e) {						
					}

				}
			}.ourExecute(Commun.getTop40(), myAc);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {			
		}

	}

	public JSONObject parseJSONToSongsInfo(JSONObject json)
			throws JSONException {
		// A null response adds nothing and returns null.
		if (json != null) {
			JSONArray tracks = json.getJSONArray("songs");
			for (int i = 0; i < tracks.length(); i++) {
				// Each track is parsed in its own try block, and a song is added only after every
				// field has been read. For example, if track 3 lacks "genre", tracks 1, 2 and 4
				// are still kept.
				try {
					JSONObject track = tracks.getJSONObject(i);
					Song mSongInfo = new Song();
					mSongInfo.id = track.getInt("songID");
					mSongInfo.hasPic = track.getBoolean("hasPic");
					mSongInfo.isPromo = track.getBoolean("isPromo");
					mSongInfo.nbrDownloads = track.getInt("nbrDownloads");
					mSongInfo.artist = track.getString("artist");
					mSongInfo.genre = track.getString("genre");
					mSongInfo.songUrl = track.getString("songUrl");
					mSongInfo.title = track.getString("title");
					mSongInfo.duration = track.getString("duration");
					mSongInfo.size = track.getString("size");
					mSongInfo.hot = track.getBoolean("hot");
					mSongInfo.country = track.getInt("country");
					mSongInfo.paid = track.getBoolean("paid");
					mSongInfo.playOnly = track.getBoolean("playOnly");
					mSongInfo.inTheTop = track.getInt("inTheTop");
					infos.add(mSongInfo);
				} catch (JSONException e) {
				}
			}
		}

		// Returns its argument unchanged; the parsed songs go into infos.
		return json;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
