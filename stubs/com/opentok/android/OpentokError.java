/*
 * Stand-in for the OpenTok Android SDK's error type (the served SDK jar is a shell). The stand-in
 * Session reports the few failures a local session can have.
 */
package com.opentok.android;

public class OpentokError {

    public enum Domain {
        SessionErrorDomain,
        PublisherErrorDomain,
        SubscriberErrorDomain
    }

    public enum ErrorCode {
        /** connect was given no token. */
        ConnectionFailed,
        /** publish or subscribe on a session that is not connected. */
        NotConnected,
        /** subscribe to a stream that is not (or no longer) in the session. */
        StreamNotFound
    }

    private final Domain errorDomain;
    private final ErrorCode errorCode;
    private final String message;

    OpentokError(Domain errorDomain, ErrorCode errorCode, String message) {
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.message = message;
    }

    public Domain getErrorDomain() {
        return errorDomain;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
