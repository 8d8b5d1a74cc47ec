package com.fentarel.mediaeditor.videoeditor.model;

/** The music list: one entry per track the editor can lay under a video. */
public class VideoMusicListModel {
    public static class Data {
        public static class MusicList {
            private String title;
            private String musicUrl;
            private int musicDuration;
            private boolean download;
            private boolean select;

            public String getTitle() { return title; }
            public void setTitle(String title) { this.title = title; }
            public String getMusicUrl() { return musicUrl; }
            public void setMusicUrl(String musicUrl) { this.musicUrl = musicUrl; }
            public int getMusicDuration() { return musicDuration; }
            public void setMusicDuration(int musicDuration) { this.musicDuration = musicDuration; }
            public boolean isDownload() { return download; }
            public void setDownload(boolean download) { this.download = download; }
            public boolean isSelect() { return select; }
            public void setSelect(boolean select) { this.select = select; }
        }
    }
}
