/*
 * Shows the running live stream. A YouTube broadcast is driven through YouTubeLiveController and
 * EventBus status events, while the "custom" and "facebook" platforms stream an RTMP URL through
 * RtmpLiveStreamer. One static fragment instance is reused, and the static isLive flag and
 * elapsedSeconds survive the fragment being stopped and rebuilt, so the chronometer resumes where
 * it left off. Timer tasks and the stream listener post messages to uiHandler, which updates the
 * viewer count (0), the microphone level icon (1) and the connection text (2). A confirmed quit or
 * a failure event stops the stream, cancels the timers and resets the static state.
 */
package com.fentarel.android.ob.live;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.view.MessageDialog;

import java.util.Timer;
import java.util.TimerTask;

import gdut.bsx.share2.Share2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveDetailFragment extends BaseFragment {

    /**
     * The single shared instance: newInstance always returns it, so returning to the screen during
     * a stream reuses the same fragment, including its streamer.
     */
    private static LiveDetailFragment instance = new LiveDetailFragment();
    private ImageView micIcon, closeIcon, viewerIcon, shareIcon;
    private TextView viewerCountText, connectingText;
    private Chronometer elapsedTimer;

    /**
     * Kept across both modes; while true, level updates in uiHandler leave the muted icon in
     * place.
     */
    private boolean micMuted = false;

    private RtmpLiveStreamer streamer;
    /**
     * Latest state reported by streamListener; uiHandler reads it when message 2 arrives.
     */
    private int connectionState = 0;
    /**
     * A cancelled Timer cannot accept new tasks, which is why initViews replaces both timers every
     * time the views are built.
     */
    private Timer viewerTimer, volumeTimer;

    /**
     * Set true when the views are built and cleared only by stopLive or a confirmed quit; while
     * true, newInstance keeps the current arguments.
     */
    public static boolean isLive = false;
    /**
     * Written by onStop from the chronometer text and used to back-date the chronometer base so
     * the displayed time continues.
     */
    public static long elapsedSeconds = 0L;

    public LiveDetailFragment() {
    }

    /**
     * Arguments are replaced only when no stream is running, so a call during a stream returns the
     * instance still set to its original platform and URL. A null URL is simply left out, and
     * initViews then reads it as "".
     */
    public static LiveDetailFragment newInstance(@Nullable String platform, @Nullable String rtmpAddress) {
        if (!isLive) {
            Bundle params = new Bundle();
            params.putString("platform", platform);
            if (rtmpAddress != null) {
                params.putString("url", rtmpAddress);
            }
            instance.setArguments(params);
        }
        return instance;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_live_detail);
    }

    @Override
    protected void initViews() {
        isLive = true;
        // Registration is guarded because the instance is reused and EventBus rejects registering
        // the same subscriber twice; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        micIcon = findView(R.id.img_microphone);
        closeIcon = findView(R.id.img_close_live);
        elapsedTimer = findView(R.id.chronometer);
        connectingText = findView(R.id.tv_connecting);
        viewerCountText = findView(R.id.tv_viewer_count);
        viewerIcon = findView(R.id.img_viewer);
        shareIcon = findView(R.id.img_share);

        // Old timers are cancelled before being replaced so tasks scheduled by a previous view
        // setup stop running.
        if (viewerTimer != null) viewerTimer.cancel();
        if (volumeTimer != null) volumeTimer.cancel();
        viewerTimer = new Timer();
        volumeTimer = new Timer();

        Bundle params = getArguments();
        String platform = params.getString("platform", "");
        String rtmpAddress = params.getString("url", "");
        // "facebook" and "custom" share the RTMP path; any other platform, including the empty
        // default, sets up no mode.
        switch (platform) {
            case "youtube":
                initYouTubeLive();
                break;
            case "facebook":
            case "custom":
                setupCustomMode(rtmpAddress);
                break;
            default:
                break;
        }
    }

    @Override
    protected void bindListeners() {
    }

    /**
     * Reacts to YouTube broadcast status. On "complete" the stats views appear, the chronometer
     * starts back-dated by elapsedSeconds (90 saved seconds gives a base of now minus 90000 ms,
     * showing 01:30), and polling starts at once: viewer count every 5000 ms and volume every 100
     * ms, each handed uiHandler. "timeout" and "fail" both show the interruption dialog and end
     * the broadcast. Any other status is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetYoutubeCreateEvent(final YouTubeLiveController.StatusEvent event) {

        String eventName = event.getStatus();
        switch (eventName) {
            case "complete": {
                viewerCountText.setVisibility(View.VISIBLE);
                viewerIcon.setVisibility(View.VISIBLE);
                shareIcon.setVisibility(View.VISIBLE);
                elapsedTimer.setVisibility(View.VISIBLE);
                elapsedTimer.setBase(SystemClock.elapsedRealtime() - elapsedSeconds * 1000L);
                elapsedTimer.start();
                connectingText.setVisibility(View.GONE);
                viewerTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        YouTubeLiveController.getInstance().sendViewerCount(uiHandler);
                    }
                }, 0, 5000);

                volumeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        YouTubeLiveController.getInstance().sendVolume(uiHandler);
                    }
                }, 0, 100);
                break;
            }
            case "timeout":
                showInterruptionDialog();
                stopLive();
                break;
            case "fail":
                showInterruptionDialog();
                stopLive();
                break;
        }
    }

    /**
     * Starts the YouTube mode with the stats hidden and the "connecting" text shown until the
     * "complete" event reveals them. The close button opens the quit dialog and cancels both
     * timers as soon as it is clicked.
     */
    private void initYouTubeLive() {
        viewerCountText.setVisibility(View.GONE);
        viewerIcon.setVisibility(View.GONE);
        shareIcon.setVisibility(View.GONE);
        elapsedTimer.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuitDialog("youtube");
                viewerTimer.cancel();
                volumeTimer.cancel();
            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Share2.Builder(getActivity())
                        .setContentType("text/plain")
                        .setTextContent(YouTubeLiveController.getInstance().getWatchUrl())
                        .setTitle(getString(R.string.live_share_str))
                        .build()
                        .shareBySystem();
            }
        });

        micIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                micMuted = !micMuted;
                YouTubeLiveController.getInstance().setMuted(micMuted);
                micIcon.setImageResource(micMuted ? R.mipmap.ic_live_mic_close : R.mipmap.ic_live_mic_0);
            }
        });
    }

    /**
     * Starts the RTMP mode. A streamer is created and started only if none exists, so rebuilding
     * the views of the reused instance keeps the running stream. The chronometer starts right
     * away, resuming from elapsedSeconds, and sharing sends the RTMP URL itself.
     */
    private void setupCustomMode(final String url) {
        if (streamer == null) {
            streamer = new RtmpLiveStreamer(url);
            streamer.start(streamListener);
        }

        elapsedTimer.setBase(SystemClock.elapsedRealtime() - elapsedSeconds * 1000L);
        elapsedTimer.start();

        viewerCountText.setVisibility(View.GONE);
        viewerIcon.setVisibility(View.GONE);
        shareIcon.setVisibility(View.VISIBLE);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQuitDialog("custom");
            }
        });

        micIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                micMuted = !micMuted;
                streamer.setMuted(micMuted);
                micIcon.setImageResource(micMuted ? R.mipmap.ic_live_mic_close : R.mipmap.ic_live_mic_0);
            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Share2.Builder(getActivity())
                        .setContentType("text/plain")
                        .setTextContent(url)
                        .setTitle(getString(R.string.live_share_str))
                        .build()
                        .shareBySystem();
            }
        });

        volumeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                double vol = streamer.getAudioLevel();
                // String.format uses the default locale, which may write a decimal comma, so the
                // comma is turned into a dot before parsing; for example, -23.456 can become
                // "-23,5" and then -23.5.
                vol = Double.valueOf(String.format("%.1f", vol).replace(",", "."));
                Bundle data = new Bundle();
                data.putDouble("vol", vol);
                Message msg = new Message();
                msg.what = 1;
                msg.setData(data);
                uiHandler.sendMessage(msg);
            }
        }, 0, 100);
    }

    /**
     * Stores the new state and posts message 2 so the view change is done in uiHandler rather than
     * in the listener callback.
     */
    RtmpLiveStreamer.StateListener streamListener = new RtmpLiveStreamer.StateListener() {
        @Override
        public void onStateChanged(int st) {
            connectionState = st;
            Message msg = new Message();
            msg.what = 2;
            uiHandler.sendMessage(msg);
        }
    };

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    String viewerCount = msg.getData().getString("viewerCount");
                    viewerCountText.setText(viewerCount);
                }
                break;
                case 1: {
                    // While muted the level is ignored so the muted icon stays. Otherwise each
                    // 10-unit band below 0 picks one icon: for example, -25.0 is not below -30 but
                    // is below -20, giving ic_live_mic_2. Levels of 0 or above leave the icon
                    // unchanged.
                    if (micMuted) break;
                    double vol = msg.getData().getDouble("vol");
                    if (vol < -40) {
                        micIcon.setImageResource(R.mipmap.ic_live_mic_0);
                    } else if (vol < -30) {
                        micIcon.setImageResource(R.mipmap.ic_live_mic_1);
                    } else if (vol < -20) {
                        micIcon.setImageResource(R.mipmap.ic_live_mic_2);
                    } else if (vol < -10) {
                        micIcon.setImageResource(R.mipmap.ic_live_mic_3);
                    } else if (vol < 0) {
                        micIcon.setImageResource(R.mipmap.ic_live_mic_4);
                    }
                }
                break;
                case 2: {
                    // 1: connecting, 2: streaming, 5: connection failed
                    if (connectionState == 1) {
                        connectingText.setText(R.string.live_connection);
                        connectingText.setVisibility(View.VISIBLE);
                    } else if (connectionState == 2) {
                        connectingText.setVisibility(View.GONE);
                    } else if (connectionState == 5) {
                        connectingText.setText(R.string.live_connection_fail);
                        connectingText.setVisibility(View.VISIBLE);
                    } else {
                        // Any state other than 1, 2 or 5 hides the text.
                        connectingText.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    };

    /**
     * Saves the elapsed time so the chronometer can resume later. Seven characters means H:MM:SS,
     * so "1:02:03" gives 3600 + 120 + 3 = 3723. Five characters means MM:SS, so "12:34" gives 754.
     * Other lengths keep the previous value, and nothing is saved once isLive is false.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (isLive) {
            String hhmmss = elapsedTimer.getText().toString();
            if (hhmmss.length() == 7) {
                String[] hhmmssSplit = hhmmss.split(":");
                elapsedSeconds = Integer.parseInt(hhmmssSplit[0]) * 3600 + Integer.parseInt(hhmmssSplit[1]) * 60 + Integer.parseInt(hhmmssSplit[2]);
            } else if (hhmmss.length() == 5) {
                String[] hhmmssSplit = hhmmss.split(":");
                elapsedSeconds = Integer.parseInt(hhmmssSplit[0]) * 60 + Integer.parseInt(hhmmssSplit[1]);
            }
        }
        elapsedTimer.stop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void showInterruptionDialog() {
        // The view has no parent, so it is inflated with a null root and handed to the dialog.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(getContext()).inflate(R.layout.view_live_interruption, null);
        final Dialog dialog = new Dialog(getContext());

        TextView confirmText = view.findViewById(R.id.tv_confirm);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        // The window background is made transparent so only the inflated layout's own background
        // shows. The confirm button just closes the dialog; callers end the stream themselves.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * The dialog cannot be cancelled, so it closes only through one of its buttons. Confirming
     * resets the static live state for both platforms. YouTube then goes through stopLive, while
     * custom removes the fragment, stops the chronometer and timers, and stops and drops the
     * streamer so a later setupCustomMode creates a new one.
     */
    private void showQuitDialog(final String platform) {
        final MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitle(R.string.live_platform);
        dialog.setCancelable(false);
        dialog.setMessageRes(R.string.live_quit_str);
        dialog.setPositiveButton(getResources().getString(R.string.app_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isLive = false;
                elapsedSeconds = 0L;
                switch (platform) {
                    case "youtube":
                        stopLive();
                        dialog.dismiss();
                        break;
                    case "custom":
                        ((HomePageActivity) getActivity()).removeLiveFragment(LiveDetailFragment.this);
                        elapsedTimer.stop();
                        volumeTimer.cancel();
                        viewerTimer.cancel();
                        dialog.dismiss();
                        if (streamer != null) {
                            streamer.stop();
                            streamer = null;
                        }
                        break;
                }
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.app_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Ends the YouTube broadcast and removes this fragment. It also clears isLive and the saved time.
     */
    private void stopLive() {
        isLive = false;
        elapsedSeconds = 0L;
        viewerTimer.cancel();
        volumeTimer.cancel();
        YouTubeLiveController.getInstance().stopBroadcast();
        ((HomePageActivity) getActivity()).removeLiveFragment(LiveDetailFragment.this);
        elapsedTimer.stop();
    }

}
