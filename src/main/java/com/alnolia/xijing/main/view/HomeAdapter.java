/*
 * Drives a vertical feed of cards in which each card holds a horizontal, page-snapping list of
 * videos and a strip of thumbnails for the same items. Only one FullItemPlayView exists at a time:
 * it is created in the play slot of the item chosen by selectedCard and selectedItem, and it is
 * released before moving elsewhere. Swipes, thumbnail taps, playback completion and the public
 * play methods all go through playItemAt, which posts its view lookups so they run after the
 * pending layout. bindRecyclerView must be called before any playback method, because they all
 * post to listView.
 */
package com.alnolia.xijing.main.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.util.DensityUtil;
import com.alnolia.common.util.ScreenUtil;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.widget.refresh.recyclerview.BaseRecyclerAdapter;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.main.model.entity.HomeEntity;
import com.alnolia.xijing.main.model.entity.HomeEntityWrapper;
import com.alnolia.xijing.util.CountFormatter;
import com.alnolia.xijing.widget.FullItemPlayView;

import java.util.List;

/**
 * 首页播放页面和列表的Adapter
 */
public class HomeAdapter extends BaseRecyclerAdapter<HomeEntityWrapper> {
    
    /**
     * Outer feed wrapper set by bindRecyclerView; its scroll listener is invoked by hand when
     * auto-advance moves to the next card.
     */
    private XRecyclerView mainRecycler;
    
    /**
     * The inner list of mainRecycler, holding one row per HomeEntityWrapper; used for posting and
     * for finding card views by adapter position.
     */
    private RecyclerView listView;
    
    /**
     * Receives every user action on the selected video.
     */
    private OnRelatedVideosRequestListener actionListener;
    
    /**
     * Receives requests for more related videos of a card, identified by its position in data.
     */
    private OnItemActionListener loadMoreListener;
    
    private FullItemPlayView playView;
    
    private FrameLayout playContainer;
    
    /**
     * Item view that currently hosts the player; refreshCardStats and animateFavour write to its
     * views in place. It is set even when the item has no playable URL.
     */
    private View currentCard;
    
    /**
     * When true, a finished video restarts instead of advancing.
     */
    private boolean repeatCurrent;
    
    /**
     * Index into data and index into that card's related_videos.items; together they pick the
     * single video that plays and that the action listeners act on.
     */
    private int selectedCard, selectedItem;
    
    /**
     * Set by suspendPlayback after the player is released, so resumeCurrent knows it must rebuild
     * the player rather than just resume it.
     */
    private boolean suspended;
    
    /**
     * Statistics tags handed to each new player in attachPlayView; a change only affects players
     * created afterwards.
     */
    private String playFrom, playPage;
    
    private FullItemPlayView.DoubleTapListener doubleClickListener = new FullItemPlayView.DoubleTapListener() {
        
        @Override
        public void onDoubleTap2() {
            // The entity is looked up from the current selection, not from the tapped view, so the
            // double tap always acts on the video that is playing.
            if (actionListener != null) {
                HomeEntity entity = data.get(selectedCard).related_videos.items.get(selectedItem);
                // The heart animation runs only when the item goes from not favoured to favoured;
                // the listener is still told about a double tap on an item that is already
                // favoured.
                if (entity.has_favour == 0) {
                    animateFavour();
                }
                actionListener.onItemAction(entity, HomeAction.DOUBLE_FAVOUR);
                // Redraws the counters from the entity's fields, so any change the listener made
                // to them synchronously shows at once.
                refreshCardStats(entity);
            }
        }
    };
    
