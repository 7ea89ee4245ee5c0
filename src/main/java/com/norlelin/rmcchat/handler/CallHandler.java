/*
 * Runs one OpenTok video call: the constructor stores the API key, session id and token and
 * connects a session once. When a remote stream arrives, the handler keeps it and opens
 * CallActivity with the Bundle given to setData. acceptCall then subscribes to that stream and
 * publishes the local camera, putting subscriber video in the doctor view and the publisher in the
 * view set by setUserVideoView. A session disconnect broadcasts CallActivity.ACTION_END_CALL, and
 * chat text or file URLs go out as typed session signals.
 */
package com.norlelin.rmcchat.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norlelin.rmcchat.activities.CallActivity;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

public class CallHandler extends BaseCallHandler
        implements PublisherKit.PublisherListener, Session.SessionListener, SubscriberKit.SubscriberListener, SubscriberKit.VideoListener {

    /**
     * Signal types let the receiver tell chat text from file URLs; sendChat and sendFile use them.
     */
    private static final String SIGNAL_TYPE_TEXT = "text";
    private static final String SIGNAL_TYPE_FILE = "file";
    private LinearLayout doctorVideoView;
    /**
     * Local publish states toggled by switchAudio and switchVideo; both start true.
     */
    private boolean mLocalAudio = true;
    private boolean mLocalVideo = true;
    private LinearLayout userVideoView;
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    private Bundle data;


    public CallHandler(Context context, String apiKey, String session_id, String token){
        this.context = context;
        this.apiKey= apiKey;
        this.session_id = session_id;
        this.sessionToken = token;
        init();
    }

    /**
     * Replaces whatever the doctor view holds with the subscriber view, so repeated calls from
     * onConnected and onVideoDataReceived never stack views; doctorVideoView is set by acceptCall,
     * which is also where the subscriber is created.
     */
    private void addVideoView(SubscriberKit subscriber) {
        doctorVideoView.removeAllViews();
        doctorVideoView.addView(subscriber.getView());
    }


    public void init() {

        // The constructor already calls init, so a later call keeps the existing session instead
        // of connecting again.
        if (session == null){
            session = new Session(context, apiKey, session_id);
            session.setSessionListener(this);
            session.connect(sessionToken);
        }

    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.v("TokBox", "onStreamCreated");
        // Records the id of the stream this handler publishes.
        streamID = stream.getStreamId();
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {

    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {

    }

    /**
     * Requires mPublisher; the user view is filled only if setUserVideoView supplied one before
     * acceptCall.
     */
    private void attachUserView() {

        mPublisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

        if (userVideoView != null){
            userVideoView.removeAllViews();
            userVideoView.addView(mPublisher.getView());

        }

    }
    public void acceptCall(LinearLayout doctorVideoView){
        this.doctorVideoView = doctorVideoView;

        userVideoView = userVideoView;

        // The stream comes from onStreamReceived; with no remote stream yet, only the publisher is
        // started.
        if (stream != null){
            mSubscriber = new Subscriber(this.context, stream);
            mSubscriber.setVideoListener(this);
            mSubscriber.setSubscriberListener(this);
            session.subscribe(mSubscriber);
        }

        // Publishes at most once per handler, so repeated acceptCall calls do not create a second
        // publisher.
        if(mPublisher == null) {
            mPublisher = new Publisher(this.context, "myPublisher");
            mPublisher.setPublisherListener(this);
            attachUserView();
            session.publish(mPublisher);
        }
    }

    // SessionListener methods
    @Override
    public void onConnected(Session session) {
        Log.v("TokBox", "onConnected1--"+session.getConnection().getConnectionId());
     }
    @Override
    public void onDisconnected(Session session) {
        Log.v("onDisconnected", ""+session.getSessionId());
        // Tells CallActivity by broadcast that the call ended, whatever caused the disconnect.
        Intent intent = new Intent(CallActivity.ACTION_END_CALL);
        this.context.sendBroadcast(intent);
    }
    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.v("onStreamReceived", ""+session.getSessionId());
        Log.v("TokBox", "onStreamReceived");
        // A second remote stream disconnects the session first, yet the new stream is still stored
        // and the call screen opened again.
        if(this.stream != null){
            endCall();
        }

        this.stream = stream;

        Intent callScreen = new Intent(context, CallActivity.class);
        // NEW_TASK lets startActivity work when the context is not an Activity.
        callScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callScreen.putExtras(data);
        context.startActivity(callScreen);
    }
    @Override
    public void onStreamDropped(Session session, Stream stream) {
        // Losing the remote stream ends the whole call: disconnecting the session leads to
        // onDisconnected and its end-call broadcast.
        session.disconnect();
        Log.v("TokBox", "onStreamDropped");
    }
    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.v("TokBox", "onError");
    }

    public void setUserVideoView(LinearLayout userV) {
        userVideoView = userV;
    }

    public void endCall(){
        if(session != null){
            session.disconnect();
        }
    }

    // SubscriberListener methods
    @Override
    public void onConnected(SubscriberKit subscriberKit) {
        Log.v("TokBox", "onConnected2");

        Log.v("onConnected", ""+subscriberKit.getSession().getSessionId());

        subscriberKit.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

        addVideoView(subscriberKit);

    }
    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {
        Log.v("TokBox", "onDisconnected");
        Log.v("callend", "callend");

    }
    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
        Log.v("onError", ""+subscriberKit.getSession().getSessionId());
    }

    // VideoListener methods
    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        addVideoView(subscriberKit);
        Log.v("TokBox", "onVideoDataReceived");
    }
    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {

    }
    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {

    }
    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {

        Toast.makeText(context,"Video stopped due to slow network connection!", Toast.LENGTH_SHORT).show();

    }
    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {

    }

    /**
     * This Bundle becomes the CallActivity extras when a remote stream arrives.
     */
    public void setData(Bundle b){
        data = b;
    }

    /**
     * Sends the URL itself, not file content, as a file-type signal; skipped when there is no
     * session.
     */
    public void sendFile(String url){
        if (session!= null) {
            session.sendSignal(SIGNAL_TYPE_FILE, url);
        }
    }

    public void sendChat(String message){
        if (session!= null) {
            session.sendSignal(SIGNAL_TYPE_TEXT, message);
        }
    }

    /**
     * Returns true and changes nothing while nothing is published; otherwise flips and returns the
     * new state, e.g. the first call after acceptCall turns video off and returns false, the
     * second turns it on and returns true.
     */
    public boolean switchVideo(){
        if(mPublisher == null){
            return true;
        }

        mLocalVideo = !mLocalVideo;
        mPublisher.setPublishVideo(mLocalVideo);
        return mLocalVideo;
    }

    /**
     * Same pattern as switchVideo, applied to audio.
     */
    public boolean switchAudio(){
        if(mPublisher == null){
            return true;
        }
        mLocalAudio = !mLocalAudio;
        mPublisher.setPublishAudio(mLocalAudio);
        return mLocalAudio;
    }

    public void swapCamera() {
        if(mPublisher != null){
            mPublisher.swapCamera();
        }
    }
}
