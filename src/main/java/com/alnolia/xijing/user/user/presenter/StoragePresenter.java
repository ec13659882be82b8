/*
 * Reports and clears on-disk cache for the settings screen, and requests runtime permissions on
 * its behalf. The size sum and the deletion both run on an RxJava io thread, and their results are
 * delivered on the Android main thread. Every delivery checks that view is still set, because
 * detach can run while work is in flight.
 */
package com.alnolia.xijing.user.user.presenter;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.FileUtils2;
import com.alnolia.common.util.PermissionHelper;
import com.alnolia.xijing.util.StoragePathUtils;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.user.user.view.SettingView;

import android.annotation.SuppressLint;
import android.app.Activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class StoragePresenter {

    private SettingView view;

    /**
     * Fixed in the constructor: the materials folder under the cache path, plus three directories
     * taken as they stand from AppConstants.StoragePaths.
     */
    private String[] cachePaths;

    public StoragePresenter(SettingView view) {
        this.view = view;
        cachePaths = new String[] {
                StoragePathUtils.getCachePath() + AppConstants.StoragePaths.materialsDir,
                AppConstants.StoragePaths.typefaceDir,
                AppConstants.StoragePaths.bubbleDir,
                AppConstants.StoragePaths.stickerDir };
    }

    public void detach() {
        this.view = null;
    }

    /**
     * Request code 100 is passed unchanged to PermissionHelper. The callbacks forward the grant or
     * the denied list to the view only if it is still attached.
     */
    public void requestPermissions(Activity activity, String[] permissions) {
        PermissionHelper.requestPermissions(activity,
                100,
                permissions,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        if (view != null) {
                            // When permissions are granted there is no denied list, so null is
                            // passed, cast to select the String[] overload.
                            view.showPermissionResult(true, (String[]) null);
                        }
                    }

                    @Override
                    public void onDenied(String[] denied) {
                        if (view != null) {
                            view.showPermissionResult(false, denied);
                        }
                    }
                });
    }

    /**
     * String.format below uses the default locale, so the decimal separator can be a comma on some
     * devices; the annotation only silences that lint warning.
     */
    @SuppressLint("DefaultLocale")
    public void calculateCacheSize() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e)
                    throws Exception {
                try {
                    long size = 0;
                    for (String path : cachePaths) {
                        long ts = FileUtils2.getSize(path);
                        // Negative sizes are skipped rather than subtracted; for example, 3 MB, -1
                        // and 1.5 MB add up to 4.5 MB.
                        if (ts >= 0) {
                            size += ts;
                        }
                    }

                    // Bytes are converted to mebibytes with one decimal place; for example,
                    // 1572864 bytes becomes "1.5MB".
                    e.onNext(String.format("%.1fMB", ((double) size) / (1024 * 1024)));
                    e.onComplete();
                } catch (Exception error) {
                    e.onError(error);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String size) throws Exception {
                        if (view != null) {
                            view.showCacheSize(size);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (view != null) {
                            // On any error, the view gets this fixed text in place of a size.
                            view.showCacheSize("OM");
                        }
                    }
                });
    }

    public void clearCache() {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e)
                    throws Exception {
                try {
                    // Paths are deleted in order. If one deletion throws, the remaining paths are
                    // left alone and the error handler shows the exception message.
                    for (String path : cachePaths) {
                        FileUtils2.deleteFile(path);
                    }
                    e.onNext(true);
                    e.onComplete();
                } catch (Exception error) {
                    e.onError(error);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean ret) throws Exception {
                        // After cleared all cache files
                        // reinitialize storage paths
                        AppConstants.StoragePaths.initPaths(AppContext.getContext());

                        // The paths are initialised again even if the view has been detached; only
                        // the UI notice depends on view.
                        if (view != null) {
                            view.showClearResult(true, "");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (view != null) {
                            view.showClearResult(false, throwable.getMessage());
                        }
                    }
                });
    }
}
