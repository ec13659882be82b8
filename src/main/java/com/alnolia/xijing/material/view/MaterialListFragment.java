/*
 * Lists the materials of one label, or of an idol picked for it, with paging through
 * MaterialListPresenter, which answers through the MaterialListView methods. When the "idol_list"
 * argument parses to a non-empty list, a four-column idol grid shows first. Tapping an idol saves
 * it with the presenter under labelName, and the material list then loads for that idol's id, with
 * a card showing the choice. The card's close button clears that cache and brings the grid back.
 * refresh() picks which view shows; it runs when the fragment becomes visible with no list yet, on
 * retry and on each idol change.
 */
package com.alnolia.xijing.material.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.alnolia.common.util.PermissionHelper;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.image.ImageLoader;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.common.widget.refresh.recyclerview.BaseRecyclerAdapter;
import com.alnolia.common.widget.refresh.recyclerview.RecyclerViewHolder;
import com.alnolia.common.widget.refresh.recyclerview.WrapperAdapter;
import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.util.PermissionUtils;
import com.alnolia.xijing.app.BaseFragment;
import com.alnolia.xijing.material.model.entity.MaterialListEntity;
import com.alnolia.xijing.material.model.entity.MaterialListIdolEntity;
import com.alnolia.xijing.material.presenter.MaterialListPresenter;
import com.alnolia.xijing.reaction.view.ReactionActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MaterialListFragment extends BaseFragment implements MaterialListView {

/**
 * Starts as the "label_id" argument, or -1 if absent; refresh replaces it with the selected idol's
 * id, and both the refresh and load-more listeners request pages for whatever it holds at that
 * moment.
 */
private int labelId;
private String labelName;
/**
 * Restored from the presenter's cache for labelName in initData, so an idol chosen earlier is
 * selected again.
 */
private MaterialListIdolEntity selectedIdol;
private MaterialListPresenter presenter;

//素材列表
private XRecyclerView listRecycler;
/**
 * Null until refresh sets an empty list; onVisibilityChanged takes null to mean no load has
 * started.
 */
private List<MaterialListEntity> materials;
private MaterialAdapter listAdapter;
private WrapperAdapter wrapperAdapter;

//偶像列表
private View idolCard;
private CircleImageView avatarView;
private TextView nameText;
private XRecyclerView idolRecycler;
private List<MaterialListIdolEntity> idols;
private IdolAdapter idolAdapter;
private WrapperAdapter idolWrapperAdapter;

private LoadBaseView loadBaseView;

@Nullable
@Override
public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // rootView is kept across view recreation, so the layout is inflated only once per fragment
    // instance.
    if (rootView == null) {
        rootView = inflater.inflate(R.layout.fragment_material_list, container, false);
    }

    return rootView;
}

@Override
public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // initData must run first: initViews reads idols and wrapperAdapter from it.
    initData();
    initViews();
}

private void initData() {
    Bundle bundle = getArguments();
    // The presenter and both adapters are built only when arguments exist, and initViews and
    // refresh use them without null checks, so the fragment needs arguments.
    if (bundle != null) {
        labelId = getArguments().getInt("label_id", -1);
        labelName = getArguments().getString("label_name", "");
        String idolListStr = getArguments().getString("idol_list");

        presenter = new MaterialListPresenter(this);
        selectedIdol = presenter.readIdolCache(labelName);
        // idols may be null or empty; refresh then goes straight to the material list.
        idols = presenter.parseIdolList(idolListStr);

        //素材列表
        listAdapter = new MaterialAdapter(getContext(), materials, R.layout.adapter_material_list);
        wrapperAdapter = new WrapperAdapter(listAdapter);

        //偶像列表
        idolAdapter = new IdolAdapter(getContext(), idols, R.layout.adapter_material_list_idol);
        idolWrapperAdapter = new WrapperAdapter(idolAdapter);
    }
}

private void initViews() {
    if (getView() !=  null) {

        //已选择偶像卡片
        idolCard = getView().findViewById(R.id.idol);
        avatarView = (CircleImageView) idolCard.findViewById(R.id.iv_avatar);
        nameText = (TextView) idolCard.findViewById(R.id.tv_name);
        // Closing the card forgets the idol both here and in the presenter's cache, then refresh
        // shows the idol grid again.
        idolCard.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            selectedIdol = null;
            presenter.clearIdolCache(labelName);
            refresh();
            }
        });
        // Hidden until refresh finds a selected idol.
        idolCard.setVisibility(View.GONE);


        //素材列表
        listRecycler = (XRecyclerView) getView().findViewById(R.id.xrv_content);
        listRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // 注意顺序：当没有偶像时，需要设置header
        if (idols == null || idols.size() == 0) {
            wrapperAdapter.addHeaderView(createHeaderView());
        }
        listRecycler.setAdapter(wrapperAdapter);
        listRecycler.setXRecyclerViewListener(new XRecyclerView.XRecyclerViewListener() {
            @Override
            public void onRefresh() {
            presenter.loadPage(true, labelId);
            }

            @Override
            public void onLoadMore() {
            presenter.loadPage(false, labelId);
            }
        });

        //偶像列表
        idolRecycler = (XRecyclerView) getView().findViewById(R.id.xrv_idols);
        idolRecycler.setLayoutManager(new GridLayoutManager(getContext(), 4));
        idolRecycler.setAdapter(idolWrapperAdapter);

        loadBaseView = (LoadBaseView) getView().findViewById(R.id.view_base);
        loadBaseView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            reloadData();
            }
        });
    }
}

