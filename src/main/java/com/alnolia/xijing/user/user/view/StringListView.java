package com.alnolia.xijing.user.user.view;

public interface StringListView {
    /**
     * Callbacks for a string array result, a status, or a message.
     */
    void onResult(boolean isSucc, String errMsg);
    public void showMessage(String message);
    public void showStrings(boolean isSucc, String[] origins);
}
