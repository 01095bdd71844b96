/*
 * The map's view in the GoogleMap stand-in (no such class in the real library): draws a plain light background,
 * each ground overlay's bitmap in its projected bounds, polygons filled with their colour and markers as red dots
 * (no tiles, nothing fetched); turns a tap into a marker or map click and a long press into a map long click; holds
 * the my-location button ("Moje poloha").
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

final class MapSurface extends FrameLayout {
    final GoogleMap map = new GoogleMap(this);
    final View myLocationButton;
    private final GestureDetector gestures;
    private final float density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    MapSurface(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setBackgroundColor(0xFFF1EEE8);

        myLocationButton = new View(context);
        GradientDrawable face = new GradientDrawable();
        face.setColor(Color.WHITE);
        face.setStroke(Math.round(density), Color.GRAY);
        face.setCornerRadius(2 * density);
        myLocationButton.setBackground(face);
        myLocationButton.setContentDescription("Moje poloha");
        myLocationButton.setVisibility(GONE);
        myLocationButton.setOnClickListener(v -> map.myLocationButtonClicked());
        int size = Math.round(40 * density);
        LayoutParams params = new LayoutParams(size, size, Gravity.TOP | Gravity.END);
        int margin = Math.round(12 * density);
        params.setMargins(margin, margin, margin, margin);
        addView(myLocationButton, params);

        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.longPress(e.getX(), e.getY());
            }
        });
    }

    /**
     * Touches reach only the detector for taps and long presses, so dragging, pinching or
     * double-tapping never moves or zooms the camera, unlike the real map view, which pans on a
     * drag and zooms on a pinch or a double tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        map.postSettle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.postSettle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Projection projection = map.getProjection();
        for (GroundOverlay overlay : map.getGroundOverlays()) {
            Bitmap bitmap = overlay.getBitmap();
            LatLngBounds bounds = overlay.getBounds();
            PointF nw = projection.toScreen(new LatLng(bounds.getNortheast().getLatitude(), bounds.getSouthwest().getLongitude()));
            PointF ne = projection.toScreen(bounds.getNortheast());
            PointF sw = projection.toScreen(bounds.getSouthwest());
            float[] from = {0, 0, bitmap.getWidth(), 0, 0, bitmap.getHeight()};
            float[] to = {nw.x, nw.y, ne.x, ne.y, sw.x, sw.y};
            matrix.setPolyToPoly(from, 0, to, 0, 3);
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        }
        for (Polygon polygon : map.getPolygons()) {
            Path path = new Path();
            for (LatLng point : polygon.getPoints()) {
                PointF at = projection.toScreen(point);
                if (path.isEmpty()) path.moveTo(at.x, at.y);
                else path.lineTo(at.x, at.y);
            }
            path.close();
            fillPaint.setColor(polygon.getFillColor());
            canvas.drawPath(path, fillPaint);
        }
        fillPaint.setColor(Color.RED);
        for (Marker marker : map.getMarkers()) {
            PointF at = projection.toScreen(marker.getPosition());
            canvas.drawCircle(at.x, at.y, 6 * density, fillPaint);
        }
    }
}
