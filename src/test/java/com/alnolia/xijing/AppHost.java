package com.alnolia.xijing;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.xijing.user.login.view.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * Does the host's part for the app under Robolectric: starts the backend stand-in and points the
 * JVM's proxy settings at it, launches the LAUNCHER activity through the manifest, answers
 * permission requests, follows the activities that are started, and reports each screen (its
 * class, the texts it shows and a PNG of it in target/screens/).
 */
public class AppHost {

    private static BackendServer server;
    private static String serverTestClass;

    public final List<Activity> screens = new ArrayList<>();
    private boolean allow = true;
    private boolean print;
    private int shot;
    private ShadowActivity.PermissionsRequest answered;

    /**
     * Starts the backend and routes the app's HTTP through it. Each test class gets a backend
     * fresh from the seed and a logged-out app: the first call from another test class restarts
     * the backend and ends the session that an earlier class left.
     */
    public static synchronized void startServer() {
        String testClass = callingTestClass();
        if (server != null && testClass != null && !testClass.equals(serverTestClass)) {
            server.stop();
            server = null;
            com.alnolia.base.core.UserSessionManager.getInstance().logout();
        }
        if (server == null) {
            try {
                server = BackendServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            server.installAsJvmProxy();
            serverTestClass = testClass;
        }
    }

    private static String callingTestClass() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String name = frame.getClassName();
            if (name.startsWith("com.alnolia.xijing.") && (name.endsWith("Test") || name.endsWith(".StartApp"))) {
                return name;
            }
        }
        return null;
    }

    public static BackendServer server() {
        startServer();
        return server;
    }

    public AppHost answer(boolean allow) {
        this.allow = allow;
        return this;
    }

    public AppHost printing(boolean print) {
        this.print = print;
        return this;
    }

    /** The launcher intent of the app, as the manifest declares it, with optional link data. */
    public static Intent launcherIntent(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (link != null) {
            intent.setData(android.net.Uri.parse(link));
        }
        return intent;
    }

    /** Starts the activity and follows each activity it starts, up to maxScreens; returns the last. */
    public Activity run(Intent intent, int maxScreens) {
        Activity current = start(intent);
        for (int i = 1; i < maxScreens; i++) {
            Intent next = nextStarted(current);
            if (next == null) {
                break;
            }
            current = start(next);
        }
        return current;
    }

    public Activity start(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("not an activity of the app: " + intent, e);
        }
        device();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        screens.add(activity);
        settle(1500);
        answerPermissions(activity);
        report(activity);
        return activity;
    }

    /**
     * The device's part for network, media and storage: it is on Wi-Fi (Robolectric's default is
     * mobile data, where the players ask before playing), android.media.MediaPlayer (a Robolectric
     * shadow) plays any source as the server's 2 s clip, and external storage is mounted with free
     * space. Robolectric resets these after each test, so start() sets them for every screen.
     */
    public static void device() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    /** The next intent that the activity (or the application, for NEW_TASK starts) started. */
    public static Intent nextStarted(Activity activity) {
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // the permission dialog's own intent (no component of the app) is not a screen to follow
        while (next != null && next.getComponent() == null) {
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    /** Answers every pending permission request as a person would, with Allow or Deny. */
    public void answerPermissions(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.PermissionsRequest request;
        while ((request = shadow.getLastRequestedPermission()) != null && request != answered) {
            answered = request;
            String[] permissions = request.requestedPermissions;
            int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (allow) {
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            } else {
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, permissions, results);
            settle(1500);
        }
    }

    /**
     * Logs in as a user does: LoginActivity, the account (or mobile) and password typed, the login
     * button; the screen is closed once it finishes.
     */
    public static void login(String account) {
        startServer();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.edit_phone)).setText(account);
        ((EditText) login.findViewById(R.id.edit_pwd)).setText("secret1");
        login.findViewById(R.id.tv_login).performClick();
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            settle(100);
        }
        controller.pause().stop().destroy();
        if (!UserSessionManager.getInstance().isUserLoggedIn()) {
            throw new IllegalStateException("login failed for " + account);
        }
    }

    /** Lets background work post back and the main looper run it, for about the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts shown on the activity's window and on a dialog showing over it. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Prints the screen's class and texts (when printing) and writes its PNG. */
    public void report(Activity activity) {
        shot++;
        String name = String.format("%02d-%s", shot, activity.getClass().getSimpleName());
        if (print) {
            System.out.println("== " + name + " (" + activity.getClass().getName() + ")");
            for (String text : texts(activity)) {
                System.out.println("   " + text.replace('\n', ' '));
            }
        }
        writePng(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            writePng(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static void writePng(View view, String name) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("user.dir"), "target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
