package com.fentarel.android.ob.live;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.google.a.b.a.a.o;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton. init must run before getToken, setToken, startSignIn, signOut or
 * startLiveBroadcast, because credential and signInClient stay null until then.
 */
public  class YouTubeLiveController {
    private static final YouTubeLiveController instance = new YouTubeLiveController();
    private com.google.a.b.a.a_2 youTubeService;
    private Context context;
    private com.google.a.a.b.a.a.b.a.a_2 credential;
    private String accountName;
    com.google.android.gms.auth.api.signin.c_2 signInClient;
    private Uri uri;
    private com.google.a.b.a.a.e liveBroadcast;
    private com.google.a.b.a.a.e liveStream;
    private RtmpLiveStreamer streamer;
    private String broadcastId = "";
    private String watchUrl = "";
    private Boolean live = false;
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/youtube.force-ssl"};



    public static YouTubeLiveController getInstance() {
        return YouTubeLiveController.instance;
    }

    private YouTubeLiveController() {
    }

    public void init(final Context context) {
        this.context = context;
        this.credential = com.google.a.a.b.a.a.b.a.a_2.a(context, Arrays.asList(YouTubeLiveController.SCOPES)).a(new com.google.a.a.e.l());
        this.signInClient = com.google.android.gms.auth.api.signin.a_2.a(context, new GoogleSignInOptions.a_2(GoogleSignInOptions.f).b().c().d());
    }

    public String getToken() {
        return this.credential.a();
    }

    public void setToken(final String s) {
        this.credential.a(s);
    }

    public Uri getUri() {
        return (this.uri == null) ? null : this.uri;
    }

    public void setUri(final Uri uri) {
        this.uri = uri;
    }

    public String getAccountName() {
        // Never returns null: an unset account name reads as "".
        return (this.accountName == null) ? "" : this.accountName;
    }

    public void setAccountName(final String accountName) {
        this.accountName = accountName;
    }

    /**
     * Stays "" until createStream has bound a broadcast.
     */
    public String getWatchUrl() {
        return this.watchUrl;
    }

    public void startSignIn(final Fragment fragment) {
        // The fragment's onActivityResult must check request code 1000 to pick up the sign-in
        // result.
        fragment.startActivityForResult(this.signInClient.a(), 1000);
    }

    /**
     * Clears the stored token as well as the sign-in session. Afterwards getUri returns null and
     * getAccountName returns "".
     */
    public void signOut() {
        this.credential.a("");
        this.signInClient.b();
        this.uri = null;
        this.accountName = "";
    }

    /**
     * Setup runs in two hops: BroadcastSetupTask on an AsyncTask, then, only if it succeeds,
     * runBroadcastSetup on a plain thread. The outcome is posted as a StatusEvent: "complete",
     * "timeout" or "fail".
     */
    public void startLiveBroadcast(final String title, final String description, final String privacy) {
        final BroadcastSetupTask broadcastSetupTask = new BroadcastSetupTask(this.credential, title, description, privacy);
        Void[] array = new Void[0];
        broadcastSetupTask.execute(array);
    }

