/*
 * Runs a video editor screen. It takes a source clip from the launching intent and plays the clip
 * list through a MediaDecoder onto the surface of a GL view. The user can adjust contrast,
 * brightness and saturation, pick a colour filter, pick music, set volumes, and set per-clip
 * transitions and speed, then export and share the result. Each detail panel sets editMode and its
 * own edited flag, and the cancel and apply buttons read that pair to undo or commit the change.
 * Playback walks the adapter's clips one decoder at a time, and the decoder listener carries
 * playbackClipIndex and elapsedTime forward so the seek bar and the music share one timeline.
 * Export hands the clips and edit flags to VideoEditManager on a worker thread and answers its
 * callbacks on the UI thread.
 */
package com.fentarel.mediaeditor.videoeditor.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import task.VideoExportTask;

import com.fentarel.mediaeditor.BaseActivity;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import com.fentarel.mediaeditor.imageeditor.filter.FilterFactory;
import com.fentarel.mediaeditor.imageeditor.filter.FilterFactory.FilterStyle;
import com.fentarel.mediaeditor.videoeditor.adapter.VideoFilterAdapter;
import com.fentarel.mediaeditor.videoeditor.adapter.VideoItemAdapter;
import com.fentarel.mediaeditor.videoeditor.adapter.VideoMusicAdapter;
import com.fentarel.mediaeditor.videoeditor.adapter.VideoTransitionAdapter;
import com.fentarel.mediaeditor.videoeditor.decode.MediaDecoder;
import com.fentarel.mediaeditor.videoeditor.media.DisplayHelper;
import com.fentarel.mediaeditor.videoeditor.media.EditorPaths;
import com.fentarel.mediaeditor.videoeditor.media.GalleryShareManager;
import com.fentarel.mediaeditor.videoeditor.media.MediaUtils;
import com.fentarel.mediaeditor.videoeditor.media.MusicListLoader;
import com.fentarel.mediaeditor.videoeditor.media.VideoEditManager;
import com.fentarel.mediaeditor.videoeditor.model.VideoFilterModel;
import com.fentarel.mediaeditor.videoeditor.model.VideoItemModel;
import com.fentarel.mediaeditor.videoeditor.model.VideoMusicListModel;
import com.fentarel.mediaeditor.videoeditor.model.VideoParameterModel;
import com.fentarel.mediaeditor.videoeditor.model.VideoTransitionModel;
import com.fentarel.mediaeditor.videoeditor.videoeffect.GlVideoView;
import com.fentarel.mediaeditor.videoeditor.videoeffect.SurfaceReadyListener;
import com.fentarel.mediaeditor.videoeditor.videoeffect.filter.BrightnessFilter;
import com.fentarel.mediaeditor.videoeditor.videoeffect.filter.ContrastFilter;
import com.fentarel.mediaeditor.videoeditor.videoeffect.filter.SaturationFilter;
import com.fentarel.mediaeditor.videoeditor.videoeffect.factory.FilterType;
import com.fentarel.mediaeditor.videoeditor.videoeffect.factory.VideoFilterFactory;
import com.fentarel.mediaeditor.videoeditor.videoeffect.manager.FilterManager;
import com.fentarel.mediaeditor.videoeditor.view.EditorPlaybackController;
import com.fentarel.mediaeditor.videoeditor.view.MyLinearLayoutManager;
import com.fentarel.fentarel.mediaeditor.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;


/**
 * The clip adapter gets this activity through setEditor as its EditorPlaybackController. The save
 * and share buttons themselves only forward to an OnEditActionListener, if one was set.
 */
public class EditVideoActivity extends BaseActivity implements View.OnClickListener, EditorPlaybackController {
    private static final String TAG = "EditVideoActivity";

    private GlVideoView glVideoView;
    private ImageView previewImage;
    private ImageView playPauseImage;
    private ImageView fullScreenImage;
    private TextView startTimeText;
    private TextView endTimeText;
    private LinearLayout seekBarLayout;
    private SeekBar videoSeekBar;
    private ImageButton backButton;
    private RecyclerView clipRecycler;
    private LinearLayout menuLayout;
    private ImageButton adjustButton;
    private ImageButton filterButton;
    private ImageButton musicButton;
    private ImageButton voiceButton;
    private TextView saveText;
    private ImageButton shareButton;
    private RelativeLayout detailMenuLayout;
    private RelativeLayout detailLayout;
    private RecyclerView transitionRecycler;
    private LinearLayout speedLayout;
    private CheckBox speedCheckBox;
    private TextView speedMultipleText;
    private SeekBar speedSeekBar;
    private LinearLayout parameterLayout;
    private ImageView parameterLeftArrow;
    private TabLayout parameterTabs;
    private ImageView parameterRightArrow;
    private TextView parameterValueText;
    private SeekBar parameterSeekBar;
    private HListView filterList;
    private RelativeLayout musicLayout;
    private TabLayout musicTabs;
    private ProgressBar musicProgress;
    private ImageView musicEmptyView;
    private TextView musicErrorText;
    private RecyclerView musicRecycler;
    private LinearLayout voiceLayout;
    private SeekBar originalVoiceSeekBar;
    private TextView originalVoiceText;
    private SeekBar musicVoiceSeekBar;
    private TextView musicVoiceText;
    private View detailDividerLine;
    private ImageButton cancelButton;
    private ImageButton applyButton;
    private RelativeLayout shareLayout;
    private LinearLayout shareMenu;
    private GridView shareGrid;
    private HorizontalScrollView shareScrollView;
    private GridView horizontalShareGrid;
    private RelativeLayout previewLayout;

    /**
     * Holds none, transition and dissolve, in that order. A clip's transition int is an index into
     * this list, so index 0 means no transition.
     */
    private List<VideoTransitionModel> transitions = new ArrayList();
    /**
     * Holds contrast, brightness and saturation in the same order as parameter tabs 0 to 2.
     * Brightness is stored around 0 (-1 to 1), and the other two are stored around 1 (0 to 2).
     */
    private List<VideoParameterModel> parameters = new ArrayList();
    private List<VideoFilterModel> filters = new ArrayList();
    /**
     * initModels fills this with twelve types. Position i is filter row i, cover path i, and the
     * type applied when row i is tapped.
     */
    private FilterType[] filterTypes = new FilterType[0];
    /**
     * Cover JPEG paths written by generateFilterCovers. They reach the filter adapter either when
     * it is built or when the covers finish.
     */
    private List<String> filterCoverPaths = new ArrayList();
    private List<VideoMusicListModel.Data.MusicList> localMusicList = new ArrayList();
    /**
     * Filled by MusicListLoader on success; this is the list the music recycler shows.
     */
    private List<VideoMusicListModel.Data.MusicList> remoteMusicList = new ArrayList();
    private VideoItemAdapter clipAdapter;
    private VideoTransitionAdapter transitionAdapter;
    private VideoFilterAdapter filterAdapter;
    private VideoMusicAdapter musicAdapter;

    private ProgressDialog progressDialog;
    private VideoExportTask exportTask;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Decoder for the clip that is playing now. startPlayback replaces it for every clip and for
     * every restart.
     */
    private MediaDecoder player;
    private OnEditActionListener editListener;

    private String sourcePath;
    /**
     * Music given to each new decoder. It is copied from pendingMusicUrl only when the music panel
     * is applied, and cleared to "" by cancel or reset.
     */
    private String appliedMusicPath;
    private String pendingMusicUrl;
    private String downloadedMusicPath;
    /**
     * Set by a successful export in onSaved. shareVideo refuses to run while it is empty.
     */
    private String savedVideoPath;

    /**
     * First frame of the current first clip. It is shown until the surface is ready and is the
     * source image for the filter covers; it is recycled when replaced and in onDestroy.
     */
    private Bitmap previewBitmap;
    private Handler uiHandler = new Handler();

    /**
     * Marks the panel opened last: 1000 transition, 2000 speed, 3000 parameters, 4000 filter, 5000
     * music, 6000 voice, and 7000 for updateClipRange. cancelEdit and applyEdit act only when this
     * matches the panel's edited flag.
     */
    private int editMode;
    /**
     * The clip that the transition and speed panels edit. It comes from the tapped adapter
     * position and is stepped back when a clip is deleted.
     */
    private int currentClipIndex;
    /**
     * The clip being decoded. 0 means the timeline starts over, which also resets the total
     * duration and unmutes the clip's own audio.
     */
    private int playbackClipIndex = 0;
    /**
     * Range stored by updateClipRange. updateStartTime(false) writes pendingStartTime into the
     * first clip before a replay.
     */
    private int pendingStartTime;
    private int pendingEndTime;
    private int orientation;
    /**
     * Physical display size, captured once by readScreenSize and stored as long and short sides.
     * This lets updatePreviewSize pair them with the video in either orientation without
     * re-reading the display.
     */
    private int screenLongSide;
    private int screenShortSide;
    /**
     * Starts at 1, the brightness tab, which is also the tab showParameterPanel selects on first
     * open.
     */
    private int parameterTabIndex = 1;
    private int musicTabIndex;

    /**
     * Running sum of the durations reported by each decoder since clip 0 started, divided by 1000
     * into seek-bar units. A later clip's music starts from this position.
     */
    private long elapsedTime = 0;
    /**
     * Timeline position where the current clip began. It is added to that clip's progress so the
     * seek bar keeps counting across clips.
     */
    private long clipStartOffset = 0;
    private long totalDuration = 0;
    /**
     * pendingSpeed comes from the speed bar and is written into clips only by applyEdit.
     * currentSpeed is the clip's speed when the panel opened.
     */
    private float pendingSpeed = 1.0f;
    private float currentSpeed = 1.0f;

    private String musicListUrl = "https://usercenter.example/getMusicList";

