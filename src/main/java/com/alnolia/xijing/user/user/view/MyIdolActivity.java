/*
 * Shows the paged idol list of the user whose id arrives in the user_id extra. On one's own list
 * each row has a delete control that confirms in a dialog and then unfollows; on another user's
 * list each row toggles follow or unfollow according to is_focus. IdolPresenter is created in
 * initData, and results come back through the MyIdolView callbacks, which fill the shared idols
 * list and switch between the list and the LoadBaseView overlay. Unfollow and delete store their
 * row in position and follow stores it in focusPosition, so the result callbacks know which row to
 * update.
 */
package com.alnolia.xijing.user.user.view;

import android.content.Context;
import android.content.DialogInterface;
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
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.common.widget.refresh.recyclerview.BaseRecyclerAdapter;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.user.user.model.entity.MyIdolEntity;
import com.alnolia.xijing.user.user.presenter.IdolPresenter;

import java.util.ArrayList;
import java.util.List;

public class MyIdolActivity extends KankanBaseStartupActivity implements MyIdolView {

    private IdolPresenter presenter;

    private LoadBaseView loadView;
    private XRecyclerView recyclerView;
    private IdolAdapter idolAdapter;
    private WrapperAdapter adapterWrapper;

    /**
     * Created on the first delete and reused afterwards; onDestroy dismisses and drops it.
     */
    private CommonDialog deleteDialog;

    private int userId;
    /**
     * Recomputed by onActivityResult; IdolAdapter reads it on every bind to pick delete mode or
     * follow controls, and row taps read it for the statistics category.
     */
    private boolean isSelf = false;

    private List<MyIdolEntity> idols = new ArrayList<>();
    /**
     * Row targeted by unfollow or delete. showUnfollowResult and the delete dialog read it.
     */
    private int position = -1;
    /**
     * Row of the pending follow, -1 until the first one; it is separate from position, so an
     * unfollow or delete tap while a follow is pending does not move where the follow result
     * lands.
     */
    private int focusPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar();
        setContentView(R.layout.activity_my_idol);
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

        if (userId == 0) {
            finish();
            return;
        }

        // 判断是否是自己的偶像列表
        isSelf = UserSessionManager.getInstance().isUserLoggedIn() && userId == UserSessionManager.getInstance().getCurrentUser().getUserId();

        presenter = new IdolPresenter(this);

        // idols goes to the adapter once and is only changed in place afterwards, so the adapter
        // and the result callbacks see the same rows.
        idolAdapter = new IdolAdapter(this, idols, R.layout.adapter_my_idol);
        adapterWrapper = new WrapperAdapter(idolAdapter);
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
        ((TextView) findViewById(R.id.tv_title)).setText(isSelf ? R.string.my_idol : R.string.ta_idol);

