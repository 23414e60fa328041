package com.ixdetia.africanmusic.playlist;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.ixdetia.africanmusic.database.AfrobeatDataSource;
import com.ixdetia.africanmusic.notifications.MusicPlayService;
import com.ixdetia.africanmusic.shared.PlaylistSong;

import java.util.ArrayList;

/**
 * The playlist's list. A long press picks a row and remembers it for the delete menu. Moving the
 * finger then drags that row: it swaps places with each row it passes. Lifting the finger stores
 * the new order, or opens the context menu (delete) when the row was not moved.
 */
public class DynamicListViewHighAPI extends DynamicListViewGeneral implements AdapterView.OnItemLongClickListener {

	private Activity containerParentActivity;
	private Context context;
	private ArrayList<PlaylistSong> songList;
	private AfrobeatDataSource dataSource;
	private int playlistID = 0;
	private int currentSelectedItemForMenu = -1;
	private int draggedPosition = INVALID_POSITION;
	private boolean moved = false;

	public DynamicListViewHighAPI(Context context) {
		super(context);
		setOnItemLongClickListener(this);
	}

	public DynamicListViewHighAPI(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnItemLongClickListener(this);
	}

	public DynamicListViewHighAPI(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		setOnItemLongClickListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		currentSelectedItemForMenu = position;
		draggedPosition = position;
		moved = false;
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return draggedPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (draggedPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int position = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (position != INVALID_POSITION && position != draggedPosition) {
					// one step at a time, so the rows in between each move by one
					int step = position > draggedPosition ? 1 : -1;
					while (draggedPosition != position) {
						swap(draggedPosition, draggedPosition + step);
						draggedPosition += step;
					}
					currentSelectedItemForMenu = draggedPosition;
					moved = true;
					((BaseAdapter) getAdapter()).notifyDataSetChanged();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				draggedPosition = INVALID_POSITION;
				if (moved) {
					dataSource.updateOrderPlaylist(songList, playlistID);
					MusicPlayService.potentialNewFileInPlaylistOrPlaylistOrderChanged(context, playlistID);
				} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					containerParentActivity.openContextMenu(this);
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * The two songs trade places and order values, so the order stays right when the list only
	 * shows the songs matching a search.
	 */
	private void swap(int first, int second) {
		PlaylistSong a = songList.get(first);
		PlaylistSong b = songList.get(second);
		int order = a.orderIDInPlaylist;
		a.orderIDInPlaylist = b.orderIDInPlaylist;
		b.orderIDInPlaylist = order;
		songList.set(first, b);
		songList.set(second, a);
	}

	public void setContainerParentActivity(Activity activity) {
		containerParentActivity = activity;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setSongList(ArrayList<PlaylistSong> songList) {
		this.songList = songList;
	}

	public ArrayList<PlaylistSong> getSongList() {
		return songList;
	}

	public void setDataSource(AfrobeatDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setPlaylistID(int playlistID) {
		this.playlistID = playlistID;
	}

	public int getPlaylistID() {
		return playlistID;
	}

	public int getCurrentSelectedItemForMenu() {
		return currentSelectedItemForMenu;
	}
}
