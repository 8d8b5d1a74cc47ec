package com.fentarel.mediaeditor.videoeditor.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import com.fentarel.mediaeditor.videoeditor.model.VideoItemModel;
import com.fentarel.mediaeditor.videoeditor.model.VideoMusicListModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File and MP4 helpers of the video editor: work folders, trim / concatenate / lay audio under
 * video (MediaExtractor to MediaMuxer, no re-encoding), the video and music lists.
 */
public class MediaUtils {
    private static final String TAG = "MediaUtils";
    private static final int BUFFER_SIZE = 2 * 1024 * 1024;

    public interface TrimListener {
        void onFailed();

        void onSuccess();
    }

    public interface ConcatListener {
        void onFailed();

        void onSuccess();
    }

    public interface MixListener {
        void onFailed();

        void onSuccess();
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The editor's work folder of that name (created), ending with a separator. */
    public static String getWorkDir(Context context, String name) {
        File dir = new File(EditorPaths.tempDir, name);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static String getWorkPath(Context context, String dir, String name) {
        return getWorkDir(context, dir) + name + ".mp4";
    }

    /** Keeps the part of src between range[0] and range[1] seconds. */
    public static void trimMedia(String src, String dst, double[] range, TrimListener listener) throws IOException {
        MediaMuxer muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            MediaExtractor extractor = open(src);
            try {
                int[] tracks = addTracks(extractor, muxer, true, true);
                muxer.start();
                copySamples(extractor, muxer, tracks, (long) (range[0] * 1000000), (long) (range[1] * 1000000), 0);
            } finally {
                extractor.release();
            }
            muxer.stop();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "trim " + src + " failed", e);
            listener.onFailed();
            return;
        } finally {
            muxer.release();
        }
        listener.onSuccess();
    }

