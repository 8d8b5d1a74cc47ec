/*
 * A renderer that sets nothing up and draws nothing, active or not.
 */
package com.fentarel.android.ob.poseBall;

import android.graphics.Canvas;

/**
 * Ball that draws nothing
 */
class EmptyBall extends BallRenderer {

    @Override
    void init() {

    }

    @Override
    void draw(Canvas canvas) {
        if (!active) return;
    }

}
