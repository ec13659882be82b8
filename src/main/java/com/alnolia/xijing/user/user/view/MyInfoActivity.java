/*
 * Edits the user's avatar, nickname, sex and birthday on one XjUserEntity that UserInfoPresenter
 * delivers through showUserInfo. Each edit writes into that entity and then asks
 * presenter.hasChanged(user) whether the save button should show, so the button's visibility marks
 * pending edits. Saving uploads a local avatar first and chains the profile update from
 * showAvatarUploadResult, or calls updateProfile directly. onBackPressed uses the save button and
 * the saved flag to choose between a discard prompt, a local save through saveUserInfo, or
 * leaving.
 */
package com.alnolia.xijing.user.user.view;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.util.KeyboardUtils;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.util.WindowUtils;
import com.alnolia.common.widget.CommonDialog;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.album.view.AlbumActivity;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.main.model.entity.XjUserEntity;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.user.user.presenter.UserInfoPresenter;
import com.alnolia.xijing.widget.FilterEmojiEditText;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 个人信息修改界面
 */
public class MyInfoActivity extends KankanBaseStartupActivity implements UserDetailView {

    /**
     * onActivityResult takes a photo only when this code returns with RESULT_OK.
     */
    private static final int REQUEST_CODE_CHOICE_PHOTO = 104;

    private UserInfoPresenter presenter;

    private ConstraintLayout infoLayout;
    private LoadBaseView loadView;
    private CircleImageView avatarImage;
    private FilterEmojiEditText nicknameEdit;

    private ImageView boyImage;
    private ImageView girlImage;

    private TextView saveButton;

    private TextView boyText;
    private TextView girlText;
    private TextView birthdayText;

    //出生日期选择Dialog
    private DatePickerDialog birthdayDialog;
    //退出提示Dialog
    private CommonDialog quitDialog;
    //用户信息
    private XjUserEntity user;

    /**
     * Holds the outcome of the last avatar upload or profile update; when true, leaving through
     * onBackPressed also passes user to presenter.saveUserInfo.
     */
    private boolean saved = false;

