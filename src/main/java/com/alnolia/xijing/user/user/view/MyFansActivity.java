/*
 * Shows the paged fans list of the user whose id arrives in the user_id extra, with a follow or
 * unfollow control on each row. onCreate reads the extras and builds FansPresenter and the
 * adapters, then sets up the views and starts the first load. Results come back through the
 * MyFansView callbacks: showUsers and appendUsers fill the shared fans list, while showPaging,
 * showEmpty and showError end the refresh or load-more and switch between the list and the
 * LoadBaseView overlay. Row controls go through toggleFocus, which stores the row in position for
 * the follow and unfollow result callbacks.
 */
package com.alnolia.xijing.user.user.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.WindowUtils;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.common.widget.refresh.recyclerview.BaseRecyclerAdapter;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.user.user.model.entity.MyFansEntity;
import com.alnolia.xijing.user.user.presenter.FansPresenter;

import java.util.ArrayList;
import java.util.List;

public class MyFansActivity extends KankanBaseStartupActivity implements MyFansView {

    private FansPresenter presenter;
    private XRecyclerView recyclerView;
    private LoadBaseView loadView;
    private FansAdapter fansAdapter;
    private WrapperAdapter adapterWrapper;

    private int userId;
    private int fansNum;
    /**
     * True when a user is logged in and their id equals userId; it picks the title, the
     * empty-state text and the statistics category, and onActivityResult recomputes it.
     */
    private boolean isSelf = false;

