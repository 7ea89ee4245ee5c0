/*
 * Stand-in for the OpenTok Android SDK's video renderer. The served SDK jar is a shell (its
 * implementation classes and native libraries are not served), so the video service is replaced
 * by a local stand-in. Its renderer shows no video: its view is a plain View.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class BaseVideoRenderer {

    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    private final View view;

    BaseVideoRenderer(Context context) {
        view = new View(context);
    }

    /** The plain view draws no video, so there is nothing to scale or fill. */
    public void setStyle(String key, String value) {
    }

    View getView() {
        return view;
    }
}
