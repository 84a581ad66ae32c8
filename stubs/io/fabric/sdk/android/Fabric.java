/*
 * Stand-in for Fabric's crash-report service (not served by any registry here). It starts no
 * service and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Returns void, unlike the real with, which returns a Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
