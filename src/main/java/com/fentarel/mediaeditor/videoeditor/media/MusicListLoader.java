/*
 * Loads the music list on a background thread through MediaUtils.getMusicList and reports to one
 * optional listener. onStart runs on the UI thread before the work, onLoading runs on the
 * background thread, and onSuccess receives the result on the UI thread.
 */
package com.fentarel.mediaeditor.videoeditor.media;

import android.os.AsyncTask;

import com.fentarel.mediaeditor.videoeditor.model.VideoMusicListModel;

import java.util.List;

public class MusicListLoader extends AsyncTask<String,Integer,List<VideoMusicListModel.Data.MusicList>> {
    /**
     * Set it before execute: onStart fires in onPreExecute, so a listener attached later misses
     * it.
     */
    private MusicListListener listener;

    public void setListener(MusicListListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected List<VideoMusicListModel.Data.MusicList> doInBackground(String... params) {
        return loadMusicList(params);
    }

    protected List<VideoMusicListModel.Data.MusicList> loadMusicList(String... params) {
        if (listener != null) {
            // Reached from doInBackground, so this callback runs off the UI thread and must not
            // touch views.
            listener.onLoading();
        }
        return MediaUtils.getMusicList();
    }

    @Override
    protected void onPostExecute(List<VideoMusicListModel.Data.MusicList> musicLists) {
        deliverResult(musicLists);
    }

    protected void deliverResult(List<VideoMusicListModel.Data.MusicList> musicLists) {
        super.onPostExecute(musicLists);
        if (listener != null) {
            listener.onSuccess(musicLists);
        }
    }

    public interface MusicListListener {
        void onStart();

        void onLoading();

        void onSuccess(List<VideoMusicListModel.Data.MusicList> list);
    }
}
