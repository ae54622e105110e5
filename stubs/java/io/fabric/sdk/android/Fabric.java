// Stand-in for the Fabric SDK (crash reporting), which no registry serves: only the members this
// app calls. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts kits. The stand-in kits need no start, so this only returns the Fabric instance.
 */
public class Fabric {

    private static Fabric instance;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }
}
