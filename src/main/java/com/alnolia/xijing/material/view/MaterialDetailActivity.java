/*
 * Shows one material's detail: a collapsing header with cover, title, related count and an
 * embedded player, a pager with a MaterialDetailFragment, a delete dialog for the uploader, and an
 * entry to ReactionActivity. onCreate reads the material id, builds the views and a hidden player
 * view, then asks MaterialDetailPresenter for the detail. The detail arrives through the
 * MaterialDetailView callbacks and is kept in detail. The player view is released, with its
 * position saved in playPosition, on pause, on back and before ReactionActivity opens. onResume
 * rebuilds it through recreatePlayer, and onPrepared seeks to the saved position.
 */
package com.alnolia.xijing.material.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.main.model.entity.CollapsingToolbarLayoutState;
import com.alnolia.xijing.material.model.entity.MaterialDetailEntity;
import com.alnolia.xijing.material.presenter.MaterialDetailPresenter;
import com.alnolia.xijing.reaction.view.ReactionActivity;
import com.alnolia.xijing.util.PermissionUtils;
import com.alnolia.yiplayer.MediaController;
import com.alnolia.yiplayer.VideoView;
import com.alnolia.yiplayer.YiPlayerView;
import com.alnolia.yiplayer.data.PlayQueue;
import com.alnolia.yiplayer.data.PlayerFactory;
import com.alnolia.yiplayer.data.PlayerState;
import com.alnolia.yiplayer.player.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * @Package： com.alnolia.xijing.material.view
 * @ClassName： MaterialDetailActivity.java
 * @Description： 素材详情界面
 */
