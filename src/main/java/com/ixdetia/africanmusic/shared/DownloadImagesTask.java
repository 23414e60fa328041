/*
 * Loads a bitmap for an ImageView in the background and applies it on the UI thread. The view
 * carries the inputs as tags: imageTagOne holds the image URL, imageTagTwo the cache file name and
 * imageTagThree the list position. Builder-style setters, called before execution, choose whether
 * to use the on-disk cache under afrobeat/cache on external storage, whether only to fill the
 * cache, whether to crop the image round, and whether to hide the view when nothing loads.
 */
package com.ixdetia.africanmusic.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImagesTask extends MyAsync<ImageView, java.lang.Void, Bitmap> {
	
	private ImageView imageView = null;
	private boolean removeIfImageUnreachable = false;
	private boolean checkIfImageInCache = false;
	private boolean simplyCache = false;
	/**
	 * The value -1 turns off the check in onPostExecute that the view still shows the same list
	 * row.
	 */
	private int positionInList = -1;
	private boolean roundImage = false;
	
	@Override
	protected Bitmap doInBackground(ImageView... imgView) {
    	Bitmap logo = null;
    	this.imageView = imgView[0];
    	String urlpic = (String)this.imageView.getTag(com.ixdetia.africanmusic.R.string.imageTagOne);
    	
    	// If checkIfImageInCache is true then load image from the cache on external storage if found and exit or if not found download the image then save it to the cache and exit.
    	// If checkIfImageInCache is false load image from web without saving it in phone
    	if (this.checkIfImageInCache == true) {
	    	String path = Environment.getExternalStorageDirectory()+"/afrobeat/cache/"+(String)this.imageView.getTag(com.ixdetia.africanmusic.R.string.imageTagTwo);
	    	File cacheDir = new File(Environment.getExternalStorageDirectory()+"/afrobeat/cache");
    		File imgFile = new File(cacheDir, (String)this.imageView.getTag(com.ixdetia.africanmusic.R.string.imageTagTwo));
	    	// Canonical paths resolve names such as ../, so a file name that leads outside the
	    	// cache folder is still downloaded but never written to disk.
	    	if (!DownloadImagesTask.isInsideFolder(cacheDir, imgFile)) {
	    		return DownloadImagesTask.download_Image(urlpic);
	    	}
	    	if (!imgFile.exists()){
	    		logo = DownloadImagesTask.download_Image(urlpic);
	    		
	    		if (logo != null) {
	    			DownloadImagesTask.saveImageLocally(logo, path);
	    		}
	    		
	    	} else {
	    		if (this.simplyCache == true) {
	    			// When only filling the cache, an existing file is not decoded; the null
	    			// result leaves the view's image as it is.
	    			return null;
	    		}
	    		
	    		BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    		logo = BitmapFactory.decodeFile(path,options);
	    	}
    	} else {
    		logo = DownloadImagesTask.download_Image(urlpic);
    	}
    	
    	return logo;
    }

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			// Recycled list rows may be reassigned while the download runs, so the bitmap is only
			// set if the view's position tag still matches.
			if (this.positionInList == -1 || this.positionInList == (Integer)this.imageView.getTag(com.ixdetia.africanmusic.R.string.imageTagThree)) {
				if (this.roundImage) {
	    			Bitmap bmp = RoundedImageView.getCroppedBitmap(result, 140);
	    			this.imageView.setImageBitmap(bmp);
	    		} else {
	    			this.imageView.setImageBitmap(result);
	    		}
			}
    	} else if (this.removeIfImageUnreachable) {
    		this.imageView.setVisibility(View.GONE);
    	}
	}
	
	public DownloadImagesTask removeIfImageUnreachable() {
		this.removeIfImageUnreachable = true;
		return this;
	}
	
	public DownloadImagesTask checkIfImageInCache() {
		this.checkIfImageInCache = true;
		return this;
	}
	
	public DownloadImagesTask simplyCache() {
		this.simplyCache = true;
		return this;
	}
	
	public DownloadImagesTask setPositionInList(int position) {
		this.positionInList = position;
		return this;
	}
	
	public DownloadImagesTask setRoundedImage() {
		this.roundImage = true;
		return this;
	}
	
	/**
	 * Returns null on any exception or when the stream can't be decoded, and callers treat that as
	 * an unreachable image.
	 */
	protected static Bitmap download_Image(String url) {
		Bitmap bitmap = null;
		URL url2;

		try {
			url2 = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
			InputStream is = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			if (bitmap != null)
				return bitmap;
		} catch (Exception e) {

		}
		return bitmap;
	}
	
	private static boolean isInsideFolder(File base, File file) {
		try {
			// The separator is appended so that a sibling folder such as cache2 does not pass the
			// prefix test for cache.
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	protected static void saveImageLocally(Bitmap bmp, String path) {
		FileOutputStream out = null;
		
		try {
		    out = new FileOutputStream(path);
		    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
		    // Made at least an attempt
		} finally {
		    try{
		        if (out != null ) {
		        	out.close();
		        }
		    } catch(IOException e) {
		        // Nothing to do here
		    }
		}
	}
}