    /**
     * Needs liveBroadcast and youTubeService from a prior setup. The "complete" transition runs on
     * its own thread, so live is cleared and the streamer is stopped before the server answers. A
     * failed request is only printed.
     */
    public void stopBroadcast() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final com.google.a.b.a.a_2.c_2.d transition = YouTubeLiveController.this.youTubeService.i().a("complete", YouTubeLiveController.this.liveBroadcast.e(), "status");
                    YouTubeLiveController.this.liveBroadcast = transition.e();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
        this.live = false;
        if (this.streamer != null) {
            this.streamer.stop();
        }
    }

    public void setMuted(final boolean muted) {
        if (this.streamer != null) {
            this.streamer.setMuted(muted);
        }
    }

    /**
     * Needs a started streamer, since there is no null check here. Formatting with Locale.US keeps
     * a dot decimal separator, so Double.valueOf can parse it. For example, -23.47 dB becomes
     * "-23.5" and then -23.5.
     */
    public void sendVolume(final Handler handler) {
        final Message message = new Message();
        message.what = 1;
        final Bundle data = new Bundle();
        data.putDouble("vol", Double.valueOf(String.format(Locale.US, "%.1f", this.streamer.getAudioLevel())));
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * When not live, the "0" message is sent on the calling thread. Otherwise it is sent from a
     * worker thread. On IOException no message is sent at all.
     */
    public void sendViewerCount(final Handler handler) {
        final Message message = new Message();
        message.what = 0;
        final Bundle data = new Bundle();
        if (!this.live) {
            data.putString("viewerCount", "0");
            message.setData(data);
            handler.sendMessage(message);
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final com.google.a.b.a.a_2.e.a_3 videoListRequest = YouTubeLiveController.this.youTubeService.k().a("liveStreamingDetails");
                        videoListRequest.a(YouTubeLiveController.this.broadcastId);
                        final o execute = videoListRequest.e();
                        // A null list, an empty list or a null count all report "0".
                        if (execute.a() != null && execute.a().size() != 0 && ((com.google.a.b.a.a.n)execute.a().get(0)).a().a() != null) {
                            data.putString("viewerCount", ((com.google.a.b.a.a.n)execute.a().get(0)).a().a().toString());
                            message.setData(data);
                            handler.sendMessage(message);
                        }
                        else {
                            data.putString("viewerCount", "0");
                            message.setData(data);
                            handler.sendMessage(message);
                        }
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Order matters. buildBroadcast creates the service and the request body, createStream inserts
     * and binds, and waitForLiveState transitions. All three do blocking network calls, so they
     * run off the main thread.
     */
    private void runBroadcastSetup(final String title, final String description, final String privacy) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                YouTubeLiveController.this.buildBroadcast(title, description, privacy);
                YouTubeLiveController.this.createStream();
                YouTubeLiveController.this.waitForLiveState();
            }
        }).start();
    }

    private void buildBroadcast(final String title, final String description, final String privacy) {
        // youTubeService is only assigned here, so stopBroadcast and sendViewerCount depend on
        // setup having reached this point.
        this.youTubeService = new com.google.a.b.a.a_2.a_3(new com.google.a.a.c.a.e(), new com.google.a.a.d.a.a_2(), this.credential).k("Aerial Live").a();
        final com.google.a.b.a.a.h snippet = new com.google.a.b.a.a.h();
        snippet.b(title);
        snippet.a(description);
        // Formatting at second precision and parsing back truncates the current time to whole
        // seconds, e.g. 12:00:00.750 becomes 12:00:00.000. Both formatters use the default zone,
        // so the round trip agrees. If parsing fails, time stays 0.
        final String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long time = 0L;
        try {
            time = simpleDateFormat.parse(format).getTime();
        }
        catch (ParseException ex) {
            ex.printStackTrace();
        }
        // This value keeps millisecond precision, unlike time above.
        final long currentTimeMillis = System.currentTimeMillis();
        snippet.b(new com.google.a.a.e.k(time));
        snippet.a(new com.google.a.a.e.k(currentTimeMillis));
        snippet.c(new com.google.a.a.e.k(currentTimeMillis));
        final com.google.a.b.a.a.i status = new com.google.a.b.a.a.i();
        status.a(privacy);
        (this.liveStream = new com.google.a.b.a.a.e()).a("youtube#liveBroadcast");
        this.liveStream.a(snippet);
        this.liveStream.a(status);
    }

    private void createStream() {
        try {
            // The broadcast is inserted first because the bind below needs its id.
            this.liveBroadcast = this.youTubeService.i().a("snippet,status", this.liveStream).e();
            final com.google.a.b.a.a.l streamSnippet = new com.google.a.b.a.a.l();
            streamSnippet.a("broadcaststream");
            final com.google.a.b.a.a.a_2 cdnSettings = new com.google.a.b.a.a.a_2();
            cdnSettings.a("720p");
            cdnSettings.b("rtmp");
            final com.google.a.b.a.a.j streamRequest = new com.google.a.b.a.a.j();
            streamRequest.a("youtube#liveStream");
            streamRequest.a(streamSnippet);
            streamRequest.a(cdnSettings);
            final com.google.a.b.a.a.j insertedStream = this.youTubeService.j().a("snippet,cdn", streamRequest).e();
            // The bound response replaces liveBroadcast, so later calls use the bound broadcast's
            // id.
            final com.google.a.b.a.a_2.c_2.a_3 bindRequest = this.youTubeService.i().a(this.liveBroadcast.e(), "id,contentDetails");
            bindRequest.a(insertedStream.e());
            this.liveBroadcast = bindRequest.e();
            // The publish URL joins two values from the inserted stream's response with a "/".
            final String s = insertedStream.a().a().a() + "/" + insertedStream.a().a().e();
            this.watchUrl = "https://www.youtube.com/watch?v=" + this.liveBroadcast.e();
            this.broadcastId = this.liveBroadcast.e();
            // The streamer is only created after every request above has succeeded. An IOException
            // leaves streamer, watchUrl and broadcastId as they were.
            this.streamer = new RtmpLiveStreamer(s);
            this.streamer.start(this.streamListener);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Polls every 5 seconds until the stream is active and the broadcast is testing, then goes live.
    private void waitForLiveState() {
        try {
            // The list request is built once and re-executed on every poll.
            final com.google.a.b.a.a_2.d.b_2 streamListRequest = this.youTubeService.j().a("id,status").a(this.liveBroadcast.a().a());
            final List<com.google.a.b.a.a.j> list = ((com.google.a.b.a.a.k)streamListRequest.e()).a();
            // A null or empty list skips the wait and goes straight to "testing".
            if (list != null && list.size() > 0) {
                com.google.a.b.a.a.j stream = list.get(0);
                if (stream != null) {
                    int attempts = 0;
                    // Each failed check sleeps 5 s and reads again. The 16th re-read returns
                    // "timeout" after about 80 s, even if that read shows "active".
                    while (!stream.f().a().equals("active")) {
                        Thread.sleep(5000L);
                        stream = (com.google.a.b.a.a.j)((com.google.a.b.a.a.k)streamListRequest.e()).a().get(0);
                        if (attempts++ >= 15) {
                            org.greenrobot.eventbus.c_2.a().d(new StatusEvent("timeout"));
                            return;
                        }
                    }
                }
            }
            // This transition happens only after the stream wait above has finished.
            this.liveBroadcast = this.youTubeService.i().a("testing", this.liveBroadcast.e(), "id,snippet,contentDetails,status").e();

            // All broadcasts are listed, and only the first entry's status is polled. The same
            // 16-poll limit applies.
            final com.google.a.b.a.a_2.c_2.c_3 broadcastListRequest = this.youTubeService.i().a("id,status");
            broadcastListRequest.a("all");
            final List<com.google.a.b.a.a.e> list2 = ((com.google.a.b.a.a.g)broadcastListRequest.e()).a();
            if (list2 != null && list2.size() > 0) {
                com.google.a.b.a.a.e broadcast = list2.get(0);
                if (broadcast != null) {
                    int attempts = 0;
                    while (!broadcast.f().a().equals("testing")) {
                        Thread.sleep(5000L);
                        broadcast = (com.google.a.b.a.a.e)((com.google.a.b.a.a.g)broadcastListRequest.e()).a().get(0);
                        if (attempts++ >= 15) {
                            org.greenrobot.eventbus.c_2.a().d(new StatusEvent("timeout"));
                            return;
                        }
                    }
                }
            }
            // live is set last, so sendViewerCount reports "0" until the broadcast has gone live.
            this.liveBroadcast = this.youTubeService.i().a("live", this.liveBroadcast.e(), "status").e();
            org.greenrobot.eventbus.c_2.a().d(new StatusEvent("complete"));
            this.live = true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    
    RtmpLiveStreamer.StateListener streamListener = new RtmpLiveStreamer.StateListener() {
        @Override
        public void onStateChanged(final int state) {
        }
    };

    /**
     * A preliminary request that only checks whether the credential works. The returned list is
     * always empty. On failure, AsyncTask calls onCancelled instead of onPostExecute, so broadcast
     * setup never starts.
     */
    private class BroadcastSetupTask extends AsyncTask<Void, Void, List<String>>
    {
        private com.google.a.b.a.a_2 youTube;
        private Exception error;
        private String title;
        private String description;
        private String privacy;

        BroadcastSetupTask(final com.google.a.a.b.a.a.b.a.a_2 credential, final String title, final String description, final String privacy) {
            this.youTube = null;
            this.error = null;
            this.title = title;
            this.description = description;
            this.privacy = privacy;
            // This client is separate from youTubeService, has an empty application name, and is
            // used only for the check.
            this.youTube = new com.google.a.b.a.a_2.a_3(com.google.a.a.a.a.a.a_2.a(), com.google.a.a.d.a.a_2.a(), credential).k("").a();
        }

        @Override
        protected List<String> doInBackground(final Void... params) {
            return this.queryBroadcasts(params);
        }

        protected List<String> queryBroadcasts(final Void... array) {
            try {
                return this.fetchLiveDetails();
            }
            catch (Exception error) {
                this.error = error;
                // cancel(true) routes completion to onCancelled rather than onPostExecute.
                this.cancel(true);
                return null;
            }
        }

        private List<String> fetchLiveDetails() throws IOException {
            final ArrayList<String> list = new ArrayList<String>();
            ((com.google.a.b.a.a.c_2)this.youTube.h().a("snippet,contentDetails,statistics").a(Boolean.valueOf(true)).e()).a();
            return list;
        }

        @Override
        protected void onPostExecute(final List<String> list) {
            this.onResult(list);
        }

        protected void onResult(final List<String> list) {
           YouTubeLiveController.this.runBroadcastSetup(this.title, this.description, this.privacy);
        }

        @Override
        protected void onCancelled() {
            // error is always set before cancel in queryBroadcasts. An exception with a null or
            // empty message ends setup without any event.
            if (this.error.getMessage() != null && !this.error.getMessage().equals("")) {
                org.greenrobot.eventbus.c_2.a().d(new StatusEvent("fail", this.error.getMessage()));
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * status is "complete", "timeout" or "fail". message is set only for "fail" and is null
     * otherwise.
     */
    public class StatusEvent
    {
        private String status;
        private String message;

        public StatusEvent(final String status) {
            this.status = status;
        }

        public StatusEvent(final String status, final String message) {
            this.status = status;
            this.message = message;
        }

        public String getStatus() {
            return this.status;
        }
    }

}
