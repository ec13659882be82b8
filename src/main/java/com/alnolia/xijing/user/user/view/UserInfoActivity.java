/*
 * Shows one user's profile: avatar, nickname, idol and fan counts, a follow button repeated in the
 * collapsing toolbar, and a works/likes ViewPager. The "user_id" extra drives everything: initData
 * reads it and finishes at once when it is missing. Otherwise loadUserInfo asks UserCountPresenter
 * for the profile, and the presenter answers through the UserProfileView callbacks. showUserInfo
 * fills the header and creates the two tab fragments only once data exists. Follow toggles and
 * count reloads update both the screen and the cached userEntity. On leaving, the follow state
 * goes back to the caller as the activity result.
 */
package com.alnolia.xijing.user.user.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.util.CountFormatter;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.main.model.entity.CollapsingToolbarLayoutState;
import com.alnolia.xijing.main.model.entity.XjUserEntity;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.user.user.presenter.UserCountPresenter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * description :用户信息界面
 */
public class UserInfoActivity extends KankanBaseStartupActivity implements View.OnClickListener, UserProfileView {

    /**
     * Opens the profile with startActivityForResult, so the caller gets the "user_focus_state"
     * extra from finishWithResult back under request code 109.
     */
    public static void start(Activity activity, int userId) {
        Intent intent = new Intent(activity, UserInfoActivity.class);
        intent.putExtra("user_id", userId);
        activity.startActivityForResult(intent, 109);
    }

    /**
     * Created in initData and detached in onDestroy; every network request and every callback to
     * this activity goes through it.
     */
    private UserCountPresenter presenter;

    private View coordinatorView;

    //用户信息加载界面
    private LoadBaseView loadView;

    //toolbar 相关控件
    private View toolbarView;
    private TextView toolbarNickname;
    private LinearLayout toolbarFocusLayout;
    private ImageView toolbarFocusIcon;
    private TextView toolbarFocusText;

    private ImageView avatarBg;
    private CircleImageView avatarView;
    private TextView nicknameView;
    private TextView idolNumView;
    private TextView fansNumView;
    private LinearLayout focusLayout;
    private ImageView focusIcon;
    private TextView focusText;

    private TextView worksTab;
    private View worksIndicator;
    private TextView likeTab;
    private View likeIndicator;

    private ViewPager viewPager;

    /**
     * Starts empty so the pager shows no pages; initFragments fills it after the first successful
     * profile load.
     */
    private List<Fragment> fragments;
    private UserInfoPagerAdapter pagerAdapter;

    //标记被浏览的用户是不是本人
    private boolean isSelf = false;

    //标记被浏览的id
    private int userId;

    //当前显示的用户实体
    private XjUserEntity userEntity;

    //标记Collapsing Toolbar目前处于什么状态
    private CollapsingToolbarLayoutState collapseState;

