/*
 * Shows tags from the presenter in a flow layout, lets the user pick at most three and add custom
 * ones, and returns the chosen names to the caller. Previously chosen names arrive through the
 * tag_choice extra. When the presenter delivers the list through showTagList, any missing chosen
 * tags are added and their positions preselected. The code treats the last entry of tagEntities as
 * the add entry: new tags are inserted before it, and the adapter styles and handles that position
 * separately. Finishing sends the selected names back under the same tag_choice key with
 * RESULT_OK.
 */
package com.alnolia.xijing.upload.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnolia.common.util.KeyboardUtils;
import com.alnolia.common.util.ToastUtil;
import com.alnolia.common.widget.LoadBaseView;
import com.alnolia.xijing.R;
import com.alnolia.xijing.app.KankanBaseStartupActivity;
import com.alnolia.xijing.upload.model.entity.TagChoiceEntity;
import com.alnolia.xijing.upload.presenter.TagPresenter;
import com.alnolia.xijing.widget.FilterEmojiEditText;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 选择标签界面
 */
public class TagChoiceActivity extends KankanBaseStartupActivity implements UploadView {

    private LoadBaseView loadView;                      //加载界面
    private TagFlowLayout tagLayout;                    //标签布局
    private FilterEmojiEditText tagInput;               //标签输入框
    private FrameLayout inputPanel;                     //输入界面

    private TagListAdapter tagAdapter;                  //适配器
    private ArrayList<TagChoiceEntity> tagEntities = new ArrayList<>();          //标签列表
    /**
     * Holds positions into tagEntities, not ids. These stay valid when tags are added, because new
     * tags go in before the last entry, and the last entry is never recorded as selected.
     */
    private HashSet<Integer> selectedPositions = new HashSet<>();                //标签选择位置
    private ArrayList<String> selectedTags;             //上次选择的标签名称
    private TagPresenter tagPresenter;                  //标签获取类

