/*
 * Manages video for one call through a single shared instance: the activity registers its
 * publisher and subscriber containers with provideContext, then initializeSession connects. The
 * first remote stream is subscribed and shown in the subscriber container, and every remote stream
 * arrival publishes a fresh local camera view. Session and subscriber disconnects are both
 * reported to the currently bound activity's onDisconnect. Media controls and endCall act on the
 * current publisher and subscriber, while pause, resume and disconnect are forwarded to the
 * session.
 */
package com.norlelin.rmcchat.services;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.norlelin.rmcchat.activities.BaseCallActivity;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

/**
 * Process-wide singleton around one OpenTok session. Disconnect callbacks go to the
 * BaseCallActivity that asked for it last.
 */
public class ChatService implements  PublisherKit.PublisherListener, Session.SessionListener, SubscriberKit.SubscriberListener, SubscriberKit.VideoListener {
    private final String LOG_TAG = "ChatService";

    private Publisher mPublisher;
    private Subscriber mSubscriber;
    private Session mSession;

    /**
     * Containers belong to the calling activity; either may be null, and then its view is simply
     * not attached.
     */
    private FrameLayout mPublisherViewContainer;
    private FrameLayout mSubscriberViewContainer;
    private static ChatService mInstance;
    /**
     * Rebound on each getInstance call; receives onDisconnect from both the session and the
     * subscriber disconnect callbacks.
     */
    private BaseCallActivity baseActivity;
    /**
     * Set from baseActivity only in provideContext, so it keeps the activity current at that call
     * even after getInstance rebinds baseActivity; it builds the session, subscriber and
     * publisher.
     */
    private Context mContext;
    private ChatService(BaseCallActivity baseActivity){
        this.baseActivity = baseActivity;
    }

    /**
     * Later calls return the existing instance, now bound to the given activity.
     */
    public static ChatService getInstance(BaseCallActivity baseActivity){
        if (mInstance == null)
            mInstance = new ChatService(baseActivity);
        mInstance.baseActivity = baseActivity;

        return mInstance;
    }

    //  Call this method once we need the services of the chat call
    public void provideContext(FrameLayout publisherViewContainer, FrameLayout subscriberViewContainer){
        mPublisherViewContainer = publisherViewContainer;
        mSubscriberViewContainer = subscriberViewContainer;
        mContext = baseActivity;
    }

    //  Calling this method starts the session with the given session id and token
    public void initializeSession(String apiKey, String sessionId, String token) {
        // Uses mContext from provideContext. A new session has no subscriber yet.
        mSubscriber = null;
        // Any earlier mSession is overwritten here without being disconnected.
        mSession = new Session.Builder(mContext, apiKey, sessionId).build();
        mSession.setSessionListener(this);
        mSession.connect(token);
    }

    private void showOpenTokError(OpentokError opentokError) {
    }


    @Override
    public void onConnected(Session session) {
        Log.d(LOG_TAG, "onConnected: Connected to session: " + session.getSessionId());
        
    }

    @Override
    public void onDisconnected(Session session) {
        Log.e(LOG_TAG, "onDisconnected: Disconnected from session: " + session.getSessionId());
        if (baseActivity != null){
            Log.e(LOG_TAG, "onDisconnected: for child activity");
            baseActivity.onDisconnect();
        }
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.d(LOG_TAG, "onStreamReceived: New Stream Received " + stream.getStreamId() + " in session: " + session.getSessionId());

        // Only one remote stream is subscribed at a time; later streams are ignored until
        // onStreamDropped clears mSubscriber for the subscribed stream.
        if (mSubscriber == null) {
            mSubscriber = new Subscriber.Builder(mContext, stream).build();
            // Fill scaling makes the video cover the whole container.
            mSubscriber.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
            mSubscriber.setVideoListener(this);
            mSubscriber.setSubscriberListener(this);
            // The subscriber's view is attached later, in onConnected and onVideoDataReceived.
            mSession.subscribe(mSubscriber);

        }

        // Publishing starts only once a remote stream arrives. Each arrival unpublishes any previous
        // publisher, builds a new one and replaces mPublisher.
        if (mPublisher != null) {
            mSession.unpublish(mPublisher);
        }
        mPublisher = new Publisher.Builder(mContext).build();
        mPublisher.setPublisherListener(this);
        mPublisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);