        recyclerView = (XRecyclerView) findViewById(R.id.xrv_content);
        recyclerView.setXRecyclerViewListener(new XRecyclerView.XRecyclerViewListener() {
            @Override
            public void onRefresh() {
                presenter.loadIdols(true, userId);
            }

            @Override
            public void onLoadMore() {
                presenter.loadIdols(false, userId);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapterWrapper);

        loadView = (LoadBaseView) findViewById(R.id.view_base);
        // The empty-state image and text follow isSelf as it stands now and are not reset when
        // onActivityResult changes it.
        if (isSelf) {
            loadView.setEmptyInfo(R.mipmap.mine_no_ido, getResources().getString(R.string.mine_no_ido_hint), "");
        } else {
            loadView.setEmptyInfo(R.mipmap.ta_no_ido, getResources().getString(R.string.ta_no_ido_hint), "");
        }

        loadView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    /**
     * isSelf is read each time a row binds, so rows rebound after onActivityResult changes it
     * switch between delete mode and follow controls.
     */
    class IdolAdapter extends BaseRecyclerAdapter<MyIdolEntity> {

        public IdolAdapter(Context context, List<MyIdolEntity> datas, int resId) {
            super(context, datas, resId);
        }

        @Override
        public void convert(final RecyclerViewHolder holder, final MyIdolEntity entity) {
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 统计事件
                    if (isSelf) {
                        // The statistics category follows isSelf at tap time; the tap then opens
                        // UserInfoActivity for this row's user id.
                        StatisticsManager.getInstance().trackEventKv("MineTab", "idolList", "item");
                    } else {
                        StatisticsManager.getInstance().trackEventKv("Up", "idolList", "item");
                    }

                    Intent intent = new Intent(MyIdolActivity.this, UserInfoActivity.class);
                    intent.putExtra("user_id", entity.userid);
                    MyIdolActivity.this.startActivity(intent);
                }
            });
            ImageLoader.getInstance().load(MyIdolActivity.this, entity.avatar, (ImageView) holder.getView(R.id.iv_avatar), R.mipmap.img_load_default_60x60, R.mipmap.img_load_default_60x60);
            holder.setText(R.id.tv_nickname, entity.nickname);
            if (isSelf) {
                // Own list: every row shows the hint as a delete control and hides the follow
                // button, whatever is_focus holds.
                holder.setVisible(R.id.tv_hint, true);
                holder.setVisible(R.id.ll_focus, false);
                holder.setOnClickListener(R.id.tv_hint, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteIdol(holder.getItemPosition());
                    }
                });
            } else {
                // Another user's list: exactly one of unfollow (is_focus 1) and follow (is_focus
                // 0) is visible, and any other value hides both.
                holder.setVisible(R.id.tv_hint, entity.is_focus == 1);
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
    }

    /**
     * 创建删除偶像dialog
     */
    private void createDeleteDialog() {
        deleteDialog = CommonDialog.create(this)
                .setTitle(R.string.tips)
                .setMessage(R.string.delete_idol_hint)
                .setMessageColor(getResources().getColor(R.color.color_999999))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position is read when OK is tapped, so it is the row set by the
                        // deleteIdol call that opened the dialog; the overlay stays until
                        // showUnfollowResult hides it.
                        loadView.setVisibility(View.VISIBLE);
                        loadView.setState(1);
                        presenter.unfollow(idols.get(position).userid);
                    }
                })
                .setPositiveColor(getResources().getColor(R.color.color_f16384))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeColor(getResources().getColor(R.color.color_c8c8c8));
    }

    /**
     * 删除偶像
     *
     * @param position
     */
    private void deleteIdol(int position) {
        // 统计事件
        StatisticsManager.getInstance().trackEventKv("MineTab", "idolList", "deleteIdol");

        if (!UserSessionManager.getInstance().isUserLoggedIn()) {
            // 跳转登录
            Intent intent = new Intent(this, LoginActivity.class);
            // Unlike toggleFocus this opens login without asking for a result, so onActivityResult
            // does not run and isSelf is not recomputed on this path; the event above is logged
            // either way.
            startActivity(intent);
        } else {
            // Out-of-range indexes are ignored; in a 3-row list only 0 to 2 pass, and an empty
            // list rejects every index.
            if (idols == null || idols.size() == 0 || position < 0 || position > idols.size() - 1) {
                return;
            }

            this.position = position;

            // The dialog is built on the first delete only; later deletes show the same one with
            // the new position.
            if (deleteDialog == null) {
                createDeleteDialog();
            }
            deleteDialog.show();
        }
    }

    /**
     * 切换关注状态
     *
     * @param position
     * @param follow   true：关注，false：取关
     */
    private void toggleFocus(int position, boolean follow) {
        // A logged-out tap opens login for a result, whose return recomputes isSelf; nothing is
        // logged or sent, so the user taps again afterwards.
        if (!UserSessionManager.getInstance().isUserLoggedIn()) {
            // 跳转登录
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, 101);
        } else {
            if (idols == null || idols.size() == 0 || position < 0 || position > idols.size() - 1) {
                return;
            }

            // The overlay covers the list until showFollowResult or showUnfollowResult hides it;
            // the event for each direction is logged only after the login and bounds checks pass.
            loadView.setVisibility(View.VISIBLE);
            loadView.setState(1);

            if (follow) {
                // 统计事件
                StatisticsManager.getInstance().trackEventKv("Up", "idolList", "idol");
                // Only follow writes focusPosition, and showFollowResult reads it.
                focusPosition = position;
                presenter.follow(idols.get(this.focusPosition).userid);
            } else {
                // 统计事件
                StatisticsManager.getInstance().trackEventKv("Up", "idolList", "deleteIdol");
                // Unfollow shares position with delete; both end in showUnfollowResult, which uses
                // isSelf at that moment to remove the row or just mark it unfollowed.
                this.position = position;
                presenter.unfollow(idols.get(this.position).userid);
            }
        }
    }

    /**
     * Hides the list and shows the overlay in state 1 before calling loadIdols with refresh true;
     * showPaging, showEmpty or showError later replace that state.
     */
    private void loadData() {
        recyclerView.setVisibility(View.GONE);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(1);
        presenter.loadIdols(true, userId);
    }

    /**
     * requestCode and resultCode are not checked, so isSelf is recomputed after any returned
     * activity, including a cancelled login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 登录后重新判断是否是自己的偶像列表
        isSelf = UserSessionManager.getInstance().isUserLoggedIn() && userId == UserSessionManager.getInstance().getCurrentUser().getUserId();
    }

    /**
     * The dialog is dismissed before the presenter is detached; deleteDialog is null if no delete
     * was ever tapped and presenter is null after a missing user id, hence both checks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    /**
     * A failed refresh shows the error overlay only when no rows are loaded, otherwise the old
     * list stays; a failed load-more only ends load-more. errMsg is toasted in every case.
     */
    @Override
    public void showError(boolean refresh, String errMsg) {
        if (refresh) {
            recyclerView.refreshComplete(false, true);
            if (idols == null || idols.size() == 0) {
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
        // Also reached from showUnfollowResult after the last row is deleted, so it runs outside a
        // load as well; it ends the refresh with no more pages and shows the empty state from
        // initView.
        recyclerView.refreshComplete(true, false);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(2);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void showPaging(boolean refresh, boolean hasMore) {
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
    }

    @Override
    public void showUsers(List<MyIdolEntity> idolEntities) {
        // The list is replaced in place so the adapter's reference stays valid; only row
        // references are copied from idolEntities.
        idols.clear();
        idols.addAll(idolEntities);
        idolAdapter.setData(idols);
        adapterWrapper.notifyDataSetChanged();
    }

    @Override
    public void appendUsers(List<MyIdolEntity> idolEntities) {
        // Appending keeps existing indexes, so a pending position or focusPosition still names the
        // same row.
        idols.addAll(idolEntities);
        idolAdapter.setData(idols);
        adapterWrapper.notifyDataSetChanged();
    }

    @Override
    public void showFollowResult(boolean isSuccess, String message) {
        // The overlay from toggleFocus is hidden whatever the outcome; on failure only the message
        // is toasted.
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        if (isSuccess) {
            // A refresh that shortens the list while a follow is pending can make focusPosition
            // invalid, so it is checked against the current list first.
            if (focusPosition >= 0 && focusPosition < idols.size()) {
                idols.get(focusPosition).is_focus = 1;
            }
            idolAdapter.setData(idols);
            adapterWrapper.notifyDataSetChanged();
        } else {
            ToastUtil.show(message);
        }
    }

    @Override
    public void showUnfollowResult(boolean isSuccess, String message) {
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        if (isSuccess) {
            // On success in own-list mode the row at position is removed and later rows shift up;
            // for example deleting index 0 of a 1-row list leaves it empty, so showEmpty switches
            // to the empty overlay.
            if (isSelf) {
                idols.remove(position);
                if (idols.isEmpty()) {
                    showEmpty();
                }
            } else {
                // Another user's list keeps the row and sets is_focus to 0, so its next bind shows
                // the follow button.
                idols.get(position).is_focus = 0;
            }
            // The adapter is notified even after showEmpty, so it reflects the shortened or
            // emptied list.
            idolAdapter.setData(idols);
            adapterWrapper.notifyDataSetChanged();
        } else {
            ToastUtil.show(message);
        }
    }

}