private View createHeaderView() {
    // An 8dp white spacer placed above the materials when there is no idol grid.
    View view = new View(getActivity());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dimen_8dp));
    view.setLayoutParams(params);
    view.setBackgroundColor(0xffffffff);
    return view;
}

private void reloadData() {
    refresh();
}

@Override
protected void onVisibilityChanged(boolean isVisibleToUser) {
    super.onVisibilityChanged(isVisibleToUser);
    // Loads only when shown and no refresh has run yet; refresh leaves materials non-null, so
    // later visibility changes do not reload.
    if (isVisibleToUser && materials == null) {
        reloadData();
    }
}

/**
 * 复位视图
 * idols为null，则显示素材列表
 * idols为空列表，则显示素材列表
 * idols不为null和空，并且selectedIdol为null，则显示偶像列表
 * idols不为null和空，selectedIdol不为null，则显示id为selectedIdol的素材列表
 */
private void refresh() {
    // 恢复视图
    loadBaseView.setVisibility(View.VISIBLE);
    loadBaseView.setState(1);
    // A new empty list clears old rows at once and gives appendMaterials a non-null list to add
    // to.
    materials = new ArrayList<>();
    listAdapter.setData(materials);
    wrapperAdapter.notifyDataSetChanged();
    idolAdapter.setData(idols);
    idolWrapperAdapter.notifyDataSetChanged();

    if (idols == null || idols.size() == 0) {
        listRecycler.setVisibility(View.VISIBLE);
        idolRecycler.setVisibility(View.GONE);
        idolCard.setVisibility(View.GONE);
        presenter.loadPage(true, labelId);
    }
    else {
        if (selectedIdol == null) {
            listRecycler.setVisibility(View.GONE);
            idolCard.setVisibility(View.GONE);
            idolRecycler.setVisibility(View.VISIBLE);
            idolAdapter.setData(idols);
            idolWrapperAdapter.notifyDataSetChanged();
            // Nothing is loaded in this branch, so the loading view shown above is hidden again
            // with state 4.
            loadBaseView.setVisibility(View.GONE);
            loadBaseView.setState(4);
        }
        else {
            // From here on, page requests use the idol's id rather than the label's.
            labelId = selectedIdol.getId();
            listRecycler.setVisibility(View.VISIBLE);
            idolRecycler.setVisibility(View.GONE);
            idolCard.setVisibility(View.VISIBLE);
            bindIdolCard();
            presenter.loadPage(true, labelId);
        }
    }
}

private void bindIdolCard() {
    if (selectedIdol != null) {
        ImageLoader.getInstance().loadBitmap(getContext(), selectedIdol.getImg(), new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
            // Only the loaded bitmap is set here; until it arrives the avatar keeps what it showed
            // before.
            avatarView.setImageBitmap(bitmap);
            }
        }, R.mipmap.img_load_default_60x60, R.mipmap.img_load_default_60x60);
        nameText.setText(selectedIdol.getName());
    }
}

@Override
public void onDestroy() {
    super.onDestroy();
    if (presenter != null) {
        presenter.detach();
        presenter = null;
    }
}

@Override
public void showError(boolean isRefresh, String message) {
    if (isRefresh) {
        // A failed refresh shows the error state (3) only when no materials are listed; otherwise
        // the rows stay and only the toast appears.
        listRecycler.refreshComplete(false, true);
        if (materials == null || materials.size() == 0) {
            loadBaseView.setVisibility(View.VISIBLE);
            loadBaseView.setState(3);
            listRecycler.setVisibility(View.GONE);
        }
    }
    else {
        listRecycler.loadMoreComplete(false, true);
    }

    ToastUtil.show(message);
}

@Override
public void showEmpty() {
    // An empty result ends the refresh with no more pages and shows state 2 instead of the list.
    listRecycler.refreshComplete(true, false);
    loadBaseView.setVisibility(View.VISIBLE);
    loadBaseView.setState(2);
    listRecycler.setVisibility(View.GONE);
}

