/*
 * Screen where the user previews a local video, enters a title, picks tags and a privacy setting,
 * then hands the job to the shared UploadManager. onCreate reads the video path, material id and
 * compression flag from the intent. It then requests a cover image from a ThumbnailPresenter,
 * which answers through onCoverChosen, wires the views, and creates an embedded player sized from
 * the video's dimensions. The player is released on pause, back and publish, saving its playback
 * position, and rebuilt in onResume. onPrepared then seeks back to the saved position. Tag choice
 * round-trips through TagChoiceActivity and onActivityResult.
 */
package com.alnolia.xijing.upload.view;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.NetworkUtils;
import com.alnolia.common.util.ScreenUtil;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.main.view.MainActivity;
import com.alnolia.xijing.upload.presenter.ThumbnailPresenter;
import com.alnolia.xijing.upload.widget.UploadTagLayout;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.widget.FilterEmojiEditText;
import com.alnolia.yiplayer.MediaController;
import com.alnolia.yiplayer.VideoView;
import com.alnolia.yiplayer.YiPlayerView;
import com.alnolia.yiplayer.data.PlayQueue;
import com.alnolia.yiplayer.data.PlayerFactory;
import com.alnolia.yiplayer.data.PlayerState;
import com.alnolia.yiplayer.data.Playlist;
import com.alnolia.yiplayer.data.Video;
import com.alnolia.yiplayer.player.VideoPlayer;

import java.util.ArrayList;

/**
 * 上传页面
 */
public class UploadVideoActivity extends KankanBaseStartupActivity implements CoverListener, MediaController.VisibilityListener, VideoPlayer.CompletionListener, VideoPlayer.PreparedListener {

    private UploadTagLayout tagLayout;
    private FilterEmojiEditText titleEdit;
    private TextView titleCountView;
    private FrameLayout playerContainer;
    private YiPlayerView player;
    /**
     * Stays true until the first onPrepared. It separates the initial load, which pauses, from
     * later rebuilds, which seek back to savedPosition.
     */
    private boolean firstPrepare = true;
    /**
     * Position captured by releasePlayer, reset to 0 when playback completes, and restored after a
     * rebuild.
     */
    private int savedPosition;
    private ArrayList<String> tags = new ArrayList<>();

    private ThumbnailPresenter uploadPresenter;

    private String localPath;
    private String coverPath;
    /**
     * Holds -1 when the intent has no material_id. On publish, -1 selects drama_material and any
     * other value selects drama_video.
     */
    private int materialId;
    private boolean isCompress;

    /**
     * Set by every releasePlayer call, then read and cleared in onResume, so a player is rebuilt
     * only after it was released.
     */
    private boolean needResume = false;

