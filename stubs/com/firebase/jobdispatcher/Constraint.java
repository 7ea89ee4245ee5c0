/*
 * Stand-in for firebase-jobdispatcher's Constraint, which no registry serves. Only the network
 * constraint is known to the stand-in dispatcher.
 */
package com.firebase.jobdispatcher;

public final class Constraint {

    /** The job runs only while some network is connected. */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
