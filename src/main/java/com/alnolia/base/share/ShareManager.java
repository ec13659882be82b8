package com.alnolia.base.share;

import android.app.Activity;
import android.text.TextUtils;

import com.alnolia.base.share.model.entity.ShareEntity;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * Shares a video's link to a platform through the Umeng social SDK.
 */
public class ShareManager {

    private static ShareManager instance;

    private ShareManager() {
    }

    public static synchronized ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    /**
     * Shares the entity's page as a web link with its title, description and thumbnail. Nothing
     * is shared without an entity.
     *
     * @param listener told the outcome; may be null
     */
    public void share(Activity activity, ShareEntity entity, SHARE_MEDIA platform, UMShareListener listener) {
        if (activity == null || entity == null) {
            return;
        }
        UMWeb web = new UMWeb(entity.url);
        web.setTitle(entity.title);
        web.setDescription(entity.desc);
        if (!TextUtils.isEmpty(entity.image)) {
            web.setThumb(new UMImage(activity, entity.image));
        }
        new ShareAction(activity)
                .setPlatform(platform)
                .withMedia(web)
                .setCallback(listener)
                .share();
    }
}
