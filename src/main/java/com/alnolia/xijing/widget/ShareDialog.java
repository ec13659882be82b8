/*
 * The dialog's whole layout is built in code inside the private constructor, so it is only ever
 * opened through the static show method. It stacks a vertical white panel: a platform row, an
 * optional delete row and a cancel row. The window is then pinned to the bottom at full width.
 * Every entry's click handler dismisses the dialog before doing anything else, so the sheet is
 * already closing when sharing starts or the listener runs.
 */
package com.alnolia.xijing.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.base.share.ShareManager;
import com.alnolia.base.share.model.entity.ShareEntity;
import com.alnolia.common.util.DensityUtil;
import com.alnolia.xijing.R;
import com.alnolia.xijing.upload.widget.UploadShareView;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Bottom share sheet of a video: the share platforms, plus a delete entry when the current user
 * uploaded the video (USER). A platform shares the video's ShareEntity through ShareManager; every
 * chosen entry is then reported to the listener. Cancelling reports nothing.
 */
public class ShareDialog extends Dialog {

    /**
     * The type decides one thing only: whether the delete row is built. COMMON gives just the
     * platform row and cancel.
     */
    public enum ShareType {
        /** the current user's own video: delete is offered */
        USER,
        COMMON
    }

    /**
     * Links each share platform to the action reported to the listener; DELETE has no platform
     * because it is raised by its own row, not by the platform view.
     */
    public enum ShareAction {
        WEIXIN(SHARE_MEDIA.WEIXIN),
        WEIXIN_CIRCLE(SHARE_MEDIA.WEIXIN_CIRCLE),
        SINA(SHARE_MEDIA.SINA),
        QQ(SHARE_MEDIA.QQ),
        QZONE(SHARE_MEDIA.QZONE),
        MORE(SHARE_MEDIA.MORE),
        DELETE(null);

        private final SHARE_MEDIA platform;

        ShareAction(SHARE_MEDIA platform) {
            this.platform = platform;
        }

        /**
         * The search compares by identity, which is exact for enum constants. For example,
         * SHARE_MEDIA.QQ returns QQ, and a platform that no action lists falls through to MORE.
         */
        static ShareAction of(SHARE_MEDIA platform) {
            for (ShareAction action : values()) {
                if (action.platform == platform) {
                    return action;
                }
            }
            return MORE;
        }
    }

    public interface OnShareActionListener {
        void onShareAction(ShareAction action);
    }

    /**
     * Kept in fields because the click handlers run long after the constructor returns.
     */
    private final Activity activity;
    private final ShareEntity entity;
    private final OnShareActionListener listener;

    /**
     * The only way to open the sheet, since the constructor is private; it builds a fresh dialog
     * on every call.
     */
    public static void show(Activity activity, ShareType type, ShareEntity entity, OnShareActionListener listener) {
        new ShareDialog(activity, type, entity, listener).show();
    }

    private ShareDialog(Activity activity, ShareType type, ShareEntity entity, OnShareActionListener listener) {
        super(activity);
        this.activity = activity;
        this.entity = entity;
        this.listener = listener;
        // Android requires window features to be requested before content is set, so this comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        // 16 dp is converted to pixels for the current screen density and used on all four sides.
        int padding = DensityUtil.dp2px(16f);
        content.setPadding(padding, padding, padding, padding);

        UploadShareView shareView = new UploadShareView(activity);
        shareView.setOnShareItemClickListener(new UploadShareView.ShareItemClickListener() {
            @Override
            public void onItemClick(SHARE_MEDIA platform) {
                // The share call gets no result handler, and the report follows it at once, so the
                // listener learns which platform was picked, not whether sharing succeeded.
                dismiss();
                ShareManager.getInstance().share(ShareDialog.this.activity, ShareDialog.this.entity, platform, null);
                report(ShareAction.of(platform));
            }
        });
        content.addView(shareView);

        if (type == ShareType.USER) {
            // This label is a literal string, whereas cancel's label comes from a string resource.
            TextView delete = createEntry(activity, "\u5220\u9664");
            delete.setTextColor(activity.getResources().getColor(R.color.color_f16384));
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only dismisses and reports; the actual deletion is left to whatever the
                    // listener does with DELETE.
                    dismiss();
                    report(ShareAction.DELETE);
                }
            });
            content.addView(delete);
        }

        TextView cancel = createEntry(activity, activity.getString(R.string.cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses without calling report, so the listener hears nothing on cancel.
                dismiss();
            }
        });
        content.addView(cancel);

        setContentView(content);
        // The gravity and size are set after setContentView, when the window exists; if getWindow
        // returns null, the dialog keeps its default placement.
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds a full-width row 48 dp tall with centred text at 16 (TextView's default unit, sp).
     */
    private static TextView createEntry(Activity activity, String text) {
        TextView entry = new TextView(activity);
        entry.setText(text);
        entry.setGravity(Gravity.CENTER);
        entry.setTextSize(16);
        entry.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(48f)));
        return entry;
    }

    /**
     * The listener may be null; the dialog then still dismisses and shares, and only the report is
     * skipped.
     */
    private void report(ShareAction action) {
        if (listener != null) {
            listener.onShareAction(action);
        }
    }
}
