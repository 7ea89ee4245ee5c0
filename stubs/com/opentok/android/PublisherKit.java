/*
 * Stand-in for the OpenTok Android SDK's PublisherKit (the served SDK jar is a shell). Nothing is
 * captured: the publisher's view is a plain View, hidden while video publishing is off. The
 * stand-in Session calls the listener when the publisher's stream is created or destroyed.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisherKit, Stream stream);

        void onStreamDestroyed(PublisherKit publisherKit, Stream stream);

        void onError(PublisherKit publisherKit, OpentokError opentokError);
    }

    private final BaseVideoRenderer renderer;
    PublisherListener publisherListener;
    Stream stream;

    PublisherKit(Context context) {
        renderer = new BaseVideoRenderer(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    public View getView() {
        return renderer.getView();
    }

    /** No audio is captured by the stand-in, so muting changes nothing that can be heard. */
    public void setPublishAudio(boolean publishAudio) {
    }

    public void setPublishVideo(boolean publishVideo) {
        renderer.getView().setVisibility(publishVideo ? View.VISIBLE : View.INVISIBLE);
    }
}
