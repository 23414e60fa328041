/*
 * Binds Song items to list rows. A Song whose id equals Commun.EVENT gets an empty View; any other
 * gets a songslayout row with its child views cached in a ViewHolder tag. Each row loads the cover
 * and country flag through Glide and shows or hides the pinned, sponsored, hot and paid badges
 * from the song's fields. Tapping the cover posts the row position as arg1 to the Handler from
 * setShowArtworkHandler. When the Top 40 flag is set, the pinned and sponsored badges are left
 * untouched.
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

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class SongsArrayAdapter extends ArrayAdapter<Song> {

	static class ViewHolder {
		ImageView imageView;

		TextView sponsored;
		LinearLayout pinned;
		LinearLayout pepper;
		LinearLayout paid;
		
		ImageView flag;

		TextView artist;
		TextView title;
	}

	private ArrayList<Song> songs = new ArrayList<>();
	private boolean isTop40 = false;
	private final Context context;
	private Handler showArtworkHandler;
	private final AtomicReference<Integer> scrollState = new AtomicReference<>(0);

	public SongsArrayAdapter(Context context, ArrayList<Song> listSongs, boolean is40) {
		super(context, R.layout.songslayout, listSongs);
		this.context = context;
		// getView reads rows from this list by position. It is the same list object passed to
		// ArrayAdapter, so changes made through either one are seen by both.
		this.songs = listSongs;
		isTop40 = is40;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Song music = songs.get(position);

		if (music.id!=Commun.EVENT) {

			ViewHolder holder;
			
			// A recycled view without a holder is the empty view of an event row, which is not reused.
			if (convertView == null || convertView.getTag() == null) {
				convertView = vi.inflate(R.layout.songslayout, parent, false);

				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.image_song);

				holder.sponsored = (TextView) convertView.findViewById(R.id.sponsored);
				holder.pinned = (LinearLayout) convertView.findViewById(R.id.pinned_song);
				holder.pepper = (LinearLayout) convertView.findViewById(R.id.pepper_song);
				holder.paid = (LinearLayout) convertView.findViewById(R.id.paid_song);
				holder.flag = (ImageView) convertView.findViewById(R.id.flag_song);
				holder.artist = (TextView) convertView.findViewById(R.id.artist_song);
				holder.title = (TextView) convertView.findViewById(R.id.title_song);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The cover address is built from the song id alone. The error drawable shows the
			// default artwork when no image loads.
			String address = "http://www.cover-art.example/images/"+music.id+".jpg";

			RequestOptions requestOptions = new RequestOptions();
			requestOptions.placeholder(R.drawable.artwork_default);
			requestOptions.error(R.drawable.artwork_default);

			Glide.with(context)
					.applyDefaultRequestOptions(requestOptions)
					.load(address)
					.thumbnail(0.1f)
					.into(holder.imageView);

			// The listener is replaced on every bind, so a recycled row reports the position of
			// the song it now shows.
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Message msg = new Message();
					msg.arg1 = position;
					showArtworkHandler.sendMessage(msg);
				}
			});

			// In the Top 40 list these two badges keep whatever visibility the layout or the
			// previous song in a recycled row gave them.
			if (!isTop40) {
				if (music.inTheTop > 0) {
					holder.pinned.setVisibility(View.VISIBLE);
				} else {
					holder.pinned.setVisibility(View.GONE);
				}
				if (music.isPromo) {
					holder.sponsored.setVisibility(View.VISIBLE);
				} else {
					holder.sponsored.setVisibility(View.GONE);
				}
			}
			if (music.hot) {
				holder.pepper.setVisibility(View.VISIBLE);
			} else {
				holder.pepper.setVisibility(View.GONE);
			}
			if (music.paid) {
				holder.paid.setVisibility(View.VISIBLE);
			} else {
				holder.paid.setVisibility(View.GONE);
			}
			
			holder.artist.setText(music.artist);
			holder.title.setText(music.title);
			
			// The country index selects the flag image file by its number.
			int index = music.country;
			Glide.with(context).load("http://www.cover-art.example/images/others/afro_flags/"+index+".png").thumbnail(0.1f).into(holder.flag);

			return convertView;
		} else
			return new View(context);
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
