/*
 * Shows the current upload as one of three panels from an inflated layout: progress (a cover image
 * with a RectProgressView), share, and failure. setState switches panels for START, PROGRESS, FAIL
 * and COMPLETE. setProgress takes a percentage and jumps to the share panel at exactly 100. User
 * actions go to the UploadManager singleton: closing the share panel or tapping retry calls
 * startNext, and confirming the cancel dialog calls cancelCurrent. A platform tap shares
 * shareEntity, so setShareEntity should be called first, and the view's context must be an
 * Activity for that cast to succeed.
 */
package com.alnolia.xijing.upload.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnolia.base.share.ShareManager;
import com.alnolia.base.share.model.entity.ShareEntity;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.xijing.R;
import com.alnolia.xijing.upload.model.entity.UploadGetInfoEntity;
import com.alnolia.xijing.upload.view.UploadManager;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;

public class UploadProgressView extends FrameLayout {

    /**
     * 进度状态
     */
    public enum ProgressState {

        START,
        PROGRESS,
        FAIL,
        COMPLETE
    }

    private FrameLayout progressContainer;
    private ImageView coverImage;
    private RectProgressView rectProgressView;

    private FrameLayout shareContainer;
    private UploadShareView shareView;

    private RelativeLayout failLayout;
    private ImageView favorCover;

    /**
     * Handed to ShareManager on every platform tap. It is null until setShareEntity is called.
     */
    private ShareEntity shareEntity;
    /**
     * Created on the first tap of the failure panel's close button and reused afterward.
     * dismissDialog clears it so the next tap builds a new one.
     */
    private CommonDialog dialog;
    public UploadProgressView(@NonNull Context context) {
        this(context, null);
    }

    public UploadProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UploadProgressView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflateView();
    }

    private void inflateView() {
        // Inflated with attachToRoot false so the child views are bound before the root is added.
        // The layout must contain every id looked up in the bind methods.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_upload_progress, this, false);

        bindProgressViews(view);
        bindShareViews(view);
        bindFailViews(view);

        addView(view);
    }

    private void bindProgressViews(View view) {
        progressContainer = (FrameLayout) view.findViewById(R.id.fl_progress);
        coverImage = (ImageView) progressContainer.findViewById(R.id.iv_cover);
        rectProgressView = (RectProgressView) progressContainer.findViewById(R.id.view_rect_progress);
    }

    private void bindShareViews(View view) {
        shareContainer = (FrameLayout) view.findViewById(R.id.fl_share);
        shareView = (UploadShareView) shareContainer.findViewById(R.id.view_share);
        shareView.setOnShareItemClickListener(new UploadShareView.ShareItemClickListener() {
            @Override
            public void onItemClick(SHARE_MEDIA platform) {
                // The cast throws ClassCastException if the view was created with a context that
                // is not an Activity.
                ShareManager.getInstance().share((Activity) getContext(), shareEntity, platform, null);

            }
        });

        View closeView = shareContainer.findViewById(R.id.iv_share_close);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only tells UploadManager to move on. Panel visibility changes arrive later
                // through setState or setProgress.
                UploadManager.getInstance().startNext();
            }
        });
    }

    private void bindFailViews(View view) {
        failLayout = (RelativeLayout) view.findViewById(R.id.rl_fail);
        favorCover = (ImageView) failLayout.findViewById(R.id.iv_favor_cover);
        View close = failLayout.findViewById(R.id.iv_fail_close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built lazily here, and is rebuilt after dismissDialog has set it
                // to null.
                if (dialog == null) {
                    createCancelDialog();
                }
                dialog.show();
            }
        });
        View againView = failLayout.findViewById(R.id.tv_repeat);
        againView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry makes the same startNext call as the share panel's close button.
                UploadManager.getInstance().startNext();
            }
        });
    }

    /**
     * 删除取消信息提示
     */
    private void createCancelDialog() {
        dialog = CommonDialog.create(getContext())
                .setTitle(R.string.tips)
                .setMessage(R.string.cancel_current_upload_hint)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hides the failure panel before asking UploadManager to drop the current
                        // upload.
                        failLayout.setVisibility(GONE);
                        UploadManager.getInstance().cancelCurrent();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    /**
     * START shows the progress panel and reloads both covers. PROGRESS only makes sure that panel
     * is visible. FAIL and COMPLETE clear the outline, and FAIL alone leaves the failure panel
     * showing.
     */
    public void setState(ProgressState state) {
        switch (state) {
            case START:
                progressContainer.setVisibility(VISIBLE);
                shareContainer.setVisibility(GONE);
                failLayout.setVisibility(GONE);
                refreshCover();
                break;
            case PROGRESS:
                // isShown is also false when an ancestor is hidden. In that case, setting VISIBLE
                // again changes nothing on screen.
                if (!progressContainer.isShown()) {
                    progressContainer.setVisibility(VISIBLE);
                }
                break;
            case FAIL:
                // 0 is not 100, so this call only resets the outline and leaves panel visibility
                // to the lines below.
                setProgress(0);
                progressContainer.setVisibility(GONE);
                shareContainer.setVisibility(GONE);
                failLayout.setVisibility(VISIBLE);
                break;
            case COMPLETE:
                setProgress(0);
                progressContainer.setVisibility(GONE);
                shareContainer.setVisibility(GONE);
                failLayout.setVisibility(GONE);
                break;
        }
    }

    /**
     * 刷新封面
     */
    public void refreshCover() {
        // The same local file feeds both the progress cover and the failure cover. With no current
        // upload or an empty path, both images are left as they were.
        UploadGetInfoEntity entity = UploadManager.getInstance().getCurrent();
        if (entity == null || TextUtils.isEmpty(entity.localCoverPath)) {
            return;
        }
        ImageLoader.getInstance().load(getContext(), new File(entity.localCoverPath), coverImage, R.mipmap.img_load_default_113x113, R.mipmap.img_load_default_113x113);
        ImageLoader.getInstance().load(getContext(), new File(entity.localCoverPath), favorCover, R.mipmap.img_load_default_113x113, R.mipmap.img_load_default_113x113);
    }

    public void setProgress(float progress) {
        // An exact float match: 99.9 draws 0.999 of the outline, and only 100 switches to the
        // share panel. The nested setProgress(0) clears the outline first so it starts empty next
        // time.
        if (progress == 100) {
            setProgress(0);
            progressContainer.setVisibility(GONE);
            shareContainer.setVisibility(VISIBLE);
            failLayout.setVisibility(GONE);
            return;
        }
        if (rectProgressView != null) {
            // Converts the percentage to the fraction RectProgressView expects, for example 50
            // becomes 0.5.
            rectProgressView.setProgress(progress / 100);
        }
    }

    public void setShareEntity(ShareEntity entity) {
        this.shareEntity = entity;
    }

    /**
     * 关闭取消上传提示框
     */
    public void dismissDialog() {
        // Setting the field to null even when no dialog exists means the next close tap always
        // creates a fresh dialog.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
