package com.ixdetia.africanmusic;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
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

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareLinkContent;
import com.ixdetia.africanmusic.notifications.DownloadVideoIntentService;
import com.ixdetia.africanmusic.notifications.FirebaseIDService;
import com.ixdetia.africanmusic.notifications.GcmIntentService;
import com.ixdetia.africanmusic.shared.AccountsValidator;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.GetJsonAsync;
import com.ixdetia.africanmusic.shared.IAccountsValidatorAware;
import com.ixdetia.africanmusic.shared.IFragmentActivityValidation;
import com.ixdetia.africanmusic.shared.MyBaseFragment;
import com.ixdetia.africanmusic.shared.Video;
import com.ixdetia.africanmusic.shared.VideosArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widgets.CustomSpinner;

/**
 * Service de proposition de vidéos par l'application
 */
public class VideoFragment extends MyBaseFragment implements IFragmentActivityValidation, IAccountsValidatorAware {
    private View rootView;
    /**
     * Utilisée avec les objets de classe Video pour gérer les videos recus depuis le serveur
     */
    private VideosArrayAdapter adapter;
    private EditText keywords;
    private LinearLayout searchContainer;
    private ImageButton search;
    private TextView results_info;
    private TextView noconnexionVideos;
    private ListView listView;
    private Button cancelSearchField;
    private ImageButton showHideCriteria;
    private CountDownTimer timer;
    private static String criteres = ""; // définit la chaine de caractères à
    // envoyer comme requete de recherche
    private static boolean alreadyScrolled;
    int userID = 0;
    /**
     * nombre de vidéos trouvées résultant
     * de la requete de recherche
     */
    private int videosNumber = 0;
    /**
     * ce le nombre de vidéos déjà affichées, son
     * num'ro d'ordre
     */
    private int index = 0;
    /**
     * indique si d'autres vidéos provenant de la m'me requete sont encore disponibles
     */
    private boolean hasNext = false;
    /**
     * liste des vidéos recues depuis le serveur, affichées par l'adapter
     */
    private ArrayList<Video> infos = new ArrayList<>();
    private Animation animNewResult;
    private final CustomSpinner countries = new CustomSpinner();
    private boolean showingCriteria = false;
    private Activity myAc;
    private int idQuery = 0;
    /**
     * permet d'ignorer la première sélection du spinner des pays,
     * déclenchée à son affichage
     */
    private boolean countrySpinnerWasNeverShownBefore = true;
    /**
     * fenetre de connexion a facebook
     */
    private LoginManager loginManager;
    private CallbackManager callbackManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_video, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        myAc = getActivity();
        // With no activity, nothing is wired, and the fields used by the listeners stay null.
        if (myAc == null)
            return;
        /**
         * Demander l'autorisation d'accéder aux médias.
         */
        Commun.getPermissionToAccessMedia(this, myAc);
        try {
            // userID stays 0 if the lookup throws.
            userID = Commun.getIDInTable(myAc);
        } catch (Exception e) {
        }
        try {
            final Activity selfContext = myAc;
            // Both values are 500 ms, so onTick never does anything useful. Because every
            // keystroke cancels and restarts the timer, refresh runs only 500 ms after the last
            // change.
            timer = new CountDownTimer(500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    refresh(true);
                }
            };
            linkToUI(rootView);
            adapter = new VideosArrayAdapter(myAc, infos);
            adapter.setShareOnFacebookHandler(shareOnFacebookHandler);
            adapter.setVideoDownloadHandler(videoDownloadHandler);
            adapter.setPlayHandler(videoPlayHandler);
            listView.setAdapter(adapter);
            registerForContextMenu(listView);
            // Touching the list hides the keyboard. Returning false lets the touch still reach the
            // list for scrolling and clicks.
            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) myAc.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return false;
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    adapter.setScrollState(scrollState);
                    // The adapter is always told the scroll state. A fling does not redraw the
                    // list; rows are redrawn when scrolling settles or follows the finger.
                    if (scrollState == SCROLL_STATE_IDLE
                            || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // This fires once the last visible row reaches the second-to-last item. With
                    // 20 items, 12 + 7 = 19 >= 19 triggers it. Without the totalItemCount > 0
                    // test, an empty list would also pass, because 0 + 0 >= -1.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount - 1 && totalItemCount > 0) {
                        // index stays 0 until a reply has been parsed, and hasNext comes from the
                        // server's gotNext. alreadyScrolled blocks repeat requests while one is in
                        // flight, because onScroll keeps firing during the scroll. It is reset
                        // only in onPostExecute.
                        if (index != 0 && hasNext && alreadyScrolled == false) {
                            alreadyScrolled = true;
                            try {
                                new GetJsonAsync() {
                                    // The dialog is created when the task object is built, before
                                    // onPreExecute shows it.
                                    final ProgressDialog proDial = new ProgressDialog(Commun.getRightContextProgressDialog(myAc));

                                    @Override
                                    protected void onPreExecute() {
                                        results_info.setVisibility(View.GONE);
                                        noconnexionVideos.setVisibility(View.GONE);
                                        proDial.setTitle(getString(R.string.processing));
                                        proDial.setMessage(getString(R.string.pleaseWait));
                                        proDial.setCancelable(true);
                                        proDial.setIndeterminate(true);
                                        proDial.show();
                                    }

                                    @Override
                                    protected void onPostExecute(JSONObject dataFound) {
                                        try {
                                            if (proDial != null)
                                                proDial.dismiss();
                                            // Nothing is cleared here, so each page from
                                            // nextVideos is appended after the rows already in
                                            // infos, starting at the index returned by the
                                            // previous reply.
                                            parseJSONToVideosInfo(dataFound);
                                            adapter.notifyDataSetChanged();
                                            alreadyScrolled = false;
                                            // The no-connection text appears only when the reply
                                            // is null and the task reports no connection. A null
                                            // reply with a connection just leaves the list as it
                                            // is.
                                            if (dataFound == null && !connectionAvailable) {
                                                noconnexionVideos.setVisibility(View.VISIBLE);
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.ourExecute(Commun.nextVideos(index, criteres, countries.getValueAssociated(), idQuery++), selfContext);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            // criteres is static and outlives this fragment instance. It is emptied here so that a
            // recreated fragment starts with no keywords rather than the previous search.
            criteres = "";
            // The search bar stays hidden until the version check passes. validateVersion reports
            // back through validationSucceded or connectionError. Once isVersionValid is set,
            // later creations skip the check and search straight away.
            if (!((SlidingMenuActivity) myAc).isVersionValid) {
                searchContainer.setVisibility(View.GONE);
                Commun.validateVersion(myAc, this);
            } else {
                searchContainer.setVisibility(View.VISIBLE);
                initialSearch();
            }
            Commun.iAmConnected(myAc);
            Commun.getAndSendLocationJson(myAc);
            // The Facebook SDK and callbackManager are set up only on Gingerbread and later.
            if (Commun.SDK >= Build.VERSION_CODES.GINGERBREAD) {
                FacebookSdk.sdkInitialize(myAc);
                callbackManager = CallbackManager.Factory.create();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void validationSucceded() {
        searchContainer.setVisibility(View.VISIBLE);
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

    /**
     * Cette fonction lie les composantes d'interface à leurs objets respectifs dans l'activité.<BR>
     * <b>L'argument View <u>fragmentView</u> est l'objet view contenant toute la page graphique de la classe</b>
     */
    private void linkToUI(View fragmentView) {
        keywords = (EditText) fragmentView.findViewById(R.id.keywords_video);
        searchContainer = (LinearLayout) fragmentView.findViewById(R.id.search_container_video);
        search = (ImageButton) fragmentView.findViewById(R.id.search_video);
        results_info = (TextView) fragmentView.findViewById(R.id.results_infos_video);
        results_info.setVisibility(View.GONE);
        noconnexionVideos = (TextView) fragmentView.findViewById(R.id.noconnexionVideos);
        noconnexionVideos.setVisibility(View.GONE);
        listView = (ListView) fragmentView.findViewById(R.id.listviewVideo);
        cancelSearchField = (Button) fragmentView.findViewById(R.id.cancel_button_video);
        showHideCriteria = (ImageButton) fragmentView.findViewById(R.id.extend_criteria_video);
        // firstInit must run before init, which builds the first spinner contents.
        // fullCountriesSpinner then adds the listener and the country list.
        countries.firstInit(getString(R.string.allCountries), "countries", (Spinner) fragmentView.findViewById(R.id.country_video));
        Commun.addCustomSpinner(countries.init(), countries.getSpinner(), myAc);
        fullCountriesSpinner();
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(true);
                InputMethodManager imm = (InputMethodManager) myAc.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        cancelSearchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keywords.setText("");
            }
        });
        keywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // si le contenu de la barre de recherche n'est pas vide alors
                // rendre visible le bouton pour reinitialiser le champ
                if (s != null && s.length() > 0) {
                    cancelSearchField.setVisibility(View.VISIBLE);
                } else
                    cancelSearchField.setVisibility(View.GONE);
                // pour eviter de recharger les videos pour chaque lettre
                // entrée on a ajouté un timer
                timer.cancel();
                timer.start();
            }
        });
        keywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        InputMethodManager imm = (InputMethodManager) myAc.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(keywords.getWindowToken(), 0);
                        refresh(true);
                        return true;
                }
                return false;
            }
        });
        showHideCriteria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showingCriteria) {
                    countries.getSpinner().setVisibility(View.GONE);
                    showingCriteria = false;
                    showHideCriteria.setImageResource(R.drawable.ic_plus);
                } else {
                    countries.getSpinner().setVisibility(View.VISIBLE);
                    showingCriteria = true;
                    showHideCriteria.setImageResource(R.drawable.ic_minus);
                }
            }
        });
        animNewResult = AnimationUtils.loadAnimation(myAc, R.anim.listview_new_result_anim);
    }

    /**
     * Affecter tous les pays possibles au spinner des vidéos
     * et rafraichir tout quand un nouveau pays est choisi
     */
    public void fullCountriesSpinner() {
        countries.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                if (!countrySpinnerWasNeverShownBefore) {
                    refresh(true);
                } else {
                    countrySpinnerWasNeverShownBefore = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // afficher les pays
        if (Commun.countriesMap != null) {
            try {
                Commun.addCustomSpinner(countries.proceedJSONResult(Commun.countriesMap), countries.getSpinner(), myAc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                /**
                 * Recuperer les pays depuis le serveur
                 * via GetJsonAsync()
                 */
                new GetJsonAsync() {
                    @Override
                    protected void onPostExecute(JSONObject dataFound) {
                        try {
                            Commun.addCustomSpinner(countries.proceedJSONResult(dataFound), countries.getSpinner(), myAc);
                            // The spinner is filled from the reply before the null check. A null
                            // reply schedules another full call after 3 s, and this repeats until
                            // the server answers or the page is gone.
                            if (dataFound == null) {
                                /**
                                 * attendre
                                 * trois secondes
                                 * avant de relancer
                                 * ( => boucle )
                                 */
                                new CountDownTimer(3000, 3000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        // no retry once the page is gone
                                        if (isAdded())
                                            fullCountriesSpinner();
                                    }
                                }.start();
                            } else {
                                // The list is cached in the static Commun.countriesMap, so later
                                // calls take the branch above and skip the request.
                                Commun.countriesMap = dataFound;
                            }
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
    }

    public void initialSearch() {
        try {
            // This blocks paging from onScroll until the first page has arrived.
            alreadyScrolled = true;
            /**
             * Cette tache permet de recuperer les vidéos (selon les critères
             * de recherche) recues depuis le serveur via threads
             * = GetJsonAsync
             */
            new GetJsonAsync() {
                final ProgressDialog proDial = new ProgressDialog(Commun.getRightContextProgressDialog(myAc));

                @Override
                protected void onPreExecute() {
                    results_info.setVisibility(View.GONE);
                    noconnexionVideos.setVisibility(View.GONE);
                    proDial.setTitle(getString(R.string.processing));
                    proDial.setMessage(getString(R.string.pleaseWait));
                    proDial.setCancelable(true);
                    proDial.setIndeterminate(true);
                    proDial.show();
                }

                @Override
                protected void onPostExecute(JSONObject dataFound) {
                    try {
                        if (proDial != null)
                            proDial.dismiss();
                        // Clearing happens only when the reply arrives, so the old rows stay
                        // visible during loading. A stale reply still empties the list, because
                        // the check happens inside the parse.
                        infos.clear();
                        parseJSONToVideosInfo(dataFound);
                        adapter.notifyDataSetChanged();
                        listView.startAnimation(animNewResult);
                        alreadyScrolled = false;
                        if (dataFound == null && !connectionAvailable) {
                            noconnexionVideos.setVisibility(View.VISIBLE);
                        }
                        removeNotificationIfExists();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                    }
                }
            }.ourExecute(Commun.getVideos(criteres, countries.getValueAssociated(), idQuery++), myAc);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    /**
     * recharger la totalité de la view (et non juste ajouter des nouvelles reultats)
     *
     * @param setCriteria : indique s'il faut reprendre les criteres de recherche depuis la barre de recherche
     */
    public void refresh(boolean setCriteria) {
        // Rows are emptied before the request, so the reply replaces the list instead of appending
        // to it. If this reply turns out to be stale, the newer one fills the list instead. The
        // list is told at once, so no row of the old list stays shown.
        infos.clear();
        adapter.notifyDataSetChanged();
        // si demandé, actualiser les criteres de recherche
        // depuis le contenu de la boite de recherche
        if (setCriteria)
            criteres = getRecherche();
        try {
            // Paging stays blocked until this reply is handled. Otherwise a scroll to the bottom
            // could request the next page of the old search.
            alreadyScrolled = true;
            /**
             * Cette tache permet de recuperer les vidéos (selon les critères
             * de recherche) recues depuis le serveur via threads
             * = GetJsonAsync
             */
            new GetJsonAsync() {
                @Override
                protected void onPreExecute() {
                    results_info.setVisibility(View.GONE);
                    noconnexionVideos.setVisibility(View.GONE);
                }

                @Override
                protected void onCancelled() {
                    noconnexionVideos.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onPostExecute(JSONObject dataFound) {
                    try {
                        parseJSONToVideosInfo(dataFound);
                        adapter.notifyDataSetChanged();
                        // The list has been replaced, so it is scrolled back to the top.
                        listView.setSelectionAfterHeaderView();
                        listView.startAnimation(animNewResult);
                        alreadyScrolled = false;
                        // The no-connection text appears only for a null reply while the task
                        // reports no connection. The toast and badge reset happen only when at
                        // least one video is shown.
                        if (dataFound == null && !connectionAvailable)
                            noconnexionVideos.setVisibility(View.VISIBLE);
                        else if (infos.size() != 0) {
                            removeNotificationIfExists();
                            Toast.makeText(myAc, myAc.getString(R.string.videosUpdated), Toast.LENGTH_SHORT).show();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.ourExecute(Commun.getVideos(criteres, countries.getValueAssociated(), idQuery++), myAc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Met a zéro le nombre de notification qu'on a pas encores vu.
     */
    public void removeNotificationIfExists() {
        // Nothing is reset while the list is empty. Otherwise the unread count would be cleared
        // with no videos on screen.
        if (infos.size() != 0) {
            // The unread count lives in the preferences file named after this class, under
            // "notifications_number". The count is written synchronously with commit before the
            // badge is recomputed.
            SharedPreferences sp = myAc.getSharedPreferences(VideoFragment.class.getSimpleName(), 0);
            SharedPreferences.Editor editsp = sp.edit();
            editsp.putInt(Commun.NOTIFICATIONS_NUMBER, 0);
            editsp.commit();
            NotificationManager nManager = (NotificationManager) myAc.getSystemService(Context.NOTIFICATION_SERVICE);
            // This cancels the notification posted with id 1.
            nManager.cancel(Commun.NEW_VIDEO_ID);
            GcmIntentService.setTotalBadge(myAc);
        }
    }

    /**
     * Convertir le JSONObject recu $infoJSONObject en jeux de donnees de type Video
     * et les ajouter a la liste affichee
     *
     * @param infoJSONObject le JSONObject contenant les donnees
     * @return le JSONObject recu
     * @throws JSONException
     */
    public JSONObject parseJSONToVideosInfo(JSONObject infoJSONObject)
            throws JSONException {
        JSONObject videoJSON;
        // verifier si l'objet ne presente pas d'exception (nullite)
        // et qu'il correspond a la derniere requete envoyee
        if (infoJSONObject != null
                && idQuery == (infoJSONObject.getInt("idQuery") + 1)) {
            // Only the reply to the latest request gets here. Each call passes idQuery and then
            // increments it, so after requests tagged 4 and 5 the field holds 6, and only a reply
            // echoing 5 passes the check. Older replies are dropped without touching infos or the
            // paging state.
            videosNumber = infoJSONObject.getInt("videosNumber");
            index = infoJSONObject.getInt("index");
            hasNext = infoJSONObject.getBoolean("gotNext");
            JSONArray JArrforvideosInfo = infoJSONObject
                    .getJSONArray("videos"); // extraire les vidéos
            for (int h = 0; h < JArrforvideosInfo.length(); h++) {
                try {
                    videoJSON = JArrforvideosInfo.getJSONObject(h);
                    final Video video = new Video();
                    video.id = videoJSON.getInt("videoID");
                    video.isPromo = videoJSON.getBoolean("isPromo");
                    video.nbrViews = videoJSON.getInt("nbrViews");
                    video.artist = videoJSON.getString("artist");
                    video.genre = videoJSON.getString("genre");
                    video.link = videoJSON.getString("link");
                    video.title = videoJSON.getString("title");
                    video.downloadLink = videoJSON.getString("downloadLink");
                    infos.add(video);
                } catch (JSONException e) {
                    // une vidéo mal formée est ignorée
                }

            }
            setActiveCriteriaSet();
        }
        return infoJSONObject;
    }

    /**
     * @return le texte saisi dans la barre de recherche
     */
    public String getRecherche() {
        return keywords.getText().toString();
    }

    /**
     * afficher le texte correspandant aux critères actifs
     *
     * @return la criteres resultants sous forme de chaine de caractere
     */
    public String setActiveCriteriaSet() {
        // This local shadows the static field, which is read through this.criteres. Each part ends
        // with ",", and the substring calls remove the final one. With keywords "fela" and no
        // country, the local is " <keywords label> : FELA," and the comma is cut before display.
        String criteres = "";
        if (this.criteres.toString().length() != 0)
            criteres = " " + myAc.getString(R.string.keywords) + " : "
                    + this.criteres.toString().toUpperCase() + ",";
        // A country value of 0 adds no country part to the text.
        if (countries.getValueAssociated() != 0)
            criteres = criteres + " "
                    + myAc.getString(R.string.country) + " : "
                    + ((String) countries.getSpinner().getSelectedItem())
                    .toUpperCase() + ",";
        // When no criteria are set and videosNumber is above zero, results_info is not touched
        // here and stays hidden from onPreExecute.
        if (!criteres.equals("") || countries.getValueAssociated() != 0) {
            if (videosNumber == 0) {
                results_info.setText(myAc.getString(R.string.noResultFoundForCriteria)
                        + " "
                        + "\""
                        + criteres.substring(0, criteres.length() - 1)
                        + " \" ");
                results_info.setVisibility(View.VISIBLE);
            } else {
                results_info.setText(videosNumber
                        + " "
                        + myAc
                        .getString(R.string.resultsFoundForCriteria)
                        + " "
                        + "\""
                        + criteres.substring(0, criteres.length() - 1)
                        + " \" ");
                results_info.setVisibility(View.VISIBLE);
            }
        } else {
            if (videosNumber == 0) {
                results_info.setText(myAc.getString(R.string.noResultFound));
                results_info.setVisibility(View.VISIBLE);
            }
        }
        return criteres;
    }

    /**
     * Partager une video sur Facebook
     *
     * @param title   le titre de la video
     * @param artist  l'artiste ayant chanté la video
     * @param mediaID l'id de la video dans la base de données
     * @param link    le lien originel sur youtube de la video
     */
    public void shareOnFacebook(final String title, final String artist, final int mediaID, final String link) {
        List<String> permissionList = Arrays.asList("publish_actions");
        //envoyer par facebook
        loginManager = LoginManager.getInstance();
        // Login and publish permission are requested before the callback is registered. The result
        // arrives later through onActivityResult.
        loginManager.logInWithPublishPermissions(myAc, permissionList);
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                ShareApi.share(new ShareLinkContent.Builder()
                        .setContentTitle(artist + " - " + title)
                        .setContentDescription(myAc.getString(R.string.contentDescriptionFacebookVideoShare))
                        .setContentUrl(Uri.parse(link))
                        .build(), null);
                // The share itself runs for every user. It is reported to the server unless
                // userID is -3.
                if (userID != Commun.DEFAULT_USER_AFROBEAT_ANDROID) {
                    try {
                        new GetJsonAsync() {
                            @Override
                            protected void onPostExecute(JSONObject result) {
                            }
                        }.ourExecute(Commun.createSharingAttemptJSONObject(mediaID, Commun.MEDIA_TYPE_VIDEO), myAc);
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                loginManager.logOut();
                Toast.makeText(myAc, myAc.getString(R.string.errorFacebookSharing), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Télécharger la video par l'intermédiaire d'un service
     * Cette fonction va également enregistrer le téléchargement sur serveur
     *
     * @param title
     * @param artist
     * @param videoID
     * @param downloadLink
     */
    public void downloadVideo(final String title, final String artist, final int videoID, final String downloadLink) {
        /**
         * si le numéro de téléphone n'est pas enregistré
         * ouvrir l'écran d'enregistrement:
         */
        if (!Commun.isPhoneNumberRegistered(myAc)) {
            // Downloading requires a registered phone number. Without one, only the registration
            // screen opens.
            Intent registrationIntent = new Intent(myAc.getApplicationContext(), RegistrationActivity.class);
            myAc.startActivity(registrationIntent);

        } else if (Commun.canDownloadWatchOrListen(accValidator, this, myAc)) {
            /**
             * envoyer au serveur une
             * requete comme quoi la video est
             * telechargee
             */

            try {
                // The download count is sent before the service starts. An exception while
                // building that request is ignored, and the download still starts.
                new GetJsonAsync() {
                    @Override
                    protected void onPostExecute(JSONObject dataFound) {
                    }
                }.ourExecute(Commun.createIncreaseVideosDownloadsRequestJSONObject(videoID, userID), myAc);
            } catch (JSONException e) {
            }
            /**
             * on appele
             * un service
             * qui va se
             * charger
             * de la
             * telecharger
             */
            Intent serviceIntent = new Intent(myAc, DownloadVideoIntentService.class);
            serviceIntent.putExtra(Commun.ARTIST, artist);
            serviceIntent.putExtra(Commun.TITLE, title);
            serviceIntent.putExtra(Commun.VIDEO_ID, videoID);
            serviceIntent.putExtra(Commun.VIDEO_DOWNLOAD_LINK, downloadLink);
            myAc.startService(serviceIntent);
            Commun.attemptToRateApp(myAc);
        }
    }

    private AccountsValidator accValidator = null;

    @Override
    public void setAccValidator(AccountsValidator validator) {
        accValidator = validator;
    }

    /**
     * lire la video
     */
    public void playVideo(int videoIndex) {
        // Rows with id -5 are neither counted nor played.
        if (Commun.canDownloadWatchOrListen(accValidator, this, myAc) && infos.get(videoIndex).id != Commun.EVENT) {
            /**
             * envoyer au serveur une
             * requete comme quoi la video est
             * visionnée
             */

            try {
                new GetJsonAsync() {
                    @Override
                    protected void onPostExecute(JSONObject dataFound) {
                    }
                }.ourExecute(Commun.createIncreaseViewsVideosRequestJSONObject(infos.get(videoIndex).id), myAc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            /**
             * arreter la musique et lire la video
             */
            Intent offMusic = new Intent();
            offMusic.setAction(Commun.MUSIC_OFF);
            offMusic.putExtra("broadcaster", Commun.VIDEOS_BROADCAST_ID);
            // The MUSIC_OFF broadcast goes out before the player opens.
            myAc.sendBroadcast(offMusic);
            /* Intent ouvrant le lecteur youtube */
            Intent intent = new Intent(myAc.getApplicationContext(), YoutubeViewerActivity.class);
           /*
            * get youtube video ID and put
            * it in an intent extra
            * after parsing
            */
            intent.putExtra(Commun.VIDEO_ID, Commun.videoParser(infos.get(videoIndex).link)[1]);
            myAc.startActivity(intent);
        }
    }

    /**
     * Messages envoyés par les boutons des éléments de l'adapter
     */
    private Handler shareOnFacebookHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg1 is the row position in infos. It is read when the message is handled, so infos
            // must still hold that row at that moment.
            shareOnFacebook(infos.get(msg.arg1).title, infos.get(msg.arg1).artist, infos.get(msg.arg1).id, infos.get(msg.arg1).link);
        }
    };
    private Handler videoDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            downloadVideo(infos.get(msg.arg1).title, infos.get(msg.arg1).artist, infos.get(msg.arg1).id, infos.get(msg.arg1).downloadLink);
        }
    };
    private Handler videoPlayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The position is passed on as is, and playVideo reads infos at that index.
            playVideo(msg.arg1);
        }
    };

    @Override
    public void onDestroy() {
        // A pending search would fire after the page is gone.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwards activity results so the Facebook callback registered in shareOnFacebook
        // fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