    /**
     * Shared by the first load and by a newly picked photo, so both draw into the same avatar
     * view; a bitmap is dropped if avatarImage is not yet bound.
     */
    private SimpleTarget<Bitmap> avatarTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_my_info);

        // initPresenter must come first, since the listeners set up in initViews call presenter,
        // and loadData needs the presenter and the views that initViews finds.
        initPresenter();
        initViews();

        loadData();
    }

    private void setupWindow() {
        WindowUtils.setupContentView((ViewGroup) findViewById(android.R.id.content));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        WindowUtils.setStatusBar(this, 255, true);
    }

    private void initPresenter() {
        presenter = new UserInfoPresenter(this);
        avatarTarget = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                if (avatarImage != null) {
                    avatarImage.setImageBitmap(resource);
                }
            }
        };
    }

    private void initViews() {
        //初始化导航栏
        Toolbar toolbar = findViewById(R.id.tb_top);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // 保存
        saveButton = findViewById(R.id.tv_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("MineTab", "changeInfo", "save");
                // The loading view stays visible until a result callback hides it, and while it
                // shows, onBackPressed skips the unsaved-change check.
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1);
                // An http or https address is the avatar as loaded, so only profile fields are
                // sent. Any other value is the local path set by onActivityResult; that file is
                // uploaded first, and showAvatarUploadResult then sends the profile.
                if (user.avatar.contains("http://") || user.avatar.contains("https://")) {
                    presenter.updateProfile(user.nickname, user.sex,
                            user.getYear(), user.getMonth(), user.getDay());
                } else {
                    presenter.uploadAvatar(user.avatar);
                }
            }
        });

        infoLayout = findViewById(R.id.cl_info);

        // 头像
        avatarImage = findViewById(R.id.iv_avatar);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("MineTab", "changeInfo", "choiceAvatar");
                Intent intent = new Intent(MyInfoActivity.this, AlbumActivity.class);
                intent.putExtra("is_crop", true);
                startActivityForResult(intent, REQUEST_CODE_CHOICE_PHOTO);
            }
        });

        // 昵称
        nicknameEdit = findViewById(R.id.edit_nickname);
        nicknameEdit.setTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only trimmed text is stored, and save button visibility is recomputed on every
                // change.
                user.nickname = s.toString().trim();
                saveButton.setVisibility(presenter.hasChanged(user) ? View.VISIBLE : View.GONE);
            }
        });

        // 性别
        boyText = findViewById(R.id.tv_boy);
        boyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and the icon of an option pick the same value: 1 for the boy views, 2
                // for the girl views.
                updateSex(1);
            }
        });
        boyImage = findViewById(R.id.iv_boy);
        boyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSex(1);
            }
        });

        girlText = findViewById(R.id.tv_girl);
        girlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSex(2);
            }
        });
        girlImage = findViewById(R.id.iv_girl);
        girlImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSex(2);
            }
        });

        // 出生日期
        birthdayText = findViewById(R.id.tv_birthday);
        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv("MineTab", "changeInfo", "changeBirthday");
                // Built on first use because its starting date is read from user, which
                // showUserInfo supplies.
                if (birthdayDialog == null) {
                    initBirthdayDialog();
                }
                KeyboardUtils.hideKeyboard(MyInfoActivity.this);
                birthdayDialog.show();
            }
        });

        loadView = findViewById(R.id.view_base);

        loadView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                loadData();
            }
        });
    }

    /**
     * The statistics event fires only when the value really differs, so the call from showUserInfo
     * with the stored sex is not counted. Both options are reset to unchecked, then the matching
     * one is highlighted; a value other than 1 or 2 leaves both unchecked.
     */
    private void updateSex(int sex) {
        if (user.sex != sex) {
            StatisticsManager.getInstance().trackEventKv("MineTab", "changeInfo", "changeSex");
        }
        user.sex = sex;

        boyText.setTextColor(getResources().getColor(R.color.color_a2a3a7));
        boyImage.setImageResource(R.mipmap.sex_choice_normal);
        girlText.setTextColor(getResources().getColor(R.color.color_a2a3a7));
        girlImage.setImageResource(R.mipmap.sex_choice_normal);

        switch (sex) {
            case 1:
                boyText.setTextColor(getResources().getColor(R.color.color_f16384));
                boyImage.setImageResource(R.mipmap.sex_choice_check);
                break;
            case 2:
                girlText.setTextColor(getResources().getColor(R.color.color_f16384));
                girlImage.setImageResource(R.mipmap.sex_choice_check);
                break;
            default:
                break;
        }
        saveButton.setVisibility(presenter.hasChanged(user) ? View.VISIBLE : View.GONE);
    }

    private void initBirthdayDialog() {
        // If the entity has no birthday (year, month or day of 0 or less), the picker opens on 31
        // December 1994 through month index 11. Otherwise the stored month is lowered by one to
        // fit the picker's zero-based months.
        birthdayDialog = new DatePickerDialog(MyInfoActivity.this,
                DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Picker months start at zero: choosing March gives monthOfYear 2, and 3 is
                // stored.
                user.setBirthday(year, monthOfYear + 1, dayOfMonth);
                birthdayText.setText(user.getBirthdayStr());
                if (presenter.hasChanged(user)) {
                    saveButton.setVisibility(View.VISIBLE);
                } else {
                    saveButton.setVisibility(View.GONE);
                }
            }
        }, (user.getYear() > 0 ? user.getYear() : 1994),
                (user.getMonth() > 0 ? user.getMonth() - 1 : 11), (user.getDay() > 0 ? user.getDay() : 31));

        DatePicker datePicker = birthdayDialog.getDatePicker();
        // Birthdays are limited to the span from 1 January 1910 to now; if parsing the fixed lower
        // bound failed, only the upper limit would apply.
        datePicker.setMaxDate(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        try {
            Date date = sdf.parse("1910-01-01");
            datePicker.setMinDate(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The positive button hides the save button and then calls onBackPressed again, so the second
     * pass skips this dialog and leaves without saving.
     */
    private void initQuitDialog() {
        quitDialog = CommonDialog.create(this)
                .setTitle(R.string.tips)
                .setMessage(R.string.info_change_quit_hint)
                .setMessageColor(getResources().getColor(R.color.color_999999))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveButton.setVisibility(View.GONE);
                        onBackPressed();
                    }
                })
                .setPositiveColor(getResources().getColor(R.color.color_f16384))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeColor(getResources().getColor(R.color.color_c8c8c8));
    }

    /**
     * Hides the form behind the loading view until the presenter calls hideLoading or showError;
     * the retry button also comes here.
     */
    public void loadData() {
        infoLayout.setVisibility(View.GONE);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(1);
        presenter.loadUserInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_PHOTO && resultCode == RESULT_OK && data != null) {
            user.avatar = data.getStringExtra("photo_path");
            ImageLoader.getInstance().load(this, user.avatar, avatarTarget,
                    R.mipmap.img_load_default_60x60,
                    R.mipmap.img_load_default_60x60);
            // Shown without consulting hasChanged, so any picked photo counts as a change.
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While the loading view is on screen, whether loading, saving or after an error, the checks
     * are skipped and the screen closes at once. Otherwise a visible save button opens the discard
     * dialog instead of leaving, and after a successful save user goes to presenter.saveUserInfo
     * first.
     */
    @Override
    public void onBackPressed() {
        if (!loadView.isShown()) {
            if (saveButton.isShown()) {
                if (quitDialog == null) {
                    initQuitDialog();
                }
                quitDialog.show();
                return;
            }
            if (saved) {
                presenter.saveUserInfo(user);
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (birthdayDialog != null) {
            birthdayDialog.cancel();
            birthdayDialog = null;
        }
        if (quitDialog != null) {
            quitDialog.dismiss();
            quitDialog = null;
        }
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
    }

    @Override
    public void showError(String text) {
        // The loading view stays visible in state 3 with its retry button, so onBackPressed exits
        // directly from here.
        loadView.setState(3);
        loadView.setVisibility(View.VISIBLE);
        ToastUtil.show(text);
    }

    @Override
    public void hideLoading() {
        infoLayout.setVisibility(View.VISIBLE);
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
    }

    /**
     * this.user must be set before nicknameEdit.setText, because setText fires the text watcher,
     * which writes user.nickname and calls hasChanged(user); updateSex also reads the new entity.
     */
    @Override
    public void showUserInfo(XjUserEntity user) {
        this.user = user;
        ImageLoader.getInstance().load(this, this.user.avatar, avatarTarget,
                R.mipmap.img_load_default_60x60,
                R.mipmap.img_load_default_60x60);
        nicknameEdit.setText(this.user.nickname);
        updateSex(this.user.sex);
        birthdayText.setText(this.user.getBirthdayStr());
    }

    @Override
    public void showAvatarUploadResult(boolean succeed, String text, String avatar) {
        saved = succeed;
        if (succeed) {
            user.avatar = avatar;
            if (presenter.hasChanged(user)) {
                presenter.updateProfile(nicknameEdit.getText().toString().trim(), user.sex,
                        user.getYear(), user.getMonth(), user.getDay());
            } else {
                loadView.setState(4);
                loadView.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                onBackPressed();
            }
        } else {
            loadView.setState(4);
            loadView.setVisibility(View.GONE);
            ToastUtil.show(text);
        }
    }

    @Override
    public void showUpdateResult(boolean succeed, String text) {
        saved = succeed;
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        if (succeed) {
            saveButton.setVisibility(View.GONE);
            onBackPressed();
        } else {
            ToastUtil.show(text);
        }
    }
}
