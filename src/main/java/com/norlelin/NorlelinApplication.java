/*
 * Keeps the running application object in a static field set in onCreate, loads fonts through
 * UIUtils at startup, and holds one CallHandler reference: initCallHandler ends any existing
 * handler before creating a new one, and endCall ends and clears it.
 */
package com.norlelin;

import android.app.Application;
import android.util.Log;

import com.norlelin.rmcchat.handler.CallHandler;
import com.norlelin.utils.UIUtils;

public class NorlelinApplication extends Application {

    private static NorlelinApplication mInstance;

    CallHandler callHandler;

    public static NorlelinApplication getInstance() {
        return mInstance;
    }
    public void endCall () {
        if (callHandler == null) {
            return;
        }

        Log.v("endCall", "endCall");
        callHandler.endCall();
        // Clearing the field makes a later endCall return early and lets initCallHandler skip its
        // own end step.
        callHandler = null;
    }
    public CallHandler getCallHandler() {
        return callHandler;
    }

    public void initCallHandler() {

        if (callHandler != null) {
            callHandler.endCall();
        }

        callHandler = new CallHandler(getApplicationContext(), "YOUR_API_KEY", "YOUR_SESSION_ID",
                "YOUR_TOKEN");

    }
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        UIUtils.initializeFonts(this);
    }
}
