/*
 * Stand-in for the Fabric SDK's Kit type, which no registry serves. Crash reporting is not part
 * of this build; a kit is only something Fabric.with accepts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