    /**
     * Order matters: initData reads the id and creates presenter and pagerAdapter,
     * initView binds that adapter to the ViewPager, and only then does loadUserInfo call the
     * presenter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData can call finish(), so the isFinishing check must come before initView, which
        // binds pagerAdapter, and before loadUserInfo, which needs presenter; neither exists on
        // that path.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initData();
        if (isFinishing()) {
            return;
        }
        initView();
        loadUserInfo();
    }

    private void initData() {
        // -1 marks a missing extra, so an intent without "user_id" closes the screen instead of
        // loading an id that does not exist.
        userId = getIntent().getIntExtra("user_id", -1);
        if (userId == -1) {
            finish();
        } else {
            // Viewing your own profile turns on the count reload in onResume and the "fans_num"
            // extra when opening the fans list.
            if (userId == UserSessionManager.getInstance().getCurrentUser().getUserId()) {
                isSelf = true;
            }

            presenter = new UserCountPresenter(this);
            fragments = new ArrayList<>();
            pagerAdapter = new UserInfoPagerAdapter(getSupportFragmentManager());
            trackPageEnabled = false;
        }

    }


    private void initView() {
        //加载控件初始化
        loadView = (LoadBaseView) findViewById(R.id.view_base);
        // Retrying re-runs the full profile load rather than a partial one.
        loadView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUserInfo();
            }
        });

        coordinatorView = findViewById(R.id.coordinator);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        // Classifies the app bar offset into three states; for example, with a scroll range of
        // 300, an offset of 0 is expanded, -150 is intermediate and -300 is collapsed. The compact
        // toolbar is visible only when collapsed. The collapseState checks make setVisibility run
        // once per state change instead of on every scroll frame.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                //展开状态
                if (verticalOffset == 0) {
                    if (collapseState != CollapsingToolbarLayoutState.EXPANDED) {
                        collapseState = CollapsingToolbarLayoutState.EXPANDED;//修改状态标记为展开
                        toolbarView.setVisibility(View.GONE);//隐藏titlebar
                    }
                } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                    //折叠状态
                    if (collapseState != CollapsingToolbarLayoutState.COLLAPSED) {
                        toolbarView.setVisibility(View.VISIBLE);//显示titlebar
                        collapseState = CollapsingToolbarLayoutState.COLLAPSED;//修改状态标记为折叠
                    }
                } else {
                    //中间状态
                    if (collapseState != CollapsingToolbarLayoutState.INTERNEDIATE) {
                        //隐藏titlebar
                        toolbarView.setVisibility(View.GONE);
                        collapseState = CollapsingToolbarLayoutState.INTERNEDIATE;//修改状态标记为中间
                    }

                }

            }
        });

        toolbarView = findViewById(R.id.toolbar_tb);

        findViewById(R.id.iv_tb_back).setOnClickListener(this);
        toolbarNickname = (TextView) findViewById(R.id.tv_tb_nickname);
        toolbarFocusLayout = (LinearLayout) findViewById(R.id.ll_tb_focus);
        toolbarFocusLayout.setOnClickListener(this);
        toolbarFocusIcon = (ImageView) findViewById(R.id.iv_tb_focus);
        toolbarFocusText = (TextView) findViewById(R.id.tv_tb_focus);

        findViewById(R.id.iv_back).setOnClickListener(this);
        avatarBg = (ImageView) findViewById(R.id.iv_avatar_bg);
        avatarView = (CircleImageView) findViewById(R.id.iv_avatar);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);

        idolNumView = (TextView) findViewById(R.id.tv_idol_num);
        idolNumView.setOnClickListener(this);
        findViewById(R.id.tv_idol_num_hint).setOnClickListener(this);

        fansNumView = (TextView) findViewById(R.id.tv_fans_num);
        fansNumView.setOnClickListener(this);
        findViewById(R.id.tv_fans_num_hint).setOnClickListener(this);

        focusLayout = (LinearLayout) findViewById(R.id.ll_focus);
        focusLayout.setOnClickListener(this);
        focusIcon = (ImageView) findViewById(R.id.iv_focus);
        focusText = (TextView) findViewById(R.id.tv_focus);

        worksTab = (TextView) findViewById(R.id.tv_works);
        worksTab.setOnClickListener(this);
        worksIndicator = findViewById(R.id.view_works);

        likeTab = (TextView) findViewById(R.id.tv_like);
        likeTab.setOnClickListener(this);
        likeIndicator = findViewById(R.id.view_like);

        viewPager = (ViewPager) findViewById(R.id.vp_content);
        // The adapter reports zero pages until initFragments fills the list, so binding it this
        // early is harmless.
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step with swipes as well as with tab clicks.
                switchTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void initFragments() {
        // The empty-list guard makes this run once, so later profile reloads reuse the existing
        // fragments and do not rebuild them.
        if (fragments == null || fragments.size() == 0) {
            // Both fragments share this Bundle. "is_main" is false, so they list the viewed user's
            // content and not the signed-in user's.
            Bundle bundle = new Bundle();
            bundle.putInt("user_id", userId);
            bundle.putBoolean("is_main", false);
            fragments = new ArrayList<>();
            fragments.add(new WorksListFragment());
            fragments.add(new UserLikeFragment());

            for (Fragment f : fragments) {
                f.setArguments(bundle);
            }

            // Without this notify, the pager would keep the count of 0 it read when the list was
            // empty.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only your own profile reacts to these global flags. Both flags are cleared before the
        // reload, so one change triggers at most one loadCounts call, however many resumes follow.
        if (isSelf) {
            if (AppConstants.DataChangedFlags.MY_FOLLOWS_CHANGED || AppConstants.DataChangedFlags.FANS_COUNT_CHANGED) {
                AppConstants.DataChangedFlags.MY_FOLLOWS_CHANGED = false;
                AppConstants.DataChangedFlags.FANS_COUNT_CHANGED = false;
                presenter.loadCounts(userId);
            }
        }
    }

    //加载用户信息
    private void loadUserInfo() {
        // The content stays hidden until showContent. On failure showLoadError keeps it hidden and
        // shows only the error state.
        coordinatorView.setVisibility(View.GONE);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(1);

        presenter.loadUserInfo(userId);
    }

    //关注/取关操作
    private void toggleFocus() {
        // Guests are sent to login instead of following. Before the profile has loaded, userEntity
        // is null and the tap does nothing.
        if (!UserSessionManager.getInstance().isUserLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            if (userEntity != null) {
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1);

                // The cached isfoucs flag picks the request: 1 sends an unfollow, and anything
                // else sends a follow.
                if (userEntity.isfoucs == 1) {
                    StatisticsManager.getInstance().trackEventKv("Up", "up", "deleteIdol");
                    presenter.unfollow(userId);
                } else {
                    StatisticsManager.getInstance().trackEventKv("Up", "up", "idol");
                    presenter.follow(userId);
                }
            }

        }
    }

    private void switchTab(int position) {
        // Both tabs are reset to grey first, then only the selected one is highlighted. A position
        // other than 0 or 1 leaves both grey.
        worksTab.setTextColor(getResources().getColor(R.color.color_a2a3a7));
        likeTab.setTextColor(getResources().getColor(R.color.color_a2a3a7));
        worksIndicator.setVisibility(View.INVISIBLE);
        likeIndicator.setVisibility(View.INVISIBLE);
        switch (position) {
            case 0:
                StatisticsManager.getInstance().trackEventKv("Up", "up", "worksTab");
                worksTab.setTextColor(getResources().getColor(R.color.color_f16384));
                worksIndicator.setVisibility(View.VISIBLE);
                break;
            case 1:
                StatisticsManager.getInstance().trackEventKv("Up", "up", "likeTab");
                likeTab.setTextColor(getResources().getColor(R.color.color_f16384));
                likeIndicator.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Both copies of the follow button, in the header and in the collapsed toolbar, are always set
     * together so they never disagree.
     */
    private void updateFocusView(boolean focused) {
        if (focused) {
            //取关按钮显示
            toolbarFocusLayout.setBackgroundResource(R.drawable.my_idol_focused_bg);
            toolbarFocusIcon.setVisibility(View.GONE);
            toolbarFocusText.setTextColor(getResources().getColor(R.color.color_d1d3d9));
            toolbarFocusText.setText(getResources().getString(R.string.focused));

            focusLayout.setBackgroundResource(R.drawable.my_idol_focused_bg);
            focusIcon.setVisibility(View.GONE);
            focusText.setTextColor(getResources().getColor(R.color.color_d1d3d9));
            focusText.setText(getResources().getString(R.string.focused));
        } else {
            //关注按钮显示
            toolbarFocusLayout.setBackgroundResource(R.drawable.red_gradient_corners38);
            toolbarFocusIcon.setVisibility(View.VISIBLE);
            toolbarFocusText.setTextColor(getResources().getColor(R.color.color_fefefe));
            toolbarFocusText.setText(getResources().getString(R.string.focus));

            focusLayout.setBackgroundResource(R.drawable.red_gradient_corners38);
            focusIcon.setVisibility(View.VISIBLE);
            focusText.setTextColor(getResources().getColor(R.color.color_fefefe));
            focusText.setText(getResources().getString(R.string.focus));
        }
    }

