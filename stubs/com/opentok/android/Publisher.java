/*
 * Stand-in for the OpenTok Android SDK's camera Publisher (the served SDK jar is a shell). There
 * is no camera; see PublisherKit.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public Publisher(Context context, String name) {
        super(context);
    }

    /** The stand-in has no camera to swap. */
    public void swapCamera() {
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context, null);
        }
    }
}
