/*
 * Joins a MaterialDetailListener view to a MaterialModelImpl. loadMaterial forwards the id to the
 * model, and the model's callback routes the reply back to the view. destroy detaches the model
 * and drops both references. After that, loadMaterial must not be called, because model is null.
 */
package com.alnolia.xijing.reaction.presenter;

import com.alnolia.xijing.reaction.model.entity.MaterialDetailEntity;
import com.alnolia.xijing.reaction.model.material.MaterialModel;
import com.alnolia.xijing.reaction.model.material.MaterialModelImpl;
import com.alnolia.xijing.reaction.view.MaterialDetailListener;

public class ReactionPresenterImpl implements ReactionPresenter {

    private MaterialModel model;
    private MaterialDetailListener view;

    public ReactionPresenterImpl(MaterialDetailListener view) {
        this.view = view;
        model = new MaterialModelImpl();
        // The callback field is declared below, but field initializers run before the constructor
        // body, so it is already set here.
        model.setCallback(callback);
    }

    @Override
    public void loadMaterial(int materialId) {
        model.requestMaterial(materialId);
    }

    @Override
    public void destroy() {
        model.destroy();
        model = null;
        view = null;
    }

    private MaterialModel.MaterialCallback callback = new MaterialModel.MaterialCallback() {
        @Override
        public void onSuccess(MaterialDetailEntity.Data data) {
            // view is null after destroy, so late replies are ignored. A successful reply with
            // null data is treated as a failure.
            if (view != null) {
                if (data != null) {
                    view.onDetailLoaded(data);
                } else {
                    view.onLoadFailed();
                }
            }
        }

        @Override
        public void onError() {
            if (view != null) {
                view.onLoadFailed();
            }
        }
    };

}
