/*
 * Exercises the referral page and the recommend-to-a-friend form end to end against the test
 * backend from AppTestBase, covering invite-code creation, naming a referrer and emailing an
 * invitation. Each test enrols one or more accounts and opens the page through openPage. It drives
 * the widgets through the press helper and then checks the shown text together with the requests
 * recorded by sent(name). Tests that need several users switch between them by rewriting the
 * stored account and the page's own preferences. The order of those switches matters, because the
 * backend judges referrals by which account enrolled first.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.UserAccount;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ReferTest extends AppTestBase {

    /** The app switches to a new account of the stand-in (through requestID), as on a new phone. */
    private static UserAccount newAccount(Activity a) {
        // Storing a blank account makes the app behave as if nothing is enrolled, so the following
        // enrol call creates a fresh user ID instead of reusing the previous one.
        Commun.persistUserAccountDetails(new UserAccount(), a);
        // The referral page keeps the invite code in its own preferences file, which is separate
        // from the account. Clearing it stops the new account from showing the previous account's
        // code.
        a.getSharedPreferences(ReferFragment.class.getSimpleName(), 0).edit().clear().commit();
        UserAccount u = new UserAccount();
        u.userID = enrol(a);
        u.key = Commun.getKey(a);
        // The returned ID and key let a test switch back to this account later with
        // persistUserAccountDetails.
        return u;
    }

    private SlidingMenuActivity refer() {
        return openPage(Commun.FRAGMENT_PAGE_REFER);
    }

    /** Types into the field, presses the button and waits for the answer: the toast, or the new dialog's message. */
    private static String press(Activity a, int field, String value, int button) {
        ((TextView) a.findViewById(field)).setText(value);
        // The dialog and toast count are captured before the click, so the wait below only ends on
        // an answer produced by this click and not on an earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(button).performClick();
        // A ProgressDialog is skipped because it only marks a request in flight; waiting stops at
        // the toast or the result dialog that follows it.
        waitFor(() -> ShadowToast.shownToastCount() > toasts || (ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        // A new toast wins over a dialog, so an answer shown as a toast is returned even if a
        // dialog is also open.
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast()
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String create(Activity r, String code) {
        return press(r, R.id.refer_createinvitecode, code, R.id.refer_create);
    }

    private static String confirm(Activity r, String code) {
        return press(r, R.id.refer_whoreferred, code, R.id.refer_confirm);
    }

    @Test
    public void withoutAnAccountThePageIsNotYetAvailableAndThePlaylistShows() {
        SlidingMenuActivity a = refer();
        // Without an enrolled account the page refuses to open and falls back to the playlists
        // fragment.
        assertEquals(a.getString(R.string.notYetAvailableOnYourDevice), ShadowToast.getTextOfLatestToast());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PlaylistsFragment);
    }

    @Test
    public void aCreatedInviteCodeIsShownSharedAndTheEmailButtonOpensTheRecommendForm() throws Exception {
        enrol(openPage(Commun.FRAGMENT_PAGE_MORE));
        SlidingMenuActivity r = refer();
        assertTrue(shown(r, R.id.refer_invitecodenotexists) && shown(r, R.id.refer_whoreferredcontainer));
        // The code is built from the installation's ID so it cannot collide with codes made by
        // other tests.
        String code = "C" + Commun.getIDInTable(r);
        int counts = sent("getNumberOfReferred").size();
        // The code is typed in lower case, but the request sent below carries the upper-case form,
        // so the app upper-cases codes before sending.
        assertEquals(r.getString(R.string.inviteCodeCreated), create(r, code.toLowerCase()));
        assertEquals(code, sent("createReferrer").get(sent("createReferrer").size() - 1).getString("code"));
        assertTrue(shown(r, R.id.refer_invitecodeexists) && !shown(r, R.id.refer_invitecodenotexists));
        assertEquals(code, text(r, R.id.refer_actualinvitecode));
        // After creating a code, the page asks the backend how many people it has referred.
        waitFor(() -> sent("getNumberOfReferred").size() > counts);

        r.findViewById(R.id.refer_button).performClick();
        // The share button starts a chooser, and the real share intent, including its text, sits
        // inside it as EXTRA_INTENT.
        Intent share = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(r.getString(R.string.smsMessage1) + "\n" + r.getString(R.string.smsMessage2, code),
                share.getStringExtra(Intent.EXTRA_TEXT));

        r.findViewById(R.id.refer_email).performClick();
        assertStarted(RecommendToFriendActivity.class, shadowOf(r).getNextStartedActivity());
    }

    @Test
    public void anInviteCodeMustBeGivenFreeAndWellFormed() {
        Activity a = openPage(Commun.FRAGMENT_PAGE_MORE);
        newAccount(a);
        String taken = "T" + Commun.getIDInTable(a);
        // The first account takes this code, so the second account created below must be refused
        // when it asks for the same one.
        create(refer(), taken);
        newAccount(a);
        SlidingMenuActivity r = refer();
        int before = sent("createReferrer").size();
        assertEquals(r.getString(R.string.inviteCodeCannotBeEmpty), create(r, ""));
        // An empty code is rejected on the device and never reaches the backend.
        assertEquals(before, sent("createReferrer").size());
        assertEquals(r.getString(R.string.inviteCodeAlreadyInUse), create(r, taken));
        // A code containing a dash gets the generic retry message rather than a dedicated one.
        assertEquals(r.getString(R.string.errorOccuredRetry), create(r, "NO-DASH"));
        assertTrue(shown(r, R.id.refer_invitecodenotexists) && !shown(r, R.id.refer_invitecodeexists));
    }

    @Test
    public void whoReferredYouAnswersEachCaseAndHidesTheBoxOnlyOnceAnswered() {
        Activity a = openPage(Commun.FRAGMENT_PAGE_MORE);
        UserAccount old = newAccount(a);
        String oldCode = "O" + old.userID;
        // The old account creates its code before the day passes, so it counts as older than the
        // account created next.
        create(refer(), oldCode);

        UserAccount me = newAccount(a);
        SlidingMenuActivity r = refer();
        create(r, "M" + me.userID);
        int before = sent("myFriendReferredMe").size();
        assertEquals(r.getString(R.string.whoReferredCannotBeEmpty), confirm(r, ""));
        assertEquals(before, sent("myFriendReferredMe").size());
        // An unknown code, the user's own code and the newer user's code are each sent to the
        // backend. The successful call is therefore the fourth recorded after "before", at index
        // before + 3.
        assertEquals(r.getString(R.string.invalidReferrer), confirm(r, "NOBODY" + me.userID));
        // The own code typed with a lower-case letter is still recognised, so the comparison
        // ignores case.
        assertEquals(r.getString(R.string.cannotReferYourself), confirm(r, "m" + me.userID));
        // Moving the backend clock forward by a day makes the account enrolled next newer than
        // "me", which the backend refuses as a referrer.
        server.passDays(1);
        newAccount(a);
        String newerCode = "N" + Commun.getIDInTable(a);
        create(refer(), newerCode);
        // Restores "me" as the current account, so the page reopened below belongs to the user who
        // has not yet named a referrer.
        Commun.persistUserAccountDetails(me, a);
        r = refer();
        assertEquals(r.getString(R.string.newCannotReferOld), confirm(r, newerCode));
        assertTrue(shown(r, R.id.refer_whoreferredcontainer));
        assertEquals(r.getString(R.string.referredAdded), confirm(r, oldCode));
        assertEquals(me.userID, sent("myFriendReferredMe").get(before + 3).optInt("referredID"));
        // The box stays hidden both on the current page and on a freshly opened one, so the
        // answered state is persisted.
        assertTrue(!shown(r, R.id.refer_whoreferredcontainer) && !shown(refer(), R.id.refer_whoreferredcontainer));

        // the referrer sees the count and the points the stand-in gives (5 a referral)
        Commun.persistUserAccountDetails(old, a);
        // newAccount cleared the page's preferences, so the old account's code is written back for
        // its page to show the referral count.
        a.getSharedPreferences(ReferFragment.class.getSimpleName(), 0).edit().putString("invitation_code", oldCode).commit();
        SlidingMenuActivity o = refer();
        waitFor(() -> shown(o, R.id.refer_nbrOfPoints));
        assertEquals(o.getString(R.string.youHaveReferredPerson, "1"), text(o, R.id.refer_youhavereferred));
        assertEquals(o.getString(R.string.youHaveXPoints, "5"), text(o, R.id.refer_nbrOfPoints));
        // Once the referral count is shown, the explanation of invite codes is hidden.
        assertTrue(!shown(o, R.id.refer_invitecodeexplanation));

        // an account older than a month can no longer name its referrer, and the box goes too
        newAccount(a);
        // The clock moves 31 days after enrolment, which puts this new account past the one-month
        // limit for naming a referrer.
        server.passDays(31);
        r = refer();
        assertEquals(r.getString(R.string.moreThanAMonth), confirm(r, oldCode));
        assertTrue(!shown(r, R.id.refer_whoreferredcontainer) && !shown(refer(), R.id.refer_whoreferredcontainer));
    }

    @Test
    public void theRecommendFormSendsTheStoredInviteCodeAndClosesOnSuccess() throws Exception {
        enrol(openPage(Commun.FRAGMENT_PAGE_MORE));
        SlidingMenuActivity r = refer();
        String code = "R" + Commun.getIDInTable(r);
        create(r, code);
        r.findViewById(R.id.refer_email).performClick();
        // The email button opened the recommend form, which is now started from that exact intent.
        RecommendToFriendActivity f = start(RecommendToFriendActivity.class, shadowOf(r).getNextStartedActivity());
        int before = sent("suggestAFriend").size();
        ((TextView) f.findViewById(R.id.myNameRecommendFriend)).setText("Ada");
        ((TextView) f.findViewById(R.id.friendNameRecommendFriend)).setText("Bola");
        ((TextView) f.findViewById(R.id.friendEmailRecommendFriend)).setText("bola@mail.example");
        f.findViewById(R.id.messagesendRecommendFriend).performClick();
        AlertDialog ok = waitForAlert(f.getString(R.string.success));
        assertEquals(f.getString(R.string.messageSentToYourFriend), shadowOf(ok).getMessage().toString());
        // The form sends the invite code stored by the referral page, not text typed into the
        // form.
        assertEquals(code, sent("suggestAFriend").get(before).getString("inviteCode"));
        assertEquals("bola@mail.example", sent("suggestAFriend").get(before).getString("friendEmail"));
        // A successful send also stores the sender's name for later use.
        assertEquals("Ada", Commun.getName(f));
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Closing the success dialog finishes the form.
        assertTrue(f.isFinishing());
    }

    @Test
    public void theRecommendFormChecksEachFieldAndShowsTheServersRefusal() {
        // A stored name is prefilled into the form when it opens.
        Commun.setName(RuntimeEnvironment.getApplication(), "Ada");
        RecommendToFriendActivity f = start(RecommendToFriendActivity.class, new Intent());
        assertEquals("Ada", text(f, R.id.myNameRecommendFriend));
        // Each row leaves exactly one field wrong, matching the message at the same index. The
        // last row's address has no dot in its domain.
        String[][] forms = {{"", "Bola", "bola@mail.example"}, {"Ada", "", "bola@mail.example"}, {"Ada", "Bola", "bola@mail"}};
        int[] messages = {R.string.nameErr, R.string.friendNameErr, R.string.friendEmailErr};
        int before = sent("suggestAFriend").size();
        for (int i = 0; i < forms.length; i++) {
            ((TextView) f.findViewById(R.id.myNameRecommendFriend)).setText(forms[i][0]);
            ((TextView) f.findViewById(R.id.friendNameRecommendFriend)).setText(forms[i][1]);
            assertEquals(f.getString(messages[i]), press(f, R.id.friendEmailRecommendFriend, forms[i][2],
                    R.id.messagesendRecommendFriend));
        }
        // None of the invalid forms reached the backend.
        assertEquals(before, sent("suggestAFriend").size());
        // an invite code the server does not know: it answers false
        f.getSharedPreferences(ReferFragment.class.getSimpleName(), 0).edit().putString("invitation_code", "UNKNOWNCODE").commit();
        assertEquals(f.getString(R.string.somWentWrong), press(f, R.id.friendEmailRecommendFriend, "bola@mail.example",
                R.id.messagesendRecommendFriend));
        // On failure the form stays open so the user can try again.
        assertTrue(!f.isFinishing());
    }
}
