/*
 * Loads the hot-tag list for the upload screen and keeps selections in sync between tag names and
 * list positions. onHotTag parses the reply, appends a trailing add-tag entry and hands the list
 * to the view. addMissingTags then inserts names the user already chose, getSelectedIndexes turns
 * names into positions, and getSelectedNames turns positions back into names. After detach the
 * model and view are null, so loadTags must not be called again.
 */
package com.alnolia.xijing.upload.presenter;

import android.text.TextUtils;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.R;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.upload.model.entity.TagChoiceEntity;
import com.alnolia.xijing.upload.model.video.HotTagLoader;
import com.alnolia.xijing.upload.model.video.HotTagModel;
import com.alnolia.xijing.upload.view.UploadView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class TagPresenter implements HotTagModel.HotTagListener {

    private UploadView view;
    private HotTagLoader model;

    public TagPresenter(UploadView view) {
        this.view = view;
        this.model = new HotTagModel();
        ((HotTagModel) this.model).setListener(this);
    }

    public void detach() {
        ((HotTagModel) this.model).setListener(null);
        this.model = null;
        this.view = null;
    }

    public void loadTags() {
        this.model.fetchHotTags();
    }

    @Override
    public void onHotTag(String response) {
        // An empty response is treated as a network failure.
        if (TextUtils.isEmpty(response)) {
            view.showToast("\u54ce\u5440\uff0c\u7f51\u7edc\u51fa\u73b0\u5f02\u5e38\u4e86~");
        } else {
            final ResponseEntity responseEntity = JsonParser.fromJson(response, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.showToast(responseEntity.getMessage());
            } else {
                //解析数据
                String data = responseEntity.getStringData();
                // The TypeToken carries the generic ArrayList element type that Gson needs to
                // build TagChoiceEntity items.
                java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<ArrayList<TagChoiceEntity>>() {
                }.getType();
                ArrayList<TagChoiceEntity> tagList = JsonParser.fromJson(data, type);

                TagChoiceEntity addTag = new TagChoiceEntity();
                String name = AppContext.getContext().getResources().getString(R.string.add_tag);
                addTag.name = name;
                // The add-tag entry is appended last, so a non-null list always has at least one
                // item by the size check below.
                if (tagList != null) {
                    tagList.add(addTag);
                }

                if (tagList != null && tagList.size() > 0) {
                    view.hideLoading();
                    view.showTagList(tagList);
                } else {
                    view.hideLoading();
                }
            }
        }
    }

    /**
     * Each name not already in the list is inserted just before the last element, which keeps the
     * trailing add-tag entry last. Example: [A, B, add] with names [B, C] becomes [A, B, C, add].
     * A repeated name matches the copy already inserted, so it is not added twice. The list is
     * changed in place and returned, and it comes back unchanged when either input is null or
     * empty.
     */
    public ArrayList<TagChoiceEntity> addMissingTags(ArrayList<TagChoiceEntity> tagList, ArrayList<String> names) {
        if (tagList != null && tagList.size() != 0 && names != null && names.size() != 0) {
            for (String name : names) {
                TagChoiceEntity matchTag = null;
                for (TagChoiceEntity tag : tagList) {
                    if (tag.name.equals(name)) {
                        matchTag = tag;
                        break;
                    }
                }

                if (matchTag == null) {
                    matchTag = new TagChoiceEntity();
                    matchTag.name = name;

                    tagList.add(tagList.size() - 1, matchTag);
                }
            }
        }

        return tagList;
    }

    /**
     * Each name maps to the first position whose tag name equals it; names not found are skipped
     * and repeats collapse in the set. Example: [A, B, C, add] with names [C, A, X] gives {2, 0}.
     */
    public HashSet<Integer> getSelectedIndexes(ArrayList<TagChoiceEntity> tagList, ArrayList<String> names) {
        HashSet<Integer> indexHashSet = new HashSet<>();

        if (tagList != null && tagList.size() != 0 && names != null && names.size() != 0) {
            for(int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                for (int j = 0; j < tagList.size(); j++) {
                    TagChoiceEntity tag = tagList.get(j);
                    if (tag.name.equals(name)) {
                        indexHashSet.add(j);
                        break;
                    }
                }
            }
        }

        return indexHashSet;
    }

    /**
     * Every index must be a valid position in tagList. Names follow the HashSet's iteration order,
     * which need not match the order in which tags were selected.
     */
    public ArrayList<String> getSelectedNames(ArrayList<TagChoiceEntity> tagList, HashSet<Integer> indexHashSet) {
        ArrayList<String> names = new ArrayList<>();

        Iterator<Integer> iterator = indexHashSet.iterator();
        while (iterator.hasNext()) {
            int index = iterator.next();
            names.add(tagList.get(index).name);
        }

        return names;
    }
}