    private FullItemPlayView.CompletionListener completionListener = new FullItemPlayView.CompletionListener() {
        @Override
        public void onCompletion() {
            // A repeating player resumes the same video.
            if (repeatCurrent) {
                playView.resume();
            } else {
                // On the last item of a card, play moves on to the next card; on the last item of
                // the last card, nothing further starts.
                if (selectedItem == data.get(selectedCard).related_videos.items.size() - 1) {
                    if (selectedCard < data.size() - 1) {
                        listView.scrollToPosition(selectedCard + 1);
                        // Posted so the outer list has laid out the next card before its scroll
                        // listener handles a simulated idle state, as if the user had scrolled
                        // there.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                mainRecycler.getOnScrollListener().onScrollStateChanged(listView, RecyclerView.SCROLL_STATE_IDLE);
                            }
                        });
                    }
                } else {
                    // Otherwise the next item in the same card plays, for example item 2 after
                    // item 1.
                    playItemAt(selectedCard, selectedItem + 1);
                }
            }
        }
    };
    
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (actionListener != null) {
                // Every button in a card resolves its entity from the current selection, so a
                // click acts on the video that is playing rather than on the row it came from.
                HomeEntity entity = data.get(selectedCard).related_videos.items.get(selectedItem);
                switch (view.getId()) {
                    case R.id.iv_avatar: {
                        actionListener.onItemAction(entity, HomeAction.AVATAR);
                        break;
                    }
                    case R.id.iv_focus_add: {
                        // The animation runs before the listener is told, and animateFocusAdded
                        // itself does nothing for a logged-out user.
                        animateFocusAdded(view);
                        actionListener.onItemAction(entity, HomeAction.FOCUS_ADD);
                        break;
                    }
                    case R.id.iv_favour: {
                        if (entity.has_favour == 0) {
                            animateFavour();
                        }
                        actionListener.onItemAction(entity, HomeAction.FAVOUR);
                        // Like the double tap, this redraws the counters from the entity after the
                        // listener has run.
                        refreshCardStats(entity);
                        break;
                    }
                    case R.id.iv_comment: {
                        actionListener.onItemAction(entity, HomeAction.COMMENT);
                        break;
                    }
                    case R.id.iv_share: {
                        actionListener.onItemAction(entity, HomeAction.SHARE);
                        break;
                    }
                    case R.id.fl_material_title: {
                        actionListener.onItemAction(entity, HomeAction.MATERIAL_DETAIL);
                        break;
                    }
                    case R.id.iv_edit: {
                        actionListener.onItemAction(entity, HomeAction.EDIT);
                        break;
                    }
                }
            }
        }
    };
    
    public HomeAdapter(Context context, List<HomeEntityWrapper> list, int layoutRes) {
        super(context, list, layoutRes);
    }
    
    @Override
    public void convert(final RecyclerViewHolder holder, final HomeEntityWrapper wrapper) {
        // Rows are recycled, so each nested list is built once per holder and afterwards only gets
        // new data.
        final RecyclerView contentRecycler = (RecyclerView) holder.getView(R.id.rv_content);
        final RecyclerView thumbRecycler = (RecyclerView) holder.getView(R.id.rv_thumb);
        if (contentRecycler.getAdapter() == null) {
            contentRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // The material is set before the adapter is attached, because PlayCardAdapter.convert
            // reads material.title without a null check.
            PlayCardAdapter playAdapter = new PlayCardAdapter(context, wrapper.related_videos.items, R.layout.adapter_home_paly);
            playAdapter.setMaterial(wrapper.material);
            contentRecycler.setAdapter(playAdapter);
            // Snaps one video per page, so the first visible position at rest is the item on
            // screen.
            new PagerSnapHelper().attachToRecyclerView(contentRecycler);
            contentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Swipes only count for the card that currently owns the player; a card that
                    // is not selected can be swiped without starting playback.
                    if (selectedCard == holder.getLayoutPosition() && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        // Playback changes only when the swipe settled on a different item; a
                        // swipe that springs back leaves the player alone.
                        if (selectedItem != pos) {
                            playItemAt(selectedCard, pos);
                        }
                        HomeEntityWrapper card = data.get(holder.getItemPosition());
                        // Asks for more when the item at rest is within three of the end: with 10
                        // items, positions 7 to 9 trigger. The isLoading flag, set here, keeps a
                        // second swipe from sending a duplicate request for the same card.
                        if (!card.related_videos.isLoading && card.related_videos.has_next_page == 1
                                && pos >= card.related_videos.items.size() - 3) {
                            card.related_videos.isLoading = true;
                            if (loadMoreListener != null) {
                                loadMoreListener.onLoadMore(holder.getItemPosition());
                            }
                        }
                    }
                }
            });
        } else {
            ((PlayCardAdapter) contentRecycler.getAdapter()).setMaterial(wrapper.material);
            ((PlayCardAdapter) contentRecycler.getAdapter()).setData(wrapper.related_videos.items);
        }
        // A recycled card always starts at its first video.
        contentRecycler.scrollToPosition(0);
        
        final FrameLayout container = (FrameLayout) holder.getView(R.id.fl_container);
        final View largeThumb = holder.getView(R.id.view_thumb_large);
        final View smallThumb = holder.getView(R.id.view_thumb_top);
        
        // Each bind shows the card in its collapsed state: small toggle visible, large toggle
        // hidden and the container at its small size.
        smallThumb.setVisibility(View.VISIBLE);
        largeThumb.setVisibility(View.GONE);
        
        resizePlayContainer(true, container);
        
        if (thumbRecycler.getAdapter() == null) {
            LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            // With stackFromEnd the thumbnails are laid out from the end of the strip.
            manager.setStackFromEnd(true);
            thumbRecycler.setLayoutManager(manager);
            new LinearSnapHelper().attachToRecyclerView(thumbRecycler);
            thumbRecycler.setAdapter(new ThumbAdapter(context, wrapper.related_videos.items, R.layout.item_home_thumb));
            thumbRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The strip checks the last visible thumbnail against the same
                        // three-from-the-end threshold as the pager, and unlike the pager it does
                        // this for any card, not only the selected one.
                        int pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                        HomeEntityWrapper card = data.get(holder.getItemPosition());
                        if (!card.related_videos.isLoading && card.related_videos.has_next_page == 1 &&
                                pos >= card.related_videos.items.size() - 3) {
                            card.related_videos.isLoading = true;
                            if (loadMoreListener != null) {
                                loadMoreListener.onLoadMore(holder.getItemPosition());
                            }
                        }
                    }
                }
            });
        } else if (((ThumbAdapter) thumbRecycler.getAdapter()).getLayoutRes() == R.layout.item_home_thumb) {
            ((ThumbAdapter) thumbRecycler.getAdapter()).setData(wrapper.related_videos.items);
        } else {
            thumbRecycler.setAdapter(new ThumbAdapter(context, wrapper.related_videos.items, R.layout.item_home_thumb));
        }
        // The strip also returns to its start for the new card.
        thumbRecycler.scrollToPosition(0);
        
        smallThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding swaps the toggles, widens the container and rebuilds the strip with
                // the large layout, then plays the fall-down layout animation.
                smallThumb.setVisibility(View.GONE);
                largeThumb.setVisibility(View.VISIBLE);
                resizePlayContainer(false, container);
                thumbRecycler.setAdapter(new ThumbAdapter(context, wrapper.related_videos.items, R.layout.item_home_thumb_large));
                // The strip is positioned at the selected item so the playing video is in view
                // after the adapter swap.
                thumbRecycler.scrollToPosition(selectedItem);
                playThumbAnimation(thumbRecycler);
            }
        });
        
        largeThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing reverses the expand step, without the layout animation.
                smallThumb.setVisibility(View.VISIBLE);
                largeThumb.setVisibility(View.GONE);
                resizePlayContainer(true, container);
                thumbRecycler.setAdapter(new ThumbAdapter(context, wrapper.related_videos.items, R.layout.item_home_thumb));
                thumbRecycler.scrollToPosition(selectedItem);
            }
        });
    }
    
    public void setActionListener(OnRelatedVideosRequestListener actionListener) {
        this.actionListener = actionListener;
    }
    
    public void bindRecyclerView(XRecyclerView recyclerView) {
        mainRecycler = recyclerView;
        // Holds the inner RecyclerView, since every lookup and post in the playback methods goes
        // through it.
        listView = recyclerView.getRecyclerView();
    }
    
    public void setRepeatCurrent(boolean repeatCurrent) {
        this.repeatCurrent = repeatCurrent;
    }
    
    public int getSelectedCard() {
        return selectedCard;
    }
    
    public int getSelectedItem() {
        return selectedItem;
    }
    
    public void setLoadMoreListener(OnItemActionListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
    
    private void attachPlayView() {
        // Only one player may exist, so any earlier one is released first.
        if (playView != null) {
            detachPlayView();
        }
        // Both lookups return null when the card or item is not laid out, and then no player is
        // created; the callers post this call so it runs after their scrolls have laid the target
        // out.
        View v = listView.getLayoutManager().findViewByPosition(selectedCard);
        if (v != null) {
            v = ((RecyclerView) v.findViewById(R.id.rv_content)).getLayoutManager().findViewByPosition(selectedItem);
            if (v != null) {
                currentCard = v;
                playContainer = (FrameLayout) v.findViewById(R.id.fl_play);
                HomeEntity entity = data.get(selectedCard).related_videos.items.get(selectedItem);
                // An item with neither episode URLs nor a pre_url cannot play, and the user is
                // shown a toast instead.
                if (entity.urls.size() == 0 && TextUtils.isEmpty(entity.pre_url)) {
                    ToastUtil.show(R.string.failed_play_without_url);
                } else {
                    playView = new FullItemPlayView(context);
                    playView.setStatInfo(playFrom, playPage);
                    // The new player is reset and given its callbacks before it is added and
                    // started.
                    playView.reset();
                    playView.setDoubleClickListener(doubleClickListener);
                    playView.setOnCompletionListener(completionListener);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // The slot is cleared first so a leftover player view never sits under the new
                    // one.
                    playContainer.removeAllViews();
                    playContainer.addView(playView, params);
                    // The second argument is true only when the item plays from pre_url alone,
                    // that is when urls is empty and pre_url is not.
                    playView.play(entity.getEpisodeList(), entity.urls.size() == 0 && !TextUtils.isEmpty(entity.pre_url));
                }
            }
        }
    }
    
    private void detachPlayView() {
        if (playContainer != null) {
            playContainer.removeAllViews();
        }
        if (playView != null) {
            // Callbacks are removed before release so the released player cannot trigger an
            // auto-advance or a favour.
            playView.setDoubleClickListener(null);
            playView.setOnCompletionListener(null);
            playView.release();
            playView = null;
        }
    }
    
    public void resumeCurrent() {
        // After suspendPlayback the player no longer exists, so it has to be rebuilt; otherwise
        // the existing player just continues.
        if (suspended && playView == null) {
            resumePlayback();
        } else {
            if (playView != null) {
                playView.resume();
            }
        }
    }
    
    public void pauseCurrent() {
        // Pausing keeps the player attached, unlike suspendPlayback, which releases it.
        if (playView != null) {
            playView.pause();
        }
    }
    
    public void suspendPlayback() {
        detachPlayView();
        suspended = true;
    }
    
    public void resumePlayback() {
        if (suspended) {
            if (playView == null) {
                // The rebuild is posted so it runs after any pending layout of the feed.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        attachPlayView();
                    }
                });
            }
        }
        // The flag is cleared even when nothing was suspended, so calling this twice rebuilds at
        // most once.
        suspended = false;
    }
    
    public void playItemAt(final int card, final int item) {
        // The selection changes at once so listeners and bindings see it, while the view work
        // below is posted; if the card is not on screen when the post runs, the selection changes
        // but nothing plays.
        selectedCard = card;
        selectedItem = item;
        listView.post(new Runnable() {
            @Override
            public void run() {
                View cardView = listView.getLayoutManager().findViewByPosition(card);
                if (cardView != null) {
                    detachPlayView();
                    final RecyclerView contentRecycler = (RecyclerView) cardView.findViewById(R.id.rv_content);
                    final RecyclerView thumbRecycler = (RecyclerView) cardView.findViewById(R.id.rv_thumb);
                    // The pager must scroll before the player is attached, and attachPlayView is
                    // posted again on the pager so the target item exists by then.
                    contentRecycler.scrollToPosition(item);
                    contentRecycler.post(new Runnable() {
                        @Override
                        public void run() {
                            attachPlayView();
                        }
                    });
                    thumbRecycler.scrollToPosition(item);
                    // Rebinding the strip moves the floating overlay, which ThumbAdapter shows on
                    // every thumbnail except the selected one.
                    thumbRecycler.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }
    
    public void scrollToItem(final int card, final int item) {
        selectedCard = card;
        selectedItem = item;
        // The feed scrolls to the card first; playItemAt then posts once more, so the card is laid
        // out before its item is looked up.
        listView.scrollToPosition(selectedCard);
        listView.post(new Runnable() {
            @Override
            public void run() {
                playItemAt(selectedCard, selectedItem);
            }
        });
    }
    
    public void clampSelection() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Keeps the selection within the card after its items change: with 5 items and
                // selectedItem 7, item 4 plays; otherwise the same item plays again.
                if (selectedItem >= data.get(selectedCard).related_videos.items.size() - 1) {
                    playItemAt(selectedCard, data.get(selectedCard).related_videos.items.size() - 1);
                } else {
                    playItemAt(selectedCard, selectedItem);
                }
            }
        });
    }
    
    private void animateFocusAdded(View view) {
        // Nothing animates for a logged-out user.
        if (UserSessionManager.getInstance().isUserLoggedIn()) {
            if (view instanceof ImageView) {
                final ImageView imageView = (ImageView) view;
                // The icon turns 90 degrees over 500 ms, then fades out over 300 ms showing the
                // added image.
                imageView.animate().rotation(-90.f).setDuration(500).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setRotation(0.f);
                        imageView.animate().alpha(0.f).setDuration(300).withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageResource(R.mipmap.common_play_focus_added);
                            }
                        }).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // When the fade ends the button is hidden, and its alpha and
                                // original image are restored so it is ready if it is shown again.
                                imageView.setVisibility(View.GONE);
                                imageView.setAlpha(1.0f);
                                imageView.setImageResource(R.mipmap.common_play_focus_add);
                            }
                        });
                    }
                });
            }
        }
    }
    
    private void resizePlayContainer(boolean large, FrameLayout container) {
        if (container != null) {
            int w, h;
            // true gives 94 by 34 dp; false gives the full screen width by 84 dp.
            if (large) {
                w = DensityUtil.dp(94);
                h = DensityUtil.dp(34);
            } else {
                w = ScreenUtil.getScreenWidth();
                h = DensityUtil.dp(84);
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
            // Existing layout params are changed in place so the container keeps its other layout
            // settings.
            if (params == null) {
                params = new FrameLayout.LayoutParams(w, h);
            } else {
                params.width = w;
                params.height = h;
            }
            container.setLayoutParams(params);
        }
    }
    
    private void playThumbAnimation(RecyclerView thumbRecycler) {
        // Applying the layout animation then scheduling it makes the rebuilt strip animate on its
        // next layout.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(thumbRecycler.getContext(), R.anim.layout_animation_fall_down);
        thumbRecycler.setLayoutAnimation(controller);
        thumbRecycler.scheduleLayoutAnimation();
    }
    
    public void refreshCardStats(HomeEntity entity) {
        // Writes to the hosting item's views in place instead of rebinding the pager; it does
        // nothing when logged out, with no hosting item, or with a null entity.
        if (UserSessionManager.getInstance().isUserLoggedIn() && currentCard != null && entity != null) {
            currentCard.findViewById(R.id.iv_focus_add).setVisibility(entity.is_focused == 1 ? View.GONE : View.VISIBLE);
            ((ImageView) currentCard.findViewById(R.id.iv_favour)).setImageResource(entity.has_favour == 1 ? R.drawable.common_play_favour : R.drawable.common_play_favour_normal);
            ((TextView) currentCard.findViewById(R.id.tv_favour_num)).setText(CountFormatter.formatCount(entity.favour_num));
            ((TextView) currentCard.findViewById(R.id.tv_comment_num)).setText(String.valueOf(CountFormatter.formatCount(entity.comment_num)));
        }
    }
    
    private void animateFavour() {
        if (UserSessionManager.getInstance().isUserLoggedIn() && currentCard != null) {
            final ImageView icon = (ImageView) currentCard.findViewById(R.id.iv_favour);
            // The icon shrinks to 20 percent over 150 ms, then returns to full size over 200 ms
            // with an overshoot.
            icon.animate().scaleX(0.2f).scaleY(0.2f).setInterpolator(new LinearInterpolator())
                    .setDuration(150).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            icon.animate().scaleX(1.f).scaleY(1.f).setInterpolator(new AnticipateOvershootInterpolator()).setDuration(200).start();
                        }
                    }).start();
        }
    }
    
    public void setPlayStats(String playFrom, String playPage) {
        this.playFrom = playFrom;
        this.playPage = playPage;
    }
    
    /**
     * Binds the full-screen page for each video in a card; all of its buttons go to
     * actionClickListener.
     */
    public class PlayCardAdapter extends BaseRecyclerAdapter<HomeEntity> {
        
        /**
         * Shared by every page of the card; it must be set before binding, because convert reads
         * its title directly.
         */
        private HomeEntityWrapper.Material material;
        
        public PlayCardAdapter(Context context, List<HomeEntity> list, int layoutRes) {
            super(context, list, layoutRes);
        }
        
        public void setMaterial(HomeEntityWrapper.Material material) {
            this.material = material;
        }
        
        @Override
        public void convert(RecyclerViewHolder holder, HomeEntity entity) {
            ImageLoader.getInstance().load(context, entity.up.avatar, holder.getView(R.id.iv_avatar));
            holder.setVisible(R.id.iv_focus_add, entity.is_focused == 0);
            holder.setImageResource(R.id.iv_favour, entity.has_favour == 1 ? R.drawable.common_play_favour : R.drawable.common_play_favour_normal);
            holder.setText(R.id.tv_favour_num, String.valueOf(CountFormatter.formatCount(entity.favour_num)));
            holder.setText(R.id.tv_comment_num, String.valueOf(CountFormatter.formatCount(entity.comment_num)));
            // On the logged-in user's own video the share button shows the more icon and its label
            // is hidden.
            if (UserSessionManager.getInstance().isUserLoggedIn() && UserSessionManager.getInstance().getCurrentUser().getUserId() == entity.up.user_id) {
                holder.setImageResource(R.id.iv_share, R.drawable.common_play_item_more);
                holder.getView(R.id.tv_share).setVisibility(View.INVISIBLE);
            } else {
                holder.setImageResource(R.id.iv_share, R.drawable.common_play_share);
                holder.getView(R.id.tv_share).setVisibility(View.VISIBLE);
            }
            holder.setText(R.id.tv_title, entity.title);
            holder.setText(R.id.tv_nickname, "@" + entity.up.nickname);
            
            holder.setText(R.id.tv_material_title, material.title);
            // The material title and the edit controls are shown or hidden together according to
            // the material; INVISIBLE keeps their space in the layout.
            if (material.isShow()) {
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
    }
    
    /**
     * Binds the thumbnail strip; the same class serves both the small and the large layout.
     */
    public class ThumbAdapter extends BaseRecyclerAdapter<HomeEntity> {
        
        public ThumbAdapter(Context context, List<HomeEntity> list, int layoutRes) {
            super(context, list, layoutRes);
        }
        
        @Override
        public void convert(final RecyclerViewHolder holder, HomeEntity entity) {
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap plays that index in the selected card and is ignored on the item
                    // already playing.
                    if (selectedItem != holder.getItemPosition()) {
                        playItemAt(selectedCard, holder.getItemPosition());
                    }
                }
            });
            // The floating layer covers every thumbnail except the one for selectedItem.
            holder.setVisible(R.id.view_floating, selectedItem != holder.getItemPosition());
            ImageLoader.getInstance().load(context, entity.poster, holder.getView(R.id.iv_thumb));
        }
    }
    
    /**
     * Receives the button and gesture actions on the selected video.
     */
    public interface OnRelatedVideosRequestListener {
        void onItemAction(HomeEntity entity, HomeAction action);
    }
    
    /**
     * Receives the position of the card whose related videos need another page.
     */
    public interface OnItemActionListener {
        void onLoadMore(int adapterPosition);
    }
    
    /**
     * FAVOUR comes from the button and DOUBLE_FAVOUR from a double tap on the player.
     */
    public enum HomeAction {
        AVATAR, FOCUS_ADD, FAVOUR, DOUBLE_FAVOUR, COMMENT, SHARE, EDIT, MATERIAL_DETAIL
    }
}
