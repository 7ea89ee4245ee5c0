/*
 * Stand-in for the Crashlytics kit, which no registry serves. It reports nothing; it exists so
 * that it can be handed to Fabric.with.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
