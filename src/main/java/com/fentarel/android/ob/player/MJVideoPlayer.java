/*
 * Video player view that inflates its own controls and drives a shared MediaPlayerManager through
 * numbered messages, while getting that player's callbacks through MediaPlayerListener. Every
 * state change goes through setPlayerState, which records the state code and posts it to a
 * main-looper Handler. The handler's show methods then rearrange the controls and send the
 * matching command to the manager. The render view is created only once playback is prepared; its
 * first SurfaceTexture is kept, handed to the manager and reattached to later render views. A
 * Timer refreshes the bars and time labels every 300 ms, and full screen moves this view into the
 * activity's content view and back.
 */
package com.fentarel.android.ob.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.player.render.MJTextureRenderView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the manager's callback during construction, so the player events below
 * arrive at this instance.
 */
public class MJVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener, View.OnClickListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener, MediaPlayerListener, VideoParamListener {

    // 2: TextureView渲染
    private static int renderType = 2;

    private TextView    totalTimeText;
    private TextView    currentTimeText;
    private TextView    titleText;
    private SeekBar     progressSeekBar;         // 中下进度条
    private ProgressBar bottomProgressBar;       // 底部进度条
    private ProgressBar loadingProgressBar;      // 加载进度条
    private LinearLayout topContainer;           // 顶部容器
    private LinearLayout bottomContainer;        // 底部容器
    private RelativeLayout surfaceContainer;     // 播放Surface容器
    private ViewGroup   contentContainer;        // 全屏容器
    private ImageView   playButton;              // 开始播放按钮
    private ImageView   fullScreenButton;        // 全屏、竖屏切换按钮
    private ImageView   backButton;              // 后退按钮
    private ImageView   replayButton;            // 重新播放按钮
    private boolean     fullScreen;              // 全屏标记
    private ViewGroup   originalParent;          // 全屏前的父容器
    /**
     * Saved together with originalParent and originalIndex on entering full screen, so
     * restorePortrait can put this view back at the same position with the same layout params.
     */
    private ViewGroup.LayoutParams originalLayoutParams;
    private int         originalIndex;
    private String      videoTitle;              // 视频标题

    /**
     * The first texture the render view delivers; it is kept across render views and released only
     * by releaseSurface during reset.
     */
    private SurfaceTexture surfaceTexture;
    private GestureDetector gestureDetector;     // 手势检测器
    private Timer       progressTimer;           // 任务进度节点
    private ProgressUpdateTask progressTask;     // 任务进度更新器

    // 播放器状态：0停止，1加载中，2播放中，3播放完成，4暂停，5继续播放
    private int playerState = -1;
    /**
     * The last non-zero buffering percent; once it reaches 100, later buffering callbacks are
     * ignored until resetBuffering sets it back to 0.
     */
    private int bufferingPercent;
    private AudioManager audioManager;

    private MJTextureRenderView renderView;

