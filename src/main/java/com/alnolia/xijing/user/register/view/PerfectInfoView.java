/*
 * Callbacks through which the presenter reports each step's outcome and a message to show.
 */
package com.alnolia.xijing.user.register.view;

/**
 *  完善资料接口
 */
public interface PerfectInfoView {
    void onAvatarResult(boolean isSuccess,String message);
    void onInfoResult(boolean isSuccess,String message);
}
