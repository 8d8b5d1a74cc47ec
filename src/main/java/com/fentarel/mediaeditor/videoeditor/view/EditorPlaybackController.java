package com.fentarel.mediaeditor.videoeditor.view;

/**
 * What the clip list asks of the editor screen: preview while a clip's range is dragged, store
 * the new range, seek, save and share.
 */
public interface EditorPlaybackController {
    void startPreview(int position, int startTime, int endTime);

    void updateClipRange(int position, int startTime, int endTime);

    void seekTo(int position, int time);

    void saveVideo(int startTime, int endTime, String path, String destDir);

    void shareVideo(String path);
}
