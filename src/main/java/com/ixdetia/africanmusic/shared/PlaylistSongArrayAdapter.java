/*
 * Binds a list of PlaylistSong items to playlist rows. getView inflates or recycles a row and
 * caches its child views in a ViewHolder tag. It loads the cover through Glide and shows an
 * animated equalizer when playStatus is 1, or a paused one when it is 2. Tapping the cover posts a
 * Message to the Handler given by setShowArtworkHandler, with the row position in arg1, so that
 * handler must be set before a cover is tapped. Item IDs come from a map filled once in the
 * constructor with each song's starting index.
 */
package com.ixdetia.africanmusic.shared;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixdetia.africanmusic.R;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistSongArrayAdapter extends ArrayAdapter<PlaylistSong> {

	static class ViewHolder {
		LinearLayout container;
		ImageView imageView;
		ImageView equalizer;
		TextView artist;
		TextView title;
	}

	final int INVALID_ID = -1;

	/**
	 * Filled once in the constructor with each song's index in the list. Later duplicate keys
	 * overwrite earlier ones, so songs equal under PlaylistSong's equals keep the last index.
	 */
	private HashMap<PlaylistSong, Integer> mIdMap = new HashMap<>();
	private final Context context;
	private Handler showArtworkHandler;
	/**
	 * Value written by setScrollState and read by getScrollState; starts at 0.
	 */
	private final AtomicReference<Integer> scrollState = new AtomicReference<>(0);

	public PlaylistSongArrayAdapter(Context context, List<PlaylistSong> listPl) {
		super(context, R.layout.playlistlayout, listPl);
		this.context = context;
		for (int i = 0; i < listPl.size(); ++i) {
			mIdMap.put(listPl.get(i), i);
		}
	}

	@Override
	public long getItemId(int position) {
		// The map size is fixed when the adapter is built. Positions outside 0 to size minus one
		// return -1 without a lookup, which includes items added to the adapter later.
		if (position < 0 || position >= mIdMap.size()) {
			return INVALID_ID;
		}
		PlaylistSong item = getItem(position);
		return mIdMap.get(item);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		// A new row is inflated and its children are looked up once, then stored as the tag.
		// Recycled rows reuse them without calling findViewById again.
		if (convertView == null) {
			convertView = vi.inflate(R.layout.playlistlayout, parent, false);

			holder = new ViewHolder();
			holder.container = (LinearLayout) convertView.findViewById(R.id.container_playlist);
			holder.imageView = (ImageView) convertView.findViewById(R.id.image_playlist);
			holder.equalizer = (ImageView) convertView.findViewById(R.id.equalizer_playlist);
			holder.artist = (TextView) convertView.findViewById(R.id.artist_playlist);
			holder.title = (TextView) convertView.findViewById(R.id.title_playlist);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		PlaylistSong currSong = getItem(position);

		// A positive remID selects the song's own cover image. A remID of 0 or below falls back to
		// the shared default cover.
		String address = currSong.remID > 0 ? "http://www.cover-art.example/images/" + currSong.remID + ".jpg" : "http://www.cover-art.example/images/others/def_cover.png";

		// Clears any equalizer left from the song this recycled row showed before. It is set again
		// below only for playStatus 1 or 2, so any other status leaves it empty.
		holder.equalizer.setImageDrawable(null);

		RequestOptions requestOptions = new RequestOptions();
		// The default artwork shows while the cover loads and also replaces it if the load fails.
		requestOptions.placeholder(R.drawable.artwork_default);
		requestOptions.error(R.drawable.artwork_default);

		// thumbnail(0.1f) first shows a copy at a tenth of the size while the full image loads.
		Glide.with(context)
				.applyDefaultRequestOptions(requestOptions)
				.load(address)
				.thumbnail(0.1f)
				.into(holder.imageView);

		// The listener is replaced on every bind, so the captured position always matches the song
		// now shown in this row.
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = new Message();
				msg.arg1 = position;
				showArtworkHandler.sendMessage(msg);
			}
		});

		holder.artist.setText(currSong.artist);
		holder.title.setText(currSong.title);

		if (currSong.playStatus == 1) { // Playing...
			Glide.with(context).load(R.drawable.equalizer).into(holder.equalizer);
		} else if (currSong.playStatus == 2) { // Pausing...
			Glide.with(context).load(R.drawable.equalizer_pause).into(holder.equalizer);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return Commun.SDK < 20;
	}

	public void setShowArtworkHandler(Handler h) {
		showArtworkHandler = h;
	}

	public synchronized void setScrollState(int s) {
		scrollState.set(s);
	}

	public synchronized int getScrollState() {
		return scrollState.get();
	}

}
