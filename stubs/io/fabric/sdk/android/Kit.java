// Stand-in for Fabric's io.fabric.sdk.android.Kit (crash-report service, not rebuilt): a kit that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
