/*
 * Tests phone-number registration through RegistrationActivity against the test backend and a test
 * SMS outbox. sendCode types a number and triggers the SMS request, typePin enters the code, and
 * onPinStep tells which of the two screen halves is shown. A test reads the code the app "sent"
 * from SmsOutbox, then checks the request to continuePhoneRegistration and what the backend stored
 * for the account. The last test swaps the backend address for a one-shot local server and
 * restores it in a finally block, so the tests that follow still reach the shared backend.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.SmsOutbox;
import com.ixdetia.africanmusic.shared.Crypto;
import com.ixdetia.africanmusic.shared.Commun;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class RegistrationTest extends AppTestBase {

    private static boolean onPinStep(RegistrationActivity a) {
        // The PIN step counts only when the second half is visible and the first is gone. Both
        // checks are needed to tell a completed switch apart from a half-updated screen.
        return a.findViewById(R.id.registration_secondpart).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.registration_firstpart).getVisibility() == View.GONE;
    }

    private static void sendCode(RegistrationActivity a, String number) {
        ((TextView) a.findViewById(R.id.registration_phonenumber)).setText(number);
        // The click handlers are called directly with a null view, so they must not depend on the
        // view argument.
        a.register(null);
        idle();
    }

    private static void typePin(RegistrationActivity a, String pin) {
        ((TextView) a.findViewById(R.id.registration_pinCode)).setText(pin);
        a.validate(null);
        idle();
    }

    private RegistrationActivity open() {
        RegistrationActivity a = start(RegistrationActivity.class, new Intent());
        // Opening waits until enrolment has replaced the default ID, because registering a phone
        // needs a real account.
        waitFor(() -> Commun.getIDInTable(a) != Commun.DEFAULT_USER_AFROBEAT_ANDROID);
        return a;
    }

    @Test
    public void aSongTapRegistersThePhoneThenOpensTheSongPage() {
        SlidingMenuActivity menu = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        ListView list = menu.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        // Tapping a song without a registered phone starts registration instead of the song page.
        RegistrationActivity a = start(RegistrationActivity.class, shadowOf(menu).getNextStartedActivity());
        a.findViewById(R.id.registration_countrycode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6); // France, +33
        sendCode(a, "612345678");
        assertTrue(onPinStep(a));
        assertEquals("612345678", text(a, R.id.registration_phonenumber_readonly));

        // The real code is read back from the outbox under the full international number, country
        // prefix included.
        typePin(a, SmsOutbox.lastCodeTo("+33612345678"));
        waitFor(() -> Commun.isPhoneNumberRegistered(a));
        List<JSONObject> sent = sent("continuePhoneRegistration");
        JSONObject req = sent.get(sent.size() - 1);
        // The country code is sent without its plus sign, and the national number is sent
        // separately from it.
        assertEquals("33", req.optString("userphonecountrycode"));
        assertEquals("612345678", req.optString("userphonenumber"));
        assertFalse(req.optString("tokenID").isEmpty());
        int id = Commun.getIDInTable(a);
        assertEquals("+33612345678", server.account(id).optString("phone"));
        // The backend stores the same user ID that the request carried, and the key it issued is
        // what the app now keeps.
        assertEquals(req.optString("uid"), server.account(id).optString("uid"));
        assertEquals(server.account(id).optString("key"), Commun.getKey(a));
        assertEquals(a.getString(R.string.phoneRegistered), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        shadowOf(list).performItemClick(0);
        // With the phone registered, the same tap now opens the song page.
        assertStarted(DownloadAndPreviewActivity.class, shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAndAWrongPinAreRefusedAndResetGoesBackToTheNumber() {
        RegistrationActivity a = open();
        sendCode(a, "");
        assertEquals(a.getString(R.string.enterPhoneNumber), ShadowToast.getTextOfLatestToast());
        assertFalse(onPinStep(a));

        sendCode(a, "5550001111");
        String code = SmsOutbox.lastCodeTo("+15550001111");
        typePin(a, "");
        assertEquals(a.getString(R.string.enterPinCode), ShadowToast.getTextOfLatestToast());
        // The wrong PIN is chosen so that it can never match the real code, whatever that code is.
        typePin(a, code.equals("000000") ? "111111" : "000000");
        assertEquals(a.getString(R.string.pinCodeInvalid), ShadowToast.getTextOfLatestToast());
        assertFalse(Commun.isPhoneNumberRegistered(a));

        a.reset(null);
        assertFalse(onPinStep(a));
        // A newly opened activity also starts at the number step, so reset cleared the saved
        // progress as well as the screen.
        assertFalse(onPinStep(open()));
        assertNull(Commun.getPhoneNumber(a));
    }

    @Test
    public void thePinStepStaysWhenReopenedAndItsCodeStillSignsIn() {
        RegistrationActivity first = open();
        // The number carries no country prefix; the outbox lookup below uses +1, which is the
        // default country code here.
        sendCode(first, "5550002222");
        RegistrationActivity again = open();
        // A second instance of the activity resumes at the PIN step with the pending number shown
        // read-only.
        assertTrue(onPinStep(again));
        assertEquals("5550002222", text(again, R.id.registration_phonenumber_readonly));

        typePin(again, SmsOutbox.lastCodeTo("+15550002222"));
        waitFor(() -> Commun.isPhoneNumberRegistered(again));
        assertEquals("+15550002222", server.account(Commun.getIDInTable(again)).optString("phone"));
    }

    @Test
    public void verificationFailuresToastAndOnlyTheSmsQuotaTellsTheServer() {
        RegistrationActivity a = open();
        int quota = sent("smsQuotaExceeded").size();
        // A five-digit number fails verification and is reported only as a toast, not to the
        // backend.
        sendCode(a, "12345");
        assertEquals(a.getString(R.string.verificationFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(onPinStep(a));

        // Five successful sends to one number use up its SMS allowance, so the sixth send below is
        // refused.
        for (int i = 0; i < 5; i++) {
            sendCode(a, "5550003333");
            assertTrue(onPinStep(a));
            a.reset(null);
        }
        // The earlier failure left the same toast text behind, so clearing toasts makes the next
        // assertion depend on the sixth send only.
        ShadowToast.reset();
        sendCode(a, "5550003333");
        assertEquals(a.getString(R.string.verificationFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(onPinStep(a));
        // Only the quota failure is reported to the backend, exactly once.
        waitFor(() -> sent("smsQuotaExceeded").size() == quota + 1);
    }

    /** The backend refusing the Firebase token: a one-request server stands for it. */
    @Test
    public void anErrorCodeAnswerShowsTheErrorDialogAndStoresNothing() throws Exception {
        RegistrationActivity a = open();
        int id = Commun.getIDInTable(a);
        sendCode(a, "5550004444");
        // Port 0 lets the system pick a free port, and the backlog 0 uses the default.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", x -> {
            // The body is encrypted the same way as real backend answers, so the app decodes it
            // and reaches the error code rather than failing on the format.
            byte[] b = Crypto.realEncrypt("{\"errorCode\":-10}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        refusing.start();
        // The app reads the backend address from this property on each request, so the PIN check
        // below goes to the refusing server.
        System.setProperty("africanmusic.backend.url", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        try {
            typePin(a, SmsOutbox.lastCodeTo("+15550004444"));
            waitForAlert(a.getString(R.string.error));
        } finally {
            // Restoring the address comes before stopping the server, so later tests reach the
            // shared backend again.
            System.setProperty("africanmusic.backend.url", server.url());
            refusing.stop(0);
        }
        // The error dialog ends with the server's code, so a refusal can be told apart from a
        // network failure.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("(srv code -10)"));
        assertFalse(Commun.isPhoneNumberRegistered(a));
        // The enrolled ID is unchanged and the activity stays open, so the refusal rolled nothing
        // forward.
        assertEquals(id, Commun.getIDInTable(a));
        assertFalse(a.isFinishing());
    }
}
