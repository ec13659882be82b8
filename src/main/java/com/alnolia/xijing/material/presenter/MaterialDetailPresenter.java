/*
 * Presents a single material: it loads the material's details for MaterialDetailView and deletes
 * it on request. It registers itself as the repository callback when built and unregisters in
 * detach. After detach, loadDetail and deleteMaterial must not be called because the repository
 * reference is gone. Both results arrive as raw strings, where an empty string means the request
 * failed.
 */
package com.alnolia.xijing.material.presenter;

import android.text.TextUtils;

import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.material.model.entity.MaterialDetailEntity;
import com.alnolia.xijing.material.model.repository.MaterialDetailRepository;
import com.alnolia.xijing.material.model.repository.MaterialDetailRepositoryImpl;
import com.alnolia.xijing.material.view.MaterialDetailView;

public class MaterialDetailPresenter implements MaterialDetailRepositoryImpl.DetailCallback {

    private MaterialDetailView view;
    private MaterialDetailRepository repository;

    public MaterialDetailPresenter(MaterialDetailView view){
        this.view = view;
        repository = new MaterialDetailRepositoryImpl();
        ((MaterialDetailRepositoryImpl)repository).setCallback(this);
    }

    public void detach(){
        ((MaterialDetailRepositoryImpl)repository).setCallback(null);
        repository = null;
        view = null;
    }

    public void loadDetail(int id){
        repository.loadDetail(id);
    }

    @Override
    public void onDetailLoaded(String str) {
        if (TextUtils.isEmpty(str)) {
            view.showError("哎呀，网络出现异常了~");
        } else {
            ResponseEntity response = JsonParser.fromJson(str, ResponseEntity.class);
            if (response.isFail()){
                view.showError(response.getMessage());
            }else {

                // The envelope's data payload is parsed a second time, into the detail entity.
                MaterialDetailEntity detailEntity = JsonParser.fromJson(response.getStringData(),
                        MaterialDetailEntity.class);
                view.showContent();
                view.showDetail(detailEntity);
            }
        }
    }


    public void deleteMaterial(int id){
        repository.deleteMaterial(id);
    }

    @Override
    public void onDeleted(String str) {
        if (TextUtils.isEmpty(str)) {
            view.showDeleteResult(false,"哎呀，网络出现异常了~");
        } else {
            ResponseEntity response = JsonParser.fromJson(str, ResponseEntity.class);
            // Unlike loading, a delete result is passed to the view as a success flag plus the
            // server message, instead of going through showError.
            view.showDeleteResult(response.isSuccess(),response.getMessage());
        }
    }
}
