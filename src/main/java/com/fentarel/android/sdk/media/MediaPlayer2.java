package com.fentarel.android.sdk.media;

public interface MediaPlayer2
{
    int getVideoWidth();

    int getVideoHeight();

    interface OnPreparedListener {
        void onPrepared(MediaPlayer2 mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer2 mp);
    }

    interface OnCompletionListener {
        void onCompletion(MediaPlayer2 mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer2 mp, int percent);
    }

    interface OnInfoListener {
        /**
         * Return true when the info was handled. AbstractMediaPlayer.notifyInfo hands this value
         * back to its caller.
         */
        boolean onInfo(MediaPlayer2 mp, int what, int extra);
    }

    interface OnErrorListener {
        /**
         * Return true when the error was handled. With no listener,
         * AbstractMediaPlayer.notifyError returns false.
         */
        boolean onError(MediaPlayer2 mp, int what, int extra);
    }

    /**
     * sarNum over sarDen is the sample aspect ratio. It is reported alongside the frame size, not
     * folded into it.
     */
    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer2 mp, int width, int height,
                                int sarNum, int sarDen);
    }
}
