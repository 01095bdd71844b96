/*
 * Stand-in for com.google.android.gms.maps.UiSettings: only the switches the app sets. Only the my-location button
 * has an effect (its visibility); the others are kept and read back.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap map;
    private boolean rotateGesturesEnabled = true;
    private boolean zoomControlsEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.showMyLocationButton();
    }
}
