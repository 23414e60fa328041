// Stand-in for the Facebook SDK's share API: posts a link for the logged-in user, kept here as the user's
// timeline; without a login it fails.
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public final class ShareApi {
    private static final List<ShareLinkContent> SHARED = new ArrayList<>();

    /** The callback, when given, receives the post id. */
    public static synchronized void share(ShareLinkContent content, FacebookCallback<String> callback) {
        if (LoginManager.getInstance().getAccessToken() == null) {
            if (callback != null) callback.onError(new FacebookException("Sharing needs a logged-in user."));
            return;
        }
        SHARED.add(content);
        if (callback != null) callback.onSuccess(String.valueOf(SHARED.size()));
    }

    /** What was shared so far (for tests and tries). */
    public static synchronized List<ShareLinkContent> getShared() { return new ArrayList<>(SHARED); }
}
