/*
 * Profile completion screen: the user picks a cropped avatar from the album screen and types a
 * nickname, and submitting uploads the avatar first and then the nickname. RegisterPresenter calls
 * back onAvatarResult, which starts the nickname update on success, and onInfoResult, which hides
 * the loading view and closes the screen on success. The skip text, the toolbar arrow and the back
 * key all finish with RESULT_OK, so the caller cannot tell a skip from a finished profile by
 * result code. The presenter is detached in onDestroy.
 */
package com.alnolia.xijing.user.register.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.util.KeyboardUtils;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.album.view.AlbumActivity;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.statistics.StatisticsManager;
import com.alnolia.xijing.user.register.presenter.RegisterPresenter;
import com.alnolia.xijing.widget.FilterEmojiEditText;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 *  完善个人资料
 */
public class PerfectInfoActivity extends KankanBaseStartupActivity implements PerfectInfoView{
    private CircleImageView avatarView;
    private TextView completeView;
    private LoadBaseView loadView;
    private FilterEmojiEditText nicknameEdit;

    /**
     * Set only from the album result in onActivityResult; while it is null, updateCompleteState
     * keeps the complete button disabled.
     */
    private String avatarPath;
    private RegisterPresenter presenter;
    /**
     * Receives the decoded avatar bitmap from ImageLoader; the complete button is checked again
     * only once the image is shown, not when the path is stored.
     */
    private SimpleTarget<Bitmap> avatarTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfect_info);

        initPresenter();
        initViews();
    }

    private void initPresenter() {
        presenter = new RegisterPresenter(this);
        avatarTarget = new SimpleTarget<Bitmap>(){
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                if(avatarView != null){
                    avatarView.setImageBitmap(bitmap);
                    updateCompleteState();
                }
            }
        };
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.tb_top);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv(
                        "LoginRegister",
                        "register",
                        "perfectInfoSkip");
                finishWithResult();
            }
        });

        // Does the same as the toolbar arrow: it tracks the same skip event and finishes with
        // RESULT_OK.
        findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv(
                        "LoginRegister",
                        "register",
                        "perfectInfoSkip");
                finishWithResult();
            }
        });

        loadView = findViewById(R.id.view_base);
        // Hidden until a submit starts, and hidden again when a step fails or the nickname result
        // arrives.
        loadView.setVisibility(View.GONE);

        avatarView = findViewById(R.id.iv_avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv(
                        "LoginRegister",
                        "register",
                        "choiceAvatar");
                Intent intent = new Intent(PerfectInfoActivity.this, AlbumActivity.class);
                // Asks the album screen to crop the photo; the chosen path comes back in the
                // "photo_path" extra under request code 104.
                intent.putExtra("is_crop", true);
                PerfectInfoActivity.this.startActivityForResult(intent, 104);
            }
        });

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
                // Runs after every edit, so clearing the nickname disables the button again.
                updateCompleteState();
            }
        });

        completeView = findViewById(R.id.tv_complete);
        completeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().trackEventKv(
                        "LoginRegister",
                        "register",
                        "postInfo");
                // Submitting is a chain: the avatar upload goes first, and only its success sends
                // the nickname from onAvatarResult. The loading view stays visible across both
                // requests.
                loadView.setVisibility(View.VISIBLE);
                loadView.setState(1);
                KeyboardUtils.hideKeyboard(PerfectInfoActivity.this);
                presenter.uploadAvatar(avatarPath);
            }
        });

    }

    private void updateCompleteState() {
        // Both parts must hold, and the nickname is trimmed first: with an avatar picked and a
        // nickname of "  ", the result is false.
        boolean isEnable = !TextUtils.isEmpty(avatarPath) && !TextUtils.isEmpty(nicknameEdit.getText().toString().trim());
        completeView.setEnabled(isEnable);
    }

    private void finishWithResult() {
        // Sets the same result for a skip and for a completed profile.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 获取头像并在界面上展示
        if(requestCode == 104 && resultCode == RESULT_OK && data != null){
            // Reached only for request 104 with RESULT_OK and non-null data; a cancelled pick
            // leaves the previous avatarPath in place.
            avatarPath = data.getStringExtra("photo_path");
            ImageLoader.getInstance().loadBitmap(this, avatarPath, avatarTarget, R.mipmap.img_load_default_60x60,R.mipmap.img_load_default_60x60);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key skips like the skip text but tracks no event.
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching clears the repository listener, so requests still running after the screen
        // closes do not call back into this activity.
        if(presenter != null){
            presenter.detach();
            presenter = null;
        }
    }

    @Override
    public void onAvatarResult(boolean isSuccess, String message) {
        if(isSuccess){
            // Reads the nickname field at this moment, trimmed, so edits made during the upload
            // are sent; the null check covers a callback arriving after onDestroy has cleared the
            // presenter.
            if(presenter != null){
                presenter.updateNickname(nicknameEdit.getText().toString().trim());
            }
        }else{
            // A failed avatar upload stops the chain before the nickname is sent, and the button
            // stays available for a retry.
            ToastUtil.show(message);
            loadView.setState(4);
            loadView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onInfoResult(boolean isSuccess, String message) {
        // The server message is shown for both outcomes; only success closes the screen.
        ToastUtil.show(message);
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        if(isSuccess){
            finishWithResult();
        }
    }
}
