/*
 * Reads every image in the device's external media store, newest first, and groups the images into
 * album folders. load runs queryFolders on the RxJava io scheduler and hands the list to the
 * registered FoldersLoadedListener on the Android main thread. A failure is logged and reported to
 * the same listener as null. The returned list starts with one aggregate folder holding all
 * images, followed by one folder per bucket name.
 */
package com.alnolia.xijing.album.model.loader;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.Logger;
import com.alnolia.xijing.album.model.entity.ImageEntity;
import com.alnolia.xijing.album.model.entity.ImageFolderEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalImageSource implements ImageSource {

    public interface FoldersLoadedListener {
        void onFoldersLoaded(List<ImageFolderEntity> folders);
    }

    /**
     * Listener that receives the folders, or null on failure. It is read at delivery time, so
     * setting it to null before then drops a pending result.
     */
    public FoldersLoadedListener callback;

    public void setCallback(FoldersLoadedListener callback) {
        this.callback = callback;
    }

    @Override
    public void load() {
        // The query runs on the io scheduler and the result is observed on the main thread, so the
        // listener may update views directly.
        Observable.create(new ObservableOnSubscribe<List<ImageFolderEntity>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<ImageFolderEntity>> emitter) throws Exception {
                        try {
                            List<ImageFolderEntity> folders = queryFolders();
                            emitter.onNext(folders);
                            emitter.onComplete();
                        } catch (Exception e) {
                            // Query errors are logged here and passed on to the error consumer
                            // below.
                            Logger.log(new Object[]{e.toString()});
                            emitter.onError(e);
                        }
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<ImageFolderEntity>>() {
                    @Override
                    public void accept(List<ImageFolderEntity> folders) throws Exception {
                        deliverFolders(folders);
                    }

                    private void deliverFolders(List<ImageFolderEntity> folders) throws Exception {
                        if (callback != null) callback.onFoldersLoaded(folders);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        deliverError(throwable);
                    }

                    private void deliverError(Throwable error) throws Exception {

                        Logger.log(new Object[]{error.toString()});

                        // Failure is signalled to the listener as a null list, which
                        // AlbumPresenter turns into an error message.
                        if (callback != null) callback.onFoldersLoaded(null);
                    }
                });
    }

    private List<ImageFolderEntity> queryFolders() {
        Uri fileUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        // Sorting by DATE_TAKEN descending puts every folder's images and the aggregate list
        // newest first.
        Cursor cursor = AppContext.getContext().getContentResolver().query(fileUri,
                projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        // Aggregate folder that collects every image. If the cursor is null the loop is skipped
        // and this empty folder is the only result.
        ImageFolderEntity folderAll = new ImageFolderEntity("所有照片");
        Map<String, ImageFolderEntity> folderMap = new HashMap<>();
        List<ImageEntity> imagesAll = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String path = cursor.getString(pathIndex);
            int folderIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            String folderName = cursor.getString(folderIndex);
            // A folder is created the first time a bucket name appears. A null bucket name is a
            // valid HashMap key and forms its own folder.
            if (!folderMap.containsKey(folderName)) {
                folderMap.put(folderName, new ImageFolderEntity(folderName));
            }
            folderMap.get(folderName).addImage(new ImageEntity(path));
            // The aggregate gets its own list and its own ImageEntity objects, so later insertions
            // into it, such as the camera entry, do not reach the per-bucket folders.
            imagesAll.add(new ImageEntity(path));
        }
        if (cursor != null) {
            cursor.close();
        }
        folderAll.setImages(imagesAll);
        List<ImageFolderEntity> result = new ArrayList<>();
        result.add(folderAll);
        // Bucket folders come out in HashMap iteration order, not query order; only the
        // aggregate's first position is fixed.
        for (String key : folderMap.keySet()) {
            result.add(folderMap.get(key));
        }
        return result;
    }
}
