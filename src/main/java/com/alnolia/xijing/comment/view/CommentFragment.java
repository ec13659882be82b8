/*
 * A bottom-sheet panel that shows a video's comments and lets the user post, like and unlike them.
 * The host calls openComments or openReply, and both need onViewCreated to have run first.
 * Presenter requests go out from here, and its results return through the CommentView callbacks,
 * which switch between the loader, the empty text and the list. The comments list is shared with
 * the adapter. commentCount is handed to the CommentListener whenever the panel closes.
 * favourComment allows only one like or unlike request at a time.
 */
package com.alnolia.xijing.comment.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.KeyboardUtils;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.common.widget.refresh.recyclerview.BaseRecyclerAdapter;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.BaseFragment;
import com.alnolia.xijing.comment.model.entity.CommentEntity;
import com.alnolia.xijing.comment.presenter.CommentPresenter;
import com.alnolia.xijing.user.login.view.LoginActivity;
import com.alnolia.xijing.user.user.view.UserInfoActivity;
import com.alnolia.xijing.widget.LoadRecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class CommentFragment extends BaseFragment implements CommentView {

    /**
     * Returns the panel layout without attaching it; the fragment manager adds it to the
     * container.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_comment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adapters come before views because initViews hands refreshAdapter to the list and its
        // listeners call presenter.
        initAdapters();
        initViews();
    }

    /**
     * Backing list for commentAdapter. loadComments and showCommentList replace the reference and
     * pass it on through setData, while appendComments and onCommentPosted change it in place.
     */
    private List<CommentEntity> comments = new ArrayList<>();
    private CommentListener listener;
    private TextView commentNumText, hintText;
    private View closeButton, inputCloseView;
    private FrameLayout inputLayout;
    private LoadRecyclerView contentList;
    private EditText commentEdit;
    private LoadBaseView loadView;
    private TextView emptyText;
    private BottomSheetBehavior bottomSheet;

    private WrapperAdapter refreshAdapter;
    private CommentAdapter commentAdapter;
    /**
     * Set by openComments or openReply and reused by load-more, retry and send.
     */
    private int videoId;
    /**
     * Starts at 0 in openComments or at the caller's value in openReply. It is replaced by the
     * count passed to showCommentList, raised by one per posted comment and passed to
     * CommentListener.onClose.
     */
    private int commentCount;
    /**
     * fullHeight is the close area's height, taken just before the keyboard opens. keyboardHeight
     * is 0 until the layout listener records a smaller height for the input close view, so it
     * holds the shrunk height, not the keyboard's own height.
     */
    private int fullHeight, keyboardHeight;
    /**
     * Null until openComments or openReply runs; with null, the close-input tap, the layout
     * listener and onCommentPosted change nothing.
     */
    private InputMode inputMode;
    private CommentPresenter presenter;
    /**
     * Comment whose favour request is in flight, or null when none is pending. The favour
     * callbacks carry no position, so they read it from here.
     */
    private CommentEntity favourComment;//点赞

    /**
     * 初始化presenter和adapter
     */
    private void initAdapters() {
        presenter = new CommentPresenter(this);
        commentAdapter = new CommentAdapter(getContext(), comments, R.layout.adapter_video_comment);
        refreshAdapter = new WrapperAdapter(commentAdapter);
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // Returns quietly when no view exists, leaving every view field null.
        if (getView() == null) {
            return;
        }
        closeButton = getView().findViewById(R.id.view_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClose(commentCount);
                }
            }
        });
        commentNumText = (TextView) getView().findViewById(R.id.tv_comment_num);
        getView().findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClose(commentCount);
                }
            }
        });
        hintText = (TextView) getView().findViewById(R.id.tv_comment_hint);
        hintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Record the baseline height before the keyboard shows, and clear the shrunk
                // height so the layout listener starts fresh.
                fullHeight = closeButton.getHeight();
                keyboardHeight = 0;
                inputLayout.setVisibility(View.VISIBLE);
                KeyboardUtils.showKeyboard(commentEdit);
            }
        });
        contentList = (LoadRecyclerView) getView().findViewById(R.id.rv_content);
        contentList.setAdapter(refreshAdapter);
        contentList.setOnLoadMoreListener(new LoadRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Same request as loadComments makes, but with false where loadComments passes
                // true, and without clearing the list or showing the loader.
                presenter.loadComments(1, videoId, false);
            }
        });
        emptyText = (TextView) getView().findViewById(R.id.tv_comment_null_hint);
        loadView = (LoadBaseView) getView().findViewById(R.id.view_base);
        loadView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadComments(videoId);
            }
        });
        inputLayout = (FrameLayout) getView().findViewById(R.id.fl_input);
        inputCloseView = getView().findViewById(R.id.view_close_input);
        inputCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In ALL mode only the input bar and keyboard go away and the list stays. In EDIT
                // mode there is no list to go back to, so the whole panel reports closed.
                if (inputMode == InputMode.ALL) {
                    inputLayout.setVisibility(View.GONE);
                    KeyboardUtils.hideKeyboard(commentEdit);
                } else if (inputMode == InputMode.EDIT) {
                    KeyboardUtils.hideKeyboard(commentEdit);
                    if (listener != null) {
                        listener.onClose(commentCount);
                    }
                }
            }
        });
        inputCloseView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Example: fullHeight 1800. The keyboard shrinks this view to 1000, which is below
                // 1800, so keyboardHeight becomes 1000. When the keyboard goes, the height is back
                // at 1800; 1800 is not below fullHeight, so 1000 is kept. Since 1000 < 1800 in ALL
                // mode, the input bar is hidden.
                int visibleHeight = inputCloseView.getHeight();
                if (fullHeight > visibleHeight) {
                    keyboardHeight = visibleHeight;
                }
                if (keyboardHeight > 0 && keyboardHeight < visibleHeight && inputMode == InputMode.ALL) {
                    inputLayout.setVisibility(View.GONE);
                }
            }
        });
        commentEdit = (EditText) getView().findViewById(R.id.edit_comment);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the draft into the hint bar, so the collapsed input still shows what was
                // typed.
                hintText.setText(editable == null ? "" : editable);
            }
        });
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Enter key events are reported as handled, so Enter has no effect here; posting
                // happens only through the send button.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
        getView().findViewById(R.id.tv_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged-out users are sent to login and nothing is posted. The draft stays in the
                // field for a later attempt.
                if (UserSessionManager.getInstance().isUserLoggedIn()) {
                    KeyboardUtils.hideKeyboard(commentEdit);
                    commentEdit.clearFocus();
                    loadView.setVisibility(View.VISIBLE);
                    loadView.setState(1);
                    // The text is trimmed before sending. The loader stays up until
                    // onCommentPosted hides it.
                    presenter.postComment(1, videoId, commentEdit.getText().toString().trim());
                } else {//去登录
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });
        // BottomSheetBehavior.from needs a child of a CoordinatorLayout whose layout params carry
        // the behavior, otherwise it throws.
        ViewGroup rootLayout = (CoordinatorLayout) getView().findViewById(R.id.cl_comment);
        View bottomSheetLayout = rootLayout.findViewById(R.id.fl_bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Any collapse counts as closing, whether it comes from a drag or from
                // closeComments setting the state, so the listener gets the current count in both
                // cases.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (listener != null) {
                        listener.onClose(commentCount);
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Uses a new list rather than clearing the old one, and hides the list and empty text behind
     * the loader before asking for the first page. The retry button reuses this to start over.
     */
    private void loadComments(int videoId) {
        comments = new ArrayList<>();
        commentAdapter.setData(comments);
        refreshAdapter.notifyDataSetChanged();
        contentList.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(1);
        presenter.loadComments(1, videoId, true);
    }

    public void setCommentListener(CommentListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the full panel: resets the count to 0 until showCommentList supplies the total,
     * expands the sheet, hides the input bar and reloads from scratch.
     */
    public void openComments(int videoId) {
        if (getActivity() == null) {
            return;
        }
        inputMode = InputMode.ALL;
        this.videoId = videoId;
        commentCount = 0;
        // Fullscreen is dropped while the panel is open. closeComments adds it back.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        inputLayout.setVisibility(View.GONE);
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        hintText.setText(getResources().getString(R.string.video_comment_hint));
        commentNumText.setText(String.format(getResources().getString(R.string.video_comment_num_hint), String.valueOf(commentCount)));
        loadComments(videoId);
    }

    /**
     * Opens only the input bar with the keyboard. It does not expand the sheet or load comments,
     * and it takes the count from the caller so a later onClose can report it raised by one.
     */
    public void openReply(int videoId, int commentCount) {
        if (getActivity() == null) {
            return;
        }
        inputMode = InputMode.EDIT;
        this.videoId = videoId;
        this.commentCount = commentCount;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hintText.setText(getResources().getString(R.string.video_comment_hint));
        commentNumText.setText(String.format(getResources().getString(R.string.video_comment_num_hint), String.valueOf(this.commentCount)));
        fullHeight = closeButton.getHeight();
        keyboardHeight = 0;
        inputLayout.setVisibility(View.VISIBLE);
        KeyboardUtils.showKeyboard(commentEdit);
    }

    /**
     * Clears the draft and restores fullscreen. Collapsing the sheet fires the collapse callback,
     * which reports onClose, so the state is only set when it is not already collapsed.
     */
    public void closeComments() {
        if (getActivity() == null) {
            return;
        }
        commentEdit.setText("");
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Detaches the presenter before dropping it; presenter is null afterwards.
            presenter.detach();
            presenter = null;
        }
    }

    @Override
    public void showLoadMoreResult(boolean success, String errorMsg) {
        // On success the list is hidden, the loader is shown in state 3 and further loading is
        // turned off; on failure the list shows a failed load-more. Either way errorMsg is shown
        // as a toast.
        if (success) {
            loadView.setVisibility(View.VISIBLE);
            loadView.setState(3);
            emptyText.setVisibility(View.GONE);
            contentList.setVisibility(View.GONE);
            contentList.setHasLoadMore(false);
        } else {
            contentList.setLoadResult(false, true);
        }
        ToastUtil.show(errorMsg);
    }

    @Override
    public void showEmptyView() {
        contentList.setVisibility(View.GONE);
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRefreshResult(boolean success, boolean hasMore) {
        // On success the loader and empty text give way to the list, with load-more set from
        // hasMore; on failure the list shows the failed result with hasMore kept.
        if (success) {
            loadView.setState(4);
            loadView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            contentList.setVisibility(View.VISIBLE);
            contentList.setHasLoadMore(hasMore);
        }else {
            contentList.setLoadResult(true, hasMore);
        }
    }

    @Override
    public void showCommentList(int commentCount, List<CommentEntity> comments) {
        // The total comes from the presenter, not from comments.size(). Holding the presenter's
        // list here means later appends and inserts change that same list.
        this.commentCount = commentCount;
        commentNumText.setText(String.format(getResources().getString(R.string.video_comment_num_hint), String.valueOf(this.commentCount)));
        this.comments = comments;
        commentAdapter.setData(this.comments);
        refreshAdapter.notifyDataSetChanged();
    }

    @Override
    public void appendComments(List<CommentEntity> comments) {
        // Adds to the current list in place, then rebinds every row.
        this.comments.addAll(comments);
        commentAdapter.setData(this.comments);
        refreshAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCommentPosted(boolean success, String errorMsg, CommentEntity comment) {
        // The loader is hidden on every result, success or not. A failed post only shows a toast
        // and keeps the draft.
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
        if (inputMode == InputMode.ALL) {
            if (success) {
                emptyText.setVisibility(View.GONE);
                contentList.setVisibility(View.VISIBLE);
                contentList.setHasLoadMore(false);
                commentEdit.setText("");
                commentCount++;
                commentNumText.setText(String.format(getResources().getString(R.string.video_comment_num_hint), String.valueOf(commentCount)));
                // A new comment goes on top at index 0, and load-more is turned off. Example:
                // count 5 becomes 6 and the header shows 6.
                comments.add(0, comment);
                commentAdapter.setData(comments);
                refreshAdapter.notifyDataSetChanged();
                hintText.setText(getResources().getString(R.string.video_comment_hint));
            } else {
                ToastUtil.show(errorMsg);
            }
        } else if (inputMode == InputMode.EDIT) {
            if (success) {
                commentEdit.setText("");
                if (listener != null) {
                    // Pre-increment, so the listener gets the new total: 5 becomes 6 before
                    // onClose(6).
                    listener.onClose(++commentCount);
                }
            } else {
                ToastUtil.show(errorMsg);
            }
        }

    }

    /**
     * 评论点赞
     */
    @Override
    public void onFavourAdded(boolean success, String errorMsg) {
        // The pending comment is taken and cleared before success is checked, so a failed request
        // also frees the slot for the next tap.
        CommentEntity entity = favourComment;
        favourComment = null;
        if(success){
            // Uses the comment saved in toggleFavour. The local count changes by one instead of
            // reloading.
            if (entity != null) {
                entity.isFavour = 1;
                entity.changeFavourNum(1);
            }
            commentAdapter.setData(comments);
            // Offset by the wrapper's header count because refreshAdapter's positions include
            // headers. Example: 1 header and 10 comments rebinds positions 1 to 10.
            refreshAdapter.notifyItemRangeChanged(refreshAdapter.getHeaderCount(),comments.size());
        }else {
            ToastUtil.show(errorMsg);
        }
    }

    @Override
    public void onFavourRemoved(boolean success, String errorMsg) {
        // Same as onFavourAdded, but it sets isFavour to 0 and lowers the count by one.
        CommentEntity entity = favourComment;
        favourComment = null;
        if(success){
            if (entity != null) {
                entity.isFavour = 0;
                entity.changeFavourNum(-1);
            }
            commentAdapter.setData(comments);
            refreshAdapter.notifyItemRangeChanged(refreshAdapter.getHeaderCount(),comments.size());
        }else {
            ToastUtil.show(errorMsg);
        }
    }

    class CommentAdapter extends BaseRecyclerAdapter<CommentEntity> {

        public CommentAdapter(Context ctx, List<CommentEntity> datas, int id) {
            super(ctx, datas, id);
        }

        @Override
        public void convert(final RecyclerViewHolder holder, final CommentEntity entity) {
            // The avatar loads into a callback target that looks up the image view on this holder
            // when the bitmap arrives. The same default image is passed for both placeholder
            // images.
            ImageLoader.getInstance().load(CommentFragment.this.getContext(), entity.userinfo.avatar, new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    CircleImageView imageView = (CircleImageView) holder.getView(R.id.iv_avatar);
                    imageView.setImageBitmap(resource);
                }
            }, R.mipmap.img_load_default_60x60, R.mipmap.img_load_default_60x60);
            holder.setOnClickListener(R.id.iv_avatar, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                    // The profile screen receives the comment author's userid under the "user_id"
                    // extra.
                    intent.putExtra("user_id", entity.userinfo.userid);
                    startActivity(intent);
                }
            });
            holder.setText(R.id.tv_nickname, entity.userinfo.nickname);
            holder.setOnClickListener(R.id.iv_favour, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's position at tap time rather than binding time, so rows
                    // that have shifted since binding still map to their current index.
                    toggleFavour(holder.getItemPosition());
                }
            });
            // Only isFavour == 1 draws the liked icon and colour; any other value draws the normal
            // ones.
            holder.setImageResource(R.id.iv_favour, entity.isFavour == 1 ? R.mipmap.home_comment_favour : R.mipmap.home_comment_favour_normal);
            holder.setText(R.id.tv_favour_num, entity.getFavourNumStr());
            holder.setTextColor(R.id.tv_favour_num, entity.isFavour == 1 ? getResources().getColor(R.color.color_f16384) : getResources().getColor(R.color.color_5c5d64));
            holder.setText(R.id.tv_publish_time, entity.commentTime);
            holder.setText(R.id.tv_comment, entity.content);
        }

        /**
         * 评论点赞或取消赞
         */
        private void toggleFavour(int position) {
            // Logged-out taps go to login; nothing is changed or sent.
            if (!UserSessionManager.getInstance().isUserLoggedIn()) {//去登录
                startActivity(new Intent(getActivity(), LoginActivity.class));
                return;
            }
            // Drops positions outside 0 to size-1 and empty or null lists, so comments.get cannot
            // throw.
            if (comments == null || comments.size() == 0 || (position < 0 || position > comments.size() - 1)) {
                return;
            }
            // Ignores new taps while a like or unlike is in flight, because the result callbacks
            // can only update one saved comment.
            if (favourComment != null) {
                return;
            }
            favourComment = comments.get(position);
            // isFavour 0 sends likeComment with the commentId; any other value sends unlikeComment.
            if(comments.get(position).isFavour==0){
                presenter.likeComment(comments.get(position).commentId);
            }else {
                presenter.unlikeComment(comments.get(position).commentId);
            }
        }
    }

    /**
     * Receives the panel's comment count each time it closes, from the close views, the collapsed
     * sheet or a reply posted in EDIT mode.
     */
    public interface CommentListener {
        void onClose(int commentCount);
    }

    /**
     * Decides whether the close-input tap hides only the input bar or the whole panel, and whether
     * a posted comment is added to the list or ends the reply.
     */
    public enum InputMode {
        ALL,//显示评论列表
        EDIT//仅显示输入框
    }

}
