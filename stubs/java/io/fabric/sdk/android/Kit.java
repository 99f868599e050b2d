// Stand-in for the io.fabric.sdk.android:fabric library (not served here): the base of a kit.
package io.fabric.sdk.android;

public abstract class Kit {
}
