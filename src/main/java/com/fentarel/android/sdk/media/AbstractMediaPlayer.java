package com.fentarel.android.sdk.media;

/**
 * Holds at most one listener per event. Setting a listener replaces the previous one, and null
 * removes it. Subclasses report events through the notify methods, which do nothing when no
 * listener is set.
 */
public abstract class AbstractMediaPlayer extends SurfaceMediaPlayer implements MediaPlayer2 {
    /**
     * Interface definition of a callback to be invoked indicating the completion of a
     * seek operation.
     */
    private OnSeekCompleteListener seekCompleteListener;

    /**
     * Interface definition for a callback to be invoked when playback of
     * a media source has completed.
     */
    private OnCompletionListener completionListener;

    /**
     * Interface definition for a callback to be invoked indicating
     * buffering status of a media resource being streamed over the network.
     */
    private OnBufferingUpdateListener bufferingUpdateListener;

    /**
     * Callback to be invoked when the media source is ready
     * for playback.
     */
    private OnPreparedListener preparedListener;

    /**
     * Callback to be invoked when the video size is
     * known or updated.
     */
    private OnVideoSizeChangedListener videoSizeChangedListener;

    /**
     * Callback to be invoked when an info/warning is available.
     */
    private OnInfoListener infoListener;

    /**
     * Callback to be invoked when an error occurs
     * during an asynchronous operation.
     */
    private OnErrorListener errorListener;

    /***
     * Register a callback to be invoked when seek completes.
     */
    public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    /***
     * Register a callback to be invoked when completion.
     */
    public final void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    /***
     * Register a callback to be invoked when buffering update is available.
     */
    public final void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    /***
     * Register a callback to be invoked when ready for play.
     */
    public final void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    /***
     * Register a callback to be invoked when video size changed.
     */
    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    /***
     * Register a callback to be invoked when player information available.
     */
    public final void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    /***
     * Register a callback to be invoked when error occurs.
     */
    public final void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * After this, events still fire but reach no one.
     */
    public final void clearListeners() {
        seekCompleteListener = null;
        bufferingUpdateListener = null;
        completionListener = null;
        preparedListener = null;
        videoSizeChangedListener = null;
        infoListener = null;
        errorListener = null;
    }

    protected final void notifySeekComplete() {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(this);
        }
    }

    protected final void notifyCompletion() {
        if (completionListener != null) {
            completionListener.onCompletion(this);
        }
    }

    /**
     * The value is passed on unchanged as the listener's percent.
     */
    protected final void notifyBufferingUpdate(int process) {
        if (bufferingUpdateListener != null) {
            bufferingUpdateListener.onBufferingUpdate(this, process);
        }
    }

    protected final void notifyPrepared() {
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
    }

    protected final void notifyVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
        if (videoSizeChangedListener != null) {
            videoSizeChangedListener.onVideoSizeChanged(this, width,
                    height, sarNum, sarDen);
        }
    }

    /**
     * Returns the listener's answer, or false when no listener is registered.
     */
    protected final boolean notifyInfo(int what, int extra) {
        boolean ret = false;

        if (infoListener != null) {
            ret = infoListener.onInfo(this, what, extra);
        }

        return ret;
    }

    /**
     * Returns the listener's answer, or false when no listener is registered.
     */
    protected final boolean notifyError(int what, int extra) {
        boolean ret = false;

        if (errorListener != null) {
            ret = errorListener.onError(this, what, extra);
        }

        return ret;
    }
}