@Override
public void showContent(boolean isRefresh, boolean hasNext) {
    if (isRefresh) {
        // hasNext goes to the list so load-more stops after the last page.
        listRecycler.refreshComplete(true, hasNext);
        loadBaseView.setState(4);
        loadBaseView.setVisibility(View.GONE);
        listRecycler.setVisibility(View.VISIBLE);
    }
    else {
        listRecycler.loadMoreComplete(true, hasNext);
    }
}

@Override
public void showMaterials(List<MaterialListEntity> items) {
    materials = items;
    listAdapter.setData(materials);
    wrapperAdapter.notifyDataSetChanged();
}

@Override
public void appendMaterials(List<MaterialListEntity> items) {
    // Adds in place to the list set by refresh or showMaterials, so materials must be non-null.
    materials.addAll(items);
    listAdapter.setData(materials);
    wrapperAdapter.notifyDataSetChanged();
}

private class MaterialAdapter extends BaseRecyclerAdapter<MaterialListEntity> {

    private String lengthHint = "";
    private String nicknameHint = "";

    public MaterialAdapter(Context context, List<MaterialListEntity> items, int layoutResId) {
        super(context, items, layoutResId);
        // Both are format strings filled in convert: lengthHint with the minutes and seconds text,
        // nicknameHint with the nickname.
        lengthHint = getResources().getString(R.string.material_list_length_hint);
        nicknameHint = getResources().getString(R.string.material_list_nickname_hint);
    }

    @Override
    public void convert(final RecyclerViewHolder holder, final MaterialListEntity data) {
        // The length string times 1000 gives milliseconds, e.g. "75" gives 75000, shown as minutes
        // and seconds. A non-numeric length throws NumberFormatException.
        long duration = Integer.valueOf(data.getLength()) * 1000;
        ImageView cover = (ImageView) holder.getView(R.id.iv_cover);
        ImageLoader.getInstance().load((Object) context, data.getPoster(),
                (Object) cover, R.mipmap.img_load_default_176x132, R.mipmap.img_load_default_176x132);
        holder.setText(R.id.tv_title, data.getTitle());
        // 75000 ms gives 75000 / 60000 = 1 minute and 75000 / 1000 % 60 = 15 seconds, shown as
        // "01′15″"; past 99 minutes the field just widens.
        holder.setText(R.id.tv_length, String.format(lengthHint, String.format("%02d′%02d″", duration / 60000, duration / 1000 % 60)));
        holder.setText(R.id.tv_nickname, String.format(nicknameHint, data.getNickname()));

        // item整体打开反应视频
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row opens the reaction screen, while the iv_detail button opens the
                // material's detail screen.
                startReaction(data);
            }
        });

        holder.setOnClickListener(R.id.iv_detail, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDetailActivity.start(getContext(), data.getMaterial_id(), "");
            }
        });
    }

    public void startReaction(final MaterialListEntity data) {
        // Camera and microphone are requested together with request code 100; ReactionActivity
        // starts only when PermissionHelper reports them granted, with the poster's width and
        // height passed as the video size.
        String[] permissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        PermissionHelper.requestPermissions(getContext(), 100, permissions, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(getContext(), ReactionActivity.class);
                intent.putExtra("material_id", data.getMaterial_id());
                intent.putExtra("video_width", data.getPoster_width());
                intent.putExtra("video_height", data.getPoster_height());
                startActivity(intent);
            }

            @Override
            public void onDenied(String[] deniedPermissions) {
                // On denial a dialog lists the denied permissions and nothing starts.
                PermissionUtils.showPermissionDeniedDialog(deniedPermissions, getActivity(), false);
            }
        });
    }
}

private class IdolAdapter extends BaseRecyclerAdapter<MaterialListIdolEntity> {

    public IdolAdapter(Context context, List<MaterialListIdolEntity> items, int layoutResId) {
        super(context, items, layoutResId);
    }

    @Override
    public void convert(final RecyclerViewHolder holder, final MaterialListIdolEntity data) {
        final ImageView avatar = (ImageView) holder.getView(R.id.iv_avatar);
        // The bound idol is stored on the view so the load callback can tell whether the recycled
        // view still shows it.
        avatar.setTag(R.id.iv_avatar, data);
        // Resetting to the placeholder first keeps a recycled cell from showing the previous
        // idol's avatar while the new one loads.
        avatar.setImageResource(R.mipmap.img_load_default_60x60);
        ImageLoader.getInstance().loadBitmap(getContext(), data.getImg(), new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                // Reference comparison: if the view was rebound to another idol before this load
                // finished, the late bitmap is dropped.
                if (avatar.getTag(R.id.iv_avatar) == data) {
                    avatar.setImageBitmap(bitmap);
                }
            }
        }, R.mipmap.img_load_default_60x60, R.mipmap.img_load_default_60x60);
        holder.setText(R.id.tv_nickname, data.getName());

        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the idol under labelName before refresh makes the choice survive into the
                // next initData.
                presenter.saveIdolCache(labelName, data);
                selectedIdol = data;
                refresh();
            }
        });
    }
}
}
