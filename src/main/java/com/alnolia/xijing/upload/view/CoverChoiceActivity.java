/*
 * Lets the user pick one video frame as a cover image and hands its file path back to the caller.
 * On create it checks the video path from the intent, then on an IO thread extracts up to 50 small
 * thumbnails. Each thumbnail's file path is streamed to the progress bar, and its timestamp is
 * recorded in frameTimes. When extraction completes, and whenever a drag ends, updateCover snaps
 * the chosen time to one of those timestamps and extracts a full-size frame there, replacing the
 * previous cover file. The complete button returns coverPath, and onDestroy releases the
 * extractors and media info and deletes the thumbnail cache.
 */
package com.alnolia.xijing.upload.view;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.util.DensityUtil;
import com.alnolia.common.util.IoUtils;
import com.alnolia.common.util.FileUtils2;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.util.StoragePathUtils;
import com.lansosdk.box.ExtractVideoFrame;
import com.lansosdk.box.onExtractVideoFrameCompletedListener;
import com.lansosdk.box.onExtractVideoFrameErrorListener;
import com.lansosdk.box.onExtractVideoFrameProgressListener;
import com.lansosdk.videoeditor.MediaInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频截取封面界面
 */
public class CoverChoiceActivity extends KankanBaseStartupActivity {

    private FrameLayout contentFrame;           //预览图片父布局
    private ImageView coverImage;               //预览图片
    private ChoiceProgressbar progressBar;      //进度条

