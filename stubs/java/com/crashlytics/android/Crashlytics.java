// Stand-in for the com.crashlytics.sdk.android:crashlytics library (not served here): the crash
// reporting kit, which sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
