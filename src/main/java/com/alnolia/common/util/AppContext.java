package com.alnolia.common.util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Gives the application context to code that has none at hand. Nothing in the app initialises it:
 * the context is the running process's Application, looked up from the framework each time.
 */
public class AppContext {

    private static Method currentApplication;

    /**
     * @return the application context, or null before the Application exists
     */
    public static Context getContext() {
        try {
            if (currentApplication == null) {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                currentApplication = activityThread.getMethod("currentApplication");
            }
            Object app = currentApplication.invoke(null);
            return app instanceof Context ? (Context) app : null;
        } catch (Exception e) {
            return null;
        }
    }
}