    /** Joins the files one after another; the tracks are those of the first file. */
    public static void concatMedia(List<String> sources, String dst, ConcatListener listener) {
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaExtractor first = open(sources.get(0));
            int[] template;
            String[] mimes;
            try {
                template = addTracks(first, muxer, true, true);
                mimes = mimes(first);
            } finally {
                first.release();
            }
            muxer.start();
            long offset = 0;
            for (String source : sources) {
                MediaExtractor extractor = open(source);
                try {
                    int[] tracks = new int[extractor.getTrackCount()];
                    Arrays.fill(tracks, -1);
                    for (int i = 0; i < tracks.length; i++) {
                        String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                        for (int j = 0; j < mimes.length; j++) {
                            if (template[j] >= 0 && mime != null && mime.equals(mimes[j])) {
                                tracks[i] = template[j];
                            }
                        }
                    }
                    offset = copySamples(extractor, muxer, tracks, 0, Long.MAX_VALUE, offset) + 1;
                } finally {
                    extractor.release();
                }
            }
            muxer.stop();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "concat failed", e);
            listener.onFailed();
            return;
        } finally {
            if (muxer != null) {
                muxer.release();
            }
        }
        listener.onSuccess();
    }

    /** The video track of video with the audio track of audio under it, cut to the video's length. */
    public static void mixAudio(String video, String audio, String dst, MixListener listener) {
        MediaMuxer muxer = null;
        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        try {
            muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoExtractor = open(video);
            audioExtractor = open(audio);
            int[] videoTracks = addTracks(videoExtractor, muxer, true, false);
            int[] audioTracks = addTracks(audioExtractor, muxer, false, true);
            if (max(audioTracks) < 0) {
                throw new IOException("no audio track in " + audio);
            }
            muxer.start();
            long end = copySamples(videoExtractor, muxer, videoTracks, 0, Long.MAX_VALUE, 0);
            copySamples(audioExtractor, muxer, audioTracks, 0, end, 0);
            muxer.stop();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "mix " + audio + " under " + video + " failed", e);
            listener.onFailed();
            return;
        } finally {
            if (videoExtractor != null) {
                videoExtractor.release();
            }
            if (audioExtractor != null) {
                audioExtractor.release();
            }
            if (muxer != null) {
                muxer.release();
            }
        }
        listener.onSuccess();
    }

    private static int max(int[] values) {
        int max = -1;
        for (int value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    private static MediaExtractor open(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        return extractor;
    }

    private static String[] mimes(MediaExtractor extractor) {
        String[] mimes = new String[extractor.getTrackCount()];
        for (int i = 0; i < mimes.length; i++) {
            mimes[i] = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
        }
        return mimes;
    }

    /** Adds the wanted tracks to the muxer; returns the muxer track per extractor track, or -1. */
    private static int[] addTracks(MediaExtractor extractor, MediaMuxer muxer, boolean video, boolean audio) {
        int[] tracks = new int[extractor.getTrackCount()];
        for (int i = 0; i < tracks.length; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            boolean wanted = mime != null && ((video && mime.startsWith("video/")) || (audio && mime.startsWith("audio/")));
            tracks[i] = wanted ? muxer.addTrack(format) : -1;
        }
        return tracks;
    }

    /**
     * Copies the samples of the mapped tracks with a time in [startUs, endUs], shifted so startUs
     * lands at offsetUs. Returns the last time written.
     */
    private static long copySamples(MediaExtractor extractor, MediaMuxer muxer, int[] tracks,
                                    long startUs, long endUs, long offsetUs) {
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] >= 0) {
                extractor.selectTrack(i);
            }
        }
        if (startUs > 0) {
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long keyUs = extractor.getSampleTime();
            if (keyUs >= 0 && keyUs < startUs) {
                startUs = keyUs;
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long last = offsetUs;
        while (true) {
            int track = extractor.getSampleTrackIndex();
            if (track < 0) {
                break;
            }
            info.size = extractor.readSampleData(buffer, 0);
            if (info.size < 0) {
                break;
            }
            long time = extractor.getSampleTime();
            if (time > endUs) {
                break;
            }
            if (time >= startUs && tracks[track] >= 0) {
                info.offset = 0;
                info.presentationTimeUs = time - startUs + offsetUs;
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(tracks[track], buffer, info);
                last = Math.max(last, info.presentationTimeUs);
            }
            extractor.advance();
        }
        return last;
    }

    /** Saves a bitmap as JPEG in dir; returns its path, or null when it cannot be written. */
    public static String saveBitmap(Bitmap bitmap, String dir, String name) {
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "save " + file + " failed", e);
            return null;
        }
        return file.getAbsolutePath();
    }

    /** ms as m:ss, or h:mm:ss from one hour. */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** ms as mm:ss. */
    public static String formatDuration(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The MP4/MOV videos in FentarelPilot/<folder>, with their durations. */
    public static List<VideoItemModel> getVideoItems(String folder) {
        List<VideoItemModel> items = new ArrayList<>();
        File[] files = new File(EditorPaths.externalRoot + File.separator + "FentarelPilot" + File.separator + folder).listFiles();
        if (files == null) {
            return items;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (!file.isFile() || !(name.endsWith(".mp4") || name.endsWith(".mov"))) {
                continue;
            }
            VideoItemModel item = new VideoItemModel();
            item.setPath(file.getAbsolutePath());
            item.setIndex(items.size());
            long duration = durationOf(file.getAbsolutePath());
            item.setDuration(duration);
            item.setEndTime(duration);
            items.add(item);
        }
        return items;
    }

    /** The music tracks in FentarelPilot/Music (mp3, aac, m4a), all already on the phone. */
    public static List<VideoMusicListModel.Data.MusicList> getMusicList() {
        List<VideoMusicListModel.Data.MusicList> list = new ArrayList<>();
        File[] files = new File(EditorPaths.externalRoot + File.separator + "FentarelPilot" + File.separator + "Music").listFiles();
        if (files == null) {
            return list;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            String lower = name.toLowerCase(Locale.US);
            if (!file.isFile() || !(lower.endsWith(".mp3") || lower.endsWith(".aac") || lower.endsWith(".m4a"))) {
                continue;
            }
            VideoMusicListModel.Data.MusicList music = new VideoMusicListModel.Data.MusicList();
            music.setTitle(name.substring(0, name.lastIndexOf('.')));
            music.setMusicUrl(file.getAbsolutePath());
            music.setMusicDuration((int) durationOf(file.getAbsolutePath()));
            music.setDownload(true);
            list.add(music);
        }
        return list;
    }

    private static long durationOf(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
