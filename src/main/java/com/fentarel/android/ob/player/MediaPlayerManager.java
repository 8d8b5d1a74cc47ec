/*
 * Drives one shared CallbackMediaPlayer through numbered messages posted to a main-looper Handler.
 * Creating, starting, pausing and releasing the player, and attaching its surface, therefore all
 * run on the main thread in the order sent. Callers set the data source and callback first, then
 * send 0 to create and prepare the player asynchronously. They send 2 with a SurfaceTexture to
 * attach output, then 1 to start. 4 and 5 release the player and the surface. The query methods
 * return 0 or false while no player exists.
 */
package com.fentarel.android.ob.player;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class MediaPlayerManager {

    public int getDefaultVolume() {
        return 1;
    }

    public int getDefaultSpeed() {
        return 1;
    }

    private static MediaPlayerManager instance;
    private MediaPlayerListener callback;
    private Surface surface;
    private CallbackMediaPlayer mediaPlayer;
    private String dataSource;

    private MediaPlayerManager(){

    }

    /**
     * Created lazily on first access, with no locking.
     */
    public static MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    public void setDataSource(String filePath) {
        dataSource = filePath;
    }

    /**
     * Null is ignored, so an existing callback cannot be cleared here. The callback is only given
     * to a player when message 0 creates one.
     */
    public void setCallback(MediaPlayerListener callback) {
        if (callback != null) {
            this.callback = callback;
        }
    }

    public void sendMessage(int what){
        sendMessage(what,null);
    }
    public void sendMessage(int what, Object obj){
        // The message is queued, not run at once, so it takes effect after messages sent earlier.
        Message msg = messageHandler.obtainMessage(what);
        msg.obj = obj;
        msg.sendToTarget();
    }

    private Handler messageHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    initPlayer();
                    break;
                case 1:
                    startPlayback();
                    break;
                case 2:
                    handleSetSurface(msg);
                    break;
                case 3:
                    pausePlayback();
                    break;
                case 4:
                    releasePlayer();
                    break;
                case 5:
                    releaseSurface();
                    break;
                default:
            }
        }
    };
    /**
     * Any previous player is released first, so only one player exists at a time. An empty data
     * source throws inside the main-thread handler, not in the caller of sendMessage.
     */
    private void initPlayer(){
        Log.i("j.doe", "initMediaPlayer()....");
        if(mediaPlayer != null){
            releasePlayer();
        }
        mediaPlayer = new CallbackMediaPlayer();
        if (callback != null) {
            mediaPlayer.setCallback(callback);
        }
        if (TextUtils.isEmpty(dataSource)) {
            throw  new IllegalStateException("The video data source can not be null");
        }
        try {
            mediaPlayer.setDataSource(dataSource);
        } catch (IOException e) {
            // The error is printed and reported, and the unsourced player is released without
            // preparing.
            e.printStackTrace();
            // The failure is reported to the callback as an unknown error with an I/O extra, as if
            // it came from the player itself.
            mediaPlayer.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            releasePlayer();
            return;
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.prepareAsync();
    }

    private void startPlayback() {
        if(mediaPlayer != null){
            mediaPlayer.start();
        }
    }

    /**
     * A null obj detaches the output. Otherwise the Surface is built from the first texture only
     * and reused. Textures sent later are ignored until message 5 releases the Surface.
     */
    private void handleSetSurface(Message msg) {
        if(msg != null && mediaPlayer != null){
            if (msg.obj == null) {
                mediaPlayer.setSurface(null);
                Log.i("j.doe", "MediaPlayer: set surface null");
            } else {
                SurfaceTexture surfaceTexture = (SurfaceTexture)msg.obj;
                if(surface == null){
                    surface = new Surface(surfaceTexture);
                }
                if(surface.isValid()){
                    mediaPlayer.setSurface(surface);
                }
            }
        }
    }

    private void pausePlayback() {
        if(mediaPlayer != null){
            mediaPlayer.pause();
        }
    }

    private void releaseSurface(){
        if(surface != null){
            surface.release();
            surface = null;
        }
    }

    private void releasePlayer(){
        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * All these queries return 0 or false after release or before message 0, and do not touch the
     * player.
     */
    public int getDuration(){
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }
    public int getCurrentPosition(){
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }
    public boolean isPlaying(){
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }
    public int getVideoWidth(){
        return mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0;
    }
    public int getVideoHeight(){
        return mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0;
    }

    /**
     * Sample aspect ratio of the video. android.media.MediaPlayer reports its video size in
     * square display pixels, so the ratio is 1:1 once a video is loaded and 0 without a player.
     */
    public int getVideoSarNum(){
        return mediaPlayer != null && mediaPlayer.getVideoWidth() > 0 ? 1 : 0;
    }
    public int getVideoSarDen(){
        return mediaPlayer != null && mediaPlayer.getVideoHeight() > 0 ? 1 : 0;
    }

    /**
     * The value is passed as-is to MediaPlayer.seekTo, which takes milliseconds. Without a player
     * the call does nothing.
     */
    public void seekTo(int value) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(value);
        }
    }
}
