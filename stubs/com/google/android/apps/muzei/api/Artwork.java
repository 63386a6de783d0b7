// Stand-in for the Muzei API library (muzei-api), which no registry here serves:
// only the members that this app calls.
package com.google.android.apps.muzei.api;

import android.net.Uri;

/** One piece of art that a source publishes: its title, byline and image. */
public class Artwork {

    private final String title;
    private final String byline;
    private final Uri imageUri;

    private Artwork(Builder builder) {
        title = builder.title;
        byline = builder.byline;
        imageUri = builder.imageUri;
    }

    public String getTitle() {
        return title;
    }

    public String getByline() {
        return byline;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public static class Builder {
        private String title;
        private String byline;
        private Uri imageUri;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder byline(String byline) {
            this.byline = byline;
            return this;
        }

        public Builder imageUri(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public Artwork build() {
            return new Artwork(this);
        }
    }
}
