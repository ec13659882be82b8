/*
 * Binds PlayEntity rows of a paged video list and keeps at most one FullItemPlayView, attached to
 * the fl_play container of the row at position. Once bindRecyclerView has supplied the lists,
 * playAt scrolls to a row. In a posted step after layout has run, it releases the old player and
 * builds a new one through playCurrent, and the end of a clip moves the list on to the next row.
 * Button clicks and double taps go to the OnPlayActionListener with the entry at position, while
 * favour and focus feedback is drawn straight onto currentItemView. pause, resume, suspend and
 * restorePlay let the host stop and rebuild playback around its own lifecycle.
 */
package com.alnolia.xijing.video.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.widget.refresh.recyclerview.BaseRecyclerAdapter;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.util.CountFormatter;
import com.alnolia.xijing.video.model.entity.PlayEntity;
import com.alnolia.xijing.widget.FullItemPlayView;

import java.util.List;

/**
 * Description: 播放列表适配器
 */
public class PlayItemAdapter extends BaseRecyclerAdapter<PlayEntity> {

    /**
     * Set only by bindRecyclerView, with recyclerView being its inner list; both must be set
     * before any play, completion or replay code runs.
     */
    private XRecyclerView xRecyclerView;
    private RecyclerView recyclerView;
    private OnPlayActionListener actionListener;

    /* 当前 ItemView */
    private View currentItemView;
    /**
     * The single live player, or null when none is attached; resume and restorePlay treat null as
     * nothing to continue.
     */
    private FullItemPlayView playView;
    private FrameLayout playContainer;

    /* 播放器状态 */
    private boolean fullScreen;
    /**
     * Set by suspend and cleared by restorePlay; together with a null playView it makes resume
     * rebuild the player.
     */
    private boolean paused;
    /**
     * Index in data of the row that hosts the player; every action listener reads its entry from
     * here.
     */
    private int position;

    /**
     * Both are handed to the player's setStatInfo in playCurrent, as playTag then playFrom.
     */
    private String playFrom;
    private String playTag;

    /**
     * {@link FullItemPlayView#setDoubleClickListener}
     */
    private FullItemPlayView.DoubleTapListener doubleClickListener = new FullItemPlayView.DoubleTapListener() {
        // Same flow as a tap on the favour icon: the pop animation runs only when the item is not
        // yet favoured, then the action is sent, then the row's stats are redrawn.
        @Override
        public void onDoubleTap2() {
            if (actionListener != null) {
                PlayEntity play = data.get(position);
                if (play.has_favour == 0) {
                    animateFavour();
                }
                actionListener.onAction(play, PlayAction.DOUBLE_FAVOUR);
                updateItemStats(play);
            }
        }
    };