    private List<MyFansEntity> fans = new ArrayList<>();
    /**
     * Row index of the pending follow or unfollow, written by toggleFocus only after its bounds
     * check and read by showFollowResult and showUnfollowResult; -1 before any request.
     */
    private int position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar();
        setContentView(R.layout.activity_my_fans);
        initData();
        // 缺少用户id时已结束页面，不再初始化
        if (isFinishing()) {
            return;
        }
        initView();
        loadData();
    }

    /**
     * 设置沉浸式状态栏
     */
    private void initStatusBar() {
        WindowUtils.setFitsSystemWindow((ViewGroup) findViewById(android.R.id.content));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        WindowUtils.setStatusBar(this, 255, true);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        userId = getIntent().getIntExtra("user_id", 0);
        // -1 means the caller passed no count, and both count checks then skip setting
        // FANS_COUNT_CHANGED.
        fansNum = getIntent().getIntExtra("fans_num", -1);

        if (userId == 0) {
            finish();
            return;
        }

        // 判断是否是自己的粉丝列表
        isSelf = UserSessionManager.getInstance().isUserLoggedIn() && userId == UserSessionManager.getInstance().getCurrentUser().getUserId();

        presenter = new FansPresenter(this);

        // The adapter gets the same fans list that showUsers and appendUsers change in place, so the
        // list must not be reassigned.
        fansAdapter = new FansAdapter(this, fans, R.layout.adapter_my_fans);
        // The RecyclerView is given this wrapper, so every data change below notifies
        // adapterWrapper rather than fansAdapter.
        adapterWrapper = new WrapperAdapter(fansAdapter);
    }

    /**
     * 初始化View
     */
    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_top);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(isSelf ? R.string.my_fans : R.string.ta_fans);

        recyclerView = (XRecyclerView) findViewById(R.id.xrv_content);
        // Pull-to-refresh calls loadFans with refresh true and load-more with false, both for the
        // userId read from the intent.
        recyclerView.setXRecyclerViewListener(new XRecyclerView.XRecyclerViewListener() {
            @Override
            public void onRefresh() {
                presenter.loadFans(true, userId);
            }

            @Override
            public void onLoadMore() {
                presenter.loadFans(false, userId);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapterWrapper);

        loadView = (LoadBaseView) findViewById(R.id.view_base);
        // The empty-state image and text are set once from isSelf as it stands here; a later
        // change to isSelf in onActivityResult does not reset them.
        if (isSelf) {
            loadView.setEmptyInfo(R.mipmap.mine_no_fans, getResources().getString(R.string.mine_no_fans_hint), "");
        } else {
            loadView.setEmptyInfo(R.mipmap.ta_no_fans, getResources().getString(R.string.ta_no_fans_hint), "");
        }

        loadView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    /**
     * Binds one fan row: exactly one of the unfollow hint (is_focus 1) and the follow button
     * (is_focus 0) is visible, and any other is_focus value hides both.
     */
    class FansAdapter extends BaseRecyclerAdapter<MyFansEntity> {

        public FansAdapter(Context context, List<MyFansEntity> datas, int resId) {
            super(context, datas, resId);
        }

        @Override
        public void convert(final RecyclerViewHolder holder, final MyFansEntity entity) {
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyFansActivity.this, UserInfoActivity.class);
                    intent.putExtra("user_id", entity.userid);
                    MyFansActivity.this.startActivity(intent);
                }
            });
            ImageLoader.getInstance().load(MyFansActivity.this, entity.avatar, (ImageView) holder.getView(R.id.iv_avatar), R.mipmap.img_load_default_60x60, R.mipmap.img_load_default_60x60);
            holder.setText(R.id.tv_nickname, entity.nickname);
            holder.setVisible(R.id.tv_hint, entity.is_focus == 1);
            // The index is taken from the holder when the control is tapped, and toggleFocus
            // checks it against fans before using it.
            holder.setOnClickListener(R.id.tv_hint, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFocus(holder.getItemPosition(), false);
                }
            });
            holder.setVisible(R.id.ll_focus, entity.is_focus == 0);
            holder.setOnClickListener(R.id.ll_focus, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFocus(holder.getItemPosition(), true);
                }
            });
        }
    }

    /**
     * 切换关注状态
     *
     * @param position
     * @param follow   true：关注，false：取关
     */
    private void toggleFocus(int position, boolean follow) {
        // 统计事件
        if (isSelf) {
            // The event is logged before the login check, so a tap by a logged-out user is counted
            // even though it only opens login.
            StatisticsManager.getInstance().trackEventKv("MineTab", "fansList", follow ? "idol" : "deleteIdol");
        } else {
            StatisticsManager.getInstance().trackEventKv("Up", "fansList", follow ? "idol" : "deleteIdol");
        }

        // A logged-out tap only opens LoginActivity for a result; no request is sent, so after
        // logging in the user must tap again.
        if (!UserSessionManager.getInstance().isUserLoggedIn()) {
            // 跳转登录
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, 101);
        } else {
            // Out-of-range indexes are ignored; in a 5-row list only 0 to 4 pass, and an empty
            // list rejects every index.
            if (fans == null || fans.size() == 0 || position < 0 || position > fans.size() - 1) {
                return;
            }

            this.position = position;

            // The overlay stays up until showFollowResult or showUnfollowResult hides it.
            loadView.setVisibility(View.VISIBLE);
            loadView.setState(1);

            if (follow) {
                presenter.follow(fans.get(this.position).userid);
            } else {
                presenter.unfollow(fans.get(this.position).userid);
            }
        }
    }

    /**
     * Hides the list and shows the overlay in state 1 before calling loadFans with refresh true;
     * showPaging, showEmpty or showError later replace that state.
     */
    private void loadData() {
        recyclerView.setVisibility(View.GONE);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(1);
        presenter.loadFans(true, userId);
    }

    /**
     * requestCode and resultCode are not checked, so isSelf is recomputed after any returned
     * activity, including a login that was cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 登录后重新判断是否是自己的粉丝列表
        isSelf = UserSessionManager.getInstance().isUserLoggedIn() && userId == UserSessionManager.getInstance().getCurrentUser().getUserId();
    }

    /**
     * presenter is null when initData finished early for a missing user id, hence the check; the
     * field is cleared after detach.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    /**
     * A failed refresh shows the error overlay only when no rows are loaded; with rows on screen
     * the old list stays and only the toast reports the failure. A failed load-more only ends
     * load-more, and errMsg is toasted in every case.
     */
    @Override
    public void showError(boolean refresh, String errMsg) {
        if (refresh) {
            recyclerView.refreshComplete(false, true);
            if (fans == null || fans.size() == 0) {
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(3);
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            recyclerView.loadMoreComplete(false, true);
        }
        ToastUtil.show(errMsg);
    }

    @Override
    public void showEmpty() {
        // No rows at all: the refresh ends with no more pages, the list is hidden and the empty
        // state set up in initView is shown.
        recyclerView.refreshComplete(true, false);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(2);
        recyclerView.setVisibility(View.GONE);

        // A nonzero count was passed in but the server returned no fans, so the two disagree and
        // FANS_COUNT_CHANGED is set.
        if (fansNum != -1 && fansNum != 0) {
            AppConstants.DataChangedFlags.FANS_COUNT_CHANGED = true;
        }
    }

    @Override
    public void showPaging(boolean refresh, boolean hasMore, int fansNum) {
        // A successful refresh clears the overlay and shows the list; a load-more only reports
        // completion with hasMore.
        if (refresh) {
            recyclerView.refreshComplete(true, hasMore);
            loadView.setState(4);
            loadView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.loadMoreComplete(true, hasMore);
        }
        // For example fans_num 5 from the intent and 7 reported here sets FANS_COUNT_CHANGED,
        // while 7 and 7 leaves it as it was; this code only ever sets it to true.
        if (this.fansNum >= 0 && this.fansNum != fansNum) {
            AppConstants.DataChangedFlags.FANS_COUNT_CHANGED = true;
        }
    }

    @Override
    public void showUsers(List<MyFansEntity> fansEntities) {
        // The shared list is emptied and refilled in place, so the adapter's reference stays
        // valid; only row references are copied, so later changes to the fansEntities list itself
        // do not reach the screen.
        fans.clear();
        fans.addAll(fansEntities);
        fansAdapter.setData(fans);
        adapterWrapper.notifyDataSetChanged();
    }

    @Override
    public void appendUsers(List<MyFansEntity> fansEntities) {
        // Rows already shown keep their indexes when a page is appended, so a pending position
        // still points at the same fan.
        fans.addAll(fansEntities);
        fansAdapter.setData(fans);
        adapterWrapper.notifyDataSetChanged();
    }

    @Override
    public void showFollowResult(boolean isSuccess, String message) {
        // The overlay raised by toggleFocus is hidden whatever the outcome; on success the row at
        // position is marked followed so its next bind shows the unfollow hint, and on failure
        // only the message is toasted.
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        if (isSuccess) {
            fans.get(position).is_focus = 1;
            fansAdapter.setData(fans);
            adapterWrapper.notifyDataSetChanged();
        } else {
            ToastUtil.show(message);
        }
    }

    @Override
    public void showUnfollowResult(boolean isSuccess, String message) {
        // Same pattern as showFollowResult, but success sets is_focus to 0 so the row shows the
        // follow button again.
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        if (isSuccess) {
            fans.get(position).is_focus = 0;
            fansAdapter.setData(fans);
            adapterWrapper.notifyDataSetChanged();
        } else {
            ToastUtil.show(message);
        }
    }

}
