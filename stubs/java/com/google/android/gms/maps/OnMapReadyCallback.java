// Stand-in for Google Play services maps (com.google.android.gms, not usable here): receives the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