    /**
     * 进入上传页面
     */
    public static void start(Context context, String videoPath, int materId, boolean isCompress) {
        // The extra keys here must match the ones read back in initData.
        Intent i = new Intent(context, UploadVideoActivity.class);
        i.putExtra("local_path", videoPath);
        i.putExtra("material_id", materId);
        i.putExtra("is_compress", isCompress);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_video);
        this.initData();
        // initData has already called finish() in this case; returning skips the player setup,
        // which reads metadata from localPath.
        if (TextUtils.isEmpty(localPath)) {
            return;
        }
        this.bindViews();
        this.setupPlayer();
    }

    private void initData() {
        localPath = getIntent().getStringExtra("local_path");
        if (TextUtils.isEmpty(localPath)) {
            ToastUtil.show(R.string.video_not_exist);
            finish();
        } else {
            materialId = getIntent().getIntExtra("material_id", -1);
            isCompress = getIntent().getBooleanExtra("is_compress", false);

            uploadPresenter = new ThumbnailPresenter(this);
            // The thumbnail is requested asynchronously, so coverPath stays null until
            // onCoverChosen arrives. Publishing before then passes a null cover to submit.
            uploadPresenter.requestThumbnail(localPath);
        }
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        // 返回按钮
        findViewById(R.id.iv_tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // 发布按钮
        findViewById(R.id.tv_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked before login, so an offline user only sees the toast and
                // is never sent to LoginActivity.
                if(!NetworkUtils.isNetworkAvailable()){
                    ToastUtil.show("哎呀，网络出现异常了~");
                    return;
                }

                if (UserSessionManager.getInstance().isUserLoggedIn()) {
                    String title = titleEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(title)) {
                        ToastUtil.show(R.string.title_null_hint);
                        return;
                    }

                    if (materialId == -1) {
                        // The privacy flag is the inverse of the tag layout's open state: a closed
                        // layout submits the video as private.
                        UploadManager.getInstance().submit(isCompress, "drama_material", materialId, title, localPath, coverPath, !tagLayout.getOpenState(), tags);
                    } else {
                        UploadManager.getInstance().submit(isCompress, "drama_video", materialId, title, localPath, coverPath, !tagLayout.getOpenState(), tags);
                    }
                    // The player is released before leaving for MainActivity on tab 0. The
                    // activity leaves even if submit silently rejected the job.
                    releasePlayer();
                    Intent i = new Intent(UploadVideoActivity.this, MainActivity.class);
                    i.putExtra("default_tab_page", 0);
                    startActivity(i);
                    finish();
                } else {
                    startActivity(new Intent(UploadVideoActivity.this, LoginActivity.class));
                }
            }
        });

        // 标题
        titleEdit = (FilterEmojiEditText) findViewById(R.id.edit_title);
        // 拦截回车键
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only for hardware Enter key events, which marks them as handled.
                // IME actions, which arrive with a null event, are not consumed.
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
        // The watcher uses titleCountView, which is only assigned a few lines below. Any text
        // change before that assignment would hit a null view.
        titleEdit.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String editStr = s.toString();
                // Shows the title length in UTF-16 chars, so a character outside the BMP counts as
                // 2.
                titleCountView.setText(String.valueOf(editStr.length()));
            }
        });

        titleCountView = (TextView) findViewById(R.id.tv_title_num);
        tagLayout = (UploadTagLayout) findViewById(R.id.view_tag);
        tagLayout.setOnTagClickListener(new UploadTagLayout.TagClickListener() {

            @Override
            public void onTagClick() {
                // The current tag list is passed along; the chosen list comes back through
                // onActivityResult.
                TagChoiceActivity.start(UploadVideoActivity.this, tags);
            }
        });
    }

    private void setupPlayer() {
        playerContainer = (FrameLayout) findViewById(R.id.fl_player);
        player = new YiPlayerView(this);
        player.setStatPageTag("video_detail");
        player.setUp(this, VideoView.SourceType.DATA_SOURCE, MediaController.PlayMode.FLOW,
                null, null, MediaController.DecoderType.HARD);
        player.setNeedStaticsVv(false);
        player.setPreparedListener(this);
        player.setCompletionListener(this);
        player.enableOrientationSensor();
        player.setBackgroundColor(getResources().getColor(R.color.color_161826));
        player.setMCVisibilityChangeListener(this);

        // Removing existing children keeps the container to a single player view.
        playerContainer.removeAllViews();
        FrameLayout.LayoutParams playerLP = buildPlayerLayoutParams();
        LinearLayout.LayoutParams containerLp = (LinearLayout.LayoutParams)playerContainer.getLayoutParams();
        // The container is sized to the screen width and the player's computed height, so it wraps
        // the player exactly.
        containerLp.width = ScreenUtil.getScreenWidth();
        containerLp.height = playerLP.height;
        playerContainer.setLayoutParams(containerLp);
        // buildPlayerLayoutParams is called a second time, which reads the video metadata again
        // and yields a separate params object for the player view.
        playerContainer.addView(player, buildPlayerLayoutParams());

        loadPlayList();
    }

    /**
     * Repeats setupPlayer's steps exactly. It runs from onResume after releasePlayer has cleared
     * player, and reuses the saved state through onPrepared.
     */
    private void rebuildPlayer() {
        playerContainer = (FrameLayout) findViewById(R.id.fl_player);
        player = new YiPlayerView(this);
        player.setStatPageTag("video_detail");
        player.setUp(this, VideoView.SourceType.DATA_SOURCE, MediaController.PlayMode.FLOW,
                null, null, MediaController.DecoderType.HARD);
        player.setNeedStaticsVv(false);
        player.setPreparedListener(this);
        player.setCompletionListener(this);
        player.enableOrientationSensor();
        player.setBackgroundColor(getResources().getColor(R.color.color_161826));
        player.setMCVisibilityChangeListener(this);

        playerContainer.removeAllViews();
        FrameLayout.LayoutParams playerLP = buildPlayerLayoutParams();
        LinearLayout.LayoutParams containerLp = (LinearLayout.LayoutParams)playerContainer.getLayoutParams();
        containerLp.width = ScreenUtil.getScreenWidth();
        containerLp.height = playerLP.height;
        playerContainer.setLayoutParams(containerLp);
        playerContainer.addView(player, buildPlayerLayoutParams());

        loadPlayList();
    }

    private FrameLayout.LayoutParams buildPlayerLayoutParams() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // setDataSource needs a readable localPath; the early return in onCreate keeps an empty
        // path from reaching here.
        retriever.setDataSource(localPath);
        String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
        int width = Integer.valueOf(widthStr);
        int height = Integer.valueOf(heightStr);
        int videoHeight;
        if (width > height) {
            // For landscape video the height keeps the aspect ratio at full screen width. Example:
            // 1920x1080 on a 1080-wide screen gives rate 0.5625 and height 607.
            float rate = (float)height / (float)width;
            videoHeight = (int)(rate * ScreenUtil.getScreenWidth());
        } else {
            // Portrait or square video gets half the screen height regardless of its ratio, e.g.
            // 1170 on a 2340-tall screen, still at full screen width.
            videoHeight = ScreenUtil.getScreenHeight() / 2;
        }

        int videoWidth = ScreenUtil.getScreenWidth();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoWidth, videoHeight);
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result is accepted only for request code 108 with RESULT_OK and a non-null intent.
        // The returned list replaces tags and is shown in the tag layout.
        if (requestCode == 108 && resultCode == RESULT_OK && intent != null) {
            tags = intent.getStringArrayListExtra("tag_choice");
            tagLayout.setTag(tags);
        }
    }

    @Override
    public void onBackPressed() {
        // Releasing first saves the playback position and stops playback before the activity is
        // finished.
        releasePlayer();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A rebuild happens only when a release happened since the last resume and no player
        // currently exists. The first resume after onCreate skips it because needResume starts
        // false.
        if (needResume && player == null) {
           rebuildPlayer();
        }

        needResume = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on every pause means the player never runs in the background; onResume brings
        // it back.
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The presenter is released and cleared so a thumbnail result arriving after destruction
        // no longer has a live presenter behind it.
        if (uploadPresenter != null) {
            uploadPresenter.release();
            uploadPresenter = null;
        }
    }

    private void loadPlayList() {
        // Registers a single-item playlist for the local file with PlayerState. It then builds a
        // PlayQueue from an intent carrying PLAY_MODE 0 and hands it to the player.
        PlayerState.play(buildPlayItem(localPath), 0, 0);
        Intent i = new Intent();
        i.putExtra("PLAY_MODE", 0);
        PlayQueue q = (PlayQueue)PlayerFactory.createFromIntent(i);
        player.setPlayList(q);
    }

    private void releasePlayer() {
        if (player != null) {
            // A completed video restarts from 0 after a rebuild; otherwise the current position is
            // kept for the seek in onPrepared.
            if (player.isCompleted()) {
                savedPosition = 0;
            } else {
                savedPosition = player.getCurrentPosition();
            }
            player.pause();
            player.releasePlayback();
            player = null;
        }

        // Set even when player is already null, so the next onResume will rebuild.
        needResume = true;
    }

    /**
     * Wraps the local path in a playlist with one video, one definition and one segment whose url
     * is the path.
     */
    public Playlist buildPlayItem(String path) {
        Video.Definition d1 = new Video.Definition(1);
        d1.segmentCount = 0;
        d1.level = 0;
        Video.Definition.Segment s1 = new Video.Definition.Segment();
        s1.index = 3;
        s1.url = path;
        d1.setSegment(s1, 0);

        Video v1 = new Video(1);
        v1.type = 0;
        v1.name = "";
        v1.director = "";
        v1.setDefinition(d1, 0);

        Playlist p = new Playlist(1);
        p.total = 2;
        p.movieId = 0;
        p.title = "";
        p.remark = "";
        p.setEpisode(v1, 0);

        return p;
    }

    @Override
    public void onPrepared(VideoPlayer player) {
        // The player may already have been released by the time preparation finishes; there is
        // nothing to control then.
        if (this.player == null) {
            return;
        }
        // 隐藏切换播放模式按钮
        this.player.getMediaController().hidePlayModeIcon();
        // 准备完成后, 自动调用播放
        if (firstPrepare) {
            // Only the first prepare calls pause(); after a rebuild the player is positioned with
            // seekTo instead.
            this.player.pause();
            firstPrepare = false;
        } else {
            // The seek is posted so it runs after the prepare callback returns. It checks player
            // again because a release can happen before the runnable executes.
            this.player.post(new Runnable() {
                @Override
                public void run() {
                    if (UploadVideoActivity.this.player == null) {
                        return;
                    }

                    UploadVideoActivity.this.player.seekTo(savedPosition);
                }
            });
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (player == null) {
            return;
        }

        // When the controls hide on a pausable player, auto-hide is switched off.
        if (player.canPause() && !visible) {
            player.setControlsAutoHide(false);
        }
    }

    @Override
    public void onCompletion(VideoPlayer videoPlayer) {
        // Resetting to 0 here means a release after completion restarts playback from the
        // beginning.
        savedPosition = 0;
    }

    /**
     * 封面选择回调
     *
     * @param success   是否获取到缩略图
     * @param coverPath 本地缩略图路径
     */
    @Override
    public void onCoverChosen(boolean success, String coverPath) {
        // On failure an empty string replaces any earlier cover, so an earlier success is never
        // kept after a failed request.
        if (success) {
            this.coverPath = coverPath;
        } else {
            this.coverPath = "";
        }
    }
}