    /**
     * Set by applyEdit and cleared by a successful save. While it is true, leaving the editor asks
     * for confirmation first.
     */
    private boolean edited;
    private boolean cancelPending;
    private boolean parameterEdited;
    private boolean filterEdited;
    private boolean musicEdited;
    private boolean voiceEdited;
    private boolean transitionEdited;
    private boolean speedEdited;
    /**
     * Checkbox state when the speed panel opened; cancelEdit puts it back.
     */
    private boolean speedCheckedBefore;

    /**
     * Paths of the clips in adapter order. onActivityResult rebuilds it after each clip is
     * appended.
     */
    private List<String> clipPaths = new ArrayList();
    /**
     * The adapter's item list as startPlayback last took it. The decode listener and exportVideo
     * read it.
     */
    private List<VideoItemModel> clipItems = new ArrayList();

    public EditVideoActivity() {
    }

    @Override
    protected void setLayout() {
        this.setContentView(R.layout.activity_edit_video);
    }

    @Override
    protected void initData() {
        // Order matters here: the progress dialog and views must exist before loadSourceVideo
        // writes frames, sizes and adapters into them. DisplayHelper receives this activity as its
        // context first.
        DisplayHelper.getInstance().setContext(this);
        this.initProgressDialog(this);
        this.findViews();
        this.loadSourceVideo();
    }

    @Override
    protected void init() {
    }

    @Override
    protected void initExtras() {
    }

