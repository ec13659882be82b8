/*
 * Shows the device's local videos in a three-column grid of square tiles and lets a signed-in user
 * pick one to upload. On creation it builds the presenter with this activity as its view, then
 * asks for storage write permission. A grant starts reloadVideos, while a refusal shows a denial
 * dialog. The view methods showVideos, showContent, showEmpty and showError swap between the grid
 * and the loading view. A hint panel is shown on the first visit only.
 */
package com.alnolia.xijing.video.view;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.util.ScreenUtil;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.util.PermissionUtils;
import com.alnolia.xijing.upload.view.UploadVideoActivity;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.video.model.entity.LocalVideoEntity;
import com.alnolia.xijing.video.presenter.LocalVideoPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地视频
 */
public class LocalVideoActivity extends KankanBaseStartupActivity implements LocalVideoView {

    private LocalVideoAdapter adapter;
    private LocalVideoPresenter presenter;
    private List<LocalVideoEntity> videos = new ArrayList<>();
    private ConstraintLayout hintLayout;
    private RecyclerView recyclerView;
    private LoadBaseView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);
        initComponents();
        // initComponents must run first because initViews reads the presenter's first-open flag
        // and attaches the adapter.
        initViews();
        // Loading starts from onPermissionResult or from the retry view, not here.
        presenter.requestPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    private void initComponents() {
        presenter = new LocalVideoPresenter(this);
        adapter = new LocalVideoAdapter();
    }

    private void initViews() {
        ((Toolbar) findViewById(R.id.tb_top)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        hintLayout = findViewById(R.id.cl_hint);
        // The flag is cleared as soon as the hint is shown, so the hint appears on the first visit
        // only, whether or not the user closes it.
        if (presenter.isFirstOpen()) {
            hintLayout.setVisibility(View.VISIBLE);
            presenter.setFirstOpen(false);
        }

        findViewById(R.id.iv_hint_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintLayout.setVisibility(View.GONE);
            }
        });


        recyclerView = findViewById(R.id.rv_content);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));

        loadingView = findViewById(R.id.view_base);
        loadingView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadVideos();
            }
        });
    }

    /**
     * Hides the grid and shows the loading view in state 1 before asking the presenter to load;
     * showContent, showEmpty or showError then set the final visibility.
     */
    private void reloadVideos() {
        recyclerView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setState(1);
        presenter.loadVideos();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is detached and cleared once, and the null check makes a repeated call
        // harmless.
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    class LocalVideoAdapter extends RecyclerView.Adapter {

        /**
         * Each tile is a third of the screen width on both sides, for example 360 pixels on a
         * 1080-pixel-wide screen.
         */
        private float itemSize = ScreenUtil.getScreenWidth() / 3;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((RecyclerViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public RecyclerViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(LocalVideoActivity.this).inflate(R.layout.adapter_local_video, parent, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // The inflated view may have no layout params, so a new square set is created;
            // otherwise the existing params are resized to the same square.
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams((int) itemSize, (int) itemSize);
            } else {
                layoutParams.width = (int) itemSize;
                layoutParams.height = (int) itemSize;
            }
            view.setLayoutParams(layoutParams);
            return RecyclerViewHolder.create(LocalVideoActivity.this, view);

        }

        public void bindItemHolder(RecyclerViewHolder holder, int position) {
            // Declared final so the click listener below can use the entity for this position.
            final LocalVideoEntity entity = videos.get(position);

            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Signed-in users can upload only files up to 500 MiB and get a toast for
                    // larger ones; users who are not signed in go to the login screen instead.
                    if(UserSessionManager.getInstance().isUserLoggedIn()){
                        if (entity.isToBig()) {
                            ToastUtil.show(R.string.local_video_is_too_big);
                        } else {
                            UploadVideoActivity.start(LocalVideoActivity.this, entity.path, -1, true);
                        }
                    } else {
                        startActivity(new Intent(LocalVideoActivity.this, LoginActivity.class));
                    }
                }
            });

            // The thumbnail is loaded from the video file itself, not from the entity's thumbnails
            // field, and the same default image fills both placeholder slots.
            ImageLoader.getInstance().load(LocalVideoActivity.this,
                    Uri.fromFile(new File(entity.path)),
                    holder.getView(R.id.iv_content),
                    R.mipmap.img_load_default_113x113, R.mipmap.img_load_default_113x113
            );

            // The duration text is formatted on first bind and reused from the entity after that.
            holder.setText(R.id.tv_length, entity.getDurationStr());
        }

        @Override
        public int getItemCount() {
            // Tolerates a null list, since showVideos stores whatever reference it is given.
            return videos == null ? 0 : videos.size();
        }
    }

    @Override
    public void onPermissionResult(boolean bGrant, String strPermission[]) {
        if (!bGrant) {
            PermissionUtils.showPermissionDeniedDialog(strPermission, this, false);
        } else {
            reloadVideos();
        }
    }

    @Override
    public void showError(String message) {
        // Shows the loading view in state 3 in place of the grid and also toasts the message.
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setState(3);
        recyclerView.setVisibility(View.GONE);
        ToastUtil.show(message);
    }

    @Override
    public void showEmpty() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setState(2);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showContent() {
        loadingView.setState(4);
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showVideos(List<LocalVideoEntity> videos) {
        // Replaces the list reference instead of copying it and refreshes every tile; making the
        // grid visible is left to showContent.
        this.videos = videos;
        adapter.notifyDataSetChanged();
    }
}
