/*
 * Loads the label list for the material chooser and turns the raw response into label entities for
 * MaterialChoiceView. The presenter registers itself as the repository's callback on construction.
 * detach clears that link and drops the view, so loadLabels must not be called after detach.
 */
package com.alnolia.xijing.material.presenter;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.material.model.entity.MaterialChoiceLabelEntity;
import com.alnolia.xijing.material.model.repository.LabelRepository;
import com.alnolia.xijing.material.model.repository.LabelRepositoryImpl;
import com.alnolia.xijing.material.view.MaterialChoiceView;

import java.util.List;

/**
 * 素材选择Presenter
 */
public class MaterialChoiceLabelPresenter implements LabelRepositoryImpl.LabelCallback {
    private MaterialChoiceView view;
    private LabelRepository repository;

    public MaterialChoiceLabelPresenter(MaterialChoiceView view){
        this.view = view;
        repository = new LabelRepositoryImpl();
        ((LabelRepositoryImpl)repository).setCallback(this);
    }

    public void detach(){
        ((LabelRepositoryImpl)repository).setCallback(null);
        repository = null;
        view = null;
    }

    public void loadLabels(){
        repository.loadLabels();
    }

    @Override
    public void onLabelsLoaded(String str) {
        // The repository sends an empty string when the request failed, so it is shown as a
        // network error.
        if (TextUtils.isEmpty(str)) {
            view.showError("哎呀，网络出现异常了~");
        } else {
            ResponseEntity response = JsonParser.fromJson(str, ResponseEntity.class);
            if (response.isFail()){
                view.showError(response.getMessage());
            }else {
                try {
                    List<MaterialChoiceLabelEntity> labelEntities = JsonParser.fromJson(response.getStringData(),
                            new TypeToken<List<MaterialChoiceLabelEntity>>() {
                            }.getType());
                    // A synthetic "recommended" entry with id -1 is put first.
                    // MaterialListPresenter.loadPage treats label id -1 as the recommended list
                    // rather than a real tag.
                    labelEntities.add(0, new MaterialChoiceLabelEntity(-1, "推荐"));
                    view.showContent();
                    view.showLabels(labelEntities);
                }catch (Exception e){
                    // A null list from parsing, or any exception thrown while parsing, ends up
                    // here, and its message is shown as the error.
                    view.showError(e.getMessage());
                }
            }
        }
    }
}
