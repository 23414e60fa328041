// Stand-in for the Facebook SDK's share API: posts a link for the logged-in user, kept here as the user's
// timeline; without a login nothing is posted.
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public final class ShareApi {
    private static final List<ShareLinkContent> SHARED = new ArrayList<>();

    /** The app gives no callback, so a share without a login is only left out. */
    public static synchronized void share(ShareLinkContent content, FacebookCallback<String> callback) {
        if (LoginManager.getInstance().getAccessToken() != null) SHARED.add(content);
    }

    /** What was shared so far (for tests and tries). */
    public static synchronized List<ShareLinkContent> getShared() { return new ArrayList<>(SHARED); }
}