public class MaterialDetailActivity extends KankanBaseStartupActivity implements MaterialDetailView,VideoPlayer.CompletionListener,
        VideoPlayer.PreparedListener {

    // Views
    private ImageView coverImage;
    private TextView titleView;
    private ImageView moreButton;
    private TextView numView;
    private ImageView playButton;
    private ViewPager viewPager;
    private View toolbarView;
    private TextView toolbarTitle;
    private ImageView toolbarMoreButton;
    private YiPlayerView player;
    private FrameLayout playerContainer;

    private CommonDialog moreDialog;
    // Data
    private List<Fragment> fragments;
    private int materialId;
    private MaterialDetailEntity detail;
    private DetailPagerAdapter pagerAdapter;
    private LoadBaseView loadView;

    /**
     * Position to resume from: releasePlayer and the collapse branch save it, onCompletion resets
     * it to 0, and onPrepared applies it.
     */
    private int playPosition;
    /**
     * releasePlayer sets this flag and onResume clears it; together with a null player it tells
     * onResume that the player view must be rebuilt.
     */
    private boolean playerReleased = false;
    /**
     * Starts null, so the first offset callback always records a state and sets the toolbar
     * visibility.
     */
    private CollapsingToolbarLayoutState collapseState;
    // Presenters
    private MaterialDetailPresenter presenter;

    /**
     * 启动界面
     *
     * @param materialId
     */
    public static void start(Context context, int materialId, String statisticsFrom) {
        // A null or empty source tag is stored as "UNKNOW"; initData reads the material id back,
        // defaulting to 0.
        Intent intent = new Intent(context, MaterialDetailActivity.class);
        intent.putExtra("material_id", materialId);
        intent.putExtra("statistics_from",
                TextUtils.isEmpty(statisticsFrom) ? "UNKNOW" : statisticsFrom);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_detail);
        // initViews attaches the pager adapter made in initData, and loadDetail needs both the
        // loadView from initViews and the presenter from initData.
        initData();
        initViews();
        initPlayer();
        loadDetail();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        materialId = getIntent().getIntExtra("material_id", 0);
        presenter = new MaterialDetailPresenter(this);
        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // AppBarLayout
        ( (AppBarLayout) findViewById(R.id.app_bar)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // i is the app bar's vertical offset: 0 when fully expanded, and at least the
                // total scroll range in magnitude when fully collapsed. Each branch acts only when
                // the state changes, since this callback fires for every offset during a scroll.
                // Example: with a range of 300, offsets 0, -150 and -300 give EXPANDED,
                // INTERNEDIATE and COLLAPSED.
                if (i == 0) {
                    if (collapseState != CollapsingToolbarLayoutState.EXPANDED) {
                        collapseState = CollapsingToolbarLayoutState.EXPANDED;
                        toolbarView.setVisibility(View.GONE);//修改状态标记为展开
                    }
                } else if (Math.abs(i) >= appBarLayout.getTotalScrollRange()) {
                    if (collapseState != CollapsingToolbarLayoutState.COLLAPSED) {
                        toolbarView.setVisibility(View.VISIBLE);
                        collapseState = CollapsingToolbarLayoutState.COLLAPSED;//修改状态标记为折叠
                        // On reaching the collapsed state the player is paused and its position
                        // saved; expanding again does not resume it here.
                        if (player != null) {
                            playPosition = player.getCurrentPosition();
                            player.pause();
                        }
                    }
                } else {
                    if (collapseState != CollapsingToolbarLayoutState.INTERNEDIATE) {
                        toolbarView.setVisibility(View.GONE);
                        collapseState = CollapsingToolbarLayoutState.INTERNEDIATE;//修改状态标记为中间
                    }
                }
            }
        });
        // 后退
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        moreButton = (ImageView) findViewById(R.id.iv_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both more buttons share one dialog, which is built on first use.
                if (moreDialog == null) {
                    createMoreDialog();
                }
                moreDialog.show();
            }
        });

        coverImage = (ImageView) findViewById(R.id.iv_cover); // 播放视图封面
        playButton = (ImageView) findViewById(R.id.iv_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback starts only on this tap; before it, the player view stays hidden and
                // the cover, title and count are shown.
                playButton.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                numView.setVisibility(View.GONE);
                player.setVisibility(View.VISIBLE);
                startPlayback();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        numView = (TextView) findViewById(R.id.tv_num);

        // Toolbar 展示布局
        toolbarView = findViewById(R.id.toolbar_tb);
        toolbarTitle = (TextView) findViewById(R.id.tv_tb_title);
        toolbarMoreButton = (ImageView) findViewById(R.id.iv_tb_more);
        toolbarMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreDialog == null) {
                    createMoreDialog();
                }
                moreDialog.show();
            }
        });
        findViewById(R.id.iv_tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // 素材详情Adapter
        viewPager = (ViewPager) findViewById(R.id.vp_content);
        viewPager.setAdapter(pagerAdapter);
        // 随想按钮
        findViewById(R.id.tv_choice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 首先检查权限，然后再进行启动
                startReaction();

            }
        });

        loadView = (LoadBaseView) findViewById(R.id.view_base);
        loadView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDetail();
            }
        });
    }

    /**
     * 初始化播放view
     */
    private void initPlayer() {
        // Builds the player view once in onCreate and keeps it hidden until the play button is
        // tapped. setUp defaults to the data-stream source, and startPlayback calls setUp again to
        // pick the source for this material.
        playerContainer = (FrameLayout) findViewById(R.id.fl_player);
        player = new YiPlayerView(this);
        player.setStatPageTag("video_detail");
        player.setUp(this, VideoView.SourceType.DATA_STREAM, MediaController.PlayMode.FLOW, null, null, MediaController.DecoderType.HARD);
        player.setNeedStaticsVv(false);
        player.setPreparedListener(this);
        player.setCompletionListener(this);
        player.enableOrientationSensor();
        playerContainer.removeAllViews();
        FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        playerParams.gravity = Gravity.CENTER;
        playerContainer.addView(player, playerParams);
        player.setVisibility(View.GONE);
    }

    /**
     * 重新创建播放view
     */
    private void recreatePlayer() {
        // Rebuilds the player view after releasePlayer, with the same setup as initPlayer. If
        // playButton is still visible, playback was never started, so the new view stays hidden;
        // otherwise playback restarts at once and onPrepared seeks to the saved playPosition.
        player = new YiPlayerView(this);
        player.setStatPageTag("video_detail");
        player.setUp(this, VideoView.SourceType.DATA_STREAM, MediaController.PlayMode.FLOW, null, null, MediaController.DecoderType.HARD);
        player.setNeedStaticsVv(false);
        player.setPreparedListener(this);
        player.setCompletionListener(this);
        player.enableOrientationSensor();
        playerContainer.removeAllViews();
        FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        playerParams.gravity = Gravity.CENTER;
        playerContainer.addView(player, playerParams);
        if (playButton.getVisibility() == View.VISIBLE) {
            player.setVisibility(View.GONE);
        } else {
            startPlayback();
        }
    }

    /**
     * 记录播放位置并释放播放view
     */
    public void releasePlayer(){
        if (player != null) {
            // A finished video is saved as position 0, so the next playback starts from the
            // beginning.
            if (player.isCompleted()) {
                playPosition = 0;
            } else {
                playPosition = player.getCurrentPosition();
            }
            player.pause();
            // The listeners are cleared before release, so onPrepared and onCompletion are no
            // longer called through this view.
            player.setPreparedListener(null);
            player.setCompletionListener(null);
            player.releasePlayback();
            // Once player is null, later calls here, the seek posted by onPrepared and onResume
            // all treat the player as gone. This method can run twice, for example from
            // onBackPressed and then onPause, and the second run only sets the flag.
            player = null;
        }
        playerReleased = true;
    }

    /**
     * 更新视图
     */
    private void updateFragments() {
        // Replaces the pager contents with a single MaterialDetailFragment that receives the
        // material id; does nothing until detail has been received.
        if (detail != null) {
            fragments = new ArrayList<>();
            MaterialDetailFragment fragment = new MaterialDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("material_id", detail.material_id);
            fragment.setArguments(bundle);
            fragments.add(fragment);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 创建更多菜单栏
     */
    private void createMoreDialog() {
        // Confirmation dialog for deleting the material: confirming shows the loading state and
        // asks the presenter to delete, with the outcome arriving in showDeleteResult. The cancel
        // listener is empty.
        moreDialog = CommonDialog.create(this).setTitle(R.string.tips).setMessage(R.string.delete_material_hint).setMessageColor(
                getResources().getColor(R.color.color_999999)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1); // 加载中
                presenter.deleteMaterial(detail.material_id);
            }
        }).setPositiveColor(getResources().getColor(R.color.color_f16384)).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeColor(getResources().getColor(R.color.color_c8c8c8));
    }

    /**
     * 加载素材信息
     */
    private void loadDetail() {
        // Called both from onCreate and from the retry view of the loading view's error state.
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(1); // 加载中
        presenter.loadDetail(materialId);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume playerReleased is still false, so nothing is rebuilt; after any
        // pause it is true and the player view is recreated.
        if (playerReleased && player == null) {
            recreatePlayer();
        }
        playerReleased = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause releases the player and saves its position, so playback does not continue
        // while the activity is not in front.
        releasePlayer();
    }

    @Override
    public void onBackPressed() {
        // Releasing before finishing saves the position and stops playback; onPause then finds
        // player already null.
        releasePlayer();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops the presenter from calling back into this destroyed activity.
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    @Override
    public void showError(String message) {
        // The loading view's error state offers retry through loadDetail, and the message is also
        // shown as a toast.
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(3); // 加载失败
        ToastUtil.show(message);
    }

    @Override
    public void showContent() {
        loadView.setState(4); // 加载完成
        loadView.setVisibility(View.GONE);
    }

    @Override
    public void showDetail(MaterialDetailEntity entity) {
        // The entity is kept in detail because startPlayback, the delete dialog and startReaction
        // all read it later.
        detail = entity;
        bindDetail(detail);
        updateFragments();
    }

    @Override
    public void showDeleteResult(boolean deleted, String remark) {
        loadView.setState(4); // 加载完成
        loadView.setVisibility(View.GONE);
        // A successful delete leaves the screen through onBackPressed, which also releases the
        // player; a failed delete stays on this screen and shows remark.
        if (deleted) {
            onBackPressed();
        } else {
            ToastUtil.show(remark);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets PermissionHelper deliver the result of the request made in startReaction
        // to its callback.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 绑定头部信息
     *
     * @param entity
     */
    private void bindDetail(MaterialDetailEntity entity) {
        if (entity != null) {
            titleView.setText(entity.title);
            toolbarTitle.setText(entity.title);
            // The more buttons, and with them the delete dialog, are shown only when the logged-in
            // user's id equals the uploader's id.
            moreButton.setVisibility(UserSessionManager.getInstance().getCurrentUser().getUserId() == entity.up.user_id ?
                    View.VISIBLE : View.GONE);
            toolbarMoreButton.setVisibility(UserSessionManager.getInstance().getCurrentUser().getUserId() == entity.up.user_id ?
                    View.VISIBLE : View.GONE);
            ImageLoader.getInstance().load((Object) this, entity.poster, (Object) coverImage, R.mipmap.img_load_default_176x132, R.mipmap.img_load_default_176x132);
            // related_count fills the format string material_detail_modify_num_hint.
            numView.setText(String.format(getResources().getString(R.string.material_detail_modify_num_hint), entity.related_count));
        }
    }

    /**
     * 开始播放素材视频
     */
    private void startPlayback() {
        // With no urls but a non-empty pre_url, getEpisodeList plays pre_url and the player is set
        // up with the IJK source type; otherwise the data-stream type is used. Example: empty urls
        // with pre_url set gives IJK_SOURCE, while one url gives DATA_STREAM.
        if (detail.urls.size()==0&&!TextUtils.isEmpty(detail.pre_url)) {
            player.setUp(this, VideoView.SourceType.IJK_SOURCE, MediaController.PlayMode.FLOW, null, null, MediaController.DecoderType.HARD);
        }else{
            player.setUp(this, VideoView.SourceType.DATA_STREAM, MediaController.PlayMode.FLOW, null, null, MediaController.DecoderType.HARD);
        }
        // The episode list is cached inside detail, so every playback, including one after
        // recreatePlayer, uses the same Playlist.
        PlayerState.play(detail.getEpisodeList(), 0, 0);
        Intent intent = new Intent();
        intent.putExtra("PLAY_MODE", 0);
        // A play queue is created from an intent that carries only PLAY_MODE 0, and that queue is
        // given to the player view.
        PlayQueue queue = (PlayQueue) PlayerFactory.createFromIntent(intent);
        player.setPlayList(queue);
    }
    public void startReaction() {
        // Camera and microphone access is requested with request code 100; the result comes back
        // through onRequestPermissionsResult.
        PermissionHelper.requestPermissions(this, 100,
                new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"},
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {

                        // Once access is granted, the player is released to save its position
                        // before ReactionActivity opens. The poster size is passed as the video
                        // size, along with the material id.
                        releasePlayer();
                        Intent intent = new Intent(MaterialDetailActivity.this, ReactionActivity.class);
                        intent.putExtra("video_width", detail.poster_width);
                        intent.putExtra("video_height", detail.poster_height);
                        intent.putExtra("material_id", detail.material_id);
                        startActivity(intent);
                    }

                    @Override
                    public void onDenied(String[] permissions) {
                        // 摄像头和录音权限缺失
                        PermissionUtils.showPermissionDeniedDialog(permissions, MaterialDetailActivity.this, false);
                    }
                });
    }
    // ViewPager Adapter
    class DetailPagerAdapter extends FragmentPagerAdapter {

        /**
         * Serves the fragments built by updateFragments; no pages exist until the detail arrives.
         */
        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }
    }

    /**
     * 播放完成后调用的方法
     *
     * @param mp
     */
    @Override
    public void onCompletion(VideoPlayer mp) {
        // After the video ends, the saved position returns to 0, so a rebuilt player starts from
        // the beginning.
        playPosition = 0;
    }

    /**
     * 准备完成后隐藏播放模式图标并跳转到记录的播放位置
     *
     * @param mp
     */
    @Override
    public void onPrepared(VideoPlayer mp) {
        if (player != null) {
            // Runs only while the player view is still held; a released player leaves nothing to
            // update.
            player.getMediaController().hidePlayModeIcon();
            // The seek is posted to run later. player is checked again because releasePlayer
            // may have cleared it by then.
            player.post(new Runnable(){
                @Override
                public void run() {
                    if(player!=null){
                        player.seekTo(playPosition);
                    }
                }
            });
        }

    }
}
