// Stand-in for the phone network behind Firebase phone sign-in: keeps in memory the SMS that
// PhoneAuthProvider "sent", where tests and tries read them as the phone would.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;

public final class SmsOutbox {
    private static final List<Object[]> SENT = new ArrayList<>(); // {number, text, time}

    static synchronized void send(String number, String text) {
        SENT.add(new Object[]{number, text, System.currentTimeMillis()});
    }

    static synchronized int countSince(String number, long time) {
        int n = 0;
        for (Object[] sms : SENT) if (sms[0].equals(number) && (Long) sms[2] >= time) n++;
        return n;
    }

    /** The 6-digit code of the last SMS sent to this number ("+33612345678"), or null. */
    public static synchronized String lastCodeTo(String number) {
        for (int i = SENT.size() - 1; i >= 0; i--) if (SENT.get(i)[0].equals(number)) return ((String) SENT.get(i)[1]).substring(0, 6);
        return null;
    }
}
