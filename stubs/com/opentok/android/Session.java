/*
 * Stand-in for the OpenTok Android SDK's Session. The served SDK jar is a shell (its implementation
 * classes and native libraries are not served), so this is a local stand-in of the video service:
 * no server is reached and no media flows. Every listener call is posted to the main looper.
 * - connect(token): onConnected (onError if the token is empty).
 * - publish: makes the publisher's Stream and calls its onStreamCreated; unpublish calls
 *   onStreamDestroyed.
 * - subscribe to a remote stream: the subscriber's onConnected, then onVideoDataReceived.
 * - disconnect: unpublishes and calls onDisconnected.
 * - sendSignal: delivered to this session's SignalListener (signals reach the sender too).
 * A remote participant is simulated for tests and demos: simulateRemoteStream() joins one
 * (onStreamReceived) and simulateRemoteDisconnect() lets every remote participant leave (their
 * subscribers' onDisconnected, then onStreamDropped). getConnected(sessionId) finds a connected
 * session for code that does not hold it.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError opentokError);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private static final List<Session> CONNECTED_SESSIONS = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private int state = DISCONNECTED;
    private Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();
    private final List<Stream> remoteStreams = new ArrayList<>();

    public Session(Context context, String apiKey, String sessionId) {
        this.sessionId = sessionId;
    }

    /** The most recently connected session with this id that is still connected, or null. */
    public static Session getConnected(String sessionId) {
        synchronized (CONNECTED_SESSIONS) {
            for (int i = CONNECTED_SESSIONS.size() - 1; i >= 0; i--) {
                Session session = CONNECTED_SESSIONS.get(i);
                if (sessionId == null ? session.sessionId == null : sessionId.equals(session.sessionId)) {
                    return session;
                }
            }
        }
        return null;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** This client's connection; null while not connected. */
    public Connection getConnection() {
        return connection;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    public void connect(final String token) {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        post(() -> {
            if (state != CONNECTING) {
                return;
            }
            if (token == null || token.isEmpty()) {
                state = DISCONNECTED;
                if (sessionListener != null) {
                    sessionListener.onError(this, new OpentokError(OpentokError.Domain.SessionErrorDomain,
                            OpentokError.ErrorCode.ConnectionFailed, "No token"));
                }
                return;
            }
            state = CONNECTED;
            connection = new Connection();
            synchronized (CONNECTED_SESSIONS) {
                CONNECTED_SESSIONS.add(this);
            }
            if (sessionListener != null) {
                sessionListener.onConnected(this);
            }
        });
    }

    public void disconnect() {
        if (state == DISCONNECTED) {
            return;
        }
        boolean wasConnected = state == CONNECTED;
        for (PublisherKit publisher : new ArrayList<>(publishers)) {
            unpublish(publisher);
        }
        subscribers.clear();
        remoteStreams.clear();
        connection = null;
        state = DISCONNECTED;
        synchronized (CONNECTED_SESSIONS) {
            CONNECTED_SESSIONS.remove(this);
        }
        if (wasConnected) {
            post(() -> {
                if (sessionListener != null) {
                    sessionListener.onDisconnected(this);
                }
            });
        }
    }

    /** Nothing is captured or played, so there is nothing to pause. */
    public void onPause() {
    }

    public void onResume() {
    }

    public void publish(final PublisherKit publisher) {
        if (state != CONNECTED) {
            post(() -> {
                if (publisher.publisherListener != null) {
                    publisher.publisherListener.onError(publisher, new OpentokError(OpentokError.Domain.PublisherErrorDomain,
                            OpentokError.ErrorCode.NotConnected, "The session is not connected"));
                }
            });
            return;
        }
        if (publishers.contains(publisher)) {
            return;
        }
        final Stream stream = new Stream();
        publisher.stream = stream;
        publishers.add(publisher);
        post(() -> {
            if (publisher.publisherListener != null) {
                publisher.publisherListener.onStreamCreated(publisher, stream);
            }
        });
    }

    public void unpublish(final PublisherKit publisher) {
        if (!publishers.remove(publisher)) {
            return;
        }
        final Stream stream = publisher.stream;
        publisher.stream = null;
        post(() -> {
            if (publisher.publisherListener != null) {
                publisher.publisherListener.onStreamDestroyed(publisher, stream);
            }
        });
    }

    public void subscribe(final SubscriberKit subscriber) {
        subscriber.session = this;
        if (state != CONNECTED || !remoteStreams.contains(subscriber.getStream())) {
            final OpentokError error = state != CONNECTED
                    ? new OpentokError(OpentokError.Domain.SubscriberErrorDomain, OpentokError.ErrorCode.NotConnected,
                            "The session is not connected")
                    : new OpentokError(OpentokError.Domain.SubscriberErrorDomain, OpentokError.ErrorCode.StreamNotFound,
                            "The stream is not in the session");
            post(() -> {
                if (subscriber.subscriberListener != null) {
                    subscriber.subscriberListener.onError(subscriber, error);
                }
            });
            return;
        }
        if (subscribers.contains(subscriber)) {
            return;
        }
        subscribers.add(subscriber);
        post(() -> {
            if (!subscribers.contains(subscriber)) {
                return;
            }
            if (subscriber.subscriberListener != null) {
                subscriber.subscriberListener.onConnected(subscriber);
            }
            if (subscriber.videoListener != null) {
                subscriber.videoListener.onVideoDataReceived(subscriber);
            }
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
        subscribers.remove(subscriber);
    }

    public void sendSignal(final String type, final String data) {
        if (state != CONNECTED) {
            return;
        }
        final Connection from = connection;
        post(() -> {
            if (signalListener != null) {
                signalListener.onSignalReceived(this, type, data, from);
            }
        });
    }

    /**
     * Lets a remote participant join this connected session: makes its stream and calls
     * onStreamReceived (posted to the main looper). Returns the stream.
     */
    public Stream simulateRemoteStream() {
        if (state != CONNECTED) {
            throw new IllegalStateException("The session is not connected");
        }
        final Stream stream = new Stream();
        remoteStreams.add(stream);
        post(() -> {
            if (sessionListener != null) {
                sessionListener.onStreamReceived(this, stream);
            }
        });
        return stream;
    }

    /**
     * Lets every remote participant leave: each subscriber to their streams gets onDisconnected,
     * then each stream is dropped with onStreamDropped (all posted to the main looper). The local
     * session stays connected.
     */
    public void simulateRemoteDisconnect() {
        for (final Stream stream : new ArrayList<>(remoteStreams)) {
            remoteStreams.remove(stream);
            for (final SubscriberKit subscriber : new ArrayList<>(subscribers)) {
                if (subscriber.getStream() == stream) {
                    subscribers.remove(subscriber);
                    post(() -> {
                        if (subscriber.subscriberListener != null) {
                            subscriber.subscriberListener.onDisconnected(subscriber);
                        }
                    });
                }
            }
            post(() -> {
                if (sessionListener != null) {
                    sessionListener.onStreamDropped(this, stream);
                }
            });
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static class Builder {

        private final Context context;
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(context, apiKey, sessionId);
        }
    }
}