    /**
     * Views are inflated before the listeners are attached, because initListeners uses the views
     * that initViews looks up.
     */
    public MJVideoPlayer(Context context) {
        super(context);
        initViews(context);
        initGestureDetector();
        initAudioManager();
        initListeners();
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.include_flight_college_video_player_layout, this);
        totalTimeText = (TextView) findViewById(R.id.tv_total_time);
        currentTimeText = (TextView) findViewById(R.id.tv_current_time);
        titleText = (TextView) findViewById(R.id.tv_video_title);
        progressSeekBar = (SeekBar) findViewById(R.id.sb_current_progressbar);
        bottomProgressBar = (ProgressBar) findViewById(R.id.pb_bottom_progressbar);
        topContainer = (LinearLayout) findViewById(R.id.ll_top_container);
        bottomContainer = (LinearLayout) findViewById(R.id.ll_bottom_container);
        surfaceContainer = (RelativeLayout) findViewById(R.id.rl_surface_container);
        playButton = (ImageView) findViewById(R.id.iv_video_start);
        fullScreenButton = (ImageView) findViewById(R.id.iv_full_screen);
        replayButton = (ImageView) findViewById(R.id.iv_video_replay);
        backButton = (ImageView) findViewById(R.id.iv_video_back);
        loadingProgressBar = (ProgressBar) findViewById(R.id.pb_video_loading);
        // The root content view of the host activity; full-screen mode reparents this view into
        // it.
        contentContainer = (ViewGroup) MediaUtils.findHostActivity(context).findViewById(android.R.id.content);
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext().getApplicationContext(), gestureListener);
    }

    private void initAudioManager() {
        // Sets this view as the receiver of the shared manager's player callbacks.
        MediaPlayerManager.getInstance().setCallback(this);
        audioManager = (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void initListeners() {
        surfaceContainer.setOnTouchListener(this);
        playButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        replayButton.setOnClickListener(this);
        progressSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * 开始播放
     */
    public void start(){
        // Moves to state 1; the handler then runs showPreparing, which resets everything and sends
        // the manager code 0.
        setPlayerState(1);
    }

    /**
     * 暂停播放
     */
    public void pause(){
        // Only the playing state becomes paused; calls in any other state change nothing.
        if (playerState == 2) {
            setPlayerState(4);
        }
    }

    /**
     * 继续播放
     */
    private void resume(){
        // State 5 lasts only until the handler runs, because showResumed writes 2 into playerState
        // directly, without another message.
        setPlayerState(5);
    }

    /**
     * 重置播放器
     */
    public void reset(){
        // Commands go to the manager first, then the render views are removed and the kept texture
        // is released. A later onSurfaceTextureAvailable therefore stores a new texture and sends
        // it again.
        pausePlayer();
        removeRenderView();
        releasePlayer();
        releaseSurface();
        stop();
        resetBuffering();
        // Gives up the audio focus that showPreparing requested.
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * 恢复至初始状态
     */
    private void showStopped() {
        topContainer.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.GONE);
        bottomProgressBar.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        replayButton.setVisibility(View.GONE);
        playButton.setImageResource(R.mipmap.ic_flight_college_controlbar_play);
        // Ends with a full reset, so entering state 0 also releases the player and the surface.
        reset();
    }

    /**
     * 显示加载
     */
    private void showPreparing() {
        // Resets first, so any earlier player, surface, timer and buffering value are cleared
        // before the new load begins.
        reset();
        setLoadingLayout(true);
        progressSeekBar.setProgress(0);
        progressSeekBar.setSecondaryProgress(0);
        currentTimeText.setText(MediaUtils.formatTime(0));
        totalTimeText.setText(MediaUtils.formatTime(0));
        bottomProgressBar.setProgress(0);
        bottomProgressBar.setSecondaryProgress(0);
        // Requests transient focus on the music stream; the listener below takes no action on any
        // focus change.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        onProgressStart();
        startPlayer();
    }

    /**
     * 显示播放中
     */
    private void showPrepared() {
        // Runs on state 2 from onPrepared. The render view is only created at this point, and the
        // manager then receives message 1.
        setPlayingLayout(true);
        playButton.setImageResource(R.mipmap.ic_flight_college_controlbar_puase);
        addRenderView(getContext());
        // The timer starts with no delay, so the first progress refresh is posted at once.
        scheduleProgressTimer();
        prepare();
    }

    /**
     * 显示暂停
     */
    private void showPaused() {
        // If the manager is not playing, the paused controls are still shown but no stop is sent
        // to the player.
        topContainer.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        replayButton.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
        bottomProgressBar.setVisibility(View.GONE);
        playButton.setImageResource(R.mipmap.ic_flight_college_controlbar_play);

        // Cancels the progress timer first, so the labels and bars stay at the paused position.
        stop();
        if (getPlayerIsPlaying()) {
            stopPlayer();
        }
    }

    /**
     * 显示播放中，类似显示prepared状态
     */
    private void showResumed() {
        setPlayingLayout(true);
        // Sets state 2 without a message, so showPrepared does not run again and no new render
        // view is created.
        playerState = 2;
        playButton.setImageResource(R.mipmap.ic_flight_college_controlbar_puase);
        scheduleProgressTimer();
        // Sends the same code 1 that prepare sends.
        resumePlayer();
    }

    /**
     * 显示播放结束
     */
    private void showCompleted() {
        // 播放结束时，时间显示调节
        progressSeekBar.setProgress(100);
        bottomProgressBar.setProgress(100);
        // Copies the total-time label, so the current time reads exactly the duration even if the
        // last timer tick came earlier.
        currentTimeText.setText(totalTimeText.getText());

        topContainer.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        replayButton.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.GONE);
        bottomProgressBar.setVisibility(View.GONE);
        playButton.setImageResource(R.mipmap.ic_flight_college_controlbar_play);
        stop();
    }

    /**
     * 加载界面
     */
    private void setLoadingLayout(boolean isLoading) {
        // true shows the top and bottom bars with the spinner and hides the buttons; false hides
        // every control, including the spinner and the thin bottom bar.
        if (isLoading) {
            topContainer.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            loadingProgressBar.setVisibility(VISIBLE);
            playButton.setVisibility(GONE);
            replayButton.setVisibility(GONE);
            backButton.setVisibility(GONE);
            bottomProgressBar.setVisibility(GONE);
        } else {
            topContainer.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            replayButton.setVisibility(View.GONE);
            bottomProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 播放界面
     */
    private void setPlayingLayout(boolean isPlaying) {
        // false hides the controls and shows only the thin bottom progress bar; this is how
        // playback looks after a tap hides the controls.
        if (isPlaying) {
            topContainer.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            replayButton.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.GONE);
            bottomProgressBar.setVisibility(View.GONE);
        } else {
            topContainer.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            replayButton.setVisibility(View.GONE);
            bottomProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These four getters read straight from the shared manager, with no cached copy in this view.
     */
    public int getCurrentVideoWidth() {
        return MediaPlayerManager.getInstance().getVideoWidth();
    }

    public int getCurrentVideoHeight() {
        return MediaPlayerManager.getInstance().getVideoHeight();
    }

    public int getVideoSarNum() {
        return MediaPlayerManager.getInstance().getVideoSarNum();
    }

    public int getVideoSarDen() {
        return MediaPlayerManager.getInstance().getVideoSarDen();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Maps the 0 to 100 seek-bar position to milliseconds: 40 on a 300000 ms video seeks to
        // 120000 ms. The multiplication comes first, so for durations above 21474836 ms the
        // product exceeds the int range.
        int curPosInMS = seekBar.getProgress() * getPlayerDuration() / 100;
        setPlayerSeekTo(curPosInMS);
    }

    private void scheduleProgressTimer() {
        // Cancels any existing timer first, so repeated calls never leave two tasks updating the
        // bars.
        cancelProgressTimer();
        progressTimer = new Timer();
        progressTask = new ProgressUpdateTask();
        // Runs at once, then every 300 ms on the timer's own thread; the task posts the real
        // update to the UI thread.
        progressTimer.schedule(progressTask, 0, 300);
    }

    private void cancelProgressTimer() {
        if (progressTimer != null) {
            // A cancelled java.util.Timer cannot schedule again, so both references are cleared
            // and scheduleProgressTimer builds new ones.
            progressTimer.cancel();
            progressTimer = null;
        }

        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    private void onProgressStart() { }

    private void onProgressStop() { }

    /**
     * 停止更新进度
     */
    public void stop(){
        cancelProgressTimer();
        onProgressStop();
    }

    /**
     * 启动进度更新
     */
    public void startProgressTimer(){
        scheduleProgressTimer();
        onProgressStart();
    }

    /**
     * 更新进度
     */
    private void updateProgress(){
        int currentPosition = getPlayerCurrentPosition();
        int duration = getPlayerDuration();
        // Integer percent, with a duration of 0 treated as 1: 45000 ms of 180000 ms gives 25.
        int cur = currentPosition * 100 / (duration == 0 ? 1: duration);
        // A zero percent or zero position leaves the bars and the current-time label as they were,
        // while the total-time label is rewritten on every tick.
        if (cur != 0) {
            progressSeekBar.setProgress(cur);
        }
        totalTimeText.setText(MediaUtils.formatTime(duration));
        if (currentPosition > 0) {
            currentTimeText.setText(MediaUtils.formatTime(currentPosition));
        }
        if (cur != 0) {
            bottomProgressBar.setProgress(cur);
        }
    }

    public static int getRenderType() {
        return renderType;
    }

    /**
     * 设置视频播放地址
     * @param path：播放地址
     */
    public void setVideoPath(String path) {
        // A null or empty path is ignored, and the manager keeps whatever source it had before.
        if (!TextUtils.isEmpty(path)) {
            MediaPlayerManager.getInstance().setDataSource(path);
        }
    }

    /**
     * 设备视频标题
     * @param title：视频标题
     */
    public void setVideoTitle(String title) {
        // A null or empty title keeps the previous one; the title is shown only while in full
        // screen.
        if (!TextUtils.isEmpty(title)) {
            videoTitle = title;
        }
    }

    /**
     * 设置播放器状态
     * @param playerState：当前状态
     */
    private void setPlayerState(int playerState){
        // The field changes at once, but the layout for this state is applied later on the main
        // thread. getCurrentPlayerState can therefore report a state whose controls are not shown
        // yet.
        this.playerState = playerState;
        handler.obtainMessage(playerState).sendToTarget();
    }

    /**
     * 获取播放器当前状态
     * @return 当前播放器状态
     */
    public int getCurrentPlayerState(){
        return playerState;
    }


    private void addRenderView(Context context) {
        // Clears any previous render view, so only one is attached.
        if (surfaceContainer.getChildCount() > 0) {
            surfaceContainer.removeAllViews();
        }

        // Any other render type leaves the container empty and renderView unchanged.
        if (renderType == 2) {
            renderView = new MJTextureRenderView(context);
            renderView.setSurfaceTextureListener(this);
            renderView.setVideoParamListener(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceContainer.addView(renderView, params);
        }
    }

    private void removeRenderView() {
        if (surfaceContainer != null && surfaceContainer.getChildCount() > 0) {
            surfaceContainer.removeAllViews();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i("jd.doe", "onSurfaceTextureAvailable()...");
        // The first texture is kept and sent to the manager with code 2. Later render views have
        // that same texture set on them in place of their own new one, so the manager keeps
        // drawing to one surface.
        if (surfaceTexture == null) {
            surfaceTexture = surface;
            MediaPlayerManager.getInstance().sendMessage(2, surfaceTexture);
        } else {
            renderView.setSurfaceTexture(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i("jd.doe", "onSurfaceTextureDestroyed()...");
        // Returning false while a texture is kept tells TextureView not to release it, so it
        // outlives the removed render view until releaseSurface runs.
        return surfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private int getPlayerDuration(){
        return MediaPlayerManager.getInstance().getDuration();
    }

    private int getPlayerCurrentPosition(){
        return MediaPlayerManager.getInstance().getCurrentPosition();
    }

    private boolean getPlayerIsPlaying(){
        return MediaPlayerManager.getInstance().isPlaying();
    }

    private int getPlayerBufferingPercent(){
        return bufferingPercent;
    }

    public void setPlayerSeekTo(int msec){
        MediaPlayerManager.getInstance().seekTo(msec);
    }

    /**
     * Manager commands are bare numeric codes; the method names below are their only labels, and
     * prepare and resumePlayer send the same code.
     */
    private void prepare(){
        MediaPlayerManager.getInstance().sendMessage(1);
    }

    private void startPlayer() {
        MediaPlayerManager.getInstance().sendMessage(0);
    }

    private void stopPlayer() {
        MediaPlayerManager.getInstance().sendMessage(3);
    }

    private void resumePlayer() {
        MediaPlayerManager.getInstance().sendMessage(1);
    }

    private void pausePlayer() {
        MediaPlayerManager.getInstance().sendMessage(4);
    }

    private void releasePlayer() {
        MediaPlayerManager.getInstance().sendMessage(5);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false, so this listener does not consume the touch; the detector still sees
        // every event, which it needs to recognize single taps.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    /**
     * Only loading (1) and playing (2) toggle anything, and the bottom bar's visibility decides
     * which way to switch; taps in other states are ignored.
     */
    private void toggleControls() {
        if (playerState == 0) {

        } else if (playerState == 1) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                setLoadingLayout(false);
            } else {
                setLoadingLayout(true);
            }
        } else if (playerState == 2) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                setPlayingLayout(false);
            } else {
                setPlayingLayout(true);
            }
        } else if (playerState == 4) {

        } else if (playerState == 3) {

        }
    }

    @Override
    public void onClick(View view) {
        // The start and replay buttons both go through onPlayClick, which acts on the current
        // state.
        switch (view.getId()) {
            case R.id.iv_full_screen:    // 切换全屏
                toggleFullScreen();
                break;
            case R.id.iv_video_back:     // 退出全屏
                exitFullScreen();
                break;
            case R.id.iv_video_start:    // 视频播放
                onPlayClick();
                break;
            case R.id.iv_video_replay:   // 重新播放
                onPlayClick();
                break;
        }
    }

    /**
     * 切换全屏和竖屏
     */
    private void toggleFullScreen() {
        if (fullScreen) {
            restorePortrait();
        } else {
            enterFullScreen();
        }
    }

    /**
     * 退出全屏
     */
    public void exitFullScreen() {
        restorePortrait();
    }

    /**
     * 切换到全屏
     */
    private void enterFullScreen() {
        MediaUtils.hideActionBar(getContext());
        fullScreen = true;
        // The parent, index and layout params are saved before detaching, so restorePortrait can
        // reinsert this view in the same place; with no parent, nothing is saved.
        ViewGroup parent = (ViewGroup) getParent();
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (parent != null) {
            originalParent = parent;
            originalLayoutParams = lp;
            originalIndex = parent.indexOfChild(this);
            parent.removeView(this);
        }
        fullScreenButton.setImageResource(R.mipmap.ic_flight_college_controlbar_full_screen_resume);
        backButton.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(videoTitle)) {
            titleText.setText(videoTitle);
        }
        Activity activity = MediaUtils.scanForActivity(getContext());
        if (activity != null) {
            MediaUtils.setFullScreen(activity, true);
        }
        // Added with default layout params on top of the activity content; the progress timer is
        // then restarted after the move.
        contentContainer.addView(this);
        // 恢复进度
        startProgressTimer();
    }

    private void restorePortrait() {
        fullScreen = false;
        Activity activity = MediaUtils.scanForActivity(getContext());
        if (activity != null) {
            MediaUtils.setFullScreen(activity, false);
        }
        // Removing from the content view does nothing when this view is not its child; the saved
        // parent is used once and then cleared.
        contentContainer.removeView(this);
        if (originalParent != null) {
            originalParent.addView(this, originalIndex, originalLayoutParams);
            originalParent = null;
        }
        backButton.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        fullScreenButton.setImageResource(R.mipmap.ic_flight_college_controlbar_full_screen);
        // 恢复进度
        startProgressTimer();
        MediaUtils.showActionBar(getContext());
    }

    private void updateSecondaryProgress(int percent) {
        // A percent of 0 is skipped, so it cannot clear the buffered bars; the stored value also
        // makes onBufferingUpdate stop once it reaches 100.
        if (percent != 0) {
            progressSeekBar.setSecondaryProgress(percent);
            bottomProgressBar.setSecondaryProgress(percent);
            bufferingPercent = percent;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops only the progress timer when the view leaves the window; the player is not
        // released here.
        stop();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // setPlayerState only posts the state, so the UI work runs on the main looper whichever
        // thread makes this call.
        setPlayerState(3);
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
        // After buffering reaches 100, later callbacks are dropped until a reset clears the value.
        if (bufferingPercent == 100) {
            return;
        }

        Log.i("jd.doe", "onBufferingUpdate()...percent: " + percent);
        // Posted so the bars change on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                updateSecondaryProgress(percent);
            }
        });
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlayerState(2);
        Log.i("jd.doe", "onPrepared()***********************************");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.i("jd.doe", "onSeekComplete()...");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i("jd.doe", "onError() + what: " + what + ", extra: " + extra);
        // Errors lead to state 4, which shows the paused controls.
        setPlayerState(4);
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();

        // The player's own size is read instead of the parameters, and only a known, non-zero size
        // triggers a relayout of the render view.
        if (videoWidth != 0 && videoHeight != 0) {
            if (renderView != null) {
                renderView.requestLayout();
            }
        }
    }

    /**
     * Every case is empty, so gaining or losing focus neither pauses nor resumes playback.
     */
    protected AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
            }
        }
    };

    /**
     * 播放进度定时任务
     */
    private class ProgressUpdateTask extends TimerTask {
        @Override
        public void run() {
            // Android views must be changed on the UI thread, so each tick posts updateProgress
            // rather than calling it on the timer thread.
            post(new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                }
            });
        }
    }

    /**
     * 重置缓冲
     */
    private void resetBuffering() {
        // Lets onBufferingUpdate accept updates again after a reset.
        bufferingPercent = 0;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * 释放Surface
     */
    private void releaseSurface() {
        if (surfaceTexture != null) {
            // The only place the texture is released, since onSurfaceTextureDestroyed keeps it
            // alive.
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /**
     * Bound to the main looper, so the show methods always run on the UI thread; message codes
     * outside 0 to 5 are ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                showStopped();       // 停止
                break;
            case 1:
                showPreparing();     // 加载准备中
                break;
            case 2:
                showPrepared();      // 播放中
                break;
            case 3:
                showCompleted();     // 播放完成
                break;
            case 4:
                showPaused();        // 暂停
                break;
            case 5:
                showResumed();       // 继续播放
                break;
            }
        }
    };

    /**
     * 手势事件监听
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleControls();
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Reports scrolls as handled to the detector, but scrolling has no other effect.
            return true;
        }
    };

    /**
     * Playing pauses, and paused (4) or completed (3) both go to resume; stopped, loading and the
     * initial -1 do nothing, so the button acts only after start.
     */
    private void onPlayClick() {
        if (playerState == 0) {

        } else if (playerState == 1) {

        } else if (playerState == 2) {
            pause();
        } else if (playerState == 4) {
            resume();
        } else if (playerState == 3) {
            resume();
        }
    }
}