    /**
     * {@link FullItemPlayView#setOnCompletionListener}
     */
    private FullItemPlayView.CompletionListener completionListener = new FullItemPlayView.CompletionListener() {
        // In full screen the current clip is continued through resume rather than advancing;
        // otherwise the list jumps to the next row, unless position is already the last index,
        // where nothing happens.
        @Override
        public void onCompletion() {
            if (fullScreen) {
                playView.resume();
            } else if (position < (data.size() - 1)) {
                recyclerView.scrollToPosition(position + 1);
                // Posted so the scroll has been laid out before the idle state is reported; the
                // XRecyclerView listener then reacts as if the user had finished scrolling, and
                // position itself is not advanced here.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        xRecyclerView.getOnScrollListener().onScrollStateChanged(recyclerView, RecyclerView
                                .SCROLL_STATE_IDLE);
                    }
                });
            }
        }
    };

    /**
     * Shared by every bound row. The entry reported is data.get(position), the row whose player is
     * active, whichever row's view was clicked.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                PlayEntity play = data.get(position);
                switch (v.getId()) {
                    case R.id.iv_avatar:
                        actionListener.onAction(play, PlayAction.AVATAR);
                        break;
                    case R.id.iv_focus_add:
                        animateFocusAdd(v);
                        actionListener.onAction(play, PlayAction.FOCUS_ADD);
                        break;
                    case R.id.iv_favour:
                        // The check comes before the listener call, so the pop plays only when the
                        // item goes from not favoured to favoured; updateItemStats then redraws
                        // from play's fields after the listener has run.
                        if (play.has_favour == 0) {
                            animateFavour();
                        }
                        actionListener.onAction(play, PlayAction.FAVOUR);
                        updateItemStats(play);
                        break;
                    case R.id.iv_comment:
                        actionListener.onAction(play, PlayAction.COMMENT);
                        break;
                    case R.id.iv_share:
                        actionListener.onAction(play, PlayAction.SHARE);
                        break;
                    case R.id.iv_edit:
                        actionListener.onAction(play, PlayAction.EDIT);
                        break;
                    case R.id.fl_material_title:
                        actionListener.onAction(play, PlayAction.MATERIAL_DETAIL);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    public PlayItemAdapter(Context context, List<PlayEntity> list, int resource) {
        super(context, list, resource);
    }

    /**
     * Every field is rebound on each call because row views are recycled; the shared click
     * listener is attached again to the same seven views each time.
     */
    @Override
    public void convert(RecyclerViewHolder holder, PlayEntity item) {
        ImageLoader.getInstance().load((Object) context, item.up.avatar, (Object) holder.getView(R.id.iv_avatar));
        holder.setVisible(R.id.iv_focus_add, item.is_focused == 0);
        holder.setImageResource(R.id.iv_favour, item.has_favour == 1 ? R.drawable.common_play_favour : R.drawable
                .common_play_favour_normal);
        holder.setText(R.id.tv_favour_num, CountFormatter.formatCount(item.favour_num) + "");
        holder.setText(R.id.tv_comment_num, CountFormatter.formatCount(item.comment_num) + "");
        // The uploader's own rows show a more icon in place of share, still sending SHARE; the
        // label becomes INVISIBLE rather than GONE, so the row keeps its layout space.
        if (UserSessionManager.getInstance().isUserLoggedIn() && UserSessionManager.getInstance()
                .getCurrentUser().getUserId() == item.up.user_id) {
            holder.setImageResource(R.id.iv_share, R.drawable.common_play_item_more);
            holder.getView(R.id.tv_share).setVisibility(View.INVISIBLE);
        } else {
            holder.setImageResource(R.id.iv_share, R.drawable.common_play_share);
            holder.getView(R.id.tv_share).setVisibility(View.VISIBLE);
        }
        holder.setText(R.id.tv_title, item.title);
        holder.setText(R.id.tv_nickname, "@" + item.up.nickname);
        holder.setText(R.id.tv_material_title, item.material.title);

        //素材标题容器与编辑入口仅在素材可展示时显示
        if (item.material.isShow()) {
            holder.getView(R.id.fl_material_title).setVisibility(View.VISIBLE);
            holder.getView(R.id.iv_edit).setVisibility(View.VISIBLE);
            holder.getView(R.id.tv_edit).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.fl_material_title).setVisibility(View.INVISIBLE);
            holder.getView(R.id.iv_edit).setVisibility(View.INVISIBLE);
            holder.getView(R.id.tv_edit).setVisibility(View.INVISIBLE);
        }
        holder.setOnClickListener(R.id.iv_avatar, actionClickListener);
        holder.setOnClickListener(R.id.iv_focus_add, actionClickListener);
        holder.setOnClickListener(R.id.iv_favour, actionClickListener);
        holder.setOnClickListener(R.id.iv_comment, actionClickListener);
        holder.setOnClickListener(R.id.iv_share, actionClickListener);
        holder.setOnClickListener(R.id.iv_edit, actionClickListener);
        holder.setOnClickListener(R.id.fl_material_title, actionClickListener);
    }

    /**
     * Must be called before any playback method, since each of them reaches the list through
     * recyclerView.
     */
    public void bindRecyclerView(XRecyclerView recyclerView) {
        this.xRecyclerView = recyclerView;
        this.recyclerView = xRecyclerView.getRecyclerView();
    }

    public void setActionListener(OnPlayActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Read only when a clip completes, to choose between continuing the clip and moving to the
     * next row.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Builds a player only if the row at position is laid out; otherwise nothing is created, and
     * any previous player has already been released.
     */
    private void playCurrent() {
        if (playView != null) {
            releasePlayView();
        }
        View itemView = recyclerView.getLayoutManager().findViewByPosition(position);
        if (itemView != null) {
            currentItemView = itemView;
            playContainer = (FrameLayout) itemView.findViewById(R.id.fl_play);
            PlayEntity currentPlay = data.get(position);
            // An entry with neither urls nor pre_url cannot play; currentItemView and
            // playContainer already point at the new row, so stats updates still land there.
            if (currentPlay.urls.size() == 0 && TextUtils.isEmpty(currentPlay.pre_url)) {
                ToastUtil.show(R.string.failed_play_without_url);
                return;
            }
            playView = new FullItemPlayView(context);
            playView.setStatInfo(playTag, playFrom);
            // reset runs before the listeners are attached, and removeAllViews leaves this player
            // as the container's only child.
            playView.reset();
            playView.setDoubleClickListener(doubleClickListener);
            playView.setOnCompletionListener(completionListener);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                    .MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            playContainer.removeAllViews();
            playContainer.addView(playView, params);
            // The flag is true only when urls is empty and pre_url is present; an empty urls list
            // with a pre_url gives true, while any entry in urls gives false.
            playView.play(currentPlay.getEpisodeList(), currentPlay.urls.size() == 0 && !TextUtils.isEmpty
                    (currentPlay.pre_url));
        }
    }

    /**
     * Listeners are detached before release so the old player cannot call back into the adapter;
     * playView is then nulled so later calls see no player.
     */
    private void releasePlayView() {
        if (playContainer != null) {
            playContainer.removeAllViews();
        }
        if (playView != null) {
            playView.setDoubleClickListener(null);
            playView.setOnCompletionListener(null);
            playView.release();
            playView = null;
        }
    }

    /**
     * After suspend the player was released, so it is rebuilt; otherwise a live player is simply
     * resumed.
     */
    public void resume() {
        if (paused && playView == null) {
            restorePlay();
        } else if (playView != null) {
            playView.resume();
        }
    }

    public void pause() {
        if (playView != null) {
            playView.pause();
        }
    }

    /**
     * Frees the player entirely, unlike pause, and marks the adapter so that the next resume or
     * restorePlay rebuilds it at the same position.
     */
    public void suspend() {
        releasePlayView();
        paused = true;
    }

    /**
     * paused is cleared even when no rebuild is posted, so a second call does nothing.
     */
    public void restorePlay() {
        if (paused && playView == null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    playCurrent();
                }
            });
        }
        paused = false;
    }

    /**
     * Clamps position to the last index before playing: with 5 entries, position 7 plays index 4
     * and position 2 plays index 2.
     */
    public void replayAtPosition() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (position >= data.size() - 1) {
                    playAt(data.size() - 1);
                } else {
                    playAt(position);
                }
            }
        });
    }

    public void playAt(final int position) {
        // The row may not be laid out yet, so its view is looked up in a post after the scroll; if
        // it is still missing, a toast shows and position keeps its old value.
        recyclerView.scrollToPosition(position);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                View itemView = recyclerView.getLayoutManager().findViewByPosition(position);
                if (itemView == null) {
                    ToastUtil.show(R.string.failed_to_play_tips);
                    return;
                }
                PlayItemAdapter.this.position = position;
                releasePlayView();
                playCurrent();
            }
        });
    }

    /**
     * Runs only when logged in. The icon turns a quarter turn over 500 ms, then swaps to the added
     * image and fades out over 300 ms; the final step hides it and restores alpha and the add
     * image, so a recycled row starts clean.
     */
    private void animateFocusAdd(View view) {
        if (UserSessionManager.getInstance().isUserLoggedIn() && view instanceof ImageView) {
            final ImageView imageView = (ImageView) view;
            imageView.animate().rotation(-90f).setDuration(500).withStartAction(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.VISIBLE);
                }
            }).withEndAction(new Runnable() {
                @Override
                public void run() {
                    imageView.setRotation(0);
                    imageView.animate().alpha(0f).setDuration(300).withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageResource(R.mipmap.common_play_focus_added);
                        }
                    }).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setVisibility(View.GONE);
                            imageView.setAlpha(1f);
                            imageView.setImageResource(R.mipmap.common_play_focus_add);
                        }
                    });
                }
            });
        }
    }

    /**
     * Redraws the playing row in place instead of rebinding through the adapter; does nothing when
     * logged out, when no row is current, or for a null entry.
     */
    public void updateItemStats(PlayEntity play) {
        if (UserSessionManager.getInstance().isUserLoggedIn() && currentItemView != null && play != null) {
            currentItemView.findViewById(R.id.iv_focus_add).setVisibility(play.is_focused == 1 ? View.GONE : View
                    .VISIBLE);
            ((ImageView) currentItemView.findViewById(R.id.iv_favour)).setImageResource(play.has_favour == 1 ?
                    R.drawable.common_play_favour : R.drawable.common_play_favour_normal);
            ((TextView) currentItemView.findViewById(R.id.tv_favour_num)).setText(CountFormatter.formatCount(play
                    .favour_num));
            ((TextView) currentItemView.findViewById(R.id.tv_comment_num)).setText(CountFormatter.formatCount(play
                    .comment_num));
        }
    }

    /**
     * Shrinks the favour icon to 0.2 over 150 ms at a steady rate, then springs it back to full
     * size over 200 ms with overshoot; skipped when logged out or when no row is current.
     */
    private void animateFavour() {
        if (UserSessionManager.getInstance().isUserLoggedIn() && currentItemView != null) {
            final ImageView favourView = (ImageView) currentItemView.findViewById(R.id.iv_favour);
            favourView.animate().scaleX(0.2f).scaleY(0.2f).setInterpolator(new LinearInterpolator()).setDuration
                    (100 + 50).withEndAction(new Runnable() {
                @Override
                public void run() {
                    favourView.animate().scaleX(1f).scaleY(1f).setInterpolator(new
                            AnticipateOvershootInterpolator()).setDuration(200).start();
                }
            }).start();
        }
    }

    /**
     * referer becomes playTag and rSeed becomes playFrom.
     */
    public void setPlayParams(String referer, String rSeed) {
        this.playTag = referer;
        this.playFrom = rSeed;
    }

    /**
     * Receives every tap and double tap, together with the entry at the current play position.
     */
    public interface OnPlayActionListener {
        void onAction(PlayEntity play, PlayAction action);
    }

    public enum PlayAction {
        AVATAR,             //点击头像
        FOCUS_ADD,          //点击添加关注
        FAVOUR,             //点击点赞
        DOUBLE_FAVOUR,      //双击画面点赞
        COMMENT,            //点击评论
        SHARE,              //点击分享
        /**
         * Tap on the edit icon, which is visible only when the material is shown.
         */
        EDIT,
        /**
         * Tap on the material title container.
         */
        MATERIAL_DETAIL

    }
}
