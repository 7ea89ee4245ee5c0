/*
 * Keeps the Android Context that subclasses hand to their network calls.
 */
package com.norlelin.intractors;

import android.content.Context;

public abstract class BaseInteractor {
    protected Context context;

    public BaseInteractor(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }


}
