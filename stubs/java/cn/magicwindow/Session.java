// Stand-in for the MagicWindow deep-link SDK (cn.magicwindow), which can't be had here.
package cn.magicwindow;

/**
 * Usage session of the SDK. The stand-in sends no session data anywhere, so there is nothing to
 * flush when the process is about to end.
 */
public class Session {

    public static void onKillProcess() {
    }
}
