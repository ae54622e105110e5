// Stand-in for the Fabric SDK (crash reporting), which no registry serves: only the members this
// app calls. Nothing is sent anywhere.
package io.fabric.sdk.android;

/**
 * A service started through Fabric.with().
 */
public abstract class Kit {
}
