/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (the real one needs Google Play services): only the members the
 * app calls. It keeps the camera within the bounds and zoom range set, the listeners, and what was added to the map;
 * its view (MapSurface) draws that plainly and turns taps into clicks. Camera changes apply at once; each ends, on
 * the main looper, with animateCamera's onFinish and then the camera-idle listener (held back until the view has a
 * size on screen, as the real map does nothing before it is laid out; the map's first camera also counts as a change).
 * Java, so that Kotlin callers may use getters as properties or call them, and listeners take platform types.
 * For tests: getGroundOverlays(), getMarkers(), getPolygons().
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    /** How near (dp) to a marker's position a tap counts as a tap on the marker. */
    private static final float MARKER_TOUCH_DP = 12f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapSurface view;
    private final UiSettings uiSettings = new UiSettings(this);
    private final Handler main = new Handler(Looper.getMainLooper());

    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), 2f, 0f);
    private float minZoom = 2f;
    private float maxZoom = 21f;
    private LatLngBounds targetBounds;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private final int[] padding = new int[4];

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();

    private final List<CancelableCallback> finishing = new ArrayList<>();
    private boolean idleDue = true;

    GoogleMap(MapSurface view) {
        this.view = view;
    }

    // camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera), null);
    }

    /**
     * In this stub durationMs is ignored and onCancel is never called, and each pending callback
     * just gets onFinish at the next idle. The real map animates over the duration and cancels a
     * running animation's callback when another camera change interrupts it.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        setCamera(update.applyTo(camera), callback);
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        reclamp();
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        reclamp();
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        reclamp();
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), padding.clone(),
                view.getResources().getDisplayMetrics().density);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        view.invalidate();
    }

    // settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        showMyLocationButton();
    }

    /** The device's last known location (GPS, else network) while my-location is on, else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        try {
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    // listeners

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
        postSettle();
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    // what is on the map

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays, view);
        groundOverlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons, view);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(groundOverlays));
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(new ArrayList<>(polygons));
    }

    // plumbing for the view and the fragment

    void setCamera(CameraPosition position, CancelableCallback callback) {
        camera = clamp(position);
        if (callback != null) finishing.add(callback);
        idleDue = true;
        view.invalidate();
        postSettle();
    }

    private void reclamp() {
        CameraPosition clamped = clamp(camera);
        if (!clamped.equals(camera)) setCamera(clamped, null);
    }

    private CameraPosition clamp(CameraPosition position) {
        double lat = position.getTarget().getLatitude();
        double lng = position.getTarget().getLongitude();
        if (targetBounds != null) {
            LatLng sw = targetBounds.getSouthwest();
            LatLng ne = targetBounds.getNortheast();
            lat = Math.max(sw.getLatitude(), Math.min(ne.getLatitude(), lat));
            lng = Math.max(sw.getLongitude(), Math.min(ne.getLongitude(), lng));
        }
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.getZoom()));
        float bearing = ((position.getBearing() % 360f) + 360f) % 360f;
        return new CameraPosition(new LatLng(lat, lng), zoom, bearing);
    }

    void postSettle() {
        main.post(this::settle);
    }

    private void settle() {
        // like the real map, the first idle comes once the map is shown and the app listens for it
        if (!idleDue || cameraIdleListener == null || !view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) return;
        idleDue = false;
        List<CancelableCallback> done = new ArrayList<>(finishing);
        finishing.clear();
        for (CancelableCallback callback : done) callback.onFinish();
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    void showMyLocationButton() {
        boolean shown = myLocationEnabled && uiSettings.isMyLocationButtonEnabled();
        view.myLocationButton.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener's return value is ignored in this stub; given false, the real map moves the
     * camera to the device's location itself.
     */
    void myLocationButtonClicked() {
        if (myLocationButtonClickListener != null) myLocationButtonClickListener.onMyLocationButtonClick();
    }

    void tap(float x, float y) {
        Projection projection = getProjection();
        float reach = MARKER_TOUCH_DP * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF at = projection.toScreen(marker.getPosition());
            // In this stub a tap within the reach of a marker's position hits it; the real map
            // tests against the marker's drawn icon.
            if (Math.hypot(at.x - x, at.y - y) <= reach) {
                // The result of onMarkerClick is ignored here; given false, the real map centres
                // on the marker and opens its info window.
                if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
                return;
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreen(x, y));
    }

    void longPress(float x, float y) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(getProjection().fromScreen(x, y));
    }
}
