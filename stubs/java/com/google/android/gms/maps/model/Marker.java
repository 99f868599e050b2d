// Stand-in for Google Play services maps (com.google.android.gms, not usable here): a marker. Only a
// map makes markers; it shows them and their info windows. Markers are equal only to themselves.
package com.google.android.gms.maps.model;

public class Marker {
    private final String title;
    private final String snippet;
    private final LatLng position;
    private final float zIndex;
    private BitmapDescriptor icon;
    private Object tag;

    protected Marker(MarkerOptions options) {
        title = options.title;
        snippet = options.snippet;
        position = options.position;
        zIndex = options.zIndex;
        icon = options.icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getZIndex() {
        return zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** The map overrides this to redraw the marker. */
    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The icon's drawable resource id, or 0 for none. */
    protected int getIconResource() {
        return icon == null ? 0 : icon.resourceId;
    }

    /** The map overrides this; a marker off any map has no window to show. */
    public void showInfoWindow() {
    }

    /** The map overrides this. */
    public void hideInfoWindow() {
    }
}
