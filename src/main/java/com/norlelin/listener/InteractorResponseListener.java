/*
 * Typed callback reporting a response, a failure message, or an authentication failure.
 */
package com.norlelin.listener;

public interface InteractorResponseListener<T> {

    public void onResponse( T response );

    public void onFailure( String message );

    public void onAuthFailure();

}
