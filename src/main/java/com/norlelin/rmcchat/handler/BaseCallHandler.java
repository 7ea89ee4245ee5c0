/*
 * Holds the context, session, remote stream, credentials and own stream id that CallHandler fills
 * in and uses during a call.
 */
package com.norlelin.rmcchat.handler;

import android.content.Context;

import com.opentok.android.Session;
import com.opentok.android.Stream;

public class BaseCallHandler {
    public Context context;
    public Session session;
    Stream stream;
    public String sessionToken;
    public String apiKey;
    public String session_id;
    public String streamID;
    public Session getSession(){
        return session;
    }
}
