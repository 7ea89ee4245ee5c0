/*
 * Stand-in for the OpenTok Android SDK's Connection (the served SDK jar is a shell): this client's
 * connection to a stand-in Session, made when the session connects.
 */
package com.opentok.android;

import java.util.UUID;

public class Connection {

    private final String connectionId = UUID.randomUUID().toString();

    Connection() {
    }

    public String getConnectionId() {
        return connectionId;
    }
}
