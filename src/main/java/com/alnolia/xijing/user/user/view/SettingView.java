package com.alnolia.xijing.user.user.view;

public interface SettingView {
    /**
     * Callbacks for a permission result, a clear result, or a cache size.
     */
    void showClearResult(boolean isSucc, String errMsg);
    public void showCacheSize(String message);
    public void showPermissionResult(boolean isSucc, String[] origins);
}
