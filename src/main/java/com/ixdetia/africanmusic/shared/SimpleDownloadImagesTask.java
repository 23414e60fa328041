/*
 * Background task that fetches a bitmap from remoteUrl, optionally through a file cache in the
 * afrobeat/cache folder on external storage. The setters return the task itself so calls can be
 * chained before it runs. checkIfImageInCache turns the cache on, and simplyCache makes a cache
 * hit return null without decoding the file. On a cache miss the image is downloaded and saved
 * under potentialLocalFileName. onPostExecute ignores the result.
 */
package com.ixdetia.africanmusic.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * Aim : Download an image and (optionally) cache it
 */

public class SimpleDownloadImagesTask extends MyAsync<Void, Void, Bitmap> {

	private boolean checkIfImageInCache = false;
	private boolean simplyCache = false;
	private String remoteUrl = "";
	private String potentialLocalFileName = "";

	@Override
	protected Bitmap doInBackground(Void... params) {

		Bitmap bmp;

		if (checkIfImageInCache) {

			String localPath = Environment.getExternalStorageDirectory() + "/afrobeat/cache/" + potentialLocalFileName;

			File localFile = new File(Environment.getExternalStorageDirectory() + "/afrobeat/cache", potentialLocalFileName);
			if (!localFile.exists()) {
				bmp = DownloadImagesTask.download_Image(remoteUrl);
				// A failed download yields null, and nothing is written to the cache.
				if (bmp != null) {
					DownloadImagesTask.saveImageLocally(bmp, localPath);
				}
			} else {
				if (simplyCache) {
					return null; // Not worth continuing if already in the cache...
				} else {
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bmp = BitmapFactory.decodeFile(localPath, bitmapOptions);
				}
			}
		} else {
			// Without the cache check the image is downloaded every time and never saved.
			bmp = DownloadImagesTask.download_Image(remoteUrl);
		}
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
	}

	// Public helper functions...
	public SimpleDownloadImagesTask checkIfImageInCache() {
		checkIfImageInCache = true;
		return this;
	}

	public SimpleDownloadImagesTask simplyCache() {
		simplyCache = true;
		return this;
	}

	public SimpleDownloadImagesTask setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
		return this;
	}

	public SimpleDownloadImagesTask setPotentialLocalFileName(String potentialLocalFileName) {
		this.potentialLocalFileName = potentialLocalFileName;
		return this;
	}

}
