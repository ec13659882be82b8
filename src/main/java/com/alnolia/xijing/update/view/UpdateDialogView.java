/*
 * Shows the app-update dialog and drives the APK download from it. A single instance, built on the
 * context from AppContext, owns one UpdatePresenter. A caller first passes an Activity to
 * initDialog to build the dialogs, then calls checkUpdate, and the presenter answers through
 * onCheckResult and onDownloadResult. The downloading flag ties these together: it blocks new
 * checks and second downloads, gates progress updates, and is cleared when the notification is
 * cancelled. In silent mode nothing is shown for failures, for no-update replies or for a version
 * the user chose to skip.
 */
package com.alnolia.xijing.update.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.NetworkUtils;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.network.entity.DownloadInfoEntity;
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.xijing.R;
import com.alnolia.xijing.update.model.entity.UpdateEntity;
import com.alnolia.xijing.update.presenter.UpdatePresenter;

import java.io.File;

public class UpdateDialogView implements UpdateView {

    private static final int NOTIFICATION_ID = 111;

    private static UpdateDialogView instance;

    private Context context;
    private UpdatePresenter presenter;

    /**
     * Set on each check; decides whether failures and no-update replies are reported and whether
     * the decline button records a skipped version.
     */
    private boolean silentCheck;
    /**
     * True from the start of a download until cancelNotification; while true, checkUpdate only
     * shows a toast and the update button only closes the dialog.
     */
    private boolean downloading;

    private AlertDialog dialog;
    private CommonDialog tipsDialog;
    private TextView versionNameView;
    private TextView versionInfoView;

    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private Notification notification;

    /**
     * Last successful check result; both buttons and installApk read its version and URL, and it
     * is set before the dialog is shown.
     */
    private UpdateEntity updateEntity;

    private UpdateDialogView(Context context) {
        this.context = context;
        this.presenter = new UpdatePresenter(this);
    }

    public static UpdateDialogView getInstance() {
        if (instance == null) {
            synchronized (UpdateDialogView.class) {
                if (instance == null) {
                    instance = new UpdateDialogView(AppContext.getContext());
                }
            }
        }

        return instance;
    }

    /**
     * Must be called with an Activity before a result can open the dialog, because onCheckResult
     * shows nothing while dialog is null; calling it again replaces both dialogs.
     */
    public void initDialog(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UpdateDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.view_update_dialog, null, false);

        versionNameView = (TextView) view.findViewById(R.id.tv_version_name);
        versionInfoView = (TextView) view.findViewById(R.id.tv_version_info);

        view.findViewById(R.id.btn_not).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A skipped version is recorded only for silent checks, which are also the only
                // checks that consult shouldPrompt.
                if (silentCheck) {
                    presenter.saveIgnoredVersion(updateEntity.latestVersion);
                }
            }
        });

        view.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (!downloading) {
                        // Off Wi-Fi, the tips dialog asks first, and its positive button starts
                        // the same download.
                        if (!NetworkUtils.isWifi()) {
                            if (tipsDialog != null) {
                                tipsDialog.show();
                            }
                        } else {
                            downloading = true;
                            showNotification();
                            presenter.startDownload(updateEntity.latestUrl, updateEntity.latestVersion);
                        }
                }
            }
        });

        dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        // With outside touches and back disabled, the dialog closes only through its two buttons
        // or dismiss.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        tipsDialog = CommonDialog.create(context).setTitle(R.string.tips).setPositiveButton(R.string.capricious_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                /* 任性下载 */
                downloading = true;
                showNotification();
                presenter.startDownload(updateEntity.latestUrl, updateEntity.latestVersion);
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
    }


    /**
     * The silent flag is stored before the request so the reply is handled in the same mode.
     */
    public void checkUpdate(boolean silent) {
        if (downloading) {
            ToastUtil.show("\u5df2\u7ecf\u5728\u4e0b\u8f7d\u6700\u65b0\u7248\u672c\u4e86");
        } else {
            silentCheck = silent;
            presenter.checkUpdate();
        }
    }

    /**
     * After this, results show nothing until initDialog is called again.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.cancel();
        }
        if (tipsDialog != null) {
            tipsDialog.dismiss();
        }
        dialog = null;
        tipsDialog = null;
        versionNameView = null;
        versionInfoView = null;
    }

    @Override
    public void onCheckResult(boolean result, UpdateEntity entity) {
        if (result) {
            updateEntity = entity;

            // In silent mode, a version previously declined is not offered again.
            if (silentCheck && !presenter.shouldPrompt(entity.latestVersion)) {
                return;
            }

            // type 0 means no update; only a manual check tells the user so.
            if (entity.type == 0) {
                if (!silentCheck) {
                    ToastUtil.show("\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c");
                }
                return;
            }

            // dialog and both text views are set together in initDialog and cleared together in
            // dismiss, so this check covers all three.
            if (dialog != null) {
                versionNameView.setText(entity.latestVersion);
                versionInfoView.setText(entity.upgradeMessage);
                // The APK size from the reply is formatted into the hint that the tips dialog
                // shows before a non-Wi-Fi download.
                tipsDialog.setMessage(String.format(context.getResources().getString(R.string.download_update_network_flow_hint), entity.apkSize));
                dialog.show();
            }
        } else {
            if (!silentCheck) {
                ToastUtil.show("\u83b7\u53d6\u66f4\u65b0\u4fe1\u606f\u5931\u8d25");
            }
        }
    }

    @Override
    public void onDownloadResult(boolean result, DownloadInfoEntity entity) {
        // Results that arrive after cancelNotification has cleared the flag are ignored.
        if (downloading) {
            if (result) {
                // Install happens only when the download reports both its end and 100 percent;
                // anything else is progress, for example 45 sets the bar and label to 45%.
                if (entity.isDownloadEnd() && entity.getProgress() == 100) {
                    cancelNotification();
                    installApk();
                } else {
                    updateNotification(entity);
                }
            } else {
                ToastUtil.show("\u4e0b\u8f7d\u6700\u65b0\u7248\u672cAPP\u5931\u8d25");
                cancelNotification();
            }
        }
    }

    /**
     * The RemoteViews and Notification are kept in fields so updateNotification can change them
     * and re-post under the same ID.
     */
    private void showNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_update_notification);
        remoteViews.setTextViewText(R.id.tv_progress, "0%");
        remoteViews.setProgressBar(R.id.progressBar, 100, 0, false);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContent(remoteViews)
                .setWhen(System.currentTimeMillis())// the time stamp
                .setPriority(Notification.PRIORITY_DEFAULT) //优先级别
                .setOngoing(true) //是否常驻状态栏
                .setSmallIcon(R.mipmap.ic_launcher);

        notification = builder.build();
        // These flags keep the notification in the status bar and stop the user from clearing it;
        // only cancelNotification removes it.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Also clears downloading, which re-enables checks and stops further progress updates.
     */
    private void cancelNotification() {
        this.downloading = false;
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void updateNotification(DownloadInfoEntity entity) {
        if (downloading) {
            // Progress is read as a percent against a bar maximum of 100.
            remoteViews.setTextViewText(R.id.tv_progress, entity.getProgress() + "%");
            remoteViews.setProgressBar(R.id.progressBar, 100, entity.getProgress(), false);

            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public void installApk() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK allows the launch from the stored context, which need not be an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The path is rebuilt from the stored version, matching the one startDownload saved to.
        intent.setDataAndType(Uri.fromFile(new File(this.presenter.getApkPath(this.updateEntity.latestVersion))), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
