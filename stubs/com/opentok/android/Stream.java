/*
 * Stand-in for the OpenTok Android SDK's Stream (the served SDK jar is a shell). Streams are made
 * by the stand-in Session: one for each publish and one for each simulated remote participant.
 */
package com.opentok.android;

import java.util.UUID;

public class Stream {

    private final String streamId = UUID.randomUUID().toString();

    Stream() {
    }

    public String getStreamId() {
        return streamId;
    }
}
