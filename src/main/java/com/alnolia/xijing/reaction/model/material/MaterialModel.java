/*
 * Contract for requesting a material's detail by id, with the outcome delivered through a
 * callback: onSuccess carries the payload and onError signals failure.
 */
package com.alnolia.xijing.reaction.model.material;

import com.alnolia.xijing.reaction.model.entity.MaterialDetailEntity;

public interface MaterialModel {

    void requestMaterial(int materialId);

    void setCallback(MaterialCallback callback);

    void destroy();

    interface MaterialCallback {

        void onSuccess(MaterialDetailEntity.Data data);

        void onError();

    }

}