    @Override
    protected void initListeners() {
        this.backButton.setOnClickListener(this);
        this.playPauseImage.setOnClickListener(this);
        this.fullScreenImage.setOnClickListener(this);
        this.adjustButton.setOnClickListener(this);
        this.filterButton.setOnClickListener(this);
        this.musicButton.setOnClickListener(this);
        this.voiceButton.setOnClickListener(this);
        this.saveText.setOnClickListener(this);
        this.shareButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.applyButton.setOnClickListener(this);
        this.musicEmptyView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back is handled even with no clips. Every other button is ignored once the clip list is
        // empty.
        int id = v.getId();
        if (id == R.id.ibtn_video_edit_back) {
            // Orientation 2 is landscape. There, back only requests portrait (1) and brings the
            // menu back. In portrait it leaves the editor.
            if (this.orientation == 2) {
                this.setRequestedOrientation(1);
                this.menuLayout.setVisibility(View.VISIBLE);
            } else {
                this.exitEditor();
            }
        } else if (this.hasClips()) {
            if (id == R.id.iv_video_play_pause) {
                // A decoder that has not finished is stopped. A finished one makes the first
                // clip's start rewind to pendingStartTime and the timeline counters reset before
                // playing from clip 0. With no decoder, the button only hides the preview frame.
                this.previewImage.setVisibility(View.GONE);
                if (this.player != null) {
                    if (!this.player.finished) {
                        this.setPlayerPaused(true);
                    } else {
                        this.updateStartTime(false);
                        this.playbackClipIndex = 0;
                        this.elapsedTime = 0L;
                        this.clipStartOffset = 0L;
                        this.startPlayback();
                    }
                }
            } else if (id == R.id.iv_video_full_screen) {
                // The detail panel is closed before rotating. The requested orientation then
                // toggles between landscape (0, menu hidden) and portrait (1, menu shown), and the
                // orientation field catches up in onConfigurationChanged.
                if (this.detailMenuLayout.getVisibility() != View.GONE) {
                    this.hidePanel(this.detailMenuLayout);
                }

                if (this.orientation == 2) {
                    this.setRequestedOrientation(1);
                    this.menuLayout.setVisibility(View.VISIBLE);
                } else {
                    this.setRequestedOrientation(0);
                    this.menuLayout.setVisibility(View.GONE);
                }
            } else if (id == R.id.ibtn_video_adjust) {
                this.showParameterPanel();
            } else if (id == R.id.ibtn_video_filter) {
                this.showFilterPanel();
            } else if (id == R.id.ibtn_video_music) {
                this.showMusicPanel();
            } else if (id == R.id.ibtn_video_voice) {
                this.showVoicePanel();
            } else if (id == R.id.tv_video_save) {
                // Save and share only notify editListener. The export itself runs when saveVideo
                // is called through the controller interface.
                if (this.editListener != null) {
                    this.editListener.onSaveClicked(v);
                }
            } else if (id == R.id.ibtn_video_share) {
                if (this.editListener != null) {
                    this.editListener.onShareClicked();
                }
            } else if (id == R.id.ibtn_video_cancel_current) {
                this.cancelEdit();
            } else if (id == R.id.ibtn_video_apply_current) {
                this.applyEdit();
            } else {
                int layout = R.id.iv_video_edit_detail_music_none;
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            this.exitEditor();
            // handled here so the confirm dialog is not dismissed by the default back handling
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new orientation is stored before updatePreviewSize runs, because that method picks
        // which screen side each video side is measured against. The size is always read from the
        // source file, not from clips added later.
        this.orientation = newConfig.orientation;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this.sourcePath);
        // Keys 18 and 19 are METADATA_KEY_VIDEO_WIDTH and METADATA_KEY_VIDEO_HEIGHT. A value the
        // file does not give is taken as 0.
        String width = retriever.extractMetadata(18);
        String height = retriever.extractMetadata(19);
        try { retriever.release(); } catch (java.io.IOException ignored) { }
        this.updatePreviewSize(TextUtils.isEmpty(width) ? 0 : Integer.parseInt(width), TextUtils.isEmpty(height) ? 0 : Integer.parseInt(height));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A resultCode of -1 is RESULT_OK. Only request code 100 with a non-empty path extra is
        // handled. The new clip covers the whole file: start 0, with end and duration both set to
        // the file's duration.
        if (resultCode == -1 && requestCode == 100 && data != null && !TextUtils.isEmpty(data.getStringExtra("result_video_add_path"))) {
            String path = data.getStringExtra("result_video_add_path");
            VideoItemModel add = new VideoItemModel();
            add.setPath(path);
            add.setStartTime(0L);
            add.setEndTime(this.getVideoDuration(path));
            add.setDuration(this.getVideoDuration(path));
            // When the list was emptied by deletes, the preview controls that onDeleteClick hid
            // come back. The old frame is recycled and replaced by the new clip's first frame, and
            // the filter covers are rendered again from it.
            if (this.clipAdapter != null && this.clipAdapter.getVideoItems().size() <= 0) {
                this.previewImage.setVisibility(View.VISIBLE);
                this.playPauseImage.setVisibility(View.VISIBLE);
                this.fullScreenImage.setVisibility(View.VISIBLE);
                this.recycleBitmap(this.previewBitmap);
                this.previewBitmap = this.getVideoFrame(path);
                if (this.previewBitmap != null) {
                    this.previewImage.setImageBitmap(this.previewBitmap);
                }

                this.clipAdapter.addItem(add);
                this.generateFilterCovers(this, this.previewBitmap);
            } else {
                // Otherwise the clip is appended, and clipPaths is rebuilt from the adapter so
                // both lists keep the same order.
                this.setSaveEnabled(true);
                this.clipAdapter.addItem(add);
                if (this.clipPaths != null) {
                    this.clipPaths.clear();
                }

                List<VideoItemModel> itemModels = this.clipAdapter.getVideoItems();

                for (int i = 0; i < itemModels.size(); ++i) {
                    String itemPath = itemModels.get(i).getPath();
                    this.clipPaths.add(itemPath);
                }
            }

            // The end-time text and the seek bar maximum follow the new total.
            this.updateTotalDuration();
        }

    }

    @Override
    public void startPreview(int mode, int startTime, int endTime) {
        // The mode and range arguments are ignored; the call only stops the current decoder.
        this.setPlayerPaused(true);
    }

    @Override
    public void updateClipRange(int mode, int startTime, int endTime) {
        // Stores the new trim range under mode 7000. With clips present it enables save and
        // replays from the first clip; with an empty list it only disables save.
        this.editMode = 7000;
        this.pendingStartTime = startTime;
        this.pendingEndTime = endTime;
        if (this.hasClips()) {
            this.setSaveEnabled(true);
            this.previewImage.setVisibility(View.GONE);
            this.playbackClipIndex = 0;
            this.startPlayback();
        } else {
            this.setSaveEnabled(false);
        }
    }

    @Override
    public void saveVideo(int mode, int duration, String outputPath, String label) {
        // Passes its four arguments in order to exportVideo, which hands them on to
        // VideoEditManager.trimVideo.
        this.exportVideo(mode, duration, outputPath, label);
    }

    @Override
    public void shareVideo(String path) {
        // The path argument is ignored; the share uses savedVideoPath.
        this.shareVideo();
    }

    private void findViews() {
        this.previewLayout = (RelativeLayout) this.findViewById(R.id.rl_video_preview_layout);
        this.glVideoView = (GlVideoView) this.findViewById(R.id.video_surface_view);
        this.previewImage = (ImageView) this.findViewById(R.id.iv_video_preview);
        this.playPauseImage = (ImageView) this.findViewById(R.id.iv_video_play_pause);
        this.fullScreenImage = (ImageView) this.findViewById(R.id.iv_video_full_screen);
        this.startTimeText = (TextView) this.findViewById(R.id.tv_video_start_time);
        this.endTimeText = (TextView) this.findViewById(R.id.tv_video_end_time);
        this.seekBarLayout = (LinearLayout) this.findViewById(R.id.ll_video_play_pause_seekbar_layout);
        this.videoSeekBar = (SeekBar) this.findViewById(R.id.video_seek_bar);
        this.backButton = (ImageButton) this.findViewById(R.id.ibtn_video_edit_back);
        this.clipRecycler = (RecyclerView) this.findViewById(R.id.video_item_recycler_view);
        this.menuLayout = (LinearLayout) this.findViewById(R.id.ll_video_item_menu_layout);
        this.adjustButton = (ImageButton) this.findViewById(R.id.ibtn_video_adjust);
        this.filterButton = (ImageButton) this.findViewById(R.id.ibtn_video_filter);
        this.musicButton = (ImageButton) this.findViewById(R.id.ibtn_video_music);
        this.voiceButton = (ImageButton) this.findViewById(R.id.ibtn_video_voice);
        this.saveText = (TextView) this.findViewById(R.id.tv_video_save);
        this.shareButton = (ImageButton) this.findViewById(R.id.ibtn_video_share);
        this.detailMenuLayout = (RelativeLayout) this.findViewById(R.id.rl_video_edit_menu_detail_layout);
        this.detailLayout = (RelativeLayout) this.findViewById(R.id.rl_video_edit_detail_layout);
        this.transitionRecycler = (RecyclerView) this.findViewById(R.id.video_edit_detail_transition_recyclerview);
        this.speedLayout = (LinearLayout) this.findViewById(R.id.ll_video_edit_detail_speed_layout);
        this.speedCheckBox = (CheckBox) this.findViewById(R.id.video_speed_cb);
        this.speedMultipleText = (TextView) this.findViewById(R.id.tv_video_speed_multiple);
        this.speedSeekBar = (SeekBar) this.findViewById(R.id.video_speed_seekbar);
        this.parameterLayout = (LinearLayout) this.findViewById(R.id.ll_video_edit_detail_parameter_layout);
        this.parameterLeftArrow = (ImageView) this.findViewById(R.id.iv_adjust_parameter_left);
        this.parameterTabs = (TabLayout) this.findViewById(R.id.hlistview_adjust_parameter);
        this.parameterRightArrow = (ImageView) this.findViewById(R.id.iv_adjust_parameter_right);
        this.parameterValueText = (TextView) this.findViewById(R.id.tv_adjust_parameter_multiple);
        this.parameterSeekBar = (SeekBar) this.findViewById(R.id.adjust_parameter_seekbar);
        this.filterList = (HListView) this.findViewById(R.id.hlistview_video_filter);
        this.musicLayout = (RelativeLayout) this.findViewById(R.id.ll_video_edit_detail_music_layout);
        this.musicTabs = (TabLayout) this.findViewById(R.id.video_edit_detail_music_tablayout);
        this.musicProgress = (ProgressBar) this.findViewById(R.id.video_edit_detail_music_progressbar);
        this.musicEmptyView = (ImageView) this.findViewById(R.id.iv_video_edit_detail_music_none);
        this.musicErrorText = (TextView) this.findViewById(R.id.tv_video_edit_detail_music_request_fail);
        this.musicRecycler = (RecyclerView) this.findViewById(R.id.video_edit_detail_music_recyclerview);
        this.voiceLayout = (LinearLayout) this.findViewById(R.id.ll_video_edit_detail_voice_layout);
        this.originalVoiceSeekBar = (SeekBar) this.findViewById(R.id.original_voice_seekbar);
        this.originalVoiceText = (TextView) this.findViewById(R.id.tv_original_voice);
        this.musicVoiceSeekBar = (SeekBar) this.findViewById(R.id.music_voice_seekbar);
        this.musicVoiceText = (TextView) this.findViewById(R.id.tv_music_voice);
        this.detailDividerLine = this.findViewById(R.id.view_video_edit_menu_detail_line);
        this.cancelButton = (ImageButton) this.findViewById(R.id.ibtn_video_cancel_current);
        this.applyButton = (ImageButton) this.findViewById(R.id.ibtn_video_apply_current);
        this.shareLayout = (RelativeLayout) this.findViewById(R.id.gallery_share);
        this.shareMenu = (LinearLayout) this.findViewById(R.id.share_menu);
        this.shareGrid = (GridView) this.findViewById(R.id.share_grid_view);
        this.shareScrollView = (HorizontalScrollView) this.findViewById(R.id.horizontal_share_menu);
        this.horizontalShareGrid = (GridView) this.findViewById(R.id.horizontal_share_grid_view);
        // Save starts disabled and turns on after an edit or an added clip. Share turns on only
        // after a successful export.
        this.setSaveEnabled(false);
        this.setShareEnabled(false);
        // Returning true consumes every touch on the detail panel, so taps on its empty areas stop
        // there.
        this.detailMenuLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void loadSourceVideo() {
        // The activity closes itself when there are no extras, no video_source_path, or the file
        // is missing or empty.
        Bundle data = this.getIntent().getExtras();
        if (data == null) {
            this.finish();
        } else {
            this.sourcePath = data.getString("video_source_path");
            if (TextUtils.isEmpty(this.sourcePath)) {
                this.finish();
            } else {
                File source = new File(this.sourcePath);
                if (source.exists() && source.length() > 0L) {
                    this.clipPaths.add(this.sourcePath);
                    this.previewImage.setVisibility(View.VISIBLE);
                    this.previewBitmap = this.getVideoFrame(this.sourcePath);
                    if (this.previewBitmap != null) {
                        this.previewImage.setImageBitmap(this.previewBitmap);
                    }

                    // readScreenSize must run before the surface callback below, because
                    // updatePreviewSize divides by the screen sides it fills.
                    VideoEditManager.getInstance().prepareWorkspace(this);
                    this.readScreenSize();
                    this.initModels();
                    // When the GL surface exists, the callback keeps it for every decoder, hides
                    // the still frame, sizes the view, sets the seek bar range to the source
                    // duration and starts playback. startPlayback plays nothing while clipAdapter
                    // is null, so it depends on initClipList having run.
                    this.glVideoView.setSurfaceReadyListener(new SurfaceReadyListener() {
                        @Override
                        public void onSurfaceReady(SurfaceTexture texture, Surface s) {
                            EditVideoActivity.this.surfaceTexture = texture;
                            EditVideoActivity.this.surface = s;
                            EditVideoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EditVideoActivity.this.previewImage.setVisibility(View.GONE);
                                }
                            });
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(EditVideoActivity.this.sourcePath);
                            String width = retriever.extractMetadata(18);
                            String height = retriever.extractMetadata(19);
                            try { retriever.release(); } catch (java.io.IOException ignored) { }
                            EditVideoActivity.this.updatePreviewSize(TextUtils.isEmpty(width) ? 0 : Integer.parseInt(width), TextUtils.isEmpty(height) ? 0 : Integer.parseInt(height));
                            long duration = EditVideoActivity.this.getVideoDuration(EditVideoActivity.this.sourcePath);
                            EditVideoActivity.this.updateTotalTime((int) duration);
                            EditVideoActivity.this.updateCurrentTime(0);
                            EditVideoActivity.this.startPlayback();
                        }
                    });
                    this.initClipList();
                    this.initSeekBars();
                } else {
                    this.finish();
                }

            }
        }
    }

    private void initSeekBars() {
        this.videoSeekBar.setOnSeekBarChangeListener(this.seekBarListener);
        // The speed bar runs 0 to 20 in tenths, so progress 10 is 1.0x. The parameter bar runs 0
        // to 200 in hundredths, with the centre 100 meaning 1.0, or 0.0 brightness, hence the 0.0
        // label. The volume bars are percentages and start at full.
        this.speedSeekBar.setMax(20);
        this.speedSeekBar.setProgress(10);
        this.parameterSeekBar.setMax(200);
        this.parameterSeekBar.setProgress(100);
        this.parameterValueText.setText("" + String.format("%.1f", (double) 0.0F));
        this.originalVoiceSeekBar.setMax(100);
        this.originalVoiceSeekBar.setProgress(100);
        this.musicVoiceSeekBar.setMax(100);
        this.musicVoiceSeekBar.setProgress(100);
    }

    private void initModels() {
        this.transitions = new ArrayList();
        // None is selected by default, and index 0 is what a cancelled transition edit writes
        // back.
        VideoTransitionModel none = new VideoTransitionModel();
        none.setName(this.getResources().getString(R.string.video_transition_none));
        none.setSelected(true);
        VideoTransitionModel transition = new VideoTransitionModel();
        transition.setName(this.getResources().getString(R.string.video_transition_transition));
        VideoTransitionModel dissolve = new VideoTransitionModel();
        dissolve.setName(this.getResources().getString(R.string.video_transition_dissolve));
        this.transitions.add(none);
        this.transitions.add(transition);
        this.transitions.add(dissolve);
        this.parameters = new ArrayList();
        // The defaults are neutral: contrast 1.0, brightness 0.0 and saturation 1.0.
        // resetParameters writes the same values back.
        VideoParameterModel contrast = new VideoParameterModel();
        contrast.setValue(1.0F);
        contrast.setName(this.getResources().getString(R.string.video_parameter_contrast));
        VideoParameterModel brightness = new VideoParameterModel();
        brightness.setValue(0.0F);
        brightness.setName(this.getResources().getString(R.string.video_parameter_brightness));
        VideoParameterModel saturation = new VideoParameterModel();
        saturation.setValue(1.0F);
        saturation.setName(this.getResources().getString(R.string.video_parameter_saturation));
        this.parameters.add(contrast);
        this.parameters.add(brightness);
        this.parameters.add(saturation);
        // Twelve entries. Their order must match the twelve styles in generateFilterCovers so that
        // cover i shows filter i.
        this.filterTypes = new FilterType[]{FilterType.NONE, FilterType.INVERT, FilterType.SEPIA, FilterType.BLACKANDWHITE, FilterType.TEMPERATURE, FilterType.OVERLAY, FilterType.BARRELBLUR, FilterType.POSTERIZE, FilterType.CONTRAST, FilterType.GAMMA, FilterType.HUE, FilterType.CROSSPROCESS};
        this.filters = new ArrayList();

        for (int i = 0; i < this.filterTypes.length; ++i) {
            VideoFilterModel filter = new VideoFilterModel();
            filter.setName(this.getResources().getString(VideoFilterFactory.getNameRes(this.filterTypes[i])));
            this.filters.add(filter);
        }

        // Covers render on a background thread. When it finishes, the paths go to
        // filterCoverPaths, and also to the adapter if showFilterPanel has already built it.
        this.generateFilterCovers(this, this.previewBitmap);
        this.localMusicList = new ArrayList();
    }

    private void initClipList() {
        // The list starts with one item for the source file, at index 0 and covering its full
        // duration.
        long duration = this.getVideoDuration(this.sourcePath);
        List<VideoItemModel> items = new ArrayList();
        VideoItemModel item = new VideoItemModel();
        item.setPath(this.sourcePath);
        item.setIndex(0);
        item.setStartTime(0L);
        item.setEndTime(duration);
        item.setDuration(duration);
        items.add(item);
        LinearLayoutManager clipVideoItemLayoutManager = new MyLinearLayoutManager(this);
        this.clipRecycler.setLayoutManager(clipVideoItemLayoutManager);
        this.clipAdapter = new VideoItemAdapter(this, items);
        this.clipAdapter.setEditor(this);
        this.clipRecycler.setAdapter(this.clipAdapter);
        // Transition and speed rows open their panel with the tapped clip's settings. The accurate
        // row only closes the detail panel.
        this.clipAdapter.setOnItemActionListener(new VideoItemAdapter.OnItemActionListener() {
            @Override
            public void onTransitionClick(View v, int position) {
                EditVideoActivity.this.switchPanel(EditVideoActivity.this.transitionRecycler);
                EditVideoActivity.this.showTransitionPanel(position);
            }

            @Override
            public void onSpeedClick(View v, int position) {
                EditVideoActivity.this.switchPanel(EditVideoActivity.this.speedLayout);
                EditVideoActivity.this.showSpeedPanel(position);
            }

            @Override
            public void onAccurateClick(View v, int position) {
                EditVideoActivity.this.switchPanel(null);
            }

            @Override
            public void onDeleteClick(View v, int position) {
                // After the adapter's list changes, the total is recomputed, playback stops and
                // rewinds to clip 0, and currentClipIndex steps back by one while above 0 so it
                // stays inside the shorter list.
                EditVideoActivity.this.switchPanel(null);
                EditVideoActivity.this.updateTotalDuration();
                EditVideoActivity.this.playbackClipIndex = 0;
                EditVideoActivity.this.setPlayerPaused(true);
                if (EditVideoActivity.this.clipAdapter != null && EditVideoActivity.this.clipAdapter.getVideoItems().size() > 0 && EditVideoActivity.this.currentClipIndex > 0) {
                    EditVideoActivity.this.currentClipIndex--;
                }

                // When the last clip is gone, the controls are hidden, the bars and times are
                // zeroed, and parameters, filter, music, flags and counters return to startup
                // values. A clip added later through onActivityResult therefore starts clean.
                if (EditVideoActivity.this.clipAdapter != null && EditVideoActivity.this.clipAdapter.getVideoItems().size() <= 0) {
                    EditVideoActivity.this.previewImage.setVisibility(View.GONE);
                    EditVideoActivity.this.playPauseImage.setVisibility(View.GONE);
                    EditVideoActivity.this.fullScreenImage.setVisibility(View.GONE);
                    EditVideoActivity.this.setPlayIcon(false);
                    EditVideoActivity.this.setSaveEnabled(false);
                    EditVideoActivity.this.setShareEnabled(false);
                    EditVideoActivity.this.updateTotalTime(0);
                    EditVideoActivity.this.updateCurrentTime(0);
                    EditVideoActivity.this.videoSeekBar.setProgress(0);
                    EditVideoActivity.this.originalVoiceSeekBar.setProgress(100);
                    EditVideoActivity.this.musicVoiceSeekBar.setProgress(100);
                    EditVideoActivity.this.resetParameters();
                    EditVideoActivity.this.resetFilter();
                    EditVideoActivity.this.resetMusicSelection(EditVideoActivity.this.musicTabIndex);
                    EditVideoActivity.this.edited = false;
                    EditVideoActivity.this.parameterEdited = false;
                    EditVideoActivity.this.filterEdited = false;
                    EditVideoActivity.this.musicEdited = false;
                    EditVideoActivity.this.voiceEdited = false;
                    EditVideoActivity.this.speedEdited = false;
                    EditVideoActivity.this.speedCheckedBefore = false;
                    EditVideoActivity.this.appliedMusicPath = "";
                    EditVideoActivity.this.pendingMusicUrl = "";
                    EditVideoActivity.this.downloadedMusicPath = "";
                    EditVideoActivity.this.savedVideoPath = "";
                    EditVideoActivity.this.currentClipIndex = 0;
                    EditVideoActivity.this.playbackClipIndex = 0;
                    EditVideoActivity.this.elapsedTime = 0L;
                    EditVideoActivity.this.clipStartOffset = 0L;
                    EditVideoActivity.this.totalDuration = 0L;
                    EditVideoActivity.this.parameterTabIndex = 1;
                    EditVideoActivity.this.musicTabIndex = 0;
                }

            }
        });
    }

    private void initProgressDialog(Context context) {
        this.progressDialog = new ProgressDialog(context);
        // Style 0 is a spinner. Outside touches do not dismiss it, but cancelling it with back
        // calls release on VideoEditManager.
        this.progressDialog.setProgressStyle(0);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setTitle(context.getResources().getString(R.string.video_save_processing) + "...");
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                VideoEditManager.getInstance().release();
            }
        });
    }

    private void showProgressDialog() {
        if (this.progressDialog != null && !this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }

    }

    private void dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        // Immersive mode is restored half a second after the dialog closes.
        this.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DisplayHelper.enterImmersiveMode(EditVideoActivity.this);
            }
        }, 500L);
    }

    public void setEditListener(OnEditActionListener listener) {
        // Without a listener, the save and share buttons do nothing.
        this.editListener = listener;
    }

    private void exitEditor() {
        // With unapplied-to-file edits, a non-cancelable dialog appears. Its positive button
        // finishes without exporting, and its negative button keeps editing and restores immersive
        // mode. With no edits the activity finishes at once.
        if (this.edited) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(this.getResources().getString(R.string.edit_video_save_note));
            builder.setPositiveButton(this.getResources().getString(R.string.edit_save_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    EditVideoActivity.this.finish();
                }
            });
            builder.setNegativeButton(this.getResources().getString(R.string.edit_save_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DisplayHelper.enterImmersiveMode(EditVideoActivity.this);
                }
            });
            AlertDialog finishDialog = builder.create();
            finishDialog.show();
        } else {
            this.finish();
        }

    }

    private boolean hasClips() {
        return this.clipAdapter != null && this.clipAdapter.getVideoItems() != null && this.clipAdapter.getVideoItems().size() > 0;
    }

    private void readScreenSize() {
        Point point = new Point();
        // On API 19 and later, getRealSize gives the full display including system bars; older
        // versions fall back to getSize. In landscape x is the long side. For example, 1080x1920
        // in portrait gives long 1920 and short 1080.
        if (Build.VERSION.SDK_INT >= 19) {
            this.getWindowManager().getDefaultDisplay().getRealSize(point);
        } else {
            this.getWindowManager().getDefaultDisplay().getSize(point);
        }

        this.orientation = this.getResources().getConfiguration().orientation;
        if (this.orientation == 2) {
            this.screenLongSide = point.x;
            this.screenShortSide = point.y;
        } else {
            this.screenLongSide = point.y;
            this.screenShortSide = point.x;
        }

    }

    /**
     * 获取视频首帧
     **/
    private Bitmap getVideoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        retriever.setDataSource(path);
        // getFrameAtTime can return null when no frame decodes, so callers check the bitmap before
        // showing it.
        Bitmap bitmap = retriever.getFrameAtTime();
        try { retriever.release(); } catch (java.io.IOException ignored) { }
        return bitmap;
    }

    /**
     * 获取视频总时长（单位：ms）
     **/
    private long getVideoDuration(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        retriever.setDataSource(videoPath);
        // Key 9 is METADATA_KEY_DURATION, a decimal string. A file without it yields null, and
        // parseLong then throws NumberFormatException.
        long duration = Long.parseLong(retriever.extractMetadata(9));
        try { retriever.release(); } catch (java.io.IOException ignored) { }
        return duration;
    }

    private long updateTotalDuration() {
        // Sums the clip durations, or 0 with no clips, and pushes the total to the end-time text
        // and the seek bar maximum as an int. For example, clips of 5000 and 3000 give 8000.
        long total = 0L;
        if (this.hasClips()) {
            List<VideoItemModel> videoItems = this.clipAdapter.getVideoItems();

            for (int i = 0; i < videoItems.size(); ++i) {
                total += videoItems.get(i).getDuration();
            }
        }

        this.updateTotalTime((int) total);
        return total;
    }

    private void updateStartTime(boolean onDrag) {
        // Only the first clip is changed. A drag uses the seek bar position as its new start;
        // otherwise pendingStartTime is used. Callers check hasClips first, because get(0) needs
        // an item.
        List<VideoItemModel> videoItems = this.clipAdapter.getVideoItems();
        VideoItemModel videoItemModel = videoItems.get(0);
        videoItemModel.setStartTime(onDrag ? (long) this.videoSeekBar.getProgress() : (long) this.pendingStartTime);
    }

    /**
     * Called from UI handlers and directly from the decoder's onComplete callback. synchronized
     * keeps two starts, whichever thread they come from, from building decoders at the same time.
     */
    private synchronized void startPlayback() {
        if (this.hasClips()) {
            if (this.playbackClipIndex == 0) {
                // The total is refreshed only when the timeline starts over, not for each
                // following clip.
                this.totalDuration = this.updateTotalDuration();
            }

            this.clipItems = this.clipAdapter.getVideoItems();
            VideoItemModel videoItemModel = this.clipItems.get(this.playbackClipIndex);
            String path = videoItemModel.getPath();
            long startTime = videoItemModel.getStartTime();
            long endTime = videoItemModel.getEndTime();
            float speed = videoItemModel.getSpeedMultiple();
            if (this.player != null) {
                // The listener is detached before the old decoder stops, so its completion no
                // longer reaches playbackDecodeListener and cannot advance playbackClipIndex.
                this.player.setListener(null);
                this.player.stopWithError(true);
            }
            this.player = new MediaDecoder(path, this.surface, startTime, endTime, this.playbackDecodeListener);
            this.player.setPlaybackRate(speed);
            // Volumes come from the bars as fractions, so 80 percent becomes 0.8. Each new decoder
            // picks up the latest bar positions.
            this.player.setAudioVolume((float) this.originalVoiceSeekBar.getProgress() / 100.0F);
            // The first clip plays its own audio with the music from 0. Later clips are muted and
            // the music resumes at elapsedTime. For example, after a 5000 clip, clip 2 starts the
            // music at 5000.
            if (this.playbackClipIndex == 0) {
                this.player.setMuteAudio(false);
                this.player.setMusicStartMs(0L);
            } else {
                this.player.setMuteAudio(true);
                this.player.setMusicStartMs(this.elapsedTime);
            }

            // appliedMusicPath is null before any music is applied and "" after a reset.
            this.player.setAudioPath(this.appliedMusicPath);
            this.player.setMusicVolume((float) this.musicVoiceSeekBar.getProgress() / 100.0F);
            this.player.prepare();
            this.player.start();
        }
    }

    private void setPlayerPaused(boolean paused) {
        if (this.player != null) {
            // Forwards the flag to stopWithError and does nothing without a decoder. Playback
            // never resumes the same decoder; startPlayback builds a new one.
            this.player.stopWithError(paused);
        }

    }

    private void showTransitionPanel(int position) {
        // The adapter and its three-column grid are created once and reused over the shared
        // transitions list. The click listener is replaced on every open so it writes to the newly
        // chosen clip.
        this.editMode = 1000;
        this.transitionEdited = true;
        this.currentClipIndex = position;
        if (this.transitionAdapter == null) {
            this.transitionAdapter = new VideoTransitionAdapter(this, this.transitions);
            GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
            this.transitionRecycler.setLayoutManager(layoutManager);
        }

        this.transitionRecycler.setAdapter(this.transitionAdapter);
        List<VideoItemModel> items = this.clipAdapter.getVideoItems();
        if (items != null && items.size() > 0) {
            int transition = items.get(this.currentClipIndex).getTransition();
            this.transitionAdapter.setSelectedPosition(transition);
        }

        this.transitionAdapter.setOnItemClickListener(new VideoTransitionAdapter.OnTransitionItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap updates the selected flags, the adapter's position and the clip's
                // transition right away. Cancel therefore writes 0 rather than the earlier choice.
                for (int i = 0; i < EditVideoActivity.this.transitions.size(); ++i) {
                    VideoTransitionModel transition = EditVideoActivity.this.transitions.get(i);
                    if (position == i) {
                        transition.setSelected(true);
                    } else {
                        transition.setSelected(false);
                    }
                }

                EditVideoActivity.this.transitionAdapter.setSelectedPosition(position);
                List<VideoItemModel> models = EditVideoActivity.this.clipAdapter.getVideoItems();
                if (models != null && models.size() > 0) {
                    models.get(EditVideoActivity.this.currentClipIndex).setTransition(position);
                }

            }
        });
    }

    private void showSpeedPanel(final int position) {
        // The bar position is the clip's speed times 10, so 1.5 gives 15 and 0.1 gives 1. The
        // checkbox state is saved so cancel can restore it.
        this.editMode = 2000;
        this.currentClipIndex = position;
        this.speedCheckBox.isChecked();
        this.speedCheckedBefore = this.speedCheckBox.isChecked();
        List<VideoItemModel> videoItems = this.clipAdapter.getVideoItems();
        VideoItemModel videoItemModel = videoItems.get(position);
        this.currentSpeed = videoItemModel.getSpeedMultiple();
        this.speedSeekBar.setProgress((int) (this.currentSpeed * 10.0F));
        this.speedMultipleText.setText("" + this.currentSpeed);
        this.speedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EditVideoActivity.this.speedEdited = true;
            }
        });
        this.speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is divided by 10, and 0 is clamped to 0.1 so the rate never reaches
                // zero. For example, 7 becomes 0.7, and 0 becomes 0.1.
                EditVideoActivity.this.pendingSpeed = (float) progress / 10.0F;
                if (EditVideoActivity.this.pendingSpeed == 0.0F) {
                    EditVideoActivity.this.pendingSpeed = 0.1F;
                }

                EditVideoActivity.this.speedMultipleText.setText("" + EditVideoActivity.this.pendingSpeed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging stops playback. Releasing only marks the edit; the speed reaches the
                // clips in applyEdit.
                EditVideoActivity.this.setPlayerPaused(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (EditVideoActivity.this.hasClips()) {
                    EditVideoActivity.this.previewImage.setVisibility(View.GONE);
                    EditVideoActivity.this.speedEdited = true;
                }

            }
        });
    }

    private void showParameterPanel() {
        // On first open, three tabs are added in parameters order and brightness (1) is selected.
        // Later opens reselect the last tab. The bar is then loaded from that parameter's stored
        // value.
        this.editMode = 3000;
        this.parameterEdited = true;
        this.switchPanel(this.parameterLayout);
        if (this.parameterTabs.getTabCount() == 0) {
            this.parameterTabs.addTab(this.parameterTabs.newTab().setText(this.getResources().getString(R.string.video_parameter_contrast)));
            this.parameterTabs.addTab(this.parameterTabs.newTab().setText(this.getResources().getString(R.string.video_parameter_brightness)));
            this.parameterTabs.addTab(this.parameterTabs.newTab().setText(this.getResources().getString(R.string.video_parameter_saturation)));
            this.parameterTabs.getTabAt(1).select();
            this.parameterTabIndex = this.parameterTabs.getSelectedTabPosition();
        } else {
            this.parameterTabs.getTabAt(this.parameterTabIndex).select();
        }

        this.updateParameterSeekBar();
        this.parameterTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                EditVideoActivity.this.parameterTabIndex = position;
                EditVideoActivity.this.updateParameterSeekBar();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        this.parameterLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows step between tabs 0 and 2 and stop at either end.
                if (EditVideoActivity.this.parameterTabIndex > 0) {
                    --EditVideoActivity.this.parameterTabIndex;
                    EditVideoActivity.this.parameterTabs.getTabAt(EditVideoActivity.this.parameterTabIndex).select();
                    EditVideoActivity.this.updateParameterSeekBar();
                }

            }
        });
        this.parameterRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EditVideoActivity.this.parameterTabIndex < 2) {
                    ++EditVideoActivity.this.parameterTabIndex;
                    EditVideoActivity.this.parameterTabs.getTabAt(EditVideoActivity.this.parameterTabIndex).select();
                    EditVideoActivity.this.updateParameterSeekBar();
                }

            }
        });
        // One filter object per parameter is created for each panel open and reused across drags.
        // A bar change applies only the current tab's filter to the view.
        final ContrastFilter contrastFilter = new ContrastFilter();
        final BrightnessFilter brightnessFilter = new BrightnessFilter();
        final SaturationFilter saturationFilter = new SaturationFilter();
        this.parameterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VideoParameterModel parameterModel = EditVideoActivity.this.parameters.get(EditVideoActivity.this.parameterTabIndex);
                // Progress over 100 gives 0 to 2 for contrast and saturation, with 1.0 at the
                // centre. The stored value is what updateParameterSeekBar reads back.
                float value = (float) progress / 100.0F;
                if (EditVideoActivity.this.parameterTabIndex == 0) {
                    contrastFilter.setContrast(value);
                    EditVideoActivity.this.glVideoView.applyFilter(contrastFilter);
                    parameterModel.setValue(value);
                    EditVideoActivity.this.parameterValueText.setText("" + String.format("%.1f", value));
                } else if (EditVideoActivity.this.parameterTabIndex == 1) {
                    // brightness is centred on the middle of the bar: progress 100 means 0
                    float brightness = value < 1.0F ? -(1.0F - value) : value - 1.0F;
                    // For example, progress 50 gives 0.5, which becomes brightness -0.5; progress
                    // 150 gives 0.5.
                    brightnessFilter.setBrightness(brightness);
                    EditVideoActivity.this.glVideoView.applyFilter(brightnessFilter);
                    parameterModel.setValue(brightness);
                    EditVideoActivity.this.parameterValueText.setText("" + String.format("%.1f", brightness));
                } else if (EditVideoActivity.this.parameterTabIndex == 2) {
                    saturationFilter.setSaturation(value);
                    EditVideoActivity.this.glVideoView.applyFilter(saturationFilter);
                    parameterModel.setValue(value);
                    EditVideoActivity.this.parameterValueText.setText("" + String.format("%.1f", value));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                EditVideoActivity.this.parameterSeekBar.setMax(200);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void updateParameterSeekBar() {
        // This is the inverse of the bar mapping. Brightness -0.5 gives (1 - 0.5) * 100 = 50, and
        // contrast 1.2 gives 120.
        VideoParameterModel parameterModel = this.parameters.get(this.parameterTabIndex);
        float parameterValue = parameterModel.getValue();
        if (this.parameterTabIndex == 1) {
            this.parameterSeekBar.setProgress((int) ((1.0F + parameterValue) * 100.0F));
        } else {
            this.parameterSeekBar.setProgress((int) (parameterValue * 100.0F));
        }

        this.parameterValueText.setText("" + String.format("%.1f", parameterValue));
    }

    private void resetParameters() {
        // The bar goes back to centre, the label to 0.0, and every model to its default:
        // brightness 0, the others 1.
        this.parameterSeekBar.setProgress(100);
        this.parameterValueText.setText("" + String.format("%.1f", 0.0D));

        for (int i = 0; i < this.parameters.size(); ++i) {
            this.parameters.get(i).setValue(i == 1 ? 0.0F : 1.0F);
        }

    }

    private void showFilterPanel() {
        // The adapter is created once with the first frame and whatever cover paths exist. Later
        // covers arrive through generateFilterCovers.
        this.editMode = 4000;
        this.filterEdited = true;
        this.switchPanel(this.filterList);
        if (this.filterAdapter == null) {
            this.filterAdapter = new VideoFilterAdapter(this, this.filters, this.previewBitmap);
            this.filterAdapter.setPaths(this.filterCoverPaths);
        }

        this.filterList.setAdapter(this.filterAdapter);
        this.filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the selected row does nothing. Otherwise the tapped position indexes
                // filterTypes, the manager's type is set, and the factory's current filter is
                // passed to the view.
                if (EditVideoActivity.this.filterAdapter.getSelectedIndex() != position) {
                    EditVideoActivity.this.filterAdapter.setSelectedIndex(position);
                    FilterManager.getInstance().setFilterType(EditVideoActivity.this.filterTypes[position]);
                    EditVideoActivity.this.glVideoView.setFilter(VideoFilterFactory.getCurrentFilter());
                }

            }
        });
    }

    private void resetFilter() {
        // NONE is also entry 0 of filterTypes, so row 0 is marked selected to match.
        FilterManager.getInstance().setFilterType(FilterType.NONE);
        this.glVideoView.setFilter(VideoFilterFactory.getCurrentFilter());
        if (this.filterAdapter != null) {
            this.filterAdapter.setSelectedIndex(0);
        }

    }

    /**
     * Renders one cover image per filter style on a new thread and saves them as JPEGs in the temp
     * dir, for example filter_cover_gamma.jpeg. The source bitmap passed in is the preview's own,
     * which the preview image still shows: it is left to the preview.
     */
    private void generateFilterCovers(final Context context, final Bitmap sourceBitmap) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // One filter is made per style, and each is rendered in turn onto the same
                // GPUImage. A null or recycled source leaves the image unset.
                List<GPUImageFilter> filters = new ArrayList();
                List<FilterStyle> styles = new ArrayList();
                final List<String> coverPaths = new ArrayList();
                styles.add(FilterStyle.NORMAL);
                styles.add(FilterStyle.INVERT);
                styles.add(FilterStyle.ACV_HUAIJIU);
                styles.add(FilterStyle.GRAYSCALE);
                styles.add(FilterStyle.ACV_DANHUANG);
                styles.add(FilterStyle.RGB);
                styles.add(FilterStyle.BOX_BLUR);
                styles.add(FilterStyle.POSTERIZE);
                styles.add(FilterStyle.ACV_MORENJIAQIANG);
                styles.add(FilterStyle.GAMMA);
                styles.add(FilterStyle.HUE);
                styles.add(FilterStyle.COLOR_BALANCE);

                int i;
                for (i = 0; i < styles.size(); ++i) {
                    filters.add(FilterFactory.create(context, styles.get(i), 0.0F));
                }

                GPUImage gpuImage = new GPUImage(context);
                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    gpuImage.setImage(sourceBitmap);
                }

                for (i = 0; i < filters.size(); ++i) {
                    gpuImage.setFilter(filters.get(i));
                    Bitmap filtered = gpuImage.getBitmapWithFilterApplied();
                    // A style whose output is null or recycled adds no path. Each output bitmap is
                    // recycled once it has been written.
                    if (filtered != null && !filtered.isRecycled()) {
                        String path = MediaUtils.saveBitmap(filtered, EditorPaths.tempDir, "filter_cover_" + styles.get(i).name().toLowerCase() + ".jpeg");
                        coverPaths.add(path);
                        EditVideoActivity.this.recycleBitmap(filtered);
                    }
                }

                // The finished list is swapped in on the UI thread, and the adapter is refreshed
                // only if it already exists.
                EditVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EditVideoActivity.this.filterCoverPaths = coverPaths;
                        if (EditVideoActivity.this.filterAdapter != null) {
                            EditVideoActivity.this.filterAdapter.setPaths(coverPaths);
                            EditVideoActivity.this.filterAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        })).start();
    }

    private void showMusicPanel() {
        // On first open, the single local tab is added and the music list fetch starts. Later
        // opens reselect the saved tab. Selecting tab 0 shows the list.
        this.editMode = 5000;
        this.musicEdited = true;
        this.switchPanel(this.musicLayout);
        if (this.musicAdapter != null) {
            this.musicAdapter.notifyDataSetChanged();
        }

        if (this.musicTabs.getTabCount() == 0) {
            this.musicTabs.addTab(this.musicTabs.newTab().setText(this.getResources().getString(R.string.video_music_local)));
            this.fetchMusicList();
            this.musicTabIndex = this.musicTabs.getSelectedTabPosition();
        } else {
            this.musicTabs.getTabAt(this.musicTabIndex).select();
        }

        this.musicTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                EditVideoActivity.this.musicTabIndex = position;
                if (EditVideoActivity.this.musicTabIndex == 0) {
                    EditVideoActivity.this.setMusicListVisible(true);
                    EditVideoActivity.this.showMusicList();
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void setMusicListVisible(boolean visible) {
        // true shows only the recycler; false hides it and shows the spinner, empty image and
        // error text.
        this.musicProgress.setVisibility(visible ? View.GONE : View.VISIBLE);
        this.musicEmptyView.setVisibility(visible ? View.GONE : View.VISIBLE);
        this.musicErrorText.setVisibility(visible ? View.GONE : View.VISIBLE);
        this.musicRecycler.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setMusicLoadingVisible(boolean visible) {
        // true shows only the spinner; false shows the empty image, error text and recycler.
        this.musicProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.musicEmptyView.setVisibility(visible ? View.GONE : View.VISIBLE);
        this.musicErrorText.setVisibility(visible ? View.GONE : View.VISIBLE);
        this.musicRecycler.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void fetchMusicList() {
        // onStart shows the spinner. onSuccess stores the result as remoteMusicList and shows it.
        MusicListLoader loader = new MusicListLoader();
        loader.setListener(new MusicListLoader.MusicListListener() {
            @Override
            public void onStart() {
                EditVideoActivity.this.setMusicLoadingVisible(true);
            }

            @Override
            public void onLoading() {
            }

            @Override
            public void onSuccess(List<VideoMusicListModel.Data.MusicList> allMusics) {
                EditVideoActivity.this.setMusicListVisible(true);
                EditVideoActivity.this.remoteMusicList = allMusics;
                EditVideoActivity.this.showMusicList();
            }
        });
        loader.execute();
    }

    private void resetMusicSelection(int tabIndex) {
        // Index 1 clears the local list's select flags and index 0 the remote list's; other
        // indices clear nothing. The decoder is stopped in every case.
        if (tabIndex == 1) {
            if (this.localMusicList != null && this.localMusicList.size() > 0) {
                for (int i = 0; i < this.localMusicList.size(); ++i) {
                    this.localMusicList.get(i).setSelect(false);
                }
            }
        } else if (tabIndex == 0 && this.remoteMusicList != null && this.remoteMusicList.size() > 0) {
            for (int i = 0; i < this.remoteMusicList.size(); ++i) {
                this.remoteMusicList.get(i).setSelect(false);
            }
        }

        this.setPlayerPaused(true);
    }

    private void showMusicList() {
        // A new adapter is built over the remote list on each call. A null or empty list shows the
        // empty image and the no-music text instead.
        if (this.remoteMusicList != null && this.remoteMusicList.size() > 0) {
            this.musicAdapter = new VideoMusicAdapter(this, this.remoteMusicList);
            this.musicAdapter.setDownloading(true);
            LinearLayoutManager musicLayoutManager = new LinearLayoutManager(this);
            this.musicRecycler.setLayoutManager(musicLayoutManager);
            this.musicRecycler.setAdapter(this.musicAdapter);
            this.musicAdapter.setOnItemClickListener(new VideoMusicAdapter.OnMusicItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // The tapped track's URL becomes pendingMusicUrl, which turns into
                    // appliedMusicPath on apply. Playback stops through resetMusicSelection before
                    // the list redraws.
                    VideoMusicListModel.Data.MusicList music = EditVideoActivity.this.musicAdapter.getMusicList().get(position);
                    EditVideoActivity.this.pendingMusicUrl = music.getMusicUrl();
                    EditVideoActivity.this.resetMusicSelection(1);
                    EditVideoActivity.this.musicAdapter.notifyDataSetChanged();
                }

                @Override
                public void onDownloadClick(ImageView btnDownload, TextView progressCount, TextView progressWave, TextView progressText, int position) {
                }
            });
        } else {
            this.musicEmptyView.setVisibility(View.VISIBLE);
            this.musicErrorText.setVisibility(View.VISIBLE);
            this.musicErrorText.setText(this.getResources().getString(R.string.edit_video_no_local_music));
        }

    }

    private void showVoicePanel() {
        // The labels start from the bars' current values. The labels follow a drag, but the volume
        // reaches the running decoder only on release. For example, 65 shows "65%" and sends 0.65.
        this.editMode = 6000;
        this.voiceEdited = true;
        this.switchPanel(this.voiceLayout);
        this.originalVoiceText.setText(this.originalVoiceSeekBar.getProgress() + "%");
        this.musicVoiceText.setText(this.musicVoiceSeekBar.getProgress() + "%");
        this.originalVoiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EditVideoActivity.this.originalVoiceText.setText(progress + "%");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (EditVideoActivity.this.player != null) {
                    EditVideoActivity.this.player.setAudioVolume((float) EditVideoActivity.this.originalVoiceSeekBar.getProgress() / 100.0F);
                }

            }
        });
        this.musicVoiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EditVideoActivity.this.musicVoiceText.setText(progress + "%");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (EditVideoActivity.this.player != null) {
                    EditVideoActivity.this.player.setMusicVolume((float) EditVideoActivity.this.musicVoiceSeekBar.getProgress() / 100.0F);
                }

            }
        });
    }

    private void cancelEdit() {
        // At most one branch runs: the first whose edited flag and editMode both match. That flag
        // is cleared. The panel closes even when the clip list is empty.
        List<VideoItemModel> videoItems = this.clipAdapter.getVideoItems();
        if (videoItems != null && videoItems.size() > 0) {
            VideoItemModel videoItemModel = videoItems.get(this.currentClipIndex);
            if (this.cancelPending) {
                this.cancelPending = false;
            } else if (this.parameterEdited && this.editMode == 3000) {
                this.parameterEdited = false;
                this.resetParameters();
            } else if (this.filterEdited && this.editMode == 4000) {
                this.filterEdited = false;
                this.resetFilter();
            } else if (this.musicEdited && this.editMode == 5000) {
                this.musicEdited = false;
                if (this.exportTask != null) {
                    this.exportTask.cancel();
                }

                // Music cancel clears the current tab's selection, stops playback, and clears
                // pending, downloaded and applied paths. The next decoder therefore gets "" as its
                // music.
                this.resetMusicSelection(this.musicTabIndex);
                this.downloadedMusicPath = "";
                this.pendingMusicUrl = "";
                this.appliedMusicPath = "";
            } else if (this.voiceEdited && this.editMode == 6000) {
                this.voiceEdited = false;
                // Only the bars move back to 100. A running decoder keeps its volumes until
                // startPlayback reads the bars again.
                this.originalVoiceSeekBar.setProgress(100);
                this.musicVoiceSeekBar.setProgress(100);
            } else if (this.transitionEdited && this.editMode == 1000) {
                this.transitionEdited = false;
                videoItemModel.setTransition(0);
            } else if (this.speedEdited && this.editMode == 2000) {
                this.speedEdited = false;
                // Only the checkbox is restored. Clip speeds are untouched because only applyEdit
                // writes them.
                this.speedCheckBox.setChecked(this.speedCheckedBefore);
            }
        }

        this.hidePanel(this.detailMenuLayout);
    }

    private void applyEdit() {
        // Commits the matching edit and restarts playback at the current playbackClipIndex. edited
        // is set and save is enabled whenever clips exist, even if no branch matched.
        List<VideoItemModel> videoItems = this.clipAdapter.getVideoItems();
        if (videoItems != null && videoItems.size() > 0) {
            VideoItemModel videoItemModel = videoItems.get(this.currentClipIndex);
            if (!this.cancelPending) {
                if (this.parameterEdited && this.editMode == 3000) {
                    this.startPlayback();
                } else if (this.filterEdited && this.editMode == 4000) {
                    this.startPlayback();
                } else if (this.musicEdited && this.editMode == 5000) {
                    // The pending URL becomes the music path for every decoder built from now on.
                    this.appliedMusicPath = this.pendingMusicUrl;
                    this.startPlayback();
                } else if (this.voiceEdited && this.editMode == 6000) {
                    this.startPlayback();
                } else if (this.transitionEdited && this.editMode == 1000) {
                    this.startPlayback();
                } else if (this.speedEdited && this.editMode == 2000) {
                    // With the checkbox ticked, pendingSpeed goes to every clip; otherwise it goes
                    // only to currentClipIndex.
                    if (this.speedCheckBox.isChecked()) {
                        for (int i = 0; i < videoItems.size(); ++i) {
                            videoItems.get(i).setSpeedMultiple(this.pendingSpeed);
                        }
                    } else {
                        videoItemModel.setSpeedMultiple(this.pendingSpeed);
                    }

                    this.startPlayback();
                }
            }

            this.edited = true;
            this.setSaveEnabled(true);
        }

        this.hidePanel(this.detailMenuLayout);
    }

    private void exportVideo(final int width, final int height, final String newPath, final String prefix) {
        // Playback stops first, and nothing happens without clips. configure receives clipItems
        // (the list startPlayback took from the adapter), the parameters, edit flags, applied
        // music, pendingSpeed and the tab index.
        this.setPlayerPaused(true);
        if (this.hasClips()) {
            VideoEditManager.getInstance().configure(this, this.clipItems, this.parameters, this.parameterEdited, this.filterEdited, this.musicEdited, this.speedEdited, this.appliedMusicPath, this.pendingSpeed, this.parameterTabIndex);
            VideoEditManager.getInstance().setListener(new VideoEditManager.EditListener() {
                @Override
                public void onProgress(int ratio) {
                    // Progress is set straight on the dialog, without posting to uiHandler.
                    EditVideoActivity.this.progressDialog.setProgress(ratio);
                }

                @Override
                public void onDone() {
                    EditVideoActivity.this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            EditVideoActivity.this.dismissProgressDialog();
                        }
                    });
                }

                @Override
                public void onSaved(final String path) {
                    // After 200 ms on the UI thread, the dialog closes, save turns off and share
                    // on, and the path is kept. edited is cleared so leaving needs no
                    // confirmation. A local broadcast announces completion before the activity
                    // finishes.
                    EditVideoActivity.this.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EditVideoActivity.this.dismissProgressDialog();
                            EditVideoActivity.this.setSaveEnabled(false);
                            EditVideoActivity.this.setShareEnabled(true);
                            EditVideoActivity.this.savedVideoPath = path;
                            EditVideoActivity.this.edited = false;
                            Toast.makeText(EditVideoActivity.this.getApplicationContext(), EditVideoActivity.this.getResources().getString(R.string.edit_video_has_saved), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent("com.fentarel.android.action.EDIT_VIDEO_SAVE_COMPLETE");
                            LocalBroadcastManager.getInstance(EditVideoActivity.this).sendBroadcast(intent);
                            EditVideoActivity.this.finish();
                        }
                    }, 200L);
                }

                @Override
                public void onMerged(String sourcePath, String mergedPath, boolean shouldDeleteSource) {
                    // The merged file is reported through onSaved, and the source file is deleted
                    // only when the flag asks for it.
                    this.onSaved(mergedPath);
                    if (shouldDeleteSource) {
                        VideoEditManager.getInstance().deleteFile(sourcePath);
                    }

                }

                @Override
                public void onEncoded(String path) {
                    // Handled like a cancelled save: save is re-enabled, share is turned off, the
                    // saved path is cleared, and the encoded file is deleted.
                    EditVideoActivity.this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            EditVideoActivity.this.dismissProgressDialog();
                            EditVideoActivity.this.setSaveEnabled(true);
                            EditVideoActivity.this.setShareEnabled(false);
                            EditVideoActivity.this.savedVideoPath = "";
                            Toast.makeText(EditVideoActivity.this.getApplicationContext(), EditVideoActivity.this.getResources().getString(R.string.edit_video_save_canceled), Toast.LENGTH_SHORT).show();
                        }
                    });
                    VideoEditManager.getInstance().deleteFile(path);
                }

                @Override
                public void onError(String path) {
                    // Same clean-up as onEncoded but with the failure message. The partial output
                    // is deleted.
                    EditVideoActivity.this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            EditVideoActivity.this.dismissProgressDialog();
                            EditVideoActivity.this.setSaveEnabled(true);
                            EditVideoActivity.this.setShareEnabled(false);
                            EditVideoActivity.this.savedVideoPath = "";
                            Toast.makeText(EditVideoActivity.this.getApplicationContext(), EditVideoActivity.this.getResources().getString(R.string.edit_video_save_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                    VideoEditManager.getInstance().deleteFile(path);
                }
            });
            // The dialog is shown before the worker thread starts, so it is up for the whole
            // export.
            this.showProgressDialog();
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread. The progress dialog stays up until the manager
                    // reports a result.
                    VideoEditManager.getInstance().trimVideo(width, height, newPath, EditorPaths.editorDir);
                }
            })).start();
        }
    }

    private void shareVideo() {
        // Needs savedVideoPath from a successful export; otherwise a file-not-found toast appears.
        if (TextUtils.isEmpty(this.savedVideoPath)) {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.edit_video_file_not_found), Toast.LENGTH_SHORT).show();
        } else {
            GalleryShareManager shareManager = new GalleryShareManager(this);
            shareManager.prepareShare(this.savedVideoPath);
            shareManager.showMenu();
        }

    }

    private void hidePanel(RelativeLayout layout) {
        // The animation is shortened to 10 ms, and the visibility changes at once rather than when
        // the animation ends.
        TranslateAnimation translateAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.view_bottom_out);
        translateAnimation.setDuration(10L);
        layout.startAnimation(translateAnimation);
        layout.setVisibility(View.GONE);
    }

    private void showPanel(RelativeLayout layout) {
        TranslateAnimation translateAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.view_bottom_in);
        translateAnimation.setDuration(10L);
        layout.startAnimation(translateAnimation);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * A non-null view opens the detail panel if needed and shows only that child among the six
     * panels; a view outside the six leaves them all hidden. null closes the detail panel.
     */
    private void switchPanel(@Nullable View view) {
        int i;
        View temp;
        if (view != null) {
            if (this.detailMenuLayout.getVisibility() != View.VISIBLE) {
                this.showPanel(this.detailMenuLayout);
            }

            List<View> panels = new ArrayList();
            panels.add(this.transitionRecycler);
            panels.add(this.speedLayout);
            panels.add(this.filterList);
            panels.add(this.musicLayout);
            panels.add(this.parameterLayout);
            panels.add(this.voiceLayout);

            for (i = 0; i < panels.size(); ++i) {
                temp = panels.get(i);
                if (view != null && temp == view) {
                    temp.setVisibility(View.VISIBLE);
                } else {
                    temp.setVisibility(View.GONE);
                }
            }
        } else if (this.detailMenuLayout.getVisibility() == View.VISIBLE) {
            this.hidePanel(this.detailMenuLayout);
        }

    }

    private void setSaveEnabled(boolean enabled) {
        // The enabled state and text colour change together, so a disabled save looks dimmed.
        if (enabled) {
            this.saveText.setEnabled(true);
            this.saveText.setTextColor(this.getResources().getColor(R.color.white));
        } else {
            this.saveText.setEnabled(false);
            this.saveText.setTextColor(this.getResources().getColor(R.color.app_tips_color));
        }

    }

    private void setShareEnabled(boolean enabled) {
        if (enabled) {
            this.shareButton.setEnabled(true);
            this.shareButton.setImageResource(R.mipmap.ic_gallery_share);
        } else {
            this.shareButton.setEnabled(false);
            this.shareButton.setImageResource(R.mipmap.ic_gallery_share_disabled);
        }

    }

    /**
     * Sizes the GL view and the preview image to the video's aspect ratio inside the screen. The
     * larger of the two scale factors is used so both sides fit. Nothing changes when the view
     * already has the computed size.
     */
    private void updatePreviewSize(int videoWidth, int videoHeight) {
        // Uses the larger of the two scale factors so both sides fit. For example, a 1500x1000
        // video on a 1000x2000 portrait screen gives max(1.5, 0.5) = 1.5, so the view becomes
        // 1000x667 after ceil.
        float ratio;
        if (this.orientation == 2) {
            ratio = Math.max((float) videoWidth * 1.0F / (float) this.screenLongSide, (float) videoHeight * 1.0F / (float) this.screenShortSide);
        } else {
            ratio = Math.max((float) videoWidth * 1.0F / (float) this.screenShortSide, (float) videoHeight * 1.0F / (float) this.screenLongSide);
        }

        int previewWidth = (int)Math.ceil((double)((float) videoWidth / ratio));
        int previewHeight = (int)Math.ceil((double)((float) videoHeight / ratio));
        if (this.glVideoView.getWidth() != previewWidth || this.glVideoView.getHeight() != previewHeight) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
            // Rule 14 is CENTER_HORIZONTAL. The GL view and preview image share these params, so
            // the still frame lines up with the video.
            params.addRule(14);
            params.bottomMargin = DisplayHelper.dpToPx(30);
            this.glVideoView.setLayoutParams(params);
            this.previewImage.setLayoutParams(params);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. In landscape the bar sits 25dp above
            // the screen's short side. In portrait it uses rule 3 (BELOW) the surface view, pulled
            // up 25dp to overlap its bottom.
            RelativeLayout.LayoutParams seekBarLayoutLayoutParams = new RelativeLayout.LayoutParams(-1, -2);
            if (this.orientation == 2) {
                seekBarLayoutLayoutParams.topMargin = this.screenShortSide - DisplayHelper.dpToPx(25);
            } else {
                seekBarLayoutLayoutParams.addRule(3, R.id.video_surface_view);
                seekBarLayoutLayoutParams.bottomMargin = DisplayHelper.dpToPx(5);
                seekBarLayoutLayoutParams.topMargin = DisplayHelper.dpToPx(-25);
            }

            this.seekBarLayout.setLayoutParams(seekBarLayoutLayoutParams);
        }
    }

    @Override
    public void seekTo(int width, int height) {

    }

    private void setPlayIcon(boolean playing) {
        // true shows the pause icon while playing; false shows the play icon.
        this.playPauseImage.setImageResource(playing ? R.drawable.ic_video_pause : R.drawable.ic_video_play);
    }

    private void updateCurrentTime(int millis) {
        // Sets the label and the bar position together. Positions are in the same units as the
        // maximum from updateTotalTime.
        this.startTimeText.setText(MediaUtils.formatTime(millis));
        this.videoSeekBar.setProgress(millis);
    }

    private void updateTotalTime(int millis) {
        this.endTimeText.setText(MediaUtils.formatTime(millis));
        this.videoSeekBar.setMax(millis);
    }

    private void recycleBitmap(Bitmap bitmap) {
        // Null and already recycled bitmaps are ignored.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        this.setPlayerPaused(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // FilterManager is a shared instance, so its type is set back to NONE here; otherwise the
        // next editor would open with this filter. The export manager is released as well.
        this.setPlayerPaused(true);
        this.recycleBitmap(this.previewBitmap);
        FilterManager.getInstance().setFilterType(FilterType.NONE);
        VideoEditManager.getInstance().release();
        if (exportTask != null) {
            exportTask.cancel();
        }

    }

    /**
     * Dragging stops playback, with no live scrubbing. On release the bar position becomes the
     * first clip's start and the timeline restarts from clip 0; for example, a drop at 2000 plays
     * clip 0 from 2000.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            EditVideoActivity.this.setPlayerPaused(true);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (EditVideoActivity.this.hasClips()) {
                EditVideoActivity.this.previewImage.setVisibility(View.GONE);
                EditVideoActivity.this.updateStartTime(true);
                EditVideoActivity.this.playbackClipIndex = 0;
                EditVideoActivity.this.elapsedTime = 0L;
                EditVideoActivity.this.clipStartOffset = 0L;
                EditVideoActivity.this.startPlayback();
            }

        }
    };
    private MediaDecoder.DecodeListener previewDecodeListener = new MediaDecoder.DecodeListener() {
        @Override
        public void reportDuration(long duration) {
            EditVideoActivity.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    EditVideoActivity.this.setPlayIcon(true);
                }
            });
        }

        @Override
        public void reportProgress(final long progress) {
            EditVideoActivity.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    EditVideoActivity.this.updateCurrentTime((int) progress);
                }
            });
        }

        @Override
        public void onComplete(boolean error) {
            EditVideoActivity.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    EditVideoActivity.this.setPlayIcon(false);
                }
            });
        }
    };
    /**
     * Drives multi-clip playback: it turns reported durations into timeline offsets, maps each
     * clip's progress onto the shared seek bar, and starts the next clip when one completes.
     */
    private MediaDecoder.DecodeListener playbackDecodeListener = new MediaDecoder.DecodeListener() {
        @Override
        public void reportDuration(long duration) {
            // The reported value is divided by 1000. For example, a first clip reporting 5000000
            // gives elapsed 5000 and offset 0; a second reporting 3000000 gives elapsed 8000 and
            // offset 5000.
            EditVideoActivity.this.elapsedTime += duration / 1000L;
            EditVideoActivity.this.clipStartOffset = EditVideoActivity.this.elapsedTime - duration / 1000L;
            if (EditVideoActivity.this.playbackClipIndex == 0) {
                EditVideoActivity.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EditVideoActivity.this.setPlayIcon(true);
                    }
                });
            }

        }

        @Override
        public void reportProgress(final long progress) {
            // The first clip's progress is shown as is. Later clips are shifted by
            // clipStartOffset, so progress 1200 on clip 2 above shows 6200.
            if (EditVideoActivity.this.playbackClipIndex == 0) {
                EditVideoActivity.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EditVideoActivity.this.updateCurrentTime((int) progress);
                    }
                });
            } else {
                EditVideoActivity.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EditVideoActivity.this.updateCurrentTime((int) (EditVideoActivity.this.clipStartOffset + progress));
                    }
                });
            }

        }

        @Override
        public void onComplete(boolean error) {
            // A success on the last clip resets the icon and counters on the UI thread. A success
            // earlier starts the next clip straight from this callback. An error or empty list
            // marks the decoder finished and detaches it, so the play button restarts from the
            // beginning.
            if (EditVideoActivity.this.clipItems.size() > 0 && !error) {
                if (EditVideoActivity.this.playbackClipIndex == EditVideoActivity.this.clipItems.size() - 1) {
                    EditVideoActivity.this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            EditVideoActivity.this.setPlayIcon(false);
                            EditVideoActivity.this.playbackClipIndex = 0;
                            EditVideoActivity.this.elapsedTime = 0L;
                            EditVideoActivity.this.clipStartOffset = 0L;
                            EditVideoActivity.this.totalDuration = 0L;
                        }
                    });
                } else if (!error) {
                    ++EditVideoActivity.this.playbackClipIndex;
                    EditVideoActivity.this.startPlayback();
                }
            } else {
                EditVideoActivity.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EditVideoActivity.this.setPlayIcon(false);
                    }
                });
                if (EditVideoActivity.this.player != null) {
                    EditVideoActivity.this.player.finished = true;
                    EditVideoActivity.this.player.interrupt();
                    EditVideoActivity.this.player.setListener(null);
                }
            }

        }
    };

    /**
     * Receives the save and share button clicks; register it with setEditListener.
     */
    public interface OnEditActionListener {
        void onSaveClicked(View view);

        void onShareClicked();
    }
}