    private LoadBaseView loadView;              //加载界面
    private MediaInfo mediaInfo;                //视频信息
    /**
     * frameExtractor produces the progress-bar thumbnails and coverExtractor produces the
     * full-size cover; onDestroy releases both.
     */
    private ExtractVideoFrame frameExtractor, coverExtractor;    //视频截图工具
    private String localPath, coverPath;        //本地视频路径、选择的封面图片路径
    /**
     * Timestamps of the kept thumbnails in arrival order; indexForProgress compares them against
     * seconds multiplied by 1,000,000.
     */
    private List<Long> frameTimes;              //截取帧的时间戳
    /**
     * -1 means no cover has been requested yet, so the first updateCover call always proceeds,
     * because indexForProgress never returns a negative value.
     */
    private int selectedIndex = -1;             //上一次选择的封面位置
    /**
     * Written on the IO thread, then read on the main thread and inside the thumbnail listener.
     */
    private int frameCount;                     //截取的帧数量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_frame_choice);
        initVideoInfo();
        bindViews();
        extractFrames(localPath);
    }

    /**
     * 初始化视频基本信息
     */
    private void initVideoInfo() {
        localPath = getIntent().getStringExtra("local_path");
        //验证视频是否存在
        if (TextUtils.isEmpty(localPath) || !FileUtils2.exists(localPath)) {
            ToastUtil.show(R.string.video_not_exist);
            finish();
            return;
        }
        //创建视频信息
        mediaInfo = new MediaInfo(localPath);
        //验证视频是否可处理
        if (!mediaInfo.prepare()) {
            ToastUtil.show(R.string.deal_video_error);
            finish();
            return;
        }
        //清除历史上的进度条帧缓存文件
        FileUtils2.deleteFile(StoragePathUtils.getCachePath() + AppConstants.StoragePaths.progressTempDir);
        //创建 封面临时路径
        coverPath = StoragePathUtils.getCachePath() + AppConstants.StoragePaths.coverDir + System.currentTimeMillis() + ".jpg";
    }

    /**
     * 初始化界面
     */
    private void bindViews() {
        //关闭界面
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //完成按钮
        findViewById(R.id.tv_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnCover();
            }
        });

        //预览画面区域
        contentFrame = (FrameLayout) findViewById(R.id.fl_content);
        coverImage = (ImageView) findViewById(R.id.iv_content);
        // Posted so it runs after layout, when contentFrame has a real width and height to scale
        // against.
        coverImage.post(new Runnable() {
            @Override
            public void run() {
                //调整封面图片大小
                adjustCoverSize();
            }
        });

        //进度条
        progressBar = (ChoiceProgressbar) findViewById(R.id.view_choice_pb);
        //设置播放按钮的点击事件监听
        progressBar.setOnPlayClickListener(new ChoiceProgressbar.PlayClickListener() {
            @Override
            public void onPlayClick(View view, boolean isPlay) {
            }
        });

        //设置进度条的拖动时间监听器
        progressBar.setOnDragProgressListener(new ChoiceProgressbar.DragProgressListener() {
            @Override
            public void onDragStart() {
            }

            @Override
            public void onDragEnd(float progress) {
                // The drag progress scales the video duration, so 0.5 on a duration of 10 asks for
                // the frame near 5.
                updateCover(localPath, progress * mediaInfo.vDuration);
            }
        });

        //加载界面
        loadView = (LoadBaseView) findViewById(R.id.view_base);
    }

    /**
     * 调整封面图片的宽高
     */
    private void adjustCoverSize() {
        FrameLayout.LayoutParams coverParams = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
        //按照视频的比例，设置适合的宽高
        int coverWidth, coverHeight;
        // Landscape video fills the frame's width and scales the height by the aspect ratio, so
        // 1920x1080 in a 720 px wide frame gives 720x405. Square and portrait video fill the
        // height instead.
        if (mediaInfo.vWidth > mediaInfo.vHeight) {
            coverWidth = contentFrame.getWidth();
            coverHeight = (int) ((float) mediaInfo.vHeight / mediaInfo.vWidth * coverWidth);
        } else {
            coverHeight = contentFrame.getHeight();
            coverWidth = (int) ((float) mediaInfo.vWidth / mediaInfo.vHeight * coverHeight);
        }
        if (coverParams == null) {
            coverParams = new FrameLayout.LayoutParams(coverWidth, coverHeight);
        } else {
            coverParams.width = coverWidth;
            coverParams.height = coverHeight;
        }
        coverImage.setLayoutParams(coverParams);
    }

    /**
     * 获取全部的帧
     *
     * @param localPath 视频路径
     */
    private void extractFrames(final String localPath) {
        // Cleared before extraction so that indexForProgress only sees timestamps from this run.
        frameTimes = new ArrayList<>();
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(1);
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> e) throws Exception {
                try {
                    //创建工具提取帧
                    frameExtractor = new ExtractVideoFrame(null, localPath);
                    //将视频宽高按比例缩小到约40dp
                    int size = DensityUtil.dp2px(40F);
                    int width = mediaInfo.vWidth;
                    int height = mediaInfo.vHeight;
                    // Halves both sides until either one reaches the target, then doubles back one
                    // step. With a 120 px target, 1920x1080 goes 960x540, 480x270, 240x135, 120x67
                    // and stops, so thumbnails are 240x134.
                    while (true) {
                        width = width / 2;
                        height = height / 2;
                        if (width <= size || height <= size) {
                            break;
                        }
                    }
                    frameExtractor.setBitmapWH(width * 2, height * 2);

                    //计算处理的帧数量，最多50帧
                    frameCount = mediaInfo.vDuration <= 50 ? (int) mediaInfo.vDuration : 50;
                    //更新进度条的帧数量
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setFrameCount(frameCount);
                        }
                    });

                    //设置取帧的数量
                    frameExtractor.setExtractSomeFrame(frameCount);
                    //设置视频抽帧完成情况监听
                    frameExtractor.setOnExtractCompletedListener(new onExtractVideoFrameCompletedListener() {
                        @Override
                        public void onCompleted(ExtractVideoFrame extractVideoFrame) {
                            e.onComplete();
                        }
                    });
                    //设置视频抽帧进度监听
                    frameExtractor.setOnExtractProgressListener(new onExtractVideoFrameProgressListener() {
                        @Override
                        public void onExtractBitmap(Bitmap bitmap, long time) {
                            //过滤 第一帧和 超出数量的帧
                            if (time == 0 || frameTimes.size() == frameCount) {
                                return;
                            }
                            frameTimes.add(time);
                            // This local shadows the coverPath field; each thumbnail gets its own
                            // file in the progress temp directory, named by the current time.
                            String coverPath = StoragePathUtils.getCachePath() + AppConstants.StoragePaths.progressTempDir + System.currentTimeMillis() + ".jpg";
                            FileUtils2.deleteFile(coverPath);
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                            //保存截图
                            ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
                            IoUtils.writeToFile(coverPath, input);
                            //发出进度
                            e.onNext(coverPath);
                        }
                    });
                    //抽帧出现异常
                    frameExtractor.setOnExtractVideoFrameErrorListener(new onExtractVideoFrameErrorListener() {
                        @Override
                        public void onError(ExtractVideoFrame extractVideoFrame) {
                            e.onError(new Throwable("ExtractVideoFrame fail"));
                        }
                    });
                    frameExtractor.start();
                } catch (Exception error) {
                    e.onError(error);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onComplete() {
                loadView.setState(4);
                loadView.setVisibility(View.GONE);
                // Once all thumbnails are in, the first frame becomes the default cover, because
                // progress 0 maps to index 0.
                updateCover(localPath, 0);
            }

            @Override
            public void onError(Throwable e) {
                loadView.setState(4);
                loadView.setVisibility(View.GONE);
                ToastUtil.show(e.getMessage());
                // Any extraction failure closes the screen after showing the error message.
                finish();
            }

            @Override
            public void onNext(String s) {
                progressBar.addFrameFile(new File(s));
            }

            @Override
            public void onSubscribe(Disposable d) {
            }
        });
    }

    /**
     * 根据选择的时间获取封面图片
     *
     * @param duration 视频选择位置
     */
    public void updateCover(final String localPath, float duration) {
        // Snaps the requested time to the first kept frame at or after it, so a cover always
        // matches a thumbnail the user can see.
        int newIndex = indexForProgress(duration);
        //新旧选择封面一致时，不处理
        if (selectedIndex == newIndex) {
            return;
        }
        // Set before extraction starts, so a second drag onto the same frame while this one runs
        // is ignored.
        selectedIndex = newIndex;
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(1);
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> e) throws Exception {
                try {
                    //截图工具
                    coverExtractor = new ExtractVideoFrame(null, localPath);
                    //取帧大小，与视频宽高一致
                    coverExtractor.setBitmapWH(mediaInfo.vWidth, mediaInfo.vHeight);
                    //创建截图时间列表
                    List<Long> times = new ArrayList<>();
                    // Exactly one timestamp is requested, the chosen thumbnail's, so the extractor
                    // delivers a single bitmap.
                    times.add(frameTimes.get(selectedIndex));
                    //设置取帧位置
                    coverExtractor.setExtractFrame(times);
                    //设置视频抽帧完成情况监听
                    coverExtractor.setOnExtractCompletedListener(new onExtractVideoFrameCompletedListener() {
                        @Override
                        public void onCompleted(ExtractVideoFrame extractVideoFrame) {
                            e.onComplete();
                        }
                    });

                    //设置视频抽帧进度监听
                    coverExtractor.setOnExtractProgressListener(new onExtractVideoFrameProgressListener() {
                        @Override
                        public void onExtractBitmap(Bitmap bitmap, long l) {
                            //记录新的封面临时路径
                            String newCoverPath = StoragePathUtils.getCachePath() + AppConstants.StoragePaths.coverDir + System.currentTimeMillis() + ".jpg";
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                            //保存截图
                            ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
                            IoUtils.writeToFile(newCoverPath, input);
                            //发出封面路径
                            e.onNext(newCoverPath);
                        }
                    });
                    //抽帧出现异常
                    coverExtractor.setOnExtractVideoFrameErrorListener(new onExtractVideoFrameErrorListener() {
                        @Override
                        public void onError(ExtractVideoFrame extractVideoFrame) {
                            e.onError(new Throwable("getVideoDefaultCover fail"));
                        }
                    });
                    coverExtractor.start();
                } catch (Exception error) {
                    e.onError(error);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String path) throws Exception {
                loadView.setState(4);
                loadView.setVisibility(View.GONE);
                //删除上次封面
                if (!path.equals(coverPath)) {
                    FileUtils2.deleteFile(coverPath);
                }
                coverPath = path;
                //封面显示
                ImageLoader.getInstance().load(CoverChoiceActivity.this, new File(coverPath), coverImage);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                loadView.setState(4);
                loadView.setVisibility(View.GONE);
                // On failure, coverPath and the displayed image keep their previous values.
                ToastUtil.show(R.string.deal_video_error);
            }
        });
    }

    /**
     * 根据封面选择时间转换为数组下标
     *
     * @param progress 封面位置的时间（秒）
     * @return 帧下标
     */
    private int indexForProgress(float progress) {
        // Zero goes straight to the first frame without reading frameTimes.
        if (progress == 0) {
            return 0;
        }
        // Converts seconds to the timestamp unit, so 2.5 becomes 2,500,000.
        float time = progress * 1000 * 1000;
        //最后一帧
        if (time >= frameTimes.get(frameTimes.size() - 1)) {
            return frameTimes.size() - 1;
            //首帧
        } else if (time <= frameTimes.get(0)) {
            return 0;
        }
        //中间帧，按 帧区间查找
        for (int i = 0; i < frameTimes.size() - 1; i++) {
            if (frameTimes.get(i) < time && (frameTimes.get(i + 1) >= time)) {
                return i + 1;
            }
        }
        // Reached only when no comparison holds, for example when the time is NaN.
        return 0;
    }

    /**
     * 选择完成，返回封面
     */
    private void returnCover() {
        // Refuses to finish until a cover file actually exists on disk.
        if (TextUtils.isEmpty(coverPath) || !FileUtils2.exists(coverPath)) {
            ToastUtil.show(R.string.get_cover_error);
        } else {
            Intent data = new Intent();
            // The cover path is returned under the local_cover key.
            data.putExtra("local_cover", coverPath);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //释放抽帧资源
        if (frameExtractor != null) {
            frameExtractor.release();
            frameExtractor = null;
        }

        if (coverExtractor != null) {
            coverExtractor.release();
            coverExtractor = null;
        }

        if (mediaInfo != null) {
            mediaInfo.release();
            mediaInfo = null;
        }
        // Thumbnails only matter while the screen is open; the chosen cover file is not deleted
        // here, so the caller can still use it.
        FileUtils2.deleteFile(StoragePathUtils.getCachePath() + AppConstants.StoragePaths.progressTempDir);
    }
}
