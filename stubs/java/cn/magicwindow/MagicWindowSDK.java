// Stand-in for the MagicWindow deep-link SDK (cn.magicwindow), which can't be had here.
package cn.magicwindow;

/**
 * SDK start-up. Link routing needs no set-up here (see MLink), so this only keeps the settings.
 */
public class MagicWindowSDK {
    private static MWConfiguration configuration;

    public static void initSDK(MWConfiguration config) {
        configuration = config;
    }

    static boolean isLogEnable() {
        return configuration != null && configuration.isLogEnable();
    }
}
