/*
 * Single-method callback that hands one result of type T to its receiver.
 */
package com.norlelin.listener;

public interface ActivityUIResponseListener<T> {

  void result( T entity );

}