    //修改返回时的界面刷新
    private void finishWithResult() {
        // When the profile never loaded, no result is set, and the caller gets the default
        // canceled result with no extras.
        if (userEntity != null) {
            Intent data = new Intent();
            data.putExtra("user_focus_state", userEntity.isfoucs);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an activity that finished early in initData without
        // creating a presenter.
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.iv_back:
            case R.id.iv_tb_back:
                finishWithResult();
                break;

            //关注
            case R.id.ll_focus:
            case R.id.ll_tb_focus:
                toggleFocus();
                break;

            //粉丝页面跳转
            case R.id.tv_fans_num:
            case R.id.tv_fans_num_hint:
                StatisticsManager.getInstance().trackEventKv("Up", "up", "fansNum");
                Intent intent2 = new Intent(UserInfoActivity.this, MyFansActivity.class);
                intent2.putExtra("user_id", userId);
                // Only for your own profile is the current fan count handed to the fans list.
                if (isSelf) {
                    intent2.putExtra("fans_num", userEntity.fans);
                }
                startActivity(intent2);
                break;

            //偶像界面跳转
            case R.id.tv_idol_num:
            case R.id.tv_idol_num_hint:
                StatisticsManager.getInstance().trackEventKv("Up", "up", "idolNum");
                Intent intent1 = new Intent(UserInfoActivity.this, MyIdolActivity.class);
                intent1.putExtra("user_id", userId);
                startActivity(intent1);
                break;

            //作品tab
            case R.id.tv_works:
                // Selecting a page fires onPageSelected, and that updates the tab highlight
                // through switchTab.
                viewPager.setCurrentItem(0);
                break;

            //喜欢tab
            case R.id.tv_like:
                viewPager.setCurrentItem(1);
                break;
        }

    }

