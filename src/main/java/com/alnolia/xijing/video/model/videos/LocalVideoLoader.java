/*
 * Lists the device's videos from the external media store, newest first by date taken, and hands
 * them to a registered callback on the Android main thread. refresh runs queryLocalVideos on an
 * RxJava io thread and then moves delivery to the main thread; any failure reaches the callback as
 * null instead of a list. queryLocalVideos reads each video row, runs a second query to find that
 * video's thumbnail path, and keeps only entries whose file exists and whose duration is over
 * 1000. The listener field is read when results arrive, so it should be set before or during a
 * refresh.
 */
package com.alnolia.xijing.video.model.videos;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.FileUtils2;
import com.alnolia.common.util.Logger;
import com.alnolia.xijing.video.model.entity.LocalVideoEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: local videos source
 */

public class LocalVideoLoader implements LocalVideoSource {

    private final String tag = LocalVideoLoader.class.getSimpleName();

    /**
     * Receives every refresh result; while it is null, results and failures are silently dropped.
     */
    private LoadCallback listener;

    public void setListener(LoadCallback listener) {
        this.listener = listener;
    }

    /**
     * Each call starts a new, independent load; nothing here cancels or merges an earlier one
     * still running.
     */
    @Override
    public void refresh() {
        Observable.create(new ObservableOnSubscribe<List<LocalVideoEntity>>() {
            @Override
            public void subscribe(ObservableEmitter<List<LocalVideoEntity>> emitter) throws Exception {
                // Any exception from the query is logged and passed to onError, which routes it to
                // the error consumer below.
                try {
                    List<LocalVideoEntity> videos = queryLocalVideos();
                    // The half-second pause runs on the io thread after the query, so every
                    // successful result arrives at least 500 ms after querying ends, without
                    // blocking the main thread.
                    Thread.sleep(500);
                    emitter.onNext(videos);
                    emitter.onComplete();

                } catch (Exception e) {
                    Logger.error(new Object[]{e.toString()});
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<LocalVideoEntity>>() {
            // Runs on the main thread because of observeOn, so the listener may touch UI directly.
            @Override
            public void accept(List<LocalVideoEntity> videos) throws Exception {
                if (listener != null) {
                    listener.onVideosLoaded(videos);
                }
            }
        }, new Consumer<Throwable>() {
            // Failure is reported as null rather than an empty list, so callers can tell a failed
            // load from one that simply found no qualifying videos.
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(tag, "findAllVideos,Error:" + throwable.getMessage());
                if (listener != null) {
                    listener.onVideosLoaded(null);
                }
            }
        });
    }

    /**
     * Returns a list that may be empty but is never null; if the media query yields no cursor, the
     * loop is skipped and an empty list comes back. Rows arrive sorted by DATE_TAKEN descending,
     * and filtering keeps that order.
     */
    private List<LocalVideoEntity> queryLocalVideos() {
        final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver mContentResolver = AppContext.getContext().getContentResolver();
        Cursor videoCursor = mContentResolver.query(
                videoUri,
                new String[]{
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATE_TAKEN,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.MINI_THUMB_MAGIC,
                        MediaStore.Video.Media.SIZE
                },
                null,
                null,
                MediaStore.Video.Media.DATE_TAKEN + " DESC");

        List<LocalVideoEntity> videoEntities = new ArrayList<>();

        while (videoCursor != null && videoCursor.moveToNext()) {

            LocalVideoEntity entity = new LocalVideoEntity();

            // Despite its name, columnIndex holds the row's _ID value, which is the key matched
            // against the thumbnail table's VIDEO_ID.
            final int columnIndex = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));

            // One thumbnail lookup per video row, with the selection built from the integer id,
            // e.g. VIDEO_ID=57 for id 57.
            final Cursor thumbCursor = mContentResolver.query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID},
                    MediaStore.Video.Thumbnails.VIDEO_ID + "=" + columnIndex,
                    null, null);

            // Only the first matching thumbnail row is used; with no match, entity.thumbnails
            // keeps its default value.
            if (thumbCursor != null && thumbCursor.moveToFirst()) {
                entity.thumbnails = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            }

            // The thumbnail cursor is closed on every iteration, whether or not a row matched.
            if (thumbCursor != null) {
                thumbCursor.close();
            }

            entity.path = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
            entity.duration = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
            entity.size = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE));

            // Filters after all fields are read: a clip with duration 900, or one whose path no
            // longer exists on disk, is dropped even though its thumbnail query already ran.
            if (FileUtils2.exists(entity.path) && entity.duration > 1000) {
                videoEntities.add(entity);
            }
        }
        if (videoCursor != null) {
            videoCursor.close();
        }
        return videoEntities;
    }

    /**
     * Gets either the filtered list or null on failure, always on the main thread.
     */
    public interface LoadCallback {
        void onVideosLoaded(List<LocalVideoEntity> videoEntities);
    }
}
