// Stand-in for the MagicWindow deep-link SDK (cn.magicwindow), which can't be had here.
// Its router really dispatches: the route key is read from the link itself (see routeKey) and
// the link's query parameters are handed to the registered callback as the params map.
package cn.magicwindow;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import cn.magicwindow.mlink.MLinkCallback;
import cn.magicwindow.mlink.YYBCallback;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Deep-link routing: named routes plus a default one.
 */
public class MLink {
    private static final String TAG = "MLink";

    private static final Map<String, MLinkCallback> routes = new HashMap<>();
    private static MLinkCallback defaultRoute;

    private final Context context;

    MLink(Context context) {
        this.context = context;
    }

    /** Route for links whose key has no route of its own. */
    public void registerDefault(MLinkCallback callback) {
        synchronized (routes) {
            defaultRoute = callback;
        }
    }

    /** Route for links whose key is {@code key}; a later call for the same key replaces it. */
    public void register(String key, MLinkCallback callback) {
        synchronized (routes) {
            routes.put(key, callback);
        }
    }

    /**
     * Calls the route registered for the link's key (or the default route) at once, on this
     * thread, with the link's query parameters, the link and {@code context}.
     */
    public void router(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        String key = routeKey(uri);
        MLinkCallback callback;
        synchronized (routes) {
            callback = key != null ? routes.get(key) : null;
            if (callback == null) {
                callback = defaultRoute;
            }
        }
        if (MagicWindowSDK.isLogEnable()) {
            Log.d(TAG, "router " + uri + " key=" + key + (callback == null ? " (no route)" : ""));
        }
        if (callback != null) {
            callback.execute(linkParams(uri), uri, context);
        }
    }

    /**
     * Asks whether an app-store install left a link waiting to be opened. The stand-in has no
     * store service behind it, so no link is ever waiting: onFailed.
     */
    public void checkYYB(YYBCallback callback) {
        if (callback != null) {
            callback.onFailed(context);
        }
    }

    /**
     * The key of a link: its last path segment, or its host when it has no path.
     * "xijing://videoPlay?id=7" and "https://any.host/videoPlay?id=7" both give "videoPlay".
     */
    static String routeKey(Uri uri) {
        if (uri.isOpaque()) {
            return null;
        }
        String segment = uri.getLastPathSegment();
        if (segment != null && segment.length() > 0) {
            return segment;
        }
        return uri.getHost();
    }

    /** The link's query parameters, first value of each name. */
    static Map<String, String> linkParams(Uri uri) {
        Map<String, String> params = new LinkedHashMap<>();
        if (uri.isOpaque()) {
            return params;
        }
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            params.put(name, value != null ? value : "");
        }
        return params;
    }
}