    @Override
    public void showLoadError(String message) {
        // The header stays hidden because loadUserInfo hid it; the retry view on this state calls
        // loadUserInfo again.
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(3);

        ToastUtil.show(message);
    }

    @Override
    public void showContent() {
        coordinatorView.setVisibility(View.VISIBLE);
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
    }

    @Override
    public void showUserInfo(XjUserEntity userEntity) {
        // A null entity is ignored, so the screen keeps whatever loading or error state it had.
        if (userEntity != null) {
            this.userEntity = userEntity;
            //展示加载成功的数据
            ImageLoader.getInstance().load(this, userEntity.avatar, avatarView, R.mipmap.img_load_default_60x60, R.mipmap.img_load_default_60x60);
            ImageLoader.getInstance().load(this, userEntity.avatar, avatarBg);
            toolbarNickname.setText(userEntity.nickname);
            nicknameView.setText(userEntity.nickname);
            fansNumView.setText(CountFormatter.formatCount(userEntity.fans));
            idolNumView.setText(CountFormatter.formatCount(userEntity.idol));
            //根据是否已经关注显示按钮
            updateFocusView(userEntity.isfoucs == 1);

            //数据准备就绪， 加载Fragment
            initFragments();
        }
    }

    @Override
    public void onFocusResult(boolean isSucc, boolean action, String errMsg) {
        loadView.setState(4);
        loadView.setVisibility(View.GONE);

        if (isSucc) {
            // On success the button, the cached isfoucs flag and the fan count all change. For
            // example, following a user with 10 fans shows 11, and unfollowing then shows 10
            // again. On failure only a toast appears and nothing else changes.
            updateFocusView(action);
            if (userEntity != null) {
                userEntity.isfoucs = action ? 1 : 0;
            }
            if (action) {
                //进行了关注操作
                updateCounts(userEntity.idol, userEntity.fans + 1);
            } else {
                //进行了取关操作
                updateCounts(userEntity.idol, userEntity.fans - 1);
            }

        } else {
            ToastUtil.show(errMsg);
        }
    }

    @Override
    public void onCountsResult(boolean isSucc, int idol, int fans) {
        // A failed count reload is silent and leaves the numbers already shown.
        if (isSucc) {
            updateCounts(idol, fans);
        }

    }

    /**
     * Once userEntity has loaded, writing into it keeps later follow toggles and the "fans_num"
     * extra consistent with the screen.
     */
    public void updateCounts(int idol, int fans) {
        if (userEntity != null) {
            userEntity.fans = fans;
            userEntity.idol = idol;
        }
        fansNumView.setText(CountFormatter.formatCount(fans));
        idolNumView.setText(CountFormatter.formatCount(idol));
    }

    /**
     * Reads the activity's fragments field on every call, so the page count follows the list that
     * initFragments assigns.
     */
    class UserInfoPagerAdapter extends FragmentPagerAdapter {

        public UserInfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }
    }
}
