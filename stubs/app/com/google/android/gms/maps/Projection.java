/*
 * Stand-in for com.google.android.gms.maps.Projection: Web Mercator over the map view at the camera of the moment
 * it was taken. The world is 256 dp wide at zoom 0 and doubles with each zoom level; the camera target sits at the
 * centre of the part of the view left by the padding, and the map is turned by the camera bearing.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final double cos;
    private final double sin;
    private final double centreX;
    private final double centreY;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        worldSize = 256.0 * density * Math.pow(2.0, camera.getZoom());
        targetX = worldX(camera.getTarget().getLongitude());
        targetY = worldY(camera.getTarget().getLatitude());
        double bearing = Math.toRadians(camera.getBearing());
        cos = Math.cos(bearing);
        sin = Math.sin(bearing);
        left = padding[0];
        top = padding[1];
        right = width - padding[2];
        bottom = height - padding[3];
        centreX = (left + right) / 2.0;
        centreY = (top + bottom) / 2.0;
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public Point toScreenLocation(LatLng location) {
        PointF p = toScreen(location);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    /**
     * The bounds are the minimum and maximum of the four corner coordinates, so a view that spans
     * the 180th meridian gives bounds stretching across nearly every longitude; the real class
     * returns bounds that cross the meridian instead, with the west longitude above the east.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(left, bottom);
        LatLng nearRight = fromScreen(right, bottom);
        LatLng farLeft = fromScreen(left, top);
        LatLng farRight = fromScreen(right, top);
        LatLng[] corners = {nearLeft, nearRight, farLeft, farRight};
        double south = 90, west = 180, north = -90, east = -180;
        for (LatLng c : corners) {
            south = Math.min(south, c.getLatitude());
            north = Math.max(north, c.getLatitude());
            west = Math.min(west, c.getLongitude());
            east = Math.max(east, c.getLongitude());
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    LatLng fromScreen(double x, double y) {
        double dx = x - centreX;
        double dy = y - centreY;
        double wx = targetX + dx * cos - dy * sin;
        double wy = targetY + dx * sin + dy * cos;
        double lng = wx / worldSize * 360.0 - 180.0;
        lng = ((lng + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize))));
        return new LatLng(lat, lng);
    }

    PointF toScreen(LatLng location) {
        double dx = worldX(location.getLongitude()) - targetX;
        // the nearer copy of the world
        if (dx > worldSize / 2) dx -= worldSize;
        else if (dx < -worldSize / 2) dx += worldSize;
        double dy = worldY(location.getLatitude()) - targetY;
        return new PointF((float) (centreX + dx * cos + dy * sin), (float) (centreY - dx * sin + dy * cos));
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize;
    }
}
