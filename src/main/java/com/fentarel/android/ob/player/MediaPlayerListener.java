/*
 * A set of callbacks with the same signatures as MediaPlayer's listener methods, gathered in one
 * interface; MJVideoPlayer implements it and registers itself with the shared manager.
 */
package com.fentarel.android.ob.player;

import android.media.MediaPlayer;

public interface MediaPlayerListener {
    void onBufferingUpdate(MediaPlayer mp, int percent);
    void onPrepared(MediaPlayer mp);
    void onCompletion(MediaPlayer mp);
    boolean onInfo(MediaPlayer mp, int what, int extra);
    boolean onError(MediaPlayer mp, int what, int extra);
    void onSeekComplete(MediaPlayer mp);
    void onVideoSizeChanged(MediaPlayer mp, int width, int height);
}
