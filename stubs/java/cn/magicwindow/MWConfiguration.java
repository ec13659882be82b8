// Stand-in for the MagicWindow deep-link SDK (cn.magicwindow), which can't be had here.
package cn.magicwindow;

import android.content.Context;

/**
 * Start-up settings handed to MagicWindowSDK.initSDK.
 */
public class MWConfiguration {
    private boolean logEnable;

    public MWConfiguration(Context context) {
    }

    public MWConfiguration setLogEnable(boolean enable) {
        this.logEnable = enable;
        return this;
    }

    boolean isLogEnable() {
        return logEnable;
    }
}
