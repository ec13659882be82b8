// Stand-in for the MagicWindow deep-link SDK (cn.magicwindow), which can't be had here.
package cn.magicwindow.mlink;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

/**
 * A link route: called by MLink.router with the link's query parameters.
 */
public interface MLinkCallback {
    void execute(Map<String, String> params, Uri uri, Context context);
}
