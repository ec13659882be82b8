/*
 * Loads images asynchronously with Glide 3 from a URL string, File, Uri, resource id or other
 * model into an ImageView or a Bitmap target. Each load first resolves a RequestManager from the
 * given owner; a missing owner or a destroyed activity yields null, and the load is then skipped
 * without error. A drawable request is built for the model's type. It goes directly into an
 * ImageView, or is turned into a Bitmap request for a Target, with placeholder and error drawables
 * set only for nonzero ids. Any other kind of target throws IllegalArgumentException.
 */
package com.alnolia.common.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.Target;

import java.io.File;

/**
 * Asynchronous image loading through Glide 3.
 *
 * <p>ctx: a Context, Activity, support Fragment or framework Fragment (the load follows its
 * lifecycle). model: a URL String, File, Uri or drawable resource id. target: an ImageView (a
 * View that is one) or a Glide {@code Target<Bitmap>}, which receives a Bitmap. A placeholder or
 * error id of 0 means none. Loads for a destroyed activity or a detached fragment are skipped.
 */
public class ImageLoader {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ImageLoader instance = new ImageLoader();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    public void load(Object ctx, Object model, Object target) {
        load(ctx, model, target, 0, 0);
    }

    /**
     * The owner is checked before the target, so with a gone activity even an unsupported target
     * type returns quietly instead of throwing.
     */
    @SuppressWarnings("unchecked")
    public void load(Object ctx, Object model, Object target, int placeholderRes, int errorRes) {
        RequestManager manager = requestManager(ctx);
        if (manager == null || target == null) {
            return;
        }
        DrawableTypeRequest<?> request = request(manager, model);
        // ImageView is tested first; any other Glide Target is cast to Target<Bitmap> and receives
        // a decoded Bitmap rather than a Drawable.
        if (target instanceof ImageView) {
            if (placeholderRes != 0) {
                request.placeholder(placeholderRes);
            }
            if (errorRes != 0) {
                request.error(errorRes);
            }
            request.into((ImageView) target);
        } else if (target instanceof Target) {
            intoBitmapTarget(request, (Target<Bitmap>) target, placeholderRes, errorRes);
        } else {
            throw new IllegalArgumentException("cannot load an image into " + target.getClass().getName());
        }
    }

    /**
     * Decodes the image as a Bitmap for the target.
     */
    public void loadBitmap(Object ctx, Object model, Target<Bitmap> target, int placeholderRes, int errorRes) {
        RequestManager manager = requestManager(ctx);
        if (manager == null || target == null) {
            return;
        }
        intoBitmapTarget(request(manager, model), target, placeholderRes, errorRes);
    }

    public void loadResource(Context context, int resId, ImageView imageView) {
        load(context, resId, imageView, 0, 0);
    }

    public void loadFile(Context context, File file, ImageView imageView) {
        load(context, file, imageView, 0, 0);
    }

    /**
     * placeholder and error are set on the Bitmap request returned by asBitmap, the one that is
     * actually run; a zero id leaves Glide's default.
     */
    private static void intoBitmapTarget(DrawableTypeRequest<?> request, Target<Bitmap> target,
                                         int placeholderRes, int errorRes) {
        BitmapTypeRequest<?> bitmapRequest = request.asBitmap();
        if (placeholderRes != 0) {
            bitmapRequest.placeholder(placeholderRes);
        }
        if (errorRes != 0) {
            bitmapRequest.error(errorRes);
        }
        bitmapRequest.into(target);
    }

    private static DrawableTypeRequest<?> request(RequestManager manager, Object model) {
        // A null model is cast to String so that the String overload is chosen.
        if (model == null || model instanceof String) {
            return manager.load((String) model);
        } else if (model instanceof File) {
            return manager.load((File) model);
        } else if (model instanceof Uri) {
            return manager.load((Uri) model);
        } else if (model instanceof Integer) {
            return manager.load((Integer) model);
        }
        // Types not matched above go to Glide's generic load(Object).
        return manager.load(model);
    }

    /**
     * @return the Glide request manager for ctx, or null when the owner is gone
     */
    private static RequestManager requestManager(Object ctx) {
        // Order matters: both Fragment kinds come before any Activity check, and FragmentActivity
        // comes before Activity because it is also an Activity. Context comes last, since every
        // Activity is a Context and would otherwise miss the activity overload.
        if (ctx instanceof Fragment) {
            Fragment fragment = (Fragment) ctx;
            // A detached fragment returns null from getActivity, so its load is skipped.
            if (fragment.getActivity() == null || isGone(fragment.getActivity())) {
                return null;
            }
            return Glide.with(fragment);
        } else if (ctx instanceof android.app.Fragment) {
            android.app.Fragment fragment = (android.app.Fragment) ctx;
            if (fragment.getActivity() == null || isGone(fragment.getActivity())) {
                return null;
            }
            return Glide.with(fragment);
        } else if (ctx instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) ctx;
            return isGone(activity) ? null : Glide.with(activity);
        } else if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            return isGone(activity) ? null : Glide.with(activity);
        } else if (ctx instanceof Context) {
            // A plain Context, such as the application, is not checked for being gone.
            return Glide.with((Context) ctx);
        }
        return null;
    }

    private static boolean isGone(Activity activity) {
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1); on older devices this returns
        // false, so the load goes ahead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }
}
