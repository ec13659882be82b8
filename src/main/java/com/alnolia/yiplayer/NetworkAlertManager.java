/*
 * Gates playback and download behind region and network checks and shows the matching alert
 * dialogs, as a process-wide singleton. The check methods branch first on region, then on the
 * network, then on the stored preference and, for playback, the session flag mobileDataAllowed.
 * Allowed work is posted at once through the handler. Otherwise the confirm and cancel callbacks
 * are parked in per-kind sets, and a dialog is shown whose button listeners post them later. Each
 * button and dismiss listener clears its sets and dialog reference.
 */
package com.alnolia.yiplayer;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.alnolia.common.util.Logger;
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.PlayerSdk;
import com.alnolia.yiplayer.region.RegionDetector;
import com.alnolia.yiplayer.util.AppPreferences;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NetworkAlertManager {

    /**
     * TYPE_CACHE matches neither the play nor the download branch. checkNetwork then does nothing,
     * checkNetworkWithFallback does nothing while on mobile, and checkNetworkAfterDelay posts
     * confirm.
     */
    public static final int TYPE_PLAY = 0;

    public static final int TYPE_DOWNLOAD = 1;

    public static final int TYPE_CACHE = 2;

    /**
     * Replaced by init, nulled by release and created lazily by getInstance. A call after release
     * therefore gets a fresh instance with empty sets and mobileDataAllowed false.
     */
    private static NetworkAlertManager instance = null;

    private CommonDialog downloadDialog;
    private CommonDialog noNetworkDialog;
    /**
     * Continue button of the play alert. It grants mobile data for the rest of this instance's
     * life, so later play checks skip the dialog. It then posts the parked confirm callback and
     * clears the pending state.
     */
    private final DialogInterface.OnClickListener playConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mobileDataAllowed = true;
            for (Runnable callback : playCallbacks) {
                handler.post(callback);
            }
            resetPlayAlert();
        }
    };

    /**
     * Exit button: revokes the session grant and posts the parked cancel callback. The next play
     * check on mobile shows the dialog again unless the preference allows mobile play.
     */
    private final DialogInterface.OnClickListener playCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mobileDataAllowed = false;
            for (Runnable callback : playCancelCallbacks) {
                handler.post(callback);
            }
            resetPlayAlert();
        }
    };

    /**
     * The only place playDialogShown is cleared. It also drops any callbacks still parked, so a
     * dismissal that follows no button press runs neither.
     */
    private DialogInterface.OnDismissListener playDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            playDialogShown = false;
            resetPlayAlert();
        }
    };

    /**
     * Same pattern as the play buttons but with no session grant, so each download alert has to be
     * confirmed again unless the download preference is on.
     */
    private final DialogInterface.OnClickListener downloadConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            for (Runnable callback : downloadCallbacks) {
                handler.post(callback);
            }
            resetDownloadAlert();
        }
    };

    private final DialogInterface.OnClickListener downloadCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            for (Runnable callback : downloadCancelCallbacks) {
                handler.post(callback);
            }
            resetDownloadAlert();
        }
    };

    private DialogInterface.OnDismissListener downloadDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            downloadDialogShown = false;
            resetDownloadAlert();
        }
    };

    /**
     * Consumes the back key on both key-down and key-up. Together with
     * setCanceledOnTouchOutside(false), the alert can only be left through a button.
     */
    private DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
            return false;
        }
    };

    /**
     * Set when a dialog is shown and cleared only by its dismiss listener. By contrast, the dialog
     * references are also nulled after a button press.
     */
    private boolean playDialogShown = false;
    private boolean downloadDialogShown = false;

    private CommonDialog playDialog = null;
    /**
     * Session override for mobile playback, read alongside the stored preference. It lasts as long
     * as this instance.
     */
    private boolean mobileDataAllowed = false;
    /**
     * Each set holds at most one callback, because every store clears the set before adding.
     */
    private Set<Runnable> playCallbacks = new HashSet<Runnable>();
    private Set<Runnable> playCancelCallbacks = new HashSet<Runnable>();
    private Set<Runnable> downloadCallbacks = new HashSet<Runnable>();
    private Set<Runnable> downloadCancelCallbacks = new HashSet<Runnable>();

    /**
     * Bound to the Looper of the thread that first builds the instance, so every posted callback
     * runs there. That thread must have a Looper or construction throws.
     */
    private Handler handler = new Handler();


    public static void init() {
        instance = new NetworkAlertManager();
    }

    public static void release() {
        if (instance != null && instance.handler != null) {
            // Drops any posted confirm or cancel callback that has not run yet.
            instance.handler.removeCallbacksAndMessages(null);
        }
        instance = null;
    }

    public static NetworkAlertManager getInstance() {
        if (instance == null) {
            instance = new NetworkAlertManager();
        }
        return instance;
    }

    public static boolean isReleased() {
        // True between release and the next init or getInstance.
        return instance == null;
    }


    /**
     * Posts the callback unless overseas, in which case only the toast appears and the callback
     * never runs.
     */
    public void runIfRegionSupported(Context context, Runnable callback) {
        if (!RegionDetector.getInstance().isOverseas()) {
            // A null callback is ignored in the supported case.
            if (callback != null) {
                handler.post(callback);
            }
        } else {
            Toast.makeText(context, "尚未在您所在的国家或地区提供点播服务！",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets or revokes the session grant read by the play checks and needsPlayAlert.
     */
    public void setMobileDataAllowed(boolean allowed) {
        mobileDataAllowed = allowed;
    }

    public boolean getMobileDataAllowed() {
        return mobileDataAllowed;
    }

    /**
     * 判断wifi是否已连接
     */
    public static boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) PlayerSdk
                .getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reads the wifi network's own state rather than the active network, and counts connecting
        // as connected.
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return networkInfo.isConnectedOrConnecting();
    }

    /**
     * 获取Wifi的IP地址
     */
    public static String getWifiIpAddress(Context context) {
        // Returns null when wifi is off or there is no connection info.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                int ipAddresss = wifiInfo.getIpAddress();
                // The low byte is printed first: 0x0101A8C0 gives 0xC0, 0xA8, 0x01, 0x01, that is
                // 192.168.1.1. Locale.US keeps the digits ASCII.
                return String.format(Locale.US, "%d.%d.%d.%d",
                        (ipAddresss & 0xff),
                        (ipAddresss >> 8 & 0xff),
                        (ipAddresss >> 16 & 0xff),
                        (ipAddresss >> 24 & 0xff));
            }
        }

        return null;
    }

    /**
     * 检测网络
     */
    public void checkNetwork(Context context, int type, Runnable confirm,
                             Runnable cancel) {
        // Does not look at the network type. Whenever neither isMobilePlay/isMobileDownload nor,
        // for play, the session grant allows it, the alert is shown whatever network is active.
        if (!RegionDetector.getInstance().isOverseas()) {
            if (type == TYPE_PLAY) {
                // Skips the whole play check while a play alert is on screen, so repeat calls
                // neither stack dialogs nor replace the parked callbacks.
                if (playDialog == null || !playDialog.isShowing()) {
                    if (AppPreferences.getInstance().isMobilePlay()
                            || mobileDataAllowed) {
                        if (confirm != null) {
                            // Confirm runs now and also stays parked. A later play alert raised
                            // with a null confirm would post this old one again on continue.
                            playCallbacks.clear();
                            playCallbacks.add(confirm);
                            handler.post(confirm);
                        }
                        // Cancel is only parked here, never run.
                        if (cancel != null) {
                            playCancelCallbacks.clear();
                            playCancelCallbacks.add(cancel);
                        }
                    } else {
                        if (confirm != null) {
                            playCallbacks.clear();
                            playCallbacks.add(confirm);
                        }
                        if (cancel != null) {
                            playCancelCallbacks.clear();
                            playCancelCallbacks.add(cancel);
                        }
                        // Rebuilt on every alert. The shared listeners read whichever sets are
                        // parked at the moment a button is pressed.
                        playDialog = CommonDialog.create(context)
                                .setTitle("提示")
                                .setMessage(R.string.tips_mobile_network)
                                .setPositiveButton("继续", playConfirmListener)
                                .setNegativeButton("退出", playCancelListener);
                        playDialog.setOnDismissListener(playDismissListener);
                        playDialog.getDialog().setCanceledOnTouchOutside(false);
                        playDialog.setOnKeyListener(backKeyListener);
                        // Without an Activity there is no window token, so the window is typed as
                        // a system alert. Adding it then needs the overlay permission.
                        if (!(context instanceof Activity)) {
                            playDialog.getDialog().getWindow()
                                    .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        }
                        playDialog.show();
                        playDialogShown = true;
                        Logger.debug("hellohello", "alert");
                    }
                }
            } else if (type == TYPE_DOWNLOAD) {
                // Download has neither a session grant nor an already-showing guard. Two calls
                // without the preference build two dialogs, and the newer callbacks replace the
                // older ones in the shared sets.
                if (AppPreferences.getInstance().isMobileDownload()) {
                    if (confirm != null) {
                        downloadCallbacks.clear();
                        downloadCallbacks.add(confirm);
                        handler.post(confirm);
                    }
                    if (cancel != null) {
                        downloadCancelCallbacks.clear();
                        downloadCancelCallbacks.add(cancel);
                    }
                } else {
                    if (confirm != null) {
                        downloadCallbacks.clear();
                        downloadCallbacks.add(confirm);
                    }
                    if (cancel != null) {
                        downloadCancelCallbacks.clear();
                        downloadCancelCallbacks.add(cancel);
                    }
                    downloadDialog = CommonDialog.create(context)
                            .setTitle("提示")
                            .setMessage(R.string.tips_mobile_network)
                            .setPositiveButton("继续", downloadConfirmListener)
                            .setNegativeButton("退出", downloadCancelListener);
                    downloadDialog.setOnDismissListener(downloadDismissListener);
                    downloadDialog.getDialog().setCanceledOnTouchOutside(false);
                    downloadDialog.setOnKeyListener(backKeyListener);
                    if (!(context instanceof Activity)) {
                        downloadDialog.getDialog().getWindow()
                                .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                    downloadDialog.show();
                    downloadDialogShown = true;
                }
            }
        } else {
            // Overseas: cancel is posted instead of confirm, and the toast shows for every type.
            if (cancel != null) {
                handler.post(cancel);
            }
            Toast.makeText(context, "尚未在您所在的国家或地区提供点播服务！",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike checkNetwork, it asks isMobileConnecting first, so the mobile alert appears only when
     * mobile is the active network. It also has no guard against a play alert already on screen.
     */
    public void checkNetworkAfterDelay(final Context context, final int type, final Runnable confirm, final Runnable cancel) {
        if (!RegionDetector.getInstance().isOverseas()) {
            if (isMobileConnecting()) {
                if (type == TYPE_PLAY) {
                    if (AppPreferences.getInstance().isMobilePlay() || mobileDataAllowed) {
                        if (confirm != null) {
                            playCallbacks.clear();
                            playCallbacks.add(confirm);
                            handler.post(confirm);
                        }
                        if (cancel != null) {
                            playCancelCallbacks.clear();
                            playCancelCallbacks.add(cancel);
                        }
                    } else {
                        if (confirm != null) {
                            playCallbacks.clear();
                            playCallbacks.add(confirm);
                        }
                        if (cancel != null) {
                            playCancelCallbacks.clear();
                            playCancelCallbacks.add(cancel);
                        }
                        playDialog = CommonDialog.create(context)
                                .setTitle("提示")
                                .setMessage(R.string.tips_mobile_network)
                                .setPositiveButton("继续", playConfirmListener)
                                .setNegativeButton("退出", playCancelListener);
                        playDialog.setOnDismissListener(playDismissListener);
                        playDialog.getDialog().setCanceledOnTouchOutside(false);
                        playDialog.setOnKeyListener(backKeyListener);
                        if (!(context instanceof Activity)) {
                            playDialog.getDialog().getWindow()
                                    .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        }
                        playDialog.show();
                        playDialogShown = true;
                    }
                } else if (type == TYPE_DOWNLOAD) {
                    if (AppPreferences.getInstance().isMobileDownload()) {
                        if (confirm != null) {
                            downloadCallbacks.clear();
                            downloadCallbacks.add(confirm);
                            handler.post(confirm);
                        }
                        if (cancel != null) {
                            downloadCancelCallbacks.clear();
                            downloadCancelCallbacks.add(cancel);
                        }
                    } else {
                        if (confirm != null) {
                            downloadCallbacks.clear();
                            downloadCallbacks.add(confirm);
                        }
                        if (cancel != null) {
                            downloadCancelCallbacks.clear();
                            downloadCancelCallbacks.add(cancel);
                        }
                        // On this path only the download alert records the tip time, just before
                        // its dialog is built; the play alert does not.
                        AppPreferences.getInstance().setLastNetworkTipTime(System.currentTimeMillis());
                        downloadDialog = CommonDialog.create(context)
                                .setTitle("提示")
                                .setMessage(R.string.tips_mobile_network)
                                .setPositiveButton("继续", downloadConfirmListener)
                                .setNegativeButton("退出", downloadCancelListener);
                        downloadDialog.setOnDismissListener(downloadDismissListener);
                        downloadDialog.getDialog().setCanceledOnTouchOutside(false);
                        downloadDialog.setOnKeyListener(backKeyListener);
                        if (!(context instanceof Activity)) {
                            downloadDialog.getDialog().getWindow()
                                    .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        }
                        downloadDialog.show();
                        downloadDialogShown = true;
                    }
                } else {
                    // Any other type on mobile goes ahead without a prompt.
                    if (confirm != null) {
                        handler.post(confirm);
                    }
                }
            } else {
                // With no usable network, neither confirm nor cancel runs on this path; the
                // delayed dialog is the only outcome.
                if (!isNetworkAvailable()) {
                    // The soft reference lets the context be reclaimed under memory pressure
                    // during the wait; if it is gone by then, no dialog appears.
                    final SoftReference<Context> contextRef = new SoftReference<Context>(context);
                    // re-check after two seconds before telling the user the network is gone
                    Observable
                            .timer(2, TimeUnit.SECONDS)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) throws Exception {
                                    // Checked again on the main thread, so a connection that
                                    // returns within the two seconds shows nothing.
                                    if (!isNetworkAvailable() && contextRef != null && contextRef.get() != null) {
                                        showDisconnectedDialog(contextRef.get(), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                if (contextRef != null) {
                                                    // Lets go of the context once the user has
                                                    // acknowledged.
                                                    contextRef.clear();
                                                }
                                            }
                                        }, null);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {}
                            });
                } else {
                    if (confirm != null) {
                        // A non-mobile network that is available, such as wifi, runs confirm for
                        // every type.
                        handler.post(confirm);
                    }
                }
            }
        } else {
            if (cancel != null) {
                handler.post(cancel);
            }
            Toast.makeText(context, "尚未在您所在的国家或地区提供点播服务！",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void checkNetworkWithFallback(final Context context, final int type,
                                         final Runnable confirm, final Runnable cancel, final Runnable runIfNotConnected) {
        // Branches like checkNetworkAfterDelay, with two differences. A lost network is reported
        // at once, with the OK button posting runIfNotConnected. A type other than play or
        // download does nothing while on mobile.
        if (!RegionDetector.getInstance().isOverseas()) {
            if (isMobileConnecting()) {
                if (type == TYPE_PLAY) {
                    if (AppPreferences.getInstance().isMobilePlay() || mobileDataAllowed) {
                        if (confirm != null) {
                            playCallbacks.clear();
                            playCallbacks.add(confirm);
                            handler.post(confirm);
                        }
                        if (cancel != null) {
                            playCancelCallbacks.clear();
                            playCancelCallbacks.add(cancel);
                        }
                    } else {
                        if (confirm != null) {
                            playCallbacks.clear();
                            playCallbacks.add(confirm);
                        }
                        if (cancel != null) {
                            playCancelCallbacks.clear();
                            playCancelCallbacks.add(cancel);
                        }
                        playDialog = CommonDialog.create(context)
                                .setTitle("提示")
                                .setMessage(R.string.tips_mobile_network)
                                .setPositiveButton("继续", playConfirmListener)
                                .setNegativeButton("退出", playCancelListener);
                        playDialog.setOnDismissListener(playDismissListener);
                        playDialog.getDialog().setCanceledOnTouchOutside(false);
                        playDialog.setOnKeyListener(backKeyListener);
                        if (!(context instanceof Activity)) {
                            playDialog.getDialog().getWindow()
                                    .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        }
                        playDialog.show();
                        playDialogShown = true;
                    }
                } else if (type == TYPE_DOWNLOAD) {
                    if (AppPreferences.getInstance().isMobileDownload()) {
                        if (confirm != null) {
                            downloadCallbacks.clear();
                            downloadCallbacks.add(confirm);
                            handler.post(confirm);
                        }
                        if (cancel != null) {
                            downloadCancelCallbacks.clear();
                            downloadCancelCallbacks.add(cancel);
                        }
                    } else {
                        if (confirm != null) {
                            downloadCallbacks.clear();
                            downloadCallbacks.add(confirm);
                        }
                        if (cancel != null) {
                            downloadCancelCallbacks.clear();
                            downloadCancelCallbacks.add(cancel);
                        }
                        AppPreferences.getInstance().setLastNetworkTipTime(System.currentTimeMillis());
                        downloadDialog = CommonDialog.create(context)
                                .setTitle("提示")
                                .setMessage(R.string.tips_mobile_network)
                                .setPositiveButton("继续", downloadConfirmListener)
                                .setNegativeButton("退出", downloadCancelListener);
                        downloadDialog.setOnDismissListener(downloadDismissListener);
                        downloadDialog.getDialog().setCanceledOnTouchOutside(false);
                        downloadDialog.setOnKeyListener(backKeyListener);
                        if (!(context instanceof Activity)) {
                            downloadDialog.getDialog().getWindow()
                                    .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        }
                        downloadDialog.show();
                        downloadDialogShown = true;
                    }
                }
            } else {
                if (!isNetworkAvailable()) {
                    // If a disconnected dialog is already on screen this call is ignored, and
                    // runIfNotConnected is never wired to a button.
                    showDisconnectedDialog(context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (runIfNotConnected != null) {
                                handler.post(runIfNotConnected);
                            }
                        }
                    }, null);
                } else {
                    if (confirm != null) {
                        handler.post(confirm);
                    }
                }
            }
        } else {
            if (cancel != null) {
                handler.post(cancel);
            }
            Toast.makeText(context, "尚未在您所在的国家或地区提供点播服务！",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void checkNetworkDeferred(Context context, int type, Runnable callback) {
        // Passes no cancel, so the overseas path runs nothing. An exit press posts only a cancel
        // left parked by an earlier call, if there is one.
        checkNetworkAfterDelay(context, type, callback, null);
    }

    public void checkNetworkImmediate(Context context, int type, Runnable callback) {
        // Same shorthand over checkNetwork, with the same effect of a null cancel.
        checkNetwork(context, type, callback, null);
    }

    public boolean needsPlayAlert() {
        // True when the active network is mobile and connected or connecting, and neither the
        // preference nor the session grant allows playback. The strict form below counts only a
        // finished connection.
        return isMobileConnecting() && !AppPreferences.getInstance().isMobilePlay() && !mobileDataAllowed;
    }

    public boolean needsPlayAlertStrict() {
        return isMobileConnected() && !AppPreferences.getInstance().isMobilePlay() && !mobileDataAllowed;
    }

    public boolean needsDownloadAlert() {
        // Ignores the session grant, like the download checks, which never read it.
        return isMobileConnecting() && !AppPreferences.getInstance().isMobileDownload();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = null;
        boolean isAvailable = false;
        // Any failure, such as a null SDK context, yields false instead of an exception.
        try {
            cm = (ConnectivityManager) PlayerSdk.getInstance().getContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                isAvailable = false;
            } else {
                if (cm.getActiveNetworkInfo() == null) {
                    isAvailable = false;
                } else {
                    isAvailable = cm.getActiveNetworkInfo().isAvailable();
                }
            }
        } catch (Exception e) {
            isAvailable = false;
        }
        return isAvailable;
    }

    public boolean isMobileConnecting() {
        ConnectivityManager connManager = (ConnectivityManager) PlayerSdk
                .getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        // Only the active network counts, so with wifi active this returns false.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return networkInfo.isConnectedOrConnecting();
        } else {
            return false;
        }
    }

    public boolean isMobileConnected() {
        ConnectivityManager connManager = (ConnectivityManager) PlayerSdk
                .getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return networkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Private, so instances come only from init and getInstance.
     */
    private NetworkAlertManager() {

    }

    /**
     * Drops the parked callbacks and the dialog reference but leaves playDialogShown, which only
     * the dismiss listener resets.
     */
    private void resetPlayAlert() {
        playCallbacks.clear();
        playCancelCallbacks.clear();
        playDialog = null;
    }

    public boolean isPlayAlertShowing() {
        // Asks the dialog itself, and is false once a button press has nulled the reference.
        // isPlayAlertShown may still report true until dismissal.
        return playDialog != null ? playDialog.isShowing() : false;
    }

    private void resetDownloadAlert() {
        downloadCallbacks.clear();
        downloadCancelCallbacks.clear();
        downloadDialog = null;
    }

    public boolean isPlayAlertShown() {
        return playDialogShown;
    }

    public boolean isDownloadAlertShown() {
        return downloadDialogShown;
    }

    public void showDisconnectedDialog(Context context, DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
        // Keeps one disconnected dialog at a time; a call while one is showing is ignored together
        // with its listeners.
        if (noNetworkDialog == null || !noNetworkDialog.isShowing()) {
            CommonDialog dialog = CommonDialog
                    .create(context)
                    .setTitle("提示")
                    .setMessage("网络已断开，请检查网络连接");
            // Buttons appear only for non-null listeners, and the dialog cannot be cancelled, so
            // with both null it has no buttons.
            if (confirmListener != null) {
                dialog.setPositiveButton("确定", confirmListener);
            }
            if (cancelListener != null) {
                dialog.setNegativeButton("取消", cancelListener);
            }
            dialog.setCancelable(false);
            dialog.getDialog().setCanceledOnTouchOutside(false);
            if (!(context instanceof Activity)) {
                dialog.getDialog().getWindow()
                        .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            dialog.show();
            // Kept after showing and never cleared; its isShowing decides whether a new dialog may
            // open.
            noNetworkDialog = dialog;
        }
    }

    public void showNoNetworkDialog(final Context context) {
        // Has no showing guard, so each call opens another dialog. It also never sets the
        // system-alert window type.
        CommonDialog dialog =
                CommonDialog.create(context).setTitle(R.string.tips).setMessage(R.string.tops_no_network)
                        .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Starting settings throws from a non-Activity context without a
                                // new-task flag, or when no screen matches. The exception is
                                // caught and printed.
                                try {
                                    context.startActivity(new Intent(
                                            Settings.ACTION_WIRELESS_SETTINGS));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        dialog.show();
    }
}
