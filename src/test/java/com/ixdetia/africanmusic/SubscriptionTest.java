/*
 * Covers what happens once an enrolled user has used the free downloads. Listening and downloading
 * are refused with a dialog whose OK opens the subscription page, ten referral points activate a
 * month of access, and an unknown account state refuses once and asks the server again. The
 * helpers are meant to run in order: useFreeSongs spends the free downloads and clears the queued
 * services, refusedThenSubscriptionPage checks the refusal and opens PayOrReferActivity, and
 * referredBy sends a referral from a new account before restoring this one. Calls reach the server
 * in order through the base class, so counts can be read right after idle().
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ixdetia.africanmusic.notifications.MusicPlayService;
import com.ixdetia.africanmusic.shared.AccountsValidator;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.UserAccount;

import org.junit.Test;

public class SubscriptionTest extends SongsTestBase {

    /** The stand-in's three free songs, downloaded from one song page. */
    private void useFreeSongs(SlidingMenuActivity music) {
        // Three download clicks from one song page, each counted by the server, bring the account
        // to the limit.
        DownloadAndPreviewActivity s = song(music, 9);
        for (int i = 0; i < 3; i++) {
            s.findViewById(R.id.download_downloadandpreview).performClick();
            idle();
        }
        assertEquals(3, server.account(Commun.getIDInTable(music)).optInt("downloads"));
        // Clearing the services queued by these downloads means later nextService() checks see
        // only what the refused clicks start.
        shadowOf(app).clearStartedServices();
    }

    /** Listening on a new song page is refused; the dialog's OK opens the subscription page. */
    private PayOrReferActivity refusedThenSubscriptionPage(SlidingMenuActivity music) {
        DownloadAndPreviewActivity s = song(music, 9);
        s.findViewById(R.id.prelisten_downloadandpreview).performClick();
        idle();
        // No service is queued when listening is refused.
        assertNull(nextService());
        assertEquals(s.getString(R.string.accessDeniedUpdate) + ": " + s.getString(R.string.upgradeVersionForMedia), shown());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent i = shadowOf(s).getNextStartedActivity();
        assertStarted(PayOrReferActivity.class, i);
        return start(PayOrReferActivity.class, i);
    }

    /** Another phone (a new account) gives this account's referral code. */
    private static void referredBy(SlidingMenuActivity a, String code) throws Exception {
        UserAccount me = new UserAccount();
        me.userID = Commun.getIDInTable(a);
        me.key = Commun.getKey(a);
        // Clearing the stored id makes requestID create a new account, which then sends the
        // referral carrying the code.
        Commun.setIdInTable(Commun.getGCMPreferences(a), a, "");
        Commun.requestID(a);
        idle();
        call(Commun.createMyFriendReferredMeJSONObject(Commun.getIDInTable(a), code), a);
        // The saved id and key are written back, so the test continues as the referrer.
        Commun.persistUserAccountDetails(me, a);
    }

    private static String activateMonth(PayOrReferActivity p) {
        ((ViewGroup) p.findViewById(R.id.refer_or_pay_has_points)).getChildAt(1).performClick();
        idle();
        return shown();
    }

    @Test
    public void onceTheFreeSongsAreUsedListeningAndDownloadingLeadToTheSubscriptionPage() {
        SlidingMenuActivity music = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        enrol(music);
        useFreeSongs(music);
        PayOrReferActivity p = refusedThenSubscriptionPage(music);
        AccountsValidator v = (AccountsValidator) p.getIntent().getSerializableExtra(Commun.VALIDATOR);
        // Both flags are expected: the free songs are used up and there is no running
        // subscription.
        assertTrue(v.tooMuchSongsFree && v.subExpired);
        assertEquals(3, v.nbrDownSongs);
        assertEquals(View.VISIBLE, p.findViewById(R.id.refer_or_pay_has_no_points).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.refer_or_pay_has_points).getVisibility());

        DownloadAndPreviewActivity s = song(music, 9);
        int downloads = sent("increaseDownloads").size();
        s.findViewById(R.id.download_downloadandpreview).performClick();
        idle();
        assertNull(nextService());
        // A refused download neither starts the service nor counts a download on the server.
        assertEquals(downloads, sent("increaseDownloads").size());
        assertEquals(s.getString(R.string.accessDeniedUpdate) + ": " + s.getString(R.string.upgradeVersionForMedia), shown());
    }

    @Test
    public void tenReferralPointsActivateAMonthAndGiveAccessAgain() throws Exception {
        SlidingMenuActivity music = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        int me = enrol(music);
        // The referral code is built from the account id and then registered on the server as this
        // account's code.
        String code = "R" + me;
        call(Commun.createCreateReferrerJSONObject(code), music);
        useFreeSongs(music);

        referredBy(music, code);
        PayOrReferActivity p = refusedThenSubscriptionPage(music);
        // One referral shows 5 points on the page, and activating with 5 points is refused as too
        // few.
        assertEquals(p.getString(R.string.haveXPoints, 5), text(p, R.id.refer_or_pay_your_points));
        assertEquals(p.getString(R.string.error) + ": " + p.getString(R.string.notEnoughPoints), activateMonth(p));

        referredBy(music, code);
        p = refusedThenSubscriptionPage(music);
        // After a second referral the activation succeeds and spends the points, leaving 0, and
        // listening then starts the service again.
        assertEquals(p.getString(R.string.success) + ": " + p.getString(R.string.now1Month), activateMonth(p));
        assertEquals(0, server.account(me).getInt("points"));
        song(music, 9).findViewById(R.id.prelisten_downloadandpreview).performClick();
        assertStarted(MusicPlayService.class, nextService());

        ((ViewGroup) p.findViewById(R.id.refer_or_pay_has_points).getParent()).getChildAt(2).performClick();
        Intent refer = shadowOf(p).getNextStartedActivity();
        assertStarted(SlidingMenuActivity.class, refer);
        assertEquals(Commun.FRAGMENT_PAGE_REFER, refer.getIntExtra(Commun.WHICH_FRAGMENT, -1));
    }

    @Test
    public void anUnknownAccountStateRefusesAndIsAskedForAgain() {
        SlidingMenuActivity music = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        enrol(music);
        // While offline, listening shows a retry error and starts nothing.
        online(false);
        DownloadAndPreviewActivity s = song(music, 9);
        View listen = s.findViewById(R.id.prelisten_downloadandpreview);
        listen.performClick();
        idle();
        assertEquals(s.getString(R.string.error) + ": " + s.getString(R.string.justRetry), shown());
        assertNull(nextService());
        online(true);
        int asked = sent("getExpirationDateAndNbrDownloads").size();
        listen.performClick();
        idle();
        // Back online, the next click asks the server for the expiration date and download count
        // once, and still starts nothing; the click after that plays.
        assertEquals(asked + 1, sent("getExpirationDateAndNbrDownloads").size());
        assertNull(nextService());
        listen.performClick();
        assertStarted(MusicPlayService.class, nextService());
    }
}
