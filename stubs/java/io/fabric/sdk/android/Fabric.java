// Stand-in for the io.fabric.sdk.android:fabric library (not served here). Its kits report to an
// outside service, so starting them does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
