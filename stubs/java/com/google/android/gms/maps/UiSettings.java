// Stand-in for Google Play services maps (stubs/): keeps the map's UI settings; nothing is drawn.
package com.google.android.gms.maps;

/**
 * The setters only record each flag here, while in the Maps API they turn the map's controls and
 * gestures on or off.
 */
public final class UiSettings {
    boolean zoomControlsEnabled = true;
    boolean compassEnabled = true;
    boolean mapToolbarEnabled = true;
    boolean scrollGesturesEnabled = true;
    boolean zoomGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
