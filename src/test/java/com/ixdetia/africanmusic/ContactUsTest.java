/*
 * Tests the contact form. The fill helper starts a new ContactUsActivity, types name, e-mail and
 * message, and presses send. One test expects the success dialog and the name in the "contactUs"
 * request. The other expects an empty name to raise the missing-data dialog with the name error
 * and to record no request.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

public class ContactUsTest extends AppTestBase {

    /**
     * Each call starts a fresh activity, so the tests share no typed text.
     */
    private ContactUsActivity fill(String name, String email, String message) {
        ContactUsActivity a = start(ContactUsActivity.class, new Intent());
        ((TextView) a.findViewById(R.id.contactus_name)).setText(name);
        ((TextView) a.findViewById(R.id.contactus_email)).setText(email);
        ((TextView) a.findViewById(R.id.contactus_message)).setText(message);
        a.findViewById(R.id.contactus_send).performClick();
        return a;
    }

    @Test
    public void aFilledFormReachesTheServerAndShowsSuccess() {
        // Counting first lets get(before) find this test's request among those sent earlier.
        int before = sent("contactUs").size();
        ContactUsActivity a = fill("Ada", "ada@mail.example", "Hello there");
        waitForAlert(a.getString(R.string.success));
        assertEquals("Ada", sent("contactUs").get(before).optString("name"));
    }

    @Test
    public void anEmptyNameShowsTheMissingDataDialogAndSendsNothing() {
        int before = sent("contactUs").size();
        ContactUsActivity a = fill("", "ada@mail.example", "Hello there");
        AlertDialog d = waitForAlert(a.getString(R.string.missingData));
        assertEquals(a.getString(R.string.nameErr), shadowOf(d).getMessage().toString());
        // An unchanged count shows that the refused form sent nothing.
        assertEquals(before, sent("contactUs").size());
    }
}
