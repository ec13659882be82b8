/*
 * Lays out a horizontal row of share icons and reports the platform for the icon tapped.
 * iconResIds and platforms are parallel arrays. Each icon's tag stores its index, which picks the
 * SHARE_MEDIA passed to the listener, and the last entry maps to MORE.
 */
package com.alnolia.xijing.upload.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnolia.common.util.DensityUtil;
import com.alnolia.xijing.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class UploadShareView extends LinearLayout {


    public interface ShareItemClickListener {
        void onItemClick(SHARE_MEDIA platform);
    }

    private ShareItemClickListener shareItemClickListener;

    /**
     * Must match platforms in length and order. The loop counts these ids but indexes platforms
     * with the same index.
     */
    private int[] iconResIds = new int[] {
            R.drawable.share_weixin,
            R.drawable.share_wx_friend,
            R.drawable.share_weibo,
            R.drawable.share_qq,
            R.drawable.share_qzone,
            R.drawable.share_copy_link,
    };

    private SHARE_MEDIA[] platforms = new SHARE_MEDIA[] {
            SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.WEIXIN_CIRCLE,
            SHARE_MEDIA.SINA,
            SHARE_MEDIA.QQ,
            SHARE_MEDIA.QZONE,
            SHARE_MEDIA.MORE,
    };

    public UploadShareView(Context context) {
        this(context, null);
    }

    public UploadShareView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UploadShareView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        addItems();
    }

    private void addItems() {
        for (int index = 0; index < iconResIds.length; index++) {
            ImageView icon = new ImageView(getContext());
            // The index is stored boxed as an Integer, and the click handler casts it back to read
            // the matching platform.
            icon.setTag(index);
            // Each icon is 46 × 30 dp with 8 dp of padding on each side. FIT_XY therefore
            // stretches the drawable into a 30 × 30 dp area.
            icon.setLayoutParams(new LayoutParams(DensityUtil.dp2px(46f), DensityUtil.dp2px(30f)));
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            icon.setImageResource(iconResIds[index]);
            icon.setPadding(DensityUtil.dp2px(8f), 0, DensityUtil.dp2px(8f), 0);
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so setting it after construction still
                    // works. Taps before any listener is set are ignored.
                    if (shareItemClickListener != null) {
                        shareItemClickListener.onItemClick(platforms[((Integer) v.getTag())]);
                    }
                }
            });
            addView(icon);
        }
    }

    public void setOnShareItemClickListener(ShareItemClickListener listener) {
        this.shareItemClickListener = listener;
    }
}
