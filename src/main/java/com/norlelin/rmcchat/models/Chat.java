/*
 * Empty model class with no fields or methods yet.
 */
package com.norlelin.rmcchat.models;

public class Chat {
}
