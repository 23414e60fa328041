/*
 * Shows a searchable, paged list of songs fetched as JSON, filtered by typed keywords and a
 * country dropdown. Once the activity exists it wires up the views, then runs the first search, or
 * first waits for a version check that calls back validationSucceded or connectionError. Typing
 * restarts a 500 ms timer that reruns the search, and scrolling near the end of the list fetches
 * the next page. Each request carries an increasing idQuery, and parseJSONToSongsInfo keeps only
 * the answer to the latest one, appending its songs to the infos list the adapter shows. Tapping a
 * song hands the whole list and paging state to the download and preview screen.
 */
package com.ixdetia.africanmusic;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetia.africanmusic.notifications.FirebaseIDService;
import com.ixdetia.africanmusic.notifications.GcmIntentService;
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

import widgets.CustomSpinner;

public class MusicFragment extends MyBaseFragment implements IFragmentActivityValidation{

	/**
	 * Total song count the last accepted answer reported. It is used in the results text and
	 * passed to the preview screen.
	 */
	private int songsNumber=0;
	/**
	 * Paging position from the last accepted answer. While it is 0, scrolling loads no further
	 * pages.
	 */
	private int index=0;
	private boolean hasNext=false;
	/**
	 * Static, so it is shared by every instance of this fragment. It holds the keywords of the
	 * search now shown, and next pages are requested with it.
	 */
	private static String searchValue="";
	/**
	 * Static guard that is true while a search or page request is pending, so onScroll starts no
	 * second page load. It is cleared when an answer is handled.
	 */
	private static boolean alreadyScrolled; 

	private EditText keywords;
	private ImageButton search;
	private TextView results_info;
	private TextView noconnexionSongs;

	private Button cancelSearchField;
	private ListView listView;
	private LinearLayout searchContainer;
	private SongsArrayAdapter adapter;
	/**
	 * Rows the adapter renders. refresh clears it before its request, initialSearch clears it when
	 * its answer arrives, and every accepted answer appends to it.
	 */
	private ArrayList<Song> infos = new ArrayList<Song>();
	private ImageButton showHideCriteria;
	private TextView top40Link;
	/**
	 * Its getValueAssociated is sent as the country filter. 0 is treated as no country criterion
	 * in setActiveCriteriaSet.
	 */
	private final CustomSpinner countries = new CustomSpinner();
	private boolean showingCriteria=false;
	private LinearLayout searchFieldCountryDropdownContainer;
	private LinearLayout searchButton;
	/**
	 * Post-incremented on each request, so after a send it is one more than the id just sent.
	 */
	private int idQuery=0;
	private View rootView;

	private Animation animNewResult;
	private CountDownTimer timer;
	private CountDownTimer searchButtontimer;
	/**
	 * The spinner fires one selection event when it is first set up. This flag swallows that event
	 * so it does not start a refresh.
	 */
	private boolean countrySpinnerWasNeverShownBefore = true;

	private Activity myAc = null;

