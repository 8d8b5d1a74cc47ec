/*
 * Drives a YouTube live session through one shared instance: Google sign-in and an OAuth
 * credential, a broadcast and an RTMP stream created through the YouTube Data API, and the
 * RtmpLiveStreamer that feeds that stream. init must run before the sign-in, token and broadcast
 * methods, because they use the credential and sign-in client it builds. startLiveBroadcast first
 * runs a channel query on an AsyncTask as a check. A background thread then builds and inserts the
 * broadcast, inserts and binds the stream, starts the streamer, and polls until it can move the
 * broadcast through testing to live. Progress and failures are posted on the default EventBus as
 * StatusEvent values, and volume and viewer counts go to a caller's Handler on request.
 */
package com.fentarel.android.ob.live;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.VideoListResponse;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public  class YouTubeLiveController {
    /**
     * Created eagerly; the private constructor leaves credential and sign-in client unset until
     * init.
     */
    private static final YouTubeLiveController instance = new YouTubeLiveController();
    private YouTube youTubeService;
    private Context context;
    private GoogleAccountCredential credential;
    private String accountName;
    GoogleSignInClient signInClient;
    private Uri uri;
    /**
     * Server copy of the broadcast, replaced after insert, bind and each transition; stopBroadcast
     * and waitForLiveState read its id from here.
     */
    private LiveBroadcast liveBroadcast;
    /**
     * Holds the unsent LiveBroadcast request body built by buildBroadcast and inserted by
     * createStream.
     */
    private LiveBroadcast liveStream;
    private RtmpLiveStreamer streamer;
    /**
     * Empty until createStream succeeds; sendViewerCount queries by this id.
     */
    private String broadcastId = "";
    private String watchUrl = "";
    /**
     * True only after the live transition of a setup that was not stopped; it is changed together
     * with stopRequested under the lock on this.
     */
    private volatile Boolean live = false;
    private volatile boolean stopRequested = false;
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/youtube.force-ssl"};



    public static YouTubeLiveController getInstance() {
        return YouTubeLiveController.instance;
    }

    private YouTubeLiveController() {
    }

    public void init(final Context context) {
        this.context = context;
        // The credential asks for the YouTube force-ssl scope and backs off exponentially on
        // retries; the account it acts as is chosen through setToken.
        this.credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(YouTubeLiveController.SCOPES)).setBackOff(new ExponentialBackOff());
        this.signInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().build());
    }

    /**
     * The credential's selected account name serves as the token here.
     */
    public String getToken() {
        return this.credential.getSelectedAccountName();
    }

    public void setToken(final String s) {
        this.credential.setSelectedAccountName(s);
    }

    public Uri getUri() {
        return (this.uri == null) ? null : this.uri;
    }

    public void setUri(final Uri uri) {
        this.uri = uri;
    }

    public String getAccountName() {
        // Never returns null.
        return (this.accountName == null) ? "" : this.accountName;
    }

    public void setAccountName(final String accountName) {
        this.accountName = accountName;
    }

    public String getWatchUrl() {
        // Empty until createStream has bound a broadcast.
        return this.watchUrl;
    }

    public void startSignIn(final Fragment fragment) {
        // The sign-in result returns to the fragment with request code 1000.
        fragment.startActivityForResult(this.signInClient.getSignInIntent(), 1000);
    }

    public void signOut() {
        // Clears the selected account with an empty name and resets the cached uri and account
        // name.
        this.credential.setSelectedAccountName("");
        this.signInClient.signOut();
        this.uri = null;
        this.accountName = "";
    }

    public void startLiveBroadcast(final String title, final String description, final String privacy) {
        // Cleared so that a stop from an earlier session does not keep this one from being marked
        // live.
        this.stopRequested = false;
        final BroadcastSetupTask broadcastSetupTask = new BroadcastSetupTask(this.credential, title, description, privacy);
        Void[] array = new Void[0];
        broadcastSetupTask.execute(array);
    }

    /**
     * The "complete" transition needs liveBroadcast from a prior setup and is skipped without one,
     * as after a setup that failed before inserting it. It runs on its own thread, so live is
     * cleared and the streamer is stopped before the server answers. A failed request is only
     * printed.
     */
    public void stopBroadcast() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (YouTubeLiveController.this.liveBroadcast == null) {
                    return;
                }
                try {
                    final YouTube.LiveBroadcasts.Transition transition = YouTubeLiveController.this.youTubeService.liveBroadcasts().transition("complete", YouTubeLiveController.this.liveBroadcast.getId(), "status");
                    YouTubeLiveController.this.liveBroadcast = transition.execute();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
        // The lock makes this pair atomic with the check in waitForLiveState, so a stop during
        // setup keeps live false even if the live transition succeeds afterwards.
        synchronized (this) {
            this.stopRequested = true;
            this.live = false;
        }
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
     * Needs a streamer, which exists only after createStream has run.
     */
    public void sendVolume(final Handler handler) {
        final Message message = new Message();
        message.what = 1;
        final Bundle data = new Bundle();
        // Rounded through a Locale.US string so the decimal point parses back, e.g. -23.46 becomes
        // "-23.5" and then -23.5.
        data.putDouble("vol", Double.valueOf(String.format(Locale.US, "%.1f", this.streamer.getAudioLevel())));
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * Sends what 0 with key viewerCount; when not live the answer "0" is sent on the caller's
     * thread, otherwise a background thread sends it.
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
                        final YouTube.Videos.List videoListRequest = YouTubeLiveController.this.youTubeService.videos().list("liveStreamingDetails");
                        videoListRequest.setId(YouTubeLiveController.this.broadcastId);
                        final VideoListResponse response = videoListRequest.execute();
                        // Missing items or no concurrent-viewer figure give "0"; an IOException
                        // sends no message at all.
                        if (response.getItems() != null && response.getItems().size() != 0 && response.getItems().get(0).getLiveStreamingDetails().getConcurrentViewers() != null) {
                            data.putString("viewerCount", response.getItems().get(0).getLiveStreamingDetails().getConcurrentViewers().toString());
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
     * The three steps run in order on one new thread: the request body, then the inserted and
     * bound stream with a running streamer, then the polling that takes the broadcast live.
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
        // Rebuilds the service client for each setup, using whatever account the credential has
        // selected at that moment.
        this.youTubeService = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), this.credential).setApplicationName("Aerial Live").build();
        final LiveBroadcastSnippet snippet = new LiveBroadcastSnippet();
        snippet.setTitle(title);
        snippet.setDescription(description);
        // Formatting now and parsing it back truncates to whole seconds in the default time zone,
        // e.g. 12:00:05.873 becomes 12:00:05.000; a parse failure leaves 0, the epoch.
        final String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long time = 0L;
        try {
            time = simpleDateFormat.parse(format).getTime();
        }
        catch (ParseException ex) {
            ex.printStackTrace();
        }
        // Published and actual start times use the unrounded current time.
        final long currentTimeMillis = System.currentTimeMillis();
        snippet.setScheduledStartTime(new DateTime(time));
        snippet.setPublishedAt(new DateTime(currentTimeMillis));
        snippet.setActualStartTime(new DateTime(currentTimeMillis));
        final LiveBroadcastStatus status = new LiveBroadcastStatus();
        status.setPrivacyStatus(privacy);
        (this.liveStream = new LiveBroadcast()).setKind("youtube#liveBroadcast");
        this.liveStream.setSnippet(snippet);
        this.liveStream.setStatus(status);
    }

    private void createStream() {
        try {
            // Insert returns the server's broadcast with its id, which the bind below needs.
            this.liveBroadcast = this.youTubeService.liveBroadcasts().insert("snippet,status", this.liveStream).execute();
            final LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
            streamSnippet.setTitle("broadcaststream");
            final CdnSettings cdnSettings = new CdnSettings();
            // The stream asks for 720p RTMP ingestion; its ingestion address and stream name later
            // form the publish URL.
            cdnSettings.setResolution("720p");
            cdnSettings.setIngestionType("rtmp");
            final LiveStream streamRequest = new LiveStream();
            streamRequest.setKind("youtube#liveStream");
            streamRequest.setSnippet(streamSnippet);
            streamRequest.setCdn(cdnSettings);
            final LiveStream insertedStream = this.youTubeService.liveStreams().insert("snippet,cdn", streamRequest).execute();
            // Binding attaches the new stream, so the returned contentDetails carry its id, which
            // waitForLiveState reads.
            final YouTube.LiveBroadcasts.Bind bindRequest = this.youTubeService.liveBroadcasts().bind(this.liveBroadcast.getId(), "id,contentDetails");
            bindRequest.setStreamId(insertedStream.getId());
            this.liveBroadcast = bindRequest.execute();
            // Publish URL is the ingestion address, a slash, then the stream name.
            final String s = insertedStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" + insertedStream.getCdn().getIngestionInfo().getStreamName();
            this.watchUrl = "https://www.youtube.com/watch?v=" + this.liveBroadcast.getId();
            this.broadcastId = this.liveBroadcast.getId();
            // The streamer starts listening for camera frames now, before waitForLiveState polls
            // for the stream to become active.
            this.streamer = new RtmpLiveStreamer(s);
            this.streamer.start(this.streamListener);
        }
        catch (IOException ex) {
            // A failure is only printed; waitForLiveState still runs next on the same thread.
            ex.printStackTrace();
        }
    }

    // Polls every 5 seconds until the stream is active and the broadcast is testing, then goes live.
    private void waitForLiveState() {
        try {
            // Lists the stream bound in createStream, found by the id in contentDetails.
            final YouTube.LiveStreams.List streamListRequest = this.youTubeService.liveStreams().list("id,status").setId(this.liveBroadcast.getContentDetails().getBoundStreamId());
            final List<LiveStream> streams = streamListRequest.execute().getItems();
            if (streams != null && streams.size() > 0) {
                LiveStream stream = streams.get(0);
                if (stream != null) {
                    int attempts = 0;
                    while (!stream.getStatus().getStreamStatus().equals("active")) {
                        Thread.sleep(5000L);
                        stream = streamListRequest.execute().getItems().get(0);
                        // Gives up after 16 sleeps and refetches, about 80 seconds, and posts
                        // timeout.
                        if (attempts++ >= 15) {
                            EventBus.getDefault().post(new StatusEvent("timeout"));
                            return;
                        }
                    }
                }
            }
            // Moves the broadcast to testing once the stream is active; the response replaces
            // liveBroadcast.
            this.liveBroadcast = this.youTubeService.liveBroadcasts().transition("testing", this.liveBroadcast.getId(), "id,snippet,contentDetails,status").execute();

            // The broadcast just created is listed and its status polled. The same 16-poll limit
            // applies.
            final YouTube.LiveBroadcasts.List broadcastListRequest = this.youTubeService.liveBroadcasts().list("id,status");
            broadcastListRequest.setId(this.liveBroadcast.getId());
            final List<LiveBroadcast> broadcasts = broadcastListRequest.execute().getItems();
            if (broadcasts != null && broadcasts.size() > 0) {
                LiveBroadcast broadcast = broadcasts.get(0);
                if (broadcast != null) {
                    int attempts = 0;
                    while (!broadcast.getStatus().getLifeCycleStatus().equals("testing")) {
                        Thread.sleep(5000L);
                        broadcast = broadcastListRequest.execute().getItems().get(0);
                        if (attempts++ >= 15) {
                            EventBus.getDefault().post(new StatusEvent("timeout"));
                            return;
                        }
                    }
                }
            }
            // The live transition is requested and complete is posted even if a stop came in
            // meanwhile; only the live flag honours stopRequested.
            this.liveBroadcast = this.youTubeService.liveBroadcasts().transition("live", this.liveBroadcast.getId(), "status").execute();
            EventBus.getDefault().post(new StatusEvent("complete"));
            synchronized (this) {
                if (!this.stopRequested) {
                    this.live = true;
                }
            }
        }
        catch (Throwable t) {
            // Any failure here, API errors and an interrupted sleep included, posts fail with the
            // exception message.
            t.printStackTrace();
            EventBus.getDefault().post(new StatusEvent("fail", t.getMessage()));
        }
    }

    
    /**
     * State codes from the streamer arrive here and are not acted on.
     */
    RtmpLiveStreamer.StateListener streamListener = new RtmpLiveStreamer.StateListener() {
        @Override
        public void onStateChanged(final int state) {
        }
    };

    /**
     * Checks the credential with a channel request before setup; on success onPostExecute starts
     * runBroadcastSetup, and on failure onCancelled posts fail.
     */
    private class BroadcastSetupTask extends AsyncTask<Void, Void, List<String>>
    {
        private YouTube youTube;
        private Exception error;
        private String title;
        private String description;
        private String privacy;

        BroadcastSetupTask(final GoogleAccountCredential credential, final String title, final String description, final String privacy) {
            this.youTube = null;
            this.error = null;
            this.title = title;
            this.description = description;
            this.privacy = privacy;
            // A second client, on the Android HTTP transport, used only for this check.
            this.youTube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential).setApplicationName("").build();
        }

        @Override
        protected List<String> doInBackground(final Void... params) {
            return this.queryBroadcasts(params);
        }

        /**
         * Any exception is stored and the task cancelled, so AsyncTask calls onCancelled instead
         * of onPostExecute.
         */
        protected List<String> queryBroadcasts(final Void... array) {
            try {
                return this.fetchLiveDetails();
            }
            catch (Exception error) {
                this.error = error;
                this.cancel(true);
                return null;
            }
        }

        /**
         * Fetches the signed-in user's own channel, and the items are discarded; an empty list is
         * always returned.
         */
        private List<String> fetchLiveDetails() throws IOException {
            final ArrayList<String> list = new ArrayList<String>();
            this.youTube.channels().list("snippet,contentDetails,statistics").setMine(Boolean.valueOf(true)).execute().getItems();
            return list;
        }

        @Override
        protected void onPostExecute(final List<String> list) {
            this.onResult(list);
        }

        /**
         * The list is ignored; reaching here means the channel request succeeded.
         */
        protected void onResult(final List<String> list) {
           YouTubeLiveController.this.runBroadcastSetup(this.title, this.description, this.privacy);
        }

        @Override
        protected void onCancelled() {
            // A failure with a null or empty message posts nothing, so no fail event is seen for
            // it.
            if (this.error.getMessage() != null && !this.error.getMessage().equals("")) {
                EventBus.getDefault().post(new StatusEvent("fail", this.error.getMessage()));
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Posted with status timeout, complete or fail; only fail carries a message, and only status
     * has a getter.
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
