/*
 * Subclasses the platform media player so that the player is its own listener for every event it
 * can raise, and passes each event on to a single MediaPlayerListener. Events that arrive before
 * any callback is set, or while it is null, are dropped. The player's own return values for errors
 * and info events are fixed here, not taken from the callback.
 */
package com.fentarel.android.ob.player;

import android.media.MediaPlayer;

public class CallbackMediaPlayer extends MediaPlayer
        implements MediaPlayer.OnBufferingUpdateListener
                ,MediaPlayer.OnCompletionListener
                ,MediaPlayer.OnPreparedListener
                ,MediaPlayer.OnSeekCompleteListener
                ,MediaPlayer.OnErrorListener
                ,MediaPlayer.OnInfoListener
                ,MediaPlayer.OnVideoSizeChangedListener{

    private MediaPlayerListener callback;
    /**
     * The player registers itself for all seven event kinds in the constructor, so if outside code
     * calls one of these setters again, that kind of event no longer reaches the callback.
     */
    public CallbackMediaPlayer(){
        this.setOnCompletionListener(this);
        this.setOnBufferingUpdateListener(this);
        this.setScreenOnWhilePlaying(true);
        this.setOnPreparedListener(this);
        this.setOnSeekCompleteListener(this);
        this.setOnErrorListener(this);
        this.setOnInfoListener(this);
        this.setOnVideoSizeChangedListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (callback != null) {
            callback.onCompletion(mp);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (callback != null) {
            callback.onBufferingUpdate(mp, percent);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (callback != null) {
            callback.onPrepared(mp);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (callback != null) {
            callback.onSeekComplete(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (callback != null) {
            callback.onError(mp,what,extra);
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if(callback != null){
            callback.onInfo(mp,what,extra);
        }
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (callback != null) {
            callback.onVideoSizeChanged(mp, width, height);
        }
    }

    /**
     * This may be called at any time, and later events go to the new listener. Passing null stops
     * the forwarding.
     */
    public void setCallback(MediaPlayerListener callback) {
        this.callback = callback;
    }
}
