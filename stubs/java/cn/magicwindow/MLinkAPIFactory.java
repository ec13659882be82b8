// Stand-in for the MagicWindow deep-link SDK (cn.magicwindow), which can't be had here.
package cn.magicwindow;

import android.content.Context;

/**
 * Hands out the link API. Every API shares one route table, so routes registered through one
 * createAPI call are seen by router() on another.
 */
public class MLinkAPIFactory {

    public static MLink createAPI(Context context) {
        return new MLink(context);
    }
}
