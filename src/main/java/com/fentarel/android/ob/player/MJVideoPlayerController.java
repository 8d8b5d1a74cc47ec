/*
 * Owns one MJVideoPlayer view and moves it into whichever list row is marked as playing. It also
 * passes the title, path and start calls to that player. updateVideoView is meant to run on each
 * row bind: it puts the player into the playing row and shows the play button in the others.
 * startPlayback and prepare need a non-empty path first, set through setVideoPath.
 */
package com.fentarel.android.ob.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class MJVideoPlayerController {

    private MJVideoPlayer player;
    /**
     * -1 marks that no row is playing, so every row shows its play button.
     */
    private int playingIndex = -1;
    private String videoPath;
    private String title;

    public MJVideoPlayerController(Context context) {
        player = new MJVideoPlayer(context);
    }

    public void setPlayingIndex(int index) {
        playingIndex = index;
    }

    public int getPlayingIndex() {
        return playingIndex;
    }

    public boolean isPlayingIndex(int index) {
        return playingIndex == index;
    }

    /**
     * In full-screen mode the player is left where it is, and the row's video container stays
     * empty.
     */
    public void updateVideoView(int adapterPosition, ViewGroup ivPlay, ViewGroup videoParent) {
        videoParent.removeAllViews();
        if (isPlayingIndex(adapterPosition)) {
            if (!player.isFullScreen()) {
                Log.i("j.doe", "addVideoPlayer()...");
                // The player is detached from its previous row before being added, since a view
                // can have only one parent. removeAllViews also empties that container.
                ViewGroup parent = (ViewGroup) player.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
                videoParent.addView(player);
                ivPlay.setVisibility(View.GONE);
            }
        } else {
            ivPlay.setVisibility(View.VISIBLE);
            videoParent.removeAllViews();
        }
    }

    public void startPlayback() {
        if (TextUtils.isEmpty(videoPath)) {
            throw  new IllegalStateException("The video data source can not be null");
        }
        player.start();
    }

    /**
     * Checks that a path is set, then only pauses the player.
     */
    public void prepare() {
        if (TextUtils.isEmpty(videoPath)) {
            throw  new IllegalStateException("The video data source can not be null");
        }
        player.pause();
    }

    public void releasePlayer() {
        player.reset();
    }

    public void setVideoTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
            player.setVideoTitle(title);
        }
    }

    /**
     * Empty or null values are ignored, so the previous path stays in effect. The same holds for
     * setVideoTitle.
     */
    public void setVideoPath(String videoPath) {
        if (!TextUtils.isEmpty(videoPath)) {
            this.videoPath = videoPath;
            player.setVideoPath(videoPath);
        }
    }

    /**
     * 获取MJVideoPlayer的全屏状态，并退出全屏
     */
    public boolean pauseIfPlaying() {
        boolean isFullScreen = player.isFullScreen();
        if (isFullScreen) {
            player.exitFullScreen();
        }
        return isFullScreen;
    }
}
