/*
 * Stand-in for the OpenTok Android SDK's SubscriberKit (the served SDK jar is a shell). Nothing is
 * played: the subscriber's view is a plain View. The stand-in Session calls onConnected and then
 * onVideoDataReceived once a subscribe succeeds, onError when it fails, and onDisconnected when
 * the remote participant leaves (Session.simulateRemoteDisconnect).
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriberKit);

        void onDisconnected(SubscriberKit subscriberKit);

        void onError(SubscriberKit subscriberKit, OpentokError opentokError);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriberKit);

        void onVideoDisabled(SubscriberKit subscriberKit, String reason);

        void onVideoEnabled(SubscriberKit subscriberKit, String reason);

        void onVideoDisableWarning(SubscriberKit subscriberKit);

        void onVideoDisableWarningLifted(SubscriberKit subscriberKit);
    }

    private final BaseVideoRenderer renderer;
    private final Stream stream;
    Session session;
    SubscriberListener subscriberListener;
    VideoListener videoListener;

    SubscriberKit(Context context, Stream stream) {
        this.renderer = new BaseVideoRenderer(context);
        this.stream = stream;
    }

    public Stream getStream() {
        return stream;
    }

    /** The session it was subscribed through; null before Session.subscribe. */
    public Session getSession() {
        return session;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        subscriberListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    public View getView() {
        return renderer.getView();
    }
}
