/*
 * Edits a list of clips into one output video and reports each outcome through a listener.
 * trimVideo either cuts a single clip directly, or trims every clip in turn into a work folder and
 * then concatenates them. The result then takes one of three routes: it goes to an audio mix when
 * automatic export is on, to effect encoding when effects, filters or volume are set, or straight
 * back to the listener. The steps chain through asynchronous callbacks, which read and change
 * shared fields: the clip list, the current clip index, the temporary file list and the running
 * encoder. configure must run first because it sets ready, and release clears the work folders and
 * stops any encoder still running.
 */
package com.fentarel.mediaeditor.videoeditor.media;

import android.content.Context;
import android.text.TextUtils;

import com.fentarel.mediaeditor.videoeditor.decode.AacEncoder;
import com.fentarel.mediaeditor.videoeditor.decode.AudioDecoder;
import com.fentarel.mediaeditor.videoeditor.model.VideoItemModel;
import com.fentarel.mediaeditor.videoeditor.model.VideoParameterModel;
import com.fentarel.mediaeditor.videoeditor.videoeffect.encoder.VideoEncoder;
import com.fentarel.mediaeditor.videoeditor.videoeffect.filter.BrightnessFilter;
import com.fentarel.mediaeditor.videoeditor.videoeffect.filter.ContrastFilter;
import com.fentarel.mediaeditor.videoeditor.videoeffect.filter.SaturationFilter;
import com.fentarel.mediaeditor.videoeditor.videoeffect.factory.FilterFactory;
import com.fentarel.mediaeditor.videoeditor.videoeffect.ScaleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoEditManager {
    /**
     * Set lazily by getInstance.
     */
    private static VideoEditManager instance;
    /**
     * Clips in output order; trimNextClip reads each clip's path and its own start and end time
     * from here. configure replaces this list with the caller's.
     */
    private List<VideoItemModel> clips;
    /**
     * Position of the clip being trimmed. Only a trim success callback advances it, and it goes
     * back to 0 after the last clip, on a trim exception, or when trimVideo starts a run.
     */
    private int clipIndex;
    /**
     * Work-folder paths of trimmed clips in trim order, which is also the order concatClips joins
     * them in. Cleared at the start of each multi-clip run.
     */
    private List<String> tempFiles;
    /**
     * Encoder of the effect step in progress. Its finish, write and failure callbacks set it back
     * to null, so release only stops one that has not reported yet.
     */
    private VideoEncoder encoder;
    private Context context;
    private EditListener listener;
    /**
     * Adjustment values indexed by effectType, so this list needs an entry at that index whenever
     * useEffect is on.
     */
    private List<VideoParameterModel> parameters;
    private boolean useEffect;
    private boolean useFilter;
    private boolean exportFinal;
    /**
     * When true, the trimmed or joined video is mixed with audioPath before any effect step or
     * report.
     */
    private boolean adjustVolume;
    private float volume;
    private String audioPath;
    /**
     * 0 selects contrast, 1 brightness and 2 saturation. Any other value adds no adjustment
     * filter.
     */
    private int effectType;
    /**
     * Set by configure and cleared by release. trimVideo does nothing while it is false, and
     * release acts only once per configure.
     */
    private boolean ready;

    /**
     * Trim and concat failures arrive as onDone, while mixing and encoding failures arrive as
     * onError. onSaved gives a plain trimmed or joined file, onMerged gives a mixed or encoded
     * result, and onProgress gives the encoding percentage.
     */
    public interface EditListener {
        void onProgress(int p);

        void onEncoded(String path);

        void onSaved(String path);

        void onDone();

        void onError(String path);

        void onMerged(String path, String audioPath, boolean success);
    }

    public void setListener(EditListener l) {
        listener = l;
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls build only one
     * shared instance.
     */
    public static VideoEditManager getInstance() {
        if (instance == null) {
            synchronized (VideoEditManager.class) {
                if (instance == null) {
                    instance = new VideoEditManager();
                }
            }
        }
        return instance;
    }

    /**
     * Public, so callers can also create separate managers. All of them still share the static
     * lastOutputTime counter, which keeps output names distinct.
     */
    public VideoEditManager() {
        clips = new ArrayList<>();
        parameters = new ArrayList<>();
        tempFiles = new ArrayList<>();
        clipIndex = 0;
    }

    /**
     * Keeps references to the given lists rather than copies, so later changes the caller makes to
     * them affect the edit. A null or empty clip list makes trimVideo return at once.
     */
    public void configure(Context context, List<VideoItemModel> clips, List<VideoParameterModel> params,
                          boolean enableEffect, boolean showFilters, boolean autoExport,
                          boolean adjustAudio, String audioPath, float volume, int effectIndex) {
        this.context = context;
        this.clips = clips;
        this.parameters = params;
        this.useEffect = enableEffect;
        this.useFilter = showFilters;
        this.exportFinal = autoExport;
        this.adjustVolume = adjustAudio;
        this.audioPath = audioPath;
        this.volume = volume;
        this.effectType = effectIndex;
        this.ready = true;
    }

    /**
     * Deletes the temp and Trim folders, which hold trimmed clips and the temporary AAC file, then
     * releases an encoder that is still running. A second call before the next configure does
     * nothing.
     */
    public void release() {
        if (ready) {
            ready = false;
            prepareWorkspace(context);
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
        }
    }

    /**
     * Last millisecond value used in an output name; shared by all instances because it is static.
     */
    private static long lastOutputTime;

    /**
     * EDIT_VIDEO_<ms>.MP4 in the editor folder. Steps of one export can follow within the same
     * millisecond, so each path gets a later time than the one before.
     */
    private static synchronized String newOutputPath() {
        // Two calls while the clock reads 5000 give 5000 and then max(5000, 5001) = 5001. If the
        // clock steps back, names keep counting up from the last value.
        lastOutputTime = Math.max(System.currentTimeMillis(), lastOutputTime + 1);
        return EditorPaths.editorDir + "EDIT_VIDEO_" + lastOutputTime + ".MP4";
    }

    public void deleteFile(String path) {
        MediaUtils.delete(new File(path));
    }

    /**
     * Removes the shared temp folder and the Trim work folder; release calls it.
     */
    public void prepareWorkspace(Context context) {
        String tempDir = EditorPaths.tempDir;
        deleteFile(tempDir);
        String trimDir = MediaUtils.getWorkDir(context, "Trim");
        deleteFile(trimDir);
    }

    /**
     * startTime and endTime are in milliseconds. With one clip, path is cut to that range. With
     * several clips, each clip's own stored range is trimmed instead, and this range is passed on
     * to the later encoding step.
     */
    public void trimVideo(final int startTime, final int endTime, String path, String thumb) {
        if (!ready) return;

        if (clips == null || clips.size() <= 0) return;

        // Milliseconds to seconds, fractions kept: 2500 ms becomes 2.5.
        double[] timeInfo = {startTime / 1000.0, endTime / 1000.0};
        String trimmedPath = newOutputPath();

        // Plain trim path: no adjustment effect, no filter and no volume change.
        if ((!useEffect && !useFilter && !adjustVolume)) {
            if (clips.size() == 1) {
                // Mixes audio and then reports onMerged. applyEffects is false, so the times
                // passed along are not used for any cut.
                if (exportFinal) {
                    try {
                        MediaUtils.trimMedia(path, trimmedPath, timeInfo, new MediaUtils.TrimListener() {
                            @Override
                            public void onFailed() {
                                if (listener != null) listener.onDone();
                            }

                            @Override
                            public void onSuccess() {
                                mixAudioAndSave(startTime, endTime, trimmedPath, audioPath, false, true);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (listener != null) listener.onDone();
                    }
                } else {
                    try {
                        MediaUtils.trimMedia(path, trimmedPath, timeInfo, new MediaUtils.TrimListener() {
                            @Override
                            public void onFailed() {
                                if (listener != null) listener.onDone();
                            }

                            @Override
                            public void onSuccess() {
                                // Without export, the trimmed file is the final result.
                                if (listener != null) listener.onSaved(trimmedPath);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (listener != null) listener.onDone();
                    }
                }
            } else {
                // Multiple clips: trim each then concat
                deleteFile(MediaUtils.getWorkDir(context, "Trim"));

                if (tempFiles != null) tempFiles.clear();
                clipIndex = 0;
                trimNextClip(startTime, endTime);
            }
            return;
        }

        // Effects or filters or volume adjustment needed
        if (clips.size() == 1) {
            if (exportFinal) {
                try {
                    MediaUtils.trimMedia(path, trimmedPath, timeInfo, new MediaUtils.TrimListener() {
                        @Override
                        public void onFailed() {
                            if (listener != null) listener.onDone();
                        }

                        @Override
                        public void onSuccess() {
                            // The file is already trimmed, so the encoder range starts at 0 and
                            // lasts the clip's length. For example, start 2000 and end 7000 become
                            // 0 to 5000.
                            mixAudioAndSave(0, endTime - startTime, trimmedPath, audioPath, true, true);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) listener.onDone();
                }
            } else {
                try {
                    MediaUtils.trimMedia(path, trimmedPath, timeInfo, new MediaUtils.TrimListener() {
                        @Override
                        public void onFailed() {
                            if (listener != null) listener.onDone();
                        }

                        @Override
                        public void onSuccess() {
                            String effectPath = newOutputPath();
                            // Same zero-based range as the export branch, but this branch encodes
                            // without an audio mix.
                            encodeWithEffects(trimmedPath, effectPath, 0, endTime - startTime);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) listener.onDone();
                }
            }
        } else {
            // Multiple clips: trim each then concat and apply effects
            deleteFile(MediaUtils.getWorkDir(context, "Trim"));

            if (tempFiles != null) tempFiles.clear();
            clipIndex = 0;
            trimNextClip(startTime, endTime);
        }
    }

    private void trimNextClip(final int startTime, final int endTime) {
        // Runs with clipIndex 0 for the first clip and then once per success callback, so each
        // clip is trimmed only after the one before it has been written.
        VideoItemModel clip = clips.get(clipIndex);
        String path = clip.getPath();
        long start = clip.getStartTime();
        long end = clip.getEndTime();

        // Named by the current millisecond inside the Trim work folder.
        String tempPath = MediaUtils.getWorkPath(context, "Trim", "EDIT_VIDEO_" + System.currentTimeMillis());
        // Added before trimming starts, so the list order matches the clip order.
        tempFiles.add(tempPath);

        // Each clip's own range in seconds, fractions kept (1999 ms becomes 1.999). The method's
        // startTime and endTime are only passed on to the later encoding steps.
        double[] timeInfo = {start / 1000.0, end / 1000.0};
        try {
            MediaUtils.trimMedia(path, tempPath, timeInfo, new MediaUtils.TrimListener() {
                @Override
                public void onFailed() {
                    if (listener != null) listener.onDone();
                }

                @Override
                public void onSuccess() {
                    // After the last clip, the index resets and all trimmed files are joined;
                    // otherwise this callback starts the next clip.
                    if (clips.size() > 0) {
                        if (clipIndex == clips.size() - 1) {
                            clipIndex = 0;
                            concatClips(tempFiles, startTime, endTime);
                        } else {
                            clipIndex++;
                            trimNextClip(startTime, endTime);
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // Reset so that the next run starts at the first clip.
            clipIndex = 0;
            if (listener != null) listener.onDone();
        }
    }

    /**
     * Joins the trimmed clips into a new output file, then routes it the same way a single trimmed
     * clip is routed.
     */
    private void concatClips(List<String> tempFiles, final int startTime, final int endTime) {
        String mergedPath = newOutputPath();
        final String concatenatedPath = mergedPath;

        MediaUtils.concatMedia(tempFiles, mergedPath, new MediaUtils.ConcatListener() {
            @Override
            public void onFailed() {
                if (listener != null) listener.onDone();
            }

            @Override
            public void onSuccess() {
                // Unlike the single-clip path, the joined file is not cut to the edit range, so
                // the full startTime and endTime are passed on to encoding.
                if (!useEffect && !useFilter && !adjustVolume) {
                    if (exportFinal) {
                        mixAudioAndSave(startTime, endTime, concatenatedPath, audioPath, false, true);
                    } else if (listener != null) {
                        listener.onSaved(concatenatedPath);
                    }
                } else {
                    // Has effects, filters or volume change
                    if (exportFinal) {
                        mixAudioAndSave(startTime, endTime, concatenatedPath, audioPath, true, true);
                    } else {
                        String effectPath = newOutputPath();
                        encodeWithEffects(concatenatedPath, effectPath, startTime, endTime);
                    }
                }
            }
        });
    }

    /**
     * Mixes audioPath into the video at a new output path, then either passes the mix to
     * encodeWithEffects or reports onMerged. When deleteOriginal is set, videoPath is deleted
     * after the mix either succeeds or fails.
     */
    private void mixAudioAndSave(int startTime, int endTime, String videoPath, String audioPath,
                                 final boolean applyEffects, final boolean deleteOriginal) {
        String mixedPath = newOutputPath();
        final String outputPath = mixedPath;

        // A null or empty audio path stops here. onError receives the video path, and the video
        // file is left in place.
        if (TextUtils.isEmpty(audioPath)) {
            if (listener != null) listener.onError(videoPath);
            return;
        }

        // The suffix check ignores case, so "song.MP3" also takes this branch.
        if (audioPath.toLowerCase().endsWith(".mp3")) {
            // MP3 audio is decoded and re-encoded to AAC before mixing
            AudioDecoder.getInstance().setCallback(new AudioDecoder.DecodeCallback() {
                @Override
                public void onDecodeStart() {
                }

                @Override
                public void onDecodeFinish(String destPath) {
                    // A fixed name in the temp folder, so every MP3 mix writes the same file;
                    // release removes it with the folder.
                    String tempAac = EditorPaths.tempDir + "temp_aac.aac";
                    // Re-encodes the decoded output to AAC; its finish callback mixes that AAC
                    // file into the video.
                    AacEncoder encoder = new AacEncoder(destPath, tempAac);
                    encoder.setCallback(new AacEncoder.EncodeCallback() {
                        @Override
                        public void onEncodeStart() {
                        }

                        @Override
                        public void onEncodeFinish(String destPath) {
                            MediaUtils.mixAudio(videoPath, destPath, outputPath, new MediaUtils.MixListener() {
                                @Override
                                public void onFailed() {
                                    if (deleteOriginal) deleteFile(videoPath);
                                    if (listener != null) listener.onError(outputPath);
                                }

                                @Override
                                public void onSuccess() {
                                    if (applyEffects) {
                                        String finalPath = newOutputPath();
                                        encodeWithEffects(outputPath, finalPath, startTime, endTime);
                                    } else if (listener != null) {
                                        listener.onMerged(videoPath, outputPath, true);
                                    }
                                    // Runs after the listener call, so the first path given to
                                    // onMerged is deleted once the listener returns.
                                    if (deleteOriginal) {
                                        deleteFile(videoPath);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onEncodeError() {
                            if (deleteOriginal) deleteFile(videoPath);
                            if (listener != null) listener.onError(outputPath);
                        }
                    });
                    encoder.transcode();
                }

                @Override
                public void onDecodeError() {
                    if (deleteOriginal) deleteFile(videoPath);
                    if (listener != null) listener.onError(outputPath);
                }
            });
            // Starts the decode → AAC → mix chain; each stage begins from the previous stage's
            // finish callback.
            AudioDecoder.getInstance().startDecoding(audioPath);
        } else {
            // Other audio formats are mixed directly
            MediaUtils.mixAudio(videoPath, audioPath, outputPath, new MediaUtils.MixListener() {
                @Override
                public void onFailed() {
                    if (deleteOriginal) deleteFile(videoPath);
                    if (listener != null) listener.onError(outputPath);
                }

                @Override
                public void onSuccess() {
                    if (applyEffects) {
                        String finalPath = newOutputPath();
                        encodeWithEffects(outputPath, finalPath, startTime, endTime);
                    } else if (listener != null) {
                        listener.onMerged(videoPath, outputPath, true);
                    }
                    if (deleteOriginal) {
                        deleteFile(videoPath);
                    }
                }
            });
        }
    }

    /**
     * Re-encodes inputPath to outputPath over the given range and applies whichever adjustment,
     * filter and volume settings configure enabled. Completion is reported through the listener's
     * callbacks.
     */
    private void encodeWithEffects(final String inputPath, final String outputPath, long startTime, long endTime) {
        // The whole edit's start and end times are passed here for a concatenated file; an already
        // trimmed single clip passes its own range starting at 0.
        encoder = new VideoEncoder(inputPath, outputPath)
                .setScaleMode(ScaleMode.PRESERVE_ASPECT_FIT)
                .setAudioEnabled(false)
                .setHardwareEncode(false)
                .setFastStart(false)
                .setStartTime(startTime)
                .setEndTime(endTime);

        if (useEffect) {
            // Read before effectType is checked, so an index outside the list throws even for a
            // type that adds no filter.
            float value = parameters.get(this.effectType).getValue();
            if (this.effectType == 0) {
                ContrastFilter filter = new ContrastFilter(value);
                encoder.addFilter(filter);
            } else if (this.effectType == 1) {
                BrightnessFilter filter = new BrightnessFilter(value);
                encoder.addFilter(filter);
            } else if (this.effectType == 2) {
                SaturationFilter filter = new SaturationFilter(value);
                encoder.addFilter(filter);
            }
        }

        if (useFilter) {
            // Added after the adjustment filter, so when both are enabled it comes second in the
            // encoder's filter list.
            encoder.addFilter(FilterFactory.createDefault());
        }

        if (adjustVolume) {
            encoder.setVolume(volume);
        }

        encoder.setListener(new VideoEncoder.EncoderListener() {
            @Override
            public void onProgress(double progress) {
                // A progress of 0.457 gives 45, because the cast drops the fraction.
                int p = (int) (progress * 100);
                if (listener != null) {
                    listener.onProgress(p);
                }
            }

            @Override
            public void onFinished() {
                if (listener != null) {
                    listener.onMerged(inputPath, outputPath, true);
                }
                // Cleared so that a later release does not release an encoder that has already
                // finished.
                encoder = null;
            }

            @Override
            public void onWritten() {
                if (listener != null) {
                    listener.onEncoded(outputPath);
                }
                encoder = null;
            }

            @Override
            public void onFailed(Exception e) {
                if (listener != null) {
                    listener.onError(outputPath);
                }
                encoder = null;
            }
        }).start();
    }
}
