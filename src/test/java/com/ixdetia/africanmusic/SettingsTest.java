/*
 * Tests the More page and the screens it opens: switching notifications, links to other screens,
 * clearing the cache, and the about and credits dialogs. The click helper presses a view, runs
 * pending main-thread work and returns whichever dialog appeared. pushAllowed builds a new push
 * service and asks it whether notifications are allowed. Because of that, each check reflects the
 * stored setting that both the page and the service read, not state held in a widget.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.ixdetia.africanmusic.notifications.GcmIntentService;
import com.ixdetia.africanmusic.shared.Commun;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class SettingsTest extends AppTestBase {

    /** What the push service decides from the stored setting. */
    private static boolean pushAllowed() {
        // A new service instance is built on each call, so it has nothing cached and reads the
        // stored setting.
        return Robolectric.buildService(GcmIntentService.class).get().isNotificationAllowed();
    }

    private static AlertDialog click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Pending main-thread work is run so that the dialog opened by the click exists before it
        // is fetched.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void notificationsGoOffAfterTheConfirmDialogAndOnAgainForThePushService() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_MORE);
        assertTrue(shown(a, R.id.deactivateNotifications_settings) && !shown(a, R.id.activateNotifications_settings));
        AlertDialog d = click(a, R.id.deactivateNotifications_settings);
        assertEquals(a.getString(R.string.confDisable), shadowOf(d).getTitle().toString());
        // Cancelling the confirmation must leave notifications on and the page unchanged.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(pushAllowed() && shown(a, R.id.deactivateNotifications_settings));
        click(a, R.id.deactivateNotifications_settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(pushAllowed());
        // Turning them off swaps which of the two buttons is visible.
        assertTrue(shown(a, R.id.activateNotifications_settings) && !shown(a, R.id.deactivateNotifications_settings));
        // the page keeps the setting when shown again
        assertTrue(shown(openPage(Commun.FRAGMENT_PAGE_MORE), R.id.activateNotifications_settings));
        // Turning notifications back on takes effect without a confirmation dialog, so no button
        // is pressed here.
        click(a, R.id.activateNotifications_settings);
        assertTrue(pushAllowed() && shown(a, R.id.deactivateNotifications_settings));
    }

    @Test
    public void theMorePageOpensTheOtherScreensAndTheirLinksWork() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_MORE);
        int[] buttons = {R.id.recommend_settings, R.id.contactus_settings, R.id.social_settings,
                R.id.otherapps_settings, R.id.privacyPolicy_settings};
        // This array is paired by index with the buttons above, and started keeps each intent so
        // the social and other-apps screens can be started from them below.
        Class<?>[] screens = {RecommendToFriendActivity.class, ContactUsActivity.class, SocialMediaActivity.class,
                OtherAppsActivity.class, PrivacyPolicyActivity.class};
        Intent[] started = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            started[i] = shadowOf(a).getNextStartedActivity();
            assertStarted(screens[i], started[i]);
        }

        SocialMediaActivity social = start(SocialMediaActivity.class, started[2]);
        ListView pages = social.findViewById(R.id.socialmedia_list);
        // List items are only created once the list is laid out, so they are populated before the
        // first one is read and clicked.
        shadowOf(pages).populateItems();
        assertEquals("Facebook", pages.getAdapter().getItem(0));
        shadowOf(pages).performItemClick(0);
        Intent page = shadowOf(social).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // A social entry opens its page as a web view intent rather than a screen inside the app.
        assertTrue(page.getDataString().contains("facebook"));

        OtherAppsActivity others = start(OtherAppsActivity.class, started[3]);
        others.findViewById(R.id.moreapp_ilooloo).performClick();
        // The other-apps button opens that app's store page through a market link.
        assertEquals("market://details?id=com.ilooloo.android", shadowOf(others).getNextStartedActivity().getDataString());
    }

    @Test
    public void clearCacheEmptiesTheCacheFolderButKeepsNomedia() throws Exception {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_MORE);
        File cache = new File(Environment.getExternalStorageDirectory(), "afrobeat/cache");
        File picture = new File(cache, "others_ilooloo_en");
        // A small file is written into the cache folder so there is something for clearing to
        // remove.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {1, 2, 3});
        }
        click(a, R.id.clearCache_settings);
        assertFalse(picture.exists());
        // Clearing removes cached files but keeps the .nomedia marker that tells the system's
        // media scanner to skip the folder.
        assertTrue(new File(cache, ".nomedia").exists());
    }

    @Test
    public void aboutShowsTheVersionAndCreditsTheDesigner() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_MORE);
        AlertDialog about = click(a, R.id.about_version_settings);
        assertEquals(a.getString(R.string.about), shadowOf(about).getTitle().toString());
        // The about message ends with the version string, and the credits message below opens with
        // the design credit.
        assertTrue(shadowOf(about).getMessage().toString().endsWith("Version 1.0"));
        AlertDialog credits = click(a, R.id.credits_settings);
        assertEquals(a.getString(R.string.credits), shadowOf(credits).getTitle().toString());
        assertTrue(shadowOf(credits).getMessage().toString().startsWith("Design & Conception"));
    }
}
