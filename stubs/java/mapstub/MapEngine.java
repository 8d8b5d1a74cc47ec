// Stand-in support for the two map SDK stand-ins (com.amap.api.maps and com.google.android.gms.maps):
// no map SDK renders here, so both keep their map as plain state in this class: camera (target,
// zoom, tilt, bearing, map type), overlays (markers, polylines, circles) and a Web-Mercator
// projection over the view's size, and draw the overlays as plain shapes.
package mapstub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapEngine {
    private static final double TILE = 256;
    private static final double EARTH_RADIUS = 6378137;

    public double lat, lon;
    public float zoom = 3, tilt, bearing;
    public int mapType = 1;
    public final View view;
    public final List<Shape> shapes = new ArrayList<>();

    public MapEngine(View view) {
        this.view = view;
    }

    public abstract static class Shape {
        public float zIndex;
        public boolean visible = true;
        MapEngine engine;

        public void remove() {
            if (engine != null) {
                engine.shapes.remove(this);
                engine.view.postInvalidate();
                engine = null;
            }
        }

        public boolean isRemoved() {
            return engine == null;
        }

        protected void changed() {
            if (engine != null) engine.view.postInvalidate();
        }

        abstract void draw(MapEngine e, Canvas c, Paint p);
    }

    public static class MarkerShape extends Shape {
        public double lat, lon;
        public boolean hasPosition;
        public Bitmap icon;
        public float anchorU = .5f, anchorV = 1f, rotation;
        public boolean draggable;

        public void setPosition(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
            hasPosition = true;
            changed();
        }

        public void setZIndex(float z) {
            zIndex = z;
            changed();
        }

        public void setAnchor(float u, float v) {
            anchorU = u;
            anchorV = v;
            changed();
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
            changed();
        }

        void draw(MapEngine e, Canvas c, Paint p) {
            if (!hasPosition) return;
            Point pt = e.toScreen(lat, lon);
            if (icon == null) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.RED);
                c.drawCircle(pt.x, pt.y, 6, p);
                return;
            }
            c.save();
            c.rotate(rotation, pt.x, pt.y);
            c.drawBitmap(icon, pt.x - anchorU * icon.getWidth(), pt.y - anchorV * icon.getHeight(), p);
            c.restore();
        }
    }

    public static class LineShape extends Shape {
        public final List<double[]> points = new ArrayList<>();
        public int color = Color.BLACK;
        public float width = 10;

        void draw(MapEngine e, Canvas c, Paint p) {
            p.setStyle(Paint.Style.STROKE);
            p.setColor(color);
            p.setStrokeWidth(width);
            Point last = null;
            for (double[] ll : points) {
                Point pt = e.toScreen(ll[0], ll[1]);
                if (last != null) c.drawLine(last.x, last.y, pt.x, pt.y, p);
                last = pt;
            }
        }
    }

    public static class CircleShape extends Shape {
        public double lat, lon, radius;
        public int strokeColor = Color.BLACK, fillColor;
        public float strokeWidth = 10;
        public boolean dashed;

        void draw(MapEngine e, Canvas c, Paint p) {
            Point pt = e.toScreen(lat, lon);
            float r = (float) (radius / e.metresPerPixel(lat));
            p.setStyle(Paint.Style.FILL);
            p.setColor(fillColor);
            c.drawCircle(pt.x, pt.y, r, p);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(strokeColor);
            p.setStrokeWidth(strokeWidth);
            p.setPathEffect(dashed ? new DashPathEffect(new float[]{20, 10}, 0) : null);
            c.drawCircle(pt.x, pt.y, r, p);
            p.setPathEffect(null);
        }
    }

    public <S extends Shape> S add(S shape) {
        shape.engine = this;
        shapes.add(shape);
        view.postInvalidate();
        return shape;
    }

    public void moveTo(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public void moveTo(double lat, double lon, float zoom) {
        moveTo(lat, lon);
        this.zoom = zoom;
    }

    private double worldSize() {
        return TILE * Math.pow(2, zoom);
    }

    private static double mercX(double lon) {
        return (lon + 180) / 360;
    }

    private static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public Point toScreen(double lat, double lon) {
        double w = worldSize();
        double x = (mercX(lon) - mercX(this.lon)) * w + view.getWidth() / 2.0;
        double y = (mercY(lat) - mercY(this.lat)) * w + view.getHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public double[] fromScreen(int x, int y) {
        double w = worldSize();
        double mx = mercX(lon) + (x - view.getWidth() / 2.0) / w;
        double my = mercY(lat) + (y - view.getHeight() / 2.0) / w;
        double lonOut = mx * 360 - 180;
        double latOut = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new double[]{latOut, lonOut};
    }

    public double metresPerPixel(double atLat) {
        return Math.cos(Math.toRadians(atLat)) * 2 * Math.PI * EARTH_RADIUS / worldSize();
    }

    /** Centres on the bounds and takes the largest zoom at which they fit inside the padded view. */
    public void fitBounds(double south, double west, double north, double east, int padding) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            // not laid out yet: fit again once the view has its size
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    v.removeOnLayoutChangeListener(this);
                    fitBounds(south, west, north, east, padding);
                    v.invalidate();
                }
            });
        }
        lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (mercY(north) + mercY(south)) / 2))));
        lon = (west + east) / 2;
        double spanX = Math.abs(mercX(east) - mercX(west)) * TILE;
        double spanY = Math.abs(mercY(south) - mercY(north)) * TILE;
        double availX = Math.max(1, view.getWidth() - 2 * padding);
        double availY = Math.max(1, view.getHeight() - 2 * padding);
        double z = 21;
        if (spanX > 0) z = Math.min(z, Math.log(availX / spanX) / Math.log(2));
        if (spanY > 0) z = Math.min(z, Math.log(availY / spanY) / Math.log(2));
        zoom = (float) Math.max(2, Math.min(21, z));
    }

    public void draw(Canvas canvas) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(mapType == 2 ? Color.rgb(60, 80, 50) : Color.rgb(235, 232, 225));
        List<Shape> sorted = new ArrayList<>(shapes);
        Collections.sort(sorted, (a, b) -> Float.compare(a.zIndex, b.zIndex));
        for (Shape s : sorted) {
            if (s.visible) s.draw(this, canvas, p);
        }
    }

    public Bitmap snapshot() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
