/*
 * Tests the book-a-DJ form on the sliding-menu page. The fill helper types five values into the
 * form fields and presses the book button, and each test then checks the dialog that follows and
 * the requests recorded under "bookDJ". A good booking must send the e-mail and a message built
 * from the event fields, and must keep name and e-mail for the next form. One dialog exists per
 * empty or bad field. A refusal must leave the form filled and no name stored.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.ixdetia.africanmusic.shared.Commun;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BookDJTest extends AppTestBase {

    /**
     * Order matters: values[i] of fill goes into FIELDS[i], and the rows of the validation test
     * break these fields in this same order.
     */
    private static final int[] FIELDS = {R.id.book_name, R.id.book_email, R.id.book_venuecity, R.id.book_venuedate,
            R.id.book_venuedetails};

    /**
     * Needs at least five values: fewer throw ArrayIndexOutOfBoundsException and extra ones are
     * ignored. It returns the activity it was given, so a call can wrap openPage directly.
     */
    private static SlidingMenuActivity fill(SlidingMenuActivity a, String... values) {
        for (int i = 0; i < FIELDS.length; i++)
            ((TextView) a.findViewById(FIELDS[i])).setText(values[i]);
        a.findViewById(R.id.book_bookbutton).performClick();
        return a;
    }

    @Test
    public void aGoodBookingIsSentThenNameAndEmailStayAndTheEventFieldsClear() throws Exception {
        // The count is taken first so that get(before) picks the request this test caused,
        // whatever earlier tests recorded.
        int before = sent("bookDJ").size();
        SlidingMenuActivity a = fill(openPage(Commun.FRAGMENT_PAGE_BOOK_DJ), "Ada", "ada@mail.example", "Lagos", "12 May", "A wedding");
        AlertDialog ok = waitForAlert(a.getString(R.string.success));
        JSONObject req = sent("bookDJ").get(before);
        assertEquals("ada@mail.example", req.getString("email"));
        // The message puts city and date on labelled lines, then a blank line, then the details:
        // "Lagos", "12 May" and "A wedding" give exactly this string.
        assertEquals("Event location : Lagos\nEvent date : 12 May\n\nA wedding", req.getString("message"));
        // The form is only reset once the success dialog's positive button is pressed and the
        // looper has run, so the field checks come after idle().
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ada", text(a, R.id.book_name));
        assertEquals("ada@mail.example", text(a, R.id.book_email));
        // Joining the three event fields checks in one assertion that all of them are empty.
        assertEquals("", text(a, R.id.book_venuecity) + text(a, R.id.book_venuedate) + text(a, R.id.book_venuedetails));
        // the stored name and e-mail fill the next form
        SlidingMenuActivity again = openPage(Commun.FRAGMENT_PAGE_BOOK_DJ);
        assertEquals("Ada", text(again, R.id.book_name));
        assertEquals("ada@mail.example", text(again, R.id.book_email));
    }

    @Test
    public void eachEmptyOrBadFieldHasItsOwnDialogAndNothingIsSent() {
        // Each row breaks exactly one field, in FIELDS order, so row i must raise messages[i];
        // "ada@mail" is expected to fail the e-mail check.
        String[][] forms = {{"", "ada@mail.example", "Lagos", "12 May", "A wedding"},
                {"Ada", "ada@mail", "Lagos", "12 May", "A wedding"},
                {"Ada", "ada@mail.example", "", "12 May", "A wedding"},
                {"Ada", "ada@mail.example", "Lagos", "", "A wedding"},
                {"Ada", "ada@mail.example", "Lagos", "12 May", ""}};
        int[] messages = {R.string.nameErr, R.string.emailErr, R.string.venuePlaceErr, R.string.venueDateErr,
                R.string.venuedetailsErr};
        int before = sent("bookDJ").size();
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_BOOK_DJ);
        // The same activity is reused, and fill overwrites all five fields, so one row's bad value
        // never carries into the next row.
        for (int i = 0; i < forms.length; i++) {
            fill(a, forms[i]);
            idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.missingData), shadowOf(d).getTitle().toString());
            assertEquals(a.getString(messages[i]), shadowOf(d).getMessage().toString());
        }
        // After all five refused forms, the number of recorded "bookDJ" requests must not have
        // grown.
        assertEquals(before, sent("bookDJ").size());
    }

    @Test
    public void aRefusedBookingSaysRetryAndKeepsTheFormAndTheStoredName() {
        // a blank name passes the app's check (only empty fails) but not the server's
        SlidingMenuActivity a = fill(openPage(Commun.FRAGMENT_PAGE_BOOK_DJ), "  ", "ada@mail.example", "Lagos", "12 May", "A wedding");
        // The refusal arrives as an error dialog whose message asks for a retry.
        AlertDialog d = waitForAlert(a.getString(R.string.error));
        assertEquals(a.getString(R.string.messageNotSentRetry), shadowOf(d).getMessage().toString());
        // The event fields keep what was typed, unlike after a success.
        assertEquals("Lagos", text(a, R.id.book_venuecity));
        // The blank name must not have been stored after the refused send.
        assertTrue(Commun.getName(a).isEmpty());
    }
}