        // Without a container the camera is still published, just with no local preview.
        if (mPublisherViewContainer != null){
            mPublisherViewContainer.removeAllViews();
            mPublisherViewContainer.addView(mPublisher.getView());
        }

        mSession.publish(mPublisher);
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.d(LOG_TAG, "onStreamDropped: Stream Dropped: " + stream.getStreamId() +" in session: " + session.getSessionId());

        // Compares stream ids, so a drop of any other stream leaves the subscriber in place;
        // clearing it lets the next received stream be subscribed.
        if (mSubscriber != null && stream.getStreamId().equals(mSubscriber.getStream().getStreamId())) {
            mSubscriber = null;
            if (mSubscriberViewContainer != null) {
                mSubscriberViewContainer.removeAllViews();
            }
        }

    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.e(LOG_TAG, "onError: " + opentokError.getErrorDomain() + " : " +
                opentokError.getErrorCode() +  " - " + opentokError.getMessage() + " in session: " + session.getSessionId());

        showOpenTokError(opentokError);
    }


    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        Log.d(LOG_TAG, "onConnected: Subscriber connected. Stream: " + subscriberKit.getStream().getStreamId());
        subscriberKit.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        // Each connect replaces the container's content, so only the current subscriber view is
        // shown.
        if (mSubscriberViewContainer != null){
            mSubscriberViewContainer.removeAllViews();
            mSubscriberViewContainer.addView(subscriberKit.getView());
        }

    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        // A subscriber disconnect is reported exactly like a session disconnect, so the activity's
        // onDisconnect can run for either event.
        Log.e(LOG_TAG, "onDisconnected: Subscriber disconnected. Stream: " + subscriberKit.getStream().getStreamId());
        if (baseActivity != null){
            Log.e(LOG_TAG, "onDisconnected: for child activity");
            baseActivity.onDisconnect();
        }

    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        Log.e(LOG_TAG, "onError: " + opentokError.getErrorDomain() + " : " +
                opentokError.getErrorCode() +  " - " + opentokError.getMessage() );

        showOpenTokError(opentokError);
    }


    /**
     * Re-attaches on every video data event, removing the previous view first so it is not added
     * twice.
     */
    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        if (mSubscriberViewContainer != null){
            mSubscriberViewContainer.removeAllViews();
            mSubscriberViewContainer.addView(subscriberKit.getView());
        }

    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {

    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {

    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {

    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {

    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.d(LOG_TAG, "onStreamCreated: Publisher Stream Created. Own stream " + stream.getStreamId());

    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.d(LOG_TAG, "onStreamDestroyed: Publisher Stream Destroyed. Own stream " + stream.getStreamId());


    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.e(LOG_TAG, "onError: " + opentokError.getErrorDomain() + " : " +
                opentokError.getErrorCode() +  " - " + opentokError.getMessage() );
        showOpenTokError(opentokError);
    }


    /**
     * mute, unMute, hideCamera, unHideCamera and swapCamera use mPublisher directly, and it is
     * created only in onStreamReceived, so they need a remote stream to have arrived first.
     */
    public void mute(){
        mPublisher.setPublishAudio(false);
    }

    public void unMute(){
        mPublisher.setPublishAudio(true);

    }

    public void hideCamera(){
        mPublisher.setPublishVideo(false);
    }

    public void unHideCamera(){
        mPublisher.setPublishVideo(true);
    }

    public void swapCamera(){
        mPublisher.swapCamera();
    }

    /**
     * Forwards activity pause and resume to the session; both do nothing before initializeSession.
     */
    public void sessionPause(){
        if (mSession != null){
            mSession.onPause();
        }
    }

    public void sessionResume(){
        if (mSession != null){
            mSession.onResume();
        }
    }

    public void sessionDisconnect(){
        if (mSession != null){
            mSession.disconnect();
        }
    }

    /**
     * Stops media both ways but leaves the session connected and mSubscriber and mPublisher set;
     * sessionDisconnect ends the connection separately.
     */
    public void endCall(){
        if (mSession == null)
            return;

        if (mSubscriber != null) {
            mSession.unsubscribe(mSubscriber);
        }

        if (mPublisher != null) {
            mSession.unpublish(mPublisher);
        }
    }

}
