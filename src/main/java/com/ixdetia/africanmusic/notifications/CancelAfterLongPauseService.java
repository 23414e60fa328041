package com.ixdetia.africanmusic.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixdetia.africanmusic.shared.Commun;

/**
 * Started by the alarm MusicPlayService sets when playback pauses (startCountdownTimer) and
 * cancels when it resumes. Five minutes of pause later it stops the player the way the
 * notification's stop button does, with the PRELISTEN_STOP broadcast.
 */
public class CancelAfterLongPauseService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MusicPlayService.mediaPlayer != null && MusicPlayService.isOnPause) {
            Intent stopIntent = new Intent();
            stopIntent.setAction(Commun.PRELISTEN_STOP);
            sendBroadcast(stopIntent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
