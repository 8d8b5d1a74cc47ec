// Stand-in for the native live-video engine of FentarelMediaPlayer, which is not in the tree.
// It does no decoding: it opens the stream address over TCP (a URL without a port is read from
// the port of the stand-in video server, StandInStreamServer, 8554 unless it took another), asks for it with an RTSP-style PLAY line, splits the H.264 Annex-B byte stream that
// comes back into NAL units and reports each one to the player, paints a plain frame on the
// surface for every picture, and reports the end of the stream or an error.
package com.fentarel.android.sdk.media;

import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class NativeMediaEngine {
    private static FeatureOption[] options = new FeatureOption[0];

    static void native_init(FeatureOption[] config) {
        options = config != null ? config : new FeatureOption[0];
    }

    private final FentarelMediaPlayer player;
    private volatile String url;
    private volatile Surface surface;
    private volatile Socket socket;
    private volatile boolean released;
    private Thread thread;

    NativeMediaEngine(FentarelMediaPlayer player) {
        this.player = player;
    }

    void native_setDataSource(String url) {
        this.url = url;
    }

    void native_setSurface(Surface surface) {
        this.surface = surface;
    }

    synchronized void native_prepareAsync() {
        if (thread != null || url == null) return;
        thread = new Thread(this::readStream, "live-view");
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void native_release() {
        released = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void readStream() {
        Uri uri = Uri.parse(url);
        int port = uri.getPort() > 0 ? uri.getPort() : StandInStreamServer.port;
        try (Socket s = new Socket()) {
            socket = s;
            if (released) return;
            s.connect(new InetSocketAddress(uri.getHost(), port), 3000);
            OutputStream out = s.getOutputStream();
            out.write(("PLAY " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            int zeros = 0;
            boolean started = false;
            boolean prepared = false;
            int b;
            while (!released && (b = in.read()) >= 0) {
                if (b == 1 && zeros >= 2) {
                    // a start code: what came before it (less its zeros) is one NAL unit
                    if (started) prepared = deliver(nal.toByteArray(), nal.size() - Math.min(zeros, 3), prepared);
                    nal.reset();
                    started = true;
                    zeros = 0;
                    continue;
                }
                zeros = b == 0 ? zeros + 1 : 0;
                if (started) nal.write(b);
            }
            if (started && nal.size() > 0) deliver(nal.toByteArray(), nal.size() - zeros, prepared);
            if (!released) player.postEventFromNative(FentarelMediaPlayer.EVENT_COMPLETED, 0, 0, null);
        } catch (IOException e) {
            if (!released) player.postEventFromNative(FentarelMediaPlayer.EVENT_ERROR, 1, 0, null);
        }
    }

    /** Hands one NAL unit (with a 4-byte start code) to the player; returns whether it is prepared. */
    private boolean deliver(byte[] data, int length, boolean prepared) {
        if (length <= 0) return prepared;
        byte[] unit = new byte[length + 4];
        unit[3] = 1;
        System.arraycopy(data, 0, unit, 4, length);
        int type = data[0] & 0x1f;
        if (!prepared && type == 7) {
            player.postEventFromNative(FentarelMediaPlayer.EVENT_PREPARED, 0, 0, null);
            prepared = true;
        }
        player.postEventFromNative(FentarelMediaPlayer.EVENT_FRAME, type, length, unit);
        if (type == 5 || type == 1) paint();
        return prepared;
    }

    private void paint() {
        Surface s = surface;
        if (s == null || !s.isValid()) return;
        try {
            Canvas canvas = s.lockCanvas(null);
            canvas.drawColor(Color.DKGRAY);
            s.unlockCanvasAndPost(canvas);
        } catch (RuntimeException ignored) {
            // a surface that went away meanwhile
        }
    }
}
