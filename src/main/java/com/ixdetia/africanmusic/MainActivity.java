package com.ixdetia.africanmusic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ixdetia.africanmusic.shared.Commun;

/**
 * Splash screen. It fades the picture into colour and then opens the sliding menu, or goes
 * straight there while audio is playing.
 */
public class MainActivity extends AppCompatActivity
{
	private static final long GORIGHTAWAY = 0;
	private static final long SPLASHTIME = 2500;
	private static final int STOPSPLASH = 0;
	
	private ImageView screenSplashImage;
	private float saturation = 0;
	private CountDownTimer timer;
	private ColorMatrix matrix = new ColorMatrix();

	
	
	/**
	 * Opens the sliding menu screen when the splash ends.
	 */
	@SuppressLint("HandlerLeak")
	private Handler splashHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// finish() keeps Back from returning to the splash.
			case STOPSPLASH:
			{
				/* Create an Intent that will start the next Activity. */
				Intent myIntent = new Intent(getApplicationContext(), SlidingMenuActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.this.startActivity(myIntent);
				MainActivity.this.finish();
			}
			}
			super.handleMessage(msg);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set splash layout
		setContentView(R.layout.activity_main);

		// Splash picture, hidden for now
		screenSplashImage = (ImageView) findViewById(R.id.screensplashimage);
		// Stays hidden when audio is playing and the fade is skipped.
		screenSplashImage.setVisibility(View.GONE);
		getSupportActionBar().hide();
		
		// Send message to trigger slide menu
		Message msg;
		msg = new Message();
		msg.what = STOPSPLASH;
		if (Commun.anAudioSourceIsPlaying())
		{
			// Even with zero delay the message is posted, so onCreate completes before navigation.
			splashHandler.sendMessageDelayed(msg, GORIGHTAWAY);
		}
		else
		{
			// Fade the picture from black and white to full colour
			screenSplashImage.setVisibility(View.VISIBLE);
			// A 2000 ms run at 25 ms ticks gives about 80 steps of 0.0125, which is 1.0. Each tick
			// applies the value before raising it, so the first frame is greyscale.
			timer = new CountDownTimer(2000, 25)
			{
				public void onTick(long millisUntilFinished) {
					setSaturation();
					saturation += 0.0125f;
				}
				public void onFinish() {
					// Pinned to 1.0 because the tick count can fall short.
					saturation = 1.0f;
					setSaturation();
				}
			}.start();
			// 2500 ms leaves about 500 ms of full colour after the 2000 ms fade.
			splashHandler.sendMessageDelayed(msg, SPLASHTIME);
		}
		
		// Force allow notifications
		SharedPreferences.Editor ed = getSharedPreferences(SettingsFragment.class.getSimpleName(), Context.MODE_PRIVATE).edit();
		ed.putBoolean(Commun.NOTIFICATIONS_ALLOWED, true);
		ed.commit();
	}
	
	/**
	 * Leaving the splash (Back, or another app coming to the front) drops the pending switch to the
	 * sliding menu; coming back to the splash sends it again.
	 */
	@Override
	protected void onStop()
	{
		splashHandler.removeMessages(STOPSPLASH);
		super.onStop();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		splashHandler.sendEmptyMessage(STOPSPLASH);
	}
	
	
	
	private void setSaturation()
	{
		matrix.setSaturation(saturation);
		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);			
		screenSplashImage.setColorFilter(cf);
	}
}
