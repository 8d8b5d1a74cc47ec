package com.fentarel.android.ob.player;

import android.media.MediaPlayer;

/**
 * Player events that MJVideoPlayer implements to move between its numeric states and update the
 * bars.
 */
public interface MediaPlayerListener {
    void onBufferingUpdate2(MediaPlayer mp, int percent);
    void onPrepared2(MediaPlayer mp);
    void onCompletion(MediaPlayer mp);
    boolean onInfo(MediaPlayer mp, int what, int extra);
    boolean onError2(MediaPlayer mp, int what, int extra);
    void onSeekComplete2(MediaPlayer mp);
    void onVideoSizeChanged(MediaPlayer mp, int width, int height);
}
