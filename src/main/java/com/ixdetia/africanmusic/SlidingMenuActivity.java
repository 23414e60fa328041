package com.ixdetia.africanmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.MyBaseFragment;

import java.io.File;
import java.io.IOException;

/**
 * Main screen. A side menu lists the eight pages, and the chosen one is shown as a fragment in
 * frame_container. The shown page gets the app's broadcasts, the clicks its layout sends to
 * onClick, and the results of the activities it starts (the Facebook login).
 */
public class SlidingMenuActivity extends AppCompatActivity
{
    private static final int MENU_DELETE = 1;
    private static final String CURRENT_PAGE = "current_page";
    /** Menu titles, in the order of the Commun.FRAGMENT_PAGE_* numbers */
    private static final int[] PAGE_TITLES = {R.string.menu_playlist, R.string.menu_music, R.string.menu_videos,
            R.string.menu_top40, R.string.menu_radio, R.string.menu_bookdj, R.string.menu_refer, R.string.menu_more};
    private static final String[] BROADCASTS = {Commun.PLAYING_PAUSED, Commun.PLAYING_STOPPED,
            Commun.PLAYING_STOPPED_FOR_PLAYLIST, Commun.PLAYING_STARTED, Commun.PLAYING_NEXT_OR_PREVIOUS,
            Commun.NEW_SONG_ARRIVED, Commun.RADIO_STARTED, Commun.RADIO_STOPPED,
            Commun.RADIO_TITLE_ARTIST_CHANGED, Commun.NO_BROADCAST_CURRENTLY};

    /** Set by the first page that validates the app version, so the other pages skip the check */
    public boolean isVersionValid = false;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private int currentPage = Commun.FRAGMENT_PAGE_PLAYLIST;

    /** Only a page whose view exists gets the broadcast */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MyBaseFragment page = getShownPage();
            if (page != null && page.getView() != null)
                page.onReceive(context, intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sliding_menu);
        createFolders();

        //set action bar informations
        getSupportActionBar().setTitle("  Afrobeat");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_abs_icon);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#982415")));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_slidermenu);
        String[] titles = new String[PAGE_TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(PAGE_TITLES[i]);
        drawerList.setAdapter(new ArrayAdapter<>(this, R.layout.drawer_list_item, titles));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                displayView(position);
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.menu_open, R.string.menu_close);
        drawerLayout.addDrawerListener(drawerToggle);

        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS)
            filter.addAction(action);
        registerReceiver(receiver, filter);

        // After a re-creation the fragment manager has brought the shown page back
        if (savedInstanceState == null)
            displayView(pageOf(getIntent()));
        else
            setPage(savedInstanceState.getInt(CURRENT_PAGE));
    }

    /**
     * Notifications open this screen with CLEAR_TOP and SINGLE_TOP, so their page comes here
     * when the screen already exists.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        displayView(pageOf(intent));
    }

    /**
     * which_fragment is a page number (an int) or a notification name such as "newVideo" (a
     * String); without it the playlist is shown.
     */
    private static int pageOf(Intent intent)
    {
        Object which = intent.getExtras() == null ? null : intent.getExtras().get(Commun.WHICH_FRAGMENT);
        if (which instanceof Integer)
            return (Integer) which;
        return Commun.selectRightFragment(which instanceof String ? (String) which : null);
    }

    /**
     * Shows the page of that number (Commun.FRAGMENT_PAGE_*); an unknown number shows the
     * playlist.
     */
    public void displayView(int position)
    {
        if (position < 0 || position >= PAGE_TITLES.length)
            position = Commun.FRAGMENT_PAGE_PLAYLIST;
        Fragment page;
        switch (position)
        {
            case Commun.FRAGMENT_PAGE_MUSICS: page = new MusicFragment(); break;
            case Commun.FRAGMENT_PAGE_VIDEOS: page = new VideoFragment(); break;
            case Commun.FRAGMENT_PAGE_TOP40: page = new Top40Fragment(); break;
            case Commun.FRAGMENT_PAGE_RADIO: page = new RadioFragment(); break;
            case Commun.FRAGMENT_PAGE_BOOK_DJ: page = new BookDJFragment(); break;
            case Commun.FRAGMENT_PAGE_REFER: page = new ReferFragment(); break;
            case Commun.FRAGMENT_PAGE_MORE: page = new SettingsFragment(); break;
            default: page = new PlaylistsFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, page).commit();
        setPage(position);
        drawerLayout.closeDrawer(drawerList);
    }

    private void setPage(int position)
    {
        currentPage = position;
        drawerList.setItemChecked(position, true);
        getSupportActionBar().setSubtitle("   " + getString(PAGE_TITLES[position]));
    }

    private MyBaseFragment getShownPage()
    {
        return (MyBaseFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * The pages' layouts send their clicks here with android:onClick="onClick".
     */
    public void onClick(View v)
    {
        MyBaseFragment page = getShownPage();
        if (page != null)
            page.onClick(v);
    }

    /**
     * The Facebook login is started from this activity; its result goes to the shown page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        MyBaseFragment page = getShownPage();
        if (page != null)
            page.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The playlist registers its list for this menu; a long press on a row opens it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.listview_high_playlists)
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        MyBaseFragment page = getShownPage();
        if (item.getItemId() == MENU_DELETE && page instanceof PlaylistsFragment)
        {
            ((PlaylistsFragment) page).deleteMusic();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_PAGE, currentPage);
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Songs are downloaded into afrobeat/ and pictures cached in afrobeat/cache/, which the
     * .nomedia file keeps out of the gallery.
     */
    private void createFolders()
    {
        File cache = new File(Environment.getExternalStorageDirectory(), "afrobeat/cache");
        cache.mkdirs();
        try {
            new File(cache, ".nomedia").createNewFile();
        } catch (IOException e) {
        }
    }
}
