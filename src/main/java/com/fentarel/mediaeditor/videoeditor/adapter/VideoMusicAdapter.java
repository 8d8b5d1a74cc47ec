/*
 * Lists music tracks the user can download and pick, each row showing a title, a number taken from
 * the track's duration and a download icon. On every bind a track counts as downloaded when a file
 * named after the last segment of its URL exists in EditorPaths.editorDir, and that result is
 * written back to the model's download flag. While the adapter-wide downloading flag is set, every
 * row hides its icon and is marked downloaded. Tapping the title of a downloaded track reports it
 * to the listener and updates the select flags; tapping the icon swaps it for the progress view
 * and hands the row's views to the listener to update.
 */
package com.fentarel.mediaeditor.videoeditor.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentarel.mediaeditor.videoeditor.media.EditorPaths;
import com.fentarel.mediaeditor.videoeditor.model.VideoMusicListModel;
import com.fentarel.fentarel.mediaeditor.R;

import java.io.File;
import java.util.List;

public class VideoMusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<VideoMusicListModel.Data.MusicList> musicList;
    private LayoutInflater inflater;
    /**
     * Changed only by setDownloading, which does not notify, so rows reflect it after the caller
     * triggers a rebind.
     */
    private boolean downloading;
    private OnMusicItemClickListener listener;

    public interface OnMusicItemClickListener {
        void onItemClick(View view, int position);

        /**
         * Receives the row's own views so the caller can show download progress and the final
         * state in them.
         */
        void onDownloadClick(ImageView downloadView, TextView titleView, TextView sizeView, TextView progressView, int position);
    }

    public void setOnItemClickListener(OnMusicItemClickListener listener) {
        this.listener = listener;
    }

    public VideoMusicAdapter(Context context, List<VideoMusicListModel.Data.MusicList> musicList) {
        super();
        this.context = context;
        this.musicList = musicList;
        inflater = LayoutInflater.from(context);
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public List<VideoMusicListModel.Data.MusicList> getMusicList() {
        return musicList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = inflater.inflate(R.layout.video_music_layout, viewGroup, false);
        return new MusicViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        final MusicViewHolder musicViewHolder = (MusicViewHolder) viewHolder;
        final VideoMusicListModel.Data.MusicList music = musicList.get(position);
        String musicUrl = music.getMusicUrl();
        // Text after the last '/': "music/track.mp3" gives "track.mp3"; a URL with no slash is
        // used whole, and a null URL throws.
        final String fileName = musicUrl.substring(musicUrl.lastIndexOf("/") + 1, musicUrl.length());

        String title = music.getTitle();
        int duration = music.getMusicDuration();
        boolean isSelect = music.isSelect();

        musicViewHolder.titleView.setText(title);
        // The duration is shown as a plain number, and every branch below sets this view
        // INVISIBLE.
        musicViewHolder.sizeView.setText("" + duration);

        // Each branch writes the download flag back to the model, which the title click reads.
        if (!downloading) {
            if (isDownloaded(fileName)) {
                musicViewHolder.downloadIcon.setVisibility(View.VISIBLE);
                musicViewHolder.downloadIcon.setImageResource(R.drawable.ic_video_music_downloaded);
                musicViewHolder.downloadIcon.setEnabled(false);
                musicViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.app_color));
                musicViewHolder.sizeView.setVisibility(View.INVISIBLE);
                music.setDownload(true);
            } else {
                musicViewHolder.downloadIcon.setVisibility(View.VISIBLE);
                musicViewHolder.downloadIcon.setImageResource(R.drawable.ic_video_music_download);
                musicViewHolder.downloadIcon.setEnabled(true);
                musicViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.white));
                musicViewHolder.sizeView.setVisibility(View.INVISIBLE);
                music.setDownload(false);
            }

        } else {
            // While any download runs, every row is shown and flagged as downloaded.
            musicViewHolder.downloadIcon.setVisibility(View.GONE);
            musicViewHolder.downloadIcon.setImageResource(R.drawable.ic_video_music_downloaded);
            musicViewHolder.downloadIcon.setEnabled(false);
            musicViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.app_color));
            musicViewHolder.sizeView.setVisibility(View.INVISIBLE);
            music.setDownload(true);
        }

        // Background follows the model's select flag, so rebound rows show the current selection.
        if (isSelect) {
            musicViewHolder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white50));
        } else {
            musicViewHolder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.media_edit_menu_background));
        }

        musicViewHolder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only tracks flagged downloaded on their last bind can be chosen.
                if (music.isDownload()) {
                    if (listener != null) {
                        listener.onItemClick(v, position);
                        // The loop leaves exactly one item selected, the tapped one, and runs only
                        // when a listener is set.
                        for (int index = 0; index < musicList.size(); index++) {
                            VideoMusicListModel.Data.MusicList item = musicList.get(index);
                            if (index == position) {
                                musicViewHolder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white50));
                                item.setSelect(true);
                            } else {
                                musicViewHolder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.media_edit_menu_background));
                                item.setSelect(false);
                            }
                        }
                    }
                } else {
                    // Undownloaded tracks show a toast instead of being selected.
                    Toast.makeText(context, context.getResources().getString(R.string.edit_video_please_download_music), Toast.LENGTH_SHORT).show();
                }
            }
        });

        musicViewHolder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon stays hidden and the progress view stays visible until the row is
                // rebound.
                musicViewHolder.downloadIcon.setVisibility(View.GONE);
                musicViewHolder.progressView.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onDownloadClick((ImageView) v, musicViewHolder.titleView, musicViewHolder.sizeView, musicViewHolder.progressView, position);
                }
            }
        });
    }

    /**
     * The directory and name are joined with no separator, so editorDir must end with one for the
     * path to point inside it.
     */
    private boolean isDownloaded(String fileName) {
        File file = new File(EditorPaths.editorDir + fileName);
        return file.exists();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return musicList != null ? musicList.size() : 0;
    }

    class MusicViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        TextView titleView;
        TextView sizeView;
        ImageView downloadIcon;
        TextView progressView;


        public MusicViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.rl_music_item);
            titleView = itemView.findViewById(R.id.tv_music_name);
            sizeView = itemView.findViewById(R.id.tv_music_size);
            downloadIcon = itemView.findViewById(R.id.iv_music_download);
            progressView = itemView.findViewById(R.id.tv_music_download_progress);
        }
    }
}
