/*
 * Shows local photos in a three-column grid, lets the user switch folders from a drop-down panel,
 * and returns one chosen or newly taken photo path to the caller. onCreate builds an
 * AlbumPresenter, which asks for storage permission. Only after a grant does onPermissionResult
 * trigger the load, and the presenter then calls showFolders with a list whose first folder starts
 * with a camera tile. Picking or taking a photo ends in returnResult. When the is_crop extra is
 * true, the photo first passes through a square UCrop step whose result comes back through
 * onActivityResult.
 */
package com.alnolia.xijing.album.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.common.util.Logger;
import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.widget.refresh.recyclerview.BaseRecyclerAdapter;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.xijing.R;
import com.alnolia.xijing.album.model.entity.ImageEntity;
import com.alnolia.xijing.album.model.entity.ImageFolderEntity;
import com.alnolia.xijing.album.presenter.AlbumPresenter;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.util.PermissionUtils;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends AppCompatActivity implements AlbumView {
    private final String TAG = AlbumActivity.class.getSimpleName();
    /**
     * Request code for the capture intent, checked in onActivityResult alongside
     * UCrop.REQUEST_CROP.
     */
    private static final int CAMERA_REQUEST_CODE = 101;
    private AlbumPresenter presenter;
    private ImageAdapter imageAdapter;
    private FolderAdapter folderAdapter;
    private TextView titleView;
    private ImageView folderArrowView;
    private RecyclerView imageList;
    private FrameLayout folderPanel;
    private RecyclerView folderList;
    /**
     * Last list passed to showFolders; folder-panel clicks index into it by adapter position.
     */
    private List<ImageFolderEntity> folders = new ArrayList<>();
    /**
     * Output files of the latest capture and crop. Each is deleted before a new timestamped file
     * replaces it.
     */
    private File cameraFile, cropFile;
    /**
     * Read once from the is_crop intent extra. It decides whether a picked or captured photo is
     * cropped before being returned.
     */
    private boolean cropMode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        initData();
        initViews();
    }

    private void initData() {
        presenter = new AlbumPresenter(this);
        // The permission result arrives later through onRequestPermissionsResult, and images are
        // loaded only after a grant.
        presenter.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        // Both adapters start with null data and are filled by showFolders once the load finishes.
        imageAdapter = new ImageAdapter(this, null, R.layout.adapter_album);
        folderAdapter = new FolderAdapter(this, null, R.layout.adapter_album_folder);
        cropMode = getIntent().getBooleanExtra("is_crop", false);
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        // The title and the arrow stay hidden until showFolderControls runs after a non-empty
        // load.
        titleView.setVisibility(View.GONE);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is read after setVisibility, so the arrow switches to the close icon
                // when the panel has just been made visible. The arrow's listener below repeats
                // this same toggle.
                folderPanel.setVisibility(folderPanel.isShown() ? View.GONE : View.VISIBLE);
                folderArrowView.setImageResource(folderPanel.isShown()
                        ? R.mipmap.gallery_folder_close : R.mipmap.gallery_folder_open);
            }
        });

        folderArrowView = (ImageView) findViewById(R.id.iv_folder);
        folderArrowView.setVisibility(View.GONE);
        folderArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                folderPanel.setVisibility(folderPanel.isShown() ? View.GONE : View.VISIBLE);
                folderArrowView.setImageResource(folderPanel.isShown()
                        ? R.mipmap.gallery_folder_close : R.mipmap.gallery_folder_open);
            }
        });

        imageList = (RecyclerView) findViewById(R.id.rv_content);
        imageList.setLayoutManager(new GridLayoutManager(this, 3));
        imageList.setAdapter(imageAdapter);

        folderPanel = (FrameLayout) findViewById(R.id.fl_folder);
        folderPanel.setVisibility(View.GONE);

        folderList = (RecyclerView) findViewById(R.id.rv_folder);
        folderList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        folderList.setAdapter(folderAdapter);
    }

    private void openCamera() {
        // The previous capture file is removed, so repeated captures on this screen do not pile up
        // files.
        if (cameraFile != null && cameraFile.exists()) {
            cameraFile.delete();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Timestamped name under the app data root's camera directory. mkdirs creates that
        // directory if needed, because the camera app writes to this path through EXTRA_OUTPUT.
        cameraFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + AppConstants.StoragePaths.appDataRoot + "camera/" + System.currentTimeMillis() + ".jpg");
        cameraFile.getParentFile().mkdirs();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    private void cropImage(File inputFile) {
        // Same cleanup and naming scheme as openCamera, applied to the crop output.
        if (cropFile != null && cropFile.exists()) {
            cropFile.delete();
        }
        cropFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + AppConstants.StoragePaths.appDataRoot + "camera/" + System.currentTimeMillis() + ".jpg");
        cropFile.getParentFile().mkdirs();
        // Crops to a 1:1 aspect with the output capped at 150 by 150 pixels. UCrop reports back
        // through onActivityResult with UCrop.REQUEST_CROP.
        UCrop.of(Uri.fromFile(inputFile), Uri.fromFile(cropFile))
                .withAspectRatio(1.0F, 1.0F)
                .withMaxResultSize(150, 150)
                .start(AlbumActivity.this);
    }

    private void returnResult(String photoPath) {
        // The caller reads the chosen path from the photo_path extra with RESULT_OK, and the
        // picker closes.
        Intent data = new Intent();
        data.putExtra("photo_path", photoPath);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished capture is either cropped or returned as it is, depending on cropMode. A
        // cancelled capture leaves the picker open.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (cameraFile != null) {
                String photoPath = cameraFile.getPath();
                Logger.log(TAG, "onActivityResult() 拍照:" + photoPath);
                if (cropMode) {
                    cropImage(cameraFile);
                } else {
                    returnResult(photoPath);
                }
            }
        }
        // Crop results are accepted only in crop mode and with data present. An empty output path
        // returns nothing and leaves the picker open.
        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK && data != null && cropMode) {
            final Uri resultUri = UCrop.getOutput(data);
            String path = resultUri.getPath();
            Logger.log(TAG, "onActivityResult() 裁剪:" + path);
            if (!TextUtils.isEmpty(path)) {
                returnResult(path);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to PermissionHelper lets it resolve the callback registered by
        // AlbumPresenter.requestPermissions.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionResult(boolean allPermissionGranted, String[] deniedPermissions) {
        if (!allPermissionGranted) {
            // The denied list from the PermissionHelper callback is passed on to the dialog.
            PermissionUtils.showPermissionDeniedDialog(deniedPermissions, this, false);
        } else {
            presenter.loadImages();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open folder panel and restores the open-arrow icon. Only a later
        // press leaves the screen.
        if (folderPanel.isShown()) {
            folderPanel.setVisibility(View.GONE);
            folderArrowView.setImageResource(R.mipmap.gallery_folder_open);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching clears the source's listener, so a query that ends after destruction does not
        // call into this activity.
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    @Override
    public void showError(String message) {
        // The title and the arrow are the only controls that toggle the folder panel, so hiding
        // them keeps the panel from opening after a failure.
        titleView.setVisibility(View.GONE);
        folderArrowView.setVisibility(View.GONE);
        ToastUtil.show(message);
    }

    @Override
    public void hideFolderControls() {
        titleView.setVisibility(View.GONE);
        folderArrowView.setVisibility(View.GONE);
    }

    @Override
    public void showFolderControls() {
        titleView.setVisibility(View.VISIBLE);
        folderArrowView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showFolders(List<ImageFolderEntity> folders) {
        // The first folder, the aggregate with the camera tile, is shown at the start. The list is
        // kept so FolderAdapter clicks can look folders up by position.
        this.folders = folders;
        titleView.setText(this.folders.get(0).getFolder());
        folderAdapter.setData(this.folders);
        imageAdapter.setData(this.folders.get(0).getImages());
    }

    class FolderAdapter extends BaseRecyclerAdapter<ImageFolderEntity> {

        private String coverNumFormat;

        public FolderAdapter(Context context, List<ImageFolderEntity> data, int layoutId) {
            super(context, data, layoutId);
            // Format string from resources, filled with each folder's image count.
            this.coverNumFormat = getResources().getString(R.string.album_cover_num);
        }

        @Override
        public void convert(final RecyclerViewHolder holder, ImageFolderEntity entity) {
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the holder at click time and indexes the
                    // activity's folders list. Choosing a folder swaps the grid contents, updates
                    // the title and closes the panel.
                    titleView.setText(folders.get(holder.getPosition()).getFolder());
                    imageAdapter.setData(folders.get(holder.getPosition()).getImages());
                    folderPanel.setVisibility(View.GONE);
                    folderArrowView.setImageResource(R.mipmap.gallery_folder_open);
                }
            });
            // getCover skips the camera tile, so the first folder shows its first real photo as
            // the cover.
            ImageLoader.getInstance().load(this.context, new File(entity.getCover()), holder.getView(R.id.iv_cover),
                    R.mipmap.img_load_default_113x113, R.mipmap.img_load_default_113x113);
            holder.setText(R.id.tv_name, entity.getFolder());
            holder.setText(R.id.tv_num, String.format(coverNumFormat, entity.getNum()));
        }
    }

    class ImageAdapter extends BaseRecyclerAdapter<ImageEntity> {

        public ImageAdapter(Context context, List<ImageEntity> data, int layoutId) {
            super(context, data, layoutId);
        }

        @Override
        public void convert(RecyclerViewHolder holder, final ImageEntity entity) {

            ImageView image = (ImageView) holder.getView(R.id.iv_content);
            // Both branches set the scale type and the click listener because a recycled holder
            // may have shown the other kind of item before.
            if (entity.isCamera()) {
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setImageDrawable(getResources().getDrawable(R.mipmap.gallery_camera));
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCamera();
                    }
                });
            } else {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().load(this.context, new File(entity.getPath()), image,
                        R.mipmap.img_load_default_113x113, R.mipmap.img_load_default_113x113);
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cropMode) {
                            // In crop mode a picked photo goes through UCrop before being
                            // returned; otherwise its path is returned at once.
                            cropImage(new File(entity.getPath()));
                        } else {
                            returnResult(entity.getPath());
                        }
                    }
                });

            }
        }
    }
}
