/*
 * Shows the signed-in user's profile page: the avatar, the nickname, follow and fan counts, and
 * three paged lists of works, likes and material. A MinePresenter fetches the data and calls back
 * through the UserView methods. showXjUser and showUser fill the header, and showFollowCounts
 * updates only the two counts. onViewCreated must run initData before initViews, because the
 * ViewPager needs the adapter and the fragment list that initData builds. Header taps go through
 * one click handler, which sends signed-out users to the login screen. Each header action and each
 * tab selection is logged with the statistics manager.
 */
package com.alnolia.xijing.main.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.alnolia.base.core.UserSessionManager;
import com.alnolia.base.user.model.entity.UserEntity;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.R;
import com.alnolia.xijing.util.CountFormatter;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.app.BaseFragment;
import com.alnolia.xijing.main.model.entity.CollapsingToolbarLayoutState;
import com.alnolia.xijing.main.model.entity.XjUserEntity;
import com.alnolia.xijing.main.presenter.MinePresenter;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.user.user.view.MaterialListFragment;
import com.alnolia.xijing.user.user.view.MyFansActivity;
import com.alnolia.xijing.user.user.view.MyIdolActivity;
import com.alnolia.xijing.user.user.view.MyInfoActivity;
import com.alnolia.xijing.user.user.view.SettingActivity;
import com.alnolia.xijing.user.user.view.UserLikeFragment;
import com.alnolia.xijing.user.user.view.WorksListFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MineFragment extends BaseFragment implements View.OnClickListener, UserView {

    /**
     * Created in initData and released in onDestroyView, where the field is set back to null.
     */
    private MinePresenter presenter;
    private View toolbarView;
    private TextView toolbarNickname;

    /**
     * Takes the same avatar URL as the round avatar, loaded straight into this view rather than
     * through the bitmap target.
     */
    private ImageView avatarBg;
    private CircleImageView avatar;
    private TextView nickname;
    private TextView idolNum;
    private TextView fansNum;
    private TextView editInfoButton;

    private TextView worksTab;
    private View worksIndicator;
    private TextView likeTab;
    private View likeIndicator;
    private TextView materialTab;
    private View materialIndicator;

    private ViewPager viewPager;
    private MinePagerAdapter pagerAdapter;

    /**
     * Holds the three page fragments in pager order: works, likes, material; the tab click
     * handlers and selectTab rely on this order.
     */
    private List<Fragment> fragments;

    /**
     * A single reusable target, so every avatar load lands in the round avatar view and sets its
     * bitmap.
     */
    private SimpleTarget<Bitmap> avatarTarget;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData has to come first, because initViews hands pagerAdapter to the ViewPager.
        initData();
        initViews(view);
    }

    private void initData() {
        presenter = new MinePresenter(this);

        // Glide can deliver the bitmap at any time, so the check keeps it from writing to a view
        // that has not been bound yet.
        avatarTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                if (avatar != null) {
                    avatar.setImageBitmap(resource);
                }
            }
        };

        initFragments();
        pagerAdapter = new MinePagerAdapter(getChildFragmentManager());

        statsEnabled = true;
    }

    /**
     * The page fragments are built once with the current user's id. The signed-in user is read
     * right here, so a user must be present when the view is created.
     */
    private void initFragments() {
        Bundle bundle = new Bundle();
        bundle.putInt("user_id", UserSessionManager.getInstance().getCurrentUser().getUserId());
        bundle.putBoolean("is_main", true);

        // setArguments is given the very same Bundle object for all three pages, so they share one
        // arguments instance.
        fragments = new ArrayList<>();
        fragments.add(new WorksListFragment());
        fragments.add(new UserLikeFragment());
        fragments.add(new MaterialListFragment());

        for (Fragment fragment : fragments) {
            fragment.setArguments(bundle);
        }
    }

    private AppBarLayout appBar;
    /**
     * Remembers the last app bar state. The offset listener then changes the toolbar visibility
     * only when the state changes, not on every scroll frame.
     */
    private CollapsingToolbarLayoutState collapseState;

    private void initViews(View rootView) {
        appBar = (AppBarLayout) rootView.findViewById(R.id.app_bar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                // An offset of 0 means fully expanded. With a total scroll range of 300, an offset
                // of -300 is collapsed and -120 is INTERNEDIATE. Only the collapsed state shows
                // the compact toolbar with the nickname.
                if (verticalOffset == 0) {
                    if (collapseState != CollapsingToolbarLayoutState.EXPANDED) {
                        collapseState = CollapsingToolbarLayoutState.EXPANDED;
                        toolbarView.setVisibility(View.GONE);
                    }
                } else if (Math.abs(verticalOffset) >= layout.getTotalScrollRange()) {
                    if (collapseState != CollapsingToolbarLayoutState.COLLAPSED) {
                        toolbarView.setVisibility(View.VISIBLE);
                        collapseState = CollapsingToolbarLayoutState.COLLAPSED;
                    }
                } else {
                    if (collapseState != CollapsingToolbarLayoutState.INTERNEDIATE) {
                        toolbarView.setVisibility(View.GONE);
                        collapseState = CollapsingToolbarLayoutState.INTERNEDIATE;
                    }
                }
            }
        });

        toolbarView = rootView.findViewById(R.id.toolbar_tb);
        rootView.findViewById(R.id.iv_tb_setting).setOnClickListener(this);
        toolbarNickname = (TextView) rootView.findViewById(R.id.tv_tb_nickname);

        rootView.findViewById(R.id.iv_setting).setOnClickListener(this);

        avatarBg = (ImageView) rootView.findViewById(R.id.iv_avatar_bg);
        avatar = (CircleImageView) rootView.findViewById(R.id.iv_avatar);
        nickname = (TextView) rootView.findViewById(R.id.tv_nickname);

        idolNum = (TextView) rootView.findViewById(R.id.tv_idol_num);
        idolNum.setOnClickListener(this);
        rootView.findViewById(R.id.tv_idol_num_hint).setOnClickListener(this);
        fansNum = (TextView) rootView.findViewById(R.id.tv_fans_num);
        fansNum.setOnClickListener(this);
        rootView.findViewById(R.id.tv_fans_num_hint).setOnClickListener(this);
        editInfoButton = (TextView) rootView.findViewById(R.id.tv_edit_info);
        editInfoButton.setOnClickListener(this);

        worksTab = (TextView) rootView.findViewById(R.id.tv_works);
        // The page indices match the order of fragments. Changing the page fires onPageSelected,
        // which restyles the tabs.
        worksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        worksIndicator = rootView.findViewById(R.id.view_works);
        likeTab = (TextView) rootView.findViewById(R.id.tv_like);
        likeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        likeIndicator = rootView.findViewById(R.id.view_like);
        materialTab = (TextView) rootView.findViewById(R.id.tv_material);
        materialTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });
        materialIndicator = rootView.findViewById(R.id.view_material);

        viewPager = (ViewPager) rootView.findViewById(R.id.vp_content);
        // With three pages, a limit of 2 keeps every page alive, so lists are not rebuilt when
        // switching tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each button routed here needs a session, so signed-out users are sent to the login
        // screen and no event is logged.
        if (!UserSessionManager.getInstance().isUserLoggedIn()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }

        // The toolbar and header settings icons share one case, and each count shares a case with
        // its hint label, so both views in a pair behave the same.
        switch (view.getId()) {
            case R.id.iv_tb_setting:
            case R.id.iv_setting:
                StatisticsManager.getInstance().trackEventKv("MineTab", "mine", "setting");
                startActivity(new Intent(getContext(), SettingActivity.class));
                break;

            case R.id.tv_edit_info:
                StatisticsManager.getInstance().trackEventKv("MineTab", "mine", "changeInfo");
                startActivity(new Intent(getContext(), MyInfoActivity.class));
                break;

            case R.id.tv_idol_num:
            case R.id.tv_idol_num_hint:
                StatisticsManager.getInstance().trackEventKv("MineTab", "mine", "idol");
                Intent myFollowIntent = new Intent(getContext(), MyIdolActivity.class);
                myFollowIntent.putExtra("user_id", UserSessionManager.getInstance().getCurrentUser().getUserId());
                startActivity(myFollowIntent);
                break;

            case R.id.tv_fans_num:
            case R.id.tv_fans_num_hint:
                StatisticsManager.getInstance().trackEventKv("MineTab", "mine", "fans");
                // The fan count passed on comes from the cached JSON under xj_user_info, not from
                // the text shown. If parsing yields null, 0 is sent.
                String userInfo = PreferenceHelper.getInstance().getString("xj_user_info");
                XjUserEntity xjUserEntity = JsonParser.fromJson(userInfo, XjUserEntity.class);
                Intent myHotFansIntent = new Intent(getContext(), MyFansActivity.class);
                myHotFansIntent.putExtra("user_id", UserSessionManager.getInstance().getCurrentUser().getUserId());
                myHotFansIntent.putExtra("fans_num", xjUserEntity != null ? xjUserEntity.fans : 0);
                startActivity(myHotFansIntent);
                break;
        }
    }

    /**
     * Resets all three tabs to grey with their indicators hidden, then highlights the chosen one
     * and logs it. A position outside 0 to 2 leaves every tab unhighlighted.
     */
    private void selectTab(int position) {
        worksTab.setTextColor(getResources().getColor(R.color.color_a2a3a7));
        likeTab.setTextColor(getResources().getColor(R.color.color_a2a3a7));
        materialTab.setTextColor(getResources().getColor(R.color.color_a2a3a7));

        worksIndicator.setVisibility(View.INVISIBLE);
        likeIndicator.setVisibility(View.INVISIBLE);
        materialIndicator.setVisibility(View.INVISIBLE);

        switch (position) {
            case 0:
                StatisticsManager.getInstance().trackEventKv("MineTab", "mine", "worksTab");
                worksTab.setTextColor(getResources().getColor(R.color.color_f16384));
                worksIndicator.setVisibility(View.VISIBLE);
                break;
            case 1:
                StatisticsManager.getInstance().trackEventKv("MineTab", "mine", "likeTab");
                likeTab.setTextColor(getResources().getColor(R.color.color_f16384));
                likeIndicator.setVisibility(View.VISIBLE);
                break;
            case 2:
                StatisticsManager.getInstance().trackEventKv("MineTab", "mine", "materialTab");
                materialTab.setTextColor(getResources().getColor(R.color.color_f16384));
                materialIndicator.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A signed-out user gets the placeholder header right away and no presenter call is made.
        if (UserSessionManager.getInstance().isUserLoggedIn()) {
            loadUserInfo();
        } else {
            showUser(null);
        }
    }

    /**
     * Called when this fragment is shown or hidden among sibling fragments rather than resumed.
     * The data is reloaded each time it becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadUserInfo();
        }
    }

    private void loadUserInfo() {
        // When either flag is set, clear both and reload the user page
        if (AppConstants.DataChangedFlags.MY_FOLLOWS_CHANGED || AppConstants.DataChangedFlags.FANS_COUNT_CHANGED) {
            AppConstants.DataChangedFlags.MY_FOLLOWS_CHANGED = false;
            AppConstants.DataChangedFlags.FANS_COUNT_CHANGED = false;
            // Only the counts are refetched on this path, and the presenter replies through
            // showFollowCounts. Clearing the flags first means the next resume or show goes back
            // to a plain loadUser.
            presenter.loadFansNum(UserSessionManager.getInstance().getCurrentUser().getUserId());
        } else {
            // The false argument is the opposite of refreshUser's true. Only the presenter's code
            // decides what the flag changes.
            presenter.loadUser(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching stops presenter callbacks from reaching views that are gone. Setting the field
        // to null lets a second call skip the block.
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    /**
     * Relies on presenter, which is null after onDestroyView.
     */
    public void refreshUser() {
        presenter.loadUser(true);
    }

    @Override
    public void showXjUser(XjUserEntity xjUserEntity) {
        if (xjUserEntity != null) {
            // The placeholder id is given for both loading and error images. The round avatar gets
            // the bitmap through avatarTarget, and the background is filled directly.
            ImageLoader.getInstance().loadBitmap(getContext(), xjUserEntity.avatar, avatarTarget,
                    R.mipmap.img_load_default_60x60, R.mipmap.img_load_default_60x60);
            ImageLoader.getInstance().load((Object) getContext(), xjUserEntity.avatar, (Object) avatarBg);
            toolbarNickname.setText(xjUserEntity.nickname);
            nickname.setText(xjUserEntity.nickname);
            // Counts are shown only through this method or showFollowCounts. showUser never sets them
            // for a logged-in user.
            fansNum.setText(CountFormatter.formatCount(xjUserEntity.fans));
            idolNum.setText(CountFormatter.formatCount(xjUserEntity.idol));

            // Turns the button back to its signed-in style, undoing the login prompt that
            // showUser(null) sets.
            editInfoButton.setText(R.string.edit_info);
            editInfoButton.setTextColor(getResources().getColor(R.color.color_d1d3d9));
            editInfoButton.setBackground(getResources().getDrawable(R.drawable.mine_edit_info));
        }
    }

    @Override
    public void showUser(UserEntity user) {
        // A non-null user updates the avatar, nickname and button but leaves the counts as they
        // are.
        if (user != null) {
            ImageLoader.getInstance().loadBitmap(getContext(), user.getAvatar(), avatarTarget,
                    R.mipmap.img_load_default_60x60, R.mipmap.img_load_default_60x60);
            ImageLoader.getInstance().load((Object) getContext(), user.getAvatar(), (Object) avatarBg);
            toolbarNickname.setText(user.getNickname());
            nickname.setText(user.getNickname());

            editInfoButton.setText(R.string.edit_info);
            editInfoButton.setTextColor(getResources().getColor(R.color.color_d1d3d9));
            editInfoButton.setBackground(getResources().getDrawable(R.drawable.mine_edit_info));
        } else {
            // Signed-out state: counts become "0", the default avatar is set, and the button turns
            // into a login prompt. The app bar is expanded so this header is in view.
            toolbarNickname.setText(R.string.not_login);
            nickname.setText(R.string.login);
            idolNum.setText("0");
            fansNum.setText("0");
            avatar.setImageResource(R.mipmap.img_load_default_60x60);

            editInfoButton.setText(R.string.login_immediately);
            editInfoButton.setTextColor(getResources().getColor(R.color.white));
            editInfoButton.setBackground(getResources().getDrawable(R.drawable.red_gradient_corners38));
            appBar.setExpanded(true);
        }
    }

    @Override
    public void showFollowCounts(boolean success, int idols, int fans) {
        // Counts are written only when success is true. Otherwise the call leaves them
        // unchanged.
        if (success) {
            // CountFormatter applies the same formatting used in showXjUser.
            fansNum.setText(CountFormatter.formatCount(fans));
            idolNum.setText(CountFormatter.formatCount(idols));
        }
    }

    /**
     * Returns the prebuilt instances from fragments instead of creating new ones. getCount reports
     * 0 while the list is null, so the pager shows no pages until initFragments has run.
     */
    class MinePagerAdapter extends FragmentPagerAdapter {
        public MinePagerAdapter(FragmentManager fm) {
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
