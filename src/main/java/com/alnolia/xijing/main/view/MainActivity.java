/*
 * Runs the app's main screen: a home feed tab and a "mine" tab, each backed by a fragment, plus a
 * comment panel overlaid in its own container. onCreate builds the presenter first, because the
 * home fragment's arguments need the statistics source it reads from the intent; it then attaches
 * the fragments and wires the tab buttons. Tab clicks, new intents and back presses go through
 * MainPresenter.setCurrentTab. The onPositionChanged callback swaps icons, fragments, the
 * screen-on flag and playback. The arrays tabViews, normalIcons, checkedIcons and fragments share
 * indexes: 0 is home and 1 is mine.
 */
package com.alnolia.xijing.main.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.magicwindow.Session;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.base.login.callback.LoginListener;
import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.comment.view.CommentFragment;
import com.alnolia.xijing.main.presenter.MainPresenter;
import com.alnolia.xijing.material.view.MaterialChoiceActivity;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.update.view.UpdateDialogView;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends KankanBaseStartupActivity implements LoginListener,
        CommentFragment.CommentListener, HomeFragment.CommentListener, AdapterPositionListener {

    protected MainPresenter presenter;
    private ImageView homeTab;
    private ImageView mineTab;
    private FrameLayout commentContainer;
    private CommonDialog quitDialog;
    /**
     * Filled in initViews and indexed by tab position, so its order must match the icon arrays and
     * the fragments array.
     */
    private ImageView[] tabViews = new ImageView[2];
    private int[] normalIcons = {R.mipmap.home_icon_normal, R.mipmap.mine_icon_normal};
    private int[] checkedIcons = {R.mipmap.home_icon_check, R.mipmap.mine_icon_check};
    private HomeFragment homeFragment;
    private MineFragment mineFragment;
    private Fragment[] fragments;
    /**
     * Initialised at construction, so the same manager instance serves every transaction in this
     * activity.
     */
    private FragmentManager fragmentManager = getSupportFragmentManager();
    private CommentFragment commentFragment;
    private View shadeView;
    /**
     * The launch intent's "statistics_from" extra, or "UNKNOW" when it is absent or empty; it is
     * passed to the home fragment as an argument.
     */
    private String statisticsFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        // The presenter and statisticsFrom must exist before initFragments builds the home
        // fragment's arguments and before handleIntent runs below.
        initPresenter();
        initFragments(savedInstanceState);
        initViews();

        UpdateDialogView.getInstance().checkUpdate(true);
        UpdateDialogView.getInstance().initDialog(this);

        StatisticsManager.getInstance().flush();

        presenter.handleIntent(this, getIntent());
    }

    private void initPresenter() {
        presenter = new MainPresenter(this);
        trackPageEnabled = false;
        statisticsFrom = getIntent().getStringExtra("statistics_from");
        if (TextUtils.isEmpty(statisticsFrom)) {
            statisticsFrom = "UNKNOW";
        }
    }

    private void initFragments(Bundle savedInstanceState) {
        // After a restore, the fragment manager has already recreated the fragments under their
        // class-name tags. Looking them up avoids adding a second copy, and a fragment is only
        // created anew when no tagged instance is found.
        if (savedInstanceState == null) {
            homeFragment = new HomeFragment();
            Bundle args = new Bundle();
            args.putString("statistics_from", statisticsFrom);
            homeFragment.setArguments(args);

            mineFragment = new MineFragment();
            commentFragment = new CommentFragment();
        } else {
            homeFragment = (HomeFragment) fragmentManager.findFragmentByTag(HomeFragment.class.getName());
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
                Bundle args = new Bundle();
                args.putString("statistics_from", statisticsFrom);
                homeFragment.setArguments(args);
            }

            mineFragment = (MineFragment) fragmentManager.findFragmentByTag(MineFragment.class.getName());
            if (mineFragment == null) {
                mineFragment = new MineFragment();
            }

            commentFragment = (CommentFragment) fragmentManager.findFragmentByTag(CommentFragment.class.getName());
            if (commentFragment == null) {
                commentFragment = new CommentFragment();
            }
        }

        homeFragment.setCommentListener(this);
        fragments = new Fragment[]{homeFragment, mineFragment};
        // Every tab fragment is first hidden, whether newly added or restored, so exactly one tab
        // is visible once index 0 is shown below.
        for (Fragment fragment : fragments) {
            if (fragment.isAdded()) {
                fragmentManager.beginTransaction().hide(fragment).commit();
            } else {
                fragmentManager.beginTransaction().add(R.id.fl_content, fragment, fragment.getClass().getName()).hide(fragment).commit();
            }
        }
        fragmentManager.beginTransaction().show(fragments[0]).commit();

        // The comment fragment stays shown inside fl_comment; whether the panel is visible is
        // controlled by the commentContainer's visibility instead.
        commentFragment.setCommentListener(this);
        if (commentFragment.isAdded()) {
            fragmentManager.beginTransaction().show(commentFragment).commit();
        } else {
            fragmentManager.beginTransaction().add(R.id.fl_comment, commentFragment, commentFragment.getClass().getName()).show(commentFragment).commit();
        }
    }

    private void initViews() {
        homeTab = (ImageView) findViewById(R.id.iv_home);
        homeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks only pass the tab index to the presenter; the visible switch happens when
                // onPositionChanged is called back.
                presenter.setCurrentTab(0, MainActivity.this);
            }
        });
        tabViews[0] = homeTab;

        mineTab = (ImageView) findViewById(R.id.iv_mine);
        mineTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.setCurrentTab(1, MainActivity.this);
            }
        });
        tabViews[1] = mineTab;

        commentContainer = (FrameLayout) findViewById(R.id.fl_comment);

        findViewById(R.id.iv_material).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is suspended before leaving for material choice, so the feed does not
                // keep playing behind the new activity.
                if (homeFragment != null) {
                    homeFragment.suspendPlayback();
                }
                MainActivity.this.startActivity(new Intent(MainActivity.this, MaterialChoiceActivity.class));
            }
        });

        shadeView = findViewById(R.id.view_shade);
    }

    private void createQuitDialog() {
        quitDialog = CommonDialog.create(this)
                .setTitle(R.string.tips)
                .setMessage(R.string.quit_hint)
                .setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The analytics SDKs are told about the process kill before
                        // System.exit(0), because nothing runs after the exit.
                        finish();
                        Session.onKillProcess();
                        MobclickAgent.onKillProcess(MainActivity.this);
                        System.exit(0);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and cleared only in onDestroy, so login results reach this
        // activity while it is in front.
        UserSessionManager.getInstance().setLoginListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            // The default -1 means the extra is missing; any non-negative value switches tabs
            // directly. Otherwise the intent goes to the presenter the same way as in onCreate.
            int pageTab = intent.getIntExtra("default_tab_page", -1);
            if (pageTab >= 0) {
                presenter.setCurrentTab(pageTab, this);
            } else {
                presenter.handleIntent(this, intent);
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 only acts on RESULT_OK with a non-null intent whose "login_result" is true;
        // any other combination is ignored. Request 109 is forwarded to the home fragment whatever
        // its result code.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("login_result", false)) {
                presenter.setCurrentTab(2, this);
            }
        } else if (requestCode == 109) {
            homeFragment.handleFocusResult(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to PermissionHelper after the framework has handled them.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: from the mine tab, it returns to home; on home with
        // the comment panel open, it closes the panel; only otherwise does it ask to quit. The
        // dialog is built on first use and then reused.
        if (presenter.getCurrentTab() != 0) {
            presenter.setCurrentTab(0, this);
        } else {
            if (commentContainer.isShown() && commentFragment != null) {
                commentContainer.setVisibility(View.GONE);
                commentFragment.closeComments();

            } else {
                if (quitDialog == null) {
                    createQuitDialog();
                }
                quitDialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UpdateDialogView.getInstance().dismiss();
        UserSessionManager.getInstance().clearLoginListener();
    }

    @Override
    public void onPositionChanged(int oldPosition, int newPosition) {
        StatisticsManager.getInstance().applyLevel(newPosition);
        tabViews[oldPosition].setImageResource(normalIcons[oldPosition]);
        tabViews[newPosition].setImageResource(checkedIcons[newPosition]);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(fragments[oldPosition]);
        transaction.show(fragments[newPosition]);
        transaction.commitAllowingStateLoss();

        if (newPosition == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            shadeView.setVisibility(View.GONE);
            if (homeFragment != null) {
                homeFragment.resumePlayback();
            }
        } else if (newPosition == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            shadeView.setVisibility(View.VISIBLE);
            if (homeFragment != null) {
                homeFragment.suspendPlayback();
            }
        }
    }

    @Override
    public void onLoginComplete(boolean valid, String message) {
        // The mine tab is refreshed only after a successful login; failures leave it unchanged.
        if (valid && mineFragment != null) {
            mineFragment.refreshUser();
        }
    }

    @Override
    public void onCommentClicked(int commetCount) {
        // The container is made visible before the fragment opens, so the comments load into a
        // panel that can already be seen.
        commentContainer.setVisibility(View.VISIBLE);
        commentFragment.openComments(commetCount);
    }

    @Override
    public void onClose(int commentCount) {
        // The final count is pushed back to the home fragment before the panel is hidden and
        // closed, then the feed item's state is reset.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        homeFragment.updateCommentCount(commentCount);
        commentContainer.setVisibility(View.GONE);
        commentFragment.closeComments();
        homeFragment.resetItemState();
    }
}
