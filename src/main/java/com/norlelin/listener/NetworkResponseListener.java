/*
 * Callback reporting a raw string response, a failure message, or an authentication failure.
 */
package com.norlelin.listener;

public interface NetworkResponseListener {

    public void onResponse( String response );

    public void onFailure( String message );

    public void onAuthFailure();
}