    /**
     * 启动界面
     *
     * @param activity 启动来源界面
     * @param selected 已选择的标签
     */
    public static void start(Activity activity, ArrayList<String> selected) {
        Intent intent = new Intent(activity, TagChoiceActivity.class);
        intent.putExtra("tag_choice", selected);
        // Request code 108 identifies this screen's result in the caller's onActivityResult.
        activity.startActivityForResult(intent, 108);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_choice);
        initData();
        initViews();
        //加载标签
        loadTags();
    }

    /**
     * 数据初始化
     */
    private void initData() {
        selectedTags = getIntent().getStringArrayListExtra("tag_choice");
        // The presenter reports back through the UploadView methods implemented below: showToast,
        // hideLoading and showTagList.
        tagPresenter = new TagPresenter(this);
        tagAdapter = new TagListAdapter(tagEntities);
    }

    /**
     * 界面初始化
     */
    private void initViews() {
        Toolbar tbTop = (Toolbar) findViewById(R.id.tb_top);
        tbTop.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //完成按钮
        findViewById(R.id.tv_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithTags();
            }
        });

        //添加按钮
        findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputPanel();
            }
        });

        //标签布局
        tagLayout = (TagFlowLayout) findViewById(R.id.fl_tag);
        //配置适配器
        tagLayout.setAdapter(tagAdapter);
        //加载界面
        loadView = (LoadBaseView) findViewById(R.id.view_base);
        // The error retry view runs the same load again.
        loadView.getErrorRetryView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTags();
            }
        });

        //输入面板
        inputPanel = (FrameLayout) findViewById(R.id.fl_input);
        //点击空白区域则取消
        findViewById(R.id.view_close_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputPanel();
            }
        });

        //输入框
        tagInput = (FilterEmojiEditText) findViewById(R.id.edit_tag);
        //完成按钮
        findViewById(R.id.tv_input_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces are removed entirely, so "my tag" becomes "mytag", and input that ends up
                // empty is ignored by addTag.
                addTag(tagInput.getText().toString().trim().replace(" ", ""));
                hideInputPanel();
            }
        });
    }

    /**
     * 加载标签
     */
    private void loadTags() {
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(1);
        tagPresenter.loadTags();
    }

    @Override
    public void onBackPressed() {
        //输入界面显示时，点击返回键，取消输入
        if (inputPanel.isShown()) {
            hideInputPanel();
        } else {    //输入界面没有显示时，完成界面
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tagPresenter != null) {
            tagPresenter.detach();
            tagPresenter = null;
        }
    }

    /**
     * 结束界面并传递选择标签
     */
    public void finishWithTags() {
        Intent data = new Intent();
        // The presenter turns the selected positions into tag names at finish time.
        data.putExtra("tag_choice", tagPresenter.getSelectedNames(tagEntities, selectedPositions));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * 显示输入面板
     */
    public void showInputPanel() {
        tagInput.setText("");
        inputPanel.setVisibility(View.VISIBLE);
        KeyboardUtils.showKeyboard(tagInput);
    }

    /**
     * 隐藏输入面板
     */
    public void hideInputPanel() {
        tagInput.setText("");
        inputPanel.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboard(tagInput);
    }

    /**
     * 添加标签
     * 添加标签会插入在最后一个"添加"标签前面
     *
     * @param tag 标签名称
     */
    public void addTag(String tag) {
        // Empty input adds nothing.
        if (TextUtils.isEmpty(tag))
            return;
        // With an empty list, the new tag is followed by a newly created add entry, so the rule
        // that the last entry is the add entry still holds.
        if (tagEntities == null || tagEntities.size() == 0) {
            TagChoiceEntity e = new TagChoiceEntity();
            e.name = tag;
            tagEntities.add(e);
            TagChoiceEntity e2 = new TagChoiceEntity();
            e2.name = getResources().getString(R.string.add_tag);
            tagEntities.add(e2);
        } else {
            TagChoiceEntity entity;
            entity = new TagChoiceEntity();
            entity.name = tag;
            // Inserted just before the add entry, so [a, b, add] becomes [a, b, new, add].
            tagEntities.add(tagEntities.size() - 1, entity);
        }
        tagAdapter.notifyDataChanged();
    }

    @Override
    public void showToast(String msg) {
        // Keeps the load view visible in state 3, next to the message.
        loadView.setVisibility(View.VISIBLE);
        loadView.setState(3);
        ToastUtil.show(msg);
    }

    @Override
    public void hideLoading() {
        loadView.setState(4);
        loadView.setVisibility(View.GONE);
    }

    @Override
    public void showTagList(List<TagChoiceEntity> tags) {
        // Appends to whatever is already in the list, including tags the user added before loading
        // finished.
        tagEntities.addAll(tags);
        //添加缺失的自定义标签
        tagEntities = tagPresenter.addMissingTags(tagEntities, selectedTags);
        //获取上次选择的标签位置
        selectedPositions = tagPresenter.getSelectedIndexes(tagEntities, selectedTags);
        tagAdapter.setSelectedList(selectedPositions);
    }


    /**
     * 标签适配器
     */
    class TagListAdapter extends TagAdapter<TagChoiceEntity> {
        private int selectedColor, unselectedColor;
        private LayoutInflater inflater;

        public TagListAdapter(List<TagChoiceEntity> datas) {
            super(datas);
            inflater = LayoutInflater.from(TagChoiceActivity.this);
            selectedColor = getResources().getColor(R.color.color_f16384);
            unselectedColor = getResources().getColor(R.color.white);
        }

        @Override
        public View getView(FlowLayout parent, int position, TagChoiceEntity data) {
            View tagInflate = inflater.inflate(R.layout.view_upload_video_tag, tagLayout, false);
            TextView tagView = (TextView) tagInflate.findViewById(R.id.tv_tag);
            tagView.setText(data.getTag());
            //标签默认颜色
            if (position == tagEntities.size() - 1) {
                tagView.setTextColor(getResources().getColor(R.color.color_d1d3d9));
            } else if (selectedPositions.contains(position)) {
                tagView.setTextColor(selectedColor);
            } else {
                tagView.setTextColor(unselectedColor);
            }
            return tagInflate;
        }

        @Override
        public void onSelected(int position, View view) {
            super.onSelected(position, view);
            TextView TagView = (TextView) view.findViewById(R.id.tv_tag);
            //点击添加则显示输入面板
            if (position == tagEntities.size() - 1) {
                showInputPanel();
            }
            //累计选择标签数量
            else if (selectedPositions.size() >= 3) {
                ToastUtil.show(R.string.tag_not_more_than_three);
            }
            //选择标签
            else {
                selectedPositions.add(position);
                TagView.setTextColor(selectedColor);
            }
        }

        @Override
        public void unSelected(int position, View view) {
            super.unSelected(position, view);
            TextView TagView = (TextView) view.findViewById(R.id.tv_tag);
            //点击添加则显示输入面板
            if (position == tagEntities.size() - 1) {
                showInputPanel();
            }
            //取消已经选择的标签
            else {
                // HashSet has only remove(Object), so the int is boxed and the element equal to
                // position is removed, not an index.
                selectedPositions.remove(position);
                TagView.setTextColor(unselectedColor);
            }
        }
    }

}
