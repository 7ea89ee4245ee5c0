/*
 * Stand-in for the Fabric SDK entry point, which no registry serves. Nothing is reported
 * anywhere, so starting kits does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
