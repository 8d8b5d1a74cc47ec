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

    public MapSurface(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    protected abstract void onTap(double lat, double lon);

    protected abstract void onCameraMoved(boolean finished);

    protected abstract void onLoaded();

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
                return true;
            case MotionEvent.ACTION_MOVE:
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
                if (dragging) {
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
