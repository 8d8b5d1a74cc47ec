// Stand-in support for the two map SDK stand-ins: the options both SDKs build markers, polylines
// and circles from, with the fluent setters they share (each SDK's options class names its own
// LatLng and descriptor types).
package mapstub;

import java.util.ArrayList;
import java.util.List;

public final class Options {
    private Options() {
    }

    @SuppressWarnings("unchecked")
    public abstract static class Marker<T extends Marker<T, L, D>, L, D> {
        public boolean draggable, visible = true;
        public D icon;
        public float anchorU = .5f, anchorV = 1f, zIndex;
        public L position;

        public T draggable(boolean draggable) {
            this.draggable = draggable;
            return (T) this;
        }

        public T visible(boolean visible) {
            this.visible = visible;
            return (T) this;
        }

        public T icon(D icon) {
            this.icon = icon;
            return (T) this;
        }

        public T anchor(float u, float v) {
            anchorU = u;
            anchorV = v;
            return (T) this;
        }

        public T zIndex(float zIndex) {
            this.zIndex = zIndex;
            return (T) this;
        }

        public T position(L position) {
            this.position = position;
            return (T) this;
        }
    }

    @SuppressWarnings("unchecked")
    public abstract static class Polyline<T extends Polyline<T, L>, L> {
        public final List<L> points = new ArrayList<>();
        public int color = 0xff000000;
        public float width = 10, zIndex;

        public T color(int color) {
            this.color = color;
            return (T) this;
        }

        public T add(L point) {
            points.add(point);
            return (T) this;
        }

        public T width(float width) {
            this.width = width;
            return (T) this;
        }

        public T zIndex(float zIndex) {
            this.zIndex = zIndex;
            return (T) this;
        }
    }

    @SuppressWarnings("unchecked")
    public abstract static class Circle<T extends Circle<T, L>, L> {
        public L center;
        public double radius;
        public float strokeWidth = 10, zIndex;
        public int strokeColor = 0xff000000, fillColor;

        public T strokeWidth(float width) {
            strokeWidth = width;
            return (T) this;
        }

        public T zIndex(float zIndex) {
            this.zIndex = zIndex;
            return (T) this;
        }

        public T center(L center) {
            this.center = center;
            return (T) this;
        }

        public T radius(double radius) {
            this.radius = radius;
            return (T) this;
        }

        public T strokeColor(int color) {
            strokeColor = color;
            return (T) this;
        }

        public T fillColor(int color) {
            fillColor = color;
            return (T) this;
        }
    }

    /** The bounds a LatLngBounds.Builder collects. */
    public static class Bounds {
        public double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        public double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

        public void include(double lat, double lon) {
            south = Math.min(south, lat);
            north = Math.max(north, lat);
            west = Math.min(west, lon);
            east = Math.max(east, lon);
        }

        public void check() {
            if (south > north) throw new IllegalStateException("no included points");
        }
    }
}
