/*
 * An empty type with no methods; MJVideoPlayer implements it and passes itself to its render view.
 */
package com.fentarel.android.ob.player;

public interface VideoParamListener {
}