	/**
	 * Set in onAttach, earlier than myAc. initialSearch builds its progress dialog from it.
	 */
	private Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Kept in a field because linkToUI looks up every view from it in onActivityCreated.
		rootView = inflater.inflate(
				R.layout.fragment_music, container, false);

		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){

		super.onActivityCreated(savedInstanceState);

		myAc = getActivity();
		// Without an activity, no views are wired and no search runs.
		if(myAc == null) return;

		final Activity selfContext = myAc;

		try{	
			// Debounce for typing: each edit cancels and restarts this timer, so a search runs
			// only 500 ms after the last keystroke. For example, three letters typed 200 ms apart
			// start one search.
			timer = new CountDownTimer(500, 500) {
				public void onTick(long millisUntilFinished) {}
				public void onFinish() { 

					refresh(true);
				}
			};

			// Fires 15 s after the last edit, or after the search field was opened. It hides the
			// field and the dropdown again and brings back the search button.
			searchButtontimer=new CountDownTimer(15000,15000){
				public void onTick(long millisUntilFinished){}
				public void onFinish(){
					searchButton.setVisibility(View.VISIBLE);
					searchFieldCountryDropdownContainer.setVisibility(View.GONE);
				}
			};

			// Must come before the adapter is set, since listView and the other views are found
			// here.
			linkToUI();

			adapter = new SongsArrayAdapter(myAc, infos, false);
			adapter.setShowArtworkHandler(showArtworkHandler);
			listView.setAdapter(adapter);

			registerForContextMenu(listView);

			listView.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager) myAc.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS. Returning false lets the touch
					// still reach the list for scrolling and clicks.
					imm.hideSoftInputFromWindow(search.getWindowToken(), 2); // hide
					return false;
				}

			}); 

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					adapter.setScrollState(scrollState);
					// Rows are redrawn once scrolling stops or the finger drags, after the adapter
					// learns the new scroll state.
					if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
						adapter.notifyDataSetChanged();
					}
				}
				public void onScroll(AbsListView view,
						int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Near the end of the list: load the next page once
					if (((firstVisibleItem+visibleItemCount) >= totalItemCount-1) && (totalItemCount > 0)){
						// index 0 means no page has been received yet, and hasNext false means the
						// server reported no more pages.
						if(index!=0 && hasNext){
							if(!alreadyScrolled){
								// Set before the request starts, because onScroll keeps firing
								// while the fetch runs.
								alreadyScrolled=true;

								try {
									new GetJsonAsync(){
										final ProgressDialog proDial = new ProgressDialog(Commun.getRightContextProgressDialog(myAc));

										protected void onPreExecute() {
											results_info.setVisibility(android.view.View.GONE);
											noconnexionSongs.setVisibility(android.view.View.GONE);

											proDial.setTitle(getString(R.string.processing));
											proDial.setMessage(getString(R.string.pleaseWait));
											proDial.setCancelable(true);
											proDial.setIndeterminate(true);
											proDial.show();
										}
										protected void onPostExecute(JSONObject jObject) {

											try {
												if(proDial!=null)
													proDial.dismiss();
												// infos is not cleared here, so the new page is
												// appended below the rows already shown.
												parseJSONToSongsInfo(jObject);
												adapter.notifyDataSetChanged();
												alreadyScrolled=false;

												if(jObject==null && !connectionAvailable){
													noconnexionSongs.setVisibility(android.view.View.VISIBLE);
												}

											} catch (ParseException e) {
												e.printStackTrace();
											} catch (JSONException e) {
												e.printStackTrace();
											}


										}
									}.ourExecute(Commun.nextSongs(index, searchValue, countries.getValueAssociated(),idQuery++),selfContext);
								}catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						}
					}
				}
			});

			/**
			 * Item click listener: opens the registration page, or the song's download and preview page.
			 */
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position,long id) {

					Intent intent=null;
					// Without a registered phone number, any tap opens registration. Rows whose id
					// equals Commun.EVENT open nothing.
					if(!Commun.isPhoneNumberRegistered(myAc))
						intent = new Intent(myAc.getApplicationContext(), RegistrationActivity.class);
					else
						if(infos.get(position).id!=Commun.EVENT){
							intent = new Intent(myAc.getApplicationContext(), DownloadAndPreviewActivity.class);
							// The whole list, the tapped position, and the paging and filter state
							// are all passed along.
							intent.putExtra(Commun.INFOS,infos);
							intent.putExtra(Commun.CURRENT_SONG, position);
							intent.putExtra(Commun.HAS_NEXT, hasNext);
							intent.putExtra(Commun.SEARCH_VALUE, searchValue);
							intent.putExtra(Commun.SONGS_NUMBER, songsNumber);
							intent.putExtra(Commun.INDEX, index);
							intent.putExtra(Commun.COUNTRY, countries.getValueAssociated());
						}
					if(intent != null)
						myAc.startActivity(intent);
				}
			});


			// Clears keywords left in the static field by an earlier instance before the first
			// search.
			searchValue = "";

			// Until the activity's version is marked valid, search and the Top 40 link stay
			// hidden. validateVersion reports back through validationSucceded or connectionError.
			if(!((SlidingMenuActivity)myAc).isVersionValid){
				searchContainer.setVisibility(View.GONE);
				top40Link.setVisibility(View.GONE);
				Commun.validateVersion(this.myAc, this);
			}else{
				searchContainer.setVisibility(View.VISIBLE);
				top40Link.setVisibility(View.VISIBLE);
				initialSearch();
			}

			Commun.iAmConnected(myAc);
			Commun.getAndSendLocationJson(myAc);


		} catch (Exception e) {
		}
	}

	/**
	 * Runs the first search and marks the activity's version valid, so later creations of this
	 * page skip the check. It then registers the Firebase token and topics.
	 */
	@Override
	public void validationSucceded(){
		searchContainer.setVisibility(View.VISIBLE);
		top40Link.setVisibility(View.VISIBLE);
		initialSearch();
		((SlidingMenuActivity)this.myAc).isVersionValid = true;

		FirebaseIDService.registerFirebaseTokenToServerIfNotYet(this.myAc);
		FirebaseIDService.registerToTopics(this.myAc);
	}
	/**
	 * When the version check cannot reach the server, the playlist page is shown instead.
	 */
	@Override
	public void connectionError(){
			goToPlaylist();
	}
	public void goToPlaylist(){
		((SlidingMenuActivity)myAc).displayView(Commun.FRAGMENT_PAGE_PLAYLIST);
	}
	public void goToTop40(){
		((SlidingMenuActivity)myAc).displayView(Commun.FRAGMENT_PAGE_TOP40);
	}
	private void linkToUI(){
		keywords = (EditText) rootView.findViewById(R.id.keywords_music);
		searchContainer = (LinearLayout) rootView.findViewById(R.id.search_container);

		search = (ImageButton)rootView.findViewById(R.id.search_music);

		results_info=(TextView) rootView.findViewById(R.id.results_infos);		
		results_info.setVisibility(View.GONE);
		noconnexionSongs=(TextView) rootView.findViewById(R.id.noconnexionSongs);		
		noconnexionSongs.setVisibility(View.GONE);

		listView = (ListView) rootView.findViewById(R.id.listview);

		cancelSearchField = (Button)rootView.findViewById(R.id.cancel_button_music);

		showHideCriteria=(ImageButton)rootView.findViewById(R.id.extend_criteria_music);

		top40Link=(TextView) rootView.findViewById(R.id.topforty_link);

		searchFieldCountryDropdownContainer=(LinearLayout)rootView.findViewById(R.id.scrollViewsearch_music);

		searchButton=(LinearLayout)rootView.findViewById(R.id.search_button_music);

		// The spinner is set up before fullCountriesSpinner adds the country entries and the
		// selection listener.
		countries.firstInit(getString(R.string.allCountries), "countries", (Spinner)rootView.findViewById(R.id.country_music));
		Commun.addCustomSpinner(countries.init(), countries.getSpinner(), myAc);
		fullCountriesSpinner();

		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh(true);
				InputMethodManager imm = (InputMethodManager) myAc.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(search.getWindowToken(), 2); // hide
			}
		});

		cancelSearchField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keywords.setText("");
			}
		});

		keywords.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable search) {
				// The clear button is shown only while the field holds text.
				if(search!=null && search.length() > 0){
					cancelSearchField.setVisibility(View.VISIBLE);
				}
				else{
					cancelSearchField.setVisibility(View.GONE);
				}
				timer.cancel();
				timer.start();
				// Restarting keeps the search field open for 15 s after each edit.
				searchButtontimer.cancel();
				searchButtontimer.start();
			}

			 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		keywords.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// The keyboard Search key searches at once instead of waiting for the typing
				// timer.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) myAc.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(keywords.getWindowToken(), 0); // hide
					refresh(true);
					return true;
				}else return false;
			}
		});

		showHideCriteria.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the country dropdown and switches the icon between plus and minus.
				if(showingCriteria){

					countries.getSpinner().setVisibility(View.GONE);
					showingCriteria=false;
					showHideCriteria.setImageResource(R.drawable.ic_plus);

				}else{

					countries.getSpinner().setVisibility(View.VISIBLE);

					showingCriteria=true;
					showHideCriteria.setImageResource(R.drawable.ic_minus);
				}
			}
		});

		top40Link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToTop40();
			}
		});

		animNewResult=AnimationUtils.loadAnimation(myAc, R.anim.listview_new_result_anim);

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Opening the search field starts the 15 s timer that closes it again.
				searchButton.setVisibility(View.GONE);
				searchFieldCountryDropdownContainer.setVisibility(View.VISIBLE);
				searchButtontimer.start();
			}
		});

	}
	public void fullCountriesSpinner(){

		countries.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Every selection after the first reruns the search with the new country.
				if(!countrySpinnerWasNeverShownBefore)
					refresh(true);
				else countrySpinnerWasNeverShownBefore = false;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The country list is fetched once and cached in Commun.countriesMap. Only non-null
		// answers are cached, so the fetch repeats every 3 s for as long as it returns null and
		// the page is shown.
		if(Commun.countriesMap != null){
			try {
				Commun.addCustomSpinner(countries.proceedJSONResult(Commun.countriesMap), countries.getSpinner(), myAc);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else
			try {
				new GetJsonAsync(){
					protected void onPostExecute(JSONObject object) {
						try {

							Commun.addCustomSpinner(countries.proceedJSONResult(object), countries.getSpinner(), myAc);
							// No result: retry in 3 seconds
							if(object == null)
								new CountDownTimer(3000,3000){
									@Override
									public void onFinish() {
										// no retry once the page is gone
										if(isAdded()) fullCountriesSpinner();
									}
									@Override
									public void onTick(long millisUntilFinished) { }
								}.start();
							else Commun.countriesMap = object;
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.ourExecute(Commun.createCountriesJSONObject(), myAc);
			} catch (JSONException e) {
				e.printStackTrace(); 
			}
	}
	@Override  
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity=activity;

	}

	/**
	 * Loads the first page with the current keywords and country 0, behind a progress dialog.
	 * alreadyScrolled stays true until the answer is handled, which blocks paging.
	 */
	public void initialSearch(){
		try {
			alreadyScrolled=true;
			new GetJsonAsync(){
				final ProgressDialog proDial = new ProgressDialog(Commun.getRightContextProgressDialog(mActivity));

				protected void onPreExecute() {
					results_info.setVisibility(android.view.View.GONE);
					noconnexionSongs.setVisibility(android.view.View.GONE);

					proDial.setTitle(getString(R.string.processing));
					proDial.setMessage(getString(R.string.pleaseWait));
					proDial.setCancelable(true);
					proDial.setIndeterminate(true);
					proDial.show();
				}
				protected void onPostExecute(JSONObject jObject) {

					try {
						if(proDial!=null)
							proDial.dismiss();
						// Cleared only when the answer arrives, so the old rows stay shown while
						// the request is pending.
						infos.clear();
						parseJSONToSongsInfo(jObject);
						adapter.notifyDataSetChanged();
						listView.startAnimation(animNewResult);
						alreadyScrolled=false;

						if(jObject==null && !connectionAvailable){
							noconnexionSongs.setVisibility(android.view.View.VISIBLE);
						}

						// Songs on screen mean the new-music notification is out of date.
						removeNotificationIfExists();

					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}catch(Exception e){

					}
				}
			}.ourExecute(Commun.getSongs(searchValue, 0, idQuery++),myAc);
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e){ 

		}
	}
	/**
	 * With true, the keywords are read again from the text field; with false, the previous
	 * searchValue is reused. All calls here pass true.
	 */
	public void refresh(boolean resetSearchValue){

		// infos is cleared before the request, so the answer replaces the list instead of
		// appending to it. The list is told at once, so no row of the old list stays shown.
		infos.clear();
		adapter.notifyDataSetChanged();
		if(resetSearchValue) searchValue = getRecherche();

		try {
			alreadyScrolled=true;
			new GetJsonAsync(){

				protected void onPreExecute() {
					results_info.setVisibility(android.view.View.GONE);
					noconnexionSongs.setVisibility(android.view.View.GONE);
				}
				// A cancelled request is shown as no connection.
				protected void onCancelled(){
					noconnexionSongs.setVisibility(android.view.View.VISIBLE);
				} 
				protected void onPostExecute(JSONObject jObject) {

					try {
						parseJSONToSongsInfo(jObject);
						adapter.notifyDataSetChanged();
						// Jumps back to the top, because the list now holds a new result.
						listView.setSelectionAfterHeaderView();
						listView.startAnimation(animNewResult);
						alreadyScrolled=false;

						if(jObject == null && !connectionAvailable)
							noconnexionSongs.setVisibility(android.view.View.VISIBLE);
						else if(infos.size() != 0){
							removeNotificationIfExists();
							Toast.makeText(myAc, myAc.getString(R.string.songsUpdated), Toast.LENGTH_SHORT).show();
						
						}

					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.ourExecute(Commun.getSongs(searchValue,countries.getValueAssociated(),idQuery++),myAc);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/**
	 * With songs shown, it resets the stored notification count to 0 in preferences named after
	 * this class. It then cancels the new-music notification and updates the badge.
	 */
	public void removeNotificationIfExists(){
		if(infos.size() != 0){
			SharedPreferences.Editor editor = myAc.getSharedPreferences(MusicFragment.class.getSimpleName(),Context.MODE_PRIVATE ).edit();
			editor.putInt(Commun.NOTIFICATIONS_NUMBER, 0);
			editor.commit();
			NotificationManager notificationManager = (NotificationManager) myAc.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(Commun.NEW_MUSIC_ID);
			GcmIntentService.setTotalBadge(myAc);
		}
	}
	/**
	 * Returns its argument unchanged, and null yields null. A missing top-level field throws
	 * JSONException to the caller. A song with a missing or mistyped field is skipped alone, and
	 * the rest are still added.
	 */
	public JSONObject parseJSONToSongsInfo(JSONObject jsonObject)throws JSONException {

		if(jsonObject==null)
			return jsonObject;
		// Ignore answers to outdated queries
		if(idQuery != (jsonObject.getInt("idQuery")+1))
			return jsonObject;
		songsNumber=jsonObject.getInt("songsNumber");
		index=jsonObject.getInt("index");
		hasNext=jsonObject.getBoolean("gotNext");
		JSONArray songs_list = jsonObject.getJSONArray("songs");

		for (int i = 0; i < songs_list.length(); i++) {
			try{
				JSONObject song = songs_list.getJSONObject(i);
				Song s = new Song();
				s.id=song.getInt("songID");
				s.hasPic=song.getBoolean("hasPic");
				s.isPromo=song.getBoolean("isPromo");
				s.nbrDownloads=song.getInt("nbrDownloads");
				s.artist=song.getString("artist");
				s.genre=song.getString("genre");
				s.songUrl=song.getString("songUrl");
				s.title=song.getString("title");
				s.duration=song.getString("duration");
				s.size=song.getString("size");
				s.hot=song.getBoolean("hot");
				s.country=song.getInt("country");
				s.paid=song.getBoolean("paid");
				s.playOnly=song.getBoolean("playOnly");
				s.inTheTop=song.getInt("inTheTop");
				infos.add(s);
			}catch (JSONException e) {}

		}
		// Updates the results text from songsNumber, which this answer just set.
		setActiveCriteriaSet();

		return jsonObject;

	}
	public String getRecherche(){
		return keywords.getText().toString();
	}
	/**
	 * Builds a text like " keywords : AFRO, country : GHANA," from the keyword and country
	 * resource strings. The final comma is cut off before display. With no criteria and at least
	 * one song, the results text is left hidden.
	 */
	public String setActiveCriteriaSet(){

		String criteria_desc="";
		if(searchValue.toString().length()!=0){
			criteria_desc+=" "+myAc.getString(R.string.keywords)+" : "+searchValue.toString().toUpperCase()+",";
		} 


		if(countries.getValueAssociated()!=0){
			criteria_desc+=" "+myAc.getString(R.string.country)+" : "+((String)countries.getSpinner().getSelectedItem()).toUpperCase()+",";

		}

		// criteria_desc is empty only when there are no keywords and country is 0.
		if(criteria_desc.equals("") && countries.getValueAssociated()==0){
			if(songsNumber==0){
				results_info.setText(myAc.getString(R.string.noResultFound));
				results_info.setVisibility(View.VISIBLE);
			}
		} 		
		else{ 			
			if(songsNumber==0){
				results_info.setText(myAc.getString(R.string.noResultFoundForCriteria)+" "+"\""+criteria_desc.substring(0, criteria_desc.length()-1)+" "+"\""+" ");
				results_info.setVisibility(View.VISIBLE);
			}else{
				results_info.setText(songsNumber+" "+myAc.getString(R.string.resultsFoundForCriteria)+" "+"\""+criteria_desc.substring(0, criteria_desc.length()-1)+" "+"\""+" ");
				results_info.setVisibility(View.VISIBLE);
			}
		} 
		return criteria_desc;
	}

	private Handler showArtworkHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.arg1 is the row position, so the artwork shown is that of the song in infos at
			// that position.
			Commun.showFullArtwork(myAc, infos.get(msg.arg1).id);
		}
	};
	
	@Override
	public void onDestroy() {
		// A pending search or search field timer would fire after the page is gone.
		if(timer != null) timer.cancel();
		if(searchButtontimer != null) searchButtontimer.cancel();
		super.onDestroy();
	}
}
