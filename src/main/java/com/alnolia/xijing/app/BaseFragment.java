package com.alnolia.xijing.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's fragments. Reports when the fragment becomes visible to the user or stops
 * being visible (pager page selection, show/hide), once its view exists, and counts it as a
 * Umeng page while visible when statsEnabled is set.
 */
public class BaseFragment extends Fragment {

    /**
     * The inflated layout, kept by subclasses so it is inflated once.
     */
    protected View rootView;

    /**
     * Umeng page statistics for this fragment while it is visible.
     */
    protected boolean statsEnabled = false;

    private boolean viewReady = false;
    private boolean visible = false;
    private boolean pageStarted = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the subclass has set up its views and presenter.
        viewReady = true;
        updateVisibility();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateVisibility();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (visible) {
            startPage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        endPage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
        visible = false;
        endPage();
    }

    /**
     * Called when the fragment becomes visible to the user or stops being visible, only while
     * its view exists.
     */
    protected void onVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            if (isResumed()) {
                startPage();
            }
        } else {
            endPage();
        }
    }

    private void updateVisibility() {
        if (!viewReady) {
            return;
        }
        boolean nowVisible = getUserVisibleHint() && !isHidden();
        if (nowVisible != visible) {
            visible = nowVisible;
            onVisibilityChanged(nowVisible);
        }
    }

    private void startPage() {
        if (statsEnabled && !pageStarted) {
            MobclickAgent.onPageStart(getClass().getSimpleName());
            pageStarted = true;
        }
    }

    private void endPage() {
        if (pageStarted) {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
            pageStarted = false;
        }
    }
}
