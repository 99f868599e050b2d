// Stand-in for Google Play services maps (com.google.android.gms, not usable here). No map is drawn:
// the map keeps its camera, markers and line, and shows each marker as a small ImageView (described by
// its title) inside the map's FrameLayout, offset by its index. Tapping a marker's view reaches the
// marker-click listener; tapping elsewhere reaches the map-click listener with the camera's target.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the camera, markers, line and listeners as plain fields; marker icons and at most one info
 * window are the only views it adds to the FrameLayout, and closeInfoWindow removes the shown
 * window before another is added.
 */
public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final int MARKER_OFFSET = 24;

    private final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private PolylineOptions polyline;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(FrameLayout view) {
        this.view = view;
        view.setOnClickListener(v -> {
            if (mapClickListener != null) {
                mapClickListener.onMapClick(camera.target);
            }
        });
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        MapMarker marker = new MapMarker(options);
        marker.icon.setTranslationX(markers.size() * MARKER_OFFSET);
        marker.icon.setTranslationY(markers.size() * MARKER_OFFSET);
        markers.add(marker);
        view.addView(marker.icon, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        return marker;
    }

    /** Keeps the line; only the last one added is kept. */
    public void addPolyline(PolylineOptions options) {
        polyline = options;
    }

    /** Removes every marker, the info window and the line. */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        infoWindow = null;
        polyline = null;
        view.removeAllViews();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stores the flag, which nothing reads; the library's map also draws the device location
     * and throws SecurityException when location permission is not granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    private void closeInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    private class MapMarker extends Marker {
        final ImageView icon = new ImageView(view.getContext());

        MapMarker(MarkerOptions options) {
            super(options);
            icon.setContentDescription(getTitle());
            icon.setImageResource(getIconResource());
            icon.setOnClickListener(v -> {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(this)) {
                    camera = new CameraPosition(getPosition(), camera.zoom);
                    showInfoWindow();
                }
            });
        }

        @Override
        public void setIcon(BitmapDescriptor descriptor) {
            super.setIcon(descriptor);
            icon.setImageResource(getIconResource());
        }

        /** Shows the adapter's window, or its contents, or else a text of title and snippet. */
        @Override
        public void showInfoWindow() {
            if (!markers.contains(this)) {
                return;
            }
            closeInfoWindow();
            View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(this);
            if (window == null && infoWindowAdapter != null) {
                // The contents view becomes the whole window here, while the library places it
                // inside its default window frame.
                window = infoWindowAdapter.getInfoContents(this);
            }
            if (window == null) {
                TextView text = new TextView(view.getContext());
                text.setText(getSnippet() == null ? getTitle() : getTitle() + "\n" + getSnippet());
                window = text;
            }
            if (window.getParent() != null) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
            infoWindowMarker = this;
            infoWindow = window;
            view.addView(window);
        }

        @Override
        public void hideInfoWindow() {
            if (infoWindowMarker == this) {
                closeInfoWindow();
            }
        }
    }
}
