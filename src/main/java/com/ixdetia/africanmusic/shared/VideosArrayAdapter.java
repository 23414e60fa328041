/*
 * Binds each Video in the list to a row with a thumbnail, artist, title, a share icon, a sponsored
 * label and a download button, and turns taps into Handler messages. Each message's arg1 is the
 * row's position. The three handlers come in through setters and must be set before any row is
 * tapped, since the click listeners call them without a null check. The scroll state is written
 * from outside through setScrollState. getView reads it to skip starting thumbnail downloads while
 * the list is flinging. Rows whose id equals Commun.EVENT get an empty View instead of a video
 * row.
 */
package com.ixdetia.africanmusic.shared;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdetia.africanmusic.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Rows are looked up by position in videos, which is the same list object handed to the
 * ArrayAdapter constructor.
 */
public class VideosArrayAdapter extends ArrayAdapter<Video> {
    private final Context context;
    private ArrayList<Video> videos = new ArrayList<Video>(); 
    private Handler shareOnFacebookHandler;
    private Handler videoDownloadHandler;
    private Handler playHandler;
    /**
     * Held in an AtomicReference and read and written through synchronized accessors, so a value
     * set from another thread is seen by getView.
     */
    private final AtomicReference<Integer> scrollState = new AtomicReference<Integer>(0);


    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView artist;
        TextView title;
        TextView sponsored;
        Button download;
        ImageView share;
        ImageView flag;
      }

    public VideosArrayAdapter(Context context, ArrayList<Video> values) {
        super(context, R.layout.videoslayout, values);
        this.context  = context;
        videos       = values;
    }

    public View getView(final int fnlPosition, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The plain View returned here has no tag, which is why a recycled view is checked for a null
    // tag below before it is reused.
    if (videos.get(fnlPosition).id == Commun.EVENT) {
        // The event entry gets an empty row.
        return new View(context);
    }
    else {
        final ViewHolder holder;

        // A new view is inflated only when there is no recycled video row (the empty row of an event
        // entry has no holder). The holder kept in the tag
        // avoids findViewById on every call.
        if (convertView == null || convertView.getTag() == null) {
            convertView   	  = inflater.inflate(R.layout.videoslayout, parent, false);
            holder  		  = new ViewHolder();
            holder.imageView  = (ImageView) convertView.findViewById(R.id.icon_videos);
            holder.artist     = (TextView) convertView.findViewById(R.id.artist_videos);
            holder.title      = (TextView) convertView.findViewById(R.id.title_videos);
            holder.sponsored  = (TextView) convertView.findViewById(R.id.sponsored_videos);
            holder.share      = (ImageView) convertView.findViewById(R.id.share_videos);
            holder.download   = (Button) convertView.findViewById(R.id.download_videoslayout); 
            convertView.setTag(holder);
        } 
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // On SDKs below the Facebook minimum, the share icon is hidden instead of being given a
        // listener.
        if(Commun.SDK >= Commun.FACEBOOK_MINIMUM_API_SUPPORTED) {
            holder.share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Message msg = new Message();
                    msg.arg1 = fnlPosition;
                    // The position travels in arg1; the receiving handler uses it to find the
                    // video.
                    shareOnFacebookHandler.sendMessage(msg);
                }
            });
        }
        else
            holder.share.setVisibility(View.GONE);
  
        String videoLink = videos.get(fnlPosition).link;
        // If the parser gives exactly two parts, the second is used as the id in the thumbnail
        // URL. Any other length falls back to a fixed default image URL.
        String[] splitVideo = Commun.videoParser(videoLink);
        
        // If splitVideo = {"youtube", "DrupcLucpzY"} for example
        if (splitVideo.length == 2) {
            holder.imageView.setTag(R.string.imageTagOne,"http://img.youtube.com/vi/"+splitVideo[1]+"/hqdefault.jpg");
        }
        else {
            holder.imageView.setTag(R.string.imageTagOne,"http://img.youtube.com/vi/default.jpg");   
        }

        // A recycled view may have had its image hidden
        if (holder.imageView.getVisibility() == View.GONE) {
            holder.imageView.setVisibility(View.VISIBLE);
        }

        // These tags hold a key built from "v" plus the video id, and the row position, on the
        // view passed to the download task. The thumbnail URL was tagged just above.
        holder.imageView.setTag(R.string.imageTagTwo, "v" + videos.get(fnlPosition).id);
        holder.imageView.setTag(R.string.imageTagThree, fnlPosition);
       
        // If scrolling is fast, off image download
        if (getScrollState() != OnScrollListener.SCROLL_STATE_FLING) {
            new DownloadImagesTask().checkIfImageInCache().setPositionInList(fnlPosition).
                removeIfImageUnreachable().ourExecute(holder.imageView);
        }

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Message msg = new Message();
                msg.arg1 = fnlPosition;
                playHandler.sendMessage(msg);
            }
        });

        holder.artist.setText(videos.get(fnlPosition).artist);

        // The line count is only known after layout, so the check is posted to run later. For two
        // lines, the text is cut three characters before the end of the first line and "..." is
        // added. For example, if the first line ends at index 20, 17 characters are kept plus
        // "...", which gives 20 characters.
        holder.artist.post(new Runnable() {
            public void run() {
                if (holder.artist.getLineCount() == 2 ) {
                    int lastLineEndIndex = holder.artist.getLayout().getLineEnd(0);
                    String newArtist = holder.artist.getText().subSequence(0, lastLineEndIndex-3) + "...";
                    holder.artist.setText(newArtist);
                }
            }
        });

        holder.title.setText(videos.get(fnlPosition).title); 

        holder.title.post(new Runnable() {
            public void run() {
                if (holder.title.getLineCount() == 2 ) {
                    int lastLineEndIndex = holder.title.getLayout().getLineEnd(0);
                    String newTitle = holder.title.getText().subSequence(0, lastLineEndIndex-3) + "...";
                    holder.title.setText(newTitle);
                }
            }
        });

        // Reset to hidden and a white background on every bind, so a recycled row does not keep
        // the promo look or the download button of an earlier video.
        holder.sponsored.setVisibility(View.GONE);
        holder.download.setVisibility(View.GONE);
   
        convertView.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        
        String downloadLink = videos.get(fnlPosition).downloadLink;

        if (videos.get(fnlPosition).isPromo) {
            holder.sponsored.setVisibility(View.VISIBLE);
            convertView.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F8E0E0")));
        }

        // The button is shown and wired only for a non-null, non-empty download link.
        if (downloadLink != null && !downloadLink.equals("")) {
            holder.download.setVisibility(View.VISIBLE);
            holder.download.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Message msg = new Message();
                    msg.arg1 = fnlPosition;
                    videoDownloadHandler.sendMessage(msg);
                }
            });
        }

        return convertView;
        }
    }

    public void setShareOnFacebookHandler(Handler shareOnFacebookHandler) {
        this.shareOnFacebookHandler = shareOnFacebookHandler;
    }

    public void setVideoDownloadHandler(Handler videoDownloadHandler) {
        this.videoDownloadHandler = videoDownloadHandler;
    }

    public void setPlayHandler(Handler playHandler) {
        this.playHandler = playHandler;
    }

    /**
     * The fling check in getView reads this value.
     */
    public synchronized void setScrollState(int scrollState) {
        this.scrollState.set(scrollState);
    }

    public synchronized int getScrollState() {
        return scrollState.get();
    }
}
