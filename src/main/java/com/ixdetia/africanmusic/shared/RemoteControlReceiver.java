/*
 * Turns media button broadcasts into the app's own prelisten broadcasts. On a key-down for next,
 * previous or play/pause, it sends an intent with the matching Commun action. Any other action or
 * key code is ignored.
 */
package com.ixdetia.africanmusic.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String intentAction = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down is handled, so a press and its release, which arrive as two
            // broadcasts, trigger a single action. A broadcast without a key event is dropped.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            Intent intentToSend = new Intent();
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    intentToSend.setAction(Commun.PRELISTEN_NEXT);
                    context.sendBroadcast(intentToSend);
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    intentToSend.setAction(Commun.PRELISTEN_PREVIOUS);
                    context.sendBroadcast(intentToSend);
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    intentToSend.setAction(Commun.PRELISTEN_PLAY_PAUSE);
                    context.sendBroadcast(intentToSend);
                    break;
            }
        }
    }
}
