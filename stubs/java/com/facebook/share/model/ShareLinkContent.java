// Stand-in for the Facebook SDK's share model: a link to post.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final Builder values;

    private ShareLinkContent(Builder values) { this.values = values; }

    public String getContentTitle() { return values.contentTitle; }

    public Uri getContentUrl() { return values.contentUrl; }

    public static final class Builder {
        private String contentTitle, contentDescription;
        private Uri contentUrl, imageUrl;

        public Builder setContentTitle(String title) { contentTitle = title; return this; }

        public Builder setContentDescription(String description) { contentDescription = description; return this; }

        public Builder setContentUrl(Uri url) { contentUrl = url; return this; }

        public Builder setImageUrl(Uri url) { imageUrl = url; return this; }

        /**
         * Unlike the SDK, the built content reads its builder live, so setting a builder value
         * after build() changes that content.
         */
        public ShareLinkContent build() { return new ShareLinkContent(this); }
    }
}
