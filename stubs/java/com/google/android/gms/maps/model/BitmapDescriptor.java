// Stand-in for Google Play services maps (com.google.android.gms, not usable here): a marker image,
// kept as a drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
