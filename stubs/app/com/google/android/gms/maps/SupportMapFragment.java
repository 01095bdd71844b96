/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment: a fragment whose view is the map (MapSurface).
 * getMapAsync hands over its GoogleMap on the main looper once the view exists. The camera is kept across
 * recreation in the saved state, as the real fragment does.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private static final String CAMERA = "gms.maps.camera";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext());
        map = surface.map;
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(CAMERA) : null;
        if (camera != null) {
            map.setCamera(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2], (float) camera[3]), null);
        }
        for (OnMapReadyCallback callback : waiting) handOver(callback);
        waiting.clear();
        return surface;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (map != null) {
            CameraPosition camera = map.getCameraPosition();
            outState.putDoubleArray(CAMERA, new double[]{
                    camera.getTarget().getLatitude(), camera.getTarget().getLongitude(), camera.getZoom(), camera.getBearing()});
        }
    }

    /**
     * Has no main-thread check, unlike the real fragment, which throws when called off the main
     * thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) handOver(callback);
        else waiting.add(callback);
    }

    private void handOver(OnMapReadyCallback callback) {
        GoogleMap ready = map;
        main.post(() -> callback.onMapReady(ready));
    }
}
