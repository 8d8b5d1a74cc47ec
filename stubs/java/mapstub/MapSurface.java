// Stand-in support for the two map SDK stand-ins: the view both stand-in map views extend. It draws
// the MapEngine's state, reports "loaded" once it has been laid out, turns a tap into a map click
// and a drag into a camera pan, as a user touching a real map would.
package mapstub;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public abstract class MapSurface extends FrameLayout {
    public final MapEngine engine = new MapEngine(this);
    private boolean loaded;
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private MapEngine.MarkerShape dragMarker;

    public MapSurface(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    protected abstract void onTap(double lat, double lon);

    protected abstract void onCameraMoved(boolean finished);

    protected abstract void onLoaded();

    /** phase 0 start, 1 drag, 2 end; only draggable markers are dragged. */
    protected abstract void onMarkerDrag(MapEngine.MarkerShape marker, int phase);

    private MapEngine.MarkerShape draggableAt(float x, float y) {
        for (int i = engine.shapes.size() - 1; i >= 0; i--) {
            MapEngine.Shape s = engine.shapes.get(i);
            if (!(s instanceof MapEngine.MarkerShape) || !s.visible) continue;
            MapEngine.MarkerShape m = (MapEngine.MarkerShape) s;
            if (!m.draggable || !m.hasPosition || m.icon == null) continue;
            android.graphics.Point p = engine.toScreen(m.lat, m.lon);
            float left = p.x - m.anchorU * m.icon.getWidth(), top = p.y - m.anchorV * m.icon.getHeight();
            if (x >= left && x <= left + m.icon.getWidth() && y >= top && y <= top + m.icon.getHeight())
                return m;
        }
        return null;
    }

    public boolean isMapLoaded() {
        return loaded;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!loaded && w > 0 && h > 0) {
            loaded = true;
            post(this::onLoaded);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        engine.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                dragMarker = draggableAt(downX, downY);
                if (dragMarker != null) onMarkerDrag(dragMarker, 0);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMarker != null) {
                    double[] at = engine.fromScreen((int) event.getX(), (int) event.getY());
                    dragMarker.setPosition(at[0], at[1]);
                    onMarkerDrag(dragMarker, 1);
                    return true;
                }
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > slop)
                    dragging = true;
                if (dragging) {
                    double[] ll = engine.fromScreen((int) (getWidth() / 2f - (event.getX() - lastX)),
                            (int) (getHeight() / 2f - (event.getY() - lastY)));
                    engine.lat = ll[0];
                    engine.lon = ll[1];
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                    onCameraMoved(false);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragMarker != null) {
                    onMarkerDrag(dragMarker, 2);
                    dragMarker = null;
                } else if (dragging) {
                    onCameraMoved(true);
                } else {
                    double[] ll = engine.fromScreen((int) event.getX(), (int) event.getY());
                    onTap(ll[0], ll[1]);
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
